package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.DeviceControlActivity;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;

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
    static AppHost openMenu(String mac, boolean onLan) throws Exception {
        String email = AppHost.newAccount("secret1");
        AppHost.cloud("http://server.example/api/device/wifi/edit", "username", email, "password", StringUtils.encode("secret1"),
                "macAddress", mac, "companyCode", "01", "deviceType", "01", "authCode", mac.substring(8),
                "deviceName", "Socket " + mac, "orderNumber", "0");
        AppHost host = new AppHost();
        host.launch();
        host.logIn(email, "secret1");
        assertTrue("socket reachable", host.until(() -> {
            DeviceInfo d = DeviceManager.getInstance().findDevice(mac);
            return d != null && (onLan ? d.isOnline() : !d.isOnline() && d.isLocked());
        }, 20000));
        host.run(300);
        host.item(R.id.lv_device, 0, false);
        assertTrue(host.current() instanceof DeviceControlActivity);
        return host;
    }

    /** Sends a request to the app's network service, as the app's screens do. */
    static void send(AppHost host, int what, Object obj) throws Exception {
        new Messenger(host.service(NetworkService.class).onBind(new Intent())).send(Message.obtain(null, what, obj));
        host.run(300);
    }
}
