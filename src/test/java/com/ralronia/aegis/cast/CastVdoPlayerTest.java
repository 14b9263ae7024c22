/*
 * Tests a CastVdoPlayer on the Cast session of a CastReceiver that setUp connects, with a
 * PlatformServer serving videos and metadata from a temp root. Each test loads or controls media
 * through the player, then waits on the main looper until the listener's events, the receiver's
 * commands or the recorded load errors show the outcome. The receiver's loadRequest holds the
 * MediaInfo that load built. The overlay and expanded-controls tests reach the same session
 * through CastContext's shared instance. tearDown releases the player before closing the receiver
 * and stopping the server.
 */
package com.ralronia.aegis.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.melverex.rbclassapp.Play;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.VdoInitParams;

import cast.CastReceiver;
import platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Casting as the SDK's host does it: a CastVdoPlayer on the stand-in receiver's session, loading videos of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CastVdoPlayerTest {
    /**
     * Lines printed by the playback listener, such as "STATE_READY (paused)".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Commands the receiver got, in order, such as "seek 4000 ms", "pause" and "stop".
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Load errors kept as objects, so their codes can be checked.
     */
    private final List<ErrorDescription> errors = new CopyOnWriteArrayList<>();
    private File root;
    private PlatformServer server;
    private CastReceiver receiver;
    private CastVdoPlayer player;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        root = Files.createTempDirectory("videos").toFile();
        server = new PlatformServer(root);
        receiver = CastReceiver.connect(app, "Living Room TV", received::add);
        player = new CastVdoPlayer(CastContext.getSharedInstance());
        // Play.Printer turns callbacks into lines for events; onLoadError is overridden so that
        // errors are also collected.
        player.addPlaybackEventListener(new Play.Printer(events::add) {
            @Override public void onLoadError(VdoInitParams initParams, ErrorDescription error) { errors.add(error); }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        receiver.close();
        server.stop();
    }

    /** Runs the main looper until that holds, failing after ten seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // On timeout the failure message shows both the player's events and the receiver's
        // commands.
        Play.await(condition, 10000, () -> events + " " + received);
    }

    @Test
    public void aTokenVideoIsLoadedOnTheReceiverWithItsMetaAndControlsReachIt() throws Exception {
        // The fourth argument true makes the video protected, so the load also carries a licence
        // URL.
        File folder = Play.video(root, "v1", 10, true, "eng");
        // A WebVTT file beside the video; it is expected to become media track 1.
        Files.writeString(new File(folder, "en.vtt").toPath(), "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n");
        server.serveMeta("https://wv.license.example/wv");
        VdoInitParams params = VdoInitParams.createParamsWithToken(Play.token("v1"), "v1");
        player.load(params);
        // Waits both for the receiver to hold the load request and for the player to report
        // playing.
        await(() -> receiver.loadRequest != null && player.isVideoPlaying());

        MediaInfo media = receiver.loadRequest.getMediaInfo();
        assertEquals(server.mediaUrl("v1/manifest.mpd"), media.getContentId());
        assertEquals("Video v1", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(server.mediaUrl("v1/poster.png"), media.getMetadata().getImages().get(0).getUrl().toString());
        assertEquals(1, media.getMediaTracks().get(0).getId());
        assertEquals(server.mediaUrl("v1/en.vtt"), media.getMediaTracks().get(0).getContentId());
        // The caption track with id 1 is active from the start.
        assertArrayEquals(new long[] {1}, receiver.loadRequest.getActiveTrackIds());
        // customData carries the params' playbackInfo and a licence URL with the token appended as
        // a query parameter.
        assertEquals(params.playbackInfo, media.getCustomData().getString("playbackInfo"));
        assertTrue(media.getCustomData().getString("licenseUrl").startsWith("https://wv.license.example/wv?token="));
        assertEquals("Video v1", player.getTitle().getValue());

        player.seekTo(4000);
        player.setPlayWhenReady(false);
        // Seek and pause go to the receiver; "STATE_READY (paused)" shows both took effect before
        // the position is read.
        await(() -> events.contains("STATE_READY (paused)"));
        assertEquals(4000, player.getCurrentTime());
        player.stop();
        await(() -> !player.isVideoPlaying());
        // The last three commands the receiver got must be these, in this order.
        assertEquals(Arrays.asList("seek 4000 ms", "pause", "stop"), received.subList(received.size() - 3, received.size()));
    }

    /**
     * While the receiver has no media, the cast overlay shows the player's title messages, with one
     * observer however often it is shown.
     */
    @Test
    public void theCastOverlayShowsEachTitleMessageOnce() {
        CastConnectView overlay = new CastConnectView(RuntimeEnvironment.getApplication());
        overlay.setCastContext(CastContext.getSharedInstance());
        // Shown twice with the same title holder, so a second observer would show up as a second
        // reaction to one change.
        overlay.showCastState(true, "info", player.getTitle());
        overlay.showCastState(true, "info", player.getTitle());
        // Clears Mockito's record of session calls so that only calls caused by the title change
        // are counted; exactly one getCastDevice means one observer reacted.
        clearInvocations(receiver.session);
        player.getTitle().setValue("Video v1");
        assertEquals("Video v1", overlay.titleView.getText().toString());
        verify(receiver.session, times(1)).getCastDevice();
    }

    /**
     * The expanded controls' volume bar drives the session's volume, and the device's once the
     * session has ended while the controls were stopped.
     */
    @Test
    public void theVolumeBarFollowsASessionEndedWhileTheControlsWereStopped() {
        ActivityController<CustomExpandedControlsActivity> controls = Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup();
        controls.get().binding.btnVolume.performClick();
        SeekBar volume = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_volume);
        // Progress 11 gives a session volume of 0.55, that is 11 × 0.05.
        volume.setProgress(11);
        assertEquals(0.55, receiver.session.getVolume(), 0.001);
        controls.pause().stop();
        // The session ends while the activity is stopped, so the activity can learn of it only
        // when it starts again.
        receiver.sessionManager.endCurrentSession(false);
        controls.start().resume();
        // After the restart the bar sets the device's music stream to 3 and leaves the ended
        // session's volume at 0.55.
        volume.setProgress(3);
        assertEquals(0.55, receiver.session.getVolume(), 0.001);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controls.pause().stop().destroy();
    }

    /** Here the stand-in serves no meta: the Cast meta request gets a 404 with no body. */
    @Test
    public void aMetaFetchThatFailsIsALoadErrorWithTheHttpMappingsCode() throws Exception {
        // No serveMeta here, so the meta request is answered with 404.
        player.load(VdoInitParams.createParamsWithToken(Play.token("v1"), "v1"));
        await(() -> !errors.isEmpty());
        // 5122 is the code expected for that 404, and loadRequest stays null because nothing
        // reached the receiver.
        assertEquals(5122, errors.get(0).errorCode);
        assertEquals(404, errors.get(0).httpStatusCode);
        assertNull(receiver.loadRequest);
        // the fetch has run: its worker thread ends
        await(() -> !player.currentRequest.workerThread.isAlive());
    }
}
