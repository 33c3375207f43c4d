/*
 * Builds the page fragment shown for one subcategory, choosing the fragment class from the
 * subcategory's type. createSubcategoryView switches on the type and hands the category id,
 * subcategory id, path or image URL to that class's factory method. If there is no subcategory, or
 * no branch produced a fragment, it falls back to UnsupportFragment. That fallback stores the
 * subcategory id in its arguments under INDEX_KEY and shows it as plain text.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.categoryviewer.articlelist.SubcategoryArticleListFragment;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.radio.RadioFragment;

public class SubcategoryFragmentFactory {

    /**
     * The same bundle key is written by UnsupportFragment.newInstance and read back by
     * getShownIndex, so both must keep using this constant.
     */
    private static final String INDEX_KEY = "index";

    /**
     * Returns a non-null fragment for any input. A null subcategory, a type with no case below, or
     * a factory call that returns null all end in the UnsupportFragment fallback.
     */
    public static Fragment createSubcategoryView(String categoryId, Subcategory subcategory) {
        Fragment result = null;
        if (subcategory != null) {
            switch (subcategory.getType()) {
                // ARTICLE and SINGLE_ITEM both build SubcategoryArticleListFragment with the same
                // ids and differ only in the final flag, false here and true there.
                case ARTICLE:
                    result = SubcategoryArticleListFragment.newInstance(categoryId, subcategory.getId(), false);
                    break;
                case WEB_VIEW: {
                    String path = subcategory.getPath();
                    result = WebViewFragment.newInstance(path);
                    break;
                }
                case TRAFFIC: {
                    result = WebViewFragment.newTrafficInstance();
                    break;
                }
                case SLIDESHOW: {
                    result = GalleryGridFragment.newInstance(categoryId, subcategory.getId());
                    break;
                }
                case MULTI_SLIDESHOW: {
                    result = MultiGalleryFragment.newInstance(categoryId, subcategory.getId());
                    break;
                }
                // VIDEO builds exactly the same fragment as MULTI_SLIDESHOW, so both types share
                // one screen.
                case VIDEO: {
                    result = MultiGalleryFragment.newInstance(categoryId, subcategory.getId());
                    break;
                }
                case WEATHER: {
                    // WEATHER and RADAR pass a settings key constant rather than a URL, so
                    // resolving the actual address is left to WebViewFragment.
                    result = WebViewFragment.newWeatherInstance(MLNSettings.WEATHER_URL_KEY);
                    break;
                }
                case RADAR: {
                    result = WebViewFragment.newWeatherInstance(MLNSettings.WEATHER_RADAR_URL_KEY);
                    break;
                }
                case AUDIO_STREAM: {
                    String path = subcategory.getPath();
                    String image = subcategory.getImageUrl();
                    result = RadioFragment.newInstance(path, image);
                    break;
                }
                case SINGLE_ITEM:
                    result = SubcategoryArticleListFragment.newInstance(categoryId, subcategory.getId(), true);
                    break;
            }
        }

        // A null subcategory stores a null id, which later renders as "Unsupported null".
        if (result == null) result = UnsupportFragment.newInstance(subcategory != null ? subcategory.getId() : null);

        return result;
    }

    /**
     * Placeholder page that shows which subcategory id could not be displayed. Its id comes only
     * from the arguments set in newInstance.
     */
    public static class UnsupportFragment extends Fragment {
        public static UnsupportFragment newInstance(String index) {
            UnsupportFragment f = new UnsupportFragment();

            Bundle args = new Bundle();
            args.putString(INDEX_KEY, index);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Puts an extra entry into the saved state before the superclass writes its own, so
            // the bundle is never empty.
            outState.putString("FAKE_KEY", "FAKE_VALUE");

            super.onSaveInstanceState(outState);
        }

        public String getShownIndex() {
            // Throws if the fragment was created without arguments. newInstance always sets them.
            return getArguments().getString(INDEX_KEY);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container == null) {
                // Without a container the view would never be displayed.
                return null;
            }

            TextView text = new TextView(getActivity());
            // Converts 4 dp to pixels for the current screen. For example, a display density of
            // 2.0 gives 8 px of padding on every side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    4, getActivity().getResources().getDisplayMetrics());
            text.setPadding(padding, padding, padding, padding);
            text.setText("Unsupported " + this.getShownIndex());
            return text;


        }

    }
}
