package it.belmedex.mip;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Generated from the app manifest. A rebuild overwrites any edit made here.
   */
  public static final class permission {
    public static final String MAPS_RECEIVE="it.belmedex.mip.permission.MAPS_RECEIVE";
  }
}
