package com.ralronia.aegis.core.meta;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.media3.common.SimpleBasePlayer$$ExternalSyntheticLambda14;
import androidx.media3.common.SimpleBasePlayer$$ExternalSyntheticLambda30;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.firebase.firestore.local.SQLiteDocumentOverlayCache;
import com.google.firebase.firestore.model.mutation.Overlay;

import java.util.Map;
import java.util.Objects;

public final class TaskRunnable2 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$2;
    public final int f$1;
    public final Object f$3;

    /**
     * The two constructors order their arguments differently. The first takes (code, selector,
     * ...), and the second takes (..., code, body, exception, selector).
     */
    public TaskRunnable2(int i, int i2, Object obj, Object obj2, Object obj3) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$1 = i;
        this.f$3 = obj3;
    }

    public TaskRunnable2(Object obj, int i, String str, Exception exc, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = exc;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.f$0;
                int i = this.f$1;
                String str = (String) this.f$2;
                // Either the body or the throwable may be null. After retries are used up, the
                // error body arrives with no throwable; after an exception, the throwable arrives
                // with no body.
                Throwable th = (Exception) this.f$3;
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onException(httpDataLoader.tag, i, str, th, httpDataLoader.url);
                    }
                }
                return;
            case 1:
                TransportContext transportContext = (TransportContext) this.f$2;
                int i2 = this.f$1;
                Runnable runnable = (Runnable) this.f$3;
                Uploader uploader = (Uploader) this.f$0;
                SynchronizationGuard synchronizationGuard = uploader.guard;
                try {
                    EventStore eventStore = uploader.eventStore;
                    Objects.requireNonNull(eventStore);
                    synchronizationGuard.runCriticalSection(new SimpleBasePlayer$$ExternalSyntheticLambda30(eventStore, 13));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    // With no connected network, the upload is not attempted and the critical
                    // section below runs instead.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        uploader.logAndUpdateState(transportContext, i2);
                    } else {
                        synchronizationGuard.runCriticalSection(new SimpleBasePlayer$$ExternalSyntheticLambda14(uploader, transportContext, i2, 2));
                    }
                } catch (SynchronizationException unused) {
                    // If the guard cannot be taken, the work is rescheduled with the attempt
                    // number raised by one.
                    WorkScheduler workScheduler = uploader.workScheduler;
                    workScheduler.schedule(transportContext, i2 + 1);
                } finally {
                    // The completion runnable runs on every path, including the rescheduling one.
                    runnable.run();
                }
                return;
            case 2:
                SQLiteDocumentOverlayCache sQLiteDocumentOverlayCache = (SQLiteDocumentOverlayCache) this.f$0;
                byte[] bytes = (byte[]) this.f$2;
                int i3 = this.f$1;
                Map map = (Map) this.f$3;
                // Decoding happens outside the lock. Only the put is synchronized, so parallel
                // decodes can share one map.
                Overlay decodeOverlay = sQLiteDocumentOverlayCache.decodeOverlay(i3, bytes);
                synchronized (map) {
                    map.put(decodeOverlay.getKey(), decodeOverlay);
                }
                return;
            default:
                MetaFetcher metaFetcher = (MetaFetcher) this.f$0;
                int i4 = this.f$1;
                String str2 = (String) this.f$2;
                Throwable th2 = (Exception) this.f$3;
                // The listener is read under the fetcher's lock. A null listener drops the
                // failure.
                synchronized (metaFetcher) {
                    MetaFetcher.MetaListener metaListener = metaFetcher.listener;
                    if (metaListener != null) {
                        metaListener.onMetaNotReceived(metaFetcher.callbackTag, i4, str2, th2, metaFetcher.url, metaFetcher.acceptLanguage);
                    }
                }
                return;
        }
    }
}
