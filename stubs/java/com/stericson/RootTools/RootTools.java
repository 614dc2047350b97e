/*
 * Stand-in for the RootTools library (no registry here serves it): the members the app calls,
 * run through this machine's su. The system property "roottools.su" may name another su
 * command, so that a phone without su, or one whose su refuses, can be played.
 */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RootTools {

	static String su() {
		return System.getProperty("roottools.su", "su");
	}

	// Whether the su command can be found, as a path or on the PATH
	public static boolean isRootAvailable() {
		String su = su();
		if (su.contains("/")) {
			return new File(su).canExecute();
		}
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, su).canExecute()) {
				return true;
			}
		}
		return false;
	}

	// Whether su runs a command as uid 0
	public static boolean isAccessGiven() {
		try {
			for (String line : sendShell("id")) {
				if (line.startsWith("uid=0(") || line.startsWith("uid=0 ")) {
					return true;
				}
			}
		} catch (Exception e) {
			// su is missing or refused
		}
		return false;
	}

	// Runs the command through su and returns the lines it prints
	public static List<String> sendShell(String command)
			throws IOException, InterruptedException, RootToolsException {
		java.lang.Process process = new ProcessBuilder(su(), "-c", command)
				.redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		}
		reader.close();
		if (process.waitFor() != 0) {
			throw new RootToolsException("su -c " + command + " exited with " + process.exitValue());
		}
		return lines;
	}
}
