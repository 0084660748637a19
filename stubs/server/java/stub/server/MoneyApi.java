package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the membership, noble, income and rewards jobs.
 */
final class MoneyApi {

    private final StubServer server;
    private final Store store;

    private MoneyApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final MoneyApi api = new MoneyApi(server);
    }
}
