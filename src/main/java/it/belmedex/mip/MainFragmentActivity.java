/*
 * Runs the app's main screen around a traffic map, in one of two layouts chosen at creation. On a
 * phone, a portrait single container (`currentfragment`) swaps screens from a side drawer. On a
 * tablet, the screen is locked to landscape, the map sits beside a tab host of panels in
 * `realtabcontent`, and a toggle hides the tab panel. Screens in the main container are swapped by
 * class through `switchFragmentAnimated`, which reuses instances tagged with their class name.
 * Receivers registered in `onResume` and removed in `onPause` turn data, news, GPS and
 * connectivity broadcasts into map and news refreshes. Map refreshes that arrive while the map is
 * not resumed are stored as bit flags in `mapPendingUpdate`, and the nested `NewsPlayerListener`
 * plays the audio newscast through a SILENT, DOWNLOADING, PLAYING cycle.
 */
package it.belmedex.mip;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.belmedex.mip.data.DataManager;
import it.belmedex.mip.data.PositionTracker;
import it.belmedex.mip.view.AreasFragment;
import it.belmedex.mip.view.CreditsFragment;
import it.belmedex.mip.view.DisclaimerFragment;
import it.belmedex.mip.view.EnableGPSDialogFragment;
import it.belmedex.mip.view.InfoFragment;
import it.belmedex.mip.view.NewsFragment;
import it.belmedex.mip.view.PhonesFragment;
import it.belmedex.mip.view.SetupFragment;
import it.belmedex.mip.view.SupportMapFragmentTraffic;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Also receives callbacks from the news list, the setup panel and the tab host, so selections and
 * display changes made in those views end up calling the map and news refresh helpers here.
 */
public class MainFragmentActivity extends AppCompatActivity implements NewsFragment.OnNewsSelectedListener, SetupFragment.OnSetupChangedListener,TabHost.OnTabChangeListener {
	
	/**
	 * Request codes passed to `startActivityForResult`. `onActivityResult` tells results apart by
	 * these values.
	 */
	public static final int REQUEST_SEARCH_ACTIVITY = 1;
	public static final int REQUEST_ENABLE_GPS = 2;
	public static final int REQUEST_ACTIVATE_LOCATION = 3;
	
	private TabHost mTabHost;
	
	HashMap<String, Fragment> mActiveFragments = new HashMap<String, Fragment>();
    FragmentManager mFragmentManager = getSupportFragmentManager();
    
    /**
     * Decides the layout, the orientation lock, drawer versus tabs, whether a screen switch closes
     * the drawer, and whether a map bounds change refreshes the news panel.
     */
    private boolean isPhone;
    
    /**
     * Last visible map bounds reported through `changeMapBounds`. It survives recreation as four
     * doubles in the order south-west latitude, south-west longitude, north-east latitude,
     * north-east longitude.
     */
    private LatLngBounds mapBounds;
    /**
     * Bitwise OR of `SupportMapFragmentTraffic` `REFRESH_*` flags that could not be delivered
     * because the map was not resumed. Example: a marker change followed by a traffic change while
     * the map is paused leaves `REFRESH_MARKERS | REFRESH_TRAFFIC` here.
     */
    private int mapPendingUpdate;
    
    /**
     * Passed back to the search screen to prefill it. It is replaced by the returned text on
     * success and set to empty on cancel.
     */
    private CharSequence mLastSearchString;
    private NewsPlayerListener npl;
    
  //This can be used to target prior to specific release
  	private final int sdk = android.os.Build.VERSION.SDK_INT;
  	
  	/**
  	 * These receivers are created anew on every `onResume` and unregistered in `onPause`. Three
  	 * use `LocalBroadcastManager`; `mConnReceiver` is registered on the activity for the system
  	 * connectivity broadcast.
  	 */
  	private BroadcastReceiver mReceiver;
  	private BroadcastReceiver mConnReceiver;
  	private BroadcastReceiver mGpsOffReceiver;
  	
  	/**
  	 * Tab tag to tab record. It is filled only on tablets, in `initialiseTabHost`.
  	 */
  	private HashMap<String, TabInfo>
	mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * Tab whose fragment is currently attached in `realtabcontent`. It is null before the first
	 * selection.
	 */
	private TabInfo mLastTab = null;
  	
  	/**
  	 * Tab tags double as fragment tags in `realtabcontent`, which lets `addTab` find fragments the
  	 * fragment manager restored.
  	 */
  	private final String TAG_NEWS = "ns";
  	private final String TAG_SETUP = "sp";
  	private final String TAG_AREAS = "as";
  	private final String TAG_PHONES = "ph";
  	private final String TAG_INFO = "if";
  	
  	
  	/**
  	 * Both stay null on tablets. Every drawer helper checks for null, so the drawer code does
  	 * nothing there.
  	 */
  	private ActionBarDrawerToggle mActionBarDrawerToggle = null;
    private DrawerLayout mDrawerLayout = null;
  	
  	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("MiPApp", "Activity creation");
		
		npl = new NewsPlayerListener();
		
		// These preferences belong to this activity only. The default event list is written once
		// and never overwrites a user choice.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		// Only the absence of the key is tested, so an empty string saved later still counts as a
		// user choice.
		if (!sp.contains("EventsOn"))
			sp.edit().putString("EventsOn", "traffic,closure,weather,others").apply();

		// Must be set before any branch below, since layout, orientation and navigation style all
		// depend on it.
		isPhone = Utils.getInstance().isDevicePhone(this);
		
		if (isPhone) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setContentView(R.layout.main_phone);
			
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        if (toolbar != null) {
	            setSupportActionBar(toolbar);
	        }
	        // The toggle is the drawer listener, so its icon animates with the drawer.
	        // `onPostCreate` and `onConfigurationChanged` keep it in sync.
	        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
	                R.string.opened_drawer_accessibility_description, R.string.closed_drawer_accessibility_description);
	        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
	        
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
			}
			// The phone starts on the map. No map refresh is pending yet, so the flag set starts
			// empty.
			switchMenuItem(SupportMapFragmentTraffic.class);
			mapPendingUpdate = SupportMapFragmentTraffic.REFRESH_NONE;
		} else {
			// Forziamo in landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.main_tablet);
			
			// Inizializza Tab Host perm TAB
            initialiseTabHost(savedInstanceState);
            
            // On tablets the map occupies the main container while the tabs provide the side
            // panels.
            switchFragment(SupportMapFragmentTraffic.class);
                        
			ToggleButton toggleMenuButton = (ToggleButton) findViewById(R.id.toggleMenuButton);
	        // Checked hides the tab panel and shows the reveal icon; unchecked shows the panel and
	        // the hide icon.
	        toggleMenuButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
	        	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	            {
	                if(isChecked){
	                	mTabHost.setVisibility(View.GONE);
	                	// `setBackground` exists only from Jelly Bean, so older releases use the
	                	// deprecated `setBackgroundDrawable`. `@TargetApi` above silences the lint
	                	// warning for the newer call.
	                	if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							buttonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_reveal));
						}else{
							buttonView.setBackground(getResources().getDrawable(R.drawable.ic_btn_reveal));
						}
	                } else {
	                	mTabHost.setVisibility(View.VISIBLE);
	                	if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							buttonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_hide));
						}else{
							buttonView.setBackground(getResources().getDrawable(R.drawable.ic_btn_hide));
						}
	                }
	            }
	        });
	
	        // Tablet-only search entry. Phones reach the same screen through the `R.id.search`
	        // options item.
	        ImageButton button = (ImageButton) findViewById(R.id.searchButton);
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSearchActivity();
				}
			});
		}
		
		// Rebuilds the bounds from the array written in `onSaveInstanceState`, reading indices
		// 0..3 in the same order. If no array was saved, `mapBounds` stays null.
		if (null != savedInstanceState) {
			double b[] = savedInstanceState.getDoubleArray("mapBounds");
			if (null != b) {
				LatLng sw, ne;
				sw = new LatLng(b[0], b[1]);
				ne = new LatLng(b[2], b[3]);
				mapBounds = new LatLngBounds(sw, ne);
			}
		} else {
			// Marks a fresh launch, as opposed to recreation after rotation, so `onResume` offers
			// the location dialog only once per launch.
			mIsStartup = true;
		}
	}
    
    public boolean isDevicePhone() {
    	return isPhone;
    }
    
    /**
	 * Salva lo stato dell'interfaccia. Viene chiamato prima di distruggere
	 * l'activity
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes bounds only when the map has reported some. Otherwise the key is absent and
		// `onCreate` leaves `mapBounds` null.
		super.onSaveInstanceState(savedInstanceState);
		
		if (null != mapBounds) {
			double b[] = new double[4];
			b[0] = mapBounds.southwest.latitude;
			b[1] = mapBounds.southwest.longitude;
			b[2] = mapBounds.northeast.latitude;
			b[3] = mapBounds.northeast.longitude;
			savedInstanceState.putDoubleArray("mapBounds", b);
		}
	}
	
	/**
	 * Builds five tabs. Each gets an indicator view, a `TabInfo` holding its fragment class and
	 * title, and an entry in `mapTabInfo`. The saved-state bundle is passed as each fragment's
	 * arguments.
	 */
	private void initialiseTabHost(Bundle args) {
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        TabInfo tabInfo = null;
        TabHost.TabSpec tabSpec;
        tabSpec = mTabHost.newTabSpec(TAG_NEWS).setIndicator(prepareTabView("Notizie", R.drawable.ic_tab_news));
		tabInfo = new TabInfo(TAG_NEWS, "NOTIZIE", NewsFragment.class, args);
        addTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        tabSpec = mTabHost.newTabSpec(TAG_SETUP).setIndicator(prepareTabView("Visualizza", R.drawable.ic_tab_setup));
		tabInfo = new TabInfo(TAG_SETUP, "VISUALIZZA", SetupFragment.class, args);
		addTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        tabSpec = mTabHost.newTabSpec(TAG_AREAS).setIndicator(prepareTabView("Preferiti", R.drawable.ic_tab_areas));
		tabInfo = new TabInfo(TAG_AREAS, "PREFERITI", AreasFragment.class, args);
		addTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        tabSpec = mTabHost.newTabSpec(TAG_PHONES).setIndicator(prepareTabView("Numeri Utili", R.drawable.ic_tab_phones));
		tabInfo = new TabInfo(TAG_PHONES, "NUMERI UTILI", PhonesFragment.class, args);
		addTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        tabSpec = mTabHost.newTabSpec(TAG_INFO).setIndicator(prepareTabView("Sensore", R.drawable.ic_tab_about));
        tabInfo = new TabInfo(TAG_INFO, "SENSORE MOBILE", InfoFragment.class, args);
        		 addTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        
        // Called directly because the change listener is only registered on the next line. This
        // attaches the news fragment as the initial panel without callbacks firing during setup.
        this.onTabChanged(TAG_NEWS);
        mTabHost.setOnTabChangedListener(this);
    }
	
	/**
	 * Inflates the tab indicator with no parent. A missing icon or title view is skipped instead
	 * of failing.
	 */
	private View prepareTabView(String title, int resid) {  
		  final LayoutInflater inflater = LayoutInflater.from(this);  
		  View view = inflater.inflate(R.layout.tabs, null);  
		  final ImageView iv = (ImageView) view.findViewById(R.id.TabImageView);
		  final TextView tv = (TextView) view.findViewById(R.id.tabTitle);
		  if (iv != null)
		  iv.setImageResource(resid);
		  if (tv != null)
		  tv.setText(title);
		  return view;  
	}
	
	/**
	 * Supplies empty zero-size views as tab content. The real panels live in `realtabcontent` and
	 * are switched by fragment transactions in `onTabChanged`.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}
		
		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}
	
	/**
	 * Detaches the previous tab's fragment, then attaches the new one or creates it on first use.
	 * Reselecting the same tab does nothing; an unknown tag detaches the old one and leaves
	 * `mLastTab` null.
	 */
	@Override
	public void onTabChanged(String tag) {
		TabInfo newTab = this.mapTabInfo.get(tag);
		if (mLastTab != newTab) {
			FragmentTransaction ft =
			this.getSupportFragmentManager().beginTransaction();
			if (mLastTab != null) {
				if (mLastTab.fragment != null) {
					ft.detach(mLastTab.fragment);
					}
			}
		if (newTab != null) {
			if (newTab.fragment == null) {
				newTab.fragment =
				Fragment.instantiate(this,
				newTab.cls.getName(), newTab.args);
				ft.add(R.id.realtabcontent, newTab.fragment,
				newTab.tag);
			} else {
				ft.attach(newTab.fragment);
			}
			// Shows the new tab's uppercase title in the panel header.
			final TextView tv = (TextView) findViewById(R.id.tabTitle);
			if (tv != null)  
				tv.setText(newTab.title);
		}

		this.mLastTab = newTab;
		ft.commit();
		// Runs the transaction at once, so the fragment is attached before code such as
		// `refreshNews` reads `mLastTab.fragment`.
		this.getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	private static void addTab(MainFragmentActivity activity,
			TabHost tabHost,
			TabHost.TabSpec tabSpec,
			TabInfo tabInfo) {
				// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();
		// Check to see if we already have a fragment for this
		// tab, probably
		// from a previously saved state.If so, deactivate it,
		// because our
		// initial state is that a tab isn't shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment the manager restored after recreation is detached, because every tab starts
		// unselected until `onTabChanged` attaches one.
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached())
		{
			FragmentTransaction ft =
			activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			// Completes the detach before `tabHost.addTab`, which may select the tab and trigger
			// an attach.
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		tabHost.addTab(tabSpec);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
	    int id = item.getItemId();
	    // The drawer toggle handles the home button first. Any other item falls to search,
	    // newscast, or the superclass.
	    if (mActionBarDrawerToggle == null || ! mActionBarDrawerToggle.onOptionsItemSelected(item)) {
			if (id == R.id.search)
				showSearchActivity();
			else if (id == R.id.newscast) {
				getNewsPlayerListener().onClick(null);
				// Rebuilds the options menu so it reflects the player state just changed by the
				// click.
				supportInvalidateOptionsMenu();
			}else
				return super.onOptionsItemSelected(item);
		}
	    return true;
	}
	
	/**
	 * Switches the main container without animation.
	 */
	public void switchFragment(Class<? extends Fragment> fragmentClass) {
		switchFragmentAnimated(fragmentClass, false);
	}
		
	/**
	 * Identifies the current screen by container id and the wanted one by class-name tag. Asking
	 * for the class already shown only closes the menu and returns early, without updating the
	 * title.
	 */
	private void switchFragmentAnimated(Class<? extends Fragment> fragmentClass, boolean useAnim) {
		//cambia il fragment visualizzato nella schermata in base al fragmentClass
    	//assegnato successivamente al pulsante presente nel menu a scorrimento laterale
		FragmentTransaction transaction;

		// il fragment selezionato è quello corrente? Ok, nascondiamo il menu e
		// non facciamo nulla
		transaction = mFragmentManager.beginTransaction();
		// The slide animation is used only on phones and only when requested. The back button is
		// the only caller that asks for it.
		if (isPhone && useAnim)
			transaction.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right);

		// The current screen is detached, not removed, so it keeps its instance and can be
		// reattached later through its tag.
		Fragment f = mFragmentManager.findFragmentById(R.id.currentfragment);
		if (null != f) {
			if (f.getClass() == fragmentClass) {
				setMenuVisible(false);
				return;
			}

			// se la schermata corrente fosse un'altra, viene messa in pausa
			transaction.detach(f);
		}

		f = mFragmentManager.findFragmentByTag(fragmentClass.getName());
		if (null == f) {
			// non è stata trovata alcuna occorrenza, quindi creiamola
			try {
				// Needs a public no-argument constructor. Retained instances survive configuration
				// changes while detached.
				f = fragmentClass.newInstance();
				f.setRetainInstance(true);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			transaction.add(R.id.currentfragment, f, fragmentClass.getName());
		} else {
			transaction.attach(f);
		}

		transaction.commit();

		// Executes immediately so the title update below and callers that look up the map right
		// after switching see the new fragment.
		mFragmentManager.executePendingTransactions();
		if (isPhone)
			setMenuVisible(false);
		updateActionBarTitle();
	}
	
	/**
	 * Entry point for drawer menu items. It behaves the same as `switchFragment`.
	 */
	public void switchMenuItem(Class<? extends Fragment> itemClass) {
		// quando si seleziona una voce dal menu, carichiamo la schermata
		// corrispondente
		switchFragmentAnimated(itemClass, false);
	}
	
	/**
	 * Shows the map first, then centers it. The lookup by tag works right away because the switch
	 * already executed its transaction.
	 */
	public void showLocationInMap(LatLng pos, float zoomLvl) {
		switchFragment(SupportMapFragmentTraffic.class);
		
		SupportMapFragmentTraffic mapFragment = (SupportMapFragmentTraffic) mFragmentManager
				.findFragmentByTag(SupportMapFragmentTraffic.class.getName());
		if (null != mapFragment)
			mapFragment.centerOnLocation(pos, zoomLvl);
	}
	
	/**
	 * On tablets the news panel sits beside the map, so new bounds refresh it.
	 */
	public void changeMapBounds(LatLngBounds mapBounds) {
		this.mapBounds = mapBounds;

		if (!isPhone)
			refreshNews();
	}
	
	public LatLngBounds mapBounds() {
		return mapBounds;
	}
	
	@Override
	public void onResume() {
		Log.d("MiPApp", "Activity resume");
		
		super.onResume();
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		// Only the presence of the key is tested, not its value.
		boolean tosAccepted = sp.contains("AcceptedTos");
		if (!tosAccepted) {
			// non è mai stata accettata, faccio leggere il disclaimer
	    	Fragment prev = getSupportFragmentManager().findFragmentByTag("DialogFragment.class");
	    	if (null == prev)
	    	{
	    		DialogFragment disc = new DisclaimerFragment();
				disc.show(getSupportFragmentManager(), "DialogFragment.class");
	    	}
		} else if (mIsStartup)
			// Controlla se la localizzazione è abilitata, se no proponi all'utente
			// di attivarla
			showActivateLocalizationDialog();
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// New data affects both markers and traffic, so both flags are sent. The news
				// panel is refreshed as well.
				refreshMap(SupportMapFragmentTraffic.REFRESH_MARKERS | SupportMapFragmentTraffic.REFRESH_TRAFFIC); // Aggiorna la mappa con tutti i nuovi dati
				refreshNews();
			}
		};
		// Uses the application context. `onPause` unregisters through the same singleton, so each
		// receiver instance is removed.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiver, new IntentFilter("it.belmedex.mip.UPDATED"));
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(npl.pReceiver, new IntentFilter("it.belmedex.mip.GOTNEWS"));
		
		mGpsOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new EnableGPSDialogFragment()
				.show(getSupportFragmentManager(), "enableGpsDialog");
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mGpsOffReceiver, new IntentFilter("it.belmedex.mip.GPSOFF"));
		
		// When a network becomes connected, the data manager is told to update at once instead of
		// waiting. Failures are only logged.
		mConnReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					MiPApp app = (MiPApp) getApplication();
					DataManager dm = app.getDataManager();
					try {
						ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
					    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					    if (networkInfo != null && networkInfo.isConnected()) {
					        Log.d("Connectivity_action", "Connection active: " + networkInfo);
					        if (dm != null)
					        	dm.forceUpdateTask();
					    }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			
		// While the activity is visible the position tracker runs in foreground mode. `onPause`
		// sets it back to background.
		PositionTracker pt = ((MiPApp) getApplication()).getPositionTracker();
		if (null != pt)
			pt.setBackground(false);
		
		// Any later resume in the same instance, such as returning from settings, will not show
		// the startup dialog again.
		mIsStartup = false;
	}
	
	@Override
	public void onPause() {
		// Undoes exactly the four registrations made in `onResume`.
		super.onPause();
		LocalBroadcastManager.getInstance(this.getApplicationContext())
				.unregisterReceiver(mReceiver);
		LocalBroadcastManager.getInstance(this.getApplicationContext())
				.unregisterReceiver(npl.pReceiver);
		LocalBroadcastManager.getInstance(this.getApplicationContext())
				.unregisterReceiver(mGpsOffReceiver);
		
		unregisterReceiver(mConnReceiver);
		
		PositionTracker pt = ((MiPApp) getApplication()).getPositionTracker();
		if (null != pt) 
			pt.setBackground(true);
	}
	
	/*
	 * Registrazione su Google Analytics
	 */
	@Override
	public void onStart() {
	  super.onStart();
	  // Starts analytics tracking for this activity; `onStop` stops it.
	  EasyTracker.getInstance(this).activityStart(this);
	  // Rebuilds the options menu on each start.
	  supportInvalidateOptionsMenu();
	}

	@Override
	public void onStop() {
	  super.onStop();
	  // Ends the analytics session opened in `onStart`.
	  EasyTracker.getInstance(this).activityStop(this);
	}
	
	/*
	 * Utility methods
	 */
	public int mapPendingUpdate() { return mapPendingUpdate; }
	/**
	 * Clears every pending flag. The map fragment calls this after it has applied the refresh work
	 * read from `mapPendingUpdate()`.
	 */
	public void resetMapPendingUpdate() { mapPendingUpdate = SupportMapFragmentTraffic.REFRESH_NONE; }
	
	public void showActivateLocalizationDialog() {
		// Without the startup flag, the dialog shows whenever localization is off.
		showActivateLocalizationDialog(false);
	}
	/**
	 * True only between `onCreate` without saved state and the end of the first `onResume`.
	 */
	private boolean mIsStartup = false;
	/**
	 * With `startup` true, the dialog shows only during that first resume. Example: startup true
	 * after rotation gives `mIsStartup` false, so no dialog appears.
	 */
	public void showActivateLocalizationDialog(boolean startup) {
		// se la localizzazione dell'avvio dell'app non è attiva, lanciamo il
		// dialog
		if (!Utils.isLocalizationEnabled(this) && (!startup || mIsStartup)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
			// Setting Dialog Message
			alertDialog
					.setMessage(R.string.activate_localization_dialog_message);

			alertDialog.setTitle(R.string.activate_localization_dialog_title);

			// Setting Positive "Yes" Button
			alertDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Opens the system location settings. A missing settings screen is
							// caught and only logged. The negative button just dismisses the
							// dialog.
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							try {
								startActivityForResult(intent,
										REQUEST_ACTIVATE_LOCATION);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			// Setting Negative "NO" Button
			alertDialog.setNegativeButton(R.string.no, null);

			// Showing Alert Message
			alertDialog.show();
		}
	}
	
	/**
	 * Delivers the flags now if the map is resumed. Otherwise it ORs them into `mapPendingUpdate`,
	 * so nothing requested while the map was away is lost.
	 */
	private void refreshMap(int mapUpdate) {
		SupportMapFragmentTraffic mapFragment = (SupportMapFragmentTraffic) mFragmentManager
				.findFragmentByTag(SupportMapFragmentTraffic.class.getName());
		if (mapFragment != null && mapFragment.isResumed()) {
			mapFragment.refreshData(mapUpdate);
		} else
			mapPendingUpdate |= mapUpdate;
	}

	// Se nel tab di notizie richiede un refresh
	private void refreshNews() {
		// `mTabHost` is null on phones, so this only works on tablets, and only when the news tab
		// is current and its fragment is resumed.
		if (null != mTabHost && mTabHost.getCurrentTabTag() == TAG_NEWS) {
			if (mLastTab.fragment != null) {
				NewsFragment f = (NewsFragment) mLastTab.fragment;
				if (null != f && f.isResumed())
				// se la schermata notizie è selezionata refresha il contenuto
				f.onRefreshData();
			}
		}
	}
	
	private void showSearchActivity() {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra(SearchActivity.EXTRA_SEARCH_STRING, mLastSearchString);
		// Prefills the search with the last query.
		startActivityForResult(i, REQUEST_SEARCH_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, shows the map and centers it on the returned coordinates. If an extra is
		// missing, 45.0 latitude or 7.0 longitude is used.
		if (requestCode == REQUEST_SEARCH_ACTIVITY && resultCode == RESULT_OK && data != null) {
			// visualizza la mappa
			switchFragment(SupportMapFragmentTraffic.class);

			SupportMapFragmentTraffic mapFragment = (SupportMapFragmentTraffic) mFragmentManager
					.findFragmentByTag(SupportMapFragmentTraffic.class.getName());

			if (null != mapFragment) {
				double lat = data.getDoubleExtra(SearchActivity.EXTRA_LATITUDE, 45.0);
				double lon = data.getDoubleExtra(SearchActivity.EXTRA_LONGITUDE, 7.0);

				mLastSearchString = data	.getCharSequenceExtra(SearchActivity.EXTRA_SEARCH_STRING);
				LatLng pos = new LatLng(lat, lon);

				// Turns off my-location tracking before moving the camera to the search result,
				// then marks the result.
				mapFragment.setTrackMyLocationEnabled(false);
				mapFragment.centerOnLocation(pos, getResources().getInteger( R.integer.search_zoom_level));

				mapFragment.addSearchResultMarker(pos);
			}
		} else if (requestCode == REQUEST_SEARCH_ACTIVITY && resultCode == RESULT_CANCELED)
			mLastSearchString = "";
		else if (requestCode == REQUEST_ENABLE_GPS) {
			PositionTracker pt = ((MiPApp) getApplication()).getPositionTracker();
			if (null != pt && pt.isGPSEnabled() && !pt.isFCDEnabled())
				pt.setFCDEnabled(true);
		}
	}
	
	/**
	 * Drives the newscast button. A click in SILENT downloads and moves to DOWNLOADING, and the
	 * GOTNEWS broadcast then prepares a player. `onPrepared` starts it as PLAYING, and completion
	 * or a second click returns to SILENT.
	 */
	public class NewsPlayerListener implements View.OnClickListener,
			MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
		private PlayStatus status;
		private MediaPlayer mp;
		private ImageButton button;

		/**
		 * Private, so only the outer activity creates it; `onCreate` does so once per activity
		 * instance.
		 */
		private NewsPlayerListener() {
			status = PlayStatus.SILENT;
		}

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// A click during download has already set SILENT, so a player that finishes preparing
			// after that is not started but released.
			if (status != PlayStatus.DOWNLOADING) {
				// Interrompi l'esecuzione
				mediaPlayer.release();
				mp = null;
			} else {
				status = PlayStatus.PLAYING;
				// `mp` is the same player as `mediaPlayer` here, because `pReceiver` assigns it
				// before preparing.
				mp.start();
				showStatus();
			}
		}

		/**
		 * Ends playback and frees the player. An error in `onError` also ends up here, since that
		 * listener returns false.
		 */
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			status = PlayStatus.SILENT;
			mp.release();
			mp = null;
			showStatus();
		}

		/**
		 * The view argument is unused, which lets the options menu call this with null.
		 */
		@Override
		public void onClick(View v) {
			MiPApp app = (MiPApp) getApplication();
			DataManager dmgr = app.getDataManager();
			switch (status) {
			case SILENT:
				// Download completion is reported asynchronously through the GOTNEWS broadcast,
				// which `pReceiver` handles.
				dmgr.downloadNews();
				status = PlayStatus.DOWNLOADING;
				break;

			case PLAYING:
				status = PlayStatus.SILENT;
				if (null != mp) {
					mp.stop();
					mp.release();
					mp = null;
				}
				break;

			case DOWNLOADING:
				// Cancels only the wait. A later news broadcast is ignored, and a player already
				// preparing is released in `onPrepared`.
				status = PlayStatus.SILENT;
				break;
			}
			showStatus();
			Log.d("NewsPlayer", "Click su bottone, stato = " + status);
		}

		/**
		 * Registered by the activity in `onResume` and removed in `onPause`, so news that arrives
		 * while the screen is away is not played.
		 */
		private BroadcastReceiver pReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Ignores news the user did not request or has since cancelled.
				if (status != PlayStatus.DOWNLOADING)
					return;

				try {
					MiPApp app = (MiPApp) getApplication();
					DataManager dm = app.getDataManager();
					File f = dm.getNewsFile();
					// A player still preparing for an earlier request is released first.
					if (mp != null)
						mp.release();
					mp = new MediaPlayer();
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Plays the downloaded file from local storage through the music audio stream.
					mp.setDataSource(getApplicationContext(), Uri.fromFile(f));
					mp.setOnPreparedListener(NewsPlayerListener.this);
					mp.setOnCompletionListener(NewsPlayerListener.this);
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp,
								int what, int extra) {
							Log.w("OnErrorListener",
									"Error in preparing? " + what + "/"
											+ extra);
							// Returning false makes `MediaPlayer` call the completion listener,
							// which resets the state to SILENT and releases the player.
							return false;
						}
					});
					mp.prepareAsync();
				} catch (IOException e) {
					Toast t = Toast.makeText(context, "Errore nella riproduzione del notiziario", Toast.LENGTH_SHORT);
					t.show();
					mp.release();
					mp = null;
					status = PlayStatus.SILENT;
				}
				showStatus();
			}
		};

		/**
		 * The view that owns the button hands it in so its icon follows the state; null detaches
		 * it so no stale view is updated.
		 */
		public void setButton(ImageButton btn) {
			if (null == btn)
				button = null;
			else {
				button = btn;
				showStatus();
			}
		}

		private void showStatus() {
			if (null != button) {
				int id = R.drawable.ic_btn_podcast;
				// Both PLAYING and DOWNLOADING show the off icon, so the button offers stopping
				// while either is active. Only SILENT shows the plain podcast icon.
				if (status == PlayStatus.PLAYING)
					id = R.drawable.ic_btn_podcast_off;
				else if (status == PlayStatus.DOWNLOADING)
					id = R.drawable.ic_btn_podcast_off;
				button.setBackgroundResource(id);
			}
		}

		public void stopAudio() {
			// Acts only while PLAYING. A pending download is left as it is.
			if (status == PlayStatus.PLAYING) {
				// Interrompi l'esecuzione
				status = PlayStatus.SILENT;
				if (null != mp) {
					mp.stop();
					mp.release();
				}
			}

			showStatus();
		}

		public boolean isSilent() {
			return status == PlayStatus.SILENT;
		}
	}
	
	public NewsPlayerListener getNewsPlayerListener() {
		return npl;
	}
	
	@Override
	public void onNewsSelected(LatLng pos, String entityId) {
		if (isPhone)
			switchFragment(SupportMapFragmentTraffic.class);
		
		SupportMapFragmentTraffic mapFragment = (SupportMapFragmentTraffic) mFragmentManager
				.findFragmentByTag(SupportMapFragmentTraffic.class.getName());
		if (null != mapFragment && null != mapFragment.getMap()) {
			// A marker inside the visible region gets its info window at once. Otherwise only its
			// id is recorded as selected before the camera moves.
			if (mapFragment.getMap().getProjection().getVisibleRegion().latLngBounds.contains(pos))
				mapFragment.showInfoWindowForMarker(entityId);
			else
				mapFragment.setSelectedMarkerId(entityId);
			
			mapFragment.centerOnLocation(pos, getResources().getInteger(R.integer.news_selected_zoom_level));
		}
	}
	
	@Override
	public void onMarkersViewChanged() {
		// A change of the markers shown in the setup panel needs only a marker refresh.
		refreshMap(SupportMapFragmentTraffic.REFRESH_MARKERS);
	}
	
	@Override
	public void onTrafficViewChanged() {
		// A change of the traffic shown in the setup panel needs only a traffic refresh.
		refreshMap(SupportMapFragmentTraffic.REFRESH_TRAFFIC);
	}
		
	public void call(String num) {
		try {
			// `ACTION_DIAL` opens the dialer with the number filled in, without placing the call.
			// If no app handles it, a message is shown.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + num));
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("MiPApp", "Call failed", e);
			Toast t = Toast.makeText(this, "Nessuna applicazione per effettuare telefonate.", Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then returns any other screen to the map with the
		// slide animation. On the map, if `hideAllInfoWindows` returns false, the exit
		// confirmation appears.
		if (isMenuVisible())
			setMenuVisible(false);
		else {
			Fragment fragment = mFragmentManager
					.findFragmentById(R.id.currentfragment);
			SupportMapFragmentTraffic smf = null;
			if (fragment instanceof SupportMapFragmentTraffic)
				smf = (SupportMapFragmentTraffic) fragment;
			if (null == smf)
				switchFragmentAnimated(SupportMapFragmentTraffic.class, true);
			else
			{
				if (!smf.hideAllInfoWindows())
					showConfirmExitDialog();
			}
		}
	}
	
	private void showConfirmExitDialog()
	{
		// Only the exit button finishes the activity; cancel just dismisses the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
		
		alertDialog.setTitle(R.string.confirm_exit_title);

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(R.string.cancel, null);

		// Showing Alert Message
		alertDialog.show();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer and is always consumed, even on tablets where
		// there is no drawer to move.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggle();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
	
	private void updateActionBarTitle() {
		Fragment fragment = mFragmentManager
				.findFragmentById(R.id.currentfragment);
		// Picks the title by the class of the fragment in the main container. An empty container
		// or an unlisted class gives an empty title.
		CharSequence title = fragment == null ? "" 
				: fragment instanceof SupportMapFragmentTraffic ? getString(R.string.textviewmap)
				: fragment instanceof NewsFragment ? getString(R.string.textviewnews)
				: fragment instanceof SetupFragment ? getString(R.string.textviewsetup) 
				: fragment instanceof AreasFragment ? getString(R.string.textviewarea) 
				: fragment instanceof PhonesFragment ? getString(R.string.textviewphone) 
				: fragment instanceof InfoFragment ? getString(R.string.textviewabout) 
				: fragment instanceof CreditsFragment ? getString(R.string.textviewcredits) 
				: "";
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setTitle(title);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Keeps the drawer icon consistent after a configuration change; tablets have no toggle.
	    if (mActionBarDrawerToggle != null)
	    	mActionBarDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mActionBarDrawerToggle != null)
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mActionBarDrawerToggle.syncState();
	}
	
	/*
	 * Menu slide
	 */
	private void toggle() {
		// Works from the drawer's on-screen visibility.
		setMenuVisible(!isMenuVisible());
	}

	/**
	 * Does nothing when there is no drawer layout or no `left_drawer` view, as on tablets.
	 */
	private void setMenuVisible(boolean visible) {
		if (null != mDrawerLayout) {
			View drawer = findViewById(R.id.left_drawer);
			if (null != drawer) {
				if (visible)
					mDrawerLayout.openDrawer(drawer);
				else
					mDrawerLayout.closeDrawer(drawer);
			}
		}
	}

	private boolean isMenuVisible() {
		boolean isOpened = false;
		if (null != mDrawerLayout) {
			View drawer = findViewById(R.id.left_drawer);
			if (null != drawer) {
				// `isDrawerVisible` is also true while the drawer is partly open or sliding, so
				// back during a slide closes it.
				isOpened = mDrawerLayout.isDrawerVisible(drawer);
			}
		}
		return isOpened;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the activity ends, the tracker leaves background mode and floating car data is
		// switched off.
		PositionTracker pt = ((MiPApp) getApplication()).getPositionTracker();
		if (null != pt) {
			pt.setBackground(false);
			pt.setFCDEnabled(false);
		}
	}
	
	/**
	 * Tab record. `fragment` stays null until the tab is first selected or a restored fragment is
	 * found in `addTab`.
	 */
	private class TabInfo {
		private String tag;
		private String title;
		private Class<? extends Fragment> cls;
		private Fragment fragment;
		private Bundle args;
		TabInfo(String tag, String title, Class<? extends Fragment> cls, Bundle args) {
			this.tag = tag;
			this.title = title;
			this.cls = cls;
			this.args = args;
		}
	}
	
	/**
	 * States of the newscast player cycle described in `NewsPlayerListener`.
	 */
	private enum PlayStatus {
		SILENT, DOWNLOADING, PLAYING
	}
}
