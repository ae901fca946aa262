/*
 * Searches addresses as the user types and lists them for picking. Each text change replaces the
 * running SearchLocationAsyncTask. That task clears the shared addressList on the UI thread,
 * geocodes in the background into its own list, then appends those results and refreshes the
 * adapter. Only results inside searchBounds are kept. Tapping a row passes its stored position to
 * the hosting SearchActivity.
 */
package it.belmedex.mip.view;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.belmedex.mip.R;
import it.belmedex.mip.SearchActivity;
import it.belmedex.mip.view.sectionlist.SLItem;
import it.belmedex.mip.view.sectionlist.SectionListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends ListFragment {
	
	private ProgressBar pb;
	
	private Geocoder 	coder;

	private SearchLocationAsyncTask searchTask;
		
	private SectionListAdapter searchAdapter = null;
	private ArrayList<SLItem> addressList 	 = new ArrayList<>();
	
	/**
	 * Results outside this box are discarded after geocoding. The box given to the geocoder query
	 * differs from it, so a result must lie within both.
	 */
	private final LatLngBounds searchBounds   = new LatLngBounds(new LatLng(43.905808,6.596432), new LatLng(45.498647,9.04089));
	
	public static SearchFragment newInstance() {
		return  new SearchFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.searchlocation, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		pb = (ProgressBar) getView().findViewById(R.id.progressBarSearch);
		
		coder = new Geocoder(getActivity());
		
		super.onActivityCreated(savedInstanceState);
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		// The adapter wraps addressList, which each task clears and refills, so calling
		// notifyDataSetChanged is enough to show new results.
		searchAdapter = new SectionListAdapter(getActivity(), addressList);
		getListView().setAdapter(searchAdapter);

		EditText searchText = (EditText) getView().findViewById(R.id.edit_search);
		if(searchText != null) {
			searchText.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }				
				@Override
				public void afterTextChanged(Editable editable) {
					// Each edit cancels the running search and starts a new one, so only the
					// latest text fills the list. The spinner is hidden when that task finishes.
					pb.setVisibility(View.VISIBLE);
					if(searchTask != null) {
						searchTask.cancel(true);
						searchTask = null;
					}
					searchTask = new SearchLocationAsyncTask(editable.toString());
					searchTask.execute();
				}
			});
		}
	}
	
    private class SearchLocationAsyncTask extends AsyncTask<Void, Void, Void> {
    	
        private String address;
        // Filled in the background; onPostExecute moves them into the list. A search is cancelled
        // only when a newer one replaces it, so it leaves the list and the spinner to that one.
        private final ArrayList<SLItem> results = new ArrayList<SLItem>();
        /**
         * Set when the geocoder throws IOException. onPostExecute then shows a failure toast after
         * adding any results gathered so far.
         */
        private boolean failed;
        
        public SearchLocationAsyncTask(String address) {
        	this.address = address;
        }  
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This runs on the UI thread before doInBackground, so the old results disappear as
            // soon as a new search starts.
            addressList.clear();

            if(getListView() != null) {
            	((SectionListAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	try {
				// geocoder query restricted to a box around the served area
				List<Address> addresses = coder.getFromLocationName(address, 10, 44.008033, 5.810811, 
                                                                    46.652335, 10.205342);
				// At most 10 candidates are requested. A null or empty answer leaves results
				// empty, and the list stays blank.
				if(addresses != null && addresses.size() > 0 && searchAdapter != null) {
					for(Address location : addresses) {
						if(!searchBounds.contains(new LatLng(location.getLatitude(), location.getLongitude())))
							continue;
						// Joins up to three address lines with ", ". For example, the lines "Via
						// Roma 1" and "Torino" with no third line give "Via Roma 1, Torino".
						String addressText = location.getAddressLine(0) +
								             (location.getAddressLine(1) != null ? ( ", " + location.getAddressLine(1)) : "") +
								             (location.getAddressLine(2) != null ? ( ", " + location.getAddressLine(2)) : "");
						SearchListItem item = new SearchListItem(addressText, new LatLng(location.getLatitude(), location.getLongitude()));
						results.add(item);
					}
				}
			} catch (IOException  e) {
				e.printStackTrace();
				failed = true;
			}
        	return null;
        }
        
        @Override
        protected void onPostExecute(Void v) {
        	addressList.addAll(results);
        	// The view is gone when the user has left the screen.
        	if(getView() != null) {
        		((SectionListAdapter)getListView().getAdapter()).notifyDataSetChanged();
        		if(failed)
        			Toast.makeText(getActivity(), "Ricerca non riuscita", Toast.LENGTH_SHORT).show();
			}
        	// The spinner is hidden even when the view is gone.
        	pb.setVisibility(View.GONE);
        }

    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Nothing happens unless the host is a SearchActivity. The click position indexes
		// addressList directly, which is the list the adapter shows.
		SearchActivity activity;
		if(getActivity() instanceof SearchActivity) {
			activity = (SearchActivity) getActivity();
		} else {
			activity = null;
		}
		if(activity != null) {
			SearchListItem item = (SearchListItem) addressList.get(position);
			activity.resultClicked(item.pos());		
		}
	}
	
	/**
	 * Setting the text fires the watcher, so this also starts a new search; a null argument
	 * becomes an empty query.
	 */
	public void setSearchText(CharSequence text) {
		EditText searchText = (EditText) getView().findViewById(R.id.edit_search);
		if(searchText != null) {
			searchText.setText(text==null ? "" : text);
		}
	}
	
	/**
	 * Returns the field's live Editable, or null when the layout has no such field. Like
	 * setSearchText, it needs the view to exist.
	 */
	public CharSequence getSearchText() {
		CharSequence rvalue = null;
		EditText searchText = (EditText) getView().findViewById(R.id.edit_search);
		if(searchText != null) {
			rvalue = searchText.getText();
		}		
		return rvalue;
	}
}
