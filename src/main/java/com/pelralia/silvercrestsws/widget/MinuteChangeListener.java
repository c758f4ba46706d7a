/*
 * Ignores the old and new minute; it only calls picker.notifyTimeChanged, so the values passed on
 * are gathered by the picker, not taken from this step.
 */
package com.pelralia.silvercrestsws.widget;

/**
 * Passes a step of the minute spinner on to the picker's OnTimeChangedListener.
 */
class MinuteChangeListener implements CustomNumberPicker.OnValueChangeListener {

	final CustomCountDownPicker picker;

	MinuteChangeListener(CustomCountDownPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onValueChange(CustomNumberPicker spinner, int oldVal, int newVal) {
		picker.notifyTimeChanged();
	}

}
