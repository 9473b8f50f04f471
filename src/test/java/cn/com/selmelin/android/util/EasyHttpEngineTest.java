/*
 * Runs EasyHttpEngine against a local StandInServer, whose recorded headers and saved steps let
 * the tests check what really went over the wire. The tests cover how the server URL is built,
 * headers, form posts, the response cache, and file upload and download. They also cover
 * LogUploalUtil's background log upload. One server is shared by the whole class, and every test
 * points the engine at it again first.
 */
package cn.com.selmelin.android.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import cn.com.selmelin.android.stub.StandInServer;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.SyncHttpClient;
import cn.com.selmelin.android.tools.net.response.BinaryHttpResponse;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EasyHttpEngineTest {

    private static StandInServer server;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is why getPort is read only after start.
        server = new StandInServer(0);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // This runs before each test because serverWithoutPort leaves the engine pointed at other
        // addresses.
        EasyHttpEngine.initConfig("http://127.0.0.1", String.valueOf(server.getPort()));
    }

    @Test
    public void serverWithoutPort() {
        EasyHttpEngine.initConfig("http://127.0.0.1", "");
        assertEquals("http://127.0.0.1", EasyHttpEngine.getServer());
        EasyHttpEngine.initConfig("http://127.0.0.1", "90");
        assertEquals("http://127.0.0.1:90", EasyHttpEngine.getServer());
    }

    @Test
    public void headerReachesServer() {
        EasyHttpEngine.addHeader("token", "t-1");
        EasyHttpEngine.get("/wskh/dict", null, false);
        assertEquals("t-1", server.lastHeaders.getFirst("token"));
    }

    @Test
    public void requestPostsForm() throws Exception {
        RequestParams p = new RequestParams();
        p.put("sjh", "13800000000");
        p.put("stepName", "jbxx");
        // The '&' and '+' would split or change the value if the form were not encoded. The server
        // must read back exactly the same name.
        p.put("formJson", "{\"KHXM\":\"张三 & 李+四\"}");
        assertTrue(EasyHttpEngine.request("/wskh/step", p).getJson().getBoolean("success"));
        assertEquals("张三 & 李+四", server.steps.get("13800000000").getAsJsonObject("jbxx").get("KHXM").getAsString());
    }

    @Test
    public void getCachedUntilCleared() throws Exception {
        RequestParams p = new RequestParams();
        p.put("name", "GT_ZYDM");
        JsonHttpResponse first = EasyHttpEngine.get("/wskh/dict", p, true);
        assertTrue(first.getJson().getBoolean("success"));
        // With caching on, the second identical GET returns the very same response object, not an
        // equal copy.
        assertSame(first, EasyHttpEngine.get("/wskh/dict", p, true));
        // Cache entries are keyed by the full URL with its query string, so clearing needs the
        // same path and params that were used to fill it.
        EasyHttpEngine.clearCache(SyncHttpClient.getUrlWithQueryString("/wskh/dict", p));
        assertNotSame(first, EasyHttpEngine.get("/wskh/dict", p, true));
    }

    @Test
    public void refusalNotCached() {
        RequestParams p = new RequestParams();
        p.put("name", "NONE");
        JsonHttpResponse first = EasyHttpEngine.get("/wskh/dict", p, true);
        // The server answers 404 for an unknown dictionary name. That response is not kept, so
        // asking again makes a new request.
        assertEquals(404, first.getStatusCode());
        assertNotSame(first, EasyHttpEngine.get("/wskh/dict", p, true));
    }

    @Test
    public void uploadFileAndDownload() throws Exception {
        File f = tmp.newFile("a.txt");
        // The CRLF and the "--x" look like multipart boundaries. A byte-for-byte round trip proves
        // that the upload's framing does not cut or change the content.
        Files.write(f.toPath(), "日志\r\n--x".getBytes(UTF_8));
        assertArrayEquals(Files.readAllBytes(f.toPath()), download(EasyHttpEngine.uploadFile("/file/upload", null, f)));
    }

    @Test
    public void uploadStream() throws Exception {
        // Raw bytes 0, CR, LF and 255 check that a stream upload is sent as binary, with no text
        // conversion.
        byte[] bytes = {0, 13, 10, (byte) 255};
        assertArrayEquals(bytes, download(EasyHttpEngine.uploadFile("/file/upload", null, new ByteArrayInputStream(bytes))));
    }

    /**
     * Downloads the file by the fileId the upload reply returned, so every upload test ends with a
     * full round trip.
     */
    private static byte[] download(JsonHttpResponse up) throws Exception {
        RequestParams p = new RequestParams();
        p.put("fileId", up.getJson().getString("fileId"));
        BinaryHttpResponse r = EasyHttpEngine.downLoadFile("/file/download", p);
        assertEquals(200, r.getStatusCode());
        return r.getData();
    }

    @Test
    public void uploadLogFileDeletesAccepted() throws Exception {
        File dir = tmp.newFolder(), sent = new File(dir, "a.log"), empty = new File(dir, "b.log");
        Files.write(sent.toPath(), "log".getBytes(UTF_8));
        assertTrue(empty.createNewFile());
        LogUploalUtil.uploadLogFile("/file/upload", dir, RuntimeEnvironment.getApplication());
        // The upload runs off the test thread. The loop polls every 50 ms for at most 200 rounds,
        // until the sent file is gone and the failure log for b.log has appeared.
        for (int i = 0; i < 200 && (sent.exists() || ShadowLog.getLogs().stream()
                .noneMatch(l -> l.msg.equals("日志[b.log]上传失败"))); i++) {
            Thread.sleep(50);
        }
        // Only files the server accepted are deleted. The empty b.log fails and stays on disk.
        assertFalse(sent.exists());
        assertTrue(empty.exists());
    }
}
