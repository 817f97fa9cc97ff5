/*
 * Turns a list of source audio files into one exported file. join decodes each part to a temporary
 * WAV at a shared rate, appends them into one merged WAV, then calls export to re-encode it into
 * the requested format. MP3 and WAV go through Encoders. FLAC, AAC, M4A and OGG/Opus are fed
 * through an Android MediaCodec encoder by pump, whose output goes straight to a file (encodeRaw,
 * adding ADTS headers for AAC) or into a MediaMuxer container (encodeMuxed). Results are written
 * to a side file and then moved onto the target path, and join removes its working directory
 * whether it succeeds or fails.
 */
package mh.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONArray;

/** 各格式导出与“拼接并导出”。 */
public final class AudioExport {

    private AudioExport() {}

    /* ---------------- 本机可编码格式探测 ---------------- */

    /** JSON：本机能导出哪些格式（mp3/wav 以外靠本机编码器；Opus 需 Android 10+）。 */
    public static String localFormats() {
        // One AAC encoder check serves both "m4a" and "aac", because both formats encode with the
        // same MIME type below.
        boolean aac = hasEncoder("audio/mp4a-latm");
        boolean flac = hasEncoder("audio/flac");
        // The SDK check comes first, so below Android 10 the codec list is never searched for Opus
        // and both "ogg" and "opus" report false.
        boolean opus = Build.VERSION.SDK_INT >= 29 && hasEncoder("audio/opus");
        return Js.obj("mp3", true, "wav", true,
                "flac", flac, "m4a", aac, "aac", aac, "ogg", opus, "opus", opus).toString();
    }

    /**
     * Scans the regular codec list for any encoder that lists the MIME type, compared without
     * regard to case; any exception during the scan counts as "no encoder".
     */
    static boolean hasEncoder(String mime) {
        try {
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!codec.isEncoder()) continue;
                for (String t : codec.getSupportedTypes()) {
                    if (t.equalsIgnoreCase(mime)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /* ---------------- 拼接并导出 ---------------- */

    public static Job join(final String partsJson, final String out, final String format, final int kbps,
                           Callback cb) {
        return new Job(cb) {
            protected String work() throws Exception {
                // partsJson is a JSON array of source paths, one string per part, joined in array
                // order.
                JSONArray parts = Js.parseArray(partsJson);
                if (parts.length() == 0) throw new IOException("没有可以合并的音频");
                String fmt = format == null ? "mp3" : format.toLowerCase(Locale.ROOT);
                // All parts are decoded to this one rate so their frames can be concatenated
                // directly; 44100 is also the only rate export accepts for mp3 and wav.
                int rate = ("ogg".equals(fmt) || "opus".equals(fmt)) ? 48000 : 44100;
                Meter m = meter();
                // A fresh, nanoTime-named subdirectory per job keeps concurrent joins from sharing
                // temporary files.
                File work = new File(Kernel.workDir(), "join_" + Long.toHexString(System.nanoTime()));
                work.mkdirs();
                File wavOut = new File(work, "merged.wav");
                try {
                    WavWriter writer = new WavWriter(wavOut.getAbsolutePath(), rate, 2);
                    float[] blkL = new float[8192], blkR = new float[8192];
                    try {
                        for (int i = 0; i < parts.length(); i++) {
                            // Merging fills the first half of the progress range: with 4 parts,
                            // part 3 (i = 2) reports 0.25.
                            m.report(0.5 * i / parts.length(), "正在合并第 " + (i + 1) + "/" + parts.length() + " 段...");
                            File piece = new File(work, "p" + i + ".wav");
                            Decoder.toWav(parts.getString(i), piece.getAbsolutePath(), rate, Meter.NONE);
                            WavFile piecef = WavFile.open(piece.getAbsolutePath());
                            try {
                                for (int pos = 0; pos < piecef.frames; pos += blkL.length) {
                                    // The last block of a part is shorter: a part of 20000 frames
                                    // is copied as 8192, 8192 and 3616.
                                    int n = Math.min(blkL.length, piecef.frames - pos);
                                    piecef.read(pos, n, blkL, blkR);
                                    writer.write(blkL, blkR, 0, n);
                                }
                            } finally { piecef.close(); }
                            // Each decoded part is deleted as soon as it has been appended, so at
                            // most one part file sits beside the merged WAV.
                            piece.delete();
                        }
                    } finally { writer.close(); }
                    m.report(0.5, "正在导出 " + fmt.toUpperCase(Locale.ROOT) + "...");
                    WavFile full = WavFile.open(wavOut.getAbsolutePath());
                    double seconds;
                    try {
                        seconds = full.seconds();
                        // Exporting fills the second half of the progress range, from 0.5 to 1.0.
                        export(full, out, fmt, kbps, m.range(0.5, 1.0,
                                "正在导出 " + fmt.toUpperCase(Locale.ROOT) + "..."));
                    } finally { full.close(); }
                    return Js.obj("path", out, "format", fmt, "seconds", seconds, "parts", parts.length()).toString();
                } finally {
                    Files.deleteTree(work);
                }
            }
        }.start();
    }

    /** 把一个 WAV 按目标格式导出到 outAbs（wav/mp3 走内置编码；flac/aac 输出裸码流；m4a/ogg/opus 经 MediaMuxer 封装）。 */
    static void export(WavFile src, String outAbs, String format, int kbps, Meter m) throws Exception {
        File out = new File(outAbs);
        Files.ensureParent(out);
        if ("mp3".equals(format) || "wav".equals(format)) {
            // The mp3/wav encoders receive no rate, so this path works only on 44100 Hz input.
            if (src.rate != 44100) throw new IOException("内部采样率不对");
            Encoders.write(new Encoders.Source() {
                public int frames() { return src.frames; }
                public void read(int pos, int n, float[] l, float[] r) { src.read(pos, n, l, r); }
            }, out.getAbsolutePath() + ("mp3".equals(format) ? ".mp3" : ".wav"), kbps, m);
            File produced = new File(out.getAbsolutePath() + ("mp3".equals(format) ? ".mp3" : ".wav"));
            if (out.exists()) out.delete();
            // When rename fails, for example across file systems, the data is copied and the side
            // file removed.
            if (!produced.renameTo(out)) { Files.copyFile(produced, out); produced.delete(); }
            return;
        }
        // Every MediaCodec format first writes to "<out>.tmp"; any failure deletes it and
        // rethrows, so out is never left half written.
        File tmp = new File(outAbs + ".tmp");
        try {
            if ("flac".equals(format)) {
                encodeRaw(src, tmp, "audio/flac", 0, false, m);
            } else if ("aac".equals(format)) {
                encodeRaw(src, tmp, "audio/mp4a-latm", aacBitrate(kbps), true, m);
            } else if ("m4a".equals(format)) {
                encodeMuxed(src, tmp, "audio/mp4a-latm", aacBitrate(kbps),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, m);
            } else if ("ogg".equals(format) || "opus".equals(format)) {
                if (Build.VERSION.SDK_INT < 29)
                    throw new IOException("系统版本低于 Android 10，不能在本机编码 " + format.toUpperCase(Locale.ROOT));
                // Opus bitrate is clamped to 64–256 kbps: kbps 32 or 0 gives 64000, and kbps 320
                // gives 256000.
                encodeMuxed(src, tmp, "audio/opus", Math.min(256, Math.max(64, kbps)) * 1000,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG, m);
            } else {
                throw new IOException("不支持的格式：" + format);
            }
            if (out.exists()) out.delete();
            if (!tmp.renameTo(out)) { Files.copyFile(tmp, out); tmp.delete(); }
        } catch (Throwable t) {
            tmp.delete();
            throw t;
        }
    }

    /**
     * A non-positive kbps falls back to 192, and the result is clamped to 96–256 kbps in bits per
     * second: 0 gives 192000, 64 gives 96000, and 320 gives 256000.
     */
    static int aacBitrate(int kbps) {
        int k = kbps > 0 ? kbps : 192;
        return Math.max(96, Math.min(256, k)) * 1000;
    }

    /* ---------------- MediaCodec 基础泵 ---------------- */

    private static MediaCodec open(String mime, int rate, int bitrate) throws IOException {
        // Always a stereo format, matching the two channels pump packs into each frame.
        MediaFormat fmt = MediaFormat.createAudioFormat(mime, rate, 2);
        if ("audio/mp4a-latm".equals(mime)) {
            fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        if ("audio/flac".equals(mime)) {
            fmt.setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 5);
        }
        // FLAC is opened with bitrate 0, so no bitrate key is set for it.
        if (bitrate > 0) fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // 16384 bytes holds 4096 stereo 16-bit frames, more than pump's 2048-frame block.
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType(mime);
        } catch (Exception e) {
            throw new IOException("本机没有 " + mime + " 编码器");
        }
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            codec.release();
            throw new IOException("编码器启动失败：" + Errors.describe(e));
        }
        return codec;
    }

    /** 把源 WAV 喂给编码器，逐块取出编码结果交给 sink。 */
    private static void pump(WavFile src, MediaCodec codec, Output sink, Meter m) throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int block = 2048;
        float[] l = new float[block], r = new float[block];
        int pos = 0;
        boolean inputDone = false, outputDone = false;
        int idleOut = 0;
        while (!outputDone) {
            m.check();
            if (!inputDone) {
                int idx = codec.dequeueInputBuffer(5000);
                if (idx >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(idx);
                    buf.clear();
                    // Each stereo 16-bit frame takes 4 bytes, so the frame count is limited both
                    // by the free buffer space and by the frames left in the source.
                    int n = Math.min(block, buf.remaining() / 4);
                    n = Math.min(n, src.frames - pos);
                    // Once every frame is queued, an empty buffer flagged end-of-stream is sent so
                    // the encoder flushes its remaining output.
                    if (n <= 0) {
                        // Presentation time in microseconds from the frame position; the long
                        // constant keeps the product from overflowing int: pos 88200 at 44100 Hz
                        // gives 2000000.
                        long pts = pos * 1_000_000L / src.rate;
                        codec.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        src.read(pos, n, l, r);
                        ByteBuffer sb = buf.order(ByteOrder.LITTLE_ENDIAN);
                        for (int k = 0; k < n; k++) {
                            // Samples are clipped and scaled to signed 16-bit, interleaved left
                            // then right.
                            sb.putShort((short) Math.round(Encoders.clip(l[k]) * 32767f));
                            sb.putShort((short) Math.round(Encoders.clip(r[k]) * 32767f));
                        }
                        long pts = pos * 1_000_000L / src.rate;
                        codec.queueInputBuffer(idx, 0, n * 4, pts, 0);
                        pos += n;
                        // Math.max keeps an empty source from dividing by zero.
                        m.report((double) pos / Math.max(1, src.frames), null);
                    }
                }
            }
            int oidx = codec.dequeueOutputBuffer(info, 5000);
            if (oidx >= 0) {
                ByteBuffer obuf = codec.getOutputBuffer(oidx);
                // The buffer's position and limit are narrowed to the payload the codec reported
                // before it is handed to the sink.
                if (obuf != null && info.size > 0) {
                    obuf.position(info.offset);
                    obuf.limit(info.offset + info.size);
                    sink.write(obuf, info);
                }
                codec.releaseOutputBuffer(oidx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                idleOut = 0;
            } else if (oidx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                sink.format(codec.getOutputFormat());
            } else if (inputDone) {
                // After input ends, every poll without an output buffer counts; at 5 ms each, 600
                // polls is about three seconds.
                idleOut++;
                if (idleOut > 600) break;   // 输入已结束但编码器长时间无输出，放弃等待
            }
        }
    }

    /**
     * Receives pump's results: format once the encoder reports its output format, write for each
     * non-empty output buffer.
     */
    interface Output {
        void format(MediaFormat f) throws IOException;

        void write(ByteBuffer buf, MediaCodec.BufferInfo info) throws IOException;
    }

    /* ---------------- FLAC / AAC：裸码流（AAC 自加 ADTS） ---------------- */

    private static void encodeRaw(WavFile src, File out, String mime, int bitrate, final boolean adts, Meter m)
            throws Exception {
        MediaCodec codec = open(mime, src.rate, bitrate);
        final OutputStream os;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out), 65536);
        } catch (IOException e) {
            codec.release();
            throw e;
        }
        // Computed once because every ADTS header carries the same sampling-rate index.
        final int rateIdx = adtsRateIndex(src.rate);
        try {
            pump(src, codec, new Output() {
                private final byte[] chunk = new byte[65536];

                public void format(MediaFormat f) { }

                public void write(ByteBuffer buf, MediaCodec.BufferInfo info) throws IOException {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // For AAC the codec-config buffer is not written, since each ADTS header
                    // describes the stream; FLAC keeps it and writes it as part of the stream.
                    if (adts && config) return;
                    int n = buf.remaining();
                    if (adts) {
                        // The ADTS frame length counts the 7-byte header plus the payload: a
                        // 371-byte payload gives len 378.
                        int len = n + 7, profile = 2, channels = 2;   // AAC LC，双声道
                        byte[] h = new byte[7];
                        h[0] = (byte) 0xFF;
                        h[1] = (byte) 0xF1;                     // MPEG-4, no CRC
                        // ADTS stores the profile minus one, so AAC LC (2) is written as 1 in the
                        // top two bits, followed by the rate index.
                        h[2] = (byte) (((profile - 1) << 6) + (rateIdx << 2) + (channels >> 2));
                        // The 13-bit length is split over three bytes: for len 378, len >> 11 is
                        // 0, (len & 0x7FF) >> 3 is 47, and (len & 7) << 5 is 64.
                        h[3] = (byte) (((channels & 3) << 6) + (len >> 11));
                        h[4] = (byte) ((len & 0x7FF) >> 3);
                        h[5] = (byte) (((len & 7) << 5) + 0x1F);
                        h[6] = (byte) 0xFC;
                        os.write(h);
                    }
                    // The payload is copied through a 64 KB array in pieces because it is read out
                    // of the codec's ByteBuffer.
                    while (n > 0) {
                        int k = Math.min(n, chunk.length);
                        buf.get(chunk, 0, k);
                        os.write(chunk, 0, k);
                        n -= k;
                    }
                }
            }, m);
        } finally {
            // Errors from stop are ignored so the codec is still released and the stream still
            // closed.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            os.close();
        }
    }

    /**
     * Returns the position of rate in the ADTS sampling-rate table: 48000 gives 3 and 44100 gives
     * 4. A rate not in the table falls back to 4.
     */
    static int adtsRateIndex(int rate) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < rates.length; i++) if (rates[i] == rate) return i;
        return 4;
    }

    /* ---------------- OGG-Opus / MP4-AAC：经 MediaMuxer ---------------- */

    private static void encodeMuxed(WavFile src, File out, String mime, int bitrate, int muxFormat, Meter m)
            throws Exception {
        MediaCodec codec = open(mime, src.rate, bitrate);
        MediaMuxer mux;
        try {
            mux = new MediaMuxer(out.getAbsolutePath(), muxFormat);
        } catch (Exception e) {
            codec.release();
            throw new IOException("系统不支持这种封装格式：" + Errors.describe(e));
        }
        // A one-element array lets the anonymous Output record the track index; -1 means no track
        // has been added yet.
        final int[] track = new int[] {-1};
        try {
            pump(src, codec, new Output() {
                public void format(MediaFormat f) {
                    track[0] = mux.addTrack(f);
                    // The track can only be added before the muxer starts, so both happen on the
                    // first format change.
                    mux.start();
                }

                public void write(ByteBuffer buf, MediaCodec.BufferInfo info) {
                    // Config buffers and any samples arriving before a track exists are dropped.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
                    if (track[0] < 0) return;
                    mux.writeSampleData(track[0], buf, info);
                }
            }, m);
            // Without a format change no track was added, so the file would hold no audio.
            if (track[0] < 0) throw new IOException("编码器没有输出");
        } finally {
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            // stop is tried only after a track was added, the only case in which the muxer was
            // started.
            try { if (track[0] >= 0) mux.stop(); } catch (Exception ignored) {}
            mux.release();
        }
    }
}
