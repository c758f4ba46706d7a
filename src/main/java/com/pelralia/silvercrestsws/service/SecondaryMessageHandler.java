/*
 * Turns each msg.what code into one server-side send through the NetworkService's tcpSender. The
 * payload comes in msg.obj as a DeviceInfo, a MAC string or a Bundle. Cases that receive a MAC
 * look the device up in deviceRepository and send nothing when no device matches. The 8193 connect
 * loop and the 8199 reset share AppConfig's loggedIn and sessionKey: 8199 clears them, and 8193
 * reads loggedIn to decide whether to connect.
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
import com.pelralia.silvercrestsws.network.DeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback that routes msg.what codes to tcpSender. Its periodic tasks re-post themselves on
 * serverHandler. It always returns true.
 */
class SecondaryMessageHandler implements Handler.Callback{
    
    /**
     * The only route to tcpSender, serverHandler, incomingHandler and deviceRepository, all of
     * which are read on each message.
     */
    final NetworkService service;

    SecondaryMessageHandler(NetworkService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
            case 4098:
                // Reconnects and hands over serverHandler, the same handler that carries the 8193
                // and 4099 loops below.
                service.tcpSender.reconnect(service.serverHandler);
                break;
            case 4101:
                DeviceInfo device = (DeviceInfo) msg.obj;
                service.tcpSender.sendInfoQuery(device);
                break;
            case 4104:
                device = (DeviceInfo) msg.obj;
                // A missing device or an empty firmware URL drops the upgrade without any reply.
                if(device != null && !StringUtil.isEmpty(device.getFirmwareUrl())){
                    service.tcpSender.sendUpgrade(device);
                }
                break;
            case 4103:
                device = (DeviceInfo) msg.obj;
                service.tcpSender.sendUpdateQuery(device);
                break;
            case 4131:
                device = (DeviceInfo) msg.obj;
                if(device != null) service.tcpSender.sendAntiThiefQuery(device);
                break;
            case 4129:
                // The Bundle carries the target device under "item", and the whole Bundle is
                // passed to sendRf along with it.
                Bundle data = (Bundle) msg.obj;
                DeviceInfo item = (DeviceInfo) data.getParcelable("item");
                service.tcpSender.sendRf(item, data);
                break;
            case 4114:
                data = (Bundle) msg.obj;
                String mac = data.getString("mac");
                ControlPacket timer =(ControlPacket) data.getParcelable("time_switcher");
                // Looks the device up by MAC inside the condition, so an unknown MAC drops the
                // timer.
                if((device = service.deviceRepository.findDevice(mac)) != null){
                    service.tcpSender.sendTimer(device, timer);
                }
                break;
            case 4116:
                data = (Bundle) msg.obj;
                mac = data.getString("mac");
                device = service.deviceRepository.findDevice(mac);
                ArrayList<ControlPacket> timerList = data.getParcelableArrayList("time_switcher_list");
                // A missing or empty list sends nothing. The UDP handler's 4116 checks only for
                // null, so it also sends an empty list.
                if(device != null && timerList != null && !timerList.isEmpty()){
                    service.tcpSender.sendTimerDelete(device, timerList);
                }
                break;
            case 4130:
                data = (Bundle) msg.obj;
                mac = data.getString("mac");
                device = service.deviceRepository.findDevice(mac);
                if(device != null){
                    DeviceState info = (DeviceState) data.getParcelable("anti_thief");
                    service.tcpSender.sendAntiThief(device, info);
                }
                break;
            case 4105:
                device = (DeviceInfo) msg.obj;
                service.tcpSender.sendStateQuery(device);
                break;
            case 4113:
                mac = (String) msg.obj;
                device = service.deviceRepository.findDevice(mac);
                if(device != null){
                    service.tcpSender.sendToggle(device);
                }
                break;
            case 4115:
                device = (DeviceInfo) msg.obj;
                if(device != null){
                    service.tcpSender.sendTimerQuery(device);
                }
                break;
            case 8196:
                // Sends one reachability query per repository device. A null list sends nothing.
                List<DeviceInfo> list = service.deviceRepository.getDevices();
                if(list != null){
                    for(DeviceInfo info : list){
                         service.tcpSender.sendReachableQuery(info);
                    }
                }
                break;
            case 8193:
                // repeats every 10 seconds; connects only while not logged in
                service.serverHandler.removeMessages(8193);
                if(!AppConfig.getInstance().loggedIn){
                    service.tcpSender.connect(service.serverHandler);
                }
                service.serverHandler.sendEmptyMessageDelayed(8193, 10000);
                break;
            case 8194:
                service.restartTcpReceiver();
                break;
            case 4099:
                // repeats every 5 seconds
                service.tcpSender.sendHeartbeat();
                // Unlike 8193, this case does not call removeMessages, so each 4099 sent from
                // outside starts its own 5-second chain next to any running one.
                service.serverHandler.sendEmptyMessageDelayed(4099, 5000);
                break;
            case 8199:
                // loggedIn and sessionKey are cleared before 8193 is sent, so the immediate 8193 run
                // sees loggedIn off and calls connect.
                service.serverHandler.removeMessages(8199);
                AppConfig.getInstance().loggedIn = false;
                AppConfig.getInstance().sessionKey = null;
                // Disables every device in DeviceManager once the session fields are cleared.
                DeviceManager.getInstance().disableAll();
                service.serverHandler.sendEmptyMessage(8193);
                service.incomingHandler.sendEmptyMessage(12293);
                // 12290 is removed before it is sent, so at most one copy is pending on
                // incomingHandler.
                service.incomingHandler.removeMessages(12290);
                service.incomingHandler.sendEmptyMessage(12290);
                break;
            default:
                break;
        }
        return true;
    }
    
}
