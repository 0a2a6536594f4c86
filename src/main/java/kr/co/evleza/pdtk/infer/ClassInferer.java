/*
 * Recognises calls written as tmt.Class.define("Name", { ... }) and builds an inferred JSDT type
 * from them. canInfer matches the printed receiver and the selector, and infer resets the per-call
 * state. On pass 1 only, infer runs doInfer, which creates the type from the string argument and
 * hands each known descriptor key to its own infer method. Those methods share the fields type,
 * ast and constructorFound, so they may run only after doInfer has set type. If no constructor was
 * registered, an empty default one is added last.
 */
package kr.co.evleza.pdtk.infer;

import java.util.Arrays;

import org.eclipse.wst.jsdt.core.ast.IArgument;
import org.eclipse.wst.jsdt.core.ast.IArrayInitializer;
import org.eclipse.wst.jsdt.core.ast.IExpression;
import org.eclipse.wst.jsdt.core.ast.IFunctionCall;
import org.eclipse.wst.jsdt.core.ast.IFunctionExpression;
import org.eclipse.wst.jsdt.core.ast.IObjectLiteral;
import org.eclipse.wst.jsdt.core.ast.IObjectLiteralField;
import org.eclipse.wst.jsdt.core.ast.IReference;
import org.eclipse.wst.jsdt.core.ast.IStringLiteral;
import org.eclipse.wst.jsdt.core.infer.InferredAttribute;
import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.internal.compiler.ast.Argument;
import org.eclipse.wst.jsdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.wst.jsdt.internal.compiler.ast.Expression;
import org.eclipse.wst.jsdt.internal.compiler.ast.Javadoc;
import org.eclipse.wst.jsdt.internal.compiler.ast.JavadocSingleNameReference;
import org.eclipse.wst.jsdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.classfmt.ClassFileConstants;

public class ClassInferer extends AbstractPyramidInferrer<IFunctionCall> {
	/**
	 * Non-final and protected so a subclass can point the same logic at another call; MixinInferer
	 * replaces receiver and keeps selector.
	 */
	protected String receiver = "tmt.Class";
	protected String selector = "define";
	
	// transient light variables
	protected boolean constructorFound = false;
	
	/**
	 * Created in doInfer and dereferenced without a null check by every infer method; init sets it
	 * back to null.
	 */
	protected InferredType type;
	/**
	 * The matched call, kept so inferDefaultConstructor can place the constructor at the start of
	 * the type-name literal.
	 */
	protected IFunctionCall ast;

	public ClassInferer(PyramidInferEngine engine) {
		super(engine);
	}

	/**
	 * The comparison uses the receiver's toString text exactly, so only a receiver that prints as
	 * the configured text matches; a call with no receiver never matches.
	 */
	public boolean canInfer(IFunctionCall ast) {
		if (ast.getReceiver() == null) return false;
		if (ast.getReceiver().toString().equals(receiver) &&
			new String(ast.getSelector()).equals(selector)) {
			return true;
		}
		return false;
	}
	
	public final void infer(IFunctionCall ast) { 
		// The reset happens before the pass check, so on later passes type stays null and
		// constructorFound false.
		init(ast);
		
		// only infer on the first pass
		if (getEngine().getPassNumber() != 1) 
			return;
		
		// Nothing is inferred on other passes; the call simply returns after init.
		doInfer(ast);
	}
	
	/**
	 * in doInfer, 
	 * - the method is called per files, so each method call should be initialized;
	 * 
	 * @param ast
	 */
	private void doInfer(IFunctionCall ast) {
		// Exactly two arguments are required and the first must be a string literal; otherwise no
		// type is created at all, e.g. define("a.B") with one argument yields nothing.
		if (ast.getArguments() == null) return;
		if (ast.getArguments().length != 2) return;
		if (!(ast.getArguments()[0] instanceof IStringLiteral)) return;
		
		IStringLiteral typeNameLiteral = (IStringLiteral) ast.getArguments()[0];
		// The literal's source characters are used directly as the qualified type name.
		char[] qname = typeNameLiteral.source();
		
		// create type;
		type = addType(qname, true);
		// The type spans the whole define call, while its name position points at the string
		// literal.
		type.sourceStart = ast.sourceStart();
		type.sourceEnd = ast.sourceEnd();
		type.setNameStart(typeNameLiteral.sourceStart());
		
		// loop descriptor; a descriptor that is no object literal leaves the type without members
		if (!(ast.getArguments()[1] instanceof IObjectLiteral)) return;
		IObjectLiteral descriptorAST = (IObjectLiteral) ast.getArguments()[1];
		if (descriptorAST.getFields() == null) return;
		
		// Keys are handled in source order; unknown keys are ignored and a repeated key runs its
		// handler again on the same type.
		for (IObjectLiteralField each : descriptorAST.getFields()) {
			IExpression fieldNameAST = each.getFieldName();
			String fieldName = getFieldNameAsString(fieldNameAST);

			if (fieldName.equals("extend")) {
				inferSuperType(each);
			} else if (fieldName.equals("mixins")) {
				inferMixins(each);
			} else if (fieldName.equals("construct")) {
				inferConstructor(each);
			} else if (fieldName.equals("statics")) {
				inferStatics(each);
			} else if (fieldName.equals("properties")) {
				inferProperties(each);
			} else if (fieldName.equals("members")) {
				inferMembers(each);
			} 
		}
		
		// A construct key whose value is not a function leaves this false, so the default
		// constructor is still added.
		if (!constructorFound) {
			inferDefaultConstructor();
		}
	}

	protected void inferMixins(IObjectLiteralField each) {
		IExpression initializer = each.getInitializer();
		// Only an array literal is read; any other value leaves the type without mixins.
		if (!(initializer instanceof IArrayInitializer)) {
			return;
		}
		
		// Casts to the internal ArrayInitializer to reach its expressions field.
		ArrayInitializer array = (ArrayInitializer) initializer;
		if (array.expressions == null) 
			return; 
		
		for (Expression eachMixin : array.expressions) {
			// Non-reference entries are skipped, e.g. [tmt.Foo, "x"] adds only tmt.Foo, using its
			// printed text as the mixin name.
			if (!(eachMixin instanceof IReference)) { 
				continue;
			}
			String eachMixinName = eachMixin.toString();
			type.addMixin(eachMixinName.toCharArray());
		}
	}
	
	/**
	 * infer default constructor;
	 */
	protected void inferDefaultConstructor() {
		// An empty declaration bound to the current compilation result, with no arguments or body,
		// is registered as construct.
		MethodDeclaration md = new MethodDeclaration(getCompUnit().compilationResult);
		type.addConstructorMethod("construct".toCharArray(), md, ast.getArguments()[0].sourceStart());
	}
	

	/**
	 * Turns each function-valued entry of members into an instance method; entries with any other
	 * value are ignored.
	 */
	protected void inferMembers(IObjectLiteralField each) {
		IExpression initializer = each.getInitializer();
		if (!(initializer instanceof IObjectLiteral)) {
			return;
		}
		
		IObjectLiteral jsonAST = (IObjectLiteral) initializer;
		if (jsonAST.getFields() == null) 
			return; 
		// Marks the members object literal as belonging to the class type.
		jsonAST.setInferredType(type);
		
		for (IObjectLiteralField eachField : jsonAST.getFields()) {
			IExpression fieldInitialzer = eachField.getInitializer();
			
			if (fieldInitialzer instanceof IFunctionExpression) {
				String methodName = getFieldNameAsString(eachField.getFieldName());
                IFunctionExpression functionAST = (IFunctionExpression) eachField.getInitializer();
                
                type.addMethod(methodName.toCharArray(), functionAST.getMethodDeclaration(),
                		eachField.getFieldName().sourceStart());
                
                // if there are method comment, then add return type;
                if (eachField.getJsDoc() != null) {
                	Javadoc doc = (Javadoc) eachField.getJsDoc();
                	if (doc.returnType != null) {
                        char[] fullTypeName = doc.returnType.getFullTypeName();
                        InferredType inferredReturnType = ensureType(fullTypeName);
                        functionAST.getMethodDeclaration().inferredType = inferredReturnType;
                	}
                	if (doc.paramReferences != null) {
                        // If two parameter docs share a name, the later one wins because each
                        // match overwrites the argument's type.
                        for (IArgument eachArg : functionAST.getMethodDeclaration().getArguments()) {
                            for (JavadocSingleNameReference eachParamDoc : doc.paramReferences) {
                                if (Arrays.equals(eachParamDoc.token, eachArg.getName())) {
                                    if (eachParamDoc.types != null && eachParamDoc.types.length > 0) {
                                        InferredType argType =  ensureType(eachParamDoc.types[0].getFullTypeName());
                                        eachArg.setInferredType(argType);
                                    }
                                }
                            }
                        }
                	}
                }
                
                // Visibility follows the name prefix: __x is private, _x protected, anything else
                // public; the double underscore is tested first because it also starts with a
                // single one.
                if (methodName.startsWith("__")) {
                	functionAST.getMethodDeclaration().modifiers = ClassFileConstants.AccPrivate;
                } else if (methodName.startsWith("_")) {
                	functionAST.getMethodDeclaration().modifiers = ClassFileConstants.AccProtected;
                } else {
                	functionAST.getMethodDeclaration().modifiers = ClassFileConstants.AccPublic;
                }
				
				// Traverses the function with the engine after registration, so code inside the
				// method body is inferred too.
				functionAST.traverse(getEngine());
			}
		}
	}	
	
	/**
	 * Each entry of properties becomes an attribute plus a generated getter and setter sharing its
	 * visibility and type.
	 */
	protected void inferProperties(IObjectLiteralField each) {
		IExpression initializer = each.getInitializer();
		if (!(initializer instanceof IObjectLiteral)) {
			return;
		}
		IObjectLiteral jsonAST = (IObjectLiteral) initializer;
		if (jsonAST.getFields() == null) 
			return; 
		
		for (IObjectLiteralField eachField : jsonAST.getFields()) {
			String fieldName = getFieldNameAsString(eachField.getFieldName());
			IExpression eachFieldInitializer = eachField.getInitializer();
						
			// The attribute's node is the whole field, and its position is the field name.
			InferredAttribute attribute = 
				type.addAttribute(fieldName.toCharArray(), eachField, eachField.getFieldName().sourceStart());
		
			// A documented return type takes priority over any type read from the value below.
			if (eachField.getJsDoc() != null) {
	        	Javadoc doc = (Javadoc) eachField.getJsDoc();
	        	if (doc.returnType != null) {
                    char[] fullTypeName = doc.returnType.getFullTypeName();
                    InferredType inferredAttrType = ensureType(fullTypeName);
                    attribute.type = inferredAttrType;
	        	}
	        }
			
			// get datatype if doc type is not supplied
			if (attribute.type == null) {
				// A string value is read as a type name, e.g. count: "Number" gives type Number.
				if (eachFieldInitializer instanceof IStringLiteral) {
					char[] typeName = ((IStringLiteral) eachFieldInitializer).source();
					attribute.type = ensureType(typeName);
				}
				else if (eachFieldInitializer instanceof IObjectLiteral) {
					// An object value is searched for a check entry whose string value names the
					// type; any other value leaves the type null.
					IObjectLiteral propDesc = (IObjectLiteral) eachFieldInitializer;
					IObjectLiteralField checkAST  = getField(propDesc, "check");
					if (checkAST != null) {
						IExpression checkValueAST = checkAST.getInitializer();
						if (checkValueAST instanceof IStringLiteral) {
							attribute.type = ensureType(((IStringLiteral) checkValueAST).source());
						}
					}
				}
			}
			
			// set modifier private if it starts with double underscore;
			if (fieldName.startsWith("__")) {
				attribute.modifiers = ClassFileConstants.AccPrivate;
			} else if (fieldName.startsWith("_")) {
				attribute.modifiers = ClassFileConstants.AccProtected;
			} else {
				attribute.modifiers = ClassFileConstants.AccPublic;
			}
			
			// The getter has no arguments, the attribute's visibility and the attribute's type as
			// its return type; its name comes from capitalize with "get".
			MethodDeclaration getter = new MethodDeclaration(getCompUnit().compilationResult);
			getter.modifiers = attribute.modifiers;
			getter.inferredType = attribute.type;
			type.addMethod(capitalize(fieldName, "get").toCharArray(), getter, eachField.getFieldName().sourceStart());
			
			MethodDeclaration setter = new MethodDeclaration(getCompUnit().compilationResult);
			// The setter takes one argument named by plainName(fieldName), typed as the attribute,
			// so a null attribute type leaves it untyped.
			Argument setterArg = new Argument(plainName(fieldName).toCharArray(), 0, null, 0);
			setterArg.inferredType = attribute.type;
			setter.arguments = new Argument[] { setterArg };
			setter.modifiers = attribute.modifiers;
			type.addMethod(capitalize(fieldName, "set").toCharArray(), setter, eachField.getFieldName().sourceStart());
		}
	}

	/**
	 * Every statics entry gets AccStatic plus a visibility bit from its prefix; functions become
	 * methods and all other values become attributes.
	 */
	protected void inferStatics(IObjectLiteralField each) {
		IExpression initializer = each.getInitializer();
		if (!(initializer instanceof IObjectLiteral)) {
			return;
		}
		IObjectLiteral staticsAST = (IObjectLiteral) initializer;
		if (staticsAST.getFields() == null) 
			return; 
		
		staticsAST.setInferredType(type);
		for (IObjectLiteralField eachField : staticsAST.getFields()) {
			String fieldName = getFieldNameAsString(eachField.getFieldName());
			IExpression fieldInitializer = eachField.getInitializer();
			
			int modifier = ClassFileConstants.AccStatic;	/* default is static field */
			if (fieldName.startsWith("__")) {
				modifier |= ClassFileConstants.AccPrivate;
			} else if (fieldName.startsWith("_")) {
				modifier |= ClassFileConstants.AccProtected;
			} else {
				modifier |= ClassFileConstants.AccPublic;
			}
			
            // infer AST field as function if it is function type
			if (fieldInitializer instanceof IFunctionExpression) {
                IFunctionExpression fncExp = (IFunctionExpression) fieldInitializer;
                // The returned InferredMethod is kept so its declaration can receive the
                // documented return type below.
                InferredMethod method = type.addMethod(fieldName.toCharArray(), fncExp.getMethodDeclaration(), eachField.getFieldName().sourceStart());
                
                fncExp.getMethodDeclaration().modifiers = modifier;

                // if there are method comment, then add return type;
                if (eachField.getJsDoc() != null) {
                	Javadoc doc = (Javadoc) eachField.getJsDoc();
                	if (doc.returnType != null) {
                        char[] fullTypeName = doc.returnType.getFullTypeName();
                        InferredType inferredAttrType = ensureType(fullTypeName);
                        // The return type is set both on the function's own declaration and on the
                        // declaration held by the inferred method.
                        fncExp.getMethodDeclaration().setInferredType(inferredAttrType);
                        method.getFunctionDeclaration().setInferredType(inferredAttrType);
                	}
                	if (doc.paramReferences != null) {
                        for (IArgument eachArg : fncExp.getMethodDeclaration().getArguments()) {
                            for (JavadocSingleNameReference eachParamDoc : doc.paramReferences) {
                                if (Arrays.equals(eachParamDoc.token, eachArg.getName())) {
                                    if (eachParamDoc.types != null && eachParamDoc.types.length > 0) {
                                        InferredType argType =  ensureType(eachParamDoc.types[0].getFullTypeName());
                                        eachArg.setInferredType(argType);                                        
                                    }
                                }
                            }
                        }
                	}
                }
                
                // Only function-valued statics are traversed; plain values are not visited here.
                fncExp.traverse(getEngine());
			} 
			
			// infer AST field as attribute if it is other type
			else {
				// Unlike properties, the attribute's node is the field name, and no getter or
				// setter is generated.
				InferredAttribute attribute = type.addAttribute(fieldName.toCharArray(), eachField.getFieldName(), eachField.getFieldName().sourceStart());
				// Records where the value starts, separate from the name position.
				attribute.initializationStart = fieldInitializer.sourceStart();
	
				if (eachField.getJsDoc() != null) {
		        	Javadoc doc = (Javadoc) eachField.getJsDoc();
		        	if (doc.returnType != null) {
	                    char[] fullTypeName = doc.returnType.getFullTypeName();
	                    InferredType inferredAttrType = ensureType(fullTypeName);
	                    attribute.type = inferredAttrType;
		        	}
		        }

				// Static attributes keep only a documented type; their value is not used to infer
				// one.
				attribute.modifiers = modifier;
			}
		}
	}	
	
	/**
	 * Only a reference value is accepted; the superclass is the type named by its printed text.
	 */
	protected void inferSuperType(IObjectLiteralField each) {
		if (!(each.getInitializer() instanceof IReference)) {
            return;
        }

		IReference superTypeRefAST = (IReference) each.getInitializer();
		InferredType inferredSuperType = ensureType(superTypeRefAST.toString().toCharArray());
		type.superClass = inferredSuperType;
		
		// add base;
		InferredAttribute baseAttr = type.addAttribute("base".toCharArray(), type.superClass, each.getInitializer().sourceStart());
		baseAttr.type= type.superClass;
		baseAttr.modifiers = ClassFileConstants.AccProtected;
	}

	/**
	 * Registers a function-valued construct entry as the public constructor; its documented
	 * parameters are typed, but a documented return type is ignored.
	 */
	protected void inferConstructor(IObjectLiteralField field) {
		if (!(field.getInitializer() instanceof IFunctionExpression)) {
			return;
		}
		IFunctionExpression constructorAST = (IFunctionExpression) field.getInitializer();
		// Placed at the start of the construct field, while the default constructor is placed at
		// the type-name literal.
		type.addConstructorMethod("construct".toCharArray(), constructorAST.getMethodDeclaration(), field.sourceStart());
		constructorAST.getMethodDeclaration().modifiers = ClassFileConstants.AccPublic;
		constructorFound = true;

		if (field.getJsDoc() != null) {
        	Javadoc doc = (Javadoc) field.getJsDoc();
        	if (doc.paramReferences != null) {
                for (IArgument eachArg : constructorAST.getMethodDeclaration().getArguments()) {
                    for (JavadocSingleNameReference eachParamDoc : doc.paramReferences) {
                        if (Arrays.equals(eachParamDoc.token, eachArg.getName())) {
                            if (eachParamDoc.types != null && eachParamDoc.types.length > 0) {
                                InferredType argType =  ensureType(eachParamDoc.types[0].getFullTypeName());
                                eachArg.setInferredType(argType);                                        
                            }
                        }
                    }
                }
        	}
		}
		// Traverses the constructor body with the engine, as is done for members.
		constructorAST.traverse(getEngine());
	}

	private void init(IFunctionCall ast) {
		this.ast = ast;
		this.constructorFound = false;
		this.type = null;
	}

}
