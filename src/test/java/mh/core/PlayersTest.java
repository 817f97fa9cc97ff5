/*
 * Checks GrowingPlayer, GrowingPcm and MixPlayer by capturing every buffer written to
 * Robolectric's AudioTrack into played. The previews are stereo 44100 Hz WAVs of constant value
 * made with WavWriter. grow appends frames and rewrites the header, and publish tells the player
 * how many frames exist and whether writing is finished. Playback runs on its own thread, so the
 * tests poll with waitFor and then check positions in milliseconds and the last 16-bit sample
 * played.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** GrowingPlayer (live preview) and MixPlayer on the host's AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called from the playback thread. It locks played, the same lock lastPlayed takes while
     * reading.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) { played.write(data, 0, data.length); }
    };

    @Before
    public void setUp() {
        TestKit.init();
        // The listener is static on the shadow, so it is added per test and removed in tearDown to
        // avoid collecting audio from other tests.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    /** A growing preview WAV of constant value, as separation writes it. */
    static WavWriter preview(String name, float value, int frames) throws IOException {
        WavWriter w = new WavWriter(new File(Kernel.workDir(), name).getPath(), 44100, 2);
        grow(w, value, frames);
        return w;
    }

    static void grow(WavWriter w, float value, int frames) throws IOException {
        float[] block = new float[frames];
        java.util.Arrays.fill(block, value);
        w.write(block, block, 0, frames);
        // Rewrites the header while the writer stays open, so readers see the new length, as a
        // running separation would leave it.
        w.flushHeader();
    }

    short lastPlayed() {
        synchronized (played) {
            byte[] b = played.toByteArray();
            // Reads the last two bytes as a little-endian signed sample. For example, 0x00 then
            // 0x20 gives 8192.
            return (short) ((b[b.length - 2] & 0xFF) | (b[b.length - 1] << 8));
        }
    }

    @Test
    public void growingPlayerFollowsTheGrowingPreview() throws Exception {
        WavWriter vocal = preview("ai_12ab_live_vocal.wav", 0.25f, 22050);
        WavWriter inst = preview("ai_12ab_live_inst.wav", -0.5f, 22050);
        GrowingPlayer player = new GrowingPlayer(vocal.path(), inst.path());
        player.publish(22050, false);
        player.start();
        // 22050 frames published at 44100 Hz is 500 ms. The player must reach that position and
        // then wait for more data while still counting as playing.
        waitFor(() -> player.isBuffering() && player.getCurrentPosition() == 500);
        assertTrue(player.isPlaying());
        // 0.25 * 32767 rounds to 8192, so the vocal track is what plays before select(1).
        assertEquals(8192, lastPlayed());

        player.select(1);
        grow(vocal, 0.25f, 22050);
        grow(inst, -0.5f, 22050);
        // There are now 44100 frames, marked complete, so playback ends at 1000 ms. After
        // select(1) the last sample is the instrumental, -0.5 * 32767, which truncates to -16383.
        player.publish(44100, true);
        waitFor(() -> !player.isPlaying());
        assertEquals(1000, player.getDuration());
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(-16383, lastPlayed());

        // Seeking back after playback has finished and starting again must play on to the end
        // without error.
        player.seekTo(200);
        waitFor(() -> player.getCurrentPosition() == 200);
        player.start();
        waitFor(() -> !player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());
        assertEquals("", player.error());

        vocal.close();
        inst.close();
        // release deletes both preview files once their writers have been closed.
        player.release();
        assertFalse(new File(vocal.path()).exists());
        assertFalse(new File(inst.path()).exists());
    }

    @Test
    public void growingPlayerStartsAgainAfterAReadError() throws Exception {
        WavWriter vocal = preview("ai_56ef_live_vocal.wav", 0.25f, 4410);
        WavWriter inst = preview("ai_56ef_live_inst.wav", -0.5f, 4410);
        GrowingPlayer player = new GrowingPlayer(vocal.path(), inst.path());
        player.publish(4410, true);
        try (RandomAccessFile cut = new RandomAccessFile(vocal.path(), "rw")) {
            // Cutting the vocal down to its 44-byte header makes playback stop with an
            // EOFException recorded in error().
            cut.setLength(44);
            player.start();
            waitFor(() -> !player.isPlaying());
            assertTrue(player.error(), player.error().contains("EOFException"));
            // Restores 4410 stereo 16-bit frames of 4 bytes each, so the second start can play all
            // 100 ms.
            cut.setLength(44 + 4410 * 4);
        }
        player.start();
        waitFor(() -> !player.isPlaying());
        assertEquals(100, player.getCurrentPosition());
        vocal.close();
        inst.close();
        player.release();
    }

    @Test
    public void growingPcmRefusesFramesNotYetWritten() throws Exception {
        WavWriter vocal = preview("ai_34cd_live_vocal.wav", 0.1f, 1000);
        WavWriter inst = preview("ai_34cd_live_inst.wav", 0.1f, 800);
        // The instrumental holds only 800 frames, so 800 is the most that can be published, and
        // 801 must be refused.
        GrowingPcm pcm = new GrowingPcm(vocal.path(), inst.path());
        pcm.publish(800, false);
        try {
            pcm.publish(801, false);
            fail();
        } catch (IOException e) {
            assertEquals("试听帧提交越界", e.getMessage());
        }
        byte[] out = new byte[4000];
        // Reading at the published end returns 0 while more may still come, and -1 once publish
        // marks the data complete.
        assertEquals(0, pcm.read(800, 0, out, 1000));
        pcm.publish(800, true);
        assertEquals(-1, pcm.read(800, 0, out, 1000));
        // Starting at frame 500, only 300 of the 1000 requested frames are left.
        assertEquals(300, pcm.read(500, 1, out, 1000));
        pcm.close();
        vocal.close();
        inst.close();
    }

    @Test
    public void mixPlayer() throws Exception {
        WavWriter vocal = preview("v.wav", 0.25f, 44100);
        WavWriter inst = preview("i.wav", 0.5f, 22050);
        vocal.close();
        inst.close();
        MixPlayer player = new MixPlayer(vocal.path(), inst.path());
        // The duration follows the longer file: 44100 frames at 44100 Hz is 1000 ms, although the
        // instrumental holds only 22050 frames.
        assertEquals(1000, player.getDuration());

        player.setGains(0.5, 2.0);
        player.start();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        // Seeking while paused must move the position straight away.
        player.seekTo(400);
        assertEquals(400, player.getCurrentPosition());
        player.start();
        waitFor(() -> !player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());

        player.release();
        // After release, start must not resume playback.
        player.start();
        assertFalse(player.isPlaying());
    }
}
