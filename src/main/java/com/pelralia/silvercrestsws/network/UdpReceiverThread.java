/*
 * Listens for datagrams on UDP port 8530 and gives each one, in its own fresh buffer, to a
 * single-thread executor that runs UdpPacketTask in arrival order. The Handler fields are
 * package-visible because those tasks post through them.
 */
package com.pelralia.silvercrestsws.network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.pelralia.droid.util.ExecutorUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class UdpReceiverThread extends Thread{
	
	Handler uiHandler;
	Handler deviceHandler;
	
	private DatagramSocket socket;
	private volatile boolean stopped;
	private ExecutorService executor;
	
	public UdpReceiverThread(Handler uiHandler, Handler deviceHandler){
		this.uiHandler = uiHandler;
		this.deviceHandler = deviceHandler;
		executor = Executors.newSingleThreadExecutor();
	}
	
	public void shutdown(){
		stopped = true;
		ExecutorUtils.shutdown(executor);
		if(socket != null){
			socket.close();
			socket = null;
		}
	}
	
	@Override
	public void run(){
		try{
			socket = new DatagramSocket(8530);
		}catch(SocketException e){
			Log.e("LocalReceiverThread", e.getMessage(), e);
		}
		if(socket == null)
			return;
		// 8195 with true is posted 200 ms after the socket is bound, and only when binding
		// succeeded.
		deviceHandler.sendMessageDelayed(deviceHandler.obtainMessage(8195, true), 200);
		while(!stopped){
			byte[] buf = new byte[256];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (Exception e) {
				Log.e("LocalReceiverThread", e.getMessage(), e);
			}
			if(stopped){
				break;
			}
			//process the packet
			UdpPacketTask task = new UdpPacketTask(this, buf, packet);
			try {
				// Once shutdown has stopped the executor, new tasks are rejected and the exception
				// is swallowed.
				executor.submit(task);
			}catch (Exception e) {}
		}
		if(socket != null){
			socket.close();
		}
	}

}
