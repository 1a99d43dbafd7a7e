/*
 * Shows a titled message dialog whose only button is OK.
 */
package com.nortatec.android.sdkwrapiddk2000;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Message dialogs of the capture screen.
 */
public class Alert {
	public static void showInfo(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
