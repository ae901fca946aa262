package it.belmedex.mip.view.sectionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Adapter for a list mixing section headers and entries. Each position's view type comes from the
 * item's getViewType, which lets the list recycle views only between rows of the same type. Header
 * positions are disabled, so they cannot be clicked or checked, and each item builds its own view.
 */
public class SectionListAdapter extends ArrayAdapter<SLItem> {
    private ArrayList<SLItem> items;
    private LayoutInflater inflater;

    public enum RowType {
        HEADER_ITEM,
        LIST_ITEM
    }

    public SectionListAdapter(Context context, ArrayList<SLItem> items) {
        super(context, 0, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public int getViewTypeCount() {
        // Two types: HEADER_ITEM is 0 and LIST_ITEM is 1.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end report type 0, the header type.
        return position < items.size() ? items.get(position).getViewType() : 0;
    }



    @Override
    public boolean isEnabled(int position) {
        // A header row can't be clicked, so it is never checked either.
        return getItemViewType(position) != RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on to the item. The list only offers a recycled view from a row of
        // the same type, so a header never receives an entry's view.
        return position < items.size() ? items.get(position).getView(inflater,convertView) : convertView;
    }


}
