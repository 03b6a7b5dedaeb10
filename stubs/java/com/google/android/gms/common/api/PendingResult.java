// Stand-in for Google Play services' pending result (com.google.android.gms.common.api
// .PendingResult), which can't be had here. The stand-ins work out the result at once; the
// callback gets it on the main thread, as with Play services.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
