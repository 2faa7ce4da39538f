package io.github.ixvira.snesport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement for the release host's "latest release" feed, a server that can't be had here.
 * It serves, on 127.0.0.1, the newest file of a folder as the latest release: its tag is the
 * file name's last "-" part without the extension ("snesport-v1.1.apk" is "v1.1"), the file is
 * the release's one asset, its digest the SHA-256 of the file's bytes and its download address
 * this server's /download/NAME, which answers those bytes. Nothing is canned: every answer is
 * computed from the folder at the time of the request. Not part of the app.
 */
public final class ReleaseFeed implements AutoCloseable {

    private final HttpServer server;
    private final File dir;
    private final String base;

    public ReleaseFeed(int port, File dir) throws IOException {
        this.dir = dir;
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/releases/latest", this::latest);
        server.createContext("/download/", this::download);
        server.start();
    }

    private void latest(HttpExchange x) throws IOException {
        File newest = null;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        }
        if (newest == null) {
            send(x, 404, new byte[0]);
            return;
        }
        String name = newest.getName();
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String tag = stem.substring(stem.lastIndexOf('-') + 1);
        String json = "{\"tag_name\":\"" + tag + "\",\"html_url\":\"" + base + "/releases/tag/" + tag
                + "\",\"assets\":[{\"name\":\"" + name + "\",\"browser_download_url\":\"" + base
                + "/download/" + name + "\",\"digest\":\"sha256:" + sha256(newest) + "\"}]}";
        x.getResponseHeaders().set("Content-Type", "application/json");
        send(x, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange x) throws IOException {
        File f = new File(dir, x.getRequestURI().getPath().substring("/download/".length()));
        if (!f.isFile() || !f.getParentFile().equals(dir)) {
            send(x, 404, new byte[0]);
            return;
        }
        send(x, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(File f) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
