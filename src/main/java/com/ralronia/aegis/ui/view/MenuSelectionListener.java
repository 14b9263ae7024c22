/*
 * Applies a choice made in an options sheet to the fragment's player or controls, picking the
 * action from viewType and checking the option's type before using it. Settings entries (viewType
 * 4) open another control menu, show an about or feedback dialog kept in fragment.infoDialog, or
 * start the save-offline flow. Nothing happens before a player is attached.
 */
package com.ralronia.aegis.ui.view;

import com.ralronia.aegis.core.gesture.OptionSelectListener;
import com.ralronia.aegis.core.gesture.OptionSelectorDialog;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView;

public final class MenuSelectionListener implements OptionSelectListener {
    public final VdoPlayerUIFragment fragment;

    public MenuSelectionListener(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOptionSelected(Object option, int position, Integer viewType) {
        if (fragment.player == null) {
            return;
        }
        // viewType is unboxed, so a null viewType throws NullPointerException. 1 sets speed, 3 and 6
        // select one track, 2 seeks to a chapter and 4 opens a settings entry.
        if (1 == viewType) {

            float selectedSpeed = fragment.controlView.getSpeed(position);
            fragment.player.setPlaybackSpeed(selectedSpeed);

        } else if (3 == viewType) {
            // An option of any other type is ignored, as in the other track and chapter branches.
            if (option instanceof VdoPlayerBaseControlView.TrackHolder) {
                Track selectedVideoTrack = ((VdoPlayerBaseControlView.TrackHolder) option).getTrack();
                // A one-element array carries just the chosen track.
                Track[] videoTrack = {selectedVideoTrack};
                fragment.player.setSelectedTracks(videoTrack);
            }

        } else if (6 == viewType) {

            if (option instanceof VdoPlayerBaseControlView.TrackHolder) {
                Track selectedTextTrack = ((VdoPlayerBaseControlView.TrackHolder) option).getTrack();
                Track[] textTrack = {selectedTextTrack};
                fragment.player.setSelectedTracks(textTrack);
            }
        } else if (2 == viewType && option instanceof Chapter) {
            Chapter chapter = ((Chapter) option);
            // startTime is parsed as whole seconds and scaled to milliseconds, so "90" seeks to
            // 90000 ms; a non-integer string throws NumberFormatException.
            fragment.player.seekTo(Integer.parseInt(chapter.getStartTime()) * 1000L);
        } else if (4 == viewType && option instanceof String) {
            String settingsKey = option.toString();
            // Each test asks whether the fixed word contains the key, so the first word in this
            // chain that contains it decides the action; a key of "caption" is contained in
            // "captions" and opens the caption menu.
            if ("captions".contains(settingsKey)) {
                fragment.controlView.openCaptionMenu();
            } else if ("aboutPlayer".contains(settingsKey)) {
                fragment.infoDialog = FeatureFlags.instance.showAboutPlayerDialog(fragment.requireContext());
            } else if ("speed".contains(settingsKey)) {
                fragment.controlView.openSpeedControl();

            } else if ("quality".contains(settingsKey)) {
                fragment.controlView.openVideoMenu();

            } else if ("chapters".contains(settingsKey)) {
                fragment.controlView.openChapterMenu();

            } else if ("clearOfflineVideos".contains(settingsKey)) {
                fragment.controlView.openClearStorageBottomSheetFragment();

            } else if ("feedback".contains(settingsKey)) {
                fragment.infoDialog = FeatureFlags.instance.showFeedbackDialog(fragment.requireContext(), fragment.otp, fragment.playbackInfo);

            } else if ("captionSearch".contains(settingsKey)) {
                fragment.controlView.openSubtitleSearchDialog();
            } else if ("saveOffline".contains(settingsKey)) {
                String otp = fragment.otp;
                String info = fragment.playbackInfo;
                String id = fragment.customPlayerId;
                // Set before the dialog opens so that DownloadEventListener.onQueued shows its
                // one-time toast when the request is queued.
                fragment.savingOffline = true;
                VdoPlayerUIFragment.OnSaveOfflineListenerV2 savedOfflineListenerV2 = fragment.offlineListenerV2;
                VdoPlayerUIFragment.OnSaveOfflineListener offlineListener = fragment.offlineListener;
                OptionsAndFullscreenListener downloadListener = fragment.downloadOptionsListener;
                // The dialog gets the fragment's download listener, whose onSelected saves or
                // enqueues the chosen options.
                OptionSelectorDialog dialog = new OptionSelectorDialog(otp, info, id, downloadListener, savedOfflineListenerV2, offlineListener);
                dialog.show(fragment.getChildFragmentManager(), OptionSelectorDialog.class.getName());
            }
        }
    }
}
