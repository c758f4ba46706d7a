/*
 * Applies service events to MainActivity on the handler's thread. Code 12290 closes the refresh
 * dialog and reloads the adapter from the DeviceManager singleton. Code 65535 only closes the
 * dialog. Code 4096 ends the switching state of the DeviceInfo in msg.obj. Code 12293 shows a
 * server-disconnect toast. Other codes are ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;

import java.util.List;

/**
 * <code>MainActivity</code>中的<code>Handler</code>
 * @see MainActivity
 */
class MainHandler extends Handler {
    
    final MainActivity activity;
    
    MainHandler(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg){
        switch(msg.what){
            //更新UI
            case 12290:
                //关闭刷新的对话框
                activity.dismissRefreshDialog();
                DeviceManager manager = DeviceManager.getInstance();
                List<DeviceInfo> devices = manager.getDevices();
                // Replaces the adapter's items with the manager's current list each time, so the
                // manager holds the devices that are displayed.
                activity.deviceAdapter.setItems(devices);
                break;
            case 65535:
                activity.dismissRefreshDialog();
                break;
            case 4096:
                // obj must be a DeviceInfo or null; any other type makes the cast throw.
                DeviceInfo item = (DeviceInfo)msg.obj;
                // Clears the switching flag only on a switching item, which avoids a redraw when
                // nothing changed.
                if(item != null && item.isSwitching()){
                    item.setSwitching(false);
                    activity.deviceAdapter.notifyDataSetChanged();
                }
                break;
            //网络连接断开
            case 12293:
                String msg1 = activity.getResources().getString(R.string.server_disconnect_notify);
                Toast.makeText(activity, msg1, Toast.LENGTH_LONG).show();
                break;
        }
    }
    
}
