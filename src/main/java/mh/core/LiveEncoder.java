/*
 * Writes vocal and instrumental tracks while the audio is still being produced. segment copies
 * each vocal chunk and computes the instrumental as mix minus vocal on the caller's thread, then
 * queues the write on a single-thread executor, so chunks are encoded in the order they were
 * submitted. Each Track writes to a .tmp file, as WAV when the path ends in .wav and as MP3
 * otherwise; only finish moves it to the final path. The first encode failure is kept and rethrown
 * by the next segment or finish, and abort stops the worker and deletes both temp files.
 */
package mh.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** 在单独线程里边收边编码人声与伴奏；调用方只交人声与原混音，伴奏由减法得到。 */
final class LiveEncoder {
    private final Track vocal;
    private final Track inst;
    /**
     * One thread keeps the chunks in order and writes both tracks of a segment before starting the
     * next.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Throwable failure;
    /**
     * Total nanoseconds spent inside write tasks, added to only by the worker thread.
     */
    long busyNs;

    LiveEncoder(String vocalPath, String instPath, int kbps) throws Exception {
        Track vocalTrack = new Track(vocalPath, kbps);
        Track instTrack;
        try {
            instTrack = new Track(instPath, kbps);
        } catch (Exception error) {
            // If the second track fails to open, the first one's temp file is removed and the
            // worker is shut down before rethrowing.
            vocalTrack.abort();
            worker.shutdown();
            throw error;
        }
        vocal = vocalTrack;
        inst = instTrack;
    }

    /** 提交一段人声与混音；本调用只做 O(n) 复制和减法，不等编码器。 */
    void segment(float[] vocalLeftIn, float[] vocalRightIn, float[] mixLeftIn,
                 float[] mixRightIn, int count) throws Exception {
        if (failure != null) throw new IOException("编码失败：" + Errors.describe(failure), failure);
        // Copies the first count samples, so the caller may reuse its arrays as soon as the call
        // returns.
        final float[] vocalLeft = Arrays.copyOf(vocalLeftIn, count);
        final float[] vocalRight = Arrays.copyOf(vocalRightIn, count);
        final float[] instLeft = new float[count];
        final float[] instRight = new float[count];
        for (int i = 0; i < count; i++) {
            instLeft[i] = mixLeftIn[i] - vocalLeftIn[i];
            instRight[i] = mixRightIn[i] - vocalRightIn[i];
        }
        last = worker.submit(new Runnable() {
            @Override public void run() {
                // Once one write has failed, later queued chunks skip encoding.
                if (failure != null) return;
                long started = System.nanoTime();
                try {
                    vocal.write(vocalLeft, vocalRight, count);
                    inst.write(instLeft, instRight, count);
                } catch (Throwable error) {
                    failure = error;
                }
                busyNs += System.nanoTime() - started;
            }
        });
    }

    /**
     * Only the latest future is kept. On a single-thread executor, waiting for it also waits for
     * every earlier chunk.
     */
    private Future<?> last;

    double finish() throws Exception {
        long started = System.nanoTime();
        try {
            if (last != null) last.get();
            if (failure != null) throw new IOException("编码失败：" + Errors.describe(failure), failure);
            vocal.finish();
            inst.finish();
        } catch (Exception error) {
            abort();
            throw error;
        } finally {
            worker.shutdown();
        }
        // The elapsed time includes waiting for queued chunks to drain.
        return RunLog.ms(started);
    }

    void abort() {
        worker.shutdownNow();
        // Waits up to 5 s for the interrupted worker before closing files, so no write runs while
        // they close.
        try { worker.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        vocal.abort();
        inst.abort();
    }

    private static final class Track {
        final File out;
        final File tmp;
        final boolean wav;
        WavWriter wavWriter;
        PcmEncoder encoder;
        OutputStream output;

        Track(String path, int kbps) throws Exception {
            this.out = new File(path);
            // All writes go to path plus ".tmp"; the final name appears only when finish
            // completes.
            this.tmp = new File(path + ".tmp");
            Files.ensureParent(out);
            wav = path.toLowerCase(Locale.ROOT).endsWith(".wav");
            if (wav) wavWriter = new WavWriter(tmp.getAbsolutePath(), 44_100, 2);
            else {
                encoder = Encoders.mp3();
                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(tmp), 65_536);
                output = stream;
                try {
                    encoder.open(44_100, 2, kbps, stream);
                } catch (Exception e) {
                    // A failed encoder open closes the stream and deletes the temp file before
                    // rethrowing.
                    abort();
                    throw e;
                }
            }
        }

        void write(float[] left, float[] right, int count) throws Exception {
            for (int i = 0; i < count; i++) {
                // Clips in place; these arrays are the copies made in segment, so the caller's
                // data is unchanged.
                left[i] = Encoders.clip(left[i]);
                right[i] = Encoders.clip(right[i]);
            }
            if (wav) wavWriter.write(left, right, 0, count);
            else encoder.write(left, right, count);
        }

        void finish() throws Exception {
            if (wav) wavWriter.close();
            else {
                try { encoder.finish(); } finally { output.close(); }
            }
            // An existing output is deleted first. If renaming fails, the temp file is copied over
            // and then deleted.
            if (out.exists() && !out.delete()) throw new IOException("无法覆盖文件：" + out.getName());
            if (!tmp.renameTo(out)) {
                Files.copyFile(tmp, out);
                tmp.delete();
            }
        }

        void abort() {
            try {
                if (wav) wavWriter.close();
                else output.close();
            } catch (Exception ignored) { }
            // The temp file is deleted even when closing throws.
            tmp.delete();
        }
    }
}
