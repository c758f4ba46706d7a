/*
 * Handles one received datagram off the receive thread. It drops the phone's own broadcasts,
 * frames whose first byte is not 1 and frames shorter than 16 bytes. It parses the rest with
 * PacketParser.parse and posts messages to the receiver's Handlers by command. Device-level timers
 * carry the MAC string as their object, so each device has its own pending heartbeat messages.
 */
package com.pelralia.silvercrestsws.network;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.util.NetworkUtils;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Map;

class UdpPacketTask implements Runnable {
	
	final UdpReceiverThread receiver;
	
	byte[] data;
	DatagramPacket packet;
	
	UdpPacketTask(UdpReceiverThread receiver, byte[] data, DatagramPacket packet){
		this.receiver = receiver;
		this.data = data;
		this.packet = packet;
	}

	@Override
	public void run() {
		if(NetworkUtils.getLocalIpAddress().equals(packet.getAddress().getHostAddress())){
			return;
		}
		if(data[0] != 1){
			return;
		}
		// data is the whole 256-byte receive buffer, and this copy trims it to the part the packet
		// filled.
		byte[] array = Arrays.copyOfRange(data, packet.getOffset(), packet.getLength());
		if(array.length < 16){
			return;
		}
		//parse
		Map map = PacketParser.parse(array);
		if(map == null){
			return;
		}
		
		byte cmdType = (Byte)map.get("cmdType");
		DeviceInfo device = (DeviceInfo)map.get("device");
		
		switch(cmdType){
		case 1:
		case 2:
		case 6:
		case 98:
			if(cmdType == 1 && device != null){
				device.setSwitching(false);
			}
			receiver.uiHandler.removeMessages(12290);
			receiver.uiHandler.sendEmptyMessage(12290);
			break;
		case 4:
			receiver.uiHandler.sendEmptyMessage(12291);
			break;
		case 10:
			receiver.uiHandler.sendEmptyMessage(12292);
			break;
		case 35:
			if(device == null)
				return;
			if(StringUtils.isEmpty(device.getMacAddress()) || StringUtils.isEmpty(device.getKey()))
				return;
			// Only the first announcement of a device triggers the messages below; later ones do
			// nothing further.
			if(device.isIdentified())
				break;
			device.setIdentified(true);
			// Pending 4100 and 8198 for this MAC are cancelled, 4100 is posted at once, and 8197
			// carries the device itself.
			receiver.deviceHandler.removeMessages(8198, device.getMacAddress());
			receiver.deviceHandler.removeMessages(4100, device.getMacAddress());
			receiver.deviceHandler.sendMessage(receiver.deviceHandler.obtainMessage(4100, device.getMacAddress()));
			receiver.deviceHandler.sendMessage(receiver.deviceHandler.obtainMessage(8197, device));
			break;
		case 97:
			// Works like the server heartbeat but per device: an interval of 20 posts 4100 after
			// 20000 ms and 8198 after 30000 ms, replacing earlier ones for the same MAC.
			if(device != null && device.getHeartbeatInterval() > 0){
				int heartbeatMs = device.getHeartbeatInterval()*1000;
				receiver.deviceHandler.removeMessages(4100, device.getMacAddress());
				receiver.deviceHandler.sendMessageDelayed(receiver.deviceHandler.obtainMessage(4100, device.getMacAddress()), heartbeatMs);
				receiver.deviceHandler.removeMessages(8198, device.getMacAddress());
				receiver.deviceHandler.sendMessageDelayed(receiver.deviceHandler.obtainMessage(8198, device.getMacAddress()), (int)(heartbeatMs*1.5f));
			}
			break;
		}
	}
	
}
