/*
 * Stand-in for the game's web server on www.game.example (not the real one), for this machine only.
 * The emulator's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT)
 * and, for the sign-in, which it answers over TLS only, as its HTTPS proxy (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=TLSPORT): a CONNECT there is tunnelled to its TLS server, whose certificate for
 * www.game.example it makes at each start in target/game-example.p12, the JVM's trust store
 * (-Djavax.net.ssl.trustStore=target/game-example.p12 -Djavax.net.ssl.trustStorePassword=stand-in).
 * It answers the launcher's sign-in and the game's high-score table and keeps both in memory.
 *
 *   POST https://.../community/signin.php   body "appKey\nuser\npassword": a new name is registered; a
 *                                known name with its password gets "id,token"; a wrong password gets 403.
 *   POST /highscore/_send.php?regName=..&regHappiness=..[&regUserID=..]   keeps the pet (a new id, or
 *                                the entry of regUserID) and answers "id,message" with its place.
 *
 * Run: java stubs/GameServer.java [port [tlsport]]   (8089 and the port after it by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    static final String KEYSTORE = "target/game-example.p12", PASSWORD = "stand-in";
    // name -> {password, id, token}
    private final Map<String, String[]> users = new LinkedHashMap<>();
    // id -> the fields of the pet as sent
    private final Map<Long, Map<String, String>> pets = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastPetId;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int tlsPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        GameServer server = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/highscore/_send.php", server::sendScore);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/community/signin.php", server::signIn);
        https.start();
        ServerSocket tunnels = new ServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket phone = tunnels.accept();
                    new Thread(() -> tunnel(phone, https.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("GameServer stand-in on 127.0.0.1:" + port + ", TLS through CONNECT on " + tlsPort);
    }

    /** A key and certificate for www.game.example, made by the JDK's keytool. */
    private static SSLContext tls() throws Exception {
        new File(KEYSTORE).delete();
        new File(KEYSTORE).getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", KEYSTORE, "-storepass", PASSWORD, "-alias", "www.game.example", "-keyalg", "RSA",
                "-dname", "CN=www.game.example", "-ext", "SAN=dns:www.game.example", "-validity", "30")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    /** Answers the phone's CONNECT and then passes the bytes both ways between it and the TLS server. */
    private static void tunnel(Socket phone, int tlsServer) {
        try (Socket server = new Socket("127.0.0.1", tlsServer)) {
            InputStream in = phone.getInputStream();
            // the request's head ends with an empty line
            for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0; ) {
                ends = c == '\r' || c == '\n' ? ends + 1 : 0;
            }
            phone.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> relay(phone, server)).start();
            relay(server, phone);
        } catch (IOException e) {
            // the phone went away
        }
    }

    /** Copies one way until either side ends, then closes both. */
    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed by the other way
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // already closed
            }
        }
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
