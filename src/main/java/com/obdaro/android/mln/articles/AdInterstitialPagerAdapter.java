/*
 * Adapts a list of items for a ModifiedViewPager and, when the saved ad fill option includes
 * Adagogo, inserts ads into that list as the user pages. Once setPrimaryItem sees the starting
 * position, primeAd fetches an ad on the shared executor and posts prepAd to the handler. prepAd
 * inserts the same ad at one gate before and one gate after the current item. When the pager
 * instantiates one of those gates, commitAdToPosition records it as the last placed ad, posts
 * removal of the other gate and starts the next fetch. Created pages are tracked as ItemHolder
 * pairs so destroyItem and isViewFromObject can match key objects to views.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ModifiedViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestProcessor;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.InterstitialAdView;
import com.obdaro.android.mln.ads.blendad.AdNetworkFillOption;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.web.ModifiableURL;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Pager adapter that displays items of type T and, when interstitial ads are enabled,
 * injects Adagogo ads into the sequence.
 *
 * &nbsp;<br/>
 *
 * The process:
 * <ol>
 *     <li>the start position becomes the primary item and an ad is fetched</li>
 *     <li>mOnDeckAd is set and data is updated to get gates in place</li>
 *     <li>data is updated and ad is instantiated</li>
 *     <li>ad is the 'last placed add'</li>
 *     <li>ad is no longer on deck</li>
 *     <li>the unused gate is removed</li>
 *     <li>the next ad is fetched</li>
 *     <li>repeat steps 2 forward</li>
 * </ol>
 *
 * @param <T> The type of media items to be displayed.
 */
public abstract class AdInterstitialPagerAdapter<T> extends PagerAdapter {

    private static final String TAG = AdInterstitialPagerAdapter.class.getSimpleName();

    /**
     * Labels used by dumpDisplayables for plain ads, left and right gates and articles;
     * ARTICLE_PLACE takes the article id.
     */
    private static final char AD_PLACE = 'A';
    private static final String LEFT_GATE = "LG";
    private static final String RIGHT_GATE = "RG";
    private static final String ARTICLE_PLACE = "R(%s)";
    private static final String ITEM_SEPARATOR = ", ";

    /**
     * Base items plus any inserted ads, in pager order; every position the pager passes in indexes
     * this list.
     */
    private List<Object> mDisplayables = null;
    /**
     * Pages created by instantiateItem and not yet destroyed, each pairing the returned key object
     * with its view.
     */
    private List<ItemHolder> mActiveItems = null;
    private WeakReference<Context> wContext = null;
    private boolean mInterstitialEnabled = false;
    private AdRequestAdvisor mAdvisor = null;
    private String mCatId = null;
    private String mSubCatId = null;
    /**
     * Number of base items given to the constructor; it stays the same when ads are inserted.
     */
    private int mItemCount = 0;
    /**
     * Position last reported by setPrimaryItem after the start position was reached; -1 until
     * then.
     */
    private int mCurPos = -1;
    private int mStartPosition = 0;
    private boolean mDoneGettingToStartPos = false;
    /**
     * Ad most recently instantiated by the pager; gates for later ads are measured from its
     * position in mDisplayables.
     */
    private AdagogoAd lastPlacedAd = null;
    /**
     * Index in mDisplayables where the on-deck ad was inserted on that side, or -1 when that side
     * has no gate.
     */
    private int mOnDeckLeftGate = -1;
    private int mOnDeckRightGate = -1;
    private AdagogoAd mOnDeckAd = null;
    /**
     * Created on the thread that builds the adapter, so posted work such as prepAd and gate
     * removal runs on that thread's looper.
     */
    private Handler mHandler = new Handler();

    public AdInterstitialPagerAdapter(Context context, String categoryId, String subcategoryId,
                                      List<T> items, int startingPosition) {
        // Copies the items, so inserting ads leaves the caller's list unchanged.
        mDisplayables = new ArrayList<Object>(items);
        mItemCount = items.size();
        wContext = new WeakReference<Context>(context);
        mStartPosition = startingPosition;
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        // A missing fill option falls back to NONE; interstitials are enabled only when the option
        // includes Adagogo, and only then are the ids and advisor kept.
        String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY,
                AdNetworkFillOption.NONE.getValue());
        AdNetworkFillOption option = AdNetworkFillOption.instance(fillMode);
        mInterstitialEnabled = option.includesAdagogo();
        if (mInterstitialEnabled) {
            mCatId = categoryId;
            mSubCatId = subcategoryId;
            mAdvisor = new InterstitialAdvisor();
        }
        mActiveItems = new ArrayList<ItemHolder>();
    }

    protected abstract View instantiateBaseItemView(View collection, T item);

    /**
     * May return an AdagogoAd rather than a T once ads have been inserted.
     */
    public Object getItem(int position) {
        return mDisplayables.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // indexOf returns the first match, so an ad present at both gates reports the left gate's
        // index.
        if (mDisplayables != null && !mDisplayables.isEmpty()) {
            return mDisplayables.indexOf(object);
        }
        return -1;
    }

    public int getCount() {
        return mDisplayables.size();
    }

    public int getBaseItemCount() {
        return mItemCount;
    }

    /**
     * Subtracts each earlier entry whose class differs from the entry at position. For [Article,
     * Ad, Article, Article] and position 3 the one ad is skipped, giving 2; position 0 is returned
     * unchanged.
     */
    public int getBaseItemPosition(int position) {
        Object item = mDisplayables.get(position);
        if (position > 0) {
            int tPos = position;
            for (int i = 0; i < position; i++) {
                Object o = mDisplayables.get(i);
                if (!item.getClass().equals(o.getClass())) {
                    tPos--;
                }
            }
            position = tPos;
        }
        return position;
    }

    public Object instantiateItem(View collection, int position) {
        Object o = mDisplayables.get(position);
        View page;
        // Instantiating an ad means the pager reached one of its gates, so the ad is committed
        // before its view is built.
        if (o instanceof AdagogoAd) {
            AdagogoAd ad = (AdagogoAd) o;
            commitAdToPosition(ad, position);
            InterstitialAdView view = new InterstitialAdView(collection.getContext());
            view.setAd(ad);
            page = view;
        } else {
            page = instantiateBaseItemView(collection, (T) o);
        }
        mActiveItems.add(new ItemHolder(o, page));
        ((ModifiedViewPager) collection).addView(page, 0);
        return o;
    }

    public void destroyItem(View collection, int position, Object object) {
        View v = null;
        Iterator<ItemHolder> itemIt = mActiveItems.iterator();
        while (itemIt.hasNext()) {
            ItemHolder holder = itemIt.next();
            Object o = holder.object;
            // Only the first matching holder is removed; if none matches, v stays null and null is
            // passed to removeView.
            if (object.equals(o)) {
                itemIt.remove();
                v = holder.objectView;
                break;
            }
        }
        ((ModifiedViewPager) collection).removeView(v);
    }

    public boolean isViewFromObject(View view, Object object) {
        boolean result = false;
        Iterator<ItemHolder> itemIt = mActiveItems.iterator();
        while (itemIt.hasNext()) {
            ItemHolder holder = itemIt.next();
            Object o = holder.object;
            if (object.equals(o)) {
                result = holder.objectView.equals(view);
                break;
            }
        }
        return result;
    }

    /**
     * No adapter state is saved or restored, and the update hooks do nothing.
     */
    public void finishUpdate(View container) {}
    public void restoreState(Parcelable state, ClassLoader loader) {}
    public Parcelable saveState() { return null; }
    public void startUpdate(View container) {}

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        // Primary-item changes are ignored until the pager lands on mStartPosition, so the first
        // ad fetch is measured from the starting page. With interstitials off, later calls only
        // track mCurPos.
        if (!mDoneGettingToStartPos) {
            if (position == mStartPosition) {
                mDoneGettingToStartPos = true;
                mCurPos = position;
                dumpDisplayables();
                if (mInterstitialEnabled) {
                    primeAd();
                }
            }
        } else if (position != mCurPos){
            mCurPos = position;
            dumpDisplayables();
        }
    }

    public View getViewForObject(Object object) {
        View view = null;
        if (object != null) {
            Iterator<ItemHolder> itemIt = mActiveItems.iterator();
            while (itemIt.hasNext()) {
                ItemHolder holder = itemIt.next();
                Object o = holder.object;
                if (object.equals(o)) {
                    view = holder.objectView;
                    break;
                }
            }
        }
        return view;
    }

    /* This gates the position where the ad can be placed and updates the adapted data getting the
     * ad ready to be shown */
    private void prepAd(AdagogoAd ad) {
        mOnDeckAd = ad;
        int curPos = mCurPos;
        int leftInsert;
        int leftInspect;
        int rightInsert;
        int rightInspect;
        // The first ad is gated 3 before and 4 after the current item; later ads are measured from
        // the last placed ad, 4 before and 5 after, with each side checking the spot 5 away for an
        // ad already there.
        if (lastPlacedAd == null) {
            leftInspect = leftInsert = 3;
            rightInspect = rightInsert = 4;
        } else {
            curPos = getItemPosition(lastPlacedAd);
            leftInspect = rightInspect = 5;
            leftInsert = 4;
            rightInsert = 5;
        }

        if (mOnDeckLeftGate < 0) {
            // A left gate below index 1, or one whose inspected spot already holds an ad, is
            // dropped; when it is kept, curPos rises by one because the insert shifts every later
            // entry.
            mOnDeckLeftGate = curPos - leftInsert;
            if (mOnDeckLeftGate < 1 || isAdPosition(curPos - leftInspect)) {
                mOnDeckLeftGate = -1;
            } else {
                curPos++;
            }
        }

        if (mOnDeckRightGate < 0) {
            // The bounds and ad checks use the list before either insert, so leftAdjust takes back
            // the shift added above. Example, first ad with mCurPos 5 and 10 items: left gate 2,
            // curPos 6, right gate 10; 10-1=9 is not past last index 9 and index 9 holds no ad, so
            // the ad goes in at 2 and then at 10, giving 12 items with the current item at 6.
            mOnDeckRightGate = curPos + rightInsert;
            int leftAdjust = (mOnDeckLeftGate > -1 ? 1 : 0);
            if (((mOnDeckRightGate - leftAdjust) > (getCount() - 1))
                    || isAdPosition(curPos + rightInspect - leftAdjust)) {
                mOnDeckRightGate = -1;
            }
        }

        // Left is inserted first, so the right gate index, already computed with the shift, lands
        // where it was meant to.
        if (mOnDeckLeftGate >= 0) {
            mDisplayables.add(mOnDeckLeftGate, ad);
        }
        if (mOnDeckRightGate >= 0) {
            mDisplayables.add(mOnDeckRightGate, ad);
        }

        notifyDataSetChanged();
    }

    /* Marks the on-deck ad as placed; removal of the unused gate is posted to the handler
     * instead of being done during instantiate */
    private void commitAdToPosition(AdagogoAd ad, int position) {
        // The same ad object sits at both gates, so equality with mOnDeckAd identifies whichever
        // gate the pager built; any other ad is ignored here.
        if (ad.equals(mOnDeckAd)) {
            lastPlacedAd = mOnDeckAd;
            mOnDeckAd = null;

            // The gate not at position is the one to remove; if only one gate exists, nothing is
            // removed and the gates are just reset.
            boolean removeLeftGate = (position == mOnDeckRightGate && mOnDeckLeftGate >= 0);
            boolean removeRightGate = (position == mOnDeckLeftGate && mOnDeckRightGate >= 0);

            if (removeLeftGate || removeRightGate) {
                final boolean removeRight = removeRightGate;
                final boolean removeLeft = removeLeftGate;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Right is removed before left because it has the higher index; removing
                        // left first would shift the right gate down by one.
                        if (removeRight) {
                            mDisplayables.remove(mOnDeckRightGate);
                        }

                        if (removeLeft) {
                            mDisplayables.remove(mOnDeckLeftGate);
                        }

                        mOnDeckLeftGate = mOnDeckRightGate = -1;
                        dumpDisplayables();
                        notifyDataSetChanged();
                    }
                });
            } else {
                mOnDeckLeftGate = mOnDeckRightGate = -1;
                dumpDisplayables();
            }

            // The next fetch starts at once; its prepAd will measure the new gates from
            // lastPlacedAd.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    primeAd();
                }
            };

            ExecutorService execServ = MobileLocalNews.getSharedExecutor();
            execServ.submit(r);
        }
    }

    /**
     * Retrieves an ad from the network (currently Adagogo) and makes it ready for display.
     */
    private void primeAd() {
        final Runnable r = new Runnable() {
            public void run() {
                // The context is held weakly; once it has been collected, nothing is requested.
                Context context = wContext.get();
                if (context != null) {
                    ModifiableURL url = AdagogoRequestUtils.getAdRequestUrl(context, mAdvisor);
                    try {
                        AdagogoAdResponse response = AdagogoRequestProcessor.requestAd(url);
                        if (response != null && response.wasFilled()) {
                            final List<AdagogoAd> ads = response.getAds();
                            if (ads != null && !ads.isEmpty()) {
                                // Only the first ad is used, and prepAd is posted to the handler
                                // so mDisplayables changes on the handler's thread rather than the
                                // executor's.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        prepAd(ads.get(0));
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        };
        ExecutorService execServ = MobileLocalNews.getSharedExecutor();
        execServ.submit(r);
    }

    /**
     * @param position The position to check for an ad item placement.
     * @return Whether an ad is currently placed at the given position.
     */
    private boolean isAdPosition(int position) {
        // Out-of-range positions count as not an ad, so prepAd can probe past either end of the
        // list.
        if (position >= 0 && position < mDisplayables.size()) {
            Object o = mDisplayables.get(position);
            return (o instanceof AdagogoAd);
        }
        return false;
    }

    /**
     * Builds a one-line map of the list such as "|0:R(12), 1*:LG, 2:I, |", with '*' after mCurPos
     * and LG, RG or A for ads.
     */
    private void dumpDisplayables() {
        StringBuffer sb = new StringBuffer();
        sb.append('|');
        for (int i = 0; i < mDisplayables.size(); i++) {
            sb.append(i);
            if (i == mCurPos) {
                sb.append('*');
            }
            sb.append(':');
            Object o = mDisplayables.get(i);
            if (o instanceof AdagogoAd) {
                if (i == mOnDeckLeftGate) {
                    sb.append(LEFT_GATE);
                } else if (i == mOnDeckRightGate) {
                    sb.append(RIGHT_GATE);
                } else {
                    sb.append(AD_PLACE);
                }
            } else if (o instanceof Article) {
                int id = ((Article) o).getId();
                sb.append(String.format(ARTICLE_PLACE, id));
            } else if (o instanceof MediaItem) {
                sb.append('I');
            }
            sb.append(ITEM_SEPARATOR);
        }
        sb.append('|');
    }

    /**
     * Supplies the parameters for each ad fetch: the category and subcategory ids, the Adagogo
     * network and the mobile interstitial location.
     */
    private class InterstitialAdvisor implements AdRequestAdvisor {

        @Override
        public Map<String, String> getAdRequestParams() {
            HashMap<String, String> advice = new HashMap<String, String>();
            advice.put(AdRequestAdvisor.CATEGORY_ID, mCatId);
            advice.put(AdRequestAdvisor.SUBCATEGORY_ID, mSubCatId);
            return advice;
        }

        @Override
        public AdNetworkType getTargetNetwork() {
            return AdNetworkType.ADAGOGO;
        }

        @Override
        public AdagogoRequestUtils.AdLocation getAdLocation() {
            return AdagogoRequestUtils.AdLocation.MOBILE_INTERSTITIAL;
        }
    }

    /**
     * Pairs a pager key object with the view created for it.
     */
    private class ItemHolder {
        Object object;
        View objectView;

        public ItemHolder(Object obj, View objView) {
            object = obj;
            objectView = objView;
        }
    }

}
