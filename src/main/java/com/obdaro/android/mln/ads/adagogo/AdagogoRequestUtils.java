/*
 * Builds the ad-request URL from a base address stored in shared preferences. It then adds the
 * advisor's parameters, the app, phone, location and run data, a number parameter, and the ad type
 * id. The nested AdLocation enum maps each placement name to the id string sent in the URL.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.web.ModifiableURL;

import java.net.MalformedURLException;
import java.util.Map;

public class AdagogoRequestUtils {
    private static final String NUMBER_ID = "number";
    private static final String NUMBER_1 = "1";
    private static final String NUMBER_2 = "2";

    public static ModifiableURL getAdRequestUrl(final Context context,
                                                final AdRequestAdvisor advisor) {
        final String baseRequestUrl =
                MobileLocalNews.getSharedPreferences(context).getString(
                        MLNSettings.MLN_ADAGOGO_URL_KEY,
                        null);


        // If the stored URL fails to parse, the error is printed and null is returned, so callers
        // must handle a null URL.
        ModifiableURL url = null;
        try {
            url = ModifiableURL.parse(baseRequestUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            AdLocation location = null;
            if (advisor != null) {
                location = advisor.getAdLocation();
                final Map<String, String> reqAdvice = advisor.getAdRequestParams();
                // Missing category and subcategory ids default to "0". These defaults are written
                // into the map returned by getAdRequestParams before its entries become query
                // parameters.
                if (reqAdvice != null) {

                    if (!reqAdvice.containsKey(AdRequestAdvisor.SUBCATEGORY_ID)) {
                        reqAdvice.put(AdRequestAdvisor.SUBCATEGORY_ID, "0");
                    }

                    if (!reqAdvice.containsKey(AdRequestAdvisor.CATEGORY_ID)) {
                        reqAdvice.put(AdRequestAdvisor.CATEGORY_ID, "0");
                    }

                    for (Map.Entry<String, String> entry : reqAdvice.entrySet()) {
                        url.addParam(entry.getKey(), entry.getValue());
                    }
                }
            }

            AppDataUtils.applyAppAndPhoneData(url);
            AppDataUtils.applyLocationData(url);
            AppDataUtils.applyRunData(url, context);

            // Without an advisor or a location, the request is for RETINA_BANNER. FEED requests
            // send number=2 and every other location sends number=1. For FEED, the _AD_TYPE_ID_
            // token then receives "2".
            if(location == null) {
                location = AdLocation.RETINA_BANNER;
            }

            if(location.equals(AdLocation.FEED)) {
                url.addParam(NUMBER_ID, NUMBER_2);
            } else{
                url.addParam(NUMBER_ID, NUMBER_1);
            }

            url.replaceFirstMatchingValue("_AD_TYPE_ID_", location.getId());
        }

        return url;
    }

    /**
     * Parser responses name these constants in any letter case, while requests send the id string.
     */
    public static enum AdLocation {
        BANNER("1"),
        FEED("2"),
        LEADERBOARD("7"),
        INTERSTITIAL("8"),
        OPEN("9"),
        RETINA_BANNER("10"),
        RSS_TOP("11"),
        RSS_BOTTOM("12"),
        FRONT_PAGE_RECT("13"),
        MEDIUM_RECTANGLE("14"),
        MOBILE_INTERSTITIAL("15"),
        MOBILE_OPEN("16"),
        MOBILE_FRONT_BANNER("17");

        private String id;

        private AdLocation(String id) {
            this.id = id;
        }

        /**
         * Returns the AdLocation code.
         */
        public String getId() {
            return this.id;
        }
    }
}
