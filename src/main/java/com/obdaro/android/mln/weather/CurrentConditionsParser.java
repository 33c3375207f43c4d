package com.obdaro.android.mln.weather;

import com.obdaro.android.tools.data.DataUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Maps the flat keys of one conditions JSON object onto a ConditionsData.
 */
public class CurrentConditionsParser {

    private static final String TEMPERATURE_KEY = "temperature";
    private static final String HIGH_TEMPERATURE_KEY = "temperature_high";
    private static final String LOW_TEMPERATURE_KEY = "temperature_low";
    private static final String TEMPERATURE_FORMAT_KEY = "temp_format";
    private static final String LOCATION_NAME_KEY = "location_name";
    private static final String IMAGE_KEY = "image_key";
    private static final String IMAGE_URL_KEY = "image_url";

    private static final String POSTAL_CODE_KEY = "postal_code";

    private static final String LATITUDE_KEY = "latitude";
    private static final String LONGITUDE_KEY = "longitude";

    /**
     * <p>Parses weather conditions data from a {@link JsonParser} into a {@link ConditionsData} object.</p>
     * 
     * <p><i><b>Note:</b> The current parser implementation will <b>not</b> throw an exception in the case that
     * one or more items of data cannot be found in the JSON, so this method may return partially 
     * filled out {@link ConditionsData} objects. Developers are encouraged to keep this in mind
     * when interpreting the results and, in critical scenarios, to verify that required data
     * is included in the {@link ConditionsData} object returned by this method.</i></p>
     * 
     * @param jp the {@link JsonParser} to use to extract the conditions data
     * @return a {@link ConditionsData} object containing conditions data extracted from the supplied
     *         {@link JsonParser}
     * @throws IOException if an I/O error is encountered during processing or the data does not
     *         start with a JSON object
     */
    static ConditionsData processConditionUpdate(JsonParser jp) throws IOException {
        // The first token must open an object. Anything else is rejected with an IOException
        // rather than returning an empty result.
        if (jp.nextToken() == JsonToken.START_OBJECT) {
            ConditionsData condData = new ConditionsData();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                // The current token is a field name. The next line moves onto its value before the
                // value is read.
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                // If a key appears twice, its last value wins.
                if (fieldName.equals(TEMPERATURE_KEY)) {
                    condData.setTemperature(DataUtils.readValue(jp));
                } else if (fieldName.equals(HIGH_TEMPERATURE_KEY)) {
                    condData.setHighTemp(DataUtils.readValue(jp));
                } else if (fieldName.equals(LOW_TEMPERATURE_KEY)) {
                    condData.setLowTemp(DataUtils.readValue(jp));
                } else if (fieldName.equals(LOCATION_NAME_KEY)) {
                    condData.setLocationName(DataUtils.readValue(jp));
                } else if (fieldName.equals(IMAGE_KEY)) {
                    condData.setImageKey(DataUtils.readValue(jp));
                } else if (fieldName.equals(IMAGE_URL_KEY)) {
                    condData.setImageUrl(DataUtils.readValue(jp));
                } else if (fieldName.equals(TEMPERATURE_FORMAT_KEY)) {
                    condData.setTempUnits(DataUtils.readValue(jp));
                } else if (fieldName.equals(POSTAL_CODE_KEY)) {
                    condData.setPostalCode(DataUtils.readValue(jp));
                } else if (fieldName.equals(LATITUDE_KEY)) {
                    condData.setLatitude(DataUtils.readValue(jp));
                } else if (fieldName.equals(LONGITUDE_KEY)) {
                    condData.setLongitude(DataUtils.readValue(jp));
                } else {
                    // Unknown keys are skipped, including nested objects or arrays. This keeps the
                    // loop's END_OBJECT the one that closes the top-level object.
                    jp.skipChildren();
                }
            }
            return condData;
        } else {
            throw new IOException("JSON parser expected weather conditions to start with an opening object");
        }
    }
}
