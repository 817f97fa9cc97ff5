/*
 * Loads the native inference library once per process and exposes its entry points as static
 * native methods. load() takes the library either from the mh.ncnn.lib property or from a per-ABI
 * copy under luaDir. It copies that copy into a private app directory, loads it, and parses the
 * CPU description it reports as JSON. The outcome is cached in state, so loadError() and cpu()
 * reflect that first attempt. The native methods are only callable after load() has returned true.
 */
package mh.core;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** 推理引擎。原生组件按机型架构从 luaDir 的 libs 目录里挑选，复制进私有目录再读入；
 * 也可以用系统属性 mh.ncnn.lib 直接指定组件路径。 */
final class Ncnn {
	/**
	 * 0 before any attempt, 1 after success, -1 after failure; load() never resets it, so a failed
	 * load is not retried.
	 */
	private static int state;
	private static String error = "";
	/**
	 * Stays an empty object unless load succeeds, so fp16() returns false before then or after a
	 * failure.
	 */
	private static JSONObject cpu = new JSONObject();

	private Ncnn() {
	}

	/** CPU 指令集后缀，同时作为组件所在目录的名字 */
	static String abi() {
		// First guess from os.arch; on API 23 and up it is replaced by Process.is64Bit, guarded
		// because the call may be missing.
		boolean wide = System.getProperty("os.arch", "").contains("64");
		try {
			if (Build.VERSION.SDK_INT >= 23) wide = android.os.Process.is64Bit();
		} catch (Throwable e) {
		}
		String[] abis = null;
		try {
			abis = wide ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
		} catch (Throwable e) {
		}
		if (abis != null) {
			for (String a : abis) {
				// ARM ABIs win in the order the device lists them, e.g. a 64-bit list of x86_64,
				// arm64-v8a returns arm64-v8a; otherwise the first entry, and with no list a
				// default by bitness.
				if ("arm64-v8a".equals(a) || "armeabi-v7a".equals(a)) return a;
			}
			if (abis.length > 0 && abis[0] != null) return abis[0];
		}
		return wide ? "arm64-v8a" : "armeabi-v7a";
	}

	/** 读入原生组件，成败只确定一次，之后直接返回上次的结果 */
	static synchronized boolean load() {
		if (state != 0) return state > 0;
		try {
			String custom = System.getProperty("mh.ncnn.lib", "");
			File file;
			if (!custom.isEmpty()) {
				file = new File(custom);
			} else {
				String abi = abi();
				File src = new File(Kernel.luaDir(), "libs/" + abi + "/libmhncnn.so");
				if (!src.isFile()) throw new IOException("没有适合本机（" + abi + "）的推理组件");
				File dir = Kernel.context().getDir("ncnn", Context.MODE_PRIVATE);
				// Size and modification time in seconds are part of the name, so replacing the
				// source yields a new name and forces a fresh copy.
				file = new File(dir, "libmhncnn-" + src.length() + "-" + (src.lastModified() / 1000) + ".so");
				if (!file.isFile() || file.length() != src.length()) {
					File[] old = dir.listFiles();
					// Clears every file in the directory first, including copies left under older
					// names.
					if (old != null) for (File o : old) o.delete();
					// Copying to a .part file and renaming means an interrupted copy never sits
					// under the final name.
					File tmp = new File(dir, file.getName() + ".part");
					Files.copyFile(src, tmp);
					if (!tmp.renameTo(file)) throw new IOException("推理组件复制失败");
					file.setReadOnly();
				}
			}
			System.load(file.getAbsolutePath());
			// If the CPU info fails to parse, state becomes -1 even though the library itself
			// loaded.
			cpu = new JSONObject(nCpuInfo());
			state = 1;
		} catch (Throwable t) {
			state = -1;
			error = Errors.describe(t);
		}
		return state > 0;
	}

	static synchronized String loadError() {
		return error;
	}

	static synchronized JSONObject cpu() {
		return cpu;
	}

	static boolean fp16() {
		return cpu().optInt("fp16") > 0;
	}

	/**
	 * Powers of two so they can be OR'd into the flags argument of nOpen.
	 */
	static final int FP16_STORAGE = 1;
	static final int FP16_MATH = 2;
	static final int NO_WINOGRAD = 4;
	static final int NO_SGEMM = 16;

	static native long nOpen(String paramPath, String binPath, int threads, int gpuDevice, int flags) throws IOException;

	static native void nRun(long handle, float[] data, int h, int w, int frames, float[] out) throws IOException;

	static native int nBindThread(long mask);

	static native int nAffinity(long mask);

	static native void nClose(long handle);

	static native int nGpuInit();

	static native String nGpuInfo(int index);

	static native String nCpuInfo();
}
