/*
 * Shows a list of scheduled switch timers, each row giving the time, the weekday repeat text, the
 * on/off action, and either an enable button or a checkbox. Alongside the list it keeps the ids
 * already taken, rebuilt in the constructor, setTimers and removeTimers, so nextFreeId can hand
 * out the lowest free id from 1 to 10. Button clicks go to TimerToggleListener and checkbox
 * changes go to TimerCheckListener; both write into the row's timer, and getCheckedTimers gathers
 * the checked ones.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.util.ScheduleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * checkBoxHidden true shows the on/off button and hides the checkbox; false does the reverse.
 */
public class TimerListAdapter extends BaseAdapter {
	
	/**
	 * Package-visible so TimerToggleListener can reach the hosting activity through it.
	 */
	Context context;
	private List timers;
	private List usedIds = new ArrayList();
	private boolean checkBoxHidden = true;
	
	public TimerListAdapter(List timers, Context context){
		this.timers = timers;
		this.context = context;
		refreshIds();
	}
	
	//更新已被使用的id
    private void refreshIds(){
		// With a null list the old ids are kept, because the clear sits inside this check.
		if (timers != null) {
			usedIds.clear();
			for (ControlPacket cp : (List<ControlPacket>) timers) {
				int id = cp.getId();
				usedIds.add(id);
			}
		}
    }
	
	/**
	 * The selected flag doubles as the row's checked mark. Returns null when there is no list.
	 */
	public ArrayList getCheckedTimers(){
		ArrayList list = new ArrayList();
		if(timers != null){
			for(ControlPacket cp : (List<ControlPacket>) timers){
				if(cp.isSelected()){
					list.add(cp);
				}
			}
			return list;
		}
		return null;
	}
	
	public void setTimers(List timers) {
		this.timers = timers;
		refreshIds();
		notifyDataSetChanged();
	}
	
	public void setCheckBoxHidden(boolean checkBoxHidden) {
		this.checkBoxHidden = checkBoxHidden;
		notifyDataSetChanged();
	}
	
	//取用户未被使用的id，返回0时表示没有id可用
    public int nextFreeId(){
    	// Scans 1 to 10 for the lowest id absent from usedIds. With ids 1, 2 and 4 taken it
    	// returns 3, and with all ten taken it returns 0.
    	for(int i=1; i<=10; i++){
    		if(!usedIds.contains(i)){
    			return i;
    		}
    	}
    	return 0;
    }
	
	public void removeTimers(List list) {
		if (list != null) {
			for (ControlPacket cp : (List<ControlPacket>) list) {
				timers.remove(cp);
			}
			// Rebuilding the ids here makes the removed timers' ids available again to nextFreeId.
			refreshIds();
			notifyDataSetChanged();
		}
	}
	
	public int getUsedIdCount(){
		// Counts every entry, duplicates included, so it equals the number of timers last scanned.
		return usedIds == null ? 0 : usedIds.size();
	}

	public List getTimers() {
		return timers;
	}

	@Override
	public int getCount() {
		return timers.size();
	}

	@Override
	public Object getItem(int position) {
		return timers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ControlPacket cp = (ControlPacket)timers.get(position);
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.time_item, null);
		}
		CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.cb_delete);
		TextView tvTime = (TextView)convertView.findViewById(R.id.tv_time);
		TextView tvState = (TextView)convertView.findViewById(R.id.tv_switch_tip);
		TextView tvRepeatDay = (TextView)convertView.findViewById(R.id.tv_repeat_day);
		Button button = (Button)convertView.findViewById(R.id.btn_time_use);

		checkbox.setVisibility(checkBoxHidden ? View.GONE : View.VISIBLE);
		button.setVisibility(checkBoxHidden ? View.VISIBLE : View.GONE);
		// An enabled value of 1 shows the "on" background.
		button.setBackgroundResource(cp.getEnabled() == 1 ? R.drawable.button_on : R.drawable.button_off);
		button.setOnClickListener(new TimerToggleListener(this, cp));
		
		//checkBox
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(cp.isSelected());
		checkbox.setOnCheckedChangeListener(new TimerCheckListener(this, cp));
		String time = ScheduleUtils.formatTime(cp.getHour(), cp.getMinute());
		tvTime.setText(time);
		
		Resources resources = context.getResources();
		String[] array = resources.getStringArray(R.array.day_of_week);
		String sday = ScheduleUtils.describeWeekdays(cp.getWeekdays(), array);
		// The week label is added only when describeWeekdays gives non-empty text.
		if(!StringUtils.isEmpty(sday)){
			sday = resources.getString(R.string.week) + sday;
		}
		tvRepeatDay.setText(sday);
		
		array = resources.getStringArray(R.array.switch_state);
		// An action of 1 takes the first entry of switch_state; anything else takes the second.
		String state = (cp.getAction() == 1) ? array[0] : array[1];
		tvState.setText(state);
		
		return convertView;
	}
}
