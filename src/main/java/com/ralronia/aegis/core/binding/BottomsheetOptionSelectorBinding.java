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
public final class BottomsheetOptionSelectorBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final LinearLayout rootView;

    /** Button to close the bottom sheet. */
    @NonNull
    public final AppCompatImageButton closeButton;

    /** Button to trigger download action. */
    @NonNull
    public final AppCompatButton downloadButton;

    /** Layout containing progress indicators. */
    @NonNull
    public final LinearLayout progressLayout;

    /** RadioGroup for selecting audio tracks. */
    @NonNull
    public final RadioGroup audioGroup;

    /** RadioGroup for selecting video tracks. */
    @NonNull
    public final RadioGroup videoGroup;

    /** Main content layout containing other elements. */
    @NonNull
    public final LinearLayout contentLayout;

    /** ScrollView for scrollable content. */
    @NonNull
    public final ScrollView scrollView;

    /** TextView displaying audio tracks information. */
    @NonNull
    public final AppCompatTextView audioTracksText;

    /** TextView displaying loading status. */
    @NonNull
    public final TextView loadingText;

    /** TextView displaying message or status. */
    @NonNull
    public final AppCompatTextView messageText;

    /** TextView displaying title of the bottom sheet. */
    @NonNull
    public final AppCompatTextView titleText;

    /** TextView displaying video tracks information. */
    @NonNull
    public final AppCompatTextView videoTracksText;

    /**
     * Constructor to initialize the binding class.
     */
    public BottomsheetOptionSelectorBinding(
            @NonNull LinearLayout rootView,
            @NonNull AppCompatImageButton closeButton,
            @NonNull AppCompatButton downloadButton,
            @NonNull LinearLayout progressLayout,
            @NonNull RadioGroup audioGroup,
            @NonNull RadioGroup videoGroup,
            @NonNull LinearLayout contentLayout,
            @NonNull ScrollView scrollView,
            @NonNull AppCompatTextView audioTracksText,
            @NonNull TextView loadingText,
            @NonNull AppCompatTextView messageText,
            @NonNull AppCompatTextView titleText,
            @NonNull AppCompatTextView videoTracksText
    ) {
        // Argument order must stay in step with the constructor call at the end of bind, since
        // several parameters share a type and a swap would still compile.
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.downloadButton = downloadButton;
        this.progressLayout = progressLayout;
        this.audioGroup = audioGroup;
        this.videoGroup = videoGroup;
        this.contentLayout = contentLayout;
        this.scrollView = scrollView;
        this.audioTracksText = audioTracksText;
        this.loadingText = loadingText;
        this.messageText = messageText;
        this.titleText = titleText;
        this.videoTracksText = videoTracksText;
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
    public static BottomsheetOptionSelectorBinding inflate(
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
    public static BottomsheetOptionSelectorBinding bind(@NonNull View rootView) {
        int id;

        // Lookups run in a fixed order, so when several views are missing the exception names only
        // the first one in this sequence.
        missingId: {
            // Bind all views with corresponding IDs, breaking if any are missing
            id = R.id.btn_close;
            // findChildViewById returns a generic type, so a view of a different class under this
            // id throws ClassCastException at the assignment, not the missing-view error.
            AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) break missingId;

            id = R.id.btn_download;
            AppCompatButton downloadButton = ViewBindings.findChildViewById(rootView, id);
            if (downloadButton == null) break missingId;

            id = R.id.llProgress;
            LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) break missingId;

            id = R.id.rg_audio;
            RadioGroup audioGroup = ViewBindings.findChildViewById(rootView, id);
            if (audioGroup == null) break missingId;

            id = R.id.rg_video;
            RadioGroup videoGroup = ViewBindings.findChildViewById(rootView, id);
            if (videoGroup == null) break missingId;

            // This id belongs to a child LinearLayout, so contentLayout is a separate view from
            // rootView; findChildViewById searches children, not the root.
            id = R.id.root;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) break missingId;

            id = R.id.scroll_view;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) break missingId;

            id = R.id.tv_audio_tracks;
            AppCompatTextView audioTracksText = ViewBindings.findChildViewById(rootView, id);
            if (audioTracksText == null) break missingId;

            id = R.id.tvLoading;
            // Declared as a plain TextView, so the layout may use any TextView subclass here,
            // unlike the AppCompatTextView fields around it.
            TextView loadingText = ViewBindings.findChildViewById(rootView, id);
            if (loadingText == null) break missingId;

            id = R.id.tv_msg;
            AppCompatTextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) break missingId;

            id = R.id.tv_title;
            AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) break missingId;

            id = R.id.tv_video_tracks;
            AppCompatTextView videoTracksText = ViewBindings.findChildViewById(rootView, id);
            if (videoTracksText == null) break missingId;

            // If all views are found, return a new instance of the binding class
            return new BottomsheetOptionSelectorBinding(
                    (LinearLayout) rootView,
                    closeButton,
                    downloadButton,
                    progressLayout,
                    audioGroup,
                    videoGroup,
                    contentLayout,
                    scrollView,
                    audioTracksText,
                    loadingText,
                    messageText,
                    titleText,
                    videoTracksText
            );
        }
        // Throw a NullPointerException if any required view is missing
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id))
        );
    }
}
