/*
 * Holds one test to run: its file, the path of its custom properties file, a classpath directory,
 * a class name and a forced-ignore flag. TestSuite reads these to build each test's name and
 * command line; the three-argument constructor leaves classpath and class name null, and both are
 * then treated as absent.
 */
package com.fenreren.testsuite;

import java.io.File;

/**
 * represent a test to be run
 */
public class TestCase {

	private File file;
	private String customProperties;
	private String classpath;
	private String className;
	private boolean isIgnored;

	/**
	 * The dir argument becomes the classpath that TestSuite passes to the harness as
	 * -Dtestsuite.test.classpath.
	 */
	public TestCase(File file, String customProperties, String dir, String className, boolean isIgnored) {
		this.file = file;
		this.customProperties = customProperties;
		this.classpath = dir;
		this.className = className;
		this.isIgnored = isIgnored;
	}

	public TestCase(File file, String customProperties, boolean isIgnored) {
		this(file, customProperties, null, null, isIgnored);
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getCustomProperties() {
		return this.customProperties;
	}

	public void setCustomProperties(String customProperties) {
		this.customProperties = customProperties;
	}

	public String getClasspath() {
		return this.classpath;
	}

	public void setClasspath(String dir) {
		this.classpath = dir;
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isIgnored() {
		return this.isIgnored;
	}

	public void setIgnored(boolean isIgnored) {
		this.isIgnored = isIgnored;
	}
}
