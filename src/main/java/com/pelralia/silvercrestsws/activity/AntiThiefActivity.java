/*
 * Shows one device's anti-theft entries in a list and sends changes and refresh requests for them
 * to NetworkService through a Messenger. The service is bound in onResume and unbound in onStop.
 * The connection object sets serviceMessenger, and replies reach handler through replyMessenger.
 * reloadList gets the current DeviceInfo from DeviceManager by MAC and passes its entries to an
 * adapter that is created the first time a list arrives. A long press or the delete button enters
 * a delete mode with checkboxes. The back key and goBack both leave that mode before they can
 * close the screen.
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
import com.pelralia.silvercrestsws.adapter.AntiThiefAdapter;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class AntiThiefActivity extends BaseActivity {
	
	private DeviceInfo device;
	private ListView listView;
	AntiThiefAdapter adapter;
	
	Messenger serviceMessenger;
	ImageView refreshButton;
	
	private ImageView deleteButton;
	LinearLayout addLayout, deleteLayout;
	boolean ready = true;
	
	/**
	 * Each helper object is given this activity. replyMessenger wraps handler, so the service can
	 * post replies back to it.
	 */
	private final ServiceConnection connection = new AntiThiefActivityServiceConnection(this);
    final AntiThiefActivityHandler handler = new AntiThiefActivityHandler(this);
    final Messenger replyMessenger = new Messenger(handler);
	
	/**
	 * 将防盗设置的模式置为0并发送给设备
	 * @param list
	 */
	final void sendDisableAntiThief(ArrayList<DeviceState> list){
		// Only the first entry is sent, with its mode set to zero. The list must hold at least one
		// item, and serviceMessenger must already have been set by the connection.
		DeviceState state = list.get(0);
		state.setMode((byte)0x00);
		
		Bundle data = new Bundle();
		data.putString("mac", device.getMacAddress());
		data.putParcelable("anti_thief", state);
		
		try {
			// The bundle travels as Message.obj under code 4130. Message 4096 is then queued on
			// this activity's own handler for 1500 ms later.
			Message msg = Message.obtain(null, 4130, data);
			serviceMessenger.send(msg);
			handler.sendEmptyMessageDelayed(4096, 1500);
		} catch (RemoteException e) {}
	}
	
	void showDeleteDialog(ArrayList<DeviceState> deletedList) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.delete_item, null);
		Button cancel = (Button) contentView.findViewById(R.id.cancel);
		Button confirm = (Button) contentView.findViewById(R.id.confirm);

		cancel.setOnClickListener(new AntiThiefActivityClickListener(this));
		confirm.setOnClickListener(new AntiThiefActivityConfirmClickListener(this, deletedList));
		
		showPopup(contentView, deleteLayout);
	}
	
	/**
	 * 隐藏弹出窗,退出删除模式
	 */
	final void exitDeleteMode() {
		// Restores the normal toolbar and clears every item's selected flag, so no selection
		// carries over into the next delete mode.
		dismissPopup();
		deleteLayout.setVisibility(View.GONE);
		addLayout.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.VISIBLE);
		adapter.setCheckBoxHidden(true);
		List<DeviceState> list = adapter.getItems();
		if (list != null && !list.isEmpty()) {
			for (DeviceState item : list) {
				item.setSelected(false);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 重新加载防盗数据
	 */
	final void reloadList() {
		// In delete mode the list is left as it is, so checked items are not replaced while the
		// user is selecting them. A reload only takes effect when this is called outside that
		// mode.
		if (deleteLayout.getVisibility() != View.VISIBLE) {
			// The DeviceInfo parcelled in the intent is replaced by the manager's current instance
			// for the same MAC, so later calls read fresh data.
			device = DeviceManager.getInstance().findDevice(device.getMacAddress());
			List<DeviceState> list = (List<DeviceState>)device.getAntiThiefs();
			if (list != null) {
				// The adapter is built from the first non-null list and reused after that. A null
				// list leaves the screen unchanged.
				if (adapter == null) {
					adapter = new AntiThiefAdapter(list, this);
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
			// device comes only from the "item" parcelable, and every later method reads its MAC.
			device = intent.getParcelableExtra("item");
		}
		listView = (ListView)this.findViewById(R.id.lv_anti_thief);
		deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
		addLayout = (LinearLayout) findViewById(R.id.ll_add);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		refreshButton = (ImageView) findViewById(R.id.iv_refresh);
		
		listView.setOnItemLongClickListener(new AntiThiefActivityItemLongClickListener(this));
		deleteButton.setOnClickListener(new AntiThiefActivitySelectionClickListener(this));
	}
	
	/**
	 * 绑定网络Service
	 */
	private void bindNetworkService() {
        Intent intent = new Intent(AntiThiefActivity.this, NetworkService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
	
	/**
	 * 解除绑定网络Service
	 */
	private void unbindNetworkService() {
        // Only a connected client sends message 2. It carries replyMessenger and is sent before
        // unbindService, while the binding still exists.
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
		// Nothing is sent until the connection has set serviceMessenger. The request carries only
		// the MAC string, under code 4131.
		if(serviceMessenger != null){
			try {  
				Message msg = Message.obtain(null, 4131, device.getMacAddress());
				serviceMessenger.send(msg);
            } catch (RemoteException e) {}
		}
	}
	
	/**
	 * Blocked with a toast once getUsedIdCount() reaches 1. Otherwise AddAntiThiefActivity gets the
	 * MAC and a slot number in "useNum", which is 1 when nothing has loaded yet.
	 */
	public void addAntiThief(View view){
		Intent intent = new Intent(this, AddAntiThiefActivity.class);
		intent.putExtra("mac", device.getMacAddress());
		if(adapter != null){
			if(adapter.getUsedIdCount() >= 1){
				Toast.makeText(this, getResources().getString(R.string.anti_thief_limit_notify), Toast.LENGTH_LONG).show();
				return;
			}
			int id = adapter.nextFreeId();
			intent.putExtra("useNum", id);
		}
		else{
			intent.putExtra("useNum", 1);
		}
		startActivity(intent);
	}
	
	/**
	 * 刷新设备数据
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
		setContentView(R.layout.anti_thief);
		
		initViews();
	}

	@Override
	protected void onDestroy() {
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
		// Unbinding runs before super.onStop, so message 2 is sent while this activity is still
		// stopping.
		unbindNetworkService();
		super.onStop();
	}
	
	
}
