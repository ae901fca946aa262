/*
 * A phone entry for a grouped list that keeps the number given to setPhoneNumber apart from the
 * text shown for it. getView fills a row with the title, the display number and the detail, and
 * getName joins the same three strings with newlines.
 */
package it.belmedex.mip.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.belmedex.mip.R;
import it.belmedex.mip.view.grouplist.ChildItem;

public class InfoPhone extends Phone implements ChildItem {
	private String title, displayNumber, phoneDetail;

	public InfoPhone(String title, String phone, String displayNumber, String phoneDetail) {
		super();
		setPhoneNumber(phone);
		this.title = title;
		this.displayNumber = displayNumber;
		this.phoneDetail= phoneDetail;
	}

	
	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		// A new row is inflated on every call and convertView is not reused. Any TextView the
		// layout lacks is skipped.
		View view = inflater.inflate(R.layout.infophone, null);
		TextView textView = (TextView) view.findViewById(R.id.title);
		TextView textViewPhone = (TextView) view.findViewById(R.id.phone);
		TextView textPhoneDetail = (TextView) view.findViewById(R.id.phonedetail);
		if (textView != null)
			textView.setText(title);
		// The view with id phone shows displayNumber, not the number passed to setPhoneNumber.
		if (textViewPhone != null)
			textViewPhone.setText(this.displayNumber);
		if (textPhoneDetail != null)
			textPhoneDetail.setText(this.phoneDetail);
		return view;
	}
	@Override
	public String getName() {
		// String concatenation turns a null field into the text null, so a missing detail still
		// shows as a third line.
		return title+"\n"+displayNumber+"\n"+phoneDetail;
	}
}
