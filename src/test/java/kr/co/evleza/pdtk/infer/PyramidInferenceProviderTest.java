/*
 * Checks applysTo against a temporary workspace. The system property points workspace lookups at
 * the temp folder, and each file name is a workspace path whose first segment is the project.
 */
package kr.co.evleza.pdtk.infer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.internal.compiler.batch.CompilationUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PyramidInferenceProviderTest {

	@AfterEach
	public void clearWorkspace() {
		// Clearing the property keeps later tests from resolving files against a deleted temp
		// folder.
		System.clearProperty("osgi.instance.area");
	}

	static int applysTo(String workspacePath) {
		// The source is empty, since only the file name reaches applysTo.
		return new PyramidInferenceProvider().applysTo(new CompilationUnit(new char[0], workspacePath, null));
	}

	@Test
	public void appliesOnlyToExistingFilesUnderSrcTmt(@TempDir Path workspace) throws IOException {
		Files.createDirectories(workspace.resolve("project/src/tmt"));
		Files.createDirectories(workspace.resolve("project/lib"));
		Files.writeString(workspace.resolve("project/src/tmt/a.js"), "");
		Files.writeString(workspace.resolve("project/lib/b.js"), "");
		System.setProperty("osgi.instance.area", workspace.toString());

		assertEquals(InferrenceProvider.ONLY_THIS, applysTo("/project/src/tmt/a.js"));
		assertEquals(InferrenceProvider.NOT_THIS, applysTo("/project/lib/b.js"));
		assertEquals(InferrenceProvider.NOT_THIS, applysTo("/project/src/tmt/missing.js"));
	}
}
