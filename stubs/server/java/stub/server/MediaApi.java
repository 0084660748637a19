package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the discovery, videos, dates and album jobs.
 */
final class MediaApi {

    private final StubServer server;
    private final Store store;

    private MediaApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final MediaApi api = new MediaApi(server);
    }
}
