package it.belmedex.mip.view.grouplist;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row shown under a group, which builds its own view.
 */
public interface ChildItem {
    public View getView(LayoutInflater inflater, View convertView);

}
