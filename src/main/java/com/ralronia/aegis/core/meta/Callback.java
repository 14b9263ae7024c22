/*
 * Hands a successful HTTP response body to its LanguageFetcher to store, and drops error and
 * exception outcomes without any action.
 */
package com.ralronia.aegis.core.meta;

public final class Callback implements HttpDataLoader.ResponseListener {

    public final LanguageFetcher fetcher;

    public Callback(LanguageFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void onSuccess(Object callbackTag, int responseCode, String response, long elapsedTime, String requestId) {
        // Uses the fetcher's own context, not one carried with the callback.
        fetcher.storeLanguage(fetcher.context, response);
    }

    @Override
    public final void onError(Object callbackTag, int responseCode, String requestId) {

    }

    @Override
    public final void onException(Object callbackTag, int responseCode, String response, Throwable exception, String requestId) {

    }
}
