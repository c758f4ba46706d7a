package com.pelralia.silvercrestsws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android host under Robolectric: starts the services and activities the app asks for, hands results back,
 * binds services and lets the main looper's clock follow real time, so the app's own code joins its parts.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /** Reports Wi-Fi as connected, on the LAN named by the stand-ins' start script (STUB_HOST_IP, default 10.231.77.1);
     *  provides the media provider the system has (see MediaProvider). */
    public AppHost() throws Exception {
        String ip = System.getProperty("stub.hostIp", System.getenv().getOrDefault("STUB_HOST_IP", "10.231.77.1"));
        byte[] q = InetAddress.getByName(ip).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (q[0] & 0xff) | (q[1] & 0xff) << 8 | (q[2] & 0xff) << 16 | (q[3] & 0xff) << 24;
        dhcp.netmask = 0x00ffffff;
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(dhcp);
        WifiInfo info = WifiInfo.class.getDeclaredConstructor().newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(q));
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            stack.push(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Service startService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> n = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                c = n;
                services.put(cls, c);
                try {  // as Android asks a service for its binder only when bound: one that refuses binding stays unbound
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), c.get().onBind(intent));
                } catch (UnsupportedOperationException notBindable) {
                }
            }
            c.withIntent(intent).startCommand(0, 1);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Hands on what the app started or stopped, and closes finished activities, delivering their results. */
    public void pump() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) startService(i);
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            try {
                ServiceController<? extends Service> c = services.remove(Class.forName(i.getComponent().getClassName()));
                if (c != null) c.destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new HashMap<>(services).entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) services.remove(e.getKey()).destroy();
        }
        Activity top = current();
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) continue;
            ShadowActivity.IntentForResult r = current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
            requestCodes.put(start(i), r == null ? -1 : r.requestCode);
        }
        while (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity a = done.get();
            done.pause().stop().destroy();
            Integer req = requestCodes.remove(a);
            if (!stack.isEmpty()) {
                if (req != null && req >= 0) shadowOf(current()).callOnActivityResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                stack.peek().restart().resume();
            }
        }
        if (top != current()) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass on the main looper and the app's threads. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pump();
            sleep(20);
        }
    }

    /** Runs until cond holds or timeoutMs of real time has passed; returns cond. */
    public boolean until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(40);
        }
        return true;
    }

    /** The view with this id on the screen, or else in the popup or dialog showing over it. */
    public <V extends View> V view(int id) {
        V v = current().findViewById(id);
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (v == null && p != null && p.isShowing()) v = p.getContentView().findViewById(id);
        Dialog d = dialog();
        return v == null && d != null && d.isShowing() ? d.findViewById(id) : v;
    }

    public void click(int id) {
        View v = view(id);
        if (v == null) throw new IllegalStateException("no view " + current().getResources().getResourceEntryName(id));
        v.performClick();
        run(60);
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public void back() {
        current().onBackPressed();
        run(60);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps (or long-presses) row pos of the list listId, as a finger does, scrolling it into view first. */
    public void item(int listId, int pos, boolean longPress) {
        AbsListView list = view(listId);
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            run(60);
        }
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (longPress) row.performLongClick();
        else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        run(60);
    }

    /** The socket stand-in's state changes so far, one line each (its state log). */
    public static String socketState() {
        try {
            return Files.readString(STUB_RUN.resolve("socket-state.log"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Sends a form to the cloud stand-in (for a test's own setup, as another phone of the account would); returns the body. */
    public static String cloud(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder("accessKey=YOUR_ACCESS_KEY");
        for (int k = 0; k + 1 < form.length; k += 2) {
            body.append('&').append(form[k]).append('=').append(URLEncoder.encode(form[k + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new account on the cloud stand-in, made through the app's own hash; returns its e-mail. */
    public static String newAccount(String password) throws Exception {
        String email = "user" + System.nanoTime() + "@example.org";
        cloud("http://server.example/api/account/signup", "username", email, "password", StringUtils.encode(password));
        return email;
    }

    /** Logs in through the login screen, as a user types it, and waits for the socket list. */
    public void logIn(String email, String password) {
        type(R.id.et_email, email);
        type(R.id.et_password, password);
        click(R.id.btn_login);
        if (!until(() -> current() instanceof MainActivity, 20000)) throw new IllegalStateException("no log-in: " + toast());
    }

    /** Ends the app as its process ends: destroys the open activities and the running services (their sockets close). */
    public void close() {
        for (boolean top = true; !stack.isEmpty(); top = false) {   // those under the top one are stopped already
            ActivityController<? extends Activity> c = stack.pop();
            if (top) c.pause().stop();
            c.destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        sleep(300);
    }

    /** The stand-ins' run directory ($STUB_RUN, default /tmp/stubs): control FIFO socket.ctl, state log socket-state.log. */
    public static final Path STUB_RUN = Paths.get(System.getenv().getOrDefault("STUB_RUN", "/tmp/stubs"));

    /** Sends one control line to the socket stand-in (see the top comment of stubs/socket/SocketStub.java). */
    public static void control(String line) throws IOException {
        Files.writeString(STUB_RUN.resolve("socket.ctl"), line + "\n");
        sleep(150);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
