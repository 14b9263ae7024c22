// Stand-in for Google Pay's ButtonOptions (a billing service's library, not served here): the
// type and theme a PayButton is drawn with.
package com.google.android.gms.wallet.button;

public class ButtonOptions {
    int buttonType;
    int buttonTheme;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ButtonOptions options = new ButtonOptions();

        public Builder setButtonType(int buttonType) {
            options.buttonType = buttonType;
            return this;
        }

        public Builder setButtonTheme(int buttonTheme) {
            options.buttonTheme = buttonTheme;
            return this;
        }

        public ButtonOptions build() {
            return options;
        }
    }
}
