/*
 * Paints a solid black rectangle over the whole view while the visible flag is set. show and hide
 * toggle that flag, and setVisibility keeps it in step with the standard View visibility. Every
 * change calls invalidate so that onDraw repaints with the new state.
 */
package com.ralronia.aegis.core.albumart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class BlackoutView extends View {

    @SuppressWarnings("FieldCanBeLocal")
    public final Paint paint;
    public boolean visible = false;

    public BlackoutView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    public void show() {
        visible = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // GONE and INVISIBLE both clear the flag, so a later VISIBLE call paints black again
        // without a separate show call.
        visible = (visibility == View.VISIBLE);
        invalidate();
    }
}
