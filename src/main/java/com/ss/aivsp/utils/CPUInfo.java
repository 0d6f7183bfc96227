package com.ss.aivsp.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU times read from /proc, both in clock ticks, so that getProcessCpuInfo() / getTotalCpuInfo()
 * is this process's share of the machine's CPU time.
 */
public class CPUInfo {

	/**
	 * The sum of the fields of the "cpu" line of /proc/stat; 0 when it cannot be read.
	 */
	public static long getTotalCpuInfo() {
		String line = readLine("/proc/stat");
		if (line == null) {
			return 0;
		}
		String[] fields = line.trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < fields.length; i++) {
			total += Long.parseLong(fields[i]);
		}
		return total;
	}

	/**
	 * utime + stime + cutime + cstime of /proc/self/stat; 0 when it cannot be read.
	 */
	public static long getProcessCpuInfo() {
		String line = readLine("/proc/self/stat");
		if (line == null) {
			return 0;
		}
		// The process name, in brackets, may hold spaces, so fields are counted after its last
		// ')': there the state (field 3) is fields[0] and utime (field 14) is fields[11].
		String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
		long ticks = 0;
		for (int i = 11; i <= 14; i++) {
			ticks += Long.parseLong(fields[i]);
		}
		return ticks;
	}

	private static String readLine(String path) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
