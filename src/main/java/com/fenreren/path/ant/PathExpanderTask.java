package com.fenreren.path.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.selectors.FilenameSelector;

/**
 * This task gets as parameter an existing PATH and create a new one
 * based on this one.
 * It browses file system to find out all the accepted files and it generates the corresponding entries.
 * <p>
 * It provides four parameters:<ul>
 * <li><b>inputPathId:</b> The ID of the PATH that will be used to browse file system - ie: test.path</li>
 * <li><b>outputPathId:</b> The ID of the PATH that will be create with the expansion.</li>
 * <li><b>includes:</b> Comma-separated list of names of files that should be read to find out
 * the tests to be launched in the file system.
 * Example, the test cases to be included could be in class file that end everything with "Test": <b>*Test*.class</b></li>
 * <li><b>excludes:</b> Comma-separated list of names of files that should NOT be read to find out
 * the tests to be launched in the file system.
 * Example, the test cases to be excluded could be everything that start with "obsolete_": <b>obsolete_*</b></li>
 *
 */
public class PathExpanderTask extends Task {

	/** ID of the input PATH to be read. */
	private String inputPathId;
	/** ID of the output PATH to be generated from the input PATH. */
	private String outputPathId;
	/** Exclude flags for files belonging to the PATH. */
	private String excludes;
	private String includes;

	/**
	 * Specify the input PATH ID to be read to make tests.
	 *
	 * @param pathId input PATH
	 */
	public void setInputPathId(final String pathId) {
		this.inputPathId = pathId;
	}

	/**
	 * Specify the output PATH ID to be generated with the file system browsing.
	 *
	 * @param pathId output PATH
	 */
	public void setOutputPathId(final String pathId) {
		this.outputPathId = pathId;
	}

	/**
	 * Set exclude pattern flags that should be applied when building the PATH.
	 *
	 * @param excludes exclude pattern flags
	 */
	public void setExcludes(final String excludes) {
		this.excludes = excludes;
	}

	public void setIncludes(final String includes) {
		this.includes = includes;
	}

	@Override
	public void execute() throws BuildException {

		if ((inputPathId == null) || (outputPathId == null)) {
			throw new BuildException("inputPathId and outputPathId are mandatory for PathExpander.");
		}

		// get the instance of the path to expand
		Project project = getProject();
		Object inputPathObject = project.getReference(inputPathId);
		if (inputPathObject == null) {
			throw new BuildException("Unknown reference to " + inputPathId + ".");
		}
		if (inputPathObject instanceof Path == false) {
			throw new BuildException("Invalid path reference " + inputPathId + ".");
		}
		Path inputPath = (Path) inputPathObject;

		String[] list = inputPath.list();
		Path outputPath = new Path(project);
		for(String filepath:list){
			File file = new File(filepath);
			FileSet fs = new FileSet();
			if (excludes != null && !excludes.isEmpty()) {
				fs.setExcludes(excludes);
			}
			if (includes != null && !includes.isEmpty()) {
				fs.setIncludes(includes);
			}
			if (file.isDirectory()) {
				fs.setDir(file);
				FilenameSelector selector = new FilenameSelector();
				selector.setName("**/*");
				fs.addFilename(selector);
			} else {
				fs.setFile(file);
			}
			outputPath.addFileset(fs);

		}

		// replace the input path
		project.addReference(outputPathId, outputPath);
	}
}
