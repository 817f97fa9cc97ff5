/*
 * Checks the rules the separation engines depend on. These are CPU thread and affinity plans built
 * from core frequencies, clamping of options from JSON, and the relative error used to compare
 * outputs. It also covers the GPU probe mark, and the Runner falling back from a failing model to
 * ncnn CPU and then ONNX Runtime. Mdx segment scheduling is checked too: a failed model's segment
 * is requeued, and a cancel thrown in the sink reaches the caller unchanged.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the separation engines rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * Four slower cores at index 0–3 and four faster ones at 4–7.
     */
    static final long[] BIG_LITTLE = {1800, 1800, 1800, 1800, 2400, 2400, 2400, 2400};

    @Test
    public void cpuPlan() {
        // Equal frequencies give one thread per core and a zero mask, meaning no pinning.
        Engine.CpuPlan equal = Engine.cpuPlan(new long[] {2000, 2000, 2000, 2000});
        assertEquals(4, equal.threads);
        assertEquals(0L, equal.mask);

        Engine.CpuPlan split = Engine.cpuPlan(BIG_LITTLE);
        assertEquals(4, split.threads);
        // The faster cores 4–7 form the mask 0xF0, and the other four form dspMask 0x0F.
        assertEquals(0xF0L, split.mask);
        assertEquals(0x0FL, split.dspMask);
        assertEquals("4 线程（大核）", split.label);

        // A single faster core does not make a big-core plan: seven threads run unpinned.
        Engine.CpuPlan oneBig = Engine.cpuPlan(new long[] {1800, 1800, 1800, 1800, 1800, 1800, 1800, 2800});
        assertEquals("7 线程（全部核心）", oneBig.label);
        assertEquals(0L, oneBig.mask);

        Engine.CpuPlan manual = Engine.cpuPlan(BIG_LITTLE, 2);
        // Two manual threads take the top two fast cores (0xC0), and dspMask gets the remaining
        // six (0x3F).
        assertEquals(0xC0L, manual.mask);
        assertEquals(0x3FL, manual.dspMask);
        assertEquals("2 线程（手动，大核）", manual.label);
        // A manual count above the core count is cut to 8, and with every core in use the mask is
        // 0.
        Engine.CpuPlan all = Engine.cpuPlan(BIG_LITTLE, 12);
        assertEquals(8, all.threads);
        assertEquals(0L, all.mask);
        assertEquals("1 线程（手动）", Engine.cpuPlan(null, 1).label);
    }

    @Test
    public void optionsFrom() throws Exception {
        // With the flag true, an unknown mode becomes "auto" and threads are capped at 16.
        Engine.Options clamped = Engine.Options.from(new JSONObject("{\"mode\":\"turbo\",\"threads\":99}"), true);
        assertEquals("auto", clamped.mode);
        assertEquals(16, clamped.threads);
        // Negative threads become 0.
        assertEquals(0, Engine.Options.from(new JSONObject("{\"threads\":-4}"), true).threads);
        // With the flag false, any mode, or no JSON at all, becomes "cpu".
        assertEquals("cpu", Engine.Options.from(new JSONObject("{\"mode\":\"gpu\"}"), false).mode);
        assertEquals("cpu", Engine.Options.from(null, false).mode);
        assertEquals("hybrid", Engine.Options.from(new JSONObject("{\"mode\":\"hybrid\"}"), true).mode);
    }

    @Test
    public void relativeError() {
        assertEquals(0.0, Engine.relativeError(new float[] {1, 2}, new float[] {1, 2}), 0);
        // The difference norm over the reference norm: |(0, 0.1)| / |(1, 2)| = 0.1 / √5 ≈ 0.0447.
        assertEquals(0.1 / Math.sqrt(5), Engine.relativeError(new float[] {1, 2.1f}, new float[] {1, 2}), 1e-6);
        // A length mismatch, a NaN, or a zero reference against a nonzero output all give
        // infinity. Two all-zero arrays give 0.
        assertTrue(Double.isInfinite(Engine.relativeError(new float[] {1}, new float[] {1, 2})));
        assertTrue(Double.isInfinite(Engine.relativeError(new float[] {Float.NaN}, new float[] {1})));
        assertEquals(0.0, Engine.relativeError(new float[] {0, 0}, new float[] {0, 0}), 0);
        assertTrue(Double.isInfinite(Engine.relativeError(new float[] {1, 0}, new float[] {0, 0})));
    }

    @Test
    public void leftOverProbeMarkReadsAsCrashed() throws Exception {
        TestKit.init();
        assertNull(Engine.gpuState());
        // A probe file holding this device's key, left from a run that never cleared it, reads as
        // crashed.
        Files.writeAll(new File(Kernel.context().getFilesDir(), "engine/gpu.probe"), Engine.gpuKey().getBytes("UTF-8"));
        assertEquals("crashed", Engine.gpuState().getString("verdict"));
        // A saved "ok" verdict for another device's key does not clear the probe's crashed
        // verdict.
        Files.writeAll(new File(Kernel.context().getFilesDir(), "engine/gpu.json"),
                Js.obj("key", "other device", "verdict", "ok").toString().getBytes("UTF-8"));
        assertEquals("crashed", Engine.gpuState().getString("verdict"));
    }

    @Test
    public void runnerFallsBackFromGpuToNcnnCpuToOnnxRuntime() throws Exception {
        TestKit.init();
        TestKit.plugins("ort");
        TestKit.ncnn(true);
        NcnnSeparateTest.converted();
        RunLog log = new RunLog();
        // Starts with a model that always throws, so the first run must fall back.
        Engine.Runner runner = new Engine.Runner(new Engine.CpuPlan(1, 0L, 0L, "1 线程"), log, Meter.NONE);
        runner.current = failing();
        runner.level = 0;
        // The input is sized 4 × 2048 × 256, the tensor the KARA model expects.
        float[] in = new float[4 * 2048 * 256], out = new float[in.length];
        for (int i = 0; i < in.length; i++) in[i] = (i % 7) * 0.1f;

        runner.run(in, out);
        assertEquals("ncnn-cpu", runner.backend());
        // in[6] is 0.6 and out[6] is 0.3, so the output came from the ncnn model the test
        // installed, not the failing one. The GPU verdict is saved as bad.
        assertEquals(0.3f, out[6], 1e-6f);
        assertEquals("bad", Engine.gpuState().getString("verdict"));

        // A tensor of the wrong size fails on ncnn and again on ONNX Runtime: nothing is left.
        try {
            runner.run(new float[8], new float[8]);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("KARA 张量尺寸错误", e.getMessage());
        }
        // After failing on both, the runner is left on ONNX Runtime's CPU backend, and the notes
        // record both switches.
        assertEquals("ort-cpu", runner.backend());
        String notes = log.json().getJSONArray("notes").toString();
        assertTrue(notes, notes.contains("GPU 出错") && notes.contains("改用 ONNX Runtime"));
        runner.close();
    }

    @Test
    public void shouldTake() {
        boolean[] alive = {true, true};
        // Model 0 has 1000 and the other model 500. It takes the segment when the second argument
        // is 3 but not when it is 1.
        assertTrue(Mdx.shouldTake(0, 3, alive, new double[] {1000, 500}));
        assertFalse(Mdx.shouldTake(0, 1, alive, new double[] {1000, 500}));
        // It takes the segment anyway if the other model has no recorded value yet or is no longer
        // alive.
        assertTrue(Mdx.shouldTake(0, 1, alive, new double[] {1000, 0}));
        assertTrue(Mdx.shouldTake(0, 1, new boolean[] {true, false}, new double[] {1000, 500}));
    }

    @Test
    public void runParallelRequeuesAFailedModelsSegment() throws Exception {
        TestKit.init();
        File src = TestKit.wav(new File(Kernel.workDir(), "p.wav"), 44100, 16, 1,
                TestKit.song(Mdx.GEN * 2 + 500, 44100, Integer.MAX_VALUE));
        WavFile wav = WavFile.open(src.getPath());
        MdxModel half = new MdxModel() {
            public void open(String dir, int device, String backend) {}
            public void run(float[] spec, float[] out) { for (int i = 0; i < spec.length; i++) out[i] = spec[i] * 0.5f; }
            public void close() {}
        };
        Mdx.Share[] shares = {new Mdx.Share("GPU"), new Mdx.Share("CPU")};
        final List<Integer> order = new ArrayList<>();
        final float[] sample = new float[1];
        Mdx.runParallel(wav, new MdxModel[] {failing(), half}, shares, new Mdx.SegmentSink() {
            public void segment(int i, int n, float[] l, float[] r, int len, long start) {
                order.add(i);
                if (i == 1) sample[0] = l[1000];
            }
        }, Meter.NONE);

        // Segments still reach the sink in order, even though the GPU's segment was moved to the
        // CPU.
        assertEquals(List.of(0, 1, 2), order);
        // The failing model's exception message is kept as its share's error, and the CPU share
        // ran all three segments.
        assertEquals("坏了", shares[0].error);
        assertEquals(3, shares[1].count);
        // l[1000] of segment 1 is source frame GEN + 1000, halved by the model.
        assertEquals(wav.left(Mdx.GEN + 1000) * 0.5f, sample[0], 0.01f);
        wav.close();
    }

    @Test
    public void runHandsOnTheSinksCancel() throws Exception {
        TestKit.init();
        File src = TestKit.wav(new File(Kernel.workDir(), "c.wav"), 44100, 16, 1,
                TestKit.song(Mdx.GEN + 500, 44100, Integer.MAX_VALUE));
        WavFile wav = WavFile.open(src.getPath());
        MdxModel half = new MdxModel() {
            public void open(String dir, int device, String backend) {}
            public void run(float[] spec, float[] out) { System.arraycopy(spec, 0, out, 0, spec.length); }
            public void close() {}
        };
        try {
            Mdx.run(wav, half, new Mdx.SegmentSink() {
                public void segment(int i, int n, float[] l, float[] r, int len, long start) throws Exception {
                    throw new Job.CancelledException();
                }
            }, Meter.NONE);
            fail();
        } catch (Job.CancelledException e) {
            // A cancel in the sink reaches the caller as a cancel, not as an ExecutionException.
        } finally {
            wav.close();
        }
    }

    static MdxModel failing() {
        return new MdxModel() {
            public void open(String dir, int device, String backend) {}
            // The message "坏了" is what the share error check reads back.
            public void run(float[] spec, float[] out) throws IOException { throw new IOException("坏了"); }
            public void close() {}
        };
    }
}
