/*
 * Lists the downloadable tracks of a media URI by preparing a media3 DownloadHelper and filtering
 * its track groups. start stores the listener, context and URI in fields and begins preparation
 * with this object as the callback. onPrepared or onPrepareError later reads those fields,
 * releases the helper and reports to the listener. One instance serves one request at a time: a
 * second start overwrites the fields that the pending callback uses.
 */
package com.ralronia.aegis.core.offline;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadHelper;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.util.ArrayList;

public class TrackExtractor implements DownloadHelper.Callback {

    public TrackListener listener;
    public Context context;
    public String mediaUri;

    public interface TrackListener {

        void onTracks(String mediaUri, TrackSet tracks);

        void onError(IOException ioe);
    }

    public TrackExtractor() {

    }

    /**
     * prepare is asynchronous. The listener hears back through onPrepared or onPrepareError, which
     * release the helper.
     */
    public void start(Context context, String mediaUri, TrackListener trackListener) {
        this.listener = trackListener;
        this.mediaUri = mediaUri;
        this.context = context;
        RenderersFactory renderersFactory = DownloadUtil.createRenderersFactory(context);
        DownloadHelper downloadHelper = DownloadHelper.forMediaItem(context,
                new MediaItem.Builder().setUri(mediaUri).build(), renderersFactory,
                DownloadUtil.getHttpDataSourceFactory());
        downloadHelper.prepare(this);
    }

    @Override
    public void onPrepareError(@NonNull DownloadHelper helper, @NonNull IOException e) {
        Logger.logError("VdoTrackExtractor", e instanceof DownloadHelper.LiveContentUnsupportedException ? "Downloading live content unsupported" : "Failed to start download");
        helper.release();
        listener.onError(e);
    }

    @Override
    public void onPrepared(@NonNull DownloadHelper helper, boolean tracksInfoAvailable) {
        ArrayList<Track> trackList = new ArrayList<>();
        // groupIndex advances once per group, even when all of a group's tracks are skipped, so it
        // stays the group's position in getGroups().
        int groupIndex = 0;
        // Tracks from later periods are never listed.
        for (Tracks.Group tGrp : helper.getTracks(0).getGroups()) {   // support for only a single period
            TrackGroup trackGrp = tGrp.getMediaTrackGroup();
            int type = tGrp.getType();
            String groupId = trackGrp.id;
            for (int trackIndex = 0; trackIndex < trackGrp.length; trackIndex++) {
                Format format = trackGrp.getFormat(trackIndex);
                // Text tracks without a label and video tracks without a positive bitrate are
                // dropped. Audio and other types are kept unfiltered.
                if (type == C.TRACK_TYPE_TEXT && format.label == null) continue;
                if (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0) continue;
                Track track = Logger.createTrack(groupIndex, groupId, trackIndex, type, format);
                // Video support is checked after the Track is built, so an unsupported format's
                // Track is created and then discarded.
                if (type == C.TRACK_TYPE_VIDEO && !FeatureFlags.instance.isFormatSupported(context, format)) {
                    continue;
                }
                trackList.add(track);
            }
            groupIndex++;
        }
        TrackSet trackSet = new TrackSet(trackList.toArray(new Track[0]));
        // The helper is released before the listener runs. The listener gets a finished TrackSet,
        // possibly empty, and has no helper to release.
        helper.release();
        listener.onTracks(mediaUri, trackSet);
    }

}
