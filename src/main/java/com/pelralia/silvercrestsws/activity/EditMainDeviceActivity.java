/*
 * Lets the user edit a device's name and picture, shows its firmware version, and talks to
 * NetworkService while the screen is visible. The picture grid lists seven built-in colour icons,
 * then an optional custom image, then an add icon last. Handling the selection and saving the
 * chosen image come from ImagePickerActivity. A Timer runs FirmwareQueryTask every 20 s from
 * creation until destroy, and replies from the service come to handler through replyMessenger.
 * save writes the device through DeviceDao, queues a newly chosen image in ImageQueueDao, and
 * returns the device to the caller with RESULT_OK.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.ImageGridAdapter;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.db.ImageQueueDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.TaskStatus;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.ImageUtils;

import java.util.ArrayList;
import java.util.Timer;

public class EditMainDeviceActivity extends ImagePickerActivity {
	
	private EditText nameInput;
	private GridView colorGrid;
	TextView firmwareView;
	
	DeviceInfo device;
	
	private Timer refreshTimer;
	/**
	 * 20 × 1000 = 20000 ms, used as both the first delay and the period.
	 */
	private final long refreshInterval = 20 * 1000;
	
	Messenger serviceMessenger;
	boolean initialQueriesSent = false;
	
	private final Handler handler = new EditMainDeviceHandler(this);
	final Messenger replyMessenger = new Messenger(handler);
	
	private final ServiceConnection connection = new EditMainServiceConnection(this);
	
	private void initViews() {
		nameInput = (EditText) findViewById(R.id.et_device_name);
		colorGrid = (GridView) findViewById(R.id.gv_device_image);
		
		Intent intent = getIntent();
		if(intent != null){
			device = intent.getParcelableExtra("item");
			// Only the MAC is taken from the parcel. The name, image and firmware version are read
			// from DeviceManager's current entry.
			device = DeviceManager.getInstance().findDevice(device.getMacAddress());
			Log.d("EditMainDeviceActivity", "mac:" + device.getMacAddress());
			Log.d("EditMainDeviceActivity", "ip:" + device.getIpAddress());
			
			nameInput.setText(device.getDeviceName());
			
			// 显示固件版本
			firmwareView = (TextView) findViewById(R.id.tv_firmware);
			String firmwareText = getResources().getString(R.string.firmware) + " " + device.getFirmwareVersion();
			firmwareView.setText(firmwareText);
			//每隔20秒执行一次定时任务
			refreshTimer = new Timer();
	        // The timer is created only when an intent is present, which is why onDestroy checks
	        // it for null.
	        refreshTimer.scheduleAtFixedRate(new FirmwareQueryTask(this), refreshInterval, refreshInterval);
		}
		// loadColors has to run after device is set, because it picks the selected cell from the
		// device's image name.
		int selectedIndex = loadColors();
		imageAdapter = new ImageGridAdapter(this, imageList);
		imageAdapter.setSelectedPosition(selectedIndex);
		colorGrid.setAdapter(imageAdapter);
		colorGrid.setOnItemClickListener(new ImageGridClickListener(this));
	}
	
	private int loadColors(){
		imageList = new ArrayList<Bitmap>();
		// Positions 0 to 6 hold the seven built-in icons, in the order of their resource numbers.
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_0));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_1));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_2));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_3));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_4));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_5));
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.color_icon_6));
		
		//选中原来的背景图片
		String imageName = null;
		if(device != null){
			imageName = device.getImageName();
		}
		if(!StringUtil.isEmpty(imageName)){
			//表示以前的背景图片是自定义的
			if(imageName.length() > 6){
				Bitmap bitmap = ImageUtils.loadBitmap(this, imageName);
				imageList.add(bitmap);
			}
		}
		//最后添加加号图标
		imageList.add(BitmapFactory.decodeResource(res, R.drawable.add_mark_normal));
		
		int selectedIndex = 0;
		if(StringUtil.isEmpty(imageName)){
			selectedIndex = 0;
		}
		else{
			if(imageName.length() <= 6){
				// For a short name, the part before the first dot is the index, so "4.png" selects
				// position 4.
				selectedIndex = Integer.parseInt(imageName.split("[.]")[0]);
			}
			else{
				// The custom image sits just before the add icon. Seven built-ins, one custom
				// image and the add icon make nine items, so the index is 7.
				selectedIndex = imageList.size() - 2;
			}
		}
		return selectedIndex;
	}
	
	/**
	 * 绑定网络Service
	 */
	private void bindNetworkService() {
        Intent intent = new Intent(EditMainDeviceActivity.this, NetworkService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
	
	/**
	 * 解除绑定网络Service
	 */
	private void unbindNetworkService() {
        // Message 2, carrying replyMessenger, is sent only once the service has connected, and
        // always before unbindService.
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {}
        }
        
        unbindService(connection);
    }
	
	final void showUpdateDialog() {
		// The update button's listener receives this activity. The other button has no listener,
		// so it only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.update_tip))
			.setPositiveButton(getResources().getString(R.string.update_now), new UpdateConfirmListener(this))
			.setNegativeButton(getResources().getString(R.string.next_conclude), null)
			.create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_main_device);
		
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (refreshTimer != null) {
            refreshTimer.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindNetworkService();
	}

	@Override
	protected void onStop() {
		unbindNetworkService();
		super.onStop();
	}

	@Override
	public void save(View view) {
		// A null result leaves the device's image name as it was.
		String icon = saveSelectedImage();
		if(icon != null){
			String imageName = device.getImageName();
			if(!icon.equals(imageName)){
				/**
				 * 背景图片名称不等于icon，表明此时是选取了一个新的背景图片
				 */
				TaskStatus status = new TaskStatus();
				status.setImageName(icon);
				ImageQueueDao dao = new ImageQueueDao();
				dao.addImage(status);
			}
			device.setImageName(icon);
		}
		String deviceName = nameInput.getText().toString().trim();
		// The name is trimmed and stored even when it is empty.
		device.setDeviceName(deviceName);
		
		DeviceDao dao = new DeviceDao();
		// updateDevice is passed false. The "item" returned here is what DeviceControlActivity
		// uses in onActivityResult to look the device up again by MAC.
		dao.updateDevice(device, false);
		Intent intent = new  Intent();
		intent.putExtra("item", device);
		this.setResult(RESULT_OK, intent);
		finish();
	}
	
	
}
