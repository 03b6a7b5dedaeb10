package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meltario.freeway.android.AppSettings;

/**
 * A screen without content (translucent) that starts the VPN from outside the UI: the background
 * timer (CheckRunningProcessTimer) launches it when a sponsored app is in front and the VPN has to
 * be connected again, since only an activity can ask the VPN library to connect and launch the
 * system VPN consent screen. It asks for the connection and finishes once the request is handled;
 * when the user still has to grant consent, it waits for the consent screen's result first.
 */
public class DummyActivity extends BaseVpnActivity {

    /**
     * True while the system consent screen is open; its result arrives in onActivityResult.
     */
    private boolean awaitingConsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startVpn();
        if (!awaitingConsent) {
            finish();
        }
    }

    @Override
    public void showVpnConfirmDialog(Intent intent, Activity activity, int requestCode) {
        awaitingConsent = true;
        super.showVpnConfirmDialog(intent, activity, requestCode);
    }

    /**
     * Consent given: the base class starts the VPN again. Refused: sponsored data is turned off,
     * as its settings switch would, so the timer asks no more. Either way the screen is done,
     * unless that start asked for consent once more.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_CODE) {
            awaitingConsent = false;
            if (resultCode != Activity.RESULT_OK) {
                preferences.setValue(AppSettings.ConfigKey.AUTO_CONNECT_VPN, false, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (!awaitingConsent) {
            finish();
        }
    }
}
