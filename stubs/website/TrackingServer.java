// Stand-in for the Club website's tracking API, the two calls RideRecorderService makes; the real
// website can't be had here. It keeps the points per session and listens on localhost.
//   POST /api/tracking/sessions/<id>/points  {"points":[...]}  keeps the points: 200, else 400
//   POST /api/tracking/sessions/<id>/stop                      marks the session stopped: 200
package website;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
    private static final Pattern PATH = Pattern.compile("/api/tracking/sessions/([^/]+)/(points|stop)");

    public final Map<String, List<JSONObject>> points = new ConcurrentHashMap<>();
    public final Set<String> stopped = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/tracking/sessions/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 404;
        if (path.matches() && "POST".equals(exchange.getRequestMethod())) {
            code = path.group(2).equals("stop") ? stop(path.group(1)) : points(path.group(1), body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code
                + " Origin: " + exchange.getRequestHeaders().getFirst("Origin") + " " + body);
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private int points(String session, String body) {
        List<JSONObject> received = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(body).getJSONArray("points");
            for (int i = 0; i < array.length(); i++) {
                received.add(array.getJSONObject(i));
            }
        } catch (JSONException cause) {
            return 400;
        }
        points.computeIfAbsent(session, key -> new ArrayList<>()).addAll(received);
        return 200;
    }

    private int stop(String session) {
        stopped.add(session);
        return 200;
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
        System.out.println("Tracking API stand-in at " + server.origin());
    }
}
