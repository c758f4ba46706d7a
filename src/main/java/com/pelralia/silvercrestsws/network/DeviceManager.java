/*
 * Process-wide cache of active devices. loadDevices fills it from DeviceDao, and findDevice,
 * addDevice, getDevices and disableAll all share that one list. loadDevices must run first,
 * because the list is null until then and findDevice and disableAll iterate it.
 */
package com.pelralia.silvercrestsws.network;

import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;

import java.util.Iterator;
import java.util.List;

public class DeviceManager {
    
    private static DeviceManager instance;
    
    private List devices;
    private final Object lock = new Object();
    
    private DeviceManager(){}
    
    public static DeviceManager getInstance(){
        if(instance == null){
            instance = new DeviceManager();
        }
        return instance;
    }
    
    /**
     * Linear scan that returns the first device whose MAC matches ignoring case, or null if none
     * does; a null mac argument throws.
     */
    public DeviceInfo findDevice(String mac){
        DeviceInfo dinfo = null;
        for(Iterator iter = devices.iterator(); iter.hasNext();){
            DeviceInfo di = (DeviceInfo) iter.next();
            if(mac.equalsIgnoreCase(di.getMacAddress())){
                dinfo = di;
                break;
            }
        }
        return dinfo;
    }
    
    /**
     * Devices are unique by MAC: adding a second device with the same address, in any letter case,
     * does nothing. A new device is stored through DeviceDao before it enters the list.
     */
    public void addDevice(DeviceInfo device){
        synchronized(lock){
            DeviceInfo dinfo = findDevice(device.getMacAddress());
            if(dinfo == null){
                new DeviceDao().addDevice(device, false);
                devices.add(device);
            }
        }
    }
    
    /**
     * Returns the live list, so callers see later additions; a later loadDevices assigns a new
     * list that callers holding this one will not see.
     */
    public List getDevices(){
        return devices;
    }
    
    public void loadDevices(){
        devices = new DeviceDao().getActiveDevices();
    }
    
    /**
     * Clears the remote-online flag in memory only; nothing is written through DeviceDao.
     */
    public void disableAll(){
        for(Iterator iter = devices.iterator(); iter.hasNext();){
            DeviceInfo device = (DeviceInfo) iter.next();
            device.setRemoteOnline(false);
        }
    }

}
