package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceConfig implements Parcelable {
	
	private byte id;
	private int action;
	private byte hour;
	private byte minute;
	private boolean selected = false;
	
	public DeviceConfig() {
		
	}
	
	public DeviceConfig(byte id, int action, byte hour, byte minute) {
		this.id = id;
		this.action = action;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Same order as DeviceConfigCreator.readConfig: id, action, hour, minute. The selected flag
	 * is not parcelled and reads back false.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(id);
		parcel.writeInt(action);
		parcel.writeByte(hour);
		parcel.writeByte(minute);
	}
	
	public static final Parcelable.Creator CREATOR = new DeviceConfigCreator();
	
	public byte getId() {
		return id;
	}
	public void setId(byte id) {
		this.id = id;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public int getAction() {
		return action;
	}
	public void setHour(byte hour) {
		this.hour = hour;
	}
	public byte getHour() {
		return hour;
	}
	public void setMinute(byte minute) {
		this.minute = minute;
	}
	public byte getMinute() {
		return minute;
	}
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Copies id, hour, minute and action. The weekdays and enabled
	 * values are fixed, and selected is not carried.
	 */
	public ControlPacket toControlPacket() {
		ControlPacket pack = new ControlPacket();
		pack.setId(id);
		pack.setWeekdays((byte)0x80);
		pack.setHour(hour);
		pack.setMinute(minute);
		pack.setAction(action);
		pack.setEnabled(0x01);
		return pack;
	}

}
