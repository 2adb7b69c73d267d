/*
 * Periodic tick source for a Handler. run loops while holding this object's monitor and sleeps
 * with wait, so pauseTimer, resumeTimer and stopTimer can change the flags between waits and wake
 * it with notifyAll; all of them are synchronized on the same object. Each tick posts message 0 to
 * the handler's thread, where the receiver does the refresh.
 */
package wan.util.showtime;

import android.os.Handler;

/**
 * A thread that sends an empty message to its handler every interval ms, so the overlay text is
 * refreshed. interval may be rewritten while it runs and counts from the next tick. While paused it
 * sends nothing; stopTimer ends the thread. A tick still waiting in the handler's queue is not
 * sent again, so a busy main thread does not pile them up.
 */
public class PollingTimer extends Thread {
	/**
	 * Written without the lock by other threads and read by run on every pass, so volatile makes a
	 * new value visible at the next wait.
	 */
	public volatile int interval;
	private final Handler handler;
	private boolean paused = false;
	private boolean stopped = false;

	public PollingTimer(Handler handler, int interval) {
		this.handler = handler;
		this.interval = interval;
		setDaemon(true);
	}

	@Override
	public synchronized void run() {
		try {
			while (!stopped) {
				if (paused) {
					wait();
				} else {
					// wait(0) would block until notified, so an interval of 0 or below becomes 1
					// ms.
					wait(Math.max(1, interval));
					if (!paused && !stopped && !handler.hasMessages(0))
						handler.sendEmptyMessage(0);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public synchronized void pauseTimer() {
		paused = true;
	}

	public synchronized void resumeTimer() {
		// Only a paused timer is woken, so a running one keeps its tick spacing.
		if (paused) {
			paused = false;
			notifyAll();
		}
	}

	public synchronized void stopTimer() {
		stopped = true;
		notifyAll();
	}
}
