/*
 * Drives MainActivity on Robolectric through its buttons, its IP field and launch intents. It
 * checks what the activity saves in the "ayar" preferences, the intents it starts and the status
 * line under "Bağlantı". The search test runs the program in stubs/Bilgisayar.java through
 * PcSureci, so the app has a PC to find.
 */
package com.ixdador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the preferences file the app reads and writes. Each test gets a fresh Robolectric
     * application, so the file starts empty unless a test fills it before setting up the activity.
     */
    private final SharedPreferences ayar =
            RuntimeEnvironment.getApplication().getSharedPreferences("ayar", Context.MODE_PRIVATE);

    @Test
    public void startScreenShowsLogoAndSavedIp() {
        // Saved before setupActivity so the screen has it when it is created.
        ayar.edit().putString("ip", "10.77.0.9:8765").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View kok = a.findViewById(android.R.id.content);
        ImageView logo = Ekran.views(kok, ImageView.class).get(0);
        assertEquals(R.drawable.logo_buyuk, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Converts the drawable's pixel width to dp: px * 160 / dpi must be 168, so at 320 dpi the
        // logo is 336 px wide.
        assertEquals(168, logo.getDrawable().getIntrinsicWidth() * 160 / a.getResources().getDisplayMetrics().densityDpi);
        assertEquals("10.77.0.9", Ekran.elle(a).getText().toString());
    }

    @Test
    public void searchFailsWithoutThePcThenFindsIt() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        long basla = System.currentTimeMillis();
        // No PC runs yet, so the search made on start must fail. bekle keeps the looper in step
        // with the wall clock, so the elapsed-time check shows the search took at least 3.5 s of
        // real time.
        Ekran.bekle(() -> Ekran.durum(a).getText().toString().startsWith("✖ Bilgisayar bulunamadı"));
        assertTrue(System.currentTimeMillis() - basla >= 3500);
        assertEquals("", ayar.getString("ip", ""));
        try (PcSureci pc = new PcSureci()) {
            // With the PC process up, a retry finds it. The whole address with its port is saved,
            // while the field again shows only the host.
            Ekran.dugme(a, "yeniden ara").performClick();
            Ekran.bekle(() -> Ekran.durum(a).getText().toString().equals("✔ Bilgisayar bulundu (10.77.0.1)"));
            assertEquals(PcSureci.ADRES, ayar.getString("ip", ""));
            assertEquals("10.77.0.1", Ekran.elle(a).getText().toString());
        }
    }

    @Test
    public void typedIpIsSavedOnStart() {
        ayar.edit().putString("ip", "10.77.0.9:9000").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // An empty field leaves the saved address as it was.
        Ekran.elle(a).setText("");
        Ekran.dugme(a, "BAŞLAT").performClick();
        assertEquals("10.77.0.9:9000", ayar.getString("ip", ""));
        // Spaces are trimmed and an address without a port gets 8765; a typed port is kept.
        Ekran.elle(a).setText(" 10.77.0.5 ");
        Ekran.dugme(a, "BAŞLAT").performClick();
        assertEquals("10.77.0.5:8765", ayar.getString("ip", ""));
        Ekran.elle(a).setText("10.77.0.6:9200");
        Ekran.dugme(a, "BAŞLAT").performClick();
        assertEquals("10.77.0.6:9200", ayar.getString("ip", ""));
    }

    @Test
    public void startAsksForOverlayPermissionThenRuns() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ekran.dugme(a, "BAŞLAT").performClick();
        // Without overlay permission, the click opens the system's permission screen for this
        // package and starts no service.
        Intent izin = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, izin.getAction());
        assertEquals("package:com.ixdador.tv", izin.getDataString());
        assertTrue(Ekran.durum(a).getText().toString().startsWith("İzin gerekli: açılan ekranda"));
        assertNull(shadowOf(a).getNextStartedService());

        // Once permission is granted, the same button starts OverlayService and moves the task to
        // the back.
        ShadowSettings.setCanDrawOverlays(true);
        Ekran.dugme(a, "BAŞLAT").performClick();
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(Ekran.durum(a).getText().toString().startsWith("✔ Çalışıyor"));
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void stopStopsTheService() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The stop request goes out even though no service was started first.
        Ekran.dugme(a, "Durdur").performClick();
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals("Durduruldu.", Ekran.durum(a).getText().toString());
    }

    @Test
    public void startByIntent() {
        ShadowSettings.setCanDrawOverlays(true);
        // ip and boyut are saved, and boyut is given as the string "48" but read back as the int
        // 48. baslat=true starts the service at once and finishes the activity. Permission was
        // granted first, so no permission screen comes in between.
        Intent i = new Intent().putExtra("ip", "10.77.0.7:9300").putExtra("boyut", "48").putExtra("baslat", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals("10.77.0.7:9300", ayar.getString("ip", ""));
        assertEquals(48, ayar.getInt("boyut", 0));
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // These new intents go to an activity that is already running. An intent with only ip
        // starts nothing, but the address is saved by the time BAŞLAT is pressed; one with
        // baslat=true saves the address and finishes at once.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(new Intent().putExtra("ip", "10.77.0.5:9500"));
        Ekran.dugme(c.get(), "BAŞLAT").performClick();
        assertEquals("10.77.0.5:9500", ayar.getString("ip", ""));
        c.newIntent(new Intent().putExtra("ip", "10.77.0.8:9400").putExtra("baslat", true));
        assertEquals("10.77.0.8:9400", ayar.getString("ip", ""));
        assertTrue(c.get().isFinishing());
    }
}
