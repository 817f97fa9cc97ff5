/*
 * Decoding to a cached WAV, AI separation into vocal and instrumental tracks, and mixing two
 * tracks into a preview are each wrapped in an anonymous Job subclass that is started at once and
 * reports progress through its meter(). prepareSync is the shared step: mix runs it on both
 * inputs, and the source path passed to separate is opened directly as a WAV. A static lock lets
 * only one separation run at a time. A separation opens its models, then streams each segment into
 * a sink that writes a temporary vocal track and may feed a live encoder and two growing preview
 * WAVs. It then finishes or redoes the encoding, and the result is written to last-run.json and to
 * the history.
 */
package mh.core;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音频处理的入口：准备(解码+缓存)、AI 分离、混音试听。
 * 每个操作都以 {@link Job} 的形式暴露给 UI；缓存键包含源文件大小与修改时间，
 * 重新导入同名文件不会误用旧的解码结果。
 */
public final class Audio {
    // 同一时间只跑一个分离：后来的任务轮询等待这把锁，并报告"等待上一次分离结束"。
    private static final ReentrantLock SEPARATION = new ReentrantLock();

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private Audio() {
    }

    // --- 准备：解码整首音乐为 PCM WAV，供试听与 AI 分离复用 ---

    /** 准备结果 JSON: {wav, frames, seconds, decodeMs, cached, srcRate, channels, codec} */
    public static Job prepare(final String src, Callback cb) {
        // The returned job is already started, and its result string is the JSON text built by
        // prepareSync.
        return new Job(cb) {
            protected String work() throws Exception {
                return prepareSync(src, meter()).toString();
            }
        }.start();
    }

    // 缓存的 WAV 已存在时跳过解码，只读取它的时长信息。
    static JSONObject prepareSync(String src, Meter meter) throws Exception {
        // A missing path, or one that is not a regular file, fails before any cache key is
        // computed or any decoding starts.
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            throw new IOException("音频文件不存在，可能已经被删除了");
        }

        // The key is the hex form of String.hashCode over absolute path, byte length and
        // modification time joined by "|", so changing the file's size or timestamp gives a new
        // dec_<key>.wav name and forces a fresh decode.
        String key = Integer.toHexString((srcFile.getAbsolutePath() + "|"
                + srcFile.length() + "|" + srcFile.lastModified()).hashCode());
        File cached = new File(Kernel.workDir(), "dec_" + key + ".wav");

        // info stays null on a cache hit, and the code below uses that both as the "cached" flag
        // and to skip source details.
        Decoder.Info info = null;
        long t0 = System.nanoTime();
        if (!cached.isFile()) {
            // The decoder writes straight to the cache path at a 44100 Hz target rate, passing the
            // meter through for progress and cancellation.
            info = Decoder.toWav(src, cached.getAbsolutePath(), 44100, meter);
        }
        // On a cache hit no decode ran, so decodeMs is reported as 0 rather than the few
        // microseconds spent checking the file.
        double decodeMs = info == null ? 0 : RunLog.ms(t0);

        // The WAV is reopened on both paths, so frames and seconds always come from the file on
        // disk and cached and fresh results have the same shape.
        WavFile kept = WavFile.open(cached.getAbsolutePath());
        try {
            JSONObject out = Js.obj("wav", cached.getAbsolutePath(),
                    "frames", kept.frames, "seconds", kept.seconds(),
                    "decodeMs", decodeMs, "cached", info == null);
            // srcRate, channels and codec are only known after a real decode, so cached results
            // leave these keys out.
            if (info != null) {
                Js.put(out, "srcRate", info.srcRate);
                Js.put(out, "channels", info.srcChannels);
                Js.put(out, "codec", info.codec);
            }
            return out;
        } finally {
            kept.close();
        }
    }

    // 把子任务的进度映射到整体进度区间 [from, from + span]，提示文字显示子任务的百分比。
    private static Meter percent(final Meter meter, final double from, final double span,
                                 final String what) {
        // For example, with from 0.72 and span 0.13, a sub-task fraction of 0.5 reports 0.785
        // overall with the label "编码人声轨 50%"; the label passed in by the sub-task is dropped.
        return new Meter() {
            void report(double fraction, String label) throws Job.CancelledException {
                meter.report(from + span * fraction,
                        String.format(Locale.ROOT, "%s %d%%", what,
                                Math.round(fraction * 100)));
            }

            void check() throws Job.CancelledException {
                // check is forwarded so that cancellation on the outer job still stops the wrapped
                // sub-task.
                meter.check();
            }
        };
    }

    // --- AI 分离：模型把音乐拆成人声 + 伴奏两轨，再编码输出 ---

    /**
     * 返回结果 JSON 含 vocal/inst/engine/log 等字段；log 为分步耗时明细（来自 {@link RunLog}），
     * UI 用它渲染逐步进度面板。同一时刻只能有一个分离在跑：后来的任务等上一个结束再开始。
     * 成功和失败都会把结果写入 last-run.json 并存入历史记录；取消只存入历史记录。
     */
    public static Job separate(final String src, final String model, final boolean gpu,
                               final String vocalOut, final String instOut, final int kbps,
                               final String previewDir, final String options, Callback cb) {
        return new Job(cb) {
            protected String work() throws Exception {
                // The log is created before waiting for the lock, so that cancellation and failure
                // records can include whatever stages were logged.
                final RunLog log = new RunLog();
                JSONObject settings = Js.parse(options);
                // Each 200 ms miss reports fraction -1 with the waiting message. If the job is
                // cancelled while waiting, that exception leaves before the try below, so the
                // finally only ever unlocks a lock this thread holds.
                while (!Audio.SEPARATION.tryLock(200, TimeUnit.MILLISECONDS)) {
                    meter().report(-1, "等待上一次分离结束...");
                }
                try {
                    // The running marker shows "Spleeter" or "KARA" plus the engine mode name, and
                    // the song name if the options carry one.
                    Engine.markRunning("AI 分离（"
                                    + ("spleeter".equals(model) ? "Spleeter" : "KARA") + "，"
                                    + Engine.Options.from(settings, gpu).modeName() + "）",
                            settings.optString("song", ""));
                    return separateWork(log);
                } catch (Job.CancelledException ce) {
                    // A cancelled run is added to the history with cancelled=true but does not
                    // overwrite last-run.json, and the same exception is rethrown.
                    AiRuntime.saveHistory(Js.obj(
                            "version", "2.0.0",
                            "completedAt", System.currentTimeMillis(),
                            "failed", true, "cancelled", true, "error", "已取消",
                            "model", model,
                            "song", settings.optString("song", ""),
                            "mode", settings.optString("mode", ""),
                            "log", log.json()));
                    throw ce;
                } catch (Exception | Error ex) {
                    // 失败记录带上完整堆栈，便于排查
                    JSONObject record = Js.obj(
                            "version", "2.0.0",
                            "completedAt", System.currentTimeMillis(),
                            "failed", true, "error", Errors.describe(ex),
                            "errorType", ex.getClass().getName(), "stack", Errors.stack(ex),
                            "model", model,
                            "song", settings.optString("song", ""),
                            "mode", settings.optString("mode", ""),
                            "log", log.json());
                    // A failure while writing last-run.json is swallowed, so the exception that
                    // propagates is always the original one.
                    try {
                        Files.writeAll(new File(AiRuntime.stateDir(), "last-run.json"), record.toString().getBytes("UTF-8"));
                    } catch (Exception ignored) {}
                    AiRuntime.saveHistory(record);
                    throw ex;
                } finally {
                    // This runs on success, cancellation and failure, and the marker is cleared
                    // before the lock is released so a waiting job never sees a stale marker.
                    Engine.clearRunning();
                    SEPARATION.unlock();
                }
            }

            private String separateWork(RunLog log) throws Exception {
                final boolean isSpleeter = "spleeter".equals(model);
                // Only "spleeter" and "kara" are accepted, and any other model name throws before
                // the WAV or any model is opened.
                final boolean isKnown = isSpleeter || "kara".equals(model);
                if (!isKnown) {
                    throw new IllegalArgumentException("未知模型");
                }

                JSONObject settings = Js.parse(options);
                // When the caller passes decodeMs from an earlier prepare, decoding shows up as
                // the first stage of the step log.
                if (settings.has("decodeMs")) {
                    log.stage("解码音频", settings.optDouble("decodeMs", 0.0), settings.optString("decodeDetail", ""));
                }
                log.info("model", isSpleeter ? "Spleeter 2stems" : "UVR MDX-Net KARA");
                final Meter meter = meter();
                // The WAV is closed either in the startup catch below or in the outer finally,
                // depending on whether engine startup succeeded.
                final WavFile wav = WavFile.open(src);
                log.info("seconds", wav.seconds());
                final Engine.Options engineOptions = Engine.Options.from(settings, gpu);
                if (!engineOptions.song.isEmpty()) {
                    log.info("song", engineOptions.song);
                }
                log.info("modeName", engineOptions.modeName());

                MdxModel vocalModel = null;
                MdxModel instModel = null;
                MdxModel[] team = null;
                String engine;
                try {
                    if (isSpleeter) {
                        long t0 = System.nanoTime();
                        // Spleeter always runs on CPU, opening separate vocals and accompaniment
                        // models with the thread count from the CPU plan.
                        Engine.CpuPlan plan = Engine.cpuPlan(engineOptions.threads);
                        meter.report(-1, "正在启动 AI 引擎...");
                        vocalModel = AiRuntime.openFast("vocals", plan.threads);
                        instModel = AiRuntime.openFast("accompaniment", plan.threads);
                        engine = "Spleeter · CPU " + plan.label;
                        log.stage("启动引擎", RunLog.ms(t0), "ONNX Runtime CPU，" + plan.label);
                    } else {
                        // For KARA the opened team's first member is the primary model. With two
                        // or more members the label names team[0] as GPU and team[1] as CPU.
                        team = Engine.openPinned(engineOptions, wav, log, meter);
                        vocalModel = team[0];
                        engine = team.length > 1
                                ? "CPU + GPU 协同（" + Engine.labelOf(team[0], "GPU") + " + "
                                + Engine.labelOf(team[1], "CPU") + "）"
                                : Engine.labelOf(vocalModel, "");
                    }
                } catch (Exception | LinkageError e) {
                    // 启动引擎失败：释放已经打开的模型和音频
                    if (team != null) {
                        for (MdxModel m : team) {
                            if (m != null) {
                                m.close();
                            }
                        }
                    } else if (vocalModel != null) {
                        vocalModel.close();
                    }
                    if (instModel != null) {
                        instModel.close();
                    }
                    wav.close();
                    throw e;
                }

                // The nanoTime-based tag gives this run's temporary and preview files distinct
                // names.
                final String tag = "ai_" + Long.toHexString(System.nanoTime());
                // The stereo float track keeps every vocal segment on disk. It feeds the re-encode
                // path if live encoding is unavailable or fails, and it is deleted in the finally.
                FloatTrack work = new FloatTrack(new File(Kernel.workDir(), tag + "_v.f32").getAbsolutePath(), 2);
                LiveEncoder live = null;
                WavWriter liveVocal = null;
                WavWriter liveInst = null;
                try {
                    // Preview WAVs are only created when a preview directory is given. Both are
                    // 44100 Hz stereo and grow segment by segment during separation.
                    if (previewDir != null && !previewDir.isEmpty()) {
                        String base = tag + "_live";
                        liveVocal = new WavWriter(new File(previewDir, base + "_vocal.wav").getAbsolutePath(),
                                44100, 2);
                        liveInst = new WavWriter(new File(previewDir, base + "_inst.wav").getAbsolutePath(),
                                44100, 2);
                    }
                    try {
                        live = new LiveEncoder(vocalOut, instOut, kbps);
                    } catch (Exception le) {
                        // 边分离边编码不可用时，退回分离完成后再编码
                        log.note("边分离边编码不可用（" + Errors.describe(le) + "），分离后再编码");
                        live = null;
                    }
                    // A one-element array lets the anonymous sink switch live encoding off after
                    // an error, because captured locals must be final.
                    final boolean[] liveOk = new boolean[] {live != null};

                    // The segment count comes from the chosen model's own segmentation, so
                    // progress labels and fractions match what that runner will deliver.
                    int totalSegments = isSpleeter ? Spleeter.segments(wav.frames) : Mdx.segmentCount(wav.frames);
                    meter.report(0.02, "AI 分离中 0/" + totalSegments + " 段（" + engine + "）");
                    final long sepStart = System.nanoTime();
                    // These final copies exist so the anonymous sink can capture values whose
                    // original variables are reassigned later.
                    final MdxModel loneModel = vocalModel;
                    final String loneLabel = engine;
                    final MdxModel[] activeTeam = team;
                    final LiveEncoder liveEncoderRef = live;
                    final WavWriter liveVocalRef = liveVocal;
                    final WavWriter liveInstRef = liveInst;
                    Mdx.SegmentSink sink = new Mdx.SegmentSink() {
                        // 原曲片段缓冲：用于实时编码，以及算出试听用的伴奏（原曲减人声）
                        final float[] origL = new float[isSpleeter ? Spleeter.STEP : Mdx.GEN];
                        final float[] origR = new float[isSpleeter ? Spleeter.STEP : Mdx.GEN];

                        public void segment(int index, int totalSegments, float[] vocalLeft, float[] vocalRight,
                                            int frames, long position) throws Exception {
                            // Vocals go to the temporary track before anything else, so the
                            // fallback encode has complete data even if live encoding stops
                            // midway.
                            work.write(vocalLeft, vocalRight, 0, frames);
                            int ready = index + 1;
                            String label = "AI 分离中 " + ready + "/" + totalSegments + " 段（"
                                    + (activeTeam != null && activeTeam.length > 1
                                    ? loneLabel : Engine.labelOf(loneModel, loneLabel)) + "）"
                                    + remaining(sepStart, ready, totalSegments);
                            // Separation fills 0.02 to 0.72 of overall progress; for example,
                            // segment 5 of 10 reports 0.02 + 0.7 × 5 / 10 = 0.37.
                            double fraction = 0.02 + 0.7 * ready / totalSegments;
                            if (liveEncoderRef != null && liveOk[0]) {
                                // The original samples at this segment's position are read only
                                // while live encoding is still active, since the encoder needs
                                // them to form the instrumental.
                                wav.read((int) position, frames, origL, origR);
                                try {
                                    liveEncoderRef.segment(vocalLeft, vocalRight, origL, origR, frames);
                                } catch (Exception encodeError) {
                                    // 编码出错只停用实时编码，分离继续
                                    liveOk[0] = false;
                                    log.note("边分离边编码出错（" + Errors.describe(encodeError)
                                            + "），改为分离后再编码");
                                }
                            }
                            if (liveVocalRef != null) {
                                // The original is read into the same buffers again and the vocals
                                // are subtracted in place, so origL and origR now hold the
                                // instrumental (original minus vocal).
                                wav.read((int) position, frames, origL, origR);
                                for (int i = 0; i < frames; i++) {
                                    origL[i] -= vocalLeft[i];
                                    origR[i] -= vocalRight[i];
                                }
                                liveVocalRef.write(vocalLeft, vocalRight, 0, frames);
                                liveInstRef.write(origL, origR, 0, frames);
                                // Both headers are flushed after every segment, before the
                                // progress message that points the UI at these preview paths.
                                liveVocalRef.flushHeader();
                                liveInstRef.flushHeader();
                                // With previews, the progress label is a JSON string with segment
                                // counts, preview length in seconds (frames / 44100) and
                                // complete=true on the last segment.
                                meter.report(fraction, Js.obj(
                                        "t", label, "ready", ready, "total", totalSegments,
                                        "seconds", liveVocalRef.frames() / 44100.0,
                                        "frames", liveVocalRef.frames(), "complete", ready == totalSegments,
                                        "vocal", liveVocalRef.path(), "inst", liveInstRef.path()).toString());
                            } else {
                                meter.report(fraction, label);
                            }
                        }
                    };

                    Mdx.Stats stats;
                    Mdx.Share[] shares = null;
                    if (isSpleeter) {
                        stats = Spleeter.run(wav, vocalModel, instModel, sink, meter, log);
                    } else if (team.length > 1) {
                        // In a multi-member team, share 0 is named GPU and every other share CPU,
                        // matching the order used for the engine label.
                        shares = new Mdx.Share[team.length];
                        for (int i = 0; i < team.length; i++) {
                            shares[i] = new Mdx.Share(i == 0 ? "GPU" : "CPU");
                        }
                        stats = Mdx.runParallel(wav, team, shares, sink, meter, Engine.gpuSpeedMs());
                    } else {
                        stats = Mdx.run(wav, vocalModel, sink, meter);
                        // 用本次实际的分段耗时记录 GPU 速度
                        if ("ncnn-gpu".equals(Engine.backendOf(vocalModel)) && log.averageMs() > 0) {
                            Engine.saveGpuSpeed(log.averageMs());
                        }
                    }
                    double totalMs = RunLog.ms(sepStart);

                    // For a single model the engine label is taken again after the run, and that
                    // later label is the one reported.
                    if (team == null || team.length <= 1) {
                        engine = Engine.labelOf(vocalModel, engine);
                    }
                    String runBackend = team != null && team.length > 1
                            ? Engine.backendOf(team[0]) + "+" + Engine.backendOf(team[1])
                            : Engine.backendOf(vocalModel);

                    int covered = log.segmentsDone();
                    // For example, 30 planned segments with 27 logged give "（3 段静音跳过）". When every
                    // segment was logged the suffix is empty.
                    String skipped = covered < totalSegments ? "（" + (totalSegments - covered) + " 段静音跳过）" : "";
                    if (shares != null) {
                        // 多路同时计算，实际用时按最慢的一路算
                        long wall = 0;
                        for (Mdx.Share s : shares) {
                            wall = Math.max(wall, s.ns);
                        }
                        double wallMs = wall / 1e6;
                        log.stage("分段推理", wallMs,
                                String.format(Locale.ROOT,
                                        "%s，共 %d 段%s，两路同时算，实际约 %.1f 秒，折合每段 %.2f 秒",
                                        engine, totalSegments, skipped, wallMs / 1000.0,
                                        covered > 0 ? wallMs / 1000.0 / covered : 0.0));
                    } else {
                        // Without shares the inference stage uses the runner's own inference time,
                        // with the log's average per segment as the detail.
                        log.stage("分段推理", stats.inferNs / 1e6, String.format(Locale.ROOT,
                                "%s，共 %d 段%s，平均每段 %.2f 秒", engine, totalSegments, skipped,
                                log.averageMs() / 1000.0));
                    }
                    if (shares != null) {
                        StringBuilder mix = new StringBuilder();
                        JSONArray rows = new JSONArray();
                        for (Mdx.Share s : shares) {
                            if (mix.length() > 0) {
                                mix.append("；");
                            }
                            mix.append(s.name).append(" 算了 ").append(s.count).append(" 段");
                            // The per-segment average is only added when a share ran at least one
                            // segment, which avoids dividing by zero.
                            if (s.count > 0) {
                                mix.append(String.format(Locale.ROOT, "，平均每段 %.2f 秒", s.ns / 1e9 / s.count));
                            }
                            if (s.error != null) {
                                mix.append("（中途出错退出：").append(s.error).append("）");
                            }
                            if (s.retired != null) {
                                mix.append("（").append(s.retired).append("）");
                            }
                            rows.put(Js.obj("name", s.name, "segments", s.count,
                                    "avgMs", s.count > 0 ? s.ns / 1e6 / s.count : 0.0, "error", s.error == null ? "" : s.error));
                        }
                        log.info("shares", rows);
                        log.stage("协同分工", 0, mix.toString());
                    }
                    log.stage("频谱变换", (stats.stftNs + stats.postNs) / 1e6, "STFT / ISTFT，和推理同时进行");
                    log.stage("分离合计", totalMs, "从第一段开始到最后一段写完");

                    // Models are closed as soon as separation ends, before encoding. The variables
                    // are then nulled so the finally does not close them a second time.
                    if (team != null) {
                        for (MdxModel m : team) {
                            m.close();
                        }
                        team = null;
                    } else {
                        vocalModel.close();
                    }
                    vocalModel = null;
                    if (instModel != null) {
                        instModel.close();
                        instModel = null;
                    }

                    // The temporary track is closed before a reader is opened on its file for the
                    // fallback encode.
                    work.close();
                    boolean ready = false;
                    // A live encoder that stayed error-free is finished here. If finishing throws,
                    // ready stays false and both tracks are encoded again from the temporary file.
                    if (live != null && liveOk[0]) {
                        try {
                            meter.report(0.90, "正在完成编码...");
                            double liveEncodeMs = live.finish();
                            log.stage("编码收尾", liveEncodeMs, kbps + " kbps "
                                    + (vocalOut.toLowerCase(Locale.ROOT).endsWith(".wav") ? "WAV" : "MP3")
                                    + "，人声 + 伴奏（原曲减人声）边分离边编码"
                                    + String.format(Locale.ROOT, "，编码本身 %.1f 秒，和分离同时进行", live.busyNs / 1e9));
                            ready = true;
                        } catch (Exception finishError) {
                            log.note("边分离边编码收尾失败（" + Errors.describe(finishError) + "），重新编码");
                        }
                    } else if (live != null) {
                        // A live encoder that was disabled by a segment error is aborted rather
                        // than finished.
                        live.abort();
                    }
                    // 没有可用的实时编码结果时，从暂存的人声轨重新编码两轨
                    if (!ready) {
                        FloatTrack.Reader rest = new FloatTrack.Reader(work.file, 2);
                        try {
                            long t1 = System.nanoTime();
                            meter.report(0.72, "正在编码人声轨...");
                            // The vocal track is encoded from the temporary track at gain 1.0, and
                            // its progress is mapped to 0.72 to 0.85.
                            Encoders.write(Encoders.scaled(rest, 1.0f), vocalOut, kbps,
                                    percent(meter, 0.72, 0.13, "编码人声轨"));
                            log.stage("编码人声", RunLog.ms(t1), kbps + " kbps MP3");

                            long t2 = System.nanoTime();
                            meter.report(0.86, "正在编码伴奏轨...");
                            // The instrumental is the source WAV minus the stored vocals, and its
                            // progress is mapped to 0.86 to 0.99.
                            Encoders.write(Encoders.difference(wav, rest), instOut, kbps,
                                    percent(meter, 0.86, 0.13, "编码伴奏轨"));
                            log.stage("编码伴奏", RunLog.ms(t2), kbps + " kbps MP3，原曲减人声");
                        } finally {
                            rest.close();
                        }
                    }

                    log.info("engine", engine);
                    log.info("backend", runBackend);
                    // The success record carries the output paths, engine and backend, mode,
                    // bitrate, the step log and the background-protection status. It is written to
                    // last-run.json and to the history, and returned as the job result.
                    JSONObject out = Js.obj(
                            "version", "2.0.0",
                            "completedAt", System.currentTimeMillis(),
                            "vocal", vocalOut, "inst", instOut,
                            "seconds", wav.seconds(), "engine", engine,
                            "backend", runBackend,
                            "model", model, "log", log.json(),
                            "backgroundProtection", TaskLease.status(),
                            "song", engineOptions.song, "mode", engineOptions.mode,
                            "modeName", engineOptions.modeName(), "kbps", kbps);
                    try {
                        Files.writeAll(new File(AiRuntime.stateDir(), "last-run.json"), out.toString().getBytes("UTF-8"));
                    } catch (Exception ignored) {
                        // 落盘失败不影响本次结果返回
                    }
                    AiRuntime.saveHistory(out);
                    return out.toString();
                } finally {
                    // On success the models were already closed and nulled, so this cleanup only
                    // closes models when an exception was thrown after startup.
                    if (team != null) {
                        for (MdxModel m : team) {
                            if (m != null) {
                                m.close();
                            }
                        }
                    } else if (vocalModel != null) {
                        vocalModel.close();
                    }
                    if (instModel != null) {
                        instModel.close();
                    }
                    wav.close();
                    // The temporary vocal track is deleted on every exit path.
                    work.delete();
                    if (live != null) {
                        live.abort();
                    }
                    if (liveVocal != null) {
                        liveVocal.close();
                    }
                    if (liveInst != null) {
                        liveInst.close();
                    }
                    // 调用方已经脱离时，由这里删除试听文件
                    if (cb instanceof Relay && !((Relay) cb).isAttached()) {
                        // Previews are deleted only when the callback is a Relay that is no longer
                        // attached. Otherwise the preview files are left in place.
                        if (liveVocal != null) {
                            Kernel.deletePreview(liveVocal.path());
                        }
                        if (liveInst != null) {
                            Kernel.deletePreview(liveInst.path());
                        }
                    }
                }
            }

            @Override
            protected String taskLabel() {
                // taskLabel names the job for display.
                return "音频分离";
            }
        }.start();
    }

    static String remaining(long started, int done, int total) {
        // Fewer than 2 finished segments give too little timing to estimate, and a finished run
        // needs no estimate, so both return an empty string.
        if (done < 2 || done >= total) {
            return "";
        }
        // The estimate is average seconds per finished segment times segments left. For example, 4
        // of 20 done after 10 s gives 2.5 s × 16 = 40 s, shown as " · 约剩 40 秒".
        double perSegment = (System.nanoTime() - started) / 1e9 / done;
        double left = perSegment * (total - done);
        // Estimates under one second are hidden.
        if (left < 1) {
            return "";
        }
        // Estimates of a minute or more are split into minutes and seconds, so for example 130 s
        // becomes " · 约剩 2 分 10 秒".
        return left < 60
                ? String.format(Locale.ROOT, " · 约剩 %d 秒", Math.round(left))
                : String.format(Locale.ROOT, " · 约剩 %d 分 %d 秒", Math.round(left) / 60, Math.round(left) % 60);
    }

    // --- 混音试听：把人声轨 + 伴奏轨按音量混合后输出 ---

    /** 返回结果 JSON {path, seconds}。目标后缀为 .wav 直接写 PCM，否则编码 MP3。 */
    public static Job mix(final String vocal, final String inst, final double vocalGain,
                          final double instGain, final String out, final int kbps, Callback cb) {
        return new Job(cb) {
            protected String work() throws Exception {
                Meter meter = meter();
                meter.report(0.05, "正在读取音轨...");
                // Both inputs go through prepareSync, so any decodable format becomes a cached
                // WAV. The reads fill progress 0.05 to 0.20 and 0.20 to 0.35.
                String vocalPath = prepareSync(vocal, meter.range(0.05, 0.20, "正在读取人声轨...")).getString("wav");
                String instPath = prepareSync(inst, meter.range(0.20, 0.35, "正在读取伴奏轨...")).getString("wav");
                WavFile v = WavFile.open(vocalPath);
                WavFile i = WavFile.open(instPath);
                try {
                    // The gains are narrowed to float for the mixing plan.
                    Mixer.Plan plan = new Mixer.Plan(v, i, (float) vocalGain, (float) instGain);
                    meter.report(0.35, "正在混音...");
                    // A measuring pass over the plan runs before writing, and its progress is
                    // mapped to 0.35 to 0.50.
                    plan.measure(meter.range(0.35, 0.50, "正在混音..."));
                    // The output format is chosen only by the target's ".wav" suffix, compared
                    // case-insensitively; anything else is encoded as MP3.
                    boolean wav = out.toLowerCase(Locale.ROOT).endsWith(".wav");
                    meter.report(0.50, wav ? "正在生成试听..." : "正在编码 MP3...");
                    // WAV output uses a plain range from 0.50 to 0.94. MP3 uses percent from 0.50
                    // to 0.92, so its label shows the encoder's own percentage.
                    Encoders.write(plan, out, kbps, wav
                            ? meter.range(0.50, 0.94, "正在生成试听...")
                            : percent(meter, 0.50, 0.42, "正在编码 MP3..."));
                    meter.report(0.94, "正在保存...");
                    // The reported length assumes 44100 frames per second, the rate prepareSync
                    // decodes to.
                    return Js.obj("path", out, "seconds", plan.frames() / 44100.0).toString();
                } finally {
                    // Both WAVs are closed even if planning or encoding throws.
                    v.close();
                    i.close();
                }
            }
        }.start();
    }
}
