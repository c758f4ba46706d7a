/*
 * Tests a socket's lock, edit and firmware screens and supplies helpers other suites reuse.
 * openMenu and openRow log in and wait until the socket is reachable in the asked way before
 * tapping its row; send posts Messages straight to NetworkService's Messenger; picture, asked,
 * reply and crop play the gallery, camera and crop apps that the edit screen starts for a result.
 * Socket actions are checked by marking socketState's length before a step and searching only what
 * was appended after it. close() turns MAC3's LAN answers back on after every test, since the lock
 * test switches them off, then releases host.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import com.pelralia.silvercrestsws.activity.DeviceControlActivity;
import com.pelralia.silvercrestsws.activity.EditMainDeviceActivity;
import com.pelralia.silvercrestsws.activity.LockControlActivity;
import com.pelralia.silvercrestsws.device.AppConfig;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.storage.FileStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/** A socket's lock, edit and firmware screens against the stand-in socket. */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocketFeaturesTest {
    /**
     * Socket addresses shared across suites; MAC2 is also the socket that send(host, what, key,
     * value) always names.
     */
    static final String MAC2 = "02AB00000002", MAC3 = "02AB00000003";
    /** Logs in; once socket mac is reachable (on the LAN, or else only through the cloud relay), opens its menu. */
    static AppHost openMenu(String email, String mac, boolean onLan) throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.logIn(email, "secret1");
        openRow(host, mac, onLan);
        return host;
    }

    /** On the socket list: once socket mac is reachable as asked, taps its row; its menu shows. */
    static void openRow(AppHost host, String mac, boolean onLan) {
        if (!onLan) {   // once the cloud session is up, Refresh asks the relay which sockets it reaches
            AppConfig cloud = AppConfig.getInstance();
            // Refresh is tapped only after the cloud session reports logged in with a heartbeat
            // interval.
            assertTrue(host.until(() -> cloud.loggedIn && cloud.heartbeatInterval > 0, 20000));
            host.click(R.id.iv_refresh);
        }
        assertTrue("socket reachable", host.until(() -> {
            DeviceInfo d = DeviceManager.getInstance().findDevice(mac);
            // The LAN case needs isOnline; the relay case needs the socket not online locally yet
            // online remotely, so a socket reachable both ways fails the relay case.
            return d != null && (onLan ? d.isOnline() : !d.isOnline() && d.isRemoteOnline());
        }, 20000));
        // Gives the device list time to redraw with the device just found.
        host.run(300);
        ListView list = host.view(R.id.lv_device);
        // Walks the adapter until the row with this MAC; the wait above is what makes the row
        // expected to be there.
        int row = 0;
        while (!mac.equals(((DeviceInfo) list.getAdapter().getItem(row)).getMacAddress())) row++;
        host.item(R.id.lv_device, row, false);
        assertTrue(host.current() instanceof DeviceControlActivity);
    }

    /** Sends a request to the app's network service, as the app's screens do. */
    static void send(AppHost host, int what, Object obj) throws Exception {
        // Binds through the service's onBind directly and wraps the returned binder in a
        // Messenger; running 300 ms lets the service's handler take the message.
        new Messenger(host.service(NetworkService.class).onBind(new Intent())).send(Message.obtain(null, what, obj));
        host.run(300);
    }

    /** Sends a request about the socket of the timer screens: {"mac", key: value}. */
    static void send(AppHost host, int what, String key, Object value) throws Exception {
        Bundle b = new Bundle();
        b.putString("mac", MAC2);
        // ArrayList values go in as parcelable lists; any other value is cast to Parcelable, so a
        // value of another type throws ClassCastException.
        if (value instanceof ArrayList) b.putParcelableArrayList(key, (ArrayList<? extends Parcelable>) value);
        else b.putParcelable(key, (Parcelable) value);
        send(host, what, b);
    }

    private AppHost host;

    @After
    public void close() throws Exception {
        // Runs even when the lock test failed midway, so later tests again reach MAC3 on the LAN.
        AppHost.control("lan " + MAC3 + " on");
        if (host != null) host.close();
    }

    /** Waits until the socket's own reports (header lock bit) reach the app, then opens the lock screen afresh. */
    private Button lockScreen(boolean locked) {
        // Waits on the app's own record of the lock bit, then reopens the screen so the button is
        // drawn from that state.
        assertTrue(host.until(() -> DeviceManager.getInstance().findDevice(MAC2).getLockState() == (locked ? 1 : 0), 15000));
        if (host.current() instanceof LockControlActivity) host.back();
        host.click(R.id.tv_lock);
        assertTrue(host.current() instanceof LockControlActivity);
        return host.view(R.id.btn_lock_control);
    }

    @Test
    public void childLockLocksAndUnlocksOnTheLanOnly() throws Exception {
        AppHost.control("lan " + MAC3 + " off");   // this one answers only through the cloud relay
        host = openMenu(AppHost.account(MAC2, MAC3), MAC2, true);
        // Starts from whatever state earlier runs left; two toggles bring the socket back to it.
        boolean locked = DeviceManager.getInstance().findDevice(MAC2).getLockState() == 1;
        for (int k = 0; k < 2; k++) {
            Button button = lockScreen(locked);
            // button_on is drawn while locked, button_off while unlocked.
            assertEquals(locked ? R.drawable.button_on : R.drawable.button_off, TimerTest.background(button));
            int mark = AppHost.socketState().length();
            button.performClick();
            locked = !locked;
            assertTrue(TimerTest.socketDid(host, mark, MAC2 + " lock=" + (locked ? 1 : 0) + " (udp)"));
        }
        // After both toggles, a freshly opened screen must show the final state.
        assertEquals(locked ? R.drawable.button_on : R.drawable.button_off, TimerTest.background(lockScreen(locked)));

        // Two Backs return to the socket list, from which the relay-only socket is opened.
        host.back();
        host.back();
        openRow(host, MAC3, false);
        host.click(R.id.tv_lock);
        int mark = AppHost.socketState().length();
        host.click(R.id.btn_lock_control);
        // Off the LAN the lock is refused with a toast; the 2 s run gives any late send time to
        // appear before checking that none did.
        assertEquals(host.app.getString(R.string.can_not_lock_notify), AppHost.toast());
        host.run(2000);
        assertFalse(AppHost.socketState().substring(mark).contains(MAC3 + " lock"));
    }

    /** A solid square picture in the given colour. */
    static Bitmap picture(int colour) {
        // 96 by 96 pixels, 32-bit ARGB.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    /** What the screen started for a result from an outside app (gallery, camera, crop). */
    static Intent asked(AppHost host, String action) {
        // Takes the next activity the screen started for a result and fails if its action differs.
        ShadowActivity.IntentForResult asked = shadowOf(host.current()).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        return asked.intent;
    }

    static void reply(AppHost host, Intent asked, Intent data) {
        // Answers with RESULT_OK, then runs 60 ms so the screen handles it.
        shadowOf(host.current()).receiveResult(asked, Activity.RESULT_OK, data);
        host.run(60);
    }

    /** Plays the crop screen: answers with the picture the intent names, scaled to the size it asks for. */
    static Bitmap crop(AppHost host, Uri expected) throws IOException {
        Intent asked = asked(host, "com.android.camera.action.CROP");
        // null skips the URI check, for the camera case where the crop reads the file the camera
        // wrote.
        if (expected != null) assertEquals(expected, asked.getData());
        Bitmap picture;
        try (InputStream in = host.app.getContentResolver().openInputStream(asked.getData())) {
            picture = BitmapFactory.decodeStream(in);
        }
        // The size comes from the outputX and outputY extras the screen put in its crop request.
        int w = asked.getIntExtra("outputX", 0), h = asked.getIntExtra("outputY", 0);
        Bitmap cropped = Bitmap.createScaledBitmap(picture, w, h, true);
        // The scaled picture returns in the "data" extra; the caller keeps it to compare with the
        // saved file.
        reply(host, asked, new Intent().putExtra("data", cropped));
        return cropped;
    }

    @Test
    public void editRenamesAndSetsAnIconFromColoursGalleryOrCameraStoredAndSynced() throws Exception {
        String email = AppHost.account(MAC3);
        host = openMenu(email, MAC3, true);
        host.click(R.id.tv_edit);
        assertTrue(host.current() instanceof EditMainDeviceActivity);
        host.type(R.id.et_device_name, "Desk lamp");
        // Colour position 3 is stored as "3.png" (checked below).
        host.item(R.id.gv_device_image, 3, false);   // a built-in colour
        host.click(R.id.btn_save);
        assertTrue(host.current() instanceof DeviceControlActivity);
        assertEquals("Desk lamp", ((TextView) host.view(R.id.tv_device_name)).getText().toString());
        assertEquals("3.png", DeviceManager.getInstance().findDevice(MAC3).getImageName());

        host.click(R.id.tv_edit);
        GridView grid = host.view(R.id.gv_device_image);
        // The "+" entry is at position 7, after the seven colours.
        assertEquals(8, grid.getCount());   // seven colours and "+"
        // "+", gallery: the picked picture is cropped and joins the grid
        host.item(R.id.gv_device_image, 7, false);
        ((AlertDialog) AppHost.dialog()).getListView().performItemClick(null, 1, 1);
        // Dialog item 1 is the gallery, item 0 the camera.
        host.run(60);
        // Written to the cache folder so the pick can answer with a file URI.
        File photo = new File(host.app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reply(host, asked(host, Intent.ACTION_PICK), new Intent().setData(Uri.fromFile(photo)));
        crop(host, Uri.fromFile(photo));
        // Each cropped picture joins the grid before "+": the gallery one takes position 7,
        // pushing "+" to 8.
        assertEquals(9, grid.getCount());
        // "+", camera: the photo it writes is cropped and joins the grid
        host.item(R.id.gv_device_image, 8, false);
        ((AlertDialog) AppHost.dialog()).getListView().performItemClick(null, 0, 0);
        host.run(60);
        Intent camera = asked(host, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the EXTRA_OUTPUT URI the screen supplied, and its result carries no
        // data.
        try (OutputStream out = host.app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(Color.MAGENTA).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        reply(host, camera, null);
        Bitmap cropped = crop(host, null);   // the photo the camera wrote
        assertEquals(10, grid.getCount());
        // Position 8 is the camera picture, which is why the saved file must equal the camera
        // crop.
        host.item(R.id.gv_device_image, 8, false);
        host.click(R.id.btn_save);

        assertTrue(host.current() instanceof DeviceControlActivity);
        String image = DeviceManager.getInstance().findDevice(MAC3).getImageName();
        File saved = new File(new FileStorage().getImageDir(), image);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.PNG, 100, expected);
        // The saved icon must be byte for byte the PNG, at quality 100, of the bitmap the crop
        // returned.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(saved.toPath()));
        // synced up: the cloud lists the new name and icon, and serves the picture
        assertTrue(host.until(() -> {
            String l = AppHost.cloudList("wifi", email, "secret1").toString();
            return l.contains("\"deviceName\":\"Desk lamp\"") && l.contains(image);
        }, 15000));
        // ISO_8859_1 maps every byte to one char and back, so binary content compares exactly as a
        // String; get uses the same charset.
        String upload = "http://server.example/UploadedFile/" + image, bytes = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
        // Polled because the upload finishes later; get returns "" on any IOException, so polling
        // continues.
        assertTrue(host.until(() -> get(upload).equals(bytes), 15000));
    }

    @Test
    public void firmwareVersionShowsAndANewerOneFromTheRelayIsInstalledOnRequest() throws Exception {
        host = openMenu(AppHost.account(MAC3), MAC3, true);
        AppConfig cloud = AppConfig.getInstance();
        DeviceInfo socket = DeviceManager.getInstance().findDevice(MAC3);
        // The firmware version is known only once the socket has reported it.
        assertTrue(host.until(() -> cloud.loggedIn && cloud.heartbeatInterval > 0 && socket.getFirmwareVersion() != null, 20000));
        if (!"1.0".equals(socket.getFirmwareVersion())) {   // updated by an earlier run: the socket is flashed back to 1.0 first
            int mark = AppHost.socketState().length();
            socket.setFirmwareUrl("http://updates.example/firmware/socket-1.0.bin");
            send(host, 4104, MAC3);
            // Waits for the socket's log to record the finished downgrade, searching from the
            // mark.
            assertTrue(host.until(() -> AppHost.socketState().indexOf(MAC3 + " fw=1.0 (upgrade done)", mark) >= 0, 10000));
        }
        host.click(R.id.tv_edit);
        TextView version = host.view(R.id.tv_firmware);
        // The label reads the firmware string followed by " 1.0".
        assertTrue(host.until(() -> version.getText().toString().equals(host.app.getString(R.string.firmware) + " 1.0"), 5000));
        String tip = host.app.getString(R.string.update_tip);
        // The update offer must show as an AlertDialog with the update_tip text.
        assertTrue(host.until(() -> AppHost.dialog() instanceof AlertDialog && AppHost.dialog().isShowing()
                && tip.equals(((TextView) AppHost.dialog().findViewById(android.R.id.message)).getText().toString()), 5000));
        int mark = AppHost.socketState().length();
        TimerTest.ok(host);
        assertEquals(host.app.getString(R.string.update_finish_tip), AppHost.toast());
        // The request must carry the URL the app holds for the socket after the relay's offer.
        assertTrue(TimerTest.socketDid(host, mark, MAC3 + " upgrade-request url=" + socket.getFirmwareUrl() + " (udp)"));
    }

    /**
     * Returns "" on any IOException so callers can keep polling.
     */
    static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }
}
