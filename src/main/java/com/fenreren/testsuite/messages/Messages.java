package com.fenreren.testsuite.messages;

/**
 * To avoid string-literals in the source code this abstract class defines message patterns for all
 * messages printed by the TestSuite. This also allows to collect all message texts in one place.
 */
public abstract class Messages {

	/*
	 * GENERAL
	 */
	/** Internal Errors */
	public static final String ErrorInternalLimit = "[E0] - Internal linker error. Please contact your vendor.";
	/** Harness script file problem */
	public static final String ErrorMissingHarnessScriptFile = "[E2] - Missing the ANT harness test script file";
	/** No output dir given problem */
	public static final String ErrorNoOutputDir = "[E3] - No output dir given";
	/** Pattern defined for test , but no test matches */
	public static final String ErrorNoTestMatchingPattern = "[E4] - No test matching pattern test ";
	/** can not load a file */
	public static final String ErrorCouldNotLoadFile = "[E5] - Could not load the file";

	/** Warning : Common properties can not be read*/
	public static final String WarningCommonPropertiesProblem = "[W0] - Failed to parse the common properties";
	/** Warning : Current test custom properties can not be read */
	public static final String WarningCustomPropertiesProblem = "[W1] - Failed to parse the custom properties of the current test";
	/** Warning : Bad value for timeout */
	public static final String WarningBadTimeOut = "[W2] - Time out has been wrongly set. Time out set to default value: ";
	/** Warning : Bad value for verbose level */
	public static final String WarningBadVerboseLevel = "[W3] - Verbose level has been wrongly set [error,warning,info,verbose,debug]."
			+ " Verbose level set to default value: ";
	/** Warning : At least one test has failed */
	public static final String WarningSomeTestsFailed = "[W4] - At least one test has failed to pass: ";
	/** Warning : At least one test has not been started */
	public static final String WarningSomeTestsNotStarted = "[W5] - At least one test has not been started";
	/** The common properties to apply to every test are missing */
	public static final String WarningMissingCommonProperties = "[W6] - Missing commons properties to apply to every tests";
	/**can not load the file*/
	public static final String WarningCouldNotLoadFile = "[W7] - Could not load the file";
	
	/** Gives an information regarding the current test timeout */
	public static final String InfoOverriddenTimeOut = "[I0] - The timeout of the current test has been overridden to: ";
	/**
	 * Gives an information regarding the overridden output name of the current test
	 */
	public static final String InfoOverriddenOutputName = "[I1] - The output name of the current test has been overridden to: ";
	/**
	 * Gives an information if a custom property file is given or not
	 */
	public static final String InfoCustomPropertyFileFound = "[I2] - Custom property file found for this test: ";
	/**
	 * Gives an information if a custom property file is given or not
	 */
	public static final String InfoCustomPropertyFileNotFound = "[I3] - No custom property file found for this test: ";
}
