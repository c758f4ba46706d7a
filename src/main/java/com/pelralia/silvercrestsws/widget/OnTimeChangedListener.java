/*
 * The view argument lets one listener serve several pickers at once.
 */
package com.pelralia.silvercrestsws.widget;

/**
 * Told each time the hour or minute of a CustomCountDownPicker changes.
 */
public interface OnTimeChangedListener {

	void onTimeChanged(CustomCountDownPicker view, int hourOfDay, int minute);

}
