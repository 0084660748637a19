package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

/**
 * Stands in for the app's server and the cloud storage it uploads to (Qiniu): the app's https API
 * on port 443 (/app/...php, see {@link UserApi}, {@link IndexApi}, {@link MiscApi},
 * {@link Billing}), the server list that ServerUrlManager fetches (servers.json), Qiniu's zone
 * query and uploads ({@link Qiniu}), the files it holds over plain http on port 80 (/files/...),
 * and the TLS web socket on port 7272 ({@link Sockets}); all over one in-memory {@link Store}. The
 * test JVM finds it through stubs/hosts and trusts it through {@link StubTrustProvider}.
 * <p>
 * Alone: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stub.server.StubServer}. Tests: {@link #ensureStarted()}.
 * <p>
 * Each path is one {@link Api.Handler} in {@link #routes} (or, when it answers with a page or a
 * picture, one {@link Api.Page} in {@link #pages}); an area's class registers its paths.
 */
public final class StubServer {

    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    public static final int WS_PORT = 7272;

    private static StubServer running;

    final Store store;
    final Map<String, Api.Handler> routes = new HashMap<>();
    final Map<String, Api.Page> pages = new HashMap<>();
    final Sockets sockets;
    private final Qiniu qiniu;
    private final Billing billing;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private StubServer() throws Exception {
        store = Store.load();
        sockets = new Sockets(this, WS_PORT);
        UserApi.register(this, routes);
        IndexApi.register(this, routes);
        MiscApi.register(this, routes);
        AccountApi.register(this, routes);
        PeopleApi.register(this, routes);
        ChatApi.register(this, routes);
        CallApi.register(this, routes);
        MediaApi.register(this, routes);
        MoneyApi.register(this, routes);
        MineApi.register(this, routes);
        qiniu = Qiniu.register(this, routes);
        billing = Billing.register(this, pages);
    }

    public static void main(String[] args) throws Exception {
        final StubServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("stub-server: https :" + HTTPS_PORT + ", http :" + HTTP_PORT + ", wss :" + WS_PORT
                + " on " + InetAddress.getLoopbackAddress().getHostAddress() + " for " + Certs.hostNames());
        System.out.println("stub-server: certificate " + Certs.certFile().getAbsolutePath());
        new CountDownLatch(1).await();
    }

    /**
     * Starts the stand-in in this JVM unless it runs already (here, or in another process serving
     * the ports). Under Robolectric the one copy lives in the system class loader, shared by all
     * sandboxes.
     */
    public static void ensureStarted() {
        Class<?> home = home();
        if (home != null) {
            call(home, "ensureStarted");
            return;
        }
        synchronized (StubServer.class) {
            if (running != null || served(HTTPS_PORT)) {
                return;
            }
            try {
                running = start();
            } catch (Exception e) {
                throw new IllegalStateException("stub-server did not start", e);
            }
        }
    }

    /** For tests: the last code texted to this phone, or null. */
    public static String smsCode(String phone) {
        Class<?> home = home();
        if (home != null) {
            return (String) call(home, "smsCode", phone);
        }
        StubServer server = inProcess();
        synchronized (server.store) {
            Store.SmsCode last = null;
            for (Map.Entry<String, Store.SmsCode> entry : server.store.smsCodes.entrySet()) {
                if (entry.getKey().startsWith(phone + "|") && (last == null || entry.getValue().time >= last.time)) {
                    last = entry.getValue();
                }
            }
            return last == null ? null : last.code;
        }
    }

    /** For tests: the code of the last picture captcha (paycall/captch_code) served to this user, or "". */
    public static String captchaCode(int uid) {
        Class<?> home = home();
        if (home != null) {
            return (String) call(home, "captchaCode", uid);
        }
        StubServer server = inProcess();
        synchronized (server.store) {
            User user = server.store.user(uid);
            return user == null ? "" : user.captcha;
        }
    }

    /** For tests only: the newest order of a user, or null. */
    public static String lastOrderId(int uid) {
        Class<?> home = home();
        if (home != null) {
            return (String) call(home, "lastOrderId", uid);
        }
        return inProcess().billing.lastOrder(uid);
    }

    /** For tests only: pays an order, as the payment service's callback would; false if unknown or paid. */
    public static boolean markOrderPaid(String orderId) {
        return markOrderPaid(orderId, true);
    }

    /**
     * For tests only: pays an order; with appConnected false the buyer's app is away from its
     * connection then, so the pay_success meant for it is lost.
     */
    public static boolean markOrderPaid(String orderId, boolean appConnected) {
        Class<?> home = home();
        if (home != null) {
            return (Boolean) call(home, "markOrderPaid", orderId, appConnected);
        }
        return inProcess().billing.markPaid(orderId, appConnected);
    }

    /**
     * For tests only: sets a block of the session-wide switches that user/session hands out (e.g.
     * "firstGift") to this JSON, as the operator would; returns the block before.
     */
    public static String setSessionBlock(String name, String json) {
        Class<?> home = home();
        if (home != null) {
            return (String) call(home, "setSessionBlock", name, json);
        }
        Store store = inProcess().store;
        synchronized (store) {
            JsonElement before = store.sessionSettings.get(name);
            store.sessionSettings.add(name, JsonParser.parseString(json));
            return before == null ? null : before.toString();
        }
    }

    private static StubServer inProcess() {
        synchronized (StubServer.class) {
            if (running == null) {
                throw new IllegalStateException("stub-server does not run in this JVM");
            }
            return running;
        }
    }

    /** This class as the system class loader holds it, when this copy is another (a sandbox's). */
    private static Class<?> home() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() == system) {
            return null;
        }
        try {
            Class<?> home = Class.forName(StubServer.class.getName(), true, system);
            return home == StubServer.class ? null : home;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object call(Class<?> home, String name, Object... args) {
        try {
            for (Method method : home.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean served(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static StubServer start() throws Exception {
        Certs.ensure();
        StubServer server = new StubServer();
        try {
            server.bind();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void bind() throws Exception {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-server-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        SSLContext tls = sslContext();
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
        http.createContext("/", handler);
        http.setExecutor(executor);
        // Started from a daemon thread, whose kind the servers' dispatcher threads take on, so
        // that a server running inside a test JVM does not keep that JVM alive.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                https.start();
                http.start();
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        sockets.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        sockets.start();
        sockets.awaitStarted();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Certs.keyStoreFile())) {
            keyStore.load(in, Certs.PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, Certs.PASSWORD.toCharArray());
        // The first provider's TLS: under Robolectric that is Conscrypt, in whose company the
        // JDK's own TLS fails to initialize.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), new TrustManager[0], null);
        return context;
    }

    void stop() {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        try {
            sockets.shutdown();
        } catch (Exception ignored) {
            // not started
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Req req = Req.read(exchange);
            String path = req.path;
            Qiniu.Reply upload = qiniu.upload(req);
            if (upload != null) {
                Api.sendJson(exchange, upload.status, upload.body);
                return;
            }
            Api.Handler handler = routes.get(path);
            Api.Page page = pages.get(path);
            if (handler != null) {
                Api.sendJson(exchange, 200, handler.handle(req));
            } else if (page != null) {
                Store.StoredFile answer = page.answer(req);
                Api.send(exchange, 200, answer.contentType, answer.data);
            } else if (path.startsWith("/app/")) {
                System.err.println("stub-server: no handler for " + path);
                Api.sendJson(exchange, 404, Api.fail(404, "stub-server: no handler for " + path));
            } else if (path.equals("/v2/query")) {
                Api.sendJson(exchange, 200, qiniu.zone(req));
            } else if (path.startsWith("/log/")) {
                Api.sendJson(exchange, 200, new JsonObject());
            } else if (path.endsWith("/servers.json")) {
                JsonArray hosts = new JsonArray();
                for (String host : Certs.appServerHosts()) {
                    hosts.add(host);
                }
                Api.sendJson(exchange, 200, hosts);
            } else {
                Store.StoredFile file = store.file(path);
                if (file != null && ("GET".equals(req.method) || "HEAD".equals(req.method))) {
                    Api.send(exchange, 200, file.contentType, file.data);
                } else {
                    Api.send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Api.sendJson(exchange, 500, Api.fail(500, "stub-server: " + e));
        }
    }
}
