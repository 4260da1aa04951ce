/*
 * Replacement server standing in for the outside HTTP API, for runs and tests (JDK HttpServer on
 * loopback). It answers from stubs/host/api-data.json:
 *  - POST /web/version/index (version=<versionCode>&platform=android): {"code":301} when the sent
 *    version is the newest release, else {"code":200,"data":{version, download_url, upgrade_point,
 *    is_update}} (is_update 2 when a newer release is marked force, else 1);
 *  - POST /service/kisdepclient/get_web_prod_conninfo (State, AppID, Timestamp, Sign, Cipher):
 *    checks Sign = md5hex(Timestamp + AppID + AppKey + State), decrypts Cipher (Base64,
 *    AES/CBC/PKCS5Padding, key = hash(AppKey, State), IV = State) to {"code","browserid"}, looks
 *    the product up and answers the same way encrypted: {"Result","Msg","State","Data"}.
 * Every request is recorded.
 */
package com.galsavo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HttpApiServer implements AutoCloseable {
    public static final Path DEFAULT_DATA = Paths.get("stubs/host/api-data.json");

    static class Data {
        Map<String, List<Release>> releases = new LinkedHashMap<>();
        List<AppCred> apps = new ArrayList<>();
        long timestampToleranceSeconds;
        List<Product> products = new ArrayList<>();
    }

    static class Release {
        int versionCode;
        String version = "", download_url = "", upgrade_point = "";
        boolean force;
    }

    static class AppCred { String appId, appKey; }

    static class Product {
        String code, browserid;
        boolean expired;
        JsonObject data;
    }

    /** One recorded request: path, decoded form fields (plus "request" = decrypted cipher), result code. */
    public record Request(String path, Map<String, String> params, int result) {}

    private final Data data;
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    public HttpApiServer() throws IOException { this(DEFAULT_DATA); }

    public HttpApiServer(Path dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        }
    }

    /** Listens on 127.0.0.1:port (0 = ephemeral); returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/web/version/index", ex -> handle(ex, this::version));
        server.createContext("/service/kisdepclient/get_web_prod_conninfo", ex -> handle(ex, this::conninfo));
        server.start();
        return getPort();
    }

    public synchronized int getPort() { return server == null ? -1 : server.getAddress().getPort(); }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    @Override public void close() { stop(); }

    public List<Request> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Waits for a request on this path; null on timeout. */
    public Request awaitRequest(String path, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) if (r.path().equals(path)) return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                requests.wait(left);
            }
        }
    }

    // ---- handlers ----

    interface Handler { String answer(String path, Map<String, String> params, int[] result) throws Exception; }

    private void handle(HttpExchange ex, Handler h) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        int[] result = {0};
        String body;
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                body = "{\"code\":405,\"msg\":\"POST only\"}";
            } else {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : form.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
                body = h.answer(path, params, result);
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        synchronized (requests) {
            requests.add(new Request(path, Collections.unmodifiableMap(params), status == 200 ? result[0] : status));
            requests.notifyAll();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String version(String path, Map<String, String> p, int[] result) {
        JsonObject o = new JsonObject();
        List<Release> rel = data.releases.get(p.getOrDefault("platform", ""));
        int sent;
        try {
            sent = Integer.parseInt(p.getOrDefault("version", "").trim());
        } catch (NumberFormatException e) {
            sent = -1;
        }
        if (rel == null || rel.isEmpty() || sent < 0) {
            o.addProperty("code", rel == null || rel.isEmpty() ? 404 : 400);
            o.addProperty("msg", rel == null || rel.isEmpty() ? "unknown platform" : "bad version");
        } else {
            Release newest = rel.get(0);
            boolean force = false;
            for (Release r : rel) {
                if (r.versionCode > newest.versionCode) newest = r;
                if (r.versionCode > sent && r.force) force = true;
            }
            if (sent >= newest.versionCode) {
                o.addProperty("code", 301);
            } else {
                o.addProperty("code", 200);
                JsonObject d = new JsonObject();
                d.addProperty("version", newest.version);
                d.addProperty("download_url", newest.download_url);
                d.addProperty("upgrade_point", newest.upgrade_point);
                d.addProperty("is_update", force ? 2 : 1);
                o.add("data", d);
            }
        }
        result[0] = o.get("code").getAsInt();
        return o.toString();
    }

    private String conninfo(String path, Map<String, String> p, int[] result) throws Exception {
        String state = p.getOrDefault("State", ""), appId = p.getOrDefault("AppID", "");
        // Timestamp and Cipher are URL-encoded by the client before the form encodes them again.
        String ts = URLDecoder.decode(p.getOrDefault("Timestamp", ""), StandardCharsets.UTF_8);
        String cipher = URLDecoder.decode(p.getOrDefault("Cipher", ""), StandardCharsets.UTF_8);
        String sign = p.getOrDefault("Sign", "");
        String appKey = null;
        for (AppCred a : data.apps) if (a.appId.equals(appId)) appKey = a.appKey;
        JsonObject o = new JsonObject();
        if (appKey == null || state.getBytes(StandardCharsets.UTF_8).length != 16) {
            // No key to answer with: a plain refusal.
            result[0] = appKey == null ? 403 : 400;
            o.addProperty("Result", result[0]);
            o.addProperty("Msg", appKey == null ? "应用未授权" : "请求参数错误");
            o.addProperty("State", state);
            return o.toString();
        }
        byte[] key = hash(appKey, state).getBytes(StandardCharsets.UTF_8);
        byte[] iv = state.getBytes(StandardCharsets.UTF_8);
        String msg = "";
        Product found = null;
        if (!md5hex(ts + appId + appKey + state).equalsIgnoreCase(sign)) {
            result[0] = 401;
            msg = "签名校验失败";
        } else if (!fresh(ts)) {
            result[0] = 408;
            msg = "请求已过期，请校准时间后重试";
        } else {
            JsonObject req;
            try {
                byte[] plain = aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(cipher), key, iv);
                req = new Gson().fromJson(new String(plain, StandardCharsets.UTF_8), JsonObject.class);
            } catch (Exception e) {
                req = null;
            }
            if (req == null) {
                result[0] = 400;
                msg = "数据解密失败";
            } else {
                String code = str(req, "code"), browser = str(req, "browserid");
                p.put("request", req.toString());
                for (Product pr : data.products) {
                    if (pr.code.equals(code) && (pr.browserid == null || pr.browserid.equals("*") || pr.browserid.equals(browser))) found = pr;
                }
                if (found == null) {
                    result[0] = 404;
                    msg = "未找到该产品";
                } else if (found.expired) {
                    result[0] = 410;
                    msg = "该产品已过期";
                    found = null;
                } else {
                    result[0] = 200;
                }
            }
        }
        o.addProperty("Result", result[0]);
        o.addProperty("Msg", msg);
        o.addProperty("State", state);
        if (found != null) o.add("Data", found.data);
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, o.toString().getBytes(StandardCharsets.UTF_8), key, iv));
    }

    private boolean fresh(String ts) {
        if (data.timestampToleranceSeconds <= 0) return true;
        try {
            LocalDateTime t = LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Shanghai"));
            return Math.abs(Duration.between(t, now).getSeconds()) <= data.timestampToleranceSeconds;
        } catch (Exception e) {
            return false;
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    // ---- the key derivation and codec the client uses, re-done here ----

    /** hash(M, salt) = base64(swap(salt + base64(MD5HEX(swap(M + salt)).upper))).lower, first 16 chars. */
    static String hash(String m, String salt) throws Exception {
        String md5 = md5hex(swap(m + salt)).toUpperCase();
        String b64 = swap(salt + Base64.getEncoder().encodeToString(md5.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(b64.getBytes(StandardCharsets.UTF_8)).toLowerCase().substring(0, 16);
    }

    /** Interleaves the two halves (the first one longer by the odd char): "ABCDE" -> "ADBEC". */
    static String swap(String s) {
        int half = s.length() / 2, left = half + s.length() % 2;
        char[] out = new char[s.length()];
        for (int i = 0; i < out.length; i++) out[i] = i % 2 == 0 ? s.charAt(i / 2) : s.charAt(left + i / 2);
        return new String(out);
    }

    static String md5hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] aes(int mode, byte[] in, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(in);
    }
}
