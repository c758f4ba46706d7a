package com.pelralia.silvercrestsws.device;

public class AppConfig {
	
	private static AppConfig instance;
	
	public boolean debug;
	public int loginType;
	public String account;
	public String token;	
	public String serverUrl;
	
	public int timeout;
	
	private AppConfig(){
		
	}
	
	/**
	 * The instance is created on the first call, and every caller then shares it and its public
	 * fields.
	 */
	public static AppConfig getInstance(){
		if(instance == null){
			instance = new AppConfig();
		}
		return instance;
	}

}
