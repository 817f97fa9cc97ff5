/*
 * Streams float samples to a raw little-endian file, writing one float per frame for mono or an
 * interleaved left/right pair for stereo. It keeps a frame count and the largest absolute sample
 * written. Samples pass through a 256 KB direct buffer that drain writes out when it fills, on
 * flush and on close; after close the writer does nothing more. Reader maps such a file read-only
 * and indexes it by frame and channel.
 */
package mh.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/** 把 float 采样（小端，立体声交错）流式写入文件，同时统计帧数与峰值。 */
final class FloatTrack implements Closeable {
    final File file;
    final int channels;
    long frames;
    float peak;
    private FileOutputStream fos;
    private FileChannel ch;
    /** 直接缓冲，写满后整块写出。 */
    private final ByteBuffer buf;

    FloatTrack(String path, int channels) throws IOException {
        this.file = new File(path);
        this.channels = channels;
        Files.ensureParent(file);
        this.fos = new FileOutputStream(file);
        this.ch = fos.getChannel();
        this.buf = ByteBuffer.allocateDirect(1 << 18).order(ByteOrder.LITTLE_ENDIAN);  // 256KB
    }

    void write(float[] l, float[] r, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            // Eight free bytes hold one full stereo frame, so a frame is never split across two
            // drains.
            if (buf.remaining() < 8) drain();
            // For mono, b is 0, so only a affects the peak.
            float a = l[i], b = channels == 2 ? r[i] : 0f;
            buf.putFloat(a);
            if (channels == 2) buf.putFloat(b);
            float p = Math.max(Math.abs(a), Math.abs(b));
            if (p > peak) peak = p;
        }
        // frames counts frames, not floats, so it grows by len whatever the channel count.
        frames += len;
    }

    /** 写单声道样本；立体声轨时左右声道写同一值。 */
    void writeMono(float[] m, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            if (buf.remaining() < 8) drain();
            float a = m[i];
            buf.putFloat(a);
            if (channels == 2) buf.putFloat(a);
            float p = Math.abs(a);
            if (p > peak) peak = p;
        }
        frames += len;
    }

    /** 写 len 帧静音，不更新峰值。 */
    void writeSilence(int len) throws IOException {
        for (int i = 0; i < len * channels; i++) {
            // Silence is written one float at a time, so four free bytes are enough.
            if (buf.remaining() < 4) drain();
            buf.putFloat(0f);
        }
        frames += len;
    }

    /**
     * A channel write may be partial, so the flipped buffer is written in a loop until empty and
     * then cleared for refilling.
     */
    private void drain() throws IOException {
        ((Buffer) buf).flip();
        while (buf.hasRemaining()) ch.write(buf);
        ((Buffer) buf).clear();
    }

    void flush() throws IOException { if (ch != null) drain(); }  // 把未满的缓冲块刷到文件

    @Override public void close() throws IOException {
        // fos is null after the first close, so later calls return at once.
        if (fos == null) return;
        try {
            drain();  // close 前必刷尾块，否则尾帧丢失
        } finally {
            FileOutputStream f = fos;
            // The fields are cleared before the stream is closed, so flush becomes a no-op even if
            // draining or closing throws.
            fos = null; ch = null;
            f.close();
        }
    }

    void delete() {
        try { close(); } catch (IOException ignored) {}
        // When the file cannot be removed now, deletion at JVM exit is the fallback.
        if (!file.delete()) file.deleteOnExit();
    }

    /** 以只读内存映射方式读取 float 小端交错文件。 */
    static final class Reader implements Closeable {
        private final RandomAccessFile raf;
        private final FloatBuffer data;
        final int frames;
        final int channels;

        Reader(File file, int channels) throws IOException {
            this.channels = channels;
            this.raf = new RandomAccessFile(file, "r");
            // Trailing bytes that do not form a whole frame are ignored: a 1,000,006-byte stereo
            // file gives 125,000 frames.
            this.frames = (int) (raf.length() / (4L * channels));
            MappedByteBuffer mbb = raf.getChannel().map(
                FileChannel.MapMode.READ_ONLY, 0, (long)frames * channels * 4);
            mbb.order(ByteOrder.LITTLE_ENDIAN);
            this.data = mbb.asFloatBuffer();
        }

        /** 读第 f 帧第 ch 声道（单声道只有 0；立体声 0=L 1=R）。越界返 0。 */
        float get(int f, int ch) {
            if (f < 0 || f >= frames) return 0f;
            // Mono files ignore ch and always read their single sample.
            return data.get(f * channels + (channels == 2 ? ch : 0));
        }

        @Override public void close() throws IOException { raf.close(); }
    }
}
