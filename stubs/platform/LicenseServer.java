// Stand-in for the Widevine licence server, which can't be had here: an HTTPS server on this machine
// for the host drm.license.example (the build's hosts file maps it here), on a port of its own, serving
// the certificate that the player trusts for licence hosts (license-server.p12). It always refuses:
// each request is answered 403 with a message naming the video of the request's token; it grants no
// licence. It logs what it receives.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class LicenseServer {
    private final HttpsServer server;
    /** What it received, a line each: "METHOD path body". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public LicenseServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("drm.license.example"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(PlatformServer.tls("/platform/license-server.p12", "license-server")));
        server.createContext("/", this::refuse);
        server.start();
    }

    /** Its Widevine licence URL, as the meta gives it (the player posts to the part before "/wv"). */
    public String url() {
        return "https://drm.license.example:" + server.getAddress().getPort() + "/wv";
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
        String video;
        try {
            JSONObject token = new JSONObject(new String(Base64.getDecoder().decode(new JSONObject(body).getString("token")), StandardCharsets.UTF_8));
            video = new JSONObject(new String(Base64.getDecoder().decode(token.getString("playbackInfo")), StandardCharsets.UTF_8)).getString("videoId");
        } catch (Exception e) {
            video = "(unreadable request)";
        }
        PlatformServer.send(exchange, 403, "{\"message\":\"no licence for video " + video.replace("\"", "") + "\"}");
    }
}
