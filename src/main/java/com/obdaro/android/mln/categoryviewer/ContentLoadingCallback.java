/*
 * Callback for content-loading outcomes: an adapter when content is ready, one of two no-content
 * signals, and subcategory updates.
 */
package com.obdaro.android.mln.categoryviewer;

import android.widget.BaseAdapter;

import com.obdaro.android.mln.content.ContentService;

public interface ContentLoadingCallback extends ContentService.ContentUpdateListener {
    void contentAvailable(BaseAdapter adapter);
    void noContentResponse();
    void noContentAvailable();
}
