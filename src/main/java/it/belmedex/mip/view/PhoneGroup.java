/*
 * A list group header for phone entries, drawn with the phonegroup layout.
 */
package it.belmedex.mip.view;

import it.belmedex.mip.R;
import it.belmedex.mip.view.grouplist.ParentItem;

public class PhoneGroup extends ParentItem {
	public PhoneGroup(String name) {
		super(name);
	}


	@Override
	public int getLayout() {
		return R.layout.phonegroup;
	}

}
