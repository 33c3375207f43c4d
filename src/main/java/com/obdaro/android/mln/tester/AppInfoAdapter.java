/*
 * Renders each tester app as a single-line text row, naming it and bolding the one whose id
 * matches the id given at construction.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists tester apps by name; the last used app is shown in bold.
 */
public class AppInfoAdapter extends ArrayAdapter<AppInfo>
{
    private String mLastAppId = null;

    public AppInfoAdapter(Context context, List<AppInfo> apps, String lastAppId)
    {
        super(context, android.R.layout.simple_list_item_1, apps);
        mLastAppId = lastAppId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) super.getView(position, convertView, parent);
        AppInfo app = getItem(position);
        view.setText(app.getName());
        // NORMAL must be set explicitly because recycled rows may still be bold; a null app id is
        // never bold.
        view.setTypeface(null, app.getId() != null && app.getId().equals(mLastAppId) ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
