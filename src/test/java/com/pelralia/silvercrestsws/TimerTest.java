package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelralia.silvercrestsws.activity.AddAntiThiefActivity;
import com.pelralia.silvercrestsws.activity.AddCountDownActivity;
import com.pelralia.silvercrestsws.activity.AddTimeSwitcherActivity;
import com.pelralia.silvercrestsws.activity.AntiThiefActivity;
import com.pelralia.silvercrestsws.activity.CountDownActivity;
import com.pelralia.silvercrestsws.activity.TimerActivity;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

/** Issue 6: weekly timers, countdown and anti-theft of a socket, through their screens, against the stand-in socket. */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TimerTest {
    static final String MAC = SocketFeaturesTest.MAC2;
    private final TimeZone zone = TimeZone.getDefault();
    private AppHost host;

    @After
    public void close() {
        TimeZone.setDefault(zone);
        if (host != null) host.close();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether the stand-in socket reports line (within 5 s) after the mark (a length of its state log). */
    static boolean socketDid(AppHost host, int mark, String line) {
        return host.until(() -> AppHost.socketState().indexOf(line, mark) >= 0, 5000);
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void weeklyTimersAreAddedSwitchedRefreshedLimitedAndDeleted() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));   // UTC+9: 07:30 on Monday is 22:30 UTC on Sunday
        host = SocketFeaturesTest.openMenu(MAC, true);
        ArrayList<ControlPacket> all = new ArrayList<>();
        for (int id = 1; id <= 11; id++) all.add(new ControlPacket((byte) id, (byte) 0, 0, 0, (byte) 0, (byte) 0));
        Bundle clear = new Bundle();
        clear.putString("mac", MAC);
        clear.putParcelableArrayList("time_switcher_list", all);
        SocketFeaturesTest.send(host, 4116, clear);   // no timers left from earlier runs
        host.click(R.id.tv_timer);
        assertTrue(host.current() instanceof TimerActivity);
        ListView list = host.view(R.id.lv_timer);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getCount() == 0, 5000));

        // add: time, Monday and Wednesday, switch on
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AddTimeSwitcherActivity);
        TimePicker picker = host.view(R.id.ctp);
        picker.setHour(7);
        picker.setMinute(30);
        host.click(R.id.tv_day1);
        host.click(R.id.tv_day3);
        int mark = AppHost.socketState().length();
        host.click(R.id.btn_save);
        assertTrue(socketDid(host, mark, MAC + " timer 1 week days=11000010 22:30Z on"));
        assertTrue(host.until(() -> host.current() instanceof TimerActivity && list.getCount() == 1, 5000));
        View row = list.getChildAt(0);
        assertEquals("07:30", text(row, R.id.tv_time));
        assertEquals("Every Mon, Wed", text(row, R.id.tv_repeat_day));
        assertEquals("On", text(row, R.id.tv_switch_tip));
        assertEquals(R.drawable.button_on, background(row.findViewById(R.id.btn_time_use)));

        // its button disables it on the socket, and the re-read shows it off
        int mark2 = AppHost.socketState().length();
        row.findViewById(R.id.btn_time_use).performClick();
        assertTrue(socketDid(host, mark2, MAC + " timer 1 week days=1000010 22:30Z on"));
        host.run(2000);
        assertEquals(R.drawable.button_off, background(list.getChildAt(0).findViewById(R.id.btn_time_use)));

        // nine more written to the socket by another screen; Refresh shows them, and Add says the limit
        for (int id = 2; id <= 10; id++) {
            Bundle b = new Bundle();
            b.putString("mac", MAC);
            b.putParcelable("time_switcher", new ControlPacket((byte) id, (byte) 0x81, 1, 0, (byte) 10, (byte) id));
            SocketFeaturesTest.send(host, 4114, b);
        }
        host.click(R.id.iv_refresh);
        assertTrue(host.until(() -> list.getCount() == 10, 5000));
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof TimerActivity);
        assertEquals(host.app.getString(R.string.timer_limit_notify), AppHost.toast());

        // long press: ticks; nothing ticked gives the tip; two ticked are deleted after the confirm
        host.item(R.id.lv_timer, 0, true);
        host.click(R.id.iv_delete);
        assertEquals(host.app.getString(R.string.tip_nothing_selected), AppHost.toast());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb_delete)).performClick();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.cb_delete)).performClick();
        host.click(R.id.iv_delete);
        int mark3 = AppHost.socketState().length();
        host.click(R.id.confirm);
        assertEquals(8, list.getCount());
        assertTrue(socketDid(host, mark3, MAC + " timer 1 deleted"));
        assertTrue(socketDid(host, mark3, MAC + " timer 2 deleted"));
        host.run(2000);
        assertEquals(8, list.getCount());
        assertFalse(list.getChildAt(0).findViewById(R.id.cb_delete).isShown());
    }

    /** Presses the "+" of a picker's number spinner n times. */
    static void step(View spinner, int n) {
        for (int k = 0; k < n; k++) ((ViewGroup) spinner).getChildAt(0).performClick();
    }

    @Test
    public void countdownIsAddedShownRefusedTwiceAndDeleted() throws Exception {
        host = SocketFeaturesTest.openMenu(MAC, true);
        ArrayList<ControlPacket> old = new ArrayList<>();
        old.add(new ControlPacket((byte) 11, (byte) 0, 0, 0, (byte) 0, (byte) 0));
        Bundle clear = new Bundle();
        clear.putString("mac", MAC);
        clear.putParcelableArrayList("time_switcher_list", old);
        SocketFeaturesTest.send(host, 4116, clear);   // no countdown left from earlier runs
        host.click(R.id.tv_count_down);
        assertTrue(host.current() instanceof CountDownActivity);
        ListView list = host.view(R.id.lv_count_down);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getCount() == 0, 5000));

        // 2 h 05 min, then switch off
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AddCountDownActivity);
        step(host.view(R.id.hour), 2);
        step(host.view(R.id.minute), 5);
        host.click(R.id.tb_power);
        int mark = AppHost.socketState().length();
        host.click(R.id.btn_save);
        assertTrue(socketDid(host, mark, MAC + " timer 11 countdown days=10000000 "));
        assertTrue(host.until(() -> host.current() instanceof CountDownActivity && list.getCount() == 1, 5000));
        View row = list.getChildAt(0);
        assertEquals("2", text(row, R.id.tv_count_down_hour));
        assertTrue(text(row, R.id.tv_count_down_minute).matches("[45]"));
        assertEquals("Off", text(row, R.id.tv_switch_tip));

        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof CountDownActivity);
        assertEquals(host.app.getString(R.string.count_down_limit_notify), AppHost.toast());

        host.item(R.id.lv_count_down, 0, true);
        list.getChildAt(0).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        int mark2 = AppHost.socketState().length();
        host.click(R.id.confirm);
        assertTrue(socketDid(host, mark2, MAC + " timer 11 deleted"));
        host.run(2000);
        assertEquals(0, list.getCount());
    }

    @Test
    public void antiTheftPeriodIsAddedWithDatesShownRefusedTwiceAndDisabled() throws Exception {
        host = SocketFeaturesTest.openMenu(MAC, true);
        Bundle off = new Bundle();
        off.putString("mac", MAC);
        off.putParcelable("anti_thief", new DeviceState());
        SocketFeaturesTest.send(host, 4130, off);   // no period left from earlier runs
        host.click(R.id.tv_anti_thief);
        assertTrue(host.current() instanceof AntiThiefActivity);
        ListView list = host.view(R.id.lv_anti_thief);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getCount() == 0, 5000));

        // from 08:00 a year from today to 20:00 a month later, picked in the date dialogs
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AddAntiThiefActivity);
        Calendar start = Calendar.getInstance(), stop = Calendar.getInstance();
        start.set(Calendar.YEAR, start.get(Calendar.YEAR) + 1);
        stop.set(Calendar.YEAR, stop.get(Calendar.YEAR) + 1);
        stop.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        host.click(R.id.tv_start_date);
        step(AppHost.dialog().findViewById(R.id.year), 1);
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(60);
        host.click(R.id.tv_stop_date);
        step(AppHost.dialog().findViewById(R.id.year), 1);
        step(AppHost.dialog().findViewById(R.id.month), 1);
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(60);
        assertEquals(day.format(start.getTime()), text(host.current().getWindow().getDecorView(), R.id.tv_start_date));
        assertEquals(day.format(stop.getTime()), text(host.current().getWindow().getDecorView(), R.id.tv_stop_date));
        ((TimePicker) host.view(R.id.ctp_start_time)).setHour(8);
        ((TimePicker) host.view(R.id.ctp_start_time)).setMinute(0);
        ((TimePicker) host.view(R.id.ctp_stop_time)).setHour(20);
        ((TimePicker) host.view(R.id.ctp_stop_time)).setMinute(0);
        int mark = AppHost.socketState().length();
        host.click(R.id.btn_save);
        start.set(Calendar.HOUR_OF_DAY, 8);
        stop.set(Calendar.HOUR_OF_DAY, 20);
        for (Calendar c : new Calendar[] {start, stop}) {
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        assertTrue(socketDid(host, mark, MAC + " anti-theft on " + start.toInstant() + ".." + stop.toInstant() + " level=30"));
        assertTrue(host.until(() -> host.current() instanceof AntiThiefActivity && list.getCount() == 1, 5000));
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(minute.format(start.getTime()), text(list.getChildAt(0), R.id.tv_start_time));
        assertEquals(minute.format(stop.getTime()), text(list.getChildAt(0), R.id.tv_stop_time));

        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AntiThiefActivity);
        assertEquals(host.app.getString(R.string.anti_thief_limit_notify), AppHost.toast());

        host.item(R.id.lv_anti_thief, 0, true);
        list.getChildAt(0).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        int mark2 = AppHost.socketState().length();
        host.click(R.id.confirm);
        assertTrue(socketDid(host, mark2, MAC + " anti-theft off"));
        host.run(2000);
        assertEquals(0, list.getCount());
    }
}
