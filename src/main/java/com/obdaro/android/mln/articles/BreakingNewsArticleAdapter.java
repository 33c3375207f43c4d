/*
 * Feeds a list an endlessly repeating cycle of rows: a section header followed by article titles.
 * Every position is folded by modulo onto the internal count, which is the number of articles plus
 * one for the header. Position 0 of each cycle is the header, with view type 0, disabled; position
 * k is article k minus 1, with type 1, enabled.
 */
package com.obdaro.android.mln.articles;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Article;

import java.util.List;

public class BreakingNewsArticleAdapter extends BaseAdapter {

    private String mHeaderTitle;
    private List<Article> mArticleList;

    public BreakingNewsArticleAdapter(List<Article> articleList, String headerTitle) {
        mArticleList = articleList;
        mHeaderTitle = headerTitle;
    }

    /**
     * With three articles and a header the cycle is four, so position 9 gives 9 % 4 = 1, then
     * article 0; a folded 0 would give -1, so callers pass only article positions.
     */
    public int getArticleIndex(int position) {

        int modInd = position % getInternalCount();

        return --modInd;
    }

    @Override
    public int getCount() {

        // An effectively unbounded count keeps scrolling cycling through the same rows.
        return Integer.MAX_VALUE;
    }

    private int getInternalCount() {
        int size = mArticleList.size();
        if (mHeaderTitle != null) {
            size += 1;
        }

        return size;
    }

    /**
     * Returns 0 for an empty cycle, where a plain modulo would divide by zero.
     */
    private int convertToInternalPosition(int position) {
        final int internalCnt = getInternalCount();
        return (internalCnt == 0 ? 0 : position % getInternalCount());
    }

    @Override
    public Object getItem(int index) {

        int modInd = index % getInternalCount();

        return (modInd == 0 ? mHeaderTitle : mArticleList.get(getArticleIndex(modInd)));
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        int modPosition = convertToInternalPosition(position);

        return (modPosition == 0 ? 0 : 1);
    }

    @Override
    public boolean areAllItemsEnabled() {

        // Header rows recur in every cycle and are disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The row at index 0 should always be disabled, so
        // send back false here.
        int modPosition = convertToInternalPosition(position);
        return (modPosition != 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView storyTextView;
        int modPosition = convertToInternalPosition(position);

        if ( convertView == null ) {

            storyTextView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_breakingnews_headline, parent, false);
        } else {

            storyTextView = (TextView) convertView;
        }

        float densityValue = parent.getContext().getResources().getDisplayMetrics().density;

        final int padRight = ((int) (30 * densityValue));
        final int padBot = ((int) (7 * densityValue));
        int padLeft = padRight;

        // Only the absolute first row, not later header repeats, gets left padding equal to the
        // parent's measured width, which puts its text past the parent's right edge; at density
        // 2.0 other rows get 60 px left and 14 px bottom padding.
        if (position == 0) {

            padLeft = parent.getMeasuredWidth();
        }

        storyTextView.setPadding(padLeft, 0, 0, padBot);

        // Both branches reset typeface and compound drawable, since a recycled TextView may still
        // carry the other kind's styling.
        if ( modPosition == 0 ) {
            // row at 0 position ALWAYS represents the section header text
            storyTextView.setText(mHeaderTitle);
            storyTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            storyTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            storyTextView.setCompoundDrawablePadding(0);
        } else {

            final int articleIndex = getArticleIndex(modPosition);
            final Article curStory = mArticleList.get(articleIndex);

            storyTextView.setText(curStory.getTitle());
            storyTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

            // Set an arrow to the left of breaking news list entries
            storyTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ticker_arrow, 0, 0, 0);
            storyTextView.setCompoundDrawablePadding(12);
            storyTextView.setBackgroundResource(0);
        }

        return storyTextView;
    }
}
