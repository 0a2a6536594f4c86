/*
 * Runs the plug-in's inference and content assist from the command line, without a running
 * Eclipse. main reads the file, lets the provider choose between its own engine and JSDT's default
 * one, and passes the result of infer to definedTypes and print. With an offset, propose builds a
 * small JavaScript model of the defined types through model, type and function, which all wrap
 * dynamic proxies made by element. It applies each proposal to a copy of the document to report
 * the edit. The tests call infer and propose directly, so the text they build is what those tests
 * compare against.
 */
package kr.co.evleza.pdtk.example;

import java.io.File;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import kr.co.evleza.pdtk.infer.PyramidInferenceProvider;
import kr.co.evleza.pdtk.proposal.PropsalComputer;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.jsdt.core.IFunction;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.core.IType;
import org.eclipse.wst.jsdt.core.ast.IArgument;
import org.eclipse.wst.jsdt.core.ast.IFunctionDeclaration;
import org.eclipse.wst.jsdt.core.infer.DefaultInferrenceProvider;
import org.eclipse.wst.jsdt.core.infer.IInferEngine;
import org.eclipse.wst.jsdt.core.infer.InferredAttribute;
import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.internal.compiler.CompilationResult;
import org.eclipse.wst.jsdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.wst.jsdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.wst.jsdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.wst.jsdt.internal.compiler.parser.Parser;
import org.eclipse.wst.jsdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.wst.jsdt.internal.compiler.problem.ProblemReporter;
import org.eclipse.wst.jsdt.ui.text.java.JavaContentAssistInvocationContext;

/**
 * Does the host's part outside Eclipse, as JSDT does it: reads a file of the workspace (the folder
 * named by -Dosgi.instance.area), parses it, asks the provider whether it applies, runs its engine
 * (else JSDT's own) and prints the types the file defines. Given an offset too, it invokes content
 * assist there, as JSDT UI does, and prints the proposals. JSDT's modifier flags are Java's, so
 * Modifier names them, protected included.
 * 
 * usage: PyramidExample /project/src/tmt/file.js [offset]
 */
public class PyramidExample {

	public static void main(String[] args) throws Exception {
		// args[0] is a workspace path such as /project/src/tmt/file.js. new File(parent, child)
		// resolves it under the workspace folder even though it starts with a slash.
		File file = new File(System.getProperty("osgi.instance.area", "."), args[0]);
		char[] source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).toCharArray();
		// The unit is named by the workspace path, not the disk path, because applysTo resolves
		// that name against osgi.instance.area, as the provider test shows.
		CompilationUnit inferenceFile = new CompilationUnit(source, args[0], "UTF-8");

		PyramidInferenceProvider provider = new PyramidInferenceProvider();
		// Only ONLY_THIS selects the plug-in's engine. Any other answer, such as NOT_THIS for a
		// file outside src/tmt or not on disk, falls back to JSDT's default engine.
		IInferEngine engine = provider.applysTo(inferenceFile) == InferrenceProvider.ONLY_THIS
				? provider.getInferEngine() : new DefaultInferrenceProvider().getInferEngine();
		System.out.println("engine: " + engine.getClass().getName());

		CompilationUnitDeclaration unit = infer(inferenceFile, engine);
		for (InferredType each : definedTypes(unit)) {
			print(each);
		}
		// Content assist runs only when a second argument is given, and that argument must parse
		// as an int.
		if (args.length > 1) {
			// JSDT UI calls the computer on the UI thread, where the images are made
			Display display = new Display();
			try {
				System.out.println();
				// The document holds the same decoded characters the parser saw, so the offset
				// counts chars just as the inferred source positions do.
				for (String each : propose(unit, new Document(new String(source)), Integer.parseInt(args[1]))) {
					System.out.println(each);
				}
			} finally {
				display.dispose();
			}
		}
	}

	/**
	 * The array may be longer than numberInferredTypes, so the loop stops at the count. Types that
	 * are only referenced (isDefinition false) or anonymous are left out.
	 */
	private static List<InferredType> definedTypes(CompilationUnitDeclaration unit) {
		List<InferredType> types = new ArrayList<InferredType>();
		for (int i = 0; i < unit.numberInferredTypes; i++) {
			if (unit.inferredTypes[i].isDefinition() && !unit.inferredTypes[i].isAnonymous) {
				types.add(unit.inferredTypes[i]);
			}
		}
		return types;
	}

	/**
	 * Invokes content assist at the offset as JSDT UI does, and tells of each proposal: its label,
	 * where it inserts what, and where the cursor lands, applied to a copy of the document.
	 */
	public static List<String> propose(CompilationUnitDeclaration unit, IDocument document, int offset) {
		List<String> result = new ArrayList<String>();
		// The context carries the document, the offset and the proxy model of the unit.
		JavaContentAssistInvocationContext context = new JavaContentAssistInvocationContext(document, offset, model(unit));
		// No progress monitor is given, and every returned element is cast to ICompletionProposal.
		for (Object each : new PropsalComputer().computeCompletionProposals(context, null)) {
			ICompletionProposal proposal = (ICompletionProposal) each;
			// Each proposal gets its own fresh copy, so the given document stays unchanged and no
			// proposal sees another's edit.
			IDocument copy = new Document(document.get());
			// A one-slot array lets the anonymous listener hand the event back, since it can only
			// capture effectively final locals.
			DocumentEvent[] change = new DocumentEvent[1];
			copy.addDocumentListener(new IDocumentListener() {
				public void documentAboutToBeChanged(DocumentEvent event) {
				}

				// Each change overwrites the slot, so for a proposal that makes several edits only
				// the last one is reported.
				public void documentChanged(DocumentEvent event) {
					change[0] = event;
				}
			});
			// apply must change the copy at least once, because the report reads change[0].
			proposal.apply(copy);
			// Tabs, CRs and LFs are escaped so each proposal stays on one line. For example, an
			// inserted "{\r\n" prints as {\r\n. The cursor is the x of the selection, read from
			// the changed copy.
			result.add(proposal.getDisplayString() + ": at " + change[0].getOffset() + " inserts \""
					+ change[0].getText().replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n")
					+ "\", cursor at " + proposal.getSelection(copy).x);
		}
		return result;
	}

	/**
	 * The file's inferred types as JSDT's JavaScript model, answering only what the computer asks.
	 */
	private static IJavaScriptUnit model(CompilationUnitDeclaration unit) {
		// The model answers only from the types this file defines.
		List<InferredType> types = definedTypes(unit);
		// The project proxy treats every call as a lookup of the type named by args[0] and returns
		// null for a name it does not know.
		IJavaScriptProject project = element(IJavaScriptProject.class, "project", (method, args) -> {
			// "Object" is defined by JSDT's system library
			if (args[0].equals("Object"))
				return type(new InferredType(InferredType.OBJECT_NAME));
			// A type is matched by its full name, such as a.Base. A name like a.Missing in the
			// proposal test gives null.
			return types.stream().filter(t -> new String(t.getName()).equals(args[0])).findFirst().map(PyramidExample::type).orElse(null);
		});
		// getJavaScriptProject has no arguments, so it is answered before args[0] is read. Every
		// other call is taken as a lookup of the element at the offset.
		return element(IJavaScriptUnit.class, new String(unit.getFileName()), (method, args) -> {
			if (method.equals("getJavaScriptProject"))
				return project;

			// Both ends of each span are inclusive. The first type whose span holds the offset
			// wins, and within it the first method whose declaration holds the offset. In the
			// proposal test, the blank line in a.Sub's members lies outside init, so a.Sub
			// answers, while "var inside" lies within init, so init's function answers.
			int offset = (Integer) args[0];
			for (InferredType each : types) {
				if (each.sourceStart <= offset && offset <= each.sourceEnd) {
					for (Object member : each.methods) {
						IFunctionDeclaration declaration = ((InferredMethod) member).getFunctionDeclaration();
						if (declaration.sourceStart() <= offset && offset <= declaration.sourceEnd())
							return function((InferredMethod) member);
					}
					return type(each);
				}
			}
			// An offset outside every defined type, for example before the first define call,
			// gives null.
			return null;
		});
	}

	/**
	 * getSuperclassName gets the super class name. Every other call gets the type's methods as
	 * functions, or an empty array when the type has none.
	 */
	private static IType type(InferredType type) {
		return element(IType.class, new String(type.getName()), (method, args) -> method.equals("getSuperclassName")
				? new String(type.getSuperClassName())
				: type.methods == null ? new IFunction[0] : type.methods.stream().map(m -> function((InferredMethod) m)).toArray(IFunction[]::new));
	}

	/**
	 * getFlags gets the declaration's modifiers, which are the same bits print shows through
	 * Modifier. Every other call gets the parameter names, or an empty array when there are no
	 * arguments.
	 */
	private static IFunction function(InferredMethod method) {
		AbstractMethodDeclaration declaration = (AbstractMethodDeclaration) method.getFunctionDeclaration();
		return element(IFunction.class, new String(method.name), (name, args) -> name.equals("getFlags")
				? declaration.modifiers
				: declaration.arguments == null ? new String[0] : Arrays.stream(declaration.arguments).map(a -> new String(a.name)).toArray(String[]::new));
	}

	/**
	 * A JSDT model element of that name; its other methods are answered from the method's name and
	 * arguments.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T element(Class<T> kind, String name, BiFunction<String, Object[], Object> answer) {
		// getElementName and toString always give the name, so printing a proxy shows it. Every
		// other call goes to answer by method name, and args is null for calls without parameters.
		return (T) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind }, (proxy, method, args) ->
				method.getName().equals("getElementName") || method.getName().equals("toString") ? name : answer.apply(method.getName(), args));
	}

	/**
	 * Parses the file with JSDT's parser, doc comments on, and runs the engine over it.
	 */
	public static CompilationUnitDeclaration infer(CompilationUnit file, IInferEngine engine) {
		CompilerOptions options = new CompilerOptions();
		// Doc comments must be kept, because the tests expect types taken from @param and @return
		// tags.
		options.docCommentSupport = true;
		// proceedWithAllProblems lets parsing continue past syntax problems instead of stopping at
		// the first one.
		Parser parser = new Parser(new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				options, new DefaultProblemFactory()), false);
		CompilationUnitDeclaration unit = parser.parse(file, new CompilationResult(file, 0, 1, options.maxProblemsPerUnit));
		// The engine gets the infer options first and is then made the parser's only engine, so
		// inferTypes runs it alone over the parsed unit.
		engine.initializeOptions(options.inferOptions);
		parser.inferenceEngines = new IInferEngine[] { engine };
		parser.inferTypes(unit, options);
		return unit;
	}

	private static void print(InferredType type) {
		System.out.println();
		// A type with no super class prints "extends ?". Mixins are char arrays shown as a list,
		// such as [a.M1, a.M2].
		System.out.println("type " + name(type) + " extends " + name(type.superClass)
				+ (type.mixins == null ? "" : " mixins " + type.mixins.stream().map(m -> new String((char[]) m)).toList()));
		// Only the first numberAttributes entries of the array are filled.
		for (int i = 0; i < type.numberAttributes; i++) {
			InferredAttribute attribute = type.attributes[i];
			// Modifier.toString gives, for example, "protected static" for STATIC | PROTECTED, and
			// an empty string when no flag is set.
			System.out.println("  " + Modifier.toString(attribute.modifiers) + " " + name(attribute.type) + " " + new String(attribute.name));
		}
		if (type.methods == null)
			return;

		for (Object each : type.methods) {
			InferredMethod method = (InferredMethod) each;
			AbstractMethodDeclaration declaration = (AbstractMethodDeclaration) method.getFunctionDeclaration();
			StringBuilder line = new StringBuilder("  " + Modifier.toString(declaration.modifiers) + " "
					+ name(declaration.getInferredType()) + " " + new String(method.name) + "(");
			// A function without arguments prints as name().
			if (declaration.getArguments() != null) {
				for (IArgument arg : declaration.getArguments()) {
					// The first argument is found by identity and gets no separator, so construct
					// prints as "Number size, ? other".
					line.append(arg == declaration.getArguments()[0] ? "" : ", ")
						.append(name(arg.getInferredType())).append(" ").append(arg.getName());
				}
			}
			System.out.println(line.append(")").append(method.isConstructor ? " constructor" : ""));
		}
	}

	/**
	 * A missing type prints as ?, both for the super class and for untyped arguments.
	 */
	private static String name(InferredType type) {
		return type == null ? "?" : new String(type.getName());
	}
}
