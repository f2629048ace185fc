/*
 * Stand-in for the game's server (a game's server is not rebuilt): a small HTTPS server on this
 * machine that lets the app run. It serves from a folder:
 *   games/<mini_id>/<version>/files/...                 the files of that version
 *   games/<mini_id>/<version>/patches/<patch id>/...    the files of each patch of it
 *   config/update/rbapk.app.versions.json               the app versions list
 * Archives are zipped from those folders when asked for. Bug reports are kept in memory and printed.
 * Its key is the PKCS12 keystore named by -Dgameserver.keystore (password changeit).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {

    private static GameServer running;

    private final HttpsServer server;
    private volatile Path data;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private GameServer(int port, Path data) throws Exception {
        this.data = data;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gameserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "game-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server on this port, started once for the JVM; it then serves from data. */
    public static synchronized GameServer start(int port, Path data) throws Exception {
        if (running == null) {
            running = new GameServer(port, data);
        }
        running.data = data;
        return running;
    }

    /** Each bug report received: mini_id, channel_id, system_info, msg. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/index.php/game/resources/getMiniGameInfo")) {
                String miniId = form(exchange.getRequestURI().getRawQuery()).get("mini_id");
                send(exchange, 200, gameInfo(base, miniId).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/index.php/channel/api/bugsPost")) {
                Map<String, String> report = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reports.add(report);
                System.out.println("game server: bug report " + report);
                send(exchange, 200, "{\"errCode\":0,\"data\":\"received\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/archive/") && path.endsWith(".zip")) {
                Path folder = archiveFolder(path.substring("/archive/".length(), path.length() - ".zip".length()));
                send(exchange, 200, zip(folder));
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 404, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Game N's newest version with the address of its archive, and that version's patches. */
    private String gameInfo(String base, String miniId) throws IOException {
        Path game = data.resolve("games").resolve(miniId);
        List<Integer> versions = ids(game);
        if (versions.isEmpty()) {
            return "{\"code\":1,\"msg\":\"no game " + miniId + " on this server\"}";
        }
        int version = versions.get(versions.size() - 1);
        String patches = ids(game.resolve(version + "/patches")).stream()
            .map(p -> "{\"id\":" + p + ",\"path\":\"" + base + "/archive/" + miniId + "/" + version + "/" + p + ".zip\"}")
            .collect(Collectors.joining(","));
        return "{\"code\":0,\"msg\":\"ok\",\"id\":" + version + ",\"path\":\"" + base + "/archive/" + miniId + "/" + version
            + ".zip\",\"patch\":[" + patches + "]}";
    }

    /** "<mini_id>/<version>" is that version's files; "<mini_id>/<version>/<patch id>" is that patch. */
    private Path archiveFolder(String name) {
        String[] parts = name.split("/");
        Path version = data.resolve("games").resolve(parts[0]).resolve(parts[1]);
        return parts.length == 2 ? version.resolve("files") : version.resolve("patches").resolve(parts[2]);
    }

    private static List<Integer> ids(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return Collections.emptyList();
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d+"))
                .map(Integer::valueOf).sorted().collect(Collectors.toList());
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            throw new IOException("no folder " + folder);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
