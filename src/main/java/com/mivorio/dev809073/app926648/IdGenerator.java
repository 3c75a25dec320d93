/*
 * Gives each caller the next int from one atomic counter, so codes never repeat within a process.
 */
package com.mivorio.dev809073.app926648;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one each call, seeded by the clock so that codes from
 * an earlier run of the process are not handed out again.
 */
final class IdGenerator
{
	/**
	 * Seeded with whole seconds; a seed of 1000 makes the first code 1001.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	static int next()
	{
		return lastId.incrementAndGet();
	}
}
