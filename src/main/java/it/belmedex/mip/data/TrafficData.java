/*
 * Holds one traffic segment for drawing: the given points plus id, colour and width read from
 * JSON, with "#4EBF00" and "3" used when those keys are absent.
 */
package it.belmedex.mip.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONObject;

public class TrafficData {

    public String id;

    public List<LatLng> tPoints;

    public String color;

    public String width;

    public TrafficData(JSONObject tData, List<LatLng> tPoints) {
        this.tPoints = tPoints;
        id = tData.optString("id");
        color = tData.optString("c", "#4EBF00");
        width = tData.optString("w", "3");
    }

}
