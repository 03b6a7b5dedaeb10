/*
 * Stores a flag saying the app was killed, then shows a themed dialog that cannot be cancelled. It
 * shows the app name and a formatted crash message, and its OK button is handled by
 * ForceCloseClickListener.
 */
package com.meltario.smb.backgroundtask;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;

public class ForceCloseDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings appPrefs = ServiceLocator.get(AppSettings.class);
		// Written on every creation, before the dialog appears, so the flag is stored even if OK
		// is never tapped.
		appPrefs.putBoolean(AppSettings.ConfigKey.IS_APP_IS_KILLED, true, true);
		showCrashDialog();
	}

	private void showCrashDialog() {
		ContextThemeWrapper wrapper;
		// Holo dialog theme on Honeycomb and later; older versions use a light theme with no title
		// bar.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wrapper = new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else { // else get the dialog context for pre-honeycomb
			wrapper = new ContextThemeWrapper(this,
					android.R.style.Theme_Light_NoTitleBar);
		}
		final Dialog dialog = new Dialog(wrapper);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogwithok);
		// Color 0 is fully transparent, so only the layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Back presses and touches outside the dialog do not close it, so the OK button is the
		// dialog's only exit.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Button okBtn = (Button) dialog.findViewById(R.id.btn_ok);
		TextView header = (TextView) dialog.findViewById(R.id.title);
		TextView description = (TextView) dialog
				.findViewById(R.id.message);
		
		header.setText(getString(R.string.app_name));
		// crash_text is a format string that takes the app name as its argument.
		description.setText(String.format(
				getString(R.string.crash_text),
				getString(R.string.app_name)));

		header.setTypeface(FontProvider.textTypeface);
		description.setTypeface(FontProvider.textTypeface);
		okBtn.setTypeface(FontProvider.buttonTypeface);

		okBtn.setOnClickListener(new ForceCloseClickListener(this));

		dialog.show();
	}

}
