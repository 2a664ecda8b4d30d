package com.example.cfitd.sag_movil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sync server, which can't be had here. It knows one user and password and
 * answers 401 to any other. Upload endpoints merge the posted rows into what it holds for that
 * endpoint and answer all it holds; download endpoints answer the JSON file of their name in
 * stubs/; /apk/apk-version.php answers the version it was started with and the APK's address.
 */
public class SyncServer {
    private final HttpServer server;
    private final String user, password, address;
    private final int version;
    private final Map<String, JsonArray> held = new HashMap<>();

    /** Starts on the port of the sync.server property. */
    public SyncServer(String user, String password, int version) throws IOException {
        this.user = user;
        this.password = password;
        this.version = version;
        address = System.getProperty("sync.server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(address).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server holds from the upload endpoint of that name. */
    public synchronized JsonArray held(String name) {
        return held.computeIfAbsent(name, k -> new JsonArray());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path file = Paths.get("stubs", name), data = Paths.get("stubs", name + ".json");
        byte[] answer = new byte[0];
        int status = HttpURLConnection.HTTP_OK;
        if (path.equals("/apk/apk-version.php")) {
            answer = ("{\"version\":\"" + version + "\",\"url\":\"" + address + "/apk/sag_movil.apk\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/apk/") && Files.exists(file)) {
            answer = Files.readAllBytes(file);
        } else {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!user.equals(body.get("usuario").getAsString()) || !password.equals(body.get("password").getAsString())) {
                status = HttpURLConnection.HTTP_UNAUTHORIZED;
            } else if (Files.exists(data)) {
                answer = Files.readAllBytes(data);
            } else {
                JsonArray rows = held(name);
                for (Map.Entry<String, JsonElement> member : body.entrySet()) {
                    if (!member.getValue().isJsonArray()) continue;
                    for (JsonElement row : member.getValue().getAsJsonArray()) {
                        if (!rows.contains(row)) rows.add(row);
                    }
                }
                answer = rows.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
