/*
 * A section-list entry that wraps one event JSON object. getView lets EntryItem build a newsrow
 * row and hands it to DetailInfo, and the accessors read the id and coordinates that are passed on
 * when a row is clicked.
 */
package it.belmedex.mip.view;

import android.view.LayoutInflater;
import android.view.View;

import it.belmedex.mip.R;
import it.belmedex.mip.view.sectionlist.EntryItem;

import org.json.JSONObject;

public class NewsListItem extends EntryItem {
	private JSONObject event;

	public NewsListItem(JSONObject event) {
		super();
		this.event = event;
	}

	@Override
	public int getLayout() {
		return R.layout.newsrow;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view = super.getView(inflater, convertView);
		if (view != null) {
			// The row built by EntryItem is passed to DetailInfo, and whatever detailView returns
			// becomes the row.
			DetailInfo detail = new DetailInfo(event, inflater, view);
			view = detail.detailView();
		}
		return view;
	}
	
	public String id() {
		// Missing keys do not throw, because optString and optDouble return defaults instead.
		return event.optString("id");
	}
	
	public double posLat() {
		return event.optDouble("lat");
	}
	
	public double posLng() {
		return event.optDouble("lng");
	}
}
