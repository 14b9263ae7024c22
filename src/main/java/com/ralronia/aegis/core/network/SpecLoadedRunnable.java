package com.ralronia.aegis.core.network;

import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.playback.LoadRequest;
import com.ralronia.aegis.core.playback.LoadSpecPreparer;
import com.ralronia.aegis.core.playback.StreamFormat;
import com.ralronia.aegis.core.settings.BitrateStore;

/**
 * Builds the {@link LoadRequest.LoadArgs} of a loaded meta on the main thread and hands them to the
 * preparer's listener. Nothing is handed over once the preparer is released.
 */
public final class SpecLoadedRunnable implements Runnable {
    public final LoadSpecPreparer preparer;
    public final StreamFormat tech;
    public final String meta;
    /** the Base64 annotations kept with the meta ("b64Annotations") */
    public final String annotations;

    public SpecLoadedRunnable(LoadSpecPreparer preparer, StreamFormat tech, String meta, String annotations) {
        this.preparer = preparer;
        this.tech = tech;
        this.meta = meta;
        this.annotations = annotations;
    }

    @Override
    public void run() {
        if (preparer.released) return;
        LoadRequest.LoadArgs args = new LoadRequest.LoadArgs(preparer.initParams);
        args.metaJson = meta;
        args.status = preparer.requestParams;
        args.download = preparer.download;
        args.configJson = annotations;
        args.playWhenReady = preparer.initParams.autoplay;
        args.playbackSpeed = BitrateStore.getInstance().getPlaybackSpeed(preparer.context);
        try {
            args.integrityCloudId = new MetaParser(meta).getIntegrityCloudId();
        } catch (Exception e) {
            Logger.logError("SpecLoadedRunnable", Log.getStackTraceString(e));
        }
        // Stored content carries its key in extras: the stored key set of the download, else the
        // key id and license url kept for the media id.
        if (args.status != null && args.status.isOffline()) {
            try {
                args.extras = preparer.download != null || preparer.offlineSaved
                        ? preparer.buildKeySetJson()
                        : LoadSpecPreparer.buildKeyJson(preparer.metaCache, preparer.initParams.mediaId);
            } catch (Exception e) {
                Logger.logError("SpecLoadedRunnable", Log.getStackTraceString(e));
            }
        }
        preparer.listener.onSpecLoaded(preparer.callbackTarget, args, tech, preparer.analytics);
    }
}
