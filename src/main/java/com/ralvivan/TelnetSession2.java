/*
 * Runs commands over a telnet connection built on Apache Commons Net and collects their output
 * until a prompt appears. connect opens the socket and wraps its streams, then starts the
 * inherited keep-alive clock. execute sends one line, then polls the input every 100 ms, appending
 * text until an expected string shows up or the timeout passes. The exchange methods are
 * synchronized, so only one uses the shared reader and char buffer at a time. Listener callbacks
 * report connecting, each command sent, each matched response and send errors.
 */
package com.ralvivan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import com.ralvivan.support.util.Logger;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

/**
 * 使用commons.net实现telnet交互；
 * 
 *
 */
public class TelnetSession2 extends KeepAliveSession {
	
	/**
	 * 输入流引用
	 */
	private InputStream input;
	/**
	 * 输入流解码器，跨多次读取保留未解码的字节
	 */
	private InputStreamReader reader;
	/**
	 * 输出流引用
	 */
	private PrintStream output;
	
	/**
	 * 服务器地址
	 */
	private final String host;
	/**
	 * 服务器端口
	 */
	private final int port;
	/**
	 * TELNET客户端
	 */
	private final TelnetClient client;
	/**
	 * 缓存区大小
	 */
	private final int bufferSize = 128 * 1024;
	/**
	 * 输入缓冲
	 */
	private final char[] buffer = new char[bufferSize];

	/**
	 * 构造函数
	 * 
	 * @param host
	 * @param port
	 * @param listener
	 * @throws Exception
	 */
	public TelnetSession2(final String host, final int port,
			final SessionListener listener) throws Exception {
		super(listener);
		this.host = host;
		this.port = port;
		client = createClient();
	}

	@Override
	public synchronized String execute(String command, int timeout,
			String... expectString) throws IOException {
		// sendLine throws rather than returning false when the link is down, so the inherited
		// activity stamp is set after each successful send.
		if (sendLine(command))
			super.execute(command, timeout, expectString);
		StringBuilder origin = new StringBuilder();
		if (expectString != null && expectString.length != 0) {
			waitForPrompt(origin, timeout, expectString);
		} else {
			waitForPrompt(origin, timeout, "/ #", " > ", "# ");
		}

		// The text read so far is returned even when no prompt matched before the timeout.
		return origin.toString();
	}

	@Override
	public synchronized String expect(String... expectString) throws IOException {
		StringBuilder origin = new StringBuilder();
		// Waits at most 2000 ms for a prompt. With no expected strings nothing can match, so the
		// call ends only by timeout or interrupt.
		waitForPrompt(origin, 2000, expectString);
		return origin.toString();
	}

	@Override
	public synchronized void connect() throws IOException {
		client.connect(host, port);
		// A socket timeout of 0 lets reads block without limit; readAvailable reads only when
		// available() reports waiting bytes.
		client.setSoTimeout(0);
		input = client.getInputStream();
		// Each connection gets a new reader, so decoder state from an earlier connection is not
		// carried over.
		reader = new InputStreamReader(input);
		output = new PrintStream(client.getOutputStream());
		super.connect();
	}

	@Override
	public synchronized void disconnect() throws IOException {
		client.disconnect();
		super.disconnect();
	}

	@Override
	public boolean isReady() {
		return client.isConnected() && client.isAvailable();
	}

	/**
	 * 创建一个本地的客户端；
	 * 
	 * @return
	 * @throws Exception
	 */
	private TelnetClient createClient() throws Exception {
		/**
		 * 客户端
		 */
		TelnetClient client;
		/**
		 * 本地终端处理
		 */
		TerminalTypeOptionHandler termTypeOption;
		/**
		 * 返回窗口管理
		 */
		WindowSizeOptionHandler windSizeOption;
		/**
		 * 回显管理
		 */
		EchoOptionHandler echoOption;
		/**
		 * 完成指令处理
		 */
		SuppressGAOptionHandler gaOption;

		// Connect timeout in milliseconds.
		final int timeOut = 2000;

		client = new TelnetClient();
		client.setConnectTimeout(timeOut);

		/**
		 * 终端类型处理
		 */
		termTypeOption = new TerminalTypeOptionHandler("VT100", false, false,
				true, false);
		/**
		 * 返回窗口大小
		 */
		windSizeOption = new WindowSizeOptionHandler(256, 1024, false, false,
				true, false);
		/**
		 * 回显
		 */
		echoOption = new EchoOptionHandler(true, true, true, false);

		gaOption = new SuppressGAOptionHandler(true, true, true, true);

		client.setReceiveBufferSize(bufferSize);
		client.setSendBufferSize(bufferSize / 2);

		client.addOptionHandler(termTypeOption);
		client.addOptionHandler(windSizeOption);
		client.addOptionHandler(echoOption);
		client.addOptionHandler(gaOption);
		
		// 会话即将连接
		if( hasListener() )
			listener.onConnecting();

		return client;
	}

	/**
	 * 发送一个指令
	 * 
	 * @param line
	 * @return
	 * @throws IOException
	 */
	private boolean sendLine(final String line) throws IOException {
		if (isReady()) {
			output.println(line);
			output.flush();
			/**
			 * 回调成功执行；
			 */
			if( hasListener() )
				listener.onCommand(line);
			return true;
		} else {
			Logger.e("MyTelnet", "发送异常，连接断开");
			IOException e = new IOException("连接已断开");
			if( hasListener() )
				listener.onError(e);
			throw e;
		}
	}

	/**
	 * 读取缓冲区数据
	 * 
	 * @return
	 * @throws IOException
	 */
	private String readAvailable() throws IOException {
		// Reads at most bufferSize - 1 chars per call. Null means no bytes were waiting, which
		// waitForPrompt treats as a reason to keep polling.
		if (input.available() > 0) {
			int readCount = reader.read(buffer, 0, bufferSize - 1);
			return new String(buffer, 0, readCount);
		} else {
			return null;
		}
	}

	/**
	 * 等待返回
	 * 
	 * @param origin
	 * @param timeout
	 * @param expectString
	 * @return
	 * @throws IOException
	 */
	private int waitForPrompt(final StringBuilder origin, final int timeout,
			String... expectString) throws IOException {
		// After each read, the whole accumulated text is searched, and the first expected string
		// in argument order wins. For example, with "/ #", " > ", "# " and text "ONU > ", index 1
		// is returned. After a match, the remaining available data is drained into origin. The
		// timeout is checked only when a read finds nothing, so steady output can run past it. -1
		// means timeout or interrupt.
		String line;
		long start;
		start = System.currentTimeMillis();
		while (true) {
			line = readAvailable();
			if (line != null) {
				origin.append(line);
				int matchIndex = -1;
				for (int index = 0; index < expectString.length; index++) {
					if (origin.toString().contains(expectString[index])) {
						matchIndex = index;
						break;
					}
				}

				if (matchIndex != -1) {
					line = null;
					while ((line = readAvailable()) != null) {
						origin.append(line);
					}

					if (matchIndex == -1) {
						throw new IOException("在规定时间内，没有读到相应的返回");
					}

					if( hasListener() )
						listener.onResponse(origin.toString());
					super.expect(expectString);
					return matchIndex;
				}
				// 读到数据但未匹配时继续读取，不做超时判断
				continue;
			}

			if (System.currentTimeMillis() - start >= timeout)
				return -1;

			try {
				// An interrupt ends the wait and returns -1.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}

		return -1;
	}
}
