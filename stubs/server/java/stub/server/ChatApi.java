package stub.server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the chat and messages jobs (sending, greetings, scripts, the robot album).
 */
final class ChatApi {

    private final StubServer server;
    private final Store store;

    private ChatApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final ChatApi api = new ChatApi(server);
    }
}
