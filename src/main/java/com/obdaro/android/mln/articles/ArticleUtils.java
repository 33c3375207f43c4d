/*
 * Strips HTML tags from an article's content and trims it, returning an empty string when the
 * content is null.
 */
package com.obdaro.android.mln.articles;

import com.obdaro.android.mln.content.Article;

public class ArticleUtils {

    /**
     * Non-greedy, so each match ends at the first closing bracket after an opening one.
     */
    private static final String HTML_STRIP_REGEX = "\\<.*?>";

    public static String getContentWithoutHTML( Article article ) {
        String content = article.getContent();
        if ( content == null ) {
            return "";
        }

        String htmlLessContent = content.replaceAll( HTML_STRIP_REGEX, "" );

        if ( htmlLessContent != null ) {
            htmlLessContent = htmlLessContent.trim();
        }

        return htmlLessContent;
    }
}
