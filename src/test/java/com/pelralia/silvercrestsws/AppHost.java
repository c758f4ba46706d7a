/*
 * Plays the Android system in Robolectric tests. Activities live on a controller stack whose top
 * is the current screen, and services are kept as one controller per class. pump turns whatever
 * the app started, stopped or finished into lifecycle calls on them. run and until advance the
 * main looper in 20 ms steps of wall-clock time, while the app's threads and the external stub
 * servers work in real time. Tests drive screens through view, click, type, item, drag, back and
 * press, and the stubs through cloud, cloudList, control and the files under STUB_RUN. A test
 * makes one instance and must call close at the end.
 */
package com.pelralia.silvercrestsws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.db.DatabaseHelper;
import com.pelralia.silvercrestsws.service.NetworkService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host under Robolectric: starts the services and activities the app asks for, hands results back,
 * binds services and lets the main looper's clock follow real time, so the app's own code joins its parts.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers, with the current screen at the head; push, peek and pop all work on
     * the head.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * At most one controller per service class, as Android keeps a single instance of a started
     * service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The request code each activity was started with, or -1 for a start without a result request;
     * pump uses it to deliver the result when that activity finishes.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /** What the app asked of other apps (viewers, the package installer…), in order. */
    public final List<Intent> elsewhere = new ArrayList<>();
    /**
     * A 1×1 drawing target: drawing into it runs the views' draw passes without keeping any
     * pixels.
     */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /** Reports Wi-Fi as connected, on the LAN named by the stand-ins' start script (STUB_HOST_IP, default 10.231.77.1);
     *  provides the media provider the system has (see MediaProvider). */
    public AppHost() throws Exception {
        // The system property wins over the environment variable, which wins over the built-in
        // default.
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
        // a new process opens this install's database, not the one a previous test's singleton still holds
        DatabaseHelper.getInstance().closeDatabase();
        // Registers MediaProvider under the media authority, so content-resolver calls on
        // MediaStore reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        // The screen below is paused and stopped, not destroyed, as when another activity covers
        // it.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        // With CLEAR_TASK, the whole stack is destroyed before the new screen starts, so that
        // screen becomes the only one.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) stack.pop().destroy();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs the create, start, postCreate, resume and visible steps, so the
            // returned activity is already on screen.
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
            // A second start of a running service reuses its instance and only delivers another
            // onStartCommand.
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> n = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                c = n;
                services.put(cls, c);
                try {  // as Android asks a service for its binder only when bound: one that refuses binding stays unbound
                    ComponentName cn = new ComponentName(app, cls);   // this service's binder for binds naming it, not for all
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, c.get().onBind(intent));
                } catch (UnsupportedOperationException notBindable) {
                }
            }
            // Every start is delivered with flags 0 and start id 1.
            c.withIntent(intent).startCommand(0, 1);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // Null when no service of that class is running.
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
        // Iterates over a copy because entries are removed inside the loop; stopSelf only marks
        // the service, so the host destroys it here.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new HashMap<>(services).entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) services.remove(e.getKey()).destroy();
        }
        // Remembers the top screen, so the looper is idled only when the top has changed.
        Activity top = current();
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component, or with another package's component, go to elsewhere
            // instead of being started, such as a viewer or installer request.
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
                elsewhere.add(i);
                continue;
            }
            // The result request is taken from whichever screen is on top at this moment; a plain
            // start records -1.
            ShadowActivity.IntentForResult r = current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
            requestCodes.put(start(i), r == null ? -1 : r.requestCode);
        }
        // Pops finished screens only from the top; a finished screen further down waits until it
        // surfaces.
        while (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity a = done.get();
            done.pause().stop().destroy();
            Integer req = requestCodes.remove(a);
            if (!stack.isEmpty()) {
                // The result goes only to a screen that asked with a non-negative code. The
                // revealed screen is then restarted and resumed, as when its covering screen goes
                // away.
                if (req != null && req >= 0) shadowOf(current()).callOnActivityResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                stack.peek().restart().resume();
            }
        }
        // Idles the looper so the new top screen's posted work runs now.
        if (top != current()) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass on the main looper and the app's threads. */
    public void run(long ms) {
        // Each pass moves looper time on by 20 ms and sleeps about 20 ms of real time, so timers
        // posted by the app and its background threads advance together; run(60) makes about three
        // passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pump();
            // a frame, as the display draws it: views that scroll or slide (computeScroll) move on only when drawn
            if (current() != null) current().getWindow().getDecorView().draw(frame);
            sleep(20);
        }
    }

    /** Runs until cond holds or timeoutMs of real time has passed; returns cond. */
    public boolean until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // Returns false only right after cond has been found false past the deadline;
            // otherwise it keeps running 40 ms at a time.
            if (System.currentTimeMillis() > end) return false;
            run(40);
        }
        return true;
    }

    /** The view with this id on the screen, or else in the popup or dialog showing over it. */
    public <V extends View> V view(int id) {
        // Looks on the screen first, then in the latest showing popup, then in the latest showing
        // dialog; an id present in several places is taken from the screen.
        V v = current().findViewById(id);
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (v == null && p != null && p.isShowing()) v = p.getContentView().findViewById(id);
        Dialog d = dialog();
        return v == null && d != null && d.isShowing() ? d.findViewById(id) : v;
    }

    public void click(int id) {
        View v = view(id);
        // A missing view is reported by its resource entry name; after the click, 60 ms run so
        // that handlers posted by it take effect.
        if (v == null) throw new IllegalStateException("no view " + current().getResources().getResourceEntryName(id));
        v.performClick();
        run(60);
    }

    /**
     * Sets the text directly, with no key events and no run afterwards; text watchers still see
     * the change.
     */
    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The Back key as Android delivers it: down and up to the screen on top, whose onKeyDown may take it. */
    public void back() {
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the key handling 60 ms to finish and close any screen it ends.
        run(60);
    }

    public static String toast() {
        // The text of the latest toast shown, whether or not it is still visible.
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        // The latest dialog created, which may already be dismissed; dialogMessage and view check
        // isShowing, press does not.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps (or long-presses) row pos of the list listId, as a finger does, scrolling it into view first. */
    public void item(int listId, int pos, boolean longPress) {
        AbsListView list = view(listId);
        // Rows off screen have no child view, so the list is first scrolled to pos and laid out by
        // a run.
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            run(60);
        }
        // The child index is relative to the first visible row.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (longPress) row.performLongClick();
        else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        run(60);
    }

    /** The socket stand-in's state changes so far, one line each (its state log). */
    public static String socketState() {
        try {
            // Read from STUB_RUN on each call; an I/O failure becomes an unchecked exception, so
            // callers need no throws clause.
            return Files.readString(STUB_RUN.resolve("socket-state.log"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Sends a form to the cloud stand-in (for a test's own setup, as another phone of the account would); returns the body. */
    public static String cloud(String url, String... form) throws Exception {
        // Every request starts with the access key field, followed by name/value pairs whose
        // values are URL-encoded and whose names are used as given. A trailing odd element is
        // ignored, since a pair needs k + 1 < length.
        StringBuilder body = new StringBuilder("accessKey=YOUR_ACCESS_KEY");
        for (int k = 0; k + 1 < form.length; k += 2) {
            body.append('&').append(form[k]).append('=').append(URLEncoder.encode(form[k + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Writing output makes HttpURLConnection send the request as a POST with the form as its
        // body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the response completes the request; an HTTP error status makes getInputStream
        // throw an IOException.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new account on the cloud stand-in, made through the app's own hash; returns its e-mail. */
    public static String newAccount(String password) throws Exception {
        // nanoTime makes every call in a run give a distinct address.
        String email = "user" + System.nanoTime() + "@example.org";
        // The password is sent in the form StringUtils.encode produces, the same the app sends, so
        // the app can then log in with the plain text.
        cloud("http://server.example/api/account/signup", "username", email, "password", StringUtils.encode(password));
        return email;
    }

    /** A new account (password secret1) holding these sockets as another phone saved them, in this order: socket i is
     *  "Lamp i+1" with icon "(i+2).png" and the codes it reports; returns its e-mail. */
    public static String account(String... macs) throws Exception {
        String email = newAccount("secret1");
        for (int i = 0; i < macs.length; i++) {
            // authCode is the MAC from its ninth character on, so 02CC00000011 gives 0011;
            // orderNumber is the index i, which keeps the order of the arguments.
            cloud("http://server.example/api/device/wifi/edit", "username", email, "password", StringUtils.encode("secret1"),
                    "macAddress", macs[i], "companyCode", "01", "deviceType", "01", "authCode", macs[i].substring(8),
                    "deviceName", "Lamp " + (i + 1), "imageName", (i + 2) + ".png", "orderNumber", "" + i);
        }
        return email;
    }

    /** Logs in through the login screen, as a user types it, and waits for the socket list. */
    public void logIn(String email, String password) {
        type(R.id.et_email, email);
        type(R.id.et_password, password);
        click(R.id.btn_login);
        // The latest toast goes into the exception, since a failed log-in is reported as one.
        if (!until(() -> current() instanceof MainActivity, 20000)) throw new IllegalStateException("no log-in: " + toast());
    }

    /** Drags row from of the list listId by its view handleId and drops it on the slot of row to, as a finger does. */
    public void drag(int listId, int handleId, int from, int to) {
        AbsListView list = view(listId);
        // Both the dragged row and the target row must be on screen; a row off screen has no child
        // view.
        View handle = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(handleId);
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        int[] l = new int[2], h = new int[2];
        list.getLocationOnScreen(l);
        handle.getLocationOnScreen(h);
        // The press point is the handle's centre in the list's own coordinates: both locations are
        // on-screen positions, so their difference removes the window offset.
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        // The drop y is the target row's centre; getTop is already relative to the list.
        float y2 = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // One down, one move straight to the target and one up, 100 ms apart in event time, all
        // through dispatchTouchEvent, so the list's intercept logic sees them as it would a
        // finger.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y2, 0));
        run(60);
    }

    /** The message of the dialog showing now, or null. */
    public static String dialogMessage() {
        Dialog d = dialog();
        // Null when no dialog is showing or it has no android.R.id.message view.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, …) of the alert showing now. */
    public void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Lets the button's handlers and the dialog's dismissal settle before the test looks
        // again.
        run(60);
    }

    /** The account's "wifi" or "rf" device list as the cloud stand-in keeps it: the JSON the app syncs down. */
    public static JSONObject cloudList(String kind, String email, String password) {
        // The password is sent in its encoded form, and kind is put into the path as given; any
        // failure, including a body that is not JSON, becomes an IllegalStateException.
        try (InputStream in = new URL("http://server.example/api/device/" + kind + "/list?accessKey=YOUR_ACCESS_KEY&username="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + StringUtils.encode(password)).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the app as its process ends: destroys the open activities and the running services (their sockets close). */
    public void close() {
        for (boolean top = true; !stack.isEmpty(); top = false) {   // those under the top one are stopped already
            ActivityController<? extends Activity> c = stack.pop();
            if (top) c.pause().stop();
            c.destroy();
        }
        // Services are destroyed only after every activity has been.
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        // A 300 ms real-time pause before the next test uses the same stub servers.
        sleep(300);
    }

    /** The stand-ins' run directory ($STUB_RUN, default /tmp/stubs): control FIFO socket.ctl, state log socket-state.log. */
    public static final Path STUB_RUN = Paths.get(System.getenv().getOrDefault("STUB_RUN", "/tmp/stubs"));

    /** Sends one control line to the socket stand-in (see the top comment of stubs/socket/SocketStub.java). */
    public static void control(String line) throws IOException {
        FutureTask<Path> write = new FutureTask<>(() -> Files.writeString(STUB_RUN.resolve("socket.ctl"), line + "\n"));
        Thread t = new Thread(write);   // opening a FIFO waits for its reader: fail rather than hang when the stand-in is down
        t.setDaemon(true);
        t.start();
        try {
            // On timeout the writer thread stays blocked on the FIFO; as a daemon thread it does
            // not keep the JVM alive.
            write.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IOException("the socket stand-in does not read " + STUB_RUN.resolve("socket.ctl"), e);
        }
        // 150 ms of real time lets the stub act on the line before the test goes on.
        sleep(150);
    }

    /** What Android tells the screens bound to the network service when its process dies: the connection is lost. */
    public void serviceDied() {
        // Every bound connection is told NetworkService's name, whichever service it was actually
        // bound to.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) c.onServiceDisconnected(new ComponentName(app, NetworkService.class));
    }

    /** Delivers a broadcast as Android does to receivers registered at run time: each gets the context it registered from. */
    public void broadcast(Intent intent) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers whose filter names the intent's action get it; categories and data
            // are not matched.
            if (!w.intentFilter.hasAction(intent.getAction())) continue;
            Context to = app;   // the activity that holds the receiver registered it
            // Finds the receiver's owner by scanning each stacked activity's own declared
            // BroadcastReceiver fields for the same instance. A match on several screens keeps the
            // one nearest the bottom, and a receiver held by no screen gets the application.
            for (ActivityController<? extends Activity> c : stack) {
                for (Field f : c.get().getClass().getDeclaredFields()) {
                    if (BroadcastReceiver.class.isAssignableFrom(f.getType())
                            && ReflectionHelpers.getField(c.get(), f.getName()) == w.broadcastReceiver) to = c.get();
                }
            }
            // onReceive runs directly on the test thread; afterwards 60 ms pass so its effects
            // show.
            w.broadcastReceiver.onReceive(to, intent);
        }
        run(60);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, so code further up can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
