/*
 * Bottom-sheet dialog that fetches the downloadable tracks for a video and lets the user pick what
 * to save offline. onViewCreated shows a loading row and runs an OptionsDownloader on a
 * HandlerThread. DownloadCallback then either reports the failure and dismisses, or reveals the
 * list and calls populate. populate preselects the first audio track and adds one radio row per
 * video track, or a single audio-only row when there is no video. onCheckedChanged keeps
 * selectedTracks in step with the rows, and the download button passes the sorted indices, the
 * options and forceDownload to the SelectionListener before dismissing.
 */
package com.ralronia.aegis.core.gesture;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.binding.VdoFragmentBottomsheetOptionSelectorBinding;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.ErrorMsgProvider;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class OptionSelectorDialog extends BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {

    public VdoFragmentBottomsheetOptionSelectorBinding binding;
    public final SelectionListener listener;
    /**
     * Integer indices into options.availableTracks. populate adds the first audio track, and radio
     * buttons add and remove the track of their row (a video track, or the audio-only row's).
     */
    public final ArrayList selectedTracks = new ArrayList();
    /**
     * Set by populate. The download button reaches the listener only after populate, because
     * selectedTracks stays empty until then.
     */
    public DownloadOptions options;
    /**
     * Copied from options.mediaInfo.duration and passed to describeTrack as durationInMicros.
     */
    public long duration;
    public final String playbackInfo;
    public final String videoId;
    public final String otp;
    public final VdoPlayerUIFragment.OnSaveOfflineListener saveListener;
    public final VdoPlayerUIFragment.OnSaveOfflineListenerV2 saveListenerV2;
    /**
     * Unboxed into the onSelected call. It is a public field and stays false unless a caller
     * assigns it.
     */
    public Boolean forceDownload = false;
    /**
     * Built once with this dialog as owner, so option results update this instance's views.
     */
    public final DownloadCallback callback = new DownloadCallback(this);

    public OptionSelectorDialog(String otp, String playbackInfo, String videoId,
                                SelectionListener listener, VdoPlayerUIFragment.OnSaveOfflineListenerV2 saveListenerV2,
                                VdoPlayerUIFragment.OnSaveOfflineListener saveOfflineListener) {
        super();
        this.listener = listener;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.videoId = videoId;
        this.saveListener = saveOfflineListener;
        this.saveListenerV2 = saveListenerV2;
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    /**
     * handler for radio button selection or de-selection
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only rows created by populate register this listener, and each carries its track index
        // as an Integer tag, which is unboxed here.
        if (buttonView instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) buttonView;
            int trackIndex = (int) radioButton.getTag();
            // This has the same value as the isChecked argument.
            boolean wasNewlyChecked = radioButton.isChecked();
            if (!wasNewlyChecked) {
                // The Integer cast selects remove(Object), so the index is removed by value; a
                // bare int would remove by list position.
                selectedTracks.remove((Integer) trackIndex);
            } else if (!selectedTracks.contains((Integer) trackIndex)) {
                selectedTracks.add((Integer) trackIndex);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int activityTheme = getTheme();
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), activityTheme);
        BottomSheetBehavior behavior = dialog.getBehavior();
        // Opens the sheet fully expanded instead of in its peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = VdoFragmentBottomsheetOptionSelectorBinding.inflate(inflater, container, false);
        // Copies the activity's layout direction so right-to-left screens lay out the sheet the
        // same way.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.vdo_rounded_dialog);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each label is looked up by key, with a string resource passed alongside it.
        binding.tvTitle.setText(FeatureFlags.instance.getLocalizedString(requireContext(), "AVAILABLE_TRACKS", R.string.vdo_available_tracks));
        binding.tvVideoTracks.setText(FeatureFlags.instance.getLocalizedString(requireContext(), "SELECT_ANY_ONE_TO_DOWNLOAD", R.string.vdo_select_any_one_to_download));
        binding.btnDownload.setText(FeatureFlags.instance.getLocalizedString(requireContext(), "DOWNLOAD", R.string.vdo_download));
        binding.tvLoading.setText(FeatureFlags.instance.getLocalizedString(requireContext(), "LOADING", R.string.vdo_loading));
        // The loading row shows and the track list stays hidden until DownloadCallback swaps them.
        binding.llProgress.setVisibility(View.VISIBLE);
        binding.scrollView.setVisibility(View.GONE);
        binding.btnClose.setOnClickListener(v -> {
            // Clearing before dismissing drops the preselected audio track and any checked rows.
            selectedTracks.clear();
            this.dismiss();
        });
        binding.btnDownload.setOnClickListener(v -> {
            // Nothing can be selected before populate runs, so this also blocks downloads while
            // options are still loading.
            if (selectedTracks.size() < 1) {
                Toast.makeText(requireContext(),
                        getResources().getString(R.string.vdo_select_any_one_track_to_download),
                        Toast.LENGTH_LONG).show();
                return;
            }
            int[] indices = new int[selectedTracks.size()];
            for (int i = 0; i < selectedTracks.size(); i++) {
                indices[i] = (int) selectedTracks.get(i);
            }
            // Sorting gives the listener ascending indices whatever order rows were checked in;
            // for example, audio 1 preselected and then video 0 checked gives [1, 0], which
            // becomes [0, 1].
            Arrays.sort(indices);
            DownloadOptions option = options;
            boolean force = forceDownload;
            listener.onSelected(option, indices, force);
            this.dismiss();
        });
        try {
            String otp = this.otp;
            String playbackInfo = this.playbackInfo;
            String videoId = this.videoId;
            // prepare for options
            HandlerThread downloadThread = new HandlerThread("OptionSelectorDialog");
            downloadThread.start();
            Handler handler = new Handler(downloadThread.getLooper());
            // The task is due immediately, so the quitSafely call below still lets it run before
            // the looper stops.
            handler.post(() -> {
                try {
                    // A null result means no request is made, and the loading row stays up.
                    final OptionsDownloader downloadOptions = OptionsDownloader.newInstance(requireContext(), otp, playbackInfo, videoId);
                    // download options
                    if (downloadOptions != null) {
                        downloadOptions.download(callback);
                    }
                } catch (IllegalArgumentException err) {
                    // An IllegalArgumentException while building or starting the request is shown
                    // as a toast instead of propagating.
                    Toast.makeText(requireContext(), err.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            // The one task above only posts the request to the main thread; the thread ends after it.
            downloadThread.quitSafely();
        } catch (Exception err) {
            // Setup failures are only logged, and the sheet stays on its loading view.
            Log.e("OptionSelectorDialog", Log.getStackTraceString(err));
        }
    }

    /**
     * Returns indices of tracks whose type matches, in order; populate uses Track.TYPE_AUDIO and
     * Track.TYPE_VIDEO. No match gives an empty array.
     */
    public static int[] trackIndicesOfType(Track[] tracks, int type) {
        ArrayList trackIndices = new ArrayList();
        // Scans in array order; for example, types [video, audio, video] with TYPE_VIDEO give [0,
        // 2].
        for (int i = 0; i < tracks.length; i++) {
            if (type == tracks[i].type) {
                trackIndices.add(i);
            }
        }
        int[] indices = new int[trackIndices.size()];
        for (int i = 0; i < trackIndices.size(); i++) {
            indices[i] = (int) trackIndices.get(i);
        }
        return indices;
    }

    /**
     * make a selector item for the given track
     *
     * @param context          context
     * @param videoTrack       the track
     * @param audioTrack       the audio track
     * @param durationInMicros the duration for the track
     * @return a string for the element to display
     */
    public static String describeTrack(
            Context context, Track videoTrack, @Nullable Track audioTrack, long durationInMicros) {
        // A null audio track adds nothing, as for the audio-only row.
        int audioBitrate = (audioTrack != null) ? audioTrack.bitrate : 0;
        // Bitrates are summed and divided by 1024 with integer division, for example 800000 +
        // 128000 = 928000 gives 906 kbps. The same sum and the duration go to formatSize for the
        // size.
        return ErrorMsgProvider.getInstance(context).getMessage("BITRATE", "Bitrate") + " : "
                + ((videoTrack.bitrate + audioBitrate) / 1024)
                + " kbps, Size: "
                + FeatureFlags.instance.formatSize(videoTrack.bitrate + audioBitrate, durationInMicros);
    }

    /**
     * A static nested class, so it holds the owner explicitly and updates that owner's views or
     * dismisses it.
     */
    public static final class DownloadCallback implements OptionsDownloader.Callback {
        public final OptionSelectorDialog owner;

        public DownloadCallback(OptionSelectorDialog owner) {
            this.owner = owner;
        }

        @Override
        public final void onOptionsNotReceived(ErrorDescription error) {
            String errString = "onOptionsNotReceived : " + error.toString();
            Log.e("OptionSelectorDialog", errString);
            // Shows the error, then closes the sheet, since there is nothing to choose from.
            Toast.makeText(owner.requireContext(), errString, Toast.LENGTH_LONG).show();
            owner.dismiss();
        }

        @Override
        public final void onOptionsReceived(DownloadOptions options) {
            Log.i("OptionSelectorDialog", "onOptionsReceived");
            // Reverses the onViewCreated state by showing the list and hiding the loading row.
            owner.binding.scrollView.setVisibility(View.VISIBLE);
            owner.binding.llProgress.setVisibility(View.GONE);
            try {
                // populate calls requireContext, which throws IllegalStateException once the
                // fragment is detached; that case is logged and no rows are added.
                owner.populate(options, options.mediaInfo.duration);
            } catch (IllegalStateException e) {
                Logger.error("OptionSelectorDialog", Log.getStackTraceString(e));
            }
        }
    }

    public final void populate(DownloadOptions options, long duration) {
        this.options = options;
        this.duration = duration;
        int[] audio;
        int[] video;
        final ViewGroup videoSelectorGroup = binding.rgVideo;
        Track audioTrack = null;

        Track[] availableTracks = options.availableTracks;
        int backgroundResource = 0;
        // Resolves the theme's selectableItemBackground once for every row. If it is unresolved,
        // the id stays 0, which setBackgroundResource treats as no background.
        TypedArray a = requireContext().getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground
        });
        backgroundResource = a.getResourceId(0, backgroundResource);
        a.recycle();
        audio = trackIndicesOfType(availableTracks, Track.TYPE_AUDIO);
        Log.i("OptionSelectorDialog", audio.length + " audio tracks at " + Arrays.toString(audio));

        // The first audio track is part of every download even before any row is checked, and its
        // bitrate is added to each video row's label.
        if (audio.length != 0) {
            selectedTracks.add(audio[0]);
        }
        if (audio.length != 0) {
            audioTrack = availableTracks[audio[0]];
        }

        video = trackIndicesOfType(availableTracks, Track.TYPE_VIDEO);
        Log.i("OptionSelectorDialog", video.length + " video tracks at " + Arrays.toString(video));
        // One row per video track, tagged with its index into availableTracks; for example, video
        // indices [0, 2] give rows tagged 0 and 2.
        for (int i = 0; i < video.length; i++) {
            Track videoTrack = availableTracks[video[i]];
            RadioButton rb = new RadioButton(requireContext());
            rb.setText(describeTrack(requireContext(), videoTrack, audioTrack, duration));
            rb.setBackgroundResource(backgroundResource);
            rb.setTag(video[i]);
            rb.setPadding(10, 10, 10, 10);
            rb.setOnCheckedChangeListener(this);
            videoSelectorGroup.addView(rb);
        }

        // With no video tracks, the first audio track gets its own row, labelled with its bitrate
        // alone.
        if (video.length == 0 && audioTrack != null) {
            RadioButton rb = new RadioButton(requireContext());
            rb.setText(describeTrack(requireContext(), audioTrack, null, duration));
            rb.setBackgroundResource(backgroundResource);
            rb.setTag(audio[0]);
            rb.setPadding(10, 10, 10, 10);
            rb.setOnCheckedChangeListener(this);
            videoSelectorGroup.addView(rb);
        }

    }

    /**
     * callback for the selected download options
     */
    public interface SelectionListener {
        /**
         * callback when download options of a certain track are selected
         *
         * @param options           downloadable options
         * @param selectedTrackIndices indices of selected tracks
         * @param forceDownload     whether the download is forced
         */
        void onSelected(DownloadOptions options, int[] selectedTrackIndices, boolean forceDownload);
    }
}
