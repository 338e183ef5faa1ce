/*
 * Looks into the Robolectric screen for the tests. A depth-first walk of a view tree picks out
 * buttons, the IP field, shown texts and the status line. The shadow window manager lists every
 * window, so the two overlays can be told apart by their height. bekle drives the main looper in
 * 20 ms steps until a condition holds.
 */
package com.ixdador.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the TV's screen holds, for the tests and Televizyon. */
final class Ekran {
    private Ekran() { }

    /** Every view of the given type under v, in drawing order. */
    static <T extends View> List<T> views(View v, Class<T> tur) {
        List<T> liste = new ArrayList<>();
        // The walk is pre-order: a view comes before its children, so index 0 is the first in
        // drawing order, and the root itself is included when it matches.
        if (tur.isInstance(v)) liste.add(tur.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                liste.addAll(views(((ViewGroup) v).getChildAt(i), tur));
        return liste;
    }

    /** The first button whose text holds the given text, or null. */
    static Button dugme(Activity a, String yazi) {
        for (Button b : views(a.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().contains(yazi)) return b;
        return null;
    }

    /** The IP field. */
    static EditText elle(Activity a) {
        // The IP field is taken to be the first EditText on the screen; get(0) throws when there
        // is none.
        return views(a.getWindow().getDecorView(), EditText.class).get(0);
    }

    /** The texts shown in a window, in drawing order. */
    static List<String> yazilar(View w) {
        List<String> liste = new ArrayList<>();
        // isShown also needs every ancestor to be visible, so the texts of a GONE subtitle or a
        // hidden group are left out.
        for (TextView t : views(w, TextView.class)) if (t.isShown()) liste.add(t.getText().toString());
        return liste;
    }

    /** The status line: the text under the "Bağlantı" label. */
    static TextView durum(Activity a) {
        List<TextView> yazilar = views(a.getWindow().getDecorView(), TextView.class);
        for (int i = 0; i < yazilar.size(); i++)
            if (yazilar.get(i).getText().toString().equals("Bağlantı")) return yazilar.get(i + 1);
        throw new AssertionError("no status line");
    }

    /** The root view of every window on the screen, the activity's and the overlays. */
    static List<View> pencereler() {
        return ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews();
    }

    /** The overlay window of the given height: WRAP_CONTENT the subtitle's, MATCH_PARENT the boxes'. */
    static View katman(int yukseklik) {
        for (View w : pencereler()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            // Windows of any other type, including the activity's, are passed over; null means no
            // overlay with that height is on screen.
            if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && lp.height == yukseklik) return w;
        }
        return null;
    }

    /** Runs the main looper, its clock moving 20 ms a step, until the condition holds (at most 10 s). */
    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Ten seconds of wall time bound the wait. Each pass moves the looper's clock 20 ms and
        // sleeps 20 ms, so app timers and threads outside the looper advance at about the same
        // pace. The condition is checked only after a step.
        for (long son = System.currentTimeMillis() + 10000; System.currentTimeMillis() < son; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (kosul.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
