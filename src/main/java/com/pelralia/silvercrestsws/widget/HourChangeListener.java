/*
 * Ignores which spinner moved and both values; it only calls picker.notifyTimeChanged, so whatever
 * the listener receives is gathered by the picker.
 */
package com.pelralia.silvercrestsws.widget;

/**
 * Passes a step of the hour spinner on to the picker's OnTimeChangedListener.
 */
class HourChangeListener implements CustomNumberPicker.OnValueChangeListener {

	final CustomCountDownPicker picker;

	HourChangeListener(CustomCountDownPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onValueChange(CustomNumberPicker spinner, int oldVal, int newVal) {
		picker.notifyTimeChanged();
	}

}
