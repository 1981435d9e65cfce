/*
 * Client for an Android local (abstract-namespace) socket whose use is gated by a ProcessLock on a
 * guard file named after the socket. connect opens the socket and starts a daemon thread. That
 * thread polls the descriptor with select and passes incoming bytes or an IOException to a
 * DataListener, while send2 writes on the caller's thread. disconnect closes the socket, then
 * interrupts and joins the thread. connect works at most once per instance, because readThread is
 * never cleared and a second call throws IllegalStateException.
 */
package com.ralvivan;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.ralvivan.support.util.Logger;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.hex.HexUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public final class SerialSocketUtil {
	private final static String tag = null;

	/**
	 * The read loop treats a null result as a select error and an empty array as a timeout with
	 * nothing readable.
	 */
	protected final static FileDescriptor[] selectReadable(int timeoutMS, FileDescriptor... fds) {
		return SerialPort.selectForReading(timeoutMS, fds);
	}

	/**
	 * For example, "mysock" gives "mysock___.guard".
	 */
	private final static String guardFileName(String pathname) {
		return pathname + "___.guard";
	}

	/**
	 * 基于localSocket
	 *
	 */
	public final static class LocalSocketClient extends SocketClientBase {
		private final String socketName;
		private final ProcessLock guard;

		private LocalSocket socket;
		private Thread readThread;
		private DataListener listener;

		/**
		 * Both arguments are required, and a null one throws IllegalArgumentException. The guard
		 * lock is created here, once per client.
		 */
		LocalSocketClient(String socketName, DataListener listener) {
			if (socketName == null)
				throw new IllegalArgumentException();
			if (listener == null)
				throw new IllegalArgumentException();
			this.socketName = socketName;
			this.listener = listener;
			guard = ProcessLock.create(guardFileName(this.socketName));
		}

		@Override
		public final synchronized void connect() throws IOException {
			if (Logger.isEnabled())
				Logger.e("LcClientBase", "local client to" + socketName + " init invoking");
			if (readThread != null)
				throw new IllegalStateException();
			// The connection proceeds only when the guard reports that it is locked by others.
			// Otherwise connect fails with a message-less IOException.
			if (!checkGuard())
				throw new IOException();
			// If connecting fails, the new socket is closed before the exception is rethrown.
			// Because readThread is still null, connect may be tried again.
			socket = new LocalSocket();
			try {
				socket.connect(new LocalSocketAddress(socketName));
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				throw e;
			}
			if (Logger.isEnabled())
				Logger.e("LcClientBase", "local client to" + socketName + " connected");

			// The thread holds its own reference, so it always reads and finally closes the socket
			// it was started with.
			final LocalSocket localSocket = socket;
			(readThread = new Thread() {
				@Override
				public void run() {
					if (Logger.isEnabled())
						Logger.v("LcClientBase", socketName + "readingThread: launched");
					final Thread me = Thread.currentThread();
					try {
						InputStream is = localSocket.getInputStream();
						final FileDescriptor fd = localSocket.getFileDescriptor();
						// Each pass waits up to 1000 ms. Interruption is checked only after select
						// returns, so a disconnect is noticed within about a second or as soon as
						// the closed socket breaks a call.
						while (true) {
							final FileDescriptor[] rfds = selectReadable(1000, fd);
							if (rfds == null) {
								int errno = SerialPort.NativeFunctions.errno();
								if (Logger.isEnabled()) {
									Logger.v("LcClientBase", "select errno:" + errno);
								}
								if (Logger.isEnabled())
									Logger.d("LcClientBase", socketName + "readingThread:select \u9519\u8bef " + errno);
								break;
							}
							if (me.isInterrupted()) {
								if (Logger.isEnabled())
									Logger.e("LcClientBase", socketName + "readingThread:isInterrupted");
								break;
							}
							if (rfds.length == 0)
								continue;
							// A positive estimate reads that many bytes in one call. A negative
							// estimate ends the thread.
							final int lengthEstimation = is.available();
							if (lengthEstimation < 0) {
								if (Logger.isEnabled())
									Logger.e("LcClientBase", socketName + "readingThread: over");
								break;
							} else if (lengthEstimation == 0) {
								// Readable with nothing available: read once to tell end of stream
								// from a byte that arrived late.
								final int single = is.read();
								if (single < 0) {
									if (Logger.isEnabled())
										Logger.e("LcClientBase", socketName + "readingThread: over");
									break;
								}
								DataListener l = listener;
								if (l != null)
									l.onData(new byte[] { (byte) single });
								// Interruption during this 10 ms pause raises
								// InterruptedException, which ends the thread without calling
								// onError.
								Thread.sleep(pollIntervalMs);
								continue;
							}
							final byte[] dataRead = new byte[lengthEstimation];
							is.read(dataRead);
							if (Logger.isEnabled())
								Logger.v("LcClientBase", "收到消息" + HexUtil.toHexString(dataRead) + "");

							DataListener $ = listener;
							if ($ != null)
								$.onData(dataRead);

						}
					} catch (IOException e) {
						e.printStackTrace();
						// isInterrupted here is the reading thread's own flag. An IOException
						// caused by disconnect interrupting it is therefore not reported to the
						// listener.
						if (!isInterrupted()) {
							DataListener $ = listener;
							if ($ != null)
								$.onError(e);
						}
					} catch (InterruptedException e) {
						if (Logger.isEnabled())
							e.printStackTrace();
					} finally {
						// Every exit path closes the socket, whether the stream ended, select
						// failed, the thread was interrupted or an I/O error occurred.
						try {
							localSocket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).setDaemon(true);
			readThread.start();
		}

		@Override
		public boolean checkGuard() {
			return guard.isLockedByOthers();
		}

		@Override
		public synchronized boolean isIdle() {
			return readThread == null;
		}

		@Override
		public final synchronized boolean isReading() {
			final Thread $ = this.readThread;
			// The result is false before connect, after the thread ends and once disconnect has
			// interrupted it.
			return $ != null && $.isAlive() && !$.isInterrupted();
		}

		@Override
		public final synchronized void disconnect() {
			if (Logger.isEnabled())
				Logger.v("LcClientBase", "uninit()");

			// The socket is closed first so that a pending read fails. The thread is then
			// interrupted and joined while this monitor is held, which makes the other
			// synchronized methods wait. If the caller is interrupted during the join, the join is
			// retried and the caller's interrupt flag is restored at the end.
			boolean interrupted = false;
			try {
				LocalSocket $ = socket;
				if ($ != null)
					$.close();
				while (true) {
					try {

						if (readThread != null) {
							readThread.interrupt();
							readThread.join();
						}

						break;
					} catch (InterruptedException e) {
						if (Logger.isEnabled())
							e.printStackTrace();
						interrupted = true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (interrupted)
				Thread.currentThread().interrupt();
		}

		@Override
		public final synchronized void send2(byte[] dataToSend) throws IOException {
			// send2 needs a prior connect. The write goes straight to the socket's output stream
			// under the instance lock.
			if (socket == null)
				throw new IOException("not inited");
			if (Logger.isEnabled())
				Logger.v("LcClientBase", "send()" + HexUtil.toHexString(dataToSend));
			socket.getOutputStream().write(dataToSend);
		}

		private final int pollIntervalMs = 10;

		/**
		 * Both callbacks run on the reading thread, not on the thread that called connect or
		 * send2.
		 */
		public static interface DataListener {
			void onError(Exception e);

			void onData(byte[] data);
		}
	}

}
