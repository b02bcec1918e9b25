/*
 * Process-wide counter starting at 1000, so the first call returns 1001.
 */
package com.sellerex.fatawi.ramadan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so none overwrites another.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		// incrementAndGet is atomic, so two threads never get the same code.
		return lastCode.incrementAndGet();
	}
}
