/*
 * A listener object that does nothing lets a call on it be made without checking for null.
 */
package com.pelralia.silvercrestsws.widget;

/**
 * The picker's default listener: it ignores every change.
 */
class NoOpTimeChangedListener implements OnTimeChangedListener {

	@Override
	public void onTimeChanged(CustomCountDownPicker view, int hourOfDay, int minute) {
		// nothing to do until a caller sets its own listener
	}

}
