/*
 * Exercises tester sign-in and app choice. testBuild() sets app id 1042 before launching so the
 * host ends on TesterLoginActivity, and signIn() fills both fields and taps submit. With the right
 * password, the selection list is read through names(), filtered through the search box, and
 * pick() taps a row by its shown name, which must lead to LoadingActivity and switch the app id.
 * With a wrong password, the login screen stays on top, shows the no-results status and is ready
 * for another try.
 */
package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivityTest;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tester sign-in in test mode (app id 1042) and the choice of app. */
@RunWith(RobolectricTestRunner.class)
public class TesterLoginActivityTest {
    AppHost host = new AppHost();

    /** Starts a build with app id 1042 and returns its sign-in screen. */
    public static TesterLoginActivity testBuild(AppHost host) {
        // The id is set before launch(), since test mode is tied to id 1042 and this launch is
        // expected to end on TesterLoginActivity.
        MobileLocalNews.setAppId("1042");
        host.launch();
        return host.until(TesterLoginActivity.class);
    }

    /** Types the user and password and taps Log in. */
    public static void signIn(TesterLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
    }

    /**
     * Reads the adapter's items, so the result reflects the current filter. Every item must be an
     * AppInfo, or the cast throws.
     */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppInfo) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the row that shows the app's name. */
    public static void pick(ListView list, String name) {
        // indexOf gives -1 for an unknown name, and the adapter calls then fail; for a duplicate
        // name it picks the first row. getView with a null convertView builds a fresh row to pass
        // as the clicked view.
        int i = names(list).indexOf(name);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
    }

    @Test
    public void rightPasswordListsTheUsersAppsAndAPickLoadsThatApp() {
        TesterLoginActivity login = testBuild(host);
        signIn(login, "tester", "letmein");
        TesterAppSelectionActivity select = host.until(TesterAppSelectionActivity.class);
        ListView list = (ListView) select.findViewById(R.id.app_list);
        assertEquals(Arrays.asList("Obdaro News", "Lakeside Daily", "Test Mode"), names(list));
        ((EditText) select.findViewById(R.id.search)).setText("LAKE");
        assertEquals(Arrays.asList("Lakeside Daily"), names(list));
        // cut back to one letter, the whole list shows again
        ((EditText) select.findViewById(R.id.search)).setText("L");
        assertEquals(Arrays.asList("Obdaro News", "Lakeside Daily", "Test Mode"), names(list));
        pick(list, "Lakeside Daily");
        LoadingActivity loading = host.until(LoadingActivity.class);
        // The chosen app's id reaches LoadingActivity as an intent extra; for Lakeside Daily it is
        // 535.
        assertEquals("535", loading.getIntent().getStringExtra(LoadingActivity.EXTRA_SELECTED_APP_ID));
        // Loading completes later, so the test waits up to 30 s for setting 100002 to hold 55802.
        // It then checks that the app id has changed from 1042 to 535.
        assertTrue(host.until(() -> "55802".equals(MobileLocalNews.getSharedPreferences(loading).getString("100002", null)), 30000));
        assertEquals("535", MobileLocalNews.getAppId());
    }

    @Test
    public void wrongPasswordShowsNoResults() {
        TesterLoginActivity login = testBuild(host);
        signIn(login, "tester", "letmeout");
        TextView status = (TextView) login.findViewById(R.id.status);
        // The reply arrives later, so the test polls up to 30 s for the status to match the
        // resolved no_results_status string.
        assertTrue(host.until(() -> login.getString(R.string.no_results_status).equals(status.getText().toString()), 30000));
        // A visible submit button and a hidden spinner show that the screen has left its busy
        // state.
        assertEquals(View.VISIBLE, login.findViewById(R.id.submit).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loadingSpinner).getVisibility());
        assertEquals(login, host.top());
    }
}
