/*
 * Lists RF devices in a grid, each cell showing a rounded-corner icon loaded by image name above
 * the device name. In multi-select mode, switched by setMultiSelect, each icon gets a selected or
 * unselected marker drawn over it, driven by the device's own selected flag. toggleDevice flips
 * that flag, getSelectedDevices collects the flagged devices, and removeDevices drops the given
 * ones. Every change calls notifyDataSetChanged so the grid redraws.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class RfDeviceAdapter extends BaseAdapter {
	
	private Context context;
	private List devices;
	private boolean multiSelect;
	
	public RfDeviceAdapter(Context context, List devices){
		this.context = context;
		this.devices = devices;
	}
	
	public RfDevice getDevice(int position){
		return (RfDevice)devices.get(position);
	}
	
	/**
	 * The field takes the caller's list reference itself, so later edits the caller makes to that
	 * list show on the next redraw.
	 */
	public void setDevices(List devices){
		this.devices = devices;
		this.notifyDataSetChanged();
	}
	
	public void setMultiSelect(boolean bool) {
		this.multiSelect = bool;
		// 进入多选状态后，将所有的设备都设为未选状态
		if (multiSelect) {
			// Leaving multi-select leaves the flags untouched; getView then just stops drawing the
			// markers.
			for (RfDevice rfd : (List<RfDevice>) devices) {
				rfd.setSelected(false);
			}
		}
		notifyDataSetChanged();
	}
	
	public boolean isMultiSelect() {
		return multiSelect;
	}
	
	public List getSelectedDevices() {
		// Returns null for a null or empty list, but a new, possibly empty list when devices exist
		// and none is selected.
		if (devices != null && !devices.isEmpty()) {
			List list = new ArrayList<RfDevice>();
			for (RfDevice rfd : (List<RfDevice>) devices) {
				if (rfd.isSelected()) {
					list.add(rfd);
				}
			}
			return list;
		}
		return null;
	}
	
	/**
	 * 选中、取消选中
	 * @param position 
	 */
	public void toggleDevice(int position) {
		RfDevice rfd = (RfDevice) devices.get(position);
		rfd.setSelected(!rfd.isSelected());
		notifyDataSetChanged();
	}
	
	public void removeDevices(List list) {
		if (list != null) {
			for (RfDevice rfd : (List<RfDevice>) list) {
				// List.remove(Object) drops the first element equal to each given device and
				// ignores devices that are not present.
				devices.remove(rfd);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RfDeviceViewHolder holder = null;
		RfDevice dev = (RfDevice)devices.get(position);
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.gv_rf_item, parent, false);
			// The holder, stored as the view's tag, caches the icon and label lookups so a
			// recycled cell skips findViewById.
			holder = new RfDeviceViewHolder(this);
			holder.icon = (ImageView)convertView.findViewById(R.id.iv_rf_device);
	        holder.label = (TextView)convertView.findViewById(R.id.tv_rf_device_name);
	        convertView.setTag(holder);
		}
		else{
			holder = (RfDeviceViewHolder)convertView.getTag();
		}
		// loadBitmap must return a bitmap here, because getWidth runs before the null check.
		Bitmap bmp = ImageUtils.loadBitmap(context, dev.getImageName());
        int width = bmp.getWidth()/8;
        bmp = ImageUtils.toRoundCorner(bmp, width);
        if(bmp != null){
        	// width is reused for the ImageView's current size, so the overlay insets scale with
        	// the view and not with the bitmap.
        	width = holder.icon.getWidth();
            int height = holder.icon.getHeight();
            if (multiSelect) {
				holder.icon.setImageDrawable(createSelectDrawable(bmp, dev.isSelected(), width, height));
			}
			else{
				holder.icon.setImageBitmap(bmp);
			}
        }
        holder.label.setText(dev.getDeviceName());
		return convertView;
	}
	
	private LayerDrawable createSelectDrawable(Bitmap icon, boolean isSelect, int width, int height){
		Bitmap select;
		if (isSelect) {
			select = BitmapFactory.decodeResource(context.getResources(), R.drawable.multiple_choice_selected);
		} else {
			select = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_selected);
		}
		Drawable[] array = new Drawable[2];
		array[0] = new BitmapDrawable(icon);
		array[1] = new BitmapDrawable(select);
		LayerDrawable ld = new LayerDrawable(array);
		// Shifts the icon right and down by an eighth of the view size; a 120x90 view starts it at
		// (15, 11).
		ld.setLayerInset(0, width/8, height/8, 0, 0);
		// Confines the marker to the top-left third: with 120x90 the right and bottom insets are
		// 80 and 60, which leaves a 40x30 marker.
		ld.setLayerInset(1, 0, 0, width-width/3, height-height/3);
		return ld;
	}

}
