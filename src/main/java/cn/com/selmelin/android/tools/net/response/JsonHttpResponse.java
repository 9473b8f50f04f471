/*
 * Parses the body as a UTF-8 JSON object and falls back to a built failure object, so getJson
 * never returns null after onResponse.
 */
package cn.com.selmelin.android.tools.net.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON应答；不是JSON或未连上时为 {"success":false,"note":原因}
 */
public class JsonHttpResponse extends HttpResponse {

    private JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    @Override
    public void onResponse(int status, byte[] body) {
        statusCode = status;
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            // A JSON array or any text that is not an object throws and takes the fallback; a JSON
            // body sent with a 4xx or 5xx is kept as is.
            json = new JSONObject(text);
        } catch (JSONException e) {
            Map<String, Object> fail = new HashMap<>();
            fail.put("success", false);
            // Status 0 keeps the client's failure text; otherwise the note names the status, e.g.
            // 500 gives 服务器应答有误(HTTP 500).
            fail.put("note", status == 0 ? text : "服务器应答有误(HTTP " + status + ")");
            json = new JSONObject(fail);
        }
    }
}
