// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics (no registry serves it):
// only the member UiPainter calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	/** Draws the whole image, flipped by 0x2000 (horizontal) and/or 0x4000 (vertical). */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
