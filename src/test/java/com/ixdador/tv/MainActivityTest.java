package com.ixdador.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Every view of the given type under v, in drawing order. */
    static <T extends View> List<T> views(View v, Class<T> tur) {
        List<T> liste = new ArrayList<>();
        if (tur.isInstance(v)) liste.add(tur.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                liste.addAll(views(((ViewGroup) v).getChildAt(i), tur));
        return liste;
    }

    /** The status line: the text under the "Bağlantı" label. */
    static TextView durum(Activity a) {
        List<TextView> yazilar = views(a.getWindow().getDecorView(), TextView.class);
        for (int i = 0; i < yazilar.size(); i++)
            if (yazilar.get(i).getText().toString().equals("Bağlantı")) return yazilar.get(i + 1);
        throw new AssertionError("no status line");
    }

    @Test
    public void startScreenShowsLogoAndSavedIp() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("ayar", Context.MODE_PRIVATE).edit().putString("ip", "10.77.0.9:8765").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View kok = a.findViewById(android.R.id.content);
        ImageView logo = views(kok, ImageView.class).get(0);
        assertEquals(R.drawable.logo_buyuk, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(168, logo.getDrawable().getIntrinsicWidth() * 160 / a.getResources().getDisplayMetrics().densityDpi);
        assertEquals("10.77.0.9", views(kok, EditText.class).get(0).getText().toString());
    }
}
