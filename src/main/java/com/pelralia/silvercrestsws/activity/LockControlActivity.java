/*
 * Shows and toggles the lock state of one device. initView loads the device and colours the lock
 * button from its state, and the click listener gets this activity and the button. The activity
 * binds to NetworkService on resume and unbinds on stop. requestDeviceInfo and the unbind step
 * send messages only while the service Messenger is set, and replyMessenger routes the service's
 * replies into LockControlHandler.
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
import android.widget.Button;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;

public class LockControlActivity extends Activity{
    
    DeviceInfo item;
    /**
     * Stays null until set outside this class; every send here checks it first.
     */
    Messenger service;
    
    final LockControlHandler handler = new LockControlHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
    
    private final ServiceConnection serviceConnection = new LockControlServiceConnection(this);
    
    private void bindNetworkService() {
        Intent intent = new Intent(this, NetworkService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unbindNetworkService() {
        if (service != null) {
            try {
                // 2: unregister this client from the service
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                service.send(msg);
            } catch (RemoteException e) {}
        }
        unbindService(serviceConnection);
    }
    
    final void requestDeviceInfo(){
        if(service != null){
            try{
                // The device's MAC address travels as the message object, so the request names
                // which device it is for.
                Message msg = Message.obtain(null, 4101, item.getMacAddress());
                service.send(msg);
            }catch(RemoteException e){}
        }
    }

    final void initView(){
        Button lockButton = (Button) this.findViewById(R.id.btn_lock_control);
        Intent intent = getIntent();
        if(intent != null){
            item = intent.getParcelableExtra("item");
            // The parcelled copy is used only for its MAC address; the shared instance from
            // DeviceManager replaces it, so the displayed state matches the manager's current
            // data.
            item = DeviceManager.getInstance().findDevice(item.getMacAddress());
            // A lock state of 1 shows the on background; any other value shows off.
            lockButton.setBackgroundResource(item.getLockState() == 1 ? R.drawable.button_on : R.drawable.button_off);
        }
        lockButton.setOnClickListener(new LockToggleClickListener(this, lockButton));
    }
    
    public void goBack(View v){
        this.finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lock);
        initView();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        bindNetworkService();
    }
    
    @Override
    protected void onStop() {
        unbindNetworkService();
        super.onStop();
    }

}
