// com.ixdador.tv: stand-in for the PC program that the TV app talks to. It answers discovery on UDP
// 8767, relays the lines typed on its standard input to every client of GET /events as server-sent
// events, and streams a WAV file's sound on <port>+1. It captures no screen and translates nothing.
// Run: java stubs/Bilgisayar.java [file.wav] [port]   (port 8765 when not given); ends with its input.

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bilgisayar {
    static final List<OutputStream> istemciler = new CopyOnWriteArrayList<>();
    static volatile String son;

    public static void main(String[] args) throws Exception {
        int port = 8765;
        String wav = null;
        for (String a : args) if (a.matches("\\d+")) port = Integer.parseInt(a); else wav = a;
        final int p = port;

        DatagramSocket udp = new DatagramSocket(8767);
        basla(() -> {
            byte[] tampon = new byte[64];
            while (true) {
                DatagramPacket d = new DatagramPacket(tampon, tampon.length);
                udp.receive(d);
                if (!"IXDADOR?".equals(new String(d.getData(), 0, d.getLength(), StandardCharsets.US_ASCII))) continue;
                byte[] cevap = ("IXDADOR!" + p).getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(cevap, cevap.length, d.getSocketAddress()));
            }
        });

        ServerSocket http = new ServerSocket(port);
        basla(() -> { while (true) { Socket s = http.accept(); basla(() -> olaylar(s)); } });
        basla(() -> { while (true) { Thread.sleep(10000); yolla(": nabiz\n\n"); } });

        if (wav != null) {
            byte[] dosya = Files.readAllBytes(Paths.get(wav));
            ServerSocket ses = new ServerSocket(port + 1);
            basla(() -> { while (true) { Socket s = ses.accept(); basla(() -> sesGonder(s, dosya)); } });
        }
        System.out.println("dinliyor: udp 8767, http " + port + (wav != null ? ", ses " + (port + 1) : ""));

        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String satir; (satir = r.readLine()) != null; ) {
            if (satir.isBlank()) continue;
            son = satir;
            yolla("data: " + satir + "\n\n");
        }
        System.exit(0);
    }

    interface Is { void calis() throws Exception; }

    static void basla(Is is) {
        Thread t = new Thread(() -> { try { is.calis(); } catch (Exception e) { } });
        t.setDaemon(true);
        t.start();
    }

    static void yolla(String metin) {
        byte[] b = metin.getBytes(StandardCharsets.UTF_8);
        for (OutputStream o : istemciler) {
            try { synchronized (o) { o.write(b); o.flush(); } }
            catch (Exception e) { istemciler.remove(o); }
        }
    }

    /** GET /events: text/event-stream that stays open; the last line first. */
    static void olaylar(Socket s) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String istek = r.readLine();
        while (true) { String h = r.readLine(); if (h == null || h.isEmpty()) break; }
        OutputStream o = s.getOutputStream();
        String[] parca = istek == null ? new String[0] : istek.split(" ");
        if (parca.length < 2 || !parca[1].startsWith("/events")) {
            o.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            s.close();
            return;
        }
        String surum = parca[1].matches(".*[?&]surum=.*") ? parca[1].replaceAll(".*[?&]surum=([^&]*).*", "$1") : "";
        System.out.println("baglandi " + s.getInetAddress().getHostAddress() + " surum=" + surum);
        o.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        String ilk = son;
        if (ilk != null) o.write(("data: " + ilk + "\n\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
        istemciler.add(o);
    }

    /** <port>+1: 8-byte big-endian header from the fmt chunk, then the data chunk at its own rate. */
    static void sesGonder(Socket s, byte[] dosya) throws Exception {
        try (s) {
            ByteBuffer b = ByteBuffer.wrap(dosya).order(ByteOrder.LITTLE_ENDIAN);
            int kanal = 0, hiz = 0, bit = 0, veri = -1, uzunluk = 0;
            for (int i = 12; i + 8 <= dosya.length; ) {
                String ad = new String(dosya, i, 4, StandardCharsets.US_ASCII);
                int boy = b.getInt(i + 4);
                if (ad.equals("fmt ")) { kanal = b.getShort(i + 10); hiz = b.getInt(i + 12); bit = b.getShort(i + 22); }
                if (ad.equals("data")) { veri = i + 8; uzunluk = Math.min(boy, dosya.length - veri); break; }
                i += 8 + boy + (boy & 1);
            }
            if (veri < 0 || hiz == 0) return;
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            o.writeInt(hiz);
            o.writeShort(kanal);
            o.writeShort(bit);
            int saniyede = hiz * kanal * bit / 8, blok = Math.max(1, saniyede / 100);
            long t0 = System.nanoTime();
            for (int gonderilen = 0; gonderilen < uzunluk; ) {
                int n = Math.min(blok, uzunluk - gonderilen);
                o.write(dosya, veri + gonderilen, n);
                gonderilen += n;
                long bekle = t0 + gonderilen * 1_000_000_000L / saniyede - System.nanoTime();
                if (bekle > 0) Thread.sleep(bekle / 1_000_000, (int) (bekle % 1_000_000));
            }
            o.flush();
        }
    }
}
