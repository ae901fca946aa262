/*
 * Builds an alert dialog with a title, a custom view that shows the credits string rendered from
 * HTML, and one button that only closes the dialog.
 */
package it.belmedex.mip.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import it.belmedex.mip.R;

public class CreditsDialogFragment extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
    // The null listener means the button only dismisses the dialog.
    builder.setPositiveButton(R.string.credits_dialog_button, null);
    builder.setTitle(R.string.credits_dialog_title);

    View v = getActivity().getLayoutInflater().inflate(R.layout.creditsdialog, null);
    // If inflation gives no view, the dialog is created with only its title and button.
    if (v != null) {
      TextView tw = (TextView) v.findViewById(R.id.creditstext);
      if (tw != null) {
        CharSequence message = Html.fromHtml(getResources().getString(R.string.credits));
        tw.setText(message);
        // Without a LinkMovementMethod, links in the rendered HTML would show but not respond to
        // taps.
        tw.setMovementMethod(LinkMovementMethod.getInstance());
      }

      builder.setView(v);
    }

    return builder.create();
  }
}
