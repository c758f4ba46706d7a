/*
 * Caches a device row's child views, found once when the row is inflated and kept as the row's
 * tag, so DeviceAdapter.getView can rebind recycled rows without looking the views up again.
 */
package com.pelralia.silvercrestsws.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class DeviceViewHolder {
    
    final DeviceAdapter adapter;
    ImageView deviceIcon;
    TextView nameText;
    TextView statusText;
    Button switchButton;
    ProgressBar progressBar;
    CheckBox checkBox;
    ImageView dragHandle;
    FrameLayout onlineSwitch;
    
    DeviceViewHolder(DeviceAdapter adapter) {
        this.adapter = adapter;
    }
    
    
}
