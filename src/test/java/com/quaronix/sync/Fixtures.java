/*
 * Test helpers shared by the client and server tests. jar writes a zip with one entry, sha1 hashes
 * a whole file in memory apart from HashUtil, and Web is a loopback HTTP server that answers each
 * request from its files map.
 */
package com.quaronix.sync;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

/** Test helpers: small jars, their SHA-1 computed here, and a local HTTP server of fixed answers. */
public final class Fixtures {

    private Fixtures() {}

    /** A jar holding one text entry, so different contents give different hashes. */
    public static Path jar(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        // Closing the zip writes its central directory, and the file is a readable jar only after
        // that.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("content.txt"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static String sha1(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
    }

    /** Serves the bodies put in {@code files} by path, 404 for the rest. */
    public static final class Web implements AutoCloseable {
        /**
         * Tests add bodies after the server has started; the concurrent map lets the server's
         * handler thread read them.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Web() throws IOException {
            // Port 0 lets the OS pick a free port, and url reads back the one actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
