/*
 * Hands an HTTP error from an HttpDataLoader to its response listener when run, with the loader's
 * tag, the response code and the URL. Only selector 0 has a branch; any other selector makes run
 * do nothing.
 */
package com.ralronia.aegis.core.meta;

public final class ErrorCallbackRunnable implements Runnable {
    public final int selector;
    public final Object source;
    public final int responseCode;
    public final Object url;

    /**
     * Selector comes last here, after the three values it reads.
     */
    public ErrorCallbackRunnable(Object source, int responseCode, Object url, int selector) {
        this.selector = selector;
        this.source = source;
        this.responseCode = responseCode;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.source;
                int responseCode = this.responseCode;
                String str = (String) this.url;
                // The listener is read and called under the loader's lock; a null listener drops
                // the error.
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onError(httpDataLoader.tag, responseCode, str);
                    }
                }
                return;
        }
    }
}
