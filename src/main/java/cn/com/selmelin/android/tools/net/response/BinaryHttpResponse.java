/*
 * Keeps the raw body bytes for the caller; after a connection failure they hold the error text and
 * the status is 0, so check getStatusCode first.
 */
package cn.com.selmelin.android.tools.net.response;

/**
 * 二进制应答（文件下载）
 */
public class BinaryHttpResponse extends HttpResponse {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    @Override
    public void onResponse(int status, byte[] body) {
        statusCode = status;
        data = body;
    }
}
