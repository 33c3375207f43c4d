/*
 * Holds one set of current weather conditions as strings, filled by CurrentConditionsParser from
 * the server's JSON. The setters are package-private, so only code in the weather package can fill
 * an instance, while anyone may read it. A field whose key is absent from the response stays null.
 */
package com.obdaro.android.mln.weather;

public class ConditionsData {

    /**
     * Temperatures are kept as unparsed text, and their units are held separately in tempUnits.
     */
    private String temperature, highTemp, lowTemp;
    /**
     * The panel view uses only imageUrl, and reads it back from shared preferences.
     */
    private String locationName, imageKey, imageUrl, tempUnits;
    /**
     * WeatherProcessor passes a non-null postal code on as the app's cached zip code.
     */
    private String longitude, latitude, postalCode;

    public String getTemperature() {
        return this.temperature;
    }

    void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getHighTemp() {
        return this.highTemp;
    }

    void setHighTemp(String highTemp) {
        this.highTemp = highTemp;
    }

    public String getLowTemp() {
        return this.lowTemp;
    }

    void setLowTemp(String lowTemp) {
        this.lowTemp = lowTemp;
    }

    public String getLocationName() {
        return this.locationName;
    }

    void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getImageKey() {
        return this.imageKey;
    }

    void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTempUnits() {
        return this.tempUnits;
    }

    void setTempUnits(String tempUnits) {
        this.tempUnits = tempUnits;
    }

    public String getLatitude() {
        return this.latitude;
    }

    void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

}
