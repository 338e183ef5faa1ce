/*
 * Runs the app as an interactive session on Robolectric. main passes its key=value arguments to
 * calis through a system property, and calis launches MainActivity and loops until standard input
 * ends. Each pass advances the main looper by the wall time that went by, applies one remote line,
 * carries out the service starts and stops, and prints each state line that changed. A separate
 * thread reads input into a queue, so the loop still runs every 50 ms when nothing is typed.
 */
package com.ixdador.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The TV that hosts com.ixdador.tv here, on Robolectric: it launches MainActivity as the launcher
 * does, creates and destroys the services that the app asks for, delivers the boot broadcast and
 * new launch intents, runs the main looper with the wall clock and reads the remote's presses from
 * standard input, a line each, until the input ends. Started through main(), whose key=value
 * arguments become the extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Televizyon {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore runs the class without arguments, so they reach calis through this property,
        // one per line.
        System.setProperty("televizyon.ekstra", String.join("\n", args));
        Result r = JUnitCore.runClasses(Televizyon.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // The exit code is 0 only when calis succeeded; failures are printed to standard error
        // first.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Marks the end of input. The loop compares by reference, so only this object, added by the
     * reader thread, ends it; a poll timeout gives null and just runs another pass.
     */
    private static final String SON = "\0";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running services by class name; insertion order keeps the printed list in start order.
     */
    private final Map<String, ServiceController<? extends Service>> hizmetler = new LinkedHashMap<>();
    /**
     * The last printed value of each state key, so yaz prints only changes.
     */
    private final Map<String, String> gorunen = new HashMap<>();
    private ActivityController<MainActivity> uygulama;
    /**
     * Describes a screen outside the app that the app opened, such as the permission settings; it
     * is null while no such screen is open.
     */
    private String acilan;
    /**
     * Written by the AudioTrack listener and read by yaz; volatile so a write from another thread
     * is seen.
     */
    private volatile String sesBicimi = "";
    private volatile long sesBayt;
    /**
     * The byte count that was last printed and when, for the once-a-second limit.
     */
    private long sesYazildi, sesZamani;

    @Test
    public void calis() throws Exception {
        // Launched as the TV launcher would launch it, with the arguments as extras.
        Intent giris = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, MainActivity.class);
        ekstralar(giris, System.getProperty("televizyon.ekstra", "").split("\n"));
        ShadowAudioTrack.addAudioDataListener((iz, veri, bicim) -> {
            sesBicimi = bicim.getSampleRate() + " Hz, " + bicim.getChannelCount() + " kanal, kodlama " + bicim.getEncoding();
            sesBayt += veri.length;
        });
        BlockingQueue<String> kumanda = new LinkedBlockingQueue<>();
        Thread okuyucu = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // Lines are trimmed; the finally adds SON whether the input ended or reading
                // failed.
                for (String satir; (satir = r.readLine()) != null; ) kumanda.add(satir.trim());
            } catch (Exception ignored) {
            } finally { kumanda.add(SON); }
        }, "kumanda");
        okuyucu.setDaemon(true);
        okuyucu.start();

        uygulama = Robolectric.buildActivity(MainActivity.class, giris).setup();
        long once = System.nanoTime();
        for (String bas; (bas = kumanda.poll(50, TimeUnit.MILLISECONDS)) != SON; ) {
            long simdi = System.nanoTime();
            // Moves the looper's clock by the real time since the last pass, so the app's delayed
            // tasks and timeouts fire on wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(simdi - once));
            once = simdi;
            if (bas != null && !bas.isEmpty()) bas(bas);
            // Service starts and stops made by the press are carried out before the following idle
            // runs what they posted.
            hizmetleriYurut();
            shadowOf(Looper.getMainLooper()).idle();
            yaz();
        }
        // Once input ends, the services are destroyed first, then the activity unless it is
        // already destroyed.
        for (ServiceController<? extends Service> c : hizmetler.values()) c.destroy();
        if (!uygulama.get().isDestroyed()) uygulama.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** key=value arguments as an intent's extras; baslat is a boolean. */
    private static Intent ekstralar(Intent i, String[] args) {
        for (String a : args) {
            int k = a.indexOf('=');
            if (k < 0) continue;
            // Only baslat becomes a boolean, true just for "true" in any case; every other value,
            // boyut included, stays a string.
            if (a.startsWith("baslat=")) i.putExtra("baslat", Boolean.parseBoolean(a.substring(k + 1)));
            else i.putExtra(a.substring(0, k), a.substring(k + 1));
        }
        return i;
    }

    /** One press of the remote. */
    private void bas(String bas) throws Exception {
        MainActivity a = uygulama.get();
        // These three act on the TV rather than on the app's screen, so what is in front stays as
        // it was.
        if (bas.startsWith("ekran ")) { ekranKaydet(bas.substring(6).trim()); return; }
        if (bas.equals("izin")) { ShadowSettings.setCanDrawOverlays(true); System.out.println("izin: verildi"); return; }
        if (bas.equals("acilis")) { app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); return; }
        // Any other press is made on the app's screen, which comes back to the front for it.
        acilan = null;
        // Clearing the shadow's flag is what brings the app's task back to the front.
        ReflectionHelpers.setField(shadowOf(a), "isTaskMovedToBack", false);
        // the app is launched again while it runs: the single task's MainActivity gets a new intent
        if (bas.startsWith("niyet ")) { uygulama.newIntent(ekstralar(new Intent(app, MainActivity.class), bas.substring(6).trim().split("\\s+"))); return; }
        if (bas.startsWith("ip ")) { Ekran.elle(a).setText(bas.substring(3).trim()); return; }
        // Any other line names a button by part of its text, such as "BAŞLAT"; the first match in
        // tree order is clicked.
        Button b = Ekran.dugme(a, bas);
        if (b != null) b.performClick();
        else System.out.println("bilinmeyen tuş: " + bas);
    }

    /** Creates each service that the app started, and destroys each that it stopped. */
    @SuppressWarnings("unchecked")
    private void hizmetleriYurut() throws Exception {
        // Drains the queue of started services. A class's first start creates its controller, and
        // every start runs onStartCommand with start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String ad = i.getComponent().getClassName();
            ServiceController<? extends Service> c = hizmetler.get(ad);
            if (c == null) hizmetler.put(ad, c = Robolectric.buildService((Class<? extends Service>) Class.forName(ad), i).create());
            c.withIntent(i).startCommand(0, 1);
        }
        // A stop removes and destroys the service; a stop for one that never ran is ignored.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = hizmetler.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        // A started activity is not launched but only recorded as the screen in front, such as the
        // overlay permission action with its package URI.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            acilan = i.getAction() + (i.getData() != null ? " " + i.getData() : "");
    }

    private boolean uygulamaOnde() {
        MainActivity a = uygulama.get();
        // The app counts as in front only if no other screen was opened since the last press on
        // it, it is not finishing, and its task was not moved back.
        return acilan == null && !a.isFinishing() && !shadowOf(a).isTaskMovedToBack();
    }

    /** Prints what changed: status, the screen in front, services, overlay texts, sound. */
    private void yaz() {
        MainActivity a = uygulama.get();
        Map<String, String> simdi = new LinkedHashMap<>();
        simdi.put("durum", Ekran.durum(a).getText().toString());
        // An opened screen is named before a finishing app, and a finishing app before one that is
        // merely in the back.
        simdi.put("önde", uygulamaOnde() ? "uygulama (MainActivity)" : acilan != null ? "açılan ekran " + acilan
                : a.isFinishing() ? "TV (uygulama kapandı)" : "TV (uygulama arkada)");
        simdi.put("hizmet", hizmetler.isEmpty() ? "yok" : String.join(", ", hizmetler.keySet()).replace("com.ixdador.tv.", "") + " çalışıyor");
        for (int yukseklik : new int[] {WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT}) {
            View w = Ekran.katman(yukseklik);
            // A missing overlay window adds no key, so its last printed value is not printed
            // again.
            if (w == null) continue;
            List<String> yazilar = Ekran.yazilar(w);
            simdi.put(yukseklik == WindowManager.LayoutParams.MATCH_PARENT ? "kutular" : "altyazı",
                    yazilar.isEmpty() ? "-" : String.join(" | ", yazilar).replace("\n", " / "));
        }
        // the sound's count at most once a second
        if (sesBayt != sesYazildi && System.currentTimeMillis() - sesZamani >= 1000) {
            sesYazildi = sesBayt;
            sesZamani = System.currentTimeMillis();
            simdi.put("ses", sesBicimi + "; " + sesYazildi + " bayt");
        }
        for (Map.Entry<String, String> e : simdi.entrySet())
            if (!e.getValue().equals(gorunen.put(e.getKey(), e.getValue()))) System.out.println(e.getKey() + ": " + e.getValue());
    }

    /** Saves what the screen shows: the app's window when it is in front, then the overlays. */
    private void ekranKaydet(String dosya) throws Exception {
        // 1920x1080 is the 960x540 dp screen at the xhdpi factor of 2.
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        for (View w : Ekran.pencereler()) {
            // The activity's window is skipped while another screen or the TV is in front;
            // overlays are always drawn.
            if (w == uygulama.get().getWindow().getDecorView() && !uygulamaOnde()) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            Rect yer = new Rect();
            // Places the window in the 1920x1080 frame by its gravity, measured size and x/y
            // offsets; save and restore keep each translation to one window.
            Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, 1920, 1080), lp.x, lp.y, yer);
            c.save();
            c.translate(yer.left, yer.top);
            w.draw(c);
            c.restore();
        }
        // NATIVE graphics mode gives real pixels to save, here as a PNG.
        try (FileOutputStream o = new FileOutputStream(dosya)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("ekran: " + dosya);
    }
}
