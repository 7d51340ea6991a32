package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.selsalor.galterel.control.R;

/**
 * Shows simple information dialogs, such as the login errors of ShowLoginErrorDialogEvent.
 */
public class DialogHelper {

	private static final String TAG = DialogHelper.class.getSimpleName();

	/**
	 * Shows a dialog with the given title and message string resources; showButton adds an OK
	 * button that closes it. Callers may be on any thread, so the dialog is built on the UI thread,
	 * and nothing is shown over an activity that is finishing.
	 */
	public static void showInformationDialog(final Activity activity, final int titleRes, final int messageRes, final boolean showButton) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					Log.d(TAG, "Activity is finishing, dialog not shown");
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(titleRes);
				builder.setMessage(messageRes);
				if (showButton) {
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				builder.create().show();
			}
		});
	}
}
