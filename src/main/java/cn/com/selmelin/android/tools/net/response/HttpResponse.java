/*
 * Callback base for SyncHttpClient: send calls onResponse once, on the requesting thread, and each
 * subclass must store status in statusCode.
 */
package cn.com.selmelin.android.tools.net.response;

/**
 * 同步请求的应答
 */
public abstract class HttpResponse {

    protected int statusCode;

    /** HTTP状态码，未连上时为0 */
    public int getStatusCode() {
        return statusCode;
    }

    /** body：应答内容，未连上时为原因 */
    public abstract void onResponse(int status, byte[] body);
}
