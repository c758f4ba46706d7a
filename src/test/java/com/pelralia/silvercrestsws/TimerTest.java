/*
 * Tests a socket's weekly timers, countdown and anti-theft period end to end: each screen test
 * opens the socket's menu through SocketFeaturesTest.openMenu, clears what earlier runs left on
 * the socket, then adds, shows, refuses and deletes entries through the screens. Every write is
 * checked twice, in the socket's state log, read from a mark taken just before the action by
 * socketDid, and in the list the screen reads back. Two tests call ScheduleUtils and the list
 * adapters directly, one checks the screens while the service is gone, and close restores the
 * default time zone that some tests change.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelralia.silvercrestsws.activity.AddAntiThiefActivity;
import com.pelralia.silvercrestsws.activity.AddCountDownActivity;
import com.pelralia.silvercrestsws.activity.AddTimeSwitcherActivity;
import com.pelralia.silvercrestsws.activity.AntiThiefActivity;
import com.pelralia.silvercrestsws.activity.CountDownActivity;
import com.pelralia.silvercrestsws.activity.TimerActivity;
import com.pelralia.silvercrestsws.adapter.AntiThiefAdapter;
import com.pelralia.silvercrestsws.adapter.CountDownAdapter;
import com.pelralia.silvercrestsws.adapter.DeviceAdapter;
import com.pelralia.silvercrestsws.adapter.TimerListAdapter;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceConfig;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.DeviceState;
import com.pelralia.silvercrestsws.util.ScheduleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Weekly timers, countdown and anti-theft of a socket, through their screens, against the stand-in socket. */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TimerTest {
    /**
     * The socket shared with SocketFeaturesTest, whose send and openMenu the tests here reuse.
     */
    static final String MAC = SocketFeaturesTest.MAC2;
    /**
     * Saved when the instance is made, so close can undo the setDefault calls of the time-zone
     * tests; otherwise later tests in the same JVM would run in Tokyo or Honolulu time.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Stays null in the tests that never open the menu, which is why close checks it.
     */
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
        // indexOf from mark skips lines logged before the action, so an identical line from an
        // earlier step or run cannot satisfy the check.
        return host.until(() -> AppHost.socketState().indexOf(line, mark) >= 0, 5000);
    }

    static int background(View v) {
        // Gives the drawable resource the background was created from, letting the tests tell
        // button_on from button_off.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Deletes these timer ids on the socket through the app's service, as the timer screens do. */
    static void deleteOnSocket(AppHost host, int... ids) throws Exception {
        ArrayList<ControlPacket> list = new ArrayList<>();
        // A delete needs only the id; every other field of the packet is zero.
        for (int id : ids) list.add(new ControlPacket((byte) id, (byte) 0, 0, 0, (byte) 0, (byte) 0));
        SocketFeaturesTest.send(host, 4116, "time_switcher_list", list);
    }

    /** Long press, tick the first row, delete, confirm. */
    static void deleteFirstRow(AppHost host, int listId) {
        // The long press enters delete mode, which shows the rows' tick boxes.
        host.item(listId, 0, true);
        ((ListView) host.view(listId)).getChildAt(0).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        host.click(R.id.confirm);
    }

    static void ok(AppHost host) {
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short run lets the dialog's callback fill the date field before the test reads it.
        host.run(60);
    }

    @Test
    public void weeklyTimersAreAddedSwitchedRefreshedLimitedAndDeleted() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));   // UTC+9: 07:30 on Monday is 22:30 UTC on Sunday
        host = SocketFeaturesTest.openMenu(AppHost.account(MAC), MAC, true);
        deleteOnSocket(host, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);   // no timers left from earlier runs
        host.click(R.id.tv_timer);
        assertTrue(host.current() instanceof TimerActivity);
        ListView list = host.view(R.id.lv_timer);
        // Waits for the first read from the socket to fill the adapter; an adapter that is still
        // null would also show no rows.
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
        // Monday 07:30 in Tokyo is 22:30 UTC on Sunday, so Monday and Wednesday reach the socket
        // shifted back a day, as Sunday and Tuesday.
        assertTrue(socketDid(host, mark, MAC + " timer 1 week days=11000010 22:30Z on"));
        // The add screen closes back to the list, which then shows the new timer.
        assertTrue(host.until(() -> host.current() instanceof TimerActivity && list.getCount() == 1, 5000));
        View row = list.getChildAt(0);
        // The row converts back to local time, showing the time and days as they were picked.
        assertEquals("07:30", text(row, R.id.tv_time));
        assertEquals("Every Mon, Wed", text(row, R.id.tv_repeat_day));
        assertEquals("On", text(row, R.id.tv_switch_tip));
        assertEquals(R.drawable.button_on, background(row.findViewById(R.id.btn_time_use)));

        // its button disables it on the socket, and the re-read shows it off
        int mark2 = AppHost.socketState().length();
        row.findViewById(R.id.btn_time_use).performClick();
        assertTrue(socketDid(host, mark2, MAC + " timer 1 week days=1000010 22:30Z on"));
        // Two seconds for the list to read the timers from the socket again.
        host.run(2000);
        assertEquals(R.drawable.button_off, background(list.getChildAt(0).findViewById(R.id.btn_time_use)));

        // nine more written to the socket by another screen; Refresh shows them, and Add says the limit
        for (int id = 2; id <= 10; id++) {
            // Ten timers are now on the socket, the limit the next Add meets.
            SocketFeaturesTest.send(host, 4114, "time_switcher", new ControlPacket((byte) id, (byte) 0x81, 1, 0, (byte) 10, (byte) id));
        }
        host.click(R.id.iv_refresh);
        assertTrue(host.until(() -> list.getCount() == 10, 5000));
        host.click(R.id.ll_add);
        // Still on the list: Add opened no screen and only showed the limit toast.
        assertTrue(host.current() instanceof TimerActivity);
        assertEquals(host.app.getString(R.string.timer_limit_notify), AppHost.toast());

        // long press: ticks; nothing ticked gives the tip; two ticked are deleted after the confirm
        host.item(R.id.lv_timer, 0, true);
        host.click(R.id.iv_delete);
        // Delete with nothing ticked only shows the toast and leaves delete mode on, so the ticks
        // below still work.
        assertEquals(host.app.getString(R.string.tip_nothing_selected), AppHost.toast());
        list.getChildAt(0).findViewById(R.id.cb_delete).performClick();
        list.getChildAt(1).findViewById(R.id.cb_delete).performClick();
        host.click(R.id.iv_delete);
        int mark3 = AppHost.socketState().length();
        host.click(R.id.confirm);
        // The two rows leave the list at once, before the socket has confirmed the deletes.
        assertEquals(8, list.getCount());
        assertTrue(socketDid(host, mark3, MAC + " timer 1 deleted"));
        assertTrue(socketDid(host, mark3, MAC + " timer 2 deleted"));
        host.run(2000);
        // After the re-read the count is still 8, so stale data did not bring the deleted timers
        // back, and the hidden tick box shows delete mode has ended.
        assertEquals(8, list.getCount());
        assertFalse(list.getChildAt(0).findViewById(R.id.cb_delete).isShown());
    }

    /** Presses the "+" of a picker's number spinner n times. */
    static void step(View spinner, int n) {
        for (int k = 0; k < n; k++) ((ViewGroup) spinner).getChildAt(0).performClick();
    }

    @Test
    public void countdownIsAddedShownRefusedTwiceAndDeleted() throws Exception {
        host = SocketFeaturesTest.openMenu(AppHost.account(MAC), MAC, true);
        deleteOnSocket(host, 11);   // no countdown left from earlier runs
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
        // The match stops at the space before the time, since the time depends on when Save ran.
        assertTrue(socketDid(host, mark, MAC + " timer 11 countdown days=10000000 "));
        assertTrue(host.until(() -> host.current() instanceof CountDownActivity && list.getCount() == 1, 5000));
        View row = list.getChildAt(0);
        assertEquals("2", text(row, R.id.tv_count_down_hour));
        // Either 4 or 5, since the row shows the time left, which may already have dropped below 2
        // h 05 min when it is read.
        assertTrue(text(row, R.id.tv_count_down_minute).matches("[45]"));
        assertEquals("Off", text(row, R.id.tv_switch_tip));

        // A second countdown is refused, so one is the limit.
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof CountDownActivity);
        assertEquals(host.app.getString(R.string.count_down_limit_notify), AppHost.toast());

        int mark2 = AppHost.socketState().length();
        deleteFirstRow(host, R.id.lv_count_down);
        assertTrue(socketDid(host, mark2, MAC + " timer 11 deleted"));
        host.run(2000);
        // Reading back after two seconds shows the delete held on the socket.
        assertEquals(0, list.getCount());
    }

    @Test
    public void antiTheftPeriodIsAddedWithDatesShownRefusedTwiceAndDisabled() throws Exception {
        host = SocketFeaturesTest.openMenu(AppHost.account(MAC), MAC, true);
        // Sending an empty DeviceState clears any period left on the socket.
        SocketFeaturesTest.send(host, 4130, "anti_thief", new DeviceState());   // no period left from earlier runs
        host.click(R.id.tv_anti_thief);
        assertTrue(host.current() instanceof AntiThiefActivity);
        ListView list = host.view(R.id.lv_anti_thief);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getCount() == 0, 5000));

        // from 08:00 a year from today to 20:00 a month later, picked in the date dialogs
        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AddAntiThiefActivity);
        Calendar start = Calendar.getInstance(), stop = Calendar.getInstance();
        // The expected dates: both a year from today, and the stop date a month after that,
        // matching the spinner presses below.
        start.set(Calendar.YEAR, start.get(Calendar.YEAR) + 1);
        stop.set(Calendar.YEAR, stop.get(Calendar.YEAR) + 1);
        stop.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        host.click(R.id.tv_start_date);
        step(host.view(R.id.year), 1);
        ok(host);
        host.click(R.id.tv_stop_date);
        step(host.view(R.id.year), 1);
        step(host.view(R.id.month), 1);
        ok(host);
        assertEquals(day.format(start.getTime()), ((TextView) host.view(R.id.tv_start_date)).getText().toString());
        assertEquals(day.format(stop.getTime()), ((TextView) host.view(R.id.tv_stop_date)).getText().toString());
        // The two time pickers are set directly, 08:00 for the start and 20:00 for the stop.
        for (int id : new int[] {R.id.ctp_start_time, R.id.ctp_stop_time}) {
            ((TimePicker) host.view(id)).setHour(id == R.id.ctp_start_time ? 8 : 20);
            ((TimePicker) host.view(id)).setMinute(0);
        }
        int mark = AppHost.socketState().length();
        host.click(R.id.btn_save);
        // The expected instants take the picked hours with minute, second and millisecond zeroed,
        // as the screen sends them.
        start.set(Calendar.HOUR_OF_DAY, 8);
        stop.set(Calendar.HOUR_OF_DAY, 20);
        for (Calendar c : new Calendar[] {start, stop}) {
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // toInstant prints in UTC, so the period is matched as the socket logs it, in UTC.
        assertTrue(socketDid(host, mark, MAC + " anti-theft on " + start.toInstant() + ".." + stop.toInstant() + " level=30"));
        assertTrue(host.until(() -> host.current() instanceof AntiThiefActivity && list.getCount() == 1, 5000));
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The row shows the period again in the local time zone, to the minute.
        assertEquals(minute.format(start.getTime()), text(list.getChildAt(0), R.id.tv_start_time));
        assertEquals(minute.format(stop.getTime()), text(list.getChildAt(0), R.id.tv_stop_time));

        host.click(R.id.ll_add);
        assertTrue(host.current() instanceof AntiThiefActivity);
        // A second period is refused, so one is the limit.
        assertEquals(host.app.getString(R.string.anti_thief_limit_notify), AppHost.toast());

        int mark2 = AppHost.socketState().length();
        deleteFirstRow(host, R.id.lv_anti_thief);
        assertTrue(socketDid(host, mark2, MAC + " anti-theft off"));
        host.run(2000);
        assertEquals(0, list.getCount());
    }

    /**
     * Turns 1-based day numbers, Monday being 1, into flags indexed from 0; days(7) is Sunday
     * alone.
     */
    static boolean[] days(int... monday1) {
        boolean[] d = new boolean[7];
        for (int day : monday1) d[day - 1] = true;
        return d;
    }

    static String schedule(Map m) {
        // Formats ScheduleUtils' map as "hour:minute distance", distance being the day offset; for
        // example "6:0 1".
        return m.get("targetHour") + ":" + m.get("targetMinute") + " " + m.get("distance");
    }

    /** A timer as "id weekday-bits(hex) hh:mm enabled action". */
    static String timer(ControlPacket t) {
        // Masking with 0xff keeps a byte with its top bit set positive: 0x81 would otherwise print
        // as ffffff81.
        return t.getId() + " " + Integer.toHexString(t.getWeekdays() & 0xff) + " " + t.getHour() + ":" + t.getMinute()
                + " " + t.getEnabled() + " " + t.getAction();
    }

    /** West of UTC a local evening is the next day in UTC: Sunday goes up as Monday and Monday comes back as Sunday. */
    @Test
    public void westOfUtcTheWeekDaysShiftForwardAcrossTheWeeksEndAndBack() {
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));   // UTC-10, no summer time
        // 20:00 in Honolulu is 06:00 UTC the next day, hence a distance of 1.
        assertEquals("6:0 1", schedule(ScheduleUtils.computeLocalSchedule(20, 0)));
        // Sunday moved forward a day is Monday, bit 0x01; false leaves the top bit clear.
        assertEquals((byte) 0x01, ScheduleUtils.encodeShiftedWeekdays(days(7), 1, false));   // Sun -> Mon, not enabled
        // The way back: Monday at 06:00 UTC decodes to weekdays 0x40, Sunday, at 20:00 local time,
        // with id, enabled and action all 0.
        assertEquals("0 40 20:0 0 0", timer(ScheduleUtils.decodeAlarmSchedule((byte) 0x01, (byte) 6, (byte) 0)));
    }

    /** While the service is gone (it died and Android has not brought it back yet) a tap sends nothing, and the screen
     *  neither crashes nor closes as if it had saved. */
    @Test
    public void withoutTheServiceSaveLockAndRefreshDoNothing() throws Exception {
        host = SocketFeaturesTest.openMenu(AppHost.account(SocketFeaturesTest.MAC3), SocketFeaturesTest.MAC3, true);
        // For each of the three list screens: open it, open Add, let the service die, press Save;
        // two backs return to the socket's menu.
        for (int screen : new int[] {R.id.tv_timer, R.id.tv_count_down, R.id.tv_anti_thief}) {
            host.click(screen);
            host.click(R.id.ll_add);
            Activity add = host.current();
            host.serviceDied();
            host.click(R.id.btn_save);
            // assertSame shows the add screen neither finished nor was replaced.
            assertSame(add, host.current());
            host.back();
            host.back();
        }
        // The lock screen's button and, back on the main list, Refresh are pressed without the
        // service too; this part passes when nothing throws.
        host.click(R.id.tv_lock);
        host.serviceDied();
        host.click(R.id.btn_lock_control);
        host.back();
        host.back();
        host.serviceDied();
        host.click(R.id.iv_refresh);
    }

    /** A row the list recycles for another entry leaves the ticks of the entry it showed before as they were. */
    @Test
    public void aRecycledRowKeepsThePreviousEntrysTick() {
        Context c = RuntimeEnvironment.getApplication();
        DeviceState s0 = new DeviceState(), s1 = new DeviceState();
        DeviceConfig d0 = new DeviceConfig(), d1 = new DeviceConfig();
        ControlPacket t0 = new ControlPacket(), t1 = new ControlPacket();
        DeviceInfo i0 = new DeviceInfo(), i1 = new DeviceInfo();
        // Only entry 0 of each pair is ticked.
        s0.setSelected(true);
        d0.setSelected(true);
        t0.setSelected(true);
        i0.setSelected(true);
        BaseAdapter[] adapters = {new AntiThiefAdapter(Arrays.asList(s0, s1), c), new CountDownAdapter(Arrays.asList(d0, d1), c),
                new TimerListAdapter(Arrays.asList(t0, t1), c), new DeviceAdapter(Arrays.asList(i0, i1), c, null)};
        // The row built for ticked entry 0 is passed back as convertView for entry 1, the way a
        // scrolling list reuses rows; binding entry 1 must not clear entry 0's tick.
        for (BaseAdapter a : adapters) a.getView(1, a.getView(0, null, null), null);
        assertTrue(s0.isSelected() && d0.isSelected() && t0.isSelected() && i0.isSelected());
    }
}
