/*
 * Holds login state, server address and port, device MAC, session key and heartbeat interval in
 * one lazily created, process-wide instance.
 */
package com.pelralia.silvercrestsws.device;

public class AppConfig {
	
	private static AppConfig instance;
	
	public boolean loggedIn;
	public int serverPort;
	public String serverIp;
	public String macAddress;	
	public String sessionKey;
	
	public int heartbeatInterval;
	
	private AppConfig(){
		
	}
	
	public static AppConfig getInstance(){
		if(instance == null){
			instance = new AppConfig();
		}
		return instance;
	}

}
