/*
 * Covers the socket list's edit mode, its side menu and two-step exit, using accounts built from
 * MACs that never answer, so the rows stay offline and their order is fixed. Each test runs on its
 * own AppHost. names reads names from the adapter, and tick clicks a row's delete checkbox by
 * adapter position. Restarts are done by closing and launching the host again, which shows what
 * the app keeps on disk and on the server.
 */
package com.pelralia.silvercrestsws;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelralia.silvercrestsws.activity.AboutUsActivity;
import com.pelralia.silvercrestsws.activity.LoginActivity;
import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.activity.SettingActivity;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.service.SynchUpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

/** The socket list's edit mode, its side menu and leaving the app. */
@RunWith(AppRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host, created
     * before launch.
     */
    private final AppHost host;

    public MainScreenTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void end() {
        // Runs even when a test failed before launch or after its own close and relaunch.
        host.close();
    }

    static List<String> names(AppHost host) {
        ListView list = host.view(R.id.lv_device);
        List<String> names = new ArrayList<>();
        // The adapter gives every item, including rows not laid out, so this holds the full list
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((DeviceInfo) list.getAdapter().getItem(i)).getDeviceName());
        return names;
    }

    /**
     * The delete bar is the one sign of edit mode used here, so this checks its visibility.
     */
    private boolean editMode() {
        return host.view(R.id.ll_delete).getVisibility() == View.VISIBLE;
    }

    private void tick(int row) {
        AbsListView list = host.view(R.id.lv_device);
        // row is an adapter position, so the first visible position is subtracted to get the child
        // index. This only works for a row on screen.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.cb_delete).performClick();
    }

    @Test
    public void longPressEntersEditModeAndADraggedOrderStaysAfterARestart() throws Exception {
        String email = AppHost.account("02CC00000021", "02CC00000022", "02CC00000023");   // offline sockets
        host.launch();
        host.logIn(email, "secret1");
        assertEquals(Arrays.asList("Lamp 1", "Lamp 2", "Lamp 3"), names(host));

        // The true argument asks for a long press, which is what opens edit mode.
        host.item(R.id.lv_device, 0, true);
        assertTrue(editMode());
        assertEquals(View.VISIBLE, host.view(R.id.iv_back).getVisibility());
        assertEquals(View.GONE, host.view(R.id.iv_menu).getVisibility());
        AbsListView list = host.view(R.id.lv_device);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.cb_delete).getVisibility());
        // Dragging row 2 by its handle to position 0 moves Lamp 3 to the top and shifts the rest
        // down: 1,2,3 becomes 3,1,2.
        host.drag(R.id.lv_device, R.id.drag_handle, 2, 0);
        assertEquals(Arrays.asList("Lamp 3", "Lamp 1", "Lamp 2"), names(host));
        host.click(R.id.iv_back);
        assertFalse(editMode());

        // After close and launch the app must skip login and show the dragged order, so the order
        // is stored past a restart.
        host.close();
        host.launch();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 20000));
        assertEquals(Arrays.asList("Lamp 3", "Lamp 1", "Lamp 2"), names(host));
    }

    @Test
    public void deleteAsksFirstKeepsOnCancelAndGoesOutAsADelete() throws Exception {
        String email = AppHost.account("02CC00000031", "02CC00000032", "02CC00000033");
        host.launch();
        host.logIn(email, "secret1");
        host.item(R.id.lv_device, 0, true);
        // With nothing ticked, delete only shows a toast and opens no confirm dialog.
        host.click(R.id.iv_delete);
        assertEquals(host.app.getString(R.string.tip_nothing_selected), AppHost.toast());
        assertNull(host.view(R.id.confirm));
        // Position 1 is Lamp 2, the row later expected to be gone.
        tick(1);
        host.click(R.id.iv_delete);
        // Cancel keeps all three sockets but still leaves edit mode.
        host.click(R.id.cancel);
        assertFalse(editMode());
        assertEquals(3, names(host).size());

        host.item(R.id.lv_device, 0, true);
        // In edit mode, back only leaves edit mode and does not leave the activity.
        host.back();
        assertFalse(editMode());
        assertTrue(host.current() instanceof MainActivity);

        host.item(R.id.lv_device, 0, true);
        tick(1);
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
        assertFalse(editMode());
        assertEquals(Arrays.asList("Lamp 1", "Lamp 3"), names(host));
        // The server may apply the delete later, so its list is polled until it holds 31 and 33
        // but not 32.
        assertTrue(host.until(() -> {
            String l = AppHost.cloudList("wifi", email, "secret1").toString();
            return l.contains("02CC00000031") && !l.contains("02CC00000032") && l.contains("02CC00000033");
        }, 15000));
    }

    @Test
    public void menuIconSlidesTheMenuAndItsEntriesOpenTheListSettingsAndAbout() throws Exception {
        host.launch();
        host.logIn(AppHost.newAccount("secret1"), "secret1");
        SlidingPaneLayout pane = host.view(R.id.sliding_panel_layout);
        assertFalse(pane.isOpen());
        host.click(R.id.iv_menu);
        assertTrue(host.until(pane::isOpen, 2000));
        host.click(R.id.iv_menu);
        assertTrue(host.until(() -> !pane.isOpen(), 2000));

        host.click(R.id.iv_menu);
        // Entry 0 keeps the main screen and only closes the pane.
        host.item(R.id.lv_menu, 0, false);
        assertTrue(host.until(() -> !pane.isOpen(), 2000));
        assertTrue(host.current() instanceof MainActivity);
        host.click(R.id.iv_menu);
        host.item(R.id.lv_menu, 1, false);
        assertTrue(host.current() instanceof SettingActivity);
        host.back();
        // After coming back from settings, entry 2 is picked without pressing the menu icon again.
        host.item(R.id.lv_menu, 2, false);
        assertTrue(host.current() instanceof AboutUsActivity);
    }

    @Test
    public void backTwiceWithinTwoSecondsStopsTheServicesAndEndsTheApp() throws Exception {
        String email = AppHost.newAccount("secret1");
        host.launch();
        host.logIn(email, "secret1");
        assertNotNull(host.service(SynchUpService.class));
        // The first back only shows the exit tip and keeps the activity.
        host.back();
        assertEquals(host.app.getString(R.string.tip_exit), AppHost.toast());
        assertTrue(host.current() instanceof MainActivity);
        host.back();
        // The second back comes right after, within two seconds, and must kill the process and
        // stop both services.
        assertTrue(host.until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 3000));
        assertNull(host.service(SynchUpService.class));
        assertNull(host.service(NetworkService.class));
        assertTrue(host.current() == null || host.current().isFinishing());

        // the login screen after a log-out does the same
        host.close();
        // The earlier kill is still recorded, so it is cleared or the next wasKilled wait would
        // pass at once.
        ShadowProcess.clearKilledProcesses();
        host.launch();
        // The account is still logged in, so launching goes straight to the main screen.
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 20000));
        host.click(R.id.iv_menu);
        host.item(R.id.lv_menu, 1, false);
        host.click(R.id.btn_logout);
        host.press(BUTTON_POSITIVE);
        assertTrue(host.current() instanceof LoginActivity);
        host.back();
        assertEquals(host.app.getString(R.string.tip_exit), AppHost.toast());
        // On the login screen the first back also leaves the sync service running until the second
        // back.
        assertNotNull(host.service(SynchUpService.class));
        host.back();
        assertTrue(host.until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 3000));
        assertNull(host.service(SynchUpService.class));
        assertNull(host.service(NetworkService.class));
    }
}
