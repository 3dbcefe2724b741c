/*
 * Receives the restartservice broadcast that MyService sends from onDestroy; onReceive takes no
 * action.
 */
package com.allalix.metalpack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Restarter extends BroadcastReceiver {
    public Restarter() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
