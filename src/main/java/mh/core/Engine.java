/*
 * Chooses, opens and runs the separation engine: ncnn on the GPU, ncnn on the CPU, or ONNX Runtime
 * on the CPU. On first use, tryGpu times the GPU in single and half precision against the CPU on a
 * probe cut from the song. It stores a verdict in gpu.json under gpuKey so later runs skip the
 * test, and marker files reveal a process that died mid-probe or mid-run. openPinned opens one or
 * two Runners, each on its own single-thread Lane and wrapped in Pinned so every run and close
 * happens on that lane's thread. A Runner that fails on a segment steps down from GPU to CPU to
 * ONNX Runtime and recomputes the segment.
 */
package mh.core;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Engine {
  /**
   * Largest relative RMS error of GPU output against CPU output that tryGpu accepts; anything
   * above it, or a non-finite error, saves the verdict "bad".
   */
  static final double GPU_MAX_ERROR = 0.018;
  // 半精度的误差门槛比单精度的一致性门槛更严格。
  static final double GPU_MATH_MAX_ERROR = 0.010;

  // 第一次检测时半精度更快且误差够小，才会记为 true。
  static boolean gpuMath() { JSONObject g = gpuState(); return g != null && g.optBoolean("fp16Math", false); }
  /**
   * The GPU counts as slow when gpuMs × 1.10 exceeds cpuMs; e.g. GPU 100 ms and CPU 105 ms gives
   * 110 > 105, so slow.
   */
  static final double GPU_MIN_GAIN = 1.10;
  static final int HYBRID_CPU = 2;
  static final int HYBRID_MAX_CPU = 3;
  /**
   * Values copied from each 256-value block in probeInput, and the frame count passed to every
   * probe run, so a probe buffer holds 64 × 8192 floats.
   */
  static final int PROBE_FRAMES = 64;

  /**
   * Each lane has one daemon thread; the CPU and GPU runners are opened, run and closed on their
   * own lane, never on the caller's thread.
   */
  static final Lane CPU_LANE = new Lane("mh-engine-cpu");
  static final Lane GPU_LANE = new Lane("mh-engine-gpu");

  private Engine() {}

  /**
   * ORT counts as ready only when both runtime and model are present. With "ncnn" ORT is chosen
   * only when ncnn fails to load and ORT is ready; for "ort" and "auto" it is chosen whenever
   * ready, or when ncnn cannot load. Because of short-circuiting, Ncnn.load() runs only when its
   * result is needed.
   */
  static boolean useOrt(Options options) {
    boolean hasOrt = AiRuntime.runtimeReady() && AiRuntime.modelReady();
    if ("ncnn".equals(options.cpu)) return !Ncnn.load() && hasOrt;
    if ("ort".equals(options.cpu)) return hasOrt || !Ncnn.load();
    return hasOrt || !Ncnn.load();
  }

  /**
   * Nonzero only for a Runner, bare or inside Pinned, that runs ncnn on the CPU with a big/little
   * split; any other model gives 0.
   */
  static long dspMaskOf(MdxModel model) {
    if (model instanceof Runner) return ((Runner) model).dspMask();
    if (model instanceof Pinned) return ((Pinned) model).runner.dspMask();
    return 0;
  }

  /**
   * Unwraps Pinned to reach the Runner; any other model type gets the caller's fallback.
   */
  static String labelOf(MdxModel model, String fallback) {
    if (model instanceof Runner) return ((Runner) model).label();
    if (model instanceof Pinned) return ((Pinned) model).runner.label();
    return fallback;
  }

  /**
   * Models that are neither Runner nor Pinned are reported as "ort-cpu".
   */
  static String backendOf(MdxModel model) {
    if (model instanceof Runner) return ((Runner) model).backend();
    if (model instanceof Pinned) return ((Pinned) model).runner.backend();
    return "ort-cpu";
  }

  // 预热好的 GPU 模型，下次分离时直接取用。
  private static NcnnModel warmGpu;
  /**
   * Thread count the warm model was opened with; takeWarmGpu reuses the model only for the same
   * count.
   */
  private static int warmThreads;

  /**
   * Hands the warm model to the caller and empties the slot, so it has exactly one owner. A held
   * model with a different thread count is closed and null is returned, so the caller opens a
   * fresh one.
   */
  static NcnnModel takeWarmGpu(int threads) {
    NcnnModel held = warmGpu;
    if (held != null && warmThreads == threads) {
      warmGpu = null;
      return held;
    }
    if (held != null) { held.close(); warmGpu = null; }
    return null;
  }

  /**
   * Takes ownership of the model. A different model already held is closed first; passing the same
   * model again only updates the thread count.
   */
  static void keepWarmGpu(NcnnModel model, int threads) {
    NcnnModel held = warmGpu;
    if (held != null && held != model) held.close();
    warmGpu = model;
    warmThreads = threads;
  }

  /**
   * Opens a GPU model in the background so the next separation can skip shader compilation. The
   * work is queued on GPU_LANE, so it is serialized with openPinned's GPU opening. Hybrid warms
   * with 1 thread, the same gpuThreads openPinned passes in hybrid, so takeWarmGpu can match it.
   * Mode "cpu" frees the warm model instead, and every failure is swallowed.
   */
  static void warmup(final Options options) {
    if ("cpu".equals(options.mode)) { release(); return; }
    final int threads = "hybrid".equals(options.mode)
        ? 1
        : cpuPlan(options.threads).threads;
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          GPU_LANE.call(new Callable<Void>() {
            @Override public Void call() throws Exception {
              JSONObject state = gpuState();
              // Only a saved "ok" verdict warms; with no verdict yet, the first separation runs
              // the probe instead.
              if (state == null || !"ok".equals(state.optString("verdict"))) return null;
              if (warmGpu != null) { return null; }
              if (!Ncnn.load() || !NcnnKara.ready()) return null;
              int dev = Ncnn.nGpuInit();
              if (dev <= 0) return null;
              // The running marker brackets the open, so a crash while compiling shaders is
              // visible to takeCrash next launch.
              markRunning("GPU 预热", "");
              try {
                keepWarmGpu(NcnnModel.open(0, threads, false, gpuMath()), threads);
              } finally { clearRunning(); }
              return null;
            }
          });
        } catch (Throwable ignored) {}
      }
    }, "mh-gpu-warmup").start();
  }

  /**
   * Blocks until the GPU lane has closed the warm model; failures are ignored.
   */
  static void release() {
    try {
      GPU_LANE.call(new Callable<Void>() {
        @Override public Void call() {
          if (warmGpu != null) { warmGpu.close(); warmGpu = null; }
          return null;
        }
      });
    } catch (Exception ignored) {}
  }

  private static File runningMark() { return new File(stateDir(), "running.json"); }

  // 记录正在进行的操作；残留的记录说明上次运行途中应用退出了。
  static void markRunning(String what, String song) {
    try {
      stateDir().mkdirs();
      Files.writeAll(runningMark(), Js.obj("what", what, "song", song,
          "time", System.currentTimeMillis(), "version", "2.0.0").toString().getBytes("UTF-8"));
    } catch (Exception ignored) {}
  }

  static void clearRunning() { runningMark().delete(); }

  // 取出上次残留的运行记录：读到就删。
  static String takeCrash() {
    File mark = runningMark();
    if (!mark.isFile()) return "";
    try { return new String(Files.readAll(mark), "UTF-8"); }
    catch (Exception ignored) { return ""; }
    finally { mark.delete(); }
  }

  static CpuPlan cpuPlan() { return cpuPlan(Kernel.maxFreqs()); }
  static CpuPlan cpuPlan(int requested) { return cpuPlan(Kernel.maxFreqs(), requested); }

  /**
   * A manual count is clamped to 1..cores. Without frequency data, or with more than 64 cores
   * (masks are one long), no binding is used. Otherwise the fastest cores are picked; e.g. freqs
   * {1800×4, 2400×3, 3000} with 3 requested picks cores 7, 6, 5, giving mask 0xE0 and rest 0x1F.
   */
  static CpuPlan cpuPlan(long[] maxFreqs, int requested) {
    CpuPlan auto = cpuPlan(maxFreqs);
    if (requested <= 0) return auto;
    int cores = maxFreqs == null || maxFreqs.length == 0 ? Kernel.cores() : maxFreqs.length;
    requested = Math.max(1, Math.min(requested, Math.max(1, cores)));
    if (maxFreqs == null || maxFreqs.length == 0 || maxFreqs.length > 64)
      return new CpuPlan(requested, 0L, 0L, requested + " 线程（手动）");

    Integer[] order = new Integer[maxFreqs.length];
    for (int i = 0; i < order.length; i++) order[i] = i;
    // Sorts core indices by max frequency, fastest first.
    Arrays.sort(order, new Comparator<Integer>() {
      @Override public int compare(Integer a, Integer b) {
        if (maxFreqs[b] != maxFreqs[a]) return Long.compare(maxFreqs[b], maxFreqs[a]);
        return Integer.compare(b, a); // 同频时编号大的在前
      }
    });
    // A pick counts as big only if it is faster than the slowest core on the device.
    long slowest = Long.MAX_VALUE;
    for (long freq : maxFreqs) slowest = Math.min(slowest, freq);
    long mask = 0L;
    boolean big = true;
    for (int i = 0; i < requested; i++) {
      mask |= 1L << order[i];
      big &= maxFreqs[order[i]] > slowest;
    }
    // Binding is used only when every picked core is big and some cores remain; requesting all
    // cores gives no mask.
    if (big && requested != cores) {
      long rest = 0L;
      for (int i = 0; i < cores; i++) if (((mask >> i) & 1L) == 0L) rest |= 1L << i;
      return new CpuPlan(requested, mask, rest, requested + " 线程（手动，大核）");
    }
    return new CpuPlan(requested, 0L, 0L, requested + " 线程（手动）");
  }

  /**
   * Automatic plan. Without frequency data or with more than 64 cores, it uses min(cores, 4) but
   * at least 1 thread; uniform frequencies use up to 8. Otherwise every core faster than the
   * minimum counts as big.
   */
  static CpuPlan cpuPlan(long[] maxFreqs) {
    int cores = maxFreqs == null ? Kernel.cores() : maxFreqs.length;
    if (maxFreqs == null || cores == 0 || cores > 64) {
      int threads = Math.max(1, Math.min(cores, 4));
      return new CpuPlan(threads, 0L, 0L, threads + " 线程");
    }
    long min = Long.MAX_VALUE;
    long max = 0L;
    for (long freq : maxFreqs) {
      min = Math.min(min, freq);
      max = Math.max(max, freq);
    }
    if (max == min) {
      int threads = Math.min(cores, 8);
      return new CpuPlan(threads, 0L, 0L, threads + " 线程");
    }

    // e.g. four cores at 1800 and four at 2400: 4 × 2400 × 2 = 19200 ≥ 8 × 1800 = 14400, so 4
    // big-core threads, with the little cores as dspMask.
    int bigCount = 0;
    long bigMin = Long.MAX_VALUE;
    long bigMask = 0L;
    long littleMask = 0L;
    for (int i = 0; i < cores; i++) {
      if (maxFreqs[i] > min) {
        bigCount++;
        bigMin = Math.min(bigMin, maxFreqs[i]);
        bigMask |= 1L << i;
      } else {
        littleMask |= 1L << i;
      }
    }

    // 大核数 × 最低大核频率的两倍不低于全部核心数 × 最低频率时，只用大核。
    if ((double) bigCount * bigMin * 2.0 >= (double) cores * min)
      return new CpuPlan(bigCount, bigMask, littleMask, bigCount + " 线程（大核）");
    // Otherwise all cores, leaving one free from 6 cores upward and capped at 8; e.g. 6 cores
    // gives 5 threads, 4 cores gives 4.
    int all = Math.min(8, cores >= 6 ? cores - 1 : cores);
    return new CpuPlan(all, 0L, 0L, all + " 线程（全部核心）");
  }

  /**
   * The system property forces low memory. Otherwise it is low when under 1536 MiB is available or
   * under 3584 MiB is installed; any failure reading memory answers false.
   */
  static boolean lowMemory() {
    if (Boolean.getBoolean("mh.lowMemory")) return true;
    try {
      android.app.ActivityManager am = (android.app.ActivityManager)
          Kernel.context().getSystemService(android.content.Context.ACTIVITY_SERVICE);
      if (am == null) return false;
      android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
      am.getMemoryInfo(info);
      return info.availMem < 1536L * 1024 * 1024 || info.totalMem < 3584L * 1024 * 1024;
    } catch (Throwable t) {
      return false;
    }
  }

  private static File stateDir() { return new File(Kernel.context().getFilesDir(), "engine"); }
  private static File gpuFile() { return new File(stateDir(), "gpu.json"); }
  private static File probeMark() { return new File(stateDir(), "gpu.probe"); }

  /**
   * The fingerprint is read by reflection, so this also runs where android.os.Build is absent and
   * keeps the "desktop" default.
   */
  static String gpuKey() {
    String fp = "desktop";
    try {
      Object value = android.os.Build.class.getField("FINGERPRINT").get(null);
      fp = String.valueOf(value);
    } catch (Throwable ignored) {}
    // 版本、模型和设备指纹任何一项变化，旧结论都会失效。
    return "2.0.0|kara-ncnn-v1|probe2|" + fp;
  }

  // verdict: ok | slow | none | bad | crashed。只信同设备、同版本的结论。
  static JSONObject gpuState() {
    try {
      JSONObject cached = new JSONObject(new String(Files.readAll(gpuFile()), "UTF-8"));
      if (gpuKey().equals(cached.optString("key"))) return cached;
    } catch (Exception ignored) {}
    // 探测标记还在、却没有匹配的 gpu.json：上次检测时进程退出了。
    try {
      // The marker is compared with the current key, so a marker left by a different key is not
      // reported as a crash.
      if (gpuKey().equals(new String(Files.readAll(probeMark()), "UTF-8")))
        return Js.obj("key", gpuKey(), "verdict", "crashed", "reason", "上次检测 GPU 时应用意外退出");
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Adds key and time to the caller's object before writing; write failures are ignored.
   */
  static void saveGpu(JSONObject state) {
    try {
      Js.put(state, "key", gpuKey());
      Js.put(state, "time", System.currentTimeMillis());
      Files.writeAll(gpuFile(), state.toString().getBytes("UTF-8"));
    } catch (Exception ignored) {}
  }

  private static File speedFile() { return new File(stateDir(), "gpu-speed.json"); }

  // 本机 GPU 每段的实测耗时，只信同设备同版本的结果。
  static double gpuSpeedMs() {
    try {
      JSONObject cached = new JSONObject(new String(Files.readAll(speedFile()), "UTF-8"));
      if (gpuKey().equals(cached.optString("key"))) return cached.optDouble("ms", 0);
    } catch (Exception ignored) {}
    return 0;
  }

  /**
   * Blends the new timing half and half with the stored one; e.g. stored 800 ms and new 600 ms
   * saves 700 ms. With nothing stored, the new value is saved as is.
   */
  static void saveGpuSpeed(double msPerSegment) {
    try {
      double old = gpuSpeedMs();
      double value = old > 0 ? msPerSegment * 0.5 + old * 0.5 : msPerSegment;
      Files.writeAll(speedFile(),
          Js.obj("key", gpuKey(), "ms", value,
              "time", System.currentTimeMillis()).toString().getBytes("UTF-8"));
    } catch (Exception ignored) {}
  }

  // 清掉保存的结论，下次分离时重新检测。
  static void clearGpu() {
    speedFile().delete();
    gpuFile().delete();
    // The probe marker is removed too, so a stale marker cannot turn into a "crashed" verdict.
    probeMark().delete();
  }

  static String gpuSummary() {
    JSONObject state = gpuState();
    if (state == null) return "还没检测，第一次分离时自动检测";
    String name = state.optString("name");
    String verdict = state.optString("verdict");
    if ("ok".equals(verdict)) {
      // Gain is cpuMs / gpuMs with gpuMs floored at 1; e.g. CPU 900 ms and GPU 300 ms reads "3.0".
      double gain = state.optDouble("cpuMs", 1) / Math.max(1, state.optDouble("gpuMs", 1));
      return (name.isEmpty() ? "GPU" : name) + String.format(Locale.ROOT, "：可用，约为 CPU 的 %.1f 倍速度", gain);
    }
    if ("slow".equals(verdict))
      return (name.isEmpty() ? "GPU" : name) + "：比 CPU 慢，使用 CPU";
    if ("none".equals(verdict))
      return name.isEmpty() ? "本机没有可用的 GPU 计算接口，使用 CPU"
          : name + "：软件模拟的 GPU，使用 CPU";
    // "bad" and "crashed" fall through to here and show the saved reason.
    return (name.isEmpty() ? "GPU" : name) + "：" + state.optString("reason", "不可用") + "，使用 CPU";
  }

  /**
   * Shortcut with default options and ncnn as CPU engine: not GPU-only, and gpuThreads 0 means the
   * plan's thread count.
   */
  static Runner openKara(boolean tryGpu, WavFile probeSource, RunLog log, Meter meter) throws Exception {
    Options auto = Options.from(null, tryGpu);
    auto.cpu = "ncnn";
    return openKara(auto, tryGpu, false, 0, probeSource, log, meter);
  }

  /**
   * Returns null only when gpuOnly and no GPU engine opened; otherwise current is set to GPU, ncnn
   * CPU or ORT. Failures with no engine left are thrown.
   */
  static Runner openKara(Options options, boolean tryGpu, boolean gpuOnly, int gpuThreads,
      WavFile probeSource, RunLog log, Meter meter) throws Exception {
    CpuPlan plan = cpuPlan(options.threads);
    Runner runner = new Runner(plan, log, meter);
    runner.gpuOnly = gpuOnly;
    // Only the hybrid GPU runner accepts a slow GPU, so it can still share the work.
    runner.acceptSlow = gpuOnly && "hybrid".equals(options.mode);
    runner.gpuThreads = gpuThreads <= 0 ? plan.threads : gpuThreads;
    runner.preferOrt = useOrt(options);
    log.info("cores", Kernel.cores());
    // A CPU-only open that prefers ORT skips ncnn, including weight preparation.
    if (!tryGpu && runner.preferOrt) {
      runner.openOrt();
      return runner;
    }
    if (!Ncnn.load()) {
      if (gpuOnly) {
        log.note("ncnn 组件无法加载（" + Ncnn.loadError() + "），GPU 不参与");
        return null;
      }
      log.note("ncnn 组件无法加载（" + Ncnn.loadError() + "），改用 ONNX Runtime");
      runner.openOrt();
      return runner;
    }
    log.info("cpu", Ncnn.cpu());

    long t = System.nanoTime();
    meter.report(-1, "正在准备模型...");
    try {
      // prepare may build ncnn weights from the ONNX model on first use. Cancellation is rethrown
      // untouched so it is not treated as a failure.
      boolean first = NcnnKara.prepare(meter);
      log.stage(gpuOnly ? "准备模型（GPU）" : "准备模型", RunLog.ms(t),
          first ? "第一次使用，已从 ONNX 生成 ncnn 权重" : "已就绪");
    } catch (Job.CancelledException cancel) {
      throw cancel;
    } catch (Exception e) {
      log.stage("准备模型", RunLog.ms(t), "失败：" + Errors.describe(e));
      if (gpuOnly) return null;
      // Without ONNX Runtime no engine is left, so the failure is thrown as an IOException.
      if (!AiRuntime.runtimeReady()) throw new java.io.IOException("模型准备失败：" + Errors.describe(e), e);
      log.note("ncnn 权重生成失败（" + Errors.describe(e) + "），改用 ONNX Runtime");
      runner.openOrt();
      return runner;
    }
    // tryGpu leaves current null whenever the GPU is rejected or fails, which sends control into
    // the CPU branch below.
    if (tryGpu) runner.tryGpu(probeSource);
    if (runner.current == null) {
      if (gpuOnly) return null;
      if (runner.preferOrt) runner.openOrt();
      else runner.openCpu();
    }
    return runner;
  }

  // 每个引擎都在自己的单线程通道上打开和运行。
  static MdxModel[] openPinned(Options options, final WavFile source, final RunLog log, final Meter meter) throws Exception {
    log.info("mode", options.mode);
    if ("hybrid".equals(options.mode) && lowMemory()) {
      log.note("可用内存不足 1.5GB，协同模式这次改成自动（GPU 能用就只用 GPU）");
      options.mode = "auto";
    }
    final boolean hybrid = "hybrid".equals(options.mode);
    final boolean tryGpu = !"cpu".equals(options.mode);
    // The GPU is opened first, on its lane. In hybrid it gets 1 thread and stays gpuOnly, so GPU
    // errors reach the caller instead of switching that runner to CPU. keepWarm makes its close
    // return the model to the warm slot.
    Runner gpu = tryGpu ? GPU_LANE.call(new Callable<Runner>() {
      @Override public Runner call() throws Exception {
        Runner opened = openKara(options, true, true, hybrid ? 1 : 0, source, log, meter);
        if (opened != null) { opened.keepWarm = true; opened.gpuOnly = hybrid; }
        return opened;
      }
    }) : null;

    if (gpu != null && !hybrid) return new MdxModel[] {new Pinned(gpu, GPU_LANE)};
    // When useOrt reports false, no CPU runner is opened and the GPU runs alone.
    if (gpu != null && hybrid && !useOrt(options)) {
      log.note("CPU 加速运行库（ONNX Runtime）未下载，协同模式这次只用 GPU");
      return new MdxModel[] {new Pinned(gpu, GPU_LANE)};
    }

    // In CPU mode the warm GPU model is closed on its own lane to free its memory.
    if (!tryGpu) GPU_LANE.call(new Callable<Void>() {
      @Override public Void call() { if (warmGpu != null) { warmGpu.close(); warmGpu = null; } return null; }
    });
    if ("gpu".equals(options.mode) && gpu == null)
      log.note("GPU 用不了，这次改用 CPU");
    if (hybrid && gpu == null)
      log.note("GPU 用不了，协同模式这次只用 CPU");
    Options cpuOptions = options;
    // A copy is made so the caller's options keep the user's thread count. Threads: e.g. a setting
    // of 0 gives 2 and a setting of 6 gives 3, both capped by the automatic plan and kept at least
    // 1.
    if (hybrid && gpu != null) {
      cpuOptions = new Options();
      cpuOptions.mode = options.mode;
      cpuOptions.cpu = options.cpu;
      cpuOptions.song = options.song;
      // 协同模式下 CPU 一路最多 3 条线程，未设置时用 2 条。
      cpuOptions.threads = Math.max(1, Math.min(options.threads > 0 ? Math.min(options.threads, 3) : 2,
          cpuPlan(0).threads));
      log.note("协同模式：GPU 负责主力，CPU 用 " + cpuPlan(cpuOptions.threads).label + " 帮忙"
          + (options.threads > 3 ? "（设置的 " + options.threads + " 线程在协同模式下会拖慢 GPU，已限制为 " + cpuOptions.threads + "）" : "")
          + (gpuSpeedMs() > 0 ? String.format(Locale.ROOT,
              "；本机 GPU 单独约 %.2f 秒/段，CPU 拖慢 GPU 时会自动退出", gpuSpeedMs() / 1000.0) : ""));
    }
    final Options cpuBackend = cpuOptions;
    Runner cpu;
    try {
      // The CPU runner is opened on its own lane with tryGpu false, so it never probes or touches
      // the GPU.
      cpu = CPU_LANE.call(new Callable<Runner>() {
        @Override public Runner call() throws Exception {
          return openKara(cpuBackend, false, false, 0, source, log, meter);
        }
      });
    } catch (Exception e) {
      // The GPU runner opened above is released before the failure goes on.
      if (gpu != null) new Pinned(gpu, GPU_LANE).close();
      throw e;
    }
    if (gpu == null) return new MdxModel[] {new Pinned(cpu, CPU_LANE)};
    return new MdxModel[] {
        new Pinned(gpu, GPU_LANE), new Pinned(cpu, CPU_LANE)};
  }

  /**
   * Returns sqrt(Σ(actual−reference)² / Σreference²); e.g. reference {3,4} and actual {3,5} gives
   * sqrt(1/25) = 0.2. Mismatched, empty or non-finite input gives infinity.
   */
  static double relativeError(float[] actual, float[] reference) {
    if (actual == null || reference == null || actual.length != reference.length || actual.length == 0)
      return Double.POSITIVE_INFINITY;
    double diff = 0.0;
    double signal = 0.0;
    for (int i = 0; i < actual.length; i++) {
      if (Float.isNaN(actual[i]) || Float.isInfinite(actual[i])
          || Float.isNaN(reference[i]) || Float.isInfinite(reference[i]))
        return Double.POSITIVE_INFINITY;
      double delta = (double) actual[i] - reference[i];
      diff += delta * delta;
      signal += (double) reference[i] * reference[i];
    }
    // A silent reference gives 0 only when the output is silent too, otherwise infinity.
    if (signal <= 1e-20) return diff <= 1e-20 ? 0.0 : Double.POSITIVE_INFINITY;
    return Math.sqrt(diff / signal);
  }

  // 从中间一段起找有声音的输入，找不到再取第一段有声音的；每 256 个值截取 64 个拼成探测输入。
  static float[] probeInput(WavFile src) throws Exception {
    int seg = Mdx.segmentCount(src.frames);
    float[] input = Mdx.voicedInputFrom(src, Math.max(0, seg / 2));
    if (input == null) input = Mdx.firstVoicedInput(src);
    if (input == null) return null;
    // Block i copies input[i×256+96 .. i×256+159] into frames[i×64 .. i×64+63]; e.g. block 1 takes
    // values 352..415 into 64..127.
    float[] frames = new float[PROBE_FRAMES * 8192];
    for (int i = 0; i < 8192; i++)
      System.arraycopy(input, i * 256 + 96, frames, i * PROBE_FRAMES, PROBE_FRAMES);
    return frames;
  }

  /**
   * Thread count plus two core bitmasks: mask is where ncnn CPU threads are bound, and dspMask is
   * the remaining cores reported through dspMaskOf. 0 means no binding.
   */
  static final class CpuPlan {
    final int threads;
    final long mask;
    final long dspMask;
    final String label;

    CpuPlan(int threads, long mask, long dspMask, String label) {
      this.threads = threads;
      this.mask = mask;
      this.dspMask = dspMask;
      this.label = label;
    }
  }

  /**
   * Holds one engine at a time in current, with level tracking which one. A failed segment moves
   * it to a lower engine and recomputes that segment.
   */
  static final class Runner implements MdxModel {
    MdxModel current;
    int level; // 0 gpu, 1 cpu, 2 onnx runtime
    private String label = "";
    private String gpuName = "";
    /**
     * Set when the GPU failed, so closeCurrent closes that model instead of keeping it warm.
     */
    private boolean gpuFailed;
    /**
     * True once thread affinity was applied; closeCurrent resets affinity and clears it.
     */
    private boolean bound;
    /**
     * Read once per Runner and passed to every ncnn CPU model it opens.
     */
    private final boolean lowMemory = Engine.lowMemory();
    private final CpuPlan plan;
    private final RunLog log;
    private final Meter meter;
    boolean preferOrt;
    boolean keepWarm;        // 关闭时把 GPU 模型留作预热
    boolean acceptSlow;      // 协同模式：GPU 比 CPU 慢也照用
    boolean gpuOnly;         // GPU 出错时不自行切回 CPU，把错误抛给调用方
    int gpuThreads;

    Runner(CpuPlan plan, RunLog log, Meter meter) {
      this.plan = plan;
      this.log = log;
      this.meter = meter;
    }

    String label() { return label; }
    String backend() { return level == 0 ? "ncnn-gpu" : level == 1 ? "ncnn-cpu" : "ort-cpu"; }
    long dspMask() { return level == 1 ? plan.dspMask : 0L; }

    /**
     * Device -1 opens ncnn on the CPU, while 0 is used for the GPU. Any failure propagates to the
     * caller.
     */
    void openCpu() throws Exception {
      long t = System.nanoTime();
      current = NcnnModel.open(-1, plan.threads, lowMemory);
      level = 1;
      label = "CPU · " + plan.label;
      log.stage("启动引擎", RunLog.ms(t), "ncnn CPU，" + plan.label
          + (Ncnn.fp16() ? "，FP16 存储" : "")
          + (lowMemory ? "，可用内存较少，用省内存算法" : ""));
    }

    /**
     * The label wording depends on whether ORT was preferred or reached as a fallback.
     */
    void openOrt() throws Exception {
      long t = System.nanoTime();
      meter.report(-1, preferOrt ? "正在启动 CPU 引擎..." : "正在启动兼容模式引擎...");
      current = AiRuntime.openModel(plan.threads, "cpu");
      level = 2;
      label = (preferOrt ? "CPU · " : "兼容模式 · CPU ") + plan.label;
      log.stage("启动引擎", RunLog.ms(t), "ONNX Runtime CPU，" + plan.label
          + "，" + AiRuntime.graphStatus());
    }

    /**
     * Leaves current null whenever the GPU is not used, so the caller opens a CPU engine. A saved
     * verdict is reused; only when none exists does it benchmark and save one.
     */
    void tryGpu(WavFile probeSource) throws Exception {
      JSONObject state = gpuState();
      // For hybrid, a saved "slow" is treated as "ok" in memory only; the file keeps "slow".
      if (state != null && acceptSlow && "slow".equals(state.optString("verdict")))
        state = Js.obj("verdict", "ok", "name", state.optString("name"));
      if (state != null && !"ok".equals(state.optString("verdict"))) {
        log.stage("GPU 检测", 0, gpuSummary());
        return;
      }
      boolean firstProbe = state == null;
      long t = System.nanoTime();
      meter.report(-1, firstProbe ? "正在检测 GPU..." : "正在启动 GPU...");

      NcnnModel gpuModel = null;
      try {
        if (firstProbe) {
          // 检测期间留下标记：进程在检测中退出时，下次据此判定为 crashed。
          Files.writeAll(probeMark(), gpuKey().getBytes("UTF-8"));
        }
        // "none" is saved only on the first probe, so an existing verdict is not overwritten.
        if (Ncnn.nGpuInit() <= 0) {
          if (firstProbe) saveGpu(Js.obj("verdict", "none"));
          log.stage("GPU 检测", RunLog.ms(t), "本机没有可用的 Vulkan GPU，使用 CPU");
          return;
        }
        JSONObject info = Js.parse(Ncnn.nGpuInfo(0));
        gpuName = info.optString("name");
        log.info("gpu", info);
        if (info.optInt("type", -1) == 3) { // 3：软件模拟的设备
          if (firstProbe) saveGpu(Js.obj("verdict", "none", "name", gpuName));
          log.stage("GPU 检测", RunLog.ms(t), gpuName + " 是软件模拟的 GPU，使用 CPU");
          return;
        }

        String head;
        if (!firstProbe) {
          head = gpuName + "，沿用本机保存的检测结果（不重新检测）"
              + (gpuMath() ? "，半精度计算" : "，单精度计算（半精度误差偏大或没有更快）");
        } else {
          float[] probeSegment = probeInput(probeSource);
          // Silence saves nothing, so the next separation probes again; the probe marker is still
          // removed in finally.
          if (probeSegment == null) {
            log.stage("GPU 检测", RunLog.ms(t), "整段音频都是静音，本次不检测");
            return;
          }
          float[] gpuOut = new float[probeSegment.length];
          float[] cpuOut = new float[probeSegment.length];
          // 每个引擎先跑一次热身，第二次计时。
          gpuModel = NcnnModel.open(0, plan.threads, false);
          gpuModel.run(probeSegment, gpuOut, PROBE_FRAMES);
          long u = System.nanoTime();
          gpuModel.run(probeSegment, gpuOut, PROBE_FRAMES);
          double gpuMs = RunLog.ms(u);
          gpuModel.close();
          gpuModel = null;
          meter.check();
          float[] mathOut = new float[probeSegment.length];
          double mathMs;
          NcnnModel mathModel = null;
          // A failing half-precision run sets mathMs to -1, which rules half precision out.
          try {
            mathModel = NcnnModel.open(0, plan.threads, false, true);
            mathModel.run(probeSegment, mathOut, PROBE_FRAMES);
            long mu = System.nanoTime();
            mathModel.run(probeSegment, mathOut, PROBE_FRAMES);
            mathMs = RunLog.ms(mu);
          } catch (Exception ignored) {
            mathMs = -1;
          } finally {
            if (mathModel != null) mathModel.close();
          }
          meter.check();
          NcnnModel cpuModel = NcnnModel.open(-1, plan.threads, lowMemory);
          double cpuMs;
          try {
            // The CPU probe runs on the plan's cores so its timing matches real runs; affinity is
            // reset on both the success and failure paths.
            if (plan.mask != 0L) Ncnn.nAffinity(plan.mask);
            cpuModel.run(probeSegment, cpuOut, PROBE_FRAMES);
            u = System.nanoTime();
            cpuModel.run(probeSegment, cpuOut, PROBE_FRAMES);
            cpuMs = RunLog.ms(u);
          } catch (Throwable e) {
            cpuModel.close();
            if (plan.mask != 0L) Ncnn.nAffinity(0L);
            throw e;
          }
          cpuModel.close();
          if (plan.mask != 0L) Ncnn.nAffinity(0L);
          double fp32Error = relativeError(gpuOut, cpuOut);
          // Error in dB: e.g. 0.01 gives 40 dB; an error of exactly 0 is reported as 200 dB.
          double fp32Db = fp32Error > 0 ? -20.0 * Math.log10(fp32Error) : 200.0;
          double mathError = mathMs > 0 ? relativeError(mathOut, cpuOut) : Double.POSITIVE_INFINITY;
          // Half precision needs error within 0.010 and at least 15% speedup; e.g. single 100 ms
          // and half 80 ms gives 92 < 100, so half precision is used.
          boolean mathCandidate = mathMs > 0 && mathError <= GPU_MATH_MAX_ERROR
              && mathMs * 1.15 < gpuMs;
          if (mathCandidate) {
            gpuMs = mathMs;
            fp32Error = mathError;
            fp32Db = mathError > 0 ? -20.0 * Math.log10(mathError) : 200.0;
          }
          JSONObject verdict = Js.obj("name", gpuName, "gpuMs", gpuMs, "cpuMs", cpuMs,
              "errorDb", fp32Db, "fp16Math", mathCandidate,
              "mathMs", mathMs, "mathErrorDb",
              mathError > 0 && mathError < 1e9 ? -20.0 * Math.log10(mathError) : 0.0);
          // The negated comparison also rejects a NaN error.
          if (!(fp32Error <= GPU_MAX_ERROR)) {
            Js.put(verdict, "verdict", "bad");
            Js.put(verdict, "reason", String.format(Locale.ROOT, "计算结果与 CPU 不一致（%.0f dB）", fp32Db));
            saveGpu(verdict);
            log.stage("GPU 检测", RunLog.ms(t), gpuName + " 结果与 CPU 不一致，使用 CPU");
            return;
          }
          boolean slow = gpuMs * GPU_MIN_GAIN > cpuMs;
          if (slow && !acceptSlow) {
            Js.put(verdict, "verdict", "slow");
            saveGpu(verdict);
            log.stage("GPU 检测", RunLog.ms(t), String.format(Locale.ROOT,
                "%s 比 CPU 慢（同一小段 %.0f / %.0f 毫秒），使用 CPU",
                gpuName, gpuMs, cpuMs));
            return;
          }
          // A slow GPU reaches here only in hybrid, and is saved as "slow", so non-hybrid runs
          // later keep to the CPU.
          Js.put(verdict, "verdict", slow ? "slow" : "ok");
          saveGpu(verdict);
          double ratio = cpuMs / Math.max(0.1, gpuMs);
          head = slow
              ? String.format(Locale.ROOT, "第一次检测：%s 比 CPU 慢，协同模式里仍然分担一部分", gpuName)
              : String.format(Locale.ROOT, "第一次检测通过：%s，误差 %.0f dB，约为 CPU 的 %.1f 倍速度", gpuName, fp32Db, ratio)
                  + (mathCandidate ? "，使用半精度计算" : "");
        }
        // The warm model is taken only on the GPU lane's thread, the thread where warmup and
        // release also handle it.
        NcnnModel warm = GPU_LANE.name.equals(Thread.currentThread().getName())
            ? takeWarmGpu(gpuThreads) : null;
        if (warm != null) head += "，引擎已预热";
        else {
          // The precision flag comes from the saved state, which the first probe has just written.
          warm = NcnnModel.open(0, gpuThreads, false, gpuMath());
          if (!firstProbe) head += "，本次启动后第一次使用，编译着色器";
        }
        current = warm;
        level = 0;
        label = "GPU · " + gpuName;
        log.stage("GPU 检测", RunLog.ms(t), head);
      } catch (Job.CancelledException cancel) {
        throw cancel;
      } catch (Exception | LinkageError e) {
        saveGpu(Js.obj("verdict", "bad", "name", gpuName,
            "reason", "启动失败：" + Errors.describe(e)));
        log.stage("GPU 检测", RunLog.ms(t), "GPU 启动失败（" + Errors.describe(e) + "），使用 CPU");
      } finally {
        // Closes a probe model left open by an exception partway through the probe.
        if (gpuModel != null) gpuModel.close();
        if (firstProbe) probeMark().delete();
      }
    }

    /**
     * A Runner is opened only through openCpu, openOrt or tryGpu, never through this interface
     * method.
     */
    @Override public void open(String modelPath, int threads, String backend) {
      throw new UnsupportedOperationException();
    }

    @Override public void run(float[] frames, float[] wave) throws Exception {
      // CPU 引擎第一次运行时把线程绑到规划的核心上。
      if (level == 1 && plan.mask != 0L && !bound)
        bound = Ncnn.nAffinity(plan.mask) > 0;
      long t = System.nanoTime();
      try {
        current.run(frames, wave);
        // Samples every 997th value for NaN (v != v) or infinity; e.g. a length of 3000 checks
        // indices 0, 997, 1994 and 2991.
        for (int i = 0; i < wave.length; i += 997) {
          float v = wave[i];
          if (v != v || Float.isInfinite(v)) throw new java.io.IOException("输出里有无效数值");
        }
      } catch (Job.CancelledException cancel) {
        throw cancel;
      } catch (Exception | LinkageError e) {
        fallback(e);
        // The recursion is bounded: each fallback raises level (GPU to CPU or ORT, CPU to ORT) or
        // throws, and only the successful inner call logs the segment.
        run(frames, wave); // 切换之后这一段重算
        return;
      }
      log.segment(System.nanoTime() - t);
    }

    /**
     * GPU failures save a "bad" verdict. gpuFailed is set before closeCurrent so the failed model
     * is not kept warm. The gpuOnly path rethrows, wrapping a non-Exception in IOException.
     */
    private void fallback(Throwable e) throws Exception {
      String message = Errors.describe(e);
      int segment = log.segmentsDone();
      if (level == 0) {
        // GPU 运行出错：记下结论，下次不再用 GPU。
        gpuFailed = true;
        saveGpu(Js.obj("verdict", "bad", "name", gpuName,
            "reason", "分离时出错：" + message));
        // 只跑 GPU 的一路不自行切回 CPU，把错误抛给调用方。
        if (gpuOnly) {
          log.note("第 " + (segment + 1) + " 段 GPU 出错（" + message + "），交给 CPU 那一路继续");
          closeCurrent();
          throw e instanceof Exception ? (Exception) e : new java.io.IOException(message, e);
        }
        log.note("第 " + (segment + 1) + " 段 GPU 出错（" + message + "），已切回 CPU 重算这一段");
        meter.report(-1, "GPU 出错，切回 CPU 继续...");
        closeCurrent();
        if (preferOrt && AiRuntime.runtimeReady()) openOrt();
        else openCpu();
        return;
      }
      // ncnn on the CPU falls back to ORT only when the runtime is ready; otherwise the error is
      // rethrown below.
      if (level == 1 && AiRuntime.runtimeReady()) {
        log.note("第 " + (segment + 1) + " 段 ncnn 出错（" + message + "），改用 ONNX Runtime 重算这一段");
        closeCurrent();
        openOrt();
        return;
      }
      // 没有可退的引擎，原样抛出
      if (e instanceof Exception) throw (Exception) e;
      throw new java.io.IOException(message, e);
    }

    /**
     * A working GPU model owned by a keepWarm runner goes to the warm slot instead of being
     * closed; affinity is reset either way.
     */
    private void closeCurrent() {
      if (current != null && level == 0 && keepWarm && !gpuFailed && current instanceof NcnnModel) {
        keepWarmGpu((NcnnModel) current, gpuThreads);
        current = null;
      }
      if (current != null) {
        current.close();
        current = null;
      }
      if (bound) {
        Ncnn.nAffinity(0L);
        bound = false;
      }
    }

    @Override public void close() {
      closeCurrent();
    }
  }

  // 在固定通道的线程上运行和关闭 Runner。
  static final class Pinned implements MdxModel {
    final Runner runner;
    final Lane lane;

    Pinned(Runner runner, Lane lane) {
      this.runner = runner;
      this.lane = lane;
    }

    @Override public void open(String modelPath, int threads, String backend) {
      throw new UnsupportedOperationException();
    }

    /**
     * Blocks the caller until the lane has run the segment; the runner's exceptions reach the
     * caller unwrapped through Lane.call.
     */
    @Override public void run(final float[] frames, final float[] wave) throws Exception {
      lane.call(new Callable<Void>() {
        @Override public Void call() throws Exception {
          runner.run(frames, wave);
          return null;
        }
      });
    }

    /**
     * Waits for the close on the lane and ignores failures, so closing never throws.
     */
    @Override public void close() {
      try {
        lane.call(new Callable<Void>() {
          @Override public Void call() { runner.close(); return null; }
        });
      } catch (Exception ignored) {}
    }
  }

  static final class Lane {
    final String name;
    private final java.util.concurrent.ExecutorService executor;

    Lane(String name) {
      this.name = name;
      // Daemon threads, so an idle lane does not keep the process alive.
      this.executor = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, name);
          thread.setDaemon(true);
          return thread;
        }
      });
    }

    <T> T call(Callable<T> callable) throws Exception {
      try {
        // Blocks until the task finishes on the lane's single thread, so tasks from all callers
        // run one at a time in submission order.
        return executor.submit(callable).get();
      } catch (java.util.concurrent.ExecutionException e) {
        // The original exception or error is rethrown so callers can catch CancelledException and
        // other types directly.
        Throwable cause = e.getCause();
        if (cause instanceof Exception) throw (Exception) cause;
        if (cause instanceof Error) throw (Error) cause;
        throw e;
      } catch (InterruptedException e) {
        // If the wait is interrupted, the flag is restored and the interruption is reported as
        // cancellation; the submitted task is not cancelled.
        Thread.currentThread().interrupt();
        throw new Job.CancelledException();
      }
    }
  }

  static final class Options {
    String mode = "auto"; // auto | cpu | gpu | hybrid
    int threads = 0; // 0 按设备规划，非 0 为手动线程数
    String cpu = "auto"; // auto | ort | ncnn
    String song = "";

    /**
     * Threads are clamped to 0..16; e.g. 20 becomes 16 and -3 becomes 0. Without an accelerator
     * the mode is always "cpu", and an unknown mode becomes "auto".
     */
    static Options from(JSONObject json, boolean hasAccelerator) {
      Options options = new Options();
      if (json != null) {
        options.mode = json.optString("mode", hasAccelerator ? "auto" : "cpu");
        options.threads = Math.max(0, Math.min(16, json.optInt("threads", 0)));
        options.cpu = json.optString("cpuEngine", "auto");
        options.song = json.optString("song", "");
      } else if (!hasAccelerator) {
        options.mode = "cpu";
      }
      if (!hasAccelerator && !"cpu".equals(options.mode)) options.mode = "cpu";
      if (!"auto".equals(options.mode) && !"cpu".equals(options.mode)
          && !"gpu".equals(options.mode) && !"hybrid".equals(options.mode)) options.mode = "auto";
      return options;
    }

    /**
     * Display name for each mode; any other value shows as automatic.
     */
    String modeName() {
      if ("cpu".equals(mode)) return "只用 CPU";
      if ("gpu".equals(mode)) return "只用 GPU";
      if ("hybrid".equals(mode)) return "CPU + GPU 协同";
      return "自动";
    }
  }
}
