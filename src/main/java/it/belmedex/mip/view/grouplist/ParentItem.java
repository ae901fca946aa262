package it.belmedex.mip.view.grouplist;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.belmedex.mip.R;

import java.util.ArrayList;

/**
 * A named group that owns a list of child rows and builds its header view from getLayout. The base
 * layout is 0, so subclasses override getLayout to supply a real one.
 */
public class ParentItem  {
    private String name;
    /**
     * Null until setItems is called; the list given there is stored as is.
     */
    private ArrayList<ChildItem> items;

    public ParentItem(String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }

    public ArrayList<ChildItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ChildItem> items) {
        this.items = items;
    }

    public View getView(LayoutInflater inflater, View convertView) {
        // Always inflates a new view; convertView is not used.
        View view =  inflater.inflate(getLayout(), null);
        TextView nameView = (TextView) view.findViewById(R.id.groupname);
        if (nameView != null)
            nameView.setText(name);
        return view;
    }
    public int getLayout() {
        return 0;
    }
}
