/*
 * Edits one RF device passed in the "rfItem" extra: its name, its type as switch or dimmer, and
 * its icon. initViews fills the form from the device and builds the icon grid through loadImages,
 * whose return value marks which icon starts selected. save writes the edited fields back into the
 * same device object, queues a changed icon through ImageQueueDao, stores the device with
 * RfDeviceDao and hands it back to the caller with RESULT_OK. The image list, adapter and
 * resources it uses are inherited from ImagePickerActivity.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.ImageGridAdapter;
import com.pelralia.silvercrestsws.db.ImageQueueDao;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.device.TaskStatus;
import com.pelralia.silvercrestsws.util.ImageUtils;

import java.util.ArrayList;

public class EditRFDeviceActivity extends ImagePickerActivity{
    
    private EditText nameInput;
    private GridView imageGrid;
    
    private RadioButton switchButton;
    private RadioButton dimmerButton;
    
    private RfDevice deviceItem;
    
    private void initViews() {
        nameInput = (EditText) this.findViewById(R.id.et_device_name);
        imageGrid = (GridView) this.findViewById(R.id.gv_device_image);
        switchButton = (RadioButton) this.findViewById(R.id.gb_switch);
        dimmerButton = (RadioButton) this.findViewById(R.id.gb_dimmer);
        
        Intent intent = getIntent();
        if(intent != null){            
            // The device must be read before loadImages runs, since its image name decides both
            // whether a user picture is added to the grid and which cell starts selected.
            deviceItem = intent.getParcelableExtra("rfItem");
            nameInput.setText(deviceItem.getDeviceName());
            // type 1 = switch, 2 = dimmer
            int type = deviceItem.getType();
            switchButton.setChecked(type == 1);
            dimmerButton.setChecked(type == 2);
        }
        int defaultPosition = loadImages();
        // imageList was just rebuilt by loadImages, so the adapter is created after it.
        imageAdapter = new ImageGridAdapter(this, imageList);
        imageAdapter.setSelectedPosition(defaultPosition);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new ImageGridClickListener(this));
    }
    
    /**
     * Builds the grid as seven built-in icons at positions 0 to 6, then the device's user picture
     * if it has one, then the add mark as the last cell, and returns the position to select. An
     * image name of six characters or fewer is read as a built-in icon whose index is the text
     * before the first dot, e.g. "3.png" selects position 3. A longer name is a user picture,
     * which sits just before the add mark, so with nine cells it selects 9 - 2 = 7. No device or
     * an empty name selects position 0.
     */
    private int loadImages() {
        imageList = new ArrayList<Bitmap>();
        int defaultPosition = -1;
        Bitmap icon0 = BitmapFactory.decodeResource(res, R.drawable.color_icon_0);
        imageList.add(icon0);
        Bitmap icon1 = BitmapFactory.decodeResource(res, R.drawable.color_icon_1);
        imageList.add(icon1);
        Bitmap icon2 = BitmapFactory.decodeResource(res, R.drawable.color_icon_2);
        imageList.add(icon2);
        Bitmap icon3 = BitmapFactory.decodeResource(res, R.drawable.color_icon_3);
        imageList.add(icon3);
        Bitmap icon4 = BitmapFactory.decodeResource(res, R.drawable.color_icon_4);
        imageList.add(icon4);
        Bitmap icon5 = BitmapFactory.decodeResource(res, R.drawable.color_icon_5);
        imageList.add(icon5);
        Bitmap icon6 = BitmapFactory.decodeResource(res, R.drawable.color_icon_6);
        imageList.add(icon6);
        String iconName = null;
        if(deviceItem != null){
            iconName = deviceItem.getImageName();
        }
        if(!StringUtils.isEmpty(iconName) && iconName.length() > 6){   // user define picture
            Bitmap userDefine = ImageUtils.loadBitmap(this, iconName);
            imageList.add(userDefine);
        }
        // Added last on every path, so the selection below can count back from the end of the
        // list.
        Bitmap add = BitmapFactory.decodeResource(res, R.drawable.add_mark_normal);
        imageList.add(add);
        if(StringUtils.isEmpty(iconName)){
            defaultPosition = 0;
        }else{
            if(iconName.length() <= 6){  // sys default picture
                defaultPosition = Integer.parseInt(iconName.split("[.]")[0]);
            }else{  // user define picture
                defaultPosition = imageList.size() - 2;
            }
        }
        return defaultPosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_rf_device);
        initViews();
    }
    
    @Override
    public void save(View v){
        // A null mark leaves the stored image name unchanged.
        String mark = saveSelectedImage();
        if(mark != null){
            // Only a newly chosen image is queued, so saving with the same icon adds no queue
            // entry.
            if(!mark.equals(deviceItem.getImageName())){
                TaskStatus item = new TaskStatus();
                item.setImageName(mark);
                ImageQueueDao dao = new ImageQueueDao();
                dao.addImage(item);
            }
            deviceItem.setImageName(mark);
        }
        String name = nameInput.getText().toString().trim();
        deviceItem.setDeviceName(name);
        // Any state other than switch checked is stored as type 2.
        int type = switchButton.isChecked() ? 1 : 2;
        deviceItem.setType(type);
        RfDeviceDao dao = new RfDeviceDao();
        dao.updateRfDevice(deviceItem, false);
        Intent intent = new Intent();
        // The caller receives the updated device under the same "rfItem" key it passed in.
        intent.putExtra("rfItem", deviceItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
