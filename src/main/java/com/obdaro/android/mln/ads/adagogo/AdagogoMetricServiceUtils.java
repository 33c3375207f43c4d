package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.web.ModifiableURL;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

/**
 * Reports ad clicks and impressions to the metric service. Each public method builds a Runnable
 * and submits it to the shared executor. The Runnable fills a metric URL template with the ad's
 * fields and sends it through MLNMetricServiceUtils. The method then logs the same event to
 * MetricsDebug on the calling thread. The Runnable holds the Context only through a WeakReference,
 * so if the Context is collected before the task runs, nothing is sent.
 */
public class AdagogoMetricServiceUtils {

    public static void logAdagogoClick(Context contextIn, final AdagogoAd ad, final AdagogoCallToActionType callToAction) {
        final WeakReference<Context> wContext = new WeakReference<Context>(contextIn);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Context context = wContext.get();
                if (context != null) {
                    // Any failure while building or sending the URL is caught and printed, so it
                    // never reaches the caller, which has already returned.
                    try {
                        ModifiableURL url = getAdagogoAdMetricUrl(context, ad, callToAction);
                        MLNMetricServiceUtils.sendMLNAdMetric(url);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ExecutorService execServ = MobileLocalNews.getSharedExecutor();
        // With no shared executor, the metric is not sent at all, but the debug log below still
        // runs.
        if(execServ != null) {
            execServ.submit(r);
        }

        MetricsDebug.logAdagogoClick(contextIn, ad, callToAction);
    }

    public static void logAdagogoImpression(Context contextIn, final AdagogoAd ad) {
        final WeakReference<Context> wContext = new WeakReference<Context>(contextIn);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Context context = wContext.get();
                if (context != null) {
                    try {
                        ModifiableURL url = getAdagogoAdImpressionUrl(context, ad);
                        MLNMetricServiceUtils.sendMLNAdMetric(url);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ExecutorService execServ = MobileLocalNews.getSharedExecutor();
        if(execServ != null) {
            execServ.submit(r);
        }

        MetricsDebug.logAdagogoImpression(contextIn, ad);
    }

    /**
     * Starts from the clicked-status template for the ADAGOGO network. It passes each _TOKEN_ name
     * with its value to replaceFirstMatchingValue: ad id, ad type id, category, subcategory and
     * click type.
     */
    private static ModifiableURL getAdagogoAdMetricUrl(Context context, AdagogoAd ad, AdagogoCallToActionType callToAction) throws MalformedURLException {
        ModifiableURL url = MLNMetricServiceUtils.getMLNAdMetricUrl(context, AdNetworkType.ADAGOGO, MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED);

        url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
        url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
        // Without a call to action, the click is recorded with the AD_CLICK value.
        if(callToAction != null) {
            url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", Integer.toString(callToAction.getValue()));

        } else {
            url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", Integer.toString(AdagogoCallToActionType.AD_CLICK.getValue()));
        }

        return url;
    }

    /**
     * Uses the separate impression template, which takes no status or click type. The same four ad
     * values are substituted, in a different order.
     */
    private static ModifiableURL getAdagogoAdImpressionUrl(Context context, AdagogoAd ad) throws MalformedURLException {
        ModifiableURL url = MLNMetricServiceUtils.getMLNAdImpressionUrl(context);
        url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
        url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());

        return url;
    }

}
