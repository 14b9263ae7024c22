package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.manifest.Logger;

/**
 * A {@link FrameLayout} that resizes itself to match a specified aspect ratio.
 */
public abstract class AutoSizeFrameLayout extends FrameLayout {

    /**
     * A value of 0 or less means unset, and the frame then keeps its normal measurement.
     */
    public float aspectRatio;

    public AutoSizeFrameLayout(Context context) {
        this(context, null);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the aspect ratio that this {@link AutoSizeFrameLayout} should satisfy.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        // Exact float comparison, so only a changed ratio triggers a new layout.
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String s1 = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "");
        String s2 = View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        Logger.logDebug("AutoSFL", "provided: " + (s1 + " x " + s2));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Do nothing if the aspect ratio has not been set.
        if (aspectRatio <= 0) {
            return;
        }

        // Compute the size of the frame.
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int finalSpecWidth = getMeasuredWidth();
        int finalSpecHeight = getMeasuredHeight();

        Logger.logDebug("AutoSFL", "measured: " + finalSpecWidth + " x " + finalSpecHeight);
        float measuredWidth = finalSpecWidth;
        float measuredHeight = finalSpecHeight;
        float viewAspectRatio = measuredWidth / measuredHeight;
        // skip measuring if target aspect ratio is approx the same (1% tolerance)
        if (Math.abs((aspectRatio / viewAspectRatio) - 1) <= 0.01f) {
            Logger.logDebug("AutoSFL", "skip measure");
            return;
        }

        // modify the final spec values iff both w and h mode are not equal to exact
        if (!(specWidthMode == MeasureSpec.EXACTLY && specHeightMode == MeasureSpec.EXACTLY)) {
            if (specHeightMode == MeasureSpec.EXACTLY) {
                // exact height and non exact width:
                // set width as per aspect ratio and height
                float width = measuredHeight * aspectRatio;
                finalSpecWidth = (int)width;
            }
            else if (specWidthMode == MeasureSpec.EXACTLY) {
                // non exact height and exact width
                float height = measuredWidth / aspectRatio;
                finalSpecHeight = (int)height;
            }
            else {
                // neither exact height or width
                float viewWidth = aspectRatio * measuredHeight;
                if (measuredWidth > viewWidth) {
                    // use measured height and calculated viewWidth
                    finalSpecWidth = (int) viewWidth;
                } else {
                    // use calculated viewHeight and measured width
                    float viewHeight = measuredWidth / aspectRatio;
                    finalSpecHeight = (int) viewHeight;
                }
            }
        }

        Logger.logDebug("AutoSFL", "final " + finalSpecWidth + " x " + finalSpecHeight);
        // Measure the content.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalSpecWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalSpecHeight, MeasureSpec.EXACTLY));
    }
}
