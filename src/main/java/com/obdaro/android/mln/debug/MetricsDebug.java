/*
 * Collects a timestamped, pipe-delimited log of ad, session and news metrics in one static list,
 * but only while MobileLocalNews reports test mode; outside test mode reset and every log method
 * do nothing. Callers record events through the static log methods, and getSendableString turns
 * the list into the text the debug screen sends. Entries are appended in call order and kept until
 * reset runs in test mode.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;

import com.obdaro.android.common.ads.AdNetworkId;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.metrics.MetricSession;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetricsDebug {
    /**
     * Shared by every log method and read by getSendableString; it grows with each logged event
     * until reset clears it.
     */
    private static final List<DebugMetricEntry> entries = new ArrayList<DebugMetricEntry>();

    public static void reset() {
        if (MobileLocalNews.inTestMode()) {
            entries.clear();
        }
    }

    public static void logBackfillSuccess(Context context, AdNetworkType adNetwork, AdagogoRequestUtils.AdLocation location, String categoryId, String subcategoryId) {
        if (MobileLocalNews.inTestMode()) {
            // Backfill entries read network|status|location|cat=..|subcat=..; a null category or
            // subcategory id is concatenated as the text null.
            DebugMetricEntry entry = new DebugMetricEntry(adNetwork.toString() + '|' + MLNMetricServiceUtils.AdMetricStatus.STATUS_SUCCESS + "|" + location.toString() + "|cat=" + categoryId + "|subcat=" + subcategoryId);
            entries.add(entry);
        }
    }

    public static void logBackfillFailure(Context context, AdNetworkType adNetwork, AdagogoRequestUtils.AdLocation location, String categoryId, String subcategoryId) {
        if (MobileLocalNews.inTestMode()) {
            DebugMetricEntry entry = new DebugMetricEntry(adNetwork.toString() + '|' + MLNMetricServiceUtils.AdMetricStatus.STATUS_FAILED + "|" + location.toString() + "|cat=" + categoryId + "|subcat=" + subcategoryId);
            entries.add(entry);
        }
    }

    public static void logBackfillClick(Context context, AdNetworkType adNetwork, AdagogoRequestUtils.AdLocation location, String categoryId, String subcategoryId) {
        if (MobileLocalNews.inTestMode()) {
            DebugMetricEntry entry = new DebugMetricEntry(adNetwork.toString() + '|' + MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" + location.toString() + "|cat=" + categoryId + "|subcat=" + subcategoryId);
            entries.add(entry);
        }
    }

    public static void logAdagogoClick(Context contextIn, AdagogoAd ad, AdagogoCallToActionType callToAction) {
        if (MobileLocalNews.inTestMode()) {
            DebugMetricEntry entry;
            // A null ad still produces an entry, marked AD WAS NULL!, so a missing ad shows up in
            // the log instead of being skipped.
            if (ad != null) {
                entry = new DebugMetricEntry(AdNetworkId.ADAGOGO + "|" + MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" + ad.getType().toString() + "|cat=" + ad.getCatId() + "|subcat=" + ad.getSubcatId() + "|campaign=" + ad
                        .getId() + "|cta=" + callToAction.toString());
            } else {
                entry = new DebugMetricEntry(AdNetworkId.ADAGOGO + "|" + MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" + "AD WAS NULL!");
            }
            entries.add(entry);
        }
    }

    public static void logAdagogoImpression(Context contextIn, AdagogoAd ad) {
        if (MobileLocalNews.inTestMode()) {
            DebugMetricEntry entry;
            if (ad != null) {
                // Impressions use the literal IMPRESSION where clicks use a status constant.
                entry = new DebugMetricEntry(AdNetworkId.ADAGOGO + "|IMPRESSION|" + ad.getType().toString() + "|cat=" + ad.getCatId() + "|subcat=" + ad.getSubcatId() + "|campaign=" + ad.getId());
            } else {
                entry = new DebugMetricEntry(AdNetworkId.ADAGOGO + "|IMPRESSION|" + "AD WAS NULL!");
            }
            entries.add(entry);
        }
    }


    public static void logSessionGeneric(MetricSession old, MetricSession active) {
        if (MobileLocalNews.inTestMode()) {
            // A missing session on either side is written as <null>, so the entry records the run
            // ID change, for example RN|old <null>--> new followed by the new ID.
            String oldRunId = old == null ? "<null>" : old.getRunId();
            String newRunId = active == null ? "<null>" : active.getRunId();
            DebugMetricEntry entry = new DebugMetricEntry("RN|old " + oldRunId +
                    "--> new " + newRunId);
            entries.add(entry);
        }
    }

    public static void logMLNMetric(Context context, MetricSession current, String catId, String subcatId, boolean catSelected, String articleLink) {
        if (MobileLocalNews.inTestMode()) {
            String runId = current == null ? "<null>" : current.getRunId();
            // Null ids and link become unset, so a call with a session whose run ID is abc, no
            // ids, no link and catSelected false yields
            // MLN|run=abc|cat=unset|subcat=unset|selected=false|link=unset.
            catId = catId == null ? "unset" : catId;
            subcatId = subcatId == null ? "unset" : subcatId;
            articleLink = articleLink == null ? "unset" : articleLink;
            DebugMetricEntry entry = new DebugMetricEntry("MLN|run=" + runId +
                    "|cat=" + catId +
                    "|subcat=" + subcatId +
                    "|selected=" + catSelected + "|link=" + articleLink);
            entries.add(entry);
        }
    }

    public static String getSendableString() {
        // Not gated by test mode; each entry is rendered by its toString and the entries are
        // joined with newlines, with <No entries> for an empty list.
        return entries.isEmpty() ? "<No entries>" : Joiner.on("\n").join(entries);
    }

    public static class DebugMetricEntry {
        /**
         * Stamped when the entry is constructed, so the time reflects when the event was logged
         * rather than when it was sent.
         */
        Date time = new Date();
        String entry = null;

        public DebugMetricEntry(String entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            // Guava's helper renders the entry as DebugMetricEntry{time=..., entry=...}, which is
            // the form each line takes in the sent text.
            return MoreObjects.toStringHelper(this).add("time", time).add("entry", entry).toString();
        }
    }
}
