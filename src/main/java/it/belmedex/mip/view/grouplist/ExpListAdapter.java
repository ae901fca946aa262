/*
 * Adapts a list of ParentItem groups and their ChildItem lists for an ExpandableListView. Counts
 * and lookups go by position into groups, and the items build their own row views through the
 * shared LayoutInflater, reusing convertView.
 */
package it.belmedex.mip.view.grouplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * Groups are the ParentItems, children their items; each builds its own row.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {
    private ArrayList<ParentItem> groups;
    private LayoutInflater inflater;

    public ExpListAdapter(Context context, ArrayList<ParentItem> groups) {
        this.groups = groups;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<ChildItem> items = groups.get(groupPosition).getItems();
        // A group whose item list is null counts as having no children, so it shows no rows under
        // it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they change when groups move; hasStableIds returns false to
        // match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return groups.get(groupPosition).getView(inflater, convertView);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Casts to ChildItem because getChild returns Object; the child builds its row with the
        // cached inflater.
        return ((ChildItem) getChild(groupPosition, childPosition)).getView(inflater, convertView);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
