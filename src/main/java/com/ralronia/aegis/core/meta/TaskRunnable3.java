package com.ralronia.aegis.core.meta;

/**
 * Posts a success result to the listener on the callback thread. The selector picks HttpDataLoader
 * (0) or MetaFetcher (any other value).
 */
public final class TaskRunnable3 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final int f$1;
    public final String f$2;
    public final long f$3;

    public TaskRunnable3(Object obj, int i, String str, long j, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = j;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.f$0;
                int i = this.f$1;
                String str = this.f$2;
                long j = this.f$3;
                // The lock matches the one start takes, so the listener cannot be replaced during
                // delivery. The tag and URL are read at delivery time, not at posting time.
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onSuccess(httpDataLoader.tag, i, str, j, httpDataLoader.url);
                    }
                }
                return;
            default:
                MetaFetcher metaFetcher = (MetaFetcher) this.f$0;
                int i2 = this.f$1;
                String str2 = this.f$2;
                long j2 = this.f$3;
                synchronized (metaFetcher) {
                    MetaFetcher.MetaListener metaListener = metaFetcher.listener;
                    if (metaListener != null) {
                        metaListener.onMetaReceived(metaFetcher.callbackTag, i2, str2, j2, metaFetcher.url, metaFetcher.acceptLanguage);
                    }
                }
                return;
        }
    }
}
