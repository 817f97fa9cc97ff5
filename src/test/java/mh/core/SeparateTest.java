/*
 * Runs Audio.separate end to end through ONNX Runtime with ncnn disabled, for the kara and
 * spleeter models. It checks outputs, log stages, live preview events, MP3 encoding, failure
 * records and cancellation. song() writes a mono 16-bit WAV that goes silent from a given frame,
 * and separate() starts the job as a screen would. Results come from the log's stages, from
 * last-run.json and history.json in the state directory, and from comparing the output files with
 * assertHalves.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio.separate through ONNX Runtime (KARA and Spleeter), as a screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class SeparateTest {
    static final int RATE = 44100;
    File dir;

    @Before
    public void setUp() throws Exception {
        TestKit.init();
        TestKit.plugins("ort", "mp3");
        TestKit.ncnn(false);
        dir = new File(Kernel.context().getFilesDir(), "t");
    }

    /** Two KARA segments, the second one silent. */
    File song(int frames, int silentFrom) throws Exception {
        return TestKit.wav(new File(dir, "song.wav"), RATE, 16, 1, TestKit.song(frames, RATE, silentFrom));
    }

    static Job separate(File src, String model, String vocal, String inst, String preview, String options,
                        TestKit.Events events) {
        // Returns the Job so a test can cancel it. The boolean and 128 are the same in every run
        // here.
        return Audio.separate(src.getPath(), model, true, vocal, inst, 128, preview, options, events.relay());
    }

    static JSONArray history() throws Exception {
        // history.json gains one entry per run, whether it succeeded, failed or was cancelled.
        return new JSONArray(new String(Files.readAll(new File(AiRuntime.stateDir(), "history.json")), "UTF-8"));
    }

    static JSONObject lastRun() throws Exception {
        // Holds the latest run's record, including its song option and, for a failure, the stack.
        return new JSONObject(new String(Files.readAll(new File(AiRuntime.stateDir(), "last-run.json")), "UTF-8"));
    }

    /**
     * Looks up a stage by name in log.stages and returns its detail, or null when no stage has
     * that name.
     */
    static String stage(JSONObject result, String name) {
        JSONArray stages = result.optJSONObject("log").optJSONArray("stages");
        for (int i = 0; i < stages.length(); i++)
            if (name.equals(stages.optJSONObject(i).optString("name"))) return stages.optJSONObject(i).optString("detail");
        return null;
    }

    /** The vocal is half the input and the backing the rest, over the whole length. */
    static void assertHalves(File src, String vocal, String inst) throws Exception {
        float[][] in = TestKit.read(src.getPath()), v = TestKit.read(vocal), b = TestKit.read(inst);
        assertEquals(in[0].length, v[0].length);
        assertEquals(in[0].length, b[0].length);
        for (int c = 0; c < 2; c++)
            for (int i = 0; i < in[c].length; i += 97) {
                assertEquals("vocal " + i, in[c][i] * 0.5f, v[c][i], 0.01f);
                // The backing must be the input minus the vocal, which is the other half of the
                // input.
                assertEquals("backing " + i, in[c][i] - v[c][i], b[c][i], 0.01f);
            }
    }

    @Test
    public void karaOnOnnxRuntime() throws Exception {
        TestKit.model("kara.onnx", AiRuntime.modelPath());
        // Silence begins at GEN - TRIM - 1, so the second segment is entirely silent and must be
        // reported as skipped.
        File src = song(Mdx.GEN + 60000, Mdx.GEN - Mdx.TRIM - 1);
        String options = "{\"mode\":\"cpu\",\"cpuEngine\":\"ort\",\"song\":\"t\"}";
        File preview = new File(dir, "preview");
        TestKit.Events events = new TestKit.Events();
        separate(src, "kara", new File(dir, "v.wav").getPath(), new File(dir, "i.wav").getPath(),
                preview.getPath(), options, events);
        JSONObject result = TestKit.done(events);

        assertEquals("ort-cpu", result.getString("backend"));
        assertTrue(stage(result, "分段推理").contains("1 段静音跳过"));
        assertTrue(stage(result, "启动引擎").contains("首次生成"));
        assertHalves(src, result.getString("vocal"), result.getString("inst"));
        JSONObject live = null;
        // Live preview events arrive as JSON progress strings. The last one must be complete, sit
        // in the preview directory, and have an instrumental with as many bytes after its 44-byte
        // header as the source.
        for (String p : events.progress) if (p != null && p.startsWith("{")) live = new JSONObject(p);
        assertNotNull(live);
        assertTrue(live.getBoolean("complete"));
        assertEquals(preview.getAbsolutePath(), new File(live.getString("vocal")).getParent());
        assertEquals(src.length() - 44, new File(live.getString("inst")).length() - 44);
        assertEquals("t", lastRun().getString("song"));
        assertEquals(1, history().length());

        // A second run with no preview must report in its start stage that it reused what the
        // first run prepared, and must add a second history entry.
        TestKit.Events again = new TestKit.Events();
        separate(src, "kara", new File(dir, "v.wav").getPath(), new File(dir, "i.wav").getPath(),
                null, options, again);
        assertTrue(stage(TestKit.done(again), "启动引擎").contains("沿用"));
        assertEquals(2, history().length());
    }

    @Test
    public void spleeterWithTwoModels() throws Exception {
        TestKit.model("spleeter.onnx", AiRuntime.fastModelPath("vocals"));
        TestKit.model("spleeter.onnx", AiRuntime.fastModelPath("accompaniment"));
        // 2*STEP+5000 frames needs three spleeter steps, and the inference stage must report three
        // segments.
        File src = song(Spleeter.STEP * 2 + 5000, Integer.MAX_VALUE);
        TestKit.Events events = new TestKit.Events();
        separate(src, "spleeter", new File(dir, "v.wav").getPath(), new File(dir, "i.wav").getPath(),
                null, "{\"mode\":\"cpu\"}", events);
        JSONObject result = TestKit.done(events);

        assertTrue(result.getString("engine").startsWith("Spleeter"));
        assertTrue(stage(result, "分段推理").contains("共 3 段"));
        assertHalves(src, result.getString("vocal"), result.getString("inst"));
    }

    @Test
    public void mp3OutputsGoThroughThePlugin() throws Exception {
        TestKit.model("kara.onnx", AiRuntime.modelPath());
        File src = song(Mdx.GEN + 60000, Integer.MAX_VALUE);
        TestKit.Events events = new TestKit.Events();
        separate(src, "kara", new File(dir, "v.mp3").getPath(), new File(dir, "i.mp3").getPath(),
                null, "{\"mode\":\"cpu\",\"cpuEngine\":\"ort\"}", events);
        JSONObject result = TestKit.done(events);

        assertTrue(stage(result, "编码收尾").contains("MP3"));
        for (String key : new String[] {"vocal", "inst"}) {
            byte[] head = TestKit.head(new File(result.getString(key)), 2);
            // Each output must begin with an MPEG frame sync, 0xFF followed by a byte with its top
            // three bits set, and must be larger than 10000 bytes.
            assertEquals(0xFF, head[0] & 0xFF);
            assertEquals(0xE0, head[1] & 0xE0);
            assertTrue(new File(result.getString(key)).length() > 10_000);
        }
    }

    @Test
    public void unknownModelAndMissingModelFail() throws Exception {
        File src = song(50000, Integer.MAX_VALUE);
        TestKit.Events unknown = new TestKit.Events();
        separate(src, "demucs", new File(dir, "v.wav").getPath(), new File(dir, "i.wav").getPath(),
                null, "{}", unknown);
        assertEquals("未知模型", TestKit.error(unknown));

        TestKit.Events missing = new TestKit.Events();
        // kara with no model file fails. Its record in last-run.json carries failed, the song
        // option and a stack. It becomes the second history entry after the unknown-model run, and
        // no v.wav is left behind.
        separate(src, "kara", new File(dir, "v.wav").getPath(), new File(dir, "i.wav").getPath(),
                null, "{\"mode\":\"cpu\",\"cpuEngine\":\"ort\",\"song\":\"m\"}", missing);
        assertEquals("模型文件不存在", TestKit.error(missing));
        JSONObject record = lastRun();
        assertTrue(record.getBoolean("failed"));
        assertEquals("m", record.getString("song"));
        assertTrue(record.getString("stack").contains("MdxModelImpl"));
        JSONArray history = history();
        assertEquals(2, history.length());
        assertEquals("模型文件不存在", history.getJSONObject(1).getString("error"));
        assertFalse(new File(dir, "v.wav").exists());
    }

    @Test
    public void cancelDuringTheRun() throws Exception {
        TestKit.model("kara.onnx", AiRuntime.modelPath());
        // Three GEN lengths keep the job running long enough to be cancelled after its first
        // progress event.
        File src = song(Mdx.GEN * 3, Integer.MAX_VALUE);
        TestKit.Events events = new TestKit.Events();
        Job job = separate(src, "kara", new File(dir, "v.wav").getPath(), new File(dir, "i.wav").getPath(),
                null, "{\"mode\":\"cpu\",\"cpuEngine\":\"ort\"}", events);
        TestKit.idleUntil(() -> !events.progress.isEmpty() || events.ended());
        job.cancel();
        // Cancelling shows up as an error event. History marks the run as cancelled, last-run.json
        // is not written, and no .f32 work files or outputs starting with v.wav or i.wav remain.
        assertEquals("已取消", TestKit.error(events));

        JSONObject entry = history().getJSONObject(0);
        assertTrue(entry.getBoolean("cancelled"));
        assertFalse(new File(AiRuntime.stateDir(), "last-run.json").exists());
        String[] left = new File(Kernel.workDir()).list();
        for (String name : left) assertFalse(name, name.endsWith(".f32"));
        String[] out = dir.list();
        for (String name : out) assertFalse(name, name.startsWith("v.wav") || name.startsWith("i.wav"));
    }
}
