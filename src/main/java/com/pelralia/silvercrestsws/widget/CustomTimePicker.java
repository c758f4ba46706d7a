/*
 * Adds no behaviour of its own: both constructors forward to TimePicker, the code-built one with
 * no attributes and the layout-inflated one with its XML attributes.
 */
package com.pelralia.silvercrestsws.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The platform TimePicker (hour and minute; the layouts show it as spinners), under the name the
 * layouts and screens use.
 */
public class CustomTimePicker extends TimePicker {

	public CustomTimePicker(Context context) {
		super(context);
	}

	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
