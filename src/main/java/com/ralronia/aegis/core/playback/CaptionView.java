package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

/**
 * Shows the player's captions through a media3 SubtitleView (a final class, so it is held as the
 * only child). It starts with the user's caption settings; a style from the meta replaces them
 * until resetStyle.
 */
public class CaptionView extends FrameLayout implements TextOutput {
    public final SubtitleView subtitleView;
    public boolean customStyle;

    public CaptionView(Context context) {
        super(context);
        this.subtitleView = new SubtitleView(context);
        this.subtitleView.setUserDefaultStyle();
        this.subtitleView.setUserDefaultTextSize();
        addView(this.subtitleView, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        this.subtitleView.setCues(cueGroup.cues);
    }

    public boolean hasCustomStyle() {
        return this.customStyle;
    }

    /** Back to the user's caption settings. */
    public void resetStyle() {
        this.customStyle = false;
        this.subtitleView.setUserDefaultStyle();
        this.subtitleView.setUserDefaultTextSize();
    }

    public void setStyle(CaptionStyleCompat style) {
        this.customStyle = true;
        this.subtitleView.setStyle(style);
    }

    /**
     * The meta gives the size as captionMaxFont (sp) and a captionScaleFactor, passed here as the
     * spacing; the shown size is the one times the other. A size that is not a number is ignored,
     * and a missing or non-positive factor counts as 1.
     */
    public void setTextSizeAndSpacing(float textSize, Float spacing) {
        if (Float.isNaN(textSize)) {
            return;
        }
        float scale = spacing != null && spacing > 0.0f ? spacing : 1.0f;
        this.customStyle = true;
        this.subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSize * scale);
    }
}
