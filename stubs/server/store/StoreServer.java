// Stand-in for the store's server, for runs and tests on this machine: the app's API
// (controlPanel/app/app.php, where the form field "request" picks the action), the site's
// add-to-cart request, and the catalogue's images, all served as plain placeholder pictures.
// The catalogue is stubs/server/catalogue.json; the app's current version is the system property
// store.version_code (1 unless set).
package store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreServer {
    private static final Path DIR = Path.of("stubs", "server");
    private static final String SESSION = "PHPSESSID=";

    private final HttpServer server;
    private final JsonObject catalogue;
    private final byte[] placeholder;
    /** login token -> session id, for every token this server issued */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** session id -> product codes in its cart */
    private final Map<String, List<String>> carts = new ConcurrentHashMap<>();
    /** login token -> push token */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private volatile int versionCode = Integer.getInteger("store.version_code", 1);
    /** 0 while up; in an outage, the HTTP status that every API request gets, or -1: connections drop. */
    private volatile int outage;

    public StoreServer(int port) throws IOException {
        catalogue = JsonParser.parseString(Files.readString(DIR.resolve("catalogue.json"))).getAsJsonObject();
        placeholder = Files.readAllBytes(DIR.resolve("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/controlPanel/app/app.php", this::app);
        server.createContext("/cart.php", this::addToCart);
        server.createContext("/images/", exchange -> send(exchange, "image/png", placeholder));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setOutage(int outage) {
        this.outage = outage;
    }

    public String pushToken(String loginToken) {
        return pushTokens.get(loginToken);
    }

    private void app(HttpExchange exchange) throws IOException {
        if (outage != 0) {
            if (outage > 0) {
                exchange.sendResponseHeaders(outage, -1);
            }
            exchange.close();
            return;
        }
        Map<String, String> form = form(exchange);
        String token = form.getOrDefault("token", "");
        JsonObject response = new JsonObject();
        switch (form.getOrDefault("request", "")) {
            case "get_app_token":
                String issued = UUID.randomUUID().toString().replace("-", "");
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(issued, session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION + session + "; path=/");
                response.addProperty("token", issued);
                break;
            case "auth_token":
                if (!sessions.containsKey(token)) {
                    reply(exchange, 0, "invalid token");
                    return;
                }
                response.addProperty("version_code", versionCode);
                break;
            case "update_fb_token":
                pushTokens.put(token, form.getOrDefault("fb_token", ""));
                break;
            case "get_cart_badge":
                response.addProperty("total", carts.getOrDefault(session(exchange), List.of()).size());
                break;
            case "get_categories":
                JsonArray categories = catalogue.getAsJsonArray("categories").deepCopy();
                for (JsonElement category : categories) {
                    for (JsonElement sub : category.getAsJsonObject().getAsJsonArray("sub_categories")) {
                        sub.getAsJsonObject().addProperty("img_link", image(sub.getAsJsonObject().get("img").getAsString()));
                    }
                }
                response.add("categories", categories);
                break;
            case "get_product_images":
                JsonArray names = catalogue.getAsJsonObject("products").getAsJsonArray(form.getOrDefault("product_code", ""));
                if (names == null) {
                    reply(exchange, 0, "unknown product");
                    return;
                }
                JsonArray images = new JsonArray();
                names.forEach(name -> images.add(image(name.getAsString())));
                response.add("product_images", images);
                break;
            default:
                reply(exchange, 0, "unknown request");
                return;
        }
        reply(exchange, 1, response);
    }

    /** The site's add-to-cart request: product_code goes into the cart of the Cookie's session. */
    private void addToCart(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        if (!sessions.containsValue(session)) {
            reply(exchange, 0, "no session");
            return;
        }
        List<String> cart = carts.computeIfAbsent(session, key -> new CopyOnWriteArrayList<>());
        cart.add(form(exchange).get("product_code"));
        JsonObject response = new JsonObject();
        response.addProperty("total", cart.size());
        reply(exchange, 1, response);
    }

    private String image(String name) {
        return url() + "images/" + name;
    }

    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains(SESSION)) {
            return "";
        }
        return cookie.substring(cookie.indexOf(SESSION) + SESSION.length()).split(";")[0].trim();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The {status, response} envelope that the app reads as ResponseModel. */
    private static void reply(HttpExchange exchange, int status, Object response) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        if (response instanceof JsonElement) {
            body.add("response", (JsonElement) response);
        } else {
            body.addProperty("response", String.valueOf(response));
        }
        send(exchange, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
