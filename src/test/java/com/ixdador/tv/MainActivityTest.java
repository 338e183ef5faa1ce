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
import android.widget.Button;
import android.widget.EditText;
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

    private final SharedPreferences ayar =
            RuntimeEnvironment.getApplication().getSharedPreferences("ayar", Context.MODE_PRIVATE);

    private static Button dugme(MainActivity a, String yazi) {
        for (Button b : Ekran.views(a.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().contains(yazi)) return b;
        throw new AssertionError("no button " + yazi);
    }

    private static EditText elle(MainActivity a) {
        return Ekran.views(a.getWindow().getDecorView(), EditText.class).get(0);
    }

    @Test
    public void startScreenShowsLogoAndSavedIp() {
        ayar.edit().putString("ip", "10.77.0.9:8765").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View kok = a.findViewById(android.R.id.content);
        ImageView logo = Ekran.views(kok, ImageView.class).get(0);
        assertEquals(R.drawable.logo_buyuk, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(168, logo.getDrawable().getIntrinsicWidth() * 160 / a.getResources().getDisplayMetrics().densityDpi);
        assertEquals("10.77.0.9", elle(a).getText().toString());
    }

    @Test
    public void searchFailsWithoutThePcThenFindsIt() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        long basla = System.currentTimeMillis();
        Ekran.bekle(() -> Ekran.durum(a).getText().toString().startsWith("✖ Bilgisayar bulunamadı"));
        assertTrue(System.currentTimeMillis() - basla >= 3500);
        assertEquals("", ayar.getString("ip", ""));
        try (PcSureci pc = new PcSureci()) {
            dugme(a, "yeniden ara").performClick();
            Ekran.bekle(() -> Ekran.durum(a).getText().toString().equals("✔ Bilgisayar bulundu (10.77.0.1)"));
            assertEquals("10.77.0.1:" + PcSureci.PORT, ayar.getString("ip", ""));
            assertEquals("10.77.0.1", elle(a).getText().toString());
        }
    }

    @Test
    public void typedIpIsSavedOnStart() {
        ayar.edit().putString("ip", "10.77.0.9:9000").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        elle(a).setText("");
        dugme(a, "BAŞLAT").performClick();
        assertEquals("10.77.0.9:9000", ayar.getString("ip", ""));
        elle(a).setText(" 10.77.0.5 ");
        dugme(a, "BAŞLAT").performClick();
        assertEquals("10.77.0.5:8765", ayar.getString("ip", ""));
        elle(a).setText("10.77.0.6:9200");
        dugme(a, "BAŞLAT").performClick();
        assertEquals("10.77.0.6:9200", ayar.getString("ip", ""));
    }

    @Test
    public void startAsksForOverlayPermissionThenRuns() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        dugme(a, "BAŞLAT").performClick();
        Intent izin = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, izin.getAction());
        assertEquals("package:com.ixdador.tv", izin.getDataString());
        assertTrue(Ekran.durum(a).getText().toString().startsWith("İzin gerekli: açılan ekranda"));
        assertNull(shadowOf(a).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        dugme(a, "BAŞLAT").performClick();
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(Ekran.durum(a).getText().toString().startsWith("✔ Çalışıyor"));
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void stopStopsTheService() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        dugme(a, "Durdur").performClick();
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals("Durduruldu.", Ekran.durum(a).getText().toString());
    }

    @Test
    public void startByIntent() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent i = new Intent().putExtra("ip", "10.77.0.7:9300").putExtra("boyut", "48").putExtra("baslat", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals("10.77.0.7:9300", ayar.getString("ip", ""));
        assertEquals(48, ayar.getInt("boyut", 0));
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(new Intent().putExtra("ip", "10.77.0.8:9400").putExtra("baslat", true));
        assertEquals("10.77.0.8:9400", ayar.getString("ip", ""));
        assertTrue(c.get().isFinishing());
    }
}
