/*
 * Checks which export formats AudioExport offers and how join concatenates parts into each format.
 * The parts are half a second at 44100 Hz and half a second at 22050 Hz, so every join should last
 * one second. The host's encoders are Robolectric shadows: with none registered only mp3 and wav
 * are offered, and registering an AAC encoder adds aac and m4a. Host-codec outputs are checked by
 * their frame headers or byte sizes, because the shadow codecs pass PCM through.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** AudioExport.localFormats and AudioExport.join. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    File dir;
    String parts;

    @Before
    public void setUp() throws Exception {
        TestKit.init();
        TestKit.plugins("mp3");
        dir = new File(Kernel.context().getFilesDir(), "export");
        File a = TestKit.wav(new File(dir, "a.wav"), 44100, 16, 1, TestKit.song(22050, 44100, Integer.MAX_VALUE));
        File b = TestKit.wav(new File(dir, "b.wav"), 22050, 16, 1, TestKit.song(11025, 22050, Integer.MAX_VALUE));
        // join reads its parts as a JSON array of paths.
        parts = new JSONArray().put(a.getPath()).put(b.getPath()).toString();
    }

    JSONObject join(String format) throws Exception {
        TestKit.Events events = new TestKit.Events();
        // Every join must echo the format and write a non-empty file.
        AudioExport.join(parts, new File(dir, "out." + format).getPath(), format, 128, events.relay());
        JSONObject result = TestKit.done(events);
        assertEquals(format, result.getString("format"));
        assertTrue(new File(result.getString("path")).length() > 0);
        return result;
    }

    @Test
    public void localFormatsFollowTheHostsEncoders() throws Exception {
        JSONObject none = new JSONObject(AudioExport.localFormats());
        assertTrue(none.getBoolean("mp3") && none.getBoolean("wav"));
        assertFalse(none.getBoolean("aac") || none.getBoolean("m4a") || none.getBoolean("flac") || none.getBoolean("ogg"));
    }

    @Test
    public void localFormatsWithAnAacEncoder() throws Exception {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(aac).setIsEncoder(true).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.encoder")
                .setIsEncoder(true).setCapabilities(caps).build());
        JSONObject formats = new JSONObject(AudioExport.localFormats());
        // A single AAC encoder turns on both aac and m4a, but not flac.
        assertTrue(formats.getBoolean("aac") && formats.getBoolean("m4a"));
        assertFalse(formats.getBoolean("flac"));
    }

    @Test
    public void joinToWavAndMp3() throws Exception {
        JSONObject wav = join("wav");
        // 22050 + 11025 resampled to 44100 frames ≈ 44100 frames, i.e. one second, from two parts.
        assertEquals(44100, TestKit.read(wav.getString("path"))[0].length, 3);
        assertEquals(1.0, wav.getDouble("seconds"), 1e-3);
        assertEquals(2, wav.getInt("parts"));

        JSONObject mp3 = join("mp3");
        byte[] head = TestKit.head(new File(mp3.getString("path")), 2);
        assertEquals(0xFF, head[0] & 0xFF);
        // Both bytes hold the 11 set sync bits that open an MPEG audio frame.
        assertEquals(0xE0, head[1] & 0xE0);
        assertEquals(1.0, mp3.getDouble("seconds"), 1e-3);
    }

    @Test
    public void joinThroughTheHostCodecs() throws Exception {
        join("flac");
        byte[] aac = Files.readAll(new File(join("aac").getString("path")));
        int frames = 0;
        // Walks the stream frame by frame. Each frame must start with the same three header bytes,
        // and its length, spread over bytes 3–5, jumps to the next frame. Landing exactly at the
        // end proves the frames cover the whole file.
        for (int at = 0; at < aac.length; frames++) {
            assertEquals(0xFF, aac[at] & 0xFF);
            assertEquals(0xF1, aac[at + 1] & 0xFF);
            assertEquals(0x50, aac[at + 2] & 0xFF);
            int length = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xFF) >> 5);
            assertTrue(length > 7);
            at += length;
        }
        assertTrue(frames > 1);
        // The host's codecs pass PCM through and its muxer writes the samples one after another.
        assertEquals(44100 * 4, new File(join("m4a").getString("path")).length(), 16);
        JSONObject ogg = join("ogg");
        assertEquals(1.0, ogg.getDouble("seconds"), 1e-3);
        // Ogg output is one second at 48000 Hz in 4 bytes per frame, with up to 40 bytes of slack.
        assertEquals(48000 * 4, new File(ogg.getString("path")).length(), 40);

        TestKit.Events none = new TestKit.Events();
        AudioExport.join("[]", new File(dir, "x.wav").getPath(), "wav", 128, none.relay());
        // An empty list ends with an error message.
        assertEquals("没有可以合并的音频", TestKit.error(none));
    }
}
