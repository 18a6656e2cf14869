import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The tile map of the current world and the view origin. Tiles are 24 px, the screen 240x320.
 * Files: "/m/<mainMapName>.hy" (u8 cols, u8 rows, cols*rows u8 tile graphics into the tileset
 * "/m/<mapId>.png", 0xFF = none) and "/m/<altMapName>.hy" (u8 cols, u8 rows, cols*rows s8
 * collision codes, see TileCollisionResolver).
 */
public final class Camera {
	public static final int tile = 24;
	public static final int screenW = 240;
	public static final int screenH = 320;

	public static byte mapId;
	public static String mainMapName;
	public static String altMapName;

	/** Size of the collision layer in tiles (the map size). */
	public static int cols;
	public static int rows;
	private static int graphicCols;
	private static int graphicRows;
	private static int readCols;
	private static int readRows;
	private static byte[] graphicTiles;
	private static byte[] collisionTiles;
	private static Image tileset;
	private static int cameraX;
	private static int cameraY;

	/** Loads the map named by the world header and puts the view at 0,0. */
	public static void reset() {
		clear();
		graphicTiles = readLayer("/m/" + mainMapName + ".hy");
		graphicCols = readCols;
		graphicRows = readRows;
		collisionTiles = readLayer("/m/" + altMapName + ".hy");
		cols = readCols;
		rows = readRows;
		// Without a collision layer the map size comes from the graphics, but tileAt still reports
		// every tile as -2, blocked.
		if (collisionTiles == null) {
			cols = graphicCols;
			rows = graphicRows;
		}
		tileset = ActorRegistry.loadImage("/m/" + mapId);
		cameraX = 0;
		cameraY = 0;
	}

	/** Reads one layer; sets readCols and readRows. Null on failure. */
	private static byte[] readLayer(String name) {
		// Zeroed first so that a failed read leaves no size from the layer read before it.
		readCols = 0;
		readRows = 0;
		try {
			// Camera.class, not String.class: on a modular JVM (tests) String's loader sees no game resources.
			InputStream in = Camera.class.getResourceAsStream(name);
			if (in == null)
				return null;
			DataInputStream dataIn = new DataInputStream(in);
			int c = dataIn.readUnsignedByte();
			int r = dataIn.readUnsignedByte();
			byte[] tiles = new byte[c * r];
			dataIn.readFully(tiles);
			dataIn.close();
			// The sizes are set only after the whole grid has been read.
			readCols = c;
			readRows = r;
			return tiles;
		} catch (Exception e) {
			return null;
		}
	}

	/** Drops this map's layers. */
	public static void clear() {
		graphicTiles = null;
		collisionTiles = null;
		cols = 0;
		rows = 0;
		graphicCols = 0;
		graphicRows = 0;
	}

	/** Also drops the tileset. */
	public static void release() {
		clear();
		tileset = null;
		System.gc();
	}

	/** Collision code of a tile; -2 (blocked) outside the map. */
	public static byte tileAt(int col, int row) {
		if (collisionTiles == null || col < 0 || row < 0 || col >= cols || row >= rows)
			return -2;
		// Row-major: tile (3, 2) on a 20-column map is index 43.
		return collisionTiles[row * cols + col];
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}

	/** Clamps a view origin x to the map. */
	public static int toCameraX(int x) {
		// A 20-column map allows x in 0..240 (480 - 240). A map narrower than the screen pins x to
		// 0.
		return Bytes.clamp(x, 0, Math.max(0, cols * tile - screenW));
	}

	public static int toCameraY(int y) {
		return Bytes.clamp(y, 0, Math.max(0, rows * tile - screenH));
	}

	/** With clamp false the value is stored raw (a shake swing at the map edge). */
	public static void setCameraX(int x, boolean clamp) {
		cameraX = clamp ? toCameraX(x) : x;
	}

	public static void setCameraY(int y) {
		cameraY = toCameraY(y);
	}

	/** Moves the view origin at once, clamped. Callers pass the point less (120, 160). */
	public static void jumpTo(int x, int y) {
		setCameraX(x, true);
		setCameraY(y);
	}

	/** Draws the visible tiles of the graphic layer; black where there is none. */
	public static void draw(Graphics g) {
		g.setClip(0, 0, screenW, screenH);
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		if (graphicTiles == null || tileset == null)
			return;
		int perRow = tileset.getWidth() / tile;
		int tileRows = tileset.getHeight() / tile;
		if (perRow <= 0 || tileRows <= 0)
			return;
		// Max with 0 because an unclamped shake can leave cameraX negative.
		int c0 = Math.max(0, cameraX / tile);
		int r0 = Math.max(0, cameraY / tile);
		int c1 = Math.min(graphicCols - 1, (cameraX + screenW - 1) / tile);
		int r1 = Math.min(graphicRows - 1, (cameraY + screenH - 1) / tile);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int t = graphicTiles[r * graphicCols + c] & 0xFF;
				// 0xFF and indices past the tileset stay black.
				if (t == 0xFF || t >= perRow * tileRows)
					continue;
				// Tiles fill the sheet row by row: with 10 per row, tile 23 is cut at (72, 48).
				g.drawRegion(tileset, (t % perRow) * tile, (t / perRow) * tile, tile, tile, Sprite.TRANS_NONE,
						c * tile - cameraX, r * tile - cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
