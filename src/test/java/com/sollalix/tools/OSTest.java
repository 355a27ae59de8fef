/*
 * Runs OS.runCommand with small sh scripts to check captured output, exit codes, a time limit and
 * a command that cannot start.
 */
package com.sollalix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OSTest {

	@Test
	public void runCommandCollectsTheOutputAndReturnsTheExitCode() {
		StringBuffer out = new StringBuffer();
		StringBuffer err = new StringBuffer();
		assertEquals(3, OS.runCommand(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" }, null, 10, out, err));
		assertEquals("out\n", out.toString());
		assertEquals("err\n", err.toString());
		out.setLength(0);
		OS.runCommand(new String[] { "sh", "-c", "printf 'h\\303\\251llo'" }, null, 10, out, err);
		// The expected String is built with the platform default charset, so the output must be
		// decoded the same way.
		assertEquals(new String(new byte[] { 'h', (byte) 0xc3, (byte) 0xa9, 'l', 'l', 'o' }), out.toString());
	}

	@Test
	public void runCommandEndsACommandPastItsTime() {
		StringBuffer out = new StringBuffer();
		long start = System.currentTimeMillis();
		// A one-second limit against a 60-second sleep; output written before the kill must still
		// be kept.
		assertEquals(OS.WatchdogExit, OS.runCommand(new String[] { "sh", "-c", "echo started; sleep 60" }, null, 1, out, out));
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertEquals("started\n", out.toString());
	}

	@Test
	public void runCommandThatCannotStartReturnsOneWithItsStackTrace() {
		StringBuffer out = new StringBuffer();
		// No error buffer is given, so the start failure's stack trace is expected in out.
		assertEquals(1, OS.runCommand(new String[] { "/no/such/command" }, null, 10, out, null));
		assertTrue(out.toString(), out.toString().contains("java.io.IOException"));
	}
}
