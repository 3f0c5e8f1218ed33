/*
 * Hosts the tone controls. It loads the saved timer and tone from the default shared preferences,
 * probes the microphone and, if that succeeds, wires the two seek bars to listeners that drive an
 * AudioLoop. The static timerSeconds and toneVolume fields carry settings to AudioLoop, which
 * reads them when it starts and for each chunk it plays. An ad banner is loaded on create and
 * rebuilt on configuration changes. The options menu, the back-key dialog and the exit listener
 * handle the info item, reset and quitting, and preferences are saved on the way out.
 */
package com.priraren.atx2000;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class MainActivity extends Activity {

	AudioLoop audioLoop;
	/**
	 * Playback volume, set by scaleToneVolume and read by AudioLoop for each chunk it plays.
	 */
	static float toneVolume;
	private LinearLayout adLayout;
	private SeekBar volumeSeekBar, timeSeekBar;
	private AdView adView;
	TextView volumeText, timeText;
	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	private AdRequest adRequest;
	/**
	 * Timer length in seconds, 0 to 20 from the time bar; AudioLoop.start() turns it into its
	 * buffer size.
	 */
	static int timerSeconds;
	int toneLevel;
	Context appContext;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private final String timerKey = "timer";
	private final int maxTimerSeconds = 20;
	private final int defaultTimerSeconds = 5;
	private final String toneKey = "tone";
	private final int maxTone = 1000;
	private final int defaultTone = 900;
	/**
	 * Counts taps on the info item; the twelfth tap shows the image dialog and resets the count.
	 */
	private int secretTapCount = 0;
	/**
	 * Static and set only to false in this code, so once the probe fails it stays false for the
	 * life of the process.
	 */
	static boolean micAvailable = true;

	/**
	 * Exception messages can be null, so the dialog falls back to the generic error string.
	 */
	private String orErrorText(String msg) {
		return msg == null ? getString(R.string.error) : msg;
	}

	private void showMessage(String title, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setTitle(Html.fromHtml(colorize(title)));
		dlg.setMessage(message);
		dlg.setNeutralButton(getString(android.R.string.ok), null);
		dlg.show();
	}
	/**
	 * Wraps the text in an HTML font tag so that Html.fromHtml can color dialog and window titles.
	 */
	private String colorize(String msg) {
		return "<font color='" + "#FF33B5E5" + "'>" + msg + "</font>";
	}
	/**
	 * Once the listeners are attached, these setProgress calls fire them, so the loop restarts
	 * with the default timer and the volume label updates.
	 */
	private void resetDefaults() {
		timerSeconds = defaultTimerSeconds;
		timeSeekBar.setProgress(timerSeconds);
		toneLevel = defaultTone;
		volumeSeekBar.setProgress(toneLevel);
	}
	private void loadAds() {
		adView = new AdView(this);
		adView.setAdUnitId(adUnitId);
		adView.setAdSize(AdSize.SMART_BANNER);
		adLayout.addView(adView);
		adView.loadAd(adRequest);
	}
	// Probes the microphone; the controls are only enabled when recording works.
	private void checkMicrophone() {
		// Makes a throwaway recording to /dev/null; if it succeeds, the microphone can be opened.
		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile("/dev/null");
		
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			micAvailable = false;
			showMessage(getString(android.R.string.dialog_alert_title), orErrorText(e.getMessage()));
		} catch (IllegalStateException e) {
			micAvailable = false;
			showMessage(getString(android.R.string.dialog_alert_title), orErrorText(e.getMessage()));
		} catch (RuntimeException x) {
			micAvailable = false;
			showMessage(getString(android.R.string.dialog_alert_title), orErrorText(x.getMessage()));
		} finally {
			if (recorder != null) {
				try {
					recorder.release();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			// Without seek bar listeners the loop is never started, so a failed probe leaves the
			// controls inert.
			if (micAvailable) {
				initSeekBars();
			}
		}
	}
	private void initSeekBars() {
		// Move each bar away from its saved value first, so setting it afterwards fires the listener.
		if (timerSeconds != maxTimerSeconds) {
			timeSeekBar.setProgress(maxTimerSeconds);
		} else {
			timeSeekBar.setProgress(1);
		}
		timeSeekBar.setOnSeekBarChangeListener(new TimeSeekListener(this));
		timeSeekBar.setProgress(timerSeconds);
		if (toneLevel != maxTone) {
			volumeSeekBar.setProgress(maxTone);
		} else {
			volumeSeekBar.setProgress(1);
		}
		volumeSeekBar.setOnSeekBarChangeListener(new ToneSeekListener(this));
		volumeSeekBar.setProgress(toneLevel);
	}
	public float scaleToneVolume(int tone) {
		// Logarithmic volume scale; the displayed value is the progress divided by ten.
        int logVol = maxTone - tone;
        float vol = (float)(1 - (Math.log(logVol) / Math.log(maxTone)));
        toneVolume = vol;
		return tone / 10.0F;
	}
	@SuppressLint("NewApi")
	public int getScreenHeight(Context context) {
		
		int screenHeight;
		WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// HONEYCOMB_MR1 is API 12; Display.getSize exists only from API 13, so older devices use
		// getHeight.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			screenHeight = display.getHeight();
		} else {
			Point pt = new Point();
			display.getSize(pt);
			screenHeight = pt.y;  
		}
		return screenHeight;
	}
	public void savePreferences() {
		
		prefsEditor = prefs.edit();
		prefsEditor.putInt(timerKey, timerSeconds);
		prefsEditor.putInt(toneKey, toneLevel);
		// commit writes synchronously, so the values are stored before ExitDialogListener calls
		// System.exit.
		prefsEditor.commit();
	}
	@SuppressLint("NewApi")
	public int getScreenWidth(Context context) {
		
		int screenWidth;
		WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			screenWidth = display.getWidth();
		} else {
			Point pt = new Point();
			display.getSize(pt);
			screenWidth = pt.x;  
		}
		return screenWidth;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(Html.fromHtml(colorize(getString(R.string.app_name))));
		appContext = getApplicationContext();
		audioLoop = new AudioLoop();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// The preferences are read before checkMicrophone, because initSeekBars applies these
		// saved values to the bars.
		timerSeconds = prefs.getInt(timerKey, defaultTimerSeconds);
		toneLevel = prefs.getInt(toneKey, defaultTone);
		
		timeText = (TextView)findViewById(R.id.textTime);
		timeSeekBar = (SeekBar)findViewById(R.id.seekBarTime);
		// The maximum is set before any progress, so saved values up to 20 are not clamped.
		timeSeekBar.setMax(maxTimerSeconds);
		
		volumeText = (TextView)findViewById(R.id.textVolume);
		volumeSeekBar = (SeekBar)findViewById(R.id.seekBarVolume);
		volumeSeekBar.setMax(maxTone);
		
		adLayout = (LinearLayout) findViewById(R.id.adViewLayout);
		adView = (AdView) findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		// The banner from the layout is loaded here; later rebuilds go through loadAds.
		adView.loadAd(adRequest);
		checkMicrophone();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		
		adView.destroy();
		if (audioLoop != null) {
			// Stops recording and releases the AudioRecord when the activity goes away.
			audioLoop.stop();
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean mustReturn = false;
		
		int id = item.getItemId();
		if (id == R.id.info) {
			secretTapCount += 1;
			// On the twelfth tap the phone vibrates, the image dialog is shown and counting starts
			// again.
			if(secretTapCount == 12) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(120);
				ImageView view = new ImageView(MainActivity.this);
				view.setImageResource(R.drawable.sircily);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			    builder.setCancelable(true)
			        .setView(view)
			        .setInverseBackgroundForced(false)
			        .setPositiveButton(getString(R.string.sircily), null);
			    builder.create().show();
			    secretTapCount = 0;
			} else {
				PackageManager manager = appContext.getPackageManager();
				String appPackage = appContext.getPackageName();
				String versionName;
				try {
					// If the package info lookup fails, a fixed fallback string is shown as the
					// version.
					versionName = manager.getPackageInfo(appPackage, 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					versionName = "MB";
				}
				String msg = getString(R.string.version) + ": " + versionName + "\n\n" + getString(R.string.powered) + " Mario Bianchi.";
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(Html.fromHtml(colorize(getString(R.string.app_name)))).setMessage(msg).setCancelable(true).setIcon(R.drawable.ic_launcher)
					.setInverseBackgroundForced(true).setPositiveButton(getString(R.string.rateIt), new RateListener(MainActivity.this)).setNeutralButton(getString(R.string.myApps), new MyAppsListener(MainActivity.this)).setNegativeButton(android.R.string.ok, null);
				builder.create().show();
			}
			mustReturn = true;
		} else if (id == R.id.reset) {
			resetDefaults();
			mustReturn = true;
		}
		return mustReturn;
	}
	@Override
	public void onBackPressed() {
	
		// Back asks for confirmation: Yes goes to ExitDialogListener, and No just dismisses the
		// dialog.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.exit)
		.setTitle(Html.fromHtml(colorize(getString(android.R.string.dialog_alert_title))))
		.setMessage(getString(R.string.exit) + " " + getString(R.string.app_name) + "?")
		.setPositiveButton(android.R.string.yes, new ExitDialogListener(this))
		.setNegativeButton(android.R.string.no, null)
		.show();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		int height = getScreenHeight(appContext);
		int width = getScreenWidth(appContext);
		// Both orientations do the same thing: the current banner is destroyed and removed, then
		// loadAds adds a fresh SMART_BANNER, which sizes itself to the new screen width, reusing
		// the stored request.
		if (width > height) {
	        // Landscape.
	        if (adView != null) {
	        	adView.destroy();
	        }
			adLayout.removeView(adView);
			this.loadAds();
	    } else {
	        // Portrait.
	        if (adView != null) {
	        	adView.destroy();
	        }
			adLayout.removeView(adView);
			this.loadAds();
	    }
	}
	@Override
	public void onPause() {
		
		if (adView != null) {
		    adView.pause();
		}
		super.onPause();
		// The screen is kept on only while the activity is in the foreground; onResume sets the
		// flag again.
		getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	public void onResume() {
		
		super.onResume();
		if (adView != null) {
		    adView.resume();
		}
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }

}
