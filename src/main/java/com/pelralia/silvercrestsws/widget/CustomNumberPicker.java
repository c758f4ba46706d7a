/*
 * Builds its three children in code and keeps value inside [minValue, maxValue]. Both range
 * setters re-run setValue, and every change ends in updateText, which picks the label.
 */
package com.pelralia.silvercrestsws.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A small spinner of whole numbers between minValue and maxValue: "+" above, the value, "-"
 * below. The buttons step by one and wrap from max to min and back; only those steps are reported
 * to the OnValueChangeListener, not setValue. Labels come from displayedValues when set, else
 * from the formatter, else the plain number.
 */
public class CustomNumberPicker extends LinearLayout implements View.OnClickListener {

	public interface OnValueChangeListener {
		void onValueChange(CustomNumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String format(int value);
	}

	/**
	 * One shared instance is enough, since the formatter holds no state.
	 */
	private static final Formatter TWO_DIGIT_FORMATTER = new TwoDigitFormatter();

	private final Button incrementButton;
	private final Button decrementButton;
	private final TextView valueText;
	private int minValue = 0;
	private int maxValue = 0;
	private int value = 0;
	private String[] displayedValues;
	private Formatter formatter;
	private OnValueChangeListener onValueChangeListener;

	public CustomNumberPicker(Context context) {
		this(context, null);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		incrementButton = new Button(context);
		incrementButton.setText("+");
		incrementButton.setOnClickListener(this);
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		valueText.setTextSize(20);
		decrementButton = new Button(context);
		decrementButton.setText("-");
		decrementButton.setOnClickListener(this);
		addView(incrementButton);
		addView(valueText);
		addView(decrementButton);
		// Shows the starting value 0 before any range is set.
		updateText();
	}

	/** Formats as "%02d", e.g. 7 gives "07". */
	public static Formatter getTwoDigitFormatter() {
		return TWO_DIGIT_FORMATTER;
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		this.onValueChangeListener = listener;
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		// Pushing max up keeps the range non-empty: min 10 with max 5 makes max 10, then value
		// clamps to 10.
		if (maxValue < minValue) {
			maxValue = minValue;
		}
		setValue(value);
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		// Likewise, min moves down when max drops below it.
		if (minValue > maxValue) {
			minValue = maxValue;
		}
		setValue(value);
	}

	public int getValue() {
		return value;
	}

	/** Clamped into [minValue, maxValue]. */
	public void setValue(int value) {
		// E.g. range 0..23 turns 30 into 23 and -1 into 0.
		this.value = Math.max(minValue, Math.min(maxValue, value));
		updateText();
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateText();
	}

	/** One label per value from minValue to maxValue; null goes back to numbers. */
	public void setDisplayedValues(String[] displayedValues) {
		this.displayedValues = displayedValues;
		updateText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		valueText.setEnabled(enabled);
	}

	@Override
	public int getBaseline() {
		// Puts the picker's baseline at the value text's baseline, so it lines up with text beside
		// it in a baseline-aligned parent.
		return valueText.getTop() + valueText.getBaseline();
	}

	@Override
	public void onClick(View v) {
		int oldVal = value;
		if (v == incrementButton) {
			// At the top, "+" wraps: 23 in 0..23 becomes 0.
			value = (value >= maxValue) ? minValue : value + 1;
		} else {
			value = (value <= minValue) ? maxValue : value - 1;
		}
		updateText();
		// With min equal to max, both buttons land on the same value, so no callback fires.
		if (onValueChangeListener != null && oldVal != value) {
			onValueChangeListener.onValueChange(this, oldVal, value);
		}
	}

	private void updateText() {
		String text;
		if (displayedValues != null) {
			// The index is value - minValue, so with min 1 and value 3 it reads entry 2; the array
			// needs at least max - min + 1 entries.
			text = displayedValues[value - minValue];
		} else if (formatter != null) {
			text = formatter.format(value);
		} else {
			text = String.valueOf(value);
		}
		valueText.setText(text);
	}

	private static class TwoDigitFormatter implements Formatter {
		@Override
		public String format(int value) {
			// Locale.US keeps ASCII digits in every locale.
			return String.format(Locale.US, "%02d", value);
		}
	}

}
