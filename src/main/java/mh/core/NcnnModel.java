/*
 * Wraps a native handle that Ncnn.nOpen returns for the kara.param and kara.bin files NcnnKara
 * produces. Instances come only from the static open, which loads the library and builds the
 * flags. run refuses a closed handle; close releases it once and zeroes it, so a second close does
 * nothing.
 */
package mh.core;

import java.io.IOException;

/** 用 ncnn 引擎运行 KARA 模型的 MdxModel。 */
final class NcnnModel implements MdxModel {
	/**
	 * 0 means closed or never opened.
	 */
	private long handle;
	/**
	 * True when a GPU device index of 0 or above was requested.
	 */
	final boolean gpu;

	private NcnnModel(long handle, boolean gpu) {
		this.handle = handle;
		this.gpu = gpu;
	}

	static NcnnModel open(int gpuId, int threads, boolean shrink) throws IOException {
		return open(gpuId, threads, shrink, false);
	}

	static NcnnModel open(int gpuId, int threads, boolean shrink, boolean fp16Math) throws IOException {
		if (!Ncnn.load()) throw new IOException(Ncnn.loadError());
		// FP16 storage is always on; with shrink true and fp16Math false the flags are 1 | 4 | 16
		// = 21.
		int flags = Ncnn.FP16_STORAGE
				| (fp16Math ? Ncnn.FP16_MATH : 0)
				| (shrink ? (Ncnn.NO_WINOGRAD | Ncnn.NO_SGEMM) : 0);
		long h = Ncnn.nOpen(NcnnKara.param().getPath(), NcnnKara.bin().getPath(), threads, gpuId, flags);
		// The native side signals failure with a zero handle.
		if (h == 0) throw new IOException("推理引擎启动失败");
		return new NcnnModel(h, gpuId >= 0);
	}

	@Override
	public void open(String modelPath, int threads, String backend) {
		// Models of this type are opened only through the static open.
		throw new UnsupportedOperationException();
	}

	@Override
	public void run(float[] data, float[] out) throws IOException {
		run(data, out, Mdx.DIM_T);
	}

	void run(float[] data, float[] out, int frames) throws IOException {
		if (handle == 0) throw new IOException("推理引擎已关闭");
		// The input shape is fixed at 4 by DIM_F. frames defaults to DIM_T.
		Ncnn.nRun(handle, data, 4, Mdx.DIM_F, frames, out);
	}

	@Override
	public void close() {
		if (handle != 0) {
			Ncnn.nClose(handle);
			handle = 0;
		}
	}
}
