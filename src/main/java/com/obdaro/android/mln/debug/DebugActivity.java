/*
 * Shows a debug screen with the detected location, the run ID and image-loading counters, and
 * offers buttons to start location detection, reread the stored location, fill missing category
 * images for screenshots and send collected metrics. onCreate reads every counter from
 * DebugCounter once, so those numbers reflect the moment the screen opened; only the location
 * views are rewritten later, by refreshLocationInfo. prepareForScreenshots borrows the ORMLite
 * helper, cycles through stored image entries with EndlessIterator and writes image URLs into
 * categories and subcategories that lack one. The metrics button hands a plain-text summary built
 * from MobileLocalNews, AppDataUtils and MetricsDebug to whatever app accepts ACTION_SEND.
 */
package com.obdaro.android.mln.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.LocationDetectionService;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaEntryDao;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.SubcategoryDao;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Iterator;
import java.util.List;

public class DebugActivity extends Activity {
	TextView mLatDisplay;
	TextView mLngDisplay;
	TextView mRunIdDisplay;
	TextView mImageRequestsDisplay;
	TextView mImageRequestsNetDisplay;
	TextView mImageRequestsCacheDisplay;
	TextView mImageNetSuccessDisplay;
	TextView mImageNetErrorDisplay;
	TextView mImageNetRedirectDisplay;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.debug_layout);
		/*
		 * Get references to items.
		 */
		mLatDisplay = (TextView) this.findViewById(R.id.latDisplay);
		// Both coordinate views must be assigned before the refreshLocationInfo call below, since
		// that method writes to them.
		mLngDisplay = (TextView) this.findViewById(R.id.lngDisplay);
		/*
		 * Set defaults.
		 */
		refreshLocationInfo();
		/*
		 * For the run ID
		 */
		mRunIdDisplay = (TextView) this.findViewById(R.id.runIdDisplay);
		mRunIdDisplay.setText(MobileLocalNews.getRunId(this));
		/*
		 * Image Requests
		 */
		mImageRequestsDisplay = (TextView) this
				.findViewById(R.id.imageRequestDisplay);
		// Each counter label is formatted from a string resource with the current count as its
		// argument; the values are snapshots and do not change while the screen stays open.
		String reqCnt = this
				.getString(R.string.debug_image_requests, DebugCounter
						.getImageRequestCount());
		mImageRequestsDisplay.setText(reqCnt);

		mImageRequestsNetDisplay = (TextView) this
				.findViewById(R.id.imageNetRequestDisplay);
		String netReqCnt = this.getString(R.string.debug_image_net_requests,
				DebugCounter.getImageNetworkRequestCount());
		mImageRequestsNetDisplay.setText(netReqCnt);

		mImageRequestsCacheDisplay = (TextView) this
				.findViewById(R.id.imageCacheHitDisplay);
		// The cache figure is derived rather than counted: total image requests minus network
		// requests, so 10 requests with 4 going to the network shows 6.
		String cacheReqCnt = this.getString(R.string.debug_image_cache_requests,
				DebugCounter.getImageCacheHitCount());
		mImageRequestsCacheDisplay.setText(cacheReqCnt);

		mImageNetSuccessDisplay = (TextView) this
				.findViewById(R.id.imageNetSuccess);
		String netSuccessCnt = this.getString(
				R.string.debug_image_success_net,
				DebugCounter.getImageNetworkSuccessCount());
		mImageNetSuccessDisplay.setText(netSuccessCnt);

		mImageNetErrorDisplay = (TextView) this
				.findViewById(R.id.imageNetError);
		String netErrorCnt = this.getString(R.string.debug_image_error_net,
				DebugCounter.getImageNetworkErrorCount());
		mImageNetErrorDisplay.setText(netErrorCnt);

		mImageNetRedirectDisplay = (TextView) this
				.findViewById(R.id.imageNetRedirect);
		String netRedirectCnt = this
				.getString(R.string.debug_image_redirect_net, DebugCounter
						.getImageNetworkRedirectCount());
		mImageNetRedirectDisplay.setText(netRedirectCnt);
		/*
		 * Hook up buttons.
		 */
		final Button updateLocation = (Button) this
				.findViewById(R.id.updateLocation);
		// Starting the service only triggers detection; the displayed coordinates stay as they
		// were until the Refresh button reads the stored location again.
		updateLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(DebugActivity.this,
						LocationDetectionService.class);
				DebugActivity.this.startService(i);
			}
		});
		/*
		 * Refresh the location based on stored values.
		 */
		final Button refreshLocation = (Button) this
				.findViewById(R.id.refreshLocation);
		refreshLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				DebugActivity.this.refreshLocationInfo();
			}
		});
		final Button prepScreenButton = (Button) this
				.findViewById(R.id.prepScreenshot);
		prepScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Any error from the screenshot preparation is printed and swallowed, so a
				// database failure does not propagate out of the click handler.
				try {
					DebugActivity.this.prepareForScreenshots();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

		});
		final Button sendMetricsButton = (Button) this
				.findViewById(R.id.sendMetrics);
		sendMetricsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final Context ctx = view.getContext();
				// The subject carries the run ID, and the body starts with app ID, version, build
				// revision and phone model, then a blank line and the recorded metric entries one
				// per line, or a placeholder when none exist.
				final Intent sendIntent = new Intent(
						Intent.ACTION_SEND);
				final String runId = MobileLocalNews.getRunId(ctx);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Run " + runId + " Metrics");
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "qa@metrics.example" });
				final String rev = getString(R.string.build_rev);
				final String additionalInfo = "AppId:"
						+ MobileLocalNews.getAppId() + " Version:"
						+ MobileLocalNews.getAppVersion() + " rev" + rev
						+ " Phone:" + AppDataUtils.getPhoneModel();
				sendIntent.putExtra(Intent.EXTRA_TEXT, additionalInfo
						+ "\n\n" + MetricsDebug.getSendableString());
				startActivity(sendIntent);
			}
		});
	}

	/**
	 * Method to refresh the TextViews containing the current location information.
	 */
	private void refreshLocationInfo() {
		// When no location has been detected yet, both views show -999 instead of coordinates.
		final Location loc = MobileLocalNews.getDetectedLocation();
		String lat = loc == null ? "-999" : Double.toString(loc.getLatitude());
		mLatDisplay.setText(lat);
		final String lng = loc == null ? "-999" : Double.toString(loc
				.getLongitude());
		mLngDisplay.setText(lng);
	}

	/**
	 * Method to fill in missing category and subcategory images from the stored image entries so that
	 * the app looks correct in screenshots.
	 * @throws Exception 
	 */
	private void prepareForScreenshots() throws Exception {
		// On the normal path the helper obtained here is handed back by releaseHelper at the end
		// of the null check, pairing each getHelper with one release.
		final MLNDatabaseHelper dbHelper = OpenHelperManager.getHelper(
				this, MLNDatabaseHelper.class);
		if (dbHelper != null) {
			final MediaEntryDao entryDao = dbHelper.getMediaEntryDao();
			final CategoryDao catDao = dbHelper.getCategoryDao();
			final SubcategoryDao subcatDao = dbHelper.getSubcategoryDao();
			final List<MediaEntry> imageEntries = entryDao
					.queryForAllImages();
			// An empty image list skips all updates, which also keeps EndlessIterator.next from
			// indexing into an empty list.
			if (null != imageEntries && !imageEntries.isEmpty()) {
				// One iterator is shared by both loops, so subcategories continue where categories
				// stopped: with images A and B and three imageless categories, the categories get
				// A, B, A and the first imageless subcategory gets B.
				final EndlessIterator<MediaEntry> imageIter = new EndlessIterator<MediaEntry>(
						imageEntries);
				final List<Category> cats = catDao.queryForAll();
				final List<Subcategory> subcats = subcatDao
						.queryForAll();
				/*
				 * Only items without an image get one assigned.
				 */
				if (cats != null) {
					for (final Category c : cats) {
						final String catImg = c.getImageUrl();
						// Null and empty URLs both count as missing; a category that already has
						// an image is left untouched and does not advance the iterator.
						if (null == catImg || 0 == catImg.length()) {
							MediaEntry entry = imageIter.next();
							String url = entry.getUrl();
							// Categories change through Category.updateImage and subcategories
							// below through setImageUrl; each changed row is written back through
							// its DAO at once.
							Category.updateImage(c, url);
							catDao.update(c);
						}
					}
				}
				if (subcats != null) {
					for (final Subcategory s : subcats) {
						final String subcatImg = s.getImageUrl();
						if (null == subcatImg
								|| 0 == subcatImg.length()) {
							MediaEntry entry = imageIter.next();
							String url = entry.getUrl();
							s.setImageUrl(url);
							subcatDao.update(s);
						}
					}
				}
			}
			OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * Iterator that cycles through the given list forever.
	 */
	private static class EndlessIterator<T> implements Iterator<T>, Iterable<T>{
		private List<T> elements;
		private int position = 0;
		
		public EndlessIterator(List<T> elements) {
			this.elements = elements;
		}
		@Override
		public Iterator<T> iterator() {
			return this;
		}
		@Override
		public boolean hasNext() {
			// Always true, so a for-each over this Iterable never ends on its own; callers must
			// bound how many times they call next.
			return true;
		}
		@Override
		public T next() {
			// Returns the current element, then wraps position to zero once it reaches the size,
			// so a three-element list yields indexes 0, 1, 2, 0, 1 and so on.
			T result = elements.get(position++);
			if(position == elements.size()) {
				position = 0;
			}
			return result;
		}
		@Override
		public void remove() { }
		
	}
}
