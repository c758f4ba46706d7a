/*
 * Rebuilds a DeviceConfig from a parcel by reading id, action, hour and minute as byte, int, byte,
 * byte; newArray forwards to createArray for typed arrays.
 */
package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

class DeviceConfigCreator implements Parcelable.Creator {
	
	public DeviceConfig readConfig(Parcel parcel){
		return new DeviceConfig(
				parcel.readByte(), 
				parcel.readInt(), 
				parcel.readByte(), 
				parcel.readByte());	
	}

	public Object createFromParcel(Parcel source) {
		return readConfig(source);
	}

	public Object[] newArray(int size) {
		return createArray(size);
	}
	
	public DeviceConfig[] createArray(int size) {
		return new DeviceConfig[size];
	}

}
