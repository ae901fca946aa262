/*
 * Shows a list of news events filtered by the map areas and event categories saved in the
 * activity's preferences. Each onResume or onRefreshData call goes through reload, which shows a
 * progress bar and starts a CreateNewsAsyncTask. The task collects items in the background, and
 * onPostExecute moves them into eventList, the list the shared adapter reads. A row click hands
 * the event's position and id to the attached activity, which must implement
 * OnNewsSelectedListener and be a MainFragmentActivity. On phones the fragment also sets the
 * newscast menu icon and stops audio on pause.
 */
package it.belmedex.mip.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.belmedex.mip.AreaData;
import it.belmedex.mip.MainFragmentActivity;
import it.belmedex.mip.MiPApp;
import it.belmedex.mip.R;
import it.belmedex.mip.Utils;
import it.belmedex.mip.data.DataManager;
import it.belmedex.mip.view.sectionlist.SLItem;
import it.belmedex.mip.view.sectionlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends ListFragment {
	/**
	 * Backs newsAdapter and is changed only in the task's UI-thread callbacks, never from
	 * doInBackground.
	 */
	private ArrayList<SLItem> eventList = new ArrayList<SLItem>();
	private SectionListAdapter newsAdapter;
	private ProgressBar pb;
	private TextView mNoNewsTextView;
	/**
	 * Assigned from the background task on each run.
	 */
	private SharedPreferences prefs;

	/**
	 * Interfaccia che implementa l'evento onNewsSelected
	 *
	 */
	public interface OnNewsSelectedListener {
		public void onNewsSelected(LatLng position, String id);
	}
	
	/**
	 * Set in onAttach from the activity. Every row click is reported here.
	 */
	OnNewsSelectedListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news, null);
		mNoNewsTextView = (TextView) view.findViewById(R.id.no_news_text_view);
		if (mNoNewsTextView != null) {
			String text = getResources().getString(R.string.no_news_text);
			// The string resource is parsed as HTML, so any markup in it is rendered in the
			// empty-list message.
			Spanned dText = Html.fromHtml(text);
			mNoNewsTextView.setText(dText);
		}
		return view;
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{ mListener =  (OnNewsSelectedListener) activity;
			 // The fragment adds menu items only on phones, and onDetach turns this off again.
			 setHasOptionsMenu(((MainFragmentActivity) getActivity()).isDevicePhone());
		}
		catch(ClassCastException e){
			throw new ClassCastException (activity.toString() + " must implement OnNewsSelectedListener");
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(((MainFragmentActivity) getActivity()).isDevicePhone())
			((MainFragmentActivity) getActivity()).getNewsPlayerListener().setButton(null);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Crea l'adapter per eventList
		newsAdapter = new SectionListAdapter(getActivity(), eventList);
		Log.d("News","OnActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts a fresh load, because onPause cancels any load still running.
		reload();
	}

	private class CreateNewsAsyncTask extends AsyncTask<Void, Void, Void> {
		// Taken on the UI thread: the background work reads this activity and fills these items,
		// which onPostExecute moves into eventList.
		private final Activity activity = getActivity();
		private final ArrayList<SLItem> items = new ArrayList<SLItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Clearing before the work starts removes old rows while the progress bar is showing.
			eventList.clear();
			if (getListView() != null)
				((SectionListAdapter) getListView().getAdapter()).notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			List<LatLngBounds> areaBounds = new ArrayList<LatLngBounds>();
			prefs = activity.getPreferences(Context.MODE_PRIVATE);

			// Bit i selects area i, so 5 (binary 101) picks areas 0 and 2. A value of 0 leaves
			// areaBounds empty, with no area filter.
			int areas = prefs.getInt("MapAreaSelected", 0);
			if (areas != 0) // appliiamo il mascheramento delle aree selezionate
				for (int i = 0; i < Utils.getInstance().mapAreas().size(); ++i) {
					int pow2 = (int) Math.pow(2, i); // maschera
					if ((areas & pow2) > 0) {
						// Se l'area è selezionata,
						// aggiorniamo i riferimenti alla mappa dell'area
						AreaData mapArea = Utils.getInstance().mapAreas().get(i);
						areaBounds.add(mapArea.bounds());
					}
				}	

			Set<String> categories = new HashSet<String>();
			// Categories are stored comma-separated. Empty entries, such as those between doubled
			// commas, are skipped.
			String[] cats = prefs.getString("EventsOn", "").split(",");
			for (String c : cats)
				if (c != null && !c.equals(""))
					categories.add(c);

			MiPApp app = (MiPApp) activity.getApplication();
			
			DataManager dm = app.getDataManager();
			JSONArray poiCategories = dm != null? dm.getPoiCategories() : null;
			// Any name that is the first element of an entry in the POI categories is dropped from
			// the set, so those names never reach getEvents.
			if (poiCategories != null) {
				for (int i = 0; i < poiCategories.length(); ++i) {
					JSONArray array = poiCategories.optJSONArray(i);
					if (array != null) {
						String category = array.optString(0);
						if (category != null)
							categories.remove(category);
					}
				}
			}
			
			LatLngBounds mapBounds = ((MainFragmentActivity) activity).mapBounds();
			// Without map bounds the list stays empty, and onPostExecute then shows the no-news
			// text.
			if (mapBounds != null) {
				if (app.getDataManager() != null)
					for (JSONObject e : app.getDataManager().getEvents(mapBounds, areaBounds, categories))
						items.add(new NewsListItem(e));

				Log.d("News","finito onbackground");
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task runs this instead of onPostExecute, leaving the list empty and the
			// progress bar hidden, unless a newer reload has taken over.
			if (newsTask != null && newsTask != this)
				return;
			eventList.clear();
			if (pb != null)
				pb.setVisibility(View.GONE);
			Log.d("News","lanciato oncancelled");
		}

		@Override
		protected void onPostExecute(Void v) {
			// Appends to a list that onPreExecute emptied, so only this run's events remain.
			eventList.addAll(items);
			if (getListView() != null)
				((SectionListAdapter) getListView().getAdapter()).notifyDataSetChanged();
			else
				Log.e("News", "listview NULLA!!!");

			// pb was looked up in reload before this task was started.
			pb.setVisibility(View.GONE);
			if (mNoNewsTextView != null) 
				mNoNewsTextView.setVisibility((eventList.size() == 0)? View.VISIBLE : View.GONE);

			Log.d("News","finito onpostexecute");
		}
	}
	
	CreateNewsAsyncTask newsTask;

	public void onRefreshData() {
		Log.d("News","OnRefreshData");
      	reload();
	}
    
	private void reload() {
		Log.d("News","Reload");
		// Relies on the fragment's view existing, which holds in onResume and while the fragment
		// is on screen.
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		getListView().setAdapter(newsAdapter); 
		pb = (ProgressBar) getView().findViewById(R.id.progressBarNews);
		pb.setVisibility(View.VISIBLE);
	
		// A new task starts on every reload, and replaces the previous one.
		if (newsTask != null)
			newsTask.cancel(true);
		// newsTask points to the new task before the old one's onCancelled runs. The old task
		// therefore sees newsTask != this and leaves the fresh list and the progress bar alone.
		newsTask = new CreateNewsAsyncTask();
		newsTask.execute();
	}
	 
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes eventList directly. The cast holds because the task adds only
		// NewsListItem objects.
		NewsListItem item = (NewsListItem) eventList.get(position);
		if (mListener != null)
			mListener.onNewsSelected(new LatLng(item.posLat(), item.posLng()), item.id());
	  }

	@Override
	public void onPause() {
		super.onPause();
		// Clearing newsTask after cancelling lets the cancelled task's onCancelled go on to empty
		// the list and hide the progress bar.
		if(newsTask != null) {
			newsTask.cancel(true);
			newsTask = null;
		}
		if(((MainFragmentActivity) getActivity()).isDevicePhone())
		{
			MainFragmentActivity.NewsPlayerListener npl = ((MainFragmentActivity) getActivity()).getNewsPlayerListener();
			npl.stopAudio();			
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_newsfragment, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Unlike the other callbacks, this one checks the activity's type before casting, so any
		// other host skips the icon update.
		MainFragmentActivity activity = (getActivity() instanceof MainFragmentActivity)? 
			(MainFragmentActivity) getActivity() : null;
			
		if (activity != null) {
			boolean isPhone = activity.isDevicePhone();
			if (isPhone) {
				MainFragmentActivity.NewsPlayerListener playListener = activity.getNewsPlayerListener();
				if (playListener != null) {
					MenuItem newscastItem = menu.findItem(R.id.newscast);
					if (newscastItem != null)
						newscastItem.setIcon(playListener.isSilent() ? R.drawable.ic_newscast: R.drawable.ic_newscast_on);
				}
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		setHasOptionsMenu(false);
	}
}
