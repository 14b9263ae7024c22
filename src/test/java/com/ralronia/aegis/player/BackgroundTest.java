package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;

import com.melverex.rbclassapp.Background;
import com.melverex.rbclassapp.Play;
import com.melverex.rbclassapp.PreCache;
import com.ralronia.aegis.player.VdoPlayerSetting.VdoPlaybackMode;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background playback (J17) through the README's example activity: the player runs in
 * VdoPlaybackService, which Robolectric binds as a device does once the test turns that on
 * ({@link Background#bindRealServices}).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private PlatformServer server;
    private File dir;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ActivityController<PlayerActivity> activity;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("media").toFile();
        Play.tone(dir, 300);
        server = new PlatformServer(dir);
        PreCache.startProcess(RuntimeEnvironment.getApplication());
        PlayerActivity.events = new Play.Printer(events::add);
        Background.bindRealServices(true);
    }

    @After
    public void tearDown() throws Exception {
        Background.releaseController(activity.get());
        Background.bindRealServices(false);
        server.stop();
    }

    /** Opens the example activity in that mode and waits until the service's player has played. */
    private VdoPlaybackService playInService(VdoPlaybackMode mode) throws InterruptedException {
        Background.apply(mode, dir);
        activity = Play.open(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("tone.wav")).build());
        Background.idle(() -> Background.service() != null && Background.service().playbackController.player.getCurrentPosition() > 0);
        VdoPlaybackService service = Background.service();
        assertNotNull(events.toString(), service);
        assertTrue(events.toString(), service.playbackController.player.getCurrentPosition() > 0);
        assertTrue(activity.get().playerView.player instanceof MediaController);
        return service;
    }

    /** The user presses back: the activity finishes and ends. */
    private void leaveActivity() {
        activity.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
    }

    /** The player goes on: it still means to play, and its position advances by a second. */
    private void assertPlaysOn(Player player) throws InterruptedException {
        long position = player.getCurrentPosition();
        Background.idle(() -> player.getCurrentPosition() > position + 1000);
        assertTrue(player.getPlayWhenReady());
        assertTrue(events.toString(), player.getCurrentPosition() > position + 1000);
    }

    @Test
    public void backPressModePlaysOnAfterTheActivityUntilTheStopCommandAndEndsWithTheTask() throws Exception {
        VdoPlaybackService service = playInService(VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS);
        Player player = service.playbackController.player;
        leaveActivity();
        assertPlaysOn(player);

        assertEquals(SessionResult.RESULT_SUCCESS, Background.stopCommand().resultCode);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        Background.removeTask();
        assertNull(service.playbackController);
        assertNull(service.librarySession);
    }

    @Test
    public void appExitModeKeepsPlayingWhenTheTaskIsRemoved() throws Exception {
        VdoPlaybackService service = playInService(VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT);
        leaveActivity();
        // media3's service pauses a player unless it is playing at that moment and the service is in the
        // foreground, which its notification puts it in a moment after playback starts
        Background.idle(() -> service.playbackController.player.isPlaying() && service.isPlaybackOngoing());
        Background.removeTask();
        assertNotNull(service.playbackController);
        assertNotNull(service.librarySession);
        assertTrue(service.playbackController.player.getPlayWhenReady());
        assertNotEquals(Player.STATE_IDLE, service.playbackController.player.getPlaybackState());
    }
}
