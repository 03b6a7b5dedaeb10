/*
 * Callback interface that receives an updated integer count.
 */
package com.meltario.freeway.android.util;

public interface OnCountChangedListener {
    void onCountChanged(int count);
}
