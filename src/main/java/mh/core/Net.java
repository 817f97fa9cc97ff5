package mh.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * HTTP 工具：请求、下载、上传、探测都在 Job 后台线程里执行。
 */
public final class Net {

  private static final String SERVICE_UA =
      "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 "
          + "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

  /**
   * 服务接口共用的请求头（JSON 字符串）。
   * {@code X-Client-header} 是 md5(盐 + UTC 时间 "yyyy-MM-ddTHH") 的十六进制串；
   * deviceId 非空时附带 {@code X-Device-Id}。
   */
  public static String serviceHeaders(String deviceId) throws Exception {
    return serviceHeaders(deviceId, System.currentTimeMillis());
  }

  /**
   * The time is a parameter, so the output depends only on deviceId and nowMillis.
   */
  static String serviceHeaders(String deviceId, long nowMillis) throws Exception {
    // A new SimpleDateFormat is made on every call because the class is not thread-safe; with hour
    // precision, the header changes at each UTC hour boundary.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    byte[] md5 = java.security.MessageDigest.getInstance("MD5")
        .digest(("YOUR_SALT" + fmt.format(new java.util.Date(nowMillis))).getBytes("UTF-8"));
    StringBuilder hex = new StringBuilder();
    // The & 0xff stops negative bytes from sign-extending, so each byte gives two lowercase hex
    // digits and the digest gives 32 characters.
    for (byte b : md5) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    JSONObject headers = Js.obj(
        "User-Agent", SERVICE_UA,
        "Referer", "https://acgn.ttson.cn/",
        "Origin", "https://acgn.ttson.cn",
        "X-checkout-Header", "_checkout",
        "X-Client-header", hex.toString(),
        "Accept", "application/json, text/plain, */*",
        "Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
    // An empty deviceId is treated the same as null.
    if (deviceId != null && !deviceId.isEmpty()) Js.put(headers, "X-Device-Id", deviceId);
    return headers.toString();
  }

  /** readText 读取响应文本的上限。 */
  private static final int MAX_TEXT = 16 * 1024 * 1024;

  private static final Charset UTF8 = Charset.forName("UTF-8");

  private Net() {}

  /**
   * 普通请求。有 body 时默认补 application/json，调用方在 headers 里给了 Content-Type 就以它为准。
   *
   * <p>返回 {@code {code, body, ms}} 的 JSON；HTTP 4xx/5xx 也照常返回，只有网络层出错才抛出。
   */
  public static Job request(final String method, final String url,
                            final String headersJson, final String body,
                            final int timeoutMs, Callback cb) {
    return new Job(cb) {
      // This is volatile because onCancel reads it from another thread.
      volatile HttpURLConnection conn;

      @Override
      protected String work() throws Exception {
        long t0 = System.currentTimeMillis();
        Map<String, String> headers = Js.strings(headersJson);
        HttpURLConnection c;
        // Only bodiless GET or HEAD goes through the manual redirect loop in connect; every other
        // request is opened once with openRaw and the body is written to that first URL.
        if (body == null && ("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method))) {
          c = connect(method.toUpperCase(Locale.ROOT), url, headers, timeoutMs, timeoutMs);
          conn = c;
        } else {
          c = openRaw(url, headers, timeoutMs, timeoutMs);
          conn = c;
          c.setRequestMethod(method.toUpperCase(Locale.ROOT));
          if (body != null) {
            byte[] data = body.getBytes(UTF8);
            // Content-Type 缺省才补 JSON；调用方给了就以它为准。
            if (!hasHeader(headers, "Content-Type")) {
              c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            c.setDoOutput(true);
            // 定长而非 chunked。
            c.setFixedLengthStreamingMode(data.length);
            try {
              OutputStream os = c.getOutputStream();
              os.write(data); os.close();
            } catch (IOException e) {
              c.disconnect();
              throw e;
            }
          }
        }
        try {
          int code = c.getResponseCode();
          String text = readText(c, code);
          // ms covers connecting, any redirects and reading the whole body.
          return Js.obj("code", code, "body", text, "ms", System.currentTimeMillis() - t0).toString();
        } finally {
          c.disconnect();
        }
      }

      @Override
      protected void onCancel() {
        // 从另一条线程断开连接，打断阻塞中的读写。
        HttpURLConnection c = conn;
        if (c != null) c.disconnect();
      }
    }.start();
  }

  /**
   * 流式下载到磁盘：先写到 .part，完成后改名为目标文件；可续传，并持续报告进度。
   */
  public static Job download(final String url, final String path, final String optionsJson, Callback cb) {
    return new Job(cb) {
      volatile HttpURLConnection conn;

      @Override
      protected String work() throws Exception {
        JSONObject opt = Js.parse(optionsJson);
        int connectTimeout = opt.optInt("connectTimeout", 10000);
        int readTimeout = opt.optInt("readTimeout", 25000);
        boolean resume = opt.optBoolean("resume", false);
        long minBytes = opt.optLong("minBytes", 0);
        boolean rejectHtml = opt.optBoolean("rejectHtml", false);
        Map<String, String> headers = Js.strings(
            opt.optJSONObject("headers") == null ? null : opt.optJSONObject("headers").toString());

        File out = new File(path);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
          throw new IOException("无法创建目录：" + parent);
        File part = new File(path + ".part");
        long resumeFrom = 0;
        // Resuming takes the .part length as the offset; a zero-length .part means a fresh request
        // with no Range.
        if (resume && part.exists()) resumeFrom = part.length();
        // 不允许续传就从零来：删掉残留的 .part。
        if (!resume && part.exists()) part.delete();
        // This writes into the map from Js.strings, so that map must be mutable.
        if (resumeFrom > 0) headers.put("Range", "bytes=" + resumeFrom + "-");

        progress(-1, "正在连接 " + hostOf(url) + " ...");
        HttpURLConnection c = connect("GET", url, headers, connectTimeout, readTimeout);
        conn = c;
        try {
          int code = c.getResponseCode();
          // 416：Range 越过文件末尾，.part 视为已完整
          if (code == 416 && resumeFrom > 0) {
            // 不足 minBytes 则删掉 .part，下次重来
            if (minBytes > 0 && resumeFrom < minBytes) {
              part.delete();
              throw new IOException("续传位置无效，请重试");
            }
            // This reports 206 because the bytes on disk came from earlier partial responses.
            return finish(part, out, resumeFrom, 206);
          }
          if (code != 200 && code != 206)
            throw new IOException("HTTP " + code);

          // A server that ignores Range and answers 200 gets append false and base 0, so the stale
          // .part is overwritten from the start instead of being extended with a full copy.
          boolean append = (code == 206 && resumeFrom > 0);
          long base = append ? resumeFrom : 0;
          // For a 206 reply, Content-Length counts only the remaining bytes, so the offset is
          // added back: resuming at 1000 with Content-Length 500 gives a total of 1500 when there
          // is no Content-Range.
          long total = parseTotal(c, base);
          InputStream in = c.getInputStream();
          OutputStream fos = new FileOutputStream(part, append);

          byte[] buf = new byte[65536];
          long done = base;
          long lastTick = System.currentTimeMillis();
          double speed = 0;
          long sessionBytes = 0;
          boolean firstRead = true;
          try {
            int n;
            while ((n = in.read(buf)) > 0) {
              // Cancellation is checked once per chunk of up to 64KB.
              checkCancelled();
              if (firstRead) {
                firstRead = false;
                // The HTML check runs only on the first chunk of a fresh download, because resumed
                // data starts mid-file and can begin with any byte.
                if (rejectHtml && base == 0 && looksLikeHtml(buf, n))
                  throw new IOException("下载源返回的不是文件（可能被拦截了）");
              }
              fos.write(buf, 0, n);
              done += n;
              sessionBytes += n;
              long now = System.currentTimeMillis();
              long dt = now - lastTick;
              // 速率按上次统计以来新读到的字节算，至少隔 700ms 更新一次
              if (dt >= 700) {
                // 1,400,000 bytes over 700ms gives 2,000,000 bytes per second.
                speed = sessionBytes * 1000.0 / dt;
                lastTick = now;
                sessionBytes = 0;
              }
              // pct is -1 when the total is unknown.
              double pct = (total > 0) ? Math.min(1.0, (double) done / total) : -1;
              if (pct == 1.0) pct = 0.999; // 100% 留到完成时
              progress(pct, downloadText(done, total, speed));
            }
          } finally {
            // The .part is left on disk when any later check fails, so a later resume can continue
            // from it.
            fos.close();
            in.close();
          }

          // 校验大小：不足 minBytes 或少于总量都算失败
          if (minBytes > 0 && done < minBytes)
            throw new IOException(String.format(Locale.ROOT,
                "下回来的文件不完整（%.1fMB），重试一次", done / 1048576.0));
          // Only a short file fails here; more bytes than the announced total are accepted.
          if (total > 0 && done < total)
            throw new IOException("连接中断，文件没下完");
          return finish(part, out, done, code);
        } finally {
          c.disconnect();
        }
      }

      private String finish(File part, File out, long size, int code) throws IOException {
        // The old target is removed first because renameTo does not reliably replace an existing
        // file.
        if (out.exists() && !out.delete()) throw new IOException("无法覆盖旧文件");
        if (!part.renameTo(out)) {
          // rename 失败（如跨文件系统）时复制再删
          Files.copyFile(part, out);
          part.delete();
        }
        return Js.obj("path", out.getAbsolutePath(), "bytes", size, "code", code).toString();
      }

      @Override
      protected void onCancel() {
        // 从另一条线程断开连接，打断阻塞中的读写。
        HttpURLConnection c = conn;
        if (c != null) c.disconnect();
      }
    }.start();
  }

  static String downloadText(long done, long total, double speed) {
    String s = speed > 0 ? "（" + fmtSpeed(speed) + "）" : "";
    // 5,242,880 of 10,485,760 bytes reads "5.0 / 10.0 MB"; a speed of 0 adds no suffix.
    if (total > 0)
      return String.format(Locale.ROOT, "正在下载 %.1f / %.1f MB%s", done / 1048576.0, total / 1048576.0, s);
    return String.format(Locale.ROOT, "正在下载 %.1f MB%s", done / 1048576.0, s);
  }

  // 超过 1MB/s 显示 MB/s，否则显示 KB/s
  static String fmtSpeed(double bytesPerSec) {
    // Exactly 1048576 bytes per second still shows "1024 KB/s"; 512000 shows "500 KB/s".
    if (bytesPerSec > 1048576)
      return String.format(Locale.ROOT, "%.1f MB/s", bytesPerSec / 1048576);
    return String.format(Locale.ROOT, "%d KB/s", Math.round(bytesPerSec / 1024));
  }

  /**
   * multipart/form-data 上传：可选的文本字段 fields 在前，文件分段在后。
   */
  public static Job upload(final String url, final String field, final String path,
                           final String optionsJson, Callback cb) {
    return new Job(cb) {
      volatile HttpURLConnection conn;

      @Override
      protected String work() throws Exception {
        long t0 = System.currentTimeMillis();
        JSONObject opt = Js.parse(optionsJson);
        int timeout = opt.optInt("timeout", 60000);
        Map<String, String> headers = Js.strings(
            opt.optJSONObject("headers") == null ? null : opt.optJSONObject("headers").toString());

        File src = new File(path);
        if (!src.isFile()) throw new IOException("文件不存在：" + src.getName());
        String mime = opt.optString("mime", "");
        if (mime.isEmpty()) mime = mimeOf(src.getName());

        // 边界由 nanoTime 生成，不扫描文件内容
        String boundary = "----MengHuan" + Long.toHexString(System.nanoTime());
        StringBuilder form = new StringBuilder();
        JSONObject fields = opt.optJSONObject("fields");
        if (fields != null) {
          for (java.util.Iterator<String> it = fields.keys(); it.hasNext();) {
            String name = it.next();
            form.append("--").append(boundary).append("\r\n")
                  .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n\r\n")
                  .append(fields.optString(name)).append("\r\n");
          }
        }
        // Field names, field values and the file field name are written as they are; only quotes
        // in the file name are replaced.
        byte[] head = form
            .append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(field)
            .append("\"; filename=\"").append(src.getName().replace("\"", "_")).append("\"\r\n")
            .append("Content-Type: ").append(mime).append("\r\n\r\n")
            .toString().getBytes(UTF8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(UTF8);
        // The fixed length is header bytes plus the file size read here plus the tail, so the file
        // must not change length while it is sent.
        long total = head.length + src.length() + tail.length;

        // The connect timeout is fixed at 15 seconds; only the read timeout comes from the
        // options.
        HttpURLConnection c = openRaw(url, headers, 15000, timeout);
        conn = c;
        try {
          if (c instanceof HttpsURLConnection) {
            // 每次新建 SSL 工厂，tls12 为 true 时只启用 TLS 1.2
            ((HttpsURLConnection) c).setSSLSocketFactory(new FreshSslFactory(opt.optBoolean("tls12", false)));
          }
          c.setRequestMethod("POST");
          c.setDoOutput(true);
          // 每次请求一条新连接，不复用 keep-alive
          c.setRequestProperty("Connection", "close");
          c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
          // 定长而非 chunked
          c.setFixedLengthStreamingMode(total);
          OutputStream os = c.getOutputStream();
          os.write(head);
          long sent = head.length;
          InputStream fis = new java.io.FileInputStream(src);
          try {
            byte[] buf = new byte[32768];
            int n;
            while ((n = fis.read(buf)) > 0) {
              checkCancelled();
              os.write(buf, 0, n);
              sent += n;
              // When the whole file has been written, this reports 0.99.
              progress(sent * 1.0 / total * 0.99, null); // 最后 1% 留到收到应答
            }
          } finally {
            fis.close();
          }
          os.write(tail);
          os.close();
          progress(1.0, null);
          int code = c.getResponseCode();
          String text = readText(c, code);
          return Js.obj("code", code, "body", text, "ms", System.currentTimeMillis() - t0).toString();
        } finally {
          c.disconnect();
        }
      }

      @Override
      protected void onCancel() {
        HttpURLConnection c = conn; // 同 request：另一线程掐断阻塞的 IO
        if (c != null) c.disconnect();
      }
    }.start();
  }

  // ============================================================
  //  probe：取资源开头一小段，验证是否可用
  // ============================================================

  /**
   * 用 Range 取前 16KB：状态码为 200/206、读到至少 512 字节且首字节不是 '<' 才算可用。
   * 返回 {@code {ok, ms, bytes}} 或 {@code {ok:false, error}}。
   */
  public static Job probe(final String url, final int timeoutMs, Callback cb) {
    return new Job(cb) {
      volatile HttpURLConnection conn;

      @Override
      protected String work() {
        long t0 = System.currentTimeMillis();
        try {
          Map<String, String> headers = new java.util.HashMap<String, String>();
          // The range is 16384 bytes, matching the buffer below.
          headers.put("Range", "bytes=0-16383");
          HttpURLConnection c = connect("GET", url, headers, timeoutMs, timeoutMs);
          conn = c;
          try {
            int code = c.getResponseCode();
            if (code != 200 && code != 206) return fail("HTTP " + code);
            InputStream in = c.getInputStream();
            byte[] buf = new byte[16384];
            int n = 0, total = 0;
            // The read stops when the buffer is full, at end of stream, or once the whole probe
            // has run longer than timeoutMs.
            while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
              total += n;
              if (System.currentTimeMillis() - t0 > timeoutMs) break;
            }
            in.close();
            // Only the very first byte is checked here, with no whitespace skipped, unlike
            // looksLikeHtml.
            if (total < 512 || buf[0] == '<')
              return fail("不是模型");
            return Js.obj("ok", true, "ms", System.currentTimeMillis() - t0, "bytes", total).toString();
          } finally {
            c.disconnect();
          }
        } catch (Exception e) {
          // Every exception becomes an ok:false result, so probe reports failure through its JSON
          // rather than by throwing.
          return fail(e instanceof java.net.SocketTimeoutException ? "超时" : Errors.describe(e));
        }
      }

      private String fail(String reason) {
        return Js.obj("ok", false, "error", reason).toString();
      }

      @Override
      protected void onCancel() {
        HttpURLConnection c = conn;
        if (c != null) c.disconnect();
      }
    }.start();
  }

  static HttpURLConnection openRaw(String url, Map<String, String> headers,
                                   int connectTimeout, int readTimeout) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(connectTimeout);
    c.setReadTimeout(readTimeout);
    c.setUseCaches(false);
    if (headers != null) {
      for (Map.Entry<String, String> e : headers.entrySet())
        c.setRequestProperty(e.getKey(), e.getValue());
    }
    return c;
  }

  /**
   * 手动跟随 3xx 跳转（304 除外，最多 6 次）；Location 为相对地址时按当前 URL 解析。
   */
  static HttpURLConnection connect(String method, String url, Map<String, String> headers,
                                   int connectTimeout, int readTimeout) throws IOException {
    String cur = url;
    // This makes six requests in all, so a chain of up to five redirects resolves and a sixth
    // redirect throws.
    for (int i = 0; i < 6; i++) {
      // Every hop gets the same headers, including any Range.
      HttpURLConnection c = openRaw(cur, headers, connectTimeout, readTimeout);
      // These must be set before getResponseCode, which is what actually sends the request.
      c.setRequestMethod(method);
      c.setInstanceFollowRedirects(false);
      int code = c.getResponseCode();
      // A 304 is not a redirect and goes back to the caller like any other code.
      if (code >= 300 && code < 400 && code != 304) {
        String loc = c.getHeaderField("Location");
        c.disconnect();
        if (loc == null || loc.isEmpty())
          throw new IOException("HTTP " + code + " 但没有跳转地址");
        // Location is resolved against the current URL: from path /a/b, "c" becomes /a/c and "/c"
        // becomes /c.
        cur = new URL(new URL(cur), loc).toString();
        continue;
      }
      return c;
    }
    throw new IOException("跳转次数太多");
  }

  static String readText(HttpURLConnection c, int code) throws IOException {
    // 4xx/5xx 走 getErrorStream。
    InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
    // getErrorStream can be null, for example when there is no error body, and that yields an
    // empty string.
    if (in == null) return "";
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) {
        baos.write(buf, 0, n);
        // The check comes after the write, so up to one buffer past MAX_TEXT is held before this
        // throws.
        if (baos.size() > MAX_TEXT) throw new IOException("返回内容过大");
      }
    } finally {
      in.close();
    }
    return new String(baos.toByteArray(), charsetOf(c.getContentType()));
  }

  /** 读取响应体为字节，超过 max 字节时抛出。 */
  static byte[] readBytes(HttpURLConnection c, int max) throws IOException {
    // getInputStream throws on 4xx/5xx, so this method is meant only for successful responses.
    InputStream in = c.getInputStream();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[32768];
      int n;
      while ((n = in.read(buf)) > 0) {
        baos.write(buf, 0, n);
        if (baos.size() > max) throw new IOException("返回内容过大");
      }
    } finally {
      in.close();
    }
    return baos.toByteArray();
  }

  /**
   * 从 Content-Type 取 charset；没有声明或不认识时用 UTF-8。
   */
  private static Charset charsetOf(String contentType) {
    if (contentType != null) {
      int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
      if (i >= 0) {
        // The name keeps its original case and loses quotes: `text/html; charset="GBK"; x=1` gives
        // GBK.
        String name = contentType.substring(i + 8).replace("\"", "").trim();
        int semi = name.indexOf(';');
        if (semi >= 0) name = name.substring(0, semi);
        // Unknown or illegal names fall through to UTF-8.
        try { return Charset.forName(name); } catch (Exception ignore) {}
      }
    }
    return UTF8;
  }

  /**
   * 总量：优先取 Content-Range 里的总长；否则用 Content-Length 加上偏移，都取不到返回 -1。
   */
  static long parseTotal(HttpURLConnection c, long offset) {
    // Content-Range: bytes 100-199/1234 → 取 '/' 后面的总量
    String cr = c.getHeaderField("Content-Range");
    if (cr != null) {
      int i = cr.lastIndexOf('/');
      if (i >= 0) {
        try {
          return Long.parseLong(cr.substring(i + 1).trim());
        } catch (NumberFormatException ignore) {}
      }
    }
    long len = contentLength(c);
    // A Content-Length of 0 is treated the same as a missing one.
    return (len > 0) ? len + offset : -1;
  }

  /** 读 Content-Length；缺失或格式不对时返回 -1。 */
  static long contentLength(HttpURLConnection c) {
    String cl = c.getHeaderField("Content-Length");
    if (cl == null) return -1;
    try {
      return Long.parseLong(cl.trim());
    } catch (NumberFormatException ignore) {
      return -1;
    }
  }

  private static boolean hasHeader(Map<String, String> headers, String name) {
    // Header names are matched case-insensitively, so "content-type" also counts.
    for (String k : headers.keySet()) if (k.equalsIgnoreCase(name)) return true;
    return false;
  }

  private static boolean looksLikeHtml(byte[] buf, int n) {
    for (int i = 0; i < n; i++) {
      byte b = buf[i];
      // Only ASCII whitespace is skipped, and a chunk made only of whitespace counts as not HTML.
      if (b == ' ' || b == '\n' || b == '\r' || b == '\t') continue;
      return b == '<';
    }
    return false;
  }

  static String hostOf(String url) {
    // A URL that cannot be parsed is shown as it is.
    try { return new URL(url).getHost(); } catch (Exception e) { return url; }
  }

  /** 后缀→MIME。 */
  static String mimeOf(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.endsWith(".mp3")) return "audio/mpeg";
    if (n.endsWith(".wav")) return "audio/wav";
    if (n.endsWith(".m4a")) return "audio/mp4";
    if (n.endsWith(".aac")) return "audio/aac";
    if (n.endsWith(".flac")) return "audio/flac";
    // .opus is reported as audio/ogg.
    if (n.endsWith(".ogg") || n.endsWith(".opus")) return "audio/ogg";
    if (n.endsWith(".mp4")) return "video/mp4";
    if (n.endsWith(".mov")) return "video/quicktime";
    if (n.endsWith(".avi")) return "video/x-msvideo";
    if (n.endsWith(".wmv")) return "video/x-ms-wmv";
    return "application/octet-stream";
  }

  /**
   * 包一层系统默认的 SSLSocketFactory；tls12 为 true 时新建的套接字只启用 TLSv1.2。
   */
  static final class FreshSslFactory extends SSLSocketFactory {
    /**
     * This is the default factory at construction time; later changes to the default do not reach
     * this instance.
     */
    private final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final boolean tls12;

    FreshSslFactory(boolean tls12) { this.tls12 = tls12; }

    // 仅当 tls12 为 true 时把已启用的协议收窄到 TLSv1.2；没有 TLSv1.2 则保持原样。
    private java.net.Socket tune(java.net.Socket s) {
      if (tls12 && s instanceof SSLSocket) {
        SSLSocket ss = (SSLSocket) s;
        List<String> tlsOnly = new ArrayList<String>();
        for (String p : ss.getEnabledProtocols()) if ("TLSv1.2".equals(p)) tlsOnly.add(p);
        if (!tlsOnly.isEmpty()) ss.setEnabledProtocols(tlsOnly.toArray(new String[0]));
      }
      return s;
    }

    @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }

    /**
     * Layered sockets are narrowed the same way as direct ones.
     */
    @Override public java.net.Socket createSocket(java.net.Socket s, String h, int p, boolean a) throws IOException { return tune(base.createSocket(s, h, p, a)); }
    @Override public java.net.Socket createSocket(String h, int p) throws IOException { return tune(base.createSocket(h, p)); }
    @Override public java.net.Socket createSocket(String h, int p, java.net.InetAddress l, int lp) throws IOException { return tune(base.createSocket(h, p, l, lp)); }
    @Override public java.net.Socket createSocket(java.net.InetAddress a, int p) throws IOException { return tune(base.createSocket(a, p)); }
    @Override public java.net.Socket createSocket(java.net.InetAddress a, int p, java.net.InetAddress l, int lp) throws IOException { return tune(base.createSocket(a, p, l, lp)); }
  }
}
