/*
 * Records microphone audio in chunks on a background thread and plays each chunk straight back,
 * one chunk at a time. start() sizes the buffer from MainActivity.timerSeconds, opens and starts
 * an AudioRecord, then launches a thread running AudioLoopTask, which calls loopRecording(). That
 * loop reads into the buffer and hands it to playBuffer() until stop() clears the running flag and
 * the record thread. Playback volume comes from MainActivity.toneVolume, read again for every
 * chunk.
 */
package com.priraren.atx2000;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioLoop {

	private volatile AudioRecord recorder = null;
	private volatile boolean running = false;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private int bufferSize = minBufferSize;
    private volatile Thread recordThread = null;
    double level = 0;
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void playBuffer(byte[] buffer) {

    	// A new AudioTrack is built for each chunk in streaming mode, and it is stopped and
    	// released once the chunk is written.
    	int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
    	try {
            audioTrack.play();
        }
        catch (IllegalStateException e) {
             e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(MainActivity.toneVolume);
        } else {
            audioTrack.setStereoVolume(MainActivity.toneVolume, MainActivity.toneVolume);
        }
        audioTrack.write(buffer, 0, buffer.length);
        try {
            audioTrack.stop();
        }
        catch (IllegalStateException e) {
             e.printStackTrace();
        }
        audioTrack.release(); // frees the memory allocated by this instance
    }

    /**
     * This runs on the record thread; each read fills the buffer, and the buffer is then played
     * before the next read. The thread keeps its own recorder and ends once stop() or a restart
     * has replaced it as the record thread.
     */
    final void loopRecording() {
        AudioRecord recorder = this.recorder;
        byte[] buffer = new byte[bufferSize];
        while (running && recordThread == Thread.currentThread()) {
            recorder.read(buffer, 0, buffer.length);
            playBuffer(buffer);
        }
    }

    public void start() {
    	// The buffer holds ten thousand bytes per timer second. At 8000 Hz 16-bit mono one second
    	// is 16000 bytes, so 5 seconds gives 50000 bytes, about 3.1 seconds of sound. A timer of
    	// zero falls back to the minimum size.
    	bufferSize = MainActivity.timerSeconds * 1000 * 10;
        if (bufferSize < minBufferSize) {
            bufferSize = minBufferSize;
        }
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channelConfig, audioFormat, bufferSize);
        try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		}
        running = true;
        recordThread = new Thread(new AudioLoopTask(this));
        recordThread.start();
    }

    public void stop() {
        // Cleared first so the record loop's condition fails on its next check.
        running = false;
        if (recorder != null) {
        	try {
        		recorder.stop();
        	} catch (IllegalStateException e) {
				e.printStackTrace();
			}
            recorder.release();
        }
        // Nulling both fields makes a later stop() do nothing, and the old thread's loop condition
        // then fails.
        recorder = null;
        recordThread = null;
    }
	
}
