/*
 * Common contract for keyed, serializable submission parameters.
 */
package com.obdaro.android.mln.ugc;

import java.io.Serializable;

public interface UGCSubmissionParameter extends Serializable {
	
	public String getKey();
	public void setKey(String key);

}
