/*
 * Checkbox listener created for one DeviceInfo on each row bind; it copies the checked state to
 * the device and does not refresh the list.
 */
package com.pelralia.silvercrestsws.adapter;

import android.widget.CompoundButton;

import com.pelralia.silvercrestsws.device.DeviceInfo;

/**
 * Writes isSelected, which getSelectedItems uses to pick devices.
 */
class DeviceCheckedListener implements CompoundButton.OnCheckedChangeListener {
    
    final DeviceAdapter adapter;
    private final DeviceInfo item;

    DeviceCheckedListener(DeviceAdapter adapter, DeviceInfo item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// No notifyDataSetChanged is needed, because the checkbox itself already shows the new
		// state.
		item.setSelected(isChecked);
	}
    
}
