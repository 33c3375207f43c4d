/*
 * Holds one entry of a click action's complex display: a title plus a latitude, longitude and
 * address. All four are kept as the strings the server sent, without parsing or checks. Instances
 * come only from create.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

public class ComplexDisplayable implements Serializable {
  /** For Serializable */
  private static final long serialVersionUID = 8825866060887325594L;

  private String title, latitude, longitude, address;

  private ComplexDisplayable() {

  }

  public String getTitle() {
    return this.title;
  }

  public String getLatitude() {
    return this.latitude;
  }

  public String getLongitude() {
    return this.longitude;
  }

  public String getAddress() {
    return this.address;
  }

  public static ComplexDisplayable create(String title, String latitude,
		  String longitude, String address) {

    ComplexDisplayable result = new ComplexDisplayable();
    result.title = title;
    result.latitude = latitude;
    result.longitude = longitude;
    result.address = address;

    return result;
  }
}
