// Replacement for the helper class that the GUI designer generates: a cache of the SWT colours,
// fonts and images that the project's windows ask for, made once and kept for the whole run.
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(r + "," + g + "," + b, k -> new Color(Display.getCurrent(), r, g, b));
	}

	public static Font getFont(String name, int size, int style) {
		return fonts.computeIfAbsent(name + "|" + size + "|" + style,
				k -> new Font(Display.getCurrent(), new FontData(name, size, style)));
	}

	public static Image getImage(String path) {
		return images.computeIfAbsent(path, k -> new Image(Display.getCurrent(), path));
	}
}
