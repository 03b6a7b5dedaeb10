package com.meltario.vpn;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.core.lib.app.ContextProvider;

/**
 * Posted to the main handler each time the tunnel is established. It shows nothing when no context
 * is available.
 */
class EligibilityToast implements Runnable {

	final VpnController controller;

	EligibilityToast(VpnController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (ContextProvider.getContext() != null) {
			Context context = ContextProvider.getContext();
			Toast toast = Toast.makeText(context,
					context.getResources().getString(
							com.meltario.freeway.android.R.string.you_are_now_eligible),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
