package com.ralronia.aegis.core.network;

import org.json.JSONException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.offline.OptionsFetcher;
import com.ralronia.aegis.core.offline.TrackExtractor;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

/**
 * Delivers a result on the thread of the handler it is posted to. The selector picks the branch:
 * 21 options received, 22 options not received, 23 track extraction for the chosen tech, 24 the
 * cached integrity provider, 25 a freshly prepared provider, 26 a provider failure.
 */
public final class ResultRunnable implements Runnable {
    public final int selector;
    public final Object first;
    public final Object second;

    public ResultRunnable(Object first, Object second, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
    }

    public ResultRunnable(int selector, Object first, Object second) {
        this.selector = selector;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (selector) {
            case 21: {
                // The callback is null after release(), and the result is then dropped.
                OptionsDownloader.Callback callback = ((OptionsFetcher) first).callback;
                if (callback != null) {
                    callback.onOptionsReceived((DownloadOptions) second);
                }
                return;
            }
            case 22: {
                OptionsDownloader.Callback callback = ((OptionsFetcher) first).callback;
                if (callback != null) {
                    callback.onOptionsNotReceived((ErrorDescription) second);
                }
                return;
            }
            case 23: {
                OptionsFetcher fetcher = (OptionsFetcher) first;
                String selectedTech = (String) second;
                // No dash tech with a Widevine server on a Widevine device: nothing can be
                // downloaded.
                if (selectedTech == null) {
                    fetcher.notifyError(new ErrorDescription(1220, ErrorMessages.getErrorMessage(1220), -1));
                    return;
                }
                try {
                    new TrackExtractor().start(fetcher.context, fetcher.specParser.getManifest(selectedTech), fetcher);
                } catch (JSONException e) {
                    fetcher.notifyError(new ErrorDescription(3108, ErrorMessages.getErrorMessage(3108), -1));
                }
                return;
            }
            case 24:
                ((OnSuccessListener) second).onSuccess(((IntegrityTokenManager) first).tokenProvider);
                return;
            case 25:
                ((OnSuccessListener) first).onSuccess((StandardIntegrityManager.StandardIntegrityTokenProvider) second);
                return;
            default:
                ((OnFailureListener) second).onFailure((Exception) first);
        }
    }
}
