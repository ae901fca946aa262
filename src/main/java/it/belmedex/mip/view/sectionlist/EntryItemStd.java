package it.belmedex.mip.view.sectionlist;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.belmedex.mip.R;

/**
 * A list row with a title and an optional resource icon, filled into the R.id.title and R.id.icon
 * views. Its own layout is 0, so the base getView returns null unless a subclass overrides
 * getLayout. An icon value of -1 means no resource icon.
 */
public class EntryItemStd extends EntryItem {

    private String title;
    private int icon;

    public EntryItemStd(String title, int icon) {
        this.icon = icon;
        this.title = title;
    }

    public String title() {
        return title;
    }

    public int icon() {
        return icon;
    }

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
        View view = super.getView(inflater,convertView);
        // The view can be null when the layout is 0.
        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (title != null)
                title.setText(title());
            // Skipping -1 leaves the image for a subclass to set, as SetupListItem does with file
            // icons.
            if ((icon != null) && (this.icon != -1)) {
                icon.setImageDrawable(inflater.getContext().getResources().getDrawable(icon()));
            }
        }
        return view;
    }
}
