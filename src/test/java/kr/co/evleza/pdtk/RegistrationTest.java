/*
 * Checks the plug-in's registration files from the project folder. plugin.xml must name classes
 * that implement JSDT's inference provider and completion computer at their extension points, and
 * the manifest must declare the bundle a singleton.
 */
package kr.co.evleza.pdtk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposalComputer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegistrationTest {

	/**
	 * Takes the last extension whose point matches, then the class attribute of its first element
	 * with the given tag. Class.forName fails the test when that class cannot be loaded.
	 */
	static Class<?> registered(Document plugin, String point, String element) throws Exception {
		Element extension = null;
		for (int i = 0; i < plugin.getElementsByTagName("extension").getLength(); i++) {
			Element each = (Element) plugin.getElementsByTagName("extension").item(i);
			if (each.getAttribute("point").equals(point)) {
				extension = each;
			}
		}
		Element contribution = (Element) extension.getElementsByTagName(element).item(0);
		return Class.forName(contribution.getAttribute("class"));
	}

	@Test
	public void pluginRegistersProviderAndComputer() throws Exception {
		Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse("plugin.xml");

		assertTrue(InferrenceProvider.class.isAssignableFrom(
				registered(plugin, "org.eclipse.wst.jsdt.core.inferrenceSupport", "inferenceProvider")));
		assertTrue(IJavaCompletionProposalComputer.class.isAssignableFrom(
				registered(plugin, "org.eclipse.wst.jsdt.ui.javaCompletionProposalComputer", "javaCompletionProposalComputer")));
		// The file and the icon must also be resources on the classpath, since SharedImages loads
		// images through the class loader.
		assertTrue(getClass().getClassLoader().getResource("plugin.xml") != null);
		assertTrue(getClass().getClassLoader().getResource("resources/icons/pyramid.png") != null);
	}

	@Test
	public void manifestNamesSingletonBundle() throws IOException {
		try (FileInputStream in = new FileInputStream("META-INF/MANIFEST.MF")) {
			// The whole header value is compared, so the symbolic name and the singleton directive
			// must both match exactly.
			assertEquals("kr.co.evleza.pdtk;singleton:=true",
					new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName"));
		}
	}
}
