/*
 * Holds one named map area: a drawable resource id and its latitude/longitude bounds, set once in
 * the constructor and read through accessors, with no setters.
 */
package it.belmedex.mip;

import com.google.android.gms.maps.model.LatLngBounds;

public class AreaData {

    private String name;
    private int imageRes;
    private LatLngBounds bounds;

    public AreaData( String name, int imageRes, LatLngBounds bounds) {
        super();
        this.name = name;
        this.imageRes = imageRes;
        this.bounds = bounds;
    }
    
    public String name() { return name; }
    public int imageRes() { return imageRes; }
    public LatLngBounds bounds() { return bounds; }
    
}
