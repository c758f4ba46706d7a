/*
 * Keeps one Wi-Fi multicast lock for the whole app behind a lazily created singleton that gets the
 * WifiManager from the application instance. acquireLock creates the lock on first use and
 * acquires it only when it is not held, and releaseLock releases it only while it is held, so
 * repeated calls never stack acquisitions.
 */
package com.pelralia.silvercrestsws.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelralia.silvercrestsws.MyApplication;

public class MulticastLockManager {
	
	private WifiManager wifiManager;
	private WifiManager.MulticastLock multicastLock;
	
	private static MulticastLockManager instance;
	
	private MulticastLockManager(){
		MyApplication mApp = MyApplication.getInstance();
		wifiManager = (WifiManager)mApp.getSystemService(Context.WIFI_SERVICE);
	}
	
	public static MulticastLockManager getInstance() {
		if (instance == null) {
			instance = new MulticastLockManager();
		}
		return instance;
	}
	
	public void acquireLock() {
		if (multicastLock == null) {
			multicastLock = wifiManager.createMulticastLock("wifi multicast");
		}
		if (multicastLock != null && !multicastLock.isHeld()) {
			multicastLock.acquire();
			Log.d("NetworkManager", "acquire wifi multicast lock.");
		}
	}

	public void releaseLock() {
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
			Log.d("NetworkManager", "release wifi multicast lock.");
		}
	}

}
