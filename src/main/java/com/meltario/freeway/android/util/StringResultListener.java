/*
 * Callback interface that receives a single string result.
 */
package com.meltario.freeway.android.util;

public interface StringResultListener {
    void onResult(String result);
}
