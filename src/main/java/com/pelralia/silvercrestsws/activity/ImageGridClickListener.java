/*
 * Handles taps on ImagePickerActivity's icon grid. The last cell opens the image-source dialog.
 * Any other cell becomes the selection: its ImageView is stored in the activity and its position
 * in the adapter.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.pelralia.silvercrestsws.R;

/**
 * 图标选择的网格<code>GridView</code>的Item单击事件监听器
 */
public class ImageGridClickListener implements AdapterView.OnItemClickListener {
    
    final ImagePickerActivity activity;
    
    protected ImageGridClickListener(ImagePickerActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //选择最后一个Item时弹出选择图片的对话框
        if(position == (activity.imageList.size()-1)){
            activity.showImageChoiceDialog();
        }
        else{
            // A non-null selectedImage is what lets saveSelectedImage write a file later.
            activity.selectedImage = (ImageView)view.findViewById(R.id.iv_image);
            activity.imageAdapter.setSelectedPosition(position);
            // Redraws the grid so the adapter can show the newly selected position.
            activity.imageAdapter.notifyDataSetChanged();
        }
    }
    
}
