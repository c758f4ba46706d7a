/*
 * Accepts connections on its own thread each. answer() reads a 9-byte header plus a body whose
 * length is header byte 8, and decrypts the body. The reply copies header bytes 2..7 from the
 * request and uses a 15-bit sequence number shared under the class lock. main rejects session
 * ports above 32767 before it binds.
 */
package stubs.socket;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

/**
 * Stand-in for the bootstrap server of the vendor cloud relay (the app's "cloud-server.example:9531").
 * JDK only. For each connection: read one frame (AES/CBC/PKCS5 with the default key "0123456789abcdef",
 * command 0x81), answer 81 <session ip[4]> <session port[2]> naming the session server (SocketStub
 * --session-port), then close. Frame layout as in SocketStub.
 *
 * Usage: java stubs/socket/CloudBootstrap.java [--bind 127.0.0.1] [--port 9531]
 *        [--session-ip 10.231.77.2] [--session-port 9532]
 */
public class CloudBootstrap {
    static final String KEY = "0123456789abcdef";

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (!a[i].startsWith("--")) { System.err.println("bad argument " + a[i]); System.exit(2); }
            o.put(a[i].substring(2), a[i + 1]);
        }
        InetAddress sessionIp = InetAddress.getByName(o.getOrDefault("session-ip", "10.231.77.2"));
        int sessionPort = Integer.parseInt(o.getOrDefault("session-port", "9532"));
        if (sessionPort < 1 || sessionPort > 32767) throw new IllegalArgumentException("the app reads the port as a signed short: use 1..32767");
        ServerSocket ss = new ServerSocket(Integer.parseInt(o.getOrDefault("port", "9531")), 50,
                InetAddress.getByName(o.getOrDefault("bind", "127.0.0.1")));
        log("bootstrap on " + ss.getLocalSocketAddress() + ", naming session server " + sessionIp.getHostAddress() + ":" + sessionPort);
        while (true) {
            Socket c = ss.accept();
            new Thread(() -> answer(c, sessionIp, sessionPort), "bootstrap").start();
        }
    }

    static int seq;

    static void answer(Socket sock, InetAddress sessionIp, int sessionPort) {
        try (Socket c = sock) {
            c.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] h = new byte[9]; in.readFully(h);
            byte[] body = new byte[h[8] & 0xff]; in.readFully(body);
            byte[] p = aes(Cipher.DECRYPT_MODE, body);
            if (h[0] != 1 || p == null || p.length < 8 || p[7] != (byte) 0x81) { log("not a bootstrap request from " + c.getRemoteSocketAddress()); return; }
            int n; synchronized (CloudBootstrap.class) { n = seq++ & 0x7fff; }
            ByteArrayOutputStream pl = new ByteArrayOutputStream();
            pl.writeBytes(new byte[]{0, (byte) (n >> 8), (byte) n, (byte) 0xCA, (byte) 0xA1, (byte) 0x88, (byte) 0x98, (byte) 0x81});
            pl.writeBytes(sessionIp.getAddress());
            pl.writeBytes(new byte[]{(byte) (sessionPort >> 8), (byte) sessionPort});
            byte[] enc = aes(Cipher.ENCRYPT_MODE, pl.toByteArray());
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.writeBytes(new byte[]{1, 0x42}); f.write(h, 2, 6); f.write(enc.length); f.writeBytes(enc);
            c.getOutputStream().write(f.toByteArray());
            c.getOutputStream().flush();
            log("bootstrap from " + c.getRemoteSocketAddress() + " -> " + sessionIp.getHostAddress() + ":" + sessionPort);
        } catch (IOException e) { log("connection failed: " + e); }
    }

    static byte[] aes(int mode, byte[] data) {
        try {
            byte[] k = KEY.getBytes(StandardCharsets.US_ASCII);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
            return c.doFinal(data);
        } catch (Exception e) { return null; }
    }

    static void log(String s) { System.out.println(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss").format(LocalTime.now()) + " " + s); }
}
