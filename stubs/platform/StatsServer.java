// Stand-in for the video platform's stats server (stats.example), which can't be had here, on the
// PlatformServer's HTTPS side: it takes the SDK's usage counts (/api/usage/log/) and crash logs
// (/api/crash/log) as POSTs, and its analytics sessions: a PUT to /api/v2/ opens a session and
// answers its id, a POST of a JSON Patch to /api/v2/update/<id> goes to that session. Each answer is
// computed from what was sent; the PlatformServer's log keeps the requests.
package platform;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsServer {
    /** The sessions opened, by id: the PUT's body, then each update's patch. */
    public final Map<String, List<String>> sessions = new ConcurrentHashMap<>();

    public StatsServer(PlatformServer server) {
        server.route("stats.example/api/usage/log/", exchange -> receive(exchange, "POST", body -> new JSONObject(body).getJSONObject("fns").length()));
        server.route("stats.example/api/crash/log", exchange -> receive(exchange, "POST", body -> new JSONArray(body).length()));
        server.route("stats.example/api/v2/", this::openSession);
        server.route("stats.example/api/v2/update/", this::updateSession);
    }

    private interface Count {
        int of(String body) throws JSONException;
    }

    /** Answers {"received": n}, n counted from the body, or 400 when the body is not what was asked for. */
    private static void receive(HttpExchange exchange, String method, Count count) throws IOException {
        if (!method.equals(exchange.getRequestMethod())) {
            PlatformServer.send(exchange, 405, "");
            return;
        }
        try {
            PlatformServer.send(exchange, 200, "{\"received\":" + count.of(PlatformServer.body(exchange)) + "}");
        } catch (JSONException e) {
            PlatformServer.send(exchange, 400, e.getMessage());
        }
    }

    /** A session's id is the SHA-1 of its body with the count of sessions before it. */
    private void openSession(HttpExchange exchange) throws IOException {
        String body = PlatformServer.body(exchange);
        if (!"PUT".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/api/v2/")) {
            PlatformServer.send(exchange, 405, "");
            return;
        }
        try {
            new JSONObject(body);
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((sessions.size() + body).getBytes(StandardCharsets.UTF_8));
            String id = String.format("%040x", new BigInteger(1, digest)).substring(0, 24);
            sessions.put(id, new CopyOnWriteArrayList<>(List.of(body)));
            PlatformServer.send(exchange, 200, new JSONObject().put("session", id).toString());
        } catch (JSONException e) {
            PlatformServer.send(exchange, 400, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Takes a JSON Patch (an array of operations, each with op and path) for a session that was opened. */
    private void updateSession(HttpExchange exchange) throws IOException {
        List<String> session = sessions.get(exchange.getRequestURI().getPath().substring("/api/v2/update/".length()));
        if (session == null) {
            PlatformServer.send(exchange, 404, "");
            return;
        }
        receive(exchange, "POST", body -> {
            JSONArray patch = new JSONArray(body);
            for (int i = 0; i < patch.length(); i++) {
                patch.getJSONObject(i).getString("op");
                patch.getJSONObject(i).getString("path");
            }
            session.add(body);
            return patch.length();
        });
    }
}
