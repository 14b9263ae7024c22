/*
 * Wraps one string value, which may be null, and returns it unchanged.
 */
package com.ralronia.aegis.core.config;

import androidx.annotation.Nullable;

public class Payload {
    public final String value;

    public Payload(@Nullable String value) { this.value = value; }

    public @Nullable String getValue() {
        return value;
    }
}
