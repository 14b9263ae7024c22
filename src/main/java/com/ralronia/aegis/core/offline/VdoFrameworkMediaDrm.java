package com.ralronia.aegis.core.offline;

import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.UUID;

/**
 * Opens the platform media DRM for a scheme with its security level forced to L3.
 */
public final class VdoFrameworkMediaDrm {

    /**
     * The security level is set right after creation, before any session opens.
     */
    public ExoMediaDrm createMediaDrm(UUID uuid) throws UnsupportedDrmException {
        ExoMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        mediaDrm.setPropertyString("securityLevel", "L3");
        return mediaDrm;
    }
}
