package com.ralronia.aegis.core.meta;

public final class TaskRunnable1 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final int f$1;
    public final Object f$2;

    public TaskRunnable1(Object obj, int i, Object obj2, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$2 = obj2;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                HttpDataLoader httpDataLoader = (HttpDataLoader) this.f$0;
                int i = this.f$1;
                String str = (String) this.f$2;
                // The listener is read under the loader's lock so it cannot change mid-call. A
                // null listener drops the event. The string passed here is the request URL.
                synchronized (httpDataLoader) {
                    HttpDataLoader.ResponseListener responseListener = httpDataLoader.listener;
                    if (responseListener != null) {
                        responseListener.onError(httpDataLoader.tag, i, str);
                    }
                }
                return;
        }
    }
}
