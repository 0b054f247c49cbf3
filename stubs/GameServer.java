/*
 * Stand-in for the game's web server on www.game.example (not the real one), for this machine only.
 * The emulator's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * It answers the launcher's sign-in and the game's high-score table and keeps both in memory.
 *
 *   POST /community/signin.php   body "appKey\nuser\npassword": a new name is registered; a known name
 *                                with its password gets "id,token"; a wrong password gets 403.
 *   POST /highscore/_send.php?regName=..&regHappiness=..[&regUserID=..]   keeps the pet (a new id, or
 *                                the entry of regUserID) and answers "id,message" with its place.
 *
 * Run: java stubs/GameServer.java [port]   (port 8089 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {
    // name -> {password, id, token}
    private final Map<String, String[]> users = new LinkedHashMap<>();
    // id -> the fields of the pet as sent
    private final Map<Long, Map<String, String>> pets = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastPetId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        GameServer server = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/community/signin.php", server::signIn);
        http.createContext("/highscore/_send.php", server::sendScore);
        http.start();
        System.out.println("GameServer stand-in on 127.0.0.1:" + port);
    }

    private synchronized void signIn(HttpExchange exchange) throws IOException {
        String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
        if (lines.length != 3 || lines[1].isEmpty() || lines[2].isEmpty()) {
            reply(exchange, 400, "user name and password required");
            return;
        }
        String[] user = users.get(lines[1]);
        if (user == null) {
            user = new String[] {lines[2], String.valueOf(users.size() + 1), null};
            users.put(lines[1], user);
        } else if (!user[0].equals(lines[2])) {
            reply(exchange, 403, "wrong password");
            return;
        }
        user[2] = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        reply(exchange, 200, user[1] + "," + user[2]);
    }

    private synchronized void sendScore(HttpExchange exchange) throws IOException {
        Map<String, String> pet = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pet.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int happiness;
        try {
            happiness = Integer.parseInt(pet.getOrDefault("regHappiness", ""));
        } catch (NumberFormatException e) {
            reply(exchange, 200, "-,bad regHappiness");
            return;
        }
        if (pet.getOrDefault("regName", "").isEmpty()) {
            reply(exchange, 200, "-,no regName");
            return;
        }
        long id;
        try {
            id = Long.parseLong(pet.getOrDefault("regUserID", "-1"));
        } catch (NumberFormatException e) {
            id = -1;
        }
        if (!pets.containsKey(id)) {
            id = ++lastPetId;
        }
        pets.put(id, pet);
        int place = 1;
        for (Map<String, String> other : pets.values()) {
            if (Integer.parseInt(other.get("regHappiness")) > happiness) {
                place++;
            }
        }
        reply(exchange, 200, id + ",PLACE " + place + " OF " + pets.size());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
