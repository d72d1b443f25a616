/*
 * Issues request codes from one shared atomic counter, so concurrent next() calls still get
 * distinct values.
 */
package net.mivorio.dev260045.app460951;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two pending requests never share one and
 * see each other's extras. Seeded from the clock so a new process does not repeat the codes of
 * PendingIntents that an earlier one left behind.
 */
final class RequestCodes {
	/**
	 * For example, 123 seconds past a multiple of 1,000,000 gives a seed of 12300, so the first
	 * next() returns 12301; the largest possible seed, 99,999,900, still fits in an int.
	 */
	private static final AtomicInteger nextCode = new AtomicInteger(
			(int) (System.currentTimeMillis() / 1000 % 1000000) * 100);

	private RequestCodes() {
	}

	static int next() {
		return nextCode.incrementAndGet();
	}
}
