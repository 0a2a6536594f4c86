/*
 * Connects the Pyramid engine to JSDT: it claims only existing workspace files under src/tmt of
 * their project, hands out a new PyramidInferEngine on each request and turns off class renaming
 * for refactoring.
 */
package kr.co.evleza.pdtk.infer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.jsdt.core.infer.IInferEngine;
import org.eclipse.wst.jsdt.core.infer.IInferenceFile;
import org.eclipse.wst.jsdt.core.infer.InferrenceProvider;
import org.eclipse.wst.jsdt.core.infer.RefactoringSupport;
import org.eclipse.wst.jsdt.core.infer.ResolutionConfiguration;

public class PyramidInferenceProvider implements InferrenceProvider {
	public static final String ID = "PYRAMID";

	/**
	 * Returns ONLY_THIS only for existing workspace files under src/tmt of their project; every
	 * other case, including any exception, returns NOT_THIS.
	 */
	public int applysTo(IInferenceFile inferenceFile) {
		try {
			// The inference file name is read as a workspace-relative path.
			IPath path = new Path(String.valueOf(inferenceFile.getFileName()));
			if (path.isEmpty()) {
				return NOT_THIS;
			}
	
			// IWorkspaceRoot.getFile needs a path of at least two segments; a shorter one throws,
			// and the catch below turns that into NOT_THIS.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			if (!file.exists()) {
				return NOT_THIS;
			}
			
			IPath relPath = file.getProjectRelativePath();
			// Path.isPrefixOf compares whole segments, so src/tmt/ui/View.js matches while
			// src/tmtx/A.js does not.
			if (!new Path("src/tmt").isPrefixOf(relPath)) {
				return NOT_THIS;
			}
			
			return ONLY_THIS;
		}
		catch (Exception e) {
			// The exception is only printed, and the method then falls through to NOT_THIS.
			e.printStackTrace();
		}

		return NOT_THIS;
	}

	public String getID() {
		return ID;
	}

	public IInferEngine getInferEngine() {
		// A fresh engine on each call, so inferer state is never shared between engines.
		return new PyramidInferEngine(this);
	}

	public RefactoringSupport getRefactoringSupport() {
		// Anonymous subclass that only overrides supportsClassRename to return false.
		return new RefactoringSupport() {
			public boolean supportsClassRename() {
				return false;
			}
		};
	}

	public ResolutionConfiguration getResolutionConfiguration() {
		return new ResolutionConfiguration();
	}
}
