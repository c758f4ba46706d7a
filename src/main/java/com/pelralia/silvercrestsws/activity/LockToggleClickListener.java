/*
 * Sends a lock or unlock command for LockControlActivity's device to the bound service and
 * schedules a status check. An offline device only gets a toast, and with no service connection
 * the click does nothing. The command goes as message 4102, with the device under item and the
 * direction under toLock. 1.5 seconds later the activity's handler gets 4096, and
 * LockControlActivity requests device info again.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

/**
 * “开/关锁”按钮的单击事件监听器
 */
class LockToggleClickListener implements View.OnClickListener {
    
    final LockControlActivity activity;
    /**
     * Its background is switched when the button is clicked, before any reply comes from the
     * device.
     */
    private final Button button;
    
    LockToggleClickListener(LockControlActivity activity, Button button){
        this.activity = activity;
        this.button = button;
    }
    
    @Override
    public void onClick(View v) {
        if(!activity.item.isOnline()){
            //如果设备不在线，则弹出一个消息给予提示
            String msg = activity.getResources().getString(R.string.can_not_lock_notify);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        else if(activity.service != null){
            boolean toLock;
            // A lock state of 0 selects locking and shows button_on. Any other value selects
            // unlocking and shows button_off.
            if(activity.item.getLockState() == 0){
                button.setBackgroundResource(R.drawable.button_on);
                toLock = true;
            }
            else{
                button.setBackgroundResource(R.drawable.button_off);
                toLock = false;
            }
            Bundle data = new Bundle();
            data.putParcelable("item", activity.item);
            data.putBoolean("toLock", toLock);
            try {
                //发送消息
                activity.service.send(Message.obtain(null, 4102, data));
            }
            catch(RemoteException ex){
            }
            //发送延迟测试锁状态消息
            activity.handler.sendEmptyMessageDelayed(4096, 1500L);
        }
    }
    
}
