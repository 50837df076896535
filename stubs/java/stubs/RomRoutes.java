/*
 * Stand-in for the ROM part of the app's API server (not the real service): serves six small
 * ROM index files and a C16 device list built below (a few brands, devices, versions and
 * regions), each with an ETag and 304 on a matching If-None-Match and 401 without X-App-Token;
 * answers the C16 link call after checking its sig and the link-resolve call from the same
 * data; and serves generated ROM files under /rom/ with HEAD, Content-Length,
 * Content-Disposition, Accept-Ranges and 206 range answers (files named in NO_RANGE ignore Range).
 * Download URLs in the data are written as {base} and point at this server when served.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class RomRoutes implements StubServer.Route {
    public static final String BAD_SIG = "C16 signature check failed";

    /** ROM files served without range support (HEAD without Accept-Ranges, Range ignored). */
    public static final Set<String> NO_RANGE = Set.of("vermeer_V14.tgz");

    /** "name status" for every index request answered, oldest first. */
    public final List<String> indexLog = new CopyOnWriteArrayList<>();
    /** "file status" for every ROM file GET answered, oldest first. */
    public final List<String> fileLog = new CopyOnWriteArrayList<>();
    /** While positive, each token-checked request is answered 401 and the count drops by one. */
    public final AtomicInteger refuseToken = new AtomicInteger();
    /** While positive, each index 200 answer stops halfway through its body and the count drops by one. */
    public final AtomicInteger cutIndex = new AtomicInteger();
    /** While positive, each C16 link call is treated as carrying a wrong sig. */
    public final AtomicInteger refuseSig = new AtomicInteger();
    /** While set, each ROM file range answer waits until it is counted down (at most 10 s). */
    public volatile CountDownLatch hold;

    private static final Map<String, String> INDEX = Map.of(
            "xiaomi", """
                    {"items":[
                    {"device":"Xiaomi 14","type":"recovery","category":"phone","region":"CN","version":"OS1.0.5.0.UNCCNXM","_osVer":"","codename":"houji","download_url":"{base}/rom/houji_OS1.0.5.0.zip","_ft":"","android":"14","size":"5.2G"},
                    {"device":"Xiaomi 14","type":"recovery","category":"phone","region":"CN","version":"OS1.0.5.0.UNCCNXM","_osVer":"","codename":"houji","download_url":"{base}/rom/houji_OS1.0.5.0.part2.zip","_ft":"","android":"14","size":"5.2G"},
                    {"device":"Redmi K70","type":"fastboot","category":"phone","region":"CN","version":"V14.0.3.0.TNMCNXM","_osVer":"","codename":"vermeer","download_url":"{base}/rom/vermeer_V14.tgz","_ft":"","android":null,"size":null},
                    {"device":"POCO F6","type":"recovery","category":"phone","region":"Global","version":"OS1.0.3.0.UNPMIXM","_osVer":"OS1","codename":"peridot","download_url":"{base}/rom/peridot_OS1.0.3.0.zip","_ft":"","android":"14","size":"4.9G"}
                    ]}""",
            "oneplus", """
                    {"roms":[
                    {"url":"{base}/rom/op12-cn_15.0.zip","device":"OnePlus 12","version":"CPH2581_15.0.0.100(CN01)"},
                    {"url":"{base}/rom/op12-eu_14.0.zip","device":"OnePlus 12","version":"CPH2581_14.0.0.500(EX01)"}
                    ]}""",
            "oppo", """
                    {"devices":[
                    {"device":"OPPO Find X7","roms":[{"url":"{base}/rom/PHZ110-cn_A.20.zip","version":"PHZ110_11_A.20","android_version":"14","size":"6.1G"}]},
                    {"device":"OnePlus Ace 3","brand":"OnePlus","roms":[{"url":"{base}/rom/PJE110-cn_C.10.zip","version":"","coloros_version":"14.0"}]}
                    ]}""",
            "daxiaamu", """
                    {"roms":[
                    {"url":"{base}/rom/RMX3888_A.20.zip","brand":"Realme","device":"Realme GT5 Pro","version":"RMX3888_11_A.20"},
                    {"url":"{base}/rom/CPH2609_F.10.zip","device":"OPPO Reno11","version":"CPH2609_11_F.10"}
                    ]}""",
            "flyme", """
                    [{"download_url":"{base}/rom/flyme21_11.0.zip","device":"Meizu 21","version":"Flyme 11.0","type":"Full","size_mb":"4800"}]""",
            "oplus", """
                    \u673A\u578b: OnePlus 11 (PHB110)
                    - \u7248\u672C: PHB110_11_F.70
                    \u94FE\u63A5: {base}/rom/PHB110_F.70.zip
                    [\u72B6\u6001] OK
                    ---
                    \u673A\u578b: OnePlus Ace 2 (PHK110)
                    - \u7248\u672C: PHK110_11_F.50
                    \u94FE\u63A5: __link__:phk110-f50
                    [\u72B6\u6001] OK
                    """,
            "c16", """
                    {"OP 12":{"CN":["CPH2581_15.0.1.zip","CPH2581_16.0.0.zip"],"IN":["CPH2581_16.0.0.zip"]},
                     "OPPO Find X8":{"CN":["PKB110_16.0.0.zip"]}}""");

    /** "__link__:" values the resolve call knows, and the file each stands for. */
    private static final Map<String, String> LINKS = Map.of("__link__:phk110-f50", "{base}/rom/PHK110_F.50.zip");

    @Override
    public boolean handle(StubServer server, StubServer.Request request) throws IOException {
        String base = server.baseUrl();
        if (request.path.startsWith("/rom/") && ("GET".equals(request.method) || "HEAD".equals(request.method))) {
            serveFile(request);
            return true;
        }
        if ("GET".equals(request.method) && INDEX.containsKey(request.lastSegment)) {
            serveIndex(request, INDEX.get(request.lastSegment).replace("{base}", base));
            return true;
        }
        if (!"POST".equals(request.method)) return false;
        JsonObject body;
        try {
            JsonElement parsed = JsonParser.parseString(request.bodyText());
            if (!parsed.isJsonObject()) return false;
            body = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        if (body.has("sig") && body.has("device")) {
            if (refused(request)) return true;
            c16Links(request, body, base);
            return true;
        }
        if ("resolve-link".equals(request.lastSegment)) {
            if (refused(request)) return true;
            String target = LINKS.get(body.has("url") ? body.get("url").getAsString() : "");
            if (target == null) json(request, "{\"success\":false,\"message\":\"unknown link\"}");
            else json(request, "{\"success\":true,\"data\":\"" + target.replace("{base}", base) + "\"}");
            return true;
        }
        return false;
    }

    /** The bytes served for a ROM file: generated from its name, 150-250 KB. */
    public static byte[] fileBytes(String name) {
        int seed = name.hashCode();
        byte[] data = new byte[150_000 + Math.floorMod(seed, 100_000)];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + seed + (i >> 8));
        return data;
    }

    private boolean refused(StubServer.Request request) throws IOException {
        String token = request.header("X-App-Token");
        if (token == null || token.isEmpty() || refuseToken.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            StubServer.send(request.exchange, 401, "application/json", "{\"success\":false,\"message\":\"unauthorized\"}");
            return true;
        }
        return false;
    }

    private void serveIndex(StubServer.Request request, String text) throws IOException {
        String name = request.lastSegment;
        if (refused(request)) {
            indexLog.add(name + " 401");
            return;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + sha256(text).substring(0, 16) + "\"";
        request.exchange.getResponseHeaders().set("ETag", etag);
        boolean fresh = etag.equals(request.header("If-None-Match"));
        indexLog.add(name + (fresh ? " 304" : " 200"));
        if (!fresh && cutIndex.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            request.exchange.sendResponseHeaders(200, body.length);
            request.exchange.getResponseBody().write(body, 0, body.length / 2);
            request.exchange.getResponseBody().flush();
            return;
        }
        StubServer.send(request.exchange, fresh ? 304 : 200, "application/octet-stream", body);
    }

    private void c16Links(StubServer.Request request, JsonObject body, String base) throws IOException {
        String device = body.get("device").getAsString();
        String region = body.has("region") ? body.get("region").getAsString() : "";
        int version = body.has("version") ? body.get("version").getAsInt() : -1;
        String ts = body.has("ts") ? body.get("ts").getAsString() : "";
        String expected = sha256(request.header("X-App-Token") + "|c16|" + device + "|" + region + "|" + version + "|" + ts);
        if (!expected.equals(body.get("sig").getAsString()) || refuseSig.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            json(request, "{\"success\":false,\"message\":\"" + BAD_SIG + "\"}");
            return;
        }
        JsonObject devices = JsonParser.parseString(INDEX.get("c16")).getAsJsonObject();
        JsonObject regions = devices.has(device) ? devices.getAsJsonObject(device) : new JsonObject();
        JsonArray files = regions.has(region) ? regions.getAsJsonArray(region) : new JsonArray();
        if (version < 0 || version >= files.size()) {
            json(request, "{\"success\":false,\"message\":\"no such version\"}");
            return;
        }
        String file = files.get(version).getAsString();
        json(request, "{\"success\":true,\"data\":[\"" + base + "/rom/" + file + "\"]}");
    }

    private void serveFile(StubServer.Request request) throws IOException {
        String name = request.lastSegment;
        byte[] data = fileBytes(name);
        boolean ranged = !NO_RANGE.contains(name);
        var headers = request.exchange.getResponseHeaders();
        headers.set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        if (ranged) headers.set("Accept-Ranges", "bytes");
        String range = request.header("Range");
        if (ranged && range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            int start = Integer.parseInt(parts[0]);
            int end = parts[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(parts[1]), data.length - 1);
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            byte[] slice = java.util.Arrays.copyOfRange(data, start, end + 1);
            if (!"HEAD".equals(request.method)) fileLog.add(name + " 206");
            CountDownLatch latch = hold;
            try {
                if (latch != null) latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            StubServer.send(request.exchange, 206, "application/octet-stream", slice);
            return;
        }
        if (!"HEAD".equals(request.method)) fileLog.add(name + " 200");
        StubServer.send(request.exchange, 200, "application/octet-stream", data);
    }

    private static void json(StubServer.Request request, String text) throws IOException {
        StubServer.send(request.exchange, 200, "application/json", text);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
