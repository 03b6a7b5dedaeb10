/*
 * Callback that receives the mode string read from an eligibility response.
 */
package com.meltario.freewaysdk.android;

public interface ModeListener {
    public void onModeChanged(String mode);
}
