/*
 * Collects timings for one run: named stage durations, free-text notes, key/value info and
 * per-segment nanosecond durations. Every mutator and reader holds the instance lock, so several
 * threads can report at once. json() snapshots all of these into one object, together with the
 * time elapsed since construction, rounding milliseconds to one decimal place.
 */
package mh.core;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Compact performance trail for one separation run. */
final class RunLog {
    private final long start = System.nanoTime();
    private final JSONArray stages = new JSONArray();
    private final JSONArray notes = new JSONArray();
    private final JSONObject info = new JSONObject();
    private long[] segments = new long[16];
    private int segmentCount;

    /**
     * Milliseconds elapsed since a System.nanoTime() reading.
     */
    static double ms(long startedNs) { return (System.nanoTime() - startedNs) / 1e6; }

    synchronized void stage(String name, double millis, String detail) {
        // Rounds to one decimal place: 12.345 ms becomes 12.3.
        JSONObject item = Js.obj("name", name, "ms", Math.round(millis * 10.0) / 10.0);
        if (detail != null && !detail.isEmpty()) Js.put(item, "detail", detail);
        stages.put(item);
    }

    synchronized void note(String note) { notes.put(note); }

    synchronized void info(String key, Object value) { Js.put(info, key, value); }

    synchronized void segment(long ns) {
        // Doubles the array when it is full; starting from 16, the 17th segment grows it to 32.
        if (segmentCount == segments.length) segments = Arrays.copyOf(segments, segmentCount * 2);
        segments[segmentCount++] = ns;
    }

    synchronized int segmentsDone() { return segmentCount; }

    synchronized double averageMs() {
        if (segmentCount == 0) return 0;
        long total = 0;
        for (int i = 0; i < segmentCount; i++) total += segments[i];
        return total / 1e6 / segmentCount;
    }

    synchronized JSONObject json() {
        JSONObject result = new JSONObject();
        Js.put(result, "stages", stages);
        Js.put(result, "notes", notes);
        Js.put(result, "info", info);
        JSONArray details = new JSONArray();
        for (int i = 0; i < segmentCount; i++)
            details.put(Double.valueOf(Math.round(segments[i] / 1e5) / 10.0));
        Js.put(result, "segmentMs", details);
        Js.put(result, "totalMs", Math.round(ms(start) * 10.0) / 10.0);
        return result;
    }
}
