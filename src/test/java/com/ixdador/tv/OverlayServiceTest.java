/*
 * Creates OverlayService directly on Robolectric and checks its two overlay windows, the subtitle
 * and the boxes, against what the PC process sends. PcSureci runs the program in
 * stubs/Bilgisayar.java, which relays the lines typed into it to the app as server-sent events.
 * Each test types JSON there and waits with Ekran.bekle for the windows to change. Only create()
 * is called, never startCommand.
 */
package com.ixdador.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** A 960 px wide screen: the scale is 0.5. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
public class OverlayServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so kapat can destroy the service after each test; a test that destroys it itself sets
     * this to null.
     */
    private ServiceController<OverlayService> hizmet;

    @After
    public void kapat() {
        if (hizmet != null) hizmet.destroy();
    }

    /** Creates the service with the given address saved, or none. */
    private void baslat(String adres) {
        // The address is saved before create(), so it is in place when the service is created;
        // with null nothing is saved.
        if (adres != null) app.getSharedPreferences("ayar", Context.MODE_PRIVATE).edit().putString("ip", adres).apply();
        hizmet = Robolectric.buildService(OverlayService.class).create();
    }

    private static TextView altyazi() {
        return Ekran.views(Ekran.katman(WindowManager.LayoutParams.WRAP_CONTENT), TextView.class).get(0);
    }

    private static List<String> kutular() {
        return Ekran.yazilar(Ekran.katman(WindowManager.LayoutParams.MATCH_PARENT));
    }

    @Test
    public void createShowsNotificationAndTwoWindows() {
        baslat(PcSureci.ADRES);
        assertEquals("ixdador", shadowOf(hizmet.get()).getLastForegroundNotification().getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ixdador"));
        // Both windows exist from the start but show nothing: the subtitle is GONE and the boxes
        // window has no shown text.
        assertEquals(View.GONE, altyazi().getVisibility());
        assertEquals(0, kutular().size());
    }

    @Test
    public void destroyRemovesBothWindows() {
        baslat(PcSureci.ADRES);
        hizmet.destroy();
        hizmet = null;
        assertNull(Ekran.katman(WindowManager.LayoutParams.WRAP_CONTENT));
        assertNull(Ekran.katman(WindowManager.LayoutParams.MATCH_PARENT));
    }

    @Test
    public void findsThePcAndShowsStyledSubtitles() throws Exception {
        try (PcSureci pc = new PcSureci()) {
            // No address is saved, so the service has to discover the PC. The PC prints the
            // baglandi line, with the client's address and its surum query value, when the event
            // stream opens.
            baslat(null);
            Ekran.bekle(() -> pc.cikti.contains("baglandi 10.77.0.1 surum=1.0"));
            pc.yolla("{\"tr\":\"Merhaba\",\"en\":\"Hello\",\"en_goster\":true,\"boyut\":40,\"renk\":\"#FF0000\"}");
            TextView tv = altyazi();
            Ekran.bekle(() -> tv.getVisibility() == View.VISIBLE && tv.getText().toString().equals("Merhaba\nHello"));
            // boyut 40 becomes 20 px here: 40 times the 0.5 scale of a 960 px wide screen.
            assertEquals(20f, tv.getTextSize(), 0.01f);
            assertEquals(Color.RED, tv.getCurrentTextColor());
            // Only "İki" is expected, though this message also sets en_goster to true.
            pc.yolla("{\"tr\":\"İki\",\"en\":\"test\",\"en_goster\":true}");
            Ekran.bekle(() -> tv.getText().toString().equals("İki"));
            // An empty Turkish text hides the subtitle.
            pc.yolla("{\"tr\":\"\"}");
            Ekran.bekle(() -> tv.getVisibility() == View.GONE);
        }
    }

    @Test
    public void boxesComeAndGoById() throws Exception {
        try (PcSureci pc = new PcSureci()) {
            baslat(PcSureci.ADRES);
            // Boxes are keyed by id, and a box of tur "talimat" gets a "▸ " prefix.
            pc.yolla("{\"kutular\":[{\"id\":\"a\",\"tr\":\"Bir\"},{\"id\":\"b\",\"tr\":\"Kapı\",\"tur\":\"talimat\"}]}");
            Ekran.bekle(() -> kutular().equals(List.of("Bir", "▸ Kapı")));
            // Leaving id a out of the next list removes its box, while b stays.
            pc.yolla("{\"kutular\":[{\"id\":\"b\",\"tr\":\"Kapı\",\"tur\":\"talimat\"}]}");
            Ekran.bekle(() -> kutular().equals(List.of("▸ Kapı")));
        }
    }

    @Test
    public void watchdogBadJsonAndADroppedLinkHideTheSubtitle() throws Exception {
        PcSureci pc = new PcSureci();
        try {
            // the saved port is wrong: the link fails and the PC is found again
            baslat("10.77.0.1:" + (PcSureci.PORT + 9));
            // This line may go out before the app connects. The PC replays its last line to each
            // new event-stream client, so the app still gets it.
            pc.yolla("{\"tr\":\"Bir\"}");
            TextView tv = altyazi();
            Ekran.bekle(() -> tv.getVisibility() == View.VISIBLE);
            // 26 s on the main clock with no new line must hide the subtitle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
            assertEquals(View.GONE, tv.getVisibility());

            // A malformed line is followed by a good one, which must still be shown. By then the
            // app has opened the event stream exactly twice in all.
            pc.yolla("{bozuk");
            pc.yolla("{\"tr\":\"İki\"}");
            Ekran.bekle(() -> tv.getVisibility() == View.VISIBLE && tv.getText().toString().equals("İki"));
            assertEquals(2, pc.cikti.stream().filter(s -> s.startsWith("baglandi")).count());
        } finally {
            pc.close();
        }
        // at once: the main clock stands still, so the watchdog can't be what hides it
        for (int i = 0; i < 250 && altyazi().getVisibility() != View.GONE; i++) {
            // Up to 250 rounds of 20 ms, 5 s of wall time, for the app to notice that the PC
            // process has ended.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, altyazi().getVisibility());
    }

    @Test
    public void playsThePcSound() throws Exception {
        // 16000 bytes at 8000 Hz, 2 channels and 16 bits is 0.5 s of sound. The i * 7 pattern
        // varies from byte to byte, so an offset or reordering would show.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        File wav = PcSureci.wav(8000, 2, pcm);
        ByteArrayOutputStream calinan = new ByteArrayOutputStream();
        AudioFormat[] bicim = new AudioFormat[1];
        // Records the format and every byte the app writes to an AudioTrack; the one-element array
        // lets the lambda hand the format back.
        ShadowAudioTrack.addAudioDataListener((iz, veri, f) -> { bicim[0] = f; calinan.write(veri, 0, veri.length); });
        try (PcSureci pc = new PcSureci(wav.getPath())) {
            baslat(PcSureci.ADRES);
            // 320 bytes is the PC's first block: 32000 bytes a second divided by 100, so the first
            // 10 ms must arrive unchanged and in order.
            Ekran.bekle(() -> calinan.size() >= 320);
            assertEquals(8000, bicim[0].getSampleRate());
            assertEquals(2, bicim[0].getChannelCount());
            assertArrayEquals(Arrays.copyOf(pcm, 320), Arrays.copyOf(calinan.toByteArray(), 320));
        }
    }
}
