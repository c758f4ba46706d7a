/*
 * Rebuilds a DeviceInfo from a parcel by reading the int id, then the mac address string, the only
 * two values DeviceInfo writes.
 */
package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

class DeviceInfoCreator implements Parcelable.Creator {
	
	public DeviceInfo readInfo(Parcel parcel){
		return new DeviceInfo(parcel.readInt(), parcel.readString());	
	}

	public Object createFromParcel(Parcel source) {
		return readInfo(source);
	}

	public Object[] newArray(int size) {
		return createArray(size);
	}
	
	public DeviceInfo[] createArray(int size) {
		return new DeviceInfo[size];
	}

}
