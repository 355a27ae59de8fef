package com.fenreren.path;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Fill java accessible structure with a given list of path containing .class
 * files
 *
 * Example: a.b.c.d.class is separated in accepted path and as a classpath entry
 * with the package path: a.b.c and access to .class files with absolute path.
 *
 *
 */
public class PathExpander {

	/** Regex of file path to accept */
	private String includePattern;
	/** Regex of file path to reject */
	private String excludePattern;

	/** Absolute path to .class files */
	private List<File> acceptedFiles;
	/** Path to get .class files and the package path */
	private List<String> acceptedClasses;

	/**
	 * Retrieve all .class under the input list of path Equivalent to
	 * retrieveAcceptedFiles(inputPath, ".*\\.class", "")
	 *
	 * @param inputPath list of path separated by the character
	 *            File.pathSeparator
	 */
	public void retrieveAcceptedFiles(String inputPath) {
		this.retrieveAcceptedFiles(inputPath, ".*\\.class", "");
	}

	/**
	 * Retrieve all .class under the input list of path that match a specific
	 * include pattern Equivalent to retrieveAcceptedFiles(inputPath,
	 * includePattern, "")
	 *
	 * @param inputPath list of path separated by the character
	 *            File.pathSeparator
	 * @param includePattern regex that the file path should match to be
	 *            accepted
	 */
	public void retrieveAcceptedFiles(String inputPath, String includePattern) {
		this.retrieveAcceptedFiles(inputPath, includePattern, "");
	}

	/**
	 * Retrieve all .class under the input list of path that match a specific
	 * include pattern and don't match a specific exclude pattern These
	 * parameters allow tuning the files accepted by retrieveAcceptedFiles
	 *
	 * @param inputPath list of path separated by the character
	 *            File.pathSeparator
	 * @param includePattern regex that the file path should match to be
	 *            accepted
	 * @param excludePattern regex that the file path shouldn't match to be
	 *            accepted
	 */
	public void retrieveAcceptedFiles(String inputPath, String includePattern, String excludePattern) {
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;

		this.acceptedFiles = new LinkedList<File>();
		this.acceptedClasses = new LinkedList<String>();

		for (String filepath : inputPath.split(File.pathSeparator)) {
			this.addFilesAndClasses(new File(filepath), "");
		}
	}

	/**
	 * Browse directory and add in lists the accepted files
	 *
	 * @param parentFile current file/dir to browse
	 * @param currentPath path from input path used by the browser to find the
	 *            given parentFile
	 */
	private void addFilesAndClasses(File parentFile, String currentPath) {
		// look for .class
		if (parentFile.isDirectory()) {
			// browse directory
			for (File currentChild : parentFile.listFiles()) {
				this.addFilesAndClasses(currentChild,
						currentPath.equals("") ? currentChild.getName() : (currentPath + "." + currentChild.getName()));
			}
		} else {
			// tests the path
			String fileName = parentFile.getAbsolutePath();
			if (fileName.matches(includePattern) && !fileName.matches(excludePattern)) {
				this.acceptedFiles.add(parentFile);
				String testClass = currentPath.replaceFirst("\\.class$", "");
				this.acceptedClasses.add(testClass);
			}
		}
	}

	/** @return the list of accepted classes */
	public List<String> getAcceptedClasses() {
		return this.acceptedClasses;
	}

	/** @return the list of accepted File */
	public List<File> getAcceptedFiles() {
		return this.acceptedFiles;
	}
}
