/*
 * Exercises the sync between the local database and the cloud account: edits made through the
 * screens are uploaded by SynchUpService, and a log-in after a wiped install downloads them back
 * through SynchDownDataTask. Each test builds an account with AppHost.account, drives the
 * activities through the shared AppHost and waits with until or allSynced for background work
 * rather than sleeping a fixed time. reinstall closes the host, so launch must be called again
 * before any screen is used. The last test runs the download task directly on prepared rows to pin
 * down its merge rules.
 */
package com.pelralia.silvercrestsws;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.db.DatabaseHelper;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.db.ImageQueueDao;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.network.SynchDownDataTask;
import com.pelralia.silvercrestsws.preference.UserPrefs;
import com.pelralia.silvercrestsws.service.SynchUpService;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Sync up through SynchUpService and sync down at log-in. */
@RunWith(AppRunner.class)
public class SyncTest {
    /**
     * The socket the first test renames and moves to the top; the RF sub-device is added under it
     * too.
     */
    static final String MAC = "02AB00000004";
    /**
     * JUnit makes a new instance for each test method, so each test gets its own AppHost, closed
     * in end.
     */
    private final AppHost host;

    public SyncTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void end() {
        host.close();
    }

    /**
     * Lets a condition that throws checked exceptions, such as the cloud listing in
     * changesStillGoUpAfterLoggingOutAndInAgain, be polled by host.until; an exception is rethrown
     * wrapped in IllegalStateException instead of being read as false. Returns whether the
     * condition came true within ms.
     */
    private boolean until(Callable<Boolean> cond, long ms) {
        return host.until(() -> {
            try {
                return cond.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, ms);
    }

    /**
     * Reads the MACs in the adapter's order, which is the order the main list shows, so comparing
     * against it also checks the user's sorting.
     */
    private static List<String> macs(AppHost host) {
        ListView list = host.view(R.id.lv_device);
        List<String> macs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) macs.add(((DeviceInfo) list.getAdapter().getItem(i)).getMacAddress());
        return macs;
    }

    /** Nothing waits to go up: no unsynced socket or RF row, no queued image. */
    private static boolean allSynced() {
        // Together the three checks cover the socket rows, the RF rows and the icon queue; the
        // first test waits on this before wiping, since anything still queued would be lost with
        // the database.
        return new DeviceDao().getUnsyncedDevices().isEmpty() && new RfDeviceDao().getUnsyncedRfDevices().isEmpty()
                && new ImageQueueDao().getNextImage() == null;
    }

    /** What an uninstall and a new install leave: no database, no icons, no saved log-in. */
    private void reinstall() {
        // Closed first so no screen or service of the old install keeps using the database while
        // it is deleted.
        host.close();
        // The helper's connection is closed before the file is deleted, so the file is not removed
        // under an open handle.
        DatabaseHelper.getInstance().closeDatabase();
        host.app.deleteDatabase("HomeControl");
        // Removing the icon files makes the later length checks prove the icons were downloaded
        // again rather than left over.
        for (File f : new FileStorage().getImageDir().listFiles()) f.delete();
        // commit writes synchronously, so the next launch already finds no saved log-in.
        host.app.getSharedPreferences("SilverCrest", 0).edit().clear().commit();
    }

    @Test
    public void aFreshInstallGetsBackTheNamesAndIconsThatWentUpInTheUsersOrder() throws Exception {
        String email = AppHost.account("02CC00000071", MAC);
        RfTest.rf(email, MAC, "Fan", 1);
        AppHost.control("lan " + MAC + " on");
        host.launch();
        host.logIn(email, "secret1");

        // a new name and icon for the socket and for its RF sub-device, through their edit screens
        SocketFeaturesTest.openRow(host, MAC, true);
        host.click(R.id.tv_edit);
        host.type(R.id.et_device_name, "Desk lamp");
        host.item(R.id.gv_device_image, 6, false);   // the account gave it 3.png
        host.click(R.id.btn_save);
        // Opens the RF sub-devices of the socket; item 0 on the next line opens the only one,
        // "Fan", added by RfTest.rf.
        host.click(R.id.tv_rf_device);
        host.item(R.id.gv_device_image, 0, false);
        host.click(R.id.tv_edit);
        host.type(R.id.et_device_name, "Ceiling fan");
        // Index 5 is asserted later as 5.png, just as index 6 gave the socket 6.png.
        host.item(R.id.gv_device_image, 5, false);
        host.click(R.id.btn_save);
        // Three backs leave the sub-device and socket screens and return to MainActivity, which
        // the next assertion checks.
        for (int k = 0; k < 3; k++) host.back();

        // the last socket moved to the top
        assertTrue(host.current() instanceof MainActivity);
        // A long press puts the list into its editing mode, where the drag handles work; iv_back
        // leaves it with the new order kept.
        host.item(R.id.lv_device, 0, true);
        // Drags row 1 to row 0 by its handle, putting MAC first.
        host.drag(R.id.lv_device, R.id.drag_handle, 1, 0);
        host.click(R.id.iv_back);
        assertEquals(List.of(MAC, "02CC00000071"), macs(host));
        // Up to 20 s for the names, icons and new order to be uploaded; wiping earlier would lose
        // them.
        assertTrue(host.until(SyncTest::allSynced, 20000));

        reinstall();
        host.launch();
        host.logIn(email, "secret1");
        // The order survives the wipe, so it travels with the sync and is not only kept locally.
        assertEquals(List.of(MAC, "02CC00000071"), macs(host));
        DeviceInfo socket = DeviceManager.getInstance().findDevice(MAC);
        assertEquals("Desk lamp 6.png", socket.getDeviceName() + " " + socket.getImageName());
        List<RfDevice> rf = new RfDeviceDao().getActiveRfDevices();
        assertEquals(1, rf.size());
        assertEquals("Ceiling fan 5.png", rf.get(0).getDeviceName() + " " + rf.get(0).getImageName());
        // A non-zero length shows both chosen icons were fetched from the cloud and written to the
        // image directory.
        for (String icon : new String[] {"6.png", "5.png"}) {
            assertTrue(icon, new File(new FileStorage().getImageDir(), icon).length() > 0);
        }
        // the account's 2.png never went up: the cloud's 404 leaves no file
        assertFalse(new File(new FileStorage().getImageDir(), "2.png").exists());
    }

    @Test
    public void startedAgainTheSyncServiceRunsOneSetOfTimers() {
        Intent start = new Intent(host.app, SynchUpService.class);
        // The instance returned by the first start is kept, and its executor is read before the
        // second start.
        ScheduledExecutorService first = ReflectionHelpers.getField(host.startService(start), "deviceExecutor");
        host.startService(start);
        // The second start must shut the first executor down; otherwise two sets of scheduled
        // uploads would run side by side.
        assertTrue(first.isShutdown());
    }

    @Test
    public void changesStillGoUpAfterLoggingOutAndInAgain() throws Exception {
        String email = AppHost.account("02CC00000081", "02CC00000082");
        host.launch();
        host.logIn(email, "secret1");
        // Menu item 1 leads to the screen with the log-out button, and BUTTON_POSITIVE confirms
        // its dialog.
        host.click(R.id.iv_menu);
        host.item(R.id.lv_menu, 1, false);
        host.click(R.id.btn_logout);
        host.press(BUTTON_POSITIVE);
        // Six seconds let the log-out finish before the same user logs in again.
        host.run(6000);
        host.logIn(email, "secret1");

        // Long press for delete mode, tick the first row, delete and confirm, the same steps as
        // TimerTest.deleteFirstRow.
        host.item(R.id.lv_device, 0, true);
        AbsListView list = host.view(R.id.lv_device);
        list.getChildAt(0).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
        // Passes only once the cloud's Wi-Fi list is down to the one remaining socket, "Lamp 2",
        // which shows uploads resumed after the second log-in.
        assertTrue(until(() -> {
            JSONArray l = AppHost.cloudList("wifi", email, "secret1").getJSONArray("list");
            return l.length() == 1 && l.getJSONObject(0).getString("deviceName").equals("Lamp 2");
        }, 15000));
    }

    @Test
    public void syncDownKeepsPendingLocalEditsTakesTheCloudsCopyOfSyncedOnesAndDropsSyncedOnesTheCloudLost() throws Exception {
        String email = AppHost.account("02CC00000091", "02CC00000092", "02CC00000094");
        // Credentials are stored directly, so SynchDownDataTask can query the cloud without going
        // through the log-in screen.
        UserPrefs prefs = new UserPrefs(host.app);
        prefs.setUsername(email);
        prefs.setPassword("secret1");
        DeviceDao dao = new DeviceDao();
        // The second argument false leaves this row unsynced, a local edit still waiting to go up;
        // the next two rows are stored as synced.
        dao.addDevice(socket("02CC00000091", "Renamed here"), false);
        dao.addDevice(socket("02CC00000092", "Old name B"), true);
        dao.addDevice(socket("02CC00000093", "Gone from the cloud"), true);

        // run is called on the test thread, so the merge has finished when the next line reads the
        // table.
        new SynchDownDataTask(host.app, new Handler(Looper.getMainLooper())).run();
        List<String> names = new ArrayList<>();
        for (Object d : dao.getAllDevices()) names.add(((DeviceInfo) d).getMacAddress() + " " + ((DeviceInfo) d).getDeviceName());
        // Trace: ...91 is unsynced and keeps its local name; ...92 is synced and takes the cloud's
        // "Lamp 2"; ...93 is synced but missing from the account and is removed; ...94 exists only
        // in the cloud and is added as "Lamp 3".
        assertEquals(List.of("02CC00000091 Renamed here", "02CC00000092 Lamp 2", "02CC00000094 Lamp 3"), names);
        // The kept edit is still unsynced, so it goes up next instead of being overwritten.
        assertEquals(1, new DeviceDao().getUnsyncedDevices().size());
    }

    /**
     * Only MAC and name are set; every other field keeps DeviceInfo's defaults.
     */
    private static DeviceInfo socket(String mac, String name) {
        DeviceInfo d = new DeviceInfo();
        d.setMacAddress(mac);
        d.setDeviceName(name);
        return d;
    }
}
