/*
 * Drives the socket's RF sub-device screens end to end through AppHost under Robolectric. Each
 * test seeds an account, and where needed RF entries on the cloud with rf(), then opens the socket
 * menu through SocketFeaturesTest.openMenu and taps through the list, add, single-device, edit and
 * delete screens. Results are checked three ways: the grid's rendered names through names(), the
 * socket's state log read from a length mark taken before each action, and the cloud's RF list
 * polled with host.until because uploads finish later. The host field holds the one AppHost of a
 * test, and close() releases it afterwards.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.AddRFDeviceActivity;
import com.pelralia.silvercrestsws.activity.EditRFDeviceActivity;
import com.pelralia.silvercrestsws.activity.RFMainActivity;
import com.pelralia.silvercrestsws.activity.RFSingleDeviceActivity;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

/** The RF sub-devices of a socket, from its menu, against the stand-in socket and cloud. */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RfTest {
    /**
     * Shared with SocketFeaturesTest so both suites work against the same socket;
     * SocketFeaturesTest.MAC3 is the second socket, whose entries must stay out of this one's
     * list.
     */
    static final String MAC = SocketFeaturesTest.MAC2;
    private AppHost host;

    @After
    public void close() {
        // host stays null when a test fails before openRf assigns it.
        if (host != null) host.close();
    }

    /** An RF sub-device of socket mac on the cloud (as another phone of the account added it); returns its address. */
    static String rf(String email, String mac, String name, int type) throws Exception {
        // A random value below 0x1000000 printed as six zero-padded upper-case hex digits, e.g.
        // 0xAB12 gives "00AB12", which is the [0-9A-F]{6} shape the add test expects of a code.
        String address = String.format("%06X", new Random().nextInt(0x1000000));
        // Writes the entry straight to the cloud with the account's credentials, so the app under
        // test has to learn of it from the cloud rather than from its own storage.
        AppHost.cloud("http://server.example/api/device/rf/edit", "username", email, "password", StringUtils.encode("secret1"),
                "macAddress", mac, "addressCode", address, "deviceName", name, "imageName", "4.png", "type", "" + type);
        return address;
    }

    /** Logs in and opens the RF screen of the socket. */
    private GridView openRf(String email) throws Exception {
        // true waits for the socket on the LAN, so control frames go out over UDP as the control
        // test expects.
        host = SocketFeaturesTest.openMenu(email, MAC, true);
        host.click(R.id.tv_rf_device);
        assertTrue(host.current() instanceof RFMainActivity);
        return host.view(R.id.gv_device_image);
    }

    /**
     * Joins the name labels of the grid's rendered children with commas; only children that exist
     * as views count, so entries scrolled out of view would be missing.
     */
    static String names(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The comma goes only before the second and later names: "Garden lights" then "Hall
            // dimmer" gives "Garden lights,Hall dimmer".
            s.append(s.length() == 0 ? "" : ",").append(((TextView) grid.getChildAt(i).findViewById(R.id.tv_rf_device_name)).getText());
        }
        return s.toString();
    }

    @Test
    public void listShowsTheSocketsSubDevicesWithNameAndIcon() throws Exception {
        String email = AppHost.account(MAC, SocketFeaturesTest.MAC3);
        rf(email, MAC, "Garden lights", 1);
        rf(email, MAC, "Hall dimmer", 2);
        // Belongs to the other socket, so the count must stay 2, not 3.
        rf(email, SocketFeaturesTest.MAC3, "Other socket's fan", 1);
        GridView grid = openRf(email);
        assertEquals(2, grid.getCount());
        assertEquals("Garden lights,Hall dimmer", names(grid));
        // The icon may be drawn from a loaded 4.png or from the color_icon_4 resource; (?s) lets
        // .* cross line breaks in the description LanTest.icon returns.
        assertTrue(LanTest.icon(grid.getChildAt(0), R.id.iv_rf_device).matches("(?s).*(/4\\.png|color_icon_4)\\b.*"));   // its icon
    }

    @Test
    public void addedSubDeviceJoinsTheListIsStoredAndSyncedUp() throws Exception {
        String email = AppHost.account(MAC);
        GridView grid = openRf(email);
        assertEquals(0, grid.getCount());
        host.click(R.id.ll_add_rf);
        assertTrue(host.current() instanceof AddRFDeviceActivity);
        host.type(R.id.et_device_name, "Desk dimmer");
        // Grid position 2 must come back as "2.png" in the cloud record checked below.
        host.item(R.id.gv_device_image, 2, false);
        // The dimmer choice is what makes the record's type 2.
        host.click(R.id.gb_dimmer);
        host.click(R.id.btn_save);
        assertTrue(host.current() instanceof RFMainActivity);
        // grid was fetched before Add, so this passes only if the same list view is refreshed on
        // return.
        assertEquals("Desk dimmer", names(grid));
        // Polls up to 15 s because the upload is asynchronous; the pattern also requires the
        // fields in exactly this order.
        assertTrue(host.until(() -> AppHost.cloudList("rf", email, "secret1").toString()
                .matches(".*\"macAddress\":\"" + MAC + "\",\"addressCode\":\"[0-9A-F]{6}\","
                + "\"deviceName\":\"Desk dimmer\",\"imageName\":\"2.png\",\"type\":2.*"), 15000));
    }

    /** Drags the slider's thumb to level, as a finger does. */
    static void drag(SeekBar bar, int level) {
        // All three events share one down time and are 50 ms apart, so the bar handles them as one
        // gesture.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The track runs between the paddings: with width 200, left padding 10, max 10, progress 0
        // and level 7, from is 10 and to is 10 + 200*7/10 = 150.
        float from = bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax(), to = bar.getPaddingLeft() + width * level / bar.getMax();
        // Down on the current thumb, a move to the target, then up there; the progress follows the
        // touch position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void onOffLearnAndDimmerSendTheirRfFramesThroughTheSocket() throws Exception {
        String email = AppHost.account(MAC);
        String address = rf(email, MAC, "Hall dimmer", 2);
        openRf(email);
        host.item(R.id.gv_device_image, 0, false);
        assertTrue(host.current() instanceof RFSingleDeviceActivity);
        assertEquals("Hall dimmer", ((TextView) host.view(R.id.tv_device_name)).getText().toString());
        // Each pair is a view id name and the expected tail of the socket's log line; after the
        // slider sets 7, high steps to 8 and low steps back to 7.
        String[][] steps = {{"btn_on", "learn/on"}, {"btn_off", "off"}, {"btn_learn", "learn/on"}, {"slider", "dimmer level=7"},
                {"iv_light_high", "dimmer level=8"}, {"iv_light_low", "dimmer level=7"}};
        for (String[] step : steps) {
            // Only log text appended after this length counts, so an earlier identical line cannot
            // satisfy the check.
            int mark = AppHost.socketState().length();
            if (step[0].equals("slider")) drag(host.view(R.id.sb_dimmer), 7);
            else host.click(host.app.getResources().getIdentifier(step[0], "id", host.app.getPackageName()));
            // The step name is the failure message, which shows which button sent nothing.
            assertTrue(step[0], TimerTest.socketDid(host, mark, MAC + " rf " + address + " " + step[1] + " (udp)"));
        }
    }

    @Test
    public void editRenamesChangesIconAndTypeAndReturnsWithTheChange() throws Exception {
        String email = AppHost.account(MAC);
        rf(email, MAC, "Fan", 1);
        GridView grid = openRf(email);
        host.item(R.id.gv_device_image, 0, false);
        // A type 1 device hides the dimmer row; after the type becomes dimmer it must show
        // (checked below).
        assertEquals(View.GONE, host.view(R.id.ll_dimmer).getVisibility());
        host.click(R.id.tv_edit);
        assertTrue(host.current() instanceof EditRFDeviceActivity);
        host.type(R.id.et_device_name, "Ceiling fan");
        host.item(R.id.gv_device_image, 5, false);
        host.click(R.id.gb_dimmer);
        host.click(R.id.btn_save);
        assertTrue(host.current() instanceof RFSingleDeviceActivity);
        assertEquals("Ceiling fan", ((TextView) host.view(R.id.tv_device_name)).getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.ll_dimmer).getVisibility());
        // Back on the list, the grid fetched before editing must already carry the new name.
        host.back();
        assertTrue(host.current() instanceof RFMainActivity);
        assertEquals("Ceiling fan", names(grid));
        assertTrue(host.until(() -> AppHost.cloudList("rf", email, "secret1").toString()
                .matches(".*\"deviceName\":\"Ceiling fan\",\"imageName\":\"5.png\",\"type\":2.*"), 15000));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheSelectedAfterTheConfirm() throws Exception {
        String email = AppHost.account(MAC);
        rf(email, MAC, "Garden lights", 1);
        String hall = rf(email, MAC, "Hall dimmer", 2);
        GridView grid = openRf(email);
        // The long press only enters selection mode: the delete right after it finds nothing
        // selected.
        host.item(R.id.gv_device_image, 0, true);
        host.click(R.id.iv_delete);
        assertEquals(host.app.getString(R.string.tip_nothing_selected), AppHost.toast());
        host.item(R.id.gv_device_image, 0, false);
        host.item(R.id.gv_device_image, 1, false);
        // Leaves only position 1, Hall dimmer, selected.
        host.item(R.id.gv_device_image, 0, false);   // a second tap takes it back
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
        assertEquals("Garden lights", names(grid));
        // The selection bar hides once the delete is done.
        assertEquals(View.GONE, host.view(R.id.ll_delete_rf).getVisibility());
        assertTrue(host.until(() -> {
            String l = AppHost.cloudList("rf", email, "secret1").toString();
            // The removed entry is matched by its address code, the kept one by name.
            return !l.contains(hall) && l.contains("Garden lights");
        }, 15000));
        // Leaving and reopening rebuilds the list, so the deletion must persist beyond the old
        // grid.
        host.back();
        host.click(R.id.tv_rf_device);
        assertEquals("Garden lights", names(host.view(R.id.gv_device_image)));
        // Checked once without waiting, because the poll above already saw the entry gone.
        assertFalse(AppHost.cloudList("rf", email, "secret1").toString().contains("Hall dimmer"));
    }
}
