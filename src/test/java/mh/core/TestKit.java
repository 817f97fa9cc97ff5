/*
 * Shared helpers for the core tests: they start Kernel as the launcher does, place plug-in,
 * native-library and model files under Kernel.luaDir(), and write or inspect WAV files. Job
 * results arrive through a Relay whose listener is an Events recorder; done and error then pump
 * the Robolectric main looper through idleUntil until that recorder holds a result.
 */
package mh.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the tests: the core started as the launcher does, jobs awaited on the main looper. */
public final class TestKit {
    private TestKit() {}

    /** Kernel.init as MainActivity calls it; returns the application. */
    public static Context init() {
        Context app = RuntimeEnvironment.getApplication();
        Kernel.init(app, new File(app.getFilesDir(), "lua").getPath());
        return app;
    }

    /** Puts plug-in files in place as an install would (Robolectric loads their classes through the parent). */
    static void plugins(String... names) throws IOException {
        // Each plug-in becomes libs/<name>.dex holding one byte, so only its path and presence are
        // prepared.
        for (String name : names) Files.writeAll(new File(Kernel.luaDir(), "libs/" + name + ".dex"), new byte[] {1});
    }

    /** Installs the ncnn stand-in where Ncnn.load looks, and lets it try again. */
    static void ncnn(boolean present) throws Exception {
        // The library goes under libs/<Ncnn.abi()>/ and is copied from target/ncnn relative to the
        // working directory, which must already hold it.
        File target = new File(Kernel.luaDir(), "libs/" + Ncnn.abi() + "/libmhncnn.so");
        if (present) {
            Files.ensureParent(target);
            java.nio.file.Files.copy(new File("target/ncnn/libmhncnn.so").toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } else {
            target.delete();
        }
        // Writing 0 into Ncnn's static int field state clears what the last load attempt recorded;
        // the target is null because the field is static. This step follows the copy or delete so
        // the next attempt sees the new file layout.
        Field state = Ncnn.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 0);
    }

    /** Copies a test model from the test resources. */
    static void model(String resource, String path) throws IOException {
        // A resource missing under /models/ gives a null stream, which Files.copy rejects with
        // NullPointerException.
        Files.ensureParent(new File(path));
        try (java.io.InputStream in = TestKit.class.getResourceAsStream("/models/" + resource)) {
            java.nio.file.Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Records what a Relay hands to its listener. */
    public static final class Events implements Relay.Listener {
        public final List<String> progress = new ArrayList<>();
        public final List<Double> fractions = new ArrayList<>();
        public String done;
        public String error;

        /**
         * Any kind besides PROGRESS and DONE counts as an error, and a later event overwrites an
         * earlier result.
         */
        @Override public void onEvent(int id, int kind, double value, String text) {
            if (kind == Relay.PROGRESS) { progress.add(text); fractions.add(value); }
            else if (kind == Relay.DONE) done = text;
            else error = text;
        }

        public boolean ended() { return done != null || error != null; }

        public Relay relay() { return new Relay(1, this); }
    }

    /** Idles the main looper until the condition holds (at most two minutes). */
    public static void idleUntil(BooleanSupplier condition) {
        // The 120000 ms deadline is checked only after a looper pass, so a condition that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            // Idling runs the messages posted to the main looper, which is how Relay events
            // arrive; the 5 ms sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for the job's result; fails on an error. */
    public static JSONObject done(Events events) throws Exception {
        idleUntil(events::ended);
        // The error is checked first, so a recorder holding both results fails; the done text must
        // parse as a JSON object.
        if (events.error != null) throw new AssertionError("job failed: " + events.error);
        return new JSONObject(events.done);
    }

    /** Waits for the job's error message; fails on success. */
    public static String error(Events events) {
        idleUntil(events::ended);
        if (events.done != null) throw new AssertionError("job succeeded: " + events.done);
        return events.error;
    }

    /** Writes a WAV: format 1 (integer PCM of 8/16/24/32 bits) or 3 (float). samples[channel][frame]. */
    static File wav(File file, int rate, int bits, int format, float[][] samples) throws IOException {
        int channels = samples.length, frames = samples[0].length, bytes = bits / 8;
        ByteBuffer data = ByteBuffer.allocate(frames * channels * bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            for (float[] channel : samples) {
                float v = channel[f];
                // Format 3 writes 4-byte floats whatever bits says, so it needs bits 32 for the
                // buffer size computed above to match.
                if (format == 3) data.putFloat(v);
                else if (bits == 16) data.putShort((short) Math.round(v * 32767));
                else if (bits == 24) {
                    // 24-bit samples scale by 8388607 and go out low byte first: 0.5 gives
                    // 4194304, written as 00 00 40.
                    int s = Math.round(v * 8388607);
                    data.put((byte) s).put((byte) (s >> 8)).put((byte) (s >> 16));
                } else data.putInt(Math.round(v * 2147483647.0f));
            }
        }
        // The header gets only the rate, channel count and data length, so the format-dependent
        // fields are patched at their canonical offsets: 20 format tag, 28 byte rate, 32 block
        // align and 34 bits. Stereo 24-bit at 44100 Hz gives a block align of 6 and a byte rate of
        // 264600.
        byte[] header = WavWriter.header(rate, channels, data.capacity());
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        h.putShort(20, (short) format).putShort(32, (short) (channels * bytes)).putShort(34, (short) bits)
                .putInt(28, rate * channels * bytes);
        Files.ensureParent(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(data.array());
        }
        return file;
    }

    /** A stereo sine (left 440 Hz, right 660 Hz) of the given length, silent from silentFrom on. */
    static float[][] song(int frames, int rate, int silentFrom) {
        // Java zero-fills the arrays, so frames from silentFrom onward stay silent without a
        // second loop.
        float[][] s = new float[2][frames];
        for (int i = 0; i < Math.min(frames, silentFrom); i++) {
            s[0][i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / rate));
            s[1][i] = (float) (0.4 * Math.sin(2 * Math.PI * 660 * i / rate));
        }
        return s;
    }

    /** Reads a 16-bit stereo WAV's samples as [channel][frame]. */
    static float[][] read(String path) throws IOException {
        WavFile w = WavFile.open(path);
        try {
            float[][] out = new float[2][w.frames];
            w.read(0, w.frames, out[0], out[1]);
            return out;
        } finally {
            w.close();
        }
    }

    /** Sets a file's modification time to the given number of hours ago. */
    public static void age(File file, double hours) {
        // Fractional hours work; 25 hours moves the time 90,000,000 ms back. The result of
        // setLastModified is ignored.
        file.setLastModified(System.currentTimeMillis() - (long) (hours * 3_600_000L));
    }

    /**
     * Reads the first n bytes, or the whole file when it is shorter: asking for 44 bytes of a
     * 30-byte file gives 30.
     */
    static byte[] head(File file, int n) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[(int) Math.min(n, r.length())];
            r.readFully(b);
            return b;
        }
    }
}
