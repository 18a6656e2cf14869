// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils (no registry serves it):
// only the member UiPainter calls; flips go through Graphics.drawRegion with Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean v = (manipulation & FLIP_VERTICAL) != 0;
				// Rotation values are ignored here, unlike Nokia's drawImage, which applies them.
				int transform = Sprite.TRANS_NONE;
				if (h && v)
					transform = Sprite.TRANS_ROT180;
				else if (h)
					transform = Sprite.TRANS_MIRROR;
				else if (v)
					transform = Sprite.TRANS_MIRROR_ROT180;
				if (anchor == 0)
					anchor = Graphics.TOP | Graphics.LEFT;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
