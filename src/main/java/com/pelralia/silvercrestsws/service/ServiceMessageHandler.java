/*
 * Turns each msg.what code into a local-network send through udpSender. A few codes also reach
 * tcpSender or incomingHandler. Payloads come in msg.obj as a DeviceInfo, a MAC string, a Bundle
 * or a Boolean. Cases that receive a MAC resolve the device through deviceRepository and drop the
 * message when none matches. Discovery (4097) and per-device polling (4100) re-post themselves on
 * localHandler. 8193 starts the UDP receiver thread, which is given incomingHandler and
 * localHandler. Many codes are the same numbers that SecondaryMessageHandler sends over TCP, and
 * here each maps to its UDP counterpart.
 */
package com.pelralia.silvercrestsws.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.device.AppConfig;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.network.UdpReceiverThread;

import java.util.ArrayList;

/**
 * Callback that routes msg.what codes to udpSender and the device repository. It always
 * returns true, so every message, including an unknown code, counts as handled.
 */
class ServiceMessageHandler implements Handler.Callback{
    
    /**
     * Holds udpSender, tcpSender, the three handlers, deviceRepository and the udpReceiver slot
     * that 8193 fills.
     */
    final NetworkService service;

    ServiceMessageHandler(NetworkService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
            // An online device is added and then updated. The newly-found branch runs whether or
            // not the device is online, and it registers with tcpSender only when loggedIn is on
            // and a server URL is set.
            case 8197:
                DeviceInfo device = (DeviceInfo) msg.obj;
                if(device != null){
                    if(device.isOnline()){
                        service.udpSender.sendStateQueryUdp(device);
                        service.udpSender.sendInfoQueryUdp(device);
                    }
                    if(device.getNewlyFound() == 1){
                        AppConfig config = AppConfig.getInstance();
                        // The test is on sessionKey being non-null. SecondaryMessageHandler's 8199
                        // clears both fields, so a device found after that reset is not subscribed
                        // until login sets them again.
                        if(config.loggedIn && config.sessionKey != null){
                            service.tcpSender.sendPresenceSubscribe(device);
                            service.tcpSender.sendStateSubscribe(device);
                        }
                    }
                }
                break;
            case 8198:
                String mac = (String) msg.obj;
                DeviceInfo updated = service.deviceRepository.findDevice(mac);
                if(updated != null){
                    // put the device back to its default state
                    updated.setOnline(false);
                    updated.setIdentified(false);
                    updated.setKey("0123456789abcdef");
                    // 12290 is removed before it is sent, so at most one is pending. The identify
                    // request then goes out with the reset key.
                    service.incomingHandler.removeMessages(12290);
                    service.incomingHandler.sendEmptyMessage(12290);
                    service.udpSender.sendIdentifyUdp(updated);
                }
                break;
            case 4097:
                // repeats every 3 seconds
                service.localHandler.removeMessages(4097);
                service.udpSender.sendDiscovery();
                service.localHandler.sendEmptyMessageDelayed(4097, 3000);
                break;
            case 4100:
                // repeats every 5 seconds as long as the device is known
                device = service.deviceRepository.findDevice((String) msg.obj);
                if(device != null){
                    service.udpSender.sendPollUdp(device);
                    // The chain re-posts the MAC, not the DeviceInfo, so each round repeats the
                    // lookup and stops once the device leaves the repository. No removeMessages
                    // runs here, so each outside 4100 for the same MAC adds a parallel chain.
                    service.localHandler.sendMessageDelayed(service.localHandler.obtainMessage(4100, device.getMacAddress()), 5000);
                }
                break;
            case 4101:
                DeviceInfo item = (DeviceInfo) msg.obj;
                service.udpSender.sendInfoQueryUdp(item);
                break;
            case 4104:
                device = (DeviceInfo) msg.obj;
                if(device != null && !StringUtil.isEmpty(device.getFirmwareUrl())){
                    service.udpSender.sendUpgradeUdp(device);
                }
                break;
            case 4102:
                Bundle data = (Bundle) msg.obj;
                // The parcelable type is inferred from the DeviceInfo variable. A missing "toLock"
                // key reads as false, which is Bundle's default.
                item = data.getParcelable("item");
                boolean toLock = data.getBoolean("toLock");
                service.udpSender.sendLockUdp(item, toLock);
                break;
            case 4115:
                device = (DeviceInfo) msg.obj;
                if(device != null){
                    service.udpSender.sendTimerQueryUdp(device);
                }
                break;
            case 4131:
                device = (DeviceInfo) msg.obj;
                if(device != null){
                    service.udpSender.sendAntiThiefQueryUdp(device);
                }
                break;
            case 4129:
                data = (Bundle) msg.obj;
                item = data.getParcelable("item");
                service.udpSender.sendRfUdp(item, data);
                break;
            case 4114:
                data = (Bundle) msg.obj;
                mac = data.getString("mac");
                device = service.deviceRepository.findDevice(mac);
                if(device != null){
                    ControlPacket timer =(ControlPacket) data.getParcelable("time_switcher");
                    service.udpSender.sendTimerUdp(device, timer);
                }
                break;
            case 4116:
                data = (Bundle) msg.obj;
                mac = data.getString("mac");
                device = service.deviceRepository.findDevice(mac);
                ArrayList<ControlPacket> timerList = data.getParcelableArrayList("time_switcher_list");
                // Only null is rejected, so an empty list is still passed to sendTimerDeleteUdp.
                if(device != null && timerList != null){
                    service.udpSender.sendTimerDeleteUdp(device, timerList);
                }
                break;
            case 4130:
                data = (Bundle) msg.obj;
                mac = data.getString("mac");
                device = service.deviceRepository.findDevice(mac);
                if(device != null){
                    DeviceState info = (DeviceState) data.getParcelable("anti_thief");
                    service.udpSender.sendAntiThiefUdp(device, info);
                }
                break;
            case 4113:
                mac = (String) msg.obj;
                device = service.deviceRepository.findDevice(mac);
                if(device != null){
                    service.udpSender.sendToggleUdp(device);
                }
                break;
            case 8193:
                // start the receiver thread unless it is already running
                if(service.udpReceiver == null || !service.udpReceiver.isAlive()){
                    // A thread that has finished is replaced by a new one, because a Java Thread
                    // can be started only once.
                    service.udpReceiver = new UdpReceiverThread(service.incomingHandler, service.localHandler);
                    service.udpReceiver.start();
                }
                break;
            case 8195:
                // msg.obj must be a non-null Boolean, since unboxing null throws
                // NullPointerException.
                boolean showDialog = (Boolean) msg.obj;
                service.udpSender.sendAllDevices(service.serverHandler, showDialog);
                break;
            default:
                break;
        }
        return true;
    }
    
}
