package com.obmetra.androidutils;

import android.app.Activity;
import android.view.Window;

public class KeyboardUtils {
	/**
	 * Opens the activity's options menu, or closes it when it is open, as the menu key does.
	 */
	public static void toggleDefaultOptionsMenu(Activity activity) {
		activity.getWindow().togglePanel(Window.FEATURE_OPTIONS_PANEL, null);
	}
}
