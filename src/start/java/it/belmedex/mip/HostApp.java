package it.belmedex.mip;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;

import it.belmedex.mip.data.DataManager;
import it.belmedex.mip.data.PositionTracker;

/**
 * The host's part in Robolectric, which creates no bound service: it creates DataManager and
 * PositionTracker and registers their binders before MiPApp binds them. It does nothing else.
 */
public class HostApp extends MiPApp {
	@Override
	public void onCreate() {
		register(DataManager.class, Robolectric.buildService(DataManager.class).create().get().onBind(null));
		register(PositionTracker.class, Robolectric.buildService(PositionTracker.class).create().get().onBind(null));
		super.onCreate();
	}

	private void register(Class<?> service, IBinder binder) {
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, service),
				new ComponentName(this, service), binder);
	}
}
