/*
 * Runs a JDK HttpServer that maps each request path onto the stubs directory under the working
 * directory, answering 404 with no body when no file is there. start does nothing while the static
 * field is already set, so repeated calls reuse one server, and nothing stops it.
 */
package com.taltalor.handbucher;

import com.sun.net.httpserver.HttpServer;
import com.taltalor.library.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the handbook's web server: serves the files of stubs/ on 127.0.0.1 at the port of
 * BASE_URL, with the Content-Length and Last-Modified headers that DownloadService compares.
 */
final class StubServer {

    private static HttpServer server;

    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // The port comes from BASE_URL so the app's own URLs reach the server; the server itself
        // binds loopback.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.BASE_URL)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs", exchange.getRequestURI().getPath());
            if (file.isFile()) {
                // Last-Modified is the file's modification time in RFC 1123 form in UTC, and the
                // announced length is the file size.
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
