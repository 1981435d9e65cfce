package com.ralvivan;

import java.io.IOException;

/**
 * 具备自动保持管理会话功能
 *
 */
public abstract class KeepAliveSession implements TelnetSession {

	/**
	 * 监听者
	 */
	SessionListener listener = null;
	
	/**
	 * 保持连接线程
	 */
	private KeepAliveThread keepAliveThread;
	/**
	 * 闲置超时时长
	 */
	private long idleTimeout = 20000;
	/**
	 * 上次保持时间
	 */
	private volatile long lastActive = 0;

	/**
	 * 构造函数
	 * @param listener
	 */
	public KeepAliveSession(SessionListener listener) {
		this.listener = listener;
	}

	@Override
	public void connect() throws IOException {
		// Only one keep-alive thread exists per session. Repeated connect calls reuse it, but each
		// call still resets the idle clock and notifies the listener.
		// The idle clock is reset before the thread starts, so its first check never sees an old time.
		lastActive = System.currentTimeMillis();
		if( keepAliveThread == null ){
			keepAliveThread = new KeepAliveThread();
			keepAliveThread.start();
		}
		// 通知会话被保持
		if( hasListener() ){
			listener.onKeepAlive();
		}
	}

	@Override
	public void disconnect() throws IOException {
		if( keepAliveThread != null ){
			if( keepAliveThread.isAlive() ){
				keepAliveThread.interrupt();
				keepAliveThread = null;
			}
		}
	}

	@Override
	public String execute(String command, int timeout, String... expectString)
			throws IOException {
		// This only refreshes the idle clock and returns null. Subclasses do the real I/O and call
		// this to mark activity.
		lastActive = System.currentTimeMillis();
		return null;
	}

	@Override
	public String expect(String... expectString) throws IOException {
		lastActive = System.currentTimeMillis();
		return null;
	}
	
	/**
	 * 检测是否存在监听器
	 * @return
	 */
	boolean hasListener(){
		return listener != null;
	}
	
	/**
	 * 保持连接线程
	 *
	 */
	private class KeepAliveThread extends Thread {
		boolean running = true;
		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public void run() {
			while (!this.isInterrupted() && running) {
				long now = System.currentTimeMillis();
				// Reports at most once per idle period because lastActive is reset to now. With a
				// 20000 ms timeout and 2000 ms polling, a quiet session reports every 20 to 22
				// seconds.
				if (now - lastActive > idleTimeout) {
					// 会话闲置超时
					if( hasListener() )
						listener.onIdleTimeout();
					lastActive = now;
				}
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

}
