/*
 * Lets the user pick a start and stop date and hour for the device named by the mac extra, and
 * sends that window to NetworkService as a DeviceState. The service is bound on every resume, with
 * a reply messenger backed by AddAntiThiefActivityHandler. save builds the state from the date
 * labels and the time pickers, posts it under message code 4130 together with the mac, and closes
 * the screen. The date labels can also be read and written from outside through the public getters
 * and setters, and the date click listeners are handed this activity.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.ScheduleUtils;
import com.pelralia.silvercrestsws.widget.CustomTimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddAntiThiefActivity extends FragmentActivity {
    
    /**
     * Stays null if the launching intent has no mac extra, and is then sent as null with the save
     * message.
     */
    private String mac;
    /**
     * Created in onCreate before initViews formats today's date with it; the labels' text is later
     * passed back to ScheduleUtils.parseDateTime.
     */
    private DateFormat dateFormat;
    private TextView startDateView;
    private TextView stopDateView;
    private CustomTimePicker startTimePicker;
    private CustomTimePicker stopTimePicker;
    
    private final AddAntiThiefActivityHandler handler = new AddAntiThiefActivityHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
    /**
     * Never assigned in this class; save does nothing while it is null.
     */
    Messenger serviceMessenger;
    
    private final ServiceConnection serviceConnection = new AntiThiefServiceConnection(this);
    
    private void bindNetworkService() {
        Intent intent = new Intent(this, NetworkService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindNetworkService() {
        // Before unbinding, message code 2 carrying replyMessenger is sent to the service; a send
        // failure is ignored and the unbind still happens.
        if (serviceMessenger != null){
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {}
        }
        // Called only from onDestroy, whereas bindNetworkService runs on every onResume.
        unbindService(serviceConnection);
    }
    
    private void initViews() {
    	startDateView = (TextView) findViewById(R.id.tv_start_date);
    	stopDateView = (TextView) findViewById(R.id.tv_stop_date);
    	// Both labels start at today's date, so a form left unchanged describes a window within a
    	// single day.
    	String dateStr = dateFormat.format(new Date());
    	startDateView.setText(dateStr);
    	startDateView.setOnClickListener(new StartDateClickListener(this));
    	stopDateView.setText(dateStr);
    	stopDateView.setOnClickListener(new AddAntiThiefActivityStopDateClickListener(this));
    	startTimePicker = (CustomTimePicker) findViewById(R.id.ctp_start_time);
    	stopTimePicker = (CustomTimePicker) findViewById(R.id.ctp_stop_time);
    	startTimePicker.setIs24HourView(true);
    	stopTimePicker.setIs24HourView(true);
    	// Only the hour is preset from the clock; the minute keeps the picker's own default.
    	Calendar calendar = Calendar.getInstance();
    	startTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    	stopTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    }
    
    private DeviceState buildAntiThiefConfig() {
    	// Each bound joins the label's date text with the picker's hour and minute through
    	// ScheduleUtils.parseDateTime; the result is treated as milliseconds, since it is divided
    	// by 1000 below.
    	long startTime = ScheduleUtils.parseDateTime(startDateView.getText().toString().trim(), startTimePicker.getCurrentHour(), startTimePicker.getCurrentMinute());
    	long stopTime = ScheduleUtils.parseDateTime(stopDateView.getText().toString().trim(), stopTimePicker.getCurrentHour(), stopTimePicker.getCurrentMinute());
    	DeviceState state = new DeviceState();
    	// Mode and level are fixed byte values; (byte)-128 has only the top bit set, 0x80.
    	state.setMode((byte)-128);
    	// Integer division by 1000 drops the milliseconds before the int cast, so
    	// 1,700,000,000,500 ms becomes 1,700,000,000 s, which fits in an int.
    	state.setStartTime((int)(startTime / 1000L));
    	state.setStopTime((int)(stopTime / 1000L));
    	state.setLevel((byte)30);
    	return state;
    }
    
    /**
     * Exposed together with the date getters and setters below, so code that holds this activity,
     * such as the date click listeners, can work with the same format and labels.
     */
    public DateFormat getDateFormat() {
    	return dateFormat;
    }
    
    public void setStartDate(String dateStr) {
    	startDateView.setText(dateStr);
    }
    
    public String getStartDate() {
    	return startDateView.getText().toString().trim();
    }
    
    public void setStopDate(String dateStr) {
    	stopDateView.setText(dateStr);
    }
    
    public String getStopDate() {
    	return stopDateView.getText().toString().trim();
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
        // The extra is read only when an intent exists; otherwise mac stays null.
        Intent intent = getIntent();
        if (intent != null) {
        	mac = intent.getStringExtra("mac");
        }
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        setContentView(R.layout.add_anti_thief);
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
    	// A save made before the service connection supplies a messenger is dropped silently, and
    	// the screen stays open.
    	if (serviceMessenger == null) return;
    	DeviceState control = buildAntiThiefConfig();
    	Bundle bundle = new Bundle();
        bundle.putParcelable("anti_thief", control);
        bundle.putString("mac", mac);
        try {
            // The bundle travels as the message obj under code 4130; a RemoteException is
            // swallowed and the activity finishes anyway.
            serviceMessenger.send(Message.obtain(null, 4130, bundle));
        } catch (RemoteException e) {}
    	finish();
    }

}
