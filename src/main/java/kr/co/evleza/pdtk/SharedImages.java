package kr.co.evleza.pdtk;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the plug-in's own files, made once on the current display and kept for later calls.
 */
public class SharedImages {
	private static final Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * @param path the file's path from the plug-in root, e.g. "resources/icons/pyramid.png"
	 */
	public static synchronized Image getImage(String path) throws IOException {
		// Images are kept per path and never disposed. Display.getCurrent() is null off a UI
		// thread, so callers create a Display first.
		Image image = images.get(path);
		if (image == null) {
			try (InputStream in = SharedImages.class.getClassLoader().getResourceAsStream(path)) {
				image = new Image(Display.getCurrent(), in);
			}
			images.put(path, image);
		}
		return image;
	}
}
