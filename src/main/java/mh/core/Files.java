/*
 * Wraps java.io file operations for callers that exchange JSON strings: listing media files,
 * concatenating, copying or moving results into a folder, cleanup, writability checks and streamed
 * import. listAsync and importStream put their work in a Job built on the given callback and
 * return it after start; the other methods run on the calling thread. extSet and matches implement
 * one shared extension filter, where an empty set matches every file. ensureParent creates missing
 * parent directories before the writing methods open their output.
 */
package mh.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * 文件操作工具：列目录、拼接、落盘、清理、目录预检与流式导入。
 * {@link #listAsync} 与 {@link #importStream} 在后台任务中执行，其余为同步方法。
 */
public final class Files {
    private Files() {}

    /** 后台列目录 → JSON 数组字符串。目录不存在返回 []；目录不可读则报错。 */
    public static Job listAsync(final String dirPath, final String extensions, Callback callback) {
        return new Job(callback) {
            @Override protected String work() throws Exception {
                // Cancellation is checked before the disk is touched and again after the listing
                // finishes.
                checkCancelled();
                File dir = new File(dirPath);
                // 目录不存在不算错 → []；无读取权限才抛 IOException
                if (!dir.isDirectory()) return "[]";
                if (!dir.canRead()) throw new IOException("没有目录读取权限");
                String result = Files.list(dirPath, extensions);
                checkCancelled();
                return result;
            }
        }.start();
    }

    // ── 列目录（同步；也扫描一层非隐藏子目录）──────────
    public static String list(String dirPath, String extensions) {
        JSONArray out = new JSONArray();
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory, and the result is then
        // an empty array.
        if (files == null) return out.toString();

        Set<String> exts = extSet(extensions);
        List<File> all = new ArrayList<File>();
        for (File f : files) {
            // Top-level files are kept by extension alone. Only subdirectories whose names start
            // with a dot are skipped, and the scan goes just one level down.
            if (f.isFile() && matches(f.getName(), exts)) {
                all.add(f);
            } else if (f.isDirectory() && !f.getName().startsWith(".")) {
                File[] sub = f.listFiles();
                if (sub == null) continue;
                for (File sf : sub) {
                    if (sf.isFile() && matches(sf.getName(), exts)) all.add(sf);
                }
            }
        }
        Collections.sort(all, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());  // 新 mtime 在前
            }
        });
        for (File f : all) {
            String folder = "";
            // folder is the parent directory's name only for files found in a subdirectory;
            // top-level files get an empty string.
            if (f.getParentFile() != null && !f.getParentFile().equals(dir)) {
                folder = f.getParentFile().getName();
            }
            out.put(Js.obj(
                "name", f.getName(), "path", f.getAbsolutePath(),
                "size", f.length(), "time", f.lastModified(),
                "folder", folder
            ));
        }
        return out.toString();
    }

    // ── 拼接 ──────────────────────────────────────────────────
    public static void concat(String pathsJson, String outputPath) throws IOException {
        JSONArray paths = Js.parseArray(pathsJson);
        File out = new File(outputPath);
        ensureParent(out);
        // The output is truncated first, then each input is appended in array order, so an empty
        // array leaves an empty file. An input that cannot be opened ends the call with the
        // earlier inputs already written.
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[65536];
            for (int i = 0; i < paths.length(); i++) {
                InputStream in = new FileInputStream(paths.optString(i));
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                } finally {
                    in.close();
                }
            }
        } finally {
            os.close();
        }
    }

    // ── 落盘 ──────────────────────────────────────────────────
    /** 把 srcPath 复制（delete 为真时移动）到 destDir 下 → 最终绝对路径。fileName 冲突自动加 .1/.2 后缀。 */
    public static String saveOut(String srcPath, String destDir, String fileName, boolean delete) throws IOException {
        File src = new File(srcPath);
        if (!src.isFile()) throw new IOException("源文件不存在");
        File dir = new File(destDir);
        // The second isDirectory check accepts a directory that appeared between the first check
        // and mkdirs, for example one created concurrently.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("无法创建目录：" + destDir);
        File dest = uniqueFile(dir, fileName);

        if (delete) {
            if (!src.renameTo(dest)) {       // rename 失败 → 复制+删
                copyFile(src, dest);
                // If the source cannot be removed now, it is scheduled for deletion at JVM exit,
                // and the path of the copy is still returned.
                if (!src.delete()) src.deleteOnExit();
            }
        } else {
            copyFile(src, dest);
        }
        return dest.getAbsolutePath();
    }

    static File uniqueFile(File dir, String fileName) {
        File f = new File(dir, fileName);
        if (!f.exists()) return f;
        // dot > 0 keeps a leading dot as part of the base name: song.mp3 becomes song.1.mp3,
        // song.2.mp3 and so on, while .cfg becomes .cfg.1.
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; i < 999; i++) {
            f = new File(dir, base + "." + i + ext);
            if (!f.exists()) return f;
        }
        return f;
    }

    /** 给定目录+文件名 → 不重名的绝对路径（不落盘）。 */
    public static String uniquePath(String dir, String fileName) {
        return uniqueFile(new File(dir), fileName).getAbsolutePath();
    }

    // ── 清空目录（extensions 非空则只清这些后缀的文件）──
    public static String clearDir(String dirPath, String extensions) {
        File dir = new File(dirPath);
        int deleted = 0, failed = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            // A null or blank extensions string yields an empty set, which matches every file.
            Set<String> exts = extSet(extensions);
            for (File f : files) {
                // 只清文件；子目录跳过
                if (!f.isFile() || !matches(f.getName(), exts)) continue;
                if (f.delete()) deleted++; else failed++;
            }
        }
        return Js.obj("deleted", deleted, "failed", failed).toString(); // 已删 / 删不掉
    }

    /** 删 dir 下修改时间早于 maxAgeDays 天的文件；子目录不动、删不掉的忽略 → 返删除数。 */
    public static int deleteOlderThan(String dirPath, double maxAgeDays) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) return 0;
        // maxAgeDays is converted to milliseconds: 1.5 days puts the cutoff 129,600,000 ms before
        // now. Files modified at or after the cutoff are kept.
        long cutoff = System.currentTimeMillis() - (long)(maxAgeDays * 86400000.0);
        int deleted = 0;
        for (File f : files) {
            if (!f.isFile() || f.lastModified() >= cutoff) continue;
            if (f.delete()) deleted++;
        }
        return deleted;
    }

    /** 递归删整棵目录树（文件 + 子目录，不存在=成功）。返回根节点是否已不存在。 */
    public static boolean deleteTree(String dirPath) { return deleteTree(new File(dirPath)); }

    static boolean deleteTree(File node) {
        // Children are removed first because File.delete only removes empty directories. A child
        // that cannot be deleted is not reported directly, but it keeps its directory non-empty,
        // so the directory's own delete fails and false propagates to the root.
        if (node.isDirectory()) {
            File[] kids = node.listFiles();
            if (kids != null) {
                for (File k : kids) deleteTree(k);
            }
        }
        // A node that is already gone counts as success.
        return !node.exists() || node.delete();
    }

    /** 递归累计 dir 下文件总体积（字节）。 */
    public static long treeSize(String dirPath) { return treeSize(new File(dirPath)); }

    static long treeSize(File node) {
        if (node.isFile()) return node.length();
        // A missing path is not a file and has no children, so it contributes 0.
        long sum = 0;
        File[] kids = node.listFiles();
        if (kids != null) {
            for (File k : kids) sum += treeSize(k);
        }
        return sum;
    }

    // ── 目录预检 ──────────────────────────────────────────────
    /** 确保 dirPath 是存在且可写的目录 → {ok,msg}。 */
    public static String ensureDir(String dirPath) {
        if (dirPath == null || dirPath.trim().isEmpty()) {
            return Js.obj("ok", false, "msg", "目录为空").toString();
        }
        // The trimmed path is used for every later check and for the creation.
        File dir = new File(dirPath.trim());
        if (dir.isDirectory()) {
            if (canWrite(dir)) return Js.obj("ok", true, "msg", "目录已存在且可写").toString();
            return Js.obj("ok", false, "msg", "目录存在但不可写（缺少存储权限？）").toString();
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return Js.obj("ok", false, "msg", "无法创建目录（通常是未授予存储权限，或该路径不可写）").toString();
        }
        // 建出来也验可写
        if (canWrite(dir)) return Js.obj("ok", true, "msg", "目录已创建").toString();
        return Js.obj("ok", false, "msg", "目录存在但不可写（缺少存储权限？）").toString();
    }

    /** 实际写入一个探针文件来判断目录是否可写。 */
    private static boolean canWrite(File dir) {
        // The nanoTime suffix makes it unlikely that two probes in the same directory share a
        // name.
        File probe = new File(dir, ".mh_probe_" + System.nanoTime());
        try {
            OutputStream pos = new FileOutputStream(probe);
            try {
                pos.write(1);
            } finally {
                pos.close();
                // The probe is removed even when the write fails; a failed delete is ignored, and
                // only whether opening and writing succeeded decides the result.
                probe.delete();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ── 从已打开的 InputStream 流式写入 dst → {path,bytes}
    // totalBytes>0 时按已写字节报告进度；取消或失败时删除写了一半的文件；输入流总会被关闭。
    public static Job importStream(final InputStream in, final String dst, final long totalBytes, Callback callback) {
        return new Job(callback) {
            @Override protected String work() throws Exception {
                File out = new File(dst);
                OutputStream os;
                try {
                    Files.ensureParent(out);
                    // If the parent cannot be created or the file cannot be opened, the input
                    // stream is closed here, because the finally below is not reached on this
                    // path.
                    os = new FileOutputStream(out);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                long bytes = 0;
                try {
                    byte[] buf = new byte[131072];  // 128KB 读/写块
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        checkCancelled();  // 每块检查一次取消
                        os.write(buf, 0, n);
                        bytes += n;
                        // Progress is capped at 0.99 even when more bytes arrive than totalBytes:
                        // 131,072 of 1,000,000 bytes reports about 0.131.
                        if (totalBytes > 0) progress(Math.min(0.99, (double) bytes / totalBytes), null);
                    }
                } catch (Exception e) {
                    os.close(); out.delete();  // 取消/失败都清半截产物
                    throw e;
                } finally {
                    in.close();
                }
                // On success the output is closed only after the loop, and the input has already
                // been closed by the finally.
                os.close();
                return Js.obj("path", out.getAbsolutePath(), "bytes", bytes).toString();
            }
        }.start();
    }

    // ── 复制 ──────────────────────────────────────────────────
    public static void copyFile(File src, File dst) throws IOException {
        // dst is created or truncated, never appended to.
        ensureParent(dst);
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[131072];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copy(String srcPath, String dstPath) throws IOException {
        copyFile(new File(srcPath), new File(dstPath));
    }

    /** 读取整个文件的字节。 */
    public static byte[] readAll(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally { is.close(); }
    }
    /** 写全（覆盖，自动建父目录）。 */
    static void writeAll(File f, byte[] data) throws IOException {
        ensureParent(f);
        FileOutputStream fos = new FileOutputStream(f);
        try { fos.write(data); } finally { fos.close(); }
    }

    // ── helpers ──────────────────────────────────────────────
    static void ensureParent(File f) throws IOException {
        // getAbsoluteFile gives a bare name such as out.bin the working directory as its parent,
        // so the parent is not null for it.
        File p = f.getAbsoluteFile().getParentFile();
        if (p != null && !p.isDirectory() && !p.mkdirs() && !p.isDirectory())
            throw new IOException("无法创建目录：" + p);
    }

    private static Set<String> extSet(String extensions) {
        Set<String> set = new HashSet<String>();
        if (extensions == null) return set;
        // Entries are trimmed, lowercased and stripped of one leading dot: " .MP3, wav ," becomes
        // {mp3, wav}.
        for (String e : Arrays.asList(extensions.split(","))) {
            String t = e.trim().toLowerCase(Locale.ROOT);
            if (t.isEmpty()) continue;
            if (t.startsWith(".")) t = t.substring(1);
            set.add(t);
        }
        return set;
    }

    private static boolean matches(String name, Set<String> exts) {
        if (exts.isEmpty()) return true;  // 未指定 → 全收
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot is compared, so a.tar.gz matches gz but not tar.gz. A
        // name without a dot never matches a non-empty set.
        return dot >= 0 && exts.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
