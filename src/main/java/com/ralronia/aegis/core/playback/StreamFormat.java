/*
 * Lists the supported stream formats, each paired with its string value.
 */
package com.ralronia.aegis.core.playback;

public enum StreamFormat {
    DASH("dash"), HLSE("hlse"), H6("h6"), LIVE01("live-01"), OPEN_URL("url");

    public final String value;

    StreamFormat(String value) {

        this.value = value;
    }
}
