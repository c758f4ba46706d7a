/*
 * Pulls the account's Wi-Fi and RF device lists from the server into the local database, then
 * downloads any missing device images. run calls syncWifiDevices, syncRfDevices and syncImages in
 * that order, so the image pass reads active rows already merged from the server. It then always
 * sends message 13107, because every failure inside is only logged or skipped. Each list merge
 * reads all local rows, updates or adds the server entries, and removes local rows the server no
 * longer reports, all inside one database transaction. Local rows whose sync state is not 1 are
 * never overwritten or removed by a merge.
 */
package com.pelralia.silvercrestsws.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.db.DatabaseHelper;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.preference.UserPrefs;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SynchDownDataTask extends AbstractHttpTask {
	
	private UserPrefs accountStore;
	private FileStorage storageDir;
	private Handler handler;
	
	public SynchDownDataTask(Context context, Handler handler){
		this.handler = handler;
		accountStore = new UserPrefs(context);
		storageDir = new FileStorage();
	}
	
	/**
	 * Linear scan that returns the first entry whose MAC address equals the given one, or null
	 * when none does.
	 */
	private DeviceInfo findWifiDevice(List<DeviceInfo> list, String macAddress){
		DeviceInfo info = null;
		for(DeviceInfo obj : list){
			if(obj.getMacAddress().equals(macAddress)){
				info = obj;
				break;
			}
		}
		return info;
	}
	
	/**
	 * RF entries are identified by the pair of MAC address and address code, so two RF devices
	 * behind the same MAC match only when their address codes are also equal.
	 */
	private RfDevice findRfDevice(List<RfDevice> list, String macAddress, String addressCode){
		RfDevice rf = null;
		for(RfDevice obj : list){
			if(obj.getMacAddress().equals(macAddress) && obj.getAddressCode().equals(addressCode)){
				rf = obj;
				break;
			}
		}
		return rf;
	}
	
	private void syncWifiDevices(){
		Uri.Builder builder = Uri.parse("https://server.example/api/device/wifi/list").buildUpon();
		builder.appendQueryParameter("accessKey", "YOUR_ACCESS_KEY");
		builder.appendQueryParameter("username", accountStore.getUsername());
		builder.appendQueryParameter("password", accountStore.getPassword());
		String url = builder.build().toString();
		
		String ret = null;
		try {
			ret = fetchText(url);
		} 
		catch (Exception e) {
			Log.e("SynchDownDataTask", e.getMessage(), e);
		}
		// A failed fetch leaves ret null, and a blank body is treated the same way. Both return
		// before the transaction starts and leave the local table unchanged, whereas an empty
		// parsed list would delete every synced row.
		if(StringUtil.isBlank(ret)){
			return;
		}
		List<DeviceInfo> list = DeviceInfo.parseDeviceList(ret);
		DatabaseHelper helper = DatabaseHelper.getInstance();
		helper.beginTransaction();
		DeviceDao dao = new DeviceDao();
		//1. 读取本地wifi列表
		List<DeviceInfo> localDevices = dao.getAllDevices();
		for(DeviceInfo info : list){
			DeviceInfo localDevice = findWifiDevice(localDevices, info.getMacAddress());
			if(localDevice == null){
				dao.addDevice(info, true);
			}
			else{
				// Only rows in sync state 1 take the server copy. A row in any other state keeps
				// its local values but is still taken out of the deletion candidates below.
				if(localDevice.getSyncState() == 1){
					dao.updateDevice(info, true);
				}
				// Removing matched rows means that after this loop localDevices holds only the
				// local devices absent from the server list, and the next loop deletes those.
				localDevices.remove(localDevice);
			}
		}
		//2. 处理服务器端已不存在的本地wifi设备
		for(DeviceInfo obj : localDevices){
			// Example: local A (state 1), B (state 1) and C (state 2), with server list [A]. A is
			// updated above, B is removed here, and C stays.
			if(obj.getSyncState() == 1){
				dao.removeDevice(obj);
			}
		}
		// Marking the transaction successful before ending it commits this pass's adds, updates
		// and removals together.
		helper.setTransactionSuccessful();
		helper.endTransaction();
	}
	
	private void syncRfDevices(){
		Uri.Builder builder = Uri.parse("https://server.example/api/device/rf/list").buildUpon();
		builder.appendQueryParameter("accessKey", "YOUR_ACCESS_KEY");
		builder.appendQueryParameter("username", accountStore.getUsername());
		builder.appendQueryParameter("password", accountStore.getPassword());
		String url = builder.build().toString();
		
		String ret = null;
		try {
			ret = fetchText(url);
		} 
		catch (Exception e) {
			Log.e("SynchDownDataTask", e.getMessage(), e);
		}
		if(StringUtil.isBlank(ret)){
			return;
		}
		List<RfDevice> list = RfDevice.parseRfDeviceList(ret);
		DatabaseHelper helper = DatabaseHelper.getInstance();
		helper.beginTransaction();
		RfDeviceDao dao = new RfDeviceDao();
		//1.读取本地RF列表
		List<RfDevice> localRfDevices = dao.getAllRfDevices();
		for(RfDevice rf : list){
			RfDevice localRf = findRfDevice(localRfDevices, rf.getMacAddress(), rf.getAddressCode());
			if(localRf == null){
				dao.addRFDevice(rf, true);
			}
			else{
				if(localRf.getSyncState() == 1){
					dao.updateRfDevice(rf, true);
				}
				// This uses the same leftover scheme as the Wi-Fi pass, keyed by MAC plus address
				// code.
				localRfDevices.remove(localRf);
			}
		}
		//2.处理服务器端已不存在的本地RF设备
		for(RfDevice obj : localRfDevices){
			if(obj.getSyncState() == 1){
				dao.removeRfDevice(obj);
			}
		}
		helper.setTransactionSuccessful();
		helper.endTransaction();
	}
	
	/**
	 * Canonicalizes both paths so that ".", ".." and symbolic links are resolved, then requires
	 * the file to lie under the directory. For example, image name "../a.png" resolves outside and
	 * is rejected. The trailing separator stops a sibling such as "images2/x" from matching base
	 * "images". A null dir falls back to the current working directory, and an IOException counts
	 * as outside.
	 */
	private boolean isInStorageDir(File dir, File file){
		File base = (dir != null) ? dir : new File("");
		try {
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Image names come from the active Wi-Fi and RF device rows, so each one is path-checked
	 * before it is used as a file name inside the image directory.
	 */
	private void syncImages(){
		File dir = storageDir.getImageDir();
		DeviceDao deviceDao = new DeviceDao();
		List<DeviceInfo> devices = deviceDao.getActiveDevices();
		for(DeviceInfo info : devices){
			String imageName = info.getImageName();
			if(StringUtil.isEmpty(imageName)){
				continue;
			}
			File file = new File(dir, imageName);
			if(!isInStorageDir(dir, file)){
				continue;
			}
			// A zero-length file is deleted first so that the next check sees it as missing and
			// downloads it again.
			if(file.exists() && (file.length() == 0)){
				//删除掉损坏的文件
				file.delete();
			}
			if(!file.exists()){
				//下载图片文件
				String url = "http://server.example/UploadedFile/" + imageName;
				try {
					// A failed download is only logged, and the loop moves on. The next run tries
					// again if the file is still absent or empty.
					downloadFile(url, file);
				} 
				catch (Exception e) {
					Log.e("SynchDownDataTask", e.getMessage(), e);
				}
			}
		}
		RfDeviceDao rfDeviceDao = new RfDeviceDao();
		List<RfDevice> rfDevices = rfDeviceDao.getActiveRfDevices();
		for(RfDevice rf : rfDevices){
			String imageName = rf.getImageName();
			if(StringUtil.isEmpty(imageName)){
				continue;
			}
			File file = new File(dir, imageName);
			if(!isInStorageDir(dir, file)){
				continue;
			}
			if(file.exists() && (file.length() == 0)){
				//删除掉损坏的文件
				file.delete();
			}
			if(!file.exists()){
				//下载图片文件
				String url = "http://server.example/UploadedFile/" + imageName;
				try {
					downloadFile(url, file);
				}
				catch (Exception e) {
					Log.e("SynchDownDataTask", e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void run() {
		syncWifiDevices();
		syncRfDevices();
		syncImages();
		// This message is sent after all three passes, regardless of how many of them succeeded.
		handler.sendEmptyMessage(13107);
	}

}
