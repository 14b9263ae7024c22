/*
 * Keeps one set of fields that six Mockito mocks share, and each mock is answered by the private
 * method of the same name, which switches on the name of the called method. A request sent to a
 * mock changes those fields. Status goes back to listeners through posts to the main looper, so
 * they see it only after that looper runs. connect must come first, because it installs the shared
 * context that close later clears.
 */
package cast;

import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.mockito.invocation.InvocationOnMock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for a Cast receiver device and for the Cast framework's connection to it through Google
 * Play services, neither of which is on this host. {@link #connect} reads the options provider that
 * the app names in its manifest (as the framework does) and makes the framework's shared CastContext
 * one whose SessionManager holds a connected CastSession. That session's RemoteMediaClient keeps what
 * it is sent (the load request, seeks, play/pause, stop, playback rate), the session keeps its
 * volume, and both report their status back to the registered callbacks, progress listeners and
 * Cast listeners on the main looper, as the receiver's answers would arrive. The framework's types
 * are Mockito mocks whose answers are computed from that state; each request is also passed to
 * {@code received} as one line.
 */
public final class CastReceiver {

    public final String deviceName;
    public final CastOptions options;
    public final CastContext castContext;
    public final SessionManager sessionManager;
    public final CastSession session;
    public final RemoteMediaClient client;
    private final CastDevice device;
    private final MediaStatus status;
    private final Consumer<String> received;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final List<SessionManagerListener> sessionListeners = new ArrayList<>();
    private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
    private final Map<RemoteMediaClient.ProgressListener, Long> progressListeners = new LinkedHashMap<>();
    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private final Runnable progressTick = this::progressTick;

    private boolean connected;
    public MediaLoadRequestData loadRequest;
    private MediaInfo mediaInfo;
    private long[] activeTrackIds;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionMs;
    private long positionAt;
    private double playbackRate = 1.0;
    private double volume = 0.5;

    private CastReceiver(Context context, String deviceName, Consumer<String> received) throws Exception {
        this.deviceName = deviceName;
        this.received = received;
        String providerName = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        this.options = Class.forName(providerName).asSubclass(OptionsProvider.class)
                .getDeclaredConstructor().newInstance().getCastOptions(context);
        device = mock(CastDevice.class, this::device);
        status = mock(MediaStatus.class, this::status);
        client = mock(RemoteMediaClient.class, this::client);
        session = mock(CastSession.class, this::session);
        sessionManager = mock(SessionManager.class, this::sessionManager);
        castContext = mock(CastContext.class, this::castContext);
    }

    /**
     * A receiver named deviceName, connected: the framework's CastContext.getSharedInstance answers
     * with its context from now on, and the new session is reported to the session listeners.
     */
    public static CastReceiver connect(Context context, String deviceName, Consumer<String> received) throws Exception {
        CastReceiver receiver = new CastReceiver(context, deviceName, received);
        sharedInstance().set(null, receiver.castContext);
        receiver.received.accept("receiver " + deviceName + ", app " + receiver.options.getReceiverApplicationId());
        receiver.connected = true;
        for (SessionManagerListener listener : new ArrayList<>(receiver.sessionListeners)) {
            listener.onSessionStarting(receiver.session);
            listener.onSessionStarted(receiver.session, receiver.session.getSessionId());
        }
        return receiver;
    }

    /** Ends the session (as the device going away would) and leaves the framework with no CastContext. */
    public void close() throws Exception {
        if (connected) {
            end(0);
        }
        sharedInstance().set(null, null);
    }

    /** The framework's own holder of its shared CastContext (obfuscated name of 21.2.0). */
    private static Field sharedInstance() throws NoSuchFieldException {
        Field field = CastContext.class.getDeclaredField("zzd");
        field.setAccessible(true);
        return field;
    }

    private void end(int error) {
        for (SessionManagerListener listener : new ArrayList<>(sessionListeners)) {
            listener.onSessionEnding(session);
        }
        connected = false;
        main.removeCallbacks(progressTick);
        for (SessionManagerListener listener : new ArrayList<>(sessionListeners)) {
            listener.onSessionEnded(session, error);
        }
    }

    private Object castContext(InvocationOnMock call) throws Throwable {
        switch (call.getMethod().getName()) {
            case "getSessionManager": return sessionManager;
            case "getCastOptions": return options;
            // Only CONNECTED or NO_DEVICES_AVAILABLE comes back here, while the real CastContext
            // also reports NOT_CONNECTED and CONNECTING, which this stub never gives.
            case "getCastState": return connected ? 4 : 1;  // CastState.CONNECTED : NO_DEVICES_AVAILABLE
            default: return defaults(call);
        }
    }

    private Object sessionManager(InvocationOnMock call) throws Throwable {
        switch (call.getMethod().getName()) {
            case "addSessionManagerListener":
                if (!sessionListeners.contains(call.getArgument(0))) {
                    sessionListeners.add(call.getArgument(0));
                }
                return null;
            case "removeSessionManagerListener":
                sessionListeners.remove(call.getArgument(0));
                return null;
            case "getCurrentCastSession":
            case "getCurrentSession":
                return connected ? session : null;
            case "endCurrentSession":
                received.accept("end session" + ((boolean) call.getArgument(0) ? ", stop casting" : ""));
                if (connected) {
                    end(0);
                }
                return null;
            default: return defaults(call);
        }
    }

    private Object session(InvocationOnMock call) throws Throwable {
        switch (call.getMethod().getName()) {
            case "getRemoteMediaClient": return connected ? client : null;
            case "getCastDevice": return device;
            case "getSessionId": return "session-" + Integer.toHexString(System.identityHashCode(this));
            case "isConnected": return connected;
            case "isDisconnected": return !connected;
            case "getVolume": return volume;
            case "setVolume":
                volume = call.getArgument(0);
                received.accept("volume " + volume);
                main.post(() -> castListeners.forEach(Cast.Listener::onVolumeChanged));
                return null;
            case "addCastListener": castListeners.add(call.getArgument(0)); return null;
            case "removeCastListener": castListeners.remove(call.getArgument(0)); return null;
            default: return defaults(call);
        }
    }

    private Object device(InvocationOnMock call) throws Throwable {
        switch (call.getMethod().getName()) {
            case "getFriendlyName": return deviceName;
            case "getDeviceId": return Integer.toHexString(deviceName.hashCode());
            default: return defaults(call);
        }
    }

    private Object client(InvocationOnMock call) throws Throwable {
        String method = call.getMethod().getName();
        Object[] args = call.getArguments();
        // The real client's load, seek, play, pause, stop, setPlaybackRate, setActiveMediaTracks
        // and requestStatus return a PendingResult, but each returns null here. load acts only on
        // the one-argument MediaLoadRequestData overload, so calls to the other load overloads
        // change nothing.
        switch (method) {
            case "load":
                if (args.length == 1 && args[0] instanceof MediaLoadRequestData) {
                    loadRequest = call.getArgument(0);
                    mediaInfo = loadRequest.getMediaInfo();
                    received.accept("load " + mediaInfo.getContentId() + " (" + mediaInfo.getContentType() + ")");
                    activeTrackIds = loadRequest.getActiveTrackIds();
                    playbackRate = loadRequest.getPlaybackRate();
                    positionMs = Math.max(0, loadRequest.getCurrentTime());
                    positionAt = SystemClock.uptimeMillis();
                    idleReason = MediaStatus.IDLE_REASON_NONE;
                    Boolean autoplay = loadRequest.getAutoplay();
                    setState(autoplay == null || autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
                    main.post(() -> callbacks.forEach(RemoteMediaClient.Callback::onMetadataUpdated));
                    report();
                }
                return null;
            case "seek":
                if (hasMediaSession()) {
                    long target = args[0] instanceof MediaSeekOptions ? ((MediaSeekOptions) args[0]).getPosition() : (long) args[0];
                    received.accept("seek " + target + " ms");
                    positionMs = Math.max(0, target);
                    positionAt = SystemClock.uptimeMillis();
                    report();
                }
                return null;
            case "play":
            case "pause":
            case "togglePlayback":
                if (hasMediaSession()) {
                    boolean play = method.equals("play") || method.equals("togglePlayback") && playerState == MediaStatus.PLAYER_STATE_PAUSED;
                    received.accept(play ? "play" : "pause");
                    setState(play ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
                    report();
                }
                return null;
            case "stop":
                received.accept("stop");
                if (hasMediaSession()) {
                    idleReason = MediaStatus.IDLE_REASON_CANCELED;
                    setState(MediaStatus.PLAYER_STATE_IDLE);
                    report();
                }
                return null;
            case "setPlaybackRate":
                positionMs = position();
                positionAt = SystemClock.uptimeMillis();
                playbackRate = call.getArgument(0);
                received.accept("rate " + playbackRate);
                report();
                return null;
            case "setActiveMediaTracks":
                activeTrackIds = call.getArgument(0);
                received.accept("active tracks " + java.util.Arrays.toString(activeTrackIds));
                report();
                return null;
            case "requestStatus": report(); return null;
            case "registerCallback": callbacks.add(call.getArgument(0)); return null;
            case "unregisterCallback": callbacks.remove(call.getArgument(0)); return null;
            case "addProgressListener":
                progressListeners.put(call.getArgument(0), call.getArgument(1));
                scheduleProgress();
                return true;
            case "removeProgressListener": progressListeners.remove(call.getArgument(0)); return null;
            case "getMediaStatus": return mediaInfo != null ? status : null;
            case "getMediaInfo": return mediaInfo;
            case "getPlayerState": return playerState;
            case "getIdleReason": return idleReason;
            case "hasMediaSession": return hasMediaSession();
            case "isPaused": return playerState == MediaStatus.PLAYER_STATE_PAUSED;
            case "isPlaying": return playerState == MediaStatus.PLAYER_STATE_PLAYING;
            case "getApproximateStreamPosition": return position();
            case "getStreamDuration": return mediaInfo != null ? mediaInfo.getStreamDuration() : 0L;
            default: return defaults(call);
        }
    }

    private Object status(InvocationOnMock call) throws Throwable {
        switch (call.getMethod().getName()) {
            case "getPlayerState": return playerState;
            case "getIdleReason": return idleReason;
            case "getMediaInfo": return mediaInfo;
            case "getStreamPosition": return position();
            case "getPlaybackRate": return playbackRate;
            case "getActiveTrackIds": return activeTrackIds;
            case "getStreamVolume": return volume;
            default: return defaults(call);
        }
    }

    private boolean hasMediaSession() {
        return connected && mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    /** The position the receiver has reached: it advances at the playback rate while playing. */
    private long position() {
        long elapsed = playerState == MediaStatus.PLAYER_STATE_PLAYING ? SystemClock.uptimeMillis() - positionAt : 0;
        return positionMs + (long) (elapsed * playbackRate);
    }

    private void setState(int state) {
        positionMs = position();
        positionAt = SystemClock.uptimeMillis();
        playerState = state;
        scheduleProgress();
    }

    /** The receiver answers each request with its new status. */
    private void report() {
        main.post(() -> new ArrayList<>(callbacks).forEach(RemoteMediaClient.Callback::onStatusUpdated));
    }

    private void scheduleProgress() {
        main.removeCallbacks(progressTick);
        if (connected && playerState == MediaStatus.PLAYER_STATE_PLAYING && !progressListeners.isEmpty()) {
            // Every listener is ticked together at the period given to the earliest-added one,
            // because LinkedHashMap keeps insertion order even when a listener is added again with
            // a new period. The real client keeps each listener's own period.
            main.postDelayed(progressTick, progressListeners.values().iterator().next());
        }
    }

    private void progressTick() {
        long position = position();
        long duration = mediaInfo != null ? mediaInfo.getStreamDuration() : 0;
        for (RemoteMediaClient.ProgressListener listener : new ArrayList<>(progressListeners.keySet())) {
            listener.onProgressUpdated(position, duration);
        }
        scheduleProgress();
    }

    /** Mockito's defaults (false, 0, null, empty) for what a receiver doesn't answer here. */
    private static Object defaults(InvocationOnMock call) throws Throwable {
        return RETURNS_DEFAULTS.answer(call);
    }
}
