/*
 * Builds the ncnn weight file kara.bin from the ONNX model at AiRuntime.modelPath() and puts it,
 * with a copy of kara.param, in an ncnn directory beside the model. prepare() reads the recipe,
 * finds float initializers by walking the protobuf bytes itself (initializers, tensorProto, varint
 * and skip), then streams tensor bytes or folded deconvolution weights into a .part file while
 * feeding a SHA-256. The files are renamed into place only when the digest equals BIN_SHA256.
 * kara.ok is written last with a key that ready() compares, so a changed model or VERSION forces
 * regeneration.
 */
package mh.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** KARA 模型的 ncnn 版本。

布局写在 res/kara.ncnn.recipe，权重按它从原始 ONNX 模型里取出写成 kara.bin，
反卷积后面的批标准化折进卷积核和偏置，生成结果按 SHA-256 校验。 */
final class NcnnKara {
	/**
	 * Part of the key in kara.ok; changing it makes ready() false for outputs built before.
	 */
	static final String VERSION = "kara-ncnn-v1";
	static final String BIN_SHA256 = "284c1eee64f720dd46bd1310f9e8debd9d5a75048c708106e6d01bf53e5af98f";

	private NcnnKara() {
	}

	static File dir() {
		return new File(new File(AiRuntime.modelPath()).getParentFile(), "ncnn");
	}

	static File param() {
		return new File(dir(), "kara.param");
	}

	static File bin() {
		return new File(dir(), "kara.bin");
	}

	private static File mark() {
		return new File(dir(), "kara.ok");
	}

	/**
	 * Model length and modification time tie the mark to this exact model file.
	 */
	private static String key(File model) {
		return VERSION + "|" + model.length() + "|" + model.lastModified();
	}

	static boolean ready() {
		File model = new File(AiRuntime.modelPath());
		try {
			// A missing file or an unreadable mark both yield false.
			return param().isFile() && bin().isFile()
					&& key(model).equals(new String(Files.readAll(mark()), "UTF-8"));
		} catch (IOException e) {
			return false;
		}
	}

	static void delete() {
		Files.deleteTree(dir());
	}

	/** 没生成过才生成。返回 true 表示这一次新生成了一份。 */
	static synchronized boolean prepare(Meter meter) throws Exception {
		// The check runs inside the synchronized method, so two concurrent callers cannot both
		// generate.
		if (ready()) return false;
		File model = new File(AiRuntime.modelPath());
		File res = new File(Kernel.luaDir(), "res");
		byte[] param = Files.readAll(new File(res, "kara.ncnn.param"));
		byte[] recipeBytes = Files.readAll(new File(res, "kara.ncnn.recipe"));
		String recipe = new String(recipeBytes, "UTF-8");
		meter.check();
		byte[] onnx = Files.readAll(model);
		Map<String, int[]> weights = initializers(onnx);
		File out = dir();
		if (!out.isDirectory() && !out.mkdirs()) throw new IOException("无法创建模型目录");
		// Removed before writing, so if any later step fails ready() stays false even when older
		// kara.bin and kara.param remain.
		mark().delete();
		File bin = new File(out, "kara.bin.part");
		MessageDigest sum = MessageDigest.getInstance("SHA-256");
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(bin), 65536);
		try {
			for (String line : recipe.split("\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				meter.check();
				String[] t = line.split(" ");
				if ("conv".equals(t[0])) {
					// A conv entry is a 4-byte zero header, then weight t[1] and bias t[2]; md
					// entries have no header.
					write(stream, sum, new byte[4]);
					copy(stream, sum, onnx, tensor(weights, t[1]));
					copy(stream, sum, onnx, tensor(weights, t[2]));
				} else if ("md".equals(t[0])) {
					copy(stream, sum, onnx, tensor(weights, t[1]));
				} else if ("bn".equals(t[0])) {
					// Written in the order t[1], t[3], t[4], t[2], not in the order of the recipe
					// columns.
					copy(stream, sum, onnx, tensor(weights, t[1]));
					copy(stream, sum, onnx, tensor(weights, t[3]));
					copy(stream, sum, onnx, tensor(weights, t[4]));
					copy(stream, sum, onnx, tensor(weights, t[2]));
				} else if ("deconvbn".equals(t[0])) {
					deconv(stream, sum, onnx, weights, t);
				} else {
					throw new IOException("权重配方有无法识别的行：" + t[0]);
				}
			}
		} finally {
			stream.close();
		}
		// The digest covers every byte written, so any differing tensor, recipe line or folding
		// result fails here.
		if (!BIN_SHA256.equals(hex(sum.digest()))) {
			bin.delete();
			throw new IOException("模型转换结果校验失败，请在设置里删除模型后重新下载");
		}
		File tmp = new File(out, "kara.param.part");
		Files.writeAll(tmp, param);
		// If the rename fails, for example because the target exists, the target is deleted and
		// the rename retried once.
		if (!bin.renameTo(bin()) && (!bin().delete() || !bin.renameTo(bin())))
			throw new IOException("模型文件保存失败");
		if (!tmp.renameTo(param()) && (!param().delete() || !tmp.renameTo(param())))
			throw new IOException("模型文件保存失败");
		Files.writeAll(mark(), key(model).getBytes("UTF-8"));
		return true;
	}

	/**
	 * Folds batch norm into the deconvolution: scale = gamma / sqrt(var + eps), each weight times
	 * its output channel's scale, bias' = (bias - mean) * scale + beta. Example: gamma 4, var 3,
	 * eps 1 gives scale 2; weight 0.25 becomes 0.5; bias 5, mean 1, beta 0.5 becomes 8.5.
	 */
	private static void deconv(OutputStream out, MessageDigest sum, byte[] blob,
	                           Map<String, int[]> map, String[] row) throws IOException {
		int[] tw = tensor(map, row[1]);
		float[] weight = floats(blob, tw);
		float[] bias = floats(blob, tensor(map, row[2]));
		float[] gamma = floats(blob, tensor(map, row[3]));
		float[] beta = floats(blob, tensor(map, row[4]));
		float[] mean = floats(blob, tensor(map, row[5]));
		float[] var = floats(blob, tensor(map, row[6]));
		double eps = Double.parseDouble(row[7]);
		// Entries are {start, size, rank, d0, d1, d2, d3}, so this reads the ONNX
		// transposed-convolution layout as cin, cout and kernel height times width.
		int cin = tw[3], cout = tw[4], plane = tw[5] * tw[6];
		if (bias.length != cout || (long) cin * cout * plane != weight.length) throw new IOException("反卷积权重形状不对");
		// Room for the 4-byte zero header, every folded weight and cout biases, all little-endian
		// floats.
		ByteBuffer buf = ByteBuffer.allocate(weight.length * 4 + 4 + cout * 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(0);
		double[] scale = new double[cout];
		for (int o = 0; o < cout; o++) scale[o] = gamma[o] / Math.sqrt(var[o] + eps);
		// Reads source layout [cin][cout][plane] and writes [cout][cin][plane]; with cout 3 and
		// plane 1, o=1 and i=1 reads index 4.
		for (int o = 0; o < cout; o++)
			for (int i = 0; i < cin; i++)
				for (int k = 0; k < plane; k++)
					buf.putFloat((float) (weight[(i * cout + o) * plane + k] * scale[o]));
		for (int o = 0; o < cout; o++)
			buf.putFloat((float) (((double) bias[o] - mean[o]) * scale[o] + beta[o]));
		write(out, sum, buf.array());
	}

	private static int[] tensor(Map<String, int[]> map, String name) throws IOException {
		int[] r = map.get(name);
		if (r == null) throw new IOException("模型里缺少权重 " + name + "，可能不是 KARA 原版模型");
		return r;
	}

	/**
	 * loc[0] is the byte offset and loc[1] the byte length; the bytes go out unchanged, in ONNX
	 * raw_data's little-endian float form.
	 */
	private static void copy(OutputStream out, MessageDigest sum, byte[] src, int[] loc) throws IOException {
		out.write(src, loc[0], loc[1]);
		sum.update(src, loc[0], loc[1]);
	}

	private static void write(OutputStream out, MessageDigest sum, byte[] data) throws IOException {
		out.write(data);
		sum.update(data);
	}

	private static float[] floats(byte[] src, int[] location) {
		// Byte length divided by 4; trailing bytes beyond a whole float are ignored.
		float[] out = new float[location[1] / 4];
		ByteBuffer.wrap(src, location[0], location[1]).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out);
		return out;
	}

	/** 按 protobuf 的布局找出每份 float 权重的位置、长度和形状，别的字段都不管 */
	static Map<String, int[]> initializers(byte[] src) throws IOException {
		Map<String, int[]> out = new HashMap<>();
		// One-element array used as a mutable cursor shared with varint and skip.
		int[] at = {0};
		while (at[0] < src.length) {
			long key = varint(src, at);
			int number = (int) (key >>> 3);
			int wire = (int) (key & 7);
			// ModelProto field 7 is the graph; inside it, field 5 entries are initializer tensors.
			if (number == 7 && wire == 2) {
				int length = (int) varint(src, at);
				int end = at[0] + length;
				while (at[0] < end) {
					long inner = varint(src, at);
					int n = (int) (inner >>> 3);
					int w = (int) (inner & 7);
					if (n == 5 && w == 2) {
						int size = (int) varint(src, at);
						tensorProto(src, at[0], at[0] + size, out);
						at[0] += size;
					} else {
						skip(src, at, w);
					}
				}
			} else {
				skip(src, at, wire);
			}
		}
		if (out.isEmpty()) throw new IOException("模型文件里没有找到权重");
		return out;
	}

	/**
	 * Reads TensorProto fields dims (1, packed or not), data_type (2), name (8) and raw_data (9).
	 * Only tensors with a name, raw_data and type 1 (float) are recorded; dims past the fourth
	 * raise rank but are not stored.
	 */
	private static void tensorProto(byte[] src, int from, int to, Map<String, int[]> out) throws IOException {
		int[] at = {from};
		String name = null;
		int start = -1, size = 0, type = 0, rank = 0;
		int[] dims = new int[4];
		while (at[0] < to) {
			long k = varint(src, at);
			int number = (int) (k >>> 3);
			int wire = (int) (k & 7);
			if (number == 1 && wire == 0) {
				long value = varint(src, at);
				if (rank < 4) dims[rank] = (int) value;
				rank++;
			} else if (number == 1 && wire == 2) {
				int n = (int) varint(src, at);
				int end = at[0] + n;
				while (at[0] < end) {
					long v = varint(src, at);
					if (rank < 4) dims[rank] = (int) v;
					rank++;
				}
			} else if (number == 2 && wire == 0) {
				type = (int) varint(src, at);
			} else if (number == 8 && wire == 2) {
				int n = (int) varint(src, at);
				name = new String(src, at[0], n, "UTF-8");
				at[0] += n;
			} else if (number == 9 && wire == 2) {
				size = (int) varint(src, at);
				start = at[0];
				at[0] += size;
			} else {
				skip(src, at, wire);
			}
		}
		if (name != null && start >= 0 && type == 1)
			out.put(name, new int[]{start, size, rank, dims[0], dims[1], dims[2], dims[3]});
	}

	/**
	 * Collects 7 bits per byte, lowest group first, until a byte without the high bit; bytes 0xAC
	 * 0x02 give 44 + 2 * 128 = 300. Ten bytes without an end is a format error.
	 */
	private static long varint(byte[] src, int[] at) throws IOException {
		long out = 0;
		for (int i = 0; i < 64; i += 7) {
			if (at[0] >= src.length) throw new IOException("模型文件不完整");
			int b = src[at[0]++] & 0xff;
			out |= (long) (b & 0x7f) << i;
			if (b < 0x80) return out;
		}
		throw new IOException("模型文件格式不对");
	}

	/**
	 * Wire types 0 varint, 1 fixed 8 bytes, 2 length-prefixed and 5 fixed 4 bytes; group types 3
	 * and 4 are rejected.
	 */
	private static void skip(byte[] src, int[] at, int wire) throws IOException {
		if (wire == 0) {
			varint(src, at);
		} else if (wire == 1) {
			at[0] += 8;
		} else if (wire == 2) {
			long n = varint(src, at);
			if (n < 0 || at[0] + n > src.length) throw new IOException("模型文件不完整");
			at[0] += (int) n;
		} else if (wire == 5) {
			at[0] += 4;
		} else {
			throw new IOException("模型文件格式不对");
		}
		if (at[0] > src.length) throw new IOException("模型文件不完整");
	}

	private static String hex(byte[] src) {
		StringBuilder out = new StringBuilder();
		// Two lowercase hex digits per byte, with Locale.ROOT so the result compares against
		// BIN_SHA256 whatever the device locale.
		for (byte b : src) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return out.toString();
	}
}
