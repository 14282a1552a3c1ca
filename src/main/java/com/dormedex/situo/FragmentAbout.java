/*
 * Shows an about dialog with the installed version name and code, plus a tappable terms-of-use
 * link, all set up in onCreateView.
 */
package com.dormedex.situo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragmentAbout extends DialogFragment {
	private TextView about, term;

	public FragmentAbout() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout wrapper = new LinearLayout(getActivity());

		// With attachToRoot true, inflate puts the layout inside wrapper and returns wrapper, so
		// the lookups below search it and wrapper is what the dialog shows.
		View v = inflater.inflate(R.layout.fragment_about, wrapper, true);

		getDialog().setTitle("Acerca de");
		about = (TextView) v.findViewById(R.id.txtabout);
		term = (TextView) v.findViewById(R.id.txtter);

		try {
			// Both values come from this app's own PackageInfo, which is fetched twice by package
			// name.
			String vn = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			int vc = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			String texto1 = "Situo Version:" + vn + " Build:" + vc;
			about.setText(texto1);

			String texto = "<a href=\"http://app-site.example/#!trminos-de-uso/cfz9\">Terminos y Condiciones</a>";
			term.setText(Html.fromHtml(texto));
			// Html.fromHtml alone styles the anchor as a link; the movement method is what makes
			// taps open it.
			term.setMovementMethod(LinkMovementMethod.getInstance());
			term.setLinksClickable(true);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return wrapper;

	}

}
