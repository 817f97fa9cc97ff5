/*
 * Tests that WavFile parses an extensible header lying past an odd-sized chunk, that it rejects
 * everything but stereo 16-bit PCM, and that WavWriter patches the header in flushHeader.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WavFile and WavWriter, the core's WAV I/O. */
public class WavTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extensibleFormatAndOddChunksReadRight() throws Exception {
        // The size is 88: a 12-byte RIFF header, an 8 + 40 byte extensible fmt chunk, an 8 + 3
        // byte LIST chunk plus 1 pad byte, and an 8 + 8 byte data chunk holding 2 stereo 16-bit
        // frames.
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + 40 + 8 + 3 + 1 + 8 + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // Extensible tag 0xFFFE with 2 channels, 32000 Hz, a byte rate of 32000 × 4, block align 4
        // and 16 bits, followed by 22 extension bytes.
        b.put("fmt ".getBytes()).putInt(40).putShort((short) 0xFFFE).putShort((short) 2).putInt(32000)
                .putInt(128000).putShort((short) 4).putShort((short) 16).putShort((short) 22)
                .putShort((short) 16).putInt(3).putShort((short) 1).put(new byte[14]);
        // The odd size 3 needs the trailing pad byte, so the reader has to skip 4 bytes to land on
        // the data chunk.
        b.put("LIST".getBytes()).putInt(3).put(new byte[] {1, 2, 3, 0});
        b.put("data".getBytes()).putInt(8).putShort((short) 16384).putShort((short) -8192)
                .putShort((short) 0).putShort((short) 32767);
        File file = folder.newFile("ext.wav");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array()); }

        WavFile wav = WavFile.open(file.getPath());
        assertEquals(32000, wav.rate);
        assertEquals(2, wav.frames);
        // Samples are divided by 32768: 16384 gives 0.5 and -8192 gives -0.25.
        assertEquals(0.5f, wav.left(0), 0);
        assertEquals(-0.25f, wav.right(0), 0);
        float[] l = new float[3], r = new float[3];
        // Asking for 3 frames from frame 1 returns 1, because only one frame remains.
        assertEquals(1, wav.read(1, 3, l, r));
        assertEquals(32767 / 32768f, r[0], 0);
        assertEquals(0f, l[1], 0);
        wav.close();
    }

    @Test
    public void onlyStereoPcm16IsTheCoreFormat() throws Exception {
        for (float[][] samples : new float[][][] {new float[1][10], new float[2][10]}) {
            File file = TestKit.wav(folder.newFile(), 44100, samples.length == 1 ? 16 : 24, 1, samples);
            try {
                WavFile.open(file.getPath());
                fail();
            } catch (IOException e) {
                assertEquals("不是内核中间格式的 WAV：" + file.getName(), e.getMessage());
            }
        }
    }

    @Test
    public void writerPatchesTheHeaderOnFlush() throws Exception {
        File file = folder.newFile("w.wav");
        WavWriter writer = new WavWriter(file.getPath(), 44100, 2);
        // Null is passed for the right channel; the assertions below expect the right channel to
        // repeat the left, and 2f to clip to 32767.
        writer.write(new float[] {0.5f, 2f, -1f}, null, 0, 3);
        assertEquals(3, writer.frames());
        writer.flushHeader();
        ByteBuffer head = ByteBuffer.wrap(TestKit.head(file, 44)).order(ByteOrder.LITTLE_ENDIAN);
        // The data size is 12 = 3 frames × 2 channels × 2 bytes, and the RIFF size is 48 = 36 +
        // 12.
        assertEquals(12, head.getInt(40));
        assertEquals(48, head.getInt(4));
        WavFile wav = WavFile.open(file.getPath());
        assertEquals(3, wav.frames);
        assertEquals(1f * 32767 / 32768, wav.left(1), 0);
        assertEquals(wav.left(0), wav.right(0), 0);
        wav.close();
        writer.close();
    }
}
