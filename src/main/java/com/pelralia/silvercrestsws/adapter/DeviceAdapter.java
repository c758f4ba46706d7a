/*
 * List adapter over a raw List of DeviceInfo that uses DeviceViewHolder for row recycling.
 * checkBoxHidden acts as edit mode: when it is false, rows show the checkbox and drag handle and
 * hide the switch area. Otherwise each row shows a power switch, a progress bar while switching,
 * or status text, depending on the device state. The switch listener marks the device as
 * switching, sends the toggle through the hosting activity and posts a delayed message to handler.
 * moveItem reorders rows, and getSelectedItems with removeItems deletes the checked devices.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.util.ImageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceAdapter extends BaseAdapter{
	
	private List items ;	
	/**
	 * Package-private because DeviceSwitchClickListener reads it and casts it to MainActivity, so
	 * the adapter must be built with that activity.
	 */
	Context context;
	private boolean checkBoxHidden = true;
	/**
	 * Receives the delayed message that DeviceSwitchClickListener posts after each toggle.
	 */
	Handler handler;
	
	public DeviceAdapter(List items, Context context, Handler handler){
		this.items = items ;
		this.context = context;
		this.handler = handler;
	}
	
	public DeviceInfo getItemAt(int index){
		// Returns null, instead of throwing, for an out-of-range index.
		return index >= 0 && index < items.size() ? (DeviceInfo)items.get(index) : null;
	}
	
	public List getItems(){
		return items;
	}
	
	/**
	 * The device is removed first, so index counts positions after removal: moving A to 2 in [A,
	 * B, C] gives [B, C, A]. A device not yet in the list is simply inserted.
	 */
	public void moveItem(DeviceInfo device, int index){
		if(items != null){
			items.remove(device);
			items.add(index, device);
			notifyDataSetChanged();
		}
	}
	
	public void setItems(List items){
		this.items = items ;
		notifyDataSetChanged() ;
	}
	
	public void setCheckBoxHidden(boolean flag){
		checkBoxHidden = flag;
		notifyDataSetChanged();
	}
	
	/**
	 * Picks devices whose isSelected is set by the row checkbox. Returns null for a null or empty
	 * list, but an empty list when none are checked.
	 */
	public List getSelectedItems(){
		if(items == null || items.isEmpty())
			return null;
		List temp = new ArrayList();
		Iterator it = items.iterator();
		while(it.hasNext()){
			DeviceInfo device = (DeviceInfo) it.next();
			if(device.isSelected()){
				temp.add(device);
			}
		}
		return temp;
	}
	
	public void removeItems(List list) {
		// A null or empty list returns without notifying the view.
		if(list == null || list.isEmpty())
			return;
		Iterator it = list.iterator() ;
		while(it.hasNext()){
			DeviceInfo device = (DeviceInfo)it.next() ;
			items.remove(device) ;
		}
		notifyDataSetChanged() ;
	}
	
	@Override
	public int getCount() {
		return items.size();		
	}

	@Override
	public Object getItem(int position) {		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DeviceInfo item = (DeviceInfo) items.get(position) ;
		DeviceViewHolder viewHolder;
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.device_item, null) ;
			
			// Child views are looked up once per inflated row and then reused through the tag.
			viewHolder = new DeviceViewHolder(this);
			viewHolder.deviceIcon = (ImageView) view.findViewById(R.id.iv_device);
			viewHolder.nameText = (TextView) view.findViewById(R.id.tv_electric_name);
			viewHolder.statusText = (TextView) view.findViewById(R.id.tv_online_status);
			viewHolder.switchButton = (Button) view.findViewById(R.id.btn_switch);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_wait);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.cb_delete);
			viewHolder.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
			viewHolder.onlineSwitch = (FrameLayout) view.findViewById(R.id.fl_online_switch);					
			
			view.setTag(viewHolder);
		}else{
			// A recycled row must have been inflated by this method, so its tag is a
			// DeviceViewHolder.
			viewHolder = (DeviceViewHolder) view.getTag();
		}
		
		viewHolder.checkBox.setVisibility(checkBoxHidden ? View.GONE : View.VISIBLE);
		viewHolder.dragHandle.setVisibility(checkBoxHidden ? View.GONE : View.VISIBLE);
		// There are three states. In normal mode an online or remote-online device shows the switch.
		// Edit mode hides the switch area. In normal mode any other device shows status text.
		if((item.isOnline() || item.isRemoteOnline()) && checkBoxHidden){
			viewHolder.onlineSwitch.setVisibility(View.VISIBLE);
			viewHolder.switchButton.setVisibility(View.VISIBLE);
			viewHolder.statusText.setVisibility(View.GONE);
			// Not switching shows the on or off drawable and hides the spinner; switching replaces
			// the button with the progress bar.
			if(item.isPowerOn() && !item.isSwitching()){
				viewHolder.switchButton.setBackgroundResource(R.drawable.power_on);
				viewHolder.progressBar.setVisibility(View.GONE);
			}else if(!item.isPowerOn() && !item.isSwitching()){
				viewHolder.switchButton.setBackgroundResource(R.drawable.power_off);
				viewHolder.progressBar.setVisibility(View.GONE);
			}else if(item.isSwitching()){
				viewHolder.switchButton.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
			}		
		}else if(!checkBoxHidden){
			// Edit mode hides only the outer frame; the inner views keep the visibility they were
			// last given.
			viewHolder.onlineSwitch.setVisibility(View.GONE);
		}else{
			viewHolder.onlineSwitch.setVisibility(View.VISIBLE);
			viewHolder.switchButton.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
		}
		// The old listener is detached before setChecked, so recycling does not change another
		// device's selected flag.
		viewHolder.checkBox.setOnCheckedChangeListener(null);
		viewHolder.checkBox.setChecked(item.isSelected());
		// A new listener is bound on every call, so the switch always acts on the device at this
		// row's current position.
		viewHolder.switchButton.setOnClickListener(new DeviceSwitchClickListener(this, item));
		viewHolder.checkBox.setOnCheckedChangeListener(new DeviceCheckedListener(this, item));
		viewHolder.nameText.setText(item.getDeviceName());
		// The bitmap is loaded and processed again on every bind.
		Bitmap bmp = ImageUtils.loadBitmap(context, item.getImageName());
		// The icon is grey unless the device is online or remote-online and powered on. The corner
		// radius is a quarter... width/8, so a 96-pixel icon gets 12.
		if((item.isOnline() || item.isRemoteOnline()) && item.isPowerOn()){
			bmp = ImageUtils.toRoundCorner(bmp, bmp.getWidth()/8);
		}else{
			// Greyed first and then rounded, so offline or powered-off icons get the same corners
			// as active ones.
			bmp = ImageUtils.toGray(bmp);
			bmp = ImageUtils.toRoundCorner(bmp, bmp.getWidth()/8);
		}
		viewHolder.deviceIcon.setImageBitmap(bmp);
		return view;
	}

}
