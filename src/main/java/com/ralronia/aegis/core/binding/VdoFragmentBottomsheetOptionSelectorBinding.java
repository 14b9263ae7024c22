package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * ViewBinding class for the `vdo_fragment_bottomsheet_option_selector` layout.
 * This class provides type-safe access to the views in the bottomsheet option selector layout.
 */
public final class VdoFragmentBottomsheetOptionSelectorBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final LinearLayout rootView;

    /** Button to close the bottom sheet. */
    @NonNull
    public final AppCompatImageButton btnClose;

    /** Button to trigger download action. */
    @NonNull
    public final AppCompatButton btnDownload;

    /** Layout containing progress indicators. */
    @NonNull
    public final LinearLayout llProgress;

    /** RadioGroup for selecting audio tracks. */
    @NonNull
    public final RadioGroup rgAudio;

    /** RadioGroup for selecting video tracks. */
    @NonNull
    public final RadioGroup rgVideo;

    /** Main content layout containing other elements. */
    @NonNull
    public final LinearLayout contentLayout;

    /** ScrollView for scrollable content. */
    @NonNull
    public final ScrollView scrollView;

    /** TextView displaying audio tracks information. */
    @NonNull
    public final AppCompatTextView tvAudioTracks;

    /** TextView displaying loading status. */
    @NonNull
    public final TextView tvLoading;

    /** TextView displaying message or status. */
    @NonNull
    public final AppCompatTextView tvMsg;

    /** TextView displaying title of the bottom sheet. */
    @NonNull
    public final AppCompatTextView tvTitle;

    /** TextView displaying video tracks information. */
    @NonNull
    public final AppCompatTextView tvVideoTracks;

    /**
     * Constructor to initialize the binding class.
     */
    public VdoFragmentBottomsheetOptionSelectorBinding(
            @NonNull LinearLayout rootView,
            @NonNull AppCompatImageButton btnClose,
            @NonNull AppCompatButton btnDownload,
            @NonNull LinearLayout llProgress,
            @NonNull RadioGroup rgAudio,
            @NonNull RadioGroup rgVideo,
            @NonNull LinearLayout contentLayout,
            @NonNull ScrollView scrollView,
            @NonNull AppCompatTextView tvAudioTracks,
            @NonNull TextView tvLoading,
            @NonNull AppCompatTextView tvMsg,
            @NonNull AppCompatTextView tvTitle,
            @NonNull AppCompatTextView tvVideoTracks
    ) {
        // Argument order must stay in step with the constructor call at the end of bind, since
        // several parameters share a type and a swap would still compile.
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnDownload = btnDownload;
        this.llProgress = llProgress;
        this.rgAudio = rgAudio;
        this.rgVideo = rgVideo;
        this.contentLayout = contentLayout;
        this.scrollView = scrollView;
        this.tvAudioTracks = tvAudioTracks;
        this.tvLoading = tvLoading;
        this.tvMsg = tvMsg;
        this.tvTitle = tvTitle;
        this.tvVideoTracks = tvVideoTracks;
    }

    /**
     * Returns the root view of the layout.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout and binds the views.
     */
    @NonNull
    public static VdoFragmentBottomsheetOptionSelectorBinding inflate(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent,
            boolean attachToParent) {
        // Inflates unattached so bind receives the layout root itself; parent is passed only so
        // its layout params are used.
        View view = inflater.inflate(R.layout.vdo_fragment_bottomsheet_option_selector, parent, false);
        if (attachToParent) {
            // Adding after inflation keeps the bound root identical whether or not it is attached.
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the views to a root view.
     */
    @NonNull
    public static VdoFragmentBottomsheetOptionSelectorBinding bind(@NonNull View rootView) {
        int id;

        // Lookups run in a fixed order, so when several views are missing the exception names only
        // the first one in this sequence.
        missingId: {
            // Bind all views with corresponding IDs, breaking if any are missing
            id = R.id.btn_close;
            // findChildViewById returns a generic type, so a view of a different class under this
            // id throws ClassCastException at the assignment, not the missing-view error.
            AppCompatImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) break missingId;

            id = R.id.btn_download;
            AppCompatButton btnDownload = ViewBindings.findChildViewById(rootView, id);
            if (btnDownload == null) break missingId;

            id = R.id.llProgress;
            LinearLayout llProgress = ViewBindings.findChildViewById(rootView, id);
            if (llProgress == null) break missingId;

            id = R.id.rg_audio;
            RadioGroup rgAudio = ViewBindings.findChildViewById(rootView, id);
            if (rgAudio == null) break missingId;

            id = R.id.rg_video;
            RadioGroup rgVideo = ViewBindings.findChildViewById(rootView, id);
            if (rgVideo == null) break missingId;

            // This id belongs to a child LinearLayout, so contentLayout is a separate view from
            // rootView; findChildViewById searches children, not the root.
            id = R.id.root;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) break missingId;

            id = R.id.scroll_view;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) break missingId;

            id = R.id.tv_audio_tracks;
            AppCompatTextView tvAudioTracks = ViewBindings.findChildViewById(rootView, id);
            if (tvAudioTracks == null) break missingId;

            id = R.id.tvLoading;
            // Declared as a plain TextView, so the layout may use any TextView subclass here,
            // unlike the AppCompatTextView fields around it.
            TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
            if (tvLoading == null) break missingId;

            id = R.id.tv_msg;
            AppCompatTextView tvMsg = ViewBindings.findChildViewById(rootView, id);
            if (tvMsg == null) break missingId;

            id = R.id.tv_title;
            AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) break missingId;

            id = R.id.tv_video_tracks;
            AppCompatTextView tvVideoTracks = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoTracks == null) break missingId;

            // If all views are found, return a new instance of the binding class
            return new VdoFragmentBottomsheetOptionSelectorBinding(
                    (LinearLayout) rootView,
                    btnClose,
                    btnDownload,
                    llProgress,
                    rgAudio,
                    rgVideo,
                    contentLayout,
                    scrollView,
                    tvAudioTracks,
                    tvLoading,
                    tvMsg,
                    tvTitle,
                    tvVideoTracks
            );
        }
        // Throw a NullPointerException if any required view is missing
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id))
        );
    }
}
