/*
 * Rebuilds RfDevice objects from a Parcel for the raw Parcelable.Creator interface, with typed
 * methods behind the untyped ones.
 */
package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;

class RfDeviceCreator implements Parcelable.Creator {
	
	/**
	 * Reads int, three strings, int, string, matching RfDevice.writeToParcel.
	 */
	public RfDevice readDevice(Parcel parcel){
		// The read order must stay in step with the write order, or the fields shift.
		return new RfDevice(
				parcel.readInt(), 
				parcel.readString(), 
				parcel.readString(), 
				parcel.readString(), 
				parcel.readInt(), 
				parcel.readString());	
	}

	public Object createFromParcel(Parcel source) {
		return readDevice(source);
	}

	public Object[] newArray(int size) {
		return createArray(size);
	}
	
	public RfDevice[] createArray(int size) {
		return new RfDevice[size];
	}

}
