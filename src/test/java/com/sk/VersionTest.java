/*
 * Checks the command-line entry of Version: with no arguments it prints only the version string,
 * and with -v a report that opens with a heading line and holds a Version line.
 */
package com.sk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	private static String run(String[] args) {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Version.main(args);
		} finally {
			// Restored in finally so a throwing main does not leave later output redirected.
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void printsTheVersionAloneOrTheReportWithDashV() {
		assertEquals(Version.getVersion(), run(new String[0]).trim());
		String report = run(new String[] { "-v" });
		assertTrue(report.startsWith("SK Java Client - Version Info:"));
		assertTrue(report.contains("Version: " + Version.getVersion()));
	}
}
