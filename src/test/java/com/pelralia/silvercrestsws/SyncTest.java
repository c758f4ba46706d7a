package com.pelralia.silvercrestsws;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.DeviceControlActivity;
import com.pelralia.silvercrestsws.activity.EditMainDeviceActivity;
import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.activity.RFMainActivity;
import com.pelralia.silvercrestsws.activity.RFSingleDeviceActivity;
import com.pelralia.silvercrestsws.db.DatabaseHelper;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.db.ImageQueueDao;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.network.SynchDownDataTask;
import com.pelralia.silvercrestsws.preference.UserPrefs;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 3, job 7: sync up through SynchUpService and sync down at log-in. */
@RunWith(AppRunner.class)
public class SyncTest {
    static final String MAC = "02AB00000004";
    private final AppHost host;

    public SyncTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void end() {
        host.close();
    }

    private boolean until(Callable<Boolean> cond, long ms) {
        return host.until(() -> {
            try {
                return cond.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, ms);
    }

    private static List<String> macs(AppHost host) {
        ListView list = host.view(R.id.lv_device);
        List<String> macs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) macs.add(((DeviceInfo) list.getAdapter().getItem(i)).getMacAddress());
        return macs;
    }

    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((RfDevice) grid.getAdapter().getItem(i)).getDeviceName())) return i;
        }
        throw new AssertionError("no " + name);
    }

    private void addRf(String name, int icon) {
        host.click(R.id.ll_add_rf);
        host.type(R.id.et_device_name, name);
        host.item(R.id.gv_device_image, icon, false);
        host.click(R.id.btn_save);
        assertTrue(host.current() instanceof RFMainActivity);
    }

    /** Nothing waits to go up: no unsynced socket or RF row, no queued image. */
    private static boolean allSynced() {
        return new DeviceDao().getUnsyncedDevices().isEmpty() && new RfDeviceDao().getUnsyncedRfDevices().isEmpty()
                && new ImageQueueDao().getNextImage() == null;
    }

    /** What an uninstall and a new install leave: no database, no icons, no saved log-in. */
    private void reinstall() {
        host.close();
        DatabaseHelper.getInstance().closeDatabase();
        host.app.deleteDatabase("HomeControl");
        for (File f : new FileStorage().getImageDir().listFiles()) f.delete();
        host.app.getSharedPreferences("SilverCrest", 0).edit().clear().commit();
    }

    @Test
    public void changesGoUpAndAFreshInstallGetsThemBackWithIconsInTheUsersOrder() throws Exception {
        String email = MainScreenTest.accountWith("71", "Old socket");
        AppHost.control("lan " + MAC + " on");
        host.launch();
        host.logIn(email, "secret1");

        // add: the pairing screen's search finds the sockets on the LAN
        host.click(R.id.ll_add);
        host.type(R.id.et_password, "wifi-pass");
        host.click(R.id.btn_start);
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 45000));
        assertNotNull(DeviceManager.getInstance().findDevice(MAC));
        if (DeviceManager.getInstance().findDevice("02AC00000001") != null) AppHost.control("unpair 02AC00000001");

        // rename it and give it a new icon
        host.item(R.id.lv_device, macs(host).indexOf(MAC), false);
        assertTrue(host.current() instanceof DeviceControlActivity);
        host.click(R.id.tv_edit);
        assertTrue(host.current() instanceof EditMainDeviceActivity);
        host.type(R.id.et_device_name, "Desk lamp");
        host.item(R.id.gv_device_image, 3, false);
        host.click(R.id.btn_save);

        // RF sub-devices: add two, rename one, delete the other once the cloud has it
        host.click(R.id.tv_rf_device);
        addRf("Fan", 2);
        addRf("Heater", 5);
        assertTrue(until(() -> AppHost.cloudList("rf", email, "secret1").getJSONArray("list").toString().contains("Heater"), 15000));
        GridView grid = host.view(R.id.gv_device_image);
        host.item(R.id.gv_device_image, position(grid, "Fan"), false);
        ((RFSingleDeviceActivity) host.current()).edit(null);
        host.run(60);
        host.type(R.id.et_device_name, "Ceiling fan");
        host.click(R.id.btn_save);
        host.back();
        grid = host.view(R.id.gv_device_image);
        int heater = position(grid, "Heater");
        host.item(R.id.gv_device_image, heater, true);
        host.item(R.id.gv_device_image, heater, false);
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
        host.back();
        host.back();

        // delete a socket, and move the last one to the top
        assertTrue(host.current() instanceof MainActivity);
        host.item(R.id.lv_device, 0, true);
        AbsListView list = host.view(R.id.lv_device);
        int old = macs(host).indexOf("02CC00000071");
        list.getChildAt(old - list.getFirstVisiblePosition()).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
        host.item(R.id.lv_device, 0, true);
        host.drag(R.id.lv_device, R.id.drag_handle, macs(host).size() - 1, 0);
        host.click(R.id.iv_back);
        List<String> order = macs(host);
        assertTrue(host.until(SyncTest::allSynced, 20000));

        reinstall();
        host.launch();
        host.logIn(email, "secret1");
        assertEquals(order, macs(host));
        DeviceInfo socket = DeviceManager.getInstance().findDevice(MAC);
        assertEquals("Desk lamp", socket.getDeviceName());
        assertEquals("3.png", socket.getImageName());
        List<RfDevice> rf = new RfDeviceDao().getActiveRfDevices();
        assertEquals(1, rf.size());
        assertEquals("Ceiling fan", rf.get(0).getDeviceName());
        assertEquals(MAC, rf.get(0).getMacAddress());
        for (String icon : new String[] {"3.png", rf.get(0).getImageName()}) {
            assertTrue(icon, new File(new FileStorage().getImageDir(), icon).length() > 0);
        }
    }

    @Test
    public void changesStillGoUpAfterLoggingOutAndInAgain() throws Exception {
        String email = MainScreenTest.accountWith("8182", "Lamp", "Fan");
        host.launch();
        host.logIn(email, "secret1");
        host.click(R.id.iv_menu);
        host.item(R.id.lv_menu, 1, false);
        host.click(R.id.btn_logout);
        host.press(BUTTON_POSITIVE);
        host.run(6000);
        host.logIn(email, "secret1");

        host.item(R.id.lv_device, 0, true);
        AbsListView list = host.view(R.id.lv_device);
        list.getChildAt(0).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
        assertTrue(until(() -> {
            JSONArray l = AppHost.cloudList("wifi", email, "secret1").getJSONArray("list");
            return l.length() == 1 && l.getJSONObject(0).getString("deviceName").equals("Fan");
        }, 15000));
    }

    @Test
    public void syncDownKeepsPendingLocalEditsTakesTheCloudsCopyOfSyncedOnesAndDropsSyncedOnesTheCloudLost() throws Exception {
        String email = MainScreenTest.accountWith("919294", "Cloud name A", "Cloud name B", "Cloud name C");
        UserPrefs prefs = new UserPrefs(host.app);
        prefs.setUsername(email);
        prefs.setPassword("secret1");
        DeviceDao dao = new DeviceDao();
        dao.addDevice(socket("02CC00000091", "Renamed here"), false);
        dao.addDevice(socket("02CC00000092", "Old name B"), true);
        dao.addDevice(socket("02CC00000093", "Gone from the cloud"), true);

        new SynchDownDataTask(host.app, new Handler(Looper.getMainLooper())).run();
        List<String> names = new ArrayList<>();
        for (Object d : dao.getAllDevices()) names.add(((DeviceInfo) d).getMacAddress() + " " + ((DeviceInfo) d).getDeviceName());
        assertEquals(List.of("02CC00000091 Renamed here", "02CC00000092 Cloud name B", "02CC00000094 Cloud name C"), names);
        assertEquals(1, new DeviceDao().getUnsyncedDevices().size());
    }

    private static DeviceInfo socket(String mac, String name) {
        DeviceInfo d = new DeviceInfo();
        d.setMacAddress(mac);
        d.setDeviceName(name);
        return d;
    }
}
