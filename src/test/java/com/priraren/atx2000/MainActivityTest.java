/*
 * Robolectric tests that launch MainActivity and drive its seek bars, options menu, dialogs, back
 * press and lifecycle, checking labels, dialogs, started intents, saved preferences and the audio
 * the loop plays. A scripted microphone source returns a byte ramp, and every buffer written to an
 * AudioTrack lands in a one-slot queue that awaitChunk polls. MainActivity.micAvailable is static
 * and shared across tests, so it is set true before and after each one, and the loop is stopped
 * after each test. Helpers read the activity field, so launch must run first.
 */
package com.priraren.atx2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import java.security.Permission;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** A microphone whose probe fails with {@link #message}. */
	@Implements(MediaRecorder.class)
	public static class ShadowNoMicrophone extends ShadowMediaRecorder {
		/**
		 * Static because Robolectric builds the shadow itself, so the test sets it before launch;
		 * the null case checks that the app then shows "Error".
		 */
		static String message;

		@Implementation
		@Override
		protected void prepare() {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * One slot: offer returns false instead of blocking while a chunk is still unread, so the
	 * audio thread never stalls on the test and later chunks are dropped until awaitChunk takes
	 * one.
	 */
	private final BlockingQueue<byte[]> played = new ArrayBlockingQueue<>(1);
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.offer(data);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void feedMicrophone() {
		// A failed-probe test leaves the static flag false, so it is restored before each launch.
		MainActivity.micAvailable = true;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				// Each read fills the span with its index cast to byte, restarting at 0 and
				// wrapping after 127 (index 200 gives -56), so the played data can be predicted.
				for (int i = 0; i < size; i++) {
					audioData[offset + i] = (byte) i;
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void stopLoop() {
		if (activity != null) {
			activity.audioLoop.stop();
		}
		MainActivity.micAvailable = true;
	}

	private MainActivity launch() {
		// setup drives the activity through create, start, resume and visible before the test
		// touches it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	/** Waits for the loop to play a chunk of the given size; chunks of the old size may still come first. */
	private byte[] awaitChunk(int size) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Short polls keep checking the 5-second deadline; chunks of another size, such as
			// ones from before a restart, are thrown away.
			byte[] chunk = played.poll(100, TimeUnit.MILLISECONDS);
			if (chunk != null && chunk.length == size) {
				return chunk;
			}
		}
		throw new AssertionError("no chunk of " + size + " bytes played");
	}

	private SeekBar bar(int id) {
		return (SeekBar) activity.findViewById(id);
	}

	private AlertDialog clickInfo() {
		shadowOf(activity).clickMenuItem(R.id.info);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the posted click handling, so started intents and dismissal
		// are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsDefaultsAndRunsTheLoop() throws Exception {
		launch();
		assertEquals("ATX 2000", activity.getTitle().toString());
		assertEquals("Loop length: 5 seconds.", activity.timeText.getText().toString());
		assertEquals("Volume: 90.0", activity.volumeText.getText().toString());
		assertTrue(MainActivity.micAvailable);
		// The default length of 5 seconds gives 50000-byte chunks; with 1 second giving 10000 in
		// the time-bar test, that is 10000 bytes per second of loop.
		awaitChunk(50000);
	}

	@Test
	public void loopPlaysWhatTheMicrophoneRecordsAtTheSetVolume() throws Exception {
		launch();
		byte[] expected = new byte[50000];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = (byte) i;
		}
		assertArrayEquals(expected, awaitChunk(50000));
		// Default volume progress 900 gives 1 - log(100)/log(1000) = 1 - 2/3 = 1/3; with 990
		// giving 2/3 later, both fit 1 - log(1000 - progress)/log(1000).
		assertEquals(1 - Math.log(100) / Math.log(1000), MainActivity.toneVolume, 1e-6);
	}

	@Test
	public void timeBarRestartsTheLoopWithTheNewChunkSize() throws Exception {
		launch();
		bar(R.id.seekBarTime).setProgress(1);
		assertEquals("Loop length: 1 second.", activity.timeText.getText().toString());
		awaitChunk(10000);
		bar(R.id.seekBarTime).setProgress(0);
		assertEquals("Loop length: 0 seconds.", activity.timeText.getText().toString());
		// A length of 0 seconds falls back to the recorder's minimum buffer for 8000 Hz mono
		// 16-bit as the chunk size.
		awaitChunk(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
	}

	@Test
	public void restartEndsTheThreadThatIsStillInItsChunk() throws Exception {
		CountDownLatch chunkDone = new CountDownLatch(1);
		BlockingQueue<Thread> readers = new LinkedBlockingQueue<>();
		// This source blocks every read on the latch and records which thread is reading, so the
		// test can catch a thread still inside its chunk.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				readers.offer(Thread.currentThread());
				try {
					chunkDone.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return size;
			}
		});
		launch();
		Thread old = readers.poll(5, TimeUnit.SECONDS);
		bar(R.id.seekBarTime).setProgress(1);
		// The restart must start a new reader while the old one is still blocked mid-chunk.
		assertNotSame(old, readers.poll(5, TimeUnit.SECONDS));
		chunkDone.countDown();
		old.join(5000);
		// Once released, the old thread must finish instead of looping on.
		assertFalse(old.isAlive());
	}

	@Test
	public void volumeBarSetsLabelAndLogVolume() {
		launch();
		bar(R.id.seekBarVolume).setProgress(990);
		assertEquals("Volume: 99.0", activity.volumeText.getText().toString());
		assertEquals(2 / 3.0, MainActivity.toneVolume, 1e-6);
	}

	@Test
	public void resetPutsBothBarsBackToTheDefaults() {
		launch();
		bar(R.id.seekBarTime).setProgress(12);
		bar(R.id.seekBarVolume).setProgress(100);
		shadowOf(activity).clickMenuItem(R.id.reset);
		// Reset restores time 5 and volume 900 and their labels, whatever the bars held.
		assertEquals(5, bar(R.id.seekBarTime).getProgress());
		assertEquals(900, bar(R.id.seekBarVolume).getProgress());
		assertEquals("Loop length: 5 seconds.", activity.timeText.getText().toString());
		assertEquals("Volume: 90.0", activity.volumeText.getText().toString());
	}

	@Test
	public void infoShowsVersionAndOpensTheStore() {
		launch();
		AlertDialog info = clickInfo();
		assertEquals("Version: 1.0\n\nPowered by Mario Bianchi.", shadowOf(info).getMessage().toString());
		click(info, DialogInterface.BUTTON_POSITIVE);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.priraren.atx2000", rate.getDataString());
		click(clickInfo(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("market://search?q=pub:Mario%20Bianchi", shadowOf(activity).getNextStartedActivity().getDataString());
		info = clickInfo();
		click(info, DialogInterface.BUTTON_NEGATIVE);
		// The negative button only dismisses: no activity is started.
		assertFalse(info.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void twelfthInfoTapVibratesAndShowsTheImage() {
		launch();
		// Eleven taps are closed with the negative button, so the next tap is the twelfth.
		for (int i = 1; i < 12; i++) {
			click(clickInfo(), DialogInterface.BUTTON_NEGATIVE);
		}
		AlertDialog image = clickInfo();
		ShadowVibrator vibrator = shadowOf(activity.getSystemService(android.os.Vibrator.class));
		assertEquals(120, vibrator.getMilliseconds());
		assertEquals("Sircily", image.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		ImageView view = (ImageView) shadowOf(image).getView();
		assertEquals(R.drawable.sircily, shadowOf(view.getDrawable()).getCreatedFromResId());
		// The thirteenth tap shows the info dialog again.
		assertTrue(shadowOf(clickInfo()).getMessage().toString().startsWith("Version"));
	}

	@Test
	public void exitDialogSavesTheSettingsForTheNextStart() {
		launch();
		bar(R.id.seekBarTime).setProgress(1);
		bar(R.id.seekBarVolume).setProgress(500);
		activity.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		SecurityManager old = System.getSecurityManager();
		// This security manager allows everything except exit, turning the app's System.exit into
		// a SecurityException so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(activity.isFinishing());
		// The time progress 1 is saved under "timer" before exit.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("timer", 0));
		// The next launch replaces the activity field, so this loop must be stopped now or
		// stopLoop would miss it.
		activity.audioLoop.stop();
		launch();
		assertEquals("Loop length: 1 second.", activity.timeText.getText().toString());
		assertEquals("Volume: 50.0", activity.volumeText.getText().toString());
	}

	@Test
	@Config(shadows = ShadowNoMicrophone.class)
	public void failedProbeShowsTheErrorAndStartsNoLoop() throws Exception {
		// With the probe failing, the dialog shows the exception message and the static flag goes
		// false.
		ShadowNoMicrophone.message = "mic busy";
		launch();
		assertEquals("mic busy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(MainActivity.micAvailable);
		ShadowNoMicrophone.message = null;
		launch();
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		bar(R.id.seekBarTime).setProgress(1);
		assertEquals("", activity.timeText.getText().toString());
		// Without a microphone the time bar leaves the label empty and nothing is played.
		assertNull(played.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void rotationReplacesTheBannerWithoutRecreating() {
		launch();
		ViewGroup adLayout = (ViewGroup) activity.findViewById(R.id.adViewLayout);
		AdView banner = (AdView) activity.findViewById(R.id.adView);
		RuntimeEnvironment.setQualifiers("+land");
		// The activity handles the orientation change itself, so the same instance stays and its
		// ad layout ends up holding exactly one new banner.
		controller.configurationChange();
		assertSame(activity, controller.get());
		assertEquals(1, adLayout.getChildCount());
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertNotSame(banner, adLayout.getChildAt(0));
	}

	@Test
	public void pauseAndResumeToggleKeepScreenOnAndDestroyStopsTheLoop() throws Exception {
		launch();
		controller.pause();
		// Pause clears the keep-screen-on flag and resume sets it again.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controller.resume();
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		awaitChunk(50000);
		controller.pause().stop().destroy();
		// The sleep and clear drop chunks played before destroy took effect; then 300 ms of
		// silence shows the loop stopped.
		Thread.sleep(200);
		played.clear();
		assertNull(played.poll(300, TimeUnit.MILLISECONDS));
	}
}
