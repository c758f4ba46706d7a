/*
 * Hosts the device networking behind a Messenger: clients bind, receive the messenger's binder,
 * and their messages land on incomingHandler, which routes device work to two background loopers.
 * onCreate runs first and gets the DeviceManager, TcpSender and UdpSender singletons, acquires the
 * multicast lock, and starts the local and server HandlerThreads, whose handlers wrap
 * ServiceMessageHandler and SecondaryMessageHandler. onDestroy reverses this: it releases the
 * lock, stops the receivers and the TCP connection on a separate thread, and quits both loopers.
 */
package com.pelralia.silvercrestsws.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.network.MulticastLockManager;
import com.pelralia.silvercrestsws.network.TcpReceiverThread;
import com.pelralia.silvercrestsws.network.TcpSender;
import com.pelralia.silvercrestsws.network.UdpReceiverThread;
import com.pelralia.silvercrestsws.network.UdpSender;

import java.util.ArrayList;

@SuppressLint({"NewApi"})
public class NetworkService extends Service {

    private final HandlerThread localHandlerThread = new HandlerThread("SilverCrest_local");
    private final HandlerThread serverHandlerThread = new HandlerThread("SilverCrest_server");
    Handler localHandler;
    Handler serverHandler;
    TcpSender tcpSender;
    UdpSender udpSender;
    DeviceManager deviceRepository;
    UdpReceiverThread udpReceiver;
    TcpReceiverThread tcpReceiver;
    // List of client Messengers, filled and emptied by NetworkMessageHandler and pruned by
    // broadcastToClients.
    ArrayList clients = new ArrayList();
    final Handler incomingHandler = new NetworkMessageHandler( this );
    private final Messenger messenger = new Messenger(incomingHandler);

    
    final void restartTcpReceiver(){
        // A receiver that is no longer alive is replaced without a shutdown call.
        if(tcpReceiver != null && tcpReceiver.isAlive()){
            tcpReceiver.shutdown();
            tcpReceiver = null;
        }
        // Needs tcpSender from onCreate; the new receiver reads from the sender's socket and
        // reports to both incomingHandler and serverHandler.
        tcpReceiver = new TcpReceiverThread(tcpSender.getSocket(), incomingHandler, serverHandler);
        tcpReceiver.start();
    }
    
    final void broadcastToClients(int what, Object obj) {
        // Walking from the end keeps the indexes valid when a client is removed in the middle of
        // the loop.
        for (int i = clients.size() - 1; i >= 0; i--) {
            Messenger messenger = (Messenger) clients.get(i);
            try {
                messenger.send(Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                // A client whose send throws RemoteException can no longer be reached and is
                // dropped from the list.
                clients.remove(i);
            }
        }
    }

    private void startHandlerThreads() {
        // Each thread is started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that has not started.
        localHandlerThread.start();
        localHandler = new Handler(localHandlerThread.getLooper(), new ServiceMessageHandler(this));
        serverHandlerThread.start();
        serverHandler = new Handler(serverHandlerThread.getLooper(), new SecondaryMessageHandler(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceRepository = DeviceManager.getInstance();
        MulticastLockManager.getInstance().acquireLock();
        tcpSender = TcpSender.getInstance();
        udpSender = UdpSender.getInstance();
        startHandlerThreads();
    }

    @Override
    public void onDestroy(){
        Log.w("NetworkService", "network service destroyed!!!");
        MulticastLockManager.getInstance().releaseLock();
        // The shutdown runs on its own thread and nothing waits for it, so both loopers may quit
        // before it finishes.
        new Thread(new ShutdownRunnable(this)).start();
        localHandlerThread.quit();
        serverHandlerThread.quit();
        super.onDestroy();
    }
}
