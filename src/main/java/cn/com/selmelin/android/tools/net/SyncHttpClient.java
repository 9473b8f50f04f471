/*
 * Blocking HTTP client built on HttpURLConnection. post and get both go through send, which
 * applies the stored headers and timeouts, writes a body only for post, and gives the status and
 * full body to an HttpResponse on the calling thread. write picks a urlencoded body or a multipart
 * body depending on whether any parameter is a File or an InputStream. For https, the apache
 * factory from setSSLSocketFactory is wrapped in Layered so HttpsURLConnection can use it, so that
 * setter must be called before any https request.
 */
package cn.com.selmelin.android.tools.net;

import static java.nio.charset.StandardCharsets.UTF_8;

import cn.com.selmelin.android.tools.net.response.HttpResponse;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.*;
import java.net.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * 同步Http客户端，在调用线程上完成请求
 */
public class SyncHttpClient {

    /**
     * ConcurrentHashMap lets headers be added from another thread while a request iterates over
     * them; it rejects null names and values.
     */
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private SSLSocketFactory ssl;

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        ssl = factory;
    }

    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    /** 表单提交，参数含附件时为 multipart/form-data */
    public void post(String url, RequestParams params, HttpResponse response) {
        // A null params becomes an empty one so write still runs; the setDoOutput(true) in write
        // is what makes HttpURLConnection send a POST, here with an empty urlencoded body.
        send(url, params == null ? new RequestParams() : params, response);
    }

    public void get(String url, HttpResponse response) {
        // Null params skips write, which leaves the connection's default GET method.
        send(url, null, response);
    }

    public static String getUrlWithQueryString(String url, RequestParams params) {
        String query = params == null ? "" : params.toString();
        return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    private void send(String url, RequestParams params, HttpResponse response) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // ssl is dereferenced in this branch, so an https url with no factory set throws
            // NullPointerException, which the IOException handler below does not catch.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new Layered(ssl));
                ((HttpsURLConnection) conn).setHostnameVerifier(ssl.getHostnameVerifier());
            }
            // 15 s to connect and 60 s between reads; a timeout is an IOException and is reported
            // as status 0.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (params != null) {
                write(conn, params);
            }
            // getResponseCode sends the request, so headers and body must be in place before this
            // call.
            int status = conn.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // For 4xx and 5xx the body comes from the error stream, which may be null; copy then
            // leaves the body empty.
            copy(status >= 400 ? conn.getErrorStream() : conn.getInputStream(), body);
            response.onResponse(status, body.toByteArray());
        } catch (IOException e) {
            // Status 0 means no HTTP response was received; the body then carries the failure
            // text, which JsonHttpResponse turns into its note.
            response.onResponse(0, ("网络连接失败: " + e).getBytes(UTF_8));
        }
    }

    private static void write(HttpURLConnection conn, RequestParams params) throws IOException {
        // The boundary is nanoTime in hex and is chosen before any output because it has to appear
        // in the Content-Type header.
        String b = Long.toHexString(System.nanoTime());
        boolean multipart = false;
        for (Object v : params.params.values()) {
            // One File or InputStream value switches the whole body to multipart.
            multipart |= !(v instanceof String);
        }
        conn.setDoOutput(true);
        // Headers are applied before write, so this Content-Type replaces any Content-Type added
        // with addHeader.
        conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + b
                : "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            if (!multipart) {
                // Every value is a String here, so toString gives the urlencoded pairs, e.g.
                // a=1&b=x%20y.
                out.write(params.toString().getBytes(UTF_8));
                return;
            }
            for (Map.Entry<String, Object> e : params.params.entrySet()) {
                Object v = e.getValue();
                // Each part header ends with a blank line: a String part gives name="k", and a
                // file part gives name="k"; filename="f.jpg" (or "file" for a stream). No per-part
                // Content-Type is written.
                out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + (v instanceof String ? "" : "\"; filename=\"" + RequestParams.fileName(v)) + "\"\r\n\r\n").getBytes(UTF_8));
                // copy closes its source, so an InputStream parameter is read and closed by the
                // first send and cannot be sent again.
                copy(v instanceof String ? new ByteArrayInputStream(((String) v).getBytes(UTF_8))
                        : v instanceof File ? new FileInputStream((File) v) : (InputStream) v, out);
                out.write("\r\n".getBytes(UTF_8));
            }
            // The closing delimiter ends with two dashes; the try block then closes the output
            // stream.
            out.write(("--" + b + "--\r\n").getBytes(UTF_8));
        }
    }

    /** 读完并关闭 in（可为 null） */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A null stream copies nothing.
        if (in == null) {
            return;
        }
        // try (in) closes the stream even if reading or writing fails.
        try (in) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
    }

    /** 让 HttpsURLConnection 经 org.apache 的工厂在连好的 socket 上建立 TLS */
    private static class Layered extends javax.net.ssl.SSLSocketFactory {
        /**
         * Apache factory whose createSocket(Socket, host, port, autoClose) adds TLS on top of an
         * open socket.
         */
        private final SSLSocketFactory f;

        Layered(SSLSocketFactory f) {
            this.f = f;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Every other overload ends here after opening a plain socket.
            return f.createSocket(s, host, port, autoClose);
        }

        // 未连接时的入口：先连上，再走上面的方法
        public Socket createSocket(String h, int p) throws IOException { return createSocket(new Socket(h, p), h, p, true); }
        public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return createSocket(new Socket(h, p, l, lp), h, p, true); }
        /**
         * The InetAddress variants pass a host name, so the layered call always receives a name
         * rather than an address.
         */
        public Socket createSocket(InetAddress h, int p) throws IOException { return createSocket(h.getHostName(), p); }
        public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return createSocket(h.getHostName(), p, l, lp); }
        public String[] getDefaultCipherSuites() { return new String[0]; }
        public String[] getSupportedCipherSuites() { return new String[0]; }
    }
}
