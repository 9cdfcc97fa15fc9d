/*
 * Stand-in for the app's backend, which can't be had. One program, started with
 *
 *     java stubs/server/StubServer.java <imagesDir> <port> [reportsFile]
 *
 * (port 0 takes a free one). It listens on 127.0.0.1 and prints "listening on http://HOST:PORT",
 * then one line per request.
 * - POST /getWallPaper/v1: the body is the app's query, URL-encoded Base64 of its UTF-8 text XOR-ed
 *   with the shared key (org.obvabex.common.sysinfo.CryptoUtils); it is undone, and the answer
 *   lists the images of imagesDir: {"record":1000,"start":maxId,"end":minId,"result":[{"id",
 *   "url","turl"}]}, or record 1002 when the folder holds none. An id is fixed by the file name.
 * - GET /images/NAME: that image file.
 * - POST /report: a report as a JSON object; it is appended as one line to reportsFile (default
 *   stub-reports.jsonl) and answered {"status":1}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class StubServer {

    static final String KEY = "fs-wallpaper-v1";

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/StubServer.java <imagesDir> <port> [reportsFile]");
            System.exit(2);
        }
        File images = new File(args[0]);
        File reports = new File(args.length > 2 ? args[2] : "stub-reports.jsonl");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/getWallPaper/v1", ex -> handle(ex, () -> wallpapers(ex, images)));
        server.createContext("/images/", ex -> handle(ex, () -> image(ex, images)));
        server.createContext("/report", ex -> handle(ex, () -> report(ex, reports)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    interface Handler {
        int run() throws IOException;
    }

    static void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            handler.run();
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        ex.close();
    }

    static int wallpapers(HttpExchange ex, File dir) throws IOException {
        String query = decrypt(URLDecoder.decode(read(ex), "UTF-8"));
        if (!query.contains("clientid=")) {
            return send(ex, 400, "{\"error\":\"bad query\"}");
        }
        System.out.println("query " + query);
        String[] names = dir.list((d, n) -> n.matches("(?i).+\\.(png|jpe?g|webp)"));
        if (names == null || names.length == 0) {
            return send(ex, 200, "{\"record\":1002,\"result\":[]}");
        }
        Arrays.sort(names);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/";
        StringBuilder items = new StringBuilder();
        long max = 0, min = Long.MAX_VALUE;
        for (String name : names) {
            long id = idOf(name);
            max = Math.max(max, id);
            min = Math.min(min, id);
            items.append(items.length() > 0 ? "," : "").append("{\"id\":").append(id)
                    .append(",\"url\":\"").append(base).append(name)
                    .append("\",\"turl\":\"").append(base).append(name).append("\"}");
        }
        return send(ex, 200, "{\"record\":1000,\"start\":" + max + ",\"end\":" + min
                + ",\"result\":[" + items + "]}");
    }

    static int image(HttpExchange ex, File dir) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            return send(ex, 404, "not found");
        }
        return send(ex, 200, Files.readAllBytes(file.toPath()), "image/*");
    }

    static synchronized int report(HttpExchange ex, File file) throws IOException {
        String body = read(ex).trim();
        if (!"POST".equals(ex.getRequestMethod()) || !body.startsWith("{") || !body.endsWith("}")) {
            return send(ex, 400, "{\"status\":0}");
        }
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            out.write(body.replace('\n', ' ') + "\n");
        }
        System.out.println("report " + body);
        return send(ex, 200, "{\"status\":1}");
    }

    /** Base64-decodes and XORs with the key, undoing CryptoUtils.encode(encrypt(text, key)). */
    static String decrypt(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded.trim());
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    static long idOf(String name) {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        return crc.getValue() % 1000000000L + 1;
    }

    static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    static int send(HttpExchange ex, int code, String body) throws IOException {
        return send(ex, code, body.getBytes(StandardCharsets.UTF_8),
                body.startsWith("{") ? "application/json" : "text/plain");
    }

    /** Logs the request, then answers it: a run that got the answer finds the line printed. */
    static int send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        return code;
    }
}
