/*
 * Callback for moving a view to a subcategory's list position.
 */
package com.obdaro.android.mln.categoryviewer;

public interface SubcategorySelectionListener {
    void onSubcategorySelected(int position);
}
