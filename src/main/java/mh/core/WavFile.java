/*
 * Opens a RIFF/WAVE file, walks its chunks with the nested header parser to find the fmt and data
 * chunks, and rejects anything but 16-bit two-channel PCM. The data region is then memory-mapped
 * read-only as little-endian shorts, so frame f's left sample is short 2f and its right sample is
 * short 2f+1, each divided by 32768. The RandomAccessFile stays open for the object's lifetime and
 * is released only by close.
 */
package mh.core;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/** 随机访问的 WAV 读取层：单文件 mmap，直接按帧号取样。
 *
 *  只接受 PCM Int16 LE 立体声这一种内核中间格式，其余格式直接拒绝。 */
public final class WavFile implements Closeable {

    public final String path;
    public final int rate, frames;
    private final ShortBuffer data;   // interleaved [L, R]
    private final RandomAccessFile raf;

    private WavFile(String path, RandomAccessFile raf, int rate, int frames,
                    ShortBuffer data) {
        this.path = path; this.raf = raf; this.rate = rate;
        this.frames = frames; this.data = data;
    }

    /** 打开内核中间格式（PCM 16bit LE）stereo WAV，随机访问。 */
    public static WavFile open(String path) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(path, "r");
        try {
            WavHeader wh = WavHeader.read(raf);
            if (wh.format != WavHeader.PCM || wh.bits != 16 || wh.channels != 2)
                throw new IOException("不是内核中间格式的 WAV："
                        + new File(path).getName());

            // Four bytes per stereo 16-bit frame, and a partial trailing frame is dropped; e.g.
            // 1003 data bytes give 250 frames.
            int frames = (int) (Math.min(wh.dataBytes, raf.length() - wh.dataOffset) / 4L);
            // The length is computed as a long so frames * 4 cannot overflow int before mapping.
            ShortBuffer sb = raf.getChannel()
                    .map(FileChannel.MapMode.READ_ONLY, wh.dataOffset, frames * 4L)
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            return new WavFile(path, raf, wh.rate, frames, sb);
        } catch (IOException | RuntimeException e) {
            raf.close();     // 出错时不漏文件句柄
            throw e;
        }
    }

    /**
     * E.g. 88200 frames at 44100 Hz give 2.0 seconds.
     */
    public double seconds() { return frames / (double) rate; }

    /** Int16 样本归一化到 [-1, 1) 的除数。 */
    private static final float I16MAX = 32768f;

    /** 读区间到 L/R 各 [0,count)，越界部分补零；返回实际读到的帧数。 */
    public int read(int start, int count, float[] L, float[] R) {
        // L and R must hold at least count entries; e.g. start -2, count 5 and frames of at least
        // 3 zero-fill indices 0 and 1 and return 3.
        int n = 0;
        for (int i = 0; i < count; i++) {
            int f = start + i;
            if (f < 0 || f >= frames) { L[i] = R[i] = 0f; continue; }
            // Shorts are interleaved, so frame f starts at short index 2f.
            int o = f * 2;
            // E.g. -32768 maps to -1.0 and 32767 to about 0.99997, giving the half-open range.
            L[i] = data.get(o) / I16MAX;
            R[i] = data.get(o + 1) / I16MAX;
            n++;
        }
        return n;
    }

    /** 第 f 帧的左/右声道样本（无边界检查）。 */
    public float left(int f) { return data.get(f * 2) / I16MAX; }
    public float right(int f) { return data.get(f * 2 + 1) / I16MAX; }

    @Override public void close() throws IOException { raf.close(); }

    /**
     * Fields are filled by read; dataOffset and dataBytes describe the data chunk's payload in
     * file bytes.
     */
    static final class WavHeader {
        static final int PCM = 1, FLOAT = 3;
        int channels, rate, format, bits; long dataBytes, dataOffset;

        /**
         * Only the RIFF and WAVE tags are checked; bytes 4 to 7 (the RIFF size) are ignored, and
         * files shorter than 12 bytes fail.
         */
        static boolean sniff(RandomAccessFile raf) throws IOException {
            if (raf.length() < 12) return false;
            raf.seek(0); byte[] h = new byte[12]; raf.readFully(h);
            // "RIFF" .... "WAVE"
            return h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                    && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E';
        }

        static WavHeader read(RandomAccessFile raf) throws IOException {
            if (!sniff(raf)) throw new IOException("不是 WAV 文件");
            WavHeader h = new WavHeader(); boolean gotFmt = false;
            // Chunks begin after the 12-byte RIFF header, and each needs 8 bytes for its id and
            // size before it can be read.
            long pos = 12, len = raf.length();
            while (pos + 8 <= len) {
                raf.seek(pos);
                byte[] id = new byte[4]; raf.readFully(id);
                // The size is masked to its unsigned 32-bit value so sizes above 2^31 stay
                // positive.
                long size = readIntLE(raf) & 0xffffffffL;
                String tag = new String(id, "US-ASCII");
                if ("fmt ".equals(tag)) {
                    int format = readShortLE(raf); h.channels = readShortLE(raf);
                    // Skips the byte rate and block align fields, which are not kept.
                    h.rate = readIntLE(raf); readIntLE(raf); readShortLE(raf);
                    h.bits = readShortLE(raf);
                    if (format == 0xfffe && size >= 40) {
                        // WAVE_FORMAT_EXTENSIBLE：子格式 GUID 的前 2 字节才是真正的格式码
                        raf.seek(pos + 8 + 24);
                        format = readShortLE(raf);
                    }
                    h.format = format;
                    gotFmt = true;
                } else if ("data".equals(tag)) {
                    h.dataOffset = pos + 8;
                    long avail = len - h.dataOffset;
                    // A zero size or one past end of file is taken as running to the end; e.g.
                    // size 0 with 5000 bytes left gives 5000.
                    h.dataBytes = size == 0 || size > avail ? avail : size;
                    // fmt must appear before data; a fmt chunk placed after data is never reached.
                    if (!gotFmt) throw new IOException("WAV 缺少 fmt 块");
                    return h;
                }
                // E.g. a chunk of size 7 puts the next chunk at pos + 16.
                pos += 8 + size + (size & 1);   // WAV 块对齐到偶数
            }
            throw new IOException("WAV 缺少 data 块");
        }

        static int readShortLE(RandomAccessFile r) throws IOException {
            int a = r.read(), b = r.read();
            // read returns -1 at end of file, so OR-ing both bytes is negative exactly when either
            // read failed.
            if ((a | b) < 0) throw new EOFException();
            // The low byte comes first, so results run from 0 to 65535 with no sign extension.
            return (b << 8) | a;
        }
        static int readIntLE(RandomAccessFile r) throws IOException {
            int a = r.read(), b = r.read(), c = r.read(), d = r.read();
            if ((a | b | c | d) < 0) throw new EOFException();
            // The result is signed; callers needing an unsigned size mask it with 0xffffffffL.
            return (d << 24) | (c << 16) | (b << 8) | a;
        }
    }
}
