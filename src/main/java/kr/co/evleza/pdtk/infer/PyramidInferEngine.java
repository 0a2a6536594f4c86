/*
 * JSDT inference engine that sends tmt.Class.define calls to a ClassInferer, tmt.Mixin.define
 * calls to a MixinInferer, and every other function call to the default handling. It keeps the
 * compilation unit so the inferers can build declarations bound to its compilation result, and
 * exposes the pass number so they can work on pass 1 only.
 */
package kr.co.evleza.pdtk.infer;

import org.eclipse.wst.jsdt.core.ast.IFunctionCall;
import org.eclipse.wst.jsdt.core.ast.IInstanceOfExpression;
import org.eclipse.wst.jsdt.core.infer.InferEngine;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;

/**
 * Pyramid Framework Inference Engine;
 */
public class PyramidInferEngine extends InferEngine {
	
	private CompilationUnitDeclaration compUnit;
	/**
	 * One inferer of each kind per engine; each keeps state for the call it is handling, reset by
	 * its init.
	 */
	private MixinInferer mixinInferer = new MixinInferer(this);
	private ClassInferer classInferer = new ClassInferer(this);

	public PyramidInferEngine(InferrenceProvider provider) {
		this.inferenceProvider = provider;
	}
	
	public int getPassNumber() { 
		return passNumber; 
	}
	
	public InferredType addType(char[] className) {
		return super.addType(className);
	}

	public InferredType addType(char[] className, boolean isDefinition) {
		return super.addType(className, isDefinition);
	}
	
	public CompilationUnitDeclaration getCompUnit() {
		return compUnit;
	}
	
	public void setCompilationUnit(CompilationUnitDeclaration cu) {
		super.setCompilationUnit(cu);
		// Until this runs, getCompUnit returns null, so inferers that create declarations need it
		// set first.
		compUnit = cu;
	}
	
	public void endVisit(IFunctionCall functionCall) {
		super.endVisit(functionCall);
	}
	
	public boolean visit(IFunctionCall functionCall) {
		// Returning false stops the visitor from descending into the matched call; the inferers
		// traverse the function bodies they register themselves.
		if (classInferer.canInfer(functionCall)) {
			classInferer.infer(functionCall);
			return false;
		}
		
		if (mixinInferer.canInfer(functionCall)) {
			mixinInferer.infer(functionCall);
			return false;
		}
		
		// Calls matching neither receiver get the base engine's normal inference.
		return super.visit(functionCall);
	}

	public boolean visit(IInstanceOfExpression instanceOfExpression) {
		return super.visit(instanceOfExpression);
	}
	
}
