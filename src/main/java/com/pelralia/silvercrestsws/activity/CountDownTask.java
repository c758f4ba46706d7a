/*
 * Each time the timer fires, calls requestDeviceRefresh on the given CountDownActivity, running on
 * the Timer's own thread.
 */
package com.pelralia.silvercrestsws.activity;

import java.util.TimerTask;

class CountDownTask extends TimerTask {

	final CountDownActivity activity;
	
	CountDownTask(CountDownActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.requestDeviceRefresh();
	}

}
