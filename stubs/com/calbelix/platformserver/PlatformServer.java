package com.calbelix.platformserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the measurement platform server that the SDK (com.calbelix) talks to, which cannot
 * be had here. A plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers from
 * what it is sent and from its own state: sessions it created, the users in users.json, the
 * agents it registered, the reports, client logs, feedback and uploads it received. Its data
 * folder (default stubs/platform-server) holds users.json, config.json (the static parts of the
 * hello), installers/ (the update store: mobile-version.json and the APK), media/ (the video the agent plays; a placeholder: an MP4 header and padding)
 * and web/ (the pages the app's web modules open: the assist-test portal and a help page).
 * The hello lists this server itself as the reference agents, which serve the measurement paths
 * /speed/&lt;n&gt;.data and /uri-for-speed-test-only.
 * The same answers are also served over TLS on a second port ({@link #httpsUrl()}), for callers that
 * force https on the address (the speed-test SDK); its key is tls.p12 in the data folder, a
 * self-signed certificate for 127.0.0.1 made with keytool (password "platform").
 * <p>
 * Start: {@code java -cp target/classes:<gson jar> com.calbelix.platformserver.PlatformServer [port] [dataDir] [tlsPort]}
 */
public class PlatformServer {

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final File dataDir;
    private final JsonObject config;
    private final JsonArray users;
    private final Random random = new Random();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextDeviceId = new AtomicInteger(1000);
    private final AtomicInteger nextFeedbackId = new AtomicInteger(1);
    private final AtomicInteger nextResultId = new AtomicInteger(1);
    private final AtomicLong uploadedBytes = new AtomicLong();
    private final List<JsonObject> agents = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> clientLogs = new ArrayList<>();
    private final List<JsonObject> failedReferences = new ArrayList<>();
    private final Map<Integer, JsonObject> feedbacks = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public PlatformServer(int port, int tlsPort, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.config = JsonParser.parseString(read("config.json")).getAsJsonObject();
        this.users = JsonParser.parseString(read("users.json")).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(new File(dataDir, "tls.p12"))));
        tlsServer.setExecutor(server.getExecutor());
        tlsServer.createContext("/", this::handle);
    }

    private static SSLContext tlsContext(File keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "platform".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "platform".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one; its TLS port is a free one) with the data folder given. */
    public static PlatformServer start(int port, File dataDir) throws IOException {
        return start(port, 0, dataDir);
    }

    public static PlatformServer start(int port, int tlsPort, File dataDir) throws IOException {
        PlatformServer s = new PlatformServer(port, tlsPort, dataDir);
        s.server.start();
        s.tlsServer.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/platform-server");
        PlatformServer s = start(port, args.length > 2 ? Integer.parseInt(args[2]) : 28443, dir);
        System.out.println("Platform server stand-in on " + s.url() + " and " + s.httpsUrl() + " (data " + dir.getAbsolutePath() + ")");
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the address to save as the SDK's server. */
    public String url() {
        return "http://" + hostPort();
    }

    /** https://127.0.0.1:tls-port: the same server over TLS. */
    public String httpsUrl() {
        return "https://127.0.0.1:" + tlsServer.getAddress().getPort();
    }

    public String verifyCode(String sessionId) {
        JsonObject s = sessions.get(sessionId);
        return s == null || !s.has("verifyCode") ? null : s.get("verifyCode").getAsString();
    }

    public synchronized List<JsonObject> agents() {
        return new ArrayList<>(agents);
    }

    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<JsonObject> clientLogs() {
        return new ArrayList<>(clientLogs);
    }

    public synchronized List<JsonObject> feedbacks() {
        return new ArrayList<>(feedbacks.values());
    }

    public byte[] upload(String fileName) {
        return uploads.get(fileName);
    }

    public long uploadedBytes() {
        return uploadedBytes.get();
    }

    private String hostPort() {
        return "127.0.0.1:" + port();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/speed/") && path.endsWith(".data")) {
                speedData(ex, path, query);
                return;
            }
            if (path.equals("/uri-for-speed-test-only")) {
                long n = drain(ex.getRequestBody());
                uploadedBytes.addAndGet(n);
                JsonObject o = ok();
                o.addProperty("size", n);
                send(ex, 200, o);
                return;
            }
            if (path.equals("/fileUpload")) {
                fileUpload(ex);
                return;
            }
            if (path.startsWith("/data/installers/lastest/")) {
                sendFile(ex, new File(dataDir, "installers"), path.substring("/data/installers/lastest/".length()));
                return;
            }
            if (path.startsWith("/media/") || path.startsWith("/web/")) {
                sendFile(ex, dataDir, path.substring(1));
                return;
            }
            if (path.equals("/getVerifyCodeImage")) {
                verifyCodeImage(ex, query);
                return;
            }
            byte[] raw = readAll(ex.getRequestBody());
            JsonObject body = parseBody(ex, raw);
            JsonObject answer = answer(path, body, query, ex);
            if (answer == null) {
                send(ex, 404, error(404, "no such path: " + path));
            } else {
                send(ex, 200, answer);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, error(500, String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject answer(String path, JsonObject body, Map<String, String> query, HttpExchange ex) {
        switch (path) {
            case "/":
                return ok();
            case "/hello":
                return hello(body, ex);
            case "/getRelatedSystemPropertyList": {
                JsonObject distribute = new JsonObject();
                distribute.addProperty("foreignServerUrl", url());
                JsonObject row = new JsonObject();
                row.addProperty("propertyValue", distribute.toString());
                return rows(row);
            }
            case "/getCustomizePropertyList":
                return rows(config.getAsJsonArray("customizeProperties"));
            case "/getReferenceAgentList": {
                JsonObject o = ok();
                o.add("2".equals(query.get("type")) ? "referenceAgents" : "rows", referenceAgents());
                return o;
            }
            case "/reportFailedReference":
                failedReferences.add(body);
                return ok();
            case "/createSession": {
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, new JsonObject());
                JsonObject o = ok();
                o.addProperty("sessionId", id);
                return o;
            }
            case "/login":
                return login(body);
            case "/jwtLogin":
                return login(JsonParser.parseString(body.get("data").getAsString()).getAsJsonObject());
            case "/logout":
                sessions.remove(str(body, "sessionId"));
                return ok();
            case "/registerTrafficAgent":
                return registerAgent(body);
            case "/agentRegister":
                return connectAgent(body);
            case "/aaaServerLog":
                return aaa(body);
            case "/reportWebTestResult": {
                JsonObject o = ok();
                JsonArray items = new JsonArray();
                // The client may send its result list as one element of "items".
                for (JsonElement e : body.has("items") ? body.getAsJsonArray("items") : new JsonArray()) {
                    if (e.isJsonArray()) {
                        items.addAll(e.getAsJsonArray());
                    } else {
                        items.add(e);
                    }
                }
                JsonArray results = new JsonArray();
                for (JsonElement e : items) {
                    JsonObject stored = new JsonObject();
                    stored.addProperty("resultId", nextResultId.getAndIncrement());
                    results.add(stored);
                    JsonObject report = new JsonObject();
                    report.addProperty("clientId", str(body, "clientId"));
                    report.addProperty("cause", query.get("cause"));
                    report.addProperty("retry", query.get("retry"));
                    report.addProperty("regionCode", query.get("anhuiExtra"));
                    report.add("item", e);
                    reports.add(report);
                }
                o.addProperty("count", items.size());
                // each stored result's id, from which the client shows its serial number
                o.add("results", results);
                return o;
            }
            case "/rest/cmcc_softprobe/v1/home_gateway/net_diagnose_hgu/hguNetSpeed": {
                JsonArray rows = new JsonArray();
                reports.forEach(rows::add);
                JsonObject data = new JsonObject();
                data.add("rows", rows);
                JsonObject o = ok();
                o.add("data", data);
                return o;
            }
            case "/updateClientSoftwareLog": {
                JsonArray items = body.has("items") ? body.getAsJsonArray("items") : new JsonArray();
                items.forEach(e -> clientLogs.add(e.getAsJsonObject()));
                JsonObject o = ok();
                o.addProperty("count", items.size());
                return o;
            }
            case "/getClientSoftwareLog":
                return clientLog(query);
            case "/updateWebFeedback": {
                JsonArray results = new JsonArray();
                JsonArray items = body.has("items") ? body.getAsJsonArray("items") : new JsonArray();
                for (JsonElement e : items) {
                    JsonObject fb = e.getAsJsonObject().deepCopy();
                    int id = nextFeedbackId.getAndIncrement();
                    fb.addProperty("id", String.valueOf(id));
                    fb.addProperty("submitTime", System.currentTimeMillis() * 1000);
                    fb.addProperty("replyDescription", "");
                    fb.addProperty("replyTime", "0");
                    feedbacks.put(id, fb);
                    JsonObject r = new JsonObject();
                    r.addProperty("id", String.valueOf(id));
                    results.add(r);
                }
                JsonObject o = ok();
                o.add("results", results);
                return o;
            }
            case "/getWebFeedbackList": {
                String ids = query.getOrDefault("ids", "-1");
                JsonArray rows = new JsonArray();
                for (Map.Entry<Integer, JsonObject> e : feedbacks.entrySet()) {
                    if ("-1".equals(ids) || Arrays.asList(ids.split(",")).contains(String.valueOf(e.getKey()))) {
                        rows.add(e.getValue());
                    }
                }
                return rows(rows);
            }
            default:
                return null;
        }
    }

    /**
     * The base hello (empty request) carries the server properties. The foreign hello asks for
     * the parts it needs: the client as this server sees it, the MobileIQ settings and the
     * reference agents, which are this server itself.
     */
    private JsonObject hello(JsonObject body, HttpExchange ex) {
        JsonObject o = ok();
        o.add("serverProperties", config.get("serverProperties"));
        o.add("moduleConfig", config.get("moduleConfig"));
        o.add("dataExport", config.get("dataExport"));
        if (bool(body, "needClient")) {
            JsonObject client = new JsonObject();
            client.addProperty("hostIp", ex.getRemoteAddress().getAddress().getHostAddress());
            client.addProperty("hostPort", ex.getRemoteAddress().getPort());
            client.add("location", config.get("location"));
            client.add("operator", config.get("operator"));
            o.add("client", client);
        }
        if (bool(body, "needMobileIq")) {
            // The diagnosis's web site is this server's home page.
            JsonObject mobileIq = config.getAsJsonObject("mobileIq").deepCopy();
            mobileIq.getAsJsonObject("diagnosis").addProperty("internetWebSites", url() + "/");
            o.add("mobileIq", mobileIq);
        }
        if (bool(body, "needReference")) {
            o.add("referenceAgents", referenceAgents());
        }
        if (bool(body, "needReferenceApacheAgent")) {
            o.add("referenceApacheAgents", referenceAgents());
        }
        return o;
    }

    private JsonArray referenceAgents() {
        JsonArray list = new JsonArray();
        int count = Math.max(2, config.get("referenceAgentCount").getAsInt());
        for (int i = 1; i <= count; i++) {
            JsonObject a = new JsonObject();
            a.addProperty("hostIp", hostPort());
            a.addProperty("protocol", "http");
            a.addProperty("name", "reference-" + i);
            a.add("location", config.get("location"));
            a.add("operator", config.get("operator"));
            a.addProperty("disabled", 0);
            JsonObject attributes = new JsonObject();
            attributes.addProperty("extra", hostPort());
            a.addProperty("attributes", attributes.toString());
            list.add(a);
        }
        return list;
    }

    /**
     * authCode = md5(sessionId + "-" + MD5("nts-" + password)), the inner digest in upper case;
     * the verify code is checked when serverProperties.verifyCodeEnabled is set.
     */
    private JsonObject login(JsonObject body) {
        String sessionId = str(body, "sessionId");
        JsonObject session = sessions.get(sessionId);
        if (session == null) {
            return error(1, "unknown session");
        }
        boolean verify = config.getAsJsonObject("serverProperties").get("verifyCodeEnabled").getAsBoolean();
        if (verify && !str(body, "verifyCode").equalsIgnoreCase(verifyCode(sessionId) == null ? "" : verifyCode(sessionId))) {
            return error(2, "wrong verify code");
        }
        for (JsonElement e : users) {
            JsonObject user = e.getAsJsonObject();
            if (!str(user, "username").equals(str(body, "username"))) {
                continue;
            }
            String expected = md5(sessionId + "-" + md5("nts-" + str(user, "password")).toUpperCase());
            if (!expected.equalsIgnoreCase(str(body, "authCode"))) {
                break;
            }
            session.addProperty("username", str(user, "username"));
            JsonObject u = new JsonObject();
            u.addProperty("username", str(user, "username"));
            u.addProperty("nickname", str(user, "nickname"));
            JsonObject o = ok();
            o.add("user", u);
            o.addProperty("sessionId", sessionId);
            o.addProperty("webDeviceId", str(user, "webDeviceId"));
            return o;
        }
        return error(3, "wrong username or password");
    }

    private JsonObject registerAgent(JsonObject body) {
        String sessionId = str(body, "sessionId");
        if (!sessions.containsKey(sessionId)) {
            return error(1, "unknown session");
        }
        String name = str(body, "userId").split(",")[0];
        if (name.isEmpty() || "null".equals(name)) {
            return error(4, "no agent name");
        }
        JsonObject agent = body.deepCopy();
        for (JsonObject known : agents) {
            if (str(known, "userId").equals(str(body, "userId"))) {
                agent.addProperty("deviceId", str(known, "deviceId"));
            }
        }
        if (!agent.has("deviceId")) {
            agent.addProperty("deviceId", String.valueOf(nextDeviceId.getAndIncrement()));
            agents.add(agent);
        }
        JsonObject o = ok();
        o.addProperty("imsi", name);
        o.addProperty("sessionId", sessionId);
        o.addProperty("deviceId", str(agent, "deviceId"));
        return o;
    }

    /**
     * The measurement agent (CloudAgent) connects with the device id that login (webDeviceId) or
     * /registerTrafficAgent gave; an unknown id is refused.
     */
    private JsonObject connectAgent(JsonObject body) {
        String deviceId = str(body, "deviceId");
        boolean known = false;
        for (JsonObject agent : agents) {
            known |= str(agent, "deviceId").equals(deviceId);
        }
        for (JsonElement e : users) {
            known |= str(e.getAsJsonObject(), "webDeviceId").equals(deviceId);
        }
        return known && !deviceId.isEmpty() ? ok() : error(5, "unknown device " + deviceId);
    }

    /** The line's bandwidth for the address asked for, as the AAA gateway would give it. */
    private JsonObject aaa(JsonObject body) {
        JsonObject info = config.getAsJsonObject("aaa").deepCopy();
        info.addProperty("framedip", str(body, "framedip"));
        info.addProperty("starttime", System.currentTimeMillis() / 1000);
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("serialNo", str(body, "serialNo"));
        o.add("info", info);
        return o;
    }

    private JsonObject clientLog(Map<String, String> query) {
        String hw = query.getOrDefault("hardwareIdentify", "");
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        List<JsonObject> match = new ArrayList<>();
        for (JsonObject log : clientLogs) {
            if (hw.isEmpty() || hw.equals(str(log, "hardwareIdentify"))) {
                match.add(log);
            }
        }
        JsonArray rows = new JsonArray();
        for (int i = start; i < match.size() && i < start + limit; i++) {
            rows.add(match.get(i));
        }
        JsonObject o = rows(rows);
        o.addProperty("total", match.size());
        return o;
    }

    private void speedData(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String n = path.substring("/speed/".length(), path.length() - ".data".length());
        long size = Long.parseLong(query.getOrDefault("size", n));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] chunk = new byte[8192];
            for (long left = size; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
    }

    /** A multipart/form-data POST; the part named fileUpload is kept under its file name. */
    private void fileUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, error(400, "not multipart"));
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + "boundary=".length()).trim();
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.contains("name=\"fileUpload\"")) {
                continue;
            }
            String head = part.substring(0, headEnd);
            int f = head.indexOf("filename=\"");
            String name = f < 0 ? "fileUpload" : head.substring(f + 10, head.indexOf('"', f + 10));
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            uploads.put(name, bytes);
            JsonObject o = ok();
            o.addProperty("fileName", name);
            o.addProperty("size", bytes.length);
            send(ex, 200, o);
            return;
        }
        send(ex, 400, error(400, "no fileUpload part"));
    }

    /** A PNG of the session's new verify code (four digits), sized as asked. */
    private void verifyCodeImage(HttpExchange ex, Map<String, String> query) throws IOException {
        JsonObject session = sessions.get(query.getOrDefault("session", ""));
        if (session == null) {
            send(ex, 403, error(1, "unknown session"));
            return;
        }
        String code = String.format("%04d", random.nextInt(10000));
        session.addProperty("verifyCode", code);
        int w = Integer.parseInt(query.getOrDefault("width", "95"));
        int h = Integer.parseInt(query.getOrDefault("height", "21"));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        int scale = Math.max(1, Math.min(h / 7, w / 20));
        for (int i = 0; i < code.length(); i++) {
            drawDigit(img, code.charAt(i) - '0', 2 + i * 4 * scale + i * scale, (h - 5 * scale) / 2, scale);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private static void drawDigit(BufferedImage img, int d, int x0, int y0, int s) {
        for (int i = 0; i < 15; i++) {
            if (DIGITS[d].charAt(i) != '1') {
                continue;
            }
            for (int dx = 0; dx < s; dx++) {
                for (int dy = 0; dy < s; dy++) {
                    int x = x0 + (i % 3) * s + dx, y = y0 + (i / 3) * s + dy;
                    if (x < img.getWidth() && y >= 0 && y < img.getHeight()) {
                        img.setRGB(x, y, 0x1A237E);
                    }
                }
            }
        }
    }

    private void sendFile(HttpExchange ex, File root, String name) throws IOException {
        File f = new File(root, URLDecoder.decode(name, "UTF-8"));
        if (name.contains("..") || !f.isFile()) {
            send(ex, 404, error(404, "no such file: " + name));
            return;
        }
        if (name.endsWith(".html")) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private static JsonObject parseBody(HttpExchange ex, byte[] raw) throws IOException {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject o = new JsonObject();
        if (text.isEmpty()) {
            return o;
        }
        if (type.contains("x-www-form-urlencoded")) {
            parseQuery(text).forEach(o::addProperty);
            return o;
        }
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : o;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 0);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject rows(JsonElement rowOrRows) {
        JsonArray rows = rowOrRows.isJsonArray() ? rowOrRows.getAsJsonArray() : new JsonArray();
        if (rowOrRows.isJsonObject()) {
            rows.add(rowOrRows);
        }
        JsonObject o = ok();
        o.add("rows", rows);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static long drain(InputStream in) throws IOException {
        long total = 0;
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            total += n;
        }
        return total;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
