/*
 * Reuses ClassInferer for tmt.Mixin.define calls, keeping the define selector and changing only
 * the receiver. extend sets a superclass without adding a base attribute, and properties, statics
 * and mixins keys are ignored. members, construct and the default constructor behave as for
 * classes.
 */
package kr.co.evleza.pdtk.infer;

import org.eclipse.wst.jsdt.core.ast.IObjectLiteralField;
import org.eclipse.wst.jsdt.core.ast.IReference;
import org.eclipse.wst.jsdt.core.infer.InferredType;

public class MixinInferer extends ClassInferer {

	public MixinInferer(PyramidInferEngine engine) {
		super(engine);
		
		receiver = "tmt.Mixin";
	}
	
	protected void inferSuperType(IObjectLiteralField each) {
		if (!(each.getInitializer() instanceof IReference)) {
            return;
        }

		IReference superTypeRefAST = (IReference) each.getInitializer();
		InferredType inferredSuperType = ensureType(superTypeRefAST.toString().toCharArray());
		type.superClass = inferredSuperType;
	}

	protected void inferProperties(IObjectLiteralField each) {
	}

	protected void inferStatics(IObjectLiteralField each) {
	}

	@Override
	protected void inferMixins(IObjectLiteralField each) {}
}
