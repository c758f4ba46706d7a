package com.pelralia.silvercrestsws.adapter;

import android.widget.CompoundButton;

import com.pelralia.silvercrestsws.device.DeviceConfig;

/**
 * Only updates the item's selected flag. Unlike the anti-thief listener, it does not refresh the
 * list.
 */
class CountDownCheckedListener implements CompoundButton.OnCheckedChangeListener {
    
    final CountDownAdapter adapter;
    private final DeviceConfig item;

    CountDownCheckedListener(CountDownAdapter adapter, DeviceConfig item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		item.setSelected(isChecked);
	}
    
}
