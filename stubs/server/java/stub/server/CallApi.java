package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the calls, matching and rankings jobs.
 */
final class CallApi {

    private final StubServer server;
    private final Store store;

    private CallApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final CallApi api = new CallApi(server);
    }
}
