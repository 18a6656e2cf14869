import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map or battle sprite built from the byte form of a sprite file (ActorRegistry.loadScene). It
 * is the byte twin of Monster: modules {h, w, srcX, srcY}; frames whose entry 0 is the body box and
 * entry 1 the bound (collision) box, each {top, left, right, bottom}, and whose entries from 2 are
 * parts {module, flip 0..3, dx, dy}; and expanded sequences of frame numbers. Each sequence entry
 * is shown for two draws.
 */
public final class Actor {
	/** World position in pixels (the feet). The tile is pos / 24. */
	public int posX = 0;
	public int posY = 0;
	/** Draw order key, kept equal to posY. */
	public int sortKey = 0;
	/** Shown flag: a hidden actor neither draws nor advances. */
	public boolean visible = true;
	/** Current sequence. */
	public byte animation = 0;
	/** Frame counter: the sequence entry shown is phase >> 1. */
	public int phase = 0;
	/** Heading: 0 up, 1 down, 2 left, 3 right. */
	public byte direction = 1;

	// Flags of world-object data byte 1.
	public boolean collidable;
	public boolean passive;
	public boolean talkable;
	public boolean canPushUp;
	public boolean hidden;
	public boolean canPushDown;
	public boolean purchasable;
	public boolean ignored;

	/** Purchase kind (0 is refused while flying), price and item. */
	public byte actionType;
	public int price;
	public byte itemId;
	/** Encounter level base of a roaming monster. */
	public byte encounterLevel;
	/** -1 while being pulled toward the player, 0 idle. */
	public int moveState = 0;
	/** Follow / AI target; -1 means player-controlled. */
	public int targetIndex = -1;
	/** Hit flash countdown: the actor blinks while it is above 0. */
	public int flashTimer = 0;
	/** Set by deactivate: out of play. */
	public boolean inactive = false;

	private Image sheet;
	private byte[][] modules;
	private byte[][][] frames;
	private byte[][] sequences;
	private byte[] data;
	private int loops = 0;
	private int steps = 0;

	/**
	 * The arrays are kept as given, not copied, so every copy of an actor shares them; nothing in
	 * this class writes to them.
	 */
	public Actor(Image sheet, byte[][] modules, byte[][][] frames, byte[][] sequences) {
		this.sheet = sheet;
		this.modules = modules;
		this.frames = frames;
		this.sequences = sequences;
	}

	/**
	 * A new actor sharing the sheet and arrays, at position 0 and sequence 0.
	 */
	public static Actor copy(Actor other) {
		return new Actor(other.sheet, other.modules, other.frames, other.sequences);
	}

	public static Image imageOf(Actor actor) {
		return actor == null ? null : actor.sheet;
	}

	/**
	 * Places a world object from its header record: pos {x, y} and data bytes [0] id, [1] flags,
	 * [2] animation, [3] action type, [4..5] price, [6] item, [7] level base / speaker.
	 */
	public void setFrame(short[] pos, byte[] data) {
		this.data = data;
		this.posX = pos[0];
		this.posY = pos[1];
		this.sortKey = this.posY;
		// Each of the eight bits is one flag; a missing byte reads 0, so every flag is false.
		int flags = dataAt(1) & 0xFF;
		this.collidable = (flags & 0x01) != 0;
		this.passive = (flags & 0x02) != 0;
		this.talkable = (flags & 0x04) != 0;
		this.canPushUp = (flags & 0x08) != 0;
		this.hidden = (flags & 0x10) != 0;
		this.canPushDown = (flags & 0x20) != 0;
		this.purchasable = (flags & 0x40) != 0;
		this.ignored = (flags & 0x80) != 0;
		this.actionType = dataAt(3);
		this.price = Bytes.packPair(dataAt(4), dataAt(5));
		this.itemId = dataAt(6);
		this.encounterLevel = dataAt(7);
		this.moveState = 0;
		this.inactive = false;
		setAnimation(dataAt(2));
	}

	/**
	 * A byte past the end of the record, or any byte when there is no record, reads as 0.
	 */
	private byte dataAt(int i) {
		return this.data != null && i < this.data.length ? this.data[i] : 0;
	}

	/** Script handle (data byte 0), -1 for an actor that is no world object. */
	public byte getId() {
		return this.data != null && this.data.length > 0 ? this.data[0] : -1;
	}

	/** Name id shown when a touch-collect object is picked up (data byte 7, else the id). */
	public byte getSpeakerId() {
		return this.data != null && this.data.length > 7 ? this.data[7] : getId();
	}

	/** Selects sequence n and restarts it; a map sequence (0-3 stand, 4-7 walk, 8-11 fly) also sets the facing. */
	public void setAnimation(byte n) {
		// Only sequences 0-11 carry a heading, in n & 3: walk-left sequence 6 gives 6 & 3 = 2.
		// Sequences from 12 keep the old facing.
		if (n >= 0 && n < 12) {
			this.direction = (byte) (n & 3);
		}
		this.animation = n;
		this.phase = 0;
		this.loops = 0;
	}

	public void setPosition(int x, int y, byte anim) {
		this.posX = x;
		this.posY = y;
		this.sortKey = y;
		setAnimation(anim);
	}

	public void setX(int x) {
		this.posX = x;
	}

	public void setY(int y) {
		this.posY = y;
		this.sortKey = y;
	}

	public void moveX(int dx) {
		this.posX += dx;
	}

	public void moveY(int dy) {
		this.posY += dy;
		this.sortKey = this.posY;
	}

	public void setVisible(boolean shown) {
		this.visible = shown;
	}

	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * True once at least n loops of the sequence have completed since it was (re)started; the
	 * count then starts again.
	 */
	public boolean tick(int n) {
		if (this.loops >= n) {
			this.loops = 0;
			return true;
		}
		return false;
	}

	/** No travel state of its own: an actor counts as busy while it is shown. */
	public boolean isMoving() {
		return this.visible;
	}

	public void stopMoving() {
		this.moveState = 0;
		this.steps = 0;
	}

	/** Ends a pull that did not reach the player: idle again with its own animation. */
	public void recover() {
		this.moveState = 0;
		setAnimation(dataAt(2));
	}

	public void deactivate() {
		this.moveState = 0;
		this.steps = 0;
		this.inactive = true;
	}

	/** Party trail: queue n steps to walk. */
	public void addStep(byte n) {
		this.steps += n;
	}

	/** Takes n steps off the trail (n negative gives some back); false when that is impossible. */
	public boolean tryAdvance(byte n) {
		// With 3 steps queued, n 5 gives false and leaves 3; n -2 raises the count to 5.
		if (this.steps - n < 0) {
			return false;
		}
		this.steps -= n;
		return true;
	}

	/** The frame shown next, or -1 when the sequence is missing or empty. */
	private int currentFrame() {
		if (this.sequences == null || this.animation < 0 || this.animation >= this.sequences.length) {
			return -1;
		}
		byte[] seq = this.sequences[this.animation];
		if (seq.length == 0) {
			return -1;
		}
		// Each entry shows for two draws (phase >> 1). The modulo keeps a phase left over from a
		// longer sequence in range. Frame numbers are unsigned, 0..255; one past the frame table
		// counts as missing.
		int f = seq[(this.phase >> 1) % seq.length] & 0xFF;
		return f < this.frames.length ? f : -1;
	}

	/**
	 * Box entry e field k of the current frame, 0 when absent. A hidden world object other than a
	 * party slot has boxes of no width, so it neither blocks nor is touched.
	 */
	private int box(int e, int k) {
		int f = currentFrame();
		// A box of 0 puts every edge on posX or posY.
		if (f < 0 || this.frames[f].length <= e || !this.visible && this.data != null && !this.hidden) {
			return 0;
		}
		return this.frames[f][e][k];
	}

	// Body box (entry 0).
	public int getTop() {
		return this.posY + box(0, 0);
	}

	public int getLeft() {
		return this.posX + box(0, 1);
	}

	public int getRight() {
		return this.posX + box(0, 2);
	}

	public int getBottom() {
		return this.posY + box(0, 3);
	}

	// Bound (collision) box (entry 1).
	public int getBoundTop() {
		return this.posY + box(1, 0);
	}

	public int getBoundLeft() {
		return this.posX + box(1, 1);
	}

	public int getBoundRight() {
		return this.posX + box(1, 2);
	}

	public int getBoundBottom() {
		return this.posY + box(1, 3);
	}

	/**
	 * Draws the current frame at the position less the camera and advances one step. A hidden
	 * actor draws nothing; while flashTimer is above 0 every other draw is skipped.
	 */
	public void draw(Graphics g) {
		if (!this.visible) {
			return;
		}
		int f = currentFrame();
		boolean shown = true;
		if (this.flashTimer > 0) {
			// Only even counts draw: a timer of 4 draws, skips, draws and skips, then stays shown
			// at 0.
			shown = (this.flashTimer & 1) == 0;
			this.flashTimer--;
		}
		if (f >= 0 && shown && this.sheet != null) {
			byte[][] parts = this.frames[f];
			for (int i = 2; i < parts.length; i++) {
				// The module index is read unsigned, and so are the source x and y below, so a
				// region starts within 0..255 of the sheet.
				byte[] m = this.modules[parts[i][0] & 0xFF];
				int h = m[0] & 0xFF;
				int w = m[1] & 0xFF;
				int x = this.posX + parts[i][2] - Camera.getCameraX();
				int y = this.posY + parts[i][3] - Camera.getCameraY();
				int transform = 0;
				switch (parts[i][1]) {
				case 1:
					transform = DirectGraphics.FLIP_HORIZONTAL;
					// A flipped part is shifted back by its size. dx (dy for a vertical flip) then
					// marks its far edge rather than its near one.
					x -= w;
					break;
				case 2:
					transform = DirectGraphics.FLIP_VERTICAL;
					y -= h;
					break;
				case 3:
					transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
					x -= w;
					y -= h;
					break;
				default:
					break;
				}
				UiPainter.drawTransformedRegion(g, this.sheet, m[2] & 0xFF, m[3] & 0xFF, w, h, transform, x, y);
			}
		}
		// This runs even on a skipped flash draw, so blinking does not slow the animation. A
		// hidden actor returned above and stays frozen.
		advance();
	}

	private void advance() {
		// With no frame to show, every draw still counts a loop, so a tick() wait ends even on a
		// missing or empty sequence.
		if (currentFrame() < 0) {
			this.phase = 0;
			this.loops++;
			return;
		}
		this.phase++;
		// Two draws per entry: a 3-entry sequence runs phase 0..5 and wraps at 6.
		if (this.phase >= this.sequences[this.animation].length << 1) {
			this.phase = 0;
			this.loops++;
		}
	}
}
