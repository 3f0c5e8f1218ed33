/*
 * Runnable for the record thread; it just runs the loop's record-and-play cycle.
 */
package com.priraren.atx2000;

class AudioLoopTask implements Runnable {
	
	final AudioLoop loop;
	AudioLoopTask(AudioLoop al) {
		loop=al;
	}
	@Override
	public void run() {
		loop.loopRecording();
	}
	
}
