/*
 * Base screen for picking an icon from a grid of bitmaps, with the option of adding a cropped
 * photo. Results for request codes 1 and 2 carry a gallery URI or a photo in tempFile. Both go to
 * the system crop action, and its square bitmap returns as code 3 and is added to the grid
 * adapter. saveSelectedImage writes the selected bitmap as a PNG into the FileStorage image
 * directory and returns its file name. This class only reads imageList and imageAdapter, so they
 * must be set before the grid is used or a result arrives.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelralia.droid.util.IoUtils;
import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.ImageGridAdapter;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

public abstract class ImagePickerActivity extends Activity {
    
    /**
     * File where a camera photo is expected for request code 2. Its path is kept across activity
     * recreation under the key tempFilePath.
     */
    protected File tempFile;
    /**
     * Set by ImageGridClickListener when a cell other than the last is tapped. While it is null,
     * saveSelectedImage writes nothing and returns null.
     */
    protected ImageView selectedImage;   
    protected ImageGridAdapter imageAdapter;
    /**
     * Assigned in onCreate. cropImage and showImageChoiceDialog read it, so they depend on
     * onCreate having run.
     */
    protected Resources res;
    /**
     * Bitmaps backing the grid. The last index opens the source dialog in ImageGridClickListener,
     * and indexes below 7 give fixed file names.
     */
    protected List imageList;
    
    /**
     * Asks the system crop action for a 1:1 crop of the URI, scaled to the icon_size dimension in
     * pixels, with the bitmap returned inline. The request code is 3, which onActivityResult
     * handles.
     */
    private void cropImage(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        int size = res.getDimensionPixelSize(R.dimen.icon_size);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }
    
    /**
     * 切换图片的对话框
     */
    void showImageChoiceDialog(){
        // A checked index of -1 means no row starts selected, and the picked row goes to
        // ImageSourceClickListener.
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setSingleChoiceItems(res.getStringArray(R.array.choose_image), -1, new ImageSourceClickListener(this))
            .show();
    }
    
    /**
     * 保存选择的图片<br/>
     * 程序自带的图片，图片名称为图片在列表中的位置，即0-6<br/>
     * 用户自定义的图片，图片名称为UUID+”.png“
     * @return 图片名称
     */
    protected String saveSelectedImage(){
        String imageName = null;
        if(selectedImage != null){
            File imageDir = new FileStorage().getImageDir();
            int index = imageAdapter.getSelectedPosition();
            Bitmap bmp = (Bitmap)imageList.get(index);
            // Built-in images reuse their index as the name, so saving index 3 twice gives 3.png
            // both times. Index 7 or above gets a new random UUID name on each call, so saving one
            // custom image twice writes two files.
            if(index < 7){
                imageName = index + ".png";
            }
            else{
                UUID uuid = UUID.randomUUID();
                imageName = uuid.toString() + ".png";
            }
            File imgFile = new File(imageDir, imageName);
            // An existing file is left as is, and its name is still returned.
            if(!imgFile.exists()){
                FileOutputStream fos = null;
                try{
                    fos = new FileOutputStream(imgFile);
                    // The quality value of 100 has no effect for PNG, which is lossless.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                catch(FileNotFoundException ex){
                    // When the file can't be opened, the error is only logged and imageName is
                    // still returned.
                    Log.e("EditableActivity", ex.getMessage(), ex);
                }
                finally{
                    // Runs on both paths; fos is still null here if opening the file failed.
                    IoUtils.closeQuietly(fos);
                }
            }
        }
        return imageName;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = this.getResources();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null tempFile is saved, so when no photo is pending the restore step finds
        // nothing.
        if(tempFile != null){
            outState.putString("tempFilePath", tempFile.getAbsolutePath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            String filePath = savedInstanceState.getString("tempFilePath");
            if(!StringUtils.isEmpty(filePath)){
                // Rebuilt from the saved path so that a camera result arriving after recreation
                // can still reach the photo.
                tempFile = new File(filePath);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 crops the camera photo in tempFile unless the camera was cancelled, code 1 crops
        // the gallery URI, and code 3 takes the cropped bitmap.
        if(requestCode == 2 && resultCode == RESULT_OK){
            // With a null tempFile the camera result is dropped without cropping.
            if(tempFile != null){
                cropImage(Uri.fromFile(tempFile));
            }
        }
        else if(requestCode == 1){
            if(data != null){
                Uri uri = data.getData();
                cropImage(uri);
            }
        }
        else if(requestCode == 3){
            // The cropped bitmap comes under the extra data because cropImage set return-data. A
            // null at any step ends handling without any notice.
            if(data != null){
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    Bitmap bmp = (Bitmap)bundle.getParcelable("data");
                    if(bmp != null){
                        imageAdapter.addImage(bmp);
                    }
                }
            }
        }
        // super runs after the local handling for every request code, including codes this class
        // doesn't use.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 按下后退按钮触发的事件
     * @param v 触发该事件的<code>View</code>，也就是后退按钮
     */
    public void goBack(View v){
        finish();
    }
    
    /**
     * 按下取消按钮触发的事件
     * @param v 触发该事件的<code>View</code>，也就是取消按钮
     */
    public void cancel(View v){
        // Has the same effect as goBack, and nothing picked is saved.
        finish();
    }
    
    /**
     * 按下保存按钮触发的事件。需要子类实现该方法
     * @param v 触发该事件的<code>View</code>，也就是保存按钮
     */
    public abstract void save(View v);
    
}
