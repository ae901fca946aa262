/*
 * Shows the FCD disclaimer text and a switch that mirrors and sets the FCD state of the app's
 * PositionTracker. A tap passes the switch's new state to the tracker and then reads the tracker's
 * state back into the switch. onResume syncs the switch from the tracker and registers a local
 * broadcast receiver for FCD_STATUS_CHANGED; the receiver updates the switch when another
 * component changes the state. onPause unregisters the receiver, so it only runs while the
 * fragment is resumed and its view exists.
 */
package it.belmedex.mip.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import it.belmedex.mip.MiPApp;
import it.belmedex.mip.R;
import it.belmedex.mip.data.PositionTracker;

public class InfoFragment extends Fragment
{
	private SharedPreferences prefs;
	private LayoutInflater inflater;

	/**
	 * Changes the switch only when it differs from the broadcast state. A missing extra counts as
	 * false.
	 */
	BroadcastReceiver mFCDBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.compareTo(PositionTracker.FCD_STATUS_CHANGED) == 0)
			{
				boolean newStatus = intent.getBooleanExtra(PositionTracker.EXTRA_FCD_STATUS, false);
				// getView() is available here because the receiver is registered only between
				// onResume and onPause.
				Switch tb = (Switch) getView().findViewById(R.id.toggleFCD);
				if (tb != null && tb.isChecked() != newStatus)
				{
					tb.setChecked(newStatus);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;

		View v = this.inflater.inflate(R.layout.info, null);

		TextView htmlTextView = (TextView) v.findViewById(R.id.fcdtext);

		String text = getResources().getString(R.string.disclaimer_fcd);

		Spanned dText = Html.fromHtml(text);
		htmlTextView.setText(dText);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Switch tb = (Switch) getView().findViewById(R.id.toggleFCD);

		// A click listener, not a checked-change listener, so setChecked calls from the receiver
		// or from checkSensorSwitch do not send the state back to the tracker.
		tb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Switch s;
				// Any view other than a Switch leaves s null, and the tracker is then not changed.
				if (v instanceof Switch)
				{
					s = (Switch) v;
				}
				else
				{
					s = null;
				}

				PositionTracker pt = ((MiPApp) getActivity().getApplication()).getPositionTracker();
				if (s != null && pt != null)
				{
					boolean isChecked = s.isChecked();

					pt.setFCDEnabled(isChecked);
				}

				// Reads the state back so the switch shows what the tracker reports after the
				// call, not only what the user tapped.
				checkSensorSwitch();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Picks up changes made while paused, when the receiver was not registered.
		checkSensorSwitch();

		// FCD message receiver
		registerFCDBroadcastReceiver();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		unregisterFCDBroadcastReceiver();
	}

	private void checkSensorSwitch()
	{
		// Check if sensor is enabled
		PositionTracker pt = ((MiPApp) getActivity().getApplication()).getPositionTracker();
		// The tracker is the only source of the switch state; nothing is read from the prefs
		// field.
		boolean FCDon = pt.isFCDEnabled();
		Switch tb = (Switch) getView().findViewById(R.id.toggleFCD);
		tb.setChecked(FCDon);
	}

	private void registerFCDBroadcastReceiver()
	{
		Context applicationContext = null;
		// Without an attached activity the receiver is not registered, and the matching unregister
		// is skipped the same way.
		if (getActivity() != null)
		{
			applicationContext = getActivity().getApplicationContext();
		}

		if (applicationContext != null)
		{
			// Paired with the unregister in onPause, so each resume adds exactly one registration.
			LocalBroadcastManager.getInstance(applicationContext).registerReceiver(mFCDBroadcastReceiver,
					new IntentFilter(PositionTracker.FCD_STATUS_CHANGED));
		}
	}

	private void unregisterFCDBroadcastReceiver()
	{
		Context applicationContext = null;
		if (getActivity() != null)
		{
			applicationContext = getActivity().getApplicationContext();
		}

		if (applicationContext != null)
		{
			// Uses the same manager instance as the registration, because both calls get it from
			// the application context.
			LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(mFCDBroadcastReceiver);
		}

	}
}
