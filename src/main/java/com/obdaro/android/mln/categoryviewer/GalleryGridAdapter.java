/*
 * Adapter that shows the media items of one article as square image cells in a grid. Each cell's
 * size comes from the parent's width split into four columns. A second, larger square size is
 * requested from ObdaRoImageService, so the image service returns a picture that fills the cell.
 * Items without an entry or URL get a blank placeholder view, so the grid still has one view per
 * position.
 */
package com.obdaro.android.mln.categoryviewer;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.images.ObdaRoImageService;
import com.obdaro.android.tools.data.MathUtils;

import java.util.List;

public class GalleryGridAdapter extends BaseAdapter {
    /**
     * Lower bound for the image size requested from the image service. It does not bound the
     * laid-out cell size.
     */
    private static final int MIN_GRID_ITEM_LENGTH = 74;
    private static final String TAG
            = GalleryGridAdapter.class.getSimpleName();

    /**
     * Must be non-null before the grid asks for its count or views, since getCount and getItem
     * read it directly.
     */
    private List<MediaItem> mItems = null;

    public GalleryGridAdapter(List<MediaItem> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    /**
     * An image is loaded only when the item has an entry with a URL. Otherwise the cell is left
     * blank.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WebImageView image = null;
        MediaItem item = getItem(position);

        if (item != null) {
            MediaEntry entry = item.getEntry();
            if (entry != null) {
                String url = entry.getUrl();

                if (url != null) {
                    // Get a new WebImageView if necessary
                    if (convertView != null
                            && convertView instanceof WebImageView) {
                        image = (WebImageView) convertView;
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        image = (WebImageView) inflater.inflate(R.layout.gallery_grid_item_layout, parent, false);
                    }

                    // Worked example: a 400-pixel-wide parent gives round(400 / 4.0) - 10 = 90 for
                    // the cell side. The requested side is MathUtils' rounding of 90, but never
                    // less than 74.
                    int parentWidth = parent.getWidth();
                    // Split the width into 4 columns, less 10 pixels each
                    int sideLength = Math.round(parentWidth / 4.0f) - 10;

                    // make sure the side is at least this long
                    int requestSideLength = Math.max(MIN_GRID_ITEM_LENGTH, MathUtils.roundUpToNearest50(sideLength));
                    Log.d(TAG, "Requesting a " + requestSideLength + "x" + requestSideLength + "image");

                    ObdaRoImageService.Config config = new ObdaRoImageService.Config();
                    config.service = ObdaRoImageService.Service.ASPECTFILL;
                    config.height = requestSideLength;
                    config.width = requestSideLength;

                    // The service URL carries the requested square size and the aspect-fill mode,
                    // so the image comes back cropped to fill the cell rather than letterboxed.
                    String modUrl = ObdaRoImageService.getImageServiceUrl(parent.getContext(), url, config);
                    // The layout uses the unrounded sideLength, while only the service request
                    // uses the rounded size. An inflated view may have no params yet, so new ones
                    // are created then.
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    if(params == null){
                        params = new ViewGroup.LayoutParams(sideLength, sideLength);
                    } else {
                        params.width = sideLength;
                        params.height = sideLength;
                    }
                    image.setLayoutParams(params);

                    // A recycled view is reset before it is given the new URL, so the previous
                    // item's image state is not carried into this cell.
                    image.reset();
                    image.setImageUrl(modUrl);
                    image.loadImage();
                }
            }
        }

        // The grid needs a view for every position, so an item without a URL gets a blank one
        return image != null ? image : new View(parent.getContext());
    }
}
