/*
 * Uploads at most one queued device image per run, as a multipart post carrying the account
 * credentials, the image name and the file itself. The queue entry is removed when the upload
 * returns true or when the file no longer exists locally, so a failed upload stays queued. An
 * image-syncing flag on MyApplication keeps runs from overlapping and is cleared in finally on
 * every exit path.
 */
package com.pelralia.silvercrestsws.network;

import android.content.Context;
import android.util.Log;

import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.MyApplication;
import com.pelralia.silvercrestsws.db.ImageQueueDao;
import com.pelralia.silvercrestsws.device.TaskStatus;
import com.pelralia.silvercrestsws.preference.UserPrefs;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class SynchUpImageTask extends AbstractHttpTask {
	
	private UserPrefs accountStore;
	
	public SynchUpImageTask(Context context){
		accountStore = new UserPrefs(context);
	}

	@Override
	public void run() {
		// logged out: nothing to sync until the next login
		if(accountStore.getUsername() == null){
			return;
		}
		if(!MyApplication.getInstance().isImageSyncing()){
			MyApplication.getInstance().setImageSyncing(true);
			try{
				ImageQueueDao dao = new ImageQueueDao();
				TaskStatus status = dao.getNextImage();
				if(status != null){
					String imageName = status.getImageName();
					// An entry with an empty name is left in the queue and the run ends, while the
					// finally block still clears the flag.
					if(!StringUtil.isEmpty(imageName)){
						File dir = new FileStorage().getImageDir();
						File file = new File(dir, imageName);
						// A missing file can never be uploaded, so its entry is dropped rather
						// than kept for another attempt.
						if(file.exists()){
							MultipartEntity entity = new MultipartEntity();
							Charset charset = Charset.forName("UTF-8");
							try {
								entity.addPart("accessKey", new StringBody("YOUR_ACCESS_KEY", charset));
								entity.addPart("username", new StringBody(accountStore.getUsername(), charset));
								entity.addPart("password", new StringBody(accountStore.getPassword(), charset));
								entity.addPart("imageName", new StringBody(imageName, charset));
							} 
							catch (UnsupportedEncodingException e1) {
								Log.e("SynchUpImageTask", e1.getMessage(), e1);
							}
							entity.addPart("file", new FileBody(file));
							
							boolean ret = false;
						    String url = "https://server.example/device/image/upload";
						    try {
								ret = postEntity(url, entity);
							} 
						    catch (Exception e) {
						    	Log.e("SynchUpImageTask", e.getMessage(), e);
							}
						    // On a false return or an exception the entry stays in the queue, so a
						    // later run can try it again.
						    if(ret){
						    	dao.removeImage(status);
						    }
						}
						else{
							//本地上没有要上传的图片，跳过
					    	dao.removeImage(status);
						}
					}
					else{
						//队列中的图片名为空
						return;
					}
				}
			}
			finally{
				MyApplication.getInstance().setImageSyncing(false);
			}
		}
	}
	
}
