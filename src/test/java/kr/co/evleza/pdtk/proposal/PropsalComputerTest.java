/*
 * Runs content assist through PyramidExample.propose and checks that only an inherited, non-static
 * function the subclass does not yet declare is offered, as a stub inserted at the cursor.
 */
package kr.co.evleza.pdtk.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kr.co.evleza.pdtk.example.PyramidExample;
import kr.co.evleza.pdtk.infer.ClassInfererTest;

import org.eclipse.jface.text.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.junit.jupiter.api.Test;

public class PropsalComputerTest {
	static final String SOURCE = """
			tmt.Class.define("a.Base", {
				statics : {
					make : function() {
					}
				},
				members : {
					init : function() {
					},
					resize : function(a, b) {
					}
				}
			});
			tmt.Class.define("a.Sub", {
				extend : a.Base,
				members : {
					init : function() {
						var inside;
					}

				}
			});
			tmt.Class.define("a.Orphan", {
				extend : a.Missing,
				members : {

				}
			});
			""";

	@Test
	public void proposesInheritedFunctionsNotDeclared() {
		CompilationUnitDeclaration unit = ClassInfererTest.infer(SOURCE);
		Document document = new Document(SOURCE);
		// The match "\t\t}\n\n" closes a.Sub's init, and +4 skips the two tabs, the brace and the
		// first newline to land on the blank line.
		int emptyLine = SOURCE.indexOf("\t\t}\n\n") + 4;
		// +1 steps past the first newline to the blank line inside a.Orphan's members.
		int orphanLine = SOURCE.indexOf("\n\n", SOURCE.indexOf("a.Orphan")) + 1;

		Display display = new Display();
		try {
			// The stub copies resize's parameters from a.Base, uses CRLF breaks, and leaves the
			// cursor after the first break and indent, inside the body. make is static and init is
			// already declared in a.Sub, so neither is offered.
			String stub = "\t\tresize : function(a, b){\r\n\t\t\t";
			assertEquals(List.of("resize 오버라이드: at " + emptyLine + " inserts \"" + (stub + "\r\n\t\t}")
					.replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n") + "\", cursor at " + (emptyLine + stub.length())),
					PyramidExample.propose(unit, document, emptyLine));
			// Nothing is offered inside init's body, nor in a.Orphan, whose super class is not
			// defined in the file.
			assertEquals(List.of(), PyramidExample.propose(unit, document, SOURCE.indexOf("var inside")));
			assertEquals(List.of(), PyramidExample.propose(unit, document, orphanLine));
		} finally {
			display.dispose();
		}
	}
}
