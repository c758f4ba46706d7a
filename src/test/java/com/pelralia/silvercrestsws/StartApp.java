/*
 * Runs the app interactively: run() restores SAVED into the app's data folder, launches, and a
 * daemon thread feeds standard input lines into a queue that the main loop polls, running the app
 * 100 ms whenever no command waits. Each command names views by their id names, resolved by id(),
 * and is followed by 300 ms of running and show(), which prints the visible views of the current
 * screen, any dialog or popup, the last toast and the intents sent to other apps. The loop ends on
 * quit, at the end of input, or once ShadowProcess reports the process killed; then SAVED is
 * emptied and refilled from the data folder with copy().
 */
package com.pelralia.silvercrestsws;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

/**
 * The app's start in its host: launches LoginActivity as the launcher does and lets a user drive the screens from
 * standard input (see {@link #HELP}). Not a test; run by ./start (README). What the app keeps in its data folder
 * (preferences, database, icons) is put back from the folder ./start names (-Dapp.data) before the launch, and saved
 * there when the run ends: when the app ends its own process, or on quit.
 */
@RunWith(AppRunner.class)
public class StartApp {
    static final String HELP = "commands: show | type <id> <text> | click <id> | item <listId> <pos> | long <listId> <pos>"
            + " | button <rowPos> <listId> <id> | drag <listId> <handleId> <from> <to> | step <pickerId> <n>"
            + " | dialog <ok|cancel|N> | back | wait <seconds> | netchange <ssid> | quit";
    /**
     * Without the property this is app-data, relative to the working folder.
     */
    static final Path SAVED = Paths.get(System.getProperty("app.data", "app-data"));

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        Path data = host.app.getDataDir().toPath();
        // Restored before launch so the app reads its saved preferences and database from the
        // start.
        if (Files.isDirectory(SAVED)) copy(SAVED, data);
        host.launch();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so input is read on its own thread while the main thread keeps running
        // the app's looper.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            // End of input or a read error turns into quit, so the data is still saved.
            lines.add("quit");
        });
        // A daemon thread, so a read still blocked does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        System.out.println(HELP);
        // Gives the first screen 1.5 s to settle before it is printed.
        host.run(1500);
        show(host);
        while (!ShadowProcess.wasKilled(android.os.Process.myPid())) {
            String line = lines.poll();
            if (line == null) {
                host.run(100);
                continue;
            }
            System.out.println("> " + line);
            // At most three parts, so "type et_device_name Desk lamp" keeps "Desk lamp" whole;
            // button and drag split the third part again.
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("quit")) break;
            try {
                switch (w[0]) {
                    case "show": break;
                    // Without text the field is set to "".
                    case "type": host.type(id(host, w[1]), w.length > 2 ? w[2] : ""); break;
                    case "click": host.click(id(host, w[1])); break;
                    case "item": case "long": {
                        AbsListView list = host.view(id(host, w[1]));
                        int pos = Integer.parseInt(w[2]);
                        // pos is an adapter position; the child index subtracts the first visible
                        // position, so a row off screen gives null and the resulting exception is
                        // printed.
                        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                        if (w[0].equals("item")) list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                        else row.performLongClick();
                        break;
                    }
                    case "button": {
                        String[] a = w[2].split(" ");
                        AbsListView list = host.view(id(host, a[0]));
                        // w[1] is the row position, a[0] the list and a[1] the view inside that
                        // row.
                        list.getChildAt(Integer.parseInt(w[1]) - list.getFirstVisiblePosition()).findViewById(id(host, a[1])).performClick();
                        break;
                    }
                    case "drag": {
                        String[] a = w[2].split(" ");
                        host.drag(id(host, w[1]), id(host, a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                        break;
                    }
                    case "step": {   // a number picker's "+" (n > 0) or "-" (n < 0), |n| times
                        ViewGroup picker = host.view(id(host, w[1]));
                        int n = Integer.parseInt(w[2]);
                        // Child 0 is taken as "+" and child 2 as "-".
                        for (int k = 0; k < Math.abs(n); k++) picker.getChildAt(n > 0 ? 0 : 2).performClick();
                        break;
                    }
                    case "dialog": {
                        AlertDialog d = (AlertDialog) AppHost.dialog();
                        // A number clicks that list item; "ok" presses the positive button and any
                        // other word the negative one.
                        if (w[1].matches("\\d+")) d.getListView().performItemClick(null, Integer.parseInt(w[1]), 0);
                        else d.getButton(w[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                        break;
                    }
                    case "back": host.back(); break;
                    case "netchange": {   // the phone joins the Wi-Fi named w[1]
                        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
                        // Sets the SSID on the current connection info, then broadcasts a
                        // connectivity change so the app's receivers check the network again.
                        Shadows.shadowOf(wm.getConnectionInfo()).setSSID(w[1]);
                        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                        break;
                    }
                    // Fractional seconds work: "wait 0.5" runs 500 ms.
                    case "wait": host.run((long) (Double.parseDouble(w[1]) * 1000)); break;
                    // An unknown command prints HELP and, through continue, skips the run and
                    // show.
                    default: System.out.println(HELP); continue;
                }
            } catch (RuntimeException e) {
                // Prints a failing command and keeps the loop going.
                System.out.println("! " + e);
            }
            host.run(300);
            show(host);
            // no screen left: the app ends its process 1-1.5 s after the last Back, before a next command is read
            for (int t = 0; t < 20 && host.current() == null && !ShadowProcess.wasKilled(android.os.Process.myPid()); t++) host.run(100);
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) System.out.println("== the app ended its process");
        // Reverse order deletes children before their parents, so each folder is empty by the time
        // it is deleted.
        try (Stream<Path> old = Files.exists(SAVED) ? Files.walk(SAVED) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        copy(data, SAVED);
        System.out.println("== its data is kept in " + SAVED);
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // The relative path is rebuilt under the target; the root itself relativizes to
                // "", which resolves to the target.
                Path q = to.resolve(from.relativize(p).toString());
                // A walk lists a folder before its contents, so the folder exists before its files
                // are copied.
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static int id(AppHost host, String name) {
        int id = host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
        // getIdentifier returns 0 for an unknown name; throwing makes the command print an error
        // instead of acting on id 0.
        if (id == 0) throw new IllegalArgumentException("unknown id " + name);
        return id;
    }

    static void show(AppHost host) {
        System.out.println("== " + (host.current() == null ? "(closed)" : host.current().getClass().getSimpleName()));
        if (host.current() != null) print(host.current().getWindow().getDecorView(), "  ");
        Dialog d = AppHost.dialog();
        if (d != null && d.isShowing()) {
            System.out.println("-- dialog");
            print(d.getWindow().getDecorView(), "  ");
        }
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(host.app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("-- popup");
            print(popup.getContentView(), "  ");
        }
        // Printed after each command for as long as AppHost.toast() returns a text.
        if (AppHost.toast() != null) System.out.println("-- last toast: " + AppHost.toast());
        for (android.content.Intent i : host.elsewhere) {
            System.out.println("-- asked of another app: " + i.getAction() + " " + i.getData() + (i.getType() == null ? "" : " " + i.getType()));
        }
        // Cleared so each intent sent to another app is printed once.
        host.elsewhere.clear();
    }

    static void print(View v, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without an id have no entry name.
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        // Any TextView, or a leaf with an id, is printed; other ViewGroups only pass on to their
        // children.
        if (v instanceof TextView || (name != null && !(v instanceof ViewGroup))) {
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            // Shows the name of the resource the background came from, so on/off art can be told
            // apart.
            int art = v.getBackground() == null ? 0 : Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
            if (art > 0) state += " {" + v.getResources().getResourceEntryName(art) + "}";   // e.g. power_on / button_off
            if (!text.isEmpty() || name != null)
                System.out.println(indent + (name == null ? "" : "#" + name + " ") + (v instanceof Button ? "(" + text + ")" : text) + state);
        }
        if (v instanceof AbsListView) {
            AbsListView l = (AbsListView) v;
            for (int i = 0; i < l.getChildCount(); i++) {
                // Rows are labelled with their adapter position, the number that item, long and
                // button take.
                System.out.println(indent + "  [" + (l.getFirstVisiblePosition() + i) + "]");
                print(l.getChildAt(i), indent + "    ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
