package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Part of the stand-in for the app's server: the answer shapes that the app parses
 * ({"code":200,"desc":"","data":{"result":1,"msg":...}}) and the writing of HTTP answers.
 */
final class Api {

    /** One path of the app's server: reads the request, answers from the store. */
    interface Handler {
        JsonObject handle(Req req) throws Exception;
    }

    /** One path of the app's server that answers with a page or a picture instead of JSON. */
    interface Page {
        Store.StoredFile answer(Req req) throws Exception;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Api() {
    }

    /** {"code":200,"desc":"","data":data} */
    static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("desc", "");
        answer.add("data", data == null ? new JsonObject() : data);
        return answer;
    }

    /** {"code":200,"desc":desc,"data":{"result":result,"msg":msg}} */
    static JsonObject result(int result, JsonElement msg, String desc) {
        JsonObject data = new JsonObject();
        data.addProperty("result", result);
        data.add("msg", msg == null ? new JsonObject() : msg);
        JsonObject answer = ok(data);
        answer.addProperty("desc", desc == null ? "" : desc);
        return answer;
    }

    static JsonObject result(int result, JsonElement msg) {
        return result(result, msg, "");
    }

    /** An error the app shows: {"code":code,"desc":desc} */
    static JsonObject fail(int code, String desc) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("desc", desc);
        answer.add("data", new JsonObject());
        return answer;
    }

    /** A plain HTML page of this title around this body. */
    static Store.StoredFile page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        return new Store.StoredFile("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
