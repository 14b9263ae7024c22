/*
 * Draws up to four text watermarks over a view, each either hopping to random spots or pinned at a
 * percentage position. setWms builds a WatermarkItem per annotation and posts it. Each item is a
 * Runnable on the view's queue that toggles its visibility, picks a position, invalidates the view
 * and reposts itself after its show or hide delay. onLayout rescales the text to the view width
 * and rebuilds each layout, onDraw paints visible items at their x and y, and clear cancels
 * pending runs and empties the slots.
 */
package com.ralronia.aegis.core.watermark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.manifest.Logger;

import java.util.Locale;

public class WatermarkView extends View {

    /**
     * Owns its paint, wrapped text layout and position, and reschedules itself on the view's
     * queue, alternating between shown and hidden.
     */
    public static final class WatermarkItem implements Runnable {

        public final WatermarkView view;
        public final TextPaint paint;
        public final String text;
        /**
         * Unscaled size in pixels. onLayout always scales from this value, so repeated layouts
         * never shrink the text further.
         */
        public final float textSizePx;
        public float textWidth;
        public float textHeight;
        /**
         * Top-left of the text layout in view pixels, set by run and used by onDraw's translate.
         */
        public int x;
        public int y;
        /**
         * 0 selects random placement; parsePercent also returns 0 for unparsable input.
         */
        public final int xPercent;
        public final int yPercent;
        public final int showDelay;
        public final int hideDelay;
        public boolean visible;
        public StaticLayout layout;

        public WatermarkItem(WatermarkView view, @NonNull WatermarkAnnotation annotation) {
            this.view = view;
            x = y = 0;
            paint = new TextPaint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);
            text = annotation.text;
            int textSizeDp = annotation.size;
            // Converts dp to pixels, for example 14 dp at density 2 gives 28 px.
            textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDp,
                    view.getResources().getDisplayMetrics());
            Logger.debug("VO", textSizeDp + " -> " + textSizePx + " px");
            paint.setTextSize(textSizePx);
            paint.setColor(annotation.color);
            paint.setAlpha(annotation.alpha);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            Logger.debug("VO", String.format(Locale.US, "tadbl [%f, %f, %f, %f, %f]",
                    fontMetrics.top, fontMetrics.ascent, fontMetrics.descent, fontMetrics.bottom, fontMetrics.leading));
            showDelay = annotation.showDuration;
            hideDelay = annotation.hideDuration;
            // The view may still have width 0 here; onLayout rebuilds the layout at the real
            // width.
            updateLayout();
            xPercent = parsePercent(annotation.xPosition);
            yPercent = parsePercent(annotation.yPosition);
        }

        public final void updateLayout() {
            // Wraps the text at the view's full width. textWidth measures the first line only,
            // while textHeight covers every line.
            layout = new StaticLayout(text, paint, view.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            textWidth = layout.getLineWidth(0);
            textHeight = layout.getHeight();
        }

        @Override
        public final void run() {
            // Alternates on each run: hidden becomes shown, and shown becomes hidden only when
            // hideDelay is positive. With hideDelay 0 the item stays shown and just moves every
            // showDelay.
            visible = !visible || hideDelay <= 0;
            int containerWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            int containerHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
            int startX = view.getPaddingLeft();
            int startY = view.getPaddingTop();
            // The free area keeps the whole text inside the padding: x runs from startX to maxX,
            // and y from one text size below the top down to maxY.
            int maxX = (int) (startX + containerWidth - textWidth);
            int minY = (int) (startY + textSizePx);
            int maxY = (int) (startY + containerHeight - textHeight);
            if (xPercent == 0 || yPercent == 0) {
                if (visible) {
                    int deltaX = maxX - startX;
                    // Picks a random spot strictly inside the range, for example startX 0 and maxX
                    // 100 give x from 1 to 99. A gap under 2 pins x at startX + 1. Positions
                    // change only when the item turns visible.
                    x = deltaX < 2 ? startX + 1 : (startX + 1 + (int) (Math.random() * (deltaX - 1)));
                    int deltaY = maxY - minY;
                    y = deltaY < 2 ? minY + 1 : (minY + 1 + (int) (Math.random() * (deltaY - 1)));
                }
            } else {
                // fixed position as a percentage of the free space
                x = (maxX - startX) * xPercent / 100 + startX;
                // Same rule as x: a free height of 400 px at 25% puts y at minY + 100. Pinned
                // items still blink on and off.
                y = (maxY - minY) * yPercent / 100 + minY;
            }
            view.invalidate();
            // Shown for showDelay ms and hidden for hideDelay ms; removeCallbacks in clear or
            // setWms ends the cycle.
            view.postDelayed(this, visible ? showDelay : hideDelay);
        }
    }

    // set of watermarks to draw
    public WatermarkItem[] items;
    /**
     * Smaller side of the whole screen in pixels, used by onLayout as the reference width for
     * scaling text.
     */
    public final float screenMin;
    /**
     * Set only through setWmDimensionDp and read back by getWmDimensionDp.
     */
    public float dimensionPx;

    public WatermarkView(Context context) {
        super(context);
        dimensionPx = 0;
        // Four fixed slots; setWms drops annotations past the fourth.
        items = new WatermarkItem[4];
        screenMin = Math.min(getScreenWidth(), getScreenHeight());
    }

    public static int parsePercent(@NonNull String percentStr) {
        try {
            int percent = Integer.parseInt(percentStr.replace("%", ""));
            // Negative values count from the far side: "-10%" gives 90 and "25%" gives 25. Any
            // text that fails to parse gives 0, which selects random placement.
            return percent < 0 ? (100 + percent) : percent;
        } catch (Exception e) {
            return 0;
        }
    }

    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public int getWmDimensionDp() {
        // Rounds to the nearest dp, for example 42 px at density 2.625 gives 16.
        return (int) (dimensionPx/getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setWmDimensionDp(final int wmDimensionDp) {
        dimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wmDimensionDp,
                getResources().getDisplayMetrics());
        Logger.debug("VO", "dim px = " + dimensionPx);
        invalidate();
    }

    /** clear watermarks from the view */
    public void clear() {
        Logger.debug("VO", "cleanUp");
        for (WatermarkItem item: items) {
            if (item != null) {
                /* view.removeCallbacks will prevent from reruns even hideDelay handler. */
                item.view.removeCallbacks(item);
            }
        }
        // Fresh empty slots, so a later setWms keeps no earlier item.
        items = new WatermarkItem[4];
        invalidate();
    }

    public void setWms(@NonNull WatermarkAnnotation[] annotations) {
        Logger.debug("VO", "setting wms");
        // Slots past annotations.length keep any earlier item, and every non-null slot is
        // posted below. A replaced item's runs stop, and a kept one runs once more from here.
        for (int i = 0; i < items.length && i < annotations.length; i++) {
            removeCallbacks(items[i]);
            // A new item uses the unscaled text size until the next onLayout rescales it.
            items[i] = new WatermarkItem(this, annotations[i]);
        }
        for (WatermarkItem item: items) {
            if (item != null) {
                // Removing before posting keeps a kept item from running in two parallel cycles.
                item.view.removeCallbacks(item);
                item.view.post(item);
            }
        }
    }

    @SuppressWarnings({"StatementWithEmptyBody", "unused"})
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // adjust text size for layout width
        int wmWidth = getWidth();
        // The scale is view width over screenMin, held between 0.6 and 1. For example, 540 px
        // against 1080 gives 0.5, raised to 0.6, so 28 px text becomes 17 px.
        float resizeFactor = Math.min(Math.max(wmWidth/ screenMin, 0.6f), 1f);
        for (WatermarkItem item: items) {
            if (item != null) {
                float newSize = Math.round(item.textSizePx * resizeFactor);
                item.paint.setTextSize(newSize);
                item.updateLayout();
            }
        }
        // nothing else to layout
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        for (WatermarkItem item: items) {
            // Empty slots and hidden items are skipped, and each layout is drawn with its top-left
            // at the item's x and y.
            if (item != null && item.visible) {
                canvas.save();
                canvas.translate(item.x, item.y);
                item.layout.draw(canvas);
                canvas.restore();
            }
        }
    }

}
