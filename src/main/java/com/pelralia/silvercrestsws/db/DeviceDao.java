/*
 * Reads and writes the current user's devices in t_device and records each local change so that it
 * can be synchronised later. Each write stamps last_operation with the current time and sets
 * operation_type to 1 when inserting, 2 when updating and 3 when flagging a delete. Local writes
 * set is_synch to 0, and writes with fromServer set it to 1. markDevicesDeleted only flags rows;
 * getUnsyncedDevices returns pending rows, oldest first, and applySyncResult then removes the
 * synced deletes or marks the other rows as synchronised. Every read maps its rows through
 * fromCursor.
 */
package com.pelralia.silvercrestsws.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.MyApplication;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.preference.UserPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceDao {
	
	/**
	 * Supplies the username that the reads, the inserts and the mac-based updates use to keep each
	 * user's rows apart.
	 */
	private UserPrefs account;
	
	public DeviceDao(){
		Context cxt = MyApplication.getInstance();
		account = new UserPrefs(cxt);
	}
	
	/**
	 * Other methods rely on this mapping: _id goes to id, order_number to sortIndex,
	 * operation_type to operation, is_synch to syncState and is_deleted to deleted.
	 */
	private DeviceInfo fromCursor(Cursor cursor){
		DeviceInfo device = new DeviceInfo();
		device.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		device.setMacAddress(cursor.getString(cursor.getColumnIndex("mac")));
		device.setDeviceName(cursor.getString(cursor.getColumnIndex("name")));
		device.setImageName(cursor.getString(cursor.getColumnIndex("image_name")));
		device.setCompanyCode(cursor.getString(cursor.getColumnIndex("company_code")));
		device.setDeviceType(cursor.getString(cursor.getColumnIndex("device_type")));
		device.setAuthCode(cursor.getString(cursor.getColumnIndex("auth_code")));
		device.setSortIndex(cursor.getInt(cursor.getColumnIndex("order_number")));
		device.setLastOperation(cursor.getLong(cursor.getColumnIndex("last_operation")));
		device.setOperation(cursor.getInt(cursor.getColumnIndex("operation_type")));
		device.setSyncState(cursor.getInt(cursor.getColumnIndex("is_synch")));
		device.setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
		return device;
	}
	
	/**
	 * Returns rows flagged as deleted as well, in no stated order.
	 */
	public List getAllDevices(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		Cursor cursor = helper.query("SELECT * FROM t_device WHERE username=?", new String[]{account.getUsername()});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}
	
	/** A synced delete removes the row; any other synced operation only marks it as synchronised. */
	public void applySyncResult(DeviceInfo device){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		// operation holds operation_type, and 3 is the delete set by markDevicesDeleted. id
		// holds the row _id.
		if(device.getOperation()==3){
			helper.delete("t_device", "_id=?", new String[]{device.getId()+""});
		}
		else{
			ContentValues values = new ContentValues();
			values.put("is_synch", 1);
			helper.update("t_device", values, "_id=?", new String[]{device.getId()+""});
		}
	}
	
	public void updateDevice(DeviceInfo device, boolean fromServer){
		// The row is found by username and mac, so an update without a mac is dropped; a mac with
		// no row updates nothing and gives no error.
		if(StringUtils.isEmpty(device.getMacAddress())){
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", device.getDeviceName());
		values.put("image_name", device.getImageName());
		values.put("company_code", device.getCompanyCode());
		values.put("device_type", device.getDeviceType());
		values.put("auth_code", device.getAuthCode());
		values.put("order_number", device.getSortIndex());
		values.put("last_operation", System.currentTimeMillis());
		values.put("operation_type", 2);
		// A server update also clears is_deleted, which brings back a row that was flagged deleted
		// here.
		if(fromServer){
			values.put("is_synch", 1);
			values.put("is_deleted", 0);
		}
		else{
			values.put("is_synch", 0);
		}
		DatabaseHelper helper = DatabaseHelper.getInstance();
		helper.update("t_device", values, "username=? AND mac=?", new String[]{account.getUsername(), device.getMacAddress()});
	}
	
	/**
	 * All rows share one values object and so get the same timestamp. Each mac also flags the
	 * matching t_rf_device rows, so the RF devices under a deleted device are soft-deleted with
	 * it. An empty list changes nothing.
	 */
	public void markDevicesDeleted(List list){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		ContentValues values = new ContentValues();
		values.put("last_operation", System.currentTimeMillis());
		values.put("operation_type", 3);
		values.put("is_synch", 0);
		values.put("is_deleted", 1);
		Iterator it = list.iterator();
		while(it.hasNext()){
			DeviceInfo device = (DeviceInfo)it.next();
			helper.update("t_device", values, "username=? AND mac=?", new String[]{account.getUsername(), device.getMacAddress()});
			helper.update("t_rf_device", values, "username=? AND mac=?", new String[]{account.getUsername(), device.getMacAddress()});
		}
	}
	
	public void addDevice(DeviceInfo device, boolean fromServer){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		ContentValues values = new ContentValues();
		values.put("username", account.getUsername());
		values.put("mac", device.getMacAddress());
		values.put("name", device.getDeviceName());
		values.put("image_name", device.getImageName());
		values.put("auth_code", device.getAuthCode());
		values.put("company_code", device.getCompanyCode());
		values.put("device_type", device.getDeviceType());
		if(fromServer){
			values.put("order_number", device.getSortIndex());
			values.put("is_synch", 1);
		}
		else{
			// a locally added device is placed after the highest stored order number
			int order = 0;
			// The query has no username filter, so the maximum is taken over every user's rows;
			// for example, a stored maximum of 4 gives the new device order 5.
			Cursor cursor = helper.query("SELECT max(order_number) FROM t_device", null);
			if(cursor.moveToFirst()){
				order = cursor.getInt(0) + 1;
			}
			cursor.close();
			// The index is also written back to the passed object, so the caller sees the order
			// that was stored.
			device.setSortIndex(order);
			values.put("order_number", order);
			values.put("is_synch", 0);
		}
		// These last three columns are set the same way on both paths, so a new row is always
		// flagged as an insert and not deleted.
		values.put("last_operation", System.currentTimeMillis());
		values.put("operation_type", 1);
		values.put("is_deleted", 0);
		helper.insert("t_device", values);
	}
	
	public List getActiveDevices(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		// Leaves out soft-deleted rows and sorts by order_number ascending, the index that
		// addDevice assigns.
		Cursor cursor = helper.query("SELECT * FROM t_device WHERE username=? AND is_deleted=0 ORDER BY order_number", new String[]{account.getUsername()});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Hard delete by the _id held in id, leaving no record to sync.
	 */
	public void removeDevice(DeviceInfo device){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		// Unlike markDevicesDeleted, this does not touch t_rf_device rows with the same mac.
		helper.delete("t_device", "_id=?", new String[]{device.getId()+""});
	}
	
	public List getUnsyncedDevices(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		// The oldest change comes first, so pending changes can be sent in the order they were
		// made.
		Cursor cursor = helper.query("SELECT * FROM t_device WHERE username=? AND is_synch=0 ORDER BY last_operation", new String[]{account.getUsername()});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

}
