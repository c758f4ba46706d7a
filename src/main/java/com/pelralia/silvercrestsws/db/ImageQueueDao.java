/*
 * Keeps a per-user first-in, first-out queue of image names in t_image_queue. addImage appends a
 * row stamped with the current time, and getNextImage reads the row with the earliest time.
 * removeImage deletes that row by its _id, which moves the queue on. Reading removes nothing, so
 * an entry stays at the head until removeImage is called.
 */
package com.pelralia.silvercrestsws.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelralia.silvercrestsws.MyApplication;
import com.pelralia.silvercrestsws.device.TaskStatus;
import com.pelralia.silvercrestsws.preference.UserPrefs;

public class ImageQueueDao {
	
	private UserPrefs account;
	
	public ImageQueueDao(){
		Context cxt = MyApplication.getInstance();
		account = new UserPrefs(cxt);
	}
	
	/** Returns the oldest queued image of the current user, or null if the queue is empty. */
	public TaskStatus getNextImage(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		TaskStatus status = null;
		Cursor cursor = helper.query("SELECT * FROM t_image_queue WHERE username=? ORDER BY operation_time", new String[]{account.getUsername()});
		if(cursor.moveToFirst()){
			status = new TaskStatus();
			status.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			status.setImageName(cursor.getString(cursor.getColumnIndex("image_name")));
			status.setTimestamp(cursor.getLong(cursor.getColumnIndex("operation_time")));
		}
		cursor.close();
		return status;
	}
	
	public void addImage(TaskStatus status){
		ContentValues values = new ContentValues();
		values.put("username", account.getUsername());
		values.put("image_name", status.getImageName());
		// The queue order comes only from this timestamp; the time held in status is not used.
		values.put("operation_time", System.currentTimeMillis());
		DatabaseHelper helper = DatabaseHelper.getInstance();
		helper.insert("t_image_queue", values);
	}
	
	public void removeImage(TaskStatus status){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		// Only the id is used, so status should be one returned by getNextImage; addImage does not
		// set an id on the object it is given.
		helper.delete("t_image_queue", "_id=?", new String[]{status.getId()+""});
	}

}
