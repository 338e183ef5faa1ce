/*
 * Runs as a foreground service that draws two overlay windows over other apps: a subtitle TextView
 * at the bottom centre and a full-screen layer of absolutely positioned boxes. A worker thread
 * reads "data:" lines from an HTTP /events stream. Messages with a "kutular" array go to
 * kutulariGoster; all others go through applyStyle and then show. Every view change is posted to
 * the main-thread Handler, and the nesil counter, bumped on each connect and disconnect, lets
 * queued posts from an older connection discard themselves. A watchdog Runnable clears the display
 * when the stream is down or silent, and a second thread plays raw PCM16 audio from a TCP socket
 * on the stream's port plus one.
 */
package com.ixdador.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayService extends Service {
    private WindowManager wm;
    private TextView tv;
    private GradientDrawable bg;
    private View root;
    private WindowManager.LayoutParams lp;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Thread worker;
    private Thread audio;
    /**
     * Read by both background threads and the watchdog; only onDestroy clears it, which ends all
     * three loops.
     */
    private volatile boolean running = true;
    /**
     * Fingerprint of the last style that applyStyle posted; only the worker thread reads and
     * writes it.
     */
    private String lastStyle = "";
    /**
     * Written by applyStyle on the worker thread and read by show on the same thread to decide
     * whether the English line is added.
     */
    private volatile boolean enGoster = false;
    /**
     * Screen width divided by 1920, set in onCreate; every server-supplied size and position is
     * multiplied by it. On a 3840-wide display it is 2, so x=100 becomes 200 px.
     */
    private float olcek = 1f;
    /**
     * Overwritten in onCreate with the real display size; used to keep translated boxes inside the
     * screen and to centre the subtitle's x offset.
     */
    private int ekranW = 1920, ekranH = 1080;
    // kutu modu: kimlik -> aktif TextView (diff ile, kaybolunca soluklasir)
    private final HashMap<String, TextView> kutuGorunum = new HashMap<>();
    /**
     * Full-screen layer holding the box views. It and kutuGorunum are touched only on the main
     * thread, so the map stays in step with the layer's children.
     */
    private FrameLayout kutuKok;
    private volatile boolean bagli = false;       // o an gecerli kanal var mi
    private volatile long sonSatir = 0;           // son veri/heartbeat zamani
    private volatile int nesil = 0;               // bagli/kesik gecislerinde artar (ghost'u durdurur)

    // Bekçi: bağlantı yoksa ya da 25 sn'dir satır gelmediyse altyazıyı ve kutuları gizler
    private final Runnable bekci = new Runnable() {
        @Override public void run() {
            long simdi = SystemClock.elapsedRealtime();
            // Example: if the last line arrived at 100 s of uptime and it is now 126 s, 26000 >
            // 25000 and everything is hidden even though bagli may still be true.
            if (!bagli || simdi - sonSatir > 25000) {
                if (tv != null && tv.getVisibility() == View.VISIBLE) tv.setVisibility(View.GONE);
                if (kutuKok != null && kutuKok.getChildCount() > 0) {
                    // Views and map entries are cleared together; a map entry left behind would
                    // make kutulariGoster restyle a detached view that is no longer on screen.
                    kutuKok.removeAllViews();
                    kutuGorunum.clear();
                }
            }
            // The Runnable re-posts itself every 2 s; once running is false the chain stops after
            // its current run.
            if (running) ui.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the notification that names it is posted; low importance
        // keeps it silent.
        NotificationChannel ch = new NotificationChannel("ixdador", "Dorvivex", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        Notification n = new Notification.Builder(this, "ixdador")
                .setContentTitle("OyunLingo çalışıyor")
                .setSmallIcon(android.R.drawable.ic_menu_info_details).build();
        // From API 34 the three-argument startForeground declares the special-use service type;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(1, n);

        // Başlangıç yazı boyutu kayıtlı ayardan; sunucu stili gelince güncellenir
        final int baseSize = getSharedPreferences("ayar", MODE_PRIVATE).getInt("boyut", 34);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        tv = new TextView(this);
        tv.setTextColor(Color.rgb(255, 228, 92));  // varsayılan sarı; sunucu renk gönderirse onu kullanır
        tv.setTextSize(baseSize);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setShadowLayer(6, 2, 2, Color.BLACK);
        tv.setPadding(36, 12, 36, 14);
        bg = new GradientDrawable();
        bg.setColor(Color.argb(170, 0, 0, 0));
        bg.setCornerRadius(18);
        tv.setBackground(bg);
        // Stays hidden until show receives non-empty text.
        tv.setVisibility(View.GONE);

        // Overlay sarmalayıcı: TextView alt-ortada; yatay kaydırma translation ile
        FrameLayout flOv = new FrameLayout(this);
        flOv.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        root = flOv;
        // Not focusable and not touch-modal, so key and touch input outside the overlay's own
        // views reaches the app underneath.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Tam ekran genişliğinde overlay — dorvivex container'ın ortasında
        lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);
        // The window is anchored at the bottom, so lp.y is a distance up from the bottom edge: 70
        // px until applyStyle receives "alt".
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.y = 70;
        // ÇÖZÜNÜRLÜK ÖLÇEĞİ: varsayılan değerler 1920×1080'a göre; daha yüksek/düşük çözünürlükte orantılı büyür
        {
            android.graphics.Point rp = new android.graphics.Point();
            wm.getDefaultDisplay().getRealSize(rp);
            ekranW = rp.x; ekranH = rp.y;
            // Example: a 1280-wide display gives olcek 0.6667, so a server size of 24 becomes 16.
            olcek = rp.x / 1920f;
            // Text wraps at 90% of the screen width, for example 1728 px on a 1920-wide display.
            tv.setMaxWidth(rp.x * 90 / 100);
        }
        wm.addView(root, lp);

        // Kutu katmanı: tam ekran; kutular absolute konumlu çizilir
        kutuKok = new FrameLayout(this);
        WindowManager.LayoutParams kutuLp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        kutuLp.gravity = Gravity.TOP | Gravity.LEFT;
        wm.addView(kutuKok, kutuLp);

        // Started only after both windows are added, because the posts it triggers write straight
        // into tv, bg and kutuKok.
        worker = new Thread(this::loop, "ixdador-sse");
        worker.start();
        // Bekçi: veri gelmezse altyazıyı sakla
        ui.postDelayed(bekci, 2000);
        // Ses oynatıcı: sunucudan gelen sesi AudioTrack ile çalar
        audio = new Thread(this::audioLoop, "ixdador-ses");
        // Highest thread priority so that reading and writing audio blocks keeps up with playback.
        audio.setPriority(Thread.MAX_PRIORITY);
        audio.start();
    }

    /**
     * Single-argument form with no English line; loop uses show("") to clear the subtitle.
     */
    private void show(String t) { show(t, ""); }
    /**
     * Computes enAcik on the calling thread from enGoster, so the English line follows the style
     * flag that applyStyle set just before. The value "test" is never shown.
     */
    private void show(String t, String en) {
        // EN satırı yalnızca en_goster açıksa ve en boş/"test" değilse eklenir
        boolean enAcik = enGoster && en != null && !en.isEmpty() && !"test".equals(en);
        // Üretim nesli: gösterim kuyruğa düşerken bağlantı kesildiyse/yenilendiyse DÜŞSÜN —
        // aksi halde kapanış ghost'u ekranda yanıyor kalıyordu.
        final int nes = nesil;
        ui.post(() -> {
            // Non-empty text is dropped if the link is down or has been replaced since the call.
            // Empty text passes this check, so clearing the subtitle is never dropped.
            if (t != null && !t.isEmpty() && (!bagli || nes != nesil)) return;
            if (t == null || t.isEmpty()) { tv.setVisibility(View.GONE); return; }
            if (enAcik) {
                SpannableStringBuilder sb = new SpannableStringBuilder(t);
                // Marks where the English part starts, so the spans cover only the "\n" and en,
                // leaving the Turkish text at full size.
                int s = sb.length();
                sb.append("\n"); sb.append(en);
                // The second line is drawn at 60% size, in grey and non-bold, under the main text.
                sb.setSpan(new RelativeSizeSpan(0.6f), s, sb.length(), 0);
                sb.setSpan(new ForegroundColorSpan(Color.rgb(200, 200, 200)), s, sb.length(), 0);
                sb.setSpan(new StyleSpan(Typeface.NORMAL), s, sb.length(), 0);
                tv.setText(sb);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setText(t);
                tv.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted rather than run directly, so it runs after any kutulariGoster work that is already
     * queued and leaves the layer empty.
     */
    private void kutulariTemizle() {
        ui.post(() -> {
            if (kutuKok != null) kutuKok.removeAllViews();
            kutuGorunum.clear();
        });
    }

    // Sunucudan gelen yaşayan kutu setini ekrana yerleştirir (id ile yeniden kullanım, yumuşak geçiş)
    private void kutulariGoster(final JSONObject o) {
        // Works as a diff keyed by box id. Each entry in "kutular" reuses or creates a TextView,
        // which is then styled according to "kip" ("sabit", "ustte", "aciklama", "yanina", or the
        // default card). Ids missing from this message fade out. Every branch resets all visual
        // properties because a view may have been used by another kip before. Any exception ends
        // processing of this message; boxes updated before it keep their new state.
        final int nes = nesil;
        ui.post(() -> {
            if (!bagli || nes != nesil) return;
            try {
                JSONArray kutular = o.getJSONArray("kutular");
                HashSet<String> tutulan = new HashSet<>();
                int renk = Color.rgb(255, 228, 92);
                try { renk = Color.parseColor(o.optString("renk", "#FFE45C")); } catch (Exception ignored) {}
                // Background alpha clamped to 0..255 and fully opaque by default; used only by the
                // default-card branch.
                int zemin = Math.max(0, Math.min(255, o.optInt("zemin", 255)));
                boolean kalin = o.optBoolean("kalin", true);
                boolean golge = o.optBoolean("golge", true);
                boolean enAcikKutu = o.optBoolean("en_goster", false);
                // Corner radius clamped to 0..60 before scaling; for example 18 at olcek 2 gives
                // 36 px.
                float kose = Math.max(0, Math.min(60, o.optInt("kose", 18))) * olcek;
                for (int i = 0; i < kutular.length(); i++) {
                    JSONObject k = kutular.getJSONObject(i);
                    String id = k.getString("id");
                    // Ids seen in this message; every view whose id is not in this set is faded
                    // out below. If an id repeats, both entries style the same view and the last
                    // one wins.
                    tutulan.add(id);
                    TextView t = kutuGorunum.get(id);
                    if (t == null) {
                        t = new TextView(this);
                        t.setGravity(Gravity.CENTER);
                        t.setPadding((int)(14*olcek), (int)(6*olcek), (int)(14*olcek), (int)(6*olcek));
                        kutuKok.addView(t);
                        kutuGorunum.put(id, t);
                        // New views start transparent and fade in over 110 ms; reused views keep
                        // their current alpha.
                        t.setAlpha(0f);
                        t.animate().alpha(1f).setDuration(110).start();
                    }
                    TextView tt = t;
                    if ("sabit".equals(k.optString("kip", ""))) {
                        // Sabit UI paneli: koyu kart, ince mavi kenar; metin rengi sunucudan (t_renk).
                        GradientDrawable gk = new GradientDrawable();
                        gk.setCornerRadius(10 * olcek);
                        gk.setColor(Color.argb(200, 10, 30, 60));
                        gk.setStroke(Math.max(1, (int)(1.5f * olcek)), Color.argb(150, 79, 195, 255));
                        tt.setBackground(gk);
                        tt.setPadding((int)(12*olcek), (int)(6*olcek), (int)(12*olcek), (int)(6*olcek));
                        tt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        // Yeniden kullanılan görünümde önceki kipin ayarları kalmasın diye hepsi yeniden atanır
                        int tColor = Color.rgb(127, 214, 255);
                        try { tColor = Color.parseColor(o.optString("t_renk", "#7FD6FF")); } catch (Exception ignored) {}
                        tt.setTextColor(tColor);
                        tt.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                        tt.setShadowLayer(0, 0, 0, 0);
                        tt.setSingleLine(false);
                        tt.setTextSize(k.optInt("boyut", 15) * olcek);
                        tt.setText(k.optString("tr", ""));
                        tt.setMinWidth(0); tt.setMinHeight(0);
                        tt.setMaxWidth((int)(k.optInt("gen", 720) * olcek));
                        FrameLayout.LayoutParams lpK = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpK.leftMargin = (int)(k.optInt("x", 28) * olcek);
                        lpK.topMargin = (int)(k.optInt("y", 22) * olcek);
                        tt.setLayoutParams(lpK);
                        tt.setTranslationX(0f); tt.setTranslationY(0f);
                        tt.setVisibility(View.VISIBLE);
                        // continue skips the default-card styling, so the settings of this kip
                        // stay in place.
                        continue;
                    }
                    if ("ustte".equals(k.optString("kip", ""))) {
                        // ÜSTTE göstergesi: ALT-ORTA HUD'DAN BAĞIMSIZ, kendi min'de, tek satır, yumuşak gölgeli
                        int yr; try { yr = Color.parseColor(k.optString("yrenk", "#FFFFFF")); } catch (Exception e) { yr = Color.WHITE; }
                        // Weighted brightness of the text colour with the standard luma weights
                        // 299/587/114. White gives 255 > 140, so light text gets a dark halo and
                        // dark text gets a light one.
                        boolean koyuUstte = (Color.red(yr)*299 + Color.green(yr)*587 + Color.blue(yr)*114)/1000 > 140;
                        tt.setBackground(null);
                        tt.setPadding(0, 0, 0, 0);
                        tt.setGravity(Gravity.CENTER);
                        tt.setTextColor(yr);
                        tt.setTypeface(Typeface.DEFAULT);
                        tt.setShadowLayer(3f * olcek + 1f, 0, 0, koyuUstte ? Color.argb(230,0,0,0) : Color.argb(230,255,255,255));
                        tt.setSingleLine(true);
                        tt.setTextSize(k.optInt("boyut", 14) * olcek);
                        tt.setText(k.optString("tr", ""));
                        tt.setMinWidth(0); tt.setMinHeight(0);
                        tt.setMaxWidth(ekranW);
                        FrameLayout.LayoutParams lpU = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        int ux = (int)(k.optInt("x", 0) * olcek), uy = (int)(k.optInt("y", 0) * olcek);
                        lpU.leftMargin = ux; lpU.topMargin = uy;
                        tt.setLayoutParams(lpU);
                        tt.setVisibility(View.VISIBLE);
                        // ölçüldükten sonra: noktaya yatayda ortalı, dikeyde üstünde dur; ekran içinde tut
                        tt.post(() -> {
                            float ttx = -tt.getWidth() / 2f;
                            // Example: ux=100 and width 300 give ttx=-150, but the clamp max(-100,
                            // ...) raises it to -100, so the left edge stops at screen x 0 instead
                            // of -50.
                            tt.setTranslationX(Math.max(-ux, Math.min(ttx, ekranW - ux - tt.getWidth())));
                            // Shifts the view up by its own height so its bottom edge sits on the
                            // y point.
                            tt.setTranslationY(-tt.getHeight());
                        });
                        continue;
                    }
                    if ("aciklama".equals(k.optString("kip", ""))) {
                        // AKIŞ AÇIKLAMASI: sabit konumda düz satır, yumuşak gölgeli — kutu/zemin yok, bloklamaz
                        int yr; try { yr = Color.parseColor(k.optString("yrenk", "#FFFFFF")); } catch (Exception e) { yr = Color.WHITE; }
                        boolean koyu = (Color.red(yr)*299 + Color.green(yr)*587 + Color.blue(yr)*114)/1000 > 140;
                        tt.setBackground(null);
                        tt.setPadding(0, 0, 0, 0);
                        tt.setGravity(Gravity.LEFT | Gravity.TOP);
                        tt.setTextColor(yr);
                        tt.setTypeface(Typeface.DEFAULT);
                        tt.setShadowLayer(3f * olcek + 1f, 0, 0, koyu ? Color.argb(230,0,0,0) : Color.argb(230,255,255,255));
                        tt.setSingleLine(false);
                        tt.setTextSize(k.optInt("boyut", 16) * olcek);
                        tt.setText(k.optString("tr", ""));
                        tt.setMinWidth(0); tt.setMinHeight(0);
                        // Multi-line text wraps at "gen" (default 400) times olcek.
                        tt.setMaxWidth((int)(k.optInt("gen", 400) * olcek));
                        FrameLayout.LayoutParams lpD = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpD.leftMargin = (int)(k.optInt("x", 0) * olcek);
                        lpD.topMargin = (int)(k.optInt("y", 0) * olcek);
                        tt.setLayoutParams(lpD);
                        tt.setTranslationX(0f); tt.setTranslationY(0f);
                        tt.setVisibility(View.VISIBLE);
                        continue;
                    }
                    if ("yanina".equals(k.optString("kip", ""))) {
                        // Göstergenin YANINA: kutusuz, gölgesiz tek satır; sabit konumda durur (akmaz)
                        int yr; try { yr = Color.parseColor(k.optString("yrenk", "#FFFFFF")); } catch (Exception e) { yr = Color.WHITE; }
                        tt.setBackground(null);
                        tt.setPadding(0, 0, 0, 0);
                        tt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        tt.setTextColor(yr);
                        tt.setTypeface(Typeface.DEFAULT);
                        tt.setShadowLayer(0f, 0, 0, 0);
                        tt.setSingleLine(true);
                        tt.setTextSize(k.optInt("boyut", 24) * olcek);
                        tt.setText(k.optString("tr", ""));
                        // Minimum height comes from "yuk"; vertical centre gravity keeps the
                        // single line in the middle of that height.
                        tt.setMinWidth(0); tt.setMinHeight((int)(k.optInt("yuk", 40) * olcek));
                        tt.setMaxWidth(ekranW); // tek satır
                        FrameLayout.LayoutParams lpY = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpY.leftMargin = (int)(k.optInt("x", 0) * olcek); lpY.topMargin = (int)(k.optInt("y", 0) * olcek);
                        tt.setLayoutParams(lpY);
                        tt.setTranslationX(0f); tt.setTranslationY(0f);
                        tt.setVisibility(View.VISIBLE);
                        continue;
                    }
                    // Görsel stil: talimat (mavi italik + ▸ işareti), metin (koyu kart)
                    String gorsel = k.optString("tur", "");
                    // Any other "tur" value, including a missing one, gets the dark text-card
                    // look.
                    boolean talimat = "talimat".equals(gorsel);
                    tt.setGravity(Gravity.CENTER);
                    tt.setSingleLine(false);
                    tt.setPadding((int)(14*olcek), (int)(6*olcek), (int)(14*olcek), (int)(6*olcek));
                    GradientDrawable g = new GradientDrawable();
                    g.setCornerRadius(kose);
                    if (talimat) {
                        // Eylemi söyleyen KOMUT kartı — mavi vurgu
                        g.setColor(Color.argb(Math.max(zemin, 200), 10, 30, 60));
                        g.setStroke(Math.max(1, (int)(2*olcek)), Color.argb(170, 79, 195, 255));
                    } else {
                        // Metin/diyalog kartı — öğe rengi zemin rengini belirler; renkli kartta ince açık kenar
                        int zr = Color.BLACK; // varsayılan SİYAH kart
                        // Missing or unparseable "zrenk" leaves the card black.
                        try { if (k.has("zrenk")) zr = Color.parseColor(k.getString("zrenk")); } catch (Exception ignored) {}
                        g.setColor(Color.argb(zemin, Color.red(zr), Color.green(zr), Color.blue(zr)));
                        // The light outline is drawn only on cards whose colour is not pure black.
                        if (zr != Color.BLACK) g.setStroke(Math.max(1, (int)(1.5f*olcek)), Color.argb(45, 255, 255, 255));
                    }
                    tt.setBackground(g);
                    int tColor = Color.rgb(127, 214, 255);
                    try { tColor = Color.parseColor(o.optString("t_renk", "#7FD6FF")); } catch (Exception ignored) {}
                    // Command cards use the message's "t_renk"; other cards use the message-wide
                    // "renk".
                    tt.setTextColor(talimat ? tColor : renk);
                    tt.setTypeface(talimat ? Typeface.create(Typeface.DEFAULT, kalin ? Typeface.BOLD_ITALIC : Typeface.ITALIC)
                                           : (kalin ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT));
                    if (golge) tt.setShadowLayer(6,2,2,Color.BLACK); else tt.setShadowLayer(0,0,0,0);
                    tt.setTextSize(k.optInt("boyut", 24) * olcek);
                    String tr = k.optString("tr", ""), en = k.optString("en", "");
                    if (talimat) tr = "▸ " + tr;
                    // The English line for boxes depends on this message's own "en_goster", not on
                    // the subtitle flag enGoster.
                    if (enAcikKutu && !en.isEmpty()) {
                        SpannableStringBuilder sb = new SpannableStringBuilder(tr);
                        int s = sb.length(); sb.append("\n").append(en);
                        sb.setSpan(new RelativeSizeSpan(0.6f), s, sb.length(), 0);
                        sb.setSpan(new ForegroundColorSpan(Color.rgb(200,200,200)), s, sb.length(), 0);
                        tt.setText(sb);
                    } else {
                        tt.setText(tr);
                    }
                    int ax = (int)(k.optInt("x", 0) * olcek);
                    int ay = (int)(k.optInt("y", 0) * olcek);
                    // Min ölçü gen/yuk; metin uzunsa kart max genişliğe kadar büyür.
                    int wpx = (int)(k.optInt("gen", 300) * olcek);
                    int hpx = (int)(k.optInt("yuk", 60) * olcek);
                    tt.setMinWidth(wpx);
                    tt.setMinHeight(hpx);
                    // max genişlik: gen × mg, en az 260 (mg < 1.5) ya da 420
                    float mgOran = (float)k.optDouble("mg", 1.7);
                    // Example at olcek 1: gen 300 with mg 1.7 gives max(510, 420) = 510 px; mg 1.2
                    // gives max(360, 260) = 360 px.
                    int maxGen = Math.max((int)(wpx * mgOran), (int)((mgOran < 1.5 ? 260 : 420) * olcek));
                    tt.setMaxWidth(maxGen);
                    FrameLayout.LayoutParams lpK = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lpK.leftMargin = ax;
                    lpK.topMargin = ay;
                    tt.setLayoutParams(lpK);
                    tt.setVisibility(View.VISIBLE);
                    // ölçüldükten sonra: yatayda kutu merkezine, dikeyde alt kenara hizala; ekran içinde tut
                    tt.post(() -> {
                        float cx = ax + wpx / 2f, cy = ay + hpx;
                        // Example: ax=100, wpx=300 and a measured width of 400 give cx=250 and ttx
                        // = 250 - 300 = -50, so the card spans 50..450 with its centre at 250.
                        float ttx = cx - (ax + tt.getWidth() / 2f);
                        float tty = cy - (ay + tt.getHeight());
                        ttx = Math.max(-ax, Math.min(ttx, ekranW - ax - tt.getWidth()));
                        tty = Math.max(-ay, Math.min(tty, ekranH - ay - tt.getHeight()));
                        tt.setTranslationX(ttx); tt.setTranslationY(tty);
                    });
                }
                // artık gönderilmeyen kutuları soldur, bitince kaldır
                java.util.Iterator<java.util.Map.Entry<String, TextView>> it = kutuGorunum.entrySet().iterator();
                while (it.hasNext()) {
                    java.util.Map.Entry<String, TextView> e = it.next();
                    if (!tutulan.contains(e.getKey())) {
                        TextView eski = e.getValue();
                        // The view is removed from the layer only when the 90 ms fade ends, but
                        // its map entry goes at once. An id that comes back during the fade
                        // therefore gets a new view.
                        eski.animate().alpha(0f).setDuration(90).withEndAction(() -> kutuKok.removeView(eski)).start();
                        it.remove();
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    // Anlık stil: y (alt), x (yatay), boyut, renk, zemin — çeviri olmadan canlı uygula
    private void applyStyle(JSONObject o) {
        // Updated on every message before the fingerprint check, because "en_goster" is not part
        // of the fingerprint.
        enGoster = o.optBoolean("en_goster", false);
        // Stil parmak izi: değişmediyse yeniden uygulanmaz
        String fp = o.optInt("x",-1)+"|"+o.optInt("boyut",-1)+"|"+o.optInt("alt",-1)+"|"+o.optString("renk","")+"|"+o.optInt("zemin",-1)+"|"+o.optInt("gen",-1)+"|"+o.optInt("yuk",-1)+"|"+o.optBoolean("kalin",true)+"|"+o.optBoolean("golge",true)+"|"+o.optInt("kose",18);
        if (fp.equals(lastStyle)) return;
        lastStyle = fp;
        ui.post(() -> {
            try {
                // Stil alanları: kalın, gölge, köşe, min genişlik/yükseklik
                tv.setTypeface(o.optBoolean("kalin", true) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                if (o.optBoolean("golge", true)) tv.setShadowLayer(6,2,2,Color.BLACK); else tv.setShadowLayer(0,0,0,0);
                bg.setCornerRadius(Math.max(0, Math.min(60, o.optInt("kose", 18))));
                // Server size is scaled by olcek; without "boyut" the current size is kept.
                if (o.has("boyut")) tv.setTextSize(o.getInt("boyut") * olcek);
                // Missing "gen" or "yuk" resets the minimum to 0 rather than keeping an old value.
                tv.setMinWidth(o.has("gen") ? (int)(o.getInt("gen") * olcek) : 0);
                tv.setMinHeight(o.has("yuk") ? (int)(o.getInt("yuk") * olcek) : 0);
                if (o.has("renk")) try { tv.setTextColor(Color.parseColor(o.getString("renk"))); } catch (Exception ignored) {}
                if (o.has("zemin")) bg.setColor(Color.argb(Math.max(0,Math.min(255,o.getInt("zemin"))),0,0,0));
                // x is a screen position on the 1920 scale, while the view is centred, so half the
                // screen width is subtracted. At 1920 wide, x=960 gives 0 and x=600 gives -360.
                tv.setTranslationX(o.has("x") ? o.getInt("x") * olcek - ekranW/2f : 0f);
                // The window's offset from the bottom can only change through updateViewLayout
                // with the modified lp.
                if (o.has("alt")) { lp.y = (int)(o.getInt("alt") * olcek); wm.updateViewLayout(root, lp); }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Reconnect loop for the event stream. Each pass finds an address, reads lines until the
     * stream ends or fails, then clears the display and waits 2 s.
     */
    private void loop() {
        while (running) {
            // The saved address is tried first; only when it is empty does discovery run with a
            // 3000 ms limit. A null result waits 2 s and retries.
            String base = Bulucu.kayitli(this);
            if (base.isEmpty()) base = Bulucu.bul(this, 3000);
            if (base == null) { try { Thread.sleep(2000); } catch (InterruptedException e) { return; } continue; }
            Log.i("Ixdador", "baglaniyor " + Bulucu.ip(base) + ":" + Bulucu.port(base));
            HttpURLConnection c = null;
            try {
                // Sunucuya uygulama sürümü bildirilir: ?surum=
                String surum = ""; try { surum = getPackageManager().getPackageInfo(getPackageName(),0).versionName; } catch(Exception ignored){}
                c = (HttpURLConnection) new URL("http://" + Bulucu.ip(base) + ":" + Bulucu.port(base) + "/events?surum=" + surum).openConnection();
                c.setConnectTimeout(4000);
                // A silence longer than 20 s makes readLine throw, which ends the connection and
                // starts a new one.
                c.setReadTimeout(20000); // veri gelmezse okuma zaman aşımına düşer, yeniden bağlanılır
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                // Bumped before bagli becomes true, so posts queued under the previous connection
                // fail their generation check.
                nesil++;                     // yeni bağlantı: önceki bağlantının sızmalarını at
                sonSatir = SystemClock.elapsedRealtime();
                bagli = true;
                while (running && (line = r.readLine()) != null) {
                    // Every line, including non-data ones such as heartbeats, refreshes the time
                    // that the watchdog checks.
                    sonSatir = SystemClock.elapsedRealtime(); // heartbeat + veri — bekçi sayacı
                    if (!line.startsWith("data:")) continue;
                    // Drops the five-character "data:" prefix; a malformed JSON payload throws and
                    // ends this connection.
                    JSONObject o = new JSONObject(line.substring(5).trim());
                    if (o.has("kutular")) kutulariGoster(o);
                    else { applyStyle(o); show(o.optString("tr", ""), o.optString("en", "")); }
                }
            } catch (Exception e) {
                Log.w("Ixdador", "baglanti hatasi: " + e);
                // Bağlanamadık: port değişmiş olabilir — yeniden keşfet
                if (running) Bulucu.bul(this, 2000);
            } finally {
                // Bağlantı kesildi/bitti: ghost'u durdur, ekranı temizle
                bagli = false;
                // bagli and nesil change before the clears are posted, so display posts already
                // queued from this connection discard themselves. show("") still runs because
                // empty text passes its check.
                nesil++;
                show("");
                kutulariTemizle();
                if (c != null) c.disconnect();
            }
            // Fixed 2 s pause between connection attempts, whether the last one ended normally or
            // with an error.
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    // ── Ses: sunucudan gelen ses (TCP port+1) → AudioTrack ile hoparlörden çal ──
    // Protokol: 8 bayt başlık (sampleRate u32 BE, channels u16 BE, bits u16 BE) + PCM16.
    // Bağlantı koparsa 2 sn sonra yeniden bağlanır.
    private void audioLoop() {
        // Uses only the saved address and does no discovery of its own; while it is empty it
        // checks again every second.
        while (running) {
            String base = Bulucu.kayitli(this);
            if (base.isEmpty()) { try { Thread.sleep(1000); } catch (InterruptedException e) { return; } continue; }
            java.net.Socket s = null; android.media.AudioTrack track = null;
            try {
                s = new java.net.Socket();
                s.setTcpNoDelay(true);
                // Alma tamponu büyük: kısa WiFi kesintilerinde akış sürsün
                s.setReceiveBufferSize(32768);
                // The audio port is always one above the event-stream port; the connect attempt
                // gives up after 4 s.
                s.connect(new java.net.InetSocketAddress(Bulucu.ip(base), Bulucu.port(base) + 1), 4000);
                // Five seconds without audio data makes a read throw, so the track is released and
                // the connection is retried.
                s.setSoTimeout(5000);
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(s.getInputStream(), 16384));
                // DataInputStream reads big-endian, which matches the header layout described
                // above.
                int sampleRate = in.readInt();
                int channels = in.readUnsignedShort();
                in.readUnsignedShort(); // bits (kullanılmıyor; PCM16 varsayılır)
                // Any channel count other than 1 is played as stereo.
                int chMask = channels == 1 ? android.media.AudioFormat.CHANNEL_OUT_MONO : android.media.AudioFormat.CHANNEL_OUT_STEREO;
                int minBuf = android.media.AudioTrack.getMinBufferSize(sampleRate, chMask, android.media.AudioFormat.ENCODING_PCM_16BIT);
                track = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_GAME)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                        .setSampleRate(sampleRate).setChannelMask(chMask)
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).build())
                    // Tampon ~100 ms: küçük WiFi titremelerinde kesiksiz sürsün.
                    .setBufferSizeInBytes(Math.max(minBuf, sampleRate * channels * 2 / 10))
                    .setPerformanceMode(android.media.AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM).build();
                track.play();
                // 10 ms'lik bloklar
                int blokBayt = sampleRate * channels * 2 / 1000 * 10;
                int cerceve = channels * 2;
                byte[] buf = new byte[blokBayt];
                final int MS_BAYT = sampleRate * channels * 2 / 1000;       // 1 ms bayt
                // At 48000 Hz stereo, MS_BAYT is 192, so TAVAN is 23040 bytes and HEDEF is 5760
                // bytes.
                final int TAVAN = MS_BAYT * 120;   // 120 ms'den fazla birikirse fazlalığı at
                final int HEDEF = MS_BAYT * 30;    // atlamadan sonra ~30 ms kalsın
                while (running) {
                    in.readFully(buf);
                    int av = in.available();
                    // available() counts bytes already buffered or readable without blocking. If
                    // more than 120 ms is waiting, the surplus is skipped to cut latency.
                    if (av > TAVAN) {
                        // örnek çerçevesine hizalı atla
                        long kalan = (av - HEDEF) / cerceve * cerceve;
                        // skip may return fewer bytes than asked, so it is repeated until done or
                        // until it returns nothing.
                        while (kalan > 0) { long k = in.skip(kalan); if (k <= 0) break; kalan -= k; }
                    }
                    // In stream mode this write waits while the track's buffer is full, so the
                    // playback rate sets how fast the socket is read.
                    track.write(buf, 0, buf.length);
                }
            } catch (Exception ignored) {
            } finally {
                // Stop and release sit in their own try so that a failure there doesn't keep the
                // socket from closing.
                try { if (track != null) { track.stop(); track.release(); } } catch (Exception ignored) {}
                try { if (s != null) s.close(); } catch (Exception ignored) {}
            }
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Clearing running ends every loop at its next check; the interrupts wake threads that are
     * sleeping between attempts.
     */
    @Override public void onDestroy() {
        running = false;
        if (worker != null) worker.interrupt();
        if (audio != null) audio.interrupt();
        // Each removal has its own try, so a failure on the first window doesn't skip the second.
        try { wm.removeView(root); } catch (Exception ignored) {}
        try { wm.removeView(kutuKok); } catch (Exception ignored) {}
        super.onDestroy();
    }
    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
