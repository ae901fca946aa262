/*
 * Builds the sliding menu list and turns a tapped entry into a fragment switch in the host
 * activity. Each entry carries the full class name of a fragment; on a tap that name is loaded
 * back into a Class and handed to MainFragmentActivity.switchMenuItem, so the host must be that
 * activity. The entries are created in onActivityCreated, when getString can use the attached
 * activity's resources, and shown through a SectionListAdapter.
 */
package it.belmedex.mip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.belmedex.mip.view.AreasFragment;
import it.belmedex.mip.view.CreditsFragment;
import it.belmedex.mip.view.InfoFragment;
import it.belmedex.mip.view.NewsFragment;
import it.belmedex.mip.view.PhonesFragment;
import it.belmedex.mip.view.SetupFragment;
import it.belmedex.mip.view.SupportMapFragmentTraffic;
import it.belmedex.mip.view.sectionlist.SLItem;
import it.belmedex.mip.view.sectionlist.SectionListAdapter;

import java.util.ArrayList;

public class SlidingMenuFragment extends ListFragment {
    /**
     * Filled in onActivityCreated and passed to the adapter, in the order the entries are added.
     */
    private ArrayList<SLItem> items = new ArrayList<SLItem>();
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        return inflater.inflate(R.layout.slidingmenulist, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);       

        // Names come from getName(), the fully qualified form that Class.forName expects in
        // onListItemClick.
        items.add(new MenuItem(SupportMapFragmentTraffic.class.getName(),
                getString(R.string.textmenumap), R.drawable.ic_menu_map));        
        
        items.add(new MenuItem(NewsFragment.class.getName(),
                getString(R.string.textmenunews), R.drawable.ic_menu_news));        
        
        items.add(new MenuItem(SetupFragment.class.getName(),
                getString(R.string.textmenusetup), R.drawable.ic_menu_setup));        
        
        items.add(new MenuItem(AreasFragment.class.getName(),
                getString(R.string.textmenuarea), R.drawable.ic_menu_area));        

        items.add(new MenuItem(PhonesFragment.class.getName(),
                getString(R.string.textmenuphone), R.drawable.ic_menu_phone));        

        items.add(new MenuItem(InfoFragment.class.getName(),
                getString(R.string.textmenuabout), R.drawable.ic_menu_about));        

        items.add(new MenuItem(CreditsFragment.class.getName(),
                getString(R.string.textmenucredits), R.drawable.ic_menu_credits));             

        SectionListAdapter menuAdapter = new SectionListAdapter( getActivity(), items);
        setListAdapter(menuAdapter);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // Rows that aren't MenuItem instances are ignored on tap.
        if (lv.getItemAtPosition(position) instanceof MenuItem) {
            MenuItem selectedItem = (MenuItem) lv
                    .getItemAtPosition(position);
            Class <? extends Fragment> itemClass = null;
            try {
                // asSubclass throws ClassCastException if the named class isn't a Fragment; if the
                // class can't be found, the trace is printed and null is passed on to switchItem.
                itemClass = Class.forName(selectedItem.className()).asSubclass(Fragment.class);
            } catch (ClassNotFoundException e) { e.printStackTrace(); }
            switchItem(itemClass);
        }
    }

    private void switchItem(Class <? extends Fragment> itemClass) {
        // getActivity() is null once the fragment is detached, and then the tap does nothing; the
        // cast fails for any host other than MainFragmentActivity.
        if (getActivity() != null) {
            MainFragmentActivity mfa = (MainFragmentActivity) getActivity();
            mfa.switchMenuItem(itemClass);
        }
    }
}
