package com.pelralia.silvercrestsws;

import com.pelralia.droid.app.BaseApplication;

public class MyApplication extends BaseApplication {
	
	/**
	 * Assigned in onCreate, so getInstance returns null before then.
	 */
	private static MyApplication instance = null ;
	
	/**
	 * Plain fields: enabled starts true, pending and loading start false.
	 */
	private boolean enabled = true ;
	private boolean pending = false ;
	private boolean loading = false ;
	
	public static MyApplication getInstance() {
		return instance ;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled ;
	}
	
	public void setPending(boolean pending) {
		this.pending = pending ;
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading ;
	}
	
	public boolean isEnabled() {
		return enabled ;
	}
	
	public boolean isPending() {
		return pending ;
	}
	
	public boolean isLoading() {
		return loading ;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate() ;
		instance = this ;
	}

}
