/*
 * A compound view with an hour wheel (0–23) and a minute wheel (0–59), each shown as two digits,
 * inflated from a layout that a styled attribute can override. setCurrentHour and setCurrentMinute
 * change a wheel only when the value differs, and then call notifyTimeChanged. notifyTimeChanged
 * sends an accessibility event and calls the OnTimeChangedListener with both values read back from
 * the wheels. The hour and minute are saved and restored through CountDownSavedState. The initial
 * value is the current time from a Calendar for the default locale.
 */
package com.pelralia.silvercrestsws.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.ResourceStyleables;

import java.util.Calendar;
import java.util.Locale;

public class CustomCountDownPicker extends FrameLayout {
	
	/**
	 * A shared listener installed by each constructor, so a picker starts with a non-null
	 * listener. A later null is also tolerated, because notifyTimeChanged checks for it.
	 */
	private static final OnTimeChangedListener DEFAULT_LISTENER = new NoOpTimeChangedListener();
	
	final CustomNumberPicker hourPicker;
	final CustomNumberPicker minutePicker;
	private Calendar calendar;
	private Locale locale;
	private OnTimeChangedListener onTimeChangedListener;
	/**
	 * Kept separately from View's own flag and starts true. setEnabled compares against it to skip
	 * calls that change nothing.
	 */
	private boolean enabled = true;
	
	public CustomCountDownPicker(Context context) {
		this(context, null);
	}

	public CustomCountDownPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomCountDownPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must run first: it creates calendar, which the constructor reads at the end for the
		// starting hour and minute.
		setCurrentLocale(Locale.getDefault());
		TypedArray attributesArray = context.obtainStyledAttributes(attrs, ResourceStyleables.CustomCountDownPicker, defStyle, 0);
		// Index 0 of the styleable array is the layout override. If it is absent,
		// count_down_picker is used.
		int layoutResId = attributesArray.getResourceId(0, R.layout.count_down_picker);
		attributesArray.recycle();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated wheels become children of this view and the
		// findViewById calls below can find them.
		inflater.inflate(layoutResId, this, true);
		hourPicker = (CustomNumberPicker) findViewById(R.id.hour);
		hourPicker.setOnValueChangedListener(new HourChangeListener(this));
		minutePicker = (CustomNumberPicker) findViewById(R.id.minute);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
		minutePicker.setOnValueChangedListener(new MinuteChangeListener(this));
		initHourPicker();
		
		noOp();
		// Installed before the starting time is set, so those two calls notify this listener
		// rather than none.
		setOnTimeChangedListener(DEFAULT_LISTENER);
		setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		setCurrentMinute(calendar.get(Calendar.MINUTE));
		if(!isEnabled()){
			setEnabled(false);
		}
	}
	
	@Override
	public int getBaseline() {
		return hourPicker.getBaseline();
	}
	
	public int getCurrentHour() {
		return hourPicker.getValue();
	}
	
	public int getCurrentMinute() {
		return minutePicker.getValue();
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
		// The state must be the CountDownSavedState built in onSaveInstanceState, or the cast
		// throws ClassCastException.
		CountDownSavedState ss = (CountDownSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setCurrentHour(ss.getHour());
		setCurrentMinute(ss.getMinute());
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new CountDownSavedState(superState, getCurrentHour(), getCurrentMinute());
	}
	
	public void setCurrentHour(Integer currentHour) {
		// A null or unchanged hour returns without notifying. With the wheel at 7,
		// setCurrentHour(7) does nothing.
		if (currentHour == null || currentHour == getCurrentHour()) {
			return;
		}
		hourPicker.setValue(currentHour);
		notifyTimeChanged();
	}
	
	public void setCurrentMinute(Integer currentMinute) {
		// There is no null check here: comparing the Integer with an int unboxes it, so null
		// throws NullPointerException.
		if (currentMinute == getCurrentMinute()) {
			return;
		}
		minutePicker.setValue(currentMinute);
		notifyTimeChanged();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if(this.enabled == enabled) {
			return;
		}
		super.setEnabled(enabled);
		minutePicker.setEnabled(enabled);
		hourPicker.setEnabled(enabled);
		this.enabled = enabled;
	}
	
	public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
		this.onTimeChangedListener = onTimeChangedListener;
	}
	
	private void initHourPicker(){
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
	}
	
	private void noOp(){
		
	}
	
	final void notifyTimeChanged(){
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		if(this.onTimeChangedListener != null){
			// Both values are read back from the wheels, so the listener sees the state after the
			// change.
			this.onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
		}
	}
	
	private void setCurrentLocale(Locale locale) {
		// The same locale is skipped. A new locale replaces calendar with one holding the current
		// time.
		if (locale.equals(this.locale)) {
			return;
		}
		this.locale = locale;
		calendar = Calendar.getInstance(locale);
	}
	
}
