/*
 * A phone group header whose row carries an add button. getView wires that button to the listener
 * given at construction, which is told through onAddItemClicked.
 */
package it.belmedex.mip.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import it.belmedex.mip.R;

public class PhoneUserGroup extends PhoneGroup {
	private OnAddItemClickListener mListener;

	public PhoneUserGroup(String name, OnAddItemClickListener listener) {
		super(name);

		try{ mListener = listener;
		}
		catch(ClassCastException e){
			throw new ClassCastException (listener.toString() + " must implement OnAddItemClickListener");
		}
	}

	@Override
	public int getLayout() {
		return R.layout.phoneusergroup;
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View v = super.getView(inflater, convertView);
		
		// A layout without addButton gets no handler. With a null listener the button does
		// nothing.
		Button b = (Button) v.findViewById(R.id.addButton);
		if (b != null) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onAddItemClicked();
				}
			});
		}
		
		return v;
	}

	public interface OnAddItemClickListener {
		void onAddItemClicked();
	}
}
