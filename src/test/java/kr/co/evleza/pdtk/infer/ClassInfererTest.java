/*
 * Pins down how the plug-in's engine turns tmt.Class.define and tmt.Mixin.define calls into JSDT
 * inferred types. Each test parses a fixed source through infer, then looks up types, methods and
 * attributes by name and compares names, flags and argument types. The proposal test reuses infer
 * for its own source.
 */
package kr.co.evleza.pdtk.infer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kr.co.evleza.pdtk.example.PyramidExample;

import org.eclipse.wst.jsdt.core.ast.IArgument;
import org.eclipse.wst.jsdt.core.infer.InferredAttribute;
import org.eclipse.wst.jsdt.core.infer.InferredMethod;
import org.eclipse.wst.jsdt.core.infer.InferredType;
import org.eclipse.wst.jsdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.wst.jsdt.internal.compiler.classfmt.ClassFileConstants;
import org.junit.jupiter.api.Test;

public class ClassInfererTest {
	/**
	 * Modifiers are compared as exact bit sets, so STATIC | PUBLIC does not equal PUBLIC.
	 */
	static final int PUBLIC = ClassFileConstants.AccPublic;
	static final int PROTECTED = ClassFileConstants.AccProtected;
	static final int PRIVATE = ClassFileConstants.AccPrivate;
	static final int STATIC = ClassFileConstants.AccStatic;

	/**
	 * The descriptor uses every section. Leading underscores mark visibility: none is public, one
	 * is protected, two is private. Doc tags give types, and a string in mixins and a non-function
	 * member must both be skipped. The trailing calls are define forms that must make no type.
	 */
	static final String CLASSES = """
			tmt.Class.define("a.Sub", {
				extend : a.Base,
				mixins : [a.M1, "str", a.M2],
				/**
				 * @param {Number} size
				 */
				construct : function(size, other) {
				},
				statics : {
					/**
					 * @return {a.Sub}
					 */
					create : function() {
					},
					_helper : function() {
					},
					/**
					 * @return {Number}
					 */
					__count : 0
				},
				properties : {
					label : "String",
					_size : { check : "Number" },
					/**
					 * @return {Boolean}
					 */
					__visible : "String"
				},
				members : {
					/**
					 * @param {String} text
					 * @return {Number}
					 */
					measure : function(text) {
					},
					_layout : function() {
					},
					__paint : function() {
					},
					notAFunction : 3
				}
			});
			tmt.Class.define("a.Plain", { members : {} });
			other.Class.define("a.Other", {});
			tmt.Class.define("a.One");
			tmt.Class.define("a.Three", {}, 1);
			tmt.Class.define(a.Named, {});
			""";

	static final String MIXIN = """
			tmt.Mixin.define("a.Mix", {
				extend : a.Base,
				mixins : [a.M1],
				statics : {
					make : function() {
					}
				},
				properties : {
					label : "String"
				},
				members : {
					/**
					 * @return {Number}
					 */
					count : function() {
					}
				}
			});
			""";

	public static CompilationUnitDeclaration infer(String source) {
		CompilationUnit file = new CompilationUnit(source.toCharArray(), "/project/src/tmt/test.js", null);
		// The engine is used directly, without applysTo, so no workspace file is needed even
		// though the path lies under src/tmt.
		return PyramidExample.infer(file, new PyramidInferenceProvider().getInferEngine());
	}

	static InferredType type(CompilationUnitDeclaration unit, String name) {
		return unit.findInferredType(name.toCharArray());
	}

	/**
	 * Returns null when no method has that name; type.methods must not be null.
	 */
	static InferredMethod method(InferredType type, String name) {
		for (Object each : type.methods) {
			if (new String(((InferredMethod) each).name).equals(name)) {
				return (InferredMethod) each;
			}
		}
		return null;
	}

	static AbstractMethodDeclaration declaration(InferredType type, String name) {
		return (AbstractMethodDeclaration) method(type, name).getFunctionDeclaration();
	}

	static String name(InferredType type) {
		return type == null ? null : new String(type.getName());
	}

	static void assertArgument(IArgument arg, String name, String typeName) {
		assertEquals(name, new String(arg.getName()));
		assertEquals(typeName, name(arg.getInferredType()));
	}

	@Test
	public void classDefinitionBecomesType() {
		InferredType sub = type(infer(CLASSES), "a.Sub");

		// extend sets the super class name and also adds a protected attribute named base of that
		// type. Only name references in mixins count, so the "str" entry is dropped.
		assertTrue(sub.isDefinition());
		assertEquals("a.Base", new String(sub.getSuperClassName()));
		InferredAttribute base = sub.findAttribute("base".toCharArray());
		assertEquals("a.Base", name(base.type));
		assertEquals(PROTECTED, base.modifiers);
		assertEquals(List.of("a.M1", "a.M2"), sub.mixins.stream().map(m -> new String((char[]) m)).toList());

		InferredMethod construct = method(sub, "construct");
		assertTrue(construct.isConstructor);
		assertEquals(PUBLIC, declaration(sub, "construct").modifiers);
		// size is typed Number by its @param tag. other has no tag, so its type is null.
		assertArgument(declaration(sub, "construct").getArguments()[0], "size", "Number");
		assertArgument(declaration(sub, "construct").getArguments()[1], "other", null);
	}

	@Test
	public void staticsAreStaticWithPrefixVisibility() {
		InferredType sub = type(infer(CLASSES), "a.Sub");

		assertEquals(STATIC | PUBLIC, declaration(sub, "create").modifiers);
		assertEquals("a.Sub", name(declaration(sub, "create").getInferredType()));
		assertEquals(STATIC | PROTECTED, declaration(sub, "_helper").modifiers);
		// __count holds a plain value, so it becomes a static private attribute whose type comes
		// from its @return tag.
		InferredAttribute count = sub.findAttribute("__count".toCharArray());
		assertEquals(STATIC | PRIVATE, count.modifiers);
		assertEquals("Number", name(count.type));
	}

	@Test
	public void propertiesGetAttributeAndAccessors() {
		InferredType sub = type(infer(CLASSES), "a.Sub");

		// A property's type is given either as a string or through check in an object. A @return
		// tag overrides it, so __visible, declared "String", becomes Boolean. Accessors keep the
		// underscores in front, while the setter's argument uses the plain name.
		String[][] expected = {
			// property, type, getter, setter, setter argument
			{ "label", "String", "getLabel", "setLabel", "label" },
			{ "_size", "Number", "_getSize", "_setSize", "size" },
			{ "__visible", "Boolean", "__getVisible", "__setVisible", "visible" },
		};
		int[] visibility = { PUBLIC, PROTECTED, PRIVATE };
		for (int i = 0; i < expected.length; i++) {
			InferredAttribute attribute = sub.findAttribute(expected[i][0].toCharArray());
			assertEquals(expected[i][1], name(attribute.type));
			assertEquals(visibility[i], attribute.modifiers);

			AbstractMethodDeclaration getter = declaration(sub, expected[i][2]);
			assertEquals(expected[i][1], name(getter.getInferredType()));
			assertEquals(visibility[i], getter.modifiers);

			AbstractMethodDeclaration setter = declaration(sub, expected[i][3]);
			assertEquals(1, setter.getArguments().length);
			assertArgument(setter.getArguments()[0], expected[i][4], expected[i][1]);
			assertEquals(visibility[i], setter.modifiers);
		}
	}

	@Test
	public void membersBecomeMethodsWithPrefixVisibility() {
		InferredType sub = type(infer(CLASSES), "a.Sub");

		assertEquals(PUBLIC, declaration(sub, "measure").modifiers);
		assertEquals("Number", name(declaration(sub, "measure").getInferredType()));
		assertArgument(declaration(sub, "measure").getArguments()[0], "text", "String");
		assertEquals(PROTECTED, declaration(sub, "_layout").modifiers);
		assertEquals(PRIVATE, declaration(sub, "__paint").modifiers);
		// A member that is not a function makes no method.
		assertNull(method(sub, "notAFunction"));
	}

	@Test
	public void defaultConstructorAndSpan() {
		CompilationUnitDeclaration unit = infer(CLASSES);
		InferredType plain = type(unit, "a.Plain");

		String call = "tmt.Class.define(\"a.Plain\", { members : {} })";
		// The span runs from tmt to the closing parenthesis with the end inclusive, hence length -
		// 1. With no construct in the descriptor, a default constructor is named at the class
		// name's string literal.
		assertEquals(CLASSES.indexOf(call), plain.sourceStart);
		assertEquals(CLASSES.indexOf(call) + call.length() - 1, plain.sourceEnd);
		assertTrue(method(plain, "construct").isConstructor);
		assertEquals(CLASSES.indexOf("\"a.Plain\""), method(plain, "construct").nameStart);
	}

	@Test
	public void otherCallsMakeNoType() {
		CompilationUnitDeclaration unit = infer(CLASSES);

		// a.Other uses another receiver, a.One has no descriptor, a.Three has a third argument,
		// and a.Named gives its name as a reference rather than a string.
		assertNull(type(unit, "a.Other"));
		assertNull(type(unit, "a.One"));
		assertNull(type(unit, "a.Three"));
		assertNull(type(unit, "a.Named"));
	}

	@Test
	public void descriptorThatIsNoLiteralLeavesTheRestOfTheFile() {
		CompilationUnitDeclaration unit = infer("""
				tmt.Class.define("a.Var", descriptor);
				tmt.Class.define("a.After", { members : {} });
				""");

		// With a variable as the descriptor, the type is still defined, and inference goes on to
		// the next call.
		assertTrue(type(unit, "a.Var").isDefinition());
		assertNotNull(type(unit, "a.After"));
	}

	@Test
	public void mixinKeepsOnlySupertypeAndMembers() {
		InferredType mix = type(infer(MIXIN), "a.Mix");

		// A mixin keeps extend as its super class, but gets no base attribute, no mixins list, no
		// statics and no properties; only members become methods.
		assertEquals("a.Base", new String(mix.getSuperClassName()));
		assertNull(mix.findAttribute("base".toCharArray()));
		assertNull(mix.mixins);
		assertNull(method(mix, "make"));
		assertNull(mix.findAttribute("label".toCharArray()));
		assertNull(method(mix, "getLabel"));
		assertEquals(PUBLIC, declaration(mix, "count").modifiers);
		assertEquals("Number", name(declaration(mix, "count").getInferredType()));
	}
}
