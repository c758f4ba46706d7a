/*
 * Reads framed messages from the server socket on its own thread and turns each parsed command
 * into Handler messages for the device and UI layers. Every pass of the loop reads the current
 * AppConfig session key, so a key set by command -126 applies to the next frame. shutdown sets
 * stopped before closing the socket, so when the blocked read then fails the loop sees the flag
 * and exits.
 */
package com.pelralia.silvercrestsws.network;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

import com.pelralia.silvercrestsws.device.AppConfig;
import com.pelralia.silvercrestsws.device.DeviceInfo;

public class TcpReceiverThread extends Thread{
	
	private Handler uiHandler;
	private Handler deviceHandler;
	
	private Socket socket;
	private volatile boolean stopped;
	
	public TcpReceiverThread(Socket socket, Handler uiHandler, Handler deviceHandler){
		this.socket = socket;
		this.uiHandler = uiHandler;
		this.deviceHandler = deviceHandler;
	}
	
	public void shutdown(){
		stopped = true;
		if(null != socket){
			try {
				socket.close();
			} catch (IOException e) {}
			socket = null;
		}
	}
	
	@Override
	public void run(){
		if(null == socket){
			return;
		}
		InputStream is = null;
		try {
			is = socket.getInputStream();
		} catch (IOException e) {
			Log.e("ServerReceiverThread", e.getMessage(), e);
		}
		if(null == is){
			return;
		}
		while(!stopped){//通过一个线程接收返回的消息
			AppConfig config = AppConfig.getInstance();
			Map map = PacketParser.parseStream(is, config.sessionKey);
			if(map == null){
				continue;
			}
			byte cmdType = (Byte)map.get("cmdType");
			DeviceInfo device = (DeviceInfo)map.get("device");
			switch(cmdType){
			case -124:
				if(device != null && device.isRemoteOnline()){
					deviceHandler.sendMessage(deviceHandler.obtainMessage(4105, device));
					if(!device.isOnline()){
						deviceHandler.sendMessage(deviceHandler.obtainMessage(4101, device));
					}
				}
				// Removing before sending keeps at most one 12290 pending, so a burst of frames
				// queues a single 12290.
				uiHandler.removeMessages(12290);
				uiHandler.sendEmptyMessage(12290);
				break;
			case -123:
				if(device != null && device.isRemoteOnline()){
					deviceHandler.sendMessage(deviceHandler.obtainMessage(4105, device));
					deviceHandler.sendMessage(deviceHandler.obtainMessage(4101, device));
				}
				uiHandler.removeMessages(12290);
				uiHandler.sendEmptyMessage(12290);
				break;
			case 1:
				if(device != null){
					device.setSwitching(false);
				}
				uiHandler.removeMessages(12290);
				uiHandler.sendEmptyMessage(12290);
				break;
			case 2:
			case 6:
				uiHandler.removeMessages(12290);
				uiHandler.sendEmptyMessage(12290);
				break;
			case 4:
				uiHandler.sendEmptyMessage(12291);
				break;
			case 10:
				uiHandler.sendEmptyMessage(12292);
				break;
			case -122:
				if(device != null && device.getFirmwareVersion() != null && device.getLatestFirmwareVersion() != null){
					// Versions compare as decimal numbers, so "1.2" against "1.10" compares 1.2
					// with 1.1 and sends nothing.
					if(Float.parseFloat(device.getFirmwareVersion()) < Float.parseFloat(device.getLatestFirmwareVersion())){
						uiHandler.sendEmptyMessage(12289);
					}
				}
				break;
			case 97:
				// The interval is in seconds, so 30 schedules 4099 after 30000 ms and 8199 after
				// 45000 ms. Each new 97 frame cancels and reposts both, so 8199 only fires if no
				// heartbeat arrives within one and a half intervals.
				if(config.heartbeatInterval > 0){
					int heartbeatMs = config.heartbeatInterval*1000;
					deviceHandler.removeMessages(4099);
					deviceHandler.sendEmptyMessageDelayed(4099, heartbeatMs);
					deviceHandler.removeMessages(8199);
					deviceHandler.sendEmptyMessageDelayed(8199, (int)(heartbeatMs*1.5f));
				}
				break;
			}
		}
	}

}
