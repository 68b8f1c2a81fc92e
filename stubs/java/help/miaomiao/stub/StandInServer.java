/*
 * Stand-in for the app's own server (which cannot be had here): a small working replacement on
 * the JDK's HTTP server, listening on loopback only, serving what ApiService and UpdateManager
 * call in the JSON shapes the app reads (code 0 = success). Records, images, uploaded logs and
 * the devices seen are kept under its folder (records.json is read back at start).
 *
 *   stubs/server.sh [--port N] [--dir DIR] [--log-enabled true|false]
 *                   [--version-code N --version-name S --description S --apk FILE]
 */
package help.miaomiao.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final File dir;
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private volatile boolean logEnabled = true;
    private volatile boolean failing = false;
    private volatile int versionCode = 0;
    private volatile String versionName = "", description = "";
    private volatile File apk;

    public StandInServer(int port, File dir) throws IOException {
        this.dir = dir;
        new File(dir, "images").mkdirs();
        new File(dir, "logs").mkdirs();
        File saved = new File(dir, "records.json");
        if (saved.exists()) {
            records.addAll(gson.fromJson(Files.readString(saved.toPath()),
                    new TypeToken<List<Map<String, Object>>>() {}.getType()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public StandInServer start() {
        http.start();
        System.out.println("[server] listening on " + baseUrl() + ", folder " + dir.getAbsolutePath());
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void setLogEnabled(boolean on) { logEnabled = on; }

    /** While failing, the uploads (api/records, api/car/upload-log) answer HTTP 500. */
    public void setFailing(boolean on) { failing = on; }

    public void setVersion(int code, String name, String desc, File apkFile) {
        versionCode = code;
        versionName = name;
        description = desc;
        apk = apkFile;
    }

    public synchronized List<Map<String, Object>> records() { return new ArrayList<>(records); }

    public synchronized Map<String, Map<String, String>> devices() { return new LinkedHashMap<>(devices); }

    public File logDir() { return new File(dir, "logs"); }

    /** Adds a record as if another car had uploaded it; returns its id. */
    public synchronized int addRecord(double lat, double lng, String address) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("latitude", lat);
        r.put("longitude", lng);
        r.put("address", address);
        return store(r);
    }

    private synchronized int store(Map<String, Object> r) {
        int id = records.size() + 1;
        r.put("id", id);
        records.add(r);
        try {
            Files.writeString(new File(dir, "records.json").toPath(), gson.toJson(records));
        } catch (IOException e) {
            System.out.println("[server] records.json not written: " + e);
        }
        return id;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Object answer;
        int status = 200;
        try {
            if (failing && method.equals("POST") && (path.equals("/api/records") || path.equals("/api/car/upload-log"))) {
                status = 500;
                answer = result(1, "服务器繁忙", null);
            } else if (method.equals("POST") && path.equals("/api/records")) {
                answer = uploadRecord(ex);
            } else if (method.equals("GET") && path.equals("/api/records/nearby")) {
                answer = nearby(query(ex));
            } else if (method.equals("POST") && path.equals("/api/heartbeat")) {
                Map<String, String> body = gson.fromJson(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
                body.put("last_seen", String.valueOf(System.currentTimeMillis()));
                synchronized (this) {
                    devices.put(body.get("device_id"), body);
                }
                answer = result(0, "ok", null);
            } else if (method.equals("POST") && path.equals("/api/car/upload-log")) {
                answer = uploadLog(ex);
            } else if (method.equals("GET") && path.equals("/api/car/config")) {
                answer = result(0, "ok", Map.of("log_enabled", logEnabled));
            } else if (method.equals("GET") && path.equals("/api/car/version")) {
                answer = version();
            } else if (method.equals("GET") && path.startsWith("/download/") && apk != null
                    && path.substring("/download/".length()).equals(apk.getName())) {
                byte[] bytes = Files.readAllBytes(apk.toPath());
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
                System.out.println("[server] " + method + " " + path + " -> 200, " + bytes.length + " bytes");
                return;
            } else {
                status = 404;
                answer = result(404, "not found", null);
            }
        } catch (Exception e) {
            status = 400;
            answer = result(400, "bad request: " + e.getMessage(), null);
        }
        byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, json.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(json);
        }
        System.out.println("[server] " + method + " " + path + " -> " + status + " " + new String(json, StandardCharsets.UTF_8));
    }

    private static Map<String, Object> result(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    private Object uploadRecord(HttpExchange ex) throws IOException {
        Map<String, Part> parts = Multipart.parse(ex);
        Part image = parts.get("image");
        if (!parts.containsKey("latitude") || !parts.containsKey("longitude") || image == null || image.filename == null) {
            return result(2, "缺少 latitude、longitude 或 image", null);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            if (e.getValue().filename == null) r.put(e.getKey(), e.getValue().text());
        }
        r.put("latitude", Double.parseDouble((String) r.get("latitude")));
        r.put("longitude", Double.parseDouble((String) r.get("longitude")));
        File file = new File(new File(dir, "images"), System.nanoTime() + "_" + new File(image.filename).getName());
        Files.write(file.toPath(), image.data);
        r.put("image", file.getName());
        return result(0, "ok", Map.of("id", store(r)));
    }

    private Object nearby(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        double radius = Double.parseDouble(q.get("radius"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : records()) {
            double d = distanceMeters(lat, lng, ((Number) r.get("latitude")).doubleValue(),
                    ((Number) r.get("longitude")).doubleValue());
            if (d <= radius) found.add(r);
        }
        return result(0, "ok", found);
    }

    /** Great-circle distance on a sphere of the earth's mean radius. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private Object uploadLog(HttpExchange ex) throws IOException {
        Map<String, Part> parts = Multipart.parse(ex);
        Part log = parts.get("log");
        Part device = parts.get("device_id");
        if (log == null || log.filename == null || device == null) return result(2, "缺少 device_id 或 log", null);
        String name = device.text().replaceAll("[^A-Za-z0-9_-]", "_") + "_" + new File(log.filename).getName();
        Files.write(new File(logDir(), name).toPath(), log.data);
        return result(0, "ok", null);
    }

    private Object version() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("versionCode", versionCode);
        data.put("versionName", versionName);
        data.put("description", description);
        File file = apk;
        data.put("fileSize", file != null ? file.length() : 0);
        data.put("downloadUrl", file != null ? baseUrl() + "download/" + file.getName() : "");
        return result(0, "ok", data);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** multipart/form-data: the parts by name. */
    static final class Multipart {
        static Map<String, Part> parse(HttpExchange ex) throws IOException {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) throw new IOException("not multipart");
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] delim = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;  // CRLF after the delimiter
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Part part = new Part();
                part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                part.filename = attribute(headers, "filename");
                parts.put(attribute(headers, "name"), part);
                pos = next;
            }
            return parts;
        }

        private static String attribute(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        StandInServer server = new StandInServer(Integer.parseInt(opt.getOrDefault("port", "8080")),
                new File(opt.getOrDefault("dir", "target/server")));
        server.setLogEnabled(Boolean.parseBoolean(opt.getOrDefault("log-enabled", "true")));
        if (opt.containsKey("version-code")) {
            server.setVersion(Integer.parseInt(opt.get("version-code")), opt.getOrDefault("version-name", ""),
                    opt.getOrDefault("description", ""), opt.containsKey("apk") ? new File(opt.get("apk")) : null);
        }
        server.start();
    }
}
