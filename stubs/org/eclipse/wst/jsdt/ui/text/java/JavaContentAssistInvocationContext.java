/*
 * Stand-in for JSDT UI, which no registry serves: an invocation in a JavaScript editor, with the
 * edited unit and its project.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;

public class JavaContentAssistInvocationContext extends ContentAssistInvocationContext {
	private final IJavaScriptUnit unit;

	public JavaContentAssistInvocationContext(IDocument document, int offset, IJavaScriptUnit unit) {
		super(document, offset);
		this.unit = unit;
	}

	public IJavaScriptUnit getCompilationUnit() {
		return unit;
	}

	public IJavaScriptProject getProject() {
		return unit.getJavaScriptProject();
	}
}
