/*
 * Builds a one-off countdown rule for a device and sends it to NetworkService. The picker starts
 * at 0:00. save converts the chosen hours and minutes with ScheduleUtils.shiftTime into the hour
 * and minute stored in a ControlPacket, tags the packet with the slot number from the useNum
 * extra, and posts it under message code 4114 together with the mac. The service is bound on every
 * resume and unbound on destroy, and the unbind is preceded by message code 2 carrying the reply
 * messenger.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ToggleButton;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.ScheduleUtils;
import com.pelralia.silvercrestsws.widget.CustomCountDownPicker;

public class AddCountDownActivity extends Activity {
    
    private String mac;
    /**
     * Slot id written into the packet. It defaults to 11 when the intent has no useNum, and it is
     * narrowed to a byte, so 128 becomes -128.
     */
    private int useNum;
    private CustomCountDownPicker countDownPicker;
    private ToggleButton powerToggle;
    
    private final AddCountDownActivityHandler handler = new AddCountDownActivityHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
    Messenger serviceMessenger;
    
    private final ServiceConnection serviceConnection = new AddCountDownActivityServiceConnection(this);
    
    private void bindNetworkService() {
        Intent intent = new Intent(this, NetworkService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindNetworkService() {
        if (serviceMessenger != null){
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {}
        }
        unbindService(serviceConnection);
    }
    
    private void initViews() {
        countDownPicker = (CustomCountDownPicker) findViewById(R.id.ccdp);
        countDownPicker.setCurrentHour(0);
        countDownPicker.setCurrentMinute(0);
        powerToggle = (ToggleButton) findViewById(R.id.tb_power);
    }
    
    private ControlPacket buildTimeSwitchConfig() {
    	// shiftTime returns a two-element array with the hour at index 0 and the minute at index
    	// 1; both are cast to byte.
    	int[] result = ScheduleUtils.shiftTime(countDownPicker.getCurrentHour(), countDownPicker.getCurrentMinute());
    	ControlPacket control = new ControlPacket();
    	control.setId((byte)useNum);
    	// The weekday byte is fixed at (byte)-128, the top bit alone, whatever the picker shows.
    	control.setWeekdays((byte)-128);
    	control.setHour((byte)result[0]);
		control.setMinute((byte)result[1]);
    	// The action is 1 when the power toggle is on and 0 when it is off; the rule is always
    	// saved enabled.
    	control.setAction(powerToggle.isChecked() ? 1 : 0);
    	control.setEnabled(1);
    	return control;
    }

    public void cancel(View v) {
        finish();
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
        	// The extras are read only when an intent exists; otherwise useNum stays at the field
        	// default of 0, not 11.
        	useNum = intent.getIntExtra("useNum", 11);
            mac = intent.getStringExtra("mac");
        }
        setContentView(R.layout.add_count_down);
        initViews();
    }
	
	@Override
	protected void onDestroy() {
        unbindNetworkService();
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        bindNetworkService();
    }
    
    public void save(View v) {
    	// Returns without closing the screen if the service messenger has not been set yet.
    	if (serviceMessenger == null) return;
    	ControlPacket control = buildTimeSwitchConfig();
    	Bundle bundle = new Bundle();
        bundle.putParcelable("time_switcher", control);
        bundle.putString("mac", mac);
        try {
            serviceMessenger.send(Message.obtain(null, 4114, bundle));
        } catch (RemoteException e) {}
    	finish();
    }

}
