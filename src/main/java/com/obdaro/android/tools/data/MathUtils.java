/*
 * Rounds integers up to a multiple of 50.
 */
package com.obdaro.android.tools.data;

public class MathUtils {

	public static int roundUpToNearest50(int n){
		// Integer division truncates: 120 becomes 169/50*50 = 150, while 100 stays 100.
		return (n+49)/50*50;
	}
}
