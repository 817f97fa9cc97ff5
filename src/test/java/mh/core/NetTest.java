package mh.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Net jobs against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    static final byte[] DATA = new byte[5000];
    static {
        // Fills DATA with i*31+7 truncated to a byte, so that a misplaced or dropped range shows
        // up when arrays are compared. For example, DATA[1] is 38.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31 + 7);
    }

    HttpServer server;
    String base;
    /**
     * Written on the server's handler thread and read on the test thread, which is why these
     * fields are volatile.
     */
    volatile String lastRange;
    volatile String lastType;
    File dir;

    @Before
    public void setUp() throws Exception {
        TestKit.init();
        dir = new File(Kernel.context().getFilesDir(), "net");
        // Port 0 lets the OS pick any free port. base is then built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Location is relative, so the client has to resolve next against /a/start to reach
        // /a/next.
        server.createContext("/a/start", x -> { x.getResponseHeaders().add("Location", "next"); send(x, 302, new byte[0]); });
        server.createContext("/a/next", x -> send(x, 200, "hello".getBytes("UTF-8")));
        server.createContext("/echo", x -> {
            lastType = x.getRequestHeaders().getFirst("Content-Type");
            send(x, 200, (x.getRequestMethod() + " " + lastType + " " + new String(body(x), "UTF-8")).getBytes("UTF-8"));
        });
        server.createContext("/missing", x -> send(x, 404, "no such thing".getBytes("UTF-8")));
        server.createContext("/file", x -> {
            lastRange = x.getRequestHeaders().getFirst("Range");
            if (lastRange != null) {
                // Takes the start offset from a header such as bytes=1200-, which gives 1200. An
                // offset at or past the 5000-byte end is answered with 416 and no body.
                int from = Integer.parseInt(lastRange.replaceAll("bytes=(\\d+)-.*", "$1"));
                if (from >= DATA.length) { send(x, 416, new byte[0]); return; }
                // For a start of 1200, this sends Content-Range bytes 1200-4999/5000 and the
                // remaining 3800 bytes with status 206.
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
                send(x, 206, Arrays.copyOfRange(DATA, from, DATA.length));
            } else {
                send(x, 200, DATA);
            }
        });
        // Ignores any Range and always answers 200 with the whole file, so a resumed download has
        // to handle a full restart.
        server.createContext("/whole", x -> { lastRange = x.getRequestHeaders().getFirst("Range"); send(x, 200, DATA); });
        // An HTML body padded with 600 spaces, used both for rejectHtml downloads and for probes
        // that must fail.
        server.createContext("/page", x -> send(x, 200, ("<html><body>blocked" + " ".repeat(600) + "</body></html>").getBytes("UTF-8")));
        server.createContext("/upload", x -> {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            // Parts are separated by "--" followed by the boundary taken from the request's
            // Content-Type header.
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            // ISO-8859-1 maps every byte to one char, so binary part contents survive splitting
            // and substring without decoding errors.
            String text = new String(body(x), "ISO-8859-1");
            JSONObject parts = new JSONObject();
            for (String part : text.split(boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                // The value runs from just after the blank line to just before the CRLF that
                // precedes the next boundary.
                String value = part.substring(split + 4, part.length() - 2);
                // Requires ';' or a space before name=, so the name inside filename= is not taken
                // as the field name.
                String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    Js.put(parts, "filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                    Js.put(parts, "fileType", head.replaceAll("(?s).*Content-Type: (\\S+).*", "$1"));
                }
                Js.put(parts, name, value);
            }
            send(x, 200, parts.toString().getBytes("UTF-8"));
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static byte[] body(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) { in.transferTo(out); }
        return out.toByteArray();
    }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows. A length of 0 would instead mean a
        // chunked body of unknown length.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    /**
     * Runs Net.request with a timeout of 5000 and waits for its done result.
     */
    JSONObject request(String method, String path, String headers, String body) throws Exception {
        TestKit.Events events = new TestKit.Events();
        Net.request(method, base + path, headers, body, 5000, events.relay());
        return TestKit.done(events);
    }

    @Test
    public void request() throws Exception {
        JSONObject redirected = request("GET", "/a/start", null, null);
        assertEquals(200, redirected.getInt("code"));
        assertEquals("hello", redirected.getString("body"));

        // With empty headers JSON, a POST body goes out as application/json; charset=utf-8. An
        // explicit content-type header replaces that default.
        assertEquals("POST application/json; charset=utf-8 {\"a\":1}", request("POST", "/echo", "{}", "{\"a\":1}").getString("body"));
        assertEquals("PUT text/plain x", request("PUT", "/echo", "{\"content-type\":\"text/plain\"}", "x").getString("body"));
        JSONObject head = request("HEAD", "/echo", null, null);
        assertEquals(200, head.getInt("code"));
        // HEAD gives the status code and an empty body.
        assertEquals("", head.getString("body"));

        // A 404 comes back as a normal result carrying the code and body, not as an error event.
        JSONObject missing = request("GET", "/missing", null, null);
        assertEquals(404, missing.getInt("code"));
        assertEquals("no such thing", missing.getString("body"));
    }

    /**
     * Waits with idleUntil until the events report an end. It returns null when the job ended in
     * an error instead of done.
     */
    JSONObject download(String path, String options, TestKit.Events events) {
        Net.download(base + path, new File(dir, "f.bin").getPath(), options, events.relay());
        TestKit.idleUntil(events::ended);
        return events.done == null ? null : Js.parse(events.done);
    }

    /**
     * The partial file that the download keeps beside the target, and resumes from when resume is
     * set.
     */
    File part() { return new File(dir, "f.bin.part"); }

    @Test
    public void downloadFreshAndResumed() throws Exception {
        TestKit.Events fresh = new TestKit.Events();
        JSONObject result = download("/file", null, fresh);
        assertEquals(200, result.getInt("code"));
        assertArrayEquals(DATA, Files.readAll(new File(result.getString("path"))));
        assertTrue(fresh.progress.get(0).startsWith("正在连接 127.0.0.1"));
        // 5000 bytes round to 0.0 MB in the progress text.
        assertEquals("正在下载 0.0 / 0.0 MB", fresh.progress.get(fresh.progress.size() - 1));

        // A 1200-byte .part with resume set must send bytes=1200- and join the 206 remainder onto
        // it to rebuild DATA.
        Files.writeAll(part(), Arrays.copyOf(DATA, 1200));
        result = download("/file", "{\"resume\":true}", new TestKit.Events());
        assertEquals("bytes=1200-", lastRange);
        assertEquals(206, result.getInt("code"));
        assertArrayEquals(DATA, Files.readAll(new File(dir, "f.bin")));

        Files.writeAll(part(), Arrays.copyOf(DATA, 1200));
        // When the server ignores Range and answers 200, the result must still equal DATA exactly.
        // The stale partial bytes must not end up in front of the full body.
        result = download("/whole", "{\"resume\":true}", new TestKit.Events());
        assertEquals(200, result.getInt("code"));
        assertArrayEquals(DATA, Files.readAll(new File(dir, "f.bin")));

        // The .part is already complete, so the range request starts at 5000 and gets a 416. The
        // job must still report 206 with all 5000 bytes and leave no .part behind.
        Files.writeAll(part(), DATA);
        result = download("/file", "{\"resume\":true}", new TestKit.Events());
        assertEquals(206, result.getInt("code"));
        assertEquals(DATA.length, result.getLong("bytes"));
        assertFalse(part().exists());
    }

    @Test
    public void downloadRefusesHtmlAndShortFiles() throws Exception {
        TestKit.Events html = new TestKit.Events();
        // With rejectHtml set, the HTML page must end in an error instead of a saved file.
        download("/page", "{\"rejectHtml\":true}", html);
        assertEquals("下载源返回的不是文件（可能被拦截了）", html.error);

        TestKit.Events small = new TestKit.Events();
        // A minBytes of 100000 against a 5000-byte file gives the incomplete-file error. The .part
        // is kept and no f.bin is produced.
        download("/file", "{\"minBytes\":100000}", small);
        assertEquals("下回来的文件不完整（0.0MB），重试一次", small.error);
        assertTrue(part().exists());
        assertFalse(new File(dir, "f.bin").exists());
    }

    @Test
    public void uploadSendsFieldsAndFile() throws Exception {
        // The quotes in this file name come out as underscores in the uploaded filename parameter,
        // as the assertion below checks.
        File src = new File(dir, "take \"1\".wav");
        Files.writeAll(src, "RIFF-data".getBytes("UTF-8"));
        TestKit.Events events = new TestKit.Events();
        Net.upload(base + "/upload", "audio", src.getPath(), "{\"fields\":{\"user\":\"u1\",\"lang\":\"zh\"}}", events.relay());
        JSONObject result = TestKit.done(events);
        JSONObject parts = new JSONObject(result.getString("body"));
        assertEquals("u1", parts.getString("user"));
        assertEquals("zh", parts.getString("lang"));
        assertEquals("RIFF-data", parts.getString("audio"));
        assertEquals("take _1_.wav", parts.getString("filename"));
        assertEquals("audio/wav", parts.getString("fileType"));
        // The last upload fraction reported must be exactly 1.0.
        assertEquals(1.0, events.fractions.get(events.fractions.size() - 1), 0);
    }

    @Test
    public void probe() throws Exception {
        TestKit.Events ok = new TestKit.Events();
        Net.probe(base + "/file", 5000, ok.relay());
        JSONObject good = TestKit.done(ok);
        assertTrue(good.getBoolean("ok"));
        // The probe requests only bytes 0-16383, and still reports the file's 5000 bytes.
        assertEquals("bytes=0-16383", lastRange);
        assertEquals(DATA.length, good.getInt("bytes"));

        TestKit.Events page = new TestKit.Events();
        Net.probe(base + "/page", 5000, page.relay());
        JSONObject bad = TestKit.done(page);
        assertFalse(bad.getBoolean("ok"));
        // An HTML answer makes the probe fail with an error message instead of ok.
        assertEquals("不是模型", bad.getString("error"));
    }

    @Test
    public void serviceHeadersForAFixedTime() throws Exception {
        long now = 1_797_000_000_000L;
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd'T'HH", Locale.ROOT);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder hex = new StringBuilder();
        // Recomputes the expected header: the hex MD5 of the salt text followed by now's UTC hour,
        // formatted as yyyy-MM-dd'T'HH.
        for (byte b : MessageDigest.getInstance("MD5").digest(("YOUR_SALT" + hour.format(now)).getBytes("UTF-8")))
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));

        JSONObject headers = new JSONObject(Net.serviceHeaders("dev-1", now));
        assertEquals(hex.toString(), headers.getString("X-Client-header"));
        assertEquals("dev-1", headers.getString("X-Device-Id"));
        // An empty device id leaves X-Device-Id out of the headers.
        assertFalse(new JSONObject(Net.serviceHeaders("", now)).has("X-Device-Id"));
        // One minute later and with a null id, the client header must be unchanged, since the
        // hashed input includes only the hour of the time.
        assertEquals(headers.getString("X-Client-header"),
                new JSONObject(Net.serviceHeaders(null, now + 60_000)).getString("X-Client-header"));
    }
}
