package kr.co.evleza.pdtk.infer;

import org.eclipse.wst.jsdt.core.ast.IExpression;
import org.eclipse.wst.jsdt.core.ast.IObjectLiteral;
import org.eclipse.wst.jsdt.core.ast.IObjectLiteralField;
import org.eclipse.wst.jsdt.core.ast.ISingleNameReference;
import org.eclipse.wst.jsdt.core.ast.IStringLiteral;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;

/**
 * Base of the inferers that turn one kind of AST node (T) into types of the engine they belong to.
 */
public abstract class AbstractPyramidInferrer<T> {
	private PyramidInferEngine engine;

	public AbstractPyramidInferrer(PyramidInferEngine engine) {
		// The engine holds the unit; every inferrer of it shares that unit and its types.
		this.engine = engine;
	}

	public PyramidInferEngine getEngine() {
		return engine;
	}

	public CompilationUnitDeclaration getCompUnit() {
		return engine.getCompUnit();
	}

	/**
	 * isDefinition marks the type as defined here rather than only referenced.
	 */
	protected InferredType addType(char[] name, boolean isDefinition) {
		return engine.addType(name, isDefinition);
	}

	/**
	 * The type of that name, made when it is not yet known.
	 */
	protected InferredType ensureType(char[] name) {
		return engine.addType(name);
	}

	/**
	 * An object literal key as a string: an identifier's token, a string literal's value.
	 */
	protected String getFieldNameAsString(IExpression fieldName) {
		if (fieldName instanceof ISingleNameReference) {
			return new String(((ISingleNameReference) fieldName).getToken());
		}
		if (fieldName instanceof IStringLiteral) {
			return new String(((IStringLiteral) fieldName).source());
		}
		// Any other key, a number for instance, falls back to the node's printed form.
		return fieldName.toString();
	}

	protected IObjectLiteralField getField(IObjectLiteral object, String name) {
		// A literal without fields has null fields.
		if (object.getFields() == null)
			return null;

		// When keys repeat, the first field of that name wins.
		for (IObjectLiteralField each : object.getFields()) {
			if (getFieldNameAsString(each.getFieldName()).equals(name)) {
				return each;
			}
		}
		return null;
	}

	/**
	 * The name without its leading underscores: "__visible" gives "visible".
	 */
	protected String plainName(String name) {
		// The pattern is anchored at the start, so inner underscores stay: "a__b" is unchanged.
		return name.replaceFirst("^_+", "");
	}

	/**
	 * The prefix and the capitalized plain name, behind the name's leading underscores, so
	 * ("_size", "set") gives "_setSize" and the accessor keeps the property's visibility.
	 */
	protected String capitalize(String name, String prefix) {
		// The name needs a character after its underscores; for "_" alone, plain is empty and
		// substring(0, 1) throws.
		String plain = plainName(name);
		// The stripped prefix: "__visible" gives "__", and with "get" the result is
		// "__getVisible".
		String underscores = name.substring(0, name.length() - plain.length());
		return underscores + prefix + plain.substring(0, 1).toUpperCase() + plain.substring(1);
	}
}
