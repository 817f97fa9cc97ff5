/*
 * Computes in-place complex FFTs of power-of-two length, plus a fixed 6144-point transform built
 * from three 2048-point ones. An Fft instance builds a bit-reversal table and half a period of
 * forward twiddles once. After that, transform permutes the arrays and runs radix-2 butterflies;
 * the inverse only conjugates those twiddles and leaves the 1/N scaling to the caller. Mixed3
 * splits its input into three stride-3 rows, transforms each with one shared Fft, then merges them
 * with N-point twiddles. hann supplies a periodic analysis window.
 */
package mh.core;

import java.lang.reflect.Array;

/**
 * 任意 2 的幂长度的复数 FFT（迭代 Cooley–Tukey，预计算位反转表与旋转因子表）。
 * inverse 为 true 时是非归一化逆变换，调用方需自行除以 N。
 */
final class Fft {
    final int n;
    private final int[] rev;
    private final double[] cos, sin;

    Fft(int n) {
        // A bit count of exactly 1 accepts powers of two; zero fails here.
        if (Integer.bitCount(n) != 1) throw new IllegalArgumentException("FFT 长度必须是 2 的幂");
        this.n = n;
        rev = new int[n];
        int bits = Integer.numberOfTrailingZeros(n);
        // Reverses the low bits of i within a width of bits: with n=8, i=1 (001) maps to 4 (100)
        // and i=3 (011) maps to 6 (110).
        for (int i = 0; i < n; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
        int h = n / 2;
        cos = new double[h];
        sin = new double[h];
        for (int i = 0; i < h; i++) {
            // Only the first half of the circle is stored, because a butterfly of size s uses
            // exponents below s/2, scaled by n/s.
            double a = -2 * Math.PI * i / n;
            cos[i] = Math.cos(a);
            sin[i] = Math.sin(a);
        }
    }

    void transform(double[] re, double[] im, boolean inverse) {
        for (int i = 0; i < n; i++) {                      // 位反转置换
            int j = rev[i];
            // Swapping only when j > i makes each pair swap once; reaching the partner index later
            // would otherwise undo the swap.
            if (j > i) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int size = 2; size <= n; size <<= 1) {        // 蝶形迭代
            // step maps this stage's twiddle W_size^k onto the n-point table: for n=8 and size=4,
            // step is 2 and k takes 0 and 2, which are angles 0 and −π/2.
            int half = size >> 1, step = n / size;
            for (int i = 0; i < n; i += size) {
                for (int j = i, k = 0; j < i + half; j++, k += step) {
                    double wr = cos[k], wi = inverse ? -sin[k] : sin[k];
                    int p = j + half;
                    double tr = re[p] * wr - im[p] * wi;
                    double ti = re[p] * wi + im[p] * wr;
                    re[p] = re[j] - tr;
                    im[p] = im[j] - ti;
                    re[j] += tr;
                    im[j] += ti;
                }
            }
        }
    }

    /** 长度 n 的汉宁窗：0.5−0.5cos(2πi/n)。 */
    static double[] hann(int n) {
        double[] w = new double[n];
        // Dividing by n rather than n−1 gives the periodic form: w[0] is 0 and w[n/2] is 1.
        for (int i = 0; i < n; i++) w[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n);
        return w;
    }

    /**
     * 长度 3·2^11=6144 的混合基复数 FFT（Cooley–Tukey，N=3M）。
     * 逆变换约定同 {@link Fft#transform}（非归一化，调用方除以 N）。
     * 复用内部缓冲，非线程安全。
     */
    static final class Mixed3 {
        private static final int M = 1 << 11;
        static final int N = 3 * M;                  // 6144

        private final Fft sub = new Fft(M);          // 仅按行调用其 transform
        private final double[] twRe = new double[N], twIm = new double[N];
        private final double[][] pr = new double[3][M], pi = new double[3][M];

        Mixed3() {
            for (int t = 0; t < N; t++) {
                double a = -2 * Math.PI * t / N;     // 正向旋转因子 e^{-i2πt/N}
                twRe[t] = Math.cos(a);
                twIm[t] = Math.sin(a);
            }
        }

        /** 结果写入 outRe/outIm；输入先全部拷入内部缓冲。 */
        void transform(double[] inRe, double[] inIm, double[] outRe, double[] outIm, boolean inverse) {
            // Row r holds x[3c+r]. The whole input is copied out here before any output is
            // written, so outRe/outIm may be the same arrays as inRe/inIm; all four must hold at
            // least N values.
            for (int r = 0; r < 3; r++) {            // 1) 按 r 抽取步长为 3 的子序列做 FFT_M
                double[] rr = pr[r], ri = pi[r];
                for (int c = 0; c < M; c++) {
                    rr[c] = inRe[c * 3 + r];
                    ri[c] = inIm[c * 3 + r];
                }
                sub.transform(rr, ri, inverse);
            }
            double sg = inverse ? -1 : 1;            // 逆变换时旋转因子取共轭
            double[] a0r = pr[0], a0i = pi[0], a1r = pr[1], a1i = pi[1], a2r = pr[2], a2i = pi[2];
            for (int k = 0; k < N; k++) {            // 2) W_N 合并
                // X[k] = A0[k mod M] + W^k·A1[k mod M] + W^{2k}·A2[k mod M]. k & (M−1) equals k
                // mod M because M is a power of two, and 2k is reduced mod N to stay inside the
                // table: for k=5000, m0 is 904 and k1 is 3856.
                int m0 = k & (M - 1), k1 = (k * 2) % N;
                double w1r = twRe[k], w1i = sg * twIm[k];
                double w2r = twRe[k1], w2i = sg * twIm[k1];
                double b1r = a1r[m0], b1i = a1i[m0], b2r = a2r[m0], b2i = a2i[m0];
                outRe[k] = a0r[m0] + b1r * w1r - b1i * w1i + b2r * w2r - b2i * w2i;
                outIm[k] = a0i[m0] + b1r * w1i + b1i * w1r + b2r * w2i + b2i * w2r;
            }
        }
    }
}
