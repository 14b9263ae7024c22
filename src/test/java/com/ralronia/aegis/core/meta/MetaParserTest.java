/*
 * Checks MetaParser against one metadata JSON built by meta(): playback techs and their manifests,
 * licence servers, captions, posters, duration, and the player settings built from playerConfig
 * options and caption styles. Each test parses a fresh copy, so no state passes between tests.
 * badInputIsAJsonError shows which getters throw JSONException on missing keys and which return
 * null.
 */
package com.ralronia.aegis.core.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.PlayerOption;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MetaParserTest {
    /**
     * Kept as a constant so that the Base64 mediaString can be checked to decode to exactly this
     * text.
     */
    private static final String MPD = "<MPD/>";

    /**
     * duration is a string of seconds, and playbackSpeedOptions mixes a number with a string, so
     * both conversions are exercised; the Hindi caption has a captionName and no isDefault.
     */
    private static MetaParser meta() throws JSONException {
        return new MetaParser(new JSONObject()
                .put("title", "Clip").put("duration", "62").put("audioOnly", false)
                .put("tech", new org.json.JSONArray(Arrays.asList("dash", "hlse")))
                .put("dash", new JSONObject()
                        .put("manifest", "https://media.example/a.mpd")
                        .put("mediaString", Base64.encodeToString(MPD.getBytes(), Base64.NO_WRAP))
                        .put("licenseServers", new JSONObject().put("com.widevine.alpha", "https://a.license.example/wv/x"))
                        .put("fallbackLicenseServers", new org.json.JSONArray(Arrays.asList("https://b.license.example/wv"))))
                .put("captions", new org.json.JSONArray()
                        .put(new JSONObject().put("url", "https://media.example/en.vtt").put("lang", "en").put("label", "English").put("isDefault", true))
                        .put(new JSONObject().put("url", "https://media.example/hi.vtt").put("lang", "hi").put("label", "Hindi").put("captionName", "hi-1")))
                .put("posters", new org.json.JSONArray().put(new JSONObject().put("url", "https://media.example/p.jpg").put("height", 360)))
                .put("playerConfig", new JSONObject().put("options", new JSONObject()
                        .put("skipDuration", 5).put("showForward", false)
                        .put("playbackSpeedOptions", new org.json.JSONArray(Arrays.asList(0.5, "1.5")))))
                .toString());
    }

    @Test
    public void techLicenceServersAndManifestComeFromTheMeta() throws JSONException {
        MetaParser parser = meta();
        assertArrayEquals(new String[]{"dash", "hlse"}, parser.getTech());
        assertEquals("https://a.license.example/wv/x", parser.getWidevineLicenseServer());
        // The fallback list comes back as its JSON text, with slashes escaped the way org.json
        // writes them.
        assertEquals("[\"https:\\/\\/b.license.example\\/wv\"]", parser.getFallbackLicenseServers());
        assertEquals("https://media.example/a.mpd", parser.getManifest("dash"));
        // An unknown tech gives an empty string rather than null or an exception.
        assertEquals("", parser.getManifest("h6"));
        assertEquals(MPD, parser.decodeMediaString("dash"));
        // The duration "62", in seconds, is read as 62000 ms.
        assertEquals(62000L, parser.getDuration());
    }

    @Test
    public void captionsAndPostersAreListed() throws JSONException {
        MetaParser parser = meta();
        ArrayList<Caption> captions = parser.parseCaptions(new ArrayList<>());
        assertEquals(2, captions.size());
        assertEquals("en", captions.get(0).getLang());
        assertEquals(true, captions.get(0).isDefault());
        // A caption without captionName gives null.
        assertNull(captions.get(0).getCaptionName());
        assertEquals("hi-1", captions.get(1).getCaptionName());
        assertArrayEquals(new String[]{"https://media.example/p.jpg"}, parser.getPosterUrls());
    }

    @Test
    public void playerSettingsTakeTheOptionsAndDefaults() throws JSONException {
        PlayerOption option = meta().buildPlayerOption("hash", null);
        PlayerSettings settings = option.getPlayerConfig().getPlayerSettings();
        // skipDuration 5 becomes a seek interval of 5000; showForward false hides forward, while
        // rewind, left unset, defaults to visible.
        assertEquals(Integer.valueOf(5000), settings.getSeekInterval());
        assertFalse(settings.isForwardVisible());
        assertEquals(Boolean.TRUE, settings.isRewindVisible());
        // The string "1.5" is parsed to the double 1.5.
        assertEquals(Arrays.asList(0.5, 1.5), settings.getPlaybackRates());
        // Quality labels fall back to kbps and MB when the options do not set them.
        assertEquals(Arrays.asList("kbps", "MB"), settings.getQualityTrackLabels().getLabelTypes());
    }

    @Test
    public void captionStylesPaddingInPxIsReadAndAnUnreadableOneDropsTheStyle() throws JSONException {
        HashMap<String, Object> styles = new HashMap<>();
        styles.put("captionGlobalStyles", new JSONObject().put("color", "#ffffff").put("padding", "4px 8px"));
        // The two-value padding "4px 8px" gives 8 as the left padding, as in CSS shorthand, where
        // the second value is left and right.
        assertEquals(8f, meta().buildPlayerOption("hash", styles).getPlayerConfig().getPlayerSettings().getCaptionStyle().getPaddingLeft(), 0f);
        styles.put("captionGlobalStyles", new JSONObject().put("color", "#ffffff").put("padding", "4px 0 4px 0"));
        // A four-value padding with unitless zeros is not read, and the whole caption style
        // becomes null rather than partly set.
        assertNull(meta().buildPlayerOption("hash", styles).getPlayerConfig().getPlayerSettings().getCaptionStyle());
    }

    @Test
    public void badInputIsAJsonError() throws JSONException {
        assertThrows(JSONException.class, () -> new MetaParser("{not json"));
        // Valid JSON without tech: construction succeeds, and the failure comes only from each
        // getter.
        MetaParser noTech = new MetaParser("{\"title\":\"x\"}");
        assertThrows(JSONException.class, noTech::getTech);
        assertThrows(JSONException.class, noTech::getWidevineLicenseServer);
        // Missing captions give null rather than a list or an exception.
        assertNull(noTech.parseCaptions(new ArrayList<>()));
    }
}
