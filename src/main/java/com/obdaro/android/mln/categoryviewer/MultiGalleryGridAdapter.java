/*
 * Adapter that shows each article as a tile with its title and a thumbnail image. For a thumbnail
 * URL, the requested image size comes from a third of the parent's height and half its width, each
 * at least 150 pixels. The size is rounded through MathUtils and passed to ObdaRoImageService as
 * an aspect-fill request. Articles without a thumbnail URL show a fixed no-image drawable.
 * Recycled tiles are reused when the convert view is a MultiGalleryTileView.
 */
package com.obdaro.android.mln.categoryviewer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.android.mln.images.ObdaRoImageService;
import com.obdaro.android.mln.views.EllipsizingTextView;
import com.obdaro.android.tools.data.MathUtils;

import java.util.List;

public class MultiGalleryGridAdapter extends BaseAdapter {
    private static final String TAG
            = MultiGalleryGridAdapter.class.getSimpleName();

    private static final int MIN_GALLERY_ITEM_HEIGHT = 150;
    private static final int MIN_GALLERY_ITEM_WIDTH = 150;


    private List<Article> mArticles= null;

    public MultiGalleryGridAdapter(List<Article> articles) {
        mArticles = articles;
    }

    @Override
    public int getCount() {
        // The article list must be non-null, as must every article in it, because getCount and
        // getView read them directly.
        return mArticles.size();
    }

    @Override
    public Article getItem(int position) {
        return mArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell articles apart.
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // This overrides the count-based default. The fragment relies on it to pick between
        // showing the grid and the no-content view.
        return mArticles.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Article article =  mArticles.get(position);
        String url = article.getThumbnailUrl();

        // Get a new MultiGalleryTileView if necessary
        MultiGalleryTileView galleryTile = null;
        if (convertView != null
                && convertView instanceof MultiGalleryTileView) {

            galleryTile = (MultiGalleryTileView) convertView;
            // A recycled tile's image is reset first, so it does not keep showing the previous
            // article's picture while the new one loads.
            galleryTile.getWebImageView().reset();
        } else {
            galleryTile = new MultiGalleryTileView(parent.getContext());
        }

        // Set the article title
        galleryTile.setTitle(article.getTitle());

        WebImageView itemImage = galleryTile.getWebImageView();
        if (url != null) {

            int parentHeight = parent.getHeight();
            int parentWidth = parent.getWidth();

            // Worked example: a 720x1280 parent gives a height of max(150, round(1280 / 3.0)) =
            // 427 and a width of max(150, round(720 / 2.0)) = 360. Both are then rounded by
            // MathUtils before the request.
            int viewHeight = Math.max(MIN_GALLERY_ITEM_HEIGHT, Math.round(parentHeight / 3.0f));
            int viewWidth = Math.max(MIN_GALLERY_ITEM_WIDTH, Math.round(parentWidth / 2.0f));

            // cheesy rounding.  Just make it a multiple of 50
            int requestHeight = MathUtils.roundUpToNearest50(viewHeight);
            int requestWidth = MathUtils.roundUpToNearest50(viewWidth);
            Log.d(TAG, "Requesting a " + requestWidth + "x" + requestHeight + "image");

            ObdaRoImageService.Config config = new ObdaRoImageService.Config();
            config.service = ObdaRoImageService.Service.ASPECTFILL;
            config.height = requestHeight;
            config.width = requestWidth;

            String modUrl = ObdaRoImageService.getImageServiceUrl(
                    parent.getContext(), url, config);

            itemImage.setImageUrl(modUrl);
            itemImage.loadImage();
        } else {
            // Without a thumbnail URL, no request is made and the tile shows the placeholder
            // drawable.
            itemImage.setNoImageDrawable(R.drawable.frontpage_tile_noimage);
        }
        return galleryTile;
    }

    public static class ViewHolder {
        public WebImageView itemImage;
        public EllipsizingTextView articleTitle;
    }
}
