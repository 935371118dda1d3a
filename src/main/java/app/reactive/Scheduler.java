/*
 * Runs Runnables on Workers supplied by a subclass. Each schedule() call creates a new Worker,
 * passes the runnable through gc.a_2.q, wraps the result in a ScheduledRunnable and gives that to
 * the worker's scheduleAfter, returning the wrapper as the task. Clock reads use System.nanoTime
 * or currentTimeMillis, chosen by a system property.
 */
package app.reactive;

import java.util.concurrent.TimeUnit;

import ob.b_2;

public abstract class Scheduler {
	static final long driftToleranceNanos;

	static {
		// The property is read in minutes with a default of 15, giving 900_000_000_000
		// nanoseconds.
		long tolerance = Long.getLong("rx2.scheduler.drift-tolerance", 15);
		driftToleranceNanos = java.util.concurrent.TimeUnit.MINUTES.toNanos(tolerance);
	}

	static boolean useNanoTime = Boolean.getBoolean("rx2.scheduler.use-nanotime");

	static long now(TimeUnit unit) {
		return useNanoTime ? unit.convert(System.nanoTime(), TimeUnit.NANOSECONDS)
				: unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public abstract Worker2 createWorker();

	public b_2 scheduleDirect(Runnable run) {
		// Zero delay in nanoseconds is used for immediate scheduling.
		return schedule(run, 0L, TimeUnit.NANOSECONDS);
	}

	public b_2 schedule(Runnable run, long delay, TimeUnit unit) {
		final Worker2 worker = createWorker();
		final Runnable decoratedRun = gc.a_2.q(run);
		ScheduledRunnable task = new ScheduledRunnable(decoratedRun, worker);
		worker.scheduleAfter(task, delay, unit);
		return task;
	}

	static final class ScheduledRunnable implements b_2, Runnable {
		final Runnable delegate;
		final Worker2 worker;
		Thread runner;

		ScheduledRunnable(Runnable delegate, Worker2 worker) {
			this.delegate = delegate;
			this.worker = worker;
		}

		@Override
		public boolean i() {
			return worker.i();
		}

		@Override
		public void j() {
			// When j() is called from the thread currently running this task and the worker is a
			// bc.e_2, f() is called instead of the worker's j().
			if (runner == Thread.currentThread() && worker instanceof bc.e_2) {
				((bc.e_2) worker).f();
			} else {
				worker.j();
			}
		}

		@Override
		public void run() {
			// The running thread is recorded so j() can tell a call made from inside run(); j() in
			// the finally block runs even if the delegate throws.
			runner = Thread.currentThread();
			try {
				delegate.run();
			} finally {
				j();
				runner = null;
			}
		}
	}

	public abstract static class Worker2 implements b_2 {
		public long now(TimeUnit unit) {
			return Scheduler.now(unit);
		}

		public b_2 schedule(Runnable run) {
			return scheduleAfter(run, 0L, TimeUnit.NANOSECONDS);
		}

		public abstract b_2 scheduleAfter(Runnable run, long delay, TimeUnit unit);
	}
}
