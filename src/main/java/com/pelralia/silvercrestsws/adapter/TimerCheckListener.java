/*
 * TimerListAdapter.getView creates one of these on each row bind. It holds the adapter and that
 * row's timer, and a checkbox change updates only the timer, without redrawing the list.
 */
package com.pelralia.silvercrestsws.adapter;

import android.widget.CompoundButton;

import com.pelralia.silvercrestsws.device.ControlPacket;

/**
 * Stores the checkbox state in the selected flag that getCheckedTimers collects.
 */
class TimerCheckListener implements CompoundButton.OnCheckedChangeListener{
    final TimerListAdapter adapter;
    private final ControlPacket timer;

    TimerCheckListener(TimerListAdapter adapter, ControlPacket timer) {
        this.adapter = adapter;
        this.timer = timer;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	timer.setSelected(isChecked);
    }

}
