package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the account jobs (profile completion, phone binding, verification, settings, log-out).
 */
final class AccountApi {

    private final StubServer server;
    private final Store store;

    private AccountApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final AccountApi api = new AccountApi(server);
    }
}
