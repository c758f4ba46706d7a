/*
 * A Handler tied to RFSingleDeviceActivity. Its handleMessage overrides the base method with an
 * empty body, so messages sent here have no effect.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;

/**
 * <code>RFSingleDeviceActivity</code>中的<code>Handler</code>
 * @see RFSingleDeviceActivity
 */
class RFSingleDeviceHandler extends Handler {
    
    final RFSingleDeviceActivity activity;
    
    RFSingleDeviceHandler(RFSingleDeviceActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
    }

}
