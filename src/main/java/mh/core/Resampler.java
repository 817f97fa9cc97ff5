package mh.core;

/** Streaming cubic resampler for arbitrary source sample rates. */
final class Resampler {
    interface Sink { void accept(float[] l, float[] r, int n) throws Exception; }

    private final double step;
    private final boolean passthrough;
    private float[] histL = new float[0], histR = new float[0];
    private int histLen;
    /** Source-sample coordinate of the next output.  It is never reset; the
     *  history is trimmed instead, so block boundaries cannot change timing. */
    private double pos;
    private float[] outL = new float[4096], outR = new float[4096];

    Resampler(int inputRate, int outputRate) {
        // Source samples per output sample; for example, 44100 to 48000 gives 0.91875.
        step = inputRate / (double) outputRate;
        passthrough = inputRate == outputRate;
    }

    void push(float[] l, float[] r, int n, Sink sink) throws Exception {
        if (passthrough) { sink.accept(l, r, n); return; }
        ensureHist(histLen + n);
        System.arraycopy(l, 0, histL, histLen, n);
        System.arraycopy(r, 0, histR, histLen, n);
        histLen += n;
        int produced = 0;
        // cubic reads samples i-1 through i+2, so an output is produced only while i+2 is inside
        // the history.
        while ((int) pos + 2 < histLen) {
            int i = (int) pos;
            double f = pos - i;
            // The sink must consume or copy outL/outR before returning, because the buffers are
            // refilled afterwards.
            if (produced == outL.length) {
                sink.accept(outL, outR, produced);
                produced = 0;
            }
            outL[produced] = cubic(histL, i, f);
            outR[produced] = cubic(histR, i, f);
            produced++;
            pos += step;
        }
        if (produced > 0) sink.accept(outL, outR, produced);
        // Keeps one sample before floor(pos), because the next cubic needs it as y0. A step of more
        // than about four samples can put pos past the history, which is then dropped whole.
        int drop = Math.min(histLen, Math.max(0, (int) pos - 1));
        if (drop > 0) {
            int keep = histLen - drop;
            System.arraycopy(histL, drop, histL, 0, keep);
            System.arraycopy(histR, drop, histR, 0, keep);
            histLen = keep;
            // pos shifts by the same amount as the history, so the timing stays continuous.
            pos -= drop;
        }
    }

    void flush(Sink sink) throws Exception {
        if (passthrough) return;
        float[] pad = new float[3];
        // Three zero samples let the last real samples complete their four-point windows.
        push(pad, pad, 3, sink);
    }

    private void ensureHist(int capacity) {
        if (histL.length >= capacity) return;
        int next = Math.max(capacity, histL.length * 2 + 1024);
        float[] l = new float[next], r = new float[next];
        System.arraycopy(histL, 0, l, 0, histLen);
        System.arraycopy(histR, 0, r, 0, histLen);
        histL = l;
        histR = r;
    }

    private static float cubic(float[] s, int i, double t) {
        // At the very start there is no left neighbour, so y0 repeats y1.
        float y0 = i > 0 ? s[i - 1] : s[i], y1 = s[i], y2 = s[i + 1], y3 = s[i + 2];
        return (float) (y1 + 0.5 * t * (y2 - y0 + t * (2.0f * y0 - 5.0f * y1 + 4.0f * y2 - y3
                + t * (3.0f * (y1 - y2) + y3 - y0))));
    }

}
