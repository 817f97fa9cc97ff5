/*
 * Lets a reader pull frames from two PCM files that a writer is still filling. Both files share
 * one frame index, counted after a 44-byte header. publish raises the readable count and sets the
 * completion flag, and read copies raw frame bytes from the chosen file up to that count. Both
 * lock the instance.
 */
package mh.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 试听播放的增量 PCM 数据源：人声与伴奏两个带 44 字节头、每帧 4 字节的文件，
 * 写入方发布可读帧数，读取方按帧位置读取。
 */
public final class GrowingPcm implements Closeable {
    private final RandomAccessFile vocal;
    private final RandomAccessFile instrumental;
    private volatile long available;
    private volatile boolean complete;

    public GrowingPcm(String vocalPath, String instrumentalPath) throws IOException {
        this.vocal = new RandomAccessFile(vocalPath, "r");
        try {
            this.instrumental = new RandomAccessFile(instrumentalPath, "r");
        } catch (IOException e) {
            // The vocal file is closed when the second open fails, so no handle stays open.
            vocal.close();
            throw e;
        }
    }

    /** 单调发布可读帧数；只允许正向增长，且不能越过两个文件中较短的有效长度。 */
    public synchronized void publish(long frames, boolean isComplete) throws IOException {
        // The limit is the number of whole frames in the shorter file after its header: lengths
        // 4,044 and 8,044 give 1,000, and files shorter than the header give 0.
        long limit = Math.max(0, Math.min(vocal.length(), instrumental.length()) - 44) / 4;
        if (frames < available || frames > limit) throw new IOException("试听帧提交越界");
        available = frames;
        complete = isComplete;
    }

    /**
     * available and complete are volatile, so these getters read them without taking the lock.
     */
    public long frames() { return available; }
    public boolean complete() { return complete; }

    /**
     * 从 track（0=人声，其它=伴奏）读取最多 maxFrames 帧。
     * 返回读到的帧数；暂无可读数据返回 0，已完成且读到末尾返回 -1。
     */
    public synchronized int read(long startFrame, int track, byte[] out, int maxFrames) throws IOException {
        if (startFrame < 0) throw new IOException("负播放位置");
        // len is the smallest of maxFrames, the whole frames that fit in out, and the published
        // frames past startFrame; a start at or beyond available gives 0.
        int len = (int)Math.min(Math.min(maxFrames, out.length / 4), Math.max(0L, available - startFrame));
        if (len == 0) return complete ? -1 : 0;
        RandomAccessFile src = track == 0 ? vocal : instrumental;
        // The seek and the read share the file pointer, which is why read holds the lock.
        src.seek(44L + startFrame * 4);
        src.readFully(out, 0, len * 4);
        return len;
    }

    @Override public synchronized void close() throws IOException {
        try { vocal.close(); } finally { instrumental.close(); }
    }
}
