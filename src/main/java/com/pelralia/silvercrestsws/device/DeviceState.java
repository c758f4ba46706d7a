package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of mode, duration, interval and level. The enabled flag exists only in
 * memory.
 */
public class DeviceState implements Parcelable {
	
	private byte mode;
	private int duration;
	private int interval;
	private byte level;
	private boolean enabled = false;
	
	public DeviceState(){
		
	}

	public DeviceState(byte mode, int duration, int interval, byte level){
		this.mode = mode;
		this.duration = duration;
		this.interval = interval;
		this.level = level;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match DeviceStateCreator.readState. Since enabled is not written, a
	 * copy read back from a parcel always has enabled false.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(mode);
		parcel.writeInt(duration);
		parcel.writeInt(interval);
		parcel.writeByte(level);
	}
	
	public static final Parcelable.Creator CREATOR = new DeviceStateCreator();
	
	public byte getMode() {
		return mode;
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getDuration() {
		return duration;
	}
	public void setLevel(byte level) {
		this.level = level;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public int getInterval() {
		return interval;
	}
	public byte getLevel() {
		return level;
	}
	public boolean isEnabled() {
		return enabled;
	}
	
}
