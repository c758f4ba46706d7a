package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

class ControlPacketCreator implements Parcelable.Creator {
	
	/**
	 * Reads byte, byte, int, int, byte, byte and passes them straight to the constructor. enabled
	 * comes before action, unlike the setters' grouping.
	 */
	public ControlPacket readPacket(Parcel parcel){
		return new ControlPacket(
				parcel.readByte(), 
				parcel.readByte(), 
				parcel.readInt(), 
				parcel.readInt(), 
				parcel.readByte(), 
				parcel.readByte());	
	}

	public Object createFromParcel(Parcel source) {
		return readPacket(source);
	}

	public Object[] newArray(int size) {
		return createArray(size);
	}
		
	public ControlPacket[] createArray(int size) {
		return new ControlPacket[size];
	}

}
