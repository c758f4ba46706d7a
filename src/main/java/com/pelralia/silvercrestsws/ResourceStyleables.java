/*
 * Re-exports the generated R.styleable array from a class that cannot be instantiated.
 */
package com.pelralia.silvercrestsws;

/**
 * Attribute sets read by the app's own widgets.
 */
public final class ResourceStyleables {

	/** Index 0: internalLayout, the layout the CustomCountDownPicker inflates. */
	public static final int[] CustomCountDownPicker = R.styleable.CustomCountDownPicker;

	/**
	 * Private, since the class only holds constants.
	 */
	private ResourceStyleables() {
	}

}
