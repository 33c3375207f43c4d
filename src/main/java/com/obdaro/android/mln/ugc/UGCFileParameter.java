package com.obdaro.android.mln.ugc;

/**
 * A file attached to a submission, given by its local path; images are scaled down before upload.
 */
public class UGCFileParameter implements UGCSubmissionParameter {

	private static final long serialVersionUID = 1L;

	private String key;
	private String contentType;
	private String filePath;
	private boolean image;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

}
