package com.priraren.atx2000;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints what its screen shows; run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		// setup() drives the activity through create, start and resume, so the audio loop is
		// already running.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(activity.getTitle());
		System.out.println(activity.timeText.getText());
		System.out.println(activity.volumeText.getText());
		// Ends the loop that setup started, so it does not keep recording after the printout.
		activity.audioLoop.stop();
	}
}
