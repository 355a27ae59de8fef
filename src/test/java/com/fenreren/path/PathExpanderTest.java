/*
 * Checks PathExpander on two temporary class folders, first directly and then through the Ant
 * target "expand" in tasks.xml. setUp builds the same three empty files before every test: two
 * class files, one per folder, and a text file beside PassTest. The expected lists and counts in
 * each test follow from that layout.
 */
package com.fenreren.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenreren.AntProject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathExpanderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File first;
	private File second;

	@Before
	public void setUp() throws IOException {
		first = temp.newFolder("first");
		second = temp.newFolder("second");
		touch(first, "demo/PassTest.class");
		touch(first, "demo/readme.txt");
		// The nested package a/b checks that class names are built from every folder level below
		// the path entry.
		touch(second, "a/b/FailTest.class");
	}

	private static File touch(File dir, String name) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void classesUnderEachFolderOfThePathAreFoundAndNamed() {
		PathExpander expander = new PathExpander();
		String path = first + File.pathSeparator + second;
		expander.retrieveAcceptedFiles(path);
		// Each name is the file's path relative to its path entry, with slashes turned into dots
		// and ".class" dropped, so "a/b/FailTest.class" becomes "a.b.FailTest"; readme.txt is not
		// expected here.
		assertEquals(new HashSet<String>(Arrays.asList("demo.PassTest", "a.b.FailTest")), new HashSet<String>(expander.getAcceptedClasses()));
		assertEquals(2, expander.getAcceptedFiles().size());
		// The count is still 2, but the files differ: ".*demo.*" matches demo/PassTest.class and
		// demo/readme.txt, and it misses a/b/FailTest.class.
		expander.retrieveAcceptedFiles(path, ".*demo.*");
		assertEquals(2, expander.getAcceptedFiles().size());
		// The second pattern is expected to exclude files: ".*\\.class" keeps both class files and
		// ".*Fail.*" then drops FailTest.
		expander.retrieveAcceptedFiles(path, ".*\\.class", ".*Fail.*");
		assertEquals(Collections.singletonList("demo.PassTest"), expander.getAcceptedClasses());
		assertEquals(Collections.singletonList(new File(first, "demo/PassTest.class")), expander.getAcceptedFiles());
	}

	@Test
	public void pathExpanderTaskMakesAPathOfTheFilesKept() throws Exception {
		// Ant-style includes and excludes split the same folder, so each run keeps exactly one of
		// its two files.
		Project project = AntProject.run("expand", "tests=" + first, "includes=**/*.class");
		assertEquals(Arrays.asList(new File(first, "demo/PassTest.class").getPath()), Arrays.asList(((Path) project.getReference("expanded")).list()));
		project = AntProject.run("expand", "tests=" + first, "excludes=**/*.class");
		assertEquals(Arrays.asList(new File(first, "demo/readme.txt").getPath()), Arrays.asList(((Path) project.getReference("expanded")).list()));
	}

	@Test
	public void pathExpanderTaskRefusesAnUnknownOrNonPathReference() throws Exception {
		// Each pair holds an inputPathId value and the BuildException message the task must throw
		// for it.
		for (String[] refused : new String[][] { { "nothing", "Unknown reference to nothing." }, { "notapath", "Invalid path reference notapath." } }) {
			try {
				AntProject.run("expand", "tests=" + first, "inputPathId=" + refused[0]);
				fail(refused[0]);
			} catch (BuildException e) {
				assertEquals(refused[1], e.getMessage());
			}
		}
	}
}
