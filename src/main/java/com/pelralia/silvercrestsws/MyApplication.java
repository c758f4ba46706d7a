/*
 * Application subclass that publishes itself as a static singleton in onCreate and holds three
 * boolean flags, each with a plain getter and setter.
 */
package com.pelralia.silvercrestsws;

import com.pelralia.droid.app.BaseApplication;

public class MyApplication extends BaseApplication {
	
	/**
	 * Stays null until onCreate runs, so getInstance returns null before the application is
	 * created.
	 */
	private static MyApplication instance = null ;
	
	/**
	 * Plain fields: networkStartPending starts true, deviceSyncing and imageSyncing start false.
	 */
	private boolean networkStartPending = true ;
	private boolean deviceSyncing = false ;
	private boolean imageSyncing = false ;
	
	public static MyApplication getInstance() {
		return instance ;
	}
	
	public void setNetworkStartPending(boolean networkStartPending) {
		this.networkStartPending = networkStartPending ;
	}
	
	public void setDeviceSyncing(boolean deviceSyncing) {
		this.deviceSyncing = deviceSyncing ;
	}
	
	public void setImageSyncing(boolean imageSyncing) {
		this.imageSyncing = imageSyncing ;
	}
	
	public boolean isNetworkStartPending() {
		return networkStartPending ;
	}
	
	public boolean isDeviceSyncing() {
		return deviceSyncing ;
	}
	
	public boolean isImageSyncing() {
		return imageSyncing ;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate() ;
		// Assigned after super.onCreate, so the base class setup is complete before other code can
		// reach the instance.
		instance = this ;
	}

}
