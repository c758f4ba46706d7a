/*
 * Lists a main device's timers as ControlPacket entries and lets the user add, save, delete and
 * refresh them through NetworkService messages keyed by the device's MAC. The service is bound in
 * onResume and unbound in onStop. TimerActivityServiceConnection fills service, and
 * TimerActivityHandler receives the replies, including the 4096 posted 1500 ms after a save or
 * delete. loadTimers copies DeviceManager's timer list into TimerListAdapter unless delete mode is
 * showing. Delete mode is entered through the long-click and selection listeners and left through
 * cancelDeleteMode, the back key or goBack.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelralia.droid.util.BitUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.adapter.TimerListAdapter;
import com.pelralia.silvercrestsws.device.ControlPacket;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.util.ScheduleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Time switcher list activity.
 */
public class TimerActivity extends BaseActivity {

    /**
     * Stays null until loadTimers finds a timer list; addTimer then uses id 1.
     */
    TimerListAdapter adapter;
    /**
     * Main Device Info object.
     */
    private DeviceInfo device;
    private ListView timerList;
    LinearLayout deleteBar;
    LinearLayout addBar;
    private ImageView deleteButton;
    ImageView refreshButton;

    /**
     * Package-visible flag for the helper classes; within this class it is only initialised.
     */
    boolean active = true;
    /**
     * Null until TimerActivityServiceConnection supplies the bound messenger. requestTimerList and
     * unbindNetworkService check it, but saveTimer and sendTimerDeletion send without checking, so
     * they need a live connection.
     */
    Messenger service;

    private final ServiceConnection connection = new TimerActivityServiceConnection(this);
    final TimerActivityHandler handler = new TimerActivityHandler(this);
    /**
     * Handed to the service as replyTo, e.g. with the unregister message 2, so replies land in
     * TimerActivityHandler.
     */
    final Messenger replyMessenger = new Messenger(handler);

    /**
     * Show delete popup.
     *
     * @param mDeleteList
     */
    void showDeleteDialog(ArrayList mDeleteList) {
        // Cancel and confirm each get their own listener, and the confirm listener keeps
        // mDeleteList, the selection to remove. The popup is anchored via deleteBar and replaces
        // any popup already showing.
        View deleteView = LayoutInflater.from(this).inflate(R.layout.delete_item, null);
        Button cancel = (Button)deleteView.findViewById(R.id.cancel);
        Button confirm = (Button)deleteView.findViewById(R.id.confirm);
        cancel.setOnClickListener(new TimerActivityClickListener(this));
        confirm.setOnClickListener(new TimerActivityConfirmClickListener(this, mDeleteList));
        showPopup(deleteView, deleteBar);
    }

    /**
     * Build the switcher item.
     *
     * @param item
     * @return
     */
    private ControlPacket buildSwitcherItem(ControlPacket item) {
        // Works on a new packet, so the adapter's item keeps its own weekday byte, hour and
        // minute.
        ControlPacket current = new ControlPacket(item.getId(), item.getWeekdays(), item.getEnabled(),
                item.getAction(), item.getHour(), item.getMinute());
        byte subCommand = current.getWeekdays();
        // Bits 0-6 of the weekday byte are read as the days and bit 7 as the enabled bit. Both
        // branches below write the inverse of the bit 7 read here.
        boolean enabled = BitUtils.isBitSet(current.getWeekdays(), 7);
        //target time and day offset
        Map map = ScheduleUtils.computeLocalSchedule(current.getHour(), current.getMinute());
        // All three keys must be present in the map, because a missing one unboxes null and
        // throws.
        int hour = (Integer)map.get("targetHour");
        int minute = (Integer)map.get("targetMinute");
        int distance = (Integer)map.get("distance");
        // With a non-zero day offset, the seven day bits are unpacked and re-encoded by
        // encodeShiftedWeekdays using that offset. With a zero offset, only bit 7 changes.
        if (distance != 0) {
            boolean[] weeks = new boolean[7];
            for (int i = 0; i < weeks.length; i++) {
                weeks[i] = BitUtils.isBitSet(subCommand, i);
            }
            current.setWeekdays(ScheduleUtils.encodeShiftedWeekdays(weeks, distance, !enabled));
        } else {
            subCommand = BitUtils.setBit(subCommand, 7, !enabled);
            current.setWeekdays(subCommand);
        }
        // The hour and minute are replaced by the computed local hour and minute.
        current.setHour((byte) hour);
        current.setMinute((byte) minute);
        return current;
    }

    void sendTimerDeletion(ArrayList timerList) {
        // Sends 4116 with the MAC and the list to delete, then posts 4096 1500 ms later. Because
        // the post sits inside the try, a RemoteException skips it, while saveTimer posts
        // regardless.
        Bundle bundle = new Bundle();
        bundle.putString("mac", device.getMacAddress());
        bundle.putParcelableArrayList("time_switcher_list", timerList);
        try {
            Message message = Message.obtain(null, 4116, bundle);
            service.send(message);
            handler.sendEmptyMessageDelayed(4096, 1500);
        } catch (RemoteException ex) {
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if(intent != null) {
            // device is used later without a null check, so the launching intent must carry the
            // item extra.
            device = (DeviceInfo)intent.getParcelableExtra("item");
        }
        timerList = (ListView)findViewById(R.id.lv_timer);
        deleteBar = (LinearLayout)findViewById(R.id.ll_delete);
        addBar = (LinearLayout)findViewById(R.id.ll_add);
        deleteButton = (ImageView)findViewById(R.id.iv_delete);
        refreshButton = (ImageView)findViewById(R.id.iv_refresh);
        timerList.setOnItemLongClickListener(new TimerActivityItemLongClickListener(this));
        deleteButton.setOnClickListener(new TimerActivitySelectionClickListener(this));
    }

    /**
     * Leaves delete mode: restores the add bar and refresh button and clears the selected flag on
     * every timer before redrawing.
     */
    final void cancelDeleteMode() {
        // adapter is used below without a null check, so this assumes loadTimers has already
        // created it.
        dismissPopup();
        deleteBar.setVisibility(View.GONE);
        addBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        adapter.setCheckBoxHidden(true);
        List timers = adapter.getTimers();
        if (null != timers && !timers.isEmpty()) {
            Iterator iterator = timers.iterator();
            while (iterator.hasNext()) {
                ControlPacket item = (ControlPacket)iterator.next();
                item.setSelected(false);
            }
            // The list is redrawn only when there are timers; the checkboxes are hidden either
            // way.
            adapter.notifyDataSetChanged();
        }
    }

    final void loadTimers() {
        // Skipped while delete mode is showing, so the list the user is selecting from is not
        // replaced.
        if (deleteBar.getVisibility() != View.VISIBLE) {
            // Re-read by MAC so the timers come from DeviceManager's current device; a null timer
            // list leaves the adapter as it was.
            device = DeviceManager.getInstance().findDevice(device.getMacAddress());
            List timers = device.getTimers();
            if (null != timers) {
                if (null == adapter) {
                    adapter = new TimerListAdapter(timers, this);
                    timerList.setAdapter(adapter);
                } else {
                    adapter.setTimers(timers);
                }
            }
        }
    }

    private void bindNetworkService() {
        Intent intent = new Intent(this, NetworkService.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    private void unbindNetworkService() {
        // Message 2 goes out only when a messenger was received; unbindService runs either way.
        if(service != null){
            try {
                Message message = Message.obtain(null, 2);
                message.replyTo = replyMessenger;
                service.send(message);
            }
            catch (RemoteException ex) {
            }
        }
        unbindService(connection);
    }

    final void requestTimerList() {
        if (service != null) {
            try {
                // Query 4115 asks the service for this device's timer list; nothing is sent while
                // disconnected.
                service.send(Message.obtain(null, 4115, device.getMacAddress()));
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * 更新选中的定时设置
     * @param item
     */
    public void saveTimer(ControlPacket item) {
        // The adapter's item is left unchanged; the converted copy from buildSwitcherItem is what
        // goes out with 4114.
        ControlPacket packet = buildSwitcherItem(item);
        Bundle bundle = new Bundle();
        bundle.putParcelable("time_switcher", packet);
        bundle.putString("mac", device.getMacAddress());
        try{
            Message message = Message.obtain(null, 4114, bundle);
            service.send(message);
        } catch (RemoteException e) {
        }
        // Posted after the try, so it follows even a failed send.
        handler.sendEmptyMessageDelayed(4096, 1500);
    }

    public void addTimer(View view) {
        Intent intent = new Intent(this, AddTimeSwitcherActivity.class);
        intent.putExtra("mac", device.getMacAddress());
        if (null != adapter) {
            // At most 10 timers: once 10 ids are in use, a toast is shown and
            // AddTimeSwitcherActivity is not opened.
            if (adapter.getUsedIdCount() >= 10) {
                Toast.makeText(this, getResources().getString(R.string.timer_limit_notify), Toast.LENGTH_LONG).show();
                return;
            }
            // The adapter chooses the id for the new timer.
            int useNum = adapter.nextFreeId();
            intent.putExtra("useNum", useNum);
        } else {
            intent.putExtra("useNum", 1);
        }
        startActivity(intent);
    }

    public void goBack(View view) {
        // The first back press only leaves delete mode; the next one finishes.
        if (View.VISIBLE == deleteBar.getVisibility()) {
            cancelDeleteMode();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // No cleanup here; the service is unbound in onStop.
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rs = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (View.VISIBLE == deleteBar.getVisibility()) {
                cancelDeleteMode();
                // Returning true consumes the back key, so the activity stays open while leaving
                // delete mode.
                rs = true;
            } else {
                rs = super.onKeyDown(keyCode, event);
            }
        } else {
            rs = super.onKeyDown(keyCode, event);
        }
        return rs;
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindNetworkService();
    }

    @Override
    protected void onStop() {
        unbindNetworkService();
        super.onStop();
    }

    public void refresh(View view) {
        // The BaseActivity progress dialog comes first, and the handler gets 65535 two seconds
        // later; the list request goes out only if a messenger is connected.
        showRefreshDialog(handler);
        requestTimerList();
    }
}
