/*
 * Fixed-size thread pool with one thread per available processor and an unbounded task queue. It
 * keeps activeCount as the number of tasks running right now: beforeExecute adds one as a task
 * starts, and afterExecute subtracts one when it ends, even if it threw.
 */
package app.consent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CountingExecutor extends ThreadPoolExecutor {
	public static int poolSize;
	public AtomicInteger activeCount;
	
	public CountingExecutor() {
		// corePoolSize and maxPoolSize 
		super(poolSize,poolSize,0L, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
		activeCount = new AtomicInteger(0);
	}
	
	static {
		poolSize = Runtime.getRuntime().availableProcessors();
	}
	
	@Override
	public void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		this.activeCount.getAndDecrement();
	}
	@Override
	public void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		this.activeCount.getAndIncrement();
	}
	@Override
	public void terminated() {
		super.terminated();
	}
	
	
}
