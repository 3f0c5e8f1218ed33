/*
 * Dialog button handler that opens the market details page of the running app through the stored
 * activity.
 */
package com.priraren.atx2000;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the app store.
 */
class RateListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	RateListener(MainActivity act) {
		activity = act;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// getPackageName supplies the id, so the link follows the package the app runs as.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
	
}
