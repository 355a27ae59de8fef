package com.fenreren;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of the tests' build file, tasks.xml, as Ant itself does.
 */
public final class AntProject {

	private AntProject() {
	}

	/**
	 * @param target the target to run
	 * @param properties user properties, each as name=value; a later one
	 *            overrides an earlier one
	 * @return the project, once the target has run
	 */
	public static Project run(String target, String... properties) throws Exception {
		Project project = new Project();
		project.init();
		for (String property : properties) {
			int equals = property.indexOf('=');
			// This splits at the first '=', so values may hold '='. An entry without one makes
			// substring throw.
			project.setUserProperty(property.substring(0, equals), property.substring(equals + 1));
		}
		// These are set before parsing, so tasks.xml sees them and cannot redefine them.
		ProjectHelper.configureProject(project, new File(AntProject.class.getResource("/tasks.xml").toURI()));
		project.executeTarget(target);
		return project;
	}
}
