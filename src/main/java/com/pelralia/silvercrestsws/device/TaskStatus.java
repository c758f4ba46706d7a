/*
 * Mutable holder pairing an int id with an image name and a long timestamp, each set through its
 * own setter.
 */
package com.pelralia.silvercrestsws.device;

public class TaskStatus {
	
	private long timestamp;
	private int id;
	private String imageName;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	public String getImageName() {
		return imageName;
	}

}
