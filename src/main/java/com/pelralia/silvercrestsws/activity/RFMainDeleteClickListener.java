/*
 * Starts deletion of the sub-devices selected in RFMainActivity. A null or empty selection shows a
 * short tip toast. Otherwise the list is passed to showDeleteDialog and nothing is deleted yet. It
 * differs from MainSelectionDeleteListener only in the adapter and the toast length.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

import java.util.List;

/**
 * “子设备”界面删除按钮的单击事件监听器
 */
class RFMainDeleteClickListener implements View.OnClickListener {
    
    final RFMainActivity activity;
    
    RFMainDeleteClickListener(RFMainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        List list = activity.rfAdapter.getSelectedDevices();
        if(list == null || list.isEmpty()){
            String msg = activity.getResources().getString(R.string.tip_nothing_selected);
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
        else{
            activity.showDeleteDialog(list);
        }
    }
    
}
