package com.ralronia.aegis.core.playback;

import com.ralronia.aegis.core.request.AnalyticsSession;

/**
 * Holds the reporter closed once the stored manifests are cleared (DispatchRunnable class 9).
 */
public final class ManifestCleaner {
    public static ManifestCleaner instance;
    public AnalyticsSession reporter;
}
