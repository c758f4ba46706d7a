/*
 * Decodes framed device packets from the server stream and from local datagrams, and applies them
 * to DeviceInfo objects and the shared AppConfig. Both entry points read the same 8-byte prefix,
 * with the flag byte at index 1 and the MAC at 2–7. They decrypt the body when flag bit 6 is set,
 * take the payload from offset 7 of the message and dispatch on its first byte. The result map
 * holds "cmdType" and "device", which the receiver threads read to decide what to post. The server
 * path only updates devices already known to DeviceManager, while the local path creates new ones.
 */
package com.pelralia.silvercrestsws.network;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pelralia.droid.net.FrameDecoder;
import com.pelralia.droid.util.ByteUtils;
import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.device.AppConfig;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceConfig;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.util.CipherUtils;
import com.pelralia.silvercrestsws.util.ScheduleUtils;

@SuppressLint("NewApi")
public final class PacketParser {

	/**
	 * Returns the known device with newlyFound 0, or a fresh one with newlyFound 1 that command 35
	 * in parse later registers. Either way the device leaves here with a non-null key, so
	 * encrypted local frames can always be decrypted.
	 */
	private static DeviceInfo findOrCreateDevice(String mac){
		DeviceManager dm = DeviceManager.getInstance();
		DeviceInfo device = dm.findDevice(mac);
		if(device == null){
			device = new DeviceInfo();
			device.setMacAddress(mac);
			device.setNewlyFound(1);
			device.setKey("0123456789abcdef");
		}else{
			device.setNewlyFound(0);
			if(device.getKey() == null){
				device.setKey("0123456789abcdef");
			}
		}
		return device;
	}
	
	/**
	 * Called by the server receiver thread.
	 * @param is stream of the server connection
	 * @param key key of encrypted frames
	 * @return a map holding the command type and the device, null if failed
	 */
	public static Map parseStream(InputStream is, String key){
		AppConfig config = AppConfig.getInstance();
		
		Map map = new HashMap();
		
		// readFrame blocks until a whole frame arrives. Any IOException, including one from a
		// closed socket, returns null to the caller's loop.
		FrameDecoder decoder = new FrameDecoder(ByteOrder.BIG_ENDIAN, 256, 8, 1, 0);
		try {
			decoder.readFrame(is);
		} catch (IOException e) {
			Log.e("ReceviedDataParser", e.getMessage(), e);
			return null;
		}
		
		byte[] frame1 = new byte[8];
		decoder.copyPrefix(frame1, 0);
		byte high = frame1[1];
		//is encrypted
		boolean isEncrypted = ByteUtils.isBitSet(high, 6);
		//lock state
		boolean isPoweredByBattery = ByteUtils.isBitSet(high, 2);
		//mac
		byte[] macByte = Arrays.copyOfRange(frame1, 2, 8);
		String mac = ByteUtils.bytesToHex(macByte);
		//find device
		DeviceInfo device = DeviceManager.getInstance().findDevice(mac);
		if(device != null){
			device.setLockState(isPoweredByBattery ? 1 : 0);
		}
		
		byte[] body = new byte[256];
		int len = decoder.copyBody(body, 0);
		byte[] msg = Arrays.copyOfRange(body, 0, len);
		int length = len;
		// With no session key the body is parsed as received even when flagged encrypted. A failed
		// decryption drops the frame.
		if(isEncrypted && key != null){
			msg = CipherUtils.decryptAes(msg, key);
			if(msg == null)
				return null;
			length = msg.length;
		}
		//process different cmd type
		if(msg == null || msg.length < 8){
			return null;
		}
		byte[] pl = Arrays.copyOfRange(msg, 7, length);
		byte cmdType = pl[0];
		
		switch(cmdType){
		case -124:
			if(pl.length >=2 && device != null){
				device.setRemoteOnline(pl[1] == 1);
			}
			break;
		case -123:
			if(pl.length >=3 && device != null){
				device.setRemoteOnline(pl[2] == 1);
			}
			break;
		// For commands 1, 2 and 6, pl[1] is the group and pl[3] the on/off byte. Only group 0
		// changes the power state, where 0xFF means on and any other value means off.
		case 1:
			if(pl.length >=5 && device != null){
				byte[] pl1 = Arrays.copyOfRange(pl, 1, 1+4);
				byte groupNo = pl1[0];
				byte onOff = pl1[2];
				if(groupNo == (byte)0x00){
					device.setPowerOn(onOff == (byte)0xFF);
				}
			}
			break;
		case 2:
			if(pl.length >=5 && device != null){
				byte[] pl1 = Arrays.copyOfRange(pl, 1, 1+4);
				byte groupNo = pl1[0];
				byte onOff = pl1[2];
				if(groupNo == (byte)0x00){
					device.setPowerOn(onOff == (byte)0xFF);
				}
			}
			break;
		case 6:
			if(pl.length >=5 && device != null){
				byte[] pl1 = Arrays.copyOfRange(pl, 1, 1+4);
				byte groupNo = pl1[0];
				byte onOff = pl1[2];
				if(groupNo == (byte)0x00){
					device.setPowerOn(onOff == (byte)0xFF);
				}
			}
			break;
		case 10:
			parseAntiThief(pl, device);
			break;
		case 4:
			parseSchedules(pl, device);
			break;
		// The interval is stored in AppConfig, and TcpReceiverThread multiplies it by 1000 to
		// schedule its heartbeat messages.
		case 97:
			if(pl.length >=3){
				byte[] data = Arrays.copyOfRange(pl, 1, pl.length);
				int timeOut = ByteUtils.bytesToShort(data);
				config.heartbeatInterval = timeOut;
			}
			break;
		case 98:
			if(pl.length >=7 && device != null){
				//the first field is skipped
				byte skippedLen = Arrays.copyOfRange(pl, 1, 2)[0];
				if(skippedLen < 0 || skippedLen + 3 > pl.length){
					break;
				}
				byte firmwareVersionLen = Arrays.copyOfRange(pl, skippedLen + 2, skippedLen + 3)[0];
				if(firmwareVersionLen < 0 || skippedLen + 4 + firmwareVersionLen > pl.length){
					break;
				}
				byte[] firmwareVersionArr = Arrays.copyOfRange(pl, skippedLen + 3, skippedLen + 3 + firmwareVersionLen);
				String firmwareVersion = new String(firmwareVersionArr);
				
				byte vendorIdLen = Arrays.copyOfRange(pl, skippedLen + 3 + firmwareVersionLen, skippedLen + 4 + firmwareVersionLen)[0];
				if(vendorIdLen < 0 || skippedLen + 4 + firmwareVersionLen + vendorIdLen > pl.length){
					break;
				}
				byte[] vendorIdArr = Arrays.copyOfRange(pl, skippedLen + 4 + firmwareVersionLen, skippedLen + 4 + firmwareVersionLen + vendorIdLen);
				String vendorId = new String(vendorIdArr);
				
				device.setFirmwareVersion(firmwareVersion);
				// The vendor id becomes the name only when none is set, and only then is the
				// device written through DeviceDao, so an existing name is never overwritten.
				if(StringUtils.isEmpty(device.getDeviceName())){
					device.setDeviceName(vendorId);
					DeviceDao dao = new DeviceDao();
					dao.updateDevice(device, false);
				}
			}
			break;
		// Bytes from pl[2] onward become the session key, which TcpReceiverThread passes back as
		// the key for later encrypted frames.
		case -126:
			if(pl.length > 2){
				byte[] data = Arrays.copyOfRange(pl, 2, pl.length);
				String url = new String(data);
				config.sessionKey = url;
				config.loggedIn = true;
			}
			break;
		case -127:
			// Seven bytes are needed: the command, a 4-byte IPv4 address at pl[1..4] and a 2-byte
			// port at pl[5..6].
			if(pl.length >= 1+4+2){
				byte[] ipByte = Arrays.copyOfRange(pl, 1, 1+4);
				String serverIp = CipherUtils.formatIpAddress(ipByte);
				byte[] serverPortByte = Arrays.copyOfRange(pl, 5, 5+2);
				short serverPort = ByteUtils.bytesToShort(serverPortByte);
				if(ipByte != null){
					config.serverIp = serverIp;
				}
				config.serverPort = serverPort;
			}
			break;
		case -122:
			if(pl.length >= 5 && device != null){
				// pl[1] is the URL length u and the URL follows, then pl[2+u] holds the version
				// length v followed by the version bytes. For example, u=5, v=3 needs at least 11
				// bytes.
				byte firmwareUrlLen = Arrays.copyOfRange(pl, 1, 2)[0];
				if(firmwareUrlLen < 0 || 3 + firmwareUrlLen > pl.length){
					break;
				}
				byte[] firmwareUrlArr = Arrays.copyOfRange(pl, 2, 2 + firmwareUrlLen);
				String firmwareUrl = new String(firmwareUrlArr);
				
				byte latestVersionLen = Arrays.copyOfRange(pl, 2 + firmwareUrlLen, 2 + firmwareUrlLen + 1)[0];
				if(latestVersionLen < 0 || 3 + firmwareUrlLen + latestVersionLen > pl.length){
					break;
				}
				byte[] latestVersionArr = Arrays.copyOfRange(pl, 2 + firmwareUrlLen + 1, 2 + firmwareUrlLen + 1 + latestVersionLen);
				String latestVersion = new String(latestVersionArr);
				
				device.setFirmwareUrl(firmwareUrl);
				device.setLatestFirmwareVersion(latestVersion);
			}
			break;
		}
		//put data into map
		map.put("cmdType", cmdType);
		map.put("device", device);
		
		return map;
	}
	
	/**
	 * Called by the local receiver thread for datagrams of the local network.
	 * 
	 * @param data the received datagram
	 * @return a map holding the command type and the device, null if failed
	 */
	public static Map parse(byte[] data){
		Map map = new HashMap();
		
		//decode frame
		FrameDecoder decoder = new FrameDecoder(ByteOrder.BIG_ENDIAN, 256, 8, 1, 0);
		try {
			decoder.feed(data);
		} catch (Exception e) {
			Log.e("ReceviedDataParser", e.getMessage(), e);
			return null;
		}
		byte[] frame1 = new byte[8];
		decoder.copyPrefix(frame1, 0);
		byte high = frame1[1];
		//is encrypted
		boolean isEncrypted = ByteUtils.isBitSet(high, 6);
		//lock state
		boolean isPoweredByBattery = ByteUtils.isBitSet(high, 2);
		//mac
		byte[] macByte = Arrays.copyOfRange(frame1, 2, 8);
		String mac = ByteUtils.bytesToHex(macByte);
		//find device
		DeviceInfo device = findOrCreateDevice(mac);
		device.setLockState(isPoweredByBattery ? 1 : 0);
		
		byte[] body = new byte[256];
		int len = decoder.copyBody(body, 0);
		byte[] msg = Arrays.copyOfRange(body, 0, len);
		int length = len;
		// The device key decrypts the body. It is the default set in findOrCreateDevice until
		// command 35 replaces it with bytes from the announcement payload.
		if(isEncrypted){
			String password = device.getKey();
			if(password != null){
				msg = CipherUtils.decryptAes(msg, password);
				if(msg == null){
					return null;
				}
				length = msg.length;
			}
		}
		//process different cmd type
		if(msg == null || msg.length < 8){
			return null;
		}
		byte[] pl = Arrays.copyOfRange(msg, 7, length);
		byte cmdType = pl[0];
		
		//without bit 1 of the header only commands 6 and 7 are processed
		boolean isUdp = ByteUtils.isBitSet(high, 1);
		if(!isUdp){
			switch(cmdType){
			case 6:
			case 7:
				break;
			default:
				return null;
			}
		}
		switch(cmdType){
		case 35:
			// This only applies while the device is not yet online, so repeated announcements
			// leave the first values in place. pl must exceed 12 bytes so that at least one key
			// byte follows offset 12.
			if(pl.length > 12 && !device.isOnline()){
				// Message header bytes msg[3], msg[4] and msg[5..6] become the company code,
				// device type and auth code, each stored as hex text. pl[1..4] is the device IPv4
				// address.
				byte status2 = msg[3];
				byte status1 = msg[4];
				byte[] authCodeArr = Arrays.copyOfRange(msg, 5, 7);
				
				byte[] ipByte = Arrays.copyOfRange(pl, 1, 1+4);
				byte[] modelByte = Arrays.copyOfRange(pl, 8+4, pl.length);
				
				String fw = CipherUtils.formatIpAddress(ipByte);
				String md = new String(modelByte);
				
				device.setOnline(true);
				device.setIpAddress(fw);
				device.setKey(md);
				device.setCompanyCode(ByteUtils.bytesToHex(new byte[]{status2}));
				device.setDeviceType(ByteUtils.bytesToHex(new byte[]{status1}));
				device.setAuthCode(ByteUtils.bytesToHex(authCodeArr));
				
				// Only a device created for this frame is added to DeviceManager, so a known
				// device is never registered twice.
				if(device.getNewlyFound() == 1){
					DeviceManager.getInstance().addDevice(device);
				}
			}
			break;
		case 97:
			if(pl.length >=3){
				// Unlike the server path, the interval is kept per device and also marks the
				// device online; UdpPacketTask turns it into per-device timers.
				byte[] data1 = Arrays.copyOfRange(pl, 1, 3);
				device.setHeartbeatInterval(ByteUtils.bytesToShort(data1));
				device.setOnline(true);
			}
			break;
		case 98:
			if(pl.length >=7){
				//the first field is skipped
				byte skippedLen = Arrays.copyOfRange(pl, 1, 2)[0];
				if(skippedLen < 0 || skippedLen + 3 > pl.length){
					break;
				}
				byte firmwareVersionLen = Arrays.copyOfRange(pl, skippedLen + 2, skippedLen + 3)[0];
				if(firmwareVersionLen < 0 || skippedLen + 4 + firmwareVersionLen > pl.length){
					break;
				}
				byte[] firmwareVersionArr = Arrays.copyOfRange(pl, skippedLen + 3, skippedLen + 3 + firmwareVersionLen);
				String firmwareVersion = new String(firmwareVersionArr);
				
				byte vendorIdLen = Arrays.copyOfRange(pl, skippedLen + 3 + firmwareVersionLen, skippedLen + 4 + firmwareVersionLen)[0];
				if(vendorIdLen < 0 || skippedLen + 4 + firmwareVersionLen + vendorIdLen > pl.length){
					break;
				}
				byte[] vendorIdArr = Arrays.copyOfRange(pl, skippedLen + 4 + firmwareVersionLen, skippedLen + 4 + firmwareVersionLen + vendorIdLen);
				String vendorId = new String(vendorIdArr);
				
				device.setFirmwareVersion(firmwareVersion);
				if(StringUtils.isEmpty(device.getDeviceName())){
					device.setDeviceName(vendorId);
					DeviceDao dao = new DeviceDao();
					dao.updateDevice(device, false);
				}
			}
			break;
		//timer materials
		case 4:
			parseSchedules(pl, device);
			break;
		case 1:
			if(pl.length >=5){
				byte[] pl1 = Arrays.copyOfRange(pl, 1, 1+4);
				byte groupNo = pl1[0];
				byte onOff = pl1[2];
				if(groupNo == (byte)0x00){
					device.setPowerOn(onOff == (byte)0xFF);
				}
			}
			break;
		case 10:
			parseAntiThief(pl, device);
			break;
		case 2:
			if(pl.length >=5){
				byte[] pl1 = Arrays.copyOfRange(pl, 1, 1+4);
				byte groupNo = pl1[0];
				byte onOff = pl1[2];
				if(groupNo == (byte)0x00){
					device.setPowerOn(onOff == (byte)0xFF);
				}
			}
			break;
		case 6:
			if(pl.length >=5){
				byte[] pl1 = Arrays.copyOfRange(pl, 1, 1+4);
				byte groupNo = pl1[0];
				byte onOff = pl1[2];
				if(groupNo == (byte)0x00){
					device.setPowerOn(onOff == (byte)0xFF);
				}
			}
			break;
		}
		//put data into map
		map.put("cmdType", cmdType);
		map.put("device", device);
		
		return map;
	}
	
	/**
	 * Rebuilds the device's alarm and countdown lists from a schedule reply. pl[1] must be 0, and
	 * 8-byte records follow, so an 18-byte payload holds two records.
	 */
	private static void parseSchedules(byte[] pl, DeviceInfo device){
		if(device == null){
			return;
		}
		if(pl.length < 2){
			return;
		}
		if(pl[1] != (byte)0x00){
			return;
		}
		List<ControlPacket> alarmList = new ArrayList<ControlPacket>();
		List<DeviceConfig> timerList = new ArrayList<DeviceConfig>();
		// The new empty lists are installed before the length checks, so a reply with status 0 and
		// a malformed or empty record area clears the previous schedules.
		device.setTimers(alarmList);
		device.setCountDowns(timerList);
		
		if((pl.length-2)%8 != 0){
			return;
		}
		if(pl.length < 2+8){
			return;
		}
		byte[] pl1 = Arrays.copyOfRange(pl, 2, pl.length);
		int timerCount = pl1.length/8;
		
		for(int i=0; i<timerCount; i++){
			//every record has 8 bytes
			byte[] record = Arrays.copyOfRange(pl1, 8*i, 8*(i+1));
			//get timer index by TI column
			byte TI = record[0];
			//get work day by WI column
			byte WI = record[1];
			//get start hour by MI column
			byte MI = record[2];
			//get start minute by SS column
			byte SS = record[3];
			//get other columns
			byte[] otherColumns = Arrays.copyOfRange(record, 4, 8);
			
			boolean enabled = ByteUtils.isBitSet(WI, 7);
			// Records with an hour outside 0–24 or a minute outside 0–60 are skipped; signed bytes
			// above 127 read as negative and fail these checks too.
			if(MI < 0 || MI > 24){
				continue;
			}
			if(SS < 0 || SS > 60){
				continue;
			}
			// Indices up to 10 become alarms, which are kept whether enabled or not. Larger
			// indices become countdowns and are dropped when bit 7 of WI is clear. Because TI is
			// signed, 0x80–0xFF also land in the alarm branch. In both branches, record byte 6
			// equal to 0xFF sets action 1.
			if(TI <= 10){
				//scene
				ControlPacket control = ScheduleUtils.decodeAlarmSchedule(WI, MI, SS);
				control.setId(TI);
				control.setEnabled(enabled ? 1 : 0);
				control.setAction(otherColumns[2] == (byte)0xFF ? 1 : 0);
				alarmList.add(control);
			}else{
				if(!enabled){
					continue;
				}
				DeviceConfig timer = new DeviceConfig();
				timer.setHour(MI);
				timer.setMinute(SS);
				timer.setId(TI);
				timer.setAction(otherColumns[2] == (byte)0xFF ? 1 : 0);
				timerList.add(timer);
			}
		}
	}
	
	/**
	 * The anti-theft list is always replaced, and it stays empty unless the payload is exactly 11
	 * bytes and bit 7 of pl[1] is set. In that case pl[1] is the mode, pl[2..5] and pl[6..9] are
	 * ints stored as start and stop time, and pl[10] is the level.
	 */
	private static void parseAntiThief(byte[] pl, DeviceInfo device){
		if(device == null){
			return;
		}
		List<DeviceState> antiThiefs = new ArrayList<DeviceState>();
		device.setAntiThiefs(antiThiefs);
		
		if(pl.length != 11){
			return;
		}
		byte b1 = pl[1];
		if(ByteUtils.isBitSet(b1, 7)){
			DeviceState state = new DeviceState();
			antiThiefs.add(state);
			
			state.setMode(b1);
			byte[] host = Arrays.copyOfRange(pl, 2, 6);
			int duration = ByteUtils.bytesToInt(host);
			state.setStartTime(duration);
			byte[] interval = Arrays.copyOfRange(pl, 6, 10);
			int totalTimes = ByteUtils.bytesToInt(interval);
			state.setStopTime(totalTimes);
			byte level = pl[10];
			state.setLevel(level);
		}
	}
	
}
