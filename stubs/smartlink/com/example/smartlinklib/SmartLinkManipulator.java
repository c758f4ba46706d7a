/*
 * Every Startconnection takes a new run number, and its worker makes callbacks only while that
 * number is still current. StopConnection and a later run both bump it, which silences the older
 * worker. The worker closes the socket that setConnection opened when it ends. So each run needs a
 * fresh setConnection: without one, the loop finds the socket null or closed, skips at once, and
 * the run ends with onConnectTimeOut.
 */
package com.example.smartlinklib;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Wi-Fi pairing library: hands the Wi-Fi name and password to sockets that wait to be
 * paired and reports each one that answers.
 * setConnection opens a broadcast UDP socket; the broadcast address comes from WifiManager.getDhcpInfo().
 * Startconnection broadcasts, once a second for up to 30 s on a worker thread, to UDP 49999:
 *     'S' 'L' | len | Wi-Fi name (UTF-8) | len | password (UTF-8)
 * A socket waiting to be paired answers the sender with 'S' 'L' | MAC[6] | IP[4]. Each new answer is
 * reported through onConnect; 5 s after the first one (time for further sockets to answer) the run ends
 * with onConnectOk, or with onConnectTimeOut when nothing answered in 30 s. Callbacks run on the worker
 * thread; none is made after StopConnection.
 */
public class SmartLinkManipulator {

    public interface ConnectCallBack {
        void onConnect(ModuleInfo module);

        void onConnectOk();

        void onConnectTimeOut();
    }

    private static final int PORT = 49999;
    private static final long TIMEOUT_MS = 30000;
    private static final long SETTLE_MS = 5000;
    private static SmartLinkManipulator instance;

    private DatagramSocket socket;
    private InetAddress broadcast;
    private byte[] message;
    private volatile int run;   // number of the current pairing run; a stopped or replaced run makes no callbacks

    public static synchronized SmartLinkManipulator getInstence() {
        if (instance == null) {
            instance = new SmartLinkManipulator();
        }
        return instance;
    }

    public synchronized void setConnection(String ssid, String pwd, Context ctx) throws SocketException, UnknownHostException {
        StopConnection();
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null) {
            throw new UnknownHostException("no DHCP info for the Wi-Fi");
        }
        int b = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        broadcast = InetAddress.getByAddress(new byte[] {(byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) (b >> 24)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S');
        out.write('L');
        for (String s : new String[] {ssid, pwd}) {
            byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        message = out.toByteArray();
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.setSoTimeout(250);
    }

    public synchronized void Startconnection(final ConnectCallBack cb) {
        final DatagramSocket ds = socket;
        final InetAddress to = broadcast;
        final byte[] msg = message;
        final int myRun = ++run;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> found = new LinkedHashSet<String>();
                long end = System.currentTimeMillis() + TIMEOUT_MS;
                long lastSend = 0;
                byte[] buf = new byte[64];
                while (run == myRun && ds != null && !ds.isClosed() && System.currentTimeMillis() < end) {
                    try {
                        if (System.currentTimeMillis() - lastSend >= 1000) {
                            ds.send(new DatagramPacket(msg, msg.length, to, PORT));
                            lastSend = System.currentTimeMillis();
                        }
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        ds.receive(p);
                        if (p.getLength() != 12 || buf[0] != 'S' || buf[1] != 'L') {
                            continue;
                        }
                        StringBuilder mac = new StringBuilder();
                        for (int i = 2; i < 8; i++) {
                            mac.append(String.format("%02X", buf[i]));
                        }
                        String ip = (buf[8] & 0xff) + "." + (buf[9] & 0xff) + "." + (buf[10] & 0xff) + "." + (buf[11] & 0xff);
                        if (found.add(mac.toString()) && run == myRun) {
                            if (found.size() == 1) {
                                end = Math.min(end, System.currentTimeMillis() + SETTLE_MS);
                            }
                            cb.onConnect(new ModuleInfo(mac.toString(), ip));
                        }
                    } catch (SocketTimeoutException e) {
                        // nothing this round; send again
                    } catch (IOException e) {
                        if (run != myRun || ds.isClosed()) {
                            break;
                        }
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                }
                if (ds != null) {
                    ds.close();
                }
                synchronized (SmartLinkManipulator.this) {
                    if (run != myRun) {
                        return;
                    }
                    run++;
                }
                if (found.isEmpty()) {
                    cb.onConnectTimeOut();
                } else {
                    cb.onConnectOk();
                }
            }
        }, "smartlink").start();
    }

    public synchronized void StopConnection() {
        run++;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
