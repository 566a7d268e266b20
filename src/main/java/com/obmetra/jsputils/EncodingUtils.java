package com.obmetra.jsputils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EncodingUtils {
	/**
	 * URL-decodes a request variable: %xx escapes and '+' for a space.
	 */
	public static String decodeVar(String value) throws UnsupportedEncodingException {
		return URLDecoder.decode(value, "UTF-8");
	}

	/**
	 * Standard Base64, without line breaks.
	 */
	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
