package com.ralvivan.support.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command line through "sh -c" and returns its output lines (empty when it cannot run).
 */
public final class ShellExecutor {
    public static List<String> execute(String command) {
        List<String> lines = new ArrayList<>();
        Process p = null;
        try {
            p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) lines.add(line);
            }
            p.waitFor();
        } catch (Exception e) {
            Logger.e("ShellExecutor", command + ": " + e);
        } finally {
            if (p != null) p.destroy();
        }
        return lines;
    }
}
