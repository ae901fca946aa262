package it.belmedex.mip.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import it.belmedex.mip.MainFragmentActivity;
import it.belmedex.mip.R;

/**
 * First-use terms dialog. It cannot be cancelled, so the user must either accept or quit.
 */
public class DisclaimerFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		CharSequence message = Html.fromHtml(getResources().getString(R.string.disclaimer_first_use));

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		builder.setMessage(message)
				.setPositiveButton(R.string.disclaimer_dialog_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						// Accepting records the terms, turns FCDstatus on, and sets TrafficOn from
						// the resource default.
						ed.putBoolean("AcceptedTos", true);
						ed.putBoolean("FCDstatus", true); // enables FCD by
															// default
						
						boolean viewTrafficEnabled = getResources().getBoolean(R.bool.prefs_traffic_default);
						ed.putBoolean("TrafficOn", viewTrafficEnabled);
						// apply() writes to disk in the background, but the values are visible to
						// readers of these preferences right away: the map's traffic task, started
						// below on another thread, must find TrafficOn there.
						ed.apply();
						if (viewTrafficEnabled)
						{
							((MainFragmentActivity) getActivity()).onTrafficViewChanged();
						}

						// dialog asking the user to enable location
						((MainFragmentActivity) getActivity()).showActivateLocalizationDialog();
					}
				}).setNegativeButton(R.string.disclaimer_dialog_not_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// Declining closes the whole activity, so the app cannot be used without
						// accepting.
						getActivity().finish();
					}
				});

		setCancelable(false);

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
