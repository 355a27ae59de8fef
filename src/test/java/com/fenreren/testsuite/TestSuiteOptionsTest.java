/*
 * Checks that each options class prints only its own options in its usage text, each option as a
 * tab, its name and its argument type.
 */
package com.fenreren.testsuite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenreren.testsuite.java.JavaTestSuiteOptions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestSuiteOptionsTest {

	private static String usage(TestSuiteOptions options) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure every line printed reaches the buffer before toString reads it.
		options.printUsage(new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void eachOptionsClassPrintsItsOwnUsage() {
		String plain = usage(new TestSuiteOptions());
		String java = usage(new JavaTestSuiteOptions());
		assertTrue(plain.contains("\tlockPort <int>"));
		assertTrue(plain.contains("\tjvm <executable>"));
		assertFalse(plain.contains("testIgnoredPath"));
		assertTrue(java.contains("\ttestIgnoredPath <path>"));
		assertFalse(java.contains("lockPort"));
	}
}
