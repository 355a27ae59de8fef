/*
 * Runs a list of tests one after another, each in its own Java process that starts the Ant
 * launcher on a harness build file, and records the outcomes in a Report and in counters.
 * runTestSuite first calls isValid, which also sets nbTests, then reads java.library.path from the
 * common properties file. For each test it resolves a name and timeout, makes the name unique,
 * builds the command with generateCommand and hands it to launchTest, repeating the test while
 * launchTest asks for a retry. launchTest runs the process through runTestCommand, which can
 * serialize runs across processes through a port lock, then decides ignore and retry and passes
 * the result to reportTestResult, which updates counters and report entries.
 */
package com.fenreren.testsuite;

import com.fenreren.testsuite.messages.Messages;
import com.fenreren.testsuite.report.JUnitReport;
import com.fenreren.testsuite.report.Report;
import com.sollalix.tools.OS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.types.Commandline;

/**
 * main launcher of testsuite
 *
 */
public class TestSuite {

	/**
	 * Built at field initialization through the overridable newOptions, so a subclass can supply
	 * another options type.
	 */
	private final TestSuiteOptions options = newOptions();

	/**
	 * nbTests is set by isValid; success, failure and unknown counters grow only for attempts that
	 * are neither ignored nor followed by a retry.
	 */
	private int nbTests;
	private int nbSuccesses;
	private int nbFailures;
	private int nbUnknowns;
	private int nbIgnored;
	private int nbTriedAgain;

	/**
	 * Replaced by a new report on each runTestSuite call; null before the first run.
	 */
	private Report report;

	/**
	 * Factory hooks: overriding newOptions or newReport changes the options or report type without
	 * touching the run logic.
	 */
	public TestSuiteOptions newOptions() {
		return new TestSuiteOptions();
	}

	public Report newReport() {
		return new JUnitReport(this);
	}

	public Report getReport() {
		return report;
	}

	/**
	 * Returns false if validation fails, if any counted test failed or ended unknown, or if the
	 * counters do not add up to nbTests.
	 */
	public boolean runTestSuite() {

		if (!isValid()) {
			return false;
		}

		String commonProperties = getOptions().getCommonProperties();
		String harnessScript = getOptions().getHarnessScript();
		String commonParentFolder = getOptions().getCommonParentFolder();
		boolean customPropertiesEnabled = getOptions().getCustomPropertiesEnabled();
		int timeOut = getOptions().getTimeOut();
		String jvm = getOptions().getJvm();

		String javaLibraryPath = null;
		// A missing file, or a null path (FileInputStream throws on it), is caught here, leaving
		// javaLibraryPath null so no -Djava.library.path is emitted; an absent property gives "",
		// which is skipped the same way.
		try (FileInputStream in = new FileInputStream(commonProperties)) {
			Properties searchingPath = new Properties();
			searchingPath.load(in);
			javaLibraryPath = searchingPath.getProperty("java.library.path", "");
		} catch (Exception e) {
			// if we cannot find the library path, keep going with the JVM
			// default value
			TestSuiteLogger.getLogger().warning(Messages.WarningCommonPropertiesProblem);
		}

		this.report = newReport();

		List<TestCase> tests = getOptions().getTests();

		List<String> alreadyUsedTestsNames = new LinkedList<String>();

		// Child classpath order: the ant-launcher jar first, then the additional entries, then
		// this JVM's own classpath, joined by File.pathSeparator.
		String classpath = System.getProperty("ant.library.dir") + "/ant-launcher.jar";
		for(String s : getOptions().getAdditionalClasspathEntries()) {
			classpath += File.pathSeparator+s;
		}
		String javaClasspath = System.getProperty("java.class.path");
		if (javaClasspath != null && (!javaClasspath.isEmpty())) {
			classpath += File.pathSeparator+javaClasspath;
		}
		int maxRetryCount = options.getRetryCount();

		report.open();
		try {
			// Loops up to nbTests from isValid rather than tests.size(), so the test list must
			// hold at least nbTests entries.
			for (int testId = 0; testId < nbTests; testId++) {
				TestCase currentTestCase = tests.get(testId);
				String currentTestClassName = currentTestCase.getClassName();
				String currentTestName = currentTestClassName;
				String currentTestAbsolutePath = currentTestCase.getFile().getAbsolutePath();
				String currentTestDir = currentTestCase.getClasspath();
				String currentTestCustomProperties = currentTestCase.getCustomProperties();
				int currentTestTimeOut = timeOut;
				boolean currentTestIsIgnored = currentTestCase.isIgnored();

				// try to set a custom running environment
				if (customPropertiesEnabled) {
					// With a null properties path the open throws and is caught like a missing
					// file; a non-numeric timeout throws after any name override has been applied,
					// so that override stays in effect.
					try (FileInputStream in = new FileInputStream(currentTestCustomProperties)) {
						Properties searchingPath = new Properties();
						searchingPath.load(in);

						// accepted custom properties: timeout, name,
						TestSuiteLogger.getLogger().info(Messages.InfoCustomPropertyFileFound + currentTestCustomProperties);

						// custom name for this test
						String applicationTestName = searchingPath.getProperty("testsuite.test.name", "");
						if (!applicationTestName.isEmpty()) {
							currentTestName = applicationTestName;
							TestSuiteLogger.getLogger().info(Messages.InfoOverriddenOutputName + currentTestName);
						}

						// custom timeout
						int overriddenTimeOut = Integer.parseInt(searchingPath.getProperty("testsuite.test.timeout", "-1"));
						// The -1 default, or any negative value, keeps the global timeout; 0 is
						// accepted as an override.
						if (overriddenTimeOut >= 0) {
							currentTestTimeOut = overriddenTimeOut;
							TestSuiteLogger.getLogger().info(Messages.InfoOverriddenTimeOut + currentTestTimeOut);
						}

					} catch (Exception e) {
						// no usable custom property file, keep going with
						// the default settings
						TestSuiteLogger.getLogger().info(Messages.InfoCustomPropertyFileNotFound + currentTestCustomProperties);
					}

				}

				if (currentTestName == null || currentTestName.isEmpty()) {
					// try to build a default name, the test name should be, as
					// much as possible, the name of the class : com.fenreren.Test
					// for example

					// if the test path is within the given common parent folder
					// the name we take is then made of the package name
					// (replacing file separator with "." and removing .class
					// extension)
					// Else it is the name of the container folder plus the
					// file's name (no .class extension)
					if (currentTestAbsolutePath.startsWith(commonParentFolder)) {
						// Example: commonParentFolder "/w/classes/" and path
						// "/w/classes/com/x/FooTest.class" leave "com/x/FooTest.class", which
						// becomes "com.x.FooTest".
						currentTestName = currentTestAbsolutePath.substring(commonParentFolder.length());
						if (currentTestName.contains(File.separator)) // file is
							// in a
							// package
							currentTestName = currentTestName.replaceFirst("\\.class$", "").replace(File.separatorChar, '.');
						else
							// file at the root of the package
							currentTestName = new File(currentTestAbsolutePath).getName().replaceFirst("\\.class$", "");
					} else { // file is outside commonParentFolder
						// Example: "/tmp/t/A.class" gives parent "/tmp/t" and the name ".tmp.t.A".
						File f = new File(currentTestAbsolutePath);
						currentTestName = f.getParent().replace(File.separatorChar, '.') + '.' + f.getName().replaceFirst("\\.class$", "");
					}
				}

				/*
				 * If the test fails, try it again, up to maxRetryCount times.
				 */
				boolean requireRetry = false; // need to try in case of failure
				// The loop runs at most maxRetryCount + 1 attempts; with maxRetryCount 0 it runs
				// exactly once.
				int retryCount = 0; // 0: first try, 1+ : retry index
				String firstTestName = currentTestName;
				do {

					// Only the first retry increments nbTriedAgain, so it counts tests retried at
					// least once, not retry attempts.
					if (retryCount == 1) {
						// Test seems to fail the first time, update counter
						// just once
						this.nbTriedAgain++;
					}
					// Retry names derive from the name before de-duplication: "com.x.A" then
					// "com.x.A_retry1", "com.x.A_retry2".
					if (retryCount > 0)
						currentTestName = firstTestName + "_retry" + retryCount;
					// test name is added with a suffix to ensure uniqueness
					// among all the tests, even over retry
					String applicationTestNameTmp = currentTestName;
					// alreadyUsedTestsNames spans the whole run; if "com.x.A" is taken the loop
					// tries "com.x.A_1", "com.x.A_2" and so on, giving every attempt its own
					// report entry and basedir.
					int i = 0;
					while (alreadyUsedTestsNames.contains(applicationTestNameTmp)) {
						applicationTestNameTmp = currentTestName + "_" + ++i;
					}
					currentTestName = applicationTestNameTmp;
					alreadyUsedTestsNames.add(currentTestName);
					report.prepareTestBeforeRunning(currentTestName);

					String[] command = generateCommand(javaLibraryPath, currentTestDir, commonProperties, currentTestCustomProperties, currentTestName, currentTestClassName,
							currentTestAbsolutePath, classpath, harnessScript, jvm);

					TestSuiteLogger.getLogger().info("Running test (" + (testId + 1) + "/" + nbTests + "): " + currentTestAbsolutePath);
					if (retryCount > 0) {
						TestSuiteLogger.getLogger().info("Retry " + retryCount + "/" + maxRetryCount);
					}
					if (currentTestClassName != null && !currentTestClassName.isEmpty()) {
						TestSuiteLogger.getLogger().info("Test classname: " + currentTestClassName);
					}
					TestSuiteLogger.getLogger().info("Test output name: " + currentTestName);
					if (TestSuiteLogger.getLogger().getLevel().intValue() <= Level.FINEST.intValue()) {
						TestSuiteLogger.getLogger().finest("OS Command:");
						for (String commandArg : command) {
							TestSuiteLogger.getLogger().finest(commandArg);
						}
					}
					// retryAllowed is false on attempt maxRetryCount, so the last attempt cannot
					// ask for a retry and its result is counted; with maxRetryCount 2, attempts 0
					// and 1 may retry, attempt 2 may not.
					requireRetry = launchTest(currentTestName, command, currentTestTimeOut, currentTestIsIgnored, retryCount < maxRetryCount, retryCount);
					retryCount++;
				} while (requireRetry && retryCount <= maxRetryCount);
			}
		} finally {
			// Closing in finally keeps the report closed even when a test launch throws.
			report.close();
		}
		if (nbUnknowns != 0 || nbFailures != 0) {
			TestSuiteLogger.getLogger().warning(Messages.WarningSomeTestsFailed + (nbFailures + nbUnknowns) + " tests have gone wrong.");
			return false;
		}
		// Holds only when each test produced exactly one final outcome, counted or ignored.
		if (nbTests != nbFailures + nbUnknowns + nbSuccesses + nbIgnored) {
			TestSuiteLogger.getLogger().warning(Messages.WarningSomeTestsNotStarted);
			return false;
		}
		return true;
	}

	/**
	 * Missing output dir, a null or absent harness script, or zero tests is fatal; a bad timeout
	 * or verbose level is replaced by its default; common properties problems only warn.
	 */
	private boolean isValid() {
		String outputDir;
		if ((outputDir = getOptions().getOutputDir()) == null || outputDir.isEmpty()) {
			// no output dir given
			TestSuiteLogger.getLogger().severe(Messages.ErrorNoOutputDir);
			return false;
		}
		if (getOptions().getTimeOut() == TestSuiteOptions.BAD_TIME_OUT) {
			TestSuiteLogger.getLogger().warning(Messages.WarningBadTimeOut + TestSuiteOptions.DEFAULT_TIME_OUT);
			getOptions().setTimeOut(TestSuiteOptions.DEFAULT_TIME_OUT);
		}
		if (getOptions().getVerboseLevel() == TestSuiteOptions.BAD_VERBOSE_LEVEL) {
			TestSuiteLogger.getLogger().warning(Messages.WarningBadVerboseLevel + TestSuiteOptions.DEFAULT_VERBOSE_LEVEL);
			getOptions().setVerboseLevel(TestSuiteOptions.DEFAULT_VERBOSE_LEVEL);
		}

		String harnessScript;
		if ((harnessScript = getOptions().getHarnessScript()) == null) {
			// ANT harness test script file not given
			TestSuiteLogger.getLogger().severe(Messages.ErrorMissingHarnessScriptFile);
			return false;
		}
		if (!new File(harnessScript).exists()) {
			// ANT harness test script file not found
			TestSuiteLogger.getLogger().severe(Messages.ErrorCouldNotLoadFile + " " + harnessScript);
			return false;
		}

		/* No blocking error, go on */
		String commonProperties;
		if ((commonProperties = getOptions().getCommonProperties()) == null) {
			// commons properties not given
			TestSuiteLogger.getLogger().warning(Messages.WarningMissingCommonProperties);
		} else if (!new File(commonProperties).exists()) {
			// commons properties not found
			TestSuiteLogger.getLogger().warning(Messages.WarningCouldNotLoadFile + " " + commonProperties);
		}

		// Side effect that runTestSuite relies on for its loop bound.
		nbTests = getOptions().getNbTests();
		if (nbTests == 0) {
			// no tests matching the test patterns
			TestSuiteLogger.getLogger().severe(Messages.ErrorNoTestMatchingPattern);
			return false;
		}

		return true;
	}

	/**
	 * Builds: JVM executable, optional -Djava.library.path, testsuite properties, -classpath, user
	 * VM args, the Ant Launcher class, then -buildfile with the harness script; VM args come
	 * before the main class so the JVM consumes them as its own options.
	 */
	protected String[] generateCommand(String javaLibraryPath, String testDir, String commonProperties, String customProperties, String testOutputName, String testMainClass,
			String testAbsolutePath, String classpath, String harnessScript, String jvm) {
		LinkedList<String> commands = new LinkedList<String>();
		if (jvm != null && !jvm.isEmpty()) {
			commands.add(jvm);
		} else {
			// Without an explicit jvm it uses java.home/bin/java, or bare "java" resolved from the
			// PATH when java.home is unset or empty.
			String javaHomeProperty = System.getProperty("java.home");
			String javaBin = "java";
			if (javaHomeProperty != null && !javaHomeProperty.isEmpty()) {
				javaBin = javaHomeProperty + "/bin/" + javaBin;
			}
			commands.add(javaBin);
		}
		if (javaLibraryPath != null && !javaLibraryPath.isEmpty()) {
			commands.add("-Djava.library.path=" + javaLibraryPath);
		}
		commands.addAll(generateJavaProperties(testDir, testOutputName, testMainClass, testAbsolutePath, customProperties));

		// Now, customized by users
		commands.add("-classpath");
		commands.add(classpath);
		String vmArgs = getOptions().getVMArgs();
		if (vmArgs != null && !vmArgs.isEmpty()) {
			// translateCommandline splits on spaces but honours quotes, so -Xmx512m "-Dx=a b"
			// yields two arguments.
			List<String> args = Arrays.asList(Commandline.translateCommandline(vmArgs));
			commands.addAll(args);
		}
		commands.add("org.apache.tools.ant.launch.Launcher");
		commands.add("-buildfile");
		commands.add(harnessScript);
		return commands.toArray(new String[commands.size()]);
	}

	/**
	 * Optional properties are skipped when null or empty; report dir, test path and basedir are
	 * emitted for every attempt, with basedir set to the report dir plus the unique test name.
	 */
	protected List<String> generateJavaProperties(String testPath, String testOutputName, String testMainClass, String testAbsolutePath, String testCustomProperties) {
		LinkedList<String> commands = new LinkedList<String>();
		// Set test local run directory
		if (testPath != null && !testPath.isEmpty()) {
			commands.add("-Dtestsuite.test.classpath=" + testPath);
		}
		if (testOutputName != null && !testOutputName.isEmpty()) {
			commands.add("-Dtestsuite.test.name=" + testOutputName);
		}
		if (testMainClass != null && !testMainClass.isEmpty()) {
			commands.add("-Dtestsuite.test.class=" + testMainClass);
		}
		if (testCustomProperties != null && !testCustomProperties.isEmpty()) {
			commands.add("-Dtestsuite.test.properties=" + testCustomProperties);
		}
		String commonProperties = getOptions().getCommonProperties();
		if (commonProperties != null && !commonProperties.isEmpty()) {
			commands.add("-Dtestsuite.common.properties=" + commonProperties);
		}
		commands.add("-Dtestsuite.report.dir=" + getTestsuiteDirName());
		commands.add("-Dtestsuite.test.path=" + testAbsolutePath);
		commands.add("-Dbasedir=" + getTestsuiteDirName() + File.separatorChar + testOutputName);
		return commands;
	}

	/**
	 * Example: output dir "out" and label "nightly" give "out/nightly" on a system whose separator
	 * is "/".
	 */
	public String getTestsuiteDirName() {
		return getOptions().getOutputDir() + File.separatorChar + getOptions().getLabel();
	}

	/**
	 * VerboseOutput runs on its own thread over the same StringBuffer the command writes to,
	 * passed for both output arguments; after the command ends it is told to stop and joined so
	 * its work finishes before the return code is passed back. The port lock is held only while
	 * the command runs.
	 */
	protected int runTestCommand(final String testName, final String[] command, final int allocatedTime, final StringBuffer stdoutAndStderr) {
		// execute the runtime process
		VerboseOutput verboseOutput = new VerboseOutput(stdoutAndStderr);
		Thread verboseThread = new Thread(verboseOutput);
		verboseThread.start();

		ServerSocket serverSocket = lock();

		int returnCode = OS.runCommand(command, null, allocatedTime, stdoutAndStderr, stdoutAndStderr);
		// unlock the parallel execution of testsuite programs
		unlock(serverSocket);

		verboseOutput.setTerminated();
		try {
			verboseThread.join();
		} catch (InterruptedException e) {
		}
		return returnCode;

	}

	/**
	 * A test forced ignored stays ignored; otherwise the ignoreIf pattern may mark it ignored. The
	 * retry flag returned here drives the do-while loop in runTestSuite.
	 */
	public boolean launchTest(final String testName, final String[] command, final int allocatedTime, boolean isIgnored, boolean retryAllowed, int retryCount) {
		StringBuffer buffer = new StringBuffer(5000); // Pre alloc of big buffer
														// since
														// they get to several
														// 1000 lines
		int returnCode = runTestCommand(testName, command, allocatedTime, buffer);

		String output = buffer.toString();

		// ignore the result if the output matches the ignore pattern
		if (!isIgnored) {
			isIgnored = ignoreIfPatternMatches(output);
		}

		boolean requireRetry = isRequiringRetry(retryAllowed, isIgnored, returnCode, output);

		reportTestResult("local", testName, returnCode, output, isIgnored, requireRetry, retryCount);

		return requireRetry;
	}

	/**
	 * Uses matches(), so the pattern must cover the whole output, unlike retryIf and retryUnless,
	 * which are wrapped in .* with DOTALL.
	 */
	private boolean ignoreIfPatternMatches(String output) {
		Pattern ignoreIfPattern = options.getIgnoreIf();
		if (ignoreIfPattern != null) {
			return ignoreIfPattern.matcher(output).matches();
		}
		return false;
	}

	/**
	 * Check if contidions are satisfied to retry a test
	 *
	 * @return true if the test should be run again
	 */
	private boolean isRequiringRetry(boolean retryAllowed, boolean isIgnored, int returnCode, String output) {

		// Decision order: no retry when not allowed, on return code 0, or when ignored; retry if
		// retryIf occurs in the output; otherwise no retry if retryUnless occurs; otherwise retry.
		// With both patterns empty every failing attempt is retried. Both options must be non-null
		// because isEmpty is called on them.
		if (!retryAllowed)
			return false;
		if (returnCode == 0)
			return false; // test was a success
		if (isIgnored)
			return false; // test ignored
		String retryIfPattern = options.getRetryIf();
		if (!retryIfPattern.isEmpty()) {
			Matcher ifMatcher = Pattern.compile(".*" + retryIfPattern + ".*", Pattern.DOTALL).matcher(output);
			if (ifMatcher.matches())
				return true; // the "if" pattern tells to retry
		}

		// Else, retry if not "unless" else...
		String retryUnlessPattern = options.getRetryUnless();
		// Compiled even when empty, but only used when the pattern is non-empty.
		Matcher unlessMatcher = Pattern.compile(".*" + retryUnlessPattern + ".*", Pattern.DOTALL).matcher(output);
		if (!retryUnlessPattern.isEmpty() && unlessMatcher.matches())
			return false; // the "unless" pattern tells not to retry

		return true;

	}

	/**
	 * Binding a ServerSocket on lockPort succeeds for one process on the host at a time, so
	 * waiting processes poll every second with no limit until the port is free. A port of 0 or
	 * below disables locking and returns null, which unlock accepts. The 5 s pause before trying
	 * gives another waiting process a chance to take the port first.
	 */
	private ServerSocket lock() {
		int port = options.getLockPort();
		if (port <= 0) {
			return null;
		}

		ServerSocket serverSocket;
		try {
			logLock("Sleep 5s to give the hand to another testsuite...");
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		logLock("Try to get lock...");
		while (true) {
			try {
				serverSocket = new ServerSocket(port);
				logLock("Process locked!");
				break;
			} catch (IOException ioex) {

			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException iex) {
			}
		}
		return serverSocket;
	}

	/**
	 * Close errors are printed and otherwise ignored.
	 */
	private void unlock(ServerSocket serverSocket) {
		if (serverSocket != null) {
			try {
				logLock("Try to free lock...");
				serverSocket.setReuseAddress(true);
				serverSocket.close();
				logLock("Lock free!");

			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
	}

	/**
	 * Writes straight to standard output with a timestamp, bypassing TestSuiteLogger.
	 */
	private void logLock(String msg) {
		System.out.print("[LOG ");
		System.out.print(new Date());
		System.out.print("]\t");
		System.out.print(msg);
		System.out.println();
	}

	/**
	 * Synchronized on the report so callers on other threads cannot interleave counter updates and
	 * entries. Return code -1 means unknown, 0 success and any other value failure; an entry is
	 * written for every attempt, with the ignored and retry flags passed along.
	 */
	public void reportTestResult(String boardName, String testName, int returnCode, String output, boolean isIgnored, boolean willBeTriedAgain, int retryCount) {
		Report report = this.report;
		output = cleanTrace(output);
		synchronized (report) {
			if (willBeTriedAgain)
				TestSuiteLogger.getLogger().info(" > Test will be tryed again. Test result is ignored but:\n");
			if (isIgnored) {
				this.nbIgnored++;
				TestSuiteLogger.getLogger().info(" > Test result is ignored but:\n");
			}

			// Example: a failing attempt that will be retried writes a failure entry but leaves
			// nbFailures unchanged.
			boolean counted = !isIgnored && !willBeTriedAgain;
			// may update the total result depending on the exit code
			// first : the test may have nor failed or succeed but crashed
			switch (returnCode) {
				case -1:
					if (counted)
						this.nbUnknowns++;
					TestSuiteLogger.getLogger().info(" > Test ended as error\n");
					report.newUnknownEntry(boardName, testName, output, isIgnored, willBeTriedAgain);
				break;
				// the test succeed
				case 0:
					if (counted)
						this.nbSuccesses++;
					TestSuiteLogger.getLogger().info(" > Test ended as success\n");
					report.newSuccessEntry(boardName, testName, output, isIgnored, willBeTriedAgain);
				break;
				// the test failed
				default:
					if (counted)
						this.nbFailures++;
					TestSuiteLogger.getLogger().info(" > Test ended as failure\n");
					report.newFailureEntry(boardName, testName, output, isIgnored, willBeTriedAgain);
				break;
			}

		}
	}

	public TestSuiteOptions getOptions() {
		return options;
	}

	public int getNbTests() {
		return nbTests;
	}

	public int getNbSuccesses() {
		return nbSuccesses;
	}

	public int getNbFailures() {
		return nbFailures;
	}

	public int getNbUnknowns() {
		return nbUnknowns;
	}

	public int getNbIgnored() {
		return nbIgnored;
	}

	public int getNbTriedAgain() {
		return nbTriedAgain;
	}

	/**
	 * Replaces ASCII control characters other than tab, line feed and carriage return with "?", so
	 * the report receives only printable text plus those three.
	 */
	private String cleanTrace(String trace) {
		return trace.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "?");
	}

}
