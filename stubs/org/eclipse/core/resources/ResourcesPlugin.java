/*
 * Stand-in for the Eclipse workspace, which opens only inside a running Eclipse. The workspace is
 * the folder named by the system property osgi.instance.area, else the current folder; a
 * workspace path's first segment is its project.
 */
package org.eclipse.core.resources;

import java.io.File;

import org.eclipse.core.runtime.IPath;

public class ResourcesPlugin {
	public static IWorkspace getWorkspace() {
		File root = new File(System.getProperty("osgi.instance.area", "."));
		return () -> path -> new IFile() {
			public boolean exists() {
				// This checks the disk on each call, whereas Eclipse's IFile.exists consults the
				// workspace tree.
				return new File(root, path.toString()).isFile();
			}

			public IPath getProjectRelativePath() {
				return path.removeFirstSegments(1);
			}
		};
	}
}
