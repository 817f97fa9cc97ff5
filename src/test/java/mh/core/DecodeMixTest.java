/*
 * Runs Audio.prepare and Audio.mix through relays, the way a screen does. Inputs are synthetic WAV
 * files written by TestKit, plus an MP3 served by Robolectric's shadow extractor and decoder.
 * prepare always turns its input into a cached stereo WAV at 44100 Hz, and the checks read that
 * WAV back to compare samples. mix is checked by reading the mixed samples back, by its peak
 * limiting, and by the frame sync of its MP3 output.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Audio.prepare and Audio.mix as a screen calls them. */
@RunWith(RobolectricTestRunner.class)
public class DecodeMixTest {
    File dir;

    @Before
    public void setUp() throws Exception {
        TestKit.init();
        TestKit.plugins("mp3");
        dir = new File(Kernel.context().getFilesDir(), "in");
    }

    /**
     * Starts prepare, waits for its done result and returns it parsed.
     */
    static JSONObject prepare(File src) throws Exception {
        TestKit.Events events = new TestKit.Events();
        Audio.prepare(src.getPath(), events.relay());
        return TestKit.done(events);
    }

    static float sine(double hz, int frame, int rate) {
        // A half-amplitude sine, so the resampling and mixing checks below never clip.
        return (float) (0.5 * Math.sin(2 * Math.PI * hz * frame / rate));
    }

    @Test
    public void prepareDecodesWavLayoutsToTheCachedStereoWav() throws Exception {
        float[][] mono = new float[1][48000];
        for (int i = 0; i < 48000; i++) mono[0][i] = sine(440, i, 48000);
        // One second of mono at 48000 Hz should come out as about 44100 frames at 44100 Hz. The
        // original rate is kept as srcRate.
        JSONObject resampled = prepare(TestKit.wav(new File(dir, "mono48.wav"), 48000, 16, 1, mono));
        assertEquals(44100, resampled.getInt("frames"), 3);
        assertEquals(48000, resampled.getInt("srcRate"));
        assertFalse(resampled.getBoolean("cached"));
        float[][] out = TestKit.read(resampled.getString("wav"));
        for (int i = 100; i < 44000; i += 331) {
            assertEquals(sine(440, i, 44100), out[0][i], 0.01f);
            // Mono is copied into both channels exactly.
            assertEquals(out[0][i], out[1][i], 0f);
        }

        float[][] stereo = TestKit.song(20000, 44100, Integer.MAX_VALUE);
        File wide = TestKit.wav(new File(dir, "s24.wav"), 44100, 24, 1, stereo);
        JSONObject pcm24 = prepare(wide);
        assertEquals("wav/pcm24", pcm24.getString("codec"));
        out = TestKit.read(pcm24.getString("wav"));
        assertEquals(20000, out[0].length);
        for (int i = 0; i < 20000; i += 97) {
            // 24-bit PCM at 44100 is not resampled, so samples match within 24-bit rounding.
            assertEquals(stereo[0][i], out[0][i], 1e-4f);
            assertEquals(stereo[1][i], out[1][i], 1e-4f);
        }
        // A second prepare of the same file reports the existing cached WAV.
        assertTrue(prepare(wide).getBoolean("cached"));

        // WAV format tag 3 with 32-bit samples is read as float. Half a second at 22050 Hz is
        // 11025 frames, which becomes about 22050 at 44100.
        JSONObject floats = prepare(TestKit.wav(new File(dir, "f32.wav"), 22050, 32, 3, TestKit.song(11025, 22050, Integer.MAX_VALUE)));
        assertEquals("wav/float", floats.getString("codec"));
        assertEquals(22050, floats.getInt("frames"), 3);

        JSONObject high = prepare(TestKit.wav(new File(dir, "hi192.wav"), 192000, 16, 1, TestKit.song(19202, 192000, Integer.MAX_VALUE)));
        // 19202 frames at 192000 Hz is about 0.1 s, so about 4410 frames at 44100.
        assertEquals(4410, high.getInt("frames"), 3);

        TestKit.Events missing = new TestKit.Events();
        Audio.prepare(new File(dir, "gone.wav").getPath(), missing.relay());
        // A missing source ends with an error message, not an exception.
        assertEquals("音频文件不存在，可能已经被删除了", TestKit.error(missing));
    }

    @Test
    public void prepareDecodesOtherFormatsThroughTheHostCodec() throws Exception {
        int frames = 4410;
        // Interleaved 16-bit stereo: 4 bytes per frame, in the byte order the shadow decoder hands
        // back.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            pcm.putShort((short) (sine(440, i, 44100) * 32767)).putShort((short) (sine(880, i, 44100) * 32767));
        }
        File mp3 = new File(dir, "song.mp3");
        // Only the path matters here. The shadow extractor supplies the track by data source, so
        // these bytes never reach the decoder.
        Files.writeAll(mp3, new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), format, pcm.array());
        // The decoder copies input to output, so the decoded PCM is the sine buffer above, scaled
        // back by 32767.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));

        JSONObject result = prepare(mp3);
        assertEquals("audio/mpeg", result.getString("codec"));
        float[][] out = TestKit.read(result.getString("wav"));
        assertEquals(frames, out[0].length);
        assertEquals(sine(440, 1234, 44100), out[0][1234], 1e-3f);
        assertEquals(sine(880, 1234, 44100), out[1][1234], 1e-3f);
    }

    @Test
    public void mixToWavAndMp3() throws Exception {
        float[][] v = new float[2][8000], i = new float[2][8000];
        for (int f = 0; f < 8000; f++) {
            v[0][f] = v[1][f] = sine(300, f, 44100);
            i[0][f] = i[1][f] = 0.4f;
        }
        File vocal = TestKit.wav(new File(dir, "v.wav"), 44100, 16, 1, v);
        File inst = TestKit.wav(new File(dir, "i.wav"), 44100, 16, 1, i);

        TestKit.Events events = new TestKit.Events();
        File out = new File(dir, "mix.wav");
        // The instrumental gain is 0.5 on a constant 0.4, so each mixed sample should be the vocal
        // plus 0.2.
        Audio.mix(vocal.getPath(), inst.getPath(), 1.0, 0.5, out.getPath(), 128, events.relay());
        // seconds is frames over rate: 8000 / 44100 ≈ 0.181.
        assertEquals(8000 / 44100.0, TestKit.done(events).getDouble("seconds"), 1e-9);
        float[][] mixed = TestKit.read(out.getPath());
        for (int f = 0; f < 8000; f += 37) assertEquals(v[0][f] + 0.2f, mixed[0][f], 1e-3f);

        TestKit.Events loud = new TestKit.Events();
        Audio.mix(vocal.getPath(), inst.getPath(), 1.0, 2.0, out.getPath(), 128, loud.relay());
        TestKit.done(loud);
        mixed = TestKit.read(out.getPath());
        float peak = 0;
        for (float s : mixed[0]) peak = Math.max(peak, Math.abs(s));
        assertEquals(0.97f, peak, 1e-3f);
        // With gain 2.0 the instrumental adds 0.8 and the peak reaches 0.5 + 0.8 = 1.3. The whole
        // mix is scaled by 0.97 / 1.3 so the loudest sample lands at 0.97.
        assertEquals((v[0][100] + 0.8f) * 0.97f / 1.3f, mixed[0][100], 2e-3f);

        TestKit.Events mp3 = new TestKit.Events();
        File encoded = new File(dir, "mix.mp3");
        Audio.mix(vocal.getPath(), inst.getPath(), 0.8, 0.6, encoded.getPath(), 192, mp3.relay());
        TestKit.done(mp3);
        byte[] head = TestKit.head(encoded, 2);
        // The first two bytes must carry the 11 set sync bits that every MPEG audio frame starts
        // with.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xE0, head[1] & 0xE0);
        assertTrue(encoded.length() > 1000);
    }
}
