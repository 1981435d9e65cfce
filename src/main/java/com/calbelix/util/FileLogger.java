/*
 * Captures this process's logcat output and appends it, with a timestamp on each line, to files in
 * a log directory; a static method also writes single lines there. getInstance builds one shared
 * instance, whose constructor picks and creates the directory and records the process id. start
 * then runs a LogcatThread that reads a logcat child process and keeps only lines containing that
 * id. The directory sits in a static field that appendLog also reads. stop only asks the thread to
 * end, so it exits after its next line read returns.
 */
package com.calbelix.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileLogger {
	// 日志文件输出目录
	private static String logDirectory;
	// FileLogger本身
	private static FileLogger instance = null;
	// 日志抓取线程
	private LogcatThread logcatThread = null;
	// 应用程序的ID
	private int pid;

	/**
	 * 初始化目录
	 * 
	 * @param context
	 */
	public void initLogDirectory(Context context) {
		// 优先保存到SD卡中
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// External storage is used when it is mounted, otherwise the app's internal files
		// directory, both under a "mobileiq" subdirectory.
		if (sdCardExist) {
			logDirectory = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "mobileiq";
		} else {
			// 如果SDK卡不存在，保存到内部存储中
			logDirectory = context.getFilesDir().getAbsolutePath()
					+ File.separator + "mobileiq";
		}
		// 创建目录
		File file = new File(logDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	private FileLogger(Context context) {
		// 初始化
		initLogDirectory(context);
		pid = android.os.Process.myPid();
	}

	/**
	 * 获取实例
	 * 
	 * @param context
	 */
	public static FileLogger getInstance(Context context) {
		// Only the first call's context is used; later calls return the same instance.
		if (instance == null) {
			instance = new FileLogger(context);
		}
		return instance;
	}

	/**
	 * 在日志文件中追加信息
	 * 
	 * @param strings
	 */
	public static void appendLog(String strings) {
		// Writes to the directory chosen by initLogDirectory, or under external storage if none
		// was chosen yet. The file is opened in append mode and closed on every call.
		String logDirectory = FileLogger.logDirectory != null ? FileLogger.logDirectory
				: Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "mobileiq";
		FileOutputStream outputStream = null;
		try {
			// Append mode adds to an existing file of the same name, which comes from
			// Timestamps.fileStamp(). If opening fails, the null checks below skip the write and
			// the close.
			outputStream = new FileOutputStream(new File(logDirectory,"log-"+com.calbelix.common.Timestamps.fileStamp()+".log"),true);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			if (null != outputStream) {
				
				outputStream.write((com.calbelix.common.Timestamps.lineStamp()+"  "+strings +"\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (null != outputStream) {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 开始
	 */
	public void start() {
		// A Thread can run only once, so a finished thread is replaced by a new one. The isAlive
		// check then keeps a running thread from being started twice.
		if (null == logcatThread || logcatThread.getState() == Thread.State.TERMINATED) {
			logcatThread = new LogcatThread(String.valueOf(pid), logDirectory);
		}
		if (logcatThread.isAlive()) {
			return;
		}
			logcatThread.start();
	}

	/**
	 * 停止
	 */
	public void stop() {
		// Dropping the reference lets the next start create a new thread even while this one is
		// still blocked waiting for a line.
		if (logcatThread != null) {
			logcatThread.quit();
			logcatThread = null;
		}
	}

	/**
	 * 抓取日志线程
	 * 
	 * 
	 */
	private class LogcatThread extends Thread {
		// 读取日志的进程
		private Process process;
		// 缓冲读取器
		private BufferedReader reader = null;
		// 过滤器
		private String filter;
		// 线程控制变量
		private volatile boolean running = true;
		// logcat命令
		String command = null;
		// 日志输出流
		private FileOutputStream output = null;

		/**
		 * 构造函数
		 * 
		 * @param filter
		 * @param logDirectory
		 */
		public LogcatThread(String filter, String logDirectory) {
			this.filter = filter;
			try {
				// The output file is opened here and closed at the end of run, so each
				// LogcatThread instance writes for one run only.
				output = new FileOutputStream(new File(logDirectory,"mobileiq-"+com.calbelix.common.Timestamps.fileStamp()+".log"),true);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// Filter spec asking for error, info and debug output from all tags.
			command = "logcat " + "*:e *:i *:d";
		}

		/**
		 * 停止进行并退出
		 */
		public void quit() {
			running = false;
		}

		@Override
		public void run() {
			try {
				// 开始抓取
				process = Runtime.getRuntime().exec(command);
				reader = new BufferedReader(new InputStreamReader(process
						.getInputStream()), 1024);
				String line = null;
				// running is checked before each blocking readLine and again after it, so a quit
				// during the wait drops the line that ended the wait.
				while (running && (line = reader.readLine()) != null) {
					if (!running) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					// The filter is the process id as text, so a line is kept only if it contains
					// that number anywhere.
					if (null != output && line.contains(filter)) {
						//判断日志行
						line = com.calbelix.common.Timestamps.lineStamp()+ "  " + line + "\n";
						output.write(line.getBytes());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The logcat child is destroyed first, then the reader and output are closed and
				// cleared.
				if (process != null) {
					process.destroy();
					process = null;
				}
				
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					output = null;
				}
			}
		}

	}

}
