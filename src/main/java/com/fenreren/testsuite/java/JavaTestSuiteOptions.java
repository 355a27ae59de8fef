/*
 * Turns compiled class files into test cases for the Java test suite, and prints the suite's usage
 * text. addTestFile reads the class name from the file's bytecode through getClassFromFile. It
 * then locates that name inside the file path to split off the class-path root, and appends a
 * TestCase to the inherited tests list. A file whose handling throws anything is logged as a
 * warning and not added.
 */
package com.fenreren.testsuite.java;

import com.fenreren.testsuite.TestCase;
import com.fenreren.testsuite.TestSuiteLogger;
import com.fenreren.testsuite.TestSuiteOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.objectweb.asm.ClassReader;

public class JavaTestSuiteOptions extends TestSuiteOptions {

	@Override
	public void addTestFile(String testfilePath, boolean ignored) {
		File testFile = new File(testfilePath);
		// Starts empty so the NoClassDefFoundError warning can still be built when the name was
		// never read.
		String testName = "";
		String testCustomProperties = getCustomPropertiesPathForTest(testfilePath);
		try {
			// ASM yields the internal name with slashes, e.g. "com/acme/FooTest".
			testName = getClassFromFile(testfilePath);
			// Remove everything before the test in order to get the class path without the parent folder
			int lastIndex = testfilePath.lastIndexOf(testName);
			// On Windows the path uses backslashes, so "com/acme/FooTest" is not found and the
			// search is retried as "com\acme\FooTest".
			if (lastIndex < 0) {
				lastIndex = testfilePath.lastIndexOf(testName.replace('/', '\\'));
			}
			// Example: in "/build/classes/com/acme/FooTest.class" the name starts at 15, so
			// substring(0, 14) gives "/build/classes" without the trailing separator. If neither
			// form matched, lastIndex is -1, substring throws, and the Throwable handler reports
			// the file as not a Java class.
			String testPath = testfilePath.substring(0, lastIndex - 1);
			// Converts to the dotted binary name, e.g. "com.acme.FooTest".
			testName = testName.replace('/', '.');
			tests.add(new TestCase(testFile, testCustomProperties, testPath, testName, ignored));
		} catch (NoClassDefFoundError e) {
			TestSuiteLogger.getLogger().warning(testName + " contains an unresolved dependency, " + e.getMessage() + ".");
		} catch (Throwable e) {
			TestSuiteLogger.getLogger().warning(testFile + " is not a Java class.");
		}
	}
	
	/**
	 * Returns the internal, slash-separated class name read by ASM. The finally block closes the
	 * stream even when ClassReader rejects the bytes.
	 */
	protected String getClassFromFile(String testfile) throws IOException {
		InputStream inputStream = new FileInputStream(testfile);
		try {
			ClassReader cl = new ClassReader(inputStream);
			return cl.getClassName();
		} finally {
			inputStream.close();
		}
	}
	
	@Override
	public void printUsage(PrintStream out) {
		// The defaults in this text are descriptive only; this method neither parses nor applies
		// any option.
		out.println("NAME & SYNOPSIS");
		out.println("\tIS2T Test-suite");
		out.println("\tTestSuite [options]");
		out.println();
		out.println("OPTIONS [ATTRIBUTES]");
		out.println("\ttimeOut <int>");
		out.println("\t\ttime in seconds allocated for executing a test (default 60)");
		out.println("\tverboseLevel <string> [error, warning, verbose, debug]");
		out.println("\t\tcontrol the level at which messages are reported (default info)");
		out.println("\toutputDir < file>");
		out.println("\t\tdirectory where to output the reports of the test-suite");
		out.println("\ttestedProduct <string>");
		out.println("\t\tname of the tested product (default TestSuite)");
		out.println("\treportName <string>");
		out.println("\t\tname of the final output report, without extension (default testsuite-report)");
		out.println("\tlabel <string>");
		out.println("\t\tlabel that tries to uniquely identify the testsuite (default System.currentTimeMillis())");
		out.println("\tharnessScript < file>");
		out.println("\t\tANT script to launch for every test");
		out.println("\tcustomPropertiesExtension <.extension>");
		out.println("\t\textension of the custom properties for each test (default: custom properties disabled)");
		out.println("\tcommonProperties < file>");
		out.println("\t\tfile containing the common properties to apply to every tests (may be overridden by custom properties)");
		out.println("\ttestsuiteResultProperty <property>");
		out.println("\t\tName of the property where is stored the result of the testsuite (default testsuite.result.property)");
		out.println("\ttestsuiteReportFileProperty <property>");
		out.println("\t\tName of the property where is stored the path to the final junit report of the testsuite (default testsuite.report.file)");
		out.println("\ttestsuiteReportDirProperty <property>");
		out.println("\t\tName of the property where is stored the path to the directory of the final junit report of the testsuite (default testsuite.report.dir)");
		out.println();
		out.println("OPTIONS [NESTED]");
		out.println("\ttestPath <path>");
		out.println("\t\tpath containing the whole tests");
		out.println("\ttestIgnoredPath <path>");
		out.println("\t\tpath containing tests to run but ignore in the final report");
		out.println();
	}
}
