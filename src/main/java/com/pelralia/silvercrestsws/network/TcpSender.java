package com.pelralia.silvercrestsws.network;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelralia.droid.util.ByteUtil;
import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.device.AppConfig;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton around one persistent socket. Every send method goes through write, so nothing is sent
 * unless reconnect has left a connected socket.
 */
@SuppressLint("NewApi")
public class TcpSender {
	
	private static TcpSender instance;
	private Socket socket;	
	private OutputStream outputStream;
	private InputStream inputStream;
	private AppConfig config;
	
	/**
	 * Each new instance overwrites the shared config macAddress. The query and get-info packets are
	 * built from this value until something else changes it.
	 */
	private TcpSender(){
		config = AppConfig.getInstance();
		config.macAddress = "FFFFFFFFFFFF";
	}
	
	/**
	 * Lazy creation with no synchronization; the first caller creates the instance.
	 */
	public static TcpSender getInstance(){
		if(instance == null){
			instance = new TcpSender();
		}
		return instance;
	}
	
	/**
	 * Drops data without error if the socket is null, closed or not connected, if the stream is
	 * null, or if data is empty. A write failure is only logged, so callers never learn that it
	 * failed.
	 */
	private void write(byte[] data){
		if(socket != null && !socket.isClosed() && socket.isConnected()){
			if(outputStream != null){
				if(!ByteUtil.isEmpty(data)){
					try {
						outputStream.write(data);
						outputStream.flush();
					} catch (IOException ex) {
						Log.e("TcpSender", ex.getMessage(), ex);
					}
				}
			}
		}
	}
	
	public void connect(Handler handler) {
		// Short-lived connection; the persistent socket and stream fields are left untouched.
		Socket socket = null;
		try {
			socket = new Socket();
			socket.setTcpNoDelay(true);
			// The 6000 ms read timeout caps each blocking read in parseStream. A timeout throws
			// and is caught below like any other failure.
			socket.setSoTimeout(6000);
			socket.connect(new InetSocketAddress("cloud-server.example", 9531), 6000);		
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();		
			//query 
			byte[] packetBytes = PacketBuilder.buildQueryPacket(config.macAddress);
			outputStream.write(packetBytes);
			outputStream.flush();
			PacketParser.parseStream(inputStream, "0123456789abcdef");		
			// reconnect uses serverIp as the host and serverPort as the port, so 4098 is posted only
			// when both are set.
			if(config.serverIp != null && config.serverPort != 0){
				handler.sendEmptyMessage(4098);
			}
		} catch (Exception ex) {
			Log.e("TcpSender", ex.getMessage(), ex);
		} finally {
			// Runs on success and on failure. Close errors are ignored because the socket is
			// discarded anyway.
			if(socket != null){
				try {
					socket.close();
				} catch (IOException ex) {
					
				}
			}
		}
	}
	
	/**
	 * Every send method here has the same gate: it does nothing unless info is non-null, loggedIn is
	 * on and sessionKey is non-empty.
	 */
	public void sendQuery(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildSyncPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendEventBundle(DeviceInfo info, Bundle bundle){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				// Sends the bundle twice, rebuilding the packet on each pass.
				for(int i=0; i<2; i++){
					byte[] packetBytes = PacketBuilder.buildBundlePacket(info, config.sessionKey, bundle);
					write(packetBytes);
				}
			}
		}
	}
	
	public void sendEventAttribute(DeviceInfo info, DeviceState state){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildStatePacket(info, config.sessionKey, state);
				write(packetBytes);
			}
		}
	}
	
	public void sendEventValue(DeviceInfo info, ControlPacket packet){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildCommandPacket(info, config.sessionKey, packet);
				write(packetBytes);
			}
		}
	}
	
	public void sendEventList(DeviceInfo info, ArrayList<ControlPacket> list){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				// One packet per entry; an empty list sends nothing, and a null list throws
				// NullPointerException.
				for(ControlPacket packet : list){
					byte[] packetBytes = PacketBuilder.buildLevelPacket(info, config.sessionKey, packet.getId());
					write(packetBytes);
				}
			}
		}
	}
	
	public void sendAllStatus(){
		if(config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				List<DeviceInfo> devices = DeviceManager.getInstance().getDevices();
				for(DeviceInfo device : devices){
					byte[] packetBytes = PacketBuilder.buildSwitchPacket(device, config.sessionKey, true);
					write(packetBytes);
				}
			}
		}
	}
	
	/**
	 * Any existing socket is closed first, so this always starts from a new connection.
	 */
	public void reconnect(Handler handler){
		disconnect();
		try {			
			socket = new Socket();
			// Unlike connect, no read timeout is set, so parseStream waits until data arrives or
			// the socket closes.
			socket.setTcpNoDelay(true);
			// Host comes from serverIp and port from serverPort. A port outside 0–65535 throws
			// IllegalArgumentException, which is caught below.
			socket.connect(new InetSocketAddress(config.serverIp, config.serverPort), 6000);		
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			byte[] packetBytes = PacketBuilder.buildGetInfoPacket(config.macAddress);
			outputStream.write(packetBytes);
			outputStream.flush();
			PacketParser.parseStream(inputStream, "0123456789abcdef");
			// This only checks for non-null. An empty serverUrl still posts the handler messages,
			// but the three sends then do nothing.
			if(config.loggedIn && config.sessionKey != null){
				handler.removeMessages(8193);		
				handler.sendEmptyMessage(8194);
				handler.sendEmptyMessage(8196);
				// Order: the login ack first, then a heartbeat for each device, then brightness
				// for each device.
				sendLogin();
				sendAllDeviceState();
				sendAllStatus();
			}
		} catch (Exception ex) {
			Log.e("TcpSender", ex.getMessage(), ex);
		} 
	}
	
	public void sendDeviceInfo(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildRequestPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendAllDeviceState(){
		if(config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				List<DeviceInfo> devices = DeviceManager.getInstance().getDevices();
				for(DeviceInfo device : devices){
					byte[] packetBytes = PacketBuilder.buildEnablePacket(device, config.sessionKey, true);
					write(packetBytes);
				}
			}
		}
	}
	
	public void sendDeviceSetting(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildNamePacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	public void sendLogin(){
		if(config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildAckPacket(config.macAddress, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendDeviceMode(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildChannelPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	/**
	 * Safe to call repeatedly. Only the socket is cleared, but write checks the socket before the
	 * stream.
	 */
	public void disconnect(){
		if(socket != null){
			try {
				socket.close();
			} catch (IOException ex) {
				
			}
			socket = null;
		}
	}
	
	public void sendDevicePower(DeviceInfo info){
		if(info!=null && config.loggedIn){	
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildResetPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	/**
	 * May return null, or a socket that is closed or was never connected.
	 */
	public Socket getSocket(){
		return socket;
	}
	
	public void sendDeviceTimer(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildReadPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendDeviceColor(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildOnOffPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendDeviceBrightness(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildSwitchPacket(info, config.sessionKey, true);
				write(packetBytes);
			}
		}
	}
	
	
	public void sendDeviceHeartbeat(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildEnablePacket(info, config.sessionKey, true);
				write(packetBytes);
			}
		}
	}
	
	public void sendDeviceSchedule(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildPollPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
}
