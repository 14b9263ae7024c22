package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;


import com.melverex.rbclassapp.Play;
import com.melverex.rbclassapp.PreCache;
import com.melverex.rbclassapp.PlayUI;
import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import example.PlayerActivity;
import example.PlayerUIActivity;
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
import java.util.stream.Collectors;

/** The player UI as a host app runs it (the README's example with the UI fragment) on a DASH video of two qualities. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUITest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PlatformServer server;
    private ActivityController<PlayerUIActivity> controller;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        PlayUI.dash(dir, 30);
        server = new PlatformServer(dir);
        PreCache.startProcess(RuntimeEnvironment.getApplication());
        PlayUI.addVideoDecoder();
        PlayerActivity.events = new Play.Printer(events::add);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private VdoPlayerUIFragment open(String url) throws Exception {
        controller = PlayUI.open(new VdoInitParams.Builder().configureMediaSource(url).setAutoplay(false).build());
        VdoPlayerUIFragment ui = controller.get().playerFragment;
        PlayUI.await(() -> ui.controlView.isVideoLoaded() && events.contains("STATE_READY (paused)"));
        return ui;
    }

    @Test
    public void controlsPlaySeekGoFullscreenAndLock() throws Exception {
        VdoPlayerUIFragment ui = open(server.mediaUrl("video.mpd"));
        VdoPlayerControlView controls = ui.controlView;
        assertTrue(controls.controllerVisible());
        assertEquals("0:30", controls.getDurationText().getText().toString());

        PlayUI.click("play/pause", controls.getPlayPauseButton());
        assertTrue(ui.player.getPlayWhenReady());
        long position = ui.player.getCurrentTime();
        PlayUI.click("forward", controls.getForwardButton());
        assertTrue(ui.player.getCurrentTime() >= position + 10000);

        PlayUI.click("fullscreen", controls.getFullscreenButton());
        assertSame(ui.fullScreenContainer, ui.playerFrame.getParent());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ui.fullscreen);
        assertSame(ui.videoFrame, ui.playerFrame.getParent());

        PlayUI.click("lock", controls.getLockButton());
        assertTrue(controls.isControlsLocked());
        assertEquals(View.GONE, controls.getControlPanel().getVisibility());
    }

    @Test
    public void unreachableVideoShowsTheErrorViewAndRetries() throws Exception {
        VdoPlayerUIFragment ui = open(PlayUI.unreachableUrl());
        PlayUI.await(() -> ui.controlView.getErrorView().getVisibility() == View.VISIBLE);
        assertEquals("Error: 5114. Please check your internet connection and tap to retry",
                ui.controlView.getErrorText().getText().toString());
        assertEquals(View.VISIBLE, ui.controlView.getRetryButton().getVisibility());
        events.clear();
        PlayUI.click("retry", ui.controlView.getRetryButton());
        assertTrue(events.toString(), events.contains("loading"));
    }

    @Test
    public void speedAndQualityMenusChangeThePlayer() throws Exception {
        VdoPlayerUIFragment ui = open(server.mediaUrl("video.mpd"));
        PlayUI.click("speed", ui.controlView.getSpeedButton());
        PlayUI.click("1.5x", PlayUI.sheetRows(ui).get(5));
        assertEquals(1.5f, ui.player.getPlaybackSpeed(), 0f);
        assertEquals("1.5x", ui.controlView.getSpeedButton().getText().toString());

        PlayUI.click("quality", ui.controlView.getVideoButton());
        List<View> rows = PlayUI.sheetRows(ui);
        assertEquals(List.of("Auto", "1465 kbps • 5 MB", "488 kbps • 2 MB"), rows.stream()
                .map(row -> ((TextView) row.findViewById(R.id.textTitle)).getText().toString()).collect(Collectors.toList()));
        PlayUI.click("1465 kbps", rows.get(1));
        PlayUI.await(() -> events.stream().anyMatch(e -> e.startsWith("tracks: [[0: vid, null, 1280 x 720")));
        Track selected = ui.player.getSelectedTracks()[0];
        assertEquals(1500000, selected.bitrate);
    }
}
