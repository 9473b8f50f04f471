/*
 * Sends HTTP requests to one configurable server through a single shared SyncHttpClient and
 * returns the filled response handler to the caller. The static block attaches an SSL socket
 * factory built from a bundled certificate and fetches the shared ObjectLruCache, so the
 * InjectApplication application must exist before the class is first touched. Every request
 * address is getServer plus a relative url, so initConfig and addHeader affect all later calls.
 * Only get reads and fills the cache.
 */
package cn.com.selmelin.android.util;

import android.text.TextUtils;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.tools.cache.ObjectLruCache;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.SyncHttpClient;
import cn.com.selmelin.android.tools.net.TrustAnyVerifiClientSSLSocketFactory;
import cn.com.selmelin.android.tools.net.response.BinaryHttpResponse;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Http请求引擎
 */
public class EasyHttpEngine {

    private static String ip = "http://192.168.1.100";
    private static String port = "8081";
    /**
     * Shared by every request, so headers added through addHeader and the SSL setup persist across
     * all calls.
     */
    private static SyncHttpClient client = new SyncHttpClient();
    public static boolean useCache = true;
    private static ObjectLruCache lruCache;

    static {
        try {
            client.setSSLSocketFactory(getSSLSocketFactory());
        } catch (IOException e) {
            // A missing or unreadable certificate asset therefore fails class initialisation, and
            // every later use of the class fails with it.
            throw new RuntimeException(e);
        }
        lruCache = ObjectLruCache.getInstance();
    }

    /**
     * 配置服务器地址
     *
     * @param ip
     * @param port
     */
    public static void initConfig(String ip, String port) {
        EasyHttpEngine.ip = ip;
        EasyHttpEngine.port = port;
    }

    /**
     * 添加统一请求头部，适用于添加token等消息
     *
     * @param header
     * @param value
     */
    public static void addHeader(String header, String value) {
        client.addHeader(header, value);
    }

    /**
     * 获取https安全套接字
     *
     * @return
     * @throws IOException
     */
    public static SSLSocketFactory getSSLSocketFactory()
            throws IOException {
        // Opens the custom.p12 asset and passes the stream, passwords and alias to the factory
        // builder; a new factory is built on each call.
        return TrustAnyVerifiClientSSLSocketFactory.getDefineSSLSocketFactory(
                InjectApplication.getApplication().getAssets()
                        .open("custom.p12"), "<P12_PASSWORD>", "custom",
                "<P12_PASSWORD>");
    }

    /**
     * 获取服务器ip
     *
     * @return
     */
    public static String getIp() {
        return ip;
    }

    /**
     * 获取服务器端口
     *
     * @return
     */
    public static String getPort() {
        return port;
    }

    /**
     * The key must be in the form get builds, the relative url plus its query string, without the
     * server part.
     */
    public static void clearCache(String key) {
        lruCache.remove(key);
    }

    public static String getServer() {
        // An empty or null port yields the bare ip; otherwise ip, a colon and the port, so port
        // 8081 appends ":8081".
        return TextUtils.isEmpty(port) ? ip : (ip + ":" + port);
    }

    /**
     * post请求
     *
     * @param url     请求地址
     * @param manager
     */
    public static JsonHttpResponse request(String url, RequestParams manager) {
        JsonHttpResponse handler = new JsonHttpResponse();
        LogUtils.d("请求地址:" + getServer() + url);
        LogUtils.d("请求内容:" + manager.toString());
        // manager must not be null, since its toString is logged first; the handler is returned
        // once post returns.
        client.post(getServer() + url, manager, handler);
        return handler;
    }

    /**
     * get请求
     *
     * @param url     请求地址
     * @param manager 参数
     * @param cache   是否缓存
     * @return
     */
    public static JsonHttpResponse get(String url, RequestParams manager, boolean cache) {
        JsonHttpResponse handler = new JsonHttpResponse();
        // The key holds only the relative url and params, so the same path on another server maps
        // to the same cache entry.
        String key = SyncHttpClient.getUrlWithQueryString(url, manager);
        if (cache) {
            JsonHttpResponse response = (JsonHttpResponse) lruCache.get(key);
            if (response != null) {
                // A hit returns the stored handler object itself with no request, so callers share
                // that instance.
                return response;
            }
        }
        LogUtils.d("请求地址:" + getServer() + key);
        client.get(getServer() + key, handler);
        // Only HTTP 200 responses are stored, and a false cache flag still stores successful
        // results.
        if (handler.getStatusCode() == HttpURLConnection.HTTP_OK) {
            lruCache.put(key, handler);
        }
        return handler;
    }

    /**
     * 上传附件
     *
     * @param url
     * @param manager
     * @param file
     * @return
     * @throws FileNotFoundException
     */
    public static JsonHttpResponse uploadFile(String url, RequestParams manager,
                                              File file) throws FileNotFoundException {
        JsonHttpResponse handler = new JsonHttpResponse();
        if (manager == null) {
            // A null manager is replaced so the file can always be attached under the field name
            // "file".
            manager = new RequestParams();
        }
        manager.put("file", file);
        LogUtils.d("请求地址:" + getServer() + url);
        LogUtils.d("请求内容:" + manager.toString());
        client.post(getServer() + url, manager, handler);
        return handler;
    }

    /**
     * 上传附件
     *
     * @param url
     * @param manager
     * @param file
     * @return
     */
    public static JsonHttpResponse uploadFile(String url, RequestParams manager,
                                              InputStream file) {
        JsonHttpResponse handler = new JsonHttpResponse();
        if (manager == null) {
            manager = new RequestParams();
        }
        manager.put("file", file);
        // Unlike the File overload, this one logs nothing before posting.
        client.post(getServer() + url, manager, handler);
        return handler;
    }

    /**
     * 下载文件
     *
     * @return
     */
    public static BinaryHttpResponse downLoadFile(String url, RequestParams manager) {
        BinaryHttpResponse handler = new BinaryHttpResponse();
        // Downloads use POST with the given params and a BinaryHttpResponse instead of the JSON
        // handler.
        client.post(getServer() + url, manager, handler);
        return handler;
    }

}
