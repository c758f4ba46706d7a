package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.DeviceControlActivity;
import com.pelralia.silvercrestsws.activity.LockControlActivity;
import com.pelralia.silvercrestsws.device.AppConfig;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

/** Issue 6: a socket's lock, edit and firmware screens against the stand-in socket. */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocketFeaturesTest {
    static final String MAC2 = "02AB00000002", MAC3 = "02AB00000003";

    /**
     * A new account owning socket mac (set up on the cloud as another phone would), logged in; once the socket is
     * reachable (on the LAN, or else through the cloud relay only) its row is tapped and its menu shows.
     */
    static AppHost openMenu(String mac, boolean onLan, String... more) throws Exception {
        String email = AppHost.newAccount("secret1");
        for (String m : concat(mac, more)) {
            AppHost.cloud("http://server.example/api/device/wifi/edit", "username", email, "password", StringUtils.encode("secret1"),
                    "macAddress", m, "companyCode", "01", "deviceType", "01", "authCode", m.substring(8),
                    "deviceName", "Socket " + m, "orderNumber", "0");
        }
        AppHost host = new AppHost();
        host.launch();
        host.logIn(email, "secret1");
        openRow(host, mac, onLan);
        return host;
    }

    private static String[] concat(String first, String[] more) {
        String[] all = new String[more.length + 1];
        all[0] = first;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }

    /** On the socket list: once socket mac is reachable as asked, taps its row; its menu shows. */
    static void openRow(AppHost host, String mac, boolean onLan) {
        if (!onLan) {   // once the cloud session is up, Refresh asks the relay which sockets it reaches
            AppConfig cloud = AppConfig.getInstance();
            assertTrue(host.until(() -> cloud.debug && cloud.timeout > 0, 20000));
            host.click(R.id.iv_refresh);
        }
        assertTrue("socket reachable", host.until(() -> {
            DeviceInfo d = DeviceManager.getInstance().findDevice(mac);
            return d != null && (onLan ? d.isOnline() : !d.isOnline() && d.isLocked());
        }, 20000));
        host.run(300);
        ListView list = host.view(R.id.lv_device);
        int row = 0;
        while (!mac.equals(((DeviceInfo) list.getAdapter().getItem(row)).getMacAddress())) row++;
        host.item(R.id.lv_device, row, false);
        assertTrue(host.current() instanceof DeviceControlActivity);
    }

    /** Sends a request to the app's network service, as the app's screens do. */
    static void send(AppHost host, int what, Object obj) throws Exception {
        new Messenger(host.service(NetworkService.class).onBind(new Intent())).send(Message.obtain(null, what, obj));
        host.run(300);
    }

    private AppHost host;

    @After
    public void close() throws Exception {
        AppHost.control("lan " + MAC3 + " on");
        if (host != null) host.close();
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Waits until the socket's own reports (header lock bit) reach the app, then opens the lock screen afresh. */
    private Button lockScreen(boolean locked) {
        assertTrue(host.until(() -> DeviceManager.getInstance().findDevice(MAC2).getBattery() == (locked ? 1 : 0), 15000));
        if (host.current() instanceof LockControlActivity) host.back();
        host.click(R.id.tv_lock);
        assertTrue(host.current() instanceof LockControlActivity);
        return host.view(R.id.btn_lock_control);
    }

    @Test
    public void childLockLocksAndUnlocksOnTheLanOnly() throws Exception {
        AppHost.control("lan " + MAC3 + " off");   // this one answers only through the cloud relay
        host = openMenu(MAC2, true, MAC3);
        boolean locked = DeviceManager.getInstance().findDevice(MAC2).getBattery() == 1;
        for (int k = 0; k < 2; k++) {
            Button button = lockScreen(locked);
            assertEquals(locked ? R.drawable.button_on : R.drawable.button_off, background(button));
            int mark = AppHost.socketState().length();
            button.performClick();
            locked = !locked;
            assertTrue(TimerTest.socketDid(host, mark, MAC2 + " lock=" + (locked ? 1 : 0) + " (udp)"));
        }
        assertEquals(locked ? R.drawable.button_on : R.drawable.button_off, background(lockScreen(locked)));

        host.back();
        host.back();
        openRow(host, MAC3, false);
        host.click(R.id.tv_lock);
        int mark = AppHost.socketState().length();
        host.click(R.id.btn_lock_control);
        assertEquals(host.app.getString(R.string.can_not_lock_notify), AppHost.toast());
        host.run(2000);
        assertFalse(AppHost.socketState().substring(mark).contains(MAC3 + " lock"));
    }
}
