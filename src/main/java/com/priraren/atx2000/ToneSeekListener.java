/*
 * Keeps the tone level in step with the volume bar and updates its label. scaleToneVolume also
 * updates toneVolume, which the running loop picks up on its next chunk.
 */
package com.priraren.atx2000;

import android.widget.SeekBar;

class ToneSeekListener implements SeekBar.OnSeekBarChangeListener {

	final MainActivity activity;
	ToneSeekListener(MainActivity act) {
		activity = act;
	}
	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		activity.toneLevel = progress;
		activity.volumeText.setText(activity.getString(R.string.textTone) + " " + activity.scaleToneVolume(activity.toneLevel));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
}
