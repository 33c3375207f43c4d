/*
 * Shows an article's image media as a swipeable gallery with a caption footer, arrow buttons, an
 * optional ad frame and a share action. GalleryLoadTask reads the article from the database off
 * the UI thread and builds the GalleryPagerAdapter, which stays null until then. Page changes
 * reach setItemPosition through GallerySwitchListener, which fills the caption, index text and
 * arrows and switches the ad frame. A Handler hides the footer 7.5 seconds after it is shown or
 * the page changes, and single taps toggle it. The share item runs GetShareLinkTask, which fills a
 * URL template, reads a JSON reply and opens a share chooser.
 */
package com.obdaro.android.mln.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ModifiedViewPager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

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
import com.obdaro.android.mln.content.ArticleDao;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Implements AdRequestAdvisor so the ad frame can ask this activity for targeting values, and
 * OnHierarchyChangeListener so page views added to the pager can be told they are visible.
 */
public class ViewImageGalleryActivity extends ExpirableActivity implements AdRequestAdvisor, ViewGroup.OnHierarchyChangeListener {

	private static final String TAG = ViewImageGalleryActivity.class.getSimpleName();
	
	/**
	 * Each key is the simple class name plus a suffix, so the article id travels under
	 * "ViewImageGalleryActivity.EXTRA_ARTICLE_ID".
	 */
	public static final String EXTRA_CATEGORY_ID = TAG + ".EXTRA_CATEGORY_ID"; 
	public static final String EXTRA_SUBCATEGORY_ID = TAG + ".EXTRA_SUBCATEGORY_ID"; 
	public static final String EXTRA_ARTICLE_ID = TAG + ".EXTRA_ARTICLE_ID";
	public static final String EXTRA_ITEM_POSITION = TAG + ".EXTRA_ITEM_POSITION";
	
	/**
	 * Key of the short link in the JSON object returned by the share-link service.
	 */
	public static final String SHORT_URL_KEY = "short_url";
	
	/**
	 * Milliseconds: the footer hides 7.5 seconds after it is shown or the page changes.
	 */
	public static final int HIDE_DELAY = 7500;
	
	/**
	 * Message codes for mHandler; SHOW_FOOTER has an effect only while descriptionEnabled is true.
	 */
	public static final int HIDE_FOOTER = 1;
	public static final int SHOW_FOOTER = 2;
	
	/**
	 * Puts one blank line between the description and the photo credit.
	 */
	private static final String CREDIT_SPACING =  "\n\n";

	

	private MLNDatabaseHelper mDbHelper;
	
	private ModifiedViewPager mGalleryPager;
	
	private GalleryPagerAdapter mGalleryPagerAdapter;
	
	
	private GestureDetector mGesture;
	
	/**
	 * True when the current item has a non-empty title or description; when false, taps cannot
	 * bring the footer back.
	 */
	private boolean descriptionEnabled = false;
	
	private View mFooterLayout = null;
	
	private TextView mIndexTextView = null;
	
	private TextView mTitleView = null;
	
	private TextView mDescriptionView = null;
	
	/**
	 * Intended footer state, flipped before the animation starts, so a repeated show or hide
	 * during an animation does nothing.
	 */
	private boolean showingDecorations = true;
	
	private GallerySwitchListener mSwitchListener = null;
	
	/**
	 * Page requested by the caller, applied only once the load task has built the adapter.
	 */
	private int initialPosition = 0;
	
	/**
	 * Stays null when the ad fill option is NONE, so every use checks for null first.
	 */
	private BlendAdFrame mAdFrame = null;
	
	private View mDescriptionLayout = null;
	
	private View mNextArticleButton = null;
	
	private View mPrevArticleButton = null;
	
	/**
	 * Category ids from the intent, passed on to ad requests and the share URL; either may be null
	 * if the extra is absent.
	 */
	private String mCatId = null;
	
	private String mSubCatId = null;
	
	
	/**
	 * Uses getCount, which counts every pager page, including non-media ones. With 5 pages,
	 * position 4 shows the previous arrow and hides the next one.
	 */
	private void updateDirectionalArrows(int position) {
		if(position == 0) {
			mPrevArticleButton.setVisibility(View.INVISIBLE);
			mNextArticleButton.setVisibility(View.VISIBLE);			
		}else  if(position == mGalleryPagerAdapter.getCount() - 1) {
			mPrevArticleButton.setVisibility(View.VISIBLE);
			mNextArticleButton.setVisibility(View.INVISIBLE);			
		} else {
			mPrevArticleButton.setVisibility(View.VISIBLE);
			mNextArticleButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent sourceIntent = getIntent();
		int articleId = 0;
		if(sourceIntent == null) {
			finish();
		}
	else {
			// -1 when the extra is absent, so the check below finishes the activity.
			articleId = sourceIntent.getIntExtra(EXTRA_ARTICLE_ID,-1);
			mCatId = sourceIntent.getStringExtra(EXTRA_CATEGORY_ID);
			mSubCatId = sourceIntent.getStringExtra(EXTRA_SUBCATEGORY_ID);
			initialPosition = sourceIntent.getIntExtra(EXTRA_ITEM_POSITION,0);
		}
		
		if(articleId < 0) {
			finish();
		}
		setContentView(R.layout.gallery_layout);
		
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(this, MLNDatabaseHelper.class);
		}
		
		mGalleryPager = (ModifiedViewPager) findViewById(R.id.galleryPager);
		mFooterLayout = findViewById(R.id.footerLayout);
		mSwitchListener = new GallerySwitchListener(this); 
		mGalleryPager.setOnPageChangeListener(mSwitchListener);
		mGalleryPager.setOnHierarchyChangeListener(this);
		mDescriptionLayout = findViewById(R.id.descriptionLayout);
		
		mTitleView = (TextView) findViewById(R.id.descriptionTitle);
		
		mDescriptionView = (TextView) findViewById(R.id.descriptionContent);
		
		mIndexTextView = (TextView) findViewById(R.id.indexText);
		

		mNextArticleButton = findViewById(R.id.nextPage);
		mPrevArticleButton = findViewById(R.id.prevPage);
		
		// Every touch reaches this detector through dispatchTouchEvent, and only a confirmed
		// single tap is acted on.
		GalleryGestureDetector detector = new GalleryGestureDetector(this);	
		mGesture = new GestureDetector(this, detector);
		mGesture.setIsLongpressEnabled(false);
		// Loads in the background; mGalleryPagerAdapter is null until onPostExecute runs.
		GalleryLoadTask task = new GalleryLoadTask();
		task.execute(articleId);
	
		// The fill option defaults to NONE, so the ad frame is set up only when a fill option has
		// been stored in preferences.
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY,
				AdNetworkFillOption.NONE.getValue());
		AdNetworkFillOption option = AdNetworkFillOption.instance(fillMode);

		if (!AdNetworkFillOption.NONE.equals(option)) {
			mAdFrame = (BlendAdFrame) findViewById(R.id.adFrame);
			mAdFrame.initialize(option, this);
		}
	}

	/**
	 * When not expiring, starts the metrics service and resumes ads; when expiring, only tells the
	 * current page view again that it is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!isExpiring()) {
			Intent intent = new Intent(this,MetricsService.class);
			startService(intent);
			if(mAdFrame != null) {
				mAdFrame.onParentActivityResume();
			}
		}
		else {
			updateChildVisibility();
		}
	}
	
	/**
	 * Ads are paused before the superclass call, and only when not expiring.
	 */
	@Override
	protected void onPause() {
		if(!isExpiring()) {
			if(mAdFrame != null) {
				mAdFrame.onParentActivityPause();
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mAdFrame != null) {
			mAdFrame.onParentActivityDestroyed();
		}
		// Pairs with getHelper in onCreate
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets the footer VISIBLE when the slide-in starts so the animation can be seen, then clears
	 * pending messages and reschedules the hide, so older timers cannot cut the new display short.
	 */
	private void showFooter() {
		if(!showingDecorations) {
			showingDecorations = true;
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.gallery_footer_slidein);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					//does nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					//does nothing
				}

				@Override
				public void onAnimationStart(Animation animation) {
					mFooterLayout.setVisibility(View.VISIBLE);					
				}
			});
			mFooterLayout.startAnimation(animation);
			mHandler.removeMessages(HIDE_FOOTER);
			mHandler.removeMessages(SHOW_FOOTER);
			mHandler.sendEmptyMessageDelayed(HIDE_FOOTER, HIDE_DELAY);
		}
	}

	/**
	 * Sets GONE only when the slide-out ends; hiding it earlier would skip the animation.
	 */
	private void hideFooter() {
		if(showingDecorations) {
			showingDecorations = false;
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.gallery_footer_slideout);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					mFooterLayout.setVisibility(View.GONE);					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					//does nothing				
				}

				@Override
				public void onAnimationStart(Animation animation) {
				
				}
			});
			mFooterLayout.startAnimation(animation);
		}
	}
	
	private boolean areDecorationsShown() {
		return showingDecorations;
	}
	

	/**
	 * Child views handle the event first, and then the gesture detector sees the same event, so
	 * taps on a page still toggle the footer. The result is true if either one handled it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		handled  |= mGesture.onTouchEvent(ev);
		return handled;
	}
	
	/**
	 * Created on the activity's thread with its looper, so footer animations triggered by messages
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HIDE_FOOTER: {
					hideFooter();
				} break;
				
				case SHOW_FOOTER: {
					if(descriptionEnabled) {
						showFooter();
					}
				} break;
				
				default: {
					super.handleMessage(msg);
				}
			}
		}
		
	};
	
	/**
	 * MediaItem pages get caption, index and ad frame. Any other page, such as an ad, gets the
	 * footer message, a hidden description and no ad frame.
	 */
	private void setItemPosition(int position) {
		
		Object object = mGalleryPagerAdapter.getItem(position);
		updateDirectionalArrows(position);
		if(object instanceof MediaItem) {
			
			MediaEntry entry = ((MediaItem) object).getEntry();
			String title = null;
			String desc = null;
			String credit = null;
			if(entry != null) {
				title = entry.getTitle();
				desc = entry.getDescription();
				credit = entry.getCredit();
			}
		
			// The credit is appended after a blank line: a description of "Rain" with the credit
			// "Staff" becomes "Rain", a blank line, then "Staff". With no description, the credit
			// alone is used.
			if(credit != null && credit.length() > 0) {
				if(desc != null) {
					desc = desc.concat(CREDIT_SPACING).concat(credit);
				} else {
					desc = credit;
				}
			}
			
			if(mDescriptionLayout != null && mDescriptionLayout.getVisibility() != View.VISIBLE) {
				mDescriptionLayout.setVisibility(View.VISIBLE);
			}
			
			// show becomes true if the title or the description is displayed. When both are empty
			// the footer is hidden at once.
			boolean show = false;
			
			if(title == null || title.length() == 0) {
				mTitleView.setVisibility(View.GONE);
			} else {
				show = true;
				mTitleView.setText(title);
				mTitleView.setVisibility(View.VISIBLE);
			}
			
			if(desc == null || desc.length() == 0) {
				mDescriptionView.setVisibility(View.GONE);
			} else {
				show = true;
				mDescriptionView.setText(desc);
				mDescriptionView.setVisibility(View.VISIBLE);
			}
			
			descriptionEnabled = show;
			
			if(!show) {
				mFooterLayout.setVisibility(View.GONE);
			} else {
				// Only restarts the hide timer; a footer that is already hidden is not shown again
				// here.
				mHandler.removeMessages(HIDE_FOOTER);
				mHandler.removeMessages(SHOW_FOOTER);
				mHandler.sendEmptyMessageDelayed(HIDE_FOOTER, HIDE_DELAY);
			}
			
			
			
			// The base position and count leave out non-media pages: base position 2 out of 10
			// images shows as 3 of 10.
			int curPos = mGalleryPagerAdapter.getBaseItemPosition(position);
			String status = getString(R.string.gallery_index_message, 
					curPos + 1, mGalleryPagerAdapter.getBaseItemCount());
			mIndexTextView.setText(status);
			
			if(mAdFrame != null) {
				if(mAdFrame.getVisibility() != View.VISIBLE) {
					mAdFrame.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if(mIndexTextView != null) {
				mIndexTextView.setText(R.string.gallery_footer_message);
			}
			
			if(mDescriptionLayout != null && mDescriptionLayout.getVisibility() == View.VISIBLE) {
				// INVISIBLE keeps the layout's space, unlike the ad frame below, which goes GONE.
				mDescriptionLayout.setVisibility(View.INVISIBLE);
			}
			if(mAdFrame != null) {
				if(mAdFrame.getVisibility() == View.VISIBLE) {
					mAdFrame.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/*
	 * Obtains params from an Activity that are needed by the BlendAd system
	 * in order to formulate ad requests
	 * 
	 * @see
	 * com.obdaro.android.mln.ads.blendad.AdRequestAdvisor#getAdRequestParams()
	 */
	@Override
	public Map<String, String> getAdRequestParams() {
		// Values may be null when the intent carried no category ids.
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
		return AdagogoRequestUtils.AdLocation.RETINA_BANNER;
	}
	
	/**
	 * Looks up the current page's view and calls onShown if it implements VisibilityStateListener,
	 * so a page such as an ad knows it is on screen.
	 */
	private void updateChildVisibility() {
		int visibleChild = mGalleryPager.getCurrentItem();
		Object o = mGalleryPagerAdapter.getItem(visibleChild);
		
		View v = mGalleryPagerAdapter.getViewForObject(o);
		if(v instanceof VisibilityStateListener) {
			((VisibilityStateListener)v).onShown();
		}
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gallery_menu, menu);
		return true;
	}

	/**
	 * Returning false hides the menu, so sharing is offered only once items are loaded and the
	 * current page is not an AdagogoAd.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Object o = null;
		if(mGalleryPager != null && mGalleryPagerAdapter != null) {
			int position = mGalleryPager.getCurrentItem();
			o = mGalleryPagerAdapter.getItem(position);
		}
		
		return o != null && !(o instanceof AdagogoAd);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.share:
			
			// The cast relies on onPrepareOptionsMenu having hidden the menu on ad pages.
			int index = mGalleryPager.getCurrentItem();
			MediaItem mi = (MediaItem) mGalleryPagerAdapter.getItem(index);
				Article article = mi.getParent();
				GetShareLinkTask task = new GetShareLinkTask(ViewImageGalleryActivity.this, article.getTitle());
				task.execute(mi);

			break;		
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Shows a blocking progress dialog, builds and calls the share-link URL in the background,
	 * then opens a share chooser or shows a failure alert.
	 */
	private class GetShareLinkTask extends AsyncTask<MediaItem, Void, String> {

		private ProgressDialog progressDialog;
		/**
		 * Holds the context weakly; if it has been collected, no dialog is shown and no request is
		 * made.
		 */
		private WeakReference<Context> wContext = null;
		private String title;
		
		public GetShareLinkTask(Context context, String title) {
			wContext = new WeakReference<Context>(context);
			this.title = title;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Context context = wContext.get();
			if(context != null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.requesting_sharable_message));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();

			}
		}

		@Override
		protected String doInBackground(MediaItem... params) {
			String shortUrl = null;
			MediaItem mi = params[0];
			if(mi != null) {
				
				MediaEntry entry = mi.getEntry();
				

				if(wContext != null && entry != null) {
					Context context = wContext.get();
					if(context != null) {
						SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
						// The URL template comes from preferences, with a built-in default. Each
						// token below replaces only its first match.
						String baseUrl = prefs.getString(MLNSettings.MLN_SHORT_URL_KEY, 
								"http://short-link.example/get.php?linkId=YOUR_LINK_ID&link=_ARTICLE_LINK_&title=_ARTICLE_TITLE_&description=_ARTICLE_SUMMARY_&image=_ARTICLE_IMAGE_&feedId=_SUBCATEGORY_ID_");
						HttpURLConnection urlConnection = null;
						try {
							ModifiableURL url = ModifiableURL.parse(baseUrl);
							url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_LINK_TOKEN, entry.getUrl());
							url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_TITLE_TOKEN, entry.getTitle());
							url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_SUMMARY_TOKEN, entry.getDescription());
							// The image token is filled only for image media; otherwise it stays
							// in the URL as it was.
							if(MediaItem.MediaType.IMAGE.equals(entry.getMediaType())) {
								url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_IMAGE_TOKEN, entry.getUrl());
							}
							url.replaceFirstMatchingValue(WebServiceTokens.SUBCATEGORY_ID_TOKEN, mSubCatId);
							urlConnection = NetworkUtils.getHttpConnection(url);
							// Only an HTTP 200 reply is parsed, as a JSON object, unzipped first
							// if Content-Encoding is gzip. Any exception leaves shortUrl null.
							if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								InputStream is = urlConnection.getInputStream();
								if("gzip".equals(urlConnection.getContentEncoding())) {
									is = new GZIPInputStream(is);
								}
								ObjectMapper mapper = DataUtils.getObjectMapper();
								Map data = mapper.readValue(is, Map.class);
								shortUrl = (String) data.get(SHORT_URL_KEY);
							}
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							// Runs on every path, including failures, so the connection is always
							// closed.
							NetworkUtils.closeHttpConnectionQuietly(urlConnection);
						}
					}
				}
			}
			return shortUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-null link is sent as plain text with the article title as both subject and
			// title, inside a chooser. Otherwise an alert with one OK button is shown.
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			Context context = wContext.get();
			if(result != null && context != null) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, result);
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TITLE, title);
				
				Intent chooser = Intent.createChooser(intent, ViewImageGalleryActivity.this.getResources().getString(R.string.share));
				
				ViewImageGalleryActivity.this.startActivity(chooser);
				
			} else {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(R.string.failure);
				alertDialog.setMessage(getString(R.string.request_sharable_gallery_failed));
				alertDialog.setButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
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
	 * The pager adds page views as they are built, so the current page may be notified after it
	 * appears.
	 */
	@Override
	public void onChildViewAdded(View parent, View child) {
		updateChildVisibility();
		
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		//does nothing
	}
	
	
	

	/**
	 * Static, and holds the activity weakly. A confirmed single tap posts HIDE_FOOTER or
	 * SHOW_FOOTER depending on the footer state; it returns false once the activity is gone.
	 */
	public static class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		private WeakReference<ViewImageGalleryActivity> wActivity = null;
		
		public GalleryGestureDetector(ViewImageGalleryActivity activity) {
			wActivity = new WeakReference<ViewImageGalleryActivity>(activity);
		}
		
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			boolean handled = true;
			if(wActivity != null) {
				
				ViewImageGalleryActivity activity = wActivity.get();
				if(activity != null) {
					if(activity.areDecorationsShown()) {
						activity.mHandler.sendEmptyMessage(HIDE_FOOTER);
					} else {
						activity.mHandler.sendEmptyMessage(SHOW_FOOTER);
					}
				}
				else {
					handled = false;
				}
			} else {
				handled = false;
			}
			return handled;
		}
		
	}
	

	/**
	 * onPageSelected updates the footer through runOnUiThread, which runs at once when called on
	 * the UI thread, and then notifies the newly shown page view.
	 */
	public static class GallerySwitchListener implements ModifiedViewPager.OnPageChangeListener {
		
		
		WeakReference<ViewImageGalleryActivity> wActivity = null;
		public GallerySwitchListener(ViewImageGalleryActivity activity) {
			wActivity = new WeakReference<ViewImageGalleryActivity>(activity);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			//does nothing
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			//does nothing
		}

		@Override
		public void onPageSelected(final int position) {
			if(wActivity != null) {
				final ViewImageGalleryActivity activity = wActivity.get();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							activity.setItemPosition(position);
						}
						
					});
					activity.updateChildVisibility();
				}
				
			}
			
		}

		
	}
	
	/**
	 * Looks up the article by id and refreshes it. It returns that article's image media, or an
	 * empty list if the article is missing or the query fails.
	 */
	private class GalleryLoadTask extends AsyncTask<Integer, Void, List<MediaItem>> {

		@Override
		protected List<MediaItem> doInBackground(Integer... params) {
			int articleId = params[0];
			Article article = null;
			try {
			
				ArticleDao articleDao = mDbHelper.getArticleDao();
				article = articleDao.queryForId(articleId);
				if(article != null) {
					articleDao.refresh(article);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			List<MediaItem> result = Collections.emptyList();
			if(article != null) {
				result = article.getMedia(MediaItem.MediaType.IMAGE);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<MediaItem> items) {
			// Builds the adapter on the UI thread, selects initialPosition and calls
			// setItemPosition directly so the footer matches the first page.
			mGalleryPagerAdapter = new GalleryPagerAdapter(ViewImageGalleryActivity.this, mCatId, mSubCatId, items, initialPosition);
			mGalleryPager.setAdapter(mGalleryPagerAdapter);
			mGalleryPager.setCurrentItem(initialPosition);
			
			setItemPosition(initialPosition);
			mNextArticleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int item = mGalleryPager.getCurrentItem();
					// the button is hidden on the last page, but still
					// check so we don't go off the end of the list
					if(item + 1 < mGalleryPagerAdapter.getCount()) {
						mGalleryPager.setCurrentItem(item + 1);
					}
				}
			});
			
			mPrevArticleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int item = mGalleryPager.getCurrentItem();
					// the button is hidden on the first page, but still
					// check so we don't go before the start of the list
					if(item - 1 >= 0) {
						mGalleryPager.setCurrentItem(item - 1);
					}
				}
			});
			
			updateDirectionalArrows(initialPosition);
		}

	
		
	}
	
}
