/*
 * List adapter over a raw List of DeviceState that renders each item's start and stop times and a
 * delete checkbox. The checkbox is visible only when checkBoxHidden is false. Selection lives on
 * each item's selected flag, which the row checkbox sets; getSelectedItems gathers the flagged
 * items for removeItems. usedIds is rebuilt by setItems and removeItems.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AntiThiefAdapter extends BaseAdapter {
	
	private List items ;
	/**
	 * Holds one entry per item after each refresh; nextFreeId and getUsedIdCount read it.
	 */
	private List usedIds = new ArrayList() ;
	private Context context ;
	/**
	 * Starts true, so rows hide the checkbox until setCheckBoxHidden(false).
	 */
	private boolean checkBoxHidden = true;
	
	public AntiThiefAdapter(List items, Context context){
		this.items = items ;
		this.context = context ;
		refreshIds() ;
	}
	
	/**
	 * Adds one id per item, always the value 1. When items is null the old ids are kept.
	 */
	private void refreshIds() {
		if(items != null){
			usedIds.clear() ;
			Iterator it = items.iterator() ;
			Integer value ;
			while(it.hasNext()){
				DeviceState ds = (DeviceState)it.next() ;
				value = 1 ;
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
				DeviceState ds = (DeviceState)it.next() ;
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
	 * Only id 1 is tried. Because every used id is 1, this returns 1 only for an empty list and 0
	 * otherwise.
	 */
	public int nextFreeId() {
		for(int i=1; i<=1; i++)
			if(!usedIds.contains(i))
				return i ;
		return 0 ;
	}
	
	public void removeItems(List list) {
		if(list != null){
			Iterator it = list.iterator() ;
			while(it.hasNext()){
				DeviceState mode = (DeviceState)it.next() ;
				// List.remove(Object) matches by equals and removes only the first match.
				items.remove(mode) ;
			}
			refreshIds() ;
			notifyDataSetChanged() ;
		}
	}
	
	public int getUsedIdCount(){
        // The count equals the number of items at the last refresh.
        return usedIds == null ? 0 : usedIds.size() ;
    }
	
	public List getItems() {
		return items ;
	}

	@Override
	public int getCount() {
		// items must be non-null while the adapter is attached, since getCount, getItem and
		// getView dereference it.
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
		DeviceState item = (DeviceState) items.get(position) ;		
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.anti_thief_item, null) ;
		}
		
		TextView startView = (TextView) view.findViewById(R.id.tv_start_time);
		TextView stopView = (TextView) view.findViewById(R.id.tv_stop_time);
		CheckBox cb_delete = (CheckBox) view.findViewById(R.id.cb_delete);
		cb_delete.setVisibility(checkBoxHidden ? View.GONE : View.VISIBLE);
		// The old listener is detached before setChecked, so binding a recycled row does not fire
		// the previous item's listener and overwrite that item's flag.
		cb_delete.setOnCheckedChangeListener(null);
		cb_delete.setChecked(item.isSelected());
		cb_delete.setOnCheckedChangeListener(new AntiThiefCheckedListener(this, item));
		// Times are stored in seconds and Date takes milliseconds; the 1000L factor does the
		// product in long, e.g. 1,000,000 s becomes 1,000,000,000 ms.
		long startTime = item.getStartTime() * 1000L;
		long stopTime = item.getStopTime() * 1000L;
		Date startDate = new Date(startTime);
		Date stopDate = new Date(stopTime);
		// The pattern is formatted in the default time zone, and a new formatter is built on every
		// bind.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		startView.setText(df.format(startDate));
		stopView.setText(df.format(stopDate));
		return view;
	}

}
