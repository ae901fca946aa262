/*
 * Fills the "detailview" part of a given view with an icon, a favorite marker and a title taken
 * from a JSON item. detailView picks the event path or the point-of-interest path by checking
 * whether the item's "category" is in Utils' event category list. Both paths return the view
 * passed to the constructor, not the inner detail view.
 */
package it.belmedex.mip.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.belmedex.mip.R;
import it.belmedex.mip.Utils;

import org.json.JSONObject;

public class DetailInfo {
  View view;
  JSONObject infoData;
  LayoutInflater inflater;

  public DetailInfo(JSONObject infoData, LayoutInflater inflater, View view) {
    this.view = view;
    this.infoData = infoData;
    this.inflater = inflater;
  }

  public View detailView() {
    // optString gives an empty string when "category" is missing, so no exception is thrown for
    // items without it.
    String cat = this.infoData.optString("category");

    if (Utils.getInstance().eventCategories().contains(cat)) {
      return eventDetailView();
    } else {
      return poiDetailView();
    }
  }

  private View eventDetailView() {
    View dv = view.findViewById(R.id.detailview);

    String style = this.infoData.optString("style");
    // Used whenever "style" is empty or absent.
    String icoName = "ic_cell_placeholder";
    if (!style.isEmpty()) {
      icoName = "ic_cell_" + style;
      
      // For the "temporale" style, the three listed "phr" codes switch the icon to ic_cell_neve.
      if (style.equals("temporale")) {
        String phr = this.infoData.optString("phr");
        if (phr.equals("SFH") || phr.equals("SFL") || phr.equals("SLT")) {
          icoName = "ic_cell_neve";
        }
      }
    }
    ImageView icon = (ImageView) dv.findViewById(R.id.icon);
    if (icon != null) {
      // getIdentifier looks up the drawable by name at runtime and returns 0 when it does not
      // exist; in that case the icon is left as it was.
      int resIcon = this.inflater.getContext().getResources().getIdentifier(
          icoName, "drawable", this.inflater.getContext().getPackageName());
      if (resIcon != 0) {
        icon.setImageDrawable(this.inflater.getContext().getResources().getDrawable(resIcon));
      }
    }

    ImageView fav = (ImageView) dv.findViewById(R.id.favareaico);
    if (fav != null) {
      // optBoolean gives false when "starred" is missing, so the marker is hidden.
      boolean isFavorite = this.infoData.optBoolean("starred");
      if (!isFavorite) {
        fav.setVisibility(View.GONE);
      } else {
        fav.setVisibility(View.VISIBLE);
      }
    }

    TextView tv = (TextView) dv.findViewById(R.id.title);
    if (tv != null) {
      tv.setText(Utils.infoText(this.infoData));
    }

    return view;
  }

  private View poiDetailView() {
    View dv = view.findViewById(R.id.detailview);

    ImageView icon = (ImageView) dv.findViewById(R.id.icon);
    if (icon != null) {
      // The drawable name is built straight from the category, e.g. category "x" gives
      // "ic_cell_x".
      String icoName = "ic_cell_" + this.infoData.optString("category");
      int icoId = this.inflater.getContext().getResources().getIdentifier(icoName, "drawable", this.inflater.getContext().getPackageName());
      icon.setImageResource(icoId);
    }

    ImageView fav = (ImageView) dv.findViewById(R.id.favareaico);
    // Points of interest never show the favorite marker.
    fav.setVisibility(View.GONE);

    TextView tv = (TextView) dv.findViewById(R.id.title);
    if (tv != null) {
      tv.setText(Utils.infoTextPoi(this.infoData));
    }

    return view;
  }
}
