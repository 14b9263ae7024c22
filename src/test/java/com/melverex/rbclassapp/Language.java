package com.melverex.rbclassapp;

import android.content.Context;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.core.messages.ErrorMsgProvider;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import example.PlayerActivity;
import platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * J21 under Robolectric: the stand-in platform server serves the language dictionaries that the run
 * writes (French, Arabic); the example player loads a video by token with the given player language
 * (fr unless named), whose meta names the dictionary that LanguageFetcher then loads; then it opens a
 * file that is not there and its controls show the error in that language.
 */
@RunWith(RobolectricTestRunner.class)
public class Language {
    public static void main(String[] args) {
        Play.start(Language.class, args);
    }

    @Test
    public void run() throws Exception {
        String code = System.getProperty("start.args", "").isEmpty() ? "fr" : System.getProperty("start.args");
        File dir = Files.createTempDirectory("media").toFile();
        dictionary(dir, "fr", "ltr", "Une erreur s'est produite", "erreur r\\u00e9seau, requ\\u00eate invalide");
        dictionary(dir, "ar", "rtl", "\\u062d\\u062f\\u062b \\u062e\\u0637\\u0623",
                "\\u0637\\u0644\\u0628 \\u063a\\u064a\\u0631 \\u0635\\u0627\\u0644\\u062d");
        Play.video(dir, "v1", 5, false, "eng");
        PlatformServer server = new PlatformServer(dir);
        server.serveMeta("https://wv.license.example/wv");
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);

        PlayerActivity.events = new Play.Printer();
        ActivityController<PlayerActivity> controller = Play.open(new VdoInitParams.Builder(
                VdoInitParams.createParamsWithToken(Play.token("v1"), "v1")).setPlayerLanguage(code).setAutoplay(false).build());
        for (int i = 0; i < 50 && server.log.stream().noneMatch(e -> e.contains("/language/")); i++) {
            Play.idle(100);
        }
        Play.idle(300);
        server.log.forEach(line -> System.out.println("server: " + line));
        System.out.println("opening a missing file");
        VdoPlayerControlView controls = new VdoPlayerControlView(controller.get());
        controls.setPlayer(controller.get().player);
        controller.get().player.load(new VdoInitParams.Builder().configureMediaSource(server.mediaUrl("missing.mp4")).build());
        for (int i = 0; i < 100 && controls.getErrorParams() == null; i++) {
            Play.idle(100);
        }
        controls.show();
        System.out.println("controls show: " + controls.getErrorText().getText());
        System.out.println("controls direction: " + (ErrorMsgProvider.getInstance(context).getDirection() == 1 ? "rtl" : "ltr")
                + " (layoutDirection " + controls.getLayoutDirection() + ")");
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A language dictionary as the platform serves it: UI strings, the error messages by name and their codes, direction. */
    public static void dictionary(File dir, String code, String direction, String errorOccurred, String requestError) throws Exception {
        File languages = new File(dir, "language");
        languages.mkdirs();
        String json = "{\"DIRECTION\":\"" + direction + "\",\"DICTIONARY\":{\"PLAYER_UI\":{\"ERROR_OCCURRED\":\"" + errorOccurred
                + "\"},\"ERROR_CODES\":{\"REQUEST\":\"" + requestError + "\"}},\"ERROR_CODE_MAP\":{\"REQUEST\":{\"codes\":[5112,5132]}}}";
        Files.write(new File(languages, code + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
