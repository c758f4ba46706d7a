/*
 * Lets the user choose a time, a power action and any of seven day toggles, then sends a weekly
 * switching rule for one slot to NetworkService. The day views flip their booleans and colors in
 * onClick. save converts the picked time with ScheduleUtils.computeLocalSchedule into a target
 * hour and minute plus a distance, and encodes the selected days into one byte, through
 * encodeShiftedWeekdays when the distance is non-zero. It then posts the ControlPacket under code
 * 4114 with the mac. The service is bound on every resume; on destroy, message code 2 with the
 * reply messenger is sent before unbinding.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.ScheduleUtils;
import com.pelralia.silvercrestsws.widget.CustomTimePicker;

import java.util.Calendar;
import java.util.Map;

public class AddTimeSwitcherActivity extends Activity implements View.OnClickListener {
    
    private String mac;
    /**
     * Slot id for the packet; it defaults to 1 when the intent has no useNum and is narrowed to a
     * byte in the packet.
     */
    private int useNum;
    /**
     * One flag per day view, from day1 to day7. All start unselected, so saving without touching
     * them passes seven false values to the encoder.
     */
    private boolean day1Selected = false;
    private boolean day2Selected = false;
    private boolean day3Selected = false;
    private boolean day4Selected = false;
    private boolean day5Selected = false;
    private boolean day6Selected = false;
    private boolean day7Selected = false;
    private CustomTimePicker timePicker;
    private TextView day1View;
    private TextView day2View;
    private TextView day3View;
    private TextView day4View;
    private TextView day5View;
    private TextView day6View;
    private TextView day7View;
    /**
     * Orange marks a selected day and grey an unselected one; each is parsed once per instance.
     */
    private final int activeColor = Color.parseColor("#f08300");
    private final int inactiveColor = Color.parseColor("#aeaeae");
    private ToggleButton powerToggle;
    
    private final AddTimeSwitcherActivityHandler handler = new AddTimeSwitcherActivityHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
    Messenger serviceMessenger;
    
    private final ServiceConnection serviceConnection = new AddTimeSwitcherActivityServiceConnection(this);
    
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
    	timePicker = (CustomTimePicker) findViewById(R.id.ctp);
    	timePicker.setIs24HourView(true);
    	Calendar calendar = Calendar.getInstance();
    	// The hour is preset from the clock, and the minute keeps the picker's default.
    	timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    	powerToggle = (ToggleButton) findViewById(R.id.tb_power);
    	day1View = (TextView) findViewById(R.id.tv_day1);
    	day2View = (TextView) findViewById(R.id.tv_day2);
    	day3View = (TextView) findViewById(R.id.tv_day3);
    	day4View = (TextView) findViewById(R.id.tv_day4);
    	day5View = (TextView) findViewById(R.id.tv_day5);
    	day6View = (TextView) findViewById(R.id.tv_day6);
    	day7View = (TextView) findViewById(R.id.tv_day7);
    	day1View.setOnClickListener(this);
    	day2View.setOnClickListener(this);
    	day3View.setOnClickListener(this);
    	day4View.setOnClickListener(this);
    	day5View.setOnClickListener(this);
    	day6View.setOnClickListener(this);
    	day7View.setOnClickListener(this);
    }
    
    private ControlPacket buildTimeSwitchConfig() {
    	// The map must hold targetHour, targetMinute and distance, because a missing key would
    	// unbox null into int and throw a NullPointerException.
    	Map<String, Integer> map = ScheduleUtils.computeLocalSchedule(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    	int targetHour = map.get("targetHour");
    	int targetMinute = map.get("targetMinute");
    	int distance = map.get("distance");
    	// Order matters: the encoders take the days by position, day1 first.
    	boolean[] selected = { day1Selected, day2Selected, day3Selected, day4Selected, day5Selected, day6Selected, day7Selected };
    	byte weekdays;
    	// With a distance of 0 the selection is encoded as it stands; any other value goes to
    	// encodeShiftedWeekdays together with that distance.
    	if (distance == 0) {
    		weekdays = ScheduleUtils.encodeWeekdays(selected, true);
    	} else {
    		weekdays = ScheduleUtils.encodeShiftedWeekdays(selected, distance, true);
    	}
    	int enabled = 1;
    	int action = powerToggle.isChecked() ? 1 : 0;
    	// The constructor takes id, weekdays, enabled, action, hour and minute, in that order; the
    	// rule is always sent enabled.
    	return new ControlPacket((byte)useNum, weekdays, enabled, action, (byte)targetHour, (byte)targetMinute);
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
        	useNum = intent.getIntExtra("useNum", 1);
            mac = intent.getStringExtra("mac");
        }
        setContentView(R.layout.add_time_switch);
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
    	// Returns without closing the screen if no service messenger has been set.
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

	@Override
	public void onClick(View v) {
		// Each day id toggles its flag and recolors its view to match; ids not listed are ignored.
		switch(v.getId()) {
		case R.id.tv_day1: 
			day1Selected = !day1Selected;
			day1View.setTextColor(day1Selected ? activeColor : inactiveColor);
			break;
		case R.id.tv_day2:
			day2Selected = !day2Selected;
			day2View.setTextColor(day2Selected ? activeColor : inactiveColor);
			break;
		case R.id.tv_day3:
			day3Selected = !day3Selected;
			day3View.setTextColor(day3Selected ? activeColor : inactiveColor);
			break;
		case R.id.tv_day4:
			day4Selected = !day4Selected;
			day4View.setTextColor(day4Selected ? activeColor : inactiveColor);
			break;
		case R.id.tv_day5:
			day5Selected = !day5Selected;
			day5View.setTextColor(day5Selected ? activeColor : inactiveColor);
			break;
		case R.id.tv_day6:
			day6Selected = !day6Selected;
			day6View.setTextColor(day6Selected ? activeColor : inactiveColor);
			break;
		case R.id.tv_day7:
			day7Selected = !day7Selected;
			day7View.setTextColor(day7Selected ? activeColor : inactiveColor);
			break;
		}
	}

}
