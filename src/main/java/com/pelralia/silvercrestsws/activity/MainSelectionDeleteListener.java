/*
 * Starts deletion of the devices checked in MainActivity's edit mode. A null or empty selection
 * shows a long tip toast. Otherwise the list is passed to showDeleteDialog, and nothing is deleted
 * in this class.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

import java.util.List;

/**
 * “主”界面“编辑”模式下的“删除”按钮的单击事件监听器
 * @see MainActivity
 */
class MainSelectionDeleteListener implements View.OnClickListener {
    
    final MainActivity activity;
    
    MainSelectionDeleteListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        List list = activity.deviceAdapter.getSelectedItems();
        if(list == null || list.isEmpty()){
            String msg = activity.getResources().getString(R.string.tip_nothing_selected);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        else{
            activity.showDeleteDialog(list);
        }
    }
    
}
