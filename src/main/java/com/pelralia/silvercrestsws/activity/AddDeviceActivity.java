/*
 * Collects a Wi-Fi SSID and password and hands them to SmartLinkManipulator to provision a device,
 * while telling NetworkService when provisioning starts and stops. The start button posts message
 * 4369 to AddDeviceActivityHandler and schedules message 8738 thirty seconds later. SmartLink
 * callbacks, the back key and the return icon replace that pending 8738 with an immediate one.
 * startSmartLink and cancelSmartLink swap the settings and waiting layouts, flip the connecting
 * flag and send codes 4097 and 8200 to the service. The service is bound in onResume and unbound
 * in onStop.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.NetworkUtils;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.example.smartlinklib.SmartLinkManipulator.ConnectCallBack;

import java.net.SocketException;
import java.net.UnknownHostException;

public class AddDeviceActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ConnectCallBack {

    /**
     * True between startSmartLink and cancelSmartLink; it decides whether back and the return icon
     * stop provisioning or simply leave.
     */
    private boolean connecting;
    private ViewGroup wifiSettingsLayout;
    private ViewGroup waitSearchLayout;
    private EditText ssidInput;
    private EditText passwordInput;
    private ImageView returnMainButton;
    private ImageView returnButton;
    private Button startButton;
    private CheckBox showPasswordCheck;
    private SmartLinkManipulator smartLink;

    /**
     * Only the Handler API is used on it here: removeMessages, sendEmptyMessage and
     * sendEmptyMessageDelayed.
     */
    private final Handler handler = new AddDeviceActivityHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
    /**
     * Never assigned in this class.
     */
    Messenger serviceMessenger;

    private final ServiceConnection serviceConnection = new AddDeviceActivityServiceConnection(this);
    
    private void initViews() {
        wifiSettingsLayout = (ViewGroup) findViewById(R.id.rl_wifi_settings);
        waitSearchLayout = (ViewGroup) findViewById(R.id.rl_wait_search);
        ssidInput = (EditText) findViewById(R.id.et_wifi_ssid);
        passwordInput = (EditText) findViewById(R.id.et_password);
        returnMainButton = (ImageView) findViewById(R.id.iv_return_main);
        returnButton = (ImageView) findViewById(R.id.iv_return);
        startButton = (Button) findViewById(R.id.btn_start);
        
        returnMainButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        showPasswordCheck = (CheckBox) findViewById(R.id.cb_showPwd);
        showPasswordCheck.setOnCheckedChangeListener(this);
    }

    /**
     * Package-private, so classes in this package can call it. It restores the settings layout,
     * stops SmartLink if an instance exists, clears connecting, sends code 8200 to the service and
     * finishes the activity, so every cancel path ends this screen.
     */
    final void cancelSmartLink() {
        waitSearchLayout.setVisibility(View.INVISIBLE);
        wifiSettingsLayout.setVisibility(View.VISIBLE);
        if (smartLink != null) {
            smartLink.StopConnection();
        }
        connecting = false;
        try {
            serviceMessenger.send(Message.obtain(null, 8200));
        } catch (RemoteException e) {
            Log.e("AddDeviceActivity", e.getMessage(), e);
        }
        finish();
    }
    
    private void fillSavedSsid() {
        // When Wi-Fi is connected, the SSID field is filled with the current network and locked
        // against editing and focus; otherwise the user types the SSID.
        if (NetworkUtils.isWifiConnected(this)) {
            ssidInput.setText(NetworkUtils.getWifiSsid(this));
            ssidInput.setEnabled(false);
            ssidInput.setFocusable(false);
            ssidInput.setFocusableInTouchMode(false);
        }
    }

    /**
     * Package-private like cancelSmartLink. It reads both fields when it is called. Exceptions
     * from setConnection are only logged, and Startconnection is still called after them; then
     * connecting is set and code 4097 is sent to the service.
     */
    final void startSmartLink() {
        wifiSettingsLayout.setVisibility(View.INVISIBLE);
        waitSearchLayout.setVisibility(View.VISIBLE);
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        smartLink = SmartLinkManipulator.getInstence();
        try {
            smartLink.setConnection(ssid, password, this);
        } catch (SocketException e) {
            Log.e("AddDeviceActivity", e.getMessage(), e);
        } catch (UnknownHostException e) {
            Log.e("AddDeviceActivity", e.getMessage(), e);
        }
        smartLink.Startconnection(this);
        connecting = true;
        try {
            serviceMessenger.send(Message.obtain(null, 4097));
        } catch (RemoteException e) {
            Log.e("AddDeviceActivity", e.getMessage(), e);
        }
    }

    private void bindNetworkService() {
        Intent intent = new Intent(this, NetworkService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindNetworkService() {
        // Logs whether the messenger is null before unbinding.
        Log.i("AddDeviceActivity", "doUnbindService mService is null" + (serviceMessenger == null));
        if (serviceMessenger != null){
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {}
        }
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // While provisioning, back posts the same immediate 8738 as the callbacks instead of
        // leaving the screen.
        if (connecting) {
            // Removing first keeps a single 8738 in the queue; otherwise the 30-second one
            // scheduled by the start button would also arrive later.
            handler.removeMessages(8738);
            handler.sendEmptyMessage(8738);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Editable text = passwordInput.getText();
        // Puts the cursor at the end of the text after the input type changes.
        Selection.setSelection(text, text.length());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_start: {
                handler.sendEmptyMessage(4369);
                // This delayed 8738 acts as the time limit: unless a callback, back or the return
                // icon replaces it, it is delivered 30 seconds after start.
                handler.sendEmptyMessageDelayed(8738, 30000L);
                break;
            }
            case R.id.iv_return: {
                // When nothing is in progress, the return icon does nothing.
                if (connecting) {
                    handler.removeMessages(8738);
                    handler.sendEmptyMessage(8738);
                }
                break;
            }
            case R.id.iv_return_main: {
                // Delegates to onBackPressed so the connecting check applies here as well.
                onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onConnect(ModuleInfo module) {
        // Only logs the module's mac and IP address.
        Log.w("AddDeviceActivity", "connect device: mac=" + module.getMac() + " ip=" + module.getModuleIP());
    }

    @Override
    public void onConnectOk() {
        // Success and timeout take the same path: any pending 8738 is dropped and a new one is
        // posted at once.
        handler.removeMessages(8738);
        handler.sendEmptyMessage(8738);
    }

    @Override
    public void onConnectTimeOut() {
        handler.removeMessages(8738);
        handler.sendEmptyMessage(8738);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device);
        initViews();
        // Obtained up front, so cancelSmartLink has an instance to stop even if startSmartLink
        // never ran.
        smartLink = SmartLinkManipulator.getInstence();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume pairs with the unbind in onStop.
        bindNetworkService();
        // Checked again on each resume, so the field follows the network the phone is on at that
        // moment.
        fillSavedSsid();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindNetworkService();
    }

}
