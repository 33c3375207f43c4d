/*
 * An empty utility class with no members.
 */
package com.obdaro.android.tools.data;

public class FontUtils {
}
