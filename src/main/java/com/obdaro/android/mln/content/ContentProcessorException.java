package com.obdaro.android.mln.content;

/**
 * Thrown by the content processor when an update cannot be handled
 * 
 */
public class ContentProcessorException extends Exception {

	/**
	 * This is a fixed serialization id; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 6503253347216711738L;

	public ContentProcessorException() {
		super();
	}

	public ContentProcessorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ContentProcessorException(String detailMessage) {
		super(detailMessage);
	}

	public ContentProcessorException(Throwable throwable) {
		super(throwable);
	}

}
