/*
 * Shows a dialog that asks the user to open usage access settings. The dialog's button gets a
 * PermissionSettingsClickListener, which reads this helper's context, dialog and errorHandler.
 * When that listener shows alert 522, the alert's retry button calls show on this same dialog, so
 * showDialog must run before either listener acts. dismissDialog closes both the dialog and alert
 * 522.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.SponsoredDataApplication;

public class PermissionDialogHelper {

	Context context;
	public AlertHelper errorHandler;
	Dialog dialog = null;
	public PermissionDialogHelper(Context context){
		this.context = context;
		// The context is cast to Activity, so any other kind of Context makes the constructor
		// throw ClassCastException.
		errorHandler = SponsoredDataApplication.getInstance().createSession((Activity) this.context);
	}
	
	public void showDialog() {
		// Each call builds a new Dialog and replaces the field, and it does not dismiss an earlier
		// one that is still showing.
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Neither an outside touch nor the back key closes the dialog; only the button listener or
		// dismissDialog can.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		TextView tempTextView = (TextView) dialog
				.findViewById(R.id.app_name_tv);
		tempTextView.setTypeface(FontProvider.titleTypeface);
		tempTextView = (TextView) dialog.findViewById(R.id.vpn_dialog_header_tv);
		tempTextView.setTypeface(FontProvider.bodyTypeface);
		tempTextView = (TextView) dialog.findViewById(R.id.permission_description_tv);
		tempTextView.setTypeface(FontProvider.bodyTypeface);
		Button button = (Button) dialog.findViewById(R.id.setting_usage_ok);
		button.setTypeface(FontProvider.titleTypeface);
		button.setOnClickListener(new PermissionSettingsClickListener(this));

		dialog.show();
	}

	public void dismissDialog() {
		// The null check covers a call to dismissDialog before showDialog has run.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (errorHandler != null
				&& errorHandler
						.hasDialog(522)) {
			errorHandler
					.dismissDialog(522);
		}

	}

}
