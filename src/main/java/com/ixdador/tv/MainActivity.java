/*
 * Builds the entire setup screen in code as two columns: numbered steps on the left and a
 * connection card on the right. On creation it saves any "ip" and "boyut" intent extras into the
 * "ayar" preferences, then either auto-starts OverlayService or begins a background search through
 * Bulucu.bul. The start button saves a changed typed address and sends the user to the
 * overlay-permission screen when needed; otherwise it starts the service and moves the task to the
 * back. The stop button stops the service. The durum label is the one place where search,
 * permission and service status are reported.
 */
package com.ixdador.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Uzaktan-dostu başlatıcı (TV odaklı, amber tema).
 * - Onboarding: 3 adımlı hızlı kurulum.
 * - Otomatik keşif: bilgisayar yerel ağda UDP ile aranır.
 * - Keşif kendiliğinden çalışmazsa IP el ile yazılabilir (yedek plan).
 * - BAŞLAT: izin sorar, overlay'i başlatır ve ana ekrana döner.
 * IP önce argümandan sonra da ilk ekrandan (EditText) okunabilir.
 */
public class MainActivity extends Activity {

    // OyunLingo amber/sarı tonları
    private static final int LACI   = Color.rgb(0x0B, 0x1F, 0x4B);
    private static final int KART   = Color.rgb(0x12, 0x30, 0x6E);
    private static final int MAVI   = Color.rgb(0x3D, 0x8B, 0xFF);
    private static final int YESIL  = Color.rgb(0x1F, 0xA4, 0x63);
    private static final int SARI   = Color.rgb(0xFF, 0xD8, 0x4D); // odak/accent (amber)
    private static final int SOLUK  = Color.rgb(0xB7, 0xC6, 0xE8);

    /**
     * Status line written by ara's result callback and by both button handlers. It is created in
     * onCreate before ara first runs, so ara can rely on it being non-null.
     */
    private TextView durum;
    /**
     * Manual address field showing only the IP part. It is pre-filled from storage and overwritten
     * by a successful search or by an "ip" extra in onNewIntent.
     */
    private EditText elle;
    /**
     * Prevents overlapping searches. It is set in ara and cleared in the UI-thread callback, so
     * pressing the search button during a search does nothing.
     */
    private volatile boolean araniyor = false;

    /**
     * Converts density-independent units to pixels, truncating the result; for example, 14 dp at
     * density 2.0 gives 28 px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Rounded box with a 14 dp corner radius. A kalinlik of 0 means no border, and kenar is then
     * ignored.
     */
    private GradientDrawable kutu(int dolgu, int kalinlik, int kenar) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(dolgu);
        g.setCornerRadius(dp(14));
        if (kalinlik > 0) g.setStroke(dp(kalinlik), kenar);
        return g;
    }

    /** Odaklanınca canlanan (sarı çerçeveli) düğme. */
    private Button dugme(String yazi, int taban, boolean buyuk) {
        Button b = new Button(this);
        b.setText(yazi);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(buyuk ? 22 : 17);
        StateListDrawable s = new StateListDrawable();
        // States are matched in the order they are added. Focused or pressed buttons get the 4 dp
        // accent border, and the empty state set must come last because it matches every state.
        s.addState(new int[]{android.R.attr.state_focused}, kutu(taban, 4, SARI));
        s.addState(new int[]{android.R.attr.state_pressed}, kutu(taban, 4, SARI));
        s.addState(new int[]{}, kutu(taban, 0, 0));
        b.setBackground(s);
        b.setPadding(dp(16), dp(buyuk ? 16 : 10), dp(16), dp(buyuk ? 16 : 10));
        // Focusability lets the remote's direction keys move between buttons, which triggers the
        // focused border.
        b.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    private TextView yazi(String t, float sp, int renk, boolean kalin) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(renk);
        if (kalin) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        final SharedPreferences p = getSharedPreferences("ayar", MODE_PRIVATE);
        final String gelen = getIntent().getStringExtra("ip");
        // Saving the extra before the field is built means the field below already shows the
        // passed address. apply updates the in-memory preferences immediately.
        if (gelen != null) p.edit().putString("ip", gelen).apply();
        String boyut = getIntent().getStringExtra("boyut");
        // Stored as an int under "boyut". The extra must be numeric text for parseInt to succeed.
        if (boyut != null) p.edit().putInt("boyut", Integer.parseInt(boyut)).apply();

        LinearLayout kok = new LinearLayout(this);
        kok.setOrientation(LinearLayout.HORIZONTAL);
        kok.setGravity(Gravity.CENTER_VERTICAL);
        kok.setPadding(dp(48), dp(32), dp(48), dp(32));
        kok.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(0x1E, 0x5A, 0xE6), LACI}));

        // SOL: başlık + adımlar
        LinearLayout sol = new LinearLayout(this);
        sol.setOrientation(LinearLayout.VERTICAL);
        // Zero widths with weights 1.1 and 0.9 split the leftover row width about 55/45 between
        // the steps column and the connection card.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f);
        slp.rightMargin = dp(36);
        kok.addView(sol, slp);

        LinearLayout baslik = new LinearLayout(this);
        baslik.setOrientation(LinearLayout.HORIZONTAL);
        baslik.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_buyuk);
        baslik.addView(logo, new LinearLayout.LayoutParams(dp(84), dp(84)));
        LinearLayout metin = new LinearLayout(this);
        metin.setOrientation(LinearLayout.VERTICAL);
        metin.setPadding(dp(16), 0, 0, 0);
        metin.addView(yazi("OyunLingo", 34, Color.WHITE, true));
        metin.addView(yazi("Canlı Türkçe oyun altyazısı", 17, SARI, false));
        baslik.addView(metin);
        sol.addView(baslik);

        String[] adim = {
            "Bilgisayarda OyunLingo programını aç ve Çeviriyi Başlat'a bas.",
            "TV ile bilgisayar aynı Wi-Fi ağında olsun.",
            "Burada BAŞLAT'a bas, sonra oyunun olduğu HDMI girişine geç.",
        };
        for (int i = 0; i < adim.length; i++) {
            LinearLayout sat = new LinearLayout(this);
            sat.setGravity(Gravity.CENTER_VERTICAL);
            // The first step row gets a larger top gap (26 dp instead of 12 dp) to separate it
            // from the title block.
            sat.setPadding(0, dp(i == 0 ? 26 : 12), 0, 0);
            TextView rozet = yazi(String.valueOf(i + 1), 18, LACI, true);
            rozet.setGravity(Gravity.CENTER);
            GradientDrawable rb = new GradientDrawable();
            rb.setShape(GradientDrawable.OVAL);
            rb.setColor(SARI);
            rozet.setBackground(rb);
            sat.addView(rozet, new LinearLayout.LayoutParams(dp(34), dp(34)));
            TextView t = yazi(adim[i], 17, Color.WHITE, false);
            t.setPadding(dp(14), 0, 0, 0);
            sat.addView(t, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            sol.addView(sat);
        }

        // SAĞ: bağlantı + düğmeler
        LinearLayout sag = new LinearLayout(this);
        sag.setOrientation(LinearLayout.VERTICAL);
        sag.setPadding(dp(24), dp(22), dp(24), dp(22));
        sag.setBackground(kutu(KART, 0, 0));
        kok.addView(sag, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));

        sag.addView(yazi("Bağlantı", 15, SOLUK, true));
        durum = yazi("", 18, Color.WHITE, true);
        durum.setPadding(0, dp(6), 0, dp(6));
        sag.addView(durum);

        Button bas = dugme("▶  BAŞLAT", YESIL, true);
        Button dur = dugme("■  Durdur", Color.rgb(0x7A, 0x2A, 0x3A), false);
        Button tara = dugme("Bilgisayarı yeniden ara", MAVI, false);
        sag.addView(bas);
        sag.addView(dur);
        sag.addView(tara);

        // Yedek: el ile IP
        TextView elleLbl = yazi("Bulunamazsa bilgisayarın IP adresi (isteğe bağlı):",
                13, SOLUK, false);
        elleLbl.setPadding(0, dp(14), 0, dp(4));
        sag.addView(elleLbl);
        elle = new EditText(this);
        // Shows only the IP part of the stored "ip:port" text; the field is empty if nothing has
        // been stored yet.
        elle.setText(Bulucu.ip(Bulucu.kayitli(this)));
        elle.setHint("ör. 192.168.1.20");
        elle.setTextColor(SARI);
        elle.setHintTextColor(SOLUK);
        elle.setTextSize(18);
        elle.setSingleLine(true);
        elle.setPadding(dp(12), dp(8), dp(12), dp(8));
        StateListDrawable sk = new StateListDrawable();
        sk.addState(new int[]{android.R.attr.state_focused}, kutu(LACI, 3, SARI));
        sk.addState(new int[]{}, kutu(LACI, 1, SOLUK));
        elle.setBackground(sk);
        sag.addView(elle);

        // The listeners below are anonymous classes, where this would refer to the listener, so
        // the activity is captured here.
        final Activity self = this;

        bas.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The trimmed field text is compared with only the IP part of the stored address.
                // An empty field, or one equal to the stored IP, leaves the saved value and its
                // port untouched. After a successful search the field equals the stored IP, so the
                // port that was found is kept.
                String yeni = elle.getText().toString().trim();
                String eski = Bulucu.ip(Bulucu.kayitli(self));
                if (!yeni.isEmpty() && !yeni.equals(eski)) {
                    String hedef = yeni.contains(":") ? yeni : yeni + ":8765";
                    p.edit().putString("ip", hedef).apply();
                }
                // Without overlay permission the service is not started. The app-specific settings
                // page is tried first, then the generic one. If neither can be opened, the label
                // gives menu directions instead, and the user must press start again afterward.
                if (!Settings.canDrawOverlays(self)) {
                    boolean acildi = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception dene) {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                        } catch (Exception dene2) {
                            acildi = false;
                        }
                    }
                    durum.setText(acildi
                        ? "İzin gerekli: açılan ekranda OyunLingo'yu bul ve 'İzin ver'i aç. "
                          + "Sonra geri gelip BAŞLAT'a bas."
                        : "İzin gerekli. TV kumandasıyla: Ayarlar › Uygulamalar › "
                          + "Özel uygulama erişimi › Diğer uygulamaların üzerinde göster › "
                          + "OyunLingo › Açık. Sonra BAŞLAT'a bas. Bu menü yoksa "
                          + "bilgisayardaki OyunLingo › Kurulum sayfasına bak.");
                    durum.setTextColor(SARI);
                    return;
                }
                // With permission held, the service is started and the task is moved to the back.
                // The screen leaves the foreground while the service keeps running.
                startForegroundService(new Intent(self, OverlayService.class));
                durum.setText("✔ Çalışıyor. Oyunun HDMI girişine geçebilirsin.");
                durum.setTextColor(Color.rgb(0x5C, 0xE0, 0x8A));
                moveTaskToBack(true);
            }
        });

        dur.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only stops the service; stored settings and the field contents are left as they
                // are.
                stopService(new Intent(self, OverlayService.class));
                durum.setText("Durduruldu.");
                durum.setTextColor(Color.WHITE);
            }
        });

        tara.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { ara(); }
        });

        setContentView(kok);
        // Initial focus goes to the start button, so a single OK press on the remote starts
        // immediately.
        bas.requestFocus();

        // otomatik başlatma
        if (getIntent().getBooleanExtra("baslat", false) && Settings.canDrawOverlays(this)) {
            // Auto-start path: when the "baslat" extra is true and permission is already held, the
            // service starts and the activity finishes without searching. In every other case a
            // search begins at once.
            startForegroundService(new Intent(this, OverlayService.class));
            finish();
        } else {
            ara();
        }
    }

    /**
     * Handles a new intent delivered to an existing instance. It applies the same "ip" and
     * "baslat" extras as onCreate but does not read "boyut" and does not start a search.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        String gelen = i.getStringExtra("ip");
        if (gelen != null) {
            getSharedPreferences("ayar", MODE_PRIVATE).edit().putString("ip", gelen).apply();
            // Keeps the visible field in step with the newly stored address, so the comparison in
            // the start handler sees them as equal.
            elle.setText(Bulucu.ip(gelen));
        }
        if (i.getBooleanExtra("baslat", false) && Settings.canDrawOverlays(this)) {
            startForegroundService(new Intent(this, OverlayService.class));
            finish();
        }
    }

    /** Bilgisayarı arka planda arar ve sonucu durum yazısına yazar. */
    private void ara() {
        // Returns at once if a search is already running; only the first of several quick calls
        // starts a thread.
        if (araniyor) return;
        araniyor = true;
        durum.setText("Bilgisayar aranıyor...");
        durum.setTextColor(Color.WHITE);
        // The search runs on a named worker thread because bul blocks on socket I/O for up to 4000
        // ms. The result is posted back with runOnUiThread, since views may only be changed on the
        // UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final String adres = Bulucu.bul(MainActivity.this, 4000);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Cleared only once the result has arrived, so a new search can begin
                        // after this one reports.
                        araniyor = false;
                        if (adres != null) {
                            durum.setText("✔ Bilgisayar bulundu (" + Bulucu.ip(adres) + ")");
                            durum.setTextColor(Color.rgb(0x5C, 0xE0, 0x8A));
                            // bul has already saved the full "ip:port", so showing the IP here
                            // keeps the field equal to the stored IP, and the start button will
                            // not overwrite the port that was found.
                            elle.setText(Bulucu.ip(adres));
                        } else {
                            durum.setText("✖ Bilgisayar bulunamadı. Bilgisayarda OyunLingo'da "
                                    + "'Çeviriyi Başlat'a (ya da 'Test'e) bas; TV ile aynı Wi-Fi'da olsun.");
                            durum.setTextColor(Color.rgb(0xFF, 0x78, 0x82));
                        }
                    }
                });
            }
        }, "ara").start();
    }
}
