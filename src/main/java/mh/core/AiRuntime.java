/*
 * Finds the AI separation files under the app's files directory, keeps a JSON history of finished
 * runs, and opens ONNX models through the ort plugin. openModel and openFast both go through open,
 * which loads the plugin's MdxModelImpl from the ABI-specific library folder. openModel also
 * records in a volatile flag whether the optimized CPU graph cache was already there, and
 * graphStatus turns that flag into a log line.
 */
package mh.core;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** AI 分离的运行环境：模型位置、运行记录，以及经 ONNX Runtime 插件打开模型。 */
final class AiRuntime {

    /** 最近一次 openModel 是否沿用了已优化的 CPU 计算图。 */
    private static volatile boolean graphReused;

    private AiRuntime() {
    }

    private static File filesDir() {
        return Kernel.context().getFilesDir();
    }

    /** 运行状态目录：last-run.json 与 history.json 放在这里。 */
    static File stateDir() {
        return new File(filesDir(), "ai");
    }

    /** 把一次结束的运行（完成、失败或取消）追加到 history.json，最新的在最后；写不进去就算了。 */
    static synchronized void saveHistory(JSONObject run) {
        // Reads the whole array, appends, then rewrites the file. The method is synchronized so
        // two runs ending at the same moment don't drop each other's entry. If the file can't be
        // read or parsed, this run is lost and the file is left as it was.
        try {
            File file = new File(stateDir(), "history.json");
            JSONArray history = file.isFile()
                    ? Js.parseArray(new String(Files.readAll(file), "UTF-8")) : new JSONArray();
            history.put(run);
            Files.writeAll(file, history.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }

    /** KARA 的 ONNX 模型。 */
    static String modelPath() {
        return new File(filesDir(), "models/kara/kara.onnx").getPath();
    }

    static boolean modelReady() {
        File model = new File(modelPath());
        // A zero-length file, for example one created but never filled, does not count as ready.
        return model.isFile() && model.length() > 0;
    }

    /** Spleeter 的两个模型（vocals / accompaniment）。 */
    static String fastModelPath(String name) {
        return new File(filesDir(), "models/spleeter/" + name + ".onnx").getPath();
    }

    /** ONNX Runtime 插件已就位。 */
    static boolean runtimeReady() {
        return new File(Kernel.luaDir(), "libs/ort.dex").isFile();
    }

    static String abi() {
        return Ncnn.abi();
    }

    /** 用 ONNX Runtime 打开 KARA 模型。 */
    static MdxModel openModel(int threads, String backend) throws Exception {
        boolean cached;
        try {
            // The cache is checked before opening, so the flag says whether it existed beforehand.
            // A failed check counts as not cached.
            cached = ModelPatch.cpuCache(modelPath()).isFile();
        } catch (Exception e) {
            cached = false;
        }
        MdxModel model = open(modelPath(), threads, backend);
        // This is set only after open succeeds, so a failed open leaves the previous value.
        graphReused = cached;
        return model;
    }

    /** 用 ONNX Runtime 的 CPU 后端打开 Spleeter 模型。 */
    static MdxModel openFast(String name, int threads) throws Exception {
        return open(fastModelPath(name), threads, "cpu");
    }

    private static MdxModel open(String path, int threads, String backend) throws Exception {
        MdxModel model = Plugins.create("ort", "mh.plugin.MdxModelImpl", MdxModel.class,
                new File(Kernel.luaDir(), "libs/" + abi()).getPath());
        try {
            model.open(path, threads, backend);
        } catch (Exception | Error e) {
            // Closes the half-opened model before rethrowing, including on an Error, so the caller
            // never gets or leaks it.
            model.close();
            throw e;
        }
        return model;
    }

    /** 给运行日志的一句话：这次是沿用还是新生成了优化的 CPU 计算图。 */
    static String graphStatus() {
        return graphReused ? "沿用已优化的计算图" : "首次生成优化的计算图";
    }
}
