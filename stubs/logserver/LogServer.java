// Stand-in for the app's log server (https://api.backend.example/db/logs/), which can't be had here.
// JDK only. PUT <base><key>.txt (with an Authorization header) keeps the body under the key and answers
// with the name it serves it as; GET <base><key>-restore.txt serves it back; a key it doesn't hold is a 404.
// Start: java stubs/logserver/LogServer.java [port]   (default 8088; base http://127.0.0.1:PORT/db/logs/)
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LogServer {
    private static final String BASE = "/db/logs/";
    private static final String RESTORE = "-restore.txt";
    private final Map<String, byte[]> logs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** The base URL the app is pointed at. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(BASE.length());
        int status = 404;
        byte[] body = new byte[0];
        if (exchange.getRequestMethod().equals("PUT") && name.endsWith(".txt") && !name.endsWith(RESTORE)) {
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                status = 401;
            } else {
                String key = name.substring(0, name.length() - 4);
                logs.put(key, exchange.getRequestBody().readAllBytes());
                status = 200;
                body = (key + RESTORE).getBytes(StandardCharsets.UTF_8);
            }
        } else if (exchange.getRequestMethod().equals("GET") && name.endsWith(RESTORE)) {
            byte[] log = logs.get(name.substring(0, name.length() - RESTORE.length()));
            if (log != null) {
                status = 200;
                body = log;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("log server at " + server.base());
    }
}
