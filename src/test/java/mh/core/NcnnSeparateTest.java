/*
 * Runs Audio.separate with the kara model while TestKit.ncnn makes the ncnn component load or
 * fail, and checks which backend each mode option ends up on. setUp loads the ort plugin, enables
 * ncnn, writes the converted files that NcnnKara.ready() accepts, and writes a mono 16-bit song.
 * Every test goes through separate(), which waits for the done event and checks that the vocal has
 * the input's frame count. The tests then read the backend, engine and log fields of the result,
 * and the GPU state that Engine saves.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio.separate(…, "kara", …) on the ncnn stand-in: CPU, GPU, CPU+GPU, first GPU probe, missing component. */
@RunWith(RobolectricTestRunner.class)
public class NcnnSeparateTest {
    File dir;
    File src;

    @Before
    public void setUp() throws Exception {
        TestKit.init();
        TestKit.plugins("ort");
        TestKit.ncnn(true);
        dir = new File(Kernel.context().getFilesDir(), "t");
        converted();
        // With Integer.MAX_VALUE as the silence start, the whole song stays audible. At
        // Mdx.GEN*2+1000 frames it is longer than two GEN lengths, and the hybrid test expects
        // three segments in all.
        src = TestKit.wav(new File(dir, "song.wav"), 44100, 16, 1, TestKit.song(Mdx.GEN * 2 + 1000, 44100, Integer.MAX_VALUE));
    }

    /** The converted state that NcnnKara.ready() reads, beside the KARA model. */
    static void converted() throws Exception {
        TestKit.model("kara.onnx", AiRuntime.modelPath());
        File model = new File(AiRuntime.modelPath());
        // Writes minimal param and bin files. The assertion below proves that ready() accepts
        // them.
        Files.writeAll(NcnnKara.param(), "7767517\n".getBytes("UTF-8"));
        Files.writeAll(NcnnKara.bin(), new byte[64]);
        // The marker joins VERSION, the model's length and its modification time with '|'. This
        // ties the converted state to this exact model file.
        Files.writeAll(new File(NcnnKara.dir(), "kara.ok"),
                (NcnnKara.VERSION + "|" + model.length() + "|" + model.lastModified()).getBytes("UTF-8"));
        // Fails setup early when this marker no longer satisfies ready(), rather than letting a
        // later backend assertion fail in a confusing way.
        assertTrue(NcnnKara.ready());
    }

    /**
     * Writes the vocal and instrumental to v.wav and i.wav and passes 128 and a null preview. It
     * waits for the done result, then checks that the vocal has as many frames as the input.
     */
    JSONObject separate(String options) throws Exception {
        TestKit.Events events = new TestKit.Events();
        Audio.separate(src.getPath(), "kara", true, new File(dir, "v.wav").getPath(),
                new File(dir, "i.wav").getPath(), 128, null, options, events.relay());
        JSONObject result = TestKit.done(events);
        assertEquals(TestKit.read(src.getPath())[0].length, TestKit.read(result.getString("vocal"))[0].length);
        return result;
    }

    /**
     * Returns the log's notes array as JSON text, so it can be used for substring checks and
     * assertion messages.
     */
    static String notes(JSONObject result) throws Exception {
        return result.getJSONObject("log").getJSONArray("notes").toString();
    }

    @Test
    public void ncnnCpu() throws Exception {
        JSONObject result = separate("{\"mode\":\"cpu\",\"cpuEngine\":\"ncnn\"}");
        assertEquals("ncnn-cpu", result.getString("backend"));
        assertTrue(result.getString("engine").startsWith("CPU · "));
        float[][] in = TestKit.read(src.getPath()), vocal = TestKit.read(result.getString("vocal"));
        // The vocal sample at frame 30000 must be half the input sample, within 0.01.
        assertEquals(in[0][30000] * 0.5f, vocal[0][30000], 0.01f);
    }

    @Test
    public void savedGpuVerdictRunsOnTheGpu() throws Exception {
        // A saved verdict of ok lets gpu mode run on the GPU. The engine label then carries the
        // saved device name.
        Engine.saveGpu(Js.obj("verdict", "ok", "name", "Stand-in GPU"));
        JSONObject result = separate("{\"mode\":\"gpu\"}");
        assertEquals("ncnn-gpu", result.getString("backend"));
        assertEquals("GPU · Stand-in GPU", result.getString("engine"));
        // A finished GPU run must leave a positive speed measurement behind.
        assertTrue(Engine.gpuSpeedMs() > 0);
    }

    @Test
    public void hybridRunsTwoLanes() throws Exception {
        // Reports 4 GiB available out of 8 GiB total through the ActivityManager shadow. The
        // hybrid run is checked with this memory report in place.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 4L << 30;
        memory.totalMem = 8L << 30;
        shadowOf((ActivityManager) Kernel.context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Engine.saveGpu(Js.obj("verdict", "ok", "name", "Stand-in GPU"));

        JSONObject result = separate("{\"mode\":\"hybrid\"}");
        assertEquals("ncnn-gpu+ort-cpu", result.getString("backend"));
        JSONArray shares = result.getJSONObject("log").getJSONObject("info").getJSONArray("shares");
        assertEquals(2, shares.length());
        // The segment counts of the two lanes must add up to the song's three segments, so each
        // segment runs on exactly one lane.
        assertEquals(3, shares.getJSONObject(0).getInt("segments") + shares.getJSONObject(1).getInt("segments"));
        assertTrue(SeparateTest.stage(result, "协同分工").contains("GPU 算了"));
    }

    @Test
    public void firstProbeSavesAVerdict() throws Exception {
        // No verdict is saved yet, so auto mode probes the GPU first. Either ok or slow is
        // accepted, the probed device name is stored, and the probe marker file must be gone
        // afterwards.
        separate("{\"mode\":\"auto\"}");
        JSONObject state = Engine.gpuState();
        String verdict = state.getString("verdict");
        assertTrue(verdict, verdict.equals("ok") || verdict.equals("slow"));
        assertEquals("Stand-in GPU", state.getString("name"));
        assertFalse(new File(Kernel.context().getFilesDir(), "engine/gpu.probe").exists());
    }

    @Test
    public void missingComponentFallsBackToOnnxRuntime() throws Exception {
        // Turning ncnn off after setUp means the component cannot load. Auto mode must add a note
        // saying so and fall back to ONNX Runtime on the CPU.
        TestKit.ncnn(false);
        JSONObject result = separate("{\"mode\":\"auto\"}");
        assertTrue(notes(result), notes(result).contains("ncnn 组件无法加载"));
        assertEquals("ort-cpu", result.getString("backend"));
    }
}
