// Stand-in for the app's backend, a licence server that cannot be had here. It always refuses: no
// status is licensed and no code, receipt or recipe request is granted. Each answer hands the
// client a new token. Start: java stubs/backend/LicenceServer.java PORT
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LicenceServer implements HttpHandler {
    private static final List<String> STATUS_TYPES = List.of("get-status", "set-status", "unset-status",
            "reset-status", "get-fullversion", "get-recipes");

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new LicenceServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Licence server stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Type"));
        String client = exchange.getRequestHeaders().getFirst("Clientid");
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Token"));
        boolean known = "POST".equals(exchange.getRequestMethod()) && (path.endsWith("/token")
                ? type.equals("get-token") : path.endsWith("/clientStatus") && STATUS_TYPES.contains(type));
        String kept = client == null ? null : tokens.get(client);
        byte[] answer = new byte[0];
        int status = 200;
        if (!known) {
            status = 400;
        } else if (client == null || !(kept == null ? token.equals(client) : token.equals(kept))) {
            status = 401;
        } else {
            String newToken = UUID.randomUUID().toString();
            tokens.put(client, newToken);
            String result = type.equals("get-token") ? "" : type.equals("set-status") ? ",\"result\":0,\"anz\":0" : ",\"result\":0";
            answer = ("{\"data\":{\"type\":\"" + type + "\",\"token\":\"" + newToken
                    + "\",\"attributes\":{\"msg\":\"\"" + result + "}}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
