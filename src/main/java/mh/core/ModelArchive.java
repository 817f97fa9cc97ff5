/*
 * Installs the two separation models from a downloaded tar.bz2 archive inside a background Job.
 * The archive's SHA-256 must match SHA. The tar stream is then walked header by header, and only
 * the two expected ONNX entries are written into a temporary install directory next to the model
 * location. Each extracted file must match its own hash before installPair swaps both into place,
 * rolling back on failure. The temporary directory is cleared whether installation succeeds or
 * fails.
 */
package mh.core;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.apache.tools.bzip2.CBZip2InputStream;

/** 分离模型压缩包：校验 + 提取并入位。压缩包自身 SHA 写死，模型 ONNX 再校一道。 */
public final class ModelArchive {

    public static final String SHA =
            "e26401d9c1801f43c0229731d78d32c2e80085e3aceedeb25f29d2de5fa68ca2";
    /**
     * NAMES and HASHES are parallel arrays: index i names both the tar entry and its expected
     * digest.
     */
    private static final String[] NAMES = {"vocals", "accompaniment"};
    private static final String[] HASHES = {
            "bdc16ab6bf6117ddd4842c19e80e40e2be188fc555295064d424616b0224ac97",
            "671ace17acd3720674a2bc14de32ac6292453dec20d9eb0ba4255d4ad8e3d8c0"
    };

    public static String path() {
        return new File(Kernel.context().getFilesDir(), "models/spleeter.tar.bz2").getPath();
    }

    public static Job install(final String archivePath, Callback cb) {
        return new Job(cb) {
            protected String work() throws Exception {
                File archive = new File(archivePath);
                meter().report(-1, "校验模型压缩包…");
                if (!hash(archive, meter()).equals(SHA)) {
                    archive.delete();
                    throw new IOException("模型压缩包 SHA256 不符，已删除，请换线路重试");
                }
                File dir = new File(new File(AiRuntime.fastModelPath(NAMES[0]))
                        .getParentFile(), "install-" + Kernel.newJobId());
                dir.mkdirs();
                boolean[] found = new boolean[2];
                try {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(archive))) {
                        // CBZip2InputStream expects the stream to be positioned after the 'BZ'
                        // magic, so these two reads both verify the magic and consume it.
                        if (in.read() != 'B' || in.read() != 'Z')
                            throw new IOException("不是BZip2文件");
                        try (InputStream bz = new CBZip2InputStream(in)) {
                            byte[] header = new byte[512], buf = new byte[65536];
                            int entries = 0;
                            int extracted = 0;
                            while (true) {
                                // A clean end of stream, or a zero first header byte (the tar end
                                // marker), ends the walk.
                                if (!readBlock(bz, header)) break;
                                meter().check();
                                if (header[0] == 0) break;
                                // 目标模型条目必须是普通文件（类型 0 或 '0'）且不重复；
                                // 其余条目只跳过其数据体。
                                if (++entries > 32) throw new IOException("归档条目异常");
                                String path = cString(header, 0, 100);
                                // In the tar header, the name is in bytes 0..99, the size is octal
                                // text in bytes 124..135, and the type flag is at byte 156.
                                long size = Long.parseLong(cString(header, 124, 12).trim(), 8);
                                // Caps each entry at 80,000,000 bytes; together with the 32-entry
                                // limit, this bounds the work done on a malformed archive.
                                if (size < 0 || size > 80_000_000L) throw new IOException("归档大小异常");
                                int index = -1;
                                for (int i = 0; i < 2; i++)
                                    if (path.equals("sherpa-onnx-spleeter-2stems/" + NAMES[i] + ".onnx"))
                                        index = i;
                                if (index >= 0 && (header[156] != 0 && header[156] != '0' || found[index]))
                                    throw new IOException("拒绝非普通文件或重复模型");
                                // Non-model entries get a null stream, so their bytes are read and
                                // discarded; try-with-resources accepts a null resource.
                                try (OutputStream os = index >= 0 ? new FileOutputStream(
                                        new File(dir, NAMES[index] + ".onnx")) : null) {
                                    for (long rem = size; rem > 0;) {
                                        meter().check();
                                        int r = bz.read(buf, 0, (int) Math.min(buf.length, rem));
                                        if (r < 0) throw new EOFException();
                                        if (os != null) os.write(buf, 0, r);
                                        rem -= r;
                                    }
                                }
                                // Entry data is padded to a 512-byte boundary, so size 1000 skips
                                // 24 bytes and size 1024 skips none.
                                for (long v = (512 - size % 512) % 512; v-- > 0; )
                                    if (bz.read() < 0) throw new EOFException();
                                if (index >= 0) {
                                    found[index] = true;
                                    // Reports 0.45 after the first model and 0.65 after the
                                    // second.
                                    meter().report(0.45 + 0.2 * extracted, "已展开 " + NAMES[index]);
                                    extracted++;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        // A model missing from the archive also fails here, since its found flag
                        // stays false.
                        if (!found[i] || !hash(new File(dir, NAMES[i] + ".onnx"), meter())
                                .equals(HASHES[i]))
                            throw new IOException("模型文件校验失败");
                    }
                    meter().check();
                    installPair(dir);
                    // The archive is removed only after both models are in place.
                    archive.delete();
                } finally {
                    // 成功或失败都清理临时目录，仅保留未能删除的旧模型备份
                    File[] residual = dir.listFiles();
                    // Files ending in .previous are left, so a backup that could not be restored
                    // stays on disk; dir.delete then fails on the non-empty directory.
                    if (residual != null)
                        for (File file : residual)
                            if (!file.getName().endsWith(".previous")) file.delete();
                    dir.delete();
                }
                return "{\"installed\":true}";
            }

            protected String taskLabel() {
                return "准备分离模型";
            }
        }.start();
    }

    /**
     * Two-phase swap: every existing model is moved to a .previous backup in dir, then each new
     * file is renamed to its active path. Any failure deletes the models already promoted and
     * moves the backups back, attaching restore failures as suppressed exceptions. Backups are
     * deleted only after both renames succeed.
     */
    static void installPair(File dir) throws IOException {
        File[] active = new File[2], backup = new File[2];
        boolean[] moved = new boolean[2], promoted = new boolean[2];
        try {
            for (int i = 0; i < 2; i++) {
                active[i] = new File(AiRuntime.fastModelPath(NAMES[i]));
                backup[i] = new File(dir, NAMES[i] + ".previous");
                if (active[i].isDirectory()) throw new IOException("模型位置是目录");
                if (active[i].exists()) {
                    if (!active[i].renameTo(backup[i])) throw new IOException("无法保留旧模型");
                    moved[i] = true;
                }
            }
            for (int i = 0; i < 2; i++) {
                if (!new File(dir, NAMES[i] + ".onnx").renameTo(active[i]))
                    throw new IOException("无法安装模型");
                promoted[i] = true;
            }
        } catch (IOException error) {
            for (int i = 0; i < 2; i++) {
                if (promoted[i]) active[i].delete();
                if (moved[i] && !backup[i].renameTo(active[i]))
                    error.addSuppressed(new IOException("无法恢复旧模型：" + backup[i]));
            }
            throw error;
        }
        for (int i = 0; i < 2; i++) backup[i].delete();
    }

    private static String hash(File f, Meter m) throws Exception {
        // Returns lowercase hex, the same form as SHA and HASHES, and checks cancellation after
        // each 64 KiB read.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            for (int r; (r = in.read(buf)) != -1; ) {
                m.check();
                md.update(buf, 0, r);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format(Locale.US, "%02x", b & 255));
        return sb.toString();
    }

    /**
     * Fills b completely; returns false only on a clean end before any byte is read, and throws on
     * a partial block.
     */
    private static boolean readBlock(InputStream in, byte[] b) throws IOException {
        for (int read = 0; read < b.length; ) {
            int r = in.read(b, read, b.length - read);
            if (r < 0) {
                if (read != 0) throw new EOFException();
                return false;
            }
            read += r;
        }
        return true;
    }

    private static String cString(byte[] b, int off, int len) throws IOException {
        // Reads up to the first NUL byte or the end of the field, whichever comes first.
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(Arrays.copyOfRange(b, off, end), "US-ASCII");
    }
}
