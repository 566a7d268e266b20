package com.obmetra.amberalert.background;

/** Lets tests wait for the service's worker thread. */
public class BackgroundServiceAccess {
	public static void awaitIdle() throws Exception {
		if (BackgroundService._executor != null) {
			BackgroundService._executor.submit(() -> null).get();
		}
	}
}
