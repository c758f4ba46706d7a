/*
 * Adds a radio-frequency sub-device under the device passed in the item extra. initViews loads a
 * fixed set of icons into an ImageGridAdapter with the first one selected. save stores the chosen
 * image through ImagePickerActivity's saveSelectedImage and queues its path in ImageQueueDao. It
 * then records an RfDevice with the parent's mac, the typed name, the switch type and a fresh
 * random address in RfDeviceDao, and closes the screen.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.pelralia.droid.util.ConvertUtils;
import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.ImageGridAdapter;
import com.pelralia.silvercrestsws.db.ImageQueueDao;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.device.TaskStatus;

import java.util.ArrayList;
import java.util.Random;

public class AddRFDeviceActivity extends ImagePickerActivity {
	
	private EditText nameInput;
	private GridView imageGrid;
	private RadioButton switchRadio;
	/**
	 * Parent device taken from the item extra; save reads its mac address.
	 */
	private DeviceInfo deviceItem;
	
	private void initViews() {
		nameInput = (EditText)findViewById(R.id.et_device_name);
		imageGrid = (GridView)findViewById(R.id.gv_device_image);
		switchRadio = (RadioButton)findViewById(R.id.gb_switch);
		Intent intent = getIntent();
        if (intent != null) {
        	deviceItem = (DeviceInfo) intent.getParcelableExtra("item");
        }
		// imageList and res are inherited from ImagePickerActivity; imageList must be filled
		// before the adapter is built around it.
		int selPos = loadDeviceIcons();
		imageAdapter = new ImageGridAdapter(this, imageList);
		imageAdapter.setSelectedPosition(selPos);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new ImageGridClickListener(this));
	}
	
	private int loadDeviceIcons() {
		// Always 0, so the first icon is preselected.
		int selPos = 0;
		
		imageList = new ArrayList<>();
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_0));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_1));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_2));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_3));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_4));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_5));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_6));
		// The add-mark image comes last, after the seven color icons.
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.add_mark_normal));
		
		return selPos;
	}
	
	private String generateDeviceId() {
		String id = null;
		// Draws again until RfDeviceDao reports the address unused, so every pass costs one
		// database lookup.
		while (true) {
			Random random = new Random();
			// nextInt(0xFFFFFF) returns 0 to 0xFFFFFE, a value that fits in the low three bytes of
			// an int.
			int i = random.nextInt(0xFFFFFF);
			id = ConvertUtils.toHexString(ConvertUtils.fromInt(i));
			id = id.substring(2);//get last 3 byte
			//check if id has exist in database
			RfDeviceDao dao = new RfDeviceDao();
			boolean exist = dao.existsByAddress(id);
			if (!exist) {
				break;
			}
		}
		return id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_rf_device);
		initViews();
	}
	
	@Override
	public void save(View v) {
		// A null or empty path skips the queue entry, but the device is still saved with that
		// path.
		String iconPath = saveSelectedImage();
		//put to image queue in DB
		if(!StringUtils.isEmpty(iconPath)){
			TaskStatus task = new TaskStatus();
			task.setImageName(iconPath);
			ImageQueueDao dao = new ImageQueueDao();
			dao.addImage(task);
		}
		String name = nameInput.getText().toString().trim();
		// The switch radio maps to type 1, and any other choice maps to type 2.
		int swType = switchRadio.isChecked() ? 1 : 2;
		String address = generateDeviceId();
		RfDevice device = new RfDevice(0, deviceItem.getMacAddress(), name, iconPath, swType, address);
		RfDeviceDao dao = new RfDeviceDao();
		dao.addRFDevice(device, false);
		finish();
	}

}
