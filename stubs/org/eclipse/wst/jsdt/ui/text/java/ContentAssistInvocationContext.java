/*
 * Stand-in for JSDT UI, which no registry serves: where content assist was invoked, a document
 * and an offset in it.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.jface.text.IDocument;

public class ContentAssistInvocationContext {
	private final IDocument document;
	private final int offset;

	public ContentAssistInvocationContext(IDocument document, int offset) {
		this.document = document;
		this.offset = offset;
	}

	public IDocument getDocument() {
		return document;
	}

	public int getInvocationOffset() {
		return offset;
	}
}
