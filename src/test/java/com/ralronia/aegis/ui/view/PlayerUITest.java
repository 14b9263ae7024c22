/*
 * Robolectric tests that run the player UI fragment inside a host activity against a local
 * PlatformServer, which serves media that PlayUI.dash writes into a temporary directory. setUp
 * prepares that media, starts the server and points the static PlayerActivity.events listener at
 * the shared events list. open() then launches the activity with the given init params and waits
 * for the player to be ready before a test acts on views and asserts on the player's state. tap
 * and pinch build MotionEvents and feed them straight into the control view's touch listener.
 * tearDown closes the activity only when a test opened one, then stops the server.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.melverex.rbclassapp.Captions;
import com.melverex.rbclassapp.Downloads;
import com.melverex.rbclassapp.Play;
import com.melverex.rbclassapp.PreCache;
import com.melverex.rbclassapp.PlayUI;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.gesture.ManageSavedMediaSheet;
import com.ralronia.aegis.core.gesture.OptionSelectorDialog;
import com.ralronia.aegis.core.messages.ReportCallback;
import com.ralronia.aegis.core.request.SessionFactory;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;

import cast.CastReceiver;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The player UI as a host app runs it (the README's example with the UI fragment) on a DASH video of two qualities.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUITest {
    /**
     * Copy-on-write, so the await conditions can stream over it while the printer keeps appending,
     * without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private File dir;
    private PlatformServer server;
    /**
     * Stays null until a test opens the activity; tearDown relies on that.
     */
    private ActivityController<PlayerUIActivity> controller;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("media").toFile();
        PlayUI.dash(dir, 30);
        server = new PlatformServer(dir);
        PreCache.startProcess(RuntimeEnvironment.getApplication());
        PlayUI.addVideoDecoder();
        // Both example activities register this static listener on their player when
        // initialization succeeds, so it must be set before any test opens one.
        PlayerActivity.events = new Play.Printer(events::add);
    }

    @After
    public void tearDown() {
        // The feedback-report test never opens an activity, so there is nothing to close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Runs the main looper until that holds, failing with what the player reported after ten seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10000 ms; events::toString supplies the failure message, so a timeout
        // shows every event the player reported.
        Play.await(condition, 10000, events::toString);
    }

    private VdoPlayerUIFragment open(String url) throws Exception {
        // Autoplay is off so each test starts paused, and positions stay fixed until a test
        // presses play.
        return open(new VdoInitParams.Builder().configureMediaSource(url).setAutoplay(false).build());
    }

    private VdoPlayerUIFragment open(VdoInitParams params) throws Exception {
        controller = PlayUI.open(params);
        VdoPlayerUIFragment ui = controller.get().playerFragment;
        // Both checks are needed: the control view must have a loaded video and the player must
        // have reported STATE_READY before durations and tracks can be asserted.
        await(() -> ui.controlView.isVideoLoaded() && events.stream().anyMatch(e -> e.startsWith("STATE_READY")));
        return ui;
    }

    @Test
    public void controlsPlaySeekGoFullscreenAndLock() throws Exception {
        VdoPlayerUIFragment ui = open(server.mediaUrl("video.mpd"));
        VdoPlayerControlView controls = ui.controlView;
        assertTrue(controls.controllerVisible());
        // The served media lasts 30 seconds, which the control view formats as 0:30.
        assertEquals("0:30", controls.getDurationText().getText().toString());

        // Autoplay was off, so this first click turns playWhenReady on.
        PlayUI.click("play/pause", controls.getPlayPauseButton());
        assertTrue(ui.player.getPlayWhenReady());
        long position = ui.player.getCurrentTime();
        PlayUI.click("forward", controls.getForwardButton());
        // Uses >= because playback is running, so the position can move past the 10-second skip by
        // the time it is read.
        assertTrue(ui.player.getCurrentTime() >= position + 10000);

        PlayUI.click("fullscreen", controls.getFullscreenButton());
        assertSame(ui.fullScreenContainer, ui.playerFrame.getParent());
        // With fullscreen on, back leaves fullscreen and moves playerFrame back into videoFrame
        // instead of finishing the activity.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ui.fullscreen);
        assertSame(ui.videoFrame, ui.playerFrame.getParent());

        PlayUI.click("lock", controls.getLockButton());
        assertTrue(controls.isControlsLocked());
        // Locking hides the whole control panel with GONE, not INVISIBLE.
        assertEquals(View.GONE, controls.getControlPanel().getVisibility());
    }

    @Test
    public void gesturesSeekZoomAndToggleTheControls_lockHoldsThem_andReplayAtTheEnd() throws Exception {
        VdoPlayerUIFragment ui = open(server.mediaUrl("video.mpd"));
        VdoPlayerControlView controls = ui.controlView;
        int w = controls.getWidth();
        int h = controls.getHeight();
        long before = ui.player.getCurrentTime();
        // A double tap at five sixths of the width lands in the right part of the view; the player
        // is paused, so the position grows by exactly 10000 ms.
        tap(controls, 2, w * 5 / 6, h / 2);
        Play.idle(100);
        assertEquals(before + 10000, ui.player.getCurrentTime());
        assertEquals("+10 Seconds", ui.rightSeekText.getText().toString());

        // pinch out zooms the video in (resize mode 4, zoom), pinch in back to 0 (fit)
        pinch(controls, h / 2, w / 2 - w / 4, w / 2 + w / 4, w / 2 - w * 3 / 8, w / 2 + w * 3 / 8, 1, w - 1);
        // For a width of 1200, the fingers start 600 px apart, spread to 900 and then to 1198, so
        // the span only grows.
        assertEquals(4, ui.playerFragment.getResizeMode());
        pinch(controls, h / 2, 1, w - 1, w / 2 - w * 3 / 8, w / 2 + w * 3 / 8, w / 2 - w / 4, w / 2 + w / 4);
        assertEquals(0, ui.playerFragment.getResizeMode());
        // a pinch out whose fingers draw back a little at its end is still a pinch out
        pinch(controls, h / 2, w / 2 - w / 4, w / 2 + w / 4, w / 2 - w * 3 / 8, w / 2 + w * 3 / 8, 1, w - 1, w / 20, w - w / 20);
        // For a width of 1200, the span goes 600, 900, 1198 and then back to 1080; it ends wider
        // than it started, so it counts as zooming in.
        assertEquals(4, ui.playerFragment.getResizeMode());

        // a single tap hides the shown controls, the next shows them
        assertTrue(controls.controllerVisible());
        tap(controls, 1, w / 2, h / 2);
        // Hiding and showing the controls can happen after the tap returns, so the test waits for
        // them instead of asserting at once.
        await(() -> !controls.controllerVisible());
        tap(controls, 1, w / 2, h / 2);
        await(controls::controllerVisible);
        assertEquals(View.VISIBLE, controls.getControlPanel().getVisibility());

        PlayUI.click("lock", controls.getLockButton());
        // While the controls are locked, a double tap on the left sixth must not seek, so the
        // position stays at before + 10000.
        tap(controls, 2, w / 6, h / 2);
        assertEquals(before + 10000, ui.player.getCurrentTime());
        PlayUI.click("unlock", controls.getLockButton());
        assertFalse(controls.isControlsLocked());
        assertEquals(View.VISIBLE, controls.getControlPanel().getVisibility());

        // Seeking to one second before the 30-second end lets playback reach the end quickly,
        // which makes the replay button appear.
        ui.player.seekTo(29000);
        PlayUI.click("play", controls.getPlayPauseButton());
        await(() -> controls.getReplayButton().getVisibility() == View.VISIBLE);
        PlayUI.click("replay", controls.getReplayButton());
        assertTrue(ui.player.getPlayWhenReady());
        // Replay restarts from the beginning; the 2000 ms bound leaves room for the playback that
        // has already run.
        assertTrue(ui.player.getCurrentTime() < 2000);
    }

    /** That many quick taps at x, y (two are a double tap), through the control view's touch listener, the gesture detector. */
    private static void tap(View view, int times, int x, int y) {
        // Taking the listener from the Robolectric shadow skips dispatch and hit-testing, so the
        // events reach the gesture handling directly.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long time = android.os.SystemClock.uptimeMillis();
        // Taps start 50 ms apart and each lasts 10 ms, well inside Android's double-tap timeout,
        // so two taps read as a double tap.
        for (int i = 0; i < times; i++, time += 50) {
            listener.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            listener.onTouch(view, MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Two fingers on the line y, down at the first pair of xs and moved to each next pair (a pinch), then lifted. */
    private static void pinch(View view, int y, int... xs) {
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long down = android.os.SystemClock.uptimeMillis();
        // Only the first finger goes down here; the loop below adds the second.
        listener.onTouch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        // Pointer index 1 is shifted into the action's index bits, which marks the second finger
        // as the one going down and, at the end, up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < xs.length; i += 2) {
            // xs must hold pairs: the first pair is sent as POINTER_DOWN and each later pair as a
            // MOVE, 10 ms per array step. With six xs the events fall at +0, +20 and +40 ms, and
            // the lift at +60.
            listener.onTouch(view, twoFingers(down, down + 10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, y, xs[i], xs[i + 1]));
        }
        // Lifts the second finger at the last pair of positions.
        listener.onTouch(view, twoFingers(down, down + 10 * xs.length, MotionEvent.ACTION_POINTER_UP | second, y, xs[xs.length - 2], xs[xs.length - 1]));
    }

    private static MotionEvent twoFingers(long down, long time, int action, int y, int... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Builds a two-pointer event with meta state, button state, device, edge flags, source and
        // flags all 0, and a precision of 1 on both axes.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void unreachableVideoShowsTheErrorViewAndRetries() throws Exception {
        // Opens without open(), because an unreachable source never reports STATE_READY and that
        // wait would time out.
        controller = PlayUI.open(new VdoInitParams.Builder().configureMediaSource(PlayUI.unreachableUrl()).setAutoplay(false).build());
        VdoPlayerUIFragment ui = controller.get().playerFragment;
        await(() -> ui.controlView.getErrorView().getVisibility() == View.VISIBLE);
        assertEquals("Error: 5114. Please check your internet connection and tap to retry",
                ui.controlView.getErrorText().getText().toString());
        assertEquals(View.VISIBLE, ui.controlView.getRetryButton().getVisibility());
        // Clearing the list means the "loading" check can only pass on events sent after the
        // retry.
        events.clear();
        PlayUI.click("retry", ui.controlView.getRetryButton());
        assertTrue(events.toString(), events.contains("loading"));
    }

    /**
     * A token video whose meta fails, so the player has no options: fullscreen still opens and back
     * leaves it, the next back leaves the activity; the save-offline sheet's request thread ends; a
     * resume after a pause alone keeps the one cast player and cast state listener.
     */
    @Test
    public void fullscreenBackSaveOfflineAndResumeBeforeTheOptions() throws Exception {
        CastReceiver receiver = CastReceiver.connect(RuntimeEnvironment.getApplication(), "TV", line -> { });
        // Ends any cast session, so the player starts with no session active.
        receiver.sessionManager.endCurrentSession(false);
        try {
            controller = PlayUI.open(VdoInitParams.createParamsWithToken(Play.token("none"), "none"));
            VdoPlayerUIFragment ui = controller.get().playerFragment;
            await(() -> ui.controlView.getErrorView().getVisibility() == View.VISIBLE);
            assertNull(ui.player.getPlayerOptions());
            controller.pause().resume();
            // The pause and resume must not register the cast state listener a second time, so
            // exactly one call is expected in total.
            verify(receiver.castContext, times(1)).addCastStateListener(ui.castStateListener);

            // Calls the listener directly with a null view, so the listener must not need its view
            // argument.
            ui.offlineButtonListener.onClick(null);
            Play.idle(100);
            assertNotNull(ui.getChildFragmentManager().findFragmentByTag(OptionSelectorDialog.class.getName()));
            // Waits until no thread named OptionSelectorDialog is left, which shows that the
            // sheet's request thread has ended.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("OptionSelectorDialog")));

            PlayUI.click("fullscreen", ui.controlView.getFullscreenButton());
            assertTrue(ui.fullscreen);
            controller.get().getOnBackPressedDispatcher().onBackPressed();
            assertFalse(ui.fullscreen);
            // Fullscreen is already off, so this second back press finishes the activity.
            controller.get().getOnBackPressedDispatcher().onBackPressed();
            assertTrue(controller.get().isFinishing());
        } finally {
            // Runs even when an assertion fails, so the receiver is always closed.
            receiver.close();
        }
    }

    @Test
    public void speedQualityAndFeedbackMenus() throws Exception {
        VdoPlayerUIFragment ui = open(server.mediaUrl("video.mpd"));
        PlayUI.click("speed", ui.controlView.getSpeedButton());
        // The test depends on the speed sheet's row order: the sixth row is 1.5x.
        PlayUI.click("1.5x", PlayUI.sheetRows(ui).get(5));
        assertEquals(1.5f, ui.player.getPlaybackSpeed(), 0f);
        assertEquals("1.5x", ui.controlView.getSpeedButton().getText().toString());

        PlayUI.click("quality", ui.controlView.getVideoButton());
        List<View> rows = PlayUI.sheetRows(ui);
        // Auto comes first, then qualities from highest bitrate down; 1500000 bps / 1024 is about
        // 1464.8, shown as 1465 kbps.
        assertEquals(List.of("Auto", "1465 kbps • 5 MB", "488 kbps • 2 MB"), rows.stream()
                .map(row -> ((TextView) row.findViewById(R.id.textTitle)).getText().toString()).collect(Collectors.toList()));
        PlayUI.click("1465 kbps", rows.get(1));
        // Switching quality is not immediate, so the test waits for a tracks event that reports
        // the 1280 x 720 video.
        await(() -> events.stream().anyMatch(e -> e.startsWith("tracks: [[1: vid, null, 1280 x 720")));
        Track selected = ui.player.getSelectedTracks()[0];
        assertEquals(1500000, selected.bitrate);

        // an open URL has no otp and playbackInfo; its fixed meta offers feedback
        PlayUI.click("more", ui.controlView.getMoreButton());
        PlayUI.choose(ui, "Feedback");
        // infoDialog is cast to AlertDialog only to reach its positive button.
        PlayUI.click("send", ((AlertDialog) ui.infoDialog).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> server.log.stream().anyMatch(line -> line.contains("/api/playback/report")));
        // The report must be a POST whose JSON body starts with the videoID field.
        assertTrue(server.log.toString(), server.log.stream().anyMatch(line -> line.startsWith("POST api.example/api/playback/report {\"videoID\"")));
    }

    @Test
    public void aFeedbackReportThatCannotReachTheServerIsLoggedNotThrown() {
        // Stopping the server first means the report cannot be delivered; handleMessage must still
        // return true rather than throw.
        server.stop();
        assertTrue(new ReportCallback("{\"videoID\":\"\"}", 0).handleMessage(Message.obtain()));
    }

    @Test
    public void captionsChaptersAboutSearchAndClearOfflineMenus() throws Exception {
        server.serveMeta("https://wv.license.example/wv");
        // The listener collects deletions in saved.deleted, which the clear-offline checks below
        // wait on.
        VdoDownloadManager manager = VdoDownloadManager.getInstance(Downloads.host());
        Downloads.Events saved = new Downloads.Events(events::add);
        manager.addEventListener(saved);
        PlayUI.menuVideos(dir, manager, saved);
        VdoPlayerUIFragment ui = open(VdoInitParams.createParamsWithToken(Play.token("menus"), "menus"));
        VdoPlayerControlView controls = ui.controlView;
        // The progress bar keeps its duration in seconds, 30, while player positions elsewhere are
        // in milliseconds.
        assertEquals(3, controls.getProgressBar().chapters.size());
        assertEquals(30, controls.getProgressBar().duration);
        // Pausing keeps the positions set by the chapter and search choices exact.
        PlayUI.click("pause", controls.getPlayPauseButton());
        assertFalse(ui.player.getPlayWhenReady());

        PlayUI.click("captions", controls.getCaptionButton());
        PlayUI.choose(ui, "fr");
        await(() -> selectedCaption(ui) != null && "fr".equals(selectedCaption(ui).language));
        PlayUI.click("chapters", controls.getChapterMenuButton());
        // The label has to match exactly, including the trailing space; the Middle chapter starts
        // at 0:10, so the player seeks to 10000 ms.
        PlayUI.choose(ui, "Middle \u2022 0:10 ");
        assertEquals(10000, ui.player.getCurrentTime());

        PlayUI.click("more", controls.getMoreButton());
        PlayUI.choose(ui, "About player");
        assertTrue(ui.infoDialog.isShowing());
        assertEquals("SDK version " + SessionFactory.getSdkVersion(),
                ((TextView) ui.infoDialog.findViewById(android.R.id.message)).getText().toString());
        ui.infoDialog.dismiss();

        PlayUI.click("more", controls.getMoreButton());
        PlayUI.choose(ui, "Search in captions");
        SearchView search = controls.getDialog().findViewById(R.id.vdo_caption_search_query);
        search.setQuery("son", false);
        RecyclerView results = controls.getDialog().findViewById(R.id.vdo_caption_search_results);
        // The query "son" matches a single caption cue, and choosing it seeks to 4000 ms.
        await(() -> results.getChildCount() == 1);
        PlayUI.click("result", results.getChildAt(0));
        assertEquals(4000, ui.player.getCurrentTime());

        PlayUI.click("captions", controls.getCaptionButton());
        // The row at index 2 turns captions off, so no captions track stays selected.
        PlayUI.choose(ui, 2);
        await(() -> selectedCaption(ui) == null);

        PlayUI.click("more", controls.getMoreButton());
        PlayUI.choose(ui, "Clear offline videos");
        ManageSavedMediaSheet sheet = (ManageSavedMediaSheet) ui.getChildFragmentManager()
                .findFragmentByTag(ManageSavedMediaSheet.class.getName());
        // Two videos are saved, and one of them falls in the card for videos unused for 7 days.
        await(() -> "2".equals(sheet.binding.tvSavedFilesCount.getText().toString()));
        assertEquals("1 video", sheet.binding.tvDeleteCardCount1.getText().toString());
        PlayUI.click("delete unused for 7 days", sheet.binding.btnDeleteLast7Days);
        Downloads.await(() -> saved.deleted.contains("s1"));
        assertEquals("1", sheet.binding.tvSavedFilesCount.getText().toString());
        PlayUI.click("delete all", sheet.binding.btnDeleteAll);
        // The comparison uses equals, so the order matters: s1 was deleted by the 7-day button,
        // and s2 by delete all.
        Downloads.await(() -> saved.deleted.equals(List.of("s1", "s2")));
        assertEquals("0", sheet.binding.tvSavedFilesCount.getText().toString());
        AtomicReference<List<DownloadStatus>> left = new AtomicReference<>();
        manager.getSavedMediaItems(new VdoDownloadManager.Query(), left::set);
        Downloads.await(() -> left.get() != null);
        assertEquals(List.of(), left.get());
        // Besides the manager's empty query result, the download tracker must no longer hold s1.
        assertNull(DownloadUtil.getDownloadTracker(RuntimeEnvironment.getApplication()).getDownload("s1"));
        // Removing the listener keeps later download events out of this test's list.
        manager.removeEventListener(saved);
        Downloads.stopService();
    }

    private static Track selectedCaption(VdoPlayerUIFragment ui) {
        // Returns the first selected captions track, or null when no captions track is selected.
        return Arrays.stream(ui.player.getSelectedTracks()).filter(t -> t.type == Track.TYPE_CAPTIONS).findFirst().orElse(null);
    }
}
