/*
 * Shows a splash layout with orientation locked by device type, then after a fixed delay opens
 * MainFragmentActivity and finishes itself. One Handler, created with the activity, runs the
 * opening Runnable that onPostCreate builds; onStop and onRestart remove and re-post that same
 * Runnable.
 */
package it.belmedex.mip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

public class SplashscreenActivity extends Activity {

	// Time the splash stays in sight, in milliseconds
	private static final int DELAY = 2000;

	private final Handler handler = new Handler();
	private Runnable openMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isPhone = Utils.getInstance().isDevicePhone(this);
		// Phones are held in portrait and tablets in landscape, each still following the sensor
		// between the two directions of that orientation.
		setRequestedOrientation(isPhone ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.splashscreen);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflated when the activity handles a configuration change itself, so the layout
		// matches the new configuration.
		setContentView(R.layout.splashscreen);
	}

	// Opens the main activity after a short delay. Leaving the splash stops the count, and coming
	// back starts it again.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		openMain = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashscreenActivity.this,
						MainFragmentActivity.class);
				startActivity(intent);
				// Finishing takes the splash off the back stack, so Back from the main screen
				// doesn't return here.
				finish();
			}
		};
		handler.postDelayed(openMain, DELAY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// removeCallbacks matches on the Runnable instance, which is why the same one is reused in
		// onRestart.
		handler.removeCallbacks(openMain);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		handler.postDelayed(openMain, DELAY);
	}

}
