package com.telvator.android.bigcity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.vending.billing.InAppBilling;
import com.flurry.android.FlurryAgent;
import com.telvator.android.bigcity.game.App;
import com.telvator.android.bigcity.game.AppCallback;

/**
 * The game's activity: it shows the CanvasSurfaceView, starts the game thread and hands the game
 * its input and lifecycle. Builds set their flags and analytics key in a static block of a
 * subclass. App calls the AppCallback on the game thread, so UI work is posted to the UI thread.
 */
public class Main extends Activity implements AppCallback {
	/**
	 * A subclass must set this before onStart, which passes it to every analytics session.
	 */
	protected static String FLURRY_API_KEY;
	static final String FULL_VERSION = "full_version";
	/** Buy state that App takes as bought. */
	static final int BOUGHT = 8;

	private CanvasSurfaceView view;
	private SensorManager sensorManager;
	private final SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			view.accelerometer(event);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new CanvasSurfaceView(this);
		setContentView(view);
		App app = App.get();
		app.init(this, view, getVersionName());
		app.setCallback(this);
		view.setRenderer(app, app);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty version name, so the game still starts.
			return "";
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_API_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer no listener is registered and the game gets no shake readings.
		if (accelerometer != null)
			sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		view.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered before the view pauses, so no reading reaches a paused view.
		sensorManager.unregisterListener(accelerometerListener);
		view.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// The game is stopped while the activity is still whole.
		view.exit();
		super.onDestroy();
	}

	/** Back goes to the game; what it leaves is handled by the platform (finishing the activity). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && view.onKeyBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public int getBuyState() {
		// The game gets either BOUGHT or 0, never any other state.
		return InAppBilling.isPurchased(FULL_VERSION) ? BOUGHT : 0;
	}

	public void onBuy() {
		// Billing runs on the UI thread, so App gets the purchase result there and not on the game
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				App.get().onPaymentStateChanged(InAppBilling.purchase(Main.this, FULL_VERSION));
			}
		});
	}

	public void onFinished() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	public void onStartIntent(final Intent intent) {
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(intent);
			}
		});
	}

	public void onRateGame() {
		// This goes through onStartIntent, so the store page is started on the UI thread.
		onStartIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}
}
