/*
 * Plays 16-bit stereo PCM at 44,100 Hz from a GrowingPcm that keeps being extended through
 * publish, and lets the caller switch between two stems while it plays. Public calls take the gate
 * lock to change flags or post a seek request. A daemon feeder thread, started by the first start,
 * waits on the same lock and reads up to 1024 frames at a time from sent for the current stem. It
 * writes them without blocking into a streaming AudioTrack. release has to come last: it stops the
 * feeder, frees the track, closes the PCM and deletes the two preview files.
 */
package mh.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Process;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 边生成边播放的人声/伴奏 PCM 播放器，可在两条声轨之间切换。
 */
public final class GrowingPlayer {
    private final GrowingPcm pcm;
    private final String vocalPath;
    private final String instPath;
    private final Object gate = new Object();

    private AudioTrack audio;
    private Thread feeder;
    /**
     * Holds 0 or 1 as set by select; the feeder reads it for each chunk, so a switch is heard from
     * the next chunk on.
     */
    private volatile int stem;
    private volatile boolean playing;
    private volatile boolean buffering;
    private volatile boolean released;
    private volatile float speed = 1f;
    private volatile String error = "";

    /**
     * Frame index of the next frame to read; it advances only by frames the AudioTrack has
     * accepted.
     */
    private long sent;
    /**
     * Frame index that matched the track head recorded in head at the last reset (creation or
     * seek).
     */
    private long base;
    private long head;
    /**
     * Pending seek target in frames; -1 means none. Only the feeder applies it.
     */
    private long seek = -1;

    public GrowingPlayer(String vocal, String inst) throws java.io.IOException {
        this.pcm = new GrowingPcm(vocal, inst);
        this.vocalPath = vocal;
        this.instPath = inst;
    }

    public void publish(long frames, boolean complete) throws java.io.IOException {
        pcm.publish(frames, complete);
        // Wakes a feeder that is polling for data, so it does not sit out its 25 ms wait.
        synchronized (gate) { gate.notifyAll(); }
    }

    public void select(int value) {
        stem = value == 0 ? 0 : 1;
    }

    public int getDuration() {
        // Frames converted to milliseconds, e.g. 88,200 frames give 2000 ms; the result is capped
        // so the cast to int cannot wrap.
        return (int) Math.min(Integer.MAX_VALUE, pcm.frames() * 1000 / 44_100);
    }

    public int getCurrentPosition() {
        synchronized (gate) {
            return (int) (position() * 1000 / 44_100);
        }
    }

    private long position() {
        AudioTrack track = audio;
        if (track == null) return sent;
        // 播放头是无符号 32 位帧计数
        long t = track.getPlaybackHeadPosition() & 0xffff_ffffL;
        // Played frames are base plus the head's advance since the reset. With base 44,100, head
        // 1000 and the head now at 23,050, this gives 66,150. The result is capped at sent,
        // because the track cannot have played frames it was never given.
        return Math.min(sent, base + Math.max(0L, t - head));
    }

    public boolean isPlaying() { return playing; }
    public boolean isBuffering() { return buffering; }
    public String error() { return error; }

    public void setSpeed(double value) {
        synchronized (gate) {
            speed = (float) value;
            // While paused, only the value is stored; start applies it through applySpeed.
            if (playing) applySpeed();
        }
    }

    private void applySpeed() {
        // PlaybackParams needs API 23; on older devices the speed is stored but has no effect.
        if (audio != null && Build.VERSION.SDK_INT >= 23) {
            audio.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void start() {
        synchronized (gate) {
            if (released || playing) return;
            if (audio == null) {
                // At least 16,384 bytes, i.e. 4096 stereo 16-bit frames, even when the platform
                // minimum is smaller.
                int wanted = Math.max(16_384, AudioTrack.getMinBufferSize(
                        44_100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT));
                audio = new AudioTrack(AudioManager.STREAM_MUSIC, 44_100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        wanted, AudioTrack.MODE_STREAM);
                // On a failed init, audio stays null and error is set, so a later start tries
                // again.
                if (audio.getState() != AudioTrack.STATE_INITIALIZED) {
                    audio.release(); audio = null; error = "音频输出初始化失败"; return;
                }
                // Records the head and frame index so that position() can map later head values to
                // frames.
                head = audio.getPlaybackHeadPosition() & 0xffff_ffffL;
                base = sent;
            }
            // When the data is complete and fully played, a new start rewinds to frame 0 through
            // the feeder's seek path.
            if (pcm.complete() && position() >= pcm.frames()) seek = 0;
            playing = true;
            applySpeed();
            audio.play();
            // Only one feeder is created. It is cleared again only when it ends with an error, so
            // that the next start creates a new one.
            if (feeder == null) {
                feeder = new Thread(new Runnable() { public void run() { feed(); } }, "mh-growing-audio");
                feeder.setDaemon(true);
                feeder.start();
            }
            gate.notifyAll();
        }
    }

    public void pause() {
        synchronized (gate) {
            playing = false; buffering = false;
            if (audio != null) audio.pause();
        }
    }

    public void seekTo(int millis) {
        synchronized (gate) {
            // The long multiplication keeps large millisecond values from overflowing. For
            // example, 1500 ms becomes 66,150 frames, clamped to the frames published so far.
            seek = Math.max(0, Math.min(pcm.frames(), millis * 44_100L / 1000));
            gate.notifyAll();
        }
    }

    private void feed() {
        // 4096 bytes hold exactly 1024 frames of 4 bytes, which matches the read count below.
        byte[] pending = new byte[4096];
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        } catch (Throwable ignored) { }
        try {
            while (!released) {
                synchronized (gate) {
                    while (!released && !playing && seek < 0) gate.wait();
                    if (released) return;
                    if (seek >= 0) {
                        // Pausing and flushing drops queued audio; re-reading head then lets
                        // position() restart exactly at the target.
                        audio.pause(); audio.flush();
                        sent = base = seek; seek = -1;
                        head = audio.getPlaybackHeadPosition() & 0xffff_ffffL;
                        if (playing) audio.play();
                    }
                    // After a seek while paused, it goes back to waiting rather than reading.
                    if (!playing) continue;
                }
                // The read runs outside the lock, so publish and the control calls are not held up
                // by file I/O.
                int frames = pcm.read(sent, stem, pending, 1024);
                if (frames <= 0) {
                    synchronized (gate) {
                        buffering = frames == 0;
                        // Playback ends only when the read returns a negative count and everything
                        // sent has been played; otherwise it polls every 25 ms.
                        if (frames < 0 && position() >= pcm.frames()) {
                            playing = false; buffering = false; audio.pause();
                        } else gate.wait(25);
                    }
                    continue;
                }
                buffering = false;
                ByteBuffer data = ByteBuffer.wrap(pending);
                int total = frames * 4, written = 0;
                ((Buffer) data).limit(total);
                // The lock is taken again for each write, so a pause or seek takes effect
                // mid-chunk. A pending seek drops the rest of the chunk.
                while (written < total && !released) {
                    synchronized (gate) {
                        if (seek >= 0) break;
                        if (!playing) { gate.wait(25); continue; }
                        // Writing without blocking keeps the lock from being held while the track
                        // buffer is full; a zero result backs off 8 ms.
                        int done = audio.write(data, total - written, AudioTrack.WRITE_NON_BLOCKING);
                        if (done < 0) throw new java.io.IOException("AudioTrack.write=" + done);
                        if (done == 0) { gate.wait(8); continue; }
                        written += done;
                        // Bytes are converted to frames at 4 bytes per stereo 16-bit frame.
                        sent += done / 4;
                    }
                }
            }
        } catch (Exception exception) {
            synchronized (gate) {
                // The ending feeder is cleared so the next start begins a new one. After release
                // it stays, since release joins it.
                if (!released) { error = exception.toString(); feeder = null; }
                playing = false; buffering = false;
            }
        }
    }

    public void release() {
        synchronized (gate) {
            // Setting released and notifying lets the feeder leave its wait, so the join below can
            // finish.
            released = true; playing = false; gate.notifyAll();
        }
        if (feeder != null) {
            // The wait is at most 1.5 s; after it, the track is paused, flushed and released under
            // the lock.
            try { feeder.join(1_500); } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (gate) {
            if (audio != null) { audio.pause(); audio.flush(); audio.release(); audio = null; }
        }
        try { pcm.close(); } catch (java.io.IOException ignored) { }
        // deletePreview removes only files named like live previews inside the work directory, so
        // other paths are left alone.
        Kernel.deletePreview(vocalPath);
        Kernel.deletePreview(instPath);
    }
}
