/*
 * Sends control packets to a server over TCP, using the shared AppConfig for the MAC address,
 * session key, login flag and server host and port. connect opens a short-lived socket, sends a
 * bootstrap packet, lets PacketParser read the reply, and posts message 4098 if config then holds
 * a server host and port. reconnect replaces the persistent socket with one to that host and port,
 * sends an open-session packet and parses the reply. If logged in, it then posts handler messages
 * and sends the heartbeat and subscriptions. The other send methods build a packet with
 * PacketBuilder from the session key and push it through write on that persistent socket.
 */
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

@SuppressLint("NewApi")
public class TcpSender {
	
	/**
	 * Created on the first getInstance call; every later call returns the same object, so the
	 * constructor's macAddress reset happens only once per process.
	 */
	private static TcpSender instance;
	/**
	 * Set by reconnect and cleared by disconnect; write checks this socket's state before touching
	 * outputStream, so a stream left over after disconnect is never written to.
	 */
	private Socket socket;	
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * The shared AppConfig singleton; the send gates read loggedIn and sessionKey from it at call
	 * time, so a logout elsewhere stops later sends.
	 */
	private AppConfig config;
	
	/**
	 * Each new instance overwrites the shared config macAddress. The bootstrap and open-session
	 * packets are built from this value until something else changes it.
	 */
	private TcpSender(){
		config = AppConfig.getInstance();
		config.macAddress = "FFFFFFFFFFFF";
	}
	
	public static TcpSender getInstance(){
		if(instance == null){
			instance = new TcpSender();
		}
		return instance;
	}
	
	/**
	 * Drops the packet without notice unless the socket exists, is open and connected, the stream
	 * is set and data is non-empty. An IOException is logged and not rethrown, so callers cannot
	 * tell whether a packet went out.
	 */
	private void write(byte[] data){
		if(socket != null && !socket.isClosed() && socket.isConnected()){
			if(outputStream != null){
				if(!ByteUtil.isEmpty(data)){
					try {
						outputStream.write(data);
						// Flushes after every packet so each one leaves as a unit instead of
						// waiting in the stream buffer.
						outputStream.flush();
					} catch (IOException ex) {
						Log.e("TcpSender", ex.getMessage(), ex);
					}
				}
			}
		}
	}
	
	/**
	 * Blocks for up to 6000 ms on connect and on each read, so it must run off the Android main
	 * thread, where network calls throw.
	 */
	public void connect(Handler handler) {
		// Short-lived connection; the persistent socket and stream fields are left untouched.
		Socket socket = null;
		try {
			socket = new Socket();
			socket.setTcpNoDelay(true);
			// Reads inside parseStream throw SocketTimeoutException after 6 s without data; the
			// catch below logs it and 4098 is not posted.
			socket.setSoTimeout(6000);
			socket.connect(new InetSocketAddress("cloud-server.example", 9531), 6000);		
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();		
			//query 
			byte[] packetBytes = PacketBuilder.buildBootstrapPacket(config.macAddress);
			outputStream.write(packetBytes);
			outputStream.flush();
			// The reply is parsed with the fixed key string, not with sessionKey, because no
			// session exists yet at this point.
			PacketParser.parseStream(inputStream, "0123456789abcdef");		
			// reconnect uses serverIp as the host and serverPort as the port, so 4098 is posted only
			// when both are set.
			if(config.serverIp != null && config.serverPort != 0){
				handler.sendEmptyMessage(4098);
			}
		} catch (Exception ex) {
			Log.e("TcpSender", ex.getMessage(), ex);
		} finally {
			// Closes the temporary socket on every path, success or failure.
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
	public void sendUpdateQuery(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildUpdateQueryPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendRf(DeviceInfo info, Bundle bundle){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				// Builds and writes the RF packet twice, calling PacketBuilder afresh for each
				// copy.
				for(int i=0; i<2; i++){
					byte[] packetBytes = PacketBuilder.buildRfPacket(info, config.sessionKey, bundle);
					write(packetBytes);
				}
			}
		}
	}
	
	public void sendAntiThief(DeviceInfo info, DeviceState state){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildAntiThiefPacket(info, config.sessionKey, state);
				write(packetBytes);
			}
		}
	}
	
	public void sendTimer(DeviceInfo info, ControlPacket packet){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildTimerPacket(info, config.sessionKey, packet);
				write(packetBytes);
			}
		}
	}
	
	public void sendTimerDelete(DeviceInfo info, ArrayList<ControlPacket> list){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				// One delete packet per entry, keyed by its id; an empty list sends nothing and a
				// null list throws NullPointerException.
				for(ControlPacket packet : list){
					byte[] packetBytes = PacketBuilder.buildTimerDeletePacket(info, config.sessionKey, packet.getId());
					write(packetBytes);
				}
			}
		}
	}
	
	public void sendAllStateSubscribes(){
		if(config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				// Needs no device argument; sends one state-subscribe packet per known device, so
				// an empty device list sends nothing.
				List<DeviceInfo> devices = DeviceManager.getInstance().getDevices();
				for(DeviceInfo device : devices){
					byte[] packetBytes = PacketBuilder.buildStateSubscribePacket(device, config.sessionKey, true);
					write(packetBytes);
				}
			}
		}
	}
	
	public void reconnect(Handler handler){
		// Closes any earlier persistent socket before the field is replaced.
		disconnect();
		try {			
			// No read timeout is set here, so parseStream on this socket blocks until the server
			// replies or closes the connection.
			socket = new Socket();
			socket.setTcpNoDelay(true);
			// Host comes from serverIp and port from serverPort. A port outside 0–65535 throws
			// IllegalArgumentException, which is caught below.
			socket.connect(new InetSocketAddress(config.serverIp, config.serverPort), 6000);		
			// Kept in fields so that later write calls reuse this connection.
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			byte[] packetBytes = PacketBuilder.buildOpenSessionPacket(config.macAddress);
			outputStream.write(packetBytes);
			outputStream.flush();
			PacketParser.parseStream(inputStream, "0123456789abcdef");
			// This only checks for non-null. An empty sessionKey still posts the handler messages,
			// but the three sends then do nothing.
			if(config.loggedIn && config.sessionKey != null){
				// Removes any pending 8193 before posting 8194 and 8196 to the same handler.
				handler.removeMessages(8193);		
				handler.sendEmptyMessage(8194);
				handler.sendEmptyMessage(8196);
				// Order: the heartbeat first, then the presence subscription for each device, then
				// the state subscription for each device.
				sendHeartbeat();
				sendAllPresenceSubscribes();
				sendAllStateSubscribes();
			}
		} catch (Exception ex) {
			Log.e("TcpSender", ex.getMessage(), ex);
		} 
	}
	
	public void sendInfoQuery(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildInfoQueryPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendAllPresenceSubscribes(){
		if(config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				List<DeviceInfo> devices = DeviceManager.getInstance().getDevices();
				for(DeviceInfo device : devices){
					byte[] packetBytes = PacketBuilder.buildPresenceSubscribePacket(device, config.sessionKey, true);
					write(packetBytes);
				}
			}
		}
	}
	
	public void sendUpgrade(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildUpgradePacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	public void sendHeartbeat(){
		if(config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				// Built from config.macAddress and the session key rather than from a device.
				byte[] packetBytes = PacketBuilder.buildServerHeartbeatPacket(config.macAddress, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendStateQuery(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildStateQueryPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	/**
	 * Nulling the field makes write's gate fail and getSocket return null; errors while closing
	 * are ignored.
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
	
	public void sendReachableQuery(DeviceInfo info){
		if(info!=null && config.loggedIn){	
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildReachableQueryPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	/**
	 * Null before the first reconnect and after disconnect.
	 */
	public Socket getSocket(){
		return socket;
	}
	
	public void sendTimerQuery(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildTimerQueryPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendToggle(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildOnOffPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
	
	public void sendStateSubscribe(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildStateSubscribePacket(info, config.sessionKey, true);
				write(packetBytes);
			}
		}
	}
	
	
	public void sendPresenceSubscribe(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildPresenceSubscribePacket(info, config.sessionKey, true);
				write(packetBytes);
			}
		}
	}
	
	public void sendAntiThiefQuery(DeviceInfo info){
		if(info != null && config.loggedIn){
			if(!StringUtil.isEmpty(config.sessionKey)){
				byte[] packetBytes = PacketBuilder.buildAntiThiefQueryPacket(info, config.sessionKey);
				write(packetBytes);
			}
		}
	}
}
