/*
 * Splits a stereo WavFile into overlapping slices, turns each slice into a four-plane spectrogram
 * tensor, runs an MdxModel on it, inverts the result and hands each segment's trimmed audio to a
 * SegmentSink in segment order. run pipelines one model against a single worker thread.
 * runParallel shares the segments among several models through state guarded by one lock, with
 * prefetch, ISTFT and writer executors around the model threads. Silent slices skip the model and
 * yield zero samples. Both paths add per-stage times to a Stats object and rethrow the first
 * worker failure as its own exception.
 */
package mh.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** The MDX frame cycle: slice -> STFT -> model -> ISTFT.
 *
 *  Segments advance by {@link #GEN} samples; each slice reads {@link #TRIM} extra samples on
 *  either side, which are dropped again after the ISTFT. */
final class Mdx {

    static final int SR = 44100;
    /**
     * Transform length; a frame has N_FFT/2+1 = 3073 non-negative bins, of which only the lowest
     * DIM_F are stored.
     */
    static final int N_FFT = 6144;

    /**
     * Samples between consecutive STFT frame starts.
     */
    static final int HOP = 1024;

    /**
     * STFT frames per slice, which is the tensor's time axis.
     */
    static final int DIM_T = 256;

    /** Frequency bins kept per spectrogram component. */
    static final int DIM_F = 2048;

    /**
     * Equals N_FFT/2, so frame t, read from t*HOP - TRIM, is centred on slice sample t*HOP; istft
     * uses the same offset to map its accumulator back onto the slice.
     */
    static final int TRIM = 3072;

    /** Input samples per slice: (256-1)*1024. */
    static final int CHUNK = (DIM_T - 1) * HOP;

    /**
     * Samples each segment contributes: 261120 - 2*3072 = 254976, the slice minus both trimmed
     * margins.
     */
    static final int GEN = CHUNK - 2 * TRIM;

    /**
     * Four planes of DIM_F x DIM_T floats, 2,097,152 in all, ordered left real, left imaginary,
     * right real, right imaginary, with index (plane*DIM_F + f)*DIM_T + t.
     */
    private static final int TENSOR = 4 * DIM_F * DIM_T;

    /** A slice whose peak is at or below this counts as silence and skips the model. */
    static final float SILENCE = 1e-3f;

    /**
     * Overlap-add length in istft: the last frame starts at 255*1024 = 261120 and spans 6144
     * samples, so 267264 in all.
     */
    private static final int ACC = N_FFT + (DIM_T - 1) * HOP;

    private Mdx() {}

    /** Adds the wall time of a worker-thread STFT to the stage timeline. */
    private static java.util.concurrent.Callable<float[]> timed(
            final java.util.concurrent.Callable<float[]> fn, final Stats stats) {
        // Wraps fn so its elapsed time is added to stftNs even when it throws; the sum is taken on
        // the thread that runs the task.
        return new java.util.concurrent.Callable<float[]>() {
            public float[] call() throws Exception {
                long t0 = System.nanoTime();
                try {
                    return fn.call();
                } finally {
                    stats.stftNs += System.nanoTime() - t0;
                }
            }
        };
    }

    /** Accumulated time per stage, summed over the threads that did the work. */
    static final class Stats {
        /**
         * Nanosecond totals; json converts them to milliseconds by dividing by 1e6.
         */
        long stftNs, inferNs, postNs;

        JSONObject json() {
            return Js.obj("stftMs", stftNs / 1e6,
                    "inferenceMs", inferNs / 1e6,
                    "istftAndPreviewMs", postNs / 1e6);
        }
    }

    /** How many segments a frame range splits into: {@code ceil(frames/254976)}. */
    static int segmentCount(int frames) {
        // Pads frames up to the next multiple of GEN before dividing, e.g. 300000 frames: 300000 %
        // 254976 = 45024, padding 209952, giving 509952 / 254976 = 2; an exact multiple gets
        // padding 0, and zero frames give zero segments.
        return (frames + ((GEN - frames % GEN) % GEN)) / GEN;
    }

    interface SegmentSink {
        /**
         * Receives segment i of segments with validLen samples per channel in lb and rb, starting
         * at source sample i*GEN; both run and runParallel call it once per segment in ascending
         * i, the last segment being shorter when frames is not a multiple of GEN.
         */
        void segment(int i, int segments, float[] lb, float[] rb, int validLen, long startSample)
                throws Exception;
    }

    /** The STFT of the next segment and the ISTFT + sink callback of the previous one run on a
     *  worker thread while the model runs the current segment on the calling thread. */
    static Stats run(WavFile file, MdxModel model, SegmentSink sink, Meter meter)
            throws Exception {
        Stats stats = new Stats();
        final int frames = file.frames;
        final int segments = segmentCount(frames);
        // One window serves STFT and ISTFT; fftA is used by the STFT tasks and fftB by the post
        // tasks.
        final double[] win = Fft.hann(N_FFT);
        final Fft.Mixed3 fftA = new Fft.Mixed3();
        final Fft.Mixed3 fftB = new Fft.Mixed3();

        // A single thread runs tasks in submission order, so STFTs and post tasks never overlap
        // and sink calls arrive in segment order.
        ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor();

        // With a nonzero mask, the nBindThread call is queued first so it runs on the worker
        // thread before any STFT.
        long dspMask = Engine.dspMaskOf(model);
        if (dspMask != 0)
            exec.submit(new Runnable() {
                public void run() {
                    Ncnn.nBindThread(dspMask);
                }
            });
        try {
            // Two input buffers alternate: the STFT for segment i+1 fills specs[(i+1)%2] while the
            // model still reads segment i's buffer.
            float[][] specs = { new float[TENSOR], new float[TENSOR] };
            // Only one output buffer; each iteration waits for the previous post task before
            // model.run overwrites it.
            float[] out = new float[TENSOR];
            // Segment 0 is queued before the loop so each iteration finds its input already on the
            // way.
            Future<float[]> inFut = exec.submit(timed(stftTask(file, 0, win, fftA, specs[0]), stats));
            Future<Void> postFut = null;
            for (int i = 0; i < segments; i++) {
                // meter.check can throw to stop between segments; the finally block then shuts the
                // worker down.
                meter.check();
                // A null spectrogram means the slice was silent.
                float[] spec = inFut.get();
                // Must finish before model.run below, because that post task is still reading out
                // for segment i-1.
                if (postFut != null)
                    postFut.get();
                // Queued after the wait above, so on the worker this STFT follows segment i-1's
                // post task while the model works on segment i.
                if (i + 1 < segments)
                    inFut = exec.submit(timed(stftTask(file, i + 1, win, fftA, specs[(i + 1) % 2]), stats));
                final float[] sp;
                if (spec != null) {
                    long t = System.nanoTime();
                    model.run(spec, out);
                    stats.inferNs += System.nanoTime() - t;
                    sp = out;
                } else {
                    // null makes writeSegment emit a zero segment without an ISTFT.
                    sp = null;
                }
                final int idx = i;
                postFut = exec.submit(new java.util.concurrent.Callable<Void>() {
                    public Void call() throws Exception {
                        long t = System.nanoTime();
                        writeSegment(sp, idx, segments, frames, win, fftB, sink);
                        stats.postNs += System.nanoTime() - t;
                        return null;
                    }
                });
            }
            // The last segment's post task has no following iteration to wait for it.
            if (postFut != null)
                postFut.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // The worker task's own exception is rethrown, so a cancel stays a cancel.
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw e;
        } finally {
            // shutdownNow interrupts a running task and drops queued ones; the loop waits until
            // the worker has really stopped, and an interrupt caught while waiting is restored
            // rather than lost.
            exec.shutdownNow();
            boolean intr = false;
            while (!exec.isTerminated()) {
                try {
                    exec.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    intr = true;
                }
            }
            if (intr)
                Thread.currentThread().interrupt();
        }
        return stats;
    }

    static float[] firstVoicedInput(WavFile file) throws Exception {
        return voicedInputFrom(file, 0);
    }

    /**
     * Runs the STFT tasks serially on the calling thread from segment from onward and returns the
     * first non-silent tensor, or null if every remaining slice is silent or from is past the last
     * segment; all tries reuse one tensor, which is the array returned.
     */
    static float[] voicedInputFrom(WavFile file, int from) throws Exception {
        double[] win = Fft.hann(N_FFT);
        Fft.Mixed3 fft = new Fft.Mixed3();
        int segments = segmentCount(file.frames);
        float[] tensor = new float[TENSOR];
        for (int i = from; i < segments; i++) {
            float[] spec = stftTask(file, i, win, fft, tensor).call();
            if (spec != null)
                return spec;
        }
        return null;
    }

    private static java.util.concurrent.Callable<float[]> stftTask(
            final WavFile src, final int seg, final double[] win, final Fft.Mixed3 fft, final float[] tensor) {
        return new java.util.concurrent.Callable<float[]>() {
            public float[] call() {
                // Each call allocates its own slice buffers, so concurrent tasks share only the
                // source file, window and whatever fft and tensor they are given.
                float[] lb = new float[CHUNK], rb = new float[CHUNK];
                // The slice starts TRIM samples before the segment, so segment 0 begins at -3072;
                // what read supplies outside the file is left to WavFile.
                src.read(seg * GEN - TRIM, CHUNK, lb, rb);
                // Peak over both channels; a slice whose largest absolute sample is at most 1e-3
                // returns null and never reaches the FFT.
                float peak = 0;
                for (int j = 0; j < CHUNK; j++) {
                    float m = Math.abs(lb[j]);
                    float r = Math.abs(rb[j]);
                    if (m > peak)
                        peak = m;
                    if (r > peak)
                        peak = r;
                }
                if (peak <= SILENCE)
                    return null;
                return stft(lb, rb, win, fft, tensor);
            }
        };
    }

    static float[] stft(float[] l, float[] r, double[] win, Fft.Mixed3 fft) {
        return stft(l, r, win, fft, new float[TENSOR]);
    }

    private static float[] stft(float[] l, float[] r, double[] win, Fft.Mixed3 fft, float[] tensor) {
        // Both channels go through one complex FFT: left as the real part, right as the imaginary
        // part.
        double[] fl = new double[N_FFT], fr = new double[N_FFT];
        for (int t = 0; t < DIM_T; t++) {
            // Frame t starts TRIM samples before t*HOP, e.g. frame 0 covers -3072..3071.
            int start = t * HOP - TRIM;
            for (int i = 0; i < N_FFT; i++) {
                int p = start + i;
                // Indexes outside the slice are mirrored without repeating the edge sample: -3072
                // reads 3072, 261120 reads 261118, and the last frame's final index 264191 reads
                // 258047.
                if (p < 0)
                    p = -p;
                if (p >= CHUNK)
                    p = 2 * CHUNK - p - 2;
                fl[i] = l[p] * win[i];
                fr[i] = r[p] * win[i];
            }
            fft.transform(fl, fr, fl, fr, false);
            for (int f = 0; f < DIM_F; f++) {
                // Partner bin N-f; the DC bin pairs with itself.
                int nf = f == 0 ? 0 : N_FFT - f;
                // Separates the two real spectra from the packed transform Z by conjugate
                // symmetry: left = (Z[f] + conj Z[N-f])/2 gives al + i*bl, right = (Z[f] - conj
                // Z[N-f])/(2i) gives ar + i*br.
                double al = (fl[f] + fl[nf]) * 0.5;
                double bl = (fr[f] - fr[nf]) * 0.5;
                double ar = (fr[f] + fr[nf]) * 0.5;
                double br = (fl[nf] - fl[f]) * 0.5;
                // Plane 0 left real, 1 left imaginary, 2 right real, 3 right imaginary; time is
                // the fastest-moving index.
                tensor[((0 * DIM_F) + f) * DIM_T + t] = (float) al;
                tensor[((1 * DIM_F) + f) * DIM_T + t] = (float) bl;
                tensor[((2 * DIM_F) + f) * DIM_T + t] = (float) ar;
                tensor[((3 * DIM_F) + f) * DIM_T + t] = (float) br;
            }
        }
        return tensor;
    }

    /**
     * Inverts a four-plane tensor into CHUNK samples per channel in le and ri by windowed
     * overlap-add normalised by the summed squared window; win and fft must match those used by
     * stft.
     */
    static void istft(float[] img, double[] win, Fft.Mixed3 fft, float[] le, float[] ri) {
        // al and ar accumulate windowed frames, aw the squared window weight at each position.
        double[] al = new double[ACC], ar = new double[ACC], aw = new double[ACC];
        double[] re = new double[N_FFT], im = new double[N_FFT];
        for (int t = 0; t < DIM_T; t++) {
            // Bins from DIM_F to N_FFT-DIM_F are never written and must stay zero, so the buffers
            // are cleared for every frame.
            Arrays.fill(re, 0.0);
            Arrays.fill(im, 0.0);

            for (int f = 0; f < DIM_F; f++) {
                double al0 = img[((0 * DIM_F) + f) * DIM_T + t];
                double bl0 = img[((1 * DIM_F) + f) * DIM_T + t];
                double ar0 = img[((2 * DIM_F) + f) * DIM_T + t];
                double br0 = img[((3 * DIM_F) + f) * DIM_T + t];
                // Imaginary parts at DC are dropped so the rebuilt DC bin is real.
                if (f == 0)
                    bl0 = br0 = 0.0;
                // Repacks the two spectra as Z = L + i*R, the inverse of the split in stft: Z[f] =
                // (al - br) + i(bl + ar) and Z[N-f] = conj L + i*conj R = (al + br) + i(ar - bl),
                // so the inverse transform yields left in re and right in im.
                re[f] = al0 - br0;
                im[f] = bl0 + ar0;
                if (f > 0) {
                    int nf = N_FFT - f;
                    re[nf] = al0 + br0;
                    im[nf] = -bl0 + ar0;
                }
            }
            fft.transform(re, im, re, im, true);
            int start = t * HOP;
            for (int i = 0; i < N_FFT; i++) {
                double w = win[i];
                // Scales by 1/N_FFT and applies the window again before adding into the
                // accumulators.
                al[start + i] += re[i] / N_FFT * w;
                ar[start + i] += im[i] / N_FFT * w;
                aw[start + i] += w * w;
            }
        }
        // Accumulator index TRIM+i is slice sample i, because stft started frame t at t*HOP - TRIM
        // while this loop places it at t*HOP.
        for (int i = 0; i < CHUNK; i++) {
            double wgt = aw[TRIM + i];
            // Positions with near-zero summed weight are written as silence instead of being
            // divided by it.
            if (wgt > 1e-10) {
                le[i] = (float) (al[TRIM + i] / wgt);
                ri[i] = (float) (ar[TRIM + i] / wgt);
            } else {
                le[i] = ri[i] = 0f;
            }
        }
    }

    private static void writeSegment(
            float[] spec, int seg, int segments, int frames,
            double[] win, Fft.Mixed3 fft, SegmentSink sink) throws Exception {
        // Segment seg covers source samples from seg*GEN; long arithmetic keeps the product from
        // overflowing int.
        long start = (long) seg * GEN;
        // e.g. 300000 frames, seg 1: start 254976, validLen min(254976, 45024) = 45024; a
        // non-positive value means no samples remain and the sink is not called.
        int validLen = (int) Math.min(GEN, frames - start);
        if (validLen <= 0)
            return;
        float[] lr = new float[validLen], rr = new float[validLen];
        // A null spec leaves both arrays all zero.
        if (spec != null) {
            float[] lb = new float[CHUNK], rb = new float[CHUNK];
            istft(spec, win, fft, lb, rb);
            // Skips the slice's leading TRIM margin so only the segment's own samples reach the
            // sink.
            System.arraycopy(lb, TRIM, lr, 0, validLen);
            System.arraycopy(rb, TRIM, rr, 0, validLen);
        }
        sink.segment(seg, segments, lr, rr, validLen, start);
    }

    /* ----- several models in parallel ------------------------------------------------------------- */

    static final class Share {
        final String name;
        /**
         * Non-silent segments this model ran; ns is their summed inference time.
         */
        int count;
        long ns;
        /**
         * Description of the failure that ended this model's thread, if any.
         */
        String error;
        /**
         * Message set when the model stopped taking segments because running beside the first
         * model was not faster.
         */
        String retired;

        Share(String name) {
            this.name = name;
        }
    }

    /** Whether model {@code idx} should take another segment: always while it or another live
     *  model has no timing yet; otherwise only if its own time per segment is below the time the
     *  other live models together need for the remaining segments, plus 15% of its own time. */
    static boolean shouldTake(int idx, int remaining, boolean[] alive, double[] avgMs) {
        // No timing yet for this model: it takes the segment so it gets one.
        if (avgMs[idx] <= 0)
            return true;
        double other = 0;
        for (int j = 0; j < alive.length; j++) {
            if (j == idx || !alive[j])
                continue;
            // Any other live model without timing also means take.
            if (avgMs[j] <= 0)
                return true;
            // Sums the other live models' throughput in segments per millisecond.
            other += 1.0 / avgMs[j];
        }
        // No other live model: this one takes the segment.
        if (other <= 0)
            return true;

        // remaining/other is how long the other live models together need for the remaining
        // segments; e.g. own 500 ms, one other at 250 ms: with remaining=1, 500 < 250 + 75 fails,
        // with remaining=3, 500 < 750 + 75 holds.
        return avgMs[idx] < remaining / other + avgMs[idx] * 0.15;
    }

    /** {@link #run} spread over several models, one thread per model. STFT prefetch and ISTFT run
     *  on small pools, and a single writer hands the segments to the sink in order. A model other
     *  than the first retires once running both together is not faster than the first one alone
     *  ({@code ms0}). A segment whose model failed is queued again while another model is alive. */
    static Stats runParallel(final WavFile src, MdxModel[] models, Share[] shares,
            SegmentSink sink, final Meter meter) throws Exception {
        // An ms0 of 0 disables retirement.
        return runParallel(src, models, shares, sink, meter, 0.0);
    }

    static Stats runParallel(final WavFile src, MdxModel[] models, Share[] shares,
            final SegmentSink sink, final Meter meter, double ms0) throws Exception {
        final Stats stats = new Stats();
        final int totalFrames = src.frames;
        final int segments = segmentCount(totalFrames);
        final int n = models.length;
        // Every STFT uses this shared, read-only Hann window.
        final double[] win = Fft.hann(N_FFT);
        // Guards all shared state below, including ready, written, posting, inputs and prefetched;
        // waiting threads are woken by notifyAll after each change.
        final Object lock = new Object();
        // Segments whose model failed, taken before any new segment.
        final java.util.ArrayDeque<Integer> requeue = new java.util.ArrayDeque<>();
        // Next segment index never claimed yet.
        final int[] next = { 0 };
        final boolean[] alive = new boolean[n];
        // Per-model moving average of inference time in milliseconds; 0 means no timing yet.
        final double[] avgMs = new double[n];
        // Model threads still in their loop.
        final int[] running = { n };
        // First failure recorded; together with stop it ends every loop.
        final Throwable[] failure = { null };
        final boolean[] stop = { false };

        // Finished segments awaiting the writer, keyed by index, each holding left and right
        // samples.
        final TreeMap<Integer, float[][]> ready = new TreeMap<>();
        // Segments handed to the sink, which is also the index the writer needs next.
        final int[] written = { 0 };

        // Segments past inference whose ISTFT has not yet reached ready.
        final int[] posting = { 0 };

        // One thread, so drain runs serially and the sink is called in order.
        java.util.concurrent.ExecutorService writer = java.util.concurrent.Executors.newSingleThreadExecutor();
        // Hands consecutive ready segments to the sink starting at written and returns at the
        // first gap; post schedules it after each segment arrives, so a segment that finished
        // early waits until the missing one is put.
        final Runnable drain = new Runnable() {
            public void run() {
                while (true) {
                    int i;
                    final float[][] p;
                    synchronized (lock) {
                        // Once a failure stops the run, no further segments are written.
                        if (stop[0] && failure[0] != null)
                            return;
                        p = ready.remove(written[0]);
                        if (p == null)
                            return;
                        i = written[0];
                    }
                    long t = System.nanoTime();
                    try {
                        long rest = totalFrames - (long) i * GEN;
                        int validLen = (int) Math.min(GEN, rest);

                        if (validLen > 0)
                            sink.segment(i, segments, p[0], p[1], validLen, (long) i * GEN);
                    } catch (Throwable t2) {
                        synchronized (lock) {
                            if (failure[0] == null)
                                failure[0] = t2;
                            stop[0] = true;
                            lock.notifyAll();
                        }
                        return;
                    }
                    synchronized (lock) {
                        // written rises only after the sink returned, so the main loop's written
                        // >= segments test means every segment was delivered.
                        stats.postNs += System.nanoTime() - t;
                        written[0]++;
                        lock.notifyAll();
                    }
                }
            }
        };
        Arrays.fill(alive, true);

        // cores/3 clamped to 1..2 threads per pool, e.g. 8 cores give 2 and 4 cores give 1.
        int poolThreads = Math.max(1, Math.min(2, Kernel.cores() / 3));

        // pre computes prefetched STFTs; post below runs the ISTFTs.
        final java.util.concurrent.ExecutorService pre = java.util.concurrent.Executors.newFixedThreadPool(poolThreads);

        final java.util.concurrent.ExecutorService post = java.util.concurrent.Executors.newFixedThreadPool(poolThreads);

        // Each pool or model thread gets its own transform instance, so none is used by two
        // threads at once.
        final ThreadLocal<Fft.Mixed3> ffts = new ThreadLocal<Fft.Mixed3>() {
            protected Fft.Mixed3 initialValue() {
                return new Fft.Mixed3();
            }
        };

        // Pending prefetch futures by segment index; claiming a segment removes its future.
        final HashMap<Integer, Future<float[]>> inputs = new HashMap<>();
        final int[] prefetched = { 0 };
        // Allows up to n+1 segments queued beyond next, e.g. with 2 models and next=4, segments up
        // to 6.
        final int ahead = n + 1;
        final Runnable prefetch = new Runnable() {
            public void run() {
                // Must run while holding lock, because it reads next and updates prefetched and
                // inputs; both calls are made inside synchronized blocks.
                while (prefetched[0] < segments && prefetched[0] < next[0] + ahead) {
                    final int idx = prefetched[0]++;
                    inputs.put(idx, pre.submit(new java.util.concurrent.Callable<float[]>() {
                        public float[] call() throws Exception {
                            long t = System.nanoTime();
                            float[] spec = Mdx.stftTask(src, idx, win, ffts.get(), new float[TENSOR]).call();
                            synchronized (lock) {
                                // stats is updated under lock because several threads add to it.
                                stats.stftNs += System.nanoTime() - t;
                            }
                            return spec;
                        }
                    }));
                }
            }
        };
        // Fills the initial prefetch window before any model thread starts.
        synchronized (lock) {
            prefetch.run();
        }
        Thread[] th = new Thread[n];
        for (int i = 0; i < n; i++) {
            final int idx = i;
            th[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        int seg;
                        Future<float[]> fut;
                        synchronized (lock) {
                            // Picks work in priority order: stop, then requeued segments, then new
                            // segments, and otherwise decides whether to exit or wait.
                            while (true) {
                                if (stop[0]) {
                                    seg = -1;
                                    break;
                                }
                                if (!requeue.isEmpty()) {
                                    seg = requeue.poll();
                                    break;
                                }
                                if (next[0] < segments) {
                                    // Retire test for models after the first: combined throughput
                                    // 1/avg0 + 1/avgIdx must reach 1.08/ms0, at least 8% faster
                                    // than the first model alone; e.g. ms0=1000, avg0=1500,
                                    // avgIdx=3000 gives 0.001 < 0.00108, so this model retires.
                                    if (idx > 0 && ms0 > 0 && avgMs[0] > 0 && avgMs[idx] > 0 && alive[0]
                                            && 1.0 / avgMs[0] + 1.0 / avgMs[idx] < 1.08 / ms0) {
                                        // Records the first model's seconds per segment now and
                                        // alone, and the 1-based segment from which only it
                                        // continues.
                                        shares[idx].retired = String.format(java.util.Locale.ROOT,
                                                "两路同时算时 GPU 每段 %.2f 秒（单独约 %.2f 秒），合起来不比只用 GPU 快，第 %d 段起只用 GPU",
                                                avgMs[0] / 1000, ms0 / 1000, next[0] + 1);
                                        seg = -1;
                                        break;
                                    }
                                    // A model that declines stays alive and keeps polling, since
                                    // timings change and requeued segments may appear.
                                    if (shouldTake(idx, segments - next[0], alive, avgMs)) {
                                        seg = next[0]++;
                                        break;
                                    }
                                }
                                // Exits once every segment is written, ready or in ISTFT; segments
                                // still in another model's inference are not counted, so a thread
                                // keeps waiting in case that model fails and requeues one.
                                if (written[0] + ready.size() + posting[0] >= segments) {
                                    seg = -1;
                                    break;
                                }
                                try {
                                    // Timed wait so shouldTake is re-evaluated as averages change
                                    // even without a notify.
                                    lock.wait(200);
                                } catch (InterruptedException e) {
                                    seg = -1;
                                    break;
                                }
                            }
                            if (seg < 0) {
                                // Marks the model dead so shouldTake ignores it and the main loop
                                // sees running drop.
                                alive[idx] = false;
                                running[0]--;
                                lock.notifyAll();
                                return;
                            }
                            // A requeued segment's future was removed at its first claim, so here
                            // it gets null and an inline STFT below.
                            fut = inputs.remove(seg);
                            // Claiming a segment advanced next, so more prefetches may be queued.
                            prefetch.run();
                        }
                        try {
                            long t;
                            float[] spec;
                            if (fut != null) {
                                // A failed prefetch surfaces as ExecutionException, handled by the
                                // catch below.
                                spec = fut.get();
                            } else {
                                t = System.nanoTime();
                                spec = stftTask(src, seg, win, ffts.get(), new float[TENSOR]).call();
                                synchronized (lock) {
                                    stats.stftNs += System.nanoTime() - t;
                                }
                            }
                            t = System.nanoTime();
                            final float[] out;
                            long dt = 0L;
                            if (spec != null) {
                                out = new float[TENSOR];
                                models[idx].run(spec, out);
                                dt = System.nanoTime() - t;
                            } else {
                                out = null;
                            }
                            synchronized (lock) {
                                stats.inferNs += dt;
                                if (spec != null) {
                                    shares[idx].count++;
                                    shares[idx].ns += dt;
                                    double ms = dt / 1e6;
                                    // Exponential average giving the new time weight 0.4, e.g. a
                                    // 1000 ms average and a 500 ms sample give 800; silent
                                    // segments leave it unchanged.
                                    avgMs[idx] = avgMs[idx] == 0 ? ms : avgMs[idx] * 0.6 + ms * 0.4;
                                }

                                // Raised before leaving the lock, so the written + ready + posting
                                // exit test never misses this segment.
                                posting[0]++;
                            }

                            final int segIdx = seg;

                            post.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        long s = segIdx * (long) GEN;
                                        // Clamped at 0 so a segment past the end gets empty arrays
                                        // rather than a negative size.
                                        int validLen = (int) Math.max(0L, Math.min(GEN, totalFrames - s));
                                        float[] lr = new float[validLen], rr = new float[validLen];

                                        if (out != null) {
                                            float[] lb = new float[CHUNK], rb = new float[CHUNK];
                                            // Runs on a post thread with that thread's own FFT
                                            // instance.
                                            istft(out, win, ffts.get(), lb, rb);
                                            System.arraycopy(lb, TRIM, lr, 0, validLen);
                                            System.arraycopy(rb, TRIM, rr, 0, validLen);
                                        }

                                        synchronized (lock) {
                                            // ready is filled before posting drops, so the exit
                                            // count never loses the segment between the two.
                                            ready.put(segIdx, new float[][] { lr, rr });
                                            posting[0]--;
                                            lock.notifyAll();
                                        }
                                        // Queued after the put, so a drain sees this segment;
                                        // extra drains return at once when written is not in
                                        // ready.
                                        writer.execute(drain);
                                    } catch (Throwable t2) {
                                        synchronized (lock) {
                                            // An ISTFT failure ends the run for all models; the
                                            // segment is not requeued.
                                            posting[0]--;
                                            if (failure[0] == null)
                                                failure[0] = t2;
                                            stop[0] = true;
                                            lock.notifyAll();
                                        }
                                    }
                                }
                            });
                        } catch (Throwable t) {
                            // Unwraps prefetch failures so the original cause is reported and
                            // tested for cancellation.
                            if (t instanceof java.util.concurrent.ExecutionException && t.getCause() != null)
                                t = t.getCause();
                            synchronized (lock) {
                                shares[idx].error = Errors.describe(t);
                                alive[idx] = false;
                                running[0]--;
                                boolean anyAlive = false;
                                for (int j = 0; j < n; j++)
                                    if (alive[j])
                                        anyAlive = true;
                                // Another live model retries the segment unless the failure was a
                                // cancel; with no model left, or on cancel, the failure stops the
                                // run.
                                if (anyAlive && !(t instanceof Job.CancelledException))
                                    requeue.add(seg);
                                else {
                                    if (failure[0] == null)
                                        failure[0] = t;
                                    stop[0] = true;
                                }
                                lock.notifyAll();
                            }
                            return;
                        }
                    }
                }
            }, "mh-sep-" + idx);
            th[i].start();
        }
        try {
            for (;;) {
                synchronized (lock) {
                    // The calling thread only supervises: it checks the shared state every 100 ms
                    // and checks for cancel between checks.
                    if (failure[0] != null)
                        break;
                    if (written[0] >= segments)
                        break;
                    // All models gone with nothing claimed, pending or waiting to be written.
                    if (running[0] == 0 && posting[0] == 0 && requeue.isEmpty() && next[0] >= segments
                            && ready.isEmpty())
                        break;
                    // Work remains but no model is left to do it.
                    if (running[0] == 0 && (!requeue.isEmpty() || next[0] < segments)) {
                        failure[0] = new java.io.IOException("所有引擎都出错了");
                        break;
                    }
                    lock.wait(100);
                }
                try {
                    meter.check();
                } catch (Job.CancelledException e) {
                    synchronized (lock) {
                        // A cancel is recorded as the failure; the next pass breaks on it.
                        if (failure[0] == null)
                            failure[0] = e;
                    }
                }
            }
        } catch (Throwable unwind) {
            synchronized (lock) {
                // Any unwind stops the model threads, whether or not a failure was recorded.
                stop[0] = true;
                lock.notifyAll();
            }
            // Waits for each model thread, restoring an interrupt caught meanwhile.
            for (Thread t : th) {
                boolean intr = false;
                while (t.isAlive()) {
                    try {
                        t.join();
                    } catch (InterruptedException ex) {
                        intr = true;
                    }
                }
                if (intr)
                    Thread.currentThread().interrupt();
            }
            // An interrupt received while waiting for the executors is restored afterwards.
            boolean waitIntr = false;
            // Same shutdown order as the normal path below, before rethrowing.
            pre.shutdownNow();
            post.shutdown();
            while (!post.isTerminated())
                try {
                    post.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    waitIntr = true;
                }
            while (!pre.isTerminated())
                try {
                    pre.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    waitIntr = true;
                }
            writer.shutdown();
            while (!writer.isTerminated())
                try {
                    writer.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    waitIntr = true;
                }
            if (waitIntr)
                Thread.currentThread().interrupt();
            throw unwind;
        }
        // On success no stop is needed: each model thread leaves by itself once all segments are
        // accounted for.
        synchronized (lock) {
            if (failure[0] != null)
                stop[0] = true;
            lock.notifyAll();
        }
        for (Thread t : th) {
            boolean intr = false;
            while (t.isAlive()) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    intr = true;
                }
            }
            if (intr)
                Thread.currentThread().interrupt();
        }
        // Unclaimed prefetches are dropped, while post finishes its queue so every finished
        // segment reaches ready. An interrupt received while waiting is restored afterwards.
        boolean waitIntr = false;
        pre.shutdownNow();
        post.shutdown();
        while (!post.isTerminated())
            try {
                post.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                waitIntr = true;
            }
        while (!pre.isTerminated())
            try {
                pre.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                waitIntr = true;
            }
        // The writer is shut down only after post has terminated, because post tasks submit drain
        // to it and a submission after shutdown would be rejected.
        writer.shutdown();
        while (!writer.isTerminated())
            try {
                writer.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                waitIntr = true;
            }
        if (waitIntr)
            Thread.currentThread().interrupt();
        // The first recorded failure is rethrown as is when it is an Exception or Error, otherwise
        // wrapped in an IOException.
        if (failure[0] != null) {
            Throwable t = failure[0];
            if (t instanceof Exception)
                throw (Exception) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new java.io.IOException(Errors.describe(t), t);
        }
        return stats;
    }
}
