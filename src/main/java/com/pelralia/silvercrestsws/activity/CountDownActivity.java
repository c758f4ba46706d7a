/*
 * Shows one device's countdown entries in a list and sends deletions and refresh requests for them
 * to NetworkService through a Messenger. The service is bound in onResume and unbound in onStop.
 * The connection object sets serviceMessenger, and replies reach handler through replyMessenger. A
 * Timer created in onCreate runs CountDownTask every minute until onDestroy. reloadList gets the
 * current DeviceInfo from DeviceManager by MAC and passes its countdown entries to an adapter that
 * is created the first time a list arrives. A long press or the delete button enters a checkbox
 * delete mode, which back and goBack leave before the screen can close.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.CountDownAdapter;
import com.pelralia.silvercrestsws.device.DeviceConfig;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CountDownActivity extends BaseActivity {
	
	private DeviceInfo device;
	private ListView listView;
	CountDownAdapter adapter;
	
	Messenger serviceMessenger;
	ImageView refreshButton;
	
	private ImageView deleteButton;
	LinearLayout addLayout, deleteLayout;
	boolean ready = true;
	/**
	 * Lives from onCreate to onDestroy, so its task keeps running while the screen is stopped and
	 * the service is unbound.
	 */
	private Timer refreshTimer;
	
	private final ServiceConnection connection = new CountDownActivityServiceConnection(this);
    final CountDownActivityHandler handler = new CountDownActivityHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
	
	void showDeleteDialog(ArrayList<DeviceConfig> deletedList) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.delete_item, null);
		Button cancel = (Button) contentView.findViewById(R.id.cancel);
		Button confirm = (Button) contentView.findViewById(R.id.confirm);

		cancel.setOnClickListener(new CountDownActivityClickListener(this));
		confirm.setOnClickListener(new CountDownActivityConfirmClickListener(this, deletedList));
		
		showPopup(contentView, deleteLayout);
	}
	
	/**
	 * 将倒计时列表发送给设备
	 * @param list
	 */
	final void sendCountDownDeletion(ArrayList<DeviceConfig> list){
		// Each config is turned into its control packet. The untyped list holds whatever
		// toControlPacket returns, and those objects must be Parcelable so the bundle can carry
		// them.
		ArrayList buffer = new ArrayList();
		for(DeviceConfig config : list){
			buffer.add(config.toControlPacket());
		}
		
		Bundle data = new Bundle();
		data.putString("mac", device.getMacAddress());
		data.putParcelableArrayList("time_switcher_list", buffer);
		
		try {
			// Code 4116 carries the bundle, and an empty list sends an empty array.
			// serviceMessenger must already be set. Message 4096 is queued on this activity's own
			// handler for 1500 ms later.
			Message msg = Message.obtain(null, 4116, data);
			serviceMessenger.send(msg);
			
			handler.sendEmptyMessageDelayed(4096, 1500);
		} catch (RemoteException e) {}
	}
	
	/**
	 * 隐藏弹出窗,退出删除模式
	 */
	final void exitDeleteMode() {
		// Closes the popup, restores the normal toolbar and clears every item's selected flag, so
		// no checks carry over into the next delete mode.
		dismissPopup();
		deleteLayout.setVisibility(View.GONE);
		addLayout.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.VISIBLE);
		adapter.setCheckBoxHidden(true);
		List<DeviceConfig> list = adapter.getItems();
		if (list != null && !list.isEmpty()) {
			for (DeviceConfig item : list) {
				item.setSelected(false);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 重新加载倒计时数据
	 */
	final void reloadList() {
		// While delete mode is showing, the list is left alone so the user's checks are not
		// replaced.
		if (deleteLayout.getVisibility() != View.VISIBLE) {
			// The intent's parcelled DeviceInfo is replaced by the manager's current instance for
			// the same MAC.
			device = DeviceManager.getInstance().findDevice(device.getMacAddress());
			List<DeviceConfig> list = (List<DeviceConfig>)device.getCountDowns();
			if (list != null) {
				// The adapter is built from the first non-null list and reused after that. A null
				// list changes nothing.
				if (adapter == null) {
					adapter = new CountDownAdapter(list, this);
					listView.setAdapter(adapter);
				}
				else {
					adapter.setItems(list);
				}
			}
		}
	}

	/**
	 * 初始化Views
	 */
	private void initViews(){
		Intent intent = getIntent();
		if(intent != null){
			device = intent.getParcelableExtra("item");
		}
		listView = (ListView)this.findViewById(R.id.lv_count_down);
		deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
		addLayout = (LinearLayout) findViewById(R.id.ll_add);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		refreshButton = (ImageView) findViewById(R.id.iv_refresh);
		
		listView.setOnItemLongClickListener(new CountDownActivityItemLongClickListener(this));
		deleteButton.setOnClickListener(new CountDownActivitySelectionClickListener(this));
	}
	
	/**
	 * 绑定网络Service
	 */
	private void bindNetworkService() {
        Intent intent = new Intent(CountDownActivity.this, NetworkService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
	
	/**
	 * 解除绑定网络Service
	 */
	private void unbindNetworkService() {
        // Message 2 goes out only when the service has connected. It carries replyMessenger and
        // goes out before unbindService.
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {}
        }
        unbindService(connection);
    }
	
	/**
	 * 向设备发送获取设备最新数据的请求
	 */
	final void requestDeviceRefresh(){
		// Nothing is sent until the connection has set serviceMessenger. Only the MAC string goes
		// out, under code 4115.
		if(serviceMessenger != null){
			try {  
				Message msg = Message.obtain(null, 4115, device.getMacAddress());
				serviceMessenger.send(msg);
            } catch (RemoteException e) {}
		}
	}
	
	/**
	 * 添加倒计时信息
	 * @param view
	 */
	public void addCountDown(View view){
		Intent intent = new Intent(this, AddCountDownActivity.class);
		intent.putExtra("mac", device.getMacAddress());
		if (adapter != null) {
			// Blocked once getUsedIdCount() reaches 1. Without an adapter the slot number defaults
			// to 11, not to 1 as on the anti-theft screen.
			if(adapter.getUsedIdCount() >= 1){
				Toast.makeText(this, getResources().getString(R.string.count_down_limit_notify), Toast.LENGTH_LONG).show();
				return;
			}
			int id = adapter.nextFreeId();
			intent.putExtra("useNum", id);
		}
		else {
			intent.putExtra("useNum", 11);
		}
		
		startActivity(intent);
	}
	
	/**
	 * 刷新数据
	 * @param view
	 */
	public void refresh(View view){
		showRefreshDialog(handler);
		requestDeviceRefresh();
	}
	
	public void goBack(View view){
		if (deleteLayout.getVisibility() == View.VISIBLE) {
			exitDeleteMode();
		}
		else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.count_down);
		
		initViews();
		
		// CountDownTask runs on the timer's own thread, first after 60000 ms and then every 60000
		// ms. With scheduleAtFixedRate, runs that are late are caught up.
		refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new CountDownTask(this), 60000, 60000);
	}

	@Override
	protected void onDestroy() {
		if (refreshTimer != null) {
            // Cancelling stops future runs. A run already in progress is allowed to finish.
            refreshTimer.cancel();
        }
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press leaves delete mode. Only a press made while the delete layout is
		// hidden reaches the default handling that closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && deleteLayout.getVisibility() == View.VISIBLE) {
			exitDeleteMode();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindNetworkService();
	}

	@Override
	protected void onStop() {
		// Message 2 is sent and the service unbound before super.onStop runs.
		unbindNetworkService();
		super.onStop();
	}
	
	
}
