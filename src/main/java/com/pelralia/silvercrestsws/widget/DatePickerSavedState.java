/*
 * Parcelable state for CustomDatePicker. The constructor that takes a superState is used when
 * saving, and CREATOR rebuilds the state from a Parcel when restoring.
 */
package com.pelralia.silvercrestsws.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * The year, month (0-based) and day of a CustomDatePicker, kept across recreation.
 */
class DatePickerSavedState extends View.BaseSavedState {

	final int year;
	final int month;
	final int day;

	DatePickerSavedState(Parcelable superState, int year, int month, int day) {
		super(superState);
		this.year = year;
		this.month = month;
		this.day = day;
	}

	private DatePickerSavedState(Parcel in) {
		// Reads the superclass part first, then the three ints in the same order writeToParcel
		// writes them; changing only one of the two orders would corrupt the restored date.
		super(in);
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
	}

	/**
	 * The framework finds this static CREATOR field by name when it unparcels the state.
	 */
	public static final Parcelable.Creator<DatePickerSavedState> CREATOR = new Parcelable.Creator<DatePickerSavedState>() {
		@Override
		public DatePickerSavedState createFromParcel(Parcel in) {
			return new DatePickerSavedState(in);
		}

		@Override
		public DatePickerSavedState[] newArray(int size) {
			return new DatePickerSavedState[size];
		}
	};

}
