/*
 * Reacts to connectivity broadcasts by comparing the current link with the last one recorded by
 * NetworkUtils; in that map, key 0 holds the link type and key 1 the SSID. When the link differs,
 * it refreshes the record and calls notifyNetworkChange on the MainActivity it was given. With no
 * link at all, it blanks both entries.
 */
package com.pelralia.silvercrestsws.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.util.NetworkUtils;

import java.util.Map;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprsNi = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Map<Integer,String> connectionTypes = NetworkUtils.getConnectionTypes();
        // Wi-Fi is checked first, so when both links report connected the Wi-Fi branch decides.
        // Example: with WIFI/net1 recorded and the phone now on net2, the SSIDs differ and the
        // activity is notified; staying on net1 changes nothing.
        if(wifiNi.isConnected()){
            if("WIFI".equals(connectionTypes.get(0))){
                String ssid = NetworkUtils.getWifiSsid(context);
                if(!ssid.equals(connectionTypes.get(1))){
                    NetworkUtils.updateConnectionTypes(context);
                    // The cast requires the receiver to be registered with a MainActivity as its
                    // context; any other context throws ClassCastException.
                    MainActivity activity = (MainActivity) context;
                    activity.notifyNetworkChange();
                }
            }else{
                NetworkUtils.updateConnectionTypes(context);
                MainActivity activity = (MainActivity) context;
                activity.notifyNetworkChange();
            }
        }else if(gprsNi != null && gprsNi.isConnected()){
            // Staying on mobile data never triggers a refresh, since no SSID applies there.
            if("MOBILE".equals(connectionTypes.get(0))){
                //nothing to do
            }else{
                NetworkUtils.updateConnectionTypes(context);
                MainActivity activity = (MainActivity) context;
                activity.notifyNetworkChange();
            }
        }else{
            connectionTypes.put(0, "");
            connectionTypes.put(1, "");
        }
    }

}
