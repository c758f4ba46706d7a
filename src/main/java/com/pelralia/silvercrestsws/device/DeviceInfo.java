package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelralia.droid.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device record filled from the server's list JSON. Only orderNumber and macAddress survive
 * parcelling.
 */
public class DeviceInfo implements Parcelable {
	
	private int orderNumber;
	private String macAddress;
	private boolean online;
	private int status;
	private String companyCode;
	private String deviceType;
	private String authCode;
	private boolean locked;
	private boolean autoUpdate = false;
	private String room;
	private int channel;		
	private String deviceName;
	private String imageName;
	private long lastOperation;
	private String model;
	private String location;
	private String alias;
	private String firmware;
	private int hardwareVersion;
	private int protocolVersion;
	private boolean favorite;
	private boolean shared = false;	
	private boolean bound = false;		
	private int sequence = 0;
	private int rssi;
	private int battery;
	
	/**
	 * These lists start null until set. The setters store the caller's list itself, so the getters
	 * return that same instance.
	 */
	private List timers;
	private List groups;
	private List scenes;
	
	public DeviceInfo() {
		
	}
	
	public DeviceInfo(int orderNumber, String macAddress) {
		this.orderNumber = orderNumber;
		this.macAddress = macAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every other field is dropped, including online, the flags and the timer, group and scene
	 * lists, so the copy read back has null, 0 or false there. The order must match
	 * DeviceInfoCreator.readInfo.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(orderNumber);
		parcel.writeString(macAddress);
	}
	
	public static final Parcelable.Creator CREATOR = new DeviceInfoCreator();
	
	/**
	 * Returns an empty list, never null, when the input is null or empty or the root has no "list"
	 * array. Missing keys give "" for strings and 0 for numbers. orderNumber is not set here and
	 * stays 0.
	 */
	public static List parseDeviceList(String json){
		List list = new ArrayList();		
		if(StringUtil.isEmpty(json)) {
			return list;
		}			
        // A JSON error, including a malformed root or an element that is not an object, is logged
        // and ends parsing. Devices read before it are still returned.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.optJSONArray("list");
            if(array != null){
            	for(int i=0; i<array.length(); i++){
	            	JSONObject obj = array.getJSONObject(i);
	            	DeviceInfo info = new DeviceInfo();
	            	info.setMacAddress(obj.optString("macAddress"));
	            	info.setCompanyCode(obj.optString("companyCode"));
	            	info.setDeviceType(obj.optString("deviceType"));
	            	info.setAuthCode(obj.optString("authCode"));
	            	info.setDeviceName(obj.optString("deviceName"));
	            	info.setImageName(obj.optString("imageName"));
	            	info.setStatus(obj.optInt("orderNumber"));
	            	info.setLastOperation(obj.optLong("lastOperation"));
	            	list.add(info);
	            } 
            }           
        } catch (JSONException e) {
        	Log.e("Device", e.getMessage(), e);
        }       
        return list;
	}
	
	public int getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getCompanyCode() {
		return companyCode;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isAutoUpdate() {
		return autoUpdate;
	}
	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	public long getLastOperation() {
		return lastOperation;
	}
	public void setLastOperation(long lastOperation) {
		this.lastOperation = lastOperation;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getFirmware() {
		return firmware;
	}
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}
	public int getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	public int getProtocolVersion() {
		return protocolVersion;
	}
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public boolean isShared() {
		return shared;
	}
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	public boolean isBound() {
		return bound;
	}
	public void setBound(boolean bound) {
		this.bound = bound;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public int getRssi() {
		return rssi;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public List getTimers() {
		return timers;
	}
	public void setTimers(List timers) {
		this.timers = timers;
	}
	public List getGroups() {
		return groups;
	}
	public void setGroups(List groups) {
		this.groups = groups;
	}
	public List getScenes() {
		return scenes;
	}
	public void setScenes(List scenes) {
		this.scenes = scenes;
	}

}
