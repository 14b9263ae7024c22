// Stand-in for Google Pay's PayButton (a billing service's library, not served here): a plain
// button with a word on it, the word of its type (1 buy ... 8 plain) in the colours of its theme
// (1 dark, 2 light). It starts no payment.
package com.google.android.gms.wallet.button;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

public class PayButton extends Button {
    private static final String[] WORDS = {"Buy", "Book", "Checkout", "Donate", "Order", "Pay", "Subscribe", ""};

    public PayButton(Context context) {
        super(context);
    }

    public void initialize(ButtonOptions options) {
        String word = WORDS[options.buttonType - 1];
        setText(word.isEmpty() ? "Google Pay" : word + " with Google Pay");
        boolean dark = options.buttonTheme == 1;
        setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        setTextColor(dark ? Color.WHITE : Color.BLACK);
    }
}
