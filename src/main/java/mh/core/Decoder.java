/*
 * Converts a source audio file into a two-channel WAV at the requested rate by pushing each
 * decoded block through a Resampler whose sink writes into a WavWriter. toWav sniffs the header
 * first. Files recognised as WAV are parsed straight from their integer PCM or float data;
 * everything else goes through MediaExtractor and MediaCodec. Both paths copy the first one or two
 * channels into left/right float arrays, push them into the resampler and flush it at the end so
 * buffered samples reach the writer. Output goes to dst plus ".tmp" and moves to dst only once at
 * least one frame was written.
 */
package mh.core;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 把音频文件解码成立体声 WAV。
 *
 * WAV 文件直接按字节读；其余交给 MediaCodec。
 */
final class Decoder {

    /**
     * Only static methods; never instantiated.
     */
    private Decoder() {}

    /** 解码结果的基本信息。 */
    static final class Info {
        /**
         * Rate read from the WAV header or the track format, before resampling.
         */
        int srcRate;
        /**
         * Source channel count; only the first two channels ever reach the output.
         */
        int srcChannels;
        /**
         * "wav/float", "wav/pcm" plus the bit depth, or the track MIME type for codec-decoded
         * files.
         */
        String codec;
        /**
         * Frames written to the output after resampling, filled in by toWav from the writer.
         */
        int frames;
    }

    /**
     * 解 src → dst（先写临时文件，成功才改名，失败不留半截）。
     *
     * @param meter 进度与取消
     */
    static Info toWav(final String src, final String dst,
                      final int rate, final Meter meter) throws Exception {
        File in = new File(src);
        if (!in.isFile()) throw new IOException("音频文件不存在");
        if (in.length() == 0) throw new IOException("音频文件是空的");

        // The writer is created before the try so the catch can close it and delete the temporary
        // file on any failure.
        File tmp = new File(dst + ".tmp");
        final WavWriter out = new WavWriter(tmp.getAbsolutePath(), rate, 2);
        Info info;
        try {
            boolean wav;
            // Opened only to sniff the header and then closed; each decode path reopens the file
            // itself.
            RandomAccessFile raf = new RandomAccessFile(in, "r");
            try {
                wav = WavFile.WavHeader.sniff(raf);
            } finally {
                raf.close();
            }

            if (wav) info = decodeWav(in, out, rate, meter);
            else info = decodeMedia(in, out, rate, meter);
            out.close();

            // Throwing here lands in the catch below, so a silent result leaves no file behind.
            if (out.frames() == 0) throw new IOException("没有解出任何声音");
            info.frames = (int) out.frames();

            File done = new File(dst);
            // The old target is removed first because File.renameTo is platform-dependent when the
            // destination exists.
            if (done.exists()) done.delete();
            if (!tmp.renameTo(done)) {
                // 改名失败就退一步复制再删
                Files.copyFile(tmp, done);
                tmp.delete();
            }
            return info;
        } catch (Throwable t) {
            // Catches Errors too, so even an OutOfMemoryError cleans up the temporary file before
            // the original throwable is rethrown.
            out.close();
            tmp.delete();
            throw t;
        }
    }

    // ------------------------------------------------------------------ wav

    private static Info decodeWav(File in, final WavWriter out, int rate, Meter meter) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(in, "r");
        try {
            WavFile.WavHeader h = WavFile.WavHeader.read(raf);
            // Bytes per sample from the header bit depth, e.g. 24 bits gives 3.
            final int bytes = h.bits / 8;
            // 格式 3 是 IEEE float，格式 1 是整数 PCM
            boolean isFloat = h.format == WavFile.WavHeader.FLOAT;
            // Accepts only at least one channel, a rate of 1000 Hz or more, 1 to 8 bytes per
            // sample, and integer PCM or float format.
            if (h.channels < 1 || h.rate < 1000 || bytes < 1 || bytes > 8
                    || (h.format != WavFile.WavHeader.PCM && !isFloat)) {
                throw new IOException("不支持这种 WAV 编码");
            }

            Info info = new Info();
            info.srcRate = h.rate;
            info.srcChannels = h.channels;
            info.codec = isFloat ? "wav/float" : "wav/pcm" + h.bits;

            // Converts from the file's own rate to the target rate; the sink writes each resampled
            // block into the output.
            final Resampler rs = new Resampler(h.rate, rate);
            Resampler.Sink sink = new Resampler.Sink() {
                public void accept(float[] l, float[] r, int n) throws IOException {
                    out.write(l, r, 0, n);
                }
            };

            // For 16-bit stereo frameBytes is 4, so 1000 data bytes give 250 frames; a trailing
            // partial frame is ignored.
            final int frameBytes = h.channels * bytes;
            long totalFrames = h.dataBytes / frameBytes;
            final int CHUNK = 8192;
            // bb wraps this same array, so each read is decoded through absolute offsets without
            // copying.
            byte[] buf = new byte[CHUNK * frameBytes];
            float[] lb = new float[CHUNK];
            float[] rb = new float[CHUNK];
            ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            raf.seek(h.dataOffset);

            long done = 0;
            while (done < totalFrames) {
                // Caps each read at 8192 frames and at what the header says remains.
                int want = (int) Math.min(CHUNK, totalFrames - done);
                // raf 的 read 不保证读满，不能只读一次就以为够了，否则后面全是半帧错位
                int got = readFully(raf, buf, want * frameBytes) / frameBytes;
                // Stops early when the file ends before the declared data length.
                if (got <= 0) break;

                for (int i = 0; i < got; i++) {
                    int base = i * frameBytes;
                    float l = sample(bb, base, bytes, isFloat);
                    // 单声道不读第二个声道，免得 frameBytes==bytes 时越界
                    float r = h.channels > 1 ? sample(bb, base + bytes, bytes, isFloat) : l;
                    lb[i] = l;
                    rb[i] = r;
                }
                // Only the first got entries of lb and rb are valid for this chunk.
                rs.push(lb, rb, got, sink);

                done += got;
                // Progress is the share of the frame count derived from the header.
                meter.report((double) done / totalFrames, null);
            }
            // Emits whatever the resampler still holds after the last chunk.
            rs.flush(sink);
            return info;
        } finally {
            raf.close();
        }
    }

    /** 尽量把一次 read 填满，到文件尾为止。 */
    private static int readFully(RandomAccessFile raf, byte[] b, int len) throws IOException {
        // Returns the bytes actually read, fewer than len only at end of file, and 0 if already at
        // the end.
        int n = 0;
        while (n < len) {
            int k = raf.read(b, n, len - n);
            if (k < 0) break;
            n += k;
        }
        return n;
    }

    /**
     * Decodes one little-endian sample at absolute offset p into a float; float data is passed
     * through unscaled, 8-byte floats narrowed from double.
     */
    private static float sample(ByteBuffer bb, int p, int bytes, boolean isFloat) {
        if (isFloat) return bytes == 8 ? (float) bb.getDouble(p) : bb.getFloat(p);
        switch (bytes) {
            // 8-bit PCM is offset by 128: byte 0 maps to -1.0, 128 to 0, 255 to about 0.992.
            case 1: return ((bb.get(p) & 0xff) - 128) / 128.0f;          // 8 位是无符号
            case 2: return bb.getShort(p) / 32768.0f;
            case 3: {                                                     // 24 位小端，手动拼
                // The high byte is not masked, so its sign extends: bytes 00 00 80 give v =
                // -8388608, which maps to -1.0.
                int v = (bb.get(p) & 0xff) | ((bb.get(p + 1) & 0xff) << 8)
                        | (bb.get(p + 2) << 16);
                return v / 8388608.0f;
            }
            // 32-bit PCM: 0x80000000 maps to exactly -1.0.
            default: return bb.getInt(p) / 2147483648.0f;                 // 32 位整数
        }
    }

    // --------------------------------------------------------------- mp3/m4a/...

    private static Info decodeMedia(File in, final WavWriter out, int rate, Meter meter) throws Exception {
        // Released in the finally block together with the codec.
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(in.getAbsolutePath());
            int track = -1;
            MediaFormat fmt = null;
            // The first track whose MIME starts with "audio/" is used; every other track is
            // ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0) throw new IOException("文件里没有音轨");
            ex.selectTrack(track);

            String mime = fmt.getString(MediaFormat.KEY_MIME);
            // Duration in microseconds, or -1 when absent, which turns progress reporting off.
            long durationUs = fmt.containsKey(MediaFormat.KEY_DURATION)
                    ? fmt.getLong(MediaFormat.KEY_DURATION) : -1;

            Info info = new Info();
            info.codec = mime;
            info.srcRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            info.srcChannels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // Configured with no surface and no crypto; from here on the finally block must stop
            // and release it.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(fmt, null, null, 0);
            codec.start();

            // Local copies, because an output format change can update the rate and channel count
            // mid-stream.
            int srcRate = info.srcRate;
            int ch = info.srcChannels;
            Resampler rs = new Resampler(srcRate, rate);
            Resampler.Sink sink = new Resampler.Sink() {
                public void accept(float[] l, float[] r, int n) throws IOException {
                    out.write(l, r, 0, n);
                }
            };

            // 工作缓冲按需放大
            float[] wl = new float[0];
            // Grown only when a buffer holds more frames than any before, then reused.
            float[] wr = new float[0];

            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            boolean inEos = false;
            boolean outEos = false;
            // Lets a mid-stream rate change skip flushing a resampler that has received nothing.
            boolean pushed = false;
            long lastReport = 0;
            // Output is read as shorts until a format change reports float.
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
            short[] s16 = new short[0];
            float[] f32 = new float[0];

            // 防死循环：输入已经喂完，却连续很多轮拿不到输出就停
            int emptyPolls = 0;

            // Each pass checks for cancellation, feeds every free input buffer, then drains every
            // available output buffer.
            while (!outEos) {
                meter.check();
                boolean progressed = false;

                // Uses a zero timeout, so the loop stops as soon as no input buffer is free.
                while (!inEos) {
                    int idx = codec.dequeueInputBuffer(0);
                    if (idx < 0) break;
                    ByteBuffer ib = codec.getInputBuffer(idx);
                    // A missing input buffer is treated the same as end of data.
                    int n = ib == null ? -1 : ex.readSampleData(ib, 0);
                    if (n < 0) {
                        // An empty buffer carrying the end-of-stream flag tells the decoder input
                        // is over; no more input is fed after this.
                        codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inEos = true;
                    } else {
                        // Each compressed sample carries its presentation time before the
                        // extractor moves on.
                        codec.queueInputBuffer(idx, 0, n, ex.getSampleTime(), 0);
                        ex.advance();
                    }
                    progressed = true;
                }

                for (;;) {
                    // The timeout is in microseconds: no wait after this pass did work, otherwise
                    // up to 2 ms.
                    long timeout = progressed ? 0 : 2000;
                    int idx = codec.dequeueOutputBuffer(bi, timeout);
                    if (idx >= 0) {
                        progressed = true;
                        emptyPolls = 0;
                        ByteBuffer ob = codec.getOutputBuffer(idx);
                        // Empty buffers, such as a bare end-of-stream marker, are skipped but
                        // still released below.
                        if (ob != null && bi.size > 0) {
                            ((Buffer) ob).position(bi.offset);
                            ((Buffer) ob).limit(bi.offset + bi.size);
                            // The slice covers only the valid region and is read in native byte
                            // order.
                            ByteBuffer pcm = ob.slice().order(ByteOrder.nativeOrder());

                            int channels = Math.max(1, ch);
                            int bytesPer = pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                            // For example 4096 bytes of 16-bit stereo give 4096 / (2 × 2) = 1024
                            // frames and need 2048 shorts.
                            int frames = bi.size / (bytesPer * channels);
                            int need = frames * channels;
                            if (wl.length < frames) {
                                wl = new float[frames];
                                wr = new float[frames];
                            }
                            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                if (f32.length < need) f32 = new float[need];
                                pcm.asFloatBuffer().get(f32, 0, need);
                                int p = 0;
                                for (int i = 0; i < frames; i++) {
                                    wl[i] = f32[p];
                                    // Mono is duplicated into both sides; channels beyond the
                                    // second are skipped by stepping p.
                                    wr[i] = channels > 1 ? f32[p + 1] : f32[p];
                                    p += channels;
                                }
                            } else {
                                if (s16.length < need) s16 = new short[need];
                                pcm.asShortBuffer().get(s16, 0, need);
                                int p = 0;
                                // Scales shorts so -32768 maps to -1.0 and 32767 to about 0.99997.
                                final float K = 1f / 32768f;
                                for (int i = 0; i < frames; i++) {
                                    wl[i] = s16[p] * K;
                                    wr[i] = channels > 1 ? s16[p + 1] * K : s16[p] * K;
                                    p += channels;
                                }
                            }
                            if (frames > 0) {
                                rs.push(wl, wr, frames, sink);
                                pushed = true;
                            }

                            long now = System.nanoTime();
                            // Throttled to once per 100 ms, using the buffer's presentation time
                            // over the duration and capped at 1.0.
                            if (durationUs > 0 && now - lastReport > 100_000_000L) {
                                meter.report(Math.min(1.0, (double) bi.presentationTimeUs / durationUs),
                                        null);
                                lastReport = now;
                            }
                        }
                        // Every dequeued index is returned, including empty buffers, or the
                        // decoder runs out of output buffers.
                        codec.releaseOutputBuffer(idx, false);
                        // The end-of-stream flag ends both the drain loop and the outer loop.
                        if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outEos = true;
                            break;
                        }
                        continue;
                    }
                    // The new channel count and, from API 24, the PCM encoding apply to every
                    // buffer after this one.
                    if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat nf = codec.getOutputFormat();
                        int r = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        ch = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (Build.VERSION.SDK_INT >= 24 && nf.containsKey("pcm-encoding")) {
                            pcmEncoding = nf.getInteger("pcm-encoding");
                        }
                        // For example, track format 44100 but decoder output 48000: samples
                        // already pushed are flushed at the old ratio before a new resampler takes
                        // over.
                        if (r != srcRate) {
                            // 采样率变了，把已积的冲掉再换比例
                            if (pushed) rs.flush(sink);
                            srcRate = r;
                            rs = new Resampler(srcRate, rate);
                        }
                        continue;
                    }
                    // Any other negative code, such as try-again-later, ends draining for this
                    // pass.
                    break; // 暂时没有输出
                }

                // Counts consecutive idle passes after input ended; an output buffer resets the
                // count. 1500 passes at up to 2 ms each is about 3 seconds.
                if (!progressed && inEos) {
                    if (++emptyPolls > 1500) break; // ~3 秒没动静，当成解码器自己卡了
                }
            }

            // Emits the resampler's remaining samples, also when the loop ended on the idle limit.
            rs.flush(sink);
            return info;
        } finally {
            if (codec != null) {
                // stop can throw if the codec is already in an error or stopped state; release
                // still runs.
                try { codec.stop(); } catch (Exception ignored) { /* 已经停了就算了 */ }
                codec.release();
            }
            ex.release();
        }
    }
}
