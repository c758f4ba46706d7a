/*
 * Logs in with an account holding one socket that answers only through the relay, then checks that
 * the list shows its relay state and that the power button switches it both ways. It then stops
 * the heartbeat replies through AppHost.control, expects the server-lost toast, turns them back
 * on, and expects a new session and the same list again.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelralia.silvercrestsws.device.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The cloud session against the relay stand-in; 02AB00000005 is silent on UDP, reachable through it. */
@RunWith(AppRunner.class)
public class CloudTest {
    static final String MAC = "02AB00000005";
    AppHost host;

    /**
     * Heartbeats are turned back on even when the test failed while they were off, so later tests
     * start with answered heartbeats.
     */
    @After
    public void close() throws Exception {
        if (host != null) host.close();
        AppHost.control("heartbeat on");
    }

    @Test
    public void relayOnlySocketIsSwitchedThroughTheSessionAndALostServerShowsAndReconnects() throws Exception {
        host = new AppHost();
        host.launch();
        host.logIn(AppHost.account(MAC), LanTest.PW);
        AppConfig cloud = AppConfig.getInstance();
        assertTrue(host.until(() -> cloud.loggedIn && cloud.heartbeatInterval > 0, 15000));   // bootstrap, session, heartbeat answered
        host.run(1000);   // the app's start-up identify round (200 ms after its UDP receiver starts) forgets what the relay said
        host.click(R.id.iv_refresh);                                             // asks the relay which sockets it reaches
        // The starting state is read from the state log, so the test passes whichever way the
        // relay was left. The loop switches to the other state and then back again.
        String before = LanTest.relayOn(MAC) ? "on" : "off", after = before.equals("on") ? "off" : "on";
        assertTrue(LanTest.shows(host, "Lamp 1", before, 10000));
        for (String now : new String[] {after, before}) {
            LanTest.row(host, "Lamp 1").findViewById(R.id.btn_switch).performClick();
            assertTrue(LanTest.shows(host, "Lamp 1", now, 3000));
            assertEquals(now.equals("on"), LanTest.relayOn(MAC));
        }
        // Kept before the drop so the reconnect can be told apart by its different session key.
        String session = cloud.sessionKey;
        AppHost.control("heartbeat off");
        String lost = host.app.getString(R.string.server_disconnect_notify);
        // The interval is read as seconds: with an interval of 10 the wait is 1500 × 10 + 5000 =
        // 20000 ms.
        assertTrue(host.until(() -> lost.equals(AppHost.toast()), 1500L * cloud.heartbeatInterval + 5000));   // 1.5 x its interval
        AppHost.control("heartbeat on");
        assertTrue(host.until(() -> cloud.loggedIn && !session.equals(cloud.sessionKey), 15000));   // connecting again: a new session
        assertTrue(LanTest.shows(host, "Lamp 1", before, 10000));
    }
}
