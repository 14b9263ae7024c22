/*
 * A seek bar that draws chapter dots and clip-range arrows over its track, and passes its own seek
 * events on to a single SeekbarListener. setChapters stores the chapter list, loads both drawables
 * and asks for a redraw. setClipRange stores a clip range in milliseconds and whether to show it.
 * onDraw places each marker by scaling its time by the available track width over the stored
 * duration. Each constructor registers the view as its own framework listener, so progress, touch,
 * key and focus events reach the listener set through setSeekBarChangeListener. A progress change
 * outside the clip range hides the arrows again.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Chapter;

import java.util.ArrayList;
import java.util.List;

public class CustomAppCompatSeekbar extends AppCompatSeekBar
        implements SeekBar.OnSeekBarChangeListener {
    public List<? extends Chapter> chapters;
    /**
     * Media length divided by 1000, written by both setChapters and setClipRange; every marker
     * position is a time in the same unit divided by this value.
     */
    public long duration;
    public Drawable chapterMarker;
    /**
     * Loaded only in setChapters, so setChapters must have run before clippingUiDisabled becomes
     * false, or onDraw dereferences a null arrowMarker.
     */
    public Drawable arrowMarker;
    /**
     * Clip bounds in milliseconds; a start of -1 means no range, and onDraw then skips the arrows.
     */
    public long rangeStart = -1;
    public long rangeEnd = -1;
    /**
     * Starts true, so arrows appear only after setClipRange or setClippingUiDisabled turns it off.
     */
    public boolean clippingUiDisabled = true;
    public int arrowColor = Color.WHITE;
    public Paint paint;

    public CustomAppCompatSeekbar(@NonNull Context context) {
        super(context);
        // The framework keeps one change listener, so registering this view routes its callbacks
        // into the forwarding methods below; a later setOnSeekBarChangeListener call would replace
        // it.
        super.setOnSeekBarChangeListener(this);
    }

    public void setClippingUiDisabled(boolean clippingUiDisabled) {
        this.clippingUiDisabled = clippingUiDisabled;
    }

    public void setSeekBarChangeListener(
            SeekbarListener seekbarListener) {
        this.listener = seekbarListener;
    }

    public void setClipRange(long duration, long clipRangeStart, long clipRangeEnd, boolean clippingUiDisabled, int arrowColor) {
        // Only the duration is scaled here; the range bounds stay in milliseconds and are divided
        // in onDraw.
        this.duration = duration / 1000;
        this.rangeStart = clipRangeStart;
        this.rangeEnd = clipRangeEnd;
        this.clippingUiDisabled = clippingUiDisabled;
        this.arrowColor = arrowColor;
    }

    /**
     * set chapters to be drawn as markers at respective points on the seekbar
     */
    public void setChapters(List<? extends Chapter> chapters, long duration) {
        this.chapters = chapters;
        this.duration = duration / 1000;
        this.chapterMarker = ResourcesCompat.getDrawable(this.getResources(), R.drawable.vdo_ic_chapter_marker, getContext().getTheme());
        this.arrowMarker = ResourcesCompat.getDrawable(this.getResources(), R.drawable.vdo_arrow_up, getContext().getTheme());
        paint = new Paint();
        paint.setColor(Color.parseColor("#cc000000"));
        paint.setStrokeWidth(10f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.invalidate();
    }


    public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(this);
    }

    public boolean getClippingUiDisabled() {
        return clippingUiDisabled;
    }

    /**
     * draw chapter markers and clip range arrows on seekbar
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Chapter dots are painted before super.onDraw so the track and thumb cover them, while
        // the arrows are painted afterwards so they sit on top.
        if (chapters != null && !chapters.isEmpty()) {
            drawChapters(canvas);
        }
        super.onDraw(canvas);
        if (!clippingUiDisabled) {
            arrowMarker.setColorFilter(arrowColor, PorterDuff.Mode.SRC_IN);
            long newRangeStart = rangeStart / 1000;
            long newRangeEnd = rangeEnd / 1000;
            if (newRangeStart <= duration && rangeStart != -1) {
                // Clamps an end past the media, e.g. duration 600 and rangeEnd 900000 give 900,
                // drawn at 600; this happens only when the start lies strictly before the end of
                // the media.
                if (newRangeStart < duration && newRangeEnd > duration) {
                    newRangeEnd = (int) duration;
                }
                List<Long> points = new ArrayList<>();
                points.add(newRangeStart);
                points.add(newRangeEnd);
                int w = arrowMarker.getIntrinsicWidth();
                int h = arrowMarker.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1; using 1 keeps the bounds
                // non-empty.
                if (w < 0) w = 1;
                if (h < 0) h = 1;

                // Unlike chapter dots the size is not halved, so a 24-pixel arrow gets bounds
                // -24..24, 48 pixels across, centred on the origin; centerX and centerY below are
                // therefore 0.
                arrowMarker.setBounds(-w, -h, w, h);

                float availableWidth = getWidth() - getPaddingStart() - getPaddingEnd();

                // Width 1000 with padding 20 on each side leaves 960; rangeStart 150000 over
                // duration 600 gives 150 * 960 / 600 = 240, plus 20 = 260 pixels.
                float offsetX = points.get(0) * availableWidth / duration + getPaddingStart();
                int saveCount = canvas.save();
                canvas.translate(offsetX, 0);
                // Moves down to the bottom edge, so the first arrow is centred on the view's lower
                // border.
                canvas.translate(arrowMarker.getBounds().centerX(), getHeight());
                arrowMarker.draw(canvas);
                // The second arrow is positioned relative to the first, e.g. an end of 300 adds
                // (300 - 150) * 960 / 600 = 240 pixels.
                canvas.translate((points.get(1) - points.get(0)) * availableWidth / duration, arrowMarker.getBounds().centerY());
                arrowMarker.draw(canvas);
                canvas.save();
                canvas.restoreToCount(saveCount);
            }
        }
    }

    private void drawChapters(Canvas canvas) {
        if (chapters == null) return;
        int size = chapters.size();
        // A list with one chapter draws no dots.
        if (size > 1) {
            int w = chapterMarker.getIntrinsicWidth();
            int h = chapterMarker.getIntrinsicHeight();

            // half size, or 1 when the drawable has no intrinsic size
            w = w < 0 ? 1 : w >> 1;
            h = h < 0 ? 1 : h >> 1;

            // An intrinsic width of 24 becomes 12, so the dot spans -12..12 and keeps its natural
            // size centred on each point.
            chapterMarker.setBounds(-w, -h, w, h);

            float availableWidth = getWidth() - getPaddingStart() - getPaddingEnd();

            // Chapter start times are decimal strings; one that is not a valid long throws
            // NumberFormatException out of onDraw.
            float offsetX = Long.parseLong(chapters.get(0).getStartTime()) * availableWidth / duration + getPaddingStart();
            int saveCount = canvas.save();
            // Later translations add up from here, at the track's vertical middle.
            canvas.translate(offsetX, getHeight() / 2f);
            for (int i = 1; i < size; ++i) {
                chapterMarker.draw(canvas);
                // Each step is the gap to the previous chapter, e.g. starts 0, 30 and 90 with 960
                // pixels and duration 600 move 48 and then 96 pixels.
                offsetX = ((Long.parseLong(chapters.get(i).getStartTime()) - Long.parseLong(chapters.get(i - 1).getStartTime())) * availableWidth / duration);
                canvas.translate(offsetX, 0);
            }
            chapterMarker.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only a loss of focus is reported; gaining focus calls no listener.
        if (!gainFocus && listener != null) {
            listener.onFocusLost();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // confirm keys end a seek, any other key starts one
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                onStopTrackingTouch(this);
                break;
            default:
                onStartTrackingTouch(this);
        }
        // The superclass result is still returned, so D-pad keys keep moving the progress.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onSeekProgress(this, progress, fromUser);
        }
        // With the default range of -1 to -1, any progress above 0 exceeds rangeEnd and hides the
        // arrows; they stay hidden until setClipRange or setClippingUiDisabled turns them back on.
        if (progress > 0 && (progress < rangeStart || progress > rangeEnd)) {
            clippingUiDisabled = true;
            invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStart(this, getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStop(this, getProgress());
        }
    }

    /**
     * Null until setSeekBarChangeListener is called; every forwarding method checks it first.
     */
    public SeekbarListener listener;

    /**
     * Receives seek start, progress and stop with the current progress, plus focus loss, all
     * relayed from this view's own callbacks.
     */
    public interface SeekbarListener {
        void onSeekStart(CustomAppCompatSeekbar seekBar, int progress);

        void onSeekProgress(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);

        void onSeekStop(CustomAppCompatSeekbar seekBar, int progress);

        void onFocusLost();
    }
}
