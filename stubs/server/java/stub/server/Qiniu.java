package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for Qiniu's cloud storage as its Android SDK 7.3.15 uses it, and for the app server's
 * /app/qiniu/upload_tokens.php that hands out upload tokens: the zone query
 * (https://uc.qbox.me/v2/query), the form upload (POST / on an upload host, plain http) and the
 * chunked upload (mkblk, bput, mkfile). An upload needs a token this server signed and that has
 * not expired; the file is kept in the store and served back at http://host/files/key.
 */
final class Qiniu {

    private static final String ACCESS_KEY = "stub-access-key";
    private static final String BUCKET = "app-files";

    private final Store store;
    private final byte[] secret;
    /** Chunked uploads in progress: context -> bytes so far. */
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();

    Qiniu(StubServer server) {
        this.store = server.store;
        this.secret = store.token(20).getBytes(StandardCharsets.US_ASCII);
    }

    static Qiniu register(StubServer server, Map<String, Api.Handler> routes) {
        final Qiniu qiniu = new Qiniu(server);
        routes.put("/app/qiniu/upload_tokens.php", qiniu::uploadToken);
        return qiniu;
    }

    /**
     * An upload token and the address prefix the files will have; also before any log-in, as the
     * registration screens upload the avatar and the verification photos before the account exists.
     */
    private JsonObject uploadToken(Req req) throws Exception {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", BUCKET);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
        String token = ACCESS_KEY + ":" + b64(hmac(encoded)) + ":" + encoded;
        JsonObject data = new JsonObject();
        data.addProperty("upToken", token);
        data.addProperty("host", "http://" + req.host + "/files/");
        return Api.ok(data);
    }

    /** GET /v2/query?ak=..&bucket=..: the upload hosts of the bucket's zone. */
    JsonObject zone(Req req) {
        JsonObject up = new JsonObject();
        for (String line : new String[] {"acc", "src", "old_acc", "old_src"}) {
            JsonObject hosts = new JsonObject();
            JsonArray main = new JsonArray();
            main.add(line.endsWith("acc") ? "upload.qiniup.com" : "up.qiniup.com");
            JsonArray backup = new JsonArray();
            backup.add(line.endsWith("acc") ? "upload.qbox.me" : "up.qbox.me");
            hosts.add("main", main);
            hosts.add("backup", backup);
            up.add(line, hosts);
        }
        JsonObject zone = new JsonObject();
        zone.addProperty("ttl", 86400);
        zone.add("up", up);
        return zone;
    }

    /** Answers one request to an upload host, or null when the path is not Qiniu's. */
    Reply upload(Req req) throws Exception {
        String path = req.path;
        if (!"POST".equals(req.method)) {
            return null;
        }
        if (path.equals("/")) {
            if (!validToken(req.param("token"))) {
                return error(401, "bad token");
            }
            Req.Part file = req.files.get("file");
            if (file == null) {
                return error(400, "file is missing");
            }
            if (req.param("crc32") != null && !req.param("crc32").equals(String.valueOf(crc32(file.data)))) {
                return error(406, "crc32 not match");
            }
            String key = req.param("key");
            if (key == null || key.isEmpty()) {
                key = hash(file.data);
            }
            return keep(key, file.data, file.contentType);
        }
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("UpToken ") || !validToken(auth.substring("UpToken ".length()))) {
            if (path.startsWith("/mkblk/") || path.startsWith("/bput/") || path.startsWith("/mkfile/")) {
                return error(401, "bad token");
            }
            return null;
        }
        if (path.startsWith("/mkblk/")) {
            String ctx = store.token(12);
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(req.body, 0, req.body.length);
            synchronized (blocks) {
                blocks.put(ctx, block);
            }
            return chunk(ctx, req, block.size());
        }
        if (path.startsWith("/bput/")) {
            String[] parts = path.split("/");
            String ctx = parts.length > 2 ? parts[2] : "";
            ByteArrayOutputStream block;
            synchronized (blocks) {
                block = blocks.get(ctx);
            }
            if (block == null) {
                return error(701, "block context expired");
            }
            block.write(req.body, 0, req.body.length);
            return chunk(ctx, req, block.size());
        }
        if (path.startsWith("/mkfile/")) {
            // /mkfile/<size>[/mimeType/<b64>][/fname/<b64>][/key/<b64>], body "ctx1,ctx2,..."
            String[] parts = path.split("/");
            String key = null;
            String mime = null;
            for (int i = 3; i + 1 < parts.length; i += 2) {
                String value = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
                if (parts[i].equals("key")) {
                    key = value;
                } else if (parts[i].equals("mimeType")) {
                    mime = value;
                }
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            synchronized (blocks) {
                for (String ctx : new String(req.body, StandardCharsets.UTF_8).split(",")) {
                    ByteArrayOutputStream block = blocks.remove(ctx.trim());
                    if (block == null) {
                        return error(701, "block context expired");
                    }
                    block.writeTo(file);
                }
            }
            byte[] data = file.toByteArray();
            if (parts.length > 2 && !parts[2].equals(String.valueOf(data.length))) {
                return error(400, "file size not match");
            }
            return keep(key == null ? hash(data) : key, data, mime);
        }
        return null;
    }

    /** A JSON answer for an upload host, with its HTTP status. */
    static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private Reply keep(String key, byte[] data, String contentType) {
        String type = contentType;
        if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
            type = URLConnection.guessContentTypeFromName(key);
        }
        store.putFile("/files/" + key, type == null ? "application/octet-stream" : type, data);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        answer.addProperty("hash", hash(data));
        return new Reply(200, answer);
    }

    private Reply chunk(String ctx, Req req, int offset) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ctx", ctx);
        answer.addProperty("checksum", hash(req.body));
        answer.addProperty("crc32", crc32(req.body));
        answer.addProperty("offset", offset);
        answer.addProperty("host", "http://" + req.host);
        return new Reply(200, answer);
    }

    private static Reply error(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return new Reply(status, answer);
    }

    private boolean validToken(String token) {
        if (token == null) {
            return false;
        }
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY)) {
            return false;
        }
        try {
            if (!MessageDigest.isEqual(b64(hmac(parts[2])).getBytes(StandardCharsets.US_ASCII),
                    parts[1].getBytes(StandardCharsets.US_ASCII))) {
                return false;
            }
            JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[2]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return policy.get("deadline").getAsLong() >= System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return crc.getValue();
    }

    private static String hash(byte[] data) {
        try {
            return b64(MessageDigest.getInstance("SHA-1").digest(data)).replace("=", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
