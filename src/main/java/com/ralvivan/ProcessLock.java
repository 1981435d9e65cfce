/*
 * Provides a cross-process lock based on binding a named LocalServerSocket: only one socket can
 * bind a given address at a time, so a successful bind means the name was free. create returns a
 * LocalSocketLock, which builds a lock address and a guard address from the name. isLockedByOthers
 * first checks isLockedHere. If the lock is not held here, it takes the guard (waiting without
 * limit), probes the lock address once, releases what it took, and reports whether the probe
 * failed. acquireWithTimeout wraps tryAcquireOnce with interrupt handling, and releaseSocket
 * closes a bound socket and clears its reference.
 */
package com.ralvivan;

import android.net.LocalServerSocket;
import android.os.SystemClock;

import com.ralvivan.support.util.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ProcessLock {

	/**
	 * 创建一个基于 LocalServerSocket 的进程锁实例
	 *
	 * @param name 用于区分其他进程锁的名称
	 * @return 进程锁实例
	 */
	public static final LocalSocketLock create(String name) {
		return new LocalSocketLock(name);
	}

	/**
	 * 检查是否被其他持有者锁定
	 *
	 * @return true 如果锁被他人持有 ; false 如果没有被锁定或由当前实例持有
	 */
	abstract public boolean isLockedByOthers();

	/**
	 * 以绑定 LocalServerSocket 地址的方式实现的进程锁
	 */
	private static class LocalSocketLock extends ProcessLock {

		/**
		 * 锁名称
		 */
		private final String name;
		/**
		 * Each name yields two addresses: "db" gives "MockMutexByLsc.db" and "MockMutexByLscG.db".
		 * Holding the guard keeps two callers from probing the lock address at the same moment.
		 */
		private final String lockName, guardName;
		private final AtomicReference<LocalServerSocket> lockSocket = new AtomicReference<LocalServerSocket>();
		private final AtomicReference<LocalServerSocket> guardSocket = new AtomicReference<LocalServerSocket>();
		/**
		 * holdCount and lockSocket must agree. A bound lock socket requires a positive count and
		 * no socket requires zero; otherwise isLockedHere throws IllegalStateException.
		 */
		private int holdCount = 0;

		private LocalSocketLock(String name) {
			lockName = "MockMutexByLsc." + name;
			guardName = "MockMutexByLscG." + name;
			this.name = name;
		}

		/**
		 * 检查当前锁是否被自己锁定
		 */
		public synchronized boolean isLockedHere() {
			if (this.lockSocket.get() != null) {
				if (this.holdCount <= 0) {
					throw new IllegalStateException();
				}
				if (Logger.isEnabled())
					Logger.debug("ReentrantProcessLock", name + " isLockedHere:true");
				return true;
			} else {
				if (this.holdCount != 0) {
					throw new IllegalStateException();
				}
				if (Logger.isEnabled())
					Logger.debug("ReentrantProcessLock", name + " isLockedHere:false");
				return false;
			}
		}

		@Override
		public synchronized boolean isLockedByOthers() {
			final boolean wasLockedHere = isLockedHere();
			if (wasLockedHere) {
				if (Logger.isEnabled())
					Logger.debug("ReentrantProcessLock", name + " isLockedByOthers:false");
				return false;
			}
			// The guard timeout of Long.MAX_VALUE makes this wait until the guard address can be
			// bound. The lock probe uses 0, so it gives up after the first failed bind.
			acquireWithTimeout(this.guardSocket, Long.MAX_VALUE, guardName);
			final boolean lockedBySelf = acquireWithTimeout(this.lockSocket, 0, lockName);
			// A successful probe means nobody held the lock, so the socket is closed at once to
			// leave the name free.
			if (lockedBySelf) {
				releaseSocket(this.lockSocket, lockName);
			}
			releaseSocket(this.guardSocket, guardName);
			final boolean lockedByOthers = !lockedBySelf;
			if (Logger.isEnabled())
				Logger.debug("ReentrantProcessLock", name + " isLockedByOthers:" + lockedByOthers);
			return lockedByOthers;
		}

		private final static boolean acquireWithTimeout(AtomicReference<LocalServerSocket> socket, final long timeout,
														final String name) {
			if (socket == null) {
				throw new IllegalArgumentException();
			}
			if (socket.get() != null) {
				throw new IllegalArgumentException();
			}
			if (name == null) {
				throw new IllegalArgumentException();
			}

			final long timeBegin = SystemClock.elapsedRealtime();
			// Thread.interrupted clears the flag; the value is recorded and restored in finally,
			// so the caller still sees an interrupt that arrived before or during the wait.
			boolean interrupted = Thread.interrupted();
			try {
				while (true) {
					try {
						return tryAcquireOnce(socket, timeout, name);
					} catch (InterruptedException e) {
						if (Logger.isEnabled())
							e.printStackTrace();
						if (Logger.isEnabled())
							Logger.debug("ReentrantProcessLock", "ReentrantProcessLock:lsCreate:" + e.getMessage());
						interrupted = true;
					}
					// timeLast is the budget left. With timeout 0 it is at most 0, so no retry
					// happens.
					final long timeLast = timeout - (SystemClock.elapsedRealtime() - timeBegin);
					if (timeLast <= 0) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private final static boolean tryAcquireOnce(AtomicReference<LocalServerSocket> socket, final long timeout,
													final String name) throws InterruptedException {
			if (socket == null) {
				throw new IllegalArgumentException();
			}
			if (socket.get() != null) {
				throw new IllegalArgumentException();
			}
			if (name == null) {
				throw new IllegalArgumentException();
			}

			long racing_time_stop;
			final long timeBegin = SystemClock.elapsedRealtime();
			final Thread waitingThread = Thread.currentThread();

			while (true) {

				try {
					// Binding succeeds only if no other socket holds this address; an IOException
					// means the address is taken.
					LocalServerSocket lockSocket = new LocalServerSocket(name);
					// ok address been bound

					if (Logger.isEnabled())
						Logger.debug("ReentrantProcessLock", "!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name + " ok");
					socket.set(lockSocket);
					if (Logger.isEnabled())
						Logger.debug("ReentrantProcessLock", "!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name + " ok     return");
					return true;
				} catch (IOException e) {

					if (Logger.isEnabled())
						e.printStackTrace();
					if (Logger.isEnabled())
						Logger.warn("ReentrantProcessLock", "!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name + " " + e.getMessage());

					// An interrupt ends this attempt with InterruptedException, which
					// acquireWithTimeout catches before retrying while time remains.
					if (waitingThread.isInterrupted()) {
						throw new InterruptedException();
					}

					// With a large timeout this loop keeps retrying, yielding through sleep(0)
					// between attempts.
					racing_time_stop = timeout - (SystemClock.elapsedRealtime() - timeBegin);
					if (racing_time_stop <= 0) {

						if (Logger.isEnabled())
							Logger.debug("ReentrantProcessLock",
									"!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name + "  failed:" + e.getMessage());
						return false;
					}
					SystemClock.sleep(0);
				}
			}
		}

		/**
		 * The reference is cleared only after close succeeds, and a failed close is retried until
		 * it succeeds. Calling this with nothing bound throws IllegalStateException.
		 */
		private final static void releaseSocket(AtomicReference<LocalServerSocket> socket, String name) {
			if (socket.get() == null) {
				throw new IllegalStateException();
			}
			while (true) {
				try {
					socket.get().close();
					socket.set(null);
					if (Logger.isEnabled())
						Logger.debug("ReentrantProcessLock", name + " close: ok");
					return;
				} catch (IOException e) {

					if (Logger.isEnabled())
						e.printStackTrace();
					if (Logger.isEnabled())
						Logger.error("ReentrantProcessLock", name + " close: " + e.getMessage());
					SystemClock.sleep(0);
				}
			}
		}
	}
}
