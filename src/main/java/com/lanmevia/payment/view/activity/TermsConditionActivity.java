/*
 * Builds its whole screen in code from one image button showing the platform close icon, hands its
 * clicks to a ClickActionListener made with this activity and 2, and offers a static onCloseClick
 * that finishes the given activity.
 */
package com.lanmevia.payment.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ralronia.aegis.core.messages.ClickActionListener;

/**
 * The app's terms and conditions page; its close button (ClickActionListener kind 2) closes it.
 */
public class TermsConditionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new ClickActionListener(this, 2));
        setContentView(close);
    }

    public static void onCloseClick(TermsConditionActivity activity, View view) {
        activity.finish();
    }
}
