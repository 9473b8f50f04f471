/*
 * Stand-in for the account-opening server, which cannot be had here: a small working replacement on the
 * JDK's HttpServer, its data in stubs/data.json. Its OCR is a plain stand-in: it returns the ID fields
 * that its data holds for the phone number.
 */
package cn.com.selmelin.android.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    public final JsonObject data;
    /** sjh -> (stepName -> 保存的表单 JSON) */
    public final Map<String, JsonObject> steps = new ConcurrentHashMap<>();
    public volatile Headers lastHeaders;
    private final Map<String, Map.Entry<String, PublicKey>> certs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public StandInServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of("stubs/data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        s.start();
        System.out.println(s.getPort());
    }

    private void handle(HttpExchange x) throws IOException {
        lastHeaders = x.getRequestHeaders();
        int code = 200;
        byte[] bin = null;
        JsonObject r;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String ct = lastHeaders.getFirst("Content-Type");
            Map<String, String> p = form(x.getRequestURI().getRawQuery());
            if (ct == null || !ct.startsWith("multipart/")) p.putAll(form(new String(body, UTF_8)));
            JsonObject init = data.getAsJsonObject("initData");
            JsonObject cust = data.getAsJsonObject("customers").getAsJsonObject(p.getOrDefault("sjh", ""));
            switch (x.getRequestURI().getPath()) {
                case "/wskh/init" -> {
                    if (cust == null) {
                        r = no("无此手机号的开户数据");
                        break;
                    }
                    JsonObject d = init.deepCopy();
                    cust.entrySet().stream().filter(e -> !e.getKey().equals("ocr")).forEach(e -> d.add(e.getKey(), e.getValue().deepCopy()));
                    r = ok();
                    r.add("initData", d);
                }
                case "/wskh/step" -> {
                    String sjh = p.get("sjh"), name = p.get("stepName"), form = p.get("formJson");
                    if (sjh == null || name == null || form == null) {
                        r = no("缺少 sjh/stepName/formJson");
                        break;
                    }
                    if (cust == null) {
                        r = no("无此手机号的开户数据");
                        break;
                    }
                    steps.computeIfAbsent(sjh, k -> new JsonObject()).add(name, JsonParser.parseString(form));
                    r = ok();
                }
                case "/wskh/dict" -> {
                    JsonElement d = data.getAsJsonObject("dicts").get(p.getOrDefault("name", ""));
                    if (d == null) {
                        code = 404;
                        r = no("没有字典 " + p.get("name"));
                    } else {
                        r = ok();
                        r.add("dict", d);
                    }
                }
                case "/wskh/ocr" -> {
                    if (cust == null) {
                        r = no("无此手机号的证件照");
                        break;
                    }
                    r = cust.getAsJsonObject("ocr").deepCopy();
                    r.addProperty("success", true);
                }
                case "/wskh/checkSf" -> {
                    String note = checkSf(p, init);
                    r = note == null ? ok() : no(note);
                }
                case "/wskh/fxpc" -> r = fxpc(p, init.getAsJsonObject("fxpcJson"));
                case "/wskh/xy" -> {
                    JsonElement t = data.getAsJsonObject("xyTexts").get(p.getOrDefault("id", ""));
                    if (t == null) r = no("没有协议 " + p.get("id"));
                    else {
                        r = ok();
                        r.add("XYNR", t);
                    }
                }
                case "/wskh/cert" -> {
                    PublicKey k = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(p.get("publicKey"))));
                    String sn = String.format("%016X", random.nextLong()), dn = "CN=" + p.get("khxm") + ",OU=" + p.get("sjh");
                    certs.put(sn, Map.entry(dn, k));
                    r = ok();
                    r.addProperty("SN", sn);
                    r.addProperty("DN", dn);
                }
                case "/wskh/sign" -> {
                    Map.Entry<String, PublicKey> c = certs.get(p.getOrDefault("SN", ""));
                    if (c == null) r = no("证书不存在");
                    else if (!c.getKey().equals(p.get("DN"))) r = no("证书主题不符");
                    else if (!verify(c.getValue(), p)) r = no("签名验证失败");
                    else {
                        r = ok();
                        r.addProperty("recordid", UUID.randomUUID().toString());
                    }
                }
                case "/file/upload" -> {
                    byte[] f = filePart(ct, body);
                    if (f.length == 0) {
                        code = 400;
                        r = no("上传的文件为空");
                        break;
                    }
                    String id = UUID.randomUUID().toString();
                    files.put(id, f);
                    r = ok();
                    r.addProperty("fileId", id);
                }
                case "/file/download" -> {
                    bin = files.get(p.getOrDefault("fileId", ""));
                    if (bin == null) code = 404;
                    r = no("文件不存在");
                }
                default -> {
                    code = 404;
                    r = no("没有该路径");
                }
            }
        } catch (Exception e) {
            code = 400;
            r = no("请求有误：" + e);
        }
        byte[] out = bin == null ? r.toString().getBytes(UTF_8) : bin;
        x.getResponseHeaders().set("Content-Type", bin == null ? "application/json;charset=UTF-8" : "application/octet-stream");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        return r;
    }

    private static JsonObject no(String note) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("note", note);
        return r;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** multipart/form-data 中名为 file 的部分的内容；没有时为空数组 */
    private static byte[] filePart(String ct, byte[] body) {
        String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h > 0 && part.substring(0, h).contains("; name=\"file\"")) return part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
        }
        return new byte[0];
    }

    /** 身份证与营业部校验：通过时为 null，否则为说明 */
    private static String checkSf(Map<String, String> p, JsonObject init) {
        String z = p.getOrDefault("zjbh", "");
        if (!"0".equals(p.get("zjlb"))) return "证件类别须为身份证";
        if (!z.matches("\\d{17}[\\dXx]")) return "身份证号码格式有误";
        try {
            LocalDate.parse(z.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return "出生日期有误";
        }
        int s = 0;
        for (int i = 0; i < 17; i++) s += (z.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        if ("10X98765432".charAt(s % 11) != Character.toUpperCase(z.charAt(17))) return "校验位有误";
        for (JsonElement e : init.getAsJsonArray("yybArr")) if (e.getAsJsonObject().get("id").getAsString().equals(p.get("yyb"))) return null;
        return "营业部不存在";
    }

    private static JsonObject fxpc(Map<String, String> p, JsonObject fx) {
        Map<String, String> answers = new HashMap<>();
        for (String t : p.getOrDefault("tmdac", "").split(";")) {
            int i = t.indexOf(':');
            if (i > 0) answers.put(t.substring(0, i), t.substring(i + 1));
        }
        int score = 0, n = 0;
        for (JsonElement e : fx.getAsJsonArray("tmRecords")) {
            JsonObject q = e.getAsJsonObject();
            if (!q.get("WJID").getAsString().equals(p.get("wjid"))) continue;
            n++;
            JsonObject a = null;
            for (JsonElement d : q.getAsJsonArray("DAXX"))
                if (d.getAsJsonObject().get("DAID").getAsString().equals(answers.get(q.get("TMID").getAsString()))) a = d.getAsJsonObject();
            if (a == null) return no("题目“" + q.get("TMMC").getAsString() + "”未作答");
            score += a.get("FS").getAsInt();
        }
        if (n == 0) return no("没有问卷 " + p.get("wjid"));
        for (JsonElement e : fx.getAsJsonArray("bzRecords")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("MIN").getAsInt() <= score && score <= b.get("MAX").getAsInt()) {
                JsonObject r = ok();
                r.addProperty("cpdf", score);
                r.addProperty("cpdj", b.get("DJ").getAsString());
                r.addProperty("cpdjsm", b.get("MC").getAsString());
                return r;
            }
        }
        return no("得分 " + score + " 没有对应的风险等级");
    }

    private static boolean verify(PublicKey k, Map<String, String> p) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(k);
            s.update(p.get("text").getBytes(UTF_8));
            return s.verify(Base64.getMimeDecoder().decode(p.get("sign")));
        } catch (Exception e) {
            return false;
        }
    }
}
