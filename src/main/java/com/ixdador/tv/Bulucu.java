/*
 * Finds the peer machine on the local network over UDP. bul sends a fixed ASCII query to every
 * broadcast address on each round, and once to every host address of each suitably sized IPv4
 * subnet. It then waits for a reply that begins with a fixed marker. The sender's address and the
 * port carried in that reply form an "ip:port" string, which is saved under "ip" in the "ayar"
 * preferences, the same key kayitli reads. ip and port split such strings for callers and fall
 * back to 8765 when no port is present.
 */
package com.ixdador.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bilgisayarı bulur: yerel ağın yayın adreslerine ve ağdaki adreslere tek tek
 * UDP ile sorar. Bulunan adres kalıcı olarak saklanır.
 */
public final class Bulucu {

    /**
     * Destination port for every query. A reply can name a different port, and that port is the
     * one stored.
     */
    public static final int PORT = 8767;

    private Bulucu() { }

    /** Son başarılı adresi döndür (yoksa boş ""). */
    public static String kayitli(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("ayar", Context.MODE_PRIVATE);
        // Returns whatever was last stored under "ip". That may be a bare address with no port,
        // because other code can save intent text unchanged; ip and port both accept that form.
        return p.getString("ip", "");
    }

    /** Bilgisayarı ara; bulunursa "ip:port" döner, değilse null. */
    public static String bul(Context ctx, int zamanAsimiMs) {
        DatagramSocket soket = null;
        try {
            // Unbound socket on an ephemeral local port; replies come back to this same socket.
            soket = new DatagramSocket();
            soket.setBroadcast(true);
            // The 400 ms receive timeout bounds each loop turn, so the overall deadline is checked
            // at least that often. With zamanAsimiMs = 4000, that gives roughly ten broadcast
            // rounds.
            soket.setSoTimeout(400);
            byte[] istek = "IXDADOR?".getBytes("US-ASCII");

            List<InetAddress> yayinAdresleri = yayinAdresleri();
            List<InetAddress> tektekAdresleri = agAdresleri();
            Log.i("Ixdador", "arama: yayin=" + yayinAdresleri + " tektek=" + tektekAdresleri.size());
            long son = System.currentTimeMillis() + zamanAsimiMs;
            boolean taramali = true;
            // Replies longer than 64 bytes are truncated on receive, which still leaves room for
            // the marker and a port number.
            byte[] tampon = new byte[64];

            while (System.currentTimeMillis() < son) {
                // Yayını her turda, tek tek adres taramasını yalnızca bir kez yap.
                for (InetAddress a : yayinAdresleri) {
                    try { soket.send(new DatagramPacket(istek, istek.length, a, PORT)); }
                    catch (Exception ignored) { }
                }
                // The unicast sweep runs only on the first turn because it can be large: a /22
                // network yields 1021 other hosts. Repeating it every 400 ms would resend all of
                // them, whereas the cheap broadcasts are repeated on every turn.
                if (taramali) {
                    for (InetAddress a : tektekAdresleri) {
                        try { soket.send(new DatagramPacket(istek, istek.length, a, PORT)); }
                        catch (Exception ignored) { }
                    }
                    taramali = false;
                }
                try {
                    DatagramPacket p = new DatagramPacket(tampon, tampon.length);
                    // Blocks for at most 400 ms. A timeout simply moves on to the next round, and
                    // a packet without the marker is ignored while the loop keeps waiting until
                    // the deadline.
                    soket.receive(p);
                    String cevap = new String(p.getData(), 0, p.getLength(), "US-ASCII");
                    if (cevap.startsWith("IXDADOR!")) {
                        String port = cevap.substring("IXDADOR!".length()).trim();
                        if (port.isEmpty()) port = "8765";
                        String adres = p.getAddress().getHostAddress() + ":" + port;
                        // Persisting the address lets kayitli, and the screen that pre-fills its
                        // field from it, reuse the address without searching again.
                        ctx.getSharedPreferences("ayar", Context.MODE_PRIVATE)
                           .edit().putString("ip", adres).apply();
                        Log.i("Ixdador", "bulundu " + adres);
                        return adres;
                    }
                } catch (SocketTimeoutException ignored) { }
            }
            return null;
        } catch (Exception e) {
            Log.w("Ixdador", "arama hatasi", e);
            return null;
        } finally {
            // Runs on every exit path, including a successful return, so the socket is never left
            // open.
            if (soket != null) soket.close();
        }
    }

    /** Tüm yayın adreslerini topla. */
    private static List<InetAddress> yayinAdresleri() {
        List<InetAddress> liste = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped, since broadcasting on them
                // cannot reach another machine.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getBroadcast() != null) liste.add(ia.getBroadcast());
                }
            }
        } catch (Exception ignored) { }
        // The limited broadcast address is always appended. This covers interfaces that report no
        // broadcast address and the case where enumeration failed completely.
        try { liste.add(InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) { }
        return liste;
    }

    /** Yerel ağdaki tüm cihaz adreslerini sayarak üret (kendi adresi hariç). */
    private static List<InetAddress> agAdresleri() {
        List<InetAddress> liste = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    byte[] ip = ia.getAddress().getAddress();
                    short onek = ia.getNetworkPrefixLength();
                    // Only IPv4 addresses with a prefix from 22 to 30 are swept. That caps the
                    // list at 1021 hosts per address, skips larger networks entirely, and excludes
                    // /31 and /32, which have no host range.
                    if (ip.length != 4 || onek < 22 || onek > 30) continue;
                    int bu = ((ip[0] & 255) << 24) | ((ip[1] & 255) << 16)
                           | ((ip[2] & 255) << 8) | (ip[3] & 255);
                    int mask = 0xFFFFFFFF << (32 - onek);
                    int ag = bu & mask;
                    int hostMask = ~mask;
                    for (int i = 1; i < hostMask; i++) {
                        int aday = ag | i;
                        if (aday == bu) continue;
                        liste.add(InetAddress.getByAddress(new byte[] {
                            (byte) (aday >>> 24), (byte) (aday >>> 16),
                            (byte) (aday >>> 8), (byte) aday }));
                    }
                }
            }
        } catch (Exception ignored) { }
        // If enumeration throws partway through, the addresses gathered up to that point are still
        // returned.
        return liste;
    }

    /** "ip:port" metninden yalnız ip kısmını döndür. */
    public static String ip(String adres) {
        // Splits at the first colon. A string without a colon is returned whole, so a bare IP
        // passes through unchanged.
        int k = adres.indexOf(':');
        return k < 0 ? adres : adres.substring(0, k);
    }

    /** "ip:port" içinden portu döndür (yoksa 8765). */
    public static int port(String adres) {
        int k = adres.indexOf(':');
        if (k < 0) return 8765;
        try { return Integer.parseInt(adres.substring(k + 1)); } catch (Exception e) { return 8765; }
    }
}
