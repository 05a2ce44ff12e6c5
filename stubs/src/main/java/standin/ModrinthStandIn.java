// Stand-in for the Modrinth API and CDN, which cannot be reached here: HTTPS on 127.0.0.1:443
// answering as api.modrinth.com and cdn.modrinth.com (names from stubs/hosts, certificate from
// stubs/modrinth.p12). Every answer is computed from the jars of one folder and its optional
// sides.properties (<file name>=<client_side>,<server_side>; default required,required). The jars
// of a subfolder are the files of one version, in name order, the first one primary.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ModrinthStandIn {

    private final Path folder;
    private final HttpsServer server;

    /** One jar as Modrinth would know it. */
    private record Jar(Path path, String sha1, String projectId, String versionId, String clientSide, String serverSide) {}

    private ModrinthStandIn(Path folder) throws Exception {
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore", "stubs/modrinth.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Starts answering from the given folder of jars. */
    public static ModrinthStandIn start(Path folder) throws Exception {
        ModrinthStandIn standIn = new ModrinthStandIn(folder);
        standIn.server.start();
        System.out.println("[modrinth] Serving " + folder.toAbsolutePath() + " on 127.0.0.1:443");
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ModrinthStandIn <folder of jars>");
            System.exit(2);
        }
        start(Path.of(args[0]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("[modrinth] " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI());
            Map<String, Jar> jars = index();
            if (path.equals("/v2/version_files") && exchange.getRequestMethod().equals("POST")) {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject result = new JsonObject();
                // Unlike the real API, which reads the request's "algorithm" field to choose
                // between sha1 and sha512, this stub ignores that field and looks every hash up as
                // a SHA-1.
                for (JsonElement hash : request.getAsJsonArray("hashes")) {
                    Jar jar = jars.get(hash.getAsString().toLowerCase());
                    if (jar != null) result.add(jar.sha1(), version(jar, jars));
                }
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v2/version_file/")) {
                // The real endpoint honours an algorithm query parameter, but this stub ignores
                // the query and always takes the path segment as a SHA-1.
                Jar jar = jars.get(path.substring("/v2/version_file/".length()).toLowerCase());
                if (jar == null) send(exchange, 404, "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, version(jar, jars).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v2/projects") && query != null && query.startsWith("ids=")) {
                JsonArray ids = JsonParser.parseString(URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8)).getAsJsonArray();
                JsonArray projects = new JsonArray();
                for (Jar jar : jars.values()) {
                    if (!ids.remove(new JsonPrimitive(jar.projectId()))) continue;
                    // Real projects carry many more fields, such as title and description, but
                    // this stub gives only id, slug and the two side values.
                    JsonObject project = new JsonObject();
                    project.addProperty("id", jar.projectId());
                    project.addProperty("slug", jar.path().getFileName().toString().replaceFirst("\\.jar$", "").toLowerCase());
                    project.addProperty("client_side", jar.clientSide());
                    project.addProperty("server_side", jar.serverSide());
                    projects.add(project);
                }
                send(exchange, 200, projects.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/data/")) {
                String[] parts = path.split("/");
                Jar jar = parts.length == 6 ? jars.values().stream()
                        .filter(j -> j.projectId().equals(parts[2]) && j.versionId().equals(parts[4])
                                && j.path().getFileName().toString().equals(URLDecoder.decode(parts[5], StandardCharsets.UTF_8)))
                        .findFirst().orElse(null) : null;
                if (jar == null) send(exchange, 404, new byte[0]);
                else send(exchange, 200, Files.readAllBytes(jar.path()));
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("[modrinth] " + e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private JsonObject version(Jar jar, Map<String, Jar> jars) throws IOException {
        JsonArray files = new JsonArray();
        for (Jar j : jars.values()) {
            if (!j.versionId().equals(jar.versionId())) continue;
            String fileName = j.path().getFileName().toString();
            JsonObject hashes = new JsonObject();
            // Real Modrinth files list both sha1 and sha512 hashes, but this stub gives only sha1.
            hashes.addProperty("sha1", j.sha1());
            JsonObject file = new JsonObject();
            file.addProperty("url", "https://cdn.modrinth.com/data/" + j.projectId() + "/versions/" + j.versionId() + "/"
                    + fileName.replace(" ", "%20"));
            file.addProperty("filename", fileName);
            file.addProperty("primary", files.isEmpty());
            file.addProperty("size", Files.size(j.path()));
            file.add("hashes", hashes);
            files.add(file);
        }
        // A real version also carries fields such as name, version number, loaders, game versions
        // and dependencies, but this stub returns only id, project_id and files.
        JsonObject version = new JsonObject();
        version.addProperty("id", jar.versionId());
        version.addProperty("project_id", jar.projectId());
        version.add("files", files);
        return version;
    }

    /** The folder's jars and its subfolders' by SHA-1, in name order, read afresh for each request. */
    private Map<String, Jar> index() throws Exception {
        Properties sides = new Properties();
        Path sidesFile = folder.resolve("sides.properties");
        if (Files.exists(sidesFile)) {
            try (InputStream in = Files.newInputStream(sidesFile)) {
                sides.load(in);
            }
        }
        Map<String, Jar> jars = new LinkedHashMap<>();
        try (var stream = Files.walk(folder, 2)) {
            for (Path p : stream.filter(f -> f.toString().endsWith(".jar")).sorted().toList()) {
                String name = p.getFileName().toString();
                String sha1 = hex(Files.readAllBytes(p));
                String[] side = sides.getProperty(name, "required,required").split(",");
                // A subfolder's jars share the project and version that its name gives.
                String group = p.getParent().equals(folder) ? null : p.getParent().getFileName().toString();
                String id = hex((group != null ? group : name).getBytes(StandardCharsets.UTF_8));
                jars.put(sha1, new Jar(p, sha1, id.substring(0, 8), group != null ? id.substring(8, 16) : sha1.substring(0, 8),
                        side[0].trim(), side[1].trim()));
            }
        }
        return jars;
    }

    private static String hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
