package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plain stand-in for the operator server (sign-in, barriers, cameras, SIP accounts) at
 * https://operator.example and for the update host https://operator-app.example. HTTPS on port 443
 * of the address operator.example resolves to (the hosts file maps it to stub.ip); state lives in
 * Store, seeded from stubs/operator-server/seed.json (property stub.seed). Each area of the API is
 * one class with a static register(); add a line to registerAll() for a new one.
 */
public final class OperatorServer {
    /** Path prefix of the operator JSON API. */
    public static final String API = "/operator-api/v1";

    /** One endpoint: answers a Call with a Reply, or throws Fail for an error response. */
    public interface Handler { Reply handle(Call call) throws Exception; }

    private static final class Route {
        final String method; final Pattern path; final Handler handler;
        Route(String method, Pattern path, Handler handler) { this.method = method; this.path = path; this.handler = handler; }
    }

    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private OperatorServer() {}

    private static void registerAll() {
        Auth.register();
        Points.register();
        Notifications.register();
        Users.register();
        Courier.register();
        Journal.register();
        Updates.register();
        RegistrationRoutes.register();
        ResidentRoutes.register();
        GuestRoutes.register();
        OperatorToolsRoutes.register();
        AdminNativeRoutes.register();
    }

    /** Adds an endpoint; pathRegex must match the whole path (query excluded), its groups go to Call.group. */
    public static void route(String method, String pathRegex, Handler handler) {
        ROUTES.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** Starts the server once per class loader; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            Store.load();
            registerAll();
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            // The first provider's TLS: inside Robolectric that is Conscrypt, whose EC parameters
            // SunJSSE's engine cannot start with.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("operator.example"), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "operator-stub"); t.setDaemon(true); return t; }));
            https.createContext("/", OperatorServer::dispatch);
            https.start();
            server = https;
        } catch (Exception e) {
            ROUTES.clear();
            throw new IllegalStateException("operator stand-in did not start: " + e, e);
        }
    }

    /** Starts the server if needed and reseeds its state from seed.json (sessions included). */
    public static void reset() {
        start();
        Store.load();
    }

    private static void dispatch(HttpExchange exchange) {
        Reply reply = Reply.error(404, "not_found");
        try {
            String path = exchange.getRequestURI().getPath();
            for (Route route : ROUTES) {
                Matcher m = route.path.matcher(path);
                if (!m.matches()) continue;
                if (route.method.equals(exchange.getRequestMethod())) {
                    reply = run(route.handler, new Call(exchange, m));
                    break;
                }
                reply = Reply.error(405, "method_not_allowed");
            }
        } catch (Exception e) {
            reply = Reply.error(400, "bad_request");
        }
        try {
            reply.headers.forEach(h -> exchange.getResponseHeaders().add(h[0], h[1]));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static Reply run(Handler handler, Call call) {
        // One request at a time changes the state, so every answer sees the calls before it.
        synchronized (Store.LOCK) {
            try {
                return handler.handle(call);
            } catch (Fail f) {
                return Reply.error(f.status, f.code);
            } catch (Exception e) {
                e.printStackTrace();
                return Reply.error(500, "internal");
            }
        }
    }
}
