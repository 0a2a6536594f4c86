/*
 * Stand-in for the Eclipse workspace, which opens only inside a running Eclipse.
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IWorkspaceRoot {
	/**
	 * @param path a workspace path, "/project/folder/file.js"
	 */
	IFile getFile(IPath path);
}
