package com.norvatia.ml.wrapper.util;

import java.util.concurrent.ThreadLocalRandom;

public class Utils {

	/**
	 * A fresh random non-negative number on each call.
	 */
	public static long getRandom() {
		// Gives 0 to Long.MAX_VALUE - 1. Repeats are possible, though unlikely.
		return ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
	}
}
