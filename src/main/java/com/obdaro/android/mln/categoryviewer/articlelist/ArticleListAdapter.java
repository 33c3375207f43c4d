/*
 * Binds a list of articles to rows that show a title, a plain-text summary and an optional
 * thumbnail with a photo or video badge. getView inflates a row once, keeps its child views in a
 * ViewHolder stored as the row's tag, and rebinds only when the recycled row last showed a
 * different position. Thumbnails are requested through the image service at a fixed size. The
 * thumbnail area collapses when an article has neither an image URL nor multimedia.
 */
package com.obdaro.android.mln.categoryviewer.articlelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleUtils;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.images.ObdaRoImageService;

import java.util.List;

public class ArticleListAdapter extends BaseAdapter {
	private static final String TAG = ArticleListAdapter.class.getSimpleName();

	/**
	 * Kept by reference, not copied; getCount, getItem and getView read it directly.
	 */
	private List<Article> mArticleList = null;

	public ArticleListAdapter(List<Article> articles) {
		mArticleList = articles;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getCount() {
		return mArticleList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArticleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0, consistent with hasStableIds returning false.
		return 0L;
	}

	@Override
	public boolean isEmpty() {
		return mArticleList.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		boolean isNew = false;
		// A recycled view without a tag holds no ViewHolder, so a fresh row is inflated in its
		// place.
		if(convertView == null || convertView.getTag() == null) {
			isNew = true;
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categoryviewer_article_list_item, parent, false);
			holder = new ViewHolder();
			holder.articleTitle = (TextView) convertView.findViewById(R.id.articleTitle);
			holder.articleSummary = (TextView) convertView.findViewById(R.id.articleSummary);
			holder.articleThumbnail = (WebImageView) convertView.findViewById(R.id.articleThumbnail);
			holder.articlePhotoOverlay = (ImageView) convertView.findViewById(R.id.multiPhotoIconOverlay);
			holder.articleVideoOverlay = (ImageView) convertView.findViewById(R.id.videoIconOverlay);
			holder.articleThumbnailFrame = (FrameLayout) convertView.findViewById(R.id.articleThumbnailFrame);
			holder.position = position;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Binding is skipped when a recycled row already shows this position: a row last bound to
		// position 3 and asked for 3 is returned as is, while asked for 5 it is reset and rebound.
		if(isNew || holder.position != position) {
			if(!isNew) {
				// Only recycled rows need reset; a freshly inflated row has shown no article yet.
				holder.articleThumbnail.reset();
			}
			Article story = mArticleList.get(position);
			holder.articleTitle.setText(story.getTitle());
			
			String content = story.getContent();

            // Null or empty content gives an empty summary, which also clears text left from a
            // recycled row; otherwise the HTML-stripped text of the article is shown.
            if(content != null && content.length() > 0) {
                content = ArticleUtils.getContentWithoutHTML(story);
                holder.articleSummary.setText(content);
            } else {
                holder.articleSummary.setText("");
            }

			String imgUrl = story.getThumbnailUrl();
			
			if(imgUrl != null) {
				// The thumbnail is requested as an aspect-fill image of 164 by 164 and fitted
				// centred in its view.
				ObdaRoImageService.Config config = new ObdaRoImageService.Config();
				config.service = ObdaRoImageService.Service.ASPECTFILL;
				config.height = 164;
				config.width = 164;
				String modUrl = ObdaRoImageService.getImageServiceUrl(parent.getContext(), imgUrl, config);
				ImageView iv = holder.articleThumbnail.getImageView();
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.articleThumbnailFrame.setVisibility(View.VISIBLE);
				holder.articleThumbnail.setVisibility(View.VISIBLE);
				holder.articleThumbnail.setImageUrl(modUrl);
				holder.articleThumbnail.loadImage();
				// Multimedia takes precedence: an article with both multimedia and several images
				// shows only the video badge.
				if(story.hasMultimedia()) {
					holder.articlePhotoOverlay.setVisibility(View.INVISIBLE);
					holder.articleVideoOverlay.setVisibility(View.VISIBLE);
				} else if(story.hasMultipleImages()) {
					holder.articlePhotoOverlay.setVisibility(View.VISIBLE);
					holder.articleVideoOverlay.setVisibility(View.INVISIBLE);
				} else {
					holder.articlePhotoOverlay.setVisibility(View.INVISIBLE);
					holder.articleVideoOverlay.setVisibility(View.INVISIBLE);
				}
			} else {
				// Without a thumbnail URL, multimedia articles still show the frame with a
				// placeholder image and the video badge; other articles hide the whole thumbnail
				// area with GONE.
				if(story.hasMultimedia()) {
					holder.articleThumbnailFrame.setVisibility(View.VISIBLE);
					holder.articleThumbnail.setVisibility(View.VISIBLE);
					holder.articlePhotoOverlay.setVisibility(View.INVISIBLE);
					holder.articleVideoOverlay.setVisibility(View.VISIBLE);
					holder.articleThumbnail.setNoImageDrawable(R.drawable.frontpage_tile_noimage);	
				} else {
					holder.articlePhotoOverlay.setVisibility(View.INVISIBLE);
					holder.articleVideoOverlay.setVisibility(View.INVISIBLE);
					holder.articleThumbnail.setVisibility(View.GONE);
					holder.articleThumbnailFrame.setVisibility(View.GONE);
				}
			}
			// Recorded after binding so the next call for the same position can skip the work.
			holder.position = position;
		}

		return convertView;
	}

	/**
	 * Cached child views of one row, plus the position that row was last bound to.
	 */
	public static class ViewHolder {
		public TextView	articleTitle;
		public TextView articleSummary;
		public WebImageView articleThumbnail;
		public ImageView articlePhotoOverlay;
		public ImageView articleVideoOverlay;
		public FrameLayout articleThumbnailFrame;
		public int position;
	}
}
