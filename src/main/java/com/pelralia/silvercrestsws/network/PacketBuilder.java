/*
 * Builds device frames in two stages. Each public builder writes a short payload, a command byte
 * followed by its arguments, and hands it to buildFrame with the target MAC, key, company code,
 * device type and auth bytes. buildFrame prefixes that payload with a zero byte, the sequence
 * number, company code, device type and auth bytes, encrypts the result with the key when the
 * direction code calls for it, and wraps it in the outer header. Device builders take identity
 * values from DeviceInfo; discovery, bootstrap, open-session and heartbeat frames use fixed codes.
 * The sequence counter is the only shared state.
 */
package com.pelralia.silvercrestsws.network;

import android.os.Bundle;

import com.pelralia.droid.util.ByteUtils;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.util.ByteConstants;
import com.pelralia.silvercrestsws.util.CipherUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds the byte frames exchanged with the devices.
 */
public final class PacketBuilder {
    
    /**
     * Shared by every builder: each frame carries the current value and then advances it. It stays
     * within 0..Short.MAX_VALUE, so the cast to short in buildFrame never changes it.
     */
    private static int sequence = 0;
    private static final Object lock = new Object();
    
    /**
     * buildFrame both puts this byte into the header and tests it to decide on encryption, so the
     * locked flag alone selects both.
     */
    private static byte directionCode(boolean locked){
        return locked ? (byte) 0x44 : (byte) 0x40;
    }
    
    /**
     * Broadcast discovery frame: never locked, sent to the all-F address with the fixed key
     * literal, fixed company and type bytes and ByteConstants.DISCOVERY_AUTH. Its payload is 0x23
     * followed by that same all-F address, so it needs no DeviceInfo.
     */
    public static byte[] buildDiscoverPacket(){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x23);
            byte[] macBytes = ByteUtils.hexToBytes("FFFFFFFFFFFF");
            ucBos.write(macBytes);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        return buildFrame(false, "FFFFFFFFFFFF", "0123456789abcdef", (byte) 0xC1, (byte) 0x11, ByteConstants.DISCOVERY_AUTH, ucCipherText);
    }
    
    /**
     * Same 0x23 payload as discovery, but addressed to one device with its own MAC and codes; it
     * still uses the fixed key literal rather than the device key.
     */
    public static byte[] buildIdentifyPacket(DeviceInfo device){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x23);
            byte[] macBytes = ByteUtils.hexToBytes(device.getMacAddress());
            ucBos.write(macBytes);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        // Only a lock state of exactly 1 counts as locked; 0 or any other value gives the 0x40
        // direction code. The device builders below all repeat this test.
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), "0123456789abcdef", ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Single-byte payload 0x62; the caller supplies the key.
     */
    public static byte[] buildInfoQueryPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x62);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Three-byte payload 0x05, 0x00, level; the timer query builder uses the same shape with 0x04
     * and a zero in place of level.
     */
    public static byte[] buildTimerDeletePacket(DeviceInfo device, String key, byte level){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x05);
            ucBos.write(0x00);
            ucBos.write(level);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Payload is 0x08, then the bytes of the bundle's "addressCode" hex string, then bytes chosen
     * by msgType. 4119 and 4120 both add 0x60, 4121 adds 0x70, and 4128 adds 0x00 and the low byte
     * of "dimmer", so a dimmer of 300 goes out as 44. Any other value, including the 0 that getInt
     * returns for a missing key, adds nothing.
     */
    public static byte[] buildRfPacket(DeviceInfo device, String key, Bundle bundle){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        ucBos.write(0x08);
        byte[] address = ByteUtils.hexToBytes(bundle.getString("addressCode"));
        try{
            ucBos.write(address);
        }catch(Exception e){}
        int msgType = bundle.getInt("msgType");
        switch(msgType){
            case 4119 :    ucBos.write(0x60);
                break;
            case 4120 :    ucBos.write(0x60);
                break;
            case 4121 :    ucBos.write(0x70);
                break;
            case 4128 :    ucBos.write(0x00);
                ucBos.write(bundle.getInt("dimmer"));
                break;
        }
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Payload 0x09, then mode as one byte, start and stop times in ByteUtils.toBytes form, and
     * level as one byte, read from DeviceState in that order.
     */
    public static byte[] buildAntiThiefPacket(DeviceInfo device, String key, DeviceState state){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x09);
            ucBos.write(state.getMode());
            ucBos.write(ByteUtils.toBytes(state.getStartTime()));
            ucBos.write(ByteUtils.toBytes(state.getStopTime()));
            ucBos.write(state.getLevel());     
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Seven-byte payload 0x03, 0x00, id, weekdays, hour, minute, action, each value written as its
     * low byte. An action of 1 selects SWITCH_ON; any other value selects SWITCH_OFF.
     */
    public static byte[] buildTimerPacket(DeviceInfo device, String key, ControlPacket cp){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x03);
            ucBos.write(0x00);
            ucBos.write(cp.getId());
            ucBos.write(cp.getWeekdays());
            ucBos.write(cp.getHour());
            ucBos.write(cp.getMinute());
            ucBos.write((cp.getAction() == 1) ? ByteConstants.SWITCH_ON : ByteConstants.SWITCH_OFF);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Payload 0x83, then 1 or 0 for on, then 0x06 and 0; the presence builder below differs only
     * in using 0x85 as its third byte.
     */
    public static byte[] buildStateSubscribePacket(DeviceInfo device, String key, boolean on){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x83);
            byte b = (on == true) ? (byte) 0x01 : (byte) 0x00;
            ucBos.write(b);
            ucBos.write(0x06);
            ucBos.write(0);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Bootstrap, open-session and heartbeat frames share company byte 0xCA, type byte 0xA1 and
     * ByteConstants.CLOUD_AUTH, and are never locked. This builder and open-session use the fixed
     * key literal; the heartbeat takes its key from the caller.
     */
    public static byte[] buildBootstrapPacket(String mac){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x81);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        return buildFrame(false, mac, "0123456789abcdef", (byte) 0xCA, (byte) 0xA1, ByteConstants.CLOUD_AUTH, ucCipherText);
    }
    
    /**
     * Single byte 0x61, the same leading byte as buildTimePacket but without the timestamp.
     */
    public static byte[] buildServerHeartbeatPacket(String mac, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x61);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        return buildFrame(false, mac, key, (byte) 0xCA, (byte) 0xA1, ByteConstants.CLOUD_AUTH, ucCipherText);
    }
    
    /**
     * The locked argument, not the device's lock state, sets the direction code, and the key comes
     * from device.getKey(). The payload is 0x24 followed by the device MAC bytes.
     */
    public static byte[] buildLockPacket(boolean locked, DeviceInfo device){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x24);
            byte[] acBytes = ByteUtils.hexToBytes(device.getMacAddress());
            ucBos.write(acBytes);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        return buildFrame(locked, device.getMacAddress(), device.getKey(), ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    // Frame: 0x01, direction code, MAC, payload length, payload (AES-encrypted when the direction bit is set).
    // The sequence number wraps to 0 after Short.MAX_VALUE.
    private static byte[] buildFrame(boolean locked, String macAddress, String key, byte companyCode, byte deviceType, byte[] authBytes, byte[] ucCipherText){
        byte dc = directionCode(locked);
        // Encryption depends only on ByteUtils.isBitSet applied to the code that directionCode
        // derived from locked.
        boolean isEncrypted = ByteUtils.isBitSet(dc, 6);
        byte[] macBytes = ByteUtils.hexToBytes(macAddress);
        
        ByteArrayOutputStream plainTextbos = new ByteArrayOutputStream();
        byte[] cipherText = null;
        try{
            plainTextbos.write(0x00);
            // The counter is read here and advanced only after the whole frame is assembled.
            byte[] seq = ByteUtils.toBytes((short) sequence);
            plainTextbos.write(seq);
            plainTextbos.write(companyCode);
            plainTextbos.write(deviceType);
            plainTextbos.write(authBytes);
            plainTextbos.write(ucCipherText);
        }catch(IOException e){}
        byte[] plainText = plainTextbos.toByteArray();
        
        // When encrypting, the header length below is that of the CipherUtils.encryptAes output,
        // not of plainText.
        if(isEncrypted){
            cipherText = CipherUtils.encryptAes(plainText, key);
        }else{
            cipherText = plainText;
        }
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try{
            bos.write(0x01);
            bos.write(dc);
            bos.write(macBytes);
            // The length takes one byte: write(int) keeps the low 8 bits, so a 300-byte body would
            // be recorded as 44.
            bos.write(cipherText.length);
            bos.write(cipherText);
        }catch(IOException e){}
        
        // Example: a frame built at 32766 carries 32766 and leaves 32767; the next frame carries
        // 32767 and resets the counter to 0.
        synchronized(lock){
            if(sequence < Short.MAX_VALUE){
                sequence ++;
            }else{
                sequence = 0;
            }
        }
        
        return bos.toByteArray();
    }
    
    public static byte[] buildTimePacket(DeviceInfo device){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x61);
            // Seconds since the epoch, narrowed to int.
            int time = (int) (System.currentTimeMillis() / 1000);
            byte[] timeBytes = ByteUtils.toBytes(time);
            ucBos.write(timeBytes);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        // This builder and buildLockPacket take the key from device.getKey() instead of from a
        // parameter.
        return buildFrame(locked, device.getMacAddress(), device.getKey(), ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Single-byte payload 0x86.
     */
    public static byte[] buildUpdateQueryPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x86);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    public static byte[] buildPresenceSubscribePacket(DeviceInfo device, String key, boolean on){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x83);
            byte b = (on == true) ? (byte) 0x01 : (byte) 0x00;
            ucBos.write(b);
            ucBos.write(0x85);
            ucBos.write(0);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Payload 0x82, against 0x81 for bootstrap; both go to the given MAC without needing
     * DeviceInfo.
     */
    public static byte[] buildOpenSessionPacket(String mac){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x82);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        return buildFrame(false, mac, "0123456789abcdef", (byte) 0xCA, (byte) 0xA1, ByteConstants.CLOUD_AUTH, ucCipherText);
    }
    
    /**
     * Payload 0x65, a one-byte length, then the UTF-8 bytes of the firmware URL; a URL of 256
     * bytes or more wraps in that length byte. A null URL throws inside the try and leaves just
     * 0x65.
     */
    public static byte[] buildUpgradePacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x65);
            byte[] nameBytes = device.getFirmwareUrl().getBytes("UTF-8");
            ucBos.write(nameBytes.length);
            ucBos.write(nameBytes);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Single-byte payload 0x84.
     */
    public static byte[] buildReachableQueryPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x84);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Payload 0x02 followed by ByteConstants.ZERO_ADDRESS.
     */
    public static byte[] buildStateQueryPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x02);
            ucBos.write(ByteConstants.ZERO_ADDRESS);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Sends the opposite of the current power state: a device whose isPowerOn is true gets
     * SWITCH_OFF, and one that is off gets SWITCH_ON.
     */
    public static byte[] buildOnOffPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x01);
            ucBos.write(device.isPowerOn() ? ByteConstants.SWITCH_OFF : ByteConstants.SWITCH_ON);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Three-byte payload 0x04, 0x00, 0x00.
     */
    public static byte[] buildTimerQueryPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x04);
            ucBos.write(0x00);
            ucBos.write(0x00);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }
    
    /**
     * Single-byte payload 0x0A.
     */
    public static byte[] buildAntiThiefQueryPacket(DeviceInfo device, String key){
        ByteArrayOutputStream ucBos = new ByteArrayOutputStream();
        try{
            ucBos.write(0x0A);
        }catch(Exception e){}
        byte[] ucCipherText = ucBos.toByteArray();
        
        boolean locked = device.getLockState() == 1;
        return buildFrame(locked, device.getMacAddress(), key, ByteUtils.hexToByte(device.getCompanyCode()), ByteUtils.hexToByte(device.getDeviceType()), ByteUtils.hexToBytes(device.getAuthCode()), ucCipherText);
    }

}
