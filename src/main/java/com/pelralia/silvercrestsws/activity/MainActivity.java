/*
 * Hosts the device list with a sliding side menu, an edit mode for reordering and deleting
 * devices, and a link to NetworkService. The service is bound on resume and unbound on stop. Its
 * Messenger, once set, carries toggle, refresh and network-change requests, while replyMessenger
 * returns replies to MainHandler. The device list is refilled from DeviceManager on every resume,
 * and leaving edit mode writes each device's list position back through DeviceDao. A connectivity
 * receiver lives from onCreate to onDestroy, and a second back press within two seconds stops both
 * services, closes the database and schedules MainKillProcessRunnable.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.DeviceAdapter;
import com.pelralia.silvercrestsws.adapter.MenuAdapter;
import com.pelralia.silvercrestsws.db.DatabaseHelper;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.network.NetworkChangeReceiver;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.service.SynchUpService;
import com.pelralia.silvercrestsws.util.NetworkUtils;
import com.pelralia.silvercrestsws.widget.DragSortListView;

import java.util.List;

public class MainActivity extends BaseActivity{
    
    SlidingPaneLayout slidingPane;
    private ListView menuList;
    DragSortListView deviceList;
    
    ImageView refreshIcon;
    ImageView menuIcon;
    ImageView backIcon;
    private ImageView deleteIcon;
    
    LinearLayout deleteBar;
    LinearLayout addBar;
    
    DeviceAdapter deviceAdapter;
    
    private NetworkChangeReceiver networkReceiver;
    
    private long lastBackPressTime = 0;
    /**
     * Read from the launching intent in initViews; LoginActivity passes it to tell a re-login
     * apart from a first login.
     */
    boolean reLogin = false;
    
    private final Handler handler = new MainHandler(this);
    
    /**
     * Null until set outside this class.
     */
    Messenger serviceMessenger;
    
    final Messenger replyMessenger = new Messenger(handler);
    
    private final ServiceConnection serviceConnection = new MainServiceConnection(this);
    
    /**
     * The popup is anchored on the delete bar, and its confirm button carries the list of devices
     * to delete.
     */
    void showDeleteDialog(List deleteList){
        View view = LayoutInflater.from(this).inflate(R.layout.delete_item, null);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        cancel.setOnClickListener(new MainClickListener(this));
        confirm.setOnClickListener(new DeleteDevicesClickListener(this, deleteList));
        showPopup(view, deleteBar);
    }
    
    private void initViews(){
        // The refresh dialog is shown before any view is looked up, using the same handler that
        // receives service replies.
        showRefreshDialog(handler);
        slidingPane = (SlidingPaneLayout) this.findViewById(R.id.sliding_panel_layout);
        slidingPane.closePane();       
        menuList = (ListView) this.findViewById(R.id.lv_menu);     
        deviceList = (DragSortListView) this.findViewById(R.id.lv_device);   
        deleteIcon = (ImageView) this.findViewById(R.id.iv_delete);       
        menuIcon = (ImageView) this.findViewById(R.id.iv_menu);
        backIcon = (ImageView) this.findViewById(R.id.iv_back);
        refreshIcon = (ImageView) this.findViewById(R.id.iv_refresh);
                
        deleteBar = (LinearLayout) this.findViewById(R.id.ll_delete);
        addBar = (LinearLayout) this.findViewById(R.id.ll_add);
        
        menuIcon.setOnClickListener(new DrawerToggleClickListener(this));
        String[] menus = getResources().getStringArray(R.array.menu_titles);
        menuList.setAdapter(new MenuAdapter(this, R.layout.left_menu_item, menus));
        menuList.setOnItemClickListener(new DrawerItemClickListener(this));
        deviceList.setDropListener(new DeviceItemActionListener(this));
        deviceList.setOnItemLongClickListener(new MainItemLongClickListener(this));
        deviceList.setOnItemClickListener(new MainItemClickListener(this));
        deleteIcon.setOnClickListener(new MainSelectionDeleteListener(this));
        backIcon.setOnClickListener(new MainEditCancelListener(this));
        
        reLogin = getIntent().getBooleanExtra("reLogin", false);
        
        NetworkUtils.updateConnectionTypes(this);
        // The receiver registered here is unregistered only in onDestroy, matching this single
        // onCreate call.
        registerNetworkReceiver();
    }
    
    private void registerNetworkReceiver(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, filter);
    }
    
    private void unregisterNetworkReceiver(){
        // Skips unregistering when the receiver was never registered.
        if(networkReceiver != null){
            unregisterReceiver(networkReceiver);
        }
    }
    
    private void bindNetworkService(){
        Intent intent = new Intent(this, NetworkService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unbindNetworkService(){
        // The unregister message goes out only while connected; unbindService is called either
        // way.
        if(serviceMessenger != null){
            try{
                // 2: unregister this client from the service
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }catch(RemoteException e){}
        }
        unbindService(serviceConnection);
    }
    
    private void exitApp(){
        Intent syncIntent = new Intent(this, SynchUpService.class);
        stopService(syncIntent);
        Intent intent = new Intent(this, NetworkService.class);
        stopService(intent);
        DatabaseHelper.getInstance().closeDatabase();
        Handler handler = new Handler();
        // MainKillProcessRunnable is posted to run 1000 ms later, so it runs after onBackPressed
        // in onKeyDown has returned.
        handler.postDelayed(new MainKillProcessRunnable(this), 1000);
    }
    
    /**
     * Leaves edit mode by restoring the normal toolbar and bars, turning off dragging and check
     * boxes, and saving the current order. Each device's sort index becomes its position, so after
     * the third row is dragged to the top it is saved with index 0 and the rows above it shift
     * down by one. Every device is also deselected and saved.
     */
    final void exitEditMode(){
        dismissPopup();
        deleteBar.setVisibility(View.GONE);
        addBar.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.GONE);
        menuIcon.setVisibility(View.VISIBLE);
        refreshIcon.setVisibility(View.VISIBLE);
        deviceList.setDragEnabled(false);
        deviceAdapter.setCheckBoxHidden(true);
        List<DeviceInfo> refreshedList = deviceAdapter.getItems();
        if(refreshedList != null && !refreshedList.isEmpty()){
            DeviceDao dao = new DeviceDao();
            for(int i=0; i<refreshedList.size(); i++){
                DeviceInfo info = refreshedList.get(i);
                info.setSelected(false);
                info.setSortIndex(i);
                dao.updateDevice(info, false);
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }
    
    public void sendDeviceToggle(DeviceInfo device){
        try{
            // The device's MAC address is the message object.
            Message msg = Message.obtain(null, 4113, device.getMacAddress());
            serviceMessenger.send(msg);
        }catch(RemoteException e){}
    }
    
    public void addDevice(View v){
        Intent intent = new Intent(this, AddDeviceActivity.class);
        startActivity(intent);
    }
    
    public void notifyNetworkChange(){
        if(serviceMessenger != null){
            // The toast and the message appear only while the service Messenger is set.
            Toast.makeText(this, getString(R.string.change_net_tip), Toast.LENGTH_LONG).show();
            
            try{
                Message msg = Message.obtain(null, 8208);
                serviceMessenger.send(msg);
            }catch(RemoteException e){}
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        initViews();
    }
    
    @Override
    protected void onDestroy(){
        unregisterNetworkReceiver();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            // A visible delete bar means edit mode, where back only leaves edit mode and does not
            // count toward exit.
            if(deleteBar.getVisibility() == View.VISIBLE){
                exitEditMode();
            }else{
                // Same two-second window as the login screen: the first press shows a tip, and a
                // second press within 2000 ms exits.
                if(System.currentTimeMillis() - lastBackPressTime > 2000){
                    Toast.makeText(this, getResources().getString(R.string.tip_exit), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                }else{                
                    exitApp();
                    onBackPressed();
                }
            }
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        List<DeviceInfo> list = DeviceManager.getInstance().getDevices();
        // The first resume creates the adapter; later resumes only swap in the current list, so
        // devices added elsewhere appear on return.
        if(deviceAdapter == null){
            deviceAdapter = new DeviceAdapter(list, this, handler);
            deviceList.setAdapter(deviceAdapter);
        }else{
            deviceAdapter.setItems(list);
        }
        // Binding runs on every resume and unbinding on every stop.
        bindNetworkService();
    }
    
    @Override
    protected void onStop(){
        unbindNetworkService();
        super.onStop();
    }
    
    public void refresh(View v){
        // Without a connected service the refresh is skipped and no dialog appears.
        if(serviceMessenger == null) return;
        showRefreshDialog(handler);
        try{
            // Boolean.FALSE travels as the message object alongside the refresh code.
            Message msg = Message.obtain(null, 8195, Boolean.FALSE);
            serviceMessenger.send(msg);
        }catch(RemoteException e){}
    }
    
    
}
