/*
 * Converts float PCM into MP3 bytes with the jump3r LAME port and writes them to a caller-supplied
 * stream. open must run first: it links the encoder modules, sets sample rate, bitrate and a mono
 * or joint-stereo mode, and validates the settings. Each write call clamps and scales samples into
 * reusable int buffers, encodes them and forwards any bytes produced. finish flushes the remaining
 * frames, closes the encoder and flushes the stream without closing it.
 */
package mh.plugin;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.OutputStream;

import mh.core.PcmEncoder;

/**
 * 内嵌 jump3r MP3 编码器，
 * 仅承担 PCM -> MP3 字节流 转换。
 */
public class Mp3EncoderImpl implements PcmEncoder {

    /**
     * Headroom added to each per-write output buffer, and the full size of the flush buffer.
     */
    private static final int MP3_BUF_SIZE = 7200;

    private OutputStream out;
    private int channels;
    private LameGlobalFlags gfp;
    private Lame lame;

    /**
     * Buffers start empty so the first write allocates them; they only ever grow, so later writes
     * of equal or smaller length reuse them.
     */
    private int[] bufL = new int[0];
    private int[] bufR = new int[0];
    private byte[] mp3 = new byte[0];

    @Override
    public void open(int sampleRate, int channels, int mp3Bitrate, OutputStream out) throws Exception {
        this.out = out;
        this.channels = channels;

        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qv = new QuantizePVT();
        Quantize q = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir r = new Reservoir();
        Takehiro tk = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common com = new Common();

        // Each module receives the other modules it calls; these links are set before lame_init so
        // the encoder can use them.
        lame.setModules(ga, bs, p, qv, q, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        q.setModules(bs, r, qv, tk);
        qv.setModules(tk, r, lame.enc.psy);
        r.setModules(bs);
        tk.setModules(qv);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, com);
        intf.setModules(vbr, com);

        gfp = lame.lame_init();
        gfp.num_channels = channels;
        gfp.in_samplerate = sampleRate;
        gfp.out_samplerate = sampleRate;
        gfp.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        gfp.brate = mp3Bitrate;
        gfp.quality = 5;
        id3.id3tag_init(gfp);
        // The tag state is initialised, but no tag is written automatically.
        gfp.write_id3tag_automatic = false;
        gfp.findReplayGain = false;

        // A negative result means the rate, channel and bitrate combination was rejected.
        int ret = lame.lame_init_params(gfp);
        if (ret < 0) {
            throw new IllegalArgumentException("MP3 编码参数不支持（" + ret + "）");
        }
    }

    @Override
    public void write(float[] l, float[] r, int len) throws Exception {
        if (bufL.length < len) {
            bufL = new int[len];
            bufR = new int[len];
            // For example, len 1152 gives 1440 + 7200 = 8640 bytes.
            mp3 = new byte[(int) (len * 1.25) + MP3_BUF_SIZE];
        }
        for (int i = 0; i < len; i++) {
            bufL[i] = toInt(l[i]);
            // r is read only when channels is 2; otherwise the left samples are copied to the
            // right.
            bufR[i] = channels == 2 ? toInt(r[i]) : bufL[i];
        }
        // The encoder may hold samples back until a whole frame is ready, so a result of zero is
        // normal.
        int encoded = lame.lame_encode_buffer_int(gfp, bufL, bufR, len, mp3, 0, mp3.length);
        if (encoded < 0) {
            throw new IllegalStateException("MP3 编码出错（" + encoded + "）");
        }
        if (encoded > 0) {
            out.write(mp3, 0, encoded);
        }
    }

    @Override
    public void finish() throws Exception {
        byte[] mp3End = new byte[MP3_BUF_SIZE];
        // Emits the frames still buffered inside the encoder.
        int encodedEnd = lame.lame_encode_flush(gfp, mp3End, 0, mp3End.length);
        if (encodedEnd > 0) {
            out.write(mp3End, 0, encodedEnd);
        }
        lame.lame_close(gfp);
        out.flush();
    }

    /**
     * Clamps to [-1, 1], scales to the 16-bit range, then shifts into the high 16 bits; for
     * example, 0.5 becomes round(16383.5) = 16384, and 16384 << 16 = 1073741824.
     */
    private static int toInt(float v) {
        if (v > 1f) {
            v = 1f;
        } else if (v < -1f) {
            v = -1f;
        }
        return Math.round(v * 32767f) << 16;
    }
}
