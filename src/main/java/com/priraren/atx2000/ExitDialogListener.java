/*
 * Handles the exit confirmation: it saves the timer and tone preferences first, because
 * System.exit then ends the process after the activity is finished.
 */
package com.priraren.atx2000;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	ExitDialogListener(MainActivity act) {
		activity = act;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		activity.savePreferences();
		activity.moveTaskToBack(true);
		activity.finish();
		System.exit(0);
	}
	
}
