/*
 * Holds one list of eight integer error codes in the order given, shared through the static field
 * and the singleton's getCodes.
 */
package com.ralronia.aegis.core.report;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class RetryableErrorCodes {

    public static final RetryableErrorCodes instance = new RetryableErrorCodes();

    public static final List codes = CollectionsKt.listOf(new Integer[]{1304, 1318, 5120, 5114, 6120, 5124, 5130, 5110});

    public final List getCodes() {
        return codes;
    }

}
