/*
 * A callback contract only; implementers receive the picker itself, so one listener can tell
 * several pickers apart.
 */
package com.pelralia.silvercrestsws.widget;

/**
 * Told each time the date of a CustomDatePicker changes. The month is 0-based.
 */
public interface OnDateChangedListener {

	void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth);

}
