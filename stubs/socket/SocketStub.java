/*
 * Simulates every socket in one process. Once the threads run, the shared state (socks, sessions,
 * the heartbeat and cloud flags) is changed under LOCK, which handle() and setRelay() expect their
 * callers to hold. onUdp() and session() each unwrap a frame, pick the matching paired socket and
 * hand the payload to handle(); the reply goes back the same way. setRelay() pushes 06 to the
 * app's last UDP address unless the change came over UDP, and to every other session subscribed to
 * MAC:06 while the socket is linked. clock() wakes each second: timers are checked once per UTC
 * minute, anti-theft every second. A session's frames are ignored until its 82 login; after that
 * they use the session key.
 */
package stubs.socket;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

/**
 * Stand-in for Wi-Fi power sockets (one or several) and for the session server of the vendor cloud relay.
 * JDK only. All state lives in memory; every state change is printed on stdout (and appended to --state-log).
 *
 * Socket side, UDP 8530 (bound on all addresses, so run it in a network namespace of its own):
 *   frame = 01 | flags | MAC[6] | L | AES/CBC/PKCS5(plain), key = IV = 16 ASCII chars;
 *   plain = 00 | seq[2] | companyCode | deviceType | authCode[2] | payload (payload[0] = command).
 *   The sockets send flags 0x42 (0x46 when locked); replies go to <sender IP>:8530 with the socket's own key,
 *   except the 0x23 reply, which uses the default key "0123456789abcdef".
 *   Commands: 23 discover/identify, 61 poll, 02 read relay, 01 switch, 62 info, 65 firmware upgrade,
 *   04/03/05 read/set/delete timers and countdowns, 0A/09 read/set anti-theft, 24 lock (header bit 2), 08 RF.
 *   Week timers, countdowns and the anti-theft period really switch the relay (UTC clock) and push 06.
 * Pairing (--pairing): such a socket is not on the network yet; it listens on UDP 49999 for
 *   'S' 'L' | len | Wi-Fi name (UTF-8) | len | password (UTF-8), answers the sender with 'S' 'L' | MAC[6] | IP[4]
 *   and from then on answers on UDP 8530 as a new socket. A socket off the LAN (lan MAC off) hears no pairing either.
 * Cloud session server (--session-port, TCP on --bind): 82 -> 82 00 <16-char session key> (default key);
 *   afterwards the session key both ways: 61 -> 61 <interval[2]>, 84 -> 84 01/00 (reachable), 83 subscribe,
 *   86 -> 86 L url M latest-version, and every socket command above acting on the same sockets.
 *   The session socket is never closed by this side.
 *
 * Usage: java stubs/socket/SocketStub.java [--sockets N | --sockets MAC,MAC...] [MAC ...] [--bind IP]
 *   [--pairing N|MAC,MAC...] [--cloud-only MAC,MAC...] [--fw 1.0] [--latest-fw 1.1] [--key 16CHARS]
 *   [--interval 10] [--cloud-interval 4] [--session-port 9532] [--state-log FILE] [--control FIFO] [-v]
 * Socket i gets IP bind+i (the addresses must exist), key "sock"+MAC unless --key, name "Socket i", relay off.
 * stdout gets every line, --state-log only the STATE lines. Control lines (stdin or the --control file/FIFO):
 *   heartbeat on|off   cloud on|off (off also refuses new sessions)   lan MAC|all on|off   button MAC
 *   cloud MAC|all on|off (one socket's own link to the relay: off, the relay reports it unreachable, pushes 85 and
 *   relays nothing for it; with lan off too the socket answers nowhere)
 *   unpair MAC   state
 */
public class SocketStub {
    static final String DEFAULT_KEY = "0123456789abcdef", ALL = "FFFFFFFFFFFF";
    static final Object LOCK = new Object();

    static class Sock {
        String mac, ip, key, name, fw, upgrade, wifi;
        byte cc = 1, dt = 1; byte[] auth;
        boolean relay, lock, lan = true, linked = true, paired = true, pairing;   // linked: to the cloud relay
        int seq; InetAddress app;                                  // last app address seen on UDP
        final TreeMap<Integer, byte[]> timers = new TreeMap<>();  // idx -> idx wd hh mm 00 00 A FF
        byte[] antiThief = new byte[10];                           // mode start[4] stop[4] level
        final TreeMap<String, String> rf = new TreeMap<>();        // addressCode -> last command/level
        long antiThiefNext;
    }

    static class Session {
        final OutputStream out; final Set<String> subs = new HashSet<>(); String key;   // subs: "MAC:06", "MAC:85"
        Session(OutputStream out) { this.out = out; }
        void send(byte[] f) { synchronized (out) { try { out.write(f); out.flush(); } catch (IOException e) { } } }
    }

    static final List<Sock> socks = new ArrayList<>();
    static final List<Session> sessions = new ArrayList<>();
    static final Sock CLOUD = new Sock();
    static final SecureRandom RND = new SecureRandom();
    static String bind = "127.0.0.1", latestFw = "1.1", stateLog;
    static int interval = 10, cloudInterval = 4;
    static boolean verbose, heartbeat = true, cloud = true;
    static DatagramSocket udp;

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>(); List<String> macs = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals("-v")) verbose = true;
            else if (a[i].startsWith("--") && i + 1 < a.length) o.put(a[i].substring(2), a[++i]);
            else if (a[i].matches("(?i)[0-9a-f]{12}")) macs.add(a[i].toUpperCase());
            else { System.err.println("bad argument " + a[i] + " (see the top comment for usage)"); System.exit(2); }
        }
        bind = o.getOrDefault("bind", bind); latestFw = o.getOrDefault("latest-fw", latestFw);
        interval = Integer.parseInt(o.getOrDefault("interval", "10"));
        cloudInterval = Integer.parseInt(o.getOrDefault("cloud-interval", "4"));
        stateLog = o.get("state-log");
        macs.addAll(macList(o.getOrDefault("sockets", macs.isEmpty() ? "1" : ""), "02AB%08X"));
        List<String> pairing = macList(o.getOrDefault("pairing", ""), "02AC%08X");
        Set<String> cloudOnly = new HashSet<>(macList(o.getOrDefault("cloud-only", ""), "%012X"));
        int[] base = ipInts(bind); int n = 0;
        for (String mac : concat(macs, pairing)) {
            Sock s = new Sock(); s.mac = mac; s.key = o.getOrDefault("key", ("sock" + mac).substring(0, 16));
            if (s.key.length() != 16) throw new IllegalArgumentException("--key needs 16 chars");
            s.ip = base[0] + "." + base[1] + "." + base[2] + "." + (base[3] + n); n++;
            s.fw = o.getOrDefault("fw", "1.0"); s.name = "Socket " + n; s.auth = hex(mac.substring(8));
            s.pairing = pairing.contains(mac); s.paired = !s.pairing; s.lan = !cloudOnly.contains(mac);
            socks.add(s);
        }
        CLOUD.mac = ALL; CLOUD.cc = (byte) 0xCA; CLOUD.dt = (byte) 0xA1; CLOUD.auth = new byte[]{(byte) 0x88, (byte) 0x98};
        udp = new DatagramSocket(null); udp.setReuseAddress(true); udp.setBroadcast(true);
        udp.bind(new InetSocketAddress(8530));
        thread("udp", () -> { while (true) { DatagramPacket p = new DatagramPacket(new byte[512], 512); udp.receive(p); onUdp(p); } });
        if (!pairing.isEmpty()) {
            DatagramSocket ps = new DatagramSocket(null); ps.setReuseAddress(true); ps.bind(new InetSocketAddress(49999));
            thread("pairing", () -> { while (true) { DatagramPacket p = new DatagramPacket(new byte[512], 512); ps.receive(p); onPairing(ps, p); } });
        }
        if (o.containsKey("session-port")) {
            ServerSocket ss = new ServerSocket(Integer.parseInt(o.get("session-port")), 50, InetAddress.getByName(bind));
            thread("session", () -> { while (true) { Socket c = ss.accept(); thread("session-" + c.getPort(), () -> session(c)); } });
            log("INFO session server on " + bind + ":" + ss.getLocalPort());
        }
        thread("clock", SocketStub::clock);
        if (o.containsKey("control")) thread("control", () -> {   // a FIFO is reopened after each writer; a plain file is read once
            Path p = Paths.get(o.get("control"));
            do try (BufferedReader r = Files.newBufferedReader(p)) { control(r); } while (!Files.isRegularFile(p));
        });
        synchronized (LOCK) { for (Sock s : socks) log("INFO " + describe(s)); }
        log("INFO listening on UDP 8530" + (pairing.isEmpty() ? "" : " and pairing UDP 49999"));
        control(new BufferedReader(new InputStreamReader(System.in)));
        Thread.currentThread().join();
    }

    interface Body { void run() throws Exception; }
    static void thread(String name, Body b) {
        Thread t = new Thread(() -> { try { b.run(); } catch (Exception e) { log("INFO " + name + " ended: " + e); } }, name);
        t.setDaemon(!name.equals("udp")); t.start();
    }

    static List<String> macList(String v, String fmt) {
        List<String> l = new ArrayList<>();
        if (v.matches("\\d{1,3}")) for (int i = 1; i <= Integer.parseInt(v); i++) l.add(String.format(fmt, i));
        else for (String m : v.split("[,\\s]+")) if (!m.isEmpty()) {
            if (!m.matches("(?i)[0-9a-f:]{12,17}")) throw new IllegalArgumentException("bad MAC " + m);
            l.add(m.replace(":", "").toUpperCase());
        }
        return l;
    }
    static List<String> concat(List<String> x, List<String> y) { List<String> l = new ArrayList<>(x); l.addAll(y); return l; }
    static int[] ipInts(String ip) { return Arrays.stream(ip.split("\\.")).mapToInt(Integer::parseInt).toArray(); }

    // ---- bytes, crypto, frames ----
    static byte[] hex(String h) { byte[] b = new byte[h.length() / 2]; for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16); return b; }
    static String hex(byte[] b, int off, int len) { StringBuilder sb = new StringBuilder(); for (int i = off; i < off + len; i++) sb.append(String.format("%02X", b[i])); return sb.toString(); }
    static byte[] bytes(int... v) { byte[] b = new byte[v.length]; for (int i = 0; i < v.length; i++) b[i] = (byte) v[i]; return b; }
    static byte[] cat(byte[]... parts) { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (byte[] p : parts) o.writeBytes(p); return o.toByteArray(); }
    static byte[] str(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); return cat(bytes(b.length), b); }
    static int int4(byte[] b, int off) { return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff; }

    static byte[] aes(int mode, String key, byte[] data) {
        try {
            byte[] k = key.getBytes(StandardCharsets.US_ASCII);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
            return c.doFinal(data);
        } catch (Exception e) { return null; }
    }

    /** Frame from identity id (companyCode, deviceType, authCode, lock, sequence) with MAC mac in the header. */
    static byte[] frame(Sock id, String mac, String key, byte[] payload) {
        int seq; synchronized (LOCK) { seq = id.seq++ & 0x7fff; }
        byte[] body = aes(Cipher.ENCRYPT_MODE, key, cat(bytes(0, seq >> 8, seq, id.cc, id.dt), id.auth, payload));
        return cat(bytes(1, id.lock ? 0x46 : 0x42), hex(mac), bytes(body.length), body);
    }

    /** Plaintext payload (from the command byte on) or null. */
    static byte[] payload(byte[] body, String key) {
        byte[] p = aes(Cipher.DECRYPT_MODE, key, body);
        return p == null || p.length < 8 || p[0] != 0 ? null : Arrays.copyOfRange(p, 7, p.length);
    }

    // ---- UDP side ----
    static void onUdp(DatagramPacket dp) {
        byte[] d = Arrays.copyOf(dp.getData(), dp.getLength());
        if (d.length < 10 || d[0] != 1 || 9 + (d[8] & 0xff) > d.length) return;
        String mac = hex(d, 2, 6);
        byte[] body = Arrays.copyOfRange(d, 9, 9 + (d[8] & 0xff));
        synchronized (LOCK) {
            for (Sock s : socks) {
                if (!s.paired || !s.lan || !(mac.equals(ALL) || mac.equals(s.mac))) continue;
                byte[] pl = payload(body, DEFAULT_KEY);                  // 0x23 comes with the default key,
                if (pl == null || pl.length == 0 || pl[0] != 0x23) pl = payload(body, s.key);   // all else with the own key
                if (pl == null || pl.length == 0) continue;
                if (pl[0] == 0x23 && !(mac.equals(s.mac) || Arrays.equals(Arrays.copyOfRange(pl, 1, pl.length), hex(ALL)))) continue;
                if (mac.equals(ALL) && pl[0] != 0x23) continue;
                s.app = dp.getAddress();
                if (verbose) log("RX udp " + dp.getAddress().getHostAddress() + " " + s.mac + " " + hex(pl, 0, pl.length));
                byte[] r = handle(s, d[1], pl, "udp", null);
                if (r != null) udpSend(s, r[0] == 0x23 ? DEFAULT_KEY : s.key, r, dp.getAddress());
            }
        }
    }

    static void udpSend(Sock s, String key, byte[] payload, InetAddress to) {
        try { byte[] f = frame(s, s.mac, key, payload); udp.send(new DatagramPacket(f, f.length, to, 8530)); }
        catch (IOException e) { log("INFO udp send to " + to + " failed: " + e); }
        if (verbose) log("TX udp " + to.getHostAddress() + " " + s.mac + " " + hex(payload, 0, payload.length));
    }

    static void onPairing(DatagramSocket ps, DatagramPacket dp) {
        byte[] d = Arrays.copyOf(dp.getData(), dp.getLength());
        if (d.length < 4 || d[0] != 'S' || d[1] != 'L') return;
        int n1 = d[2] & 0xff; if (3 + n1 >= d.length || 4 + n1 + (d[3 + n1] & 0xff) > d.length) return;
        String ssid = new String(d, 3, n1, StandardCharsets.UTF_8), pwd = new String(d, 4 + n1, d[3 + n1] & 0xff, StandardCharsets.UTF_8);
        synchronized (LOCK) {
            for (Sock s : socks) {
                if (!s.pairing || !s.lan || (s.paired && !ssid.equals(s.wifi))) continue;
                if (!s.paired) { s.paired = true; s.wifi = ssid; change(s, "paired wifi=" + ssid + " password=" + pwd + " ip=" + s.ip); }
                byte[] r = cat(bytes('S', 'L'), hex(s.mac), ipBytes(s.ip));
                try { ps.send(new DatagramPacket(r, r.length, dp.getSocketAddress())); } catch (IOException e) { log("INFO pairing reply failed: " + e); }
            }
        }
    }

    static byte[] ipBytes(String ip) { int[] v = ipInts(ip); return bytes(v[0], v[1], v[2], v[3]); }

    // ---- commands, shared by UDP and the cloud relay; call with LOCK held ----
    static byte[] handle(Sock s, byte flags, byte[] pl, String via, Session from) {
        int n = pl.length;
        switch (pl[0] & 0xff) {
            case 0x23: return via.equals("udp") ? cat(bytes(0x23), ipBytes(s.ip), hex(s.mac), bytes(0), s.key.getBytes(StandardCharsets.US_ASCII)) : null;
            case 0x61: return bytes(0x61, interval >> 8, interval);
            case 0x02: return relayPayload(0x02, s);
            case 0x01: if (n >= 5) setRelay(s, pl[3] == (byte) 0xFF, via, from); return relayPayload(0x01, s);
            case 0x62: return cat(bytes(0x62, 0), str(s.fw), str(s.name));
            case 0x65:
                if (n < 2 || 2 + (pl[1] & 0xff) > n) return null;
                s.upgrade = new String(pl, 2, pl[1] & 0xff, StandardCharsets.UTF_8);
                change(s, "upgrade-request url=" + s.upgrade + " (" + via + ")");
                String v = s.upgrade.replaceAll(".*-([0-9.]+)\\.bin$", "$1");
                if (!v.equals(s.upgrade)) thread("upgrade", () -> { Thread.sleep(5000); synchronized (LOCK) { s.fw = v; change(s, "fw=" + v + " (upgrade done)"); } });
                return null;
            case 0x04: {
                byte[] r = bytes(0x04, 0);
                for (byte[] t : s.timers.values()) r = cat(r, t);
                return r;
            }
            case 0x03: if (n >= 10) { byte[] t = Arrays.copyOfRange(pl, 2, 10); s.timers.put(t[0] & 0xff, t); change(s, "timer " + timer(t) + " set (" + via + ")"); } return null;
            case 0x05: if (n >= 3 && s.timers.remove(pl[2] & 0xff) != null) change(s, "timer " + (pl[2] & 0xff) + " deleted (" + via + ")"); return null;
            case 0x0A: return cat(bytes(0x0A), s.antiThief);
            case 0x09: if (n >= 11) { s.antiThief = Arrays.copyOfRange(pl, 1, 11); s.antiThiefNext = 0; change(s, "anti-theft " + antiThief(s) + " (" + via + ")"); } return null;
            case 0x24: s.lock = (flags & 0x04) != 0; change(s, "lock=" + (s.lock ? 1 : 0) + " (" + via + ")"); return bytes(0x24, 1);
            case 0x08:
                if (n < 5) return null;
                String addr = hex(pl, 1, 3), c = (pl[4] & 0xff) == 0x60 ? "learn/on" : (pl[4] & 0xff) == 0x70 ? "off" : n >= 6 ? "dimmer level=" + (pl[5] & 0xff) : "cmd " + hex(pl, 4, 1);
                if (!c.equals(s.rf.put(addr, c))) change(s, "rf " + addr + " " + c + " (" + via + ")");
                return null;
            default: log("INFO " + s.mac + " unknown command " + hex(pl, 0, n) + " (" + via + ")"); return null;
        }
    }

    static byte[] relayPayload(int cmd, Sock s) { return bytes(cmd, 0, 0, s.relay ? 0xFF : 0, 0xFF); }

    static void setRelay(Sock s, boolean on, String via, Session from) {
        if (s.relay == on) return;
        s.relay = on; change(s, "relay=" + (on ? "on" : "off") + " (" + via + ")");
        byte[] push = relayPayload(0x06, s);
        if (!via.equals("udp") && s.lan && s.app != null) udpSend(s, s.key, push, s.app);
        for (Session ses : sessions) if (s.linked && ses != from && ses.subs.contains(s.mac + ":06")) ses.send(frame(s, s.mac, ses.key, push));
    }

    static String timer(byte[] t) {
        return String.format("%d %s days=%s %02d:%02dZ %s", t[0] & 0xff, (t[0] & 0xff) > 10 ? "countdown" : "week",
                Integer.toBinaryString(t[1] & 0xff), t[2], t[3], t[6] == (byte) 0xFF ? "on" : "off");
    }
    static String antiThief(Sock s) {
        byte[] a = s.antiThief;
        return (a[0] & 0x80) == 0 ? "off" : "on " + Instant.ofEpochSecond(int4(a, 1) & 0xffffffffL) + ".." + Instant.ofEpochSecond(int4(a, 5) & 0xffffffffL) + " level=" + (a[9] & 0xff);
    }

    // ---- timers, countdowns, anti-theft ----
    static void clock() throws InterruptedException {
        int last = -1;
        while (true) {
            Thread.sleep(1000);
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            int minute = now.getHour() * 60 + now.getMinute();
            synchronized (LOCK) {
                for (Sock s : socks) {
                    if (minute != last) for (byte[] t : new ArrayList<>(s.timers.values())) {
                        if ((t[1] & 0x80) == 0 || t[2] != now.getHour() || t[3] != now.getMinute()) continue;
                        int days = t[1] & 0x7f, idx = t[0] & 0xff;
                        if (idx <= 10 && days != 0 && (days & 1 << (now.getDayOfWeek().getValue() - 1)) == 0) continue;
                        log("STATE " + s.mac + " timer " + timer(t) + " fired");
                        setRelay(s, t[6] == (byte) 0xFF, "timer " + idx, null);
                        if (idx > 10) { s.timers.remove(idx); change(s, "countdown " + idx + " done, removed"); }
                        else if (days == 0) t[1] &= 0x7f;   // no weekday: once
                    }
                    byte[] a = s.antiThief; long sec = now.toEpochSecond();
                    if ((a[0] & 0x80) != 0 && sec >= (int4(a, 1) & 0xffffffffL) && sec <= (int4(a, 5) & 0xffffffffL) && sec >= s.antiThiefNext) {
                        s.antiThiefNext = sec + 60L * Math.max(1, a[9] & 0xff);   // presence simulation: random switch each level minutes
                        setRelay(s, RND.nextBoolean(), "anti-theft", null);
                    }
                }
            }
            last = minute;
        }
    }

    // ---- cloud session server ----
    static void session(Socket c) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
        Session ses = new Session(c.getOutputStream());
        String peer = c.getRemoteSocketAddress().toString();
        log("INFO session from " + peer);
        try {
            while (true) {
                byte[] h = new byte[9]; in.readFully(h);
                byte[] body = new byte[h[8] & 0xff]; in.readFully(body);
                String mac = hex(h, 2, 6);
                byte[] pl = payload(body, ses.key == null ? DEFAULT_KEY : ses.key);
                if (pl == null || pl.length == 0) { log("INFO session " + peer + ": undecodable frame"); continue; }
                if (verbose) log("RX tcp " + peer + " " + mac + " " + hex(pl, 0, pl.length));
                int cmd = pl[0] & 0xff;
                if (ses.key == null) {
                    if (cmd != 0x82) continue;
                    if (!cloud) { log("INFO cloud off: session " + peer + " refused"); c.close(); return; }
                    StringBuilder k = new StringBuilder();
                    while (k.length() < 16) k.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".charAt(RND.nextInt(57)));
                    ses.send(frame(CLOUD, mac, DEFAULT_KEY, cat(bytes(0x82, 0), k.toString().getBytes(StandardCharsets.US_ASCII))));
                    ses.key = k.toString();
                    synchronized (LOCK) { sessions.add(ses); }
                    log("INFO session " + peer + " logged in, session key " + ses.key);
                    continue;
                }
                synchronized (LOCK) {
                    Sock s = socks.stream().filter(x -> x.mac.equals(mac) && x.paired && x.linked).findFirst().orElse(null);
                    Sock id = s != null ? s : CLOUD;
                    byte[] r = null;
                    if (cmd == 0x61) { if (heartbeat && cloud) r = bytes(0x61, cloudInterval >> 8, cloudInterval); else log("INFO heartbeat from " + peer + " not answered"); }
                    else if (cmd == 0x84) r = bytes(0x84, s != null ? 1 : 0);
                    else if (cmd == 0x83 && pl.length >= 3) { String sub = mac + ":" + hex(pl, 2, 1); if (pl[1] == 1) ses.subs.add(sub); else ses.subs.remove(sub); }
                    else if (cmd == 0x86) r = cat(bytes(0x86), str("http://updates.example/firmware/socket-" + latestFw + ".bin"), str(latestFw));
                    else if (s != null) r = handle(s, h[1], pl, "cloud", ses);
                    if (r != null) ses.send(frame(id, mac, ses.key, r));
                }
            }
        } catch (EOFException | SocketException e) {
            log("INFO session " + peer + " closed by the app");
        } finally { synchronized (LOCK) { sessions.remove(ses); } }
    }

    // ---- control, log ----
    static void control(BufferedReader r) throws IOException {
        for (String line; (line = r.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            synchronized (LOCK) {
                List<Sock> sel = new ArrayList<>();
                if (w.length > 1) for (Sock s : socks) if (w[1].equalsIgnoreCase("all") || w[1].replace(":", "").equalsIgnoreCase(s.mac)) sel.add(s);
                String arg = w[w.length - 1];
                switch (w[0]) {
                    case "heartbeat": heartbeat = arg.equals("on"); log("STATE cloud heartbeat answers " + (heartbeat ? "on" : "off")); break;
                    case "cloud":
                        if (w.length < 3) { cloud = arg.equals("on"); log("STATE cloud " + (cloud ? "on" : "off (no heartbeat answers, new sessions refused)")); break; }
                        for (Sock s : sel) {
                            s.linked = arg.equals("on"); change(s, "cloud=" + (s.linked ? "on" : "off (the relay reports it unreachable)"));
                            for (Session ses : sessions) if (ses.subs.contains(s.mac + ":85")) ses.send(frame(s, s.mac, ses.key, bytes(0x85, 0, s.linked && s.paired ? 1 : 0)));
                        }
                        break;
                    case "lan": for (Sock s : sel) { s.lan = arg.equals("on"); change(s, "lan=" + (s.lan ? "on" : "off (answers only through the cloud)")); } break;
                    case "button": for (Sock s : sel) setRelay(s, !s.relay, "button", null); break;
                    case "unpair": for (Sock s : sel) { s.pairing = true; s.paired = false; s.wifi = null; change(s, "waiting to be paired"); } break;
                    case "state": for (Sock s : socks) log("INFO " + describe(s)); break;
                    default: log("INFO unknown control line: " + line);
                }
                if ((w[0].matches("lan|button|unpair") || w[0].equals("cloud") && w.length > 2) && sel.isEmpty()) log("INFO no socket matches " + line);
            }
        }
    }

    static String describe(Sock s) {
        StringBuilder t = new StringBuilder();
        for (byte[] x : s.timers.values()) t.append(t.length() == 0 ? "" : "; ").append(timer(x));
        return s.mac + " ip=" + s.ip + " key=" + s.key + " relay=" + (s.relay ? "on" : "off") + " lock=" + (s.lock ? 1 : 0)
                + " fw=" + s.fw + " name=\"" + s.name + "\" lan=" + (s.lan ? "on" : "off") + " cloud=" + (s.linked ? "on" : "off") + " paired=" + s.paired
                + (s.wifi != null ? " wifi=" + s.wifi : "") + " timers=[" + t + "] anti-theft=" + antiThief(s)
                + " rf=" + s.rf + (s.upgrade != null ? " upgrade=" + s.upgrade : "");
    }

    static void change(Sock s, String what) { log("STATE " + s.mac + " " + what); }

    static synchronized void log(String line) {
        String l = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss").format(LocalTime.now()) + " " + line;
        System.out.println(l);
        if (stateLog != null && line.startsWith("STATE")) try { Files.writeString(Paths.get(stateLog), l + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (IOException e) { }
    }
}
