/*
 * Holds one text ad's title, content, image URL and position as a serializable value with no
 * setters. Instances are built only through create, which fills all four fields of a fresh object
 * made by the private constructor.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

public class TextAdDefinition implements Serializable {

    /**
     * Fixed, so that a serialized instance can still be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -2820490353503601917L;

    private String title;

    private String content;

    private String imageUrl;

    private int position;

    private TextAdDefinition() {

    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getPosition() {
        return position;
    }

    public static TextAdDefinition create(String title, String content,
            String imageUrl, int position) {
        TextAdDefinition result = new TextAdDefinition();
        result.title = title;
        result.content = content;
        result.imageUrl = imageUrl;
        result.position = position;
        return result;
    }

}
