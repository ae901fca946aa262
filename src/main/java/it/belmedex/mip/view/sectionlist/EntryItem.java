package it.belmedex.mip.view.sectionlist;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Base list row. getView reuses convertView when one is given; otherwise it inflates getLayout,
 * and a layout of 0 yields a null view.
 */
public class EntryItem implements SLItem {
    @Override
    public int getViewType() {
        return SectionListAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public int getLayout() {
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            // Layout 0 means no layout, so the row produces no view.
            if (getLayout() != 0) {
                view = inflater.inflate(getLayout(),null);
            } else {
                view = null;
            }
        } else {
            view = convertView;
        }
        return view;
    }
}
