/*
 * A hub screen for one device: it shows the device's name and a rounded image, and opens the
 * timer, countdown, anti-theft, lock, RF and edit screens. The device is looked up in
 * DeviceManager by the "mac" extra, and each screen it opens receives it as the "item" parcelable.
 * Only the edit screen is started for a result. On RESULT_OK, the returned device's MAC is looked
 * up again and the name and image are redrawn.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.util.ImageUtils;

public class DeviceControlActivity extends Activity implements View.OnClickListener {

	private TextView deviceNameView;
	private ImageView deviceImageView;
	private DeviceInfo device;
	
	/**
	 * 初始化Views
	 */
	private void initViews(){
		deviceNameView = (TextView)this.findViewById(R.id.tv_device_name);
		deviceImageView = (ImageView)this.findViewById(R.id.iv_device_image);
		
		findViewById(R.id.tv_timer).setOnClickListener(this);
		findViewById(R.id.tv_count_down).setOnClickListener(this);
		findViewById(R.id.tv_anti_thief).setOnClickListener(this);
		findViewById(R.id.tv_lock).setOnClickListener(this);
		findViewById(R.id.tv_edit).setOnClickListener(this);
		findViewById(R.id.tv_rf_device).setOnClickListener(this);
		
		Intent intent = getIntent();
		if(intent != null){
			String mac = intent.getStringExtra("mac");
			// This screen shows and passes on the manager's instance, not a copy taken from the
			// intent.
			device = DeviceManager.getInstance().findDevice(mac);
			deviceNameView.setText(device.getDeviceName());
			
			Bitmap image = ImageUtils.loadBitmap(this, device.getImageName());
			// The corners are rounded with a radius of one eighth of its loaded width, so an 800 px
			// wide image gets 100.
			image = ImageUtils.toRoundCorner(image, image.getWidth() / 8);
			deviceImageView.setImageBitmap(image);
		}
	}
	
	public void goBack(View view){
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			// Request code 1 is the one onClick uses for the edit screen. The returned "item" only
			// supplies the MAC; the name and image are read again from the manager's current
			// entry.
			if(requestCode == 1){
				if(resultCode == RESULT_OK){
					device = data.getParcelableExtra("item");
					device = DeviceManager.getInstance().findDevice(device.getMacAddress());
					if(device != null){
						deviceNameView.setText(device.getDeviceName());
						Bitmap image = ImageUtils.loadBitmap(this, device.getImageName());
						image = ImageUtils.toRoundCorner(image, image.getWidth() / 8);
						deviceImageView.setImageBitmap(image);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		
		// Only the six listed views use this listener. An unmatched id would start an Intent with
		// no class set.
		switch (v.getId()) {
		case R.id.tv_timer:
			intent.setClass(this, TimerActivity.class);
			break;
		case R.id.tv_count_down:
			intent.setClass(this, CountDownActivity.class);
			break;
		case R.id.tv_anti_thief:
			intent.setClass(this, AntiThiefActivity.class);
			break;
		case R.id.tv_lock:
			intent.setClass(this, LockControlActivity.class);
			break;
		case R.id.tv_rf_device:
			intent.setClass(this, RFMainActivity.class);
			break;
		// The edit case returns early, so its result comes back to onActivityResult instead of
		// going through the plain startActivity below.
		case R.id.tv_edit:
			intent.setClass(this, EditMainDeviceActivity.class);
			intent.putExtra("item", device);
			startActivityForResult(intent, 1);
			return;
		}
		
		intent.putExtra("item", device);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_control);
		
		initViews();
	}
}
