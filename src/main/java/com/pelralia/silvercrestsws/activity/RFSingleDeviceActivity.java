/*
 * Control screen for one RF device attached to a main device. It reads both devices from the
 * launching intent and binds to NetworkService in onResume. It turns button presses and dimmer
 * changes into messages whose Bundle carries the main device, the RF address code and, for 4128,
 * the dimmer level. Commands are dropped until RFSingleDeviceServiceConnection has stored a
 * messenger in the service field. Editing goes through EditRFDeviceActivity with request code 3,
 * and its result replaces the RF device and redraws the name, image and dimmer controls.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.ImageUtils;

/**
 * RF设备控制页面.
 */
public class RFSingleDeviceActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Main Device Info object.
	 */
	private DeviceInfo device;
	/**
	 * RFDevice Info object. 
	 */
	private RfDevice rfDevice;
	private TextView deviceNameView;
	private ImageView deviceImageView;
	private ImageView lightLowView;
	private ImageView lightHighView;
	private LinearLayout dimmerLayout;
	private SeekBar dimmerBar;
	/**
	 * True only for RF devices of type 2; it decides whether the dimmer row is shown and wired up.
	 */
	private boolean dimmerSupported = false;
	
	private final Handler handler = new RFSingleDeviceHandler(this);
	/**
	 * Attached as replyTo to every command and to the unregister message, so the service's replies
	 * reach RFSingleDeviceHandler.
	 */
	final Messenger replyMessenger = new Messenger(handler);
	/**
	 * Null until RFSingleDeviceServiceConnection stores the bound service's messenger; sendCommand
	 * and unbindNetworkService check it before sending.
	 */
	Messenger service;
	private final ServiceConnection serviceConnection = new RFSingleDeviceServiceConnection(this);
	
	
	private void initViews(){
		deviceNameView = (TextView) findViewById(R.id.tv_device_name);
		deviceImageView = (ImageView) findViewById(R.id.iv_device_image);
		lightLowView = (ImageView) findViewById(R.id.iv_light_low);
		lightHighView = (ImageView) findViewById(R.id.iv_light_high);
		dimmerLayout = (LinearLayout) findViewById(R.id.ll_dimmer);
		dimmerBar = (SeekBar) findViewById(R.id.sb_dimmer);
		
		findViewById(R.id.btn_on).setOnClickListener(this);
		findViewById(R.id.btn_off).setOnClickListener(this);
		findViewById(R.id.btn_learn).setOnClickListener(this);
		lightLowView.setOnClickListener(this);
		lightHighView.setOnClickListener(this);
		
		Intent intent = getIntent();
		if(intent != null){
			device = intent.getParcelableExtra("item");
			rfDevice = intent.getParcelableExtra("rfItem");
			// Neither extra is null-checked, so the intent must carry rfItem or this line throws.
			deviceNameView.setText(rfDevice.getDeviceName());
			Bitmap bitmap = ImageUtils.loadBitmap(this, rfDevice.getImageName());
			// The corner radius is an eighth of the bitmap width, e.g. 8 px for a 64 px wide
			// image.
			bitmap = ImageUtils.toRoundCorner(bitmap, bitmap.getWidth() / 8);
			deviceImageView.setImageBitmap(bitmap);
			
			dimmerSupported = (rfDevice.getType() == 2);
			dimmerLayout.setVisibility(dimmerSupported? View.VISIBLE : View.GONE);
		}
		if(dimmerSupported){
			Drawable seekBackground = getResources().getDrawable(R.drawable.clip_dimmer_img);
			dimmerBar.setProgressDrawable(seekBackground);
			// Dimmer levels run 0 to 15, and sendCommand sends the bar's progress directly as the
			// level.
			dimmerBar.setMax(15);
			dimmerBar.setOnSeekBarChangeListener(this);
		}
	}
	
	
	/**
	 * 将命令以及设备信息发给Service
	 * @param command 
	 */
	private void sendCommand(int command){
		// Before each command the main device is re-read from DeviceManager by MAC, so the bundle
		// carries its current state; this re-read happens even when no service is bound.
		device = DeviceManager.getInstance().findDevice(device.getMacAddress());
		if(service != null){
			Bundle bundle = new Bundle();
			bundle.putParcelable("item", device);
			bundle.putString("addressCode", rfDevice.getAddressCode());
			// Only the dimmer command carries a level.
			if(command == 4128){
				bundle.putInt("dimmer", dimmerBar.getProgress());
			}
			Message message = Message.obtain(null, command, bundle);
			message.replyTo = replyMessenger;
			try{
				service.send(message);
			}
			catch(RemoteException ex){
				
			}
		}
	}
	
	
	/**
	 * 绑定到Service
	 */
	private void bindNetworkService(){
		Intent i = new Intent(this, NetworkService.class);
		bindService(i, serviceConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * 解除绑定
	 */
	private void unbindNetworkService(){
		// The unregister message 2 goes out only if a messenger was received, but unbindService is
		// called in every case.
		if(service != null){
			try{
			    Message message = Message.obtain(null, 2);
				message.replyTo = replyMessenger;
				service.send(message);
		
			}
			catch(RemoteException ex){
			}
		}
		unbindService(serviceConnection);
	}
	
	
	/**
	 * 编辑RF设备信息
	 * @param view
	 */
	public void edit(View view){
		// Request code 3 is matched in onActivityResult.
		startActivityForResult(new Intent(this, EditRFDeviceActivity.class).putExtra("rfItem", rfDevice), 3);
	}
	
	public void goBack(View view){
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// A result without data is ignored even when it is RESULT_OK, so the editor has to return
		// the updated device in the rfItem extra.
		if(data != null){
			switch(req){
			case 3:
				if(res == RESULT_OK){
					rfDevice = data.getParcelableExtra("rfItem");
					if(rfDevice != null){
						deviceNameView.setText(rfDevice.getDeviceName());
						Bitmap bitmap = ImageUtils.loadBitmap(this, rfDevice.getImageName());
						bitmap = ImageUtils.toRoundCorner(bitmap, bitmap.getWidth() / 8);
						deviceImageView.setImageBitmap(bitmap);
						
						// The editor may have changed the type, so dimmer visibility and setup are
						// recomputed. A change away from type 2 hides the row but leaves the
						// earlier seek bar listener attached.
						dimmerSupported = (rfDevice.getType() == 2);
						dimmerLayout.setVisibility(dimmerSupported? View.VISIBLE : View.GONE);
						if(dimmerSupported){
							Drawable seekBackground = getResources().getDrawable(R.drawable.clip_dimmer_img);
							dimmerBar.setProgressDrawable(seekBackground);
							dimmerBar.setMax(15);
							dimmerBar.setOnSeekBarChangeListener(this);
						}
					}
				}
				break;
			}
		}
	}
	
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_on://turn on the device
			sendCommand(4120);
			break;
		case R.id.btn_off://turn off the device
			sendCommand(4121);
			break;
		case R.id.btn_learn://send learn command to the device
			sendCommand(4119);
			break;
		case R.id.iv_light_low://decrease the light
			// SeekBar keeps progress within 0..max, so pressing low at 0 or high at 15 sends the
			// same level again.
			dimmerBar.setProgress(dimmerBar.getProgress() - 1);
			sendCommand(4128);
			break;
		case R.id.iv_light_high://increase the light
			dimmerBar.setProgress(dimmerBar.getProgress() + 1);
			sendCommand(4128);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rf_device_control);
		initViews();
	}
	
	
	@Override
	protected void onDestroy() {
		unbindNetworkService();
		super.onDestroy();
	}
	
	/**
	 * Dragging the bar sends nothing; the level goes out once in onStopTrackingTouch, when the
	 * user releases it.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//do nothing
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Binding runs on every resume. The messenger arrives later through the connection
		// callback, and commands issued before that are dropped.
		bindNetworkService();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//当进度条停止修改的时候触发
		sendCommand(4128);
	}
	
}
