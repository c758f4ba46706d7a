package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceConfig implements Parcelable {
	
	private byte mode;		//模式
	private int duration;
	private byte level;
	private byte speed;
	private boolean enabled = false;	//本次设置是否开启
	
	public DeviceConfig() {
		
	}
	
	public DeviceConfig(byte mode, int duration, byte level, byte speed) {
		this.mode = mode;
		this.duration = duration;
		this.level = level;
		this.speed = speed;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Same order as DeviceConfigCreator.readConfig: mode, duration, level, speed. The enabled flag
	 * is not parcelled and reads back false.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(mode);
		parcel.writeInt(duration);
		parcel.writeByte(level);
		parcel.writeByte(speed);
	}
	
	public static final Parcelable.Creator CREATOR = new DeviceConfigCreator();
	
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
	public byte getLevel() {
		return level;
	}
	public void setSpeed(byte speed) {
		this.speed = speed;
	}
	public byte getSpeed() {
		return speed;
	}
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Maps mode to command, level and speed to the two flag bytes, and duration to sequence.
	 * subCommand and param are fixed, and enabled is not carried.
	 */
	public ControlPacket toControlPacket() {
		ControlPacket pack = new ControlPacket();
		pack.setCommand(mode);
		pack.setSubCommand((byte)0x80);
		pack.setFlagsA(level);
		pack.setFlagsB(speed);
		pack.setSequence(duration);
		pack.setParam(0x01);
		return pack;
	}

}
