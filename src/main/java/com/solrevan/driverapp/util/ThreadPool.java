/*
 * Runs each submitted Runnable on one shared two-thread pool, which is created on the first call.
 */
package com.solrevan.driverapp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	static ExecutorService pool;
	
	public static void execTread(Runnable r) {
		if (pool == null) {
			pool = Executors.newFixedThreadPool(2);
		}
		pool.execute(r);
	}
}
