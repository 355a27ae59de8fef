package com.fenreren.testsuite.ant;

import com.fenreren.testsuite.TestSuite;
import com.fenreren.testsuite.TestSuiteOptions;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.Difference;
import org.apache.tools.ant.types.resources.Intersect;
import org.apache.tools.ant.types.resources.Union;

/**
 * The Java integration test-suite for running automatically tests and reporting
 * them as a JUnit report.
 */
public class TestSuiteTask extends Task {

	/**
	 * The Harness of the test-suite.
	 */
	private final TestSuite	testSuite			= newTestSuite();

	/**
	 * The path containing the tests given by the user in the ant file.
	 */
	private Path			testPath;

	/**
	 * The path containing the tests to ignore given by the user in the ant
	 * file.
	 */
	private Path			testIgnoredPath;

	/**
	 * Additional classpath provided by the user.
	 */
	private Path			additionalClasspath;

	/**
	 * Called from the field initializer, so it runs while this task is still being constructed: an
	 * override runs before any field declared in a subclass is initialized.
	 */
	public TestSuite newTestSuite() {
		return new TestSuite();
	}


	/**
	 * Sets the time out.
	 * 
	 * @param timeOut
	 *            time in seconds allocated for executing a test
	 */
	public void setTimeOut(String timeOut) {
		getOptions().setTimeOut(timeOut);
	}

	/**
	 * Sets the port.
	 * 
	 * @param port
	 *            lock port
	 */
	public void setlockPort(String port) {
		getOptions().setLockPort(port);
	}

	/**
	 * Sets the verbose level.
	 * 
	 * @param verboseLevel
	 *            control the level at which messages are reported (error,
	 *            warning, verbose, debug)
	 */
	public void setVerboseLevel(String verboseLevel) {
		getOptions().setVerboseLevel(verboseLevel);
	}

	/**
	 * Sets the output dir.
	 * 
	 * @param outputDir
	 *            directory where to output the reports of the test-suite
	 */
	public void setOutputDir(String outputDir) {
		getOptions().setOutputDir(outputDir);
	}

	/**
	 * Sets the name of the product that is being tested.
	 * 
	 * @param testedProduct
	 *            name of the tested product
	 */
	public void setProductName(String testedProduct) {
		getOptions().setProductName(testedProduct);
	}

	/**
	 * Rename the generated report with this name.
	 * 
	 * @param reportName
	 *            desired name of the final report without extension
	 */
	public void setReportName(String reportName) {
		getOptions().setReportName(reportName);
	}

	/**
	 * Sets the label to uniquely identifies a testsuite output some results.
	 * 
	 * @param label
	 *            tries to uniquely identify the testsuite
	 */
	public void setLabel(String label) {
		getOptions().setLabel(label);
	}

	/**
	 * Sets the name of the property where the path to the final report is
	 * stored.
	 * 
	 * @param testsuiteReportFileProperty
	 *            name of the property
	 */
	public void setTestsuiteReportFileProperty(String testsuiteReportFileProperty) {
		getOptions().setTestsuiteReportFileProperty(testsuiteReportFileProperty);
	}

	/**
	 * Sets the name of the property where the directory of the final report
	 * is stored.
	 * 
	 * @param testsuiteReportDirProperty
	 *            name of the property
	 */
	public void setTestsuiteReportDirProperty(String testsuiteReportDirProperty) {
		getOptions().setTestsuiteReportDirProperty(testsuiteReportDirProperty);
	}

	/**
	 * Sets the name of the property where the result of the test-suite is
	 * stored.
	 * 
	 * @param testsuiteResultProperty
	 *            name of the property
	 */
	public void setTestsuiteResultProperty(String testsuiteResultProperty) {
		getOptions().setTestsuiteResultProperty(testsuiteResultProperty);
	}

	/**
	 * Sets the ANT script file to execute for running a test.
	 * 
	 * @param harnessScript
	 *            file to launch for every tests.
	 */
	public void setHarnessScript(String harnessScript) {
		getOptions().setHarnessScript(harnessScript);
	}

	/**
	 * Sets the extension of file that contains the custom properties applied to
	 * each test.
	 * 
	 * @param customPropertiesExtension
	 *            extension of the custom properties and enable them (disabled
	 *            by default)
	 */
	public void setCustomPropertiesExtension(String customPropertiesExtension) {
		getOptions().setCustomPropertiesExtension(customPropertiesExtension);
		// Giving an extension is the only way this task enables custom properties.
		getOptions().setCustomPropertiesEnabled(true);
	}

	/**
	 * Sets the properties to apply to every tests.
	 * 
	 * @param commonProperties
	 *            file containing the common properties to apply to every tests
	 *            (may be overridden by custom properties)
	 */
	public void setCommonProperties(String commonProperties) {
		getOptions().setCommonProperties(commonProperties);
	}

	/**
	 * Sets the vm used to launch the tests.
	 * 
	 * @param jvm the jvm used to launch the ants file.
	 */
	public void setJvm(String jvm) {
		getOptions().setJvm(jvm);
	}

	/**
	 * Sets the vm arguments of the jvm used to launch the tests.
	 * 
	 * @param vmArgs the vm arguments of the jvm used to launch the tests.
	 */
	public void setJvmArgs(String vmArgs) {
		getOptions().setVMArgs(vmArgs);
	}

	/**
	 * Sets the path containing the tests.
	 * 
	 * @param path the path containing the tests.
	 */
	public void addConfiguredTestPath(Path path) {
		// Resolve references down to the actual path
		while (path.isReference()) {
			// Follows refid chains until a concrete path is reached. The cast throws
			// ClassCastException if a reference points to something other than a Path.
			path = (Path) path.getRefid().getReferencedObject();
		}
		testPath = path;
	}
	
	/**
	 * Sets the path of the tests that are also specified in the tests path in order to ignore them in the report.
	 * 
	 * @param path the path containing the tests to ignore.
	 */
	public void addConfiguredTestIgnoredPath(Path path) {
		// Resolve references down to the actual path
		while (path.isReference()) {
			path = (Path) path.getRefid().getReferencedObject();
		}
		testIgnoredPath = path;
	}

	/**
	 * Adds additional classpath entries that will be provided to the launched
	 * tests.
	 * 
	 * @param path the path containing the entries of the classpath.
	 */
	public void addConfiguredAdditionalClasspath(Path path) {
		// Resolve references down to the actual path
		while (path.isReference()) {
			path = (Path) path.getRefid().getReferencedObject();
		}
		additionalClasspath = path;
	}
	
	/**
	 * Sets the number of retry for each failing test.
	 * 
	 * @param retryCount number of retry
	 */
	public void setRetryCount(String retryCount) {
        getOptions().setRetryCount(retryCount);
    }
	
	/**
	 * Sets an ANT conditional aspect to retry a test.
	 * 
	 * @param retryIf if aspect
	 */
	public void setRetryIf(String retryIf) {
        getOptions().setRetryIf(retryIf);
    }
	
	/**
     * Sets an ANT conditional aspect to retry a test.
     * 
     * @param retryUnless unless aspect
     */
    public void setRetryUnless(String retryUnless) {
        getOptions().setRetryUnless(retryUnless);
    }
    
    /**
     * Sets a conditional aspect to ignore an incorrect test.
     * 
     * @param ignoreIf if aspect
     */
    public void setIgnoreIf(String ignoreIf) {
        getOptions().setIgnoreIf(ignoreIf);
    }
	
	public void execute() {
		// Adds the common classpath entries
		if (additionalClasspath != null) {
			// Each entry of the additional classpath is passed to the options separately.
			for (String path : additionalClasspath.list()) {
				getOptions().addClasspathEntry(path);
			}
		}
		// Compute the real testPath and testIgnoredPath
		if (testIgnoredPath == null) {
			getOptions().setCommonParentFolder(StringUtils.getCommonPrefix(testPath.list()));
			for (String path : testPath.list()) {
				getOptions().addTestFile(path, false);
			}
		} else {
			// Ignoring only applies to entries that are also in testPath. Ignored entries outside
			// testPath land in neither set and are never added.
			Intersect intersect = new Intersect();
			Difference difference = new Difference();
			Union union = new Union();
			union.add(testPath);
			intersect.add(testPath);
			// testPath must be added to difference before intersect, because a Difference keeps
			// what is in its first collection and not in any later one. The result is testPath
			// minus the ignored tests.
			difference.add(testPath);
			intersect.add(testIgnoredPath);
			// This union holds the same entries as testPath, since intersect is a subset of it.
			// The common folder is therefore computed over the same entries as in the branch
			// without ignored tests.
			union.add(intersect);
			difference.add(intersect);
			getOptions().setCommonParentFolder(StringUtils.getCommonPrefix(union.list()));
			for (Iterator<?> notToIgnore = difference.iterator(); notToIgnore.hasNext();) {
				getOptions().addTestFile(notToIgnore.next().toString(), false);
			}
			// Ignored tests are still registered, but flagged with true, so they stay in the set
			// handed to the suite instead of being dropped.
			for (Iterator<?> toIgnore = intersect.iterator(); toIgnore.hasNext();) {
				getOptions().addTestFile(toIgnore.next().toString(), true);
			}
		}
		// execute the test-suite
		boolean testsuiteResult = testSuite.runTestSuite();
		// The path is built from the suite directory, a separator, the report name and ".xml". For
		// example, a directory "out" and a report name "r" give "out/r.xml" on Unix.
		String testsuiteReportFile = testSuite.getTestsuiteDirName() + File.separatorChar + getOptions().getReportName() + ".xml";
		// These properties are set only after runTestSuite returns, so the build can read the
		// result and the report locations.
		getProject().setProperty(getOptions().getTestsuiteResultProperty(), String.valueOf(testsuiteResult));
		getProject().setProperty(getOptions().getTestsuiteReportFileProperty(), testsuiteReportFile);
		getProject().setProperty(getOptions().getTestsuiteReportDirProperty(), testSuite.getTestsuiteDirName());
	}

	/**
	 * All setters write straight into the suite's options, so execute sees every attribute the
	 * build file set.
	 */
	public TestSuiteOptions getOptions() {
		return testSuite.getOptions();
	}
}
