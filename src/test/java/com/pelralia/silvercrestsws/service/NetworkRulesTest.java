/*
 * Checks the wire format and the routing rules through the app's own classes, with no real socket
 * or cloud. frame builds the bytes a socket would send and PacketParser reads them into
 * DeviceManager's devices, while PacketBuilder's output is decrypted with the same key to check
 * what the app sends. The service made before each test gets its collaborators injected by hand
 * and records every message reaching its LAN, cloud and UI handlers in seen, which the routing
 * test compares. The last tests feed cut frames and missing network information and pass as long
 * as nothing is accepted or thrown that should not be.
 */
package com.pelralia.silvercrestsws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelralia.droid.net.FrameDecoder;
import com.pelralia.droid.util.ByteUtils;
import com.pelralia.silvercrestsws.AppHost;
import com.pelralia.silvercrestsws.AppRunner;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.network.NetworkChangeReceiver;
import com.pelralia.silvercrestsws.network.PacketBuilder;
import com.pelralia.silvercrestsws.network.PacketParser;
import com.pelralia.silvercrestsws.network.TcpSender;
import com.pelralia.silvercrestsws.network.UdpSender;
import com.pelralia.silvercrestsws.preference.UserPrefs;
import com.pelralia.silvercrestsws.util.CipherUtils;
import com.pelralia.silvercrestsws.util.NetworkUtils;

import java.net.InetAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The frame rules and the routing between LAN and cloud, through the app's own classes, and malformed records. */
@RunWith(AppRunner.class)
public class NetworkRulesTest {
    /**
     * KEY is the socket's own key; DEFAULT is the key a new socket's 23 reply is encrypted with
     * before it has its own.
     */
    static final String KEY = "rules-key-012345", DEFAULT = "0123456789abcdef", A = "02AB000000F1", B = "02AB000000F2";
    /**
     * Loopback gives the sockets a real IPv4 address for the frames and the 23 reply.
     */
    static final InetAddress HERE = InetAddress.getLoopbackAddress();
    /**
     * Each recorder adds "name what" in the order messages arrive on the main looper.
     */
    final List<String> seen = new ArrayList<>();
    NetworkService service;

    Handler recorder(String name) {
        return new Handler(Looper.getMainLooper(), m -> seen.add(name + " " + m.what));
    }

    /**
     * Registers a socket with DeviceManager: online means reachable on the LAN, reachable sets
     * remote online, the relay vouching for it. The auth code is the MAC's last four hex digits,
     * "00F1" for A.
     */
    static DeviceInfo socket(String mac, boolean online, boolean reachable) {
        DeviceInfo d = new DeviceInfo();
        d.setMacAddress(mac);
        d.setKey(KEY);
        d.setCompanyCode("01");
        d.setDeviceType("01");
        d.setAuthCode(mac.substring(8));
        d.setIpAddress(HERE.getHostAddress());
        d.setOnline(online);
        d.setRemoteOnline(reachable);
        DeviceManager.getInstance().addDevice(d);
        return d;
    }

    /** A frame as a socket (or the relay) sends it: 01 flags MAC L AES(key, plain). */
    static byte[] frame(int flags, String mac, String key, String plainHex) {
        byte[] body = CipherUtils.encryptAes(ByteUtils.hexToBytes(plainHex), key);
        // Nine header bytes: 01, flags, six MAC bytes and the body length at index 8; a single
        // byte caps the body at 255.
        byte[] f = new byte[9 + body.length];
        f[0] = 1;
        f[1] = (byte) flags;
        System.arraycopy(ByteUtils.hexToBytes(mac), 0, f, 2, 6);
        f[8] = (byte) body.length;
        System.arraycopy(body, 0, f, 9, body.length);
        return f;
    }

    static String hex(byte[] b) {
        return ByteUtils.bytesToHex(b);
    }

    void idle(long ms) {
        // Runs the messages due on the main looper within ms, including the handlers' delayed
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void service() throws Exception {
        // AppHost is made here for its application context.
        new UserPrefs(new AppHost().app).setUsername("rules@example.org");   // Wi-Fi as the phone has it, a user's table
        DeviceManager.getInstance().loadDevices();
        // get() without create(), so the fields below are set by hand before any message is
        // handled.
        service = Robolectric.buildService(NetworkService.class).get();
        service.deviceRepository = DeviceManager.getInstance();
        service.udpSender = UdpSender.getInstance();
        service.tcpSender = TcpSender.getInstance();
        service.localHandler = recorder("lan");
        service.serverHandler = recorder("cloud");
        // A client Messenger, so messages the service passes to its clients are recorded as "ui".
        service.clients.add(new Messenger(recorder("ui")));
    }

    @Test
    public void framesAreLaidOutAndEncryptedAsTheSocketsReadThemAndRepliesParsedBothWays() {
        // app -> socket: a fresh app's first frame (sequence 0), the discovery broadcast, byte for byte
        assertEquals("0140FFFFFFFFFFFF100E0D04A6FB7E1242C8C3CB728EB62B85", hex(PacketBuilder.buildDiscoverPacket()));
        DeviceInfo a = socket(A, true, false);
        a.setLockState(1);   // locked: header bit 2
        byte[] f = PacketBuilder.buildOnOffPacket(a, a.getKey());   // it is off: switch on
        // Flags 0x44 are 0x40 with bit 2 (0x04) set by the lock.
        assertEquals("0144" + A, hex(Arrays.copyOf(f, 8)));
        // Byte 8 holds the body length.
        assertEquals(f.length - 9, f[8] & 0xff);
        assertEquals("0000010101" + "00F1" + "010000FFFF", hex(CipherUtils.decryptAes(Arrays.copyOfRange(f, 9, f.length), KEY)));

        // socket -> app: a new socket's 23 reply (default key) brings it online with its address, key and header codes
        String key = hex(KEY.getBytes(StandardCharsets.US_ASCII));
        Map<?, ?> m = PacketParser.parse(frame(0x42, B, DEFAULT, "000001C105ABCD" + "23" + hex(HERE.getAddress()) + B + "00" + key));
        // B was never registered in this test; after parsing its reply, DeviceManager finds it.
        DeviceInfo b = DeviceManager.getInstance().findDevice(B);
        assertEquals((byte) 0x23, m.get("cmdType"));
        assertTrue(b.isOnline());
        assertEquals(HERE.getHostAddress(), b.getIpAddress());
        assertEquals(KEY, b.getKey());
        assertEquals("C1" + "05" + "ABCD", b.getCompanyCode() + b.getDeviceType() + b.getAuthCode());
        // then it speaks its own key: its 02 reply sets the relay; one under another key or without the socket bit is
        // dropped; a 06 push needs no socket bit, and header bit 2 is its lock
        PacketParser.parse(frame(0x42, B, KEY, "000002C105ABCD" + "020000FFFF"));
        assertTrue(b.isPowerOn());
        // The default key has been replaced by KEY, so this frame is dropped and parse returns
        // null.
        assertNull(PacketParser.parse(frame(0x42, B, DEFAULT, "000003C105ABCD" + "02000000FF")));
        // Flags 0x40 lack the 0x02 that 0x42 carries, so this frame is dropped as well.
        assertNull(PacketParser.parse(frame(0x40, B, KEY, "000004C105ABCD" + "02000000FF")));
        assertTrue(b.isPowerOn());
        // 0x44 has the lock bit and no socket bit, and a 06 push is still applied.
        PacketParser.parse(frame(0x44, B, KEY, "000005C105ABCD" + "06000000FF"));
        assertFalse(b.isPowerOn());
        assertEquals(1, b.getLockState());
    }

    @Test
    public void requestsGoOverTheLanWhenOnlineElseThroughTheRelayWhenItVouchesElseNowhere() {
        // Three cases: A online on the LAN, B off the LAN but vouched for by the relay, and a
        // third reachable neither way.
        DeviceInfo lan = socket(A, true, true), relayed = socket(B, false, true);
        socket("02AB000000F3", false, false);
        // 4113 for each: A goes to the LAN handler, B to the cloud handler and the third nowhere,
        // giving the first two entries.
        for (String mac : new String[] {A, B, "02AB000000F3"}) service.incomingHandler.handleMessage(Message.obtain(null, 4113, mac));
        for (DeviceInfo d : new DeviceInfo[] {lan, relayed}) {   // the lock goes over the LAN only
            Bundle lock = new Bundle();
            lock.putParcelable("item", d);
            service.incomingHandler.handleMessage(Message.obtain(null, 4102, lock));
        }
        service.incomingHandler.handleMessage(Message.obtain(null, 4103, A));   // the firmware query only through the relay
        idle(500);
        // After 500 ms only these three have arrived; the cloud's 4103 follows within the next 600
        // ms, so it is sent with a delay.
        assertEquals(Arrays.asList("lan 4113", "cloud 4113", "lan 4102"), seen);
        idle(600);
        assertEquals("cloud 4103", seen.get(3));
    }

    @Test
    public void malformedTimerAndAntiTheftRecordsFromTheSocketAreDropped() {
        // 04 reply: a countdown switched off and a week timer at hour 25
        DeviceInfo d = (DeviceInfo) PacketParser.parse(frame(0x42, A, DEFAULT, "0000010101" + "00F1" + "0400"
                + "0C000507000000FF" + "028119000000FFFF")).get("device");
        // Summing both lists checks that neither record was kept.
        assertEquals(0, d.getTimers().size() + d.getCountDowns().size());
        // 0A reply: a period whose mode lacks bit 7, and one a byte short of 11
        for (String period : new String[] {"0A006A2F1B006A5F0A001E", "0A806A2F1B006A5F0A00"}) {
            // Parsed under DEFAULT, with no socket registered for A in this test.
            d = (DeviceInfo) PacketParser.parse(frame(0x42, A, DEFAULT, "0000010101" + "00F1" + period)).get("device");
            assertTrue(d.getAntiThiefs().isEmpty());
        }
    }

    @Test
    public void aCutFrameNoAddressToBroadcastToAndAPhoneWithoutMobileDataFailQuietly() {
        // a datagram cut short of the length its header gives is refused, not filled up from the frame before it
        FrameDecoder decoder = new FrameDecoder(ByteOrder.BIG_ENDIAN, 256, 8, 1, 0);
        byte[] f = frame(0x42, A, KEY, "0000010101" + "00F1" + "020000FFFF");
        // A whole frame first, so the decoder holds earlier bytes that the cut frame could wrongly
        // be completed from.
        decoder.feed(f);
        assertThrows(IllegalArgumentException.class, () -> decoder.feed(Arrays.copyOf(f, f.length - 4)));

        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);   // Wi-Fi gives no address
        // With no DHCP info there is no broadcast address; sendDiscovery must return without
        // throwing.
        UdpSender.getInstance().sendDiscovery();

        // a Wi-Fi-only tablet loses its Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network at all, as on a Wi-Fi-only tablet.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The receiver and updateConnectionTypes must both cope with a missing mobile entry and a
        // lost Wi-Fi; the test passes by finishing.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkUtils.updateConnectionTypes(app);
    }
}
