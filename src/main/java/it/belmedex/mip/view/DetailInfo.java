package it.belmedex.mip.view;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.belmedex.mip.R;
import it.belmedex.mip.Utils;

import org.json.JSONObject;

/**
 * Fills a detail layout from one JSON record, as either an event or a point of interest. Missing
 * keys read as "" or false through optString and optBoolean.
 */
public class DetailInfo {
  View view;
  JSONObject infoData;
  LayoutInflater inflater;

  public DetailInfo(JSONObject infoData, LayoutInflater inflater, View view) {
    this.view = view;
    this.infoData = infoData;
    this.inflater = inflater;
  }

  /**
   * Only categories listed in Utils.eventCategories() get the event layout. Every other category,
   * including an empty one, is shown as a POI.
   */
  public View DetailView() {
    String cat = this.infoData.optString("category");

    if (Utils.getInstance().eventCategories().contains(cat)) {
      return EventDetailView();
    } else {
      return PoiDetailView();
    }
  }

  private View EventDetailView() {
    View dv = view.findViewById(R.id.detailview);

    String style = this.infoData.optString("style");
    // Icon names map to drawables as "ic_cell_" + style. A thunderstorm with phr SFH, SFL or SLT
    // uses the snow icon instead.
    String icoName = "ic_cell_placeholder.png";
    if (!style.isEmpty()) {
      icoName = "ic_cell_" + style;
      
      if (style.equals("temporale")) {
        String phr = this.infoData.optString("phr");
        if (phr.equals("SFH") || phr.equals("SFL") || phr.equals("SLT")) {
          icoName = "ic_cell_neve";
        }
      }
    }
    ImageView icon = (ImageView) dv.findViewById(R.id.icon);
    if (icon != null) {
      int resIcon = this.inflater.getContext().getResources().getIdentifier(
          icoName, "drawable", this.inflater.getContext().getPackageName());
      // getIdentifier returns 0 when no drawable has that name, and in that case the icon is left
      // unchanged.
      if (resIcon != 0) {
        icon.setImageDrawable(this.inflater.getContext().getResources().getDrawable(resIcon));
      }
    }

    ImageView fav = (ImageView) dv.findViewById(R.id.favareaico);
    if (fav != null) {
      boolean isFavorite = this.infoData.optBoolean("starred");
      if (!isFavorite) {
        fav.setVisibility(View.GONE);
      } else {
        fav.setVisibility(View.VISIBLE);
      }
    }

    TextView tv = (TextView) dv.findViewById(R.id.title);
    if (tv != null) {
      String text = "";

      String roadNumber = this.infoData.optString("roadNumber");
      // The space is added only when there is a road number. Example: "A1" and "Milano" give "A1
      // Milano", while an empty number gives "Milano".
      String separator = (roadNumber.isEmpty()) ? "" : " ";
      String roadName = this.infoData.optString("roadName");
      String road = roadNumber + separator + roadName;
      text += "<font color=\"#000000\"><B>" + road + "</B></font>";
      String location = "";
      String primaryLoc = this.infoData.optString("primaryLocation");
      String secondaryLoc = this.infoData.optString("secondaryLocation");
      String direction = this.infoData.optString("direction");
      // Without a primary location both the location and the direction stay empty.
      if (!primaryLoc.isEmpty()) {
        if (!secondaryLoc.isEmpty()) {
          location += "fra " + primaryLoc + " e " + secondaryLoc;
        } else {
          location += primaryLoc;
        }

        if (!direction.isEmpty()) {
          if (direction.equalsIgnoreCase("Entrambe")) {
            location += " in entrambe le direzioni";
          } else if (!direction.isEmpty()) {
            location += " in direzione " + direction;
          }
        }
      }

      text += "<BR><font color=\"#000000\">" + location + "</font>";
      String eventDescription = this.infoData.optString("eventDescription");
      String eventStatus = this.infoData.optString("status");
      // A finished event shows its description grey and in parentheses, followed by a green "back
      // to normal" line.
      if (eventStatus.equalsIgnoreCase("Terminato")) {
        eventDescription = "(" + eventDescription + ")";
        text += "<BR><font color=\"#AAAAAA\">" + eventDescription + "</font>";
      } else {
        text += "<BR><font color=\"#C40F31\"><B>" + eventDescription + "</B></font>";
      }

      if (eventStatus.equalsIgnoreCase("Terminato")) {
        text += "<BR><font color=\"#00FF00\"><B>Situazione tornata alla normalità</B></font>";
      }

      String eventDate;
      // traffic events show the update time instead of a date range
      String dob = this.infoData.optString("dob");
      if (dob.equals("LOS") || dob.equals("PRE") || dob.equals("ACC")) {
        eventDate = "aggiornato alle " + this.infoData.optString("formattedUpdateDate").toString();
      } else {
        String startDate = this.infoData.optString("startDate");
        // A midnight start time and a 23:59 end time are dropped, so whole-day ranges show only
        // their dates.
        startDate = startDate.replace("00:00", "");
        eventDate = "dal " + startDate;
        String endDate = this.infoData.optString("endDate");
        if (!endDate.isEmpty()) {
          endDate = endDate.replace("23:59", "");
          eventDate += " al " + endDate;
        }
      }
      text += "<BR><font color=\"#AAAAAA\">" + eventDate + "</font>";

      Spanned source = Html.fromHtml(text);
      tv.setText(source);
    }

    // Returns the view passed to the constructor, not the inner detail view.
    return view;
  }

  private View PoiDetailView() {
    View dv = view.findViewById(R.id.detailview);

    ImageView icon = (ImageView) dv.findViewById(R.id.icon);
    if (icon != null) {
      String icoName = "ic_cell_" + this.infoData.optString("category");
      int icoId = this.inflater.getContext().getResources().getIdentifier(icoName, "drawable", this.inflater.getContext().getPackageName());
      icon.setImageResource(icoId);
    }

    ImageView fav = (ImageView) dv.findViewById(R.id.favareaico);
    fav.setVisibility(View.GONE);

    TextView tv = (TextView) dv.findViewById(R.id.title);
    if (tv != null) {
      StringBuffer text = new StringBuffer();
      String title = this.infoData.optString("title");
      text.append("<font color=\"#000000\"><B>").append(title).append("</B></font><BR>");
      String description = this.infoData.optString("description");
      text.append("<BR><font color=\"#AAAAAA\">").append(description).append("</font>");

      Spanned source = Html.fromHtml(text.toString());
      tv.setText(source);
    }

    return view;
  }
}
