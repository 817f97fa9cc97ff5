/*
 * Wraps an ONNX Runtime session for a model with a single fixed-shape float input and output, for
 * repeated inference on same-sized blocks. open creates the session, checks the input shape, and
 * allocates one pair of direct buffers and tensors that every later run reuses. run copies the
 * caller's array in, executes the model, copies the output back and rejects non-finite values.
 * close frees the tensors and session and, when NNAPI profiling was enabled, turns the profile
 * into a JSON summary that diagnostics returns. open must come before run, and a failed open
 * closes itself.
 */
package mh.plugin;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;
import ai.onnxruntime.providers.NNAPIFlags;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import mh.core.Files;
import mh.core.MdxModel;
import mh.core.ModelPatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class MdxModelImpl implements MdxModel {

    private OrtEnvironment   env;
    private OrtSession       session;
    /**
     * These tensors wrap the direct buffers input and output, so run only has to refill the
     * buffers before each call.
     */
    private OnnxTensor       inputTensor, outputTensor;
    /**
     * Each map has one entry, keyed by the session's first input or output name.
     */
    private Map<String,OnnxTensor> feeds, fetches;
    private FloatBuffer      input, output;
    private long[]           shape;
    private int              size;
    /**
     * True for the NNAPI backend, where run copies the session-allocated result instead of binding
     * outputTensor as the fetch.
     */
    private boolean          allocatedOutput;
    private boolean          diagnose;
    /**
     * diagnostics stays empty unless close parsed a profile; profilePrefix is set only when open
     * sees diagnostics enabled and the nnapi backend.
     */
    private String           diagnostics = "", profilePrefix;

    @Override
    public void enableDiagnostics(boolean enable) {
        // Only takes effect if set before open, which is where profiling is decided.
        diagnose = enable;
    }

    @Override
    public String diagnostics() {
        return diagnostics;
    }

    @Override
    public void open(String modelPath, int threads, String backend) throws Exception {
        if (!new File(modelPath).isFile()) throw new IllegalStateException("模型文件不存在");
        // Loads the native library before OrtEnvironment is first touched.
        preloadNative();
        env = OrtEnvironment.getEnvironment();
        if (diagnose && "nnapi".equals(backend)) {
            File dir = new File(new File(modelPath).getParentFile(), "diagnostics");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            profilePrefix = new File(dir, "nnapi-probe").getPath();
        }
        allocatedOutput = "nnapi".equals(backend);
        // Zero or negative thread counts become 1.
        int t = Math.max(1, threads);
        try {
            // The CPU backend caches the optimized model, except for models stored in a folder
            // named spleeter; the class lock keeps instances from writing the same cache file at
            // once.
            if ("cpu".equals(backend) && !new File(modelPath).getParentFile().getName().equals("spleeter")) {
                synchronized (MdxModelImpl.class) {
                    File cache;
                    try {
                        cache = ModelPatch.cpuCache(modelPath);
                    } catch (Exception ignored) {
                        // Without a cache path the session is still built from the original model,
                        // just without saving an optimized copy.
                        cache = null;
                    }
                    if (cache != null && cache.isFile()) {
                        try (OrtSession.SessionOptions o = options(t, backend)) {
                            // The cached file is already optimized, so optimization is turned off;
                            // if it fails to load it is deleted and session stays null, so the
                            // next block rebuilds it.
                            o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.NO_OPT);
                            session = env.createSession(cache.getAbsolutePath(), o);
                        } catch (Exception ignored) {
                            cache.delete();
                        }
                    }
                    if (session == null) {
                        File part = cache == null ? null : new File(cache.getPath() + ".part");
                        try (OrtSession.SessionOptions o = options(t, backend)) {
                            // The optimized model is written to a .part file and renamed to the
                            // cache path only after the session succeeds, so a half-written file
                            // never sits at the cache path.
                            if (part != null) o.setOptimizedModelFilePath(part.getAbsolutePath());
                            session = env.createSession(modelPath, o);
                            if (part != null && part.isFile()) part.renameTo(cache);
                        } catch (Exception ignored) {
                            // If building with an optimized-model path fails, the session is built
                            // once more without it; a second failure propagates to the outer
                            // catch.
                            try (OrtSession.SessionOptions fallback = options(t, backend)) {
                                session = env.createSession(modelPath, fallback);
                            }
                        } finally {
                            // After a successful rename the .part file no longer exists, so this
                            // only removes leftovers.
                            if (part != null) part.delete();
                        }
                    }
                }
            } else try (OrtSession.SessionOptions o = options(t, backend)) {
                session = env.createSession(modelPath, o);
            }
            shape = ((TensorInfo) session.getInputInfo().values()
                    .iterator().next().getInfo()).getShape();
            // Dynamic dimensions are reported as negative, so [-1, 4, 2048, 256] becomes [1, 4,
            // 2048, 256].
            for (int i = 0; i < shape.length; i++) if (shape[i] < 0) shape[i] = 1;
            if (!Arrays.equals(shape, new long[]{1, 4, 2048, 256})
                    && !Arrays.equals(shape, new long[]{2, 1, 512, 1024}))
                throw new IllegalArgumentException("不支持的模型输入形状");
            size = 1;
            // For example, 1*4*2048*256 = 2,097,152 floats, which makes each buffer 8,388,608
            // bytes.
            for (long d : shape) size = (int) (size * d);
            input = ByteBuffer.allocateDirect(size * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            output = ByteBuffer.allocateDirect(size * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            inputTensor = OnnxTensor.createTensor(env, input, shape);
            outputTensor = OnnxTensor.createTensor(env, output, shape);
            feeds = Collections.singletonMap(session.getInputNames().iterator().next(),
                    inputTensor);
            fetches = Collections.singletonMap(session.getOutputNames().iterator().next(),
                    outputTensor);
        } catch (Exception x) {
            // Releases whatever was built before the failure, then rethrows.
            close();
            throw x;
        }
    }

    /**
     * Returns options the caller must close; on any error they are closed here before rethrowing.
     */
    private OrtSession.SessionOptions options(int threads, String backend) throws Exception {
        OrtSession.SessionOptions o = new OrtSession.SessionOptions();
        try {
            o.setOptimizationLevel("nnapi".equals(backend)
                    ? OrtSession.SessionOptions.OptLevel.BASIC_OPT
                    : OrtSession.SessionOptions.OptLevel.ALL_OPT);
            // Fixes these named symbolic dimensions to 1 so they resolve when the session is
            // built.
            o.setSymbolicDimensionValue("batch_size", 1);
            o.setSymbolicDimensionValue("num_splits", 1);
            o.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);
            o.setInterOpNumThreads(1);
            o.setMemoryPatternOptimization(true);
            o.setCPUArenaAllocator(true);
            // Spinning is disabled so idle pool threads do not busy-wait.
            o.addConfigEntry("session.intra_op.allow_spinning", "0");
            o.addConfigEntry("session.inter_op.allow_spinning", "0");
            if ("xnnpack".equals(backend)) {
                Map<String, String> settings = new HashMap<>();
                settings.put("intra_op_num_threads", String.valueOf(threads));
                // With XNNPACK, the requested threads go to the provider while the runtime's own
                // intra-op pool is kept at 1.
                o.addXnnpack(settings);
                o.setIntraOpNumThreads(1);
            } else if ("nnapi".equals(backend)) {
                // NNAPI is added with its CPU device disabled; profiling is enabled only when open
                // set profilePrefix.
                o.addNnapi(EnumSet.of(NNAPIFlags.CPU_DISABLED));
                if (profilePrefix != null) o.enableProfiling(profilePrefix);
                o.setIntraOpNumThreads(threads);
            } else if ("cpu".equals(backend)) {
                o.setIntraOpNumThreads(threads);
            } else throw new IllegalArgumentException("未知推理后端：" + backend);
        } catch (Exception x) {
            o.close();
            throw x;
        }
        return o;
    }

    private void preloadNative() {
        ClassLoader cl = getClass().getClassLoader();
        // Only a dex class loader can resolve the library path; under any other loader nothing is
        // preloaded.
        if (!(cl instanceof BaseDexClassLoader)) return;
        String path = ((BaseDexClassLoader) cl).findLibrary("onnxruntime");
        if (path != null) System.load(path);
    }

    @Override
    public void run(float[] data, float[] result) throws Exception {
        // Both arrays must hold exactly size floats.
        if (data.length != size || result.length != size)
            throw new IllegalArgumentException("KARA 张量尺寸错误");
        ((Buffer) input).clear();
        input.put(data);
        ((Buffer) input).rewind();
        if (allocatedOutput) {
            // The result owns the output tensor, so its first value is copied before
            // try-with-resources closes it.
            try (OrtSession.Result r = session.run(feeds)) {
                ((OnnxTensor) r.get(0)).getFloatBuffer().get(result);
            }
        } else try (OrtSession.Result r = session.run(feeds, fetches)) {
            ((Buffer) output).rewind();
            output.get(result);
        }
        // Checked after copying, so on failure the caller's array already holds the rejected
        // values.
        for (float v : result) if (Float.isNaN(v) || Float.isInfinite(v))
            throw new IllegalStateException("模型输出含非有限数，拒绝写入音频");
    }

    @Override
    public void close() {
        // Every step checks for null, so close can run again or after a partial open.
        if (inputTensor != null) {
            inputTensor.close();
            inputTensor = null;
        }
        if (outputTensor != null) {
            outputTensor.close();
            outputTensor = null;
        }
        if (session != null) {
            if (profilePrefix != null) {
                File profile = null;
                try {
                    // endProfiling returns the path of the profile file, which is parsed as a JSON
                    // array of events.
                    profile = new File(session.endProfiling());
                    JSONArray events = new JSONArray(new String(Files.readAll(profile), "UTF-8"));
                    JSONObject count = new JSONObject(), duration = new JSONObject();
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        JSONObject args = event.optJSONObject("args");
                        if (args == null) continue;
                        String provider = args.optString("provider", "");
                        // Events are grouped by provider: two events for one provider with dur 10
                        // and 30 give a count of 2 and 40 microseconds.
                        if (!provider.isEmpty()) {
                            count.put(provider, count.optInt(provider) + 1);
                            duration.put(provider, duration.optDouble(provider, 0)
                                    + event.optDouble("dur", 0));
                        }
                    }
                    diagnostics = new JSONObject()
                            .put("providerEvents", count)
                            .put("providerMicroseconds", duration)
                            .put("note", "NNAPI EP 出现不等于确定用了 GPU；系统底层设备需 Android trace 验证")
                            .toString();
                } catch (Exception ignored) {
                    // Any read or parse error replaces the summary with a fixed error object.
                    diagnostics = "{\"profileError\":\"无法读取执行器追踪\"}";
                } finally {
                    // The profile file is deleted whether or not it was parsed.
                    if (profile != null) //noinspection ResultOfMethodCallIgnored
                        profile.delete();
                }
            }
            try {
                session.close();
            } catch (Exception ignore) {}
            session = null;
        }
        feeds = null;
        fetches = null;
        // A later run needs a new open, since these buffers are gone.
        input = null;
        output = null;
    }
}
