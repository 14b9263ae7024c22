package com.ralronia.aegis.core.meta;


public final class TaskRunnable2 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$2;
    public final int f$1;
    public final Object f$3;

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
