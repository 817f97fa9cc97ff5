/*
 * Static holder for the app Context and the script directory given to init. init must run before
 * any method that reaches context(), or that method throws IllegalStateException. Builds on the
 * context to give the export and cache directories, and also offers job ids, CPU counts and
 * frequencies read from sysfs, and removal of live preview files that works only inside the work
 * directory.
 */
package mh.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

/** 内核入口：保存平台上下文，提供目录、任务 id 与 CPU 信息。 */
public final class Kernel {

    /** 内核版本。 */
    public static final String VERSION = "2.0.0";

    private static Context context;
    private static String luaDir;

    private Kernel() {
    }

    /** 保存上下文与脚本目录，并清理工作目录里超过一天的试听缓存。 */
    public static void init(Context app, String luaScriptDir) {
        context = app;
        luaDir = luaScriptDir;
        new File(workDir()).mkdirs();
        File[] files = new File(workDir()).listFiles();
        if (files != null) {
            for (File file : files)
                if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) deletePreview(file.getPath());
        }
    }

    static Context context() {
        if (context == null) throw new IllegalStateException("内核还没有初始化");
        return context;
    }

    static String luaDir() {
        return luaDir;
    }

    /** 只删除工作目录下的实时试听文件，其它路径一律不动。 */
    static void deletePreview(String path) {
        try {
            File file = new File(path);
            // The name has to be ai_, lowercase hex, _live_, then vocal or inst plus .wav. The
            // canonical parent has to equal the work directory, which rules out symlinked or ".."
            // paths. Any exception leaves the file alone.
            if (!file.getName().matches("ai_[0-9a-f]+_live_(vocal|inst)\\.wav")
                    || !file.getCanonicalFile().getParentFile()
                            .equals(new File(workDir()).getCanonicalFile())) return;
            file.delete();
        } catch (Exception ignored) { }
    }

    /** 新建不重复的任务 id。 */
    public static String newJobId() {
        // 32 hex characters: a random UUID without its dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 设备核心数。 */
    public static int cores() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * 最高频率高于最低档的核数，即大核数。读不到有效频率或各核同频时返回全部核数。
     */
    public static int bigCores() {
        int cores = cores();
        long[] freqs = new long[cores];
        long lo = Long.MAX_VALUE, hi = 0;
        for (int i = 0; i < cores; i++) {
            freqs[i] = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            // If any core's frequency can't be read, every core is counted.
            if (freqs[i] <= 0) return cores;
            lo = Math.min(lo, freqs[i]);
            hi = Math.max(hi, freqs[i]);
        }
        if (hi == lo) return cores;
        int count = 0;
        // Counts the cores faster than the slowest tier. With four cores at 1,800,000 kHz and four
        // at 2,400,000 kHz, lo is 1,800,000 and the result is 4.
        for (long freq : freqs) if (freq > lo) count++;
        return Math.max(1, count);
    }

    /** 各逻辑核的 cpuinfo_max_freq（kHz）。
     * 读不到或核数超过 64 时返回 null。 */
    public static long[] maxFreqs() {
        int n = cores();
        String possible = readLine("/sys/devices/system/cpu/possible");
        // 形如 "0-7" 时按其上限确定核数
        if (possible != null && possible.matches("0-\\d+"))
            n = Integer.parseInt(possible.substring(2)) + 1;
        if (n <= 0 || n > 64) return null;
        long[] freqs = new long[n];
        for (int i = 0; i < n; i++) {
            freqs[i] = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (freqs[i] <= 0) return null;
        }
        return freqs;
    }

    private static String readLine(String path) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                String line = in.readLine();
                return line == null ? null : line.trim();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** 读一个数字 sysfs 文件; 读不到或不是数字返回 -1。 */
    private static long readLong(String path) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                // An empty file makes readLine return null, and the resulting NullPointerException
                // is caught below, like a non-number.
                return Long.parseLong(in.readLine().trim());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return -1; // 读不到或不是数字：让调用方退到默认
        }
    }

    /** 推荐线程数：核心够多用 4，否则 核心-1 且不小于 1。 */
    public static int autoThreads() {
        int cores = cores();
        // 8 or more cores give 4, 6 cores give 4, 4 cores give 3, and 1 or 2 cores give 1.
        return cores >= 8 ? 4 : Math.max(1, Math.min(cores - 1, 4));
    }

    /** 导出音频目录（App 专属），保证存在。 */
    public static String audioDir() {
        File dir = context().getExternalFilesDir("audio");
        // Falls back to internal storage when the external files directory is unavailable.
        if (dir == null) dir = new File(context().getFilesDir(), "audio");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** 工作缓存目录，保证存在。 */
    public static String workDir() {
        File cache = context().getExternalCacheDir();
        if (cache == null) cache = context().getCacheDir();
        File dir = new File(cache, "work");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** 应用缓存根目录：有私有外部目录走它，否则内部缓存目录。只读取路径不建目录。 */
    public static String cacheDir() {
        File cache = context().getExternalCacheDir();
        if (cache == null) cache = context().getCacheDir();
        // Same root that workDir builds on.
        return cache.getAbsolutePath();
    }

    /** 内核版本 "2.0.0"。 */
    public static String version() {
        return VERSION;
    }
}
