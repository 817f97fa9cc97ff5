/*
 * Mixes a vocal and an instrumental stem into one stereo source for encoding, using fixed gains.
 * measure scans every frame once to find the mixed peak and sets scale. read then remixes on
 * demand and applies scale before Encoders.clip. measure must therefore run before read, or scale
 * stays 1.
 */
package mh.core;

/** 人声+伴奏 → 单轨。系数固定；峰值预扫仅用于导出归一化。 */
final class Mixer {

    private static final float LIMIT = 0.97f;

    private Mixer() {}

    /** 一次准备：持有两轨 + 系数 + 预先测好的峰值缩放。供编码读取。 */
    static final class Plan implements Encoders.Source {
        final WavFile vocal, inst;
        final float gv, gi;
        float scale = 1f; // 导出归一化：raw 峰值越过 LIMIT 时才下压，否则恒等
        private float[] il = new float[9216], ir = new float[9216];

        Plan(WavFile v, WavFile i, float gv, float gi) {
            vocal = v;
            inst = i;
            this.gv = gv;
            this.gi = gi;
        }

        public int frames() { return Math.max(vocal.frames, inst.frames); }

        /** 全量峰值扫描 + 定归一化缩放。 */
        void measure(Meter meter) throws Job.CancelledException {
            final int n = frames();
            // These are separate output arrays sized to the current buffer, because raw fills il
            // and ir with the instrumental block.
            float[] a = new float[il.length], b = new float[ir.length];
            float peak = 0f;
            for (int f = 0; f < n; f += il.length) {
                int cnt = Math.min(il.length, n - f);
                raw(f, cnt, a, b);
                for (int i = 0; i < cnt; i++) {
                    float x = Math.abs(a[i]), y = Math.abs(b[i]);
                    if (x > peak) peak = x;
                    if (y > peak) peak = y;
                }
                meter.report((double) f / n, null);
            }
            // For example, a peak of 1.94 gives scale 0.5 and brings the peak to 0.97, while a
            // peak of 0.8 leaves scale at 1.
            scale = peak > LIMIT ? LIMIT / peak : 1f;
        }

        private void raw(int frame, int n, float[] outL, float[] outR) {
            if (il.length < n) { // 请求块大于缓冲时扩容
                il = new float[n];
                ir = new float[n];
            }
            // The vocal is read straight into the caller's arrays and the instrumental into il and
            // ir, and the two are then summed in place with the gains.
            vocal.read(frame, n, outL, outR);
            inst.read(frame, n, il, ir);
            for (int i = 0; i < n; i++) {
                outL[i] = outL[i] * gv + il[i] * gi;
                outR[i] = outR[i] * gv + ir[i] * gi;
            }
        }

        public void read(int frame, int n, float[] outL, float[] outR) {
            raw(frame, n, outL, outR);
            for (int i = 0; i < n; i++) {
                outL[i] = Encoders.clip(outL[i] * scale);
                outR[i] = Encoders.clip(outR[i] * scale);
            }
        }
    }
}
