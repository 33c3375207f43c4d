/*
 * Holds one parsed ad, built only through two static factories: one for HTML ads with a link and
 * one for text ads with a TextAdDefinition. AdagogoAdParser picks the factory by whether html_link
 * is non-empty, and it copies the request's category and subcategory ids into each ad. After
 * creation, the only setter is the impression flag.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils.AdLocation;

import java.io.Serializable;
import java.util.List;

public class AdagogoAd implements Serializable {
    /** For Serializable */
    private static final long serialVersionUID = 8636532572758319811L;

    private String id;
    private String adTypeId;
    private String company;
    private List<CallToActionDefinition> clickActions;
    private AdLocation type;
    private String catId, subcatId, htmlLink;
    private TextAdDefinition textAd;

    /**
     * Starts false and neither factory sets it. It is not transient, so its current value goes
     * with the ad when it is serialized.
     */
    private boolean impressionSent = false;

    /**
     * Private so that instances come only from the create factories.
     */
    private AdagogoAd() {

    }

    public String getCompany() {
        return this.company;
    }

    public String getId() {
        return this.id;
    }

    public String getAdTypeId() {
        return this.adTypeId;
    }

    public AdLocation getType() {
        return this.type;
    }

    public String getHtmlLink() {
        return this.htmlLink;
    }

    public TextAdDefinition getTextAd() {
        return this.textAd;
    }

    public String getCatId() {
        return this.catId;
    }

    public String getSubcatId() {
        return this.subcatId;
    }

    public List<CallToActionDefinition> getClickActions() {
        return this.clickActions;
    }

    /**
     * True only for ads built by the text factory with a non-null definition. The parser passes
     * null when the text object is missing or empty, and such an ad then has neither a text
     * definition nor an HTML link.
     */
    public boolean isTextAd() {
        return this.textAd != null;
    }

    public boolean hasImpressionBeenSent() {
        return this.impressionSent;
    }

    public void setImpressionSent(boolean sentFlag) {
        this.impressionSent = sentFlag;
    }

    /**
     * HTML-ad factory. textAd stays null, so isTextAd returns false. The click-action list is
     * stored as given, not copied.
     */
    public static AdagogoAd create(String id, String company, AdLocation type, String adTypeId, String htmlLink,
            List<CallToActionDefinition> ctaDefinitions, String catId, String subcatId) {

        AdagogoAd result = new AdagogoAd();
        result.id = id;
        result.company = company;
        result.type = type;

        result.adTypeId = adTypeId;
        result.htmlLink = htmlLink;
        result.clickActions = ctaDefinitions;
        result.catId = catId;
        result.subcatId = subcatId;

        return result;
    }

    /**
     * Text-ad factory. htmlLink stays null, and isTextAd reports whether textAdDef is non-null.
     */
    public static AdagogoAd create(String id, String company, AdLocation type, String adTypeId,
            TextAdDefinition textAdDef, List<CallToActionDefinition> ctaDefinitions, String catId, String subcatId) {

        AdagogoAd result = new AdagogoAd();
        result.id = id;
        result.company = company;
        result.type = type;

        result.adTypeId = adTypeId;
        result.textAd = textAdDef;
        result.clickActions = ctaDefinitions;
        result.catId = catId;
        result.subcatId = subcatId;

        return result;
    }
}
