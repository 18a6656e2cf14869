/*
 * Draws an animated sprite built from parts cut from one sheet image, placed in world space and
 * shifted by the Camera offset. animSequences lists frame ids per animation. Each animFrames frame
 * holds its left and right bounds in entry 0 and, from entry 2, parts as part index, flip mode and
 * x, y offsets. Each draw renders the current frame and steps frameIndex.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster {
	/**
	 * Counts draws, not frames: the frame shown is frameIndex >> 1, so each frame lasts two draws.
	 */
	public short frameIndex = 0;
	private short posX = 0;
	private short posY = 0;
	private short animId = 0;
	public boolean hidden = false;
	/**
	 * Refreshed from entry 0 of each drawn frame; they stay -6 and 6 until the first draw.
	 */
	private short boundLeft = -6;
	private short boundRight = 6;
	private Image sheet;
	private short[][] partRects;
	private short[][][] animFrames;
	private short[][] animSequences;
	private int tickCounter;
	private int flipFlags = 0;

	public Monster(Image sheet, short[][] partRects, short[][][] animFrames, short[][] animSequences) {
		this.frameIndex = 0;
		this.posX = 0;
		this.posY = 0;
		this.animId = 0;
		this.sheet = sheet;
		this.partRects = partRects;
		this.animFrames = animFrames;
		this.animSequences = animSequences;
	}

	/**
	 * The copy shares the image and tables but starts at 0, 0 on animation 0.
	 */
	public static Monster copy(Monster other) {
		return new Monster(other.sheet, other.partRects, other.animFrames, other.animSequences);
	}

	public final void setPosition(int x, int y, byte anim) {
		this.posX = (short)x;
		this.posY = (short)y;
		// Restarts the animation from its first frame even when anim is unchanged.
		this.setAnimation(anim);
	}

	private void setAnimation(byte anim) {
		this.frameIndex = 0;
		this.tickCounter = 0;
		this.animId = (short)anim;
	}

	private void advanceFrame() {
		++this.frameIndex;
		// Three frames let frameIndex run 0 to 5.
		if(this.frameIndex >= this.animSequences[this.animId].length << 1) {
			this.frameIndex = 0;
		}

	}

	public final boolean tick(int cycles) {
		// Counts only calls made at frameIndex 0. Called once per draw, that is once per loop, so
		// tick(3) is true at every third loop start.
		if(this.frameIndex == 0) {
			++this.tickCounter;
			if(this.tickCounter >= cycles) {
				this.tickCounter = 0;
				return true;
			}
		}

		return false;
	}

	public final void draw(Graphics g) {
		// A hidden monster neither draws nor advances.
		if(!this.hidden) {
			short frame = this.animSequences[this.animId][this.frameIndex >> 1];
			this.boundLeft = this.animFrames[frame][0][1];
			this.boundRight = this.animFrames[frame][0][2];

			for(int i = 2; i < this.animFrames[frame].length; ++i) {
				int drawX = this.posX + this.animFrames[frame][i][2] - Camera.getCameraX();
				int drawY = this.posY + this.animFrames[frame][i][3] - Camera.getCameraY();
				// Any other flip value keeps flipFlags from the previous part.
				switch(this.animFrames[frame][i][1]) {
				case 0:
					this.flipFlags = 0;
					break;
				case 1:
					this.flipFlags = DirectGraphics.FLIP_HORIZONTAL;
					// A flipped part's offset moves left by its width, partRects[..][1], or up by
					// partRects[..][0].
					drawX -= this.partRects[this.animFrames[frame][i][0]][1];
					break;
				case 2:
					this.flipFlags = DirectGraphics.FLIP_VERTICAL;
					drawY -= this.partRects[this.animFrames[frame][i][0]][0];
					break;
				case 3:
					this.flipFlags = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
					drawX -= this.partRects[this.animFrames[frame][i][0]][1];
					drawY -= this.partRects[this.animFrames[frame][i][0]][0];
				}

				UiPainter.drawTransformedRegion(g, this.sheet, this.partRects[this.animFrames[frame][i][0]][2], this.partRects[this.animFrames[frame][i][0]][3],
						this.partRects[this.animFrames[frame][i][0]][1], this.partRects[this.animFrames[frame][i][0]][0],
						this.flipFlags, drawX, drawY);
			}

			// Stepping here ties animation speed to the draw rate.
			this.advanceFrame();
		}

	}

	public final void setVisible(boolean visible) {
		this.hidden = !visible;
	}

	/**
	 * Both edges use the bounds of the last drawn frame.
	 */
	public final int getLeftEdge() {
		return this.posX + this.boundLeft;
	}

	public final int getRightEdge() {
		return this.posX + this.boundRight;
	}
}
