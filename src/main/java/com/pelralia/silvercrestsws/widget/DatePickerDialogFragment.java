/*
 * Builds an AlertDialog around a fresh CustomDatePicker each time the dialog is created. Which
 * activity field it edits is decided only by a boolean in the fragment arguments, so the choice
 * survives re-creation. The activity's date format is used both to parse the current text and to
 * format the chosen date, so both directions use one format.
 */
package com.pelralia.silvercrestsws.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelralia.silvercrestsws.activity.AddAntiThiefActivity;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Picks the start or the stop date of AddAntiThiefActivity with a CustomDatePicker. It opens on
 * the date the screen shows and, on OK, writes the picked date back in the screen's date format.
 */
public class DatePickerDialogFragment extends DialogFragment {

	private static final String KEY_START_DATE = "isStartDate";

	/** Used by the fragment manager when it re-creates the dialog; the flag is in the arguments. */
	public DatePickerDialogFragment() {
	}

	/**
	 * Stores the flag in the arguments rather than in a field, so the no-argument constructor path
	 * still finds it after re-creation.
	 */
	public DatePickerDialogFragment(boolean isStartDate) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_START_DATE, isStartDate);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Casts unconditionally: the fragment must be hosted by AddAntiThiefActivity, or a
		// ClassCastException is thrown here.
		final AddAntiThiefActivity activity = (AddAntiThiefActivity) getActivity();
		// With no arguments, the dialog edits the stop date.
		final boolean isStartDate = getArguments() != null && getArguments().getBoolean(KEY_START_DATE);
		final CustomDatePicker picker = new CustomDatePicker(activity);
		Calendar calendar = Calendar.getInstance();
		try {
			// Calendar.getInstance() already holds the current time, so a parse failure leaves
			// today in place.
			calendar.setTime(activity.getDateFormat().parse(isStartDate ? activity.getStartDate() : activity.getStopDate()));
		} catch (ParseException e) {
			// the screen's text is not a date: start from today
		}
		// Passes no listener: the dialog reads the picker only when OK is pressed.
		picker.initDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		// Cancel gets a null listener, so dismissing the dialog writes nothing back to the screen.
		return new AlertDialog.Builder(activity)
			.setView(picker)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Calendar picked = Calendar.getInstance();
					// clear() zeroes the time fields, so the formatted text depends only on the
					// picked day; otherwise the current hour and minute would be carried along.
					picked.clear();
					// The month from the picker is 0-based, the same convention Calendar.set
					// expects.
					picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					String date = activity.getDateFormat().format(picked.getTime());
					if (isStartDate) {
						activity.setStartDate(date);
					} else {
						activity.setStopDate(date);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

}
