package com.fenreren.testsuite;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class TestSuiteOptions {

    /**
     * Error level, corresponding to {@link #verboseLevel}.
     */
    public static final int VERBOSE_ERROR = 0;
    /**
     * Warning level, corresponding to {@link #verboseLevel}.
     */
    public static final int VERBOSE_WARNING = 1;
    /**
     * Info level, corresponding to {@link #verboseLevel}.
     */
    public static final int VERBOSE_INFO = 2;
    /**
     * Verbose level, corresponding to {@link #verboseLevel}.
     */
    public static final int VERBOSE_VERBOSE = 3;
    /**
     * Debug level, corresponding to {@link #verboseLevel}.
     */
    public static final int VERBOSE_DEBUG = 4;

    /* Options */
    private int timeOut;
    private int lockPort;
    private int verboseLevel;
    private String outputDir;
    private String productName;
    private String reportName;
    private String label;
    private String harnessScript;
    private String customPropertiesExtension;
    private String commonProperties;
    protected List<TestCase> tests = new LinkedList<TestCase>();
    private final List<String> additionalClasspathEntries = new LinkedList<String>();
    private boolean customPropertiesEnabled;
    private String testsuiteResultProperty;
    private String testsuiteReportFileProperty;
    private String testsuiteReportDirProperty;
    private String commonParentFolder;
    private String jvm;
    private String vmArgs;
    private int retryCount;
    private String retryUnless;
    private String retryIf;
    /**
     * Holds the compiled pattern, not the string, and is null when no ignore filter is set.
     */
    private Pattern ignoreIfPattern;

    /* Defaults */
    /**
     * Default time out value in seconds.
     * @see #timeOut
     */
    public static final int DEFAULT_TIME_OUT=60;
    /**
     * Default verbose level, corresponding to 'warning'.
     * @see #verboseLevel
     */
    public static final int DEFAULT_VERBOSE_LEVEL=VERBOSE_WARNING;
    /**
     * Default value for the name of the tested product
     * @see #productName
     */
    public static final String DEFAULT_PRODUCT_NAME="TestSuite";
    /**
     * Default value for the name of the test report
     * @see #reportName
     */
    public static final String DEFAULT_REPORT_NAME="testsuite-report";
    /**
     * Default value for the custom properties extension
     * @see #customPropertiesExtension
     */
    public static final String DEFAULT_CUSTOM_PROPERTIES_EXTENSION=".properties";
    /**
     * Empty retry conditions and an empty ignore pattern are the defaults. The ignore default
     * turns into a null Pattern in setIgnoreIf.
     */
    public static final int DEFAULT_RETRY_COUNT=0;
    public static final String DEFAULT_RETRY_IF="";
    public static final String DEFAULT_RETRY_UNLESS="";
    public static final String DEFAULT_IGNORE_IF="";

    /* Special values */
    /**
     * Value that this option takes in case of an invalid 'timeOut' value.
     * @see #timeOut
     */    
    public static final int BAD_TIME_OUT=-1;
    /**
     * Value that this option takes in case of an invalid 'lockPort' value.
     * @see #lockPort
     */
    public static final int BAD_LOCK_PORT=-1;
    /**
     * Value that this option takes in case of an invalid 'verboseLevel' value.
     * @see #verboseLevel
     */
    public static final int BAD_VERBOSE_LEVEL=-1;
    public static final String AntHome = "ant.home";

    /**
     * Default name of the property where is stored the result of the testsuite
     * @see #setTestsuiteResultProperty(String)
     */
    public static final String DEFAULT_TESTSUITE_RESULT_PROPERTY = "testsuite.result.property";

    /**
     * Default name of the property where is stored the whole path to the output file of the testsuite
     * @see #setTestsuiteReportFileProperty(String)
     */
    public static final String DEFAULT_TESTSUITE_REPORT_PATH_PROPERTY = "testsuite.report.file";
    
    public static final String DEFAULT_TESTSUITE_REPORT_DIR_PROPERTY = "testsuite.report.dir";
    
    /**
     * The constructor sets default values for the options.
     */
    public TestSuiteOptions(){
        // The lock port is not set here, so it stays 0 until set. Harness script, output dir, jvm,
        // VM args, common properties and common parent folder stay null.
        setTimeOut(DEFAULT_TIME_OUT);
        // The int overload stores the level without touching the TestSuiteLogger level.
        setVerboseLevel(DEFAULT_VERBOSE_LEVEL);
        setProductName(DEFAULT_PRODUCT_NAME);
        setReportName(DEFAULT_REPORT_NAME);
        setCustomPropertiesExtension(DEFAULT_CUSTOM_PROPERTIES_EXTENSION);
        setCustomPropertiesEnabled(true);

        // The label has second resolution, so two suites started in the same second get the same
        // label.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm-ss");
        setLabel(sdf.format(new Date()));
        setTestsuiteReportFileProperty(DEFAULT_TESTSUITE_REPORT_PATH_PROPERTY);
        setTestsuiteReportDirProperty(DEFAULT_TESTSUITE_REPORT_DIR_PROPERTY);
        setTestsuiteResultProperty(DEFAULT_TESTSUITE_RESULT_PROPERTY);
        setRetryCount(DEFAULT_RETRY_COUNT);
        setRetryIf(DEFAULT_RETRY_IF);
        setRetryUnless(DEFAULT_RETRY_UNLESS);
        setIgnoreIf(DEFAULT_IGNORE_IF);
    }

    /**
     * Prints the usage of the test-suite options.
     *
     * @param out
     *          the stream to print to.
     */
    public void printUsage(PrintStream out){
        out.println("NAME & SYNOPSIS");
        out.println("\tAcme Test-suite");
        out.println("\tTestSuite [options]");
        out.println();
        out.println("OPTIONS [ATTRIBUTES]");
        out.println("\ttimeOut <int>");
        out.println("\t\ttime in seconds allocated for executing a test (default 60)");
        out.println("\tlockPort <int>");
        out.println("\t\tlocalhost port used for synchronization (no synchronization by default)");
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
        out.println("\t\tANT common script to launch for each tests");
        out.println("\tcustomPropertiesExtension <.extension>");
        out.println("\t\textension of the custom properties for each test (default: custom properties disabled)");
        out.println("\tcommonProperties < file>");
        out.println("\t\tfile containing the common properties to apply to every tests (may be overridden by custom properties)");
        out.println("\ttestsuiteResultProperty <property>");
        out.println("\t\tName of the property where is stored the result of the testsuite (defaulttestsuite.result.property)");
        out.println("\tjvm <executable>");
        out.println("\t\tthe location to your java executable to be started for every test (default: the system property 'java.home' if not null, or 'java')");
        out.println("\ttestsuiteReportFileProperty <property>");
        out.println("\t\tName of the property where is stored the path to the final junit report of the testsuite (default testsuite.report.file)");
        out.println("\ttestsuiteReportDirProperty <property>");
        out.println("\t\tName of the property where is stored the path to the directory of the final junit report of the testsuite (default testsuite.report.dir)");
        out.println();
        out.println("OPTIONS [NESTED]");
        out.println("\ttestPath <path>");
        out.println("\t\tpath containing the whole tests");
        out.println();
    }

    /** @return {@link #tests} size */
    public int getNbTests() {
        return tests.size();
    }

    public List<TestCase> getTests() {
        // The live list is returned, so tests added or removed through it change getNbTests().
        return tests;
    }

    /**
     * The custom properties path is resolved once, at add time. Changing the extension afterwards
     * does not affect tests already added.
     */
    public void addTestFile(String path, boolean isExcluded) {
        File testFile = new File(path);
        String testCustomProperties = getCustomPropertiesPathForTest(path);
        tests.add(new TestCase(testFile, testCustomProperties, isExcluded));
    }

    /**
     * Returns the per-test properties path derived from the test path, or "" when none applies.
     * Any exception leaves the value last assigned.
     */
    protected String getCustomPropertiesPathForTest(String testPath){
        String testCustomProperties = "";
        String customPropertiesExtension = getCustomPropertiesExtension();
        try{
            // A directory gets the extension appended, so "tests/dir" with ".properties" gives
            // "tests/dir.properties". A file goes through the regex below instead.
            if(new File(testPath).isDirectory() && customPropertiesExtension != null && !customPropertiesExtension.isEmpty())
                testCustomProperties = testPath + getCustomPropertiesExtension();
            else
                testCustomProperties = testPath.replaceFirst("(\\.[^./\\\\]*$)|$", getCustomPropertiesExtension());
            // The candidate path is kept only if it exists. Otherwise the test runs with ""
            // meaning no custom properties.
            if(!new File(testCustomProperties).exists())
                testCustomProperties = "";
        }
        catch(Exception e){}

        return testCustomProperties;
    }

    public void addClasspathEntry(String path) {
        if (path != null) {
            // Null entries are dropped silently, so the list never holds null.
            additionalClasspathEntries.add(path);
        }
    }

    public List<String> getAdditionalClasspathEntries() {
        // The live list is returned, so callers' changes affect these options.
        return additionalClasspathEntries;
    }

    public String getJvm() {
        return jvm;
    }

    public void setJvm(String jvm) {
        this.jvm = jvm;
    }

    public String getVMArgs() {
        return vmArgs;
    }
    public void setVMArgs(String vmArgs){
        this.vmArgs=vmArgs;
    }

    /**
     * Sets the time out value in seconds.
     *
     * @param timeOut
     *          the new time out.
     * @see #timeOut
     * @see #getTimeOut()
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Utility method which parses a String into an int to set the time out value in seconds.
     *
     * @param timeOut
     *          the new time out.
     * @see #timeOut
     * @see #getTimeOut()
     */
    public void setTimeOut(String timeOut) {
        try{
            setTimeOut(Integer.parseInt(timeOut));
        }
        catch(NumberFormatException nfe){
            // A non-numeric or null string stores -1 instead of throwing. Callers must check for
            // BAD_TIME_OUT.
            this.timeOut = BAD_TIME_OUT;
        }
    }

    /**
     * @return the time out value of the launcher
     * @see #setTimeOut(int) #timeOut
     */
    public int getTimeOut(){
        return timeOut;
    }

    /**
     * @param port
     *          the new port used on localhost for lock the test to avoid concurrent execution
     * @see #lockPort
     */
    public void setLockPort(int port){
        this.lockPort = port;
    }

    /**
     * Utility method which parses a String into an int to set the lock port.
     *
     * @param port
     *          the new lock port.
     * @see #lockPort
     */
    public void setLockPort(String port){
        try {
            setLockPort(Integer.parseInt(port));
        } catch (NumberFormatException nfe) {
            // As with the time out, an unparsable or null port becomes -1 rather than an
            // exception.
            setLockPort(BAD_LOCK_PORT);
        }
    }

    /**
     * @return the lock port
     * @see #setLockPort(int) #lockPort
     */
    public int getLockPort(){
        return this.lockPort;
    }

    /**
     * Sets the verbose level as a constant in {@link TestSuiteOptions}.
     *
     * @param verboseLevel
     *            the new verbose level
     * @see #verboseLevel
     * @see #getVerboseLevel()
     */
    public void setVerboseLevel(int verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    /**
     * Utility method which converts a String into an int to set the verbose level value.
     *
     * @param verboseLevel
     *            the new verbose level
     * @see #verboseLevel
     */
    public void setVerboseLevel(String verboseLevel) {
        // Only this String overload changes the global TestSuiteLogger level. Matching is
        // case-sensitive, and any unknown word gives the warning level. A null argument throws
        // NullPointerException.
        if (verboseLevel.equals("error")) {
            this.verboseLevel = VERBOSE_ERROR;
            TestSuiteLogger.setLevel(Level.SEVERE);}
        else if (verboseLevel.equals("warning")) {
            this.verboseLevel = VERBOSE_WARNING;
            TestSuiteLogger.setLevel(Level.WARNING);}
        else if (verboseLevel.equals("info")) {
            this.verboseLevel = VERBOSE_INFO;
            TestSuiteLogger.setLevel(Level.INFO);}
        else if (verboseLevel.equals("verbose")) {
            this.verboseLevel = VERBOSE_VERBOSE;
            TestSuiteLogger.setLevel(Level.FINE);}
        else if (verboseLevel.equals("debug")) {
            this.verboseLevel = VERBOSE_DEBUG;
            TestSuiteLogger.setLevel(Level.FINEST);
        }
        else { // default to 'warning'
            this.verboseLevel = VERBOSE_WARNING;
            TestSuiteLogger.setLevel(Level.WARNING);
        }
    }

    /**
     * @return the verbose level
     * @see #verboseLevel #setVerboseLevel(String)
     */
    public int getVerboseLevel() {
        return verboseLevel;
    }


    /**
     * Sets the ouput directory where the reports of the Test-suite are created.
     *
     * @param outputDir
     *          the location of the output directory.
     * @see #outputDir
     */
    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * @return the ouput directory where the reports of the Test-suite are created.
     * @see #setOutputDir(String)
     */
    public String getOutputDir(){
        return this.outputDir;
    }


    /**
     * Sets the name of the tested product.
     *
     * @param testedProduct
     *          the name of the product.
     * @see #productName
     */
    public void setProductName(String testedProduct) {
        this.productName = testedProduct;
    }

    /**
     * @return the name of the product that is tested by the Test-suite
     * @see #setProductName(String) #productName
     */
    public String getProductName(){
        return this.productName;
    }

    /**
     * Sets the name of the output report of the test-suite, without the extension.
     *
     * @param reportName  the name of the final testsuite report, without extension.
     *
     * @see #reportName
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * @return the name of the final testsuite report, without extension
     * @see #setReportName(String) #reportName
     */
    public String getReportName(){
        return this.reportName;
    }

    /**
     * Sets the label of the test-suite run for uniquely identifying it.
     *
     * @param label the label of the testsuite run.
     *
     * @see #label
     */
    public void setLabel(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }

    /**
     * Name of the property where is stored the path to the final junit report of the testsuite
     * @param testsuiteReportFileProperty the name of the property
     *
     * @see #testsuiteReportFileProperty
     */
    public void setTestsuiteReportFileProperty(String testsuiteReportFileProperty) {
        this.testsuiteReportFileProperty = testsuiteReportFileProperty;
    }
    
    /**
     * Name of the property where is stored the path to the final junit report directory of the testsuite
     * @param testsuiteReportDirProperty the name of the property
     *
     * @see #testsuiteReportDirProperty
     */     
    public void setTestsuiteReportDirProperty(String testsuiteReportDirProperty) {
        this.testsuiteReportDirProperty = testsuiteReportDirProperty;
    }     

    public String getTestsuiteReportFileProperty() {
        return testsuiteReportFileProperty;
    }
    
    /**
     * Name of the property where is stored the path to the final junit report directory of the testsuite
     * @return the 'testsuiteReportDirProperty' property
     *
     * @see #testsuiteReportDirProperty
     */
    public String getTestsuiteReportDirProperty() {
        return testsuiteReportDirProperty;
    }

    /**
     * Name of the property where is stored the result of the testsuite
     * @param testsuiteResultProperty the name of the property
     *
     * @see #testsuiteResultProperty
     */
    public void setTestsuiteResultProperty(String testsuiteResultProperty) {
        this.testsuiteResultProperty = testsuiteResultProperty;
    }

    public String getTestsuiteResultProperty() {
        return testsuiteResultProperty;
    }

    /**
     * Sets the ANT script which will be used inside each test.
     *
     * @param harnessScript
     *          the location of the ANT script.
     * @see #harnessScript
     */
    public void setHarnessScript(String harnessScript) {
        this.harnessScript = harnessScript;
    }

    /**
     * @return the location of the ANT script used inside each test
     * @see #setHarnessScript(String) #harnessScript
     */
    public String getHarnessScript() {
        return harnessScript;
    }
    /**
     * Sets the custom properties extension to use with the tests
     *
     * @param customPropertiesExtension the new custom properties extension
     * @see #customPropertiesExtension
     */
    public void setCustomPropertiesExtension(String customPropertiesExtension) {
        this.customPropertiesExtension = customPropertiesExtension;
    }

    public String getCustomPropertiesExtension() {
        return customPropertiesExtension;
    }


    /**
     * Sets the common properties file path to use with the tests
     *
     * @param commonProperties the path of the properties file
     * @see #commonProperties
     */
    public void setCommonProperties(String commonProperties) {
        this.commonProperties = commonProperties;
    }

    public String getCommonProperties() {
        return commonProperties;
    }

    /**
     * Enables the use of custom properties for every executed tests
     *
     * @param customPropertiesEnabled true to enable the custom properties, false to disable them
     * @see #customPropertiesEnabled
     */
    public void setCustomPropertiesEnabled(boolean customPropertiesEnabled) {
        this.customPropertiesEnabled = customPropertiesEnabled;
    }

    public boolean getCustomPropertiesEnabled() {
        return customPropertiesEnabled;
    }

    public void setCommonParentFolder(String commonParentFolder) {
        this.commonParentFolder = commonParentFolder;
    }

    public String getCommonParentFolder() {
        return commonParentFolder;
    }

    public void setRetryCount(String retryCount) {
        try{
            // Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and "010" gives
            // 8. An unparsable value falls back to 0 rather than to a bad-value marker.
            setRetryCount(Integer.decode(retryCount));
        }
        catch(NumberFormatException nfe){
            setRetryCount(DEFAULT_RETRY_COUNT);
        }
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryIf(String retryIf) {
        this.retryIf = retryIf;
    }

    public String getRetryIf() {
        return retryIf;
    }

    public void setRetryUnless(String retryUnless) {
        this.retryUnless = retryUnless;
    }

    public String getRetryUnless() {
        return retryUnless;
    }

    public Pattern getIgnoreIf(){
        return ignoreIfPattern;
    }

    public void setIgnoreIf(String ignoreIf){
        // An empty string leaves no pattern, so getIgnoreIf() returns null. DOTALL lets '.' also
        // match line terminators. A null argument throws NullPointerException, and an invalid
        // expression throws PatternSyntaxException.
        ignoreIfPattern = ignoreIf.isEmpty() ? null : Pattern.compile(ignoreIf, Pattern.DOTALL);
    }
}
