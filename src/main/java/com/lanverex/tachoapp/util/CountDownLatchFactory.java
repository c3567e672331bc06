package com.lanverex.tachoapp.util;

import java.util.concurrent.CountDownLatch;

/**
 * Factory for {@link CountDownLatch} class.
 */
public class CountDownLatchFactory {

	/**
	 * Count of one: a single countDown opens the gate for all waiters.
	 */
	public CountDownLatch createGateLatch() {
		return new CountDownLatch(1);
	}

}
