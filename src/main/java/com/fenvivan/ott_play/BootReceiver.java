/*
 * Starts MainActivity once the device has finished booting and ignores every other broadcast. The
 * NEW_TASK flag is needed because a receiver's context has no task of its own to start an activity
 * into.
 */
package com.fenvivan.ott_play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
