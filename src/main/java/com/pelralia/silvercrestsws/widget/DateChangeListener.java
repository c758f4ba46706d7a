/*
 * Turns a raw old/new spinner step into a Calendar adjustment on the picker's shared scratch
 * calendar, then hands the resulting fields back to the picker. One instance can serve all three
 * spinners because it tells them apart by identity.
 */
package com.pelralia.silvercrestsws.widget;

import java.util.Calendar;

/**
 * Applies a step of the day, month or year spinner to the picker's date. A day or month spinner
 * that wraps (last to first or back) carries into the next or previous month or year. The date is
 * then clamped, the spinners redrawn and the listener told.
 */
class DateChangeListener implements CustomNumberPicker.OnValueChangeListener {

	final CustomDatePicker picker;

	DateChangeListener(CustomDatePicker picker) {
		this.picker = picker;
	}

	@Override
	public void onValueChange(CustomNumberPicker spinner, int oldVal, int newVal) {
		Calendar calendar = picker.calendar;
		// Starts from the committed date, not from whatever the scratch calendar last held, so
		// each step is relative to the date the spinners show.
		calendar.setTimeInMillis(picker.currentDate.getTimeInMillis());
		if (spinner == picker.dayPicker) {
			int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			// A wrap is detected only from the exact end values: in a 30-day month, 30 to 1 adds
			// one day and rolls into the next month, while any other step adds newVal - oldVal
			// days.
			if (oldVal == maxDayOfMonth && newVal == 1) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			} else if (oldVal == 1 && newVal == maxDayOfMonth) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				calendar.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
			}
		} else if (spinner == picker.monthPicker) {
			// Months are 0-based, so 11 to 0 is December to January, and add carries the change
			// into the next year.
			if (oldVal == 11 && newVal == 0) {
				calendar.add(Calendar.MONTH, 1);
			} else if (oldVal == 0 && newVal == 11) {
				calendar.add(Calendar.MONTH, -1);
			} else {
				calendar.add(Calendar.MONTH, newVal - oldVal);
			}
		} else if (spinner == picker.yearPicker) {
			// The year is assigned rather than added, since the year spinner holds absolute years,
			// not offsets.
			calendar.set(Calendar.YEAR, newVal);
		}
		// Reads the fields back after add has normalised them, then redraws before notifying, so
		// the spinners already match the stored date when the listener runs.
		picker.setDateClamped(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.updateSpinners();
		picker.notifyDateChanged();
	}

}
