/*
 * Turns a meta-data reply for the current load into a receiver load request. onResponse checks
 * that the reply belongs to the current PlaybackSession and that a Cast client exists. It then
 * detects the stream type, resolves the manifest and license URLs, builds caption tracks and
 * player options, and sends a MediaLoadRequestData to the RemoteMediaClient. A failure in the
 * first two stages stops the load and is posted to the main handler as a PlaybackErrorRunnable or
 * TaskRunnable. onFailure maps the HTTP status or exception to a reason code and reports a load
 * error to the player's listeners on the main thread.
 */
package com.ralronia.aegis.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.core.network.MetaFetcher;
import com.ralronia.aegis.core.network.MetaRequestEncoder;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.meta.TaskRunnable;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetaDataCallback implements MetaFetcher.Listener {

    public MetaDataCallback(CastVdoPlayer player) {
        this.player = player;
    }

    @Override
    public final void onResponse(Object callerObj, int statusCode, String meta) {
        CastVdoPlayer player = this.player;
        // Identity check: a reply for a session that load or joinSession has since replaced is
        // dropped.
        if (player.playbackSession == callerObj && player.remoteMediaClient != null) {
            final String streamType;
            final String source;
            final String licenseUrl;
            final String[] posterUrls;
            final String title;

            final Handler handler = player.mainHandler;
            PlaybackSession requestSession = player.playbackSession;

            if (requestSession != null) {

                // Stage one: failures here carry reason 3104 and the META_DATA_ERROR tag, while
                // stage two below uses 3105 and MANIFEST_ERROR, so the code shows which step
                // failed.
                try {
                    streamType = CastVdoPlayer.detectStreamType(meta);
                    requestSession.mediaInfo = MetaRequestEncoder.parseMediaInfo(meta, player.playbackSession.initParams);
                } catch (JSONException e) {
                    Log.e(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = CastVdoPlayer.buildErrorDescription(3104, e);
                    handler.post(new PlaybackErrorRunnable(player, errorDescription, PlaybackErrorRunnable.META_DATA_ERROR));
                    return;
                } catch (UnsupportedEncodingException e) {
                    Log.e(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = CastVdoPlayer.buildErrorDescription(3104, e);
                    handler.post(new PlaybackErrorRunnable(player, errorDescription, PlaybackErrorRunnable.META_DATA_ERROR));
                    return;
                } catch (IllegalArgumentException e) {
                    Log.e(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = CastVdoPlayer.buildErrorDescription(3104, e);
                    handler.post(new PlaybackErrorRunnable(player, errorDescription, PlaybackErrorRunnable.META_DATA_ERROR));
                    return;
                }

                // The meta lists no castable tech, so this is reported through TaskRunnable with
                // code 18 rather than as a parse error.
                if (streamType == null) {
                    Log.e(CastVdoPlayer.TAG, "not supported");
                    handler.post(new TaskRunnable(player, 18));
                    return;
                }

                try {
                    Pair<String, String> sourcePair = CastVdoPlayer.resolveSource(meta, streamType, player.playbackSession.initParams);
                    source = sourcePair.first;
                    licenseUrl = sourcePair.second;
                    title = new MetaParser(meta).getTitle();
                    posterUrls = new MetaParser(meta).getPosterUrls();
                } catch (JSONException e) {
                    Log.e(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = CastVdoPlayer.buildErrorDescription(3105, e);
                    handler.post(new PlaybackErrorRunnable(player, errorDescription, PlaybackErrorRunnable.MANIFEST_ERROR));
                    return;
                } catch (UnsupportedEncodingException e) {
                    Log.e(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = CastVdoPlayer.buildErrorDescription(3105, e);
                    handler.post(new PlaybackErrorRunnable(player, errorDescription, PlaybackErrorRunnable.MANIFEST_ERROR));
                    return;
                } catch (IllegalArgumentException e) {
                    Log.e(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = CastVdoPlayer.buildErrorDescription(3105, e);
                    handler.post(new PlaybackErrorRunnable(player, errorDescription, PlaybackErrorRunnable.MANIFEST_ERROR));
                    return;
                }

                final ArrayList<MediaTrack> mediaTracks = new ArrayList<>();
                // A zero entry means no track has been chosen; it cannot clash with a real id
                // because track ids start at 1.
                long[] activeTrackIds = new long[1];  // initialized to zeros

                try {
                    MetaParser parser = new MetaParser(meta);
                    PlayerOption playerOptions = parser.buildPlayerOption(
                            player.playbackSession.initParams.mediaId, player.playbackSession.initParams.configMap);

                    ArrayList<Caption> captions = new ArrayList<>();
                    parser.parseCaptions(captions);

                    // Ids run 1, 3, 5 and so on. With captions en and hi and preferred language
                    // hi, en gets 1, hi gets 3, and the active ids become [3].
                    int trackId = 1;
                    String prefLang = player.playbackSession.initParams.preferredCaptionsLanguage;
                    // Without a preferred language, a default caption is picked by
                    // Logger.findCaption; with one, only an exact language match activates a
                    // track.
                    Caption preferredCaption = prefLang == null ? Logger.findCaption((Context) null, captions) : null;
                    long defaultTrackId = -1;
                    for (Caption caption : captions) {
                        if (prefLang != null && prefLang.equals(caption.getLang())) {
                            activeTrackIds[0] = trackId;
                        } else if (caption.equals(preferredCaption)) {
                            defaultTrackId = trackId;
                        }
                        mediaTracks.add(new MediaTrack.Builder(trackId, MediaTrack.TYPE_TEXT)
                                .setName(caption.getLabel())
                                .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                                .setContentId(caption.getUrl())
                                .setLanguage(caption.getLang())
                                .build());

                        trackId += 2;
                    }

                    // A language match wins over the default pick; with neither, activeTrackIds
                    // becomes null and the receiver starts with no captions.
                    if (activeTrackIds[0] == 0 && defaultTrackId != -1) {
                        activeTrackIds[0] = defaultTrackId;
                    } else if (activeTrackIds[0] == 0) {
                        // no caption to activate
                        activeTrackIds = null;
                    }
                    player.playerOptions = playerOptions;
                } catch (Exception e) {
                    Logger.log(CastVdoPlayer.TAG, Log.getStackTraceString(e));
                    player.playerOptions = new PlayerOption();
                    // no caption to activate
                    activeTrackIds = null;
                }

                player.titleLiveData.setValue(title);

                // The playbackInfo and meta stored in custom data are what joinSession and
                // updateInternalState read back from the receiver to recognise this media.
                String playbackInfo = player.playbackSession.initParams.playbackInfo;
                JSONObject playbackInfoObj = new JSONObject();
                try {
                    playbackInfoObj.put("playbackInfo", playbackInfo);
                    playbackInfoObj.put("meta", meta);
                    if (licenseUrl != null) {
                        playbackInfoObj.put("licenseUrl", licenseUrl);
                    }
                } catch (JSONException ignored) {
                    // ignore
                }

                String mimeType;
                // streamType is dash or hlse at this point, since a null type has already
                // returned.
                if ("dash".equals(streamType)) {
                    mimeType = "application/dash+xml";
                } else if ("hlse".equals(streamType)) {
                    mimeType = "application/x-mpegURL";
                } else {
                    throw new IllegalArgumentException();
                }
                MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                // Only the first poster URL is sent, and none when the meta lists no posters.
                if (posterUrls != null && posterUrls.length > 0) {
                    String posterUrl = posterUrls[0];
                    metadata.addImage(new WebImage(Uri.parse(posterUrl)));
                }
                metadata.putString(MediaMetadata.KEY_TITLE, title);
                MediaInfo mediaInfo = new MediaInfo.Builder(source)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(mimeType)
                        .setMediaTracks(mediaTracks)
                        .setMetadata(metadata)
                        .setCustomData(playbackInfoObj)
                        .build();
                // The resume position and autoplay flag come from the caller's init params.
                MediaLoadRequestData loadRequestData = new MediaLoadRequestData.Builder()
                        .setMediaInfo(mediaInfo)
                        .setActiveTrackIds(activeTrackIds)
                        .setCurrentTime(player.playbackSession.initParams.resumeTimeMs)
                        .setAutoplay(player.playbackSession.initParams.autoplay)
                        .build();
                player.remoteMediaClient.load(loadRequestData);
            }
        }
    }

    /**
     * Reports only for the current session. Status ranges pick the reason: 404 gives 5122 and 503
     * gives 5123; outside those ranges an IOException gives 5124 and anything else 5120.
     * initParams is taken from the caller object before posting, so listeners get this request's
     * params even if another load starts before the post runs.
     */
    @Override
    public final void onFailure(Object callerObj, int statusCode, String responseBody, Throwable throwable) {
        CastVdoPlayer player = this.player;
        if (player.playbackSession == callerObj) {
            Log.e(CastVdoPlayer.TAG, "not received " + (throwable != null ? throwable.toString() : ""));
            VdoInitParams initParams = ((PlaybackSession) callerObj).initParams;
            final int reason;
            if (statusCode >= 400 && statusCode < 500) {
                reason = 5122;

            } else if (statusCode >= 500 && statusCode < 600) {
                reason = 5123;

            } else if (throwable instanceof IOException) {
                reason = 5124;

            } else {
                reason = 5120;
            }
            ErrorDescription errorDescription = new ErrorDescription(reason, "error getting meta data", statusCode);
            player.mainHandler.post(() -> {
                for (VdoPlayer.PlaybackEventListener listener : player.playbackEventListeners) {
                    listener.onLoadError(initParams, errorDescription);
                }
            });
        }
    }

    public final CastVdoPlayer player;
}
