/*
 * Ordered key/value store for one request. SyncHttpClient reads the package-private map directly
 * to build a form or multipart body, and toString gives the query-string form.
 */
package cn.com.selmelin.android.tools.net;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数，值为 String、File 或 InputStream
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps insertion order; putting an existing key replaces its value but keeps
     * its first position.
     */
    final Map<String, Object> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, File file) throws FileNotFoundException {
        // Checked at put time, so a missing path or a directory fails here rather than when the
        // request is sent.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        params.put(key, file);
    }

    public void put(String key, InputStream stream) {
        params.put(key, stream);
    }

    static String fileName(Object file) {
        // Streams have no name, so they are labelled "file".
        return file instanceof File ? ((File) file).getName() : "file";
    }

    /** 字段按 UTF-8 url 编码以 & 相连，附件只写文件名 */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            sb.append('&').append(Uri.encode(e.getKey())).append('=')
                    .append(v instanceof String ? Uri.encode((String) v) : "[" + fileName(v) + "]");
        }
        // Every pair gets a leading '&' and the first one is cut off: a="x y" followed by b=File
        // f.jpg gives a=x%20y&b=[f.jpg].
        return sb.length() == 0 ? "" : sb.substring(1);
    }
}
