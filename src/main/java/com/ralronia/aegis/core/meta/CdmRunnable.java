/*
 * Opens a Widevine MediaDrm, reads its vendor, version and security level into a JSON object, and
 * hands that object to the preparer's analytics session if one is set. Any failure, including a
 * device with no Widevine support, is only logged, and the session then gets no CDM info.
 */
package com.ralronia.aegis.core.meta;

import android.media.MediaDrm;
import android.os.Build;
import android.util.Log;

import androidx.media3.common.C;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.playback.LoadSpecPreparer;

import org.json.JSONObject;

/**
 * Probes the Widevine CDM of the device and puts what it reports into the preparer's analytics
 * session. A device without Widevine is only logged.
 */
public final class CdmRunnable implements Runnable {
    public final LoadSpecPreparer preparer;
    public final int classId;

    public CdmRunnable(LoadSpecPreparer preparer, int classId) {
        this.preparer = preparer;
        this.classId = classId;
    }

    @Override
    public void run() {
        MediaDrm mediaDrm = null;
        try {
            // On a device without Widevine this constructor throws, and the exception is caught
            // below.
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            JSONObject cdmInfo = new JSONObject();
            cdmInfo.put("vendor", mediaDrm.getPropertyString(MediaDrm.PROPERTY_VENDOR));
            cdmInfo.put("version", mediaDrm.getPropertyString(MediaDrm.PROPERTY_VERSION));
            cdmInfo.put("securityLevel", mediaDrm.getPropertyString("securityLevel"));
            // Analytics may be absent; then the probed values are discarded.
            if (preparer.analytics != null) {
                preparer.analytics.setCdmInfo(cdmInfo);
            }
        } catch (Exception e) {
            Logger.logError("CdmRunnable", Log.getStackTraceString(e));
        } finally {
            // The MediaDrm is freed whether or not the probe succeeded. It stays null only when
            // opening failed.
            if (mediaDrm != null) {
                // close exists from API 28 (P); older releases only offer release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
    }
}
