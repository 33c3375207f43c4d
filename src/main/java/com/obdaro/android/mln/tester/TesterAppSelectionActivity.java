/*
 * Shows the app list received from the login screen, lets a tester filter it by name and starts
 * LoadingActivity for the app tapped. The list arrives as a Serializable extra. The app id chosen
 * last time, kept in shared preferences, is moved to the top and passed to every AppInfoAdapter. A
 * text watcher rebuilds the adapter from the full list on each change, and the click handler saves
 * the picked id for the next visit to read back.
 */
package com.obdaro.android.mln.tester;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TesterAppSelectionActivity extends Activity
{
    private static final String TAG = TesterAppSelectionActivity.class.getSimpleName();

    private static final String LAST_USED_APP_ID_KEY = TesterAppSelectionActivity.class.getSimpleName() + ".LAST_USED_APP_ID_KEY";

    public static final String EXTRA_APP_LIST = TesterAppSelectionActivity.class.getSimpleName() + ".EXTRA_APP_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tester_app_list_layout);

        Intent sourceIntent = getIntent();
        Bundle extras = sourceIntent.getExtras();
        // The list comes from the EXTRA_APP_LIST extra and is reordered in place below.
        @SuppressWarnings("unchecked")
        final List<AppInfo> apps = (List<AppInfo>)extras.getSerializable(EXTRA_APP_LIST);          

        final ListView appList = (ListView)findViewById(R.id.app_list);

        // try to get the app id
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        String prevAppId = prefs.getString(LAST_USED_APP_ID_KEY, null);
        if(prevAppId != null){
            AppInfo prevApp = null;
            // Iterator.remove() drops every entry with the saved id without a
            // ConcurrentModificationException, and the last match is kept for re-insertion at
            // index 0. Example: saved id "9" in [A, 9, B] gives [9, A, B].
            for (Iterator<AppInfo> appInfoItr = apps.iterator(); appInfoItr.hasNext();) {
                AppInfo ai = appInfoItr.next();
                if(prevAppId.equals(ai.getId())){
                    prevApp = ai;
                    appInfoItr.remove();
                }
            }



            if(prevApp != null)
            {
                apps.add(0, prevApp);
            }
        }
        
        // The final copies let the anonymous listeners below capture the list and the saved id.
        final List<AppInfo> baseApps = apps;
        
        final String lastAppId = prevAppId;
        
        AppInfoAdapter adapter = new AppInfoAdapter(this, baseApps, lastAppId);
        appList.setAdapter(adapter);
        
        final EditText searchEditText = (EditText) findViewById(R.id.search);
        
        searchEditText.addTextChangedListener(new TextWatcher(){

        
			public void afterTextChanged(Editable s) {
				}

			 
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			
			// Filtering starts at two characters; shorter text restores the full list. Matching is
			// a case-insensitive substring test, so "ne" matches a name "City News" because "city
			// news" contains "ne". Apps with a null name never match. A new adapter is set on
			// every change.
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				
				  int textlength = searchEditText.getText().length();
                  List<AppInfo> reducedList = new ArrayList<AppInfo>(baseApps.size());
                  if (textlength > 1){
                	  reducedList.clear();
                      
                      String searchText = searchEditText.getText().toString();
                      for (int i = 0; i < baseApps.size(); i++)
                      {
                    	  String  curAppName =  baseApps.get(i).getName();
                          if (curAppName != null && curAppName.toLowerCase().contains(searchText.toLowerCase()))
                          {
                              reducedList.add(baseApps.get(i));
                          }
                      }
                      appList.setAdapter(new AppInfoAdapter(TesterAppSelectionActivity.this,reducedList,lastAppId));
                  } else {
                      appList.setAdapter(new AppInfoAdapter(TesterAppSelectionActivity.this,baseApps,lastAppId));
                  }
			}
        });

        appList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            // Guards against a second tap launching LoadingActivity again before finish() takes
            // effect. The flag belongs to this one listener instance.
            private boolean selected = false;

            public void onItemClick(AdapterView<?> adapter, View selectedView, int position, long id)
            {
                if (!selected)
                {
                    selected = true;
                    Context context = selectedView.getContext();
                    // The item is read from the adapter currently set, so the position refers to
                    // the filtered list when a search is active.
                    AppInfo selectedApp = (AppInfo) adapter.getItemAtPosition(position);
                    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(LAST_USED_APP_ID_KEY, selectedApp.getId());
                    // commit() writes synchronously, so the id is stored before the next activity
                    // starts.
                    editor.commit();

                    Intent i = new Intent(context, LoadingActivity.class);
                    i.putExtra(LoadingActivity.EXTRA_SELECTED_APP_ID, selectedApp.getId());
                    context.startActivity(i);
                    finish();
                }
            }
        });
    }
}
