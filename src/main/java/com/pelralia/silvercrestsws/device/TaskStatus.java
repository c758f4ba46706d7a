package com.pelralia.silvercrestsws.device;

/**
 * Plain holder, not Parcelable. Its fields stay 0 or null until they are set.
 */
public class TaskStatus {
	
	private long timestamp;
	private int progress;
	private String message;
	
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}

}
