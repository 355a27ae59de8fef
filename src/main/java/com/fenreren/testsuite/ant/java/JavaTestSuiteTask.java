/*
 * Plugs JavaTestSuite into the generic Ant test-suite task by returning a new instance from its
 * factory method.
 */
package com.fenreren.testsuite.ant.java;

import com.fenreren.testsuite.TestSuite;
import com.fenreren.testsuite.ant.TestSuiteTask;
import com.fenreren.testsuite.java.JavaTestSuite;

public class JavaTestSuiteTask extends TestSuiteTask {

	@Override
	public TestSuite newTestSuite() {
		return new JavaTestSuite();
	}

}
