/*
 * Handles the permission dialog's button. It records a pre-registration screen event for the
 * permission step and then tries to open usage access settings. If the launch succeeds, the dialog
 * closes. A SecurityException closes the dialog and shows alert 522, whose retry reopens it. Any
 * other exception shows a toast and leaves the dialog open.
 */
package com.meltario.freeway.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventTracker;

import java.util.HashMap;
import java.util.Map;

class PermissionSettingsClickListener implements View.OnClickListener {
    final PermissionDialogHelper owner;

    PermissionSettingsClickListener(PermissionDialogHelper helper) {
        owner = helper;
    }

    @Override
    public void onClick(View v) {

        EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(EventTracker.EventKey.screenName.toString(), EventTracker.OnboardingStep.PERMISSION.toString());
        // The event is tracked before the launch, so every tap is counted even when the launch
        // fails.
        eventTracker.track(EventTracker.EventType.PREREGISTER_SCREEN, values);
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            owner.context.startActivity(intent);

            // The dialog is dismissed only after startActivity returns without throwing.
            owner.dialog.dismiss();

        } catch (SecurityException ex) {
            owner.dialog.dismiss();

            owner.errorHandler
                    .showAlert(
                            Utils.getStringResource(R.string.dialog_header_alert),
                            Utils.getStringResource(R.string.open_phone_usage_access_setting_manualy),
                            522,
                            new PermissionRetryClickListener(this));

        } catch (ActivityNotFoundException ex) {
            // ActivityNotFoundException and every other exception show the same toast, and the
            // dialog stays up so the user can tap again.
            Utils.showToast(Utils.getStringResource(R.string.can_not_launch),
                    Toast.LENGTH_LONG, false);
        } catch (Exception ex) {
            Utils.showToast(Utils.getStringResource(R.string.can_not_launch),
                    Toast.LENGTH_LONG, false);
        }

    }
}
