/*
 * Turns a list of Category objects into FrontpageCategoryTileView tiles for the front-page grid,
 * each showing the category name and an image sized from the grid width through
 * ObdaRoImageService. A tile is reused when convertView is already a tile. While the adapter is in
 * its initial waiting state, each bound tile loads its image straight away; after setActive,
 * getView only sets the URL and leaves loading to the caller. Clicking a tile opens the UGC screen
 * for the placeholder category and the category viewer for every other id.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.images.ObdaRoImageService;
import com.obdaro.android.mln.ugc.UGCActivity;
import com.obdaro.android.tools.data.MathUtils;

import java.util.Iterator;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {
    private static final String TAG = CategoryAdapter.class.getSimpleName();
    private static final int MIN_CELL_WIDTH = 150;
    private static final int MIN_CELL_HEIGHT = 125;
    /**
     * Starts true; setActive sets it to false once, and nothing in this class sets it back.
     */
    private boolean waitingState = true;
    
    public CategoryAdapter(Context context, List<Category> objects) {
        super(context, 0, objects);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Category c = getItem(position);
        final Context context = parent.getContext();
        FrontpageCategoryTileView tile;
        if(!(convertView instanceof FrontpageCategoryTileView)){
            tile = new FrontpageCategoryTileView(context);
        }else{
            tile = (FrontpageCategoryTileView)convertView;
        }
        tile.setTitle(c.getName());
        String imgurl = c.getImageUrl();
        if(null != imgurl){
            // Each cell takes half the parent width but at least 150 px: a 240 px grid gives 120,
            // which is raised to 150, while an 800 px grid gives 400. The height is derived from
            // that width and is at least 125 px.
            int viewWidth = Math.max(MIN_CELL_WIDTH, Math.round(((float)parent.getWidth())/2f));
            int viewHeight = Math.max(MIN_CELL_HEIGHT, FrontpageCategoryTileView.getApproxHeight(viewWidth));

            // Both dimensions go through MathUtils.roundUpToNearest50 before being put into the
            // ASPECTFILL image service request.
            int requestHeight = MathUtils.roundUpToNearest50(viewHeight);
            int requestWidth = MathUtils.roundUpToNearest50(viewWidth);
            Log.d(TAG, "Requesting a " + requestWidth + "x" + requestHeight + "image");
            
            ObdaRoImageService.Config config = new ObdaRoImageService.Config();
            config.service = ObdaRoImageService.Service.ASPECTFILL;
            config.height = requestHeight;
            config.width = requestWidth;
            String modUrl = ObdaRoImageService.getImageServiceUrl(parent.getContext(), imgurl, config);
            tile.setImageUrl(modUrl);
        }else{
            // A recycled tile can still hold the previous category's URL, so the URL is cleared
            // before the no-image drawable is set.
            tile.setImageUrl(null);
            tile.setImageDrawable(R.drawable.frontpage_tile_noimage);
        }
        // Once setActive has been called this is skipped, and images load only when the grid's
        // scroll listener calls loadImage on the visible tiles.
        if(waitingState){
            tile.loadImage();
        }
        
        // c and context are captured per bind, so a recycled tile gets a fresh listener for its
        // current category each time.
        tile.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String catId = c.getId();
                Intent i = null;
                // "-10000" is the id of the virtual UGC category
                if(Category.UGC_CAT_ID.equals(catId)){
                    i = new Intent(context, UGCActivity.class);
                    i.putExtra(UGCActivity.EXTRA_ACTIVITY_TITLE, c.getName());
                }else{
                    i = new Intent(context, ViewCategoryActivity.class);
                    i.putExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID, catId);
                }
                context.startActivity(i);
            }});
        return tile;
    }
    
    public void setActive(){
        waitingState = false;
    }
    
    public void swapData(List<Category> categories){
        // Notification is off during clear and add, so the grid is refreshed by the single
        // notifyDataSetChanged call at the end rather than once per change.
        setNotifyOnChange(false);
        clear();
        Iterator<Category> cats = categories.iterator();
        while(cats.hasNext()){
            add(cats.next());
        }
        notifyDataSetChanged();
    }
}
