/*
 * Frame layout that adjusts its measured size to a requested width-to-height ratio, chosen by one
 * of five resize modes. The setters update aspectRatio or resizeMode and request a new layout only
 * when the value changes. onMeasure first measures with the parent's specs, then works out a
 * corrected width or height from the ratio, and measures again with exact specs.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.manifest.Logger;

public final class AspectRatioFrameLayout extends FrameLayout {
  /**
   * Any value other than the five constants below is measured like FIT, through the switch's
   * default branch.
   */
  public int resizeMode = RESIZE_MODE_FIT;
  /**
   * Zero or negative leaves the parent's measurement untouched; the field starts at 0, so nothing
   * is adjusted until a ratio is set.
   */
  public float aspectRatio;

  public AspectRatioFrameLayout(Context context) {
    this(context, null);
  }

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getResizeMode() {
    return resizeMode;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    String provided = (
        View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
            + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", ""));
    Logger.log("ARFL", "provided: " + provided);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (resizeMode == RESIZE_MODE_FILL || aspectRatio <= 0f) {
      return;
    }
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // Relative gap between the wanted ratio and the current one: with ratio 16/9 and a 1080 x 1080
    // first pass, 1.778 / 1.0 - 1 = 0.778, which is positive when the content is wider than the
    // view. A zero height makes width / height infinite, and the difference becomes -1.
    float difference = aspectRatio / ((float) width / height) - 1.0f;
    // Within 1 percent the first pass is kept, which avoids a second measure for differences at
    // the level of rounding.
    if (Math.abs(difference) <= .01f) {
      Logger.log("ARFL", "skip measure");
      return;
    }
    switch (resizeMode) {
      case RESIZE_MODE_FIXED_WIDTH:
        height = (int) (width / aspectRatio);
        break;
      case RESIZE_MODE_FIXED_HEIGHT:
        width = (int) (height * aspectRatio);
        break;
      // FIT shortens the side that is too long: in the 1080 x 1080 case, height becomes (int)
      // (1080 / 1.778) = 607, because the cast truncates 607.5.
      case RESIZE_MODE_FIT:
      default:
        if (difference > 0f) {
          height = (int) (width / aspectRatio);
        } else {
          width = (int) (height * aspectRatio);
        }
        break;
      // ZOOM lengthens the other side instead, so the content covers the view: the same case gives
      // a width of about 1920 while the height stays at 1080.
      case RESIZE_MODE_ZOOM:
        if (difference > 0f) {
          width = (int) (height * aspectRatio);
        } else {
          height = (int) (width / aspectRatio);
        }
        break;
    }
    Logger.log("ARFL", "final " + width + " x " + height);
    // The second measure with EXACTLY specs forces the children to the corrected size and records
    // that size as this view's measured size.
    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
  }

  /**
   * An equal value skips requestLayout, so repeated calls with the same ratio cause no relayout.
   */
  public void setAspectRatio(float aspectRatio) {
    if (this.aspectRatio != aspectRatio) {
      this.aspectRatio = aspectRatio;
      requestLayout();
    }
  }

  public void setResizeMode(int resizeMode) {
    if (this.resizeMode != resizeMode) {
      this.resizeMode = resizeMode;
      requestLayout();
    }
  }

  /**
   * Values stored in resizeMode and matched by onMeasure's switch.
   */
  public static final int RESIZE_MODE_FIT = 0;
  public static final int RESIZE_MODE_FIXED_WIDTH = 1;
  public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
  public static final int RESIZE_MODE_FILL = 3;
  public static final int RESIZE_MODE_ZOOM = 4;

}
