package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ack flag is not parcelled, so a packet read back from a parcel has ack false.
 */
public class ControlPacket  implements Parcelable {
	
	private byte command;
	private byte subCommand;
	private boolean ack = false;
	private int sequence;
	private int param;
	private byte flagsA;
	private byte flagsB;
	
	public ControlPacket() {
		
	}
	
	public ControlPacket(byte command, byte subCommand, int param, int sequence, byte flagsA, byte flagsB){
		this.command = command;
		this.subCommand = subCommand;
		this.param = param;
		this.sequence = sequence;
		this.flagsA = flagsA;
		this.flagsB = flagsB;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The written order is command, subCommand, param, sequence, flagsA, flagsB. The constructor
	 * takes its arguments in the same order, and the creator relies on that.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(command);
		parcel.writeByte(subCommand);
		parcel.writeInt(param);
		parcel.writeInt(sequence);
		parcel.writeByte(flagsA);
		parcel.writeByte(flagsB);
	}
	
	public static final Parcelable.Creator CREATOR = new ControlPacketCreator();
	
	public byte getCommand() {
		return command;
	}
	public void setCommand(byte command) {
		this.command = command;
	}
	public void setParam(int param) {
		this.param = param;
	}
	public void setAck(boolean ack) {
		this.ack = ack;
	}
	public void setSubCommand(byte subCommand) {
		this.subCommand = subCommand;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public boolean isAck() {
		return ack;
	}
	public byte getSubCommand() {
		return subCommand;
	}
	public void setFlagsA(byte flagsA) {
		this.flagsA = flagsA;
	}
	public int getParam() {
		return param;
	}
	public void setFlagsB(byte flagsB) {
		this.flagsB = flagsB;
	}
	public int getSequence() {
		return sequence;
	}
	public byte getFlagsA() {
		return flagsA;
	}
	public byte getFlagsB() {
		return flagsB;
	}
		
}
