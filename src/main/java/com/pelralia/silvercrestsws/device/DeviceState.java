package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of mode, startTime, stopTime and level. The selected flag exists only in
 * memory.
 */
public class DeviceState implements Parcelable {
	
	private byte mode;
	private int startTime;
	private int stopTime;
	private byte level;
	private boolean selected = false;
	
	public DeviceState(){
		
	}

	public DeviceState(byte mode, int startTime, int stopTime, byte level){
		this.mode = mode;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.level = level;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match DeviceStateCreator.readState. Since selected is not written, a
	 * copy read back from a parcel always has selected false.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(mode);
		parcel.writeInt(startTime);
		parcel.writeInt(stopTime);
		parcel.writeByte(level);
	}
	
	public static final Parcelable.Creator CREATOR = new DeviceStateCreator();
	
	public byte getMode() {
		return mode;
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public int getStartTime() {
		return startTime;
	}
	public void setLevel(byte level) {
		this.level = level;
	}
	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}
	public int getStopTime() {
		return stopTime;
	}
	public byte getLevel() {
		return level;
	}
	public boolean isSelected() {
		return selected;
	}
	
}
