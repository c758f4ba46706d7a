package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelralia.silvercrestsws.activity.AddTimeSwitcherActivity;
import com.pelralia.silvercrestsws.activity.TimerActivity;
import com.pelralia.silvercrestsws.device.ControlPacket;

import java.util.ArrayList;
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

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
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
        AppHost host = SocketFeaturesTest.openMenu(MAC, true);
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
}
