package kr.co.evleza.pdtk.example;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.evleza.pdtk.infer.PyramidInferenceProvider;

import org.eclipse.wst.jsdt.core.ast.IArgument;
import org.eclipse.wst.jsdt.core.infer.IInferEngine;
import org.eclipse.wst.jsdt.core.infer.DefaultInferrenceProvider;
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

/**
 * Does the host's part outside Eclipse, as JSDT does it: reads a file of the workspace (the folder
 * named by -Dosgi.instance.area), parses it, asks the provider whether it applies, runs its engine
 * (else JSDT's own) and prints the types the file defines. JSDT's modifier flags are Java's, so
 * Modifier names them, protected included.
 * 
 * usage: PyramidExample /project/src/tmt/file.js
 */
public class PyramidExample {

	public static void main(String[] args) throws Exception {
		File file = new File(System.getProperty("osgi.instance.area", "."), args[0]);
		char[] source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).toCharArray();
		CompilationUnit inferenceFile = new CompilationUnit(source, args[0], "UTF-8");

		PyramidInferenceProvider provider = new PyramidInferenceProvider();
		IInferEngine engine = provider.applysTo(inferenceFile) == InferrenceProvider.ONLY_THIS
				? provider.getInferEngine() : new DefaultInferrenceProvider().getInferEngine();
		System.out.println("engine: " + engine.getClass().getName());

		CompilationUnitDeclaration unit = infer(inferenceFile, engine);
		for (int i = 0; i < unit.numberInferredTypes; i++) {
			if (unit.inferredTypes[i].isDefinition() && !unit.inferredTypes[i].isAnonymous) {
				print(unit.inferredTypes[i]);
			}
		}
	}

	/**
	 * Parses the file with JSDT's parser, doc comments on, and runs the engine over it.
	 */
	public static CompilationUnitDeclaration infer(CompilationUnit file, IInferEngine engine) {
		CompilerOptions options = new CompilerOptions();
		options.docCommentSupport = true;
		Parser parser = new Parser(new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(),
				options, new DefaultProblemFactory()), false);
		CompilationUnitDeclaration unit = parser.parse(file, new CompilationResult(file, 0, 1, options.maxProblemsPerUnit));
		engine.initializeOptions(options.inferOptions);
		parser.inferenceEngines = new IInferEngine[] { engine };
		parser.inferTypes(unit, options);
		return unit;
	}

	private static void print(InferredType type) {
		System.out.println();
		System.out.println("type " + name(type) + " extends " + name(type.superClass)
				+ (type.mixins == null ? "" : " mixins " + type.mixins.stream().map(m -> new String((char[]) m)).toList()));
		for (int i = 0; i < type.numberAttributes; i++) {
			InferredAttribute attribute = type.attributes[i];
			System.out.println("  " + Modifier.toString(attribute.modifiers) + " " + name(attribute.type) + " " + new String(attribute.name));
		}
		if (type.methods == null)
			return;

		for (Object each : type.methods) {
			InferredMethod method = (InferredMethod) each;
			AbstractMethodDeclaration declaration = (AbstractMethodDeclaration) method.getFunctionDeclaration();
			StringBuilder line = new StringBuilder("  " + Modifier.toString(declaration.modifiers) + " "
					+ name(declaration.getInferredType()) + " " + new String(method.name) + "(");
			if (declaration.getArguments() != null) {
				for (IArgument arg : declaration.getArguments()) {
					line.append(arg == declaration.getArguments()[0] ? "" : ", ")
						.append(name(arg.getInferredType())).append(" ").append(arg.getName());
				}
			}
			System.out.println(line.append(")").append(method.isConstructor ? " constructor" : ""));
		}
	}

	private static String name(InferredType type) {
		return type == null ? "?" : new String(type.getName());
	}
}
