/*
 * Delivers a success report to a listener on the thread whose Handler runs it. Selector 0 casts
 * source to HttpDataLoader and calls onSuccess. Any other selector casts it to MetaFetcher and
 * calls onMetaReceived. Listener, tag and url are read under the source's lock at delivery time,
 * and a null listener drops the report.
 */
package com.ralronia.aegis.core.meta;

public final class SuccessCallbackRunnable implements Runnable {
    public final int selector;
    public final Object source;
    public final int responseCode;
    public final String body;
    public final long elapsedTime;

    /**
     * i2 is stored as the selector that picks the listener type in run.
     */
    public SuccessCallbackRunnable(Object source, int responseCode, String body, long elapsedTime, int i2) {
        this.selector = i2;
        this.source = source;
        this.responseCode = responseCode;
        this.body = body;
        this.elapsedTime = elapsedTime;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.source;
                int responseCode = this.responseCode;
                String body = this.body;
                // From HttpDataLoader this is the time summed over all attempts, excluding retry
                // sleeps. For example, a 2000 ms failed attempt, a 28000 ms sleep and a 500 ms
                // success report 2500.
                long elapsedTime = this.elapsedTime;
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onSuccess(httpDataLoader.tag, responseCode, body, elapsedTime, httpDataLoader.url);
                    }
                }
                return;
            // Any nonzero selector means the source must be a MetaFetcher, otherwise the cast
            // throws ClassCastException.
            default:
                MetaFetcher metaFetcher = (MetaFetcher) this.source;
                int i2 = this.responseCode;
                String str2 = this.body;
                long j2 = this.elapsedTime;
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
