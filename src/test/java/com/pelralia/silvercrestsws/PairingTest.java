/*
 * Pairs a socket through the main screen's Add entry, then checks three places. The socket's state
 * log must hold the Wi-Fi name and password typed. Discovery must find and name the socket in the
 * list. The server's list for the account must hold its MAC. A second test covers cancelling a
 * search by either route and the search ending on its own. The @After step turns the socket's LAN
 * path back on, because the second test switches it off.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.AddDeviceActivity;
import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Pairing through Main → Add against the pairing stand-in and the socket waiting to be paired (02AC00000001). */
@RunWith(AppRunner.class)
public class PairingTest {
    static final String MAC = "02AC00000001";
    AppHost host;

    @After
    public void close() throws Exception {
        if (host != null) host.close();
        AppHost.control("lan " + MAC + " on");
    }

    /**
     * Shared by both tests: the Add entry must open the add-device screen.
     */
    void openAdd() throws Exception {
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AddDeviceActivity);
    }

    @Test
    public void addHandsTheWifiToTheWaitingSocketWhichJoinsAndIsSavedForTheAccount() throws Exception {
        // Unpairing first puts the socket back into waiting for a pairing, so the test can run
        // again.
        AppHost.control("unpair " + MAC);
        // account() is called with no MAC, so the paired socket is the one expected to end up in
        // the server's list.
        String email = AppHost.account();
        host = new AppHost();
        host.launch();
        host.logIn(email, LanTest.PW);
        openAdd();
        EditText ssid = host.view(R.id.et_wifi_ssid), password = host.view(R.id.et_password);
        assertEquals("HomeNet", ssid.getText().toString());   // the Wi-Fi the phone is on
        assertFalse(ssid.isEnabled());
        host.type(R.id.et_password, "wifi-pass1");
        // Ticking "show password" switches the field to a visible-password text input.
        host.click(R.id.cb_showPwd);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        host.click(R.id.btn_start);
        // Start shows the waiting panel while the search runs.
        assertEquals(View.VISIBLE, host.view(R.id.rl_wait_search).getVisibility());
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 15000));   // the socket answered: the search ends
        assertTrue(Files.readString(AppHost.STUB_RUN.resolve("socket-state.log"))
                .contains(MAC + " paired wifi=HomeNet password=wifi-pass1"));
        assertTrue(host.until(() -> {
            DeviceInfo d = DeviceManager.getInstance().findDevice(MAC);   // found by discovery, named by its info reply
            return d != null && !StringUtils.isEmpty(d.getDeviceName())
                    && String.valueOf(LanTest.shown(host, d.getDeviceName())).matches("on|off");
        }, 10000));
        assertTrue(host.until(() -> AppHost.cloudList("wifi", email, LanTest.PW).toString().contains("\"" + MAC + "\""), 10000));   // synced up
    }

    @Test
    public void withNoSocketWaitingTheSearchEndsAfter30sAndBackOrTheReturnIconCancelIt() throws Exception {
        AppHost.control("lan " + MAC + " off");   // the one socket that could wait hears nothing
        host = new AppHost();
        host.launch();
        host.logIn(AppHost.account(), LanTest.PW);
        openAdd();
        // A search is started and then cancelled twice, first by the return icon and then by back;
        // both must land on the main screen.
        host.click(R.id.btn_start);
        host.click(R.id.iv_return);
        assertTrue(host.current() instanceof MainActivity);
        openAdd();
        host.click(R.id.btn_start);
        host.back();
        assertTrue(host.current() instanceof MainActivity);
        openAdd();
        host.click(R.id.btn_start);
        // After 28 s the panel still shows, and within 4 more s the app is back on the main
        // screen. This brackets a timeout near 30 s.
        host.run(28000);
        assertEquals(View.VISIBLE, host.view(R.id.rl_wait_search).getVisibility());   // still searching
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 4000));
    }
}
