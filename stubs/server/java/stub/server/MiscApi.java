package stub.server;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the app's settings and upkeep paths
 * (misc/config, init/check_version, push/action_notify).
 */
final class MiscApi {

    private final Store store;

    private MiscApi(StubServer server) {
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final MiscApi api = new MiscApi(server);
        routes.put("/app/misc/config.php", api::config);
        routes.put("/app/init/check_version.php", api::checkVersion);
        routes.put("/app/push/action_notify.php", api::actionNotify);
    }

    /** The same settings as user/session's info_config. */
    private JsonObject config(Req req) {
        synchronized (store) {
            return Api.ok(store.config.deepCopy());
        }
    }

    /**
     * The newest version when it is newer than the one the app reports; empty data otherwise (or
     * when the app says no version). A failed library patch (so_patch_failed2force_upgrade=1)
     * makes the upgrade forced.
     */
    private JsonObject checkVersion(Req req) {
        String reported = req.anyOf("version_code", "versionCode", "version");
        int current;
        try {
            current = reported == null ? 0 : Integer.parseInt(reported.trim());
        } catch (NumberFormatException e) {
            current = 0;
        }
        JsonObject data = new JsonObject();
        synchronized (store) {
            JsonObject version = store.version;
            if (current > 0 && current < version.get("version_code").getAsInt()) {
                data.addProperty("new_version", version.get("new_version").getAsString());
                data.addProperty("update_time", version.get("update_time").getAsLong());
                data.addProperty("update_content", version.get("update_content").getAsString());
                boolean force = version.get("is_force").getAsInt() == 1
                        || "1".equals(req.param("so_patch_failed2force_upgrade"));
                data.addProperty("is_force", force ? 1 : 0);
                data.addProperty("down_url", version.get("down_url").getAsString());
            }
        }
        return Api.ok(data);
    }

    /** Notes whether the app runs in front (0) or behind (1), by its push token. */
    private JsonObject actionNotify(Req req) {
        int status = req.intParam("status", -1);
        if (status != 0 && status != 1) {
            return Api.fail(400, "参数错误");
        }
        synchronized (store) {
            User user = store.caller(req);
            String token = req.param("token", "");
            String key = !token.isEmpty() ? token : user != null ? "uid:" + user.id : "";
            if (key.isEmpty()) {
                return Api.fail(400, "参数错误");
            }
            store.runStates.put(key, status);
        }
        return Api.result(1, null);
    }
}
