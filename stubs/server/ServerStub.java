/*
 * Stand-in for the app's back end at baseurl, which can't be had: device registration, the app
 * login and logout, the promo popup, the Facebook profile and the mailing list, kept in memory and
 * answered as JSON; any other GET serves that file of the served folder. Tests start it in their own
 * JVM; by hand, from the project folder: java stubs/server/ServerStub.java [port] [folder]
 */
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ServerStub {

    /** Each request as "METHOD /path", in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The ids given to registered devices. */
    public final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, String> promos = new ConcurrentHashMap<>();
    private final Map<String, String> facebookIds = new ConcurrentHashMap<>();
    private final List<String> emails = new CopyOnWriteArrayList<>();
    private final Properties users = new Properties();
    private final File folder;
    private final HttpServer server;

    public ServerStub(int port, File folder) throws IOException {
        this.folder = folder;
        try (Reader in = new FileReader("stubs/server/users.properties")) {
            users.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : "."));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        requests.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String[] parts = path.split("/");
        String route = parts.length > 1 ? parts[1] : "";
        String app = parts.length > 2 ? parts[2] : "";
        String answer = null;
        if (post && route.equals("register_device")) {
            String id = UUID.randomUUID().toString();
            devices.add(id);
            answer = "{\"id\": " + quote(id) + "}";
        } else if (route.equals("promo_popup")) {
            if (post) {
                promos.put(app, form.getOrDefault("message", ""));
            }
            answer = "{\"message\": " + quote(promos.getOrDefault(app, "")) + "}";
        } else if (post && route.equals("login")) {
            String username = form.getOrDefault("username", "");
            boolean known = form.getOrDefault("password", "").equals(users.getProperty(username));
            answer = known ? "{\"user_profile\": {\"username\": " + quote(username) + "}}" : "{\"error\": \"Wrong username or password.\"}";
        } else if (post && route.equals("logout")) {
            answer = "{\"logout\": " + devices.contains(form.get("appsbuilderid")) + "}";
        } else if (post && route.equals("facebook_register")) {
            String token = form.getOrDefault("token", "");
            String id = facebookIds.computeIfAbsent(token, key -> UUID.randomUUID().toString());
            answer = "{\"user_profile\": {\"id\": " + quote(id) + ", \"token\": " + quote(token) + "}}";
        } else if (route.equals("mailing_list_register")) {
            if (post) {
                emails.add(form.getOrDefault("email", ""));
            }
            answer = "{\"emails\": [" + emails.stream().map(ServerStub::quote).collect(Collectors.joining(", ")) + "]}";
        }
        File file = new File(folder, path);
        byte[] body = answer != null ? answer.getBytes(UTF_8) : !post && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }
}
