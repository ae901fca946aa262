/*
 * Header row of a sectioned list: it reports the header row type and puts its title into
 * R.id.title of its layout, reusing convertView when one is given.
 */
package it.belmedex.mip.view.sectionlist;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.belmedex.mip.R;

/**
 * Header row that shows a title. Subclasses give the layout.
 */
public class SectionItem implements SLItem {
    private String title;

    public SectionItem(String title) {
        this.title = title;
    }

    @Override
    public int getViewType() {
        return SectionListAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public int getLayout() {
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(getLayout(), null);
        TextView title = (TextView) view.findViewById(R.id.title);
        // A layout without a title view is returned as inflated rather than failing.
        if (title != null)
            title.setText(this.title);
        return view;
    }
}
