/*
 * Base activity for call-to-action screens. On creation it reads the call-to-action definition and
 * the ad from the launching intent, logs a click tagged with the subclass's type, and then hands
 * both to the subclass to build its screen. If the call-to-action extra is missing or of another
 * type, the activity finishes without logging anything. Because onCreate is final, every subclass
 * goes through this check.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;

import java.io.Serializable;

public abstract class BaseCTAActivity extends Activity {

    @Override
    protected final void onCreate(Bundle state) {
        super.onCreate(state);
        final Intent intent = this.getIntent();
        final Serializable ctaData = intent.getSerializableExtra(LauncherActivity.EXTRA_CTA_DATA);
        final Serializable adData = intent.getSerializableExtra(LauncherActivity.EXTRA_AD_DATA);
        if(ctaData != null && ctaData instanceof CallToActionDefinition) {
            // Only the call-to-action extra is type-checked; the ad extra is cast as is and passed
            // on as null when absent.
            final AdagogoAd ad = (AdagogoAd) adData;
            final CallToActionDefinition ctaDef = (CallToActionDefinition) ctaData;
            final AdagogoCallToActionType type = getType();
            AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), ad, type);
            onCreateCallToAction(ad, ctaDef);
        } else {
            finish();
        }
    }

    abstract protected void onCreateCallToAction(AdagogoAd ad,
            CallToActionDefinition ctaDef);

    /**
     * Called once per creation, before onCreateCallToAction, to tag the click metric.
     */
    abstract protected AdagogoCallToActionType getType();

}
