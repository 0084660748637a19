package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the mine tab jobs (profile editing, follows, visitors, sign-in, tasks).
 */
final class MineApi {

    private final StubServer server;
    private final Store store;

    private MineApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final MineApi api = new MineApi(server);
    }
}
