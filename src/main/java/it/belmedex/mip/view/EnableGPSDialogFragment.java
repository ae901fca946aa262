/*
 * Shows an alert dialog saying GPS is disabled. "Abilita" opens the system location source
 * settings through the hosting activity, using MainFragmentActivity.REQUEST_ENABLE_GPS as the
 * request code. "Ignora" removes the fragment tagged "enableGpsDialog" in a transaction that is
 * put on the back stack, so the host code must show this dialog with that tag for the removal to
 * find it.
 */
package it.belmedex.mip.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import it.belmedex.mip.MainFragmentActivity;
import it.belmedex.mip.R;

public class EnableGPSDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle).setTitle("GPS Disabilitato!")
				.setMessage("Attenzione! Il GPS è disabilitato, non è possibile recuperare i dati di posizione. Premere 'Abilita' per abilitarlo")
				.setPositiveButton("Abilita", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent settingsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Started from the activity, so the result with REQUEST_ENABLE_GPS goes to the
						// activity's onActivityResult and not to this fragment.
						getActivity().startActivityForResult(settingsIntent, MainFragmentActivity.REQUEST_ENABLE_GPS);
					}
				}).setNegativeButton("Ignora", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						FragmentTransaction ft = getFragmentManager().beginTransaction();

						Fragment prev = getFragmentManager().findFragmentByTag("enableGpsDialog");
						// If no fragment has that tag, nothing is removed, but the empty
						// transaction is still committed.
						if (prev != null)
						{
							ft.remove(prev);
						}

						// On the back stack, pressing back reverses this transaction and puts the
						// removed fragment back.
						ft.addToBackStack(null);
						ft.commit();
					}
				}).create();
	}
}
