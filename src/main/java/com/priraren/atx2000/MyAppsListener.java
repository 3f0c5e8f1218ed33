/*
 * Dialog button handler that opens a market: search for the publisher's apps, started through the
 * activity it was built with.
 */
package com.priraren.atx2000;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app store's list of the publisher's apps.
 */
class MyAppsListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	MyAppsListener(MainActivity act) {
		activity = act;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Uri.encode percent-escapes the name, so its space reaches the query as %20.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + Uri.encode("Mario Bianchi"))));
	}
	
}
