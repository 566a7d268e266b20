package com.obmetra.amberalert;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Decodes HTML 4.0 character entities, such as &amp;amp; and &amp;eacute;.
 */
public class Entities {
	public static final Entities HTML40 = new Entities();

	public String unescape(String str) {
		return StringEscapeUtils.unescapeHtml(str);
	}
}
