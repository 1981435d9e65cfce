/*
 * Installs or reinstalls an APK by starting su and feeding it a pm install -r command followed by
 * exit. It waits for the shell to end and then drains the error and standard streams. It reports
 * success only when standard output contains "Success", and any exception is logged and gives
 * false.
 */
package com.calbelix.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SilentInstaller {

	public boolean installApk(String sourcePath) {

		Process process = null;
		DataOutputStream os = null;
		BufferedReader ein = null;
		BufferedReader bin = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			// 覆盖安装; the path is single-quoted so the shell takes it as one argument
			String quotedPath = "'" + String.valueOf(sourcePath).replace("'", "'\\''") + "'";
			// An embedded quote is closed, escaped and reopened, so a'b becomes 'a'\''b'. A null
			// path becomes the text null.
			os.write(("pm install -r " + quotedPath + "\n").getBytes(Charset.forName("utf-8")));
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			ein = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			bin = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String msg = "";
			String errorStream = "";
			String line;
			while ((line = ein.readLine()) != null) {
				errorStream += line;
			}
			while ((line = bin.readLine()) != null) {
				msg += line;
			}
			Log.d("SilentInstall", "install msg is 3333333333333333333");
			Log.d("SilentInstall", "errorStream " + errorStream);
			Log.d("SilentInstall", "msg " + msg);
			return msg.contains("Success");
		} catch (Exception e) {
			Log.e("SilentInstall", e.getMessage(), e);
		} finally {
			try {
				// The streams are closed even after a failure, and an error while closing is only
				// logged.
				if (os != null) {
					os.close();
				}
				if (ein != null) {
					ein.close();
				}
				if (bin != null) {
					bin.close();
				}

			} catch (IOException e) {
				Log.e("TAG", e.getMessage(), e);
			}

		}
		return false;
	}
}
