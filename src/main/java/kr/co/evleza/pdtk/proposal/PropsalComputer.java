/*
 * Offers JavaScript content-assist proposals that stub out inherited functions when assist is
 * invoked inside a type. computeCompletionProposals resolves the element at the invocation offset
 * and walks the superclass chain collecting instance functions. It drops names the type already
 * declares or that a nearer ancestor supplied, and turns each remaining function into a
 * tab-indented stub inserted at the start of the current line. Any other element or any exception
 * yields an empty list, and the session methods do nothing.
 */
package kr.co.evleza.pdtk.proposal;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.evleza.pdtk.SharedImages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.wst.jsdt.core.Flags;
import org.eclipse.wst.jsdt.core.IFunction;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.core.IType;
import org.eclipse.wst.jsdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.wst.jsdt.ui.text.java.JavaContentAssistInvocationContext;

public class PropsalComputer implements IJavaCompletionProposalComputer {

	@SuppressWarnings("rawtypes")
	@Override
	public void sessionStarted() {
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {

		JavaContentAssistInvocationContext ctx = (JavaContentAssistInvocationContext) context;

		try {

			List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();

			IJavaScriptUnit cu = ctx.getCompilationUnit();
			IJavaScriptElement element = cu.getElementAt(ctx.getInvocationOffset());
			if (element instanceof IType) {
				IType type = (IType) element;

				ArrayList<IFunction> functions = new ArrayList<IFunction>();
				IType finger = type;

				// The walk moves to the superclass before collecting, so the type's own functions
				// never enter this list; Object's functions are still collected on the step that
				// reaches it, then the loop ends.
				while (finger.getSuperclassName() != null && !finger.getElementName().equals("Object")) {
					finger = ctx.getProject().findType(finger.getSuperclassName());
					for (IFunction each : finger.getFunctions()) {
						// Static functions are skipped, so only instance functions are offered
						// for overriding.
						if ((each.getFlags() & Flags.AccStatic) == 0) {
							// static 이 아닌애들..
							functions.add(each);
						}
					}
				}

				// This lazy view of the names the type already declares is copied into the set
				// below, so those names are never proposed.
				Collection<String> takenNames = Collections2.transform(Arrays.asList(type.getFunctions()), new Function<IFunction, String>() {

					@Override
					public String apply(IFunction fnc) {
						return fnc.getElementName();
					}

				});
				// A function that a nearer ancestor overrides is offered once, as that ancestor has it.
				Set<String> proposedNames = new HashSet<String>(takenNames);
				for (IFunction each : functions) {
					if (!proposedNames.add(each.getElementName())) {
						continue;
					}

					ArrayList<String> lines = new ArrayList<String>();

					// Builds an object-literal property stub; for example, parameters a and b give
					// "name : function(a, b){".
					lines.add(each.getElementName() + " : function(" + Joiner.on(", ").join(each.getParameterNames()) + "){");
					lines.add("\t${cursor}");
					lines.add("}");

					Collection<String> indentedList = Collections2.transform(lines, new Function<String, String>() {

						@Override
						public String apply(String in) {
							return "\t\t" + in;
						}
					});

					// The stub goes in at the start of the caret's line with zero replacement
					// length, so that line's existing text ends up after the stub rather than
					// being replaced.
					IRegion line = ctx.getDocument().getLineInformationOfOffset(ctx.getInvocationOffset());

					// Lines are always joined with CRLF, whatever delimiter the document itself
					// uses.
					String source = Joiner.on("\r\n").join(indentedList);

					// Read before the placeholder is removed; e.g. a name "init" with no
					// parameters gives "\t\tinit : function(){" plus "\r\n", then the 3 tabs of
					// the next line, so the cursor lands at offset 25.
					int cursorLocation = source.indexOf("${cursor}");

					source = source.replace("${cursor}", "");

					// The cursor position counts from the insertion offset, so the index found
					// within source is used unchanged.
					CompletionProposal proposal = new CompletionProposal(source, line.getOffset(), 0, cursorLocation,
							SharedImages.getImage("resources/icons/pyramid.png"), each.getElementName() + " 오버라이드", null, null);

					result.add(proposal);
				}

				return result;
			} else {
				// An element that is not a type is only printed to standard output and yields no
				// proposals.
				System.out.println(element);
				return Collections.emptyList();
			}
		} catch (Exception e) {
			// Lookup or document failures are printed and swallowed, so this computer contributes
			// nothing rather than breaking assist.
			e.printStackTrace();
			return Collections.emptyList();
		}

	}

	@SuppressWarnings("rawtypes")
	@Override
	public List computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		// No context information is ever offered.
		return Collections.emptyList();
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public void sessionEnded() {
	}

}
