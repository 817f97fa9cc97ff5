/*
 * Streams float samples into a 16-bit PCM WAV. The constructor writes a 44-byte header with a zero
 * data length; write clamps, converts and packs samples into a 16 KiB byte buffer, which is
 * emptied into a buffered file stream whenever it has no room for another frame. flushHeader and
 * close push pending bytes, then rewrite the header through a separate RandomAccessFile using the
 * byte count held in dataBytes.
 */
package mh.core;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** 流式写 16 bit PCM WAV：帧数事先未知，先写占位头，回填时 patch 头。 */
public final class WavWriter implements Closeable {

    private final File file;
    private final int rate, channels;
    private OutputStream out;
    private final byte[] buf = new byte[16384];
    /**
     * Number of bytes in buf not yet handed to out.
     */
    private int fill;
    /**
     * Counts every packed byte, including those still in buf, so frames() includes unflushed
     * samples.
     */
    private long dataBytes;

    public WavWriter(String path, int rate, int channels) throws IOException {
        this.file = new File(path); this.rate = rate; this.channels = channels;
        Files.ensureParent(file);
        out = new BufferedOutputStream(new FileOutputStream(file), 65536);
        out.write(header(rate, channels, 0));   // 头占位，关闭时回填
    }

    public String path() { return file.getAbsolutePath(); }
    /**
     * E.g. stereo uses 4 bytes per frame, so 4000 bytes give 1000 frames.
     */
    public long frames() { return dataBytes / (channels * 2); }

    /** 写入两路 float 样本：单声道只写 L；立体声 LR 成对写，R 为 null 时右声道取 L。 */
    public void write(float[] L, float[] R, int from, int count) throws IOException {
        byte[] buf = this.buf;
        int end = from + count;
        while (from < end) {
            // Room is counted in whole frames so a frame is never split across flushes; stereo
            // fits 4096 frames in 16384 bytes.
            int room = (buf.length - fill) / (channels * 2);
            // When no frame fits, the buffer is emptied and the loop recomputes room.
            if (room == 0) { out.write(buf, 0, fill); fill = 0; continue; }
            int n = Math.min(room, end - from);
            int o = fill;
            for (int i = 0; i < n; i++, from++) {
                int sl = pcm(L[from]);
                // Low byte first, matching the little-endian PCM layout.
                buf[o++] = (byte) sl; buf[o++] = (byte) (sl >> 8);
                // Any channel count other than 2 writes only L.
                if (channels == 2) {
                    int sr = pcm(R == null ? L[from] : R[from]);
                    buf[o++] = (byte) sr; buf[o++] = (byte) (sr >> 8);
                }
            }
            // Advances the byte count by what this pass packed, then marks the new fill level.
            dataBytes += o - fill; fill = o;
        }
    }

    private static int pcm(float v) {
        if (v > 1f) v = 1f; else if (v < -1f) v = -1f;   // 定点硬裁剪
        // E.g. 0.5 becomes round(16383.5) = 16384, and -1 becomes -32767, so -32768 is never
        // written.
        return Math.round(v * 32767f);
    }

    /** 单路样本同时作为左右声道写入。 */
    public void writeMono(float[] samples, int from, int count) throws IOException {
        write(samples, samples, from, count);
    }

    /** 强制落盘并回填当前长度。 */
    public void flushHeader() throws IOException {
        if (fill > 0) { out.write(buf, 0, fill); fill = 0; }
        // out must be flushed first so every data byte reaches the file before patch reopens it.
        out.flush(); patch();
    }

    @Override public void close() throws IOException {
        // Once out is null, further close calls return at once.
        if (out == null) return;
        // out is nulled so a second close does nothing, even after a failed flush.
        try { flushHeader(); } finally { OutputStream o = out; out = null; o.close(); }
    }

    private void patch() throws IOException {
        // "rw" mode with seek 0 overwrites only the 44 header bytes and leaves the data in place.
        try (RandomAccessFile r = new RandomAccessFile(file, "rw")) {
            r.seek(0); r.write(header(rate, channels, dataBytes));
        }
    }

    /**
     * E.g. 44100 Hz stereo gives block align 4 and byte rate 176400.
     */
    static byte[] header(int rate, int channels, long dataBytes) {
        byte[] h = new byte[44];
        int blockAlign = channels * 2;
        // The RIFF size excludes its own 8-byte id and size fields: 44 - 8 = 36 plus the data
        // bytes.
        str(h, 0, "RIFF"); putIntLE(h, 4, (int) (36 + dataBytes));
        str(h, 8, "WAVE"); str(h, 12, "fmt ");
        putIntLE(h, 16, 16); putShortLE(h, 20, WavFile.WavHeader.PCM);
        putShortLE(h, 22, channels);
        putIntLE(h, 24, rate);
        putIntLE(h, 28, rate * blockAlign);                  // byte rate
        putShortLE(h, 32, blockAlign); putShortLE(h, 34, 16);
        str(h, 36, "data"); putIntLE(h, 40, (int) dataBytes);
        return h;
    }

    private static void str(byte[] h, int o, String s) {
        for (int i = 0; i < 4; i++) h[o + i] = (byte) s.charAt(i);
    }
    private static void putIntLE(byte[] h, int o, int v) {
        h[o] = (byte) v; h[o+1] = (byte) (v >> 8);
        h[o+2] = (byte) (v >> 16); h[o+3] = (byte) (v >> 24);
    }
    private static void putShortLE(byte[] h, int o, int v) {
        h[o] = (byte) v; h[o+1] = (byte) (v >> 8);
    }
}
