/*
 * A search result row that keeps the address text through its parent class, plus the map position
 * that a click passes to SearchActivity.
 */
package it.belmedex.mip.view;

import com.google.android.gms.maps.model.LatLng;

import it.belmedex.mip.R;
import it.belmedex.mip.view.sectionlist.EntryItemStd;

public class SearchListItem extends EntryItemStd {

	private LatLng pos;
	
	public SearchListItem(String title, LatLng pos) {
		super(title, 0);
		this.pos = pos;
	}

	@Override
	public int getLayout() {
		return R.layout.searchrow;
	}
	
	public LatLng pos() {
		return pos;
	}
}
