/*
 * Turns throwables into short user-facing messages and builds a bounded stack dump for logs.
 */
package mh.core;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** 把一堆出错的异常换成人话，别让人对着日志猜。 */
public final class Errors {

    private Errors() {}

    /**
     * 取前三层 "异常名: 消息" 和各自前八行堆栈，拼成一段字符串，最长 2000 字符。
     */
    public static String stack(Throwable e) {
        // A null throwable gives an empty string instead of failing.
        if (e == null) return "";
        StringBuilder b = new StringBuilder();
        int depth = 0;
        // Follows the cause chain at most three levels deep.
        for (Throwable t = e; t != null && depth < 3; t = t.getCause(), depth++) {
            if (depth > 0) b.append("Caused by: ");
            b.append(t.getClass().getName()).append(": ").append(t.getMessage()).append('\n');
            StackTraceElement[] st = t.getStackTrace();
            for (int i = 0; i < st.length && i < 8; i++) {
                b.append("  at ").append(st[i]).append('\n');
            }
        }
        // For example, a 2500-character dump is cut to its first 2000 characters.
        return b.length() > 2000 ? b.substring(0, 2000) : b.toString();
    }

    /**
     * 把异常换成人话。认得的直接说明原因；认不出的就用异常消息，没消息用异常类名。
     */
    public static String describe(Throwable e) {
        if (e instanceof OutOfMemoryError) {
            return "内存不够了，换一段短一点的音频试试";
        }
        if (e instanceof UnknownHostException) {
            return "网络不可用，或者域名解析失败";
        }
        // SocketTimeoutException is a kind of InterruptedIOException, so it must be tested first
        // or it would get the interrupted message.
        if (e instanceof SocketTimeoutException) {
            return "连接超时，网络太慢或服务器没响应";
        }
        if (e instanceof ConnectException) {
            return "连不上服务器";
        }
        if (e instanceof SSLException) {
            return "安全连接失败（" + brief(e) + "）";
        }
        if (e instanceof InterruptedIOException) {
            return "连接被中断";
        }
        if (e instanceof FileNotFoundException) {
            return "文件不存在或无法读取：" + brief(e);
        }
        // 包了一层的用因层
        Throwable c = e.getCause();
        // Unwraps a wrapper that has no message or is a plain RuntimeException and describes its
        // cause instead; the c != e check prevents recursing on a self-cause.
        if (c != null && c != e && (e.getMessage() == null
                || (e instanceof RuntimeException && e.getClass() == RuntimeException.class))) {
            return describe(c);
        }
        return brief(e);
    }

    /** 取去掉首尾空白的消息；没消息就退到异常类名，绝不返回空串。 */
    private static String brief(Throwable e) {
        String m = e.getMessage();
        // Blank messages fall back to the simple class name, e.g. "IOException".
        if (m != null && !m.trim().isEmpty()) {
            return m.trim();
        }
        return e.getClass().getSimpleName();
    }
}
