// Stand-in for the video platform's servers, which can't be had here: a small HTTP server on this
// machine that works from a folder of media that a run or test makes. /media/<path> serves the
// files of that folder (with byte ranges, as players ask for them). The hosts that the code names
// (dev.player.example, stats.example, ...) resolve to this machine through the hosts file that the
// build writes (README); an HTTPS server on their port 443 answers for them, with a handler chosen
// by host and path, and logs what it receives. With serveMeta it is the meta API: each folder
// <root>/<videoId>/ is a video, and https://dev.player.example/api/meta/<videoId>[/player/<id>]
// answers its meta, computed from the folder (see meta(); an HLS folder's, see hlsMeta()), as do the pre-cache meta request
// https://dev.video-service.example/api/meta/<videoId>[/player/<id>] and the Cast meta request
// https://dev.player-api.example/api/meta/<encoded playbackInfo>. The meta names the request's
// Accept-Language where the folder has its dictionary, which
// meta.vendor.example/api/meta/language/<code> answers: language/<code>.json (404 for a language it
// lacks).
// With serveHls it is also the HLS meta host, https://meta.hls.example/a/ (see serveHls()).
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:([\\d.]+)");
    private static final Pattern HLS_TOKEN = Pattern.compile("(?:^|&)o=[^.&]*\\.([^.&]*)");
    private static final Pattern DURATION = Pattern.compile("mediaPresentationDuration=\"PT([\\d.]+)S\"");

    private final File root;
    private final HttpServer server;
    private final HttpsServer secure;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    /** What the HTTPS side received, a line each: "METHOD host/path body". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** A slow network when above 0: media files are sent at that many bytes a second. */
    public volatile int bytesPerSecond;

    public PlatformServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media/", this::serveMedia);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls("/platform/platform-server.p12", "platform-server")));
        secure.createContext("/", this::dispatch);
        secure.start();
        route("meta.vendor.example/api/meta/language/", this::serveLanguage);
        // The player's feedback reports: received and logged (above); the answer says how much arrived.
        route("api.example/api/playback/report", exchange -> send(exchange, 200, "{\"received\":" + body(exchange).length() + "}"));
    }

    /** A TLS context that serves the key pair of that PKCS12 file (a test resource). */
    public static SSLContext tls(String keyStore, String password) throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password.toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Answers requests to that host whose path starts with that prefix ("stats.example/api/v2/"); the longest prefix wins. */
    public void route(String hostAndPath, HttpHandler handler) {
        routes.put(hostAndPath, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String target = host + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        exchange.setAttribute("body", body);
        log.add(exchange.getRequestMethod() + " " + target + (body.isEmpty() ? "" : " " + body));
        String best = null;
        for (String prefix : routes.keySet()) {
            if (target.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            send(exchange, 404, "");
        } else {
            routes.get(best).handle(exchange);
        }
    }

    /** Answers the meta API from the video folders under the root; their Widevine licence server is that URL. */
    public void serveMeta(String licenseUrl) {
        HttpHandler byId = exchange -> answerMeta(exchange,
                exchange.getRequestURI().getPath().substring("/api/meta/".length()).split("/")[0], licenseUrl);
        route("dev.player.example/api/meta/", byId);
        route("dev.video-service.example/api/meta/", byId);
        // The Cast meta request names the video by URL-safe Base64 of {"playbackInfo": <Base64 of {"videoId"}>}.
        route("dev.player-api.example/api/meta/", exchange -> {
            String id;
            try {
                String request = new String(java.util.Base64.getUrlDecoder().decode(
                        exchange.getRequestURI().getPath().substring("/api/meta/".length())), StandardCharsets.UTF_8);
                String playbackInfo = new JSONObject(request).getString("playbackInfo");
                id = new JSONObject(new String(java.util.Base64.getDecoder().decode(playbackInfo), StandardCharsets.UTF_8)).getString("videoId");
            } catch (IllegalArgumentException | JSONException e) {
                id = "";
            }
            answerMeta(exchange, id, licenseUrl);
        });
    }

    private void answerMeta(HttpExchange exchange, String id, String licenseUrl) throws IOException {
        File folder = new File(root, id);
        if (new File(folder, "index.m3u8").isFile()) {
            send(exchange, 200, hlsMeta(folder).toString());
            return;
        }
        if (id.isEmpty() || !new File(folder, "manifest.mpd").isFile()) {
            send(exchange, 404, "{\"message\":\"no video " + id.replace("\"", "") + "\"}");
            return;
        }
        try {
            JSONObject meta = meta(folder, licenseUrl);
            // the player's language (Accept-Language), where the folder has its dictionary
            File dictionary = new File(new File(root, "language"), exchange.getRequestHeaders().getFirst("Accept-Language") + ".json");
            if (dictionary.isFile()) {
                String code = dictionary.getName().replace(".json", "");
                String text = Files.readString(dictionary.toPath());
                meta.put("language", new JSONObject().put("id", code).put("name", code).put("language", code)
                        .put("hash", Integer.toHexString(text.hashCode())).put("direction", new JSONObject(text).optString("DIRECTION", "ltr")));
            }
            send(exchange, 200, meta.toString());
        } catch (JSONException e) {
            send(exchange, 500, "");
        }
    }

    /**
     * A video folder's meta: title from title.txt (else the folder's name), duration from the DASH
     * manifest.mpd (served with the folder's media), audioOnly when it has no video adaptation set,
     * the licence URL, a poster.png, captions from the *.vtt files (language from the file name),
     * annotations.json, chapters.json ([{title, startTime}]) and playerConfig.json ({options}), where
     * the folder has them.
     */
    JSONObject meta(File folder, String licenseUrl) throws IOException, JSONException {
        String id = folder.getName();
        File title = new File(folder, "title.txt");
        String manifest = Files.readString(new File(folder, "manifest.mpd").toPath());
        Matcher duration = DURATION.matcher(manifest);
        JSONObject meta = new JSONObject()
                .put("title", title.isFile() ? Files.readString(title.toPath()).trim() : id)
                .put("description", "")
                .put("duration", duration.find() ? (int) Math.ceil(Double.parseDouble(duration.group(1))) : 0)
                .put("audioOnly", !manifest.contains("contentType=\"video\""))
                .put("tech", new JSONArray().put("dash"))
                .put("dash", new JSONObject()
                        .put("manifest", mediaUrl(id + "/manifest.mpd"))
                        .put("licenseServers", new JSONObject().put("com.widevine.alpha", licenseUrl)));
        File poster = new File(folder, "poster.png");
        if (poster.isFile()) {
            byte[] png = Files.readAllBytes(poster.toPath());
            int height = ((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16) | ((png[22] & 0xff) << 8) | (png[23] & 0xff);
            meta.put("posters", new JSONArray().put(new JSONObject().put("url", mediaUrl(id + "/poster.png")).put("height", height)));
        }
        File[] vtts = folder.listFiles((dir, name) -> name.endsWith(".vtt"));
        if (vtts != null && vtts.length > 0) {
            Arrays.sort(vtts);
            JSONArray captions = new JSONArray();
            for (File vtt : vtts) {
                String lang = vtt.getName().substring(0, vtt.getName().length() - 4);
                captions.put(new JSONObject().put("url", mediaUrl(id + "/" + vtt.getName()))
                        .put("lang", lang).put("label", lang).put("isDefault", captions.length() == 0));
            }
            meta.put("captions", captions);
        }
        File annotations = new File(folder, "annotations.json");
        if (annotations.isFile()) {
            meta.put("annotations", Files.readString(annotations.toPath()));
        }
        File chapters = new File(folder, "chapters.json");
        if (chapters.isFile()) {
            meta.put("chapters", new JSONArray(Files.readString(chapters.toPath())));
        }
        File playerConfig = new File(folder, "playerConfig.json");
        if (playerConfig.isFile()) {
            meta.put("playerConfig", new JSONObject(Files.readString(playerConfig.toPath())));
        }
        return meta;
    }


    /**
     * An HLS video folder's meta (a folder with an index.m3u8 playlist): title as in meta(), duration
     * the sum of the playlist's segments, tech "hlse" (then "h6") where the playlist names a key, else
     * "h6", and the playlist's URL as the h6 manifest.
     */
    JSONObject hlsMeta(File folder) throws IOException {
        String id = folder.getName();
        File title = new File(folder, "title.txt");
        String playlist = Files.readString(new File(folder, "index.m3u8").toPath());
        double seconds = 0;
        for (Matcher segment = EXTINF.matcher(playlist); segment.find(); ) {
            seconds += Double.parseDouble(segment.group(1));
        }
        try {
            return new JSONObject()
                    .put("title", title.isFile() ? Files.readString(title.toPath()).trim() : id)
                    .put("duration", (int) Math.ceil(seconds))
                    .put("tech", playlist.contains("#EXT-X-KEY:") ? new JSONArray().put("hlse").put("h6") : new JSONArray().put("h6"))
                    .put("h6", new JSONObject().put("manifest", mediaUrl(id + "/index.m3u8")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The HLS meta host: https://meta.hls.example/a/?p=hls&o=TOKEN answers, for the video that the
     * token names (the videoId of its payload, as Play.token makes it; no signature is checked),
     * Base64 of {url, id, title, duration} (duration in whole seconds as a string), with the playlist
     * of its folder as url; an unknown video gets 404 with Base64 of {message}.
     */
    public void serveHls() {
        route("meta.hls.example/a/", exchange -> {
            Matcher token = HLS_TOKEN.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            String id = "";
            try {
                id = token.find() ? new JSONObject(new String(Base64.getUrlDecoder().decode(token.group(1)), StandardCharsets.UTF_8)).getString("videoId") : "";
                File folder = new File(root, id);
                if (!id.isEmpty() && new File(folder, "index.m3u8").isFile()) {
                    JSONObject meta = hlsMeta(folder);
                    send(exchange, 200, Base64.getEncoder().encodeToString(new JSONObject().put("url", mediaUrl(id + "/index.m3u8"))
                            .put("id", id).put("title", meta.get("title")).put("duration", String.valueOf(meta.get("duration")))
                            .toString().getBytes(StandardCharsets.UTF_8)));
                    return;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // not a token naming a video: answered as unknown below
            }
            send(exchange, 404, Base64.getEncoder().encodeToString(("{\"message\":\"no video " + id.replace("\"", "") + "\"}").getBytes(StandardCharsets.UTF_8)));
        });
    }

    /** The request body that {@link #dispatch} read. */
    public static String body(HttpExchange exchange) {
        return (String) exchange.getAttribute("body");
    }

    /** Sends that status and text (JSON where it is), then closes the exchange. */
    public static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String mediaUrl(String path) {
        return baseUrl() + "/media/" + path;
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
    }

    private void serveLanguage(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring("/api/meta/language/".length());
        File file = new File(new File(root, "language"), code + ".json");
        if (code.isEmpty() || code.contains("/") || !file.isFile()) {
            send(exchange, 404, "{\"message\":\"no language " + code + "\"}");
        } else {
            send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        boolean partial = range.matches();
        if (partial) {
            start = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(range.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : count);
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[16384];
                for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= n) {
                    out.write(buffer, 0, n);
                    if (bytesPerSecond > 0) {
                        try {
                            Thread.sleep(n * 1000L / bytesPerSecond);
                        } catch (InterruptedException e) {
                            throw new java.io.InterruptedIOException();
                        }
                    }
                }
            }
        }
        exchange.close();
    }
}
