package com.obmetra.amberalert.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the hourly alarm, which runs one update under the service's locks, and of
 * BOOT_COMPLETED, which arms the alarm again.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (BackgroundService.ACTION_UPDATE_PODCASTS.equals(intent.getAction())) {
			BackgroundService.actionUpdatePodcastsNow(context);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			BackgroundService.actionReschedule(context, BackgroundService.DEFAULT_INTERVAL_MILLIS);
		}
	}
}
