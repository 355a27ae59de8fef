/*
 * Java variant of the test suite, whose options factory returns a new JavaTestSuiteOptions on each
 * call.
 */
package com.fenreren.testsuite.java;

import com.fenreren.testsuite.TestSuite;
import com.fenreren.testsuite.TestSuiteOptions;

public class JavaTestSuite extends TestSuite {

	@Override
	public TestSuiteOptions newOptions(){
		return new JavaTestSuiteOptions();
	}
}
