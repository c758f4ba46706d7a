/*
 * Sends device packets over UDP to port 8530, either as a broadcast to the address from
 * NetworkUtils or to a single device's IP address. Each send opens a new DatagramSocket, sends one
 * datagram and closes it, so no connection state is kept. Per-device packets are built with the
 * device's own key instead of a session key. sendAllDevices first resets every device's flags and
 * key, then broadcasts identify packets for all of them.
 */
package com.pelralia.silvercrestsws.network;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelralia.droid.util.ByteUtil;
import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.util.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UdpSender {
	
	private static UdpSender instance;
	
	private UdpSender(){
		
	}
	
	public static UdpSender getInstance(){
		if(instance == null){
			instance = new UdpSender();
		}
		return instance;
	}
	
	/**
	 * Skips empty data; if socket creation fails it logs and sends nothing. If the broadcast
	 * address cannot be resolved, the packet has no address, so send throws
	 * IllegalArgumentException, which is caught and logged.
	 */
	private void broadcast(byte[] data){
		if(!ByteUtil.isEmpty(data)){
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setBroadcast(true);
			} catch (SocketException ex) {
				Log.e("UdpSender", ex.getMessage(), ex);
			}
			if(socket != null){
				DatagramPacket dp = new DatagramPacket(data, data.length);
				try {
					dp.setAddress(NetworkUtils.getBroadcastAddress());
				} catch (UnknownHostException ex) {
					Log.e("UdpSender", ex.getMessage(), ex);
				}
				dp.setPort(8530);
				try {
					socket.send(dp);
				} catch (IOException | IllegalArgumentException ex) {
					Log.e("UdpSender", ex.getMessage(), ex);
				} finally{
					// Closes the per-call socket whether the send succeeded or not.
					socket.close();
				}
			}
		}
	}
	
	/**
	 * Skips empty data or an empty ip. A socket creation failure is swallowed without logging. An
	 * unresolvable ip is logged, then the address-less packet makes send throw
	 * IllegalArgumentException, which is also caught.
	 */
	private void sendToAddress(byte[] data, String ip){
		if(!ByteUtil.isEmpty(data) && !StringUtil.isEmpty(ip)){
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setBroadcast(false);
			} catch (SocketException ex) {
			}
			if(socket != null){
				DatagramPacket dp = new DatagramPacket(data, data.length);
				try {
					dp.setAddress(InetAddress.getByName(ip));
				} catch (UnknownHostException ex) {
					Log.e("UdpSender", ex.getMessage(), ex);
				}
				dp.setPort(8530);
				try {				
					socket.send(dp);
				} catch (IOException | IllegalArgumentException ex) {
					Log.e("UdpSender", ex.getMessage(), ex);
				} finally{
					socket.close();
				}
			}
		}
	}
	
	/**
	 * When bl is false, 8196 is posted before any device is touched; an empty device list then
	 * broadcasts nothing.
	 */
	public void sendAllDevices(Handler handler, boolean bl) {
		if(!bl){
			handler.sendEmptyMessage(8196);
		}				
		DeviceManager dm = DeviceManager.getInstance();
		List<DeviceInfo> list = dm.getDevices();
		// Resets every device's flags and overwrites its key with the default key. The
		// per-device UDP builders below pass the key as their second argument.
		for(DeviceInfo info : list){
			info.setOnline(false);
			info.setRemoteOnline(false);
			info.setIdentified(false);
			info.setKey("0123456789abcdef");
		}
		// Two full rounds over the list, so 3 devices give 6 identify broadcasts, in the order A,
		// B, C, A, B, C.
		for(int i = 0; i < 2; i++) {		
			for (DeviceInfo device : list) {
				// The identify builder takes only the device, so the key reset above does not
				// enter this packet.
				byte[] packetBytes = PacketBuilder.buildIdentifyPacket(device); 
				broadcast(packetBytes);
			}
		}	
	}
	
	public void sendInfoQueryUdp(DeviceInfo dev){
		if(dev != null){
			// The destination address is the value returned by getIpAddress.
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildInfoQueryPacket(dev, dev.getKey());
			sendToAddress(data, ip);
		}
	}
	
	public void sendRfUdp(DeviceInfo dev, Bundle bundle){
		if(dev != null){
			String ip = dev.getIpAddress();
			// The RF packet is built and sent twice to the same address.
			for(int i = 0; i < 2; i++) {		
				byte[] packetBytes = PacketBuilder.buildRfPacket(dev, dev.getKey(), bundle); 
				sendToAddress(packetBytes, ip);
			}
		}
	}
	
	public void sendAntiThiefUdp(DeviceInfo dev, DeviceState state){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildAntiThiefPacket(dev, dev.getKey(), state);
			sendToAddress(data, ip);
		}
	}
	
	public void sendTimerUdp(DeviceInfo dev, ControlPacket packet){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildTimerPacket(dev, dev.getKey(), packet);
			sendToAddress(data, ip);
		}
	}
	
	public void sendTimerDeleteUdp(DeviceInfo dev, ArrayList<ControlPacket> list){
		if(dev != null){
			String ip = dev.getIpAddress();
			// One delete datagram per entry, keyed by its id; a null list throws
			// NullPointerException.
			for(ControlPacket packet : list){
				byte[] data = PacketBuilder.buildTimerDeletePacket(dev, dev.getKey(), packet.getId());
				sendToAddress(data, ip);
			}
		}
	}
	
	public void sendLockUdp(DeviceInfo dev, boolean bl){
		// Also requires non-null IP address and key. The other methods rely on sendToAddress
		// skipping an empty ip.
		if(dev != null && dev.getIpAddress() != null && dev.getKey() != null){
			String ip = dev.getIpAddress();
			// Built from the lock flag and the device, without passing the key explicitly.
			byte[] data = PacketBuilder.buildLockPacket(bl, dev);
			sendToAddress(data, ip);
		}
	}
	
	public void sendDiscovery(){
		// Needs no device; a single discovery broadcast.
		byte[] data = PacketBuilder.buildDiscoverPacket();
		broadcast(data);
	}
	
	public void sendUpgradeUdp(DeviceInfo dev){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildUpgradePacket(dev, dev.getKey());
			sendToAddress(data, ip);
		}
	}
	
	public void sendStateQueryUdp(DeviceInfo dev){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildStateQueryPacket(dev, dev.getKey());
			sendToAddress(data, ip);
		}
	}
	
	public void sendToggleUdp(DeviceInfo dev){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildOnOffPacket(dev, dev.getKey());
			sendToAddress(data, ip);
		}
	}
	
	public void sendTimerQueryUdp(DeviceInfo dev){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildTimerQueryPacket(dev, dev.getKey());
			sendToAddress(data, ip);
		}
	}
	
	public void sendPollUdp(DeviceInfo dev){
		if(dev != null){
			String ip = dev.getIpAddress();
			// Built from the device alone, with no key argument.
			byte[] data = PacketBuilder.buildTimePacket(dev);
			sendToAddress(data, ip);
		}
	}
	
	public void sendAntiThiefQueryUdp(DeviceInfo dev){
		if(dev != null){
			String ip = dev.getIpAddress();
			byte[] data = PacketBuilder.buildAntiThiefQueryPacket(dev, dev.getKey());
			sendToAddress(data, ip);
		}
	}
	
	public void sendIdentifyUdp(DeviceInfo dev){
		// Has no null check on dev, unlike the unicast methods; the identify packet is broadcast
		// twice.
		for(int i = 0; i < 2; i++) {
			byte[] packetBytes = PacketBuilder.buildIdentifyPacket(dev); 
			broadcast(packetBytes);
		}
	}

}
