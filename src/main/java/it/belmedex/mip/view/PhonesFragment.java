/*
 * Shows three fixed-order groups of phone numbers in an expandable list: built-in emergency
 * numbers, built-in traffic-info numbers, and personal numbers the user adds. fillPhoneList builds
 * the groups once when the activity is created, reading personal numbers from activity preferences
 * stored as a JSON array. Every add or delete edits the third group in place, rewrites that whole
 * array with saveUserPhones and refreshes the adapter. A click on a built-in number asks for
 * confirmation and then dials through the host activity. On a personal number, the SwipeDetector
 * sees each touch before the list does, and its result decides whether the click opens the delete
 * prompt or the edit dialog.
 */
package it.belmedex.mip.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.belmedex.mip.MainFragmentActivity;
import it.belmedex.mip.R;
import it.belmedex.mip.view.grouplist.ChildItem;
import it.belmedex.mip.view.grouplist.ExpListAdapter;
import it.belmedex.mip.view.grouplist.ParentItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonesFragment extends Fragment implements PhoneUserGroup.OnAddItemClickListener {

	/**
	 * Group positions in the adapter. They must match the order in which fillPhoneList adds the
	 * groups, because clicks, adds and deletes look groups up by these indices.
	 */
	private final int EMERGENCY	= 0;
	private final int INFO 		= 1;
	private final int USER 		= 2;
	
	private LayoutInflater inflater;
	
	private ExpListAdapter 		phoneAdapter;
	/**
	 * Backing data for the adapter. The user group inside it is the list that adds and deletes
	 * change.
	 */
	private ArrayList<ParentItem>	phoneList;
	private ExpandableListView 		phoneListView;
	
	private SharedPreferences prefs;
	
	/**
	 * Created in onActivityCreated. The click listener reads its last result, so it is null until
	 * then, and the click handler checks for that.
	 */
	public SwipeDetector swipeDetector = null;
	public enum Action {
		LR, RL, TB, BT, None // Left to Right, Right to Left, Top to Bottom, Bottom to TOP.
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		return this.inflater.inflate(R.layout.phones, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs here rather than in onCreateView because getView() only returns the layout
		// once onCreateView has returned it.
		phoneListView = (ExpandableListView) getView().findViewById(R.id.phonelist);
		phoneListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		
		phoneList = fillPhoneList();
		
		phoneAdapter = new ExpListAdapter(getActivity(), phoneList);
		
		phoneListView.setAdapter(phoneAdapter);
		phoneListView.setGroupIndicator(getResources().getDrawable(R.drawable.selector_phone));
		
		// Every group starts expanded, so all numbers are visible without tapping a header.
		for (int i=0; i<phoneAdapter.getGroupCount(); i++) {
			phoneListView.expandGroup(i);
		}
		
		phoneListView.setOnChildClickListener(new OnPhoneClickListener());
		swipeDetector = new SwipeDetector();
		phoneListView.setOnTouchListener(swipeDetector);
	}
	
	/**
	 * Builds the groups in the order EMERGENCY, INFO, USER. The built-in numbers are fixed.
	 * Personal numbers come from the "UserPhones" preference, a JSON array of objects with "name"
	 * and "phone" written by saveUserPhones. The user group gets this fragment as its listener,
	 * which is how onAddItemClicked is reached.
	 */
	private ArrayList<ParentItem> fillPhoneList() {
		
		ArrayList<ParentItem> phones = new ArrayList<>();
		
		ArrayList<ChildItem>  emergencyList 	= new ArrayList<>();
		PhoneGroup  emergencyPh  	= new PhoneGroup("EMERGENZA");
		
		emergencyList.add(new EmergencyPhone("EMERGENZA SANITARIA", "118", R.drawable.ic_phone));
		emergencyList.add(new EmergencyPhone("CARABINIERI", "112", R.drawable.ic_phone));
		emergencyList.add(new EmergencyPhone("POLIZIA DI STATO", "113", R.drawable.ic_phone));
		emergencyList.add(new EmergencyPhone("VIGILI DEL FUOCO", "115", R.drawable.ic_phone));
		emergencyPh.setItems(emergencyList);
		
		ArrayList<ChildItem>  infoList 	= new ArrayList<>();
		PhoneGroup  infoPh  			= new PhoneGroup("INFOMOBILITA'");
		
		// The second and third arguments carry the same digits, the third spaced for display, as
		// in "800333444" and "800 333 444"; the fourth is a text label.
		infoList.add(new InfoPhone("CCISS Viaggiare informati", "1518", "1518", "Gratuito"));
		infoList.add(new InfoPhone("Numero Verde Unico Regione Piemonte", "800333444", "800 333 444", "Gratuito"));
		infoList.add(new InfoPhone("Pronto ANAS", "841148", "841 148", "Scatto alla risposta"));
		infoList.add(new InfoPhone("Call Center Infomobilità Autostrade per l'Italia", "840042121", "840 04 21 21", "Scatto alla risposta"));
		infoList.add(new InfoPhone("Call Center Via Nord-Ovest", "12840708708", "12 840 708 708", "Tariffa secondo operatore"));
		infoPh.setItems(infoList);		
		
		ArrayList<ChildItem>  userList 	= new ArrayList<>();
		PhoneUserGroup userPh  			= new PhoneUserGroup("NUMERI PERSONALI", this);
		
		// These are activity-scoped private preferences. saveUserPhones writes to the same file,
		// so both methods have to keep using getActivity().getPreferences.
		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		String savedPhones = prefs.getString("UserPhones", "");
		// An empty string means nothing has been saved yet, so the user group starts empty.
		if(!savedPhones.isEmpty()) {
			try {
				final JSONArray jsonPhones 	= new JSONArray(savedPhones);
				for(int i=0; i<jsonPhones.length(); i++) {
					final JSONObject p = (JSONObject) jsonPhones.opt(i);
					final String name 		= p.optString("name");
					final String phoneNumber 	= p.optString("phone");
					// Entries missing either field are dropped. optString returns an empty string
					// for a missing key, so such entries fail the isEmpty check.
					if(name != null && !name.isEmpty() && 
					   phoneNumber != null && !phoneNumber.isEmpty()) {
						final UserPhone up = new UserPhone(name, phoneNumber);
						userList.add(up);
					}
				}
			} catch (JSONException e) {
				// If the stored text is not a valid JSON array, the error is only logged and the
				// user group stays empty.
				e.printStackTrace();
			}
		}
		
		userPh.setItems(userList);
		
		phones.add(emergencyPh);
		phones.add(infoPh);
		phones.add(userPh);
		
		return phones;
	}
	
	/**
	 * Rewrites the whole stored array from the given list, skipping entries with an empty name or
	 * number, so the preference mirrors the user group after every change. Every element must be a
	 * UserPhone, since each one is cast. apply() writes asynchronously, so the method returns
	 * before the file is updated.
	 */
	private void saveUserPhones(ArrayList<ChildItem> phones) {
		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = prefs.edit();
		final JSONArray jsonPhones = new JSONArray();
		for(int i=0; i<phones.size(); i++) {
			final UserPhone p = (UserPhone) phones.get(i);
			if(!p.getName().isEmpty() && !p.phoneNumber().isEmpty()) {
				final JSONObject jsonPhone = new JSONObject();
				try {
					jsonPhone.putOpt("name", p.getName());
					jsonPhone.putOpt("phone", p.phoneNumber());
					jsonPhones.put(jsonPhone);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// With an empty list this stores "[]", which fillPhoneList reads back as an empty group.
		ed.putString("UserPhones", jsonPhones.toString());
		ed.apply();
	}
	
	@Override
	public void onAddItemClicked() {
		final Dialog dialog = new Dialog(getActivity(), R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_phone_new);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setTitle("Aggiungi numero personale");
		dialog.setCancelable(true);
		
		final EditText	textName 	= (EditText) dialog.findViewById(R.id.name);
		final EditText	textPhone 	= (EditText) dialog.findViewById(R.id.phone);
		final TextView 	textNameErr					= (TextView) dialog.findViewById(R.id.nameError);
		final TextView 	textPhoneErr				= (TextView) dialog.findViewById(R.id.phoneError);

		Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
		if(positiveButton != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(textName != null && textPhone != null) {
						// Both error labels are hidden first, so a corrected field loses its old
						// error. The name is checked before the number, so at most one error shows
						// at a time: if both fields are empty, only the name error appears.
						textNameErr.setVisibility(View.GONE);
						textPhoneErr.setVisibility(View.GONE);
						
						if(textName.getText().toString().isEmpty()) {
							textNameErr.setVisibility(View.VISIBLE);
							return;
						}
						if(textPhone.getText().toString().isEmpty()) {
							textPhoneErr.setVisibility(View.VISIBLE);
							return;
						}
						
						final UserPhone p = new UserPhone(textName.getText().toString(), textPhone.getText().toString());
						ExpListAdapter adapter = (ExpListAdapter) phoneListView.getExpandableListAdapter();
						// The group is looked up by the USER index, so this relies on the group
						// order set in fillPhoneList.
						ParentItem parent = (ParentItem) adapter.getGroup(USER);
						parent.getItems().add(p);
						// Saved before the dialog closes, so a number is persisted as soon as it
						// appears in the list.
						saveUserPhones(parent.getItems());
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}
			});
		}	
		Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
		if(negativeButton != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();				
				}
			});
		}
		dialog.show();
	}
	
	/**
	 * Handles taps on numbers. A null child returns false so the list handles the click itself;
	 * every other click returns true.
	 */
	public class OnPhoneClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			
			final ExpandableListAdapter adapter = phoneListView.getExpandableListAdapter();
			final Phone phone = (Phone) adapter.getChild(groupPosition, childPosition);
			if(phone == null)
				return false;

			switch(groupPosition) {
				case USER: {
					// The swipe result belongs to the touch that produced this click, because the
					// detector's onTouch runs on ACTION_UP before the list performs the click. A
					// move past either threshold opens the delete prompt; anything shorter opens
					// the edit dialog.
					if(swipeDetector != null && swipeDetector.swipeDetected()) {
						deleteUserPhone((UserPhone) phone);
					} else {
						editUserPhone((UserPhone) phone);
					}
					break;	
				}
				case EMERGENCY:
				case INFO: {
					// Built-in numbers are dialled only after this confirmation. The host activity
					// must be a MainFragmentActivity for the cast in the callback to work.
					new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
						   .setTitle("Chiama")
						   .setMessage(phone.getName())		   
						   .setPositiveButton("Chiama", new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	((MainFragmentActivity)getActivity()).call(phone.phoneNumber());
						        }
						   })
						   .setNegativeButton("Annulla", null)
						   .show();
					break;
				}
			}
			return true;
		}
	}
	
	/**
	 * Shows a personal number with Call, Delete and Close actions. Any view or button missing from
	 * the layout is skipped rather than causing a failure.
	 */
	private void editUserPhone(final UserPhone phone) {
		
		final Dialog dialog = new Dialog(getActivity(), R.style.AppDialog);
		dialog.setContentView(R.layout.dialog_phone_edit);
		dialog.setTitle("Numero personale");
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCancelable(true);
		
		final TextView	textName		= (TextView) dialog.findViewById(R.id.name);
		final TextView	textPhone		= (TextView) dialog.findViewById(R.id.phone);
		
		if(textName != null) {
			textName.setText(phone.getName());
		}
		
		if(textPhone != null) {
			textPhone.setText(phone.phoneNumber());
		}
		
		Button callButton		= (Button) dialog.findViewById(R.id.callButton);
		if(callButton != null) {
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainFragmentActivity)getActivity()).call(phone.phoneNumber());
					dialog.dismiss();
				}
			});
		}
		Button deleteButton		= (Button) dialog.findViewById(R.id.deleteButton);
		if(deleteButton != null) {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete closes this dialog and hands over to the confirmation prompt, so the
					// number is removed only if the user confirms there.
					deleteUserPhone(phone);
					dialog.dismiss();
				}
			});
		}
		Button negativeButton	= (Button) dialog.findViewById(R.id.negativeButton);
		if(negativeButton != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();				
				}
			});
		}
		dialog.show();
	}
	
	/**
	 * Asks for confirmation, then removes the given entry from the USER group, rewrites the stored
	 * array and refreshes the list. remove() matches with equals, and the entry passed in is the
	 * object read from the adapter.
	 */
	private void deleteUserPhone(final UserPhone phone) {
		
		new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
		   .setTitle("Elimina contatto")
		   .setMessage("Rimuovere \"" + phone.getName() + "\"?")
		   .setCancelable(true)
		   .setPositiveButton("Elimina", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					ExpListAdapter adapter = (ExpListAdapter) phoneListView.getExpandableListAdapter();
					ParentItem parent = (ParentItem) adapter.getGroup(USER);
					parent.getItems().remove(phone);
					saveUserPhones(parent.getItems());
					adapter.notifyDataSetChanged();		        	
		        }
		   })
		   .setNegativeButton("Annulla", null)
		   .show();		
	}
	
	/**
	 * Records the direction of the last completed swipe on the list. ACTION_DOWN stores the start
	 * point and clears the result. ACTION_UP sets a direction only if a threshold is passed, so a
	 * plain tap leaves Action.None.
	 */
	public class SwipeDetector implements View.OnTouchListener {

		private static final String logTag = "SwipeDetector";
        /**
         * Distances are in the touch coordinates' pixels. A vertical swipe needs twice the
         * horizontal distance.
         */
        private static final int VERTICAL_MIN_DISTANCE = 80;
        private static final int HORIZONTAL_MIN_DISTANCE = 40;
        private float downX, downY, upX, upY;
        private Action mSwipeDetected = Action.None;
        
        public boolean swipeDetected() {
            return mSwipeDetected != Action.None;
        }

        public Action getAction() {
            return mSwipeDetected;
        }

		@Override
		public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: 
            	downX = event.getX();
            	downY = event.getY();
                mSwipeDetected = Action.None;
                break;
            case MotionEvent.ACTION_MOVE:
            	break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                // The deltas are positive when the finger moved left or up. For example, down at
                // x=100 and up at x=160 gives deltaX=-60, which is past 40, so the result is LR.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
                    if (deltaX < 0) { 
                    	mSwipeDetected = Action.LR;
                    }
                    if (deltaX > 0) { 
                    	mSwipeDetected = Action.RL;
                    }
                    break;
                } else
                // vertical swipe detection
                	if (Math.abs(deltaY) > VERTICAL_MIN_DISTANCE) {
                    // Reached only when the horizontal move is 40 or less, so a diagonal with
                    // |deltaX| over 40 has already counted as horizontal. For example, deltaY=-100
                    // (finger moved down) gives TB.
                    if (deltaY < 0) { 
                    	mSwipeDetected = Action.TB;
                    }
                    if (deltaY > 0) { 
                    	mSwipeDetected = Action.BT;
                    }
                    break;
                }   
            } // end switch
            return false; // a true return value causes ignore further processing
		}	
	};	
}
