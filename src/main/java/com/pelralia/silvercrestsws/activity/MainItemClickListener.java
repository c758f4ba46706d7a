/*
 * Opens DeviceControlActivity for a tapped device in MainActivity's list and passes its MAC
 * address under the extra mac. Taps are ignored while the delete bar shows edit mode. A device
 * that is neither online nor remote-online gets a toast instead.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.device.DeviceInfo;

/**
 * “主”界面<code>ListView</code>的Item单击事件监听器
 * @see MainActivity
 */
class MainItemClickListener implements AdapterView.OnItemClickListener {
    
    final MainActivity activity;
    
    MainItemClickListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //如果是在编辑状态，单击Item不做任何响应
        if(activity.deleteBar.getVisibility() != View.VISIBLE){
            DeviceInfo item = activity.deviceAdapter.getItemAt(position);
            // Either flag alone is enough, so a device that is only online remotely still opens
            // the control screen.
            if(!item.isOnline() && !item.isRemoteOnline()){
                //设备不在线且未锁定时弹出一个消息给予提示
                String msg = activity.getResources().getString(R.string.device_offline_notify);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
            else{
                //进入设备控制界面
                Intent intent = new Intent(activity, DeviceControlActivity.class);
                intent.putExtra("mac", item.getMacAddress());
                activity.startActivity(intent);
            }
        }
    }
    
}
