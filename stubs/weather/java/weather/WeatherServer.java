// Small replacement for the OpenWeatherMap server, which can't be reached here. It answers
// /data/2.5/weather?lat=..&lon=.. with the weather of the place in places.csv nearest to that
// point, in the JSON fields the app reads; a request without lat or lon gets HTTP 400.
// Run: java stubs/weather/java/weather/WeatherServer.java [port] (port 80 by default, as root).
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    public static HttpServer start(int port) throws IOException {
        List<String> places = Files.readAllLines(Paths.get("stubs/weather/places.csv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String> places) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Only lat and lon are used, so an API key is never checked, and no request gets the 401
        // that OpenWeatherMap returns for a missing or wrong key.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int status = 400;
        String body = "{\"cod\":\"400\",\"message\":\"lat and lon are required\"}";
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            String[] best = null;
            double bestDistance = Double.MAX_VALUE;
            // The weather comes from the nearest row of the fixed places.csv, not live data. The
            // haversine term a grows with distance, so the smallest a marks the nearest place.
            for (String line : places) {
                if (line.startsWith("#") || line.isBlank())
                    continue;
                String[] p = line.split(",");
                double dLat = Math.toRadians(Double.parseDouble(p[2]) - lat);
                double dLon = Math.toRadians(Double.parseDouble(p[3]) - lon);
                double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                        * Math.cos(Math.toRadians(Double.parseDouble(p[2]))) * Math.pow(Math.sin(dLon / 2), 2);
                if (a < bestDistance) {
                    bestDistance = a;
                    best = p;
                }
            }
            // The answer holds only the icon, temperature in kelvin, humidity, name and country,
            // far fewer fields than OpenWeatherMap sends.
            body = String.format(Locale.ROOT, "{\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f,"
                    + "\"humidity\":%s},\"name\":\"%s\",\"sys\":{\"country\":\"%s\"}}",
                    best[6], Double.parseDouble(best[4]) + 273.15, best[5], best[0], best[1]);
            status = 200;
        } catch (NullPointerException | NumberFormatException e) {
            // no usable lat or lon: the 400 answer stands
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }
}
