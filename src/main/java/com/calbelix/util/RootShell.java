package com.calbelix.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Provides utility methods for running a shell command.
 */
public class RootShell {

	public static String lastOutput;

	public static final String SU_COMMAND = "su";
	public static final String SH_COMMAND = "sh";
	public static final String EXIT_COMMAND = "exit\n";
	public static final String NEWLINE = "\n";

	/**
	 * Returns true if the device is rooted.
	 */
	public static boolean isRooted(String tag) {
		CommandResult r = runCommandWithOutput(tag, "echo root", true, false);
		return r.exitCode == 0;
	}

	public static CommandResult runCommand(String tag, String command, boolean asRoot) {
		return runCommands(tag, new String[] { command }, asRoot, true);
	}

	public static CommandResult runCommandWithOutput(String tag, String command, boolean asRoot, boolean hasOutput) {
		return runCommands(tag, new String[] { command }, asRoot, hasOutput);
	}

	public static CommandResult runCommandList(String tag, List<String> cmds, boolean asRoot, boolean hasOutput) {
		String[] cmdArr = null;
		if (cmds != null) cmdArr = cmds.toArray(new String[0]);
		return runCommands(tag, cmdArr, asRoot, hasOutput);
	}

	/**
	 * Runs the specified commands in a shell, as root if asked.
	 *
	 * @param tag
	 *            the prefix of the output line whose rest is returned as output
	 * @param commands
	 *            the commands
	 * @param asRoot
	 *            true to run the commands with su, false with sh
	 * @param hasOutput
	 *            true to collect the output of the commands
	 * @return the result of the commands
	 */
	public static CommandResult runCommands(String tag, String[] commands, boolean asRoot, boolean hasOutput) {
		if (commands == null || commands.length == 0) {
			return new CommandResult(tag, -1, null, "空命令");
		}

		int exitCode = -1;
		Process process = null;
		DataOutputStream os = null;
		BufferedReader br = null;
		BufferedReader er = null;
		StringBuilder builder = null;
		StringBuilder errBuilder = null;

		try {
			process = Runtime.getRuntime().exec(asRoot ? SU_COMMAND : SH_COMMAND);
			os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				if (command != null) {
					os.write(command.getBytes());
					os.writeBytes(NEWLINE);
					os.flush();
				}
			}
			os.writeBytes(EXIT_COMMAND);
			os.flush();

			if (hasOutput) {
				builder = new StringBuilder();
				errBuilder = new StringBuilder();
				br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				er = new BufferedReader(new InputStreamReader(process.getErrorStream()));

				String line;
				while ((line = br.readLine()) != null) {
					builder.append(line);
					builder.append(NEWLINE);
				}

				String errLine;
				while ((errLine = er.readLine()) != null) {
					errBuilder.append(errLine);
				}
			}
			exitCode = process.waitFor();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (er != null) {
					er.close();
				}
				if (br != null) {
					br.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		}
		return new CommandResult(tag, exitCode, builder == null ? null : builder.toString(),
				errBuilder == null ? null : errBuilder.toString());

	}

	public static class CommandResult {

		/**
		 * exit code of the commands
		 */
		public int exitCode;

		/**
		 * rest of the first output line that starts with the tag
		 */
		public String output;

		/**
		 * error msg
		 */
		public String error;

		/**
		 * Creates a new CommandResult instance.
		 *
		 * @param exitCode
		 *            an exit code
		 */
		public CommandResult(int exitCode) {
			this.exitCode = exitCode;
		}

		/**
		 * Creates a new CommandResult instance.
		 *
		 * @param tag
		 *            the prefix of the output line to keep
		 * @param exitCode
		 *            an exit code
		 * @param output
		 *            a output of command
		 * @param error
		 *            a error output of command
		 */
		public CommandResult(String tag, int exitCode, String output, String error) {
			this.exitCode = exitCode;
			this.output = new RootShell().new TextValueFinder().findValue(tag, output);
			this.error = error;
		}

	}

	public interface ValueFinder {

		String findValue(String tag, String content);
	}

	public class TextValueFinder implements ValueFinder {

		@Override
		public String findValue(String tag, String content) {
			if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(content)) {
				String[] texts = content.split(NEWLINE);

				for (String text : texts) {
					if (text.startsWith(tag)) {
						return text.substring(tag.length());
					}
				}
			}
			return "";
		}
	}

}
