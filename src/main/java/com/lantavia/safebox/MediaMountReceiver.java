/*
 * For any intent it receives, asks the application to refresh its storage state; the intent's
 * action and extras are never examined.
 */
package com.lantavia.safebox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MediaMountReceiver extends BroadcastReceiver {

    private SafeBoxApplication application;

    MediaMountReceiver(SafeBoxApplication application) {
        this.application = application;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        application.updateStorageState();
    }

}
