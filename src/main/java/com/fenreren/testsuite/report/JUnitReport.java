package com.fenreren.testsuite.report;

import com.fenreren.testsuite.TestSuite;
import com.fenreren.testsuite.TestSuiteLogger;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements a JUnit XML report for a test suite.
 */
public class JUnitReport extends Report {
	/**
	 * Result codes passed to addEntry and switched on in generateFallbackReport.
	 */
	public static final int FAILURE = 0;
	public static final int UNKNOWN = 1;
	public static final int SUCCESS = 2;

	public final static String XML_FILE_EXTENSION = ".xml";

	private static final String TESTSUITES_TAG = "testsuites";
	private static final String TESTSUITE_TAG = "testsuite";
	private static final String TESTCASE_TAG = "testcase";
	private static final String ERROR_TAG = "error";
	private static final String SKIPPED_TAG = "skipped";
	private static final String FAILURE_TAG = "failure";
	private static final String SYSTEMOUT_TAG = "system-out";
	private static final String NAME_ATTR = "name";
	private static final String CLASSNAME_ATTR = "classname";
	private static final String NB_TESTS_ATTR = "tests";
	private static final String NB_STARTED_ATTR = "started";
	private static final String NB_FAILURES_ATTR = "failures";
	private static final String NB_ERRORS_ATTR = "errors";
	private static final String NB_IGNORED_ATTR = "ignored";
	private static final String NB_TRIEDAGAIN_ATTR = "triedAgain";
	private static final String TIME_ATTR = "time";
	private static final String TIMESTAMP_ATTR = "timestamp";
	private static final String HOST_ATTR = "hostname";

    private static final Pattern SUITE_START_PATTERN = Pattern.compile ("^Suite start\t(.*?)$");
    private static final Pattern TEST_START_PATTERN = Pattern.compile ("Test start\t(.*?)\t(.*?)\t(.*?)\t(.*?)$");
    private static final Pattern TEST_END_PATTERN = Pattern.compile ("Test end\t(.*?)\t(.*?) seconds$");
    private static final Pattern FAILURE_PATTERN = Pattern.compile ("Failure\t(.*?)\t(.*?)$");
    private static final Pattern ERROR_PATTERN = Pattern.compile ("Error\t(.*?)\t(.*?)$");
    private static final Pattern SKIPPED_PATTERN = Pattern.compile ("Skipped\t(.*?)$");

	private static final String ZERO = "0";
	private static final String ONE = "1";
	private static final String EMPTY = "";

	/**
	 * Shared by every transformer. These are the standard JAXP output property keys.
	 */
	private static final Properties DEFAULT_OUTPUT_PROPERTIES = new Properties ();

	static {
		DEFAULT_OUTPUT_PROPERTIES.put ("indent", "yes");
		DEFAULT_OUTPUT_PROPERTIES.put ("version", "1.0");
		DEFAULT_OUTPUT_PROPERTIES.put ("encoding", "UTF-8");
	}

	private String finalReportFileName;
	private Element finalReportRootElement;
	private Document finalReportDocument;
	private double finalReportTimer;
	private DocumentBuilder xmlDocumentBuilder;
	private long currentTestTimer;

	/**
	 * @param ts the testSuite
	 */
	public JUnitReport (TestSuite ts) {
		super (ts);
	}

	/**
	 * Opens a JUnit XML report. To be called before all tests had been run.
	 */
	@Override
	public void open () {

		// Final test report file name
		String outputName = testSuite.getOptions ().getReportName ();
		// The final report path is <suite dir>/<report name>.xml, made absolute.
		this.finalReportFileName = new File (testSuite.getTestsuiteDirName () + File.separatorChar + outputName + XML_FILE_EXTENSION)
				.getAbsolutePath ();

		TestSuiteLogger.getLogger ().info ("Starting the test suite. Report will be output at:\n" + this.finalReportFileName);

		// Final XML report Document
		DocumentBuilderFactory xmlDocumentFactory = DocumentBuilderFactory.newInstance ();
		try {
			this.xmlDocumentBuilder = xmlDocumentFactory.newDocumentBuilder ();
		} catch (ParserConfigurationException pce) {
			throw new RuntimeException (
					"Enable to create an XML document builder due to a parser configuration error.");
		}
		// This builder is reused later for every per-test Document, so open() must run before any
		// entry is added.
		this.finalReportDocument = this.xmlDocumentBuilder.newDocument ();

		// Final test report header
		String testedProduct = this.testSuite.getOptions ().getProductName ();
		// Started, failures, errors, ignored, triedAgain and time start at zero, and timestamp and
		// host are empty. updateFinalReportHeader fills the counts later; timestamp and host are
		// never set.
		this.finalReportRootElement = generateHeader (this.finalReportDocument, TESTSUITES_TAG, testedProduct,
				String.valueOf (this.testSuite.getNbTests ()), ZERO, ZERO, ZERO, ZERO, ZERO,
				ZERO, EMPTY, EMPTY);

		this.finalReportDocument.appendChild (this.finalReportRootElement);
	}

	/**
	 * Closes the JUnit XML report. To be called after all tests had been run.
	 */
	@Override
	public void close () {
		// Update the final test report
		updateFinalReportHeader ();

		// Generate the final test report
		writeReport (this.finalReportFileName, this.finalReportDocument);
	}

	/**
	 * Adds a new "Unknown" report entry for a test case.
	 * @param hostname The name of the host where the test case has been run.
	 * @param currentTestName The name of the test case being run.
	 * @param output The output generated by the test case when run.
	 * @param isExcluded is the test excluded from tests ?
	 * @param isTriedAgain is the test run again ?
	 */
	@Override
	public void newUnknownEntry (String hostname, String currentTestName, String output, boolean isExcluded, boolean isTriedAgain) {
		addEntry (hostname, currentTestName, output, UNKNOWN, isExcluded, isTriedAgain);
	}

	/**
	 * Adds a new "Failure" report entry for a test case.
	 * @param hostname The name of the host where the test case has been run.
	 * @param currentTestName The name of the test case being run.
	 * @param output The output generated by the test case.
	 * @param isExcluded is the test excluded from tests ?
	 * @param isTriedAgain is the test run again ?
	 */
	@Override
	public void newFailureEntry (String hostname, String currentTestName, String output, boolean isExcluded, boolean isTriedAgain) {
		addEntry (hostname, currentTestName, output, FAILURE, isExcluded, isTriedAgain);
	}

	/**
	 * Adds a new "Success" report entry for a test case.
	 * @param hostname The name of the host where the test case has been run.
	 * @param currentTestName The name of the test case being run.
	 * @param output The output generated by the test case when run.
	 * @param isExcluded is the test excluded ?
	 * @param isTriedAgain is the test run again ?
	 */
	@Override
	public void newSuccessEntry (String hostname, String currentTestName, String output, boolean isExcluded, boolean isTriedAgain) {
		addEntry (hostname, currentTestName, output, SUCCESS, isExcluded, isTriedAgain);
	}

	@Override
	public void prepareTestBeforeRunning (String testName) {
		// The directory must exist before the per-test report is written into it.
		String testResultDir = getTestDirName (testName);
		createDirectoriesChain (testResultDir);
		// Start time used by generateFallbackReport for the elapsed time and the timestamp.
		this.currentTestTimer = System.currentTimeMillis ();
	}

	/**
	 * Generates the header line of a (final) test report.
	 *
	 * @param document the XML Document owning the testsuites element
	 * @param tag the tag to use for the element (suite or testsuites)
	 * @param name the name of testsuites element
	 * @param nbTests the total number of test cases
	 * @param nbStarted the number of started test cases
	 * @param nbFailures the number of test cases with failure
	 * @param nbErrors the number of test cases with error
	 * @param nbIgnored the number of skipped test cases
	 * @param nbTriedAgain the number of the test run again
	 * @param time elapsed time
	 * @param timestamp the date and time when tests were run
	 * @param host the name of the host
	 * @return a testsuites element
	 */
	// (Generic) test suite element
	private Element generateHeader (Document document, String tag, String name, String nbTests, String nbStarted, String nbFailures, String nbErrors,
									String nbIgnored, String nbTriedAgain, String time, String timestamp, String host) {

		// Instantiates and initializes the testsuites element
		Element testsuiteElement = document.createElement (tag);

		testsuiteElement.setAttribute (NAME_ATTR, name);
		testsuiteElement.setAttribute (NB_TESTS_ATTR, nbTests);
		testsuiteElement.setAttribute (NB_STARTED_ATTR, nbStarted);
		testsuiteElement.setAttribute (NB_FAILURES_ATTR, nbFailures);
		testsuiteElement.setAttribute (NB_ERRORS_ATTR, nbErrors);
		testsuiteElement.setAttribute (NB_IGNORED_ATTR, nbIgnored);
		testsuiteElement.setAttribute (NB_TRIEDAGAIN_ATTR, nbTriedAgain);
		testsuiteElement.setAttribute (TIME_ATTR, time);
		testsuiteElement.setAttribute (TIMESTAMP_ATTR, timestamp);
		testsuiteElement.setAttribute (HOST_ATTR, host);

		return testsuiteElement;
	}

	/**
	 * Updates the header fields of a final test report.
	 */
	private void updateFinalReportHeader () {

		// Updates the number of started test cases (i.e. successes plus failures plus unknowns)
		this.finalReportRootElement.setAttribute (NB_STARTED_ATTR, String.valueOf (
				this.testSuite.getNbFailures() + this.testSuite.getNbSuccesses() + this.testSuite.getNbUnknowns()));
		// Ignored count comes from the suite, not from the skipped elements parsed from output.
		this.finalReportRootElement.setAttribute (NB_IGNORED_ATTR, String.valueOf (this.testSuite.getNbIgnored ()));

		// Updates the number of failures
		this.finalReportRootElement.setAttribute (NB_FAILURES_ATTR, String.valueOf (this.testSuite.getNbFailures ()));


		// Updates the number of unknowns
		this.finalReportRootElement.setAttribute (NB_ERRORS_ATTR, String.valueOf (this.testSuite.getNbUnknowns ()));
		// Retried tests are counted here even though their entries add nothing to the report.
		this.finalReportRootElement.setAttribute (NB_TRIEDAGAIN_ATTR, String.valueOf(this.testSuite.getNbTriedAgain()));
	}

	/**
	 * Adds a new (failure, success, or unknown) entry for a test case using JUnit output format.
	 * @param hostname The name of the host where the test case has been run.
	 * @param currentTestName The name of the test case being run.
	 * @param output The output generated by the test case.
	 * @param currentTestResult The result of the test case.
	 * @param isExcluded is the test excluded from tests ?
	 * @param isTriedAgain is the test run again ?
	 */
	private void addEntry (String hostname, String currentTestName, String output, int currentTestResult, boolean isExcluded, boolean isTriedAgain) {
		String testsuiteDirName = this.testSuite.getTestsuiteDirName ();
		// The per-test report path is <suite dir>/<name>/<name>.xml, inside the directory that
		// prepareTestBeforeRunning creates through getTestDirName.
		String currentRelativeTestFileName = currentTestName + File.separatorChar + currentTestName + XML_FILE_EXTENSION;
		String currentTestFileName = testsuiteDirName + File.separatorChar + currentRelativeTestFileName;
		String currentReportFileName = new File (currentTestFileName).getAbsolutePath ();

		// Excluded or retried tests produce neither a per-test report nor a final-report update.
		if (!isExcluded && !isTriedAgain) {
			generateCurrentTestReport (hostname, currentTestName, currentReportFileName, output, currentTestResult);
		}
		if (!isExcluded && !isTriedAgain) {
			// Update the test report being currently output
			updateFinalReportHeader ();
			// finalReportTimer grows only in the fallback path. The suite time is therefore the
			// sum of fallback durations, and 0.0 when every test logged JUnit markers.
			this.finalReportRootElement.setAttribute (TIME_ATTR, String.valueOf (this.finalReportTimer));
			// The final report is rewritten after every counted entry, so a partial report exists
			// on disk even if close() is never reached.
			writeReport(this.finalReportFileName,this.finalReportDocument);
		}
	}

	/**
	 * Writes the test report.
	 * @param reportTestFileName the complete file name of the test report
	 * @param xmlReport the test report Document
	 */
	private void writeReport (String reportTestFileName, Document xmlReport) {
		try {
			// Prepare a transformer for the current test report
			Transformer xformer = TransformerFactory.newInstance ().newTransformer ();
			xformer.setOutputProperties (DEFAULT_OUTPUT_PROPERTIES);

			// Prepare the result file for the current test (recreate each time it is updated)
			Result result = new StreamResult (new File (reportTestFileName));

			// Actually write the current test report file
			xformer.transform (new DOMSource (xmlReport), result);
		} catch (TransformerException | TransformerFactoryConfigurationError ex) {
			// Write errors are logged and never rethrown, so the run continues without that file.
			TestSuiteLogger.getLogger ().severe ("Could not write the report " + reportTestFileName + ": " + ex.getMessage ());
		}
	}

	/**
	 * Generates a JUnit XML test report for a failure, success, or unknown.
	 * @param hostname the name of the host where the test has been run
	 * @param currentTestClassName the name of the test
	 * @param currentReportFileName the full path name of the current test report
	 * @param output the output of the test
	 * @param currentTestResult the result of the test
	 */
	private void generateCurrentTestReport (String hostname, String currentTestClassName, String currentReportFileName, String output, int currentTestResult) {

		Document currentTestReport = this.xmlDocumentBuilder.newDocument ();
		Element testSuiteElement = null;
		Element testCaseElement = null;
		Element failureElement = null;
		StringBuilder suiteTrace = null;
		StringBuilder testTrace = null;
		StringBuilder failureTrace = null;
		// Becomes true only on a "Suite start" line, or through the fallback below.
		boolean testsStarted = false;
		int testCount = 0;
		int errorCount = 0;
		int failureCount = 0;
		int skippedCount = 0;

		// Scan the full test output line by line
		Pattern junitLogPattern = Pattern.compile ("^.*\\[JUNIT\\] (.*)$");
		// In MULTILINE mode, '.' stops at line terminators, so each match is one line without its
		// terminator. Empty lines give empty matches.
		Matcher fullLineMatcher = Pattern.compile ("^(.*?)$", Pattern.MULTILINE).matcher (output);
		while (fullLineMatcher.find ()) {
			String fullLine = fullLineMatcher.group ();

			// Record the current line into various traces if needed
			if (failureTrace != null) {
				failureTrace.append (fullLine + "\n");
			}
			if (testTrace != null) {
				testTrace.append (fullLine + "\n");
			}
			if (suiteTrace != null) {
				suiteTrace.append (fullLine + "\n");
			}

            // Process JUnit log messages
			Matcher junitLogMatcher = junitLogPattern.matcher (fullLine);
			if (junitLogMatcher.find ()) {
			    String line = junitLogMatcher.group (1);

	            // Create a test suite with start time and attributes
	            if (line.startsWith ("Suite start\t")) {
	            	testSuiteElement = currentTestReport.createElement (TESTSUITE_TAG);
	                Matcher fieldMatcher = SUITE_START_PATTERN.matcher (line);
	                if (fieldMatcher.find ()) {
	                    testSuiteElement.setAttribute (NAME_ATTR, fieldMatcher.group (1));
	                }
	                suiteTrace = new StringBuilder ();
	                testsStarted = true;

	            // Close the current test suite with system out containing what was written between start and end tags
	            } else if (line.startsWith ("Suite end\t")) {
		            Element testOutput = currentTestReport.createElement (SYSTEMOUT_TAG);
                    if (suiteTrace != null) {
                        // The suite trace holds every line after "Suite start", test lines
                        // included, up to and including "Suite end".
                        testOutput.appendChild (currentTestReport.createCDATASection (suiteTrace.toString ()));
                        suiteTrace = null;
                    }
                    if (testSuiteElement != null) {
                        testSuiteElement.appendChild (testOutput);
                        testSuiteElement.setAttribute (NB_TESTS_ATTR, ""+testCount);
                        testSuiteElement.setAttribute (NB_FAILURES_ATTR, ""+failureCount);
                        testSuiteElement.setAttribute (NB_ERRORS_ATTR, ""+errorCount);
                        testSuiteElement.setAttribute (NB_IGNORED_ATTR, ""+skippedCount);
                        // The per-test Document gets the suite as its root element.
                        currentTestReport.appendChild (testSuiteElement);
                        // The suite element belongs to the per-test Document, so a deep copy is
                        // imported into the final Document. The copy is taken after the counts are
                        // set, so it carries them.
                        this.finalReportRootElement.appendChild (this.finalReportDocument.importNode (testSuiteElement, true));
                    	testSuiteElement = null;
                    }
                    // Counters are per suite. They are reset even when no suite was open, so a
                    // stray "Suite end" discards anything counted before it.
                    testCount = 0;
                    failureCount = 0;
                    errorCount = 0;
                    skippedCount = 0;

				// Create a test case with start time and attributes
	            } else if (line.startsWith ("Test start\t")) {
	            	testCaseElement = currentTestReport.createElement (TESTCASE_TAG);
	                Matcher fieldMatcher = TEST_START_PATTERN.matcher (line);
	                // Fields are tab-separated: name, class name, file and line. The last group
	                // runs to the end of the line.
	                if (fieldMatcher.find ()) {
	                	testCaseElement.setAttribute (NAME_ATTR, fieldMatcher.group (1));
	                	testCaseElement.setAttribute (CLASSNAME_ATTR, fieldMatcher.group (2));
	                	testCaseElement.setAttribute ("file", fieldMatcher.group (3));
	                	testCaseElement.setAttribute ("line", fieldMatcher.group (4));
	                }
	                testTrace = new StringBuilder ();
	                testCount += 1;

	            // Close the current test case and add it to the current test suite
	            } else if (line.startsWith ("Test end\t")) {
		            Element testOutput = currentTestReport.createElement (SYSTEMOUT_TAG);
	                Matcher fieldMatcher = TEST_END_PATTERN.matcher (line);
	                // Group 2 is the number before " seconds". Group 1 is not used.
	                if ((testCaseElement != null) && fieldMatcher.find ()) {
	                    testCaseElement.setAttribute (TIME_ATTR, fieldMatcher.group (2));
	                }
                    if (testTrace != null) {
                        testOutput.appendChild (currentTestReport.createCDATASection (testTrace.toString ()));
                        testTrace = null;
                    }
                    // A test case outside any suite is dropped here, but it still counted in
                    // testCount.
                    if (testCaseElement != null && testSuiteElement != null) {
                        testCaseElement.appendChild (testOutput);
                        testSuiteElement.appendChild (testCaseElement);
                        testCaseElement = null;
                    }

				// Create a failure with attributes
	            } else if (line.startsWith ("Failure\t")) {
	            	// The failure is only held here. It is attached at "TRACE END", or at the end
	            	// of output, and only if a test case is open. The count rises either way.
	            	failureElement = currentTestReport.createElement (FAILURE_TAG);
	                Matcher fieldMatcher = FAILURE_PATTERN.matcher (line);
	                if (fieldMatcher.find ()) {
	                	failureElement.setAttribute ("type", fieldMatcher.group (1));
	                	failureElement.setAttribute ("message", fieldMatcher.group (2));
	                }
	                failureCount += 1;

	            // Create an error with attributes
	            } else if (line.startsWith ("Error\t")) {
	            	failureElement = currentTestReport.createElement (ERROR_TAG);
	                Matcher fieldMatcher = ERROR_PATTERN.matcher (line);
	                if (fieldMatcher.find ()) {
	                	failureElement.setAttribute ("type", fieldMatcher.group (1));
	                	failureElement.setAttribute ("message", fieldMatcher.group (2));
	                }
	                errorCount += 1;

	            // Create a skipped element with its message
	            } else if (line.startsWith ("Skipped\t")) {
	            	// Unlike failures, a skipped element is attached at once. It is dropped if no
	            	// test case is open, but it is still counted.
	            	Element skippedElement = currentTestReport.createElement (SKIPPED_TAG);
	                Matcher fieldMatcher = SKIPPED_PATTERN.matcher (line);
	                if (fieldMatcher.find ()) {
	                	skippedElement.setAttribute ("message", fieldMatcher.group (1));
	                }
	                if (testCaseElement != null) {
	                	testCaseElement.appendChild (skippedElement);
	                }
	                skippedCount += 1;

	            // Collect trace until end and save it with the current failure
	            } else if (line.startsWith ("TRACE START")) {
	                failureTrace = new StringBuilder ();
	            } else if (line.startsWith ("TRACE END")) {
	                // A "TRACE END" with no pending failure or no open test case throws the
	                // collected trace away.
	                if (failureElement != null && testCaseElement != null) {
	                	failureElement.setTextContent (failureTrace != null ? failureTrace.toString () : EMPTY);
	                	testCaseElement.appendChild (failureElement);
	                	failureElement = null;
	                }
	                failureTrace = null;
	            }
	        }
        }

		// Fall back to a single test case report when no test suite was found in the output
		if (fallbackOlderJunit (testsStarted, currentTestResult)) {
			// Marks the output as handled so that the NOT_STARTED case is not added.
			testsStarted = true;
			// Together with testsStarted being set to true, this keeps both the NOT_STARTED block
			// and the unfinished-suite block from adding a second suite to the fallback document.
			testSuiteElement = null;
			generateFallbackReport (hostname, currentTestClassName, output, currentTestResult, currentTestReport);
		}

		// Test suite not started if the report ends before suite
		if ( ! testsStarted) {
			// No suite can be open here, because testSuiteElement is only set on "Suite start",
			// which also sets testsStarted.
			if (testSuiteElement == null) {
				testSuiteElement = currentTestReport.createElement (TESTSUITE_TAG);
				testSuiteElement.setAttribute (NAME_ATTR, currentTestClassName);
			}
			Element notStartedTestCaseElement = currentTestReport.createElement (TESTCASE_TAG);
			notStartedTestCaseElement.setAttribute (NAME_ATTR, "NOT_STARTED");
			notStartedTestCaseElement.setAttribute (CLASSNAME_ATTR, currentTestClassName);
			Element errorElement = currentTestReport.createElement (ERROR_TAG);
			errorElement.setTextContent ("Report ended before the test suite start");
			notStartedTestCaseElement.appendChild (errorElement);
            errorCount += 1;
            Element testOutput = currentTestReport.createElement (SYSTEMOUT_TAG);
            testOutput.appendChild (currentTestReport.createCDATASection (output));
            notStartedTestCaseElement.appendChild (testOutput);
            testSuiteElement.appendChild (notStartedTestCaseElement);
		}

		// Any suite still open here never saw "Suite end". The NOT_STARTED suite built just above
		// also passes through here, so such a report gets both cases: tests=0 and errors=2.
		if (testSuiteElement != null) {

			// If test case started
			if (testCaseElement != null) {

				// Save current failure if any
				if (failureElement != null) {
					if (failureTrace != null) {
						failureElement.setTextContent (failureTrace.toString ());
						failureTrace = null;
					}
					testCaseElement.appendChild (failureElement);
				}

				// Save trace
				if (testTrace != null) {
					Element testOutput = currentTestReport.createElement (SYSTEMOUT_TAG);
					testOutput.appendChild (currentTestReport.createCDATASection (testTrace.toString ()));
					testTrace = null;
					testCaseElement.appendChild (testOutput);
				}

				// Test case not ended if the report ends before the current test end
				Element errorElement = currentTestReport.createElement (ERROR_TAG);
				errorElement.setTextContent ("Report ended before the test case end");
				errorCount += 1;
				testCaseElement.appendChild (errorElement);
				testSuiteElement.appendChild (testCaseElement);
				testCaseElement = null;
			}

			// If have test suite trace save
			if (suiteTrace != null) {
	            Element testOutput = currentTestReport.createElement (SYSTEMOUT_TAG);
				testOutput.appendChild (currentTestReport.createCDATASection (suiteTrace.toString ()));
				suiteTrace = null;
				testSuiteElement.appendChild(testOutput);
			}

			// Test suite not ended if the report ends before suite
			Element notEndedTestCaseElement = currentTestReport.createElement (TESTCASE_TAG);
			notEndedTestCaseElement.setAttribute (NAME_ATTR, "NOT_ENDED");
			notEndedTestCaseElement.setAttribute (CLASSNAME_ATTR, currentTestClassName);
			Element errorElement = currentTestReport.createElement (ERROR_TAG);
			errorElement.setTextContent ("Report ended before the test suite end");
			notEndedTestCaseElement.appendChild (errorElement);
            errorCount += 1;
			testSuiteElement.appendChild (notEndedTestCaseElement);

			// Add stats and save it
			testSuiteElement.setAttribute (NB_TESTS_ATTR, ""+testCount);
			testSuiteElement.setAttribute (NB_FAILURES_ATTR, ""+failureCount);
			testSuiteElement.setAttribute (NB_ERRORS_ATTR, ""+errorCount);
			testSuiteElement.setAttribute (NB_IGNORED_ATTR, ""+skippedCount);
			currentTestReport.appendChild (testSuiteElement);
			this.finalReportRootElement.appendChild (this.finalReportDocument.importNode (testSuiteElement, true));
			testSuiteElement = null;
			testCount = 0;
			failureCount = 0;
			errorCount = 0;
			skippedCount = 0;
		}

		// Write the current test report
		writeReport (currentReportFileName, currentTestReport);
	}

	/**
	 * Tests if a previous JUnit parsing failed, meaning fallback should be used.
	 * @param testsStarted whether the previous parsing started or not
	 * @param currentTestResult the current test result from test runner
	 * @return true if should fallback, false if not
	 */
	private boolean fallbackOlderJunit (boolean testsStarted, int currentTestResult) {
		// Only output with no "Suite start" line and a definite result falls back. An UNKNOWN
		// result with no suite instead gets the NOT_STARTED error case below.
		if ( ( ! testsStarted) && (currentTestResult != UNKNOWN)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Generates a JUnit XML test report for a failure, success, or unknown from the whole test output.
	 * @param hostname the name of the host where the test has been run
	 * @param currentTestClassName the name of the test
	 * @param output the output of the test
	 * @param currentTestResult the result of the test
	 * @param currentTestReport the test report Document
	 */
	private void generateFallbackReport (String hostname, String currentTestClassName, String output, int currentTestResult, Document currentTestReport) {

		Element currentTestRoot;

		// Generate test header with total time (limited accuracy, but still useful)
		double currentTestTotalTime = ((double) (System.currentTimeMillis() - this.currentTestTimer)) / 1000;
		String currentTestTotalTimeString = String.valueOf (currentTestTotalTime);
		switch (currentTestResult) {
		case FAILURE:
			// The arguments after the name are tests, started, failures, errors, ignored,
			// triedAgain and time. A FAILURE sets failures=1, and any other non-success value sets
			// errors=1.
			currentTestRoot = generateHeader (currentTestReport, TESTSUITE_TAG, currentTestClassName, ONE, ONE, ONE, ZERO, ZERO, ZERO, ZERO,
					String.valueOf(this.currentTestTimer), hostname);
			break;
		case SUCCESS:
			currentTestRoot = generateHeader (currentTestReport, TESTSUITE_TAG, currentTestClassName, ONE, ONE, ZERO, ZERO, ZERO, ZERO, ZERO,
					String.valueOf(this.currentTestTimer), hostname);
			break;
		default:
			currentTestRoot = generateHeader (currentTestReport, TESTSUITE_TAG, currentTestClassName, ONE, ONE, ZERO, ONE, ZERO, ZERO, ZERO,
					String.valueOf(this.currentTestTimer), hostname);
			break;
		}
		currentTestReport.appendChild (currentTestRoot);
		// Replaces the ZERO time passed to generateHeader.
		currentTestRoot.setAttribute (TIME_ATTR, currentTestTotalTimeString);

		// Generate test case entry with total time
		Element currentTestCase = currentTestReport.createElement (TESTCASE_TAG);
		currentTestCase.setAttribute (CLASSNAME_ATTR, currentTestClassName);
		currentTestCase.setAttribute (NAME_ATTR, currentTestClassName);
		currentTestCase.setAttribute (TIME_ATTR, currentTestTotalTimeString);
		currentTestRoot.appendChild (currentTestCase);

		// Generate entry for failure, success, error
		// (with parsing of output to avoid any control character in the XML output)
		CDATASection cdata = currentTestReport.createCDATASection (parseSpecialChars (output));
		switch (currentTestResult) {
		case FAILURE:
			Element currentTestFailure = currentTestReport.createElement (FAILURE_TAG);
			currentTestFailure.appendChild (cdata);
			currentTestCase.appendChild (currentTestFailure);
			break;
		case SUCCESS:
			Element currentTestSystemOut = currentTestReport.createElement (SYSTEMOUT_TAG);
			currentTestSystemOut.appendChild (cdata);
			currentTestCase.appendChild (currentTestSystemOut);
			break;
		default:
			Element currentTestError = currentTestReport.createElement (ERROR_TAG);
			currentTestError.appendChild (cdata);
			currentTestCase.appendChild (currentTestError);
			break;
		}
		this.finalReportTimer += currentTestTotalTime;
		this.finalReportRootElement.appendChild (this.finalReportDocument.importNode (currentTestRoot, true));
	}

	/**
	 * Gets the directory name corresponding to the current test in the test suite directory.
	 * @param testName the name of the test case to analyze
	 * @return a test directory name
	 */
	private String getTestDirName(String testName) {
		return testSuite.getTestsuiteDirName() + File.separatorChar + testName;
	}

	/**
	 * Replaces a possible forbidden XML contents in a string with a '*'.
	 * @param input any given string
	 * @return a string with forbidden characters replaced by '*'
	 */
	private String parseSpecialChars (String input) {
		String text = input;
		// Every character from 0 to 31 except '\n' and '\r' becomes '*', tab included. For
		// example, "a\tb" becomes "a*b".
		for (char c = 0; c < 32; c++) {
			if ((c != '\n') && (c != '\r')) {
				text = text.replace(c, '*');
			}
		}
		return text;
	}

	/**
	 * Creates a directories chain corresponding to a given path (works recursively).
	 * @param dirname directory name to be created
	 */
	private void createDirectoriesChain(String dirname) {
		File dir;
		// Parents are created first, through recursion. The result of mkdir is not checked.
		if ((dir = new File(dirname)).exists()) {
			return;
		} else {
			// At a root or a single-element relative path getParent returns null, which ends the
			// recursion.
			String parent = dir.getParent();
			if (parent != null) {
				createDirectoriesChain(parent);
			}
			dir.mkdir();
		}
	}
}
