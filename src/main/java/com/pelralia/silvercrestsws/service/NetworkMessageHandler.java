/*
 * Receives the requests that bound clients send through NetworkService's Messenger and dispatches
 * them by msg.what. Codes 1 and 2 maintain the service's client list. Device codes look up a
 * DeviceInfo in service.deviceRepository and forward to service.localHandler when the device is
 * online, otherwise to service.serverHandler when it is remote-online, and drop the request when
 * it is neither or is unknown. Codes 12289 to 12293 go the other way, back to every registered
 * client through service.broadcastToClients.
 */
package com.pelralia.silvercrestsws.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.device.DeviceInfo;

/**
 * Routes client requests to the local handler for online devices
 * and to the server handler for remote-online ones.
 */
class NetworkMessageHandler extends Handler {

    /**
     * Every case reads and writes the service's handlers, repository and client list directly, so
     * localHandler and serverHandler must already exist, which onCreate ensures.
     */
    final NetworkService service;

    NetworkMessageHandler(NetworkService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // msg.replyTo is the client's reply Messenger; nothing checks for duplicates, so a
                // client that registers twice receives each broadcast twice until it is removed
                // twice.
                service.clients.add(msg.replyTo);
                break;
            case 2:
                // ArrayList.remove(Object) drops only the first matching entry.
                service.clients.remove(msg.replyTo);
                break;
            case 4097:
                service.localHandler.sendEmptyMessage(4097);
                break;
            case 4101:
                // Here msg.obj must be the String key that the repository looks devices up by;
                // what gets forwarded is the DeviceInfo that was found, not the key.
                DeviceInfo info0 = service.deviceRepository.findDevice((String)msg.obj);
                if(info0 != null){
                    if(info0.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4101, info0));
                    }else{
                        if(info0.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4101, info0));
                        }
                    }
                }
                break;
            case 4102:
                // This request carries the DeviceInfo itself in the Bundle under "item" rather
                // than a key, so the repository is not consulted and the whole Bundle is
                // forwarded.
                Bundle bundle = (Bundle)msg.obj;
                DeviceInfo info = (DeviceInfo)bundle.getParcelable("item");
                // This code has only a local path, so a device that is only remote-online is
                // ignored.
                if(info != null && info.isOnline()){
                    service.localHandler.sendMessage(service.localHandler.obtainMessage(4102, msg.obj));
                }
                break;
            case 4103:
                DeviceInfo info2 = service.deviceRepository.findDevice((String)msg.obj);
                if(info2 != null){
                    // A known device is sent to the server handler after a 1000 ms delay, whatever
                    // its online state.
                    service.serverHandler.sendMessageDelayed(service.serverHandler.obtainMessage(4103, info2), 1000);
                }
                break;
            case 4104:
                DeviceInfo info3 = service.deviceRepository.findDevice((String)msg.obj);
                // A device without a firmware URL, null or empty by StringUtils.isEmpty, is
                // skipped on both paths.
                if(info3 != null && !StringUtils.isEmpty(info3.getFirmwareUrl())){
                    if(info3.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4104, info3));
                    }else{
                        if(info3.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4104, info3));
                        }
                    }
                }
                break;
            case 4113:
                DeviceInfo info4 = service.deviceRepository.findDevice((String)msg.obj);
                if(info4 != null){
                    if(info4.isOnline()){
                        // Unlike 4101, this code forwards the original String key rather than the
                        // DeviceInfo, so receivers of 4113 get a String.
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4113, msg.obj));
                    }else{
                        if(info4.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4113, msg.obj));
                        }
                    }
                }
                break;
            case 4114:
                Bundle bundle1 = (Bundle)msg.obj;
                // Bundle-carried requests (4114, 4116, 4130) find the device by the Bundle's "mac"
                // entry and forward the Bundle unchanged.
                String mac = bundle1.getString("mac");
                DeviceInfo info5 = service.deviceRepository.findDevice(mac);
                if(info5 != null){
                    if(info5.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4114, msg.obj));
                    }else{
                        if(info5.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4114, msg.obj));
                        }
                    }
                }
                break;
            case 4115:
                // incomingHandler is this handler, so this clears any 4115 requests still queued
                // behind the current one, and a burst of them collapses into the one being handled
                // now.
                service.incomingHandler.removeMessages(4115);
                DeviceInfo info6 = service.deviceRepository.findDevice((String)msg.obj);
                if(info6 != null){
                    if(info6.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4115, info6));
                    }else{
                        if(info6.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4115, info6));
                        }
                    }
                }
                break;
            case 4116:
                Bundle bundle2 = (Bundle)msg.obj;
                String mac2 = bundle2.getString("mac");
                DeviceInfo info7 = service.deviceRepository.findDevice(mac2);
                if(info7 != null){
                    if(info7.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4116, msg.obj));
                    }else{
                        if(info7.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4116, msg.obj));
                        }
                    }
                }
                break;
            case 4119:
            case 4120:
            case 4121:
            case 4128:
                // all timer group requests are forwarded as one message type
                Bundle bundle3 = (Bundle)msg.obj;
                // The Bundle is changed in place, and the original code saved under "msgType" lets
                // the receiver of 4129 tell the four codes apart; for example, a 4120 request
                // arrives as 4129 with msgType 4120.
                bundle3.putInt("msgType", msg.what);
                // As with 4102, the DeviceInfo comes from the Bundle's "item" entry and not from
                // the repository.
                DeviceInfo info9 = (DeviceInfo)bundle3.getParcelable("item");
                if(info9 != null){
                    if(info9.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4129, bundle3));
                    }else{
                        if(info9.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4129, bundle3));
                        }
                    }
                }
                break;
            case 4130:
                Bundle bundle4 = (Bundle)msg.obj;
                String mac3 = bundle4.getString("mac");
                DeviceInfo info10 = service.deviceRepository.findDevice(mac3);
                if(info10 != null){
                    if(info10.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4130, msg.obj));
                    }else{
                        if(info10.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4130, msg.obj));
                        }
                    }
                }
                break;
            case 4131:
                DeviceInfo info11 = service.deviceRepository.findDevice((String)msg.obj);
                if(info11 != null){
                    if(info11.isOnline()){
                        service.localHandler.sendMessage(service.localHandler.obtainMessage(4131, info11));
                    }else{
                        if(info11.isRemoteOnline()){
                            service.serverHandler.sendMessage(service.serverHandler.obtainMessage(4131, info11));
                        }
                    }
                }
                break;
            case 8193:
                // Sent to both handlers, with no device involved.
                service.localHandler.sendEmptyMessage(8193);
                service.serverHandler.sendEmptyMessage(8193);
                break;
            case 8195:
                // msg.obj must be a Boolean; it is unboxed and then boxed again for the local
                // handler.
                boolean isConnected = (Boolean)msg.obj;
                service.localHandler.sendMessage(service.localHandler.obtainMessage(8195, isConnected));
                break;
            case 8200:
                // Cancels 4097 messages still waiting in the local queue; a 4097 that is already
                // being handled is not affected.
                service.localHandler.removeMessages(4097);
                break;
            case 8208:
                // Both follow-ups are posted with the same 1500 ms delay, and the local one
                // carries true as its payload.
                service.serverHandler.sendEmptyMessageDelayed(8199, 1500);
                service.localHandler.sendMessageDelayed(service.localHandler.obtainMessage(8195, true), 1500);
                break;
            case 12289:
            case 12290:
            case 12291:
            case 12292:
            case 12293:
                // The payload is passed unchanged to every registered client.
                service.broadcastToClients(msg.what, msg.obj);
                break;
            default:
                break;
        }
    }
}
