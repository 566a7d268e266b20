/*
 * Checks whether the package in SEND2PRINTER_PACKAGE is installed, opens its store page, and hands
 * it either HTML text or a URL through an intent bound to that package.
 */
package com.obmetra.amberalert;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands pages to the separate Send2Printer app, which does the printing.
 */
public class PrintUtils {
	static final String SEND2PRINTER_PACKAGE = "com.obmetra.send2printer";

	/**
	 * Check this before the queue methods: startActivity throws ActivityNotFoundException when no
	 * activity in the bound package takes the intent.
	 */
	public static boolean isSend2PrinterInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(SEND2PRINTER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void launchMarketPageForSend2Printer(Context context) {
		// The market: scheme needs an app store that handles it, or this throws as well.
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + SEND2PRINTER_PACKAGE)));
	}

	public static void queueHtmlForPrinting(Context context, String strHtml) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// setPackage limits resolution to that one app, so no chooser is shown.
		i.setPackage(SEND2PRINTER_PACKAGE);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_TEXT, strHtml);
		context.startActivity(i);
	}

	public static void queueHtmlUrlForPrinting(Context context, String strUrl) {
		// The URL goes as the intent's data, not as an extra.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		i.setPackage(SEND2PRINTER_PACKAGE);
		context.startActivity(i);
	}
}
