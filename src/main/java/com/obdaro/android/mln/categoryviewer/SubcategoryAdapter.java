/*
 * Adapter that lists subcategories as tiles in a SubcategoryListView. Each tile is marked selected
 * when its position matches the list's selected position. A null list counts as empty.
 */
package com.obdaro.android.mln.categoryviewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Subcategory;

import java.util.List;

public class SubcategoryAdapter extends BaseAdapter {

    private List<Subcategory> mSubcategoryList = null;

    public SubcategoryAdapter(List<Subcategory> subcategories) {
        mSubcategoryList = subcategories;
    }

    @Override
    public int getCount() {
        int count = 0;
        if(mSubcategoryList != null) {
            count = mSubcategoryList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int index) {
        return mSubcategoryList.get(index);
    }

    @Override
    public long getItemId(int index) {
        Subcategory sc = mSubcategoryList.get(index);
        // The id is the subcategory's hashCode. hasStableIds returns true on the assumption that
        // this hash does not change while the item is listed.
        return sc.hashCode();
    }

    /**
     * Returns the id of the subcategory at the given index. The index must be within the list.
     */
    public String getSubcategoryId(int index) {
        Subcategory sc = mSubcategoryList.get(index);
        return sc.getId();
    }

    @Override
    public boolean hasStableIds(){
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SubcategoryTile tile;

        if (convertView != null && convertView instanceof SubcategoryTile) {
            tile = (SubcategoryTile) convertView;
        } else {
            tile = (SubcategoryTile) LayoutInflater.from(parent.getContext()).inflate(R.layout.categoryviewer_subcat_list_tile, parent, false);
        }

        // The parent must be a SubcategoryListView, because the cast fails for any other list.
        SubcategoryListView slv = (SubcategoryListView) parent;
        boolean isSelected = false;

        if(slv.getSelectedItemPosition() == position){
            isSelected = true;
        }

        // Selection is computed again each time a tile is bound, so a recycled tile does not keep
        // its old selected state.
        tile.setSubcategoryData(mSubcategoryList.get(position), isSelected);

        return tile;
    }
}
