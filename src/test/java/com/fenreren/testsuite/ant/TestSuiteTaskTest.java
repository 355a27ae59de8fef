package com.fenreren.testsuite.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenreren.AntProject;
import com.fenreren.testsuite.TestSuiteLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.launch.Launcher;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Runs the testsuite and javaTestsuite tasks through Ant over test files that
 * tell the harness what to do: print (out), wait (sleep) or fail (fail).
 */
public class TestSuiteTaskTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final StringBuffer log = new StringBuffer();

	private final Handler logCollector = new Handler() {
		@Override
		public void publish(LogRecord record) {
			log.append(record.getMessage()).append('\n');
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	private File tests;
	private File out;

	@BeforeClass
	public static void setAntLibraryDir() throws Exception {
		// as under Ant's launcher: the folder of ant-launcher.jar
		File launcherJar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.setProperty("ant.library.dir", launcherJar.getParent());
	}

	@Before
	public void setUp() throws IOException {
		tests = temp.newFolder("tests");
		out = new File(temp.getRoot(), "out");
		TestSuiteLogger.getLogger().addHandler(logCollector);
	}

	@After
	public void tearDown() {
		TestSuiteLogger.getLogger().removeHandler(logCollector);
	}

	private File write(String name, String content) throws IOException {
		File file = new File(tests, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private Project run(String target, String... properties) throws Exception {
		List<String> all = new LinkedList<String>(Arrays.asList("harness=" + resource("/harness.xml"), "tests=" + tests, "out=" + out));
		all.addAll(Arrays.asList(properties));
		return AntProject.run(target, all.toArray(new String[0]));
	}

	private static String resource(String name) throws Exception {
		return new File(TestSuiteTaskTest.class.getResource(name).toURI()).getPath();
	}

	private File report(String label) {
		return new File(out, label + File.separator + "testsuite-report.xml");
	}

	private static String xpath(File xml, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, new InputSource(xml.toURI().toString()));
	}

	private static String result(Project project) {
		return project.getProperty("testsuite.result.property");
	}

	@Test
	public void testsuiteReportsEachTestByItsHarnessExitCode() throws Exception {
		write("Pass.class", "out=all good, bell\\u0007rung");
		write("sub/Fail.class", "fail=true");
		Project project = run("suite");
		File report = report("run");
		assertEquals("false", result(project));
		assertEquals(report.getPath(), project.getProperty("testsuite.report.file"));
		assertEquals(report.getParent(), project.getProperty("testsuite.report.dir"));
		assertEquals("2", xpath(report, "/testsuites/@started"));
		assertEquals("1", xpath(report, "/testsuites/@failures"));
		assertTrue(xpath(report, "//testcase[@name='Pass']/system-out").contains("all good, bell?rung"));
		assertTrue(xpath(report, "//testcase[@name='sub.Fail']/failure").contains("failed on purpose"));
		assertEquals("1", xpath(new File(out, "run/sub.Fail/sub.Fail.xml"), "/testsuite/@failures"));
		assertTrue(new File(out, "run/Pass/Pass.xml").isFile());
		assertTrue(new File(out, "blocked/testsuite-report.xml").mkdirs());
		run("suite", "label=blocked");
		assertTrue(log.toString(), log.toString().contains("Could not write the report " + report("blocked").getAbsolutePath()));
	}

	@Test
	public void javaTestsuiteHandsEachClassToTheHarness() throws Exception {
		File notAClass = write("NotAClass.class", "out=text");
		String classes = resource("/");
		Project project = run("java", "classes.dir=" + classes);
		assertEquals("true", result(project));
		String output = xpath(report("run"), "//testcase[@name='com.fenreren.testsuite.fixture.Hello']/system-out");
		assertTrue(output, output.contains("class=com.fenreren.testsuite.fixture.Hello classpath=" + classes + "\n"));
		assertTrue(output, output.contains("hello from the fixture"));
		assertTrue(log.toString().contains(notAClass + " is not a Java class."));
	}

	private static String junit(String... lines) {
		StringBuilder value = new StringBuilder("out=");
		for (String line : lines) {
			value.append("[JUNIT] ").append(line).append("\\n");
		}
		return value.toString();
	}

	@Test
	public void junitLinesBecomeSuitesTestCasesAndTheirResults() throws Exception {
		write("Full.class", junit("Suite start\tA", "Test start\tt1\tpkg.C\tC.java\t10", "Failure\tAssertionError\tboom", "TRACE START",
				"at pkg.C.t1(C.java:12)", "TRACE END", "Test end\tt1\t0.5 seconds", "Test start\tt2\tpkg.C\tC.java\t20", "Skipped\tnot now",
				"Test end\tt2\t0.1 seconds", "Test start\tt3\tpkg.C\tC.java\t30", "Error\tIOException\tdisk", "TRACE START", "TRACE END",
				"Test end\tt3\t0.2 seconds", "Suite end\tA"));
		write("Cut.class", junit("Suite start\tB", "Test start\tu1\tpkg.D\tD.java\t5"));
		run("suite");
		File report = report("run");
		assertEquals("3 1 1 1", xpath(report, "concat(//testsuite[@name='A']/@tests, ' ', //testsuite[@name='A']/@failures, ' ',"
				+ " //testsuite[@name='A']/@errors, ' ', //testsuite[@name='A']/@ignored)"));
		assertEquals("boom", xpath(report, "//testcase[@name='t1']/failure/@message"));
		assertTrue(xpath(report, "//testcase[@name='t1']/failure").contains("at pkg.C.t1(C.java:12)"));
		assertEquals("0.5", xpath(report, "//testcase[@name='t1']/@time"));
		assertEquals("not now", xpath(report, "//testcase[@name='t2']/skipped/@message"));
		assertEquals("IOException", xpath(report, "//testcase[@name='t3']/error/@type"));
		assertEquals("Report ended before the test case end", xpath(report, "//testsuite[@name='B']/testcase[@name='u1']/error"));
		assertEquals("Report ended before the test suite end", xpath(report, "//testsuite[@name='B']/testcase[@name='NOT_ENDED']/error"));
		assertEquals("0", xpath(report, "count(//testsuite[@name='A']/testcase[@name='NOT_ENDED'])"));
	}

	@Test
	public void failingTestsAreTriedAgainAsRetryIfAndRetryUnlessSay() throws Exception {
		write("Flaky.class", "out=flaky network\nfail=true");
		run("suite", "retryCount=1", "retryIf=flaky");
		assertEquals("1", xpath(report("run"), "/testsuites/@triedAgain"));
		assertEquals("Flaky_retry1", xpath(report("run"), "//testcase/@name"));
		run("suite", "retryCount=1", "retryUnless=flaky", "label=unless");
		assertEquals("0", xpath(report("unless"), "/testsuites/@triedAgain"));
		assertEquals("Flaky", xpath(report("unless"), "//testcase/@name"));
	}

	@Test
	public void ignoredTestsRunButAreNotCounted() throws Exception {
		write("Pass.class", "out=fine");
		write("Skip.class", "fail=true");
		write("Known.class", "out=known issue\nfail=true");
		Project project = run("ignored", "ignoreIf=.*known issue.*");
		assertEquals("true", result(project));
		assertEquals("2", xpath(report("run"), "/testsuites/@ignored"));
		assertEquals("Pass", xpath(report("run"), "//testcase/@name"));
		assertEquals("1", xpath(report("run"), "count(//testcase)"));
	}

	@Test
	public void customAndCommonPropertiesShapeEachRun() throws Exception {
		write("Slow.class", "sleep=2");
		write("Slow.properties", "testsuite.test.name=renamed\ntestsuite.test.timeout=30");
		File common = write("common.cfg", "java.library.path=/opt/native");
		Project project = run("suite", "timeOut=1", "commonProperties=" + common);
		assertEquals("true", result(project));
		String output = xpath(report("run"), "//testcase[@name='renamed']/system-out");
		assertTrue(output, output.contains("name=renamed lib=/opt/native "));
	}

	@Test
	public void aTestPastItsTimeOutIsEndedAsAnError() throws Exception {
		write("Slow.class", "sleep=60");
		long start = System.currentTimeMillis();
		Project project = run("suite", "timeOut=1");
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertEquals("false", result(project));
		assertEquals("1", xpath(report("run"), "/testsuites/@errors"));
		assertEquals("Report ended before the test suite start", xpath(report("run"), "//testcase[@name='NOT_STARTED']/error"));
	}

	@Test
	public void lockPortIsTakenAndFreedAroundEachRun() throws Exception {
		write("Pass.class", "out=fine");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PrintStream stdout = System.out;
		ByteArrayOutputStream lockLog = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lockLog, true));
		Project project;
		try {
			project = run("suite", "lockPort=" + port);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("true", result(project));
		assertTrue(lockLog.toString(), lockLog.toString().matches("(?s).*Process locked!.*Lock free!.*"));
		new ServerSocket(port).close();
	}

	@Test
	public void jvmSettingsReachTheTestJvm() throws Exception {
		write("Pass.class", "out=fine");
		File extra = temp.newFolder("extra");
		run("suite", "jvmArgs=-Dextra=yes", "extraClasspath=" + extra);
		String output = xpath(report("run"), "//testcase[@name='Pass']/system-out");
		assertTrue(output, output.contains(" extra=yes "));
		assertTrue(output, output.contains(extra.getPath()));
		run("suite", "jvm=/no/such/java", "label=nojvm");
		assertTrue(xpath(report("nojvm"), "//testcase[@name='Pass']/failure").contains("/no/such/java"));
	}

	@Test
	public void verboseLevelChoosesWhatIsLogged() throws Exception {
		write("Pass.class", "out=live line");
		run("suite", "verboseLevel=debug");
		assertTrue(log.toString().contains("org.apache.tools.ant.launch.Launcher"));
		assertTrue(log.toString().contains("live line"));
		log.setLength(0);
		run("suite", "verboseLevel=error", "label=quiet");
		assertFalse(log.toString(), log.toString().contains("Running test"));
	}

	private void assertMistake(String code, String target, String... properties) throws Exception {
		log.setLength(0);
		assertEquals("false", result(run(target, properties)));
		assertTrue(log.toString(), log.toString().contains(code));
	}

	@Test
	public void mistakesAreReportedAndFailTheResult() throws Exception {
		assertMistake("[E3]", "suite", "out=");
		assertMistake("[E2]", "noharness");
		assertMistake("[E5]", "suite", "harness=/no/such/harness.xml");
		assertMistake("[W2]", "suite", "timeOut=soon");
		assertTrue(log.toString().contains("[E4]"));
	}
}
