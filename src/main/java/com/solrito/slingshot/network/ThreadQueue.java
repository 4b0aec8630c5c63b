package com.solrito.slingshot.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs posted work in order on one background thread of its own.
 */
public class ThreadQueue {

	private final ExecutorService executor;

	public ThreadQueue(final String name) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void post(Runnable r) {
		executor.execute(r);
	}
}
