package com.lorretor.android.parser;

import com.lorretor.android.util.FZLog;

/**
 * Parse failures are routine (a value that doesn't fit is skipped), so their traces are only
 * written in debug mode.
 */
public class ParserLog {

	public static void printStackTrace(Throwable throwable) {
		FZLog.throwable("Parser", throwable);
	}
}
