/*
 * Shows the articles of one subcategory as swipeable pages, with a position footer, previous/next
 * arrows, a font-size overlay, a share action that fetches a short link, and an optional ad frame.
 * onCreate reads the intent extras, gets the OrmLite helper, binds the views, starts
 * SubcategoryLoadTask and initializes the ad frame unless the stored fill option is NONE. The load
 * task reads the subcategory's articles off the UI thread, then builds the pager adapter and
 * attaches the page, arrow and footer handling. updateDirectionalArrows, updateChildVisibility and
 * the share path all read mArticlePagerAdapter, which is set only when that task ends with a
 * non-empty list. Sharing runs GetShareLinkTask, which fills a URL template, reads a short link
 * from the JSON reply and opens a send chooser. onDestroy cancels the load task and releases the
 * helper taken in onCreate.
 */
package com.obdaro.android.mln.articles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ModifiedViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.VisibilityStateListener;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.blendad.AdNetworkFillOption;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.ads.blendad.BlendAdFrame;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.SubcategoryDao;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.metrics.MetricsService;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.mln.web.WebServiceTokens;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.NetworkUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Also serves as the ad frame's AdRequestAdvisor, supplying ids, network and location, and
 * receives menu callbacks both from the platform and from ActionBarSherlock.
 */
public class ViewArticleSetActivity extends ExpirableActivity implements AdRequestAdvisor, ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnOptionsItemSelectedListener {

    /**
     * Also prefixes the extra keys below, so each key is unique to this class.
     */
    private static final String TAG = ViewArticleSetActivity.class.getSimpleName() ;
    /**
     * The id of the subcategory who's articles are to be shown
     */
    public static final String EXTRA_SUBCATEGORY_ID = TAG + ".EXTRA_SUBCATEGORY_ID";
    /**
     * The id of the category to which the subcategory belongs to
     */
    public static final String EXTRA_CATEGORY_ID = TAG + ".EXTRA_CATEGORY_ID";
    /**
     * The index of the article within the subcategory to be initially shown
     */
    public static final String EXTRA_START_INDEX = TAG + ".EXTRA_START_INDEX";
    /**
     * The id of the subcategory who's articles are to be shown
     */
    private String mSubcategoryId = null;
    /**
     * The id of the category to which the subcategory belongs
     */
    private String mCategoryId = null;
    /**
     * The key of the short url in the response of the link service
     */
    public static final String SHORT_URL_KEY = "short_url";

    /**
     * The position of the article within the subcategory to be initially shown
     */
    private int mStartIndex = 0 ;
    /**
     * The instance returned to us by OrmLite, so that we don't
     * have to keep going back to the db for every article view
     */
    private MLNDatabaseHelper mDbHelper;
    /**
     * Our custom View Pager that will allow us to move between articles
     */
    private ModifiedViewPager mArticlePager;

    /**
     * Null until SubcategoryLoadTask finishes with at least one article; the Share branch checks
     * for this.
     */
    private ArticlePagerAdapter mArticlePagerAdapter;
    /**
     * Written on the load task's background thread and read there right afterwards.
     */
    private Subcategory mSubcategory;
    /**
     * Footer text showing the position of the current article
     */
    private TextView mFooterTextView = null;

    /**
     * Stays null when the ad fill option is NONE; every use in this class checks for null first.
     */
    private BlendAdFrame mAdFrame = null;
    /**
     * The buttons/areas within our layout that allow user to
     * go from one article to the next
     */
    private View mNextArticleButton = null;
    /**
     * The buttons/areas within our layout that allow user to
     * go from one article to the previous
     */
    private View mPrevArticleButton = null;
    /**
     * group of radio buttons for setting the font size of article
     */
    private RadioGroup fontSizeOverlay = null;
    /**
     * should only ever have one at a time, but just to be safe, keep this list so
     * we can make sure everything is hidden properly
     */
    private List<View> visibleOverlays = new ArrayList<View>(1);
    /**
     * Task that loads all articles in the subcategory
     */
    private SubcategoryLoadTask mTask = null;
    /**
     * Instance of ActionBar that actually is the one initialized to support pre v11
     */
    private ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent sourceIntent = getIntent();

        mCategoryId = sourceIntent.getStringExtra(EXTRA_CATEGORY_ID);
        mSubcategoryId =sourceIntent.getStringExtra(EXTRA_SUBCATEGORY_ID);
        mStartIndex = sourceIntent.getIntExtra(EXTRA_START_INDEX, 0) ;
        // finish() only schedules the close, so the rest of onCreate still runs after it.
        if(mSubcategoryId == null)
            finish();

        // One helper per activity instance; onDestroy releases it once, matching this call.
        if(mDbHelper==null){
            mDbHelper = OpenHelperManager.getHelper(ViewArticleSetActivity.this, MLNDatabaseHelper.class);
        }

        // Set through Sherlock so the compat action bar wraps the layout; the findViewById calls
        // below depend on this having run.
        mSherlock.setContentView(R.layout.article_pager);
        mSherlock.getActionBar().setDisplayHomeAsUpEnabled(true) ;
        mSherlock.getActionBar().setDisplayShowHomeEnabled(false) ;

        mFooterTextView = (TextView) findViewById(R.id.footerMessage);
        mArticlePager = (ModifiedViewPager) findViewById(R.id.articlePager);
        mNextArticleButton = findViewById(R.id.nextPage);
        mPrevArticleButton = findViewById(R.id.prevPage);

        // The task keeps only a weak reference to the activity and is cancelled in onDestroy.
        mTask = new SubcategoryLoadTask(this);
		mTask.execute();

		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		// The option is stored as a string; with no saved value it defaults to NONE's value, which
		// leaves mAdFrame null.
		String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue());
		AdNetworkFillOption option = AdNetworkFillOption.instance(fillMode);

		// The frame is looked up and initialized only when ads are enabled, with this activity
		// passed as its request advisor.
		if (!AdNetworkFillOption.NONE.equals(option)) {
			mAdFrame = (BlendAdFrame) findViewById(R.id.adFrame);
			mAdFrame.initialize(option, this);
		}

    }

	@Override
	protected void onDestroy() {
		// With cancel(true), AsyncTask skips onPostExecute, so a destroyed activity never gets its
		// adapter or listeners set up.
		if (mTask != null)
            mTask.cancel(true);
        if (mAdFrame != null)
			mAdFrame.onParentActivityDestroyed();
		// Pairs with getHelper in onCreate
		if (mDbHelper != null)
			OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

    /**
     * Hides the previous arrow on the first page and the next arrow on the last page. With 5
     * pages: position 0 hides previous, position 4 hides next, position 2 shows both. A single
     * page matches the first branch, leaving next visible.
     */
    private void updateDirectionalArrows(int position) {
        if (position == 0) {
            mPrevArticleButton.setVisibility(View.INVISIBLE);
            mNextArticleButton.setVisibility(View.VISIBLE);
        }
        else if (position == mArticlePagerAdapter.getCount() - 1) {
            mPrevArticleButton.setVisibility(View.VISIBLE);
            mNextArticleButton.setVisibility(View.INVISIBLE);
        }
        else {
            mPrevArticleButton.setVisibility(View.VISIBLE);
            mNextArticleButton.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// While the activity is expiring, resume does no metrics, ad or title work.
		if (!isExpiring()) {
			// Starts MetricsService on every non-expiring resume.
			Intent intent = new Intent(this, MetricsService.class);
			startService(intent);

			if (mAdFrame != null)
				mAdFrame.onParentActivityResume();

            /*
             * update the actionbar title w/ the name of the category
             */
            ActionBar bar = mSherlock.getActionBar();

            // The title is the category name, or "Articles" when the query throws or finds no
            // category for mCategoryId.
            Category cat = null ;
            try {
                CategoryDao catDao = mDbHelper.getCategoryDao() ;
                cat = catDao.queryForId(mCategoryId) ;
            } catch (SQLException e) {
                Log.d(TAG, "Could not find cat or subcat for current article");
                e.printStackTrace();
            }
            if(cat!=null){
                bar.setTitle(cat.getName());
            }
            else{
                bar.setTitle("Articles");
            }
        }
	}

    @Override
    protected void onPause() {
        // Pause is forwarded to the ad frame under the same expiring check as resume, so the two
        // calls stay paired.
        if (!isExpiring() && mAdFrame != null) {
            mAdFrame.onParentActivityPause() ;
        }
        super.onPause() ;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumed hide every view in visibleOverlays before normal
        // handling.
        if(!visibleOverlays.isEmpty())
            for(View shownOverlay : visibleOverlays)
                shownOverlay.setVisibility(View.GONE);

        return super.onTouchEvent(event) ;
    }

    /**
     * Inflates the display-option stub on the first call; ViewStub.inflate replaces the stub in
     * the layout, so later calls reuse the kept RadioGroup and only make it visible. It preselects
     * the saved size, attaches a listener that resizes the pager's pages, and shows a shield whose
     * tap hides both the shield and the overlay.
     */
    private void showFontSizeOverlay() {

        // Captured once per call; the listener below loops over this many pager children when a
        // size is picked.
        final int childCount = mArticlePager.getChildCount() ;
        final View shield = findViewById(R.id.overlayShield) ;

        if(fontSizeOverlay == null){
            ViewStub dispOptStub = (ViewStub)findViewById(R.id.displayOptionStub) ;
            fontSizeOverlay = (RadioGroup) dispOptStub.inflate() ;
        }
        else{
            fontSizeOverlay.setVisibility(View.VISIBLE);
        }

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this) ;
        // The saved text size is mapped to an index 0 to 4 and then to a radio id: index 3 gives
        // size4, and any index outside 0 to 4 falls back to size3.
        int textSize = prefs.getInt(ArticleTextView.TEXT_SIZE_PREF, ArticleTextView.DEFAULT_TEXT_SIZE) ;
        int selectedIndex = ScrollableArticlePage.getIndexForFontSize(textSize) ;
        int selectedId ;
        switch(selectedIndex){
            case 0:
                selectedId = R.id.size1 ;
                break ;
            case 1:
                selectedId = R.id.size2 ;
                break ;
            case 2:
                selectedId = R.id.size3 ;
                break ;
            case 3:
                selectedId = R.id.size4 ;
                break ;
            case 4:
                selectedId = R.id.size5 ;
                break ;
            default:
                selectedId = R.id.size3 ;
                break ;
        }
        // Checked before this call's listener is attached, so the preselection itself does not go
        // through the new listener.
        fontSizeOverlay.check(selectedId);

        fontSizeOverlay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int desiredSize ;
                // Inverse of the mapping above: picking size4 gives index 3, and an unknown id
                // gives 2, the same middle size the default uses.
                switch(checkedId){
                    case R.id.size1:
                        desiredSize = 0 ;
                        break ;
                    case R.id.size2:
                        desiredSize = 1 ;
                        break ;
                    case R.id.size3:
                        desiredSize = 2;
                        break ;
                    case R.id.size4:
                        desiredSize = 3 ;
                        break ;
                    case R.id.size5:
                        desiredSize = 4 ;
                        break ;
                    default:
                        desiredSize = 2 ;
                        break;

                }

                // Only children the pager holds right now are resized; children that are not
                // ScrollableArticlePage are skipped.
                for(int i=0; i<childCount; i++){
                    View page = mArticlePager.getChildAt(i) ;
                    if(page instanceof ScrollableArticlePage)
                        ((ScrollableArticlePage)page).setFontSizeIndex(desiredSize) ;
                }
            }
        });

        // Tapping the shield closes the overlay and the shield together.
        shield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSizeOverlay.setVisibility(View.GONE);
                shield.setVisibility(View.GONE);
            }
        });
        // The shield is shown last, once its click listener is in place.
        shield.setVisibility(View.VISIBLE) ;
    }

    /**
     * Builds a new map on each call with the ids taken from the intent; a missing extra is stored
     * as null.
     */
    @Override
    public Map<String, String> getAdRequestParams() {
        Map<String, String> advice = new HashMap<String, String>() ;
        advice.put(AdRequestAdvisor.CATEGORY_ID, mCategoryId) ;
        advice.put(AdRequestAdvisor.SUBCATEGORY_ID, mSubcategoryId) ;
        return advice;
    }

    @Override
    public AdNetworkType getTargetNetwork() {
        return AdNetworkType.ADAGOGO;
    }

    @Override
    public AdagogoRequestUtils.AdLocation getAdLocation() {
        return AdagogoRequestUtils.AdLocation.RETINA_BANNER ;
    }

    /**
     * Tells the current page it is visible: takes the pager's current index, asks the adapter for
     * its item and that item's view, and calls onShown when the view implements
     * VisibilityStateListener. An empty adapter or an index at or past the count does nothing; the
     * adapter itself must already be set.
     */
    private void updateChildVisibility() {
        int visibleChild = mArticlePager.getCurrentItem();
        int itemCount = mArticlePagerAdapter.getCount();
        if (itemCount > 0 && visibleChild < itemCount) {
            Object o = mArticlePagerAdapter.getItem(visibleChild);
            View v = mArticlePagerAdapter.getViewForObject(o);
            if (v instanceof VisibilityStateListener) {
                VisibilityStateListener listener = (VisibilityStateListener) v;
                listener.onShown();
            }
        }
    }

    /**
     * Platform menu callbacks are passed to Sherlock, which calls the ActionBarSherlock overloads
     * below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu ) {
        Log.d("NFC", "native onCreateOptionsMenu") ;
        return mSherlock.dispatchCreateOptionsMenu(menu) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("NFC", "native onOptionsItemSelected") ;
        return mSherlock.dispatchOptionsItemSelected(item) ;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        Log.d("NFC", "abs onCreateOptionsMenu") ;
        // Items are told apart by title only; onOptionsItemSelected compares these same literals,
        // so a change to one title must be made in both places.
        menu.add("Adjust Text")
                .setIcon(R.drawable.size_text_btn)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add("Share")
                .setIcon(R.drawable.ic_social_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Log.d("NFC", "abs onOptionsItemSElected") ;
        boolean result = true ;
        // Returns true for the two known titles and false for anything else.
        if("Adjust Text".equals(item.getTitle())){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFontSizeOverlay();
                }
            });
        }
        else if("Share".equals(item.getTitle())){
            // Before the articles load, or with none, there is nothing to share
            if (mArticlePagerAdapter == null)
                return result;
            // Runs the share lookup on the article shown now; the task holds this activity only
            // weakly.
            GetShareLinkTask task = new GetShareLinkTask(ViewArticleSetActivity.this);
            int index = mArticlePager.getCurrentItem();
            Article article = (Article) mArticlePagerAdapter.getItem(index);
            task.execute(article);
        }
        else{
            // Up closes the activity; result is still false for every item in this branch, home
            // included.
            if(android.R.id.home == item.getItemId()){
                finish() ;
            }
            result = false ;
        }
        return result ;
    }

    /**
     * Fetches a short share link for one article. onPreExecute shows a blocking progress dialog,
     * doInBackground builds and requests the link URL, and onPostExecute dismisses the dialog and
     * then opens a send chooser or a failure alert.
     */
    private class GetShareLinkTask extends AsyncTask<Article, Void, String> {

        private ProgressDialog progressDialog;
        /**
         * Weak, so a long request does not keep the activity reachable; each phase checks it for
         * null before use.
         */
        private WeakReference<Context> wContext = null;

        public GetShareLinkTask(Context context) {
            super();
            wContext = new WeakReference<Context>(context);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = wContext.get() ;
            if(context!=null){
                // Non-cancelable and indeterminate; onPostExecute always dismisses it when it was
                // created.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.requesting_sharable_message));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Article... params) {

            // Only the first argument is used; the share branch passes exactly one article.
            Article article = params[0];

            if (wContext != null && article != null) {
                Context context = wContext.get();

                if (context != null) {
                    // The link service URL template comes from preferences, falling back to a
                    // built-in template holding the same tokens.
                    String baseUrl = MobileLocalNews.getSharedPreferences(context).getString(
                            MLNSettings.MLN_SHORT_URL_KEY,
                            "http://links.example/get.php?linkId=YOUR_LINK_ID&link=_ARTICLE_LINK_&title=_ARTICLE_TITLE_&description=_ARTICLE_SUMMARY_&image=_ARTICLE_IMAGE_&feedId=_SUBCATEGORY_ID_");

                    HttpURLConnection urlConnection = null;

                    try {

                        // Each token's first match is replaced with the article's link, title,
                        // content, thumbnail URL and the subcategory id, in that order.
                        ModifiableURL url = ModifiableURL.parse(baseUrl);
                        url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_LINK_TOKEN, article.getLink());
                        url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_TITLE_TOKEN, article.getTitle());
                        url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_SUMMARY_TOKEN, article.getContent());
                        url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_IMAGE_TOKEN, article.getThumbnailUrl());
                        url.replaceFirstMatchingValue(WebServiceTokens.SUBCATEGORY_ID_TOKEN, mSubcategoryId);

                        urlConnection = NetworkUtils.getHttpConnection(url);

                        // Any status other than 200 skips reading and ends with the null return
                        // below.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = urlConnection.getInputStream();

                            // The body is unwrapped only when the response reports gzip encoding.
                            if ("gzip".equals(urlConnection.getContentEncoding()))
                                is = new GZIPInputStream(is);

                            ObjectMapper mapper = DataUtils.getObjectMapper();

                            // The body is read as a JSON object into a Map and the "short_url"
                            // value is cast to String; a missing key gives null, which leads to
                            // the failure alert.
                            return (String) ((Map) mapper.readValue(is, Map.class)).get(SHORT_URL_KEY);
                        }
                    } catch (Exception e) {
                        // Any failure, network, parsing or cast, is printed and yields null.
                        e.printStackTrace();
                    } finally {
                        // Runs on every path, including the successful return above, so the
                        // connection is always closed.
                        NetworkUtils.closeHttpConnectionQuietly(urlConnection);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null)
                progressDialog.dismiss();

            Context context = wContext.get() ;
            // Sharing needs both a short link and a live context; otherwise the failure alert is
            // shown.
            if (result != null && context!=null) {
                int index = mArticlePager.getCurrentItem();
                // The title is read at the item current when the reply arrives, which may differ
                // from the article that was sent if the user swiped meanwhile.
                String title = mArticlePagerAdapter.getArticleTitle(index);
                // The body text is the string resource formatted with the app name and the
                // returned short link.
                String bodyText = getString(R.string.share_article_body,
                        MobileLocalNews.getAppName(), result);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                // Wrapped in a chooser so the user picks the sharing app each time.
                Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
                startActivity(chooser);
            } else {
                // Single-button alert; OK only dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(R.string.failure);
                alertDialog.setMessage(getString(R.string.request_sharable_article_failed));
                alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                alertDialog.show();

            }
        }
    }

    /**
     * Task that loads all articles within a subcategory, so each ViewPager child
     * View doesn't query the database, when they are instantiated
     *
     */
    private class SubcategoryLoadTask extends AsyncTask<Void, Void, List<Article>> {

        /**
         * Weak, so a pending load does not keep a finished activity reachable.
         */
        private WeakReference<ViewArticleSetActivity> wActivity = null;

        public SubcategoryLoadTask(ViewArticleSetActivity activity) {
            super();
            wActivity = new WeakReference<ViewArticleSetActivity>(activity);
        }

        @Override
        protected List<Article> doInBackground(Void... params) {
            // A SQLException leaves mSubcategory null, so the task returns null and no pages are
            // built.
            try {
                SubcategoryDao subCatDao = mDbHelper.getSubcategoryDao();
                mSubcategory = subCatDao.queryForId(mSubcategoryId);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (mSubcategory == null)
                return null;

            return mSubcategory.getArticles();
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            ViewArticleSetActivity activity = wActivity.get();

            // Everything below runs only for a live activity and a non-empty list; otherwise the
            // pager gets no adapter and the arrows get no click listeners.
            if (activity != null && result != null && result.size() > 0) {


                // The adapter receives both ids, the loaded articles and the start index.
                mArticlePagerAdapter = new ArticlePagerAdapter(activity, mCategoryId, mSubcategoryId, result, mStartIndex);
                mArticlePager.setAdapter(mArticlePagerAdapter);

                mArticlePager.setOnPageChangeListener(new ModifiedViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        updateChildVisibility();

                        // An AdagogoAd page gets the generic footer and hides the ad frame and
                        // action bar. Any other page gets a footer from its base position, so base
                        // position 2 of 10 base items shows 3 and 10, and the ad frame and action
                        // bar are brought back.
                        Object o = mArticlePagerAdapter.getItem(position);
                        String footer ;
                        if(o instanceof AdagogoAd){
                            footer = getString(R.string.article_footer_message) ;
                            if(mAdFrame!=null)
                                mAdFrame.setVisibility(View.GONE);
                            if(mSherlock!=null)
                                mSherlock.getActionBar().hide() ;
                        }
                        else{
                            int baseItemPos = mArticlePagerAdapter.getBaseItemPosition(position);
                            footer = getString(R.string.article_index_message, baseItemPos + 1, mArticlePagerAdapter.getBaseItemCount());
                            if(mAdFrame!=null)
                                mAdFrame.showIfPopulated();
                            // Shown again only when an ad page hid it.
                            if(!mSherlock.getActionBar().isShowing())
                                mSherlock.getActionBar().show() ;

                        }

                        mFooterTextView.setText(footer);

                        // Arrows follow the selected position, including moves made by the arrow
                        // buttons.
                        updateDirectionalArrows(position);
                    }
                });

                // The listener is attached first, so a non-zero start index already runs
                // onPageSelected here.
                mArticlePager.setCurrentItem(mStartIndex);

                // Set directly because onPageSelected does not run when the start index is 0.
                updateDirectionalArrows(mStartIndex);

                mNextArticleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int item = mArticlePager.getCurrentItem();
                        // The bounds check keeps a tap on the last page from moving past the
                        // adapter's count.
                        if (item + 1 < mArticlePagerAdapter.getCount()) {
                            mArticlePager.setCurrentItem(item + 1);
                        }
                    }
                });
                mPrevArticleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int item = mArticlePager.getCurrentItem();
                        // Likewise, a tap on the first page does not move below index 0.
                        if (item - 1 >= 0) {
                            mArticlePager.setCurrentItem(item - 1);
                        }
                    }
                });


                // The first page must be told it is shown here: onPageSelected does not run for
                // start index 0, and for any other it runs before the pager has made its page
                // views. Posted, because the pager adds them only once it is attached.
                mArticlePager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateChildVisibility();
                    }
                });

                // The initial footer is built from mStartIndex and the base item count, giving
                // 1-based positions: start index 0 of 8 shows 1 and 8.
                String footer = getString(R.string.article_index_message, mStartIndex + 1, mArticlePagerAdapter.getBaseItemCount());
                mFooterTextView.setText(footer);
            }

            // Reached on every outcome, including the empty or null result where no pages were
            // built.
            super.onPostExecute(result);
        }

    }
}
