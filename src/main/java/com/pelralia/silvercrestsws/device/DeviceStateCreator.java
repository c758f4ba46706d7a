/*
 * Rebuilds a DeviceState from a parcel by reading mode, startTime, stopTime and level as byte,
 * int, int, byte, then passing them to the four-argument constructor.
 */
package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

class DeviceStateCreator implements Parcelable.Creator{
	
	public DeviceState readState(Parcel parcel){
		return new DeviceState(
				parcel.readByte(), 
				parcel.readInt(), 
				parcel.readInt(), 
				parcel.readByte());
		
	}

	public Object createFromParcel(Parcel source) {
		return readState(source);
	}

	public Object[] newArray(int size) {
		return createArray(size);
	}
	
	public DeviceState[] createArray(int size) {
		return new DeviceState[size];
	}

}
