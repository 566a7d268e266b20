/*
 * Callback an activity implements to hear that a podcast was updated.
 */
package com.obmetra.amberalert.background;

public interface BackgroundListenerForActivity {
	public void serviceUpdatedPodcast(long podcastId);
}
