/*
 * Stores the current user's RF devices in t_rf_device, each tied to a parent device by mac and
 * told apart by address_code. It tracks changes the same way as DeviceDao: each write stamps
 * last_operation and sets operation_type to 1, 2 or 3. is_synch is 0 for local changes and 1 for
 * server writes, and is_deleted marks soft deletes until applySyncResult removes the row.
 * DeviceDao.markDevicesDeleted also flags these rows by mac. Reads go through fromCursor, and
 * existsByAddress checks address codes across all users.
 */
package com.pelralia.silvercrestsws.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelralia.silvercrestsws.MyApplication;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.preference.UserPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RfDeviceDao {
	
	private UserPrefs account;
	
	public RfDeviceDao(){
		Context cxt = MyApplication.getInstance();
		account = new UserPrefs(cxt);
	}
	
	/**
	 * Other methods rely on this mapping: _id goes to id, operation_type to operation, is_synch to
	 * syncState and is_deleted to deleted.
	 */
	private RfDevice fromCursor(Cursor cursor){
		RfDevice rf = new RfDevice();
		rf.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		rf.setMacAddress(cursor.getString(cursor.getColumnIndex("mac")));
		rf.setDeviceName(cursor.getString(cursor.getColumnIndex("name")));
		rf.setImageName(cursor.getString(cursor.getColumnIndex("image_name")));
		rf.setType(cursor.getInt(cursor.getColumnIndex("type")));
		rf.setAddressCode(cursor.getString(cursor.getColumnIndex("address_code")));
		rf.setLastOperation(cursor.getLong(cursor.getColumnIndex("last_operation")));
		rf.setOperation(cursor.getInt(cursor.getColumnIndex("operation_type")));
		rf.setSyncState(cursor.getInt(cursor.getColumnIndex("is_synch")));
		rf.setDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
		return rf;
	}
	
	/**
	 * Returns rows flagged as deleted as well, in no stated order.
	 */
	public List getAllRfDevices(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		Cursor cursor = helper.query("SELECT * FROM t_rf_device WHERE username=?", new String[]{account.getUsername()});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}
	
	public List getRfDevicesByMac(String macAddress){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		// Returns the active RF devices under one parent device's mac.
		Cursor cursor = helper.query("SELECT * FROM t_rf_device WHERE username=? AND mac=? AND is_deleted=0", new String[]{account.getUsername(), macAddress});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}
	
	/** A synced delete removes the row; any other synced operation only marks it as synchronised. */
	public void applySyncResult(RfDevice rf){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		// operation holds operation_type, where 3 is the delete set by markRfDevicesDeleted or
		// DeviceDao.markDevicesDeleted. id holds the row _id.
		if(rf.getOperation()==3){
			helper.delete("t_rf_device", "_id=?", new String[]{rf.getId()+""});
		}
		else{
			ContentValues values = new ContentValues();
			values.put("is_synch", 1);
			helper.update("t_rf_device", values, "_id=?", new String[]{rf.getId()+""});
		}
	}
	
	public void updateRfDevice(RfDevice rf, boolean fromServer){
		ContentValues values = new ContentValues();
		values.put("name", rf.getDeviceName());
		values.put("image_name", rf.getImageName());
		values.put("type", rf.getType());
		values.put("last_operation", System.currentTimeMillis());
		values.put("operation_type", 2);
		values.put("is_synch", 0);
		// A server update also clears is_deleted, which brings back a row that was flagged deleted
		// locally.
		if(fromServer){
			values.put("is_synch", 1);
			values.put("is_deleted", 0);
		}
		else{
			values.put("is_synch", 0);
		}
		DatabaseHelper helper = DatabaseHelper.getInstance();
		// Matches on user, parent mac and address code together, so an RF device can be updated
		// only by its address code, not by its _id.
		helper.update("t_rf_device", values, "username=? AND mac=? AND address_code=?", new String[]{account.getUsername(), rf.getMacAddress(), rf.getAddressCode()});
	}
	
	/**
	 * Soft delete by the _id held in id. One values object serves every row, so all rows get the
	 * same timestamp.
	 */
	public void markRfDevicesDeleted(List list){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		ContentValues values = new ContentValues();
		values.put("last_operation", System.currentTimeMillis());
		values.put("operation_type", 3);
		values.put("is_synch", 0);
		values.put("is_deleted", 1);
		Iterator it = list.iterator();
		while(it.hasNext()){
			RfDevice rf = (RfDevice)it.next();
			// Unlike DeviceDao.markDevicesDeleted, this matches by _id, so only objects read back
			// from the table can be flagged.
			helper.update("t_rf_device", values, "_id=?", new String[]{rf.getId()+""});
		}
	}
	
	public void addRFDevice(RfDevice rf, boolean fromServer){
		ContentValues values = new ContentValues();
		values.put("username", account.getUsername());
		values.put("mac", rf.getMacAddress());
		values.put("name", rf.getDeviceName());
		values.put("image_name", rf.getImageName());
		values.put("type", rf.getType());
		values.put("address_code", rf.getAddressCode());
		values.put("last_operation", System.currentTimeMillis());
		values.put("operation_type", 1);
		// A server insert is already synchronised, so it is stored with is_synch 1 and is not sent
		// back.
		if(fromServer){
			values.put("is_synch", 1);
		}
		else{
			values.put("is_synch", 0);
		}
		values.put("is_deleted", 0);
		DatabaseHelper helper = DatabaseHelper.getInstance();
		helper.insert("t_rf_device", values);
	}
	
	public List getActiveRfDevices(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		// Leaves out soft-deleted rows; unlike getActiveDevices, no ORDER BY is given.
		Cursor cursor = helper.query("SELECT * FROM t_rf_device WHERE username=? AND is_deleted=0", new String[]{account.getUsername()});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}
	
	public void removeRfDevice(RfDevice rf){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		// Hard delete by the _id held in id, leaving no record to sync.
		helper.delete("t_rf_device", "_id=?", new String[]{rf.getId()+""});
	}
	
	public boolean existsByAddress(String address){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		boolean res = false;
		// There is no username filter, so an address code used by any user counts. Finding one row
		// is enough to return true.
		Cursor cursor = helper.query("SELECT * FROM t_rf_device WHERE address_code=?", new String[]{address});
		if(cursor.moveToFirst()){
			res = true;
		}
		cursor.close();
		return res;
	}
	
	public List getUnsyncedRfDevices(){
		DatabaseHelper helper = DatabaseHelper.getInstance();
		List list = new ArrayList();
		// The oldest change comes first, so pending changes can be sent in the order they were
		// made.
		Cursor cursor = helper.query("SELECT * FROM t_rf_device WHERE username=? AND is_synch=0 ORDER BY last_operation", new String[]{account.getUsername()});
		while(cursor.moveToNext()){
			list.add(fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

}
