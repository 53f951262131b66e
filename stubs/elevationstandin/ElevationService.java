package elevationstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google's elevation service (maps/api/elevation/json, which can't be had here): an
 * HTTP server on 127.0.0.1 and a free port that answers each location of the "locations" parameter
 * ("lat,lng|lat,lng|...") with an elevation computed from it by a plain formula, not from terrain
 * data: 100 m a degree of latitude plus 10 m a degree of longitude (absolute values), so nearby
 * points differ a little; the resolution given is always 1 m. A request without locations (or with
 * one that is not two numbers) gets HTTP 400 and status INVALID_REQUEST. The app reaches
 * it through the system property yomemory.elevation, set to {@link #address()}; main() runs it alone.
 */
public final class ElevationService {

    private final HttpServer server;

    private ElevationService(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on a free port of 127.0.0.1. */
    public static ElevationService start() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/elevation/json", ElevationService::answer);
        server.start();
        return new ElevationService(server);
    }

    /** The base address to put in yomemory.elevation, such as http://127.0.0.1:40123. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The elevation, in metres, that the service gives a location. */
    public static double elevation(double lat, double lng) {
        return 100 * Math.abs(lat) + 10 * Math.abs(lng);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String locations = "";
        final String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("locations=")) {
                locations = URLDecoder.decode(param.substring(10), "UTF-8");
            }
        }
        int code = 200;
        final StringBuilder json = new StringBuilder("{\"results\":[");
        try {
            if (locations.isEmpty()) {
                throw new IllegalArgumentException();
            }
            final String[] points = locations.split("\\|");
            for (int i = 0; i < points.length; i++) {
                final String[] latLng = points[i].split(",");
                final double lat = Double.parseDouble(latLng[0].trim());
                final double lng = Double.parseDouble(latLng[1].trim());
                json.append(i > 0 ? "," : "").append("{\"elevation\":").append(elevation(lat, lng))
                        .append(",\"location\":{\"lat\":").append(lat).append(",\"lng\":").append(lng)
                        .append("},\"resolution\":1.0}");
            }
            json.append("],\"status\":\"OK\"}");
        } catch (RuntimeException e) {
            code = 400;
            json.setLength(0);
            json.append("{\"results\":[],\"status\":\"INVALID_REQUEST\",")
                    .append("\"error_message\":\"locations must be lat,lng|lat,lng|...\"}");
        }
        final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().address());
    }
}
