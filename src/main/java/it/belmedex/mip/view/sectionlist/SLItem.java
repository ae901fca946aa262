package it.belmedex.mip.view.sectionlist;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Row contract for SectionListAdapter; getViewType must return a RowType ordinal.
 */
public interface SLItem {
    public int getViewType();
    public int getLayout();
    public View getView(LayoutInflater inflater, View convertView);

}
