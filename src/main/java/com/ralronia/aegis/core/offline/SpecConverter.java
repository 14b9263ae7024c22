/*
 * Reads the entries of a DlServiceSpec and builds the DownloadRequest2 record for one video id.
 * toSpecInfo pulls each entry by key, parses the spec JSON for title, description, duration and
 * integrity id, decodes the selected track indexes, and picks the position part with the highest
 * index.
 */
package com.ralronia.aegis.core.offline;

import android.net.Uri;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// converter class to convert spec to other downloadspec representations
public class SpecConverter {

  public final DlServiceSpec spec;
  public final String videoId;

  public SpecConverter(DlServiceSpec spec, String videoId) {
    this.spec = spec;
    this.videoId = videoId;
  }

  /**
   * A null input gives an empty list, which covers a fallback-server entry that is absent. Each
   * element is read as a string.
   */
  public ArrayList<String> parseStringArray(String jsonArray) throws JSONException {

    ArrayList<String> arrayList = new ArrayList<>();
    if (jsonArray != null) {
      JSONArray jArr = new JSONArray(jsonArray);
      for (int i = 0; i < jArr.length(); i++) {
        arrayList.add(jArr.getString(i));
      }
    }
    return arrayList;
  }

  /**
   * Converts the {@link DlServiceSpec} to a store type {@link DownloadRequest2}
   *
   * @return the parsed downloadSpec object
   * @throws JSONException if the parsing failed
   */
  public DownloadRequest2 toSpecInfo() throws JSONException {

    // load necessary stuff from spec entries
    final DlServiceSpec specEntries = spec;

    String type = specEntries.getValue(DlServiceSpec.KEY_DL_TYPE);
    String manifestLocator = specEntries.getValue(DlServiceSpec.KEY_MANIFEST_LOCATOR);
    String manifestPartUrl = specEntries.getValue(DlServiceSpec.KEY_MANIFEST_PART_NAME);
    String licenseServers = specEntries.getValue(DlServiceSpec.KEY_LICENSE_SERVERS);
    ArrayList<String> fbLicServers = parseStringArray(specEntries.getValue(DlServiceSpec.KEY_FB_LIC_SERVERS));
    String licenseTokenParams = specEntries.getValue(DlServiceSpec.KEY_LICENSE_TOKEN_PARAMS);
    String thumbnailUrl = specEntries.getValue(DlServiceSpec.KEY_THUMBNAIL);

    // The part name is the URL's last path segment: .../v1/manifest.mpd gives manifest.mpd, and
    // the original copy is named manifest.mpd.ori.
    String manifestPartName = Uri.parse(manifestPartUrl).getLastPathSegment();
    String manifestPartOriginalName = manifestPartName + ".ori";

    // The value stored under KEY_THUMBNAIL is parsed as the spec JSON from which MetaParser reads
    // title, description, duration and integrity id.
    MetaParser specParser = new MetaParser(thumbnailUrl);
    String title = specParser.getTitle();
    String description = specParser.getDescription();
    long duration = specParser.getDuration();
    String integrityCloudId = specParser.getIntegrityCloudId();

    MediaInfo mediaInfo = new MediaInfo(3, videoId, title, description, duration);

    String dlOptions = specEntries.getValue(DlServiceSpec.KEY_DL_OPTIONS);
    int[] downloadTrackIndexes;
    // Download options are required, so an empty or missing value fails the whole conversion.
    if (Logger.isEmpty(dlOptions)) {
      throw new JSONException("empty options");
    }
    JSONObject jTracks = new JSONObject(dlOptions);
    // Expects {"tids":[...]} holding integers: {"tids":[0,3]} gives downloadTrackIndexes {0,3}.
    JSONArray jTrackIds = jTracks.getJSONArray("tids");
    downloadTrackIndexes = new int[jTrackIds.length()];
    for (int i = 0; i < jTrackIds.length(); i++) {
      downloadTrackIndexes[i] = jTrackIds.getInt(i);
    }

    // pick the start position url with the highest index
    String startPositionUrl;
    String startPositionName;
    String posStr = specEntries.getValue(DlServiceSpec.KEY_MEDIA_PART_NAME_PREFIX);
    if (!Logger.isEmpty(posStr)) {
      JSONObject posJson = new JSONObject(posStr);
      int maxHeight = -1;
      String maxHeightUrlKey = null;
      Iterator<String> keys = posJson.keys();
      while (keys.hasNext()) {
        String indexPos = keys.next();
        // Uses the same "h_<index>" key format that DlServiceSpec.Builder.addPosition writes.
        int index = Integer.parseInt(indexPos.split("_")[1]);
        // Example: {"h_360":"p/a.mp4","h_720":"p/b.mp4"} selects h_720, giving the URL p/b.mp4 and
        // the name b.mp4.
        if (index > maxHeight) {
          maxHeight = index;
          maxHeightUrlKey = indexPos;
        }
      }
      // An empty positions object "{}" leaves no key, so the URL and name are both null, the same
      // as when the entry is missing.
      startPositionUrl = maxHeightUrlKey != null ? posJson.getString(maxHeightUrlKey) : null;
      startPositionName =
          startPositionUrl != null ? Uri.parse(startPositionUrl).getLastPathSegment() : null;
    } else {
      // pos not available
      startPositionUrl = null;
      startPositionName = null;
    }

    return new DownloadRequest2(
        this.videoId,
        type,
        thumbnailUrl,
        manifestPartUrl,
        licenseServers,
        fbLicServers,
        licenseTokenParams,
        startPositionUrl,
        manifestLocator,
        startPositionName,
        manifestPartName,
        manifestPartOriginalName,
        mediaInfo,
        downloadTrackIndexes,
        integrityCloudId);
  }
}
