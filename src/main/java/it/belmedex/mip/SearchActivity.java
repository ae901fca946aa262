/*
 * Hosts the search fragment and returns a chosen position to the activity that started it for a
 * result. A search string passed in the starting intent is held until onStart and then placed in
 * the fragment once. When a result is clicked, its latitude, longitude and the current search text
 * go back as extras with RESULT_OK, and the activity closes.
 */
package it.belmedex.mip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import it.belmedex.mip.view.SearchFragment;

public class SearchActivity extends AppCompatActivity {
	
	/**
	 * Extra keys are prefixed with this class's full name; the same search-text key is used for
	 * the incoming text and the returned one.
	 */
	public static final String EXTRA_LATITUDE = SearchActivity.class.getName() + "EXTRA_LATITUDE";
	public static final String EXTRA_LONGITUDE = SearchActivity.class.getName() + "EXTRA_LONGITUDE";
	public static final String EXTRA_SEARCH_STRING = SearchActivity.class.getName() + "EXTRA_SEARCH_STRING";

	SearchFragment mSearchFragment;
	CharSequence mLastSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
		
		mSearchFragment = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.search_fragment);
		
		if(mSearchFragment == null){
			Log.e(SearchActivity.class.getSimpleName(), "Cannot retrive search fragment");
			finish();
		}
		
		mLastSearch = getIntent().getCharSequenceExtra(EXTRA_SEARCH_STRING);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(mLastSearch != null){
			mSearchFragment.setSearchText(mLastSearch);
			// Cleared after use so a later onStart, when the user comes back, doesn't overwrite
			// what they have typed since.
			mLastSearch = null;
		}
	}
	
	public void resultClicked(LatLng pos){
		Intent data = new Intent();
		// Coordinates are stored as doubles under the two keys above.
		data.putExtra(EXTRA_LATITUDE, pos.latitude);
		data.putExtra(EXTRA_LONGITUDE, pos.longitude);
		data.putExtra(EXTRA_SEARCH_STRING, mSearchFragment.getSearchText());
		setResult(RESULT_OK, data);
		finish();
	}
}
