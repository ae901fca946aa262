/*
 * A phone entry with a title, used as a child row of a grouped list: it takes its number from the
 * inherited Phone setter, draws a row with title and number, and names itself with both.
 */
package it.belmedex.mip.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.belmedex.mip.R;
import it.belmedex.mip.view.grouplist.ChildItem;

public class EmergencyPhone extends Phone implements ChildItem
{
	private String title;
	private int iconRes;

	public EmergencyPhone(String title, String phone, int iconRes)
	{
		setPhoneNumber(phone);
		this.title = title;
		this.iconRes = iconRes;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView)
	{
		// Inflates a new row on every call; convertView is never reused.
		View view = inflater.inflate(R.layout.emergencyphone, null);
		if (view != null)
		{
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView phone = (TextView) view.findViewById(R.id.phone);
			if (title != null)
			{
				title.setText(this.title);
			}
			if (phone != null)
			{
				phone.setText(phoneNumber());
			}
		}
		return view;
	}

	@Override
	public String getName()
	{
		// Title and number on two lines, e.g. "A" and "1" give "A\n1".
		return title + "\n" + phoneNumber();
	}

}
