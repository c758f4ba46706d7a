package com.pelralia.silvercrestsws.adapter;

import android.widget.CompoundButton;

import com.pelralia.silvercrestsws.device.DeviceState;

/**
 * Stores the checkbox state as the item's selected flag, then refreshes the list so rows redraw.
 */
class AntiThiefCheckedListener implements CompoundButton.OnCheckedChangeListener {
    
    final AntiThiefAdapter adapter;
    private final DeviceState item;

    AntiThiefCheckedListener(AntiThiefAdapter adapter, DeviceState item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		item.setSelected(isChecked);
		adapter.notifyDataSetChanged() ;
	}
    
}
