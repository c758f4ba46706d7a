/*
 * Carries the picker's hour and minute through the View state Parcel, after whatever state the
 * superclass saves.
 */
package com.pelralia.silvercrestsws.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * The hour and minute of a CustomCountDownPicker, kept across recreation.
 */
class CountDownSavedState extends View.BaseSavedState {

	private final int hour;
	private final int minute;

	CountDownSavedState(Parcelable superState, int hour, int minute) {
		super(superState);
		this.hour = hour;
		this.minute = minute;
	}

	private CountDownSavedState(Parcel in) {
		// Superclass state is read first because writeToParcel writes it first.
		super(in);
		hour = in.readInt();
		minute = in.readInt();
	}

	int getHour() {
		return hour;
	}

	int getMinute() {
		return minute;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(hour);
		dest.writeInt(minute);
	}

	/**
	 * The framework finds this field by the name CREATOR when unparcelling.
	 */
	public static final Parcelable.Creator<CountDownSavedState> CREATOR = new Parcelable.Creator<CountDownSavedState>() {
		@Override
		public CountDownSavedState createFromParcel(Parcel in) {
			return new CountDownSavedState(in);
		}

		@Override
		public CountDownSavedState[] newArray(int size) {
			return new CountDownSavedState[size];
		}
	};

}
