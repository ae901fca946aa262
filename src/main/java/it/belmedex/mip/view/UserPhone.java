/*
 * A named phone number shown as a child row in a grouped list. Its view comes from the userphone
 * layout, with the name as the title and the number below it.
 */
package it.belmedex.mip.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.belmedex.mip.R;
import it.belmedex.mip.view.grouplist.ChildItem;

public class UserPhone extends Phone implements ChildItem {
    private String name;
    public UserPhone(String name,String phone) {
        super();
        setPhoneNumber(phone);
        this.name = name;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Inflates a fresh view on every call; convertView is not used.
        View view = inflater.inflate(R.layout.userphone,null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView phone = (TextView) view.findViewById(R.id.phone);
        // Each text is set only if the layout holds that view id.
        if (title != null)
            title.setText(name);
        if (phone != null)
            phone.setText(phoneNumber());
        return view;
    }

    @Override
    public String getName() {
        return name;
    }

}
