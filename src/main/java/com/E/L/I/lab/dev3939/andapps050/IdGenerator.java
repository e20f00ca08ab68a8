/*
 * Hands out increasing ints from one atomic counter shared by all threads; the first call returns
 * 1.
 */
package com.E.L.I.lab.dev3939.andapps050;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a larger number than the one before, so no
 * two codes in the process are the same.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
