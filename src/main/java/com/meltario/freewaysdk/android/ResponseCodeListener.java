/*
 * Callback that receives a single integer response code.
 */
package com.meltario.freewaysdk.android;

public interface ResponseCodeListener {
    void onResponseCode(int code);
}
