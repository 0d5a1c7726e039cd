// Stand-in for the servers that the app calls and that can't be had here: the sign-in by token
// (app.example), the token service (auth.service.example), the favorites (members.service.example),
// the device upload (api.example), the device registration (service.example) and the ping URLs
// that push messages carry. An HTTPS server on 127.0.0.1:443 (JDK only), started from the project
// root:   java stubs/server/PortalStandIn.java [record file]
// It answers from stubs/server/members.txt and the tokens it issued, and appends each request it
// receives to the record file (default target/stand-in/received.log) as one line:
// METHOD host path?query status <TAB> Access-Token header <TAB> body
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn {
    private static final Path DIR = Path.of("stubs", "server");
    private static final Map<String, String> members = new HashMap<>();
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private static Path recordFile;

    public static void main(String[] args) throws Exception {
        recordFile = Path.of(args.length > 0 ? args[0] : "target/stand-in/received.log");
        Files.createDirectories(recordFile.toAbsolutePath().getParent());
        for (String line : Files.readAllLines(DIR.resolve("members.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] parts = line.split(" ", 2);
                members.put(parts[0], parts[1]);
            }
        }

        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("standin.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PortalStandIn::handle);
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:443, recording to " + recordFile);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String accessToken = exchange.getRequestHeaders().getFirst("Access-Token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        int status = 200;
        String answer = "{}";
        if (path.equals("/api/v1/users/authenticate_by_cvt")) {
            String member = members.get(query.get("cvt"));
            status = member == null ? 401 : 200;
            answer = member == null ? "{\"error\":\"unknown token\"}" : "{\"members\":[" + member + "]}";
        } else if (path.equals("/v1/tokens")) {
            String token = UUID.randomUUID().toString();
            issuedTokens.add(token);
            answer = "{\"oauth_tokens\":[{\"token\":\"" + token + "\"}]}";
        } else if (path.matches("/v1/members/[^/]+/favorites/locations/[^/]+")) {
            status = accessToken != null && issuedTokens.contains(accessToken) ? 201 : 401;
        } else if (path.matches("/v1/members/[^/]*/devices")) {
            status = 201;
        }

        record(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                + exchange.getRequestURI() + " " + status + "\t" + accessToken + "\t" + body.replace('\n', ' '));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static synchronized void record(String line) throws IOException {
        Files.writeString(recordFile, line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
