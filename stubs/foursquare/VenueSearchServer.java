// Stand-in for Foursquare's venue search server (GET <base>venues/search?ll=lat,lng[&radius=m][&limit=n]): a small
// HTTP server on this machine answering from the places in venues.tsv, nearest first.
package foursquare;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VenueSearchServer {
    private static HttpServer server;

    /** Starts the server at baseUrl's port on 127.0.0.1 unless it runs already. */
    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) return;
        URI base = URI.create(baseUrl);
        List<String[]> places = load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(base.getPath() + "venues/search", exchange -> search(exchange, places));
        server.start();
    }

    private static List<String[]> load() throws IOException {
        List<String[]> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                VenueSearchServer.class.getResourceAsStream("venues.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) if (!line.isEmpty()) places.add(line.split("\t"));
        }
        return places;
    }

    /** Columns: name, address, latitude, longitude. */
    private static void search(HttpExchange exchange, List<String[]> places) throws IOException {
        // Only ll, radius and limit are read; client_id, client_secret and v are ignored here,
        // where Foursquare rejects a venue search that lacks credentials and a version.
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int code = 200;
        JsonObject body = new JsonObject();
        try {
            String[] ll = query.get("ll").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            double radius = Double.parseDouble(query.getOrDefault("radius", "5000"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
            List<JsonObject> found = new ArrayList<>();
            for (String[] p : places) {
                double d = distance(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
                if (d > radius) continue;
                JsonObject location = new JsonObject();
                location.addProperty("address", p[1]);
                location.addProperty("lat", Double.parseDouble(p[2]));
                location.addProperty("lng", Double.parseDouble(p[3]));
                location.addProperty("distance", Math.round(d));
                JsonArray formatted = new JsonArray();
                formatted.add(p[1]);
                location.add("formattedAddress", formatted);
                // Each venue here carries only a name, a location and an empty categories list,
                // while Foursquare's venues also have an id and their actual categories.
                JsonObject venue = new JsonObject();
                venue.addProperty("name", p[0]);
                venue.add("location", location);
                venue.add("categories", new JsonArray());
                found.add(venue);
            }
            found.sort(Comparator.comparingLong(v -> v.getAsJsonObject("location").get("distance").getAsLong()));
            JsonArray venues = new JsonArray();
            found.stream().limit(limit).forEach(venues::add);
            JsonObject response = new JsonObject();
            response.add("venues", venues);
            body.add("response", response);
        } catch (RuntimeException e) {
            code = 400;
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        body.add("meta", meta);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }
}
