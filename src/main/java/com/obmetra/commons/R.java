package com.obmetra.commons;

/**
 * Holds resource ids.
 */
public final class R{
	public static final class layout{
		public static final int question_dialog=0x7f030008;
	}
	public static final class id{
		public static final int input=0x7f090048;
		public static final int last_exports_label=0x7f090049;
		public static final int question=0x7f090047;
	}
}
