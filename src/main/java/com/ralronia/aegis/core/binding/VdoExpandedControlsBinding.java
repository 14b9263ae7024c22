/*
 * Gives typed access to the fifteen child views of the expanded cast controls layout. inflate
 * creates the layout with no parent and hands it to bind. bind looks up each view by id in a fixed
 * order, stops at the first one not found and throws naming it, and otherwise builds an instance
 * from the root cast to FrameLayout. The fields are final and set once, in the constructor, from
 * bind's lookups.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * ViewBinding class for the `vdo_expanded_controls` layout of the expanded cast controls.
 */
public final class VdoExpandedControlsBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final FrameLayout rootView;

    /** Title of the current item. */
    @NonNull
    public final AppCompatTextView tvTitle;

    /** Subtitle of the current item. */
    @NonNull
    public final AppCompatTextView tvSubtitle;

    /** Background image of the current item. */
    @NonNull
    public final AppCompatImageView ivBackground;

    /** Opens the volume dialog. */
    @NonNull
    public final AppCompatImageButton btnVolume;

    /** Seek bar bound to the remote stream position. */
    @NonNull
    public final SeekBar seekBar;

    /** Stream duration. */
    @NonNull
    public final AppCompatTextView tvDuration;

    /** Stream position. */
    @NonNull
    public final AppCompatTextView tvPosition;

    /** Skips forward. */
    @NonNull
    public final AppCompatImageButton btnForward;

    /** Skips back. */
    @NonNull
    public final AppCompatImageButton btnRewind;

    /** Play/pause toggle. */
    @NonNull
    public final AppCompatImageButton btnPlayPause;

    /** Opens the chapter list. */
    @NonNull
    public final AppCompatImageButton btnChapters;

    /** Opens the caption search dialog. */
    @NonNull
    public final AppCompatImageButton btnSearch;

    /** Closed caption toggle. */
    @NonNull
    public final AppCompatImageButton btnCaption;

    /** Playback speed label; opens the speed list. */
    @NonNull
    public final AppCompatTextView tvSpeed;

    /** Name of the connected cast device. */
    @NonNull
    public final AppCompatTextView tvCastDevice;

    /**
     * Constructor to initialize the binding class.
     */
    public VdoExpandedControlsBinding(
            @NonNull FrameLayout rootView,
            @NonNull AppCompatTextView tvTitle,
            @NonNull AppCompatTextView tvSubtitle,
            @NonNull AppCompatImageView ivBackground,
            @NonNull AppCompatImageButton btnVolume,
            @NonNull SeekBar seekBar,
            @NonNull AppCompatTextView tvDuration,
            @NonNull AppCompatTextView tvPosition,
            @NonNull AppCompatImageButton btnForward,
            @NonNull AppCompatImageButton btnRewind,
            @NonNull AppCompatImageButton btnPlayPause,
            @NonNull AppCompatImageButton btnChapters,
            @NonNull AppCompatImageButton btnSearch,
            @NonNull AppCompatImageButton btnCaption,
            @NonNull AppCompatTextView tvSpeed,
            @NonNull AppCompatTextView tvCastDevice
    ) {
        // Argument order must match the constructor call at the end of bind.
        this.rootView = rootView;
        // Of the sixteen parameters, six are AppCompatTextView and seven AppCompatImageButton, so
        // swapping two same-typed arguments in bind still compiles and would wire each field to
        // the other's view.
        this.tvTitle = tvTitle;
        this.tvSubtitle = tvSubtitle;
        this.ivBackground = ivBackground;
        this.btnVolume = btnVolume;
        this.seekBar = seekBar;
        this.tvDuration = tvDuration;
        this.tvPosition = tvPosition;
        this.btnForward = btnForward;
        this.btnRewind = btnRewind;
        this.btnPlayPause = btnPlayPause;
        this.btnChapters = btnChapters;
        this.btnSearch = btnSearch;
        this.btnCaption = btnCaption;
        this.tvSpeed = tvSpeed;
        this.tvCastDevice = tvCastDevice;
    }

    /**
     * Returns the root view of the layout.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        // The return type is FrameLayout rather than View, which holds only because bind casts the
        // root before constructing.
        return rootView;
    }

    /**
     * Inflates the layout without a parent and binds the views.
     */
    @NonNull
    public static VdoExpandedControlsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes are not turned into layout params, and
        // nothing is attached, so the caller must add the returned root itself; unlike the sheet
        // bindings there is no parent or attach overload.
        View view = inflater.inflate(R.layout.vdo_expanded_controls, null, false);
        // The lookups throw here, so a layout edit that drops or renames any of the fifteen ids
        // surfaces at inflation time rather than on first use.
        return bind(view);
    }

    /**
     * Binds the views to a root view.
     */
    @NonNull
    public static VdoExpandedControlsBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so it is still in scope at the throw, holding the id
        // of the last lookup tried.
        int id;

        // The first missing view in this order is the one named in the exception.
        missingId: {
            // Example: if tv_title and tv_subtitle are found but btn_volume and seek_bar are both
            // missing, the break after the btn_volume lookup leaves id at R.id.btn_volume, and
            // seek_bar is never searched.
            id = R.id.tv_title;
            // findChildViewById searches only descendants of rootView, and its generic result is
            // cast to the assigned type, so a view of another class under this id throws
            // ClassCastException rather than the missing-view error.
            AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) break missingId;

            id = R.id.tv_subtitle;
            AppCompatTextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) break missingId;

            id = R.id.iv_background;
            AppCompatImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
            if (ivBackground == null) break missingId;

            id = R.id.btn_volume;
            AppCompatImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
            if (btnVolume == null) break missingId;

            id = R.id.seek_bar;
            // Typed as the framework SeekBar, so any SeekBar subclass in the layout, such as
            // AppCompatSeekBar, binds here.
            SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) break missingId;

            id = R.id.tv_duration;
            AppCompatTextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) break missingId;

            id = R.id.tv_position;
            AppCompatTextView tvPosition = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition == null) break missingId;

            id = R.id.btn_forward;
            AppCompatImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
            if (btnForward == null) break missingId;

            id = R.id.btn_rewind;
            AppCompatImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
            if (btnRewind == null) break missingId;

            id = R.id.btn_play_pause;
            AppCompatImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayPause == null) break missingId;

            id = R.id.btn_chapters;
            AppCompatImageButton btnChapters = ViewBindings.findChildViewById(rootView, id);
            if (btnChapters == null) break missingId;

            id = R.id.btn_search;
            AppCompatImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) break missingId;

            id = R.id.btn_caption;
            AppCompatImageButton btnCaption = ViewBindings.findChildViewById(rootView, id);
            if (btnCaption == null) break missingId;

            id = R.id.tv_speed;
            AppCompatTextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeed == null) break missingId;

            id = R.id.tv_cast_device;
            AppCompatTextView tvCastDevice = ViewBindings.findChildViewById(rootView, id);
            if (tvCastDevice == null) break missingId;

            // Reached only when all fifteen lookups returned a view; the FrameLayout cast comes
            // last, so a root of another type throws ClassCastException only after every child was
            // found.
            return new VdoExpandedControlsBinding(
                    (FrameLayout) rootView,
                    tvTitle,
                    tvSubtitle,
                    ivBackground,
                    btnVolume,
                    seekBar,
                    tvDuration,
                    tvPosition,
                    btnForward,
                    btnRewind,
                    btnPlayPause,
                    btnChapters,
                    btnSearch,
                    btnCaption,
                    tvSpeed,
                    tvCastDevice
            );
        }
        // Reached only through a break, so id is one of this layout's ids; getResourceName gives
        // its package:type/entry form, so a missing speed label yields a message ending in
        // id/tv_speed.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id))
        );
    }
}
