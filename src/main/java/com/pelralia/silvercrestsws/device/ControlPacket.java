package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The selected flag is not parcelled, so a packet read back from a parcel has selected false.
 */
public class ControlPacket  implements Parcelable {
	
	private byte id;
	private byte weekdays;
	private boolean selected = false;
	private int action;
	private int enabled;
	private byte hour;
	private byte minute;
	
	public ControlPacket() {
		
	}
	
	public ControlPacket(byte id, byte weekdays, int enabled, int action, byte hour, byte minute){
		this.id = id;
		this.weekdays = weekdays;
		this.enabled = enabled;
		this.action = action;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The written order is id, weekdays, enabled, action, hour, minute. The constructor
	 * takes its arguments in the same order, and the creator relies on that.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(id);
		parcel.writeByte(weekdays);
		parcel.writeInt(enabled);
		parcel.writeInt(action);
		parcel.writeByte(hour);
		parcel.writeByte(minute);
	}
	
	public static final Parcelable.Creator CREATOR = new ControlPacketCreator();
	
	public byte getId() {
		return id;
	}
	public void setId(byte id) {
		this.id = id;
	}
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setWeekdays(byte weekdays) {
		this.weekdays = weekdays;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public boolean isSelected() {
		return selected;
	}
	public byte getWeekdays() {
		return weekdays;
	}
	public void setHour(byte hour) {
		this.hour = hour;
	}
	public int getEnabled() {
		return enabled;
	}
	public void setMinute(byte minute) {
		this.minute = minute;
	}
	public int getAction() {
		return action;
	}
	public byte getHour() {
		return hour;
	}
	public byte getMinute() {
		return minute;
	}
		
}
