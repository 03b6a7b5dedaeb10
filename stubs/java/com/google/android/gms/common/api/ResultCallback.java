// Stand-in for Google Play services' result callback (com.google.android.gms.common.api
// .ResultCallback), which can't be had here.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
