/*
 * Streams a stereo float Source into a WAV or MP3 file at 44100 Hz, reading and writing BLOCK
 * frames at a time and reporting progress after each block. A lowercased path ending in ".wav" is
 * written directly; any other path is encoded by a PcmEncoder loaded from the "mp3" plugin. Output
 * goes to a ".tmp" sibling that replaces the destination only after encoding finishes. The scaled
 * and difference factories build Sources on demand from a FloatTrack.Reader and a WavFile,
 * clipping every sample to ±1.
 */
package mh.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 把两路 float 写成 WAV 或 MP3 文件。
 *
 * WAV 直接写；要 MP3 就走插件里的编码器。
 * 写的时候是流式的——按块读、按块写，不把整首歌攒成一个大数组。
 */
final class Encoders {

    private Encoders() {}

    /** 一块一块地吐范围在 ±1.0 以内的 float，避免整首歌摊平进一个大数组。 */
    interface Source {
        /**
         * Total frame count; read fills the first n entries of l and r starting at frame from.
         */
        int frames();
        void read(int from, int n, float[] l, float[] r) throws IOException;
    }

    /**
     * 9216 frames, about 0.209 s at the fixed 44100 Hz output rate.
     */
    static final int BLOCK = 9216; // 0.2 秒

    /** 从插件里创建 MP3 编码器。 */
    static PcmEncoder mp3() throws Exception {
        // Loaded each time through the plugin mechanism and checked against PcmEncoder.
        return Plugins.create("mp3", "mh.plugin.Mp3EncoderImpl", PcmEncoder.class, null);
    }

    /**
     * 先写临时文件，成功后再改名到目标文件；失败就删掉临时文件。
     */
    static void write(Source src, String dstPath, int kbps, Meter meter) throws Exception {
        String lower = dstPath.toLowerCase(Locale.ROOT);
        File dst = new File(dstPath);
        File tmp = new File(dstPath + ".tmp");
        Files.ensureParent(dst);

        // l and r are reused for every block, so sources must not keep them.
        int total = src.frames();
        float[] l = new float[BLOCK];
        float[] r = new float[BLOCK];
        boolean done = false;
        try {
            if (lower.endsWith(".wav")) {
                WavWriter out = new WavWriter(tmp.getAbsolutePath(), 44100, 2);
                try {
                    // For 20000 frames the blocks are 9216, 9216 and 1568; progress reaches 1.0
                    // only after the rename.
                    for (int i = 0; i < total; i += BLOCK) {
                        int n = Math.min(BLOCK, total - i);
                        src.read(i, n, l, r);
                        out.write(l, r, 0, n);
                        meter.report((double) i / total, null);
                    }
                } finally {
                    out.close();
                }
            } else {
                PcmEncoder enc = mp3();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp), 64 * 1024);
                try {
                    // open must precede the first write, and finish runs after the last block so
                    // the encoder emits its remaining output before the stream closes.
                    enc.open(44100, 2, kbps, os);
                    for (int i = 0; i < total; i += BLOCK) {
                        int n = Math.min(BLOCK, total - i);
                        src.read(i, n, l, r);
                        enc.write(l, r, n);
                        meter.report((double) i / total, null);
                    }
                    enc.finish();
                } finally {
                    os.close();
                }
            }
            // An undeletable target aborts with an error, and the finally block removes the
            // temporary file.
            if (dst.exists() && !dst.delete()) {
                throw new IOException("无法覆盖文件：" + dst.getName());
            }
            if (!tmp.renameTo(dst)) {
                Files.copyFile(tmp, dst);
                tmp.delete();
            }
            // Set only once the file is in place; otherwise the finally block deletes the
            // temporary file.
            done = true;
            meter.report(1.0, null);
        } finally {
            if (!done) tmp.delete();
        }
    }

    // -------------------------------------------------------------- 源

    /** 按比例缩放音量，超出 ±1 的截掉。 */
    static Source scaled(final FloatTrack.Reader track, final float gain) {
        return new Source() {
            public int frames() { return track.frames; }
            public void read(int from, int n, float[] l, float[] r) {
                for (int i = 0; i < n; i++) {
                    // Channel 0 is left and 1 is right; the gain is applied before clipping.
                    l[i] = clip(track.get(from + i, 0) * gain);
                    r[i] = clip(track.get(from + i, 1) * gain);
                }
            }
        };
    }

    /**
     * 伴奏：mix 减去人声。
     */
    static Source difference(final WavFile mix, final FloatTrack.Reader vocal) {
        return new Source() {
            public int frames() { return mix.frames; }
            public void read(int from, int n, float[] l, float[] r) throws IOException {
                // The mix fills l and r first and the vocal is subtracted per frame, e.g. 0.6 -
                // (-0.7) = 1.3, clipped to 1.0.
                mix.read(from, n, l, r);
                for (int i = 0; i < n; i++) {
                    l[i] = clip(l[i] - vocal.get(from + i, 0));
                    r[i] = clip(r[i] - vocal.get(from + i, 1));
                }
            }
        };
    }

    static float clip(float v) { return v > 1f ? 1f : (v < -1f ? -1f : v); }
}
