/*
 * Reads the device's Wi-Fi and connectivity state from Android system services, using either a
 * passed Context or the MyApplication instance. updateConnectionTypes caches the current
 * connection kind and Wi-Fi name in the shared connectionTypes map, and getConnectionTypes returns
 * that same map object.
 */
package com.pelralia.silvercrestsws.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelralia.silvercrestsws.MyApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public final class NetworkUtils {
    
    /**
     * Key 0 holds "WIFI" or "MOBILE" and key 1 holds the SSID or an empty string; both stay unset
     * until an update finds a connection.
     */
    public static Map connectionTypes = new HashMap();
    
    public static String getLocalIpAddress() {
        Context context = MyApplication.getInstance();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean ret = false;
        // With no active network the result stays false.
        if (info != null) {
            ret = info.isAvailable();
        }
        return ret;
    }
    
    public static InetAddress getBroadcastAddress() throws UnknownHostException {
        Context context = MyApplication.getInstance();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp != null) {
            // The DHCP ints use the same byte order: ip 0x0A01A8C0 with netmask 0x00FFFFFF gives
            // 0xFF01A8C0, and the loop below reads it lowest byte first as 192.168.1.255.
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
            }
            return InetAddress.getByAddress(quads);
        } else {
            Log.w("NetUtil", "Could not get dhcp info");
            // Without DHCP info the method returns null, so callers must handle a null address.
            return null;
        }
    }
    
    public static boolean isWifiConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return network.isConnected();
    }
    
    public static String getWifiSsid(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // An empty string is returned when WifiManager has no connection info.
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // Android reports a named SSID wrapped in double quotes, so "Home" in quotes becomes
            // Home; a value without both quotes is kept as it is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }
    
    public static Map getConnectionTypes(){
        return connectionTypes;
    }
    
    /**
     * synchronized so that two concurrent updates cannot interleave their pairs of puts.
     */
    public static synchronized void updateConnectionTypes(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi.isConnected()){
            connectionTypes.put(0, "WIFI");
            connectionTypes.put(1, getWifiSsid(context));
        }else if(mobile != null && mobile.isConnected()){
            connectionTypes.put(0, "MOBILE");
            connectionTypes.put(1, "");
        }     
    }
}
