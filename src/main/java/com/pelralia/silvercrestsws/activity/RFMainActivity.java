/*
 * Shows the RF devices stored for one parent device in a grid, with a multi-select mode for
 * deletion. The parent comes from the "item" extra, and its MAC address selects which RF devices
 * RfDeviceDao returns. The grid reloads on every resume, so additions and edits made in other
 * screens show on return. In multi-select mode, both the back key and goBack first leave
 * multi-select, and only a second back leaves the screen.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.RfDeviceAdapter;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;

import java.util.List;

public class RFMainActivity extends BaseActivity{
    
    /**
     * The parent device from the "item" extra; when it is null, onResume loads nothing and no
     * adapter is created.
     */
    DeviceInfo device;
    private GridView rfGrid;
    RfDeviceAdapter rfAdapter;
    
    LinearLayout deleteBar;
    LinearLayout addBar;
    private ImageView deleteIcon;
    
    void showDeleteDialog(List deleteList){
        View view = LayoutInflater.from(this).inflate(R.layout.delete_item, null);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        cancel.setOnClickListener(new RFMainClickListener(this));
        // The confirm button gets the list of RF devices to delete; cancel gets only this
        // activity.
        confirm.setOnClickListener(new RFMainDeleteListener(this, deleteList));
        showPopup(view, deleteBar);
    }
    
    private void initViews(){
        Intent intent = getIntent();
        if(null != intent){
            device = intent.getParcelableExtra("item");
        }
        
        rfGrid = (GridView) this.findViewById(R.id.gv_device_image);
        deleteBar = (LinearLayout) this.findViewById(R.id.ll_delete_rf);
        addBar = (LinearLayout) this.findViewById(R.id.ll_add_rf);
        deleteIcon = (ImageView) this.findViewById(R.id.iv_delete);
        deleteIcon.setOnClickListener(new RFMainDeleteClickListener(this));
    }
    
    /**
     * Unlike goBack and the back key, this also dismisses the delete popup.
     */
    final void exitEditMode(){
        dismissPopup();
        rfAdapter.setMultiSelect(false);
        deleteBar.setVisibility(View.GONE);
        addBar.setVisibility(View.VISIBLE);
    }
    
    public void addRFDevice(View v){
        Intent intent = new Intent(this, AddRFDeviceActivity.class);
        // The parent device is passed on under the same "item" key this screen was started with.
        intent.putExtra("item", device);
        startActivity(intent);
    }
    
    public void goBack(View v){
        if(rfAdapter.isMultiSelect()){
            rfAdapter.setMultiSelect(false);
            deleteBar.setVisibility(View.GONE);
            addBar.setVisibility(View.VISIBLE);
        }else{
            this.finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rf_main);
        initViews();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            if(rfAdapter.isMultiSelect()){
                rfAdapter.setMultiSelect(false);
                deleteBar.setVisibility(View.GONE);
                addBar.setVisibility(View.VISIBLE);
                // Consuming the key here keeps the screen open while it leaves multi-select.
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(device != null){
            // Queried fresh on each resume by the parent's MAC address.
            List<RfDevice> list = new RfDeviceDao().getRfDevicesByMac(device.getMacAddress());
            if(rfAdapter == null){
                rfAdapter = new RfDeviceAdapter(this, list);
                rfGrid.setAdapter(rfAdapter);
            }else{
                rfAdapter.setDevices(list);
            }
            // Listeners are set again on each resume, and each call replaces the previous
            // listener.
            rfGrid.setOnItemLongClickListener(new RFMainItemLongClickListener(this));
            rfGrid.setOnItemClickListener(new RFMainItemClickListener(this));
        }
    }

}
