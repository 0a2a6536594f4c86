/*
 * Stand-in for the Eclipse workspace, which opens only inside a running Eclipse: the bare type
 * that JSDT's model interfaces name.
 */
package org.eclipse.core.resources;

public interface IResource {
}
