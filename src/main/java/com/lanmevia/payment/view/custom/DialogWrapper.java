/*
 * Dialog tied to an Activity, with content stretched to screen width by setDialogView, which
 * should run before show. With a root view, show blocks cancelling by back press or outside touch,
 * and dismiss closes the dialog on the UI thread after a 200 ms wait on a background thread. With
 * a null root view, dismiss does nothing.
 */
package com.lanmevia.payment.view.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.lanmevia.payment.R;

public class DialogWrapper extends Dialog {
    private ViewGroup rootView;
    private DisplayMetrics displayMetrics;
    private View dialogView;
    private Activity activity;

    public DialogWrapper(@NonNull Activity context, ViewGroup rootView) {
        super(context);
        this.activity = context;
        this.rootView = rootView;
    }

    private void doConfig(){}

    private void dismissDialog(){
        super.dismiss();
    }

    /**
     * Runs on the thread started by dismiss, so the sleep blocks only that thread; the close is
     * then posted to the UI thread because dialog windows must be changed there.
     */
    private void waitThenDismissOnUiThread(){
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(this::dismissDialog);
    }

    // Dismisses after a short delay, off the UI thread, and only when a root view was given
    @Override
    public void dismiss() {
        if(rootView != null) new Thread(this::waitThenDismissOnUiThread).start();
    }

    /**
     * The view must contain a dialogCardView child, which gets a minimum width equal to the
     * display width in pixels; the transparent window background lets only that card show.
     */
    public void setDialogView(View dialogView){
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        displayMetrics =  new  DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay ().getMetrics(displayMetrics);
        this.dialogView = dialogView;
        this.dialogView.findViewById(R.id.dialogCardView).setMinimumWidth(displayMetrics.widthPixels);
        setContentView(dialogView);
    }

    @Override
    public void show() {
        if(rootView != null){
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        super.show();
    }
}
