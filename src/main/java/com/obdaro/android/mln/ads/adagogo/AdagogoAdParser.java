/*
 * Turns an ad-server JSON body into an AdagogoAdResponse. Jackson reads the stream into untyped
 * maps and lists. parseAdResponse then takes the result code and the request parameters. For a
 * FILLED answer, it passes the ad array down a chain of helpers: ads, then their click actions,
 * then each action's complex displayables, plus the text definition of text ads. Each list helper
 * skips entries that are not JSON objects and returns an empty list for null or empty input. Enum
 * fields are matched by upper-casing the JSON string to the constant name.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.util.Log;

import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils.AdLocation;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.tools.data.DataUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdagogoAdParser {
    private static final String TAG = AdagogoAdParser.class.getSimpleName();

    /**
     * Keys read from the top-level object and from its request_parameters object. The value under
     * TYPE_KEY must be an AdLocation constant name in any letter case, such as feed, because it is
     * looked up with valueOf.
     */
    private static final String RESULT_CODE_KEY = "rc";
    private static final String REQUEST_PARAMS_KEY = "request_parameters";
    private static final String MLN_APP_ID_KEY = "mln_app_id";
    private static final String LINKID_KEY = "link_id";
    private static final String CAT_ID_KEY = "category_id";
    private static final String SUBCAT_ID_KEY = "subcategory_id";
    private static final String TYPE_KEY = "type";

    private static final String AD_KEY = "ad";
    private static final String AD_COMPANY_KEY = "company";
    private static final String AD_ID_KEY = "id";
    private static final String AD_TYPE_ID_KEY = "ad_type_id";
    private static final String AD_TYPE_KEY = "type";
    private static final String AD_CTAS = "click_actions";
    private static final String AD_HTML_LINK = "html_link";

    /**
     * Keys inside an ad's text object.
     */
    private static final String TEXT_AD_TITLE = "title";
    private static final String TEXT_AD_POSITION = "position";
    private static final String TEXT_AD_CONTENT = "content";
    private static final String TEXT_AD_IMAGE = "image";

    private static final String AD_TEXT = "text";

    /**
     * Keys of one click action and of its complex_displayable entries. The title key is shared by
     * both.
     */
    private static final String CTA_TITLE = "title";
    private static final String CTA_ICON = "icon";
    private static final String CTA_TYPE = "type";
    private static final String CTA_DISPLAYABLE = "displayable";
    private static final String CTA_COMPLEX_DISPLAYABLE = "complex_displayable";
    private static final String CTA_VALUE = "value";
    private static final String CTA_LATITUDE = "latitude";
    private static final String CTA_LONGITUDE = "longitude";
    private static final String CTA_ADDRESS = "address";

    public static final AdagogoAdResponse parseAdResponse(InputStream jsonResponse) throws IOException {

        ObjectMapper mapper = DataUtils.getObjectMapper();
        Map<?, ?> rawResponseJson = mapper.readValue(jsonResponse, Map.class);
        // A missing, non-string or empty rc becomes ERROR. Any other string must match a
        // ResponseCode name exactly, case included, or valueOf throws IllegalArgumentException out
        // of this method.
        Object rawResultCode = rawResponseJson.get(RESULT_CODE_KEY);
        AdagogoAdResponse.ResponseCode rc = null;
        if (rawResultCode instanceof String && ((String) rawResultCode).length() > 0) {
            rc = AdagogoAdResponse.ResponseCode.valueOf((String) rawResultCode);
        } else {
            rc = AdagogoAdResponse.ResponseCode.ERROR;
        }

        String linkId = null;
        String mlnAppId = null;
        String catId = null;
        String subcategoryId = null;
        AdLocation location = null;
        // Every request field stays null when request_parameters is absent. The type is
        // upper-cased before lookup, so "feed" maps to FEED.
        if (rawResponseJson.containsKey(REQUEST_PARAMS_KEY)) {
            Map<?, ?> reqParamMap = (Map) rawResponseJson.get(REQUEST_PARAMS_KEY);
            linkId = (String) reqParamMap.get(LINKID_KEY);
            mlnAppId = (String) reqParamMap.get(MLN_APP_ID_KEY);
            catId = (String) reqParamMap.get(CAT_ID_KEY);
            subcategoryId = (String) reqParamMap.get(SUBCAT_ID_KEY);
            String typeId = (String) reqParamMap.get(TYPE_KEY);
            if(typeId != null) {
                location = AdLocation.valueOf(typeId.toUpperCase());
            }
        }

        List<AdagogoAd> ads = null;
        // Only a FILLED code leads to ad parsing. If the ad array yields no ads, for example
        // because it is empty or holds only non-object entries, the code is downgraded to ERROR. A
        // FILLED response built from the ad array therefore holds at least one ad.
        if (AdagogoAdResponse.ResponseCode.FILLED.equals(rc) && rawResponseJson.containsKey(AD_KEY)) {
            List<?> rawAdList = (List<?>) rawResponseJson.get(AD_KEY);
            ads = parseAdMaps(rawAdList, catId, subcategoryId);
            if (ads == null || ads.isEmpty()) {
                Log.e(TAG, "ERROR: Could not parse ad response from FILLED ad, setting to ERROR");
                rc = AdagogoAdResponse.ResponseCode.ERROR;
            }
        }

        AdagogoAdResponse response;
        // Non-FILLED responses get Collections.emptyList(), which is immutable, instead of any
        // parsed ads.
        if (AdagogoAdResponse.ResponseCode.FILLED.equals(rc)) {
            response = AdagogoAdResponse.create(linkId, mlnAppId, catId, subcategoryId, location, rc, ads);
        } else {
            @SuppressWarnings ("unchecked")
            List<AdagogoAd> emptyAdList = Collections.emptyList();
            response = AdagogoAdResponse.create(linkId, mlnAppId, catId, subcategoryId, location, rc, emptyAdList);
        }

        return response;
    }

    /**
     * Builds one AdagogoAd per JSON object in the ad array and attaches the category and
     * subcategory from the request parameters. Non-object entries are dropped. For example, for
     * two entries where only the second has an html_link, the result is a text ad followed by an
     * HTML ad, in input order.
     */
    private static final List<AdagogoAd> parseAdMaps(List<?> rawAdList, String catId, String subcategoryId) {
        List<AdagogoAd> result;
        if (rawAdList == null || rawAdList.isEmpty()) {
            @SuppressWarnings ("unchecked")
            List<AdagogoAd> emptyAdList = Collections.emptyList();
            result = emptyAdList;

        } else {
            result = new ArrayList<AdagogoAd>();
            for (Object rawAdObj : rawAdList) {
                if (rawAdObj instanceof Map) {
                    Map<?, ?> rawAd = (Map<?, ?>) rawAdObj;

                    String id = (String) rawAd.get(AD_ID_KEY);
                    String company = (String) rawAd.get(AD_COMPANY_KEY);
                    String htmlLink = (String) rawAd.get(AD_HTML_LINK);
                    String adTypeId = (String) rawAd.get(AD_TYPE_ID_KEY);
                    // The ad's own type is matched to an AdLocation name the same way as the
                    // request type. It stays null when absent.
                    String tType = (String) rawAd.get(AD_TYPE_KEY);
                    AdLocation type = null;
                    if(tType != null) {
                        type = AdLocation.valueOf(tType.toUpperCase());
                    }

                    List<?> rawCtaDefs = (List<?>) rawAd.get(AD_CTAS);
                    List<CallToActionDefinition> ctaDefs = parseCallToActionDefs(rawCtaDefs);

                    AdagogoAd ad;
                    // An absent or empty html_link marks a text ad, whose details come from the
                    // text object. A non-empty link makes an HTML ad, and any text object is
                    // ignored.
                    if (htmlLink == null || htmlLink.length() == 0) {
                        // this is a text ad

                        Map<?, ?> rawTextDef = (Map<?, ?>) rawAd.get(AD_TEXT);
                        TextAdDefinition textDef = parseTextAdDefinition(rawTextDef);

                        ad = AdagogoAd.create(id, company, type, adTypeId, textDef, ctaDefs, catId, subcategoryId);

                    } else {
                        ad = AdagogoAd.create(id, company, type, adTypeId, htmlLink, ctaDefs, catId, subcategoryId);
                    }

                    if (ad != null) {
                        result.add(ad);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Parses the click_actions array into definitions in input order and skips non-object entries.
     * The type string is upper-cased and must name an AdagogoCallToActionType constant, or valueOf
     * throws.
     */
    private static List<CallToActionDefinition> parseCallToActionDefs(List<?> rawCtaDefs) {
        List<CallToActionDefinition> result;

        if (rawCtaDefs == null || rawCtaDefs.isEmpty()) {

            @SuppressWarnings ("unchecked")
            List<CallToActionDefinition> emptyCtas = Collections.emptyList();
            result = emptyCtas;

        } else {
            result = new ArrayList<CallToActionDefinition>();
            for (Object rawCtaObj : rawCtaDefs) {

                if (rawCtaObj instanceof Map) {

                    Map<?, ?> rawCta = (Map<?, ?>) rawCtaObj;
                    String title = (String) rawCta.get(CTA_TITLE);

                    String icon = (String) rawCta.get(CTA_ICON);
                    String tType = (String) rawCta.get(CTA_TYPE);
                    AdagogoCallToActionType type = null;
                    if(tType != null) {
                        type = AdagogoCallToActionType.valueOf(tType.toUpperCase());
                    }
                    String displayable = (String) rawCta.get(CTA_DISPLAYABLE);
                    String value = (String) rawCta.get(CTA_VALUE);
                    CallToActionDefinition def = null;

                    // A non-empty displayable string takes precedence. Only when it is absent or
                    // empty is complex_displayable read, and that list may come back empty.
                    if (displayable == null || displayable.length() == 0) {
                        // not a simple string, could be a complex displayable

                        List<?> rawComplexDefs = (List<?>) rawCta.get(CTA_COMPLEX_DISPLAYABLE);
                        List<ComplexDisplayable> complexDisplayables = parseComplexDisplayables(rawComplexDefs);

                        def = CallToActionDefinition.create(title, icon, type, value, complexDisplayables);

                    } else {
                        def = CallToActionDefinition.create(title, icon, type, value, displayable);
                    }

                    if (def != null) {
                        result.add(def);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Copies the title, latitude, longitude and address from each object entry without checking
     * them. Each value is cast to String, so the coordinates must arrive as JSON strings.
     */
    private static List<ComplexDisplayable> parseComplexDisplayables(List<?> rawComplexDefs) {
        List<ComplexDisplayable> result;
        if (rawComplexDefs == null || rawComplexDefs.isEmpty()) {

            result = Collections.emptyList();

        } else {
            result = new ArrayList<ComplexDisplayable>();
            for (Object rawComplexObj : rawComplexDefs) {

                if (rawComplexObj instanceof Map) {

                    Map<?, ?> rawComplexDisp = (Map<?, ?>) rawComplexObj;
                    String title = (String) rawComplexDisp.get(CTA_TITLE);
                    String latitude = (String) rawComplexDisp.get(CTA_LATITUDE);
                    String longitude = (String) rawComplexDisp.get(CTA_LONGITUDE);
                    String address = (String) rawComplexDisp.get(CTA_ADDRESS);

                    ComplexDisplayable compDisplayable = ComplexDisplayable.create(title, latitude, longitude, address);
                    if (compDisplayable != null) {
                        result.add(compDisplayable);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a missing or empty text object, which leaves the ad without a text
     * definition.
     */
    private static TextAdDefinition parseTextAdDefinition(Map<?, ?> rawTextDef) {
        TextAdDefinition definition;

        if (rawTextDef == null || rawTextDef.isEmpty()) {

            definition = null;

        } else {
            String title = (String) rawTextDef.get(TEXT_AD_TITLE);
            String imageUrl = (String) rawTextDef.get(TEXT_AD_IMAGE);
            String content = (String) rawTextDef.get(TEXT_AD_CONTENT);
            String position = (String) rawTextDef.get(TEXT_AD_POSITION);

            // Position defaults to 3 when it is absent or not an integer. For example, "5" gives
            // 5, while "top" throws NumberFormatException, which is printed and leaves 3.
            int tPos = 3;
            if (position != null) {
                try {
                    tPos = Integer.parseInt(position);

                } catch (Exception e) {
                    // it's not a number :(
                    e.printStackTrace();
                }
            }

            definition = TextAdDefinition.create(title, content, imageUrl, tPos);
        }

        return definition;
    }
}
