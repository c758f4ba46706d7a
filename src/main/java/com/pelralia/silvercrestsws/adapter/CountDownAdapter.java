/*
 * List adapter over a raw List of DeviceConfig. Each row shows the hours and minutes from
 * ScheduleUtils.remainingTime, a switch-state label chosen by the item's action, and a delete
 * checkbox that is visible only when checkBoxHidden is false. The row checkbox sets each item's
 * selected flag; getSelectedItems reads those flags and removeItems removes the given items.
 * usedIds mirrors the item ids after setItems and removeItems.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceConfig;
import com.pelralia.silvercrestsws.util.ScheduleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CountDownAdapter extends BaseAdapter {
	
	private List items ;
	/**
	 * Boxed ids of the current items, rebuilt by refreshIds; nextFreeId searches it.
	 */
	private List usedIds = new ArrayList() ;
	private Context context ;
	private boolean checkBoxHidden = true;
	
	public CountDownAdapter(List items, Context context){
		this.items = items ;
		this.context = context ;
		refreshIds() ;
	}
	
	/**
	 * The used ids hold each item's id, which nextFreeId searches.
	 */
	private void refreshIds() {
		if(items != null){
			usedIds.clear() ;
			Iterator it = items.iterator() ;
			Integer value ;
			while(it.hasNext()){
				DeviceConfig ds = (DeviceConfig)it.next() ;
				// The id is boxed as an Integer, so contains(i) in nextFreeId, which autoboxes i,
				// matches it by value.
				value = Integer.valueOf(ds.getId()) ;
				usedIds.add(value) ;
			}
		}
	}
	
	/**
	 * Returns a new list in item order; it returns null only when items is null.
	 */
	public ArrayList getSelectedItems() {
		if(items != null){
			ArrayList temp = new ArrayList() ;
			Iterator it = items.iterator() ;
			while(it.hasNext()){
				DeviceConfig ds = (DeviceConfig)it.next() ;
				if(ds.isSelected())			
					temp.add(ds) ;					
			}
			return temp ;
		}
		return null ;
	}
	
	public void setItems(List items){
		this.items = items ;
		refreshIds() ;
		notifyDataSetChanged() ;
	}
	
	public void setCheckBoxHidden(boolean flag){
		checkBoxHidden = flag;
		notifyDataSetChanged();
	}
	
	/**
	 * Only id 11 is tried: it is returned when no item has id 11, otherwise 0. For example, items
	 * with ids [11] give 0 and items with ids [3] give 11.
	 */
	public int nextFreeId() {
		for(int i=11; i<=11; i++)
			if(!usedIds.contains(i))
				return i ;
		return 0 ;
	}
	
	public void removeItems(List list) {
		if(list != null){
			Iterator it = list.iterator() ;
			while(it.hasNext()){
				DeviceConfig mode = (DeviceConfig)it.next() ;
				// List.remove(Object) matches by equals and removes only the first match.
				items.remove(mode) ;
			}
			refreshIds() ;
			notifyDataSetChanged() ;
		}
	}
	
	public int getUsedIdCount(){
        return usedIds == null ? 0 : usedIds.size() ;
    }
	
	public List getItems() {
		return items ;
	}

	@Override
	public int getCount() {
		// items must be non-null while the adapter is attached.
		return items.size();		
	}

	@Override
	public Object getItem(int position) {		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// The id is the position, so ids shift when items are removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DeviceConfig item = (DeviceConfig) items.get(position) ;		
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.count_down_item, null) ;
		}
		
		TextView hourView = (TextView) view.findViewById(R.id.tv_count_down_hour);
		TextView minView = (TextView) view.findViewById(R.id.tv_count_down_minute);
		TextView switchView = (TextView) view.findViewById(R.id.tv_switch_tip);
		CheckBox cb_delete = (CheckBox) view.findViewById(R.id.cb_delete);
		cb_delete.setVisibility(checkBoxHidden ? View.GONE : View.VISIBLE);
		// The old listener is detached before setChecked, so a recycled row does not change the
		// previous item's selected flag.
		cb_delete.setOnCheckedChangeListener(null);
		cb_delete.setChecked(item.isSelected());
		cb_delete.setOnCheckedChangeListener(new CountDownCheckedListener(this, item));
		Resources resource = context.getResources() ;
		// The first element is shown as hours and the second as minutes; the result is recomputed
		// only when the row is bound.
		long[] times = ScheduleUtils.remainingTime(item.getHour(), item.getMinute());
		hourView.setText(times[0] + "");
		minView.setText(times[1] + "");
		// The switch_state array must have at least two entries for the lookup below.
		String[] switchDesp = resource.getStringArray(R.array.switch_state);
		// A duration (the action) of 1 shows the first switch_state string; any other value shows the second.
		switchView.setText(item.getAction() == 1 ? switchDesp[0] : switchDesp[1]);
		return view;
	}

}
