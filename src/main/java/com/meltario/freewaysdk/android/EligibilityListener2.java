package com.meltario.freewaysdk.android;

public interface EligibilityListener2 {
    public void onStatusChanged(EligibilityVerifier.EligibilityStatus status);
}
