/*
 * Builds a video folder with English and French WebVTT files, serves it, and opens the example
 * player activity by token with a preferred captions language and autoplay off. Once the player is
 * ready, it reads the tracks and the selection from the VdoPlayer, seeks to 4.5 s, and reads the
 * cues that the view's SubtitleView holds. It then switches to the other captions track, searches
 * it and turns captions off. Every wait runs the main looper in 100 ms steps through Play.idle, so
 * player callbacks and view updates happen only inside those waits.
 */
package com.melverex.rbclassapp;

import androidx.media3.common.text.Cue;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * J9 under Robolectric: a video that the run makes, with English and French WebVTT captions, played
 * by token through the meta stand-in with the given preferred captions language (fr unless named);
 * prints the tracks, the selection, the caption shown at its time, the other language selected and
 * captions off, and a search of the selected captions (the given term, "tone" unless named second).
 */
@RunWith(RobolectricTestRunner.class)
public class Captions {
    public static void main(String[] args) {
        Play.start(Captions.class, args);
    }

    @Test
    public void run() throws Exception {
        // Given words come first and the defaults are appended after them, so args[0] is the
        // language and args[1] the search term: no arguments gives fr and tone, and "en cue" gives
        // en and cue.
        String[] args = (System.getProperty("start.args", "") + " fr tone").trim().split("\\s+");
        File folder = Play.video(Files.createTempDirectory("videos").toFile(), "v1", 12, false, "eng");
        vtt(folder, "en", "Hello there", "The tone goes on", "Goodbye tone");
        vtt(folder, "fr", "Bonjour", "Le son continue", "Au revoir le son");
        // The server gets the folder's parent, the directory that holds the v1 folder, not the v1
        // folder itself.
        PlatformServer server = new PlatformServer(folder.getParentFile());
        server.serveMeta("https://wv.license.example/wv");
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        // The Printer is handed a consumer that ignores each line it gets.
        PlayerActivity.events = new Play.Printer(line -> { });
        ActivityController<PlayerActivity> controller = Play.open(new VdoInitParams.Builder(
                VdoInitParams.createParamsWithToken(Play.token("v1"), "v1")).setPreferredCaptionsLanguage(args[0]).setAutoplay(false).build());
        PlayerActivity activity = controller.get();
        // Polls the looper in 100 ms steps, up to 100 rounds (10 s), until the activity has a
        // player in STATE_READY. The loop ends after the last round whether or not the player
        // became ready.
        for (int i = 0; i < 100 && (activity.player == null || activity.player.getPlaybackState() != VdoPlayer.STATE_READY); i++) {
            Play.idle(100);
        }
        VdoPlayer player = activity.player;
        System.out.println("available: " + Arrays.toString(player.getAvailableTracks()));
        System.out.println("selected (preferred " + args[0] + "): " + Arrays.toString(player.getSelectedTracks()));
        // At 4500 ms the position falls inside the second cue of each file (4 s to 6 s), so the
        // shown text should be that cue in the selected language.
        player.seekTo(4500);
        idle(2000);
        System.out.println("shown at " + player.getCurrentTime() + " ms: " + shown(activity));

        // Picks the first captions track that is not currently selected; with only en and fr
        // present and fr preferred, this gives the English track. get() throws if there is no such
        // track.
        Track other = Arrays.stream(player.getAvailableTracks())
                .filter(t -> t.type == Track.TYPE_CAPTIONS && !Arrays.asList(player.getSelectedTracks()).contains(t)).findFirst().get();
        player.setSelectedTracks(new Track[] {other});
        idle(2000);
        System.out.println("selected " + Arrays.toString(player.getSelectedTracks()) + " at " + player.getCurrentTime() + " ms: shown " + shown(activity));

        // The search runs on the newly selected track. In the English file, "tone" occurs in the
        // second and third cues (4 to 6 s and 7 to 9 s). The listener only prints, and the idle
        // that follows gives it time to be called.
        player.searchInSelectedSubtitle(args[1], new SubtitleSearchListener() {
            @Override public void onError(Error error) { System.out.println("search \"" + args[1] + "\": " + error); }
            @Override public void onResult(List<SubtitleCue> cues) {
                System.out.println("search \"" + args[1] + "\": " + cues.size() + " cues");
                cues.forEach(cue -> System.out.println("  " + cue.getStartTime() + "-" + cue.getEndTime() + " ms: " + cue.getText()));
            }
        });
        idle(1000);

        // DISABLE_CAPTIONS is passed as the only selection, and the print after it shows what the
        // view still holds.
        player.setSelectedTracks(new Track[] {Track.DISABLE_CAPTIONS});
        idle(1000);
        System.out.println("captions off: selected " + Arrays.toString(player.getSelectedTracks()) + ", shown " + shown(activity));
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Runs the looper in whole 100 ms steps, so the time is rounded up: 150 gives two steps (200
     * ms), and 0 or less gives none.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Play.idle(100);
        }
    }

    /** The text of the cues that the player view's CaptionView shows. */
    public static String shown(PlayerActivity activity) {
        // Reads the private cues field of the SubtitleView by reflection. A null list prints as
        // [], the same as an empty one.
        List<Cue> cues = ReflectionHelpers.getField(activity.playerView.captionView.subtitleView, "cues");
        return cues == null ? "[]" : Arrays.toString(cues.stream().map(cue -> String.valueOf(cue.text)).toArray());
    }

    /** A WebVTT file, lang.vtt, of those lines: one cue each, the n-th from n*3+1 s to n*3+3 s. */
    public static File vtt(File dir, String lang, String... lines) throws IOException {
        StringBuilder text = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < lines.length; i++) {
            // Cue i (counting from 0) runs from i*3+1 to i*3+3 seconds; for example, i=2 gives
            // 00:00:07.000 --> 00:00:09.000. Only the seconds field moves, so the times stay under
            // a minute for at most 19 lines.
            text.append(String.format("%d\n00:00:%02d.000 --> 00:00:%02d.000\n%s\n\n", i + 1, i * 3 + 1, i * 3 + 3, lines[i]));
        }
        File file = new File(dir, lang + ".vtt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
