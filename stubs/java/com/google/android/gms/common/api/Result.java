// Stand-in for Google Play services' call result (com.google.android.gms.common.api.Result),
// which can't be had here.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
