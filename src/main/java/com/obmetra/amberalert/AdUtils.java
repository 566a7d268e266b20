/*
 * Builds a keyword set from one space-separated string and calls View.setLayerType through
 * reflection. Both results are looked up on the first call and cached in static fields, with no
 * synchronization.
 */
package com.obmetra.amberalert;

import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AdUtils {

	static HashSet<String> g_hashKeywords;
	public static Set<String> getKeywords() {
		if (null == g_hashKeywords) {
			g_hashKeywords = new HashSet<String>();
			// Splitting on single spaces into a HashSet drops duplicate words.
			String[] asKeywords = KEYWORDS.split(" ");
			for (String strKeyword : asKeywords) {
				g_hashKeywords.add(strKeyword);
			}
		}
		return g_hashKeywords;
	}
	
	final static String KEYWORDS = "security safety protection lost rescue volunteer help";

	static boolean g_checkedSetLayerType = false;
	static Method g_methodSetLayerType;

	// Looked up by reflection once, since the method may not exist on older platforms
	static Method getMethodSetLayerType() {
		if (!g_checkedSetLayerType) {
			// Set before the lookup, so a failed lookup is not retried and the method field stays
			// null.
			g_checkedSetLayerType = true;
			try {
				g_methodSetLayerType = View.class.getMethod("setLayerType",
						int.class, Paint.class);
			} catch (Exception ex) {
			}
		}
		return g_methodSetLayerType;
	}

	static public void setLayerType(View view, int layerType, Paint paint) {
		try {
			Method methodSetLayerType = getMethodSetLayerType();
			if (null != methodSetLayerType) {
				// Any exception from the lookup or the call is swallowed, so where the method is
				// missing this does nothing.
				methodSetLayerType.invoke(view, layerType, paint);
			}
		} catch (Exception ex) {
		}
	}
}
