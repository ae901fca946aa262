/*
 * Inflates the credits layout, renders the credits string resource as HTML into its text view, and
 * makes the links in it tappable.
 */
package it.belmedex.mip.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.belmedex.mip.R;

public class CreditsFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the root's layout_ attributes from the XML are not applied
		// against the container.
		View v = inflater.inflate(R.layout.credits, null);

		TextView htmlTextView = (TextView) v.findViewById(R.id.creditstext);
		htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
		String text = getResources().getString(R.string.credits);

		Spanned dText = Html.fromHtml(text);
		htmlTextView.setText(dText);
		return v;
	}
}
