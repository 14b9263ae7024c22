package com.ralronia.aegis.core.download;

/**
 * Marker interface with no methods; instances are handed to OfflineLicenseHelper2.
 */
public interface LicenseCallback {}
