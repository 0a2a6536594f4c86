/*
 * Stand-in for the Eclipse workspace, which opens only inside a running Eclipse.
 */
package org.eclipse.core.resources;

public interface IWorkspace {
	IWorkspaceRoot getRoot();
}
