/*
 * Stand-in for JSDT UI, which no registry serves: the computer that JSDT's content assist calls
 * in a JavaScript editor.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("rawtypes")
public interface IJavaCompletionProposalComputer {
	void sessionStarted();

	List computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor);

	List computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor);

	String getErrorMessage();

	void sessionEnded();
}
