/*
 * Builds the settings screen: a sectioned multiple-choice list of event categories and
 * point-of-interest categories, plus a traffic switch. onActivityCreated fills the rows, hands
 * them to a SectionListAdapter, and restores the checked rows and switch state from the activity's
 * preferences. Each click or toggle writes the full current state back under "EventsOn" or
 * "TrafficOn" and then notifies the host activity. The host is captured in onAttach, so it is set
 * before onActivityCreated runs.
 */
package it.belmedex.mip.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import it.belmedex.mip.MiPApp;
import it.belmedex.mip.R;
import it.belmedex.mip.data.DataManager;
import it.belmedex.mip.view.sectionlist.SLItem;
import it.belmedex.mip.view.sectionlist.SectionListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class SetupFragment extends ListFragment {
    /**
     * Rows in display order. The same list is passed to the adapter, so index i here is adapter
     * and list position i, and check state is kept by that position.
     */
    private ArrayList<SLItem> items = new ArrayList<>();
    /**
     * Host activity, cast in onAttach; receives a callback after each saved change.
     */
    private OnSetupChangedListener mListener;
    /**
     * Activity-scoped preferences holding the comma-separated "EventsOn" keys and the "TrafficOn"
     * flag.
     */
    private SharedPreferences prefs;

    public SetupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.setup,null);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here, with the activity's name in the
        // message.
        try {
            mListener = (OnSetupChangedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSetupChangedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Clearing first keeps a second pass from appending the same rows again.
        items.clear();

        items.add(new SetupListSection(getString(R.string.events)));
        // The first argument is the category key that gets stored in "EventsOn"; the title and
        // icon are only for display.
        items.add(new SetupListItem("traffic",getString(R.string.events_cod), R.drawable.ic_cell_traffico));
        items.add(new SetupListItem("closure",getString(R.string.events_cc), R.drawable.ic_cell_chiusura));
        items.add(new SetupListItem("weather",getString(R.string.events_atm), R.drawable.ic_cell_temporale));
        items.add(new SetupListItem("others",getString(R.string.events_alt), R.drawable.ic_cell_catene));

        items.add(new SetupListSection(getString(R.string.poi)));

        DataManager dm = ((MiPApp) getActivity().getApplication()).getDataManager();
        JSONArray poiCats = null;
        // Without a DataManager the point-of-interest header is shown with no rows under it.
        if (dm != null)
            poiCats = dm.getPoiCategories();
        for (int i = 0; poiCats != null && i < poiCats.length(); i++) {
            // Each category is an array: element 0 is the key, which also names the icon as
            // "ic_cell_" + key, and element 1 is the title.
            JSONArray poi = poiCats.optJSONArray(i);
            int iconId = getActivity().getResources().getIdentifier("ic_cell_" + poi.optString(0), "drawable", getActivity().getPackageName());
            items.add(new SetupListItem(poi.optString(0), poi.optString(1), iconId));
        }

        SectionListAdapter menuAdapter = new SectionListAdapter(getActivity(),items);
        setListAdapter(menuAdapter);
        // Multiple choice lets several categories stay checked at once. ItemClickListener reads
        // the checked positions back from this list view.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ItemClickListener itemListener = new ItemClickListener();
        getListView().setOnItemClickListener(itemListener);
        prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean trafficOn = prefs.getBoolean("TrafficOn",false);
        Switch trafficSwitch = (Switch) getView().findViewById(R.id.toggleTraffic);
        trafficSwitch.setChecked(trafficOn);
        TrafficChangeListener trafficListener = new TrafficChangeListener();
        trafficSwitch.setOnCheckedChangeListener(trafficListener);

        // Restores the selection by matching every stored key against every row's key. For
        // example, with the fixed rows (header 0, traffic 1, closure 2, weather 3, others 4), a
        // stored "traffic,weather" checks positions 1 and 3.
        String[] eventsPoi = prefs.getString("EventsOn","").split(",");
        for (String e : eventsPoi) {
            for (int i = 0; i < items.size(); i++) {
                Object item = getListView().getAdapter().getItem(i);
                // Header rows have no key and are skipped.
                if (item instanceof SetupListItem) {
                    if (e.equals(((SetupListItem) item).cat())) {
                        // setItemChecked does not fire the click listener, so restoring neither
                        // rewrites the preference nor notifies the host.
                        getListView().setItemChecked(i, true);
                    }
                }
            }
        }
    }

    /**
     * Saves the switch state and tells the host that the traffic layer changed.
     */
    public class TrafficChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences prefs = SetupFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("TrafficOn", isChecked);
            ed.apply();
            if (mListener != null)
                mListener.onTrafficViewChanged();
        }
    }

    /**
     * Rebuilds the whole selection from the list's checked positions on every click, so the stored
     * string always mirrors what is checked.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StringBuffer selections = new StringBuffer("");
            // The array can hold false entries for unchecked positions, and only the true ones are
            // kept. Its keys come out in ascending order, so checked positions 3 and 1 give
            // "traffic,weather".
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    int idx = checkedItems.keyAt(i);
                    // The comma goes only between entries, so the string has no leading or
                    // trailing separator.
                    if (selections.length() > 0 )
                        selections.append(",");
                    // Only category rows can be checked, because headers are disabled in the
                    // adapter and the restore loop skips them.
                    SetupListItem item = (SetupListItem) getListView().getAdapter().getItem(idx);
                    selections.append(item.cat());
                }
            }
            Log.d("list","lista cat:"+selections);
            prefs = SetupFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Replaces the previous value entirely; nothing checked stores an empty string.
            ed.putString("EventsOn",selections.toString());
            ed.apply();

            if (mListener != null)
                mListener.onMarkersViewChanged();
        }
    }
    /**
     * Implemented by the host activity; each method is called after the matching preference has
     * been written.
     */
    public interface OnSetupChangedListener {
        void onTrafficViewChanged();
        void onMarkersViewChanged();
    }
}
