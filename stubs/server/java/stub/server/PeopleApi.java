package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the home and people jobs (nearby, areas, search, hello, follow, details, report).
 */
final class PeopleApi {

    private final StubServer server;
    private final Store store;

    private PeopleApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final PeopleApi api = new PeopleApi(server);
    }
}
