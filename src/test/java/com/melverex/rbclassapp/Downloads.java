package com.melverex.rbclassapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.gesture.OptionSelectorDialog;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.work.Data;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import example.PlayerActivity;
import platform.LicenseServer;
import platform.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Downloads a video of the stand-in platform under Robolectric (the app's host here), as a host app
 * does with the SDK: its download options, a bad id's error, saveOffline of the chosen tracks through
 * the download service (events, query, the files on disk), the licensed path's refusal by the licence
 * stand-in, a removal, the deletion worker on a hidden item, and offline playback with the server stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Downloads {
    private static ServiceController<VdoDownloadService> service;
    private static int startId;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Downloads.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("videos").toFile();
        for (String id : new String[] {"v1", "v2", "v3", "v4"}) {
            File folder = Play.video(root, id, 10, "v2".equals(id), "eng");
            qualities(folder, 144, 288);
            Files.writeString(new File(folder, "eng.vtt").toPath(), "WEBVTT\n\n00:01.000 --> 00:03.000\nHello from " + id + "\n");
        }
        PlatformServer server = new PlatformServer(root);
        LicenseServer licence = new LicenseServer();
        server.serveMeta(licence.url());
        Application app = host();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        Events events = new Events(System.out::println);
        manager.addEventListener(events);

        System.out.println("bad id: onOptionsNotReceived " + options(Play.token("nope"), "nope"));
        DownloadOptions options = (DownloadOptions) options(Play.token("v1"), "v1");
        System.out.println("options of " + options.mediaId + ": " + options.mediaInfo.title + ", "
                + options.mediaInfo.duration + " ms");
        for (int i = 0; i < options.availableTracks.length; i++) {
            System.out.println("  track " + i + " " + options.availableTracks[i]);
        }
        manager.saveOffline(request(options, 1));
        await(() -> events.completed.contains("v1"));
        for (String id : new String[] {"v3", "v4"}) {
            manager.saveOffline(request((DownloadOptions) options(Play.token(id), id), 0));
            await(() -> events.completed.contains(id));
        }
        print("query", manager::query);
        print("saved items", manager::getSavedMediaItems);
        files(app);

        System.out.println("licensed download (enqueueV2) of v2:");
        manager.enqueueV2(request((DownloadOptions) options(Play.token("v2"), "v2"), 0));
        await(() -> !events.failed.isEmpty());
        licence.log.forEach(line -> System.out.println("licence server: " + line.substring(0, Math.min(line.length(), 60)) + "…"));
        licence.stop();
        System.out.println("saveOffline of v2 (its media only), then its row as the licensed path stores one with no licence:");
        manager.saveOffline(request((DownloadOptions) options(Play.token("v2"), "v2"), 0));
        await(() -> events.completed.contains("v2"));
        withoutKeySet("v2");

        System.out.println("remove v3:");
        manager.remove("v3");
        await(() -> events.deleted.contains("v3"));
        print("saved items", manager::getSavedMediaItems);
        files(app);
        System.out.println("v4 hidden for deletion (as the saved-media sheet does for the playing one), the deletion worker run for v1 and v4:");
        OfflineStore.getInstance(app).setMediaHidden("v4", true);
        System.out.println("worker for v1: " + worker("v1").doWork() + ", for v4: " + worker("v4").doWork());
        await(() -> events.deleted.contains("v4"));
        print("saved items", manager::getSavedMediaItems);
        server.log.forEach(line -> System.out.println("server: " + line));
        server.stop();

        System.out.println("offline playback of v1, the server stopped:");
        PlayerActivity.events = new Play.Printer();
        ActivityController<PlayerActivity> player = Play.open(VdoInitParams.createParamsForOffline("v1"));
        for (int i = 0; i < 150; i++) {
            Play.idle(100);
        }
        player.pause().stop().destroy();
        System.out.println("offline playback of v2, saved with no licence:");
        player = Play.open(VdoInitParams.createParamsForOffline("v2"));
        for (int i = 0; i < 30; i++) {
            Play.idle(100);
        }
        player.pause().stop().destroy();
        manager.removeEventListener(events);
        stopService();
    }

    /** A download request for the first audio track and that track of the options. */
    public static DownloadRequest request(DownloadOptions options, int track) {
        int audio = OptionSelectorDialog.trackIndicesOfType(options.availableTracks, 1)[0];
        return new DownloadRequest.Builder(new DownloadSelections(options, new int[] {audio, track})).build();
    }

    /**
     * Marks a saved video's row as the licensed path (enqueueV2) stores it (saved_offline false), but with no
     * licence: no key set id. The code stores no expiry: a licence's remaining time is the CDM's, and the CDM
     * stand-in holds no key sets, so this is the one licence state a saved video can have here.
     */
    public static void withoutKeySet(String mediaId) throws Exception {
        Download saved = DownloadUtil.getDownloadTracker(RuntimeEnvironment.getApplication()).getDownload(mediaId);
        JSONObject data = new JSONObject(new String(saved.request.data, StandardCharsets.UTF_8)).put("saved_offline", false);
        DownloadProgress progress = new DownloadProgress();
        progress.bytesDownloaded = saved.getBytesDownloaded();
        progress.percentDownloaded = saved.getPercentDownloaded();
        new DefaultDownloadIndex(DownloadUtil.getDatabaseProvider(RuntimeEnvironment.getApplication())).putDownload(new Download(
                new androidx.media3.exoplayer.offline.DownloadRequest.Builder(saved.request.id, saved.request.uri)
                        .setMimeType(saved.request.mimeType).setStreamKeys(saved.request.streamKeys)
                        .setCustomCacheKey(saved.request.customCacheKey).setData(data.toString().getBytes(StandardCharsets.UTF_8)).build(),
                saved.state, saved.startTimeMs, saved.updateTimeMs, saved.contentLength, saved.stopReason, saved.failureReason, progress));
    }

    /**
     * The deletion worker for that media id, as WorkManager runs it once its delay is over (the run or
     * test does the host's part).
     */
    public static DeleteOfflineMediaWorker worker(String mediaId) {
        return TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), DeleteOfflineMediaWorker.class,
                Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("media_id", mediaId).build()).build();
    }

    /** Prints the files of the SDK's offline folder with their sizes. */
    public static void files(Application app) throws IOException {
        try (Stream<java.nio.file.Path> files = Files.walk(DownloadUtil.getOfflineDirectory(app).toPath())) {
            files.filter(Files::isRegularFile).forEach(path -> System.out.println("file: "
                    + DownloadUtil.getOfflineDirectory(app).toPath().relativize(path) + " " + path.toFile().length() + " bytes"));
        }
    }

    /**
     * The device's part that Robolectric, the host here, leaves to the run: WorkManager, a network
     * that the system has validated (media3's downloads wait for one), and a VP9 decoder in the codec
     * list (the SDK offers only video that the device can play).
     */
    public static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        MediaFormat vp9 = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.VP9Profile0;
        level.level = MediaCodecInfo.CodecProfileLevel.VP9Level41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.vp9.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vp9)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        return app;
    }

    /**
     * Adds video qualities to a video folder that {@link Play#video} made: per height a 16:9 Matroska
     * file of one VP9 track whose frames are placeholders (a second of zero bytes at the quality's
     * bitrate each; nothing here decodes them), in one adaptation set of its manifest, under the
     * folder's Widevine protection where it has one.
     */
    public static void qualities(File folder, int... heights) throws IOException {
        File manifest = new File(folder, "manifest.mpd");
        String mpd = Files.readString(manifest.toPath());
        int seconds = Integer.parseInt(mpd.replaceAll("(?s).*mediaPresentationDuration=\"PT(\\d+)S\".*", "$1"));
        int protection = mpd.indexOf("<ContentProtection");
        StringBuilder set = new StringBuilder("<AdaptationSet contentType=\"video\" mimeType=\"video/webm\" codecs=\"vp9\">")
                .append(protection < 0 ? "" : mpd.substring(protection, mpd.indexOf("</ContentProtection>") + 20));
        for (int height : heights) {
            int width = height * 16 / 9;
            int bitrate = height * 1000;
            ByteArrayOutputStream clusters = new ByteArrayOutputStream();
            for (int s = 0; s < seconds; s++) {
                clusters.write(Play.element(0x1F43B675, Play.concat(Play.element(0xE7, Play.uint(s * 1000L)),
                        Play.block(1, new byte[bitrate / 8]))));
            }
            byte[] track = Play.element(0xAE, Play.concat(Play.element(0xD7, Play.uint(1)), Play.element(0x73C5, Play.uint(1)),
                    Play.element(0x83, Play.uint(1)), Play.element(0x86, "V_VP9".getBytes()),
                    Play.element(0xE0, Play.concat(Play.element(0xB0, Play.uint(width)), Play.element(0xBA, Play.uint(height))))));
            Files.write(new File(folder, "video" + height + ".webm").toPath(), Play.concat(
                    Play.element(0x1A45DFA3, Play.element(0x4282, "webm".getBytes())),
                    Play.element(0x18538067, Play.concat(Play.element(0x1549A966, Play.concat(Play.element(0x2AD7B1, Play.uint(1000000)),
                            Play.element(0x4489, Play.dbl(seconds * 1000.0)))), Play.element(0x1654AE6B, track), clusters.toByteArray()))));
            set.append("<Representation id=\"video").append(height).append("\" bandwidth=\"").append(bitrate)
                    .append("\" width=\"").append(width).append("\" height=\"").append(height).append("\"><BaseURL>video")
                    .append(height).append(".webm</BaseURL></Representation>");
        }
        Files.writeString(manifest.toPath(), mpd.replace("</Period>", set + "</AdaptationSet></Period>"));
    }

    /** Prints what that query of all items gives, once it has answered. */
    public static void print(String name, java.util.function.BiConsumer<VdoDownloadManager.Query, VdoDownloadManager.QueryResultListener> query)
            throws InterruptedException {
        AtomicReference<List<DownloadStatus>> found = new AtomicReference<>();
        query.accept(new VdoDownloadManager.Query(), found::set);
        await(() -> found.get() != null);
        System.out.println(name + ": " + found.get().size());
        found.get().forEach(status -> System.out.println("  " + Events.describe(status)));
    }

    /** Asks for the download options of that video, waits, and gives the options or the error. */
    public static Object options(String token, String videoId) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithToken(token, videoId, null,
                new OptionsDownloader.Callback() {
                    @Override public void onOptionsReceived(DownloadOptions options) { result.set(options); }
                    @Override public void onOptionsNotReceived(ErrorDescription error) { result.set(error); }
                });
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Runs the main looper until the condition holds (at most 30 s), doing the device's part for the
     * download service meanwhile: Robolectric only records the intents that the SDK starts the
     * service with, so each is handed to one service instance here, as the system would.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, () -> "timed out");
    }

    /** As {@link #await(BooleanSupplier)}, failing with that report. */
    public static void await(BooleanSupplier condition, Supplier<String> report) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(VdoDownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Play.idle(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError(report.get());
        }
    }

    /** Destroys the download service, as the system does once it has stopped itself. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Prints the download events, one line each, and keeps the ids of completed and failed ones. */
    public static class Events implements VdoDownloadManager.EventListener {
        public final List<String> completed = new java.util.concurrent.CopyOnWriteArrayList<>();
        public final List<DownloadStatus> failed = new java.util.concurrent.CopyOnWriteArrayList<>();
        public final List<String> deleted = new java.util.concurrent.CopyOnWriteArrayList<>();
        private final Consumer<String> out;

        public Events(Consumer<String> out) { this.out = out; }

        static String describe(DownloadStatus s) {
            return s.mediaInfo.mediaId + " status " + s.status + ", " + s.downloadPercent + "%, "
                    + s.bytesDownloaded + "/" + s.totalSizeBytes + " bytes" + (s.status == 6 ? ", reason " + s.reason
                    + " " + s.reasonDescription : "") + (s.isSavedOffline ? ", saved offline" : "");
        }

        @Override public void onQueued(String mediaId, DownloadStatus status) { out.accept("queued: " + describe(status)); }
        @Override public void onChanged(String mediaId, DownloadStatus status) { out.accept("changed: " + describe(status)); }
        @Override public void onCompleted(String mediaId, DownloadStatus status) {
            out.accept("completed: " + describe(status));
            completed.add(mediaId);
        }
        @Override public void onFailed(String mediaId, DownloadStatus status) {
            out.accept("failed: " + describe(status));
            failed.add(status);
        }
        @Override public void onDeleted(String mediaId) {
            out.accept("deleted: " + mediaId);
            deleted.add(mediaId);
        }
    }
}
