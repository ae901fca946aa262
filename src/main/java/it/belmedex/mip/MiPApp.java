/*
 * Application object that keeps a static handle to the application context and binds the data
 * manager and position tracker services as soon as the process starts. Each binding's connection
 * callback stores the service instance it receives, so the getters return null until the system
 * connects and again after a disconnection. onTerminate releases both bindings.
 */
package it.belmedex.mip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import it.belmedex.mip.data.DataManager;
import it.belmedex.mip.data.PositionTracker;

public class MiPApp extends Application {
	/**
	 * Set in onCreate; reading it before the application has been created gives null.
	 */
	private static Context context;

	// intent strings
	public static final String INTENT_UPDATED = "it.belmedex.mip.UPDATED";
	public static final String INTENT_GOTNEWS = "it.belmedex.mip.GOTNEWS";
	public static final String INTENT_UPD_NEWS = "it.belmedex.mip.UPD_NEWS";
	public static final String INTENT_GPSOFF = "it.belmedex.mip.GPSOFF";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("MiPApp", "App creation");
		context = getApplicationContext();

		Intent dmi = new Intent(this, DataManager.class);
		// BIND_AUTO_CREATE starts the service if it isn't running; the call returns before the
		// connection exists, which arrives later through the connection callback.
		bindService(dmi, dmConnection, Context.BIND_AUTO_CREATE);

		Intent pti = new Intent(this, PositionTracker.class);
		bindService(pti, ptConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onTerminate() {
		Log.d("MiPApp", "App termination");
		super.onTerminate();
		// Each binding is released with the same connection object that created it, since
		// unbinding matches on that instance.
		unbindService(dmConnection);
		unbindService(ptConnection);
		context = getApplicationContext();
	}

	//Data manager service instance
	private DataManager dMgr;
	//Position Tracker service instance
	private PositionTracker ptSvc;

	//Data manager service connection
	private ServiceConnection dmConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This cast holds only for a binder handed out by a service running in this same
			// process.
			DataManager.LocalBinder binder = (DataManager.LocalBinder) service;
			dMgr = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			dMgr = null;
		}
	};

	//Position Tracker service connection
	private ServiceConnection ptConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			PositionTracker.LocalBinder binder = (PositionTracker.LocalBinder) service;
			ptSvc = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			ptSvc = null;
		}
	};

	public static Context getMipAppContext() {
		return context;
	}

	public DataManager getDataManager() {
		return dMgr;
	}

	public PositionTracker getPositionTracker() {
		return ptSvc;
	}
}
