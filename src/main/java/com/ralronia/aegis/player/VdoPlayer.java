package com.ralronia.aegis.player;

import androidx.annotation.IntDef;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base interface for a VdoPlayer implementation.
 */
public interface VdoPlayer {

    /**
     * getPlaybackState returns one of these playback state values, and onPlayerStateChanged
     * receives them as playbackState. They start at 1, so 0 is not among them.
     */
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Source retention keeps this annotation for lint checks on int parameters only; it is absent
     * at runtime. flag = false means a reason is exactly one listed value, never a bitwise
     * combination.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = {TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED,TIMELINE_CHANGE_REASON_SOURCE_UPDATE})
    /**
     * States for specifying the reason while invoking onTimelineChanged.
     *
     * This can be one of the following:
     * {@link #TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED},
     * {@link #TIMELINE_CHANGE_REASON_SOURCE_UPDATE},

     */
    @interface TimelineChangeReason 
    {}

    // Timeline change reason states.
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    /**
     * These are the reason values for onTimelineChanged; any new value must also be added to the
     * IntDef list above.
     */
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;


    /**
     * These are keys for getPlaybackProperty. The declared return type is Object, so callers must
     * check the type before casting.
     */
    String TOTAL_PLAYED = "totalPlayed";
    String TOTAL_COVERED = "totalCovered";

    /**
     * Register a listener to receive various playback event callbacks.
     */
    void addPlaybackEventListener(PlaybackEventListener listener);

    /**
     * Unregisters a previously registered playback event listener
     */
    void removePlaybackEventListener(PlaybackEventListener listener);

    /**
     * Returns a value indicating current state of the player.
     * <p>
     * Can be one of the {@link #STATE_IDLE}, {@link #STATE_BUFFERING},
     * {@link #STATE_READY} or {@link #STATE_ENDED}.
     */
    int getPlaybackState();

    /**
     * Whether playback should proceed as soon as player is in the {@link #STATE_READY} state.
     */
    boolean getPlayWhenReady();

    /**
     * Sets the value reported by getPlayWhenReady, which controls whether playback proceeds once
     * the player reaches STATE_READY.
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Seeks to a position specified in milliseconds.
     *
     * @param positionMs the seek position in milliseconds
     */
    void seekTo(long positionMs);

    /**
     * Seeks to the default position of the current media item.
     */
    void seekToDefaultPosition();

    /**
     * Initializes the video-player using the VdoInitParams
     *
     * @param initParams playback parameters
     */
    void load(VdoInitParams initParams);

    /**
     * Stops the loading operation of the player, ensuring the screen is cleared and the player should not be used further.
     *
     * <p>Use this method only if the player is being used in a multi-Activity scenario and the loading operation needs to be stopped
     * Stopping the loading operation will result in a release of resources used by the player.
     * This player instance should not be used further. <br>
     * To continue using the player, invoke the {@link VdoPlayer#load} method, to perform a fresh loading operation.
     *
     * <p>Any use of the player after this method is called is not guaranteed.
     */
    void stop();

    /**
     * Releases the underlying resources allotted for this player instance.
     * Player should not be used further.
     * <p>
     * Use retry to reset and start the player again.</p>
     * Use stop to stop the under-laying loading operation and stop the playback.
     */
    void release();

    /**
     * Information about the currently prepared media.
     *
     * @see MediaInfo
     */
    MediaInfo getCurrentMedia();

    /**
     * Current playback position in milliseconds.
     */
    long getCurrentTime();

    /**
     * get total duration of video
     */
    long getDuration();

    /**
     * get current buffered duration
     */
    long getBufferedTime();

    /**
     * Gets the playback speed.
     * (speed = 1.0f is the usual playback, speed > 1 is faster than original, speed < 1 is slower.)
     * @return current playback speed
     */
    float getPlaybackSpeed();

    /**
     * Sets the speed of playback relative to regular playback.
     *
     * @param speed sets the playback speed. value > 1 for faster and value < 1 for slower playback
     */
    void setPlaybackSpeed(float speed);

    /**
     * Returns a playback property by its key, such as {@link #TOTAL_PLAYED} or {@link #TOTAL_COVERED}.
     *
     * @param key the property key
     */
    Object getPlaybackProperty(String key);

    /**
     * Checks whether the media being prepared is yielding adaptive formats.
     * i.e. a format where video and audio streams are delivered as separate/switchable tracks.
     *
     * @return true if the media / prepared content is adaptive, false otherwise
     */
    boolean isAdaptive();

    /**
     * Gets the player options configured for this player.
     */
    PlayerOption getPlayerOptions();

    /**
     * Returns whether the playback speed can be changed for the loaded media.
     */
    boolean isSpeedControlSupported();

    /**
     * Retry initializing the VdoPlayer
     */
    void retry();

    /**
     * set the intended {@link AutoResumeCallback} to fetch and save the last playback position
     *
     * @param autoResumeCallback the autoResumeCallback for fetching and saving last playback position
     */
    void setAutoResumeCallback(AutoResumeCallback autoResumeCallback);

    /**
     * Sets the list of tracks to be selected.
     *
     * @param tracks list of tracks to be selected
     */
    void setSelectedTracks(Track[] tracks);


    /**
     * Returns the available {@link Track}s of the playing video for all track types.
     *
     * @return array of available tracks
     */
    Track[] getAvailableTracks();

    /**
     * Returns the currently selected {@link Track}s of the playing video.
     *
     * @return array of selected tracks
     */
    Track[] getSelectedTracks();


    /**
     * Searches the selected subtitle track for snippets matching the search term,
     * {@link SubtitleSearchListener} receives the results asynchronously.
     *
     * @param term Search term
     * @param listener for receiving the results of the search
     */
    void searchInSelectedSubtitle(String term, SubtitleSearchListener listener);

    /**
     * Returns the index of the current item in the end user perceived playlist.
     * <b>For eg:</b>
     * If the playlist is [f,<b>g</b>,h,i,j] and the current media is g,
     * then the current index will be 1.
     *
     * @return the current media item index.
     */
    int getCurrentMediaItemIndex();

    /**
     * Returns whether the current media item is explicitly or intrinsically seekable.
     *
     * @return true if the current media item is explicitly or intrinsically seekable.
     */
    boolean isCurrentMediaItemSeekable();

    /**
     * Return true if the current window is 'unseekable' but seekable within a seekback
     * and forward duration range.
     *
     * @return true if the current window is 'unseekable' but seekable within a seekback
     *         and forward duration range.
     */
    boolean isCurrentWindowDynamic();

    /**
     * Return the offset of the current playback position from the live edge in ms.
     *
     * @return the offset of the current playback position from the live edge in ms.
     */
    long getCurrentLiveOffset();

    /**
     * Returns whether the current media item is live.
     */
    boolean isCurrentMediaItemLive();

    /**
     * This is the same timeline type that onTimelineChanged delivers.
     */
    VdoTimeLine getCurrentTimeline();

    /**
     * These are the callbacks registered through addPlaybackEventListener. onLoading, onLoaded,
     * onLoadError, onError and onMediaEnded each receive the VdoInitParams of the load concerned.
     * playbackState in onPlayerStateChanged takes the STATE_ values above, and the reason in
     * onTimelineChanged is a TimelineChangeReason.
     */
    interface PlaybackEventListener {

        /**
         * Invoked when loading of the media starts
         */
        void onLoading(VdoInitParams initParams);

        /**
         * Called when the video has been loaded
         * The video is ready to be played when onLoaded is called.
         *
         * @param initParams Playback parameters
         */
        void onLoaded(VdoInitParams initParams);

        /**
         * Invoked when there is a load error
         *
         * @param errorDescription  object carrying details of the error occurred
         */
        void onLoadError(VdoInitParams initParams, ErrorDescription errorDescription);

        /**
         * Invoked when there is a playback error
         *
         * @param errorDescription  object carrying details of the error occurred
         */
        void onError(VdoInitParams initParams, ErrorDescription errorDescription);

        /**
         * Invoked when the media has ended
         *
         * @param initParams Playback parameters
         */
        void onMediaEnded(VdoInitParams initParams);

        /**
         * Invoked when playback has progressed
         *
         * @param currentTimeMs the current playback position in milliseconds
         */
        void onProgress(long currentTimeMs);

        /**
         * Invoked when playback has seeked to a new position
         *
         * @param seekPositionMs the seek position in milliseconds
         */
        void onSeekTo(long seekPositionMs);

        /**
         * Invoked when playback speed has changed
         *
         * @param speedFactor the playback speed
         */
        void onPlaybackSpeedChanged(float speedFactor);

        /**
         * Invoked when the player state changes
         *
         * @param playWhenReady whether the player is in the process of playing
         * @param playbackState playback state of the player, one of the {@link #STATE_IDLE},
         *                      {@link #STATE_BUFFERING}, {@link #STATE_READY} or
         *                      {@link #STATE_ENDED}.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /**
         * Invoked when the buffered duration changes
         *
         * @param bufferMs the buffered duration in milliseconds
         */
        void onBufferUpdate(long bufferMs);

        /**
         * Invoke when player meta data are parsed and available
         * <p>
         *
         * @param playerOption contains information and metadata about the playing video
         */
        void onMetaDataLoaded(PlayerOption playerOption);

        /**
         * Invoked when the track selection changes
         */
        void onTracksChanged(Track[] previousTracks, Track[] currentTracks);


        /**
         * Invoked when timeline needs to be updated
         */
        void onTimelineChanged(VdoTimeLine timeline, @TimelineChangeReason int reason);
    }
}
