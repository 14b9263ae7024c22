package com.ralronia.aegis.cast;

/**
 * Told by CastVdoPlayer when a Cast session's media client is attached or goes away.
 */
public interface CastSessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
