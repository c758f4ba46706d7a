/*
 * A compound view with day, month and year wheels. The selected date lives in currentDate and is
 * kept between minDate and maxDate. Every path that sets a date (initDate, restore, setMinDate,
 * setMaxDate) first pulls currentDate inside the bounds and then calls updateSpinners, which
 * rebuilds each wheel's range, labels and value from currentDate. Wheel moves arrive through a
 * shared DateChangeListener. calendar is scratch space for turning a bound's milliseconds into a
 * year and day. A locale change copies all four Calendars to the new locale and rebuilds the month
 * labels.
 */
package com.pelralia.silvercrestsws.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelralia.silvercrestsws.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class CustomDatePicker extends FrameLayout {
	
	private static final String TAG = CustomDatePicker.class.getSimpleName();

	final CustomNumberPicker dayPicker;
	final CustomNumberPicker monthPicker;
	final CustomNumberPicker yearPicker;
	/**
	 * The selected date, read by the three getters and by onSaveInstanceState.
	 */
	Calendar currentDate;
	/**
	 * Scratch Calendar that the constructor and the bound setters overwrite.
	 */
	Calendar calendar;
	
	/**
	 * Set to the calendar's highest month index plus one, which is 12 for a Gregorian calendar.
	 */
	private int monthCount;
	/**
	 * Short month names, or "1"…"12" when the names start with a digit. updateSpinners slices this
	 * array to the month wheel's range.
	 */
	private String[] displayedMonths;
	private final LinearLayout pickersLayout;
	private Calendar minDate;
	private Calendar maxDate;
	private Locale locale;
	private OnDateChangedListener onDateChangedListener;
	private boolean enabled = true;

	public CustomDatePicker(Context context) {
		this(context, null);
	}

	public CustomDatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Must run before any wheel setup, because it creates every Calendar, monthCount and
		// displayedMonths, and all of them are null until it runs.
		setCurrentLocale(Locale.getDefault());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutResId = R.layout.date_picker;
		inflater.inflate(layoutResId, this, true);
		DateChangeListener onChangeListener = new DateChangeListener(this);
		pickersLayout = (LinearLayout) findViewById(R.id.pickers);
		dayPicker = (CustomNumberPicker) findViewById(R.id.day);
		dayPicker.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
		dayPicker.setOnValueChangedListener(onChangeListener);
		monthPicker = (CustomNumberPicker) findViewById(R.id.month);
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(monthCount-1);
		monthPicker.setDisplayedValues(displayedMonths);
		monthPicker.setOnValueChangedListener(onChangeListener);
		yearPicker = (CustomNumberPicker) findViewById(R.id.year);
		yearPicker.setOnValueChangedListener(onChangeListener);
		
		setSpinnersShown(true);
		calendar.clear();
		// minDate already holds the instant at which setCurrentLocale created it, so passing the
		// current time is normally on the same day and returns early. minDate stays at that
		// earlier instant, and updateSpinners does not run here.
		setMinDate(Calendar.getInstance().getTimeInMillis());
		// clear() zeroes the time of day, so the upper bound is midnight at the start of 31
		// December 2037 in calendar's time zone (dates are stored as int epoch seconds).
		calendar.clear();
		calendar.set(Calendar.YEAR, 2037);
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		// maxDate also started at the current time, so the 2037 day differs: the bound is applied
		// and updateSpinners runs for the first time.
		setMaxDate(calendar.getTimeInMillis());
		currentDate.setTimeInMillis(System.currentTimeMillis());
		// currentDate is now, which is no earlier than minDate's creation instant, so the clamp
		// keeps it. A null listener means later wheel changes notify no one until initDate is
		// called again.
		initDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), null);
	}
	
	/**
	 * Keeps the instant and applies the new locale. A null calendar yields a Calendar holding the
	 * current time, which is what each field gets on the first call.
	 */
	private Calendar copyCalendar(Calendar calendar, Locale locale) {
		Calendar newCalendar;
        if (calendar == null) {
            newCalendar = Calendar.getInstance(locale);
        } else {
            long currentTimeMillis = calendar.getTimeInMillis();
            newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
        }
        return newCalendar;
	}
	
	final void setDateClamped(int year, int month, int day) {
		// set() leaves the time of day as it was. Calendar is lenient by default, so an
		// overflowing day rolls forward: month 1 with day 30 in 2023 becomes 2 March. The result
		// is then pulled to a bound by copying that bound's instant.
		currentDate.set(year, month, day);
		if (currentDate.before(minDate)) {
			currentDate.setTimeInMillis(minDate.getTimeInMillis());
		} else if (currentDate.after(maxDate)) {
			currentDate.setTimeInMillis(maxDate.getTimeInMillis());
		}
	}
	
    private boolean hasNumericMonthNames() {
       // Only the first character of January's label is checked.
       return Character.isDigit(displayedMonths[0].charAt(0));
    }
    
    final void updateSpinners() {
        // Calendar.equals compares the exact instant and settings, so this branch runs only when
        // currentDate holds minDate's instant, as it does after a clamp.
        if(currentDate.equals(minDate)) {
        	dayPicker.setMinValue(currentDate.get(Calendar.DAY_OF_MONTH));
        	dayPicker.setMaxValue(currentDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        	// The labels are cleared before the range changes, so the old label array is never
        	// paired with the new range.
        	monthPicker.setDisplayedValues(null);
        	monthPicker.setMinValue(currentDate.get(Calendar.MONTH));
        	monthPicker.setMaxValue(currentDate.getActualMaximum(Calendar.MONTH));
        } else if (currentDate.equals(maxDate)) {
            dayPicker.setMinValue(currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(currentDate.get(Calendar.DAY_OF_MONTH));
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(currentDate.getActualMinimum(Calendar.MONTH));
            monthPicker.setMaxValue(currentDate.get(Calendar.MONTH));
        } else {
            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(currentDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(0);
            monthPicker.setMaxValue(11);
        }
        // Takes the labels for the chosen range. In the minimum branch in October (month 9),
        // indexes 9..11 give three labels.
        String[] displayedValues = Arrays.copyOfRange(displayedMonths, monthPicker.getMinValue(),  monthPicker.getMaxValue() + 1);
        monthPicker.setDisplayedValues(displayedValues);
        // The year wheel always spans from minDate's year to maxDate's year, whichever branch ran.
        yearPicker.setMinValue(minDate.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));
        // Values are set after all the ranges, year first, so each value falls inside the range
        // just built.
        yearPicker.setValue(currentDate.get(Calendar.YEAR));
        monthPicker.setValue(currentDate.get(Calendar.MONTH));
        dayPicker.setValue(currentDate.get(Calendar.DAY_OF_MONTH));
    }
    
    final void notifyDateChanged() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if(onDateChangedListener != null){
        	// The month is zero-based, as Calendar.MONTH returns it.
        	onDateChangedListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
    }
	
	private void setCurrentLocale(Locale locale) {
		if (locale.equals(this.locale)) {
			return;
		}
		this.locale = locale;
		// Each copy keeps its instant, so a locale change does not move the selected date or the
		// bounds.
		calendar = copyCalendar(calendar, locale);
		minDate = copyCalendar(minDate, locale);
		maxDate = copyCalendar(maxDate, locale);
		currentDate = copyCalendar(currentDate, locale);
		monthCount = calendar.getActualMaximum(Calendar.MONTH) + 1;
		// The names come from the default locale's DateFormatSymbols, not from the locale
		// argument.
		displayedMonths = new DateFormatSymbols().getShortMonths();
        if (hasNumericMonthNames()) {
            this.displayedMonths = new String[monthCount];
            for(int i=0; i<monthCount; ++i) {
            	 // Numeric labels are 1-based: index 0 shows "1" and index 11 shows "12".
            	 this.displayedMonths[i] = String.format("%d", i + 1);
            }
        }
	}
	
	public void initDate(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener){
       // Clamps, rebuilds the wheels and only then stores the listener. initDate itself never
       // calls notifyDateChanged.
       setDateClamped(year, monthOfYear, dayOfMonth);
       updateSpinners();
       this.onDateChangedListener = onDateChangedListener;
    }
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Restores only this view's own state and not the wheels' saved states, so the wheels get
		// their values from updateSpinners in onRestoreInstanceState.
		dispatchThawSelfOnly(container);
	}
	
	public int getDayOfMonth() {
		return currentDate.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getMonth() {
		return currentDate.get(Calendar.MONTH);
	}
	
	public boolean getSpinnersShown() {
		// isShown is false if this view or any ancestor is not visible, so it can return false
		// even after setSpinnersShown(true).
		return pickersLayout.isShown();
	}
	
	public int getYear() {
		return currentDate.get(Calendar.YEAR);
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setCurrentLocale(newConfig.locale);
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		DatePickerSavedState ss = (DatePickerSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Goes through the clamp, so a saved date that is outside the current bounds is pulled
		// back inside them.
		setDateClamped(ss.year, ss.month, ss.day);
		updateSpinners();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new DatePickerSavedState(superState, getYear(), getMonth(), getDayOfMonth());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled){
			return;
		}
		super.setEnabled(enabled);
		dayPicker.setEnabled(enabled);
		monthPicker.setEnabled(enabled);
		yearPicker.setEnabled(enabled);
		this.enabled = enabled;
	}
	
	public void setMaxDate(long maxDate) {
		calendar.setTimeInMillis(maxDate);
		// A new bound on the current bound's day changes nothing and is skipped; any other day is
		// applied. With maxDate on day 100 of year Y, a value on day 200 of Y is applied.
		if (calendar.get(Calendar.YEAR) == this.maxDate.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == this.maxDate.get(Calendar.DAY_OF_YEAR)) {
			return;
		}
		// Applies the new bound, pulls a later currentDate back to it and rebuilds the wheels.
		this.maxDate.setTimeInMillis(maxDate);
		if (currentDate.after(this.maxDate)) {
			currentDate.setTimeInMillis(this.maxDate.getTimeInMillis());
		}
		updateSpinners();
	}

	public void setMinDate(long minDate) {
		calendar.setTimeInMillis(minDate);
		// The same rule applies as in setMaxDate. A new minimum on the current minDate's day is
		// skipped.
		if (calendar.get(Calendar.YEAR) == this.minDate.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == this.minDate.get(Calendar.DAY_OF_YEAR)) {
			return;
		}
		this.minDate.setTimeInMillis(minDate);
		// Applies the new bound, moves an earlier currentDate up to it and rebuilds the wheels.
		if (currentDate.before(this.minDate)) {
			currentDate.setTimeInMillis(this.minDate.getTimeInMillis());
		}
		updateSpinners();
	}
	
	public void setSpinnersShown(boolean shown) {
		// GONE hides the wheel row and also frees its space in the layout.
		pickersLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
	
}
