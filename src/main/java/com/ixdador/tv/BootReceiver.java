/*
 * Starts the overlay foreground service whenever this receiver is triggered, but only if the app
 * may already draw over other apps. Any exception from starting the service is swallowed.
 */
package com.ixdador.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** TV açılınca overlay izni varsa hizmeti sessizce kendiliğinden başlatır. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Settings.canDrawOverlays(ctx)) {
            try { ctx.startForegroundService(new Intent(ctx, OverlayService.class)); }
            catch (Exception ignored) { }
        }
    }
}
