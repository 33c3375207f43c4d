/*
 * Holds a key and value pair; the key can be replaced later, while the value is set only by the
 * constructor.
 */
package com.obdaro.android.mln.ugc;

/**
 * A plain text form field of a submission.
 */
public class UGCStringParameter implements UGCSubmissionParameter {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public UGCStringParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

}
