package com.activeandroid.query;

/**
 * A join waiting for its condition.
 */
public class Join {
	private final From mFrom;
	private final String mJoin;

	Join(From from, String join) {
		mFrom = from;
		mJoin = join;
	}

	public From on(String condition) {
		return mFrom.addJoin(mJoin + " ON " + condition);
	}
}
