/*
 * Builds a cache key for an optimized CPU copy of a model from VERSION, AiRuntime.abi(), the
 * device and the model's SHA-256, then maps that key to a file in an optimized directory beside
 * the model. identity keeps a one-entry memo of the last model's hash, keyed on path, length and
 * modification time and guarded by the class lock.
 */
package mh.core;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

/** 版本化的优化模型缓存：标识涵盖图补丁版本、运行时 ABI、设备和模型内容。 */
public final class ModelPatch {
    public static final String VERSION = "kara-graph-v2";

    private static String memoPath, memoHash;
    private static long memoSize, memoTime;

    private ModelPatch() {}

    public static synchronized String identity(String modelPath) throws Exception {
        File file = new File(modelPath);
        // The file is rehashed only when its path, length or modification time differs from the
        // memo, so alternating between two models rehashes on every call.
        if (!modelPath.equals(memoPath) || file.length() != memoSize
                || file.lastModified() != memoTime) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = in.read(buffer)) >= 0; )
                    digest.update(buffer, 0, read);
            }
            memoHash = hex(digest.digest());
            memoPath = modelPath;
            memoSize = file.length();
            memoTime = file.lastModified();
        }
        String device = Build.MODEL;
        try {
            // FINGERPRINT is read reflectively; if the field is absent, the device part falls back
            // to desktop.
            Object fingerprint = Build.class.getField("FINGERPRINT").get(null);
            device += '|' + String.valueOf(fingerprint);
        } catch (ReflectiveOperationException ignored) {
            device += "|desktop";
        }
        return VERSION + "|1.20.0|" + AiRuntime.abi() + '|' + device + '|' + memoHash;
    }

    public static File cpuCache(String modelPath) throws Exception {
        // Hashing the identity gives a fixed 64-character hex file name, however long the identity
        // string is.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(identity(modelPath).getBytes("UTF-8"));
        File directory = new File(new File(modelPath).getParentFile(), "optimized");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法创建模型优化目录");
        return new File(directory, hex(key) + ".cpu.onnx");
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }
}
