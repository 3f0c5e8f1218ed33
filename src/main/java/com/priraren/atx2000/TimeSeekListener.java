/*
 * Restarts the audio loop whenever the time bar moves, because AudioLoop sizes its buffer in
 * start(), and shows the new time in the label.
 */
package com.priraren.atx2000;

import android.widget.SeekBar;

class TimeSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final MainActivity activity;
	TimeSeekListener(MainActivity act) {
		activity = act;
	}
	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean	fromUser) {
		activity.audioLoop.stop();
		MainActivity.timerSeconds = progress;
		activity.audioLoop.start();
		// Only exactly one second gets the singular unit; zero and all other values get the
		// plural.
		if (MainActivity.timerSeconds == 1) {
			activity.timeText.setText(activity.getString(R.string.textTime) + " " + MainActivity.timerSeconds + " " + activity.getString(R.string.second) + ".");
		} else {
			activity.timeText.setText(activity.getString(R.string.textTime) + " " + MainActivity.timerSeconds + " " + activity.getString(R.string.seconds) + ".");
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
}
