package bookserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Stand-in for the app's book server (NetworkConfig's endpoint, which can't be had here): an HTTP
 * server on 127.0.0.1 and a free port whose answers are computed from one data folder.
 * <ul>
 * <li>book/_booklist (begin, count): the folder's book packages (*.ymb), each described by the
 * book.json it holds, in file-name order, paged as {data, begin, end, total};</li>
 * <li>book/_bookinfo (type=book, gid): {time, data} with the package of that book;</li>
 * <li>client/_config: {time, data} with the folder's config.json;</li>
 * <li>tag/_filter: {time, data} with the folder's tag_filter.json, its paint images as URLs;</li>
 * <li>files/NAME: the folder's file NAME (book packages, covers NAME.png beside them, images).</li>
 * </ul>
 * Each answer is a ServerResponse {status, errorMessage, result}; what the folder doesn't hold (an
 * unknown gid, a missing file) is answered REQUEST_INVALID with no result, and an unknown path or
 * file with HTTP 404. The app reaches it through the system property yomemory.server, set to
 * {@link #address()}.
 */
public final class BookServer {

    private final HttpServer server;
    private final File folder;

    private BookServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts the server on a free port of 127.0.0.1, answering from the given folder. */
    public static BookServer start(File folder) throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final BookServer server = new BookServer(http, folder);
        http.createContext("/", server::answer);
        http.start();
        return server;
    }

    /** host:port, the value of yomemory.server. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        final Map<String, String> args = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            final int eq = param.indexOf('=');
            if (eq > 0) {
                args.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
            }
        }
        try {
            if (path.startsWith("files/")) {
                final File file = new File(folder, path.substring(6));
                if (!file.isFile() || !file.getParentFile().equals(folder)) {
                    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                final String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
                return;
            }
            final JsonElement result;
            if (path.equals("book/_booklist")) {
                result = bookList(args);
            } else if (path.equals("book/_bookinfo")) {
                result = bookInfo(Long.parseLong(args.get("gid")));
            } else if (path.equals("client/_config")) {
                result = timed("config.json", readJson(new File(folder, "config.json")));
            } else if (path.equals("tag/_filter")) {
                result = timed("tag_filter.json", tagFilter());
            } else {
                send(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final JsonObject response = new JsonObject();
            response.addProperty("status", "SUCCESS");
            response.add("result", result);
            sendJson(exchange, response);
        } catch (IOException | RuntimeException e) {
            final JsonObject response = new JsonObject();
            response.addProperty("status", "REQUEST_INVALID");
            response.addProperty("errorMessage", path + ": " + e.getMessage());
            sendJson(exchange, response);
        }
    }

    /** The book packages of the folder, in file-name order. */
    private File[] packages() {
        final File[] files = folder.listFiles((dir, name) -> name.endsWith(".ymb"));
        Arrays.sort(files);
        return files;
    }

    private JsonObject bookList(Map<String, String> args) throws IOException {
        final File[] packages = packages();
        final int begin = Math.min(packages.length, Integer.parseInt(args.getOrDefault("begin", "0")));
        final int end = Math.min(packages.length, begin + Integer.parseInt(args.getOrDefault("count", "" + packages.length)));
        final JsonArray data = new JsonArray();
        for (int i = begin; i < end; i++) {
            data.add(bookItem(packages[i]));
        }
        final JsonObject page = new JsonObject();
        page.add("data", data);
        page.addProperty("begin", begin);
        page.addProperty("end", end);
        page.addProperty("total", packages.length);
        return page;
    }

    private JsonObject bookInfo(long gid) throws IOException {
        for (File file : packages()) {
            final JsonObject item = bookItem(file);
            if (item.getAsJsonObject("book").get("gid").getAsLong() == gid) {
                final JsonObject timed = new JsonObject();
                timed.addProperty("time", file.lastModified());
                timed.add("data", item);
                return timed;
            }
        }
        throw new IllegalArgumentException("no book " + gid);
    }

    /** BookItem {book, frontcoverDownload, bookDownload} of one package and its cover NAME.png. */
    private JsonObject bookItem(File file) throws IOException {
        final JsonObject book;
        try (ZipFile zip = new ZipFile(file);
             Reader reader = new InputStreamReader(zip.getInputStream(zip.getEntry("book.json")), StandardCharsets.UTF_8)) {
            book = JsonParser.parseReader(reader).getAsJsonObject();
        }
        final JsonObject item = new JsonObject();
        item.add("book", book);
        final File cover = new File(folder, file.getName().replaceFirst("\\.ymb$", ".png"));
        if (cover.isFile()) {
            item.add("frontcoverDownload", pageInfo(cover, book.get("title").getAsString(), "image/png"));
        }
        item.add("bookDownload", pageInfo(file, book.get("title").getAsString(), "application/ym-book"));
        return item;
    }

    /** PageInfo {url, title, mimeType, expireDate, digestInfo {length, digestData}}. */
    private JsonObject pageInfo(File file, String title, String mimeType) throws IOException {
        final JsonObject digest = new JsonObject();
        digest.addProperty("length", file.length());
        final JsonObject data = new JsonObject();
        try {
            data.addProperty("SHA-256", Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        digest.add("digestData", data);
        final JsonObject info = new JsonObject();
        info.addProperty("url", url(file.getName()));
        info.addProperty("title", title);
        info.addProperty("mimeType", mimeType);
        info.addProperty("expireDate", 0);
        info.add("digestInfo", digest);
        return info;
    }

    /** tag_filter.json with each paint image, a file name of the folder, turned into its URL. */
    private JsonElement tagFilter() throws IOException {
        final JsonObject filter = readJson(new File(folder, "tag_filter.json")).getAsJsonObject();
        for (String list : new String[]{"tag", "ability"}) {
            for (JsonElement item : filter.getAsJsonArray(list)) {
                final JsonObject paint = item.getAsJsonObject().getAsJsonObject("paint");
                for (String image : new String[]{"foreground_image", "background_image"}) {
                    if (paint != null && paint.has(image)) {
                        paint.addProperty(image, url(paint.get(image).getAsString()));
                    }
                }
            }
        }
        return filter;
    }

    /** {time, data}: the data, at the time its file was last changed. */
    private JsonObject timed(String name, JsonElement data) {
        final JsonObject timed = new JsonObject();
        timed.addProperty("time", new File(folder, name).lastModified());
        timed.add("data", data);
        return timed;
    }

    private String url(String name) {
        return "http://" + address() + "/files/" + name;
    }

    private static JsonElement readJson(File file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
