/*
 * Drives the main socket list for one socket reachable over UDP only, reading each row's visible
 * state back from its views. row finds a row by name among the list's laid-out children. shown
 * maps that row's visibility flags and button background to a word, and shows polls until that
 * word appears. relayOn reads the socket's true relay state from a log file, so assertions compare
 * what the list shows with what the socket did. Each test turns the relay path off first and
 * restores both paths afterwards, since socket state outlives a test.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.silvercrestsws.device.AppConfig;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The socket list against the socket stand-in on the LAN (02AB00000001 is this test's). */
@RunWith(AppRunner.class)
public class LanTest {
    /**
     * PW is shared with CloudTest and PairingTest, whose accounts use the same password.
     */
    static final String MAC = "02AB00000001", PW = "secret1";
    AppHost host;

    @Before
    public void onlyTheLan() throws Exception {
        AppHost.control("cloud " + MAC + " off");   // the relay does not vouch for it: what the list shows comes over UDP
    }

    @After
    public void close() throws Exception {
        if (host != null) host.close();
        // Restores both paths, since a test may end with the socket silenced on the LAN or with
        // the relay still off.
        AppHost.control("lan " + MAC + " on");
        AppHost.control("cloud " + MAC + " on");
    }

    /**
     * Only laid-out children are searched, so a row scrolled out of view is not found and null
     * comes back. A list that is not on screen also gives null.
     */
    static View row(AppHost host, String name) {
        ListView list = host.view(R.id.lv_device);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(R.id.tv_electric_name)).getText().toString())) return r;
        }
        return null;
    }

    /** What the row named name shows: "offline", "busy" (spinner), "on" or "off" (its power button); null without it. */
    static String shown(AppHost host, String name) {
        View r = row(host, name);
        if (r == null) return null;
        if (r.findViewById(R.id.tv_online_status).getVisibility() == View.VISIBLE) return "offline";
        if (r.findViewById(R.id.pb_wait).getVisibility() == View.VISIBLE) return "busy";
        // Robolectric records the resource a drawable was made from. Any background other than the
        // two power drawables gives "?".
        int bg = shadowOf(r.findViewById(R.id.btn_switch).getBackground()).getCreatedFromResId();
        return bg == R.drawable.power_on ? "on" : bg == R.drawable.power_off ? "off" : "?";
    }

    /** How the row's icon (view id) was drawn (Robolectric records the source and filters of a bitmap). */
    static String icon(View row, int id) {
        ImageView v = row.findViewById(id);
        return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription();
    }

    /**
     * Polls shown until it equals state or ms runs out. A missing row never matches, because shown
     * gives null.
     */
    static boolean shows(AppHost host, String name, String state, long ms) {
        return host.until(() -> state.equals(shown(host, name)), ms);
    }

    /** The stand-in's relay of mac as its state log last told it (off when it never switched). */
    static boolean relayOn(String mac) throws Exception {
        boolean on = false;
        for (String l : Files.readAllLines(AppHost.STUB_RUN.resolve("socket-state.log"))) {
            // Every matching line overwrites on, so the last line for mac wins. Another MAC's
            // lines never match, since the space and " relay=" surround the MAC.
            if (l.contains(" " + mac + " relay=")) on = l.contains("relay=on");
        }
        return on;
    }

    /**
     * Each call makes a fresh host, launches it and logs in with an account built from macs.
     */
    void logIn(String... macs) throws Exception {
        host = new AppHost();
        host.launch();
        host.logIn(AppHost.account(macs), PW);
    }

    @Test
    public void listShowsNameIconAndStateAsTheSocketReportsAndRefreshReadsThemAgain() throws Exception {
        // One button press at the socket flips its relay, so this makes sure the test starts with
        // the relay on.
        if (!relayOn(MAC)) AppHost.control("button " + MAC);
        logIn(MAC);
        assertTrue(shows(host, "Lamp 1", "on", 10000));
        assertTrue(icon(row(host, "Lamp 1"), R.id.iv_device).matches("(?s).*(/2\\.png|color_icon_2)\\b.*"));   // the account's icon, in colour
        assertFalse(icon(row(host, "Lamp 1"), R.id.iv_device).contains("ColorMatrix"));
        // switched at the socket while the app cannot hear it: the list still shows on; Refresh asks again
        AppHost.control("lan " + MAC + " off");
        AppHost.control("button " + MAC);
        AppHost.control("lan " + MAC + " on");
        // Time passes but nothing reports the change, so the row must still read "on" until
        // Refresh asks again.
        host.run(500);
        assertEquals("on", shown(host, "Lamp 1"));
        host.click(R.id.iv_refresh);
        assertTrue(shows(host, "Lamp 1", "off", 10000));
        assertTrue(icon(row(host, "Lamp 1"), R.id.iv_device).contains("ColorMatrix"));   // off: grey
    }

    @Test
    public void powerButtonSwitchesTheSocketAndBack() throws Exception {
        logIn(MAC);
        String before = relayOn(MAC) ? "on" : "off", after = before.equals("on") ? "off" : "on";
        assertTrue(shows(host, "Lamp 1", before, 10000));
        for (String now : new String[] {after, before}) {
            row(host, "Lamp 1").findViewById(R.id.btn_switch).performClick();
            assertTrue(shows(host, "Lamp 1", now, 3000));
            assertEquals(now.equals("on"), relayOn(MAC));
        }
    }

    @Test
    public void silentSocketTurnsOfflineAfterItsPollIntervalAndComesBack() throws Exception {
        logIn(MAC);
        // String.valueOf turns a missing row into "null", so the regex fails instead of throwing.
        assertTrue(host.until(() -> String.valueOf(shown(host, "Lamp 1")).matches("on|off"), 10000));
        AppHost.control("lan " + MAC + " off");
        assertTrue(shows(host, "Lamp 1", "offline", 20000));   // 1.5 x its 10 s poll interval after its last answer
        AppHost.control("lan " + MAC + " on");
        host.click(R.id.iv_refresh);
        assertTrue(host.until(() -> shown(host, "Lamp 1").matches("on|off"), 10000));
    }

    @Test
    public void networkChangeShowsItsToastReconnectsAndFindsTheSocketsAgain() throws Exception {
        AppHost.control("lan " + MAC + " off");   // not there at log-in
        logIn(MAC);
        // Two seconds after log-in, a socket that never answered must already show as offline.
        host.run(2000);
        assertEquals("offline", shown(host, "Lamp 1"));
        AppHost.control("lan " + MAC + " on");
        // The SSID changes before the broadcast, so the app sees a different network when it
        // handles the connectivity action.
        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm.getConnectionInfo()).setSSID("OtherNet");
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The toast is checked right after the broadcast, with no time run, so the app shows it
        // while handling the intent.
        assertEquals(host.app.getString(R.string.change_net_tip), AppHost.toast());
        String lost = host.app.getString(R.string.server_disconnect_notify);
        assertTrue(host.until(() -> lost.equals(AppHost.toast()), 10000));         // the cloud session is dropped
        assertTrue(host.until(() -> AppConfig.getInstance().loggedIn, 10000));        // and opened again
        assertTrue(host.until(() -> shown(host, "Lamp 1").matches("on|off"), 10000));   // the socket is found again
    }
}
