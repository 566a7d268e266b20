/*
 * Fixes the external storage download folder and the per-podcast show limit.
 */
package com.obmetra.amberalert;

import android.os.Environment;

public class AppConstants {
	public static final int MAX_SHOWS_PER_PODCAST = 20;
	public static final String DOWNLOAD_PATH = Environment
	.getExternalStorageDirectory() + "/AmberAlerts";


	public static String getShowUrlFilePath(String strUrl) {
		// Each show URL maps to a fixed file name built from its String.hashCode, which can be
		// negative.
		String strFilePath = DOWNLOAD_PATH + "/" + strUrl.hashCode() + ".mp3";
		return strFilePath;
	}
}
