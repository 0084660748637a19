package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: one HTTP request as the app's AsyncHttpHelper and
 * Qiniu's SDK send it. GET carries its form in the query ("?&a=1&b=2"), POST as multipart/form-data
 * (a part with a file name is a file) or url-encoded; headers (platform, phoneModel ...) as sent.
 */
final class Req {

    /** One file part of a multipart body. */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final HttpExchange exchange;
    final String method;
    final String path;
    /** Host name the request was sent to, without port. */
    final String host;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();
    final byte[] body;

    private Req(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String h = hostHeader == null ? "localhost" : hostHeader;
        int colon = h.lastIndexOf(':');
        this.host = colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
        parseForm(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(boundaryOf(type));
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    static Req read(HttpExchange exchange) throws IOException {
        return new Req(exchange);
    }

    String param(String name) {
        return params.get(name);
    }

    String param(String name, String fallback) {
        String value = params.get(name);
        return value == null ? fallback : value;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    double doubleParam(String name, double fallback) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String cookie(String name) {
        String cookies = header("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** First non-empty value among these names, looked for in the form, the headers, then the cookies. */
    String anyOf(String... names) {
        for (String name : names) {
            String value = params.get(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        for (String name : names) {
            String value = header(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        for (String name : names) {
            String value = cookie(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /** Turns a path held by the store ("/files/...") into an address on the host asked. */
    String url(String storedPath) {
        return url(host, storedPath);
    }

    static String url(String host, String storedPath) {
        if (storedPath == null || storedPath.isEmpty() || storedPath.startsWith("http")) {
            return storedPath == null ? "" : storedPath;
        }
        return "http://" + host + storedPath;
    }

    private void parseForm(String raw) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                String b = piece.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    private void parseMultipart(String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                pos = next;
                continue;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[Math.max(0, end - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = null;
            String fileName = null;
            String type = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Part(fileName, type, data));
                    params.put(name, fileName);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String line, String attr) {
        String key = " " + attr + "=\"";
        int i = line.indexOf(key);
        if (i < 0) {
            key = ";" + attr + "=\"";
            i = line.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = line.indexOf('"', start);
        return end < 0 ? null : line.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
