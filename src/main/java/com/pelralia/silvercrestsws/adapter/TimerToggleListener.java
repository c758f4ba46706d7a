/*
 * Passes the row's timer to the hosting TimerActivity's saveTimer, then flips enabled (1 becomes
 * 0, anything else becomes 1) and redraws so the button background follows.
 */
package com.pelralia.silvercrestsws.adapter;

import android.view.View;

import com.pelralia.silvercrestsws.activity.TimerActivity;
import com.pelralia.silvercrestsws.device.ControlPacket;

class TimerToggleListener implements View.OnClickListener {
    final TimerListAdapter adapter;
    private final ControlPacket timer;

    TimerToggleListener(TimerListAdapter adapter, ControlPacket timer) {
        this.adapter = adapter;
        this.timer = timer;
    }

    @Override
    public void onClick(View view) {
    	((TimerActivity)adapter.context).saveTimer(timer);
    	if(timer.getEnabled() == 1){
    		timer.setEnabled(0);
    	}
    	else{
    		timer.setEnabled(1);
    	}
    	adapter.notifyDataSetChanged();
    }
}
