/*
 * Plays two stereo WAV stems through one streaming AudioTrack, mixing them block by block with
 * live gains and a soft limiter. start records the track's head position in head0 and the start
 * frame in base, then spawns a feeder thread that writes from base until pause clears playing or
 * the longer stem ends. Position is base plus the frames the head has played since start, so pause
 * and seekTo store it in cursor and the next start resumes from there. The lock guards track,
 * head0 and base across caller threads and the feeder.
 */
package mh.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.IOException;

/** 伴奏分轨的 AudioTrack 播放器：二轨逐块实时混音（系数由 setGains 设定），
 *  变速用 PlaybackParams，进度取自播放头。 */
public final class MixPlayer {

    private static final int BLOCK = 2048;
    private static final float KNEE = 0.97f;

    private final WavFile vocal;
    private final WavFile inst;
    private final int frames;
    /**
     * Volatile so setGains or setSpeed calls from another thread are seen by the feeder, which
     * reads the gains once per block.
     */
    private volatile float gv = 1f, gi = 1f, speed = 1f;

    private AudioTrack track;
    private long head0;
    private int base;
    private volatile int cursor; // = base + (head - head0)
    private volatile boolean playing, released;
    private Thread feeder;
    private final Object lock = new Object();

    public MixPlayer(String vocalWav, String instWav) throws IOException {
        vocal = WavFile.open(vocalWav);
        try {
            inst = WavFile.open(instWav);
        } catch (IOException e) {
            // Close the vocal file that is already open, so a failed second open does not leave it
            // open.
            vocal.close();
            throw e;
        }
        frames = Math.max(vocal.frames, inst.frames);
    }

    public void setGains(double gainV, double gainI) {
        gv = (float) gainV;
        gi = (float) gainI;
    }

    public int getDuration() { return (int) (frames * 1000L / 44100L); }

    public int getCurrentPosition() {
        synchronized (lock) {
            if (track != null && playing) {
                // The playback head is an unsigned 32-bit count, hence the mask; for example, base
                // 44100 plus 22050 played frames reports 1500 ms.
                long pos = (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) - head0;
                return (int) (Math.min(frames, base + Math.max(0L, pos))
                        * 1000L / 44100L);
            }
            return (int) (cursor * 1000L / 44100L);
        }
    }

    public boolean isPlaying() { return playing; }

    public void setSpeed(double s) {
        speed = (float) s;
        synchronized (lock) { applySpeed(); }
    }

    public void seekTo(int ms) {
        int f = (int) Math.max(0, Math.min(frames,
                ms * 44100L / 1000L));
        boolean wasPlaying = playing;
        // pause saves the exact frame in cursor and stops the feeder; overwriting cursor
        // afterwards makes start use the new point as base.
        pause();
        cursor = f;
        if (wasPlaying) start();
    }

    public void start() {
        if (released) return;
        synchronized (lock) {
            if (playing) return;
            if (cursor >= frames) cursor = 0;
            if (track == null) {
                track = createTrack();
            }
            // Flushing drops audio queued from an earlier position, so the head delta counted from
            // head0 matches the frames written from base.
            track.flush();
            head0 = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            base = cursor;
            applySpeed();
            track.play();
            playing = true;
        }
        // The feeder is started after base is set and outside the lock, so it reads the new base.
        feeder = new Thread(new Runnable() {
            public void run() { feed(); }
        }, "mh-mixplayer");
        feeder.start();
    }

    public void pause() {
        Thread t;
        synchronized (lock) {
            if (!playing) return;
            // The position must be captured before the flush, while the head still reflects what
            // was played.
            cursor = currentFrame();
            playing = false;
            t = feeder;
            if (track != null) {
                track.pause();
                track.flush();
            }
        }
        if (t != null) {
            // feeder 可能正阻塞在 AudioTrack.write，最多等待 join 上限
            try { t.join(500); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
        }
    }

    public void release() {
        pause();
        released = true;
        synchronized (lock) {
            if (track != null) { track.release(); track = null; }
        }
        try { vocal.close(); inst.close(); } catch (IOException ignore) {}
    }

    private int currentFrame() {
        if (track == null) return cursor;
        long pos = (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) - head0;
        return (int) Math.min(frames, base + Math.max(0L, pos));
    }

    private void feed() {
        float[] vl = new float[BLOCK], vr = new float[BLOCK];
        float[] il = new float[BLOCK], ir = new float[BLOCK];
        short[] out = new short[BLOCK * 2];
        int f = base;
        // Each pass mixes at most BLOCK frames into interleaved left/right shorts, so 2048 frames
        // fill 4096 shorts, or 8192 bytes.
        while (playing && f < frames) {
            int n = Math.min(BLOCK, frames - f);
            vocal.read(f, n, vl, vr);
            inst.read(f, n, il, ir);
            float g1 = gv, g2 = gi;
            for (int i = 0; i < n; i++) {
                out[i * 2] = toShort(soft(vl[i] * g1 + il[i] * g2));
                out[i * 2 + 1] = toShort(soft(vr[i] * g1 + ir[i] * g2));
            }
            AudioTrack t = track;
            if (t == null) break;
            if (t.write(out, 0, n * 2) < 0) break; // 轨被停/释放：安静终止
            f += n;
        }
        // 自然播完（而非被 pause 打断）→ 等播放头追上后收尾
        if (playing && f >= frames) {
            // Waits at most 3 s, polling every 40 ms, for the head to reach the last frame before
            // marking playback finished.
            long deadline = System.currentTimeMillis() + 3000;
            while (playing && currentFrame() < frames
                    && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(40); } catch (InterruptedException e) { break; }
            }
            synchronized (lock) {
                if (playing) {
                    playing = false;
                    cursor = frames;
                    if (track != null) track.pause(); // 保留轨道/头位置，回放可 start → seek
                }
            }
        }
    }

    /** KNEE 内透传，超出后对称 tanh 饱和。 */
    private static float soft(float x) {
        float a = Math.abs(x);
        if (a <= KNEE) return x;
        // Maps the excess above KNEE through tanh into the remaining 0.03 of headroom, so the
        // output stays below 1: x 1.0 gives 0.97 + 0.03·tanh(1) ≈ 0.993.
        float v = (float) Math.tanh((a - KNEE) / (1f - KNEE)) * (1f - KNEE) + KNEE;
        return x < 0 ? -v : v;
    }

    private static short toShort(float v) {
        if (v > 1f) v = 1f; else if (v < -1f) v = -1f;
        // Scales to ±32767, so 1.0 and -1.0 map to 32767 and -32767.
        return (short) Math.round(v * 32767f);
    }

    private void applySpeed() {
        // PlaybackParams exists only from API 23; older devices keep normal speed, and failures
        // are ignored.
        if (track != null && Build.VERSION.SDK_INT >= 23) {
            try {
                track.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            } catch (Exception ignore) {}
        }
    }

    private static AudioTrack createTrack() {
        int min = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 16384 bytes, which is 4096 stereo 16-bit frames, or two feed blocks.
        int buf = Math.max(min * 2, 16384);
        return new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                buf, AudioTrack.MODE_STREAM);
    }
}
