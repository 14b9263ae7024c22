/*
 * Delivers a failure report to a listener on the thread whose Handler runs it. Selector 0 treats
 * source as an HttpDataLoader and calls onException. Any other selector treats source as a
 * MetaFetcher and calls onMetaNotReceived. The tag, url and listener are read from the source
 * under its lock when run executes, not when the runnable is built.
 */
package com.ralronia.aegis.core.meta;


public final class FailureCallbackRunnable implements Runnable {
    public final int selector;
    public final Object source;
    public final Object body;
    public final int responseCode;
    public final Object exception;

    public FailureCallbackRunnable(Object source, int responseCode, String body, Exception exception, int selector) {
        this.selector = selector;
        this.source = source;
        this.responseCode = responseCode;
        this.body = body;
        // Either part may be null. HttpDataLoader passes a null exception when the server answered
        // with a failing code, and a null body when an exception ended the request.
        this.exception = exception;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.source;
                int responseCode = this.responseCode;
                String body = (String) this.body;
                Throwable th = (Exception) this.exception;
                // Locking the loader pairs with its synchronized start, so listener, tag and url
                // are read as one set. A null listener drops the report silently.
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onException(httpDataLoader.tag, responseCode, body, th, httpDataLoader.url);
                    }
                }
                return;
            // Every selector other than 0 lands here, including the 3 that TaskRunnable passes for
            // MetaFetcher. A source of another type throws ClassCastException.
            default:
                MetaFetcher metaFetcher = (MetaFetcher) this.source;
                int i4 = this.responseCode;
                String str2 = (String) this.body;
                Throwable th2 = (Exception) this.exception;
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
