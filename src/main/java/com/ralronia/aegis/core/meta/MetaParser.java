/*
 * Parses a JSON metadata string once and answers typed queries about it for media playback: title,
 * hosts, posters, language, manifests, license servers, captions, chapters and a fully assembled
 * PlayerOption. The constructor stores the parsed JSONObject, and every getter reads from it on
 * demand, so getters need no fixed call order. buildPlayerOption ties most getters together: it
 * reads playerConfig.options with defaults, merges caller caption options into that object, parses
 * captions and chapters into fresh lists, and wraps everything into a PlayerOption. Missing
 * optional keys mostly give empty strings, empty lists, null or defaults, while missing required
 * keys raise JSONException, several rethrown through sneakyThrow.
 */
package com.ralronia.aegis.core.meta;

import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Expects a JSON string created from JSONObject like shown below.
 * {
 *     title: 'Title',
 *     description: 'desc',
 *     tech: ['html5', 'html'],
 *     altHosts: ['altHost1', 'altHost2'],
 *     posters: [
 *          {url: 'posterUrl', height: 160},
 *     ],
 *     duration: 62,
 *     language: {
 *          id: 'en-IN',
 *          name: 'English India',
 *          language: 'English',
 *          hash: 'languageHash',
 *          direction: 'ltr'
 *     },
 *     dash: {
 *          manifest: 'manifest1',
 *          mediaString: 'xyz'
 *     },
 *     captions: [
 *          {url: 'captionUrl', lang: 'captionLang', label: 'captionLabel', isDefault: boolean, captionName: 'filename'},
 *     ],
 *     chapters: [
 *          {title: 'n', 'startTime': 3},
 *     ]
 * }
 *
 */
public final class MetaParser {
  /**
   * Public and shared by all methods; buildPlayerOption can write caption options into the nested
   * playerConfig.options object held here, so those entries remain visible to later calls.
   */
  public final JSONObject json;

  public MetaParser(@NonNull String json) throws JSONException {
    try {
      // Turns a null argument into a JSONException instead of passing null to the JSONObject
      // constructor; the @NonNull annotation is not enforced at runtime.
      if (json == null) throw new JSONException("null not allowed");
      this.json = new JSONObject(json);
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * optString yields an empty string when the key is absent, so callers never get null here.
   */
  public String getTitle() {
    return json.optString("title");
  }

  public String getDescription() {
    return json.optString("description");
  }

  /**
   * The tech key is required: an absent key or a non-array value throws JSONException, and
   * elements are read with getString, so each entry becomes its string form.
   */
  public String[] getTech() throws JSONException {
    JSONArray techArr = null;
    try {
      techArr = json.getJSONArray("tech");
      String[] techStrArr = new String[techArr.length()];
      for (int i = 0; i < techArr.length(); i++) {
        techStrArr[i] = techArr.getString(i);
      }

      return techStrArr;

    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Each host gets the dash pathName appended with slashes on both sides, e.g. host "hostA" and
   * pathName "p" give "hostA/p/"; when altHosts exists, dash.pathName must exist too or
   * JSONException is thrown.
   */
  public ArrayList<String> getAltHosts() throws JSONException {
    if (!json.has("altHosts")) return new ArrayList(); // no altHosts => return empty
    String pathName = json.getJSONObject("dash").getString("pathName");
    JSONArray altHostsArr = json.getJSONArray("altHosts");
    ArrayList<String> processedAltHosts = new ArrayList<>(altHostsArr.length());
    for (int i = 0; i < altHostsArr.length(); i++) {
      String hostUrl = altHostsArr.getString(i);
      String url = hostUrl + "/" + pathName + "/";
      processedAltHosts.add(url);
    }
    return processedAltHosts;
  }

  /**
   * Returns null when posters is absent, but an empty array when posters is an empty array; each
   * element must be an object with a url.
   */
  public String[] getPosterUrls() throws JSONException {
    JSONArray postersArr = json.optJSONArray("posters");
    if (postersArr == null) return null;
    String[] postersArr1 = new String[postersArr.length()];

    for (int i = 0; i < postersArr.length(); i++) {
      postersArr1[i] = postersArr.getJSONObject(i).getString("url");
    }

    return postersArr1;
  }

  /**
   * Each poster object needs both url and height, otherwise JSONException; absent posters gives
   * null, not an empty list.
   */
  public ArrayList getPosters() throws JSONException {
    JSONArray postersArr = json.optJSONArray("posters");
    if (postersArr == null) return null;
    ArrayList<Posters> postersArr1 = new ArrayList<>();

    for (int i = 0; i < postersArr.length(); i++) {
      postersArr1.add(new Posters(postersArr.getJSONObject(i).getString("url"), postersArr.getJSONObject(i).getInt("height")));
    }

    return postersArr1;
  }

  public long getDuration() {
    // Duration is stored in seconds and returned in milliseconds, e.g. 62 becomes 62000; an absent
    // or non-numeric value gives 0.
    int durationSec = json.optInt("duration");
    // The long literal makes the multiplication happen in long arithmetic, so large second counts
    // do not overflow int.
    return 1000L * durationSec;
  }

  public Double getAspectRatio() {
    // optDouble returns NaN when aspectRatio is absent or not numeric, so callers must check for
    // NaN rather than null.
    return json.optDouble("aspectRatio");
  }

  /**
   * Any failure, including a missing dash object, is logged and the codes read before the failure
   * are returned, so the list can be partial or empty but never null.
   */
  public ArrayList getErrorCodes() {
    ArrayList errorCodes = new ArrayList<>();

    try {
      JSONArray errorCodesArr;
      errorCodesArr = json.getJSONObject("dash").getJSONArray("errorCodesAL3");
      for (int i = 0; i < errorCodesArr.length(); i++) {
        errorCodes.add(errorCodesArr.getInt(i));
      }
    } catch (Exception e) {
      Logger.error("MetaParser", Log.getStackTraceString(e));
    }
    return errorCodes;
  }

  public LanguageInfo getLanguage() {
    LanguageInfo languageInfo = new LanguageInfo();
    // A missing language key returns the no-argument LanguageInfo; a language value that is not an
    // object is logged and gives the same default.
    if (!json.has("language")) return languageInfo;
    try {
      JSONObject languageInfoJsonObj = json.getJSONObject("language");
      String id = languageInfoJsonObj.optString("id");
      String name = languageInfoJsonObj.optString("name");
      String language = languageInfoJsonObj.optString("language");
      String hash = languageInfoJsonObj.optString("hash");
      // Only the exact string "rtl" selects right-to-left; anything else, including an absent
      // direction, falls back to left-to-right.
      int direction = "rtl".equals(languageInfoJsonObj.optString("direction"))
        ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
      languageInfo = new LanguageInfo(id, name, language, direction, hash);
    } catch (JSONException e) {
      Logger.error("MetaParser", Log.getStackTraceString(e));
    }
    return languageInfo;
  }

  public String getIntegrityCloudId() {
    // Distinguishes an absent key (null) from a present one, which is returned through optString.
    return json.has("integrityCloudId")
      ? json.optString("integrityCloudId")
      : null;
  }

  /**
   * Only the "dash" type can report a token in the URL; other types, a missing dash object or any
   * read error all give false.
   */
  public boolean isTokenInUrl(String manifestType) {
    if (manifestType == null) return false;
    try {
      if ("dash".equals(manifestType)) {
        return json.getJSONObject(manifestType).optBoolean("tokenInUrl", false);
      }
    } catch (Exception e) {
      // do nothing
    }
    return false;
  }

  /**
   * Supports "dash" and "h6"; an unknown type or an absent section gives an empty string, while a
   * present section without manifest throws JSONException.
   */
  public String getManifest(String manifestType) throws JSONException {
    try {
      if (manifestType == null) return "";
      if ("dash".equals(manifestType) || "h6".equals(manifestType)) {
        if (!json.has(manifestType)) return "";
        return json.getJSONObject(manifestType).getString("manifest");
      }
      return "";
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Returns 0 when desiredBitrate is absent or not numeric.
   */
  public int getDesiredBitrate() {
    return json.optInt("desiredBitrate");
  }

  /**
   * Needs dash.licenseServers with a com.widevine.alpha entry; any missing level throws
   * JSONException.
   */
  public String getWidevineLicenseServer() throws JSONException {
    JSONObject licServers = json.getJSONObject("dash").getJSONObject("licenseServers");
    return licServers.getString("com.widevine.alpha");
  }

  /**
   * Returns the array serialized as JSON text, e.g. ["a","b"], or null when the key is absent; a
   * missing dash object still throws.
   */
  public String getFallbackLicenseServers() throws JSONException {
    JSONObject dashObj = json.getJSONObject("dash");
    if (dashObj.has("fallbackLicenseServers")) {
      return dashObj.getJSONArray("fallbackLicenseServers").toString();
    } else {
      return null;
    }
  }


  /**
   * Only dash carries a media string: an unknown type or a missing dash section gives null, a dash
   * section without mediaString throws JSONException, and a Base64 or charset failure gives null.
   */
  public String decodeMediaString(String manifestType) throws JSONException {
    if (manifestType == null) return null;
    String encodedString;
    if ("dash".equals(manifestType)) {
      if (!json.has(manifestType)) return null;
      encodedString = json.getJSONObject(manifestType).getString("mediaString");
    } else { // non-dash types
      return null;
    }
    try {
      byte[] decode = Base64.decode(encodedString, Base64.NO_WRAP);
      return new String(decode, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads values separated by "px": one value fills all four slots, two values give {second,
   * first, second, first}, four are copied in order, and any other count leaves all zeros; e.g.
   * "4px 8px" gives {8, 4, 8, 4}.
   */
  public static float[] parsePadding(@Nullable String paddingString) {
    float[] padding = new float[] { 0f, 0f, 0f, 0f };
    if (paddingString == null || paddingString.trim().isEmpty()) return padding;
    ArrayList paddingList = new ArrayList();
    paddingString = paddingString.trim();
    // String.split drops trailing empty strings, so "4px 8px" yields ["4", " 8"] and the trailing
    // unit adds no extra entry.
    String[] paddingValues = paddingString.split("px");
    for (String padVal: paddingValues) {
      padVal = padVal.trim();
      // Float.valueOf throws NumberFormatException on text that is not a number; this method does
      // not catch it.
      paddingList.add(Float.valueOf(padVal));
    }

    switch (paddingList.size()) {
      case 1:
        padding = new float[] {(float)paddingList.get(0), (float)paddingList.get(0), (float)paddingList.get(0), (float)paddingList.get(0)};
        break;
      case 2:
        padding = new float[] {(float)paddingList.get(1), (float)paddingList.get(0), (float)paddingList.get(1), (float)paddingList.get(0)};
        break;
      case 4:
        padding = new float[] {(float)paddingList.get(0), (float)paddingList.get(1), (float)paddingList.get(2), (float)paddingList.get(3)};
        break;
      default:
        break;
    }
    return padding;
  }

  /**
   * Appends to the list passed in and returns that same list; a null list returns null, and absent
   * chapters leave the list unchanged.
   */
  public ArrayList parseChapters(ArrayList chaptersList) throws JSONException {
    if (chaptersList == null) {
      return null;
    }
    JSONArray chaptersArr = json.optJSONArray("chapters");
    if (chaptersArr != null) {
      for (int i = 0; i < chaptersArr.length(); i++) {
        String title = "";
        // A chapter element that is not an object throws JSONException out of this method, unlike
        // a missing title or startTime, which only logs and keeps an empty string.
        JSONObject chapter = chaptersArr.getJSONObject(i);
        try {
          title = chapter.getString("title");
        } catch (JSONException e) {
          Logger.error("MetaParser", Log.getStackTraceString(e));
        }

        String startTime = "";
        try {
          // startTime is read as a string, so a numeric value such as 3 arrives as "3".
          startTime = chapter.getString("startTime");
        } catch (Exception e) {
          Logger.error("MetaParser", Log.getStackTraceString(e));
        }

        chaptersList.add(new Chapter(title, startTime));
      }
    }
    return chaptersList;
  }

  /**
   * A non-empty argument wins; otherwise the stored scrubbingPreviewUrl is used, or an empty
   * string when it is absent.
   */
  public String getScrubbingPreviewUrl(String scrubbingPreviewUrlArg) {
    if (scrubbingPreviewUrlArg != null && !scrubbingPreviewUrlArg.isEmpty()) {
      return scrubbingPreviewUrlArg;
    }
    return json.optString("scrubbingPreviewUrl", "");
  }

  /**
   * Unlike parseChapters, absent captions return null rather than the passed list; url, lang and
   * label are required per caption, while captionName is optional and stays null when missing.
   */
  public ArrayList parseCaptions(ArrayList captionList) throws JSONException {
    try {
      if (captionList == null) {
        return null;
      }
      JSONArray captionsArr = json.optJSONArray("captions");
      if (captionsArr == null) {
        return null;
      }
      for (int i = 0; i < captionsArr.length(); i++) {
        JSONObject captions = captionsArr.getJSONObject(i);
        boolean isDefault = captions.optBoolean("isDefault", false);
        String captionName = null;
        try {
          captionName = captions.getString("captionName");
        } catch (JSONException e) {
          Logger.error("MetaParser", Log.getStackTraceString(e));
        }
        captionList.add(new Caption(captions.getString("url"), captions.getString("lang"), captions.getString("label"), isDefault, captionName));
      }

      return captionList;
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * A null list gives a new empty list; a missing or empty collapseInSettings array returns the
   * list without the feedback or aboutPlayer entries. E.g. ["speed"], enableReportBug true and no
   * ralroniaBranding key give ["speed", "feedback", "aboutPlayer"].
   */
  public ArrayList parseCollapseInSettings(ArrayList collapseInSettings, @NonNull JSONObject optionStr) throws JSONException {
    if (collapseInSettings == null) {
      return new ArrayList();
    }
    JSONArray collapseSettingsArr = optionStr.optJSONArray("collapseInSettings");
    if (collapseSettingsArr == null || collapseSettingsArr.length() == 0) {
      return collapseInSettings;
    }

    for (int i = 0; i < collapseSettingsArr.length(); i++) {
      collapseInSettings.add(collapseSettingsArr.getString(i));
    }
    boolean enableReportBug = optionStr.optBoolean("enableReportBug", false);
    if (enableReportBug) {
      collapseInSettings.add("feedback");
    }

    // Branding is read from the top-level metadata, not from the options object passed in, and it
    // defaults to true.
    boolean ralroniaBranding = json.optBoolean("ralroniaBranding", true);
    if (ralroniaBranding) {
      collapseInSettings.add("aboutPlayer");
    }
    return collapseInSettings;
  }

  /**
   * Uses an empty scrubbing preview URL and no custom poster, so the URL comes from the metadata.
   */
  public PlayerOption buildPlayerOption(@NonNull String hash, @Nullable HashMap captionOption) {
    return buildPlayerOption(hash, captionOption, "", null);
  }


  public PlayerOption buildPlayerOption(@NonNull String hash, @Nullable HashMap captionOption, @Nullable String scrubbingPreviewUrl) {
    return buildPlayerOption(hash, captionOption, scrubbingPreviewUrl, null);
  }

  /**
   * Absent playerConfig or options objects are replaced with empty ones, so every setting below
   * falls back to its default.
   */
  public PlayerOption buildPlayerOption(@NonNull String hash, @Nullable HashMap captionOption, @Nullable String scrubbingPreviewUrl, @Nullable Posters customPoster) {
    try {
      JSONObject options1 = json.optJSONObject("playerConfig");
      if (options1 == null) options1 = new JSONObject();

      JSONObject options = options1.optJSONObject("options");
      if (options == null) options = new JSONObject();

      if (captionOption != null) {
        // Caption entries overwrite options with the same key; when playerConfig.options exists,
        // they are written into the stored JSON itself.
        for (Object o : captionOption.entrySet()) {
          Map.Entry pairs = (Map.Entry) o;
          options.put((String) pairs.getKey(), pairs.getValue());
        }
      }

      JSONArray playbackSpeedArr = options.optJSONArray("playbackSpeedOptions");
      if (playbackSpeedArr == null) playbackSpeedArr = new JSONArray();

      ArrayList playbackSpeedOptions = new ArrayList();
      for (int i = 0; i < playbackSpeedArr.length(); i++) {
        // Going through toString accepts both numbers and numeric strings; a non-numeric entry
        // throws NumberFormatException, which the JSONException handler here does not catch.
        double d = Double.parseDouble(playbackSpeedArr.get(i).toString());
        playbackSpeedOptions.add(d);
      }

      String title = getTitle();
      // audioOnly is required: an absent key makes getBoolean throw JSONException, which is
      // rethrown.
      boolean audioOnly = json.getBoolean("audioOnly");
      Long duration = getDuration();
      Double aspectRatio = getAspectRatio();
      final boolean enableSaveOffline = options.optBoolean("enableSaveOffline", true);
      String primaryColor = options.optString("primaryColor", "#FF4081");
      Boolean showTimeText = options.optBoolean("showTimeText", true);
      Boolean showPlayPauseBtn = options.optBoolean("showPlayPauseBtn", true);
      Boolean showProgressBar = options.optBoolean("showProgressBar", true);
      Boolean showSpeedControl = options.optBoolean("showSpeedControl", true);
      Boolean showQualityControl = options.optBoolean("showQualityControl", true);
      Boolean showCaptionsControl = options.optBoolean("showCaptionsControl", true);
      Boolean enableCaptionSearch = options.optBoolean("enableCaptionSearch", true);
      Boolean showFullScreen = options.optBoolean("showFullScreen", true);
      Boolean showVolume = options.optBoolean("showVolume", true);
      Boolean showForward = options.optBoolean("showForward", true);
      Boolean showBackward = options.optBoolean("showBackward", true);
      Boolean hideControlsOnPause = options.optBoolean("hideControlsOnPause", false);
      Boolean enableLockControls = options.optBoolean("enableLockControls", true);
      Boolean enableDoubleTapSkip = options.optBoolean("enableDoubleTapSkip", true);
      Boolean enableAutoResumeLocal = options.optBoolean("enableAutoResumeLocal", true);
      Boolean confirmBeforeAutoResume = options.optBoolean("confirmBeforeAutoResume", true);
      // skipDuration is given in seconds and stored in milliseconds, so the default 10 becomes
      // 10000.
      Integer skipDuration = 1000 * options.optInt("skipDuration", 10);
      Boolean showReplayAtEnd = options.optBoolean("showReplayAtEnd", true);
      Boolean showScrubbingPreview = options.optBoolean("showScrubbingPreview", false);
      Boolean showChapters = options.optBoolean("showChapters", true);
      Boolean enablePiP = options.optBoolean("enablePiP", false);
      Boolean enableChromecast = options.optBoolean("enableChromecast", false);
      Boolean showCastWhenDeviceReady = options.optBoolean("showCastWhenDeviceReady", false);
      // Always false, whatever the options contain.
      Boolean allowDownloadQualitySelection = false;
      Boolean conserveSpeedAcrossSession = options.optBoolean("conserveSpeedAcrossSession", false);
      Boolean conserveSelectedCaptionLanguage = options.optBoolean("conserveSelectedCaptionLanguage", false);
      ArrayList collapseInSettings = parseCollapseInSettings(new ArrayList(), options);
      // parseCaptions returns null when the metadata has no captions, so captionsList can be null.
      ArrayList<Caption> captionsList = parseCaptions(new ArrayList<>());
      ArrayList<Chapter> chaptersList = parseChapters(new ArrayList<>());

      QualityTrackLabels qualityTrackLabels = null;
      if (options.has("qualityTrackLabels")) { // on any json parse failure the default labels below are used
        try {
          JSONObject qualityTrackLabelsObj = options.getJSONObject("qualityTrackLabels");
          String separatorStr = (String) qualityTrackLabelsObj.get("separator");
          JSONArray labelsArr = (JSONArray) qualityTrackLabelsObj.get("label");
          ArrayList<String> labelList = new ArrayList<>();
          for (int i = 0; i < labelsArr.length(); i++) {
            labelList.add(labelsArr.getString(i));
          }
          qualityTrackLabels = new QualityTrackLabels(separatorStr, labelList);
        } catch (JSONException e) {
          // fall back to the default labels
        }
      }
      // Covers both an absent qualityTrackLabels key and a failed parse.
      if (qualityTrackLabels == null) {
        ArrayList<String> labelList = Lists.newArrayList("kbps", "MB");
        qualityTrackLabels = new QualityTrackLabels("•", labelList);
      }

      String id = options.optString("id", "");
      String theme = options.optString("theme", "");

      CaptionStyle captionStyle = null;
      if (options.has("captionGlobalStyles")) {
        // defaults to null if not provided
        try {
          JSONObject captionGlobalStyles = options.getJSONObject("captionGlobalStyles");
          String textColor = captionGlobalStyles.optString("color");
          String backgroundColor = captionGlobalStyles.optString("backgroundColor");
          String padding = captionGlobalStyles.optString("padding");
          // optDouble gives NaN for an absent captionMaxFont or captionScaleFactor, and the float
          // cast keeps NaN.
          float captionMaxFont = (float) captionGlobalStyles.optDouble("captionMaxFont");
          float captionScaleFactor = (float) captionGlobalStyles.optDouble("captionScaleFactor");
          float[] paddingArr = parsePadding(padding);
          captionStyle = new CaptionStyle(textColor, backgroundColor, paddingArr[0], paddingArr[1], paddingArr[2], paddingArr[3], captionMaxFont, captionScaleFactor);
        } catch (JSONException | NumberFormatException e) {
          // a padding that parsePadding cannot read (e.g. "4px 0" or "1em") drops the style too
          captionStyle = null;
        }
      }

      PlayerSettings playerSettings = new PlayerSettings(primaryColor, showTimeText, showPlayPauseBtn,
        showProgressBar, showSpeedControl, showQualityControl, showCaptionsControl, enableCaptionSearch, showFullScreen, showVolume,
        showForward, showBackward, hideControlsOnPause, enableLockControls, enableDoubleTapSkip,
        enableAutoResumeLocal, confirmBeforeAutoResume, enableSaveOffline, skipDuration,
        showReplayAtEnd, showScrubbingPreview, showChapters, enablePiP, enableChromecast,
        showCastWhenDeviceReady, allowDownloadQualitySelection,
        conserveSpeedAcrossSession, conserveSelectedCaptionLanguage, collapseInSettings,
        playbackSpeedOptions, qualityTrackLabels, captionStyle);

      PlayerConfig playerConfig = new PlayerConfig(id, theme, playerSettings);

      // A custom poster is appended after the metadata posters, or becomes the only entry when the
      // metadata has none; with neither, allPosters stays null.
      ArrayList<Posters> allPosters = getPosters();
      if (customPoster != null && allPosters != null) {
        allPosters.add(customPoster);
      } else if (customPoster != null) {
        allPosters = new ArrayList<>();
        allPosters.add(customPoster);
      }
      String scrubbingPreviewUrlReturn = getScrubbingPreviewUrl(scrubbingPreviewUrl);

      return new PlayerOption(hash, title, duration, aspectRatio, audioOnly, chaptersList, captionsList, allPosters, playerConfig, scrubbingPreviewUrlReturn);
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it in the caller's signature.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic casts are erased, so the original checked exception is thrown unchanged; the
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
