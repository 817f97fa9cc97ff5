/*
 * Checks model file handling. ModelArchive.install must reject an archive whose SHA256 does not
 * match, delete it, and install no vocals model. ModelArchive.installPair must replace the two
 * fast-model files together, and must keep the previous pair when a second install cannot
 * complete. ModelPatch.identity and cpuCache must both change when the model file's contents
 * change. Each test starts from TestKit.init(), writes its inputs with Files.writeAll into the
 * paths AiRuntime reports, and then calls the code under test.
 */
package mh.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ModelArchive (install, installPair) and ModelPatch (identity, cpuCache). */
@RunWith(RobolectricTestRunner.class)
public class ModelFilesTest {
    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state that TestKit.init
        // establishes.
        TestKit.init();
    }

    /**
     * Encodes as UTF-8 so that written contents and expected arrays compare byte for byte.
     */
    static byte[] bytes(String text) throws IOException {
        return text.getBytes("UTF-8");
    }

    @Test
    public void anArchiveThatIsNotTheExpectedOneIsDeleted() throws Exception {
        File archive = new File(ModelArchive.path());
        // Any content whose SHA256 differs from the expected archive's will do. The install must
        // report the mismatch through the error event and remove the archive.
        Files.writeAll(archive, bytes("BZh9 not the model archive"));
        TestKit.Events events = new TestKit.Events();
        ModelArchive.install(archive.getPath(), events.relay());
        assertEquals("模型压缩包 SHA256 不符，已删除，请换线路重试", TestKit.error(events));
        assertFalse(archive.exists());
        assertFalse(new File(AiRuntime.fastModelPath("vocals")).exists());
    }

    @Test
    public void installPairSwapsBothAndRollsBack() throws Exception {
        File vocals = new File(AiRuntime.fastModelPath("vocals"));
        File accompaniment = new File(AiRuntime.fastModelPath("accompaniment"));
        Files.writeAll(vocals, bytes("old v"));
        Files.writeAll(accompaniment, bytes("old a"));
        File dir = new File(vocals.getParentFile(), "install-1");
        Files.writeAll(new File(dir, "vocals.onnx"), bytes("new v"));
        Files.writeAll(new File(dir, "accompaniment.onnx"), bytes("new a"));
        ModelArchive.installPair(dir);
        assertArrayEquals(bytes("new v"), Files.readAll(vocals));
        assertArrayEquals(bytes("new a"), Files.readAll(accompaniment));
        // A successful install moves both staged files out, which leaves the staging directory
        // empty.
        assertEquals(0, dir.list().length);

        // Only vocals.onnx is staged this time, so the pair is incomplete. installPair must throw,
        // and both installed files must keep what the first install put there.
        Files.writeAll(new File(dir, "vocals.onnx"), bytes("newer v"));
        try {
            ModelArchive.installPair(dir);
            fail();
        } catch (IOException e) {
            assertEquals("无法安装模型", e.getMessage());
        }
        assertArrayEquals(bytes("new v"), Files.readAll(vocals));
        assertArrayEquals(bytes("new a"), Files.readAll(accompaniment));
    }

    @Test
    public void graphCacheFollowsTheModel() throws Exception {
        File model = new File(AiRuntime.modelPath());
        Files.writeAll(model, bytes("model one"));
        String first = ModelPatch.identity(model.getPath());
        // The identity begins with the patch VERSION, a fixed 1.20.0 field and the ncnn ABI, each
        // followed by '|'. The part after that depends on the file itself.
        assertTrue(first.startsWith(ModelPatch.VERSION + "|1.20.0|" + Ncnn.abi() + "|"));
        File cache = ModelPatch.cpuCache(model.getPath());
        assertEquals(new File(model.getParentFile(), "optimized"), cache.getParentFile());
        assertTrue(cache.getName().endsWith(".cpu.onnx"));

        // Different and longer content must give both a new identity and a new cache file name.
        // That way the optimized graph built for the old model is not picked up for the new one.
        Files.writeAll(model, bytes("model two, longer"));
        assertNotEquals(first, ModelPatch.identity(model.getPath()));
        assertNotEquals(cache, ModelPatch.cpuCache(model.getPath()));
    }
}
