/*
 * Loads and holds the game's shared resources as static state: UI images, the text tables, the
 * current map's frame list with its sprites, the HUD, menu and dialog scenes, and the MIDI player.
 * A map is set up by loadWorld, which reads the frame header for the current save slot, and then
 * by initFrames, which builds the sprites and the frame-to-slot map from the arrays that loadWorld
 * filled. Scene and monster files share one layout of frame rectangles, animation parts and
 * run-length frame tables; scene files use bytes and monster files use shorts. freeResources drops
 * the map data, UI scenes and battle data. Music state is musicId plus musicVolume, and level 0
 * makes startMusic close any player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ActorRegistry {
	public static Image titleImage;      // 标题
	public static Image mediumDigitImage;      // 中号数字
	public static Image arrowImage;      // 光标
	public static Image markerImage; // 战斗标志
	public static Image lockImage; // 锁
	public static byte[] textData;        // 所有文本
	/**
	 * Filled by loadTextData, with one row of shorts per entry and each row read with its own
	 * length.
	 */
	public static short[][] shortTable;

	/**
	 * loadImages fills indices 1 to 3, and index 1 shares mediumDigitImage; index 0 is not set
	 * here.
	 */
	public static Image[] digitImages = new Image[4];

	public static Actor mainScene; // 主场景
	public static Actor subScene; // 次板块
	public static short[] frameIds; // 物件图ID
	public static short[][] frameRects; // 物件图操作大小位置
	public static byte[][] frameData; // 物件编号1位置2序列
	public static Actor[] frameSprites; // 场景独立物件
	/**
	 * Indexed by frame number, giving the frameSprites index of that frame's sprite;
	 * createFrameSprite reads the entries of earlier frames while later ones are still being
	 * built.
	 */
	public static int[] frameSlots; // 物件对应的精灵槽位
	public static int frameCount = 0; // 物件Sprite个数
	public static Actor hudScene; // 显示板块
	public static Actor menuScene; // 菜单板块
	public static Actor dialogScene; // 对话板块

	public static byte musicId = 1; // 音乐编号
	public static byte musicVolume = 0; // 音量等级，0为关闭
	public static Player player = null; // 播放MIDI

	/**
	 * A missing image leaves its field null, because loadImage returns null on failure.
	 */
	public static void loadImages() {
		titleImage = loadPngImage("/u/y"); // y 标题图
		mediumDigitImage = loadPngImage("/u/n"); // n 中号数字
		arrowImage = loadPngImage("/u/c"); // c 开始游戏光标
		markerImage = loadPngImage("/u/mon"); // mon 战斗标志
		digitImages[2] = loadPngImage("/u/n2");
		digitImages[3] = loadPngImage("/u/n3");
		digitImages[1] = mediumDigitImage;
		lockImage = loadPngImage("/u/l");
	}

	public static void loadWorld() {
		readWorldHeader();
	}

	/**
	 * Needs loadWorld to have filled frameIds, frameRects and frameData. Slots go through
	 * Bytes.sortByKey only after every sprite exists, because sprite creation looks up earlier
	 * frames by their unsorted slots.
	 */
	public static void initFrames() {
		buildFrameSprites();
		frameSlots = Bytes.sortByKey(frameSlots);
	}

	public static void loadMap() {
		Camera.reset();
	}

	public static void loadChapter() {
		ScriptRunner.loadChapter();
	}

	/**
	 * Frame data, script and camera data go first, then the HUD and menu scenes, the camera, the
	 * battle screen and the battle tables.
	 */
	public static void freeResources() {
		unloadAll();
		releaseHudScenes();
		Camera.release();
		if (Midlet.gameScreen.battleScreen != null) {
			Midlet.gameScreen.battleScreen.releaseResources();
			Midlet.gameScreen.battleScreen = null;
		}
		BattleManager.unloadTables(); // 释放掉BattleManager内存
	}

	private static void unloadAll() {
		releaseFrameData();
		ScriptRunner.unloadScript();
		Camera.clear();
	}

	/**
	 * Clears slots 1 up to frameCount; releaseHudScenes clears slot 0.
	 */
	private static void releaseFrameSprites() {
		if (frameSprites == null) // 尚未创建时跳过
			return;
		for (int i = 1; i < frameCount; i++)
			frameSprites[i] = null;
	}

	private static void releaseHudScenes() {
		for (int i = 0; i < 1; i++)
			frameSprites[i] = null;
		hudScene = null;
		menuScene = null;
	}

	private static void releaseFrameData() {
		releaseFrameSprites();
		frameIds = null;
		frameRects = null;
		frameData = null;
    	System.gc(); // 垃圾回收
	}

	/**
	 * Layout: map id byte, two name bytes, an unsigned frame count, then per frame an id short,
	 * two rectangle shorts, a length byte and that many data bytes. Save slot 3 reads "/w/3.hy".
	 */
	private static void readWorldHeader() {
		try {
			String str = "/w/" + MainGameCanvas.saveSlot + ".hy";
			DataInputStream fileDataIn = new DataInputStream(ActorRegistry.class.getResourceAsStream(str));
			Camera.mapId = (byte) fileDataIn.readByte();
			// A name is the byte's decimal value plus a suffix, so byte 5 gives "5m" and "5c".
			Camera.mainMapName = (byte) fileDataIn.readByte() + "m";
			Camera.altMapName = (byte) fileDataIn.readByte() + "c";
			final int frames = fileDataIn.readUnsignedByte();
			frameIds = new short[frames];
			frameRects = new short[frames][2];
			frameData = new byte[frames][];
			for (int i = 0; i < frames; i++) {
				frameIds[i] = (short) fileDataIn.readShort();
				frameRects[i][0] = (short) fileDataIn.readShort();
				frameRects[i][1] = (short) fileDataIn.readShort();
				// The length is a signed byte, so a frame holds at most 127 data bytes.
				final byte length = (byte) fileDataIn.readByte();
				frameData[i] = new byte[length];
				for (int j = 0; j < length; j++)
					frameData[i][j] = (byte) fileDataIn.readByte();
			}
			fileDataIn.close(); // 关闭文件数据输入流
			System.gc(); // 垃圾回收
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	private static void buildFrameSprites() {
		try {
			frameCount = frameIds.length;
			int n = 0, m = 0;
			frameSprites = new Actor[frameCount];
			frameSlots = new int[frameCount];
			// Flagged frames are counted first so the unflagged ones can be numbered after them.
			// For example, flags 0x10, 0, 0x10 give m = 2 and slots 0, 2, 1.
			for (int j = 0; j < frameCount; j++) {
				if ((Bytes.toUnsigned(frameData[j][1]) & 0x10) != 0) {
					m++;
				}
			}
			for (int j = 0; j < frameCount; j++) {
				// Bit 0x10 of a frame's second data byte selects prepareFrameSprite, which hides
				// the sprite. Other frames take the slots after those frames.
				if ((Bytes.toUnsigned(frameData[j][1]) & 0x10) != 0) {
					frameSlots[j] = n;
					prepareFrameSprite(n, j);
					n++;
				} else {
					frameSlots[j] = m;
					assignFrameSprite(m, j);
					m++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initUiScenes();
	}

	private static void prepareFrameSprite(int i, int j) {
		// Party frames have slots of their own, so the slot is still empty here; the sprite starts hidden.
		if (frameSprites[i] == null) { // 已存在时不再创建
			createFrameSprite(i, j);
			frameSprites[i].setFrame(frameRects[j], frameData[j]);
		}
		frameSprites[i].setVisible(false);
	}

	/**
	 * Each scene is loaded once and reused across maps but hidden on every call. freeResources
	 * clears hudScene and menuScene, so they reload; dialogScene is kept.
	 */
	private static void initUiScenes() {
		if (hudScene == null)
			hudScene = loadScene(300); // 显示
		if (menuScene == null)
	  		menuScene = loadScene(301); // 菜单和商店
		if (dialogScene == null)
			dialogScene = loadScene(302); // 普通钱币菜单2字对话
		hudScene.setVisible(false);
		menuScene.setVisible(false);
		dialogScene.setVisible(false);
	}

	private static void assignFrameSprite(int i, int j) {
		createFrameSprite(i, j);
		frameSprites[i].setFrame(frameRects[j], frameData[j]);
	}

	/**
	 * Searches backwards for an earlier frame with the same id and copies its sprite instead of
	 * reading the file again. frameSlots[k] is already set for every k below j, because
	 * buildFrameSprites assigns a frame's slot before creating its sprite.
	 */
	private static void createFrameSprite(int i, int j) {
		try {
			if (j > 0) {
				for (int k = j - 1; k >= 0; k--) {
					if (frameIds[j] == frameIds[k]) {
						frameSprites[i] = Actor.copy(frameSprites[frameSlots[k]]);
						return;
					}
				}
			}
			frameSprites[i] = loadScene(frameIds[j]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads "/n/<id>.hy" for the frames, animations and frame tables, and "/n/<id>.png" for the
	 * image. Any exception, including a missing resource, yields null.
	 */
	public static Actor loadScene(int id) {
		try {
			String str = "/n/" + id + ".hy";
			DataInputStream fileDataIn = new DataInputStream(ActorRegistry.class.getResourceAsStream(str));

			// 帧:X偏移、宽度、Y偏移、高度
			final int frameCount = fileDataIn.readUnsignedByte();
			byte[][] frameRects = new byte[frameCount][4];
			for (int i = 0; i < frameCount; i++)
				for (int j = 0; j < 4; j++)
					frameRects[i][j] = (byte) fileDataIn.readByte();

			// 动画:循环、动画、活动帧、方向
			final int animationCount = fileDataIn.readUnsignedByte();
			byte[][][] animationParts = new byte[animationCount][][];
			for (int i = 0; i < animationCount; i++) {
				final int partCount = fileDataIn.readUnsignedByte();
				animationParts[i] = new byte[partCount][4];
				for (int j = 0; j < partCount; j++)
					for (int k = 0; k < 4; k++)
						animationParts[i][j][k] = (byte) fileDataIn.readByte();
			}

			// 分组:长度（前半调用次数+后半帧号）
			final int groupCount = fileDataIn.readUnsignedByte();
			byte[][] frameTables = new byte[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				final int entryCount = fileDataIn.readUnsignedByte();
				byte[] tmpArray = new byte[entryCount];
				int k = 0;
				for (int j = 0; j < entryCount; j++) {
					tmpArray[j] = (byte) fileDataIn.readByte();
					// The first half of a group's entries are repeat counts and the second half
					// are frame numbers. Entries 2, 1, 7, 9 expand to the table 7, 7, 9; with an
					// odd entry count, the last entry is ignored.
					if (j < entryCount >> 1)
						k += tmpArray[j];
				}
				frameTables[i] = new byte[k];
				k = 0;
				for (int j = 0; j < entryCount >> 1; j++)
					for (int n = 0; n < tmpArray[j]; n++)
						frameTables[i][k++] = tmpArray[(entryCount >> 1) + j];
			}
			Image image = loadPngImage("/n/" + id);
			Actor sprite = new Actor(image, frameRects, animationParts, frameTables);
			fileDataIn.close(); // 关闭文件数据输入流
			System.gc(); // 垃圾回收
			return sprite;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the same layout as loadScene, but counts are unsigned shorts and values are shorts.
	 * Returns null on any exception.
	 */
	public static Monster createMonster(String fileName, int id) {
		try {
			String str = "/n/" + fileName + ".hy";
			DataInputStream fileDataIn = new DataInputStream(ActorRegistry.class.getResourceAsStream(str));

			// 帧:X偏移、宽度、Y偏移、高度
			final int frameCount = fileDataIn.readUnsignedShort();
			short[][] frameRects = new short[frameCount][4];
			for (int i = 0; i < frameCount; i++)
				for (int j = 0; j < 4; j++)
					frameRects[i][j] = (short) fileDataIn.readShort();

			// 动画:循环、动画、活动帧、方向
			final int animationCount = fileDataIn.readUnsignedShort();
			short[][][] animationParts = new short[animationCount][][];
			for (int i = 0; i < animationCount; i++) {
				final int partCount = fileDataIn.readUnsignedShort();
				animationParts[i] = new short[partCount][4];
				for (int j = 0; j < partCount; j++)
					for (int k = 0; k < 4; k++)
						animationParts[i][j][k] = (short) fileDataIn.readShort();
			}

			// 分组:长度（前半调用次数+后半帧号）
			final int groupCount = fileDataIn.readUnsignedShort();
			short[][] frameTables = new short[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				final int entryCount = fileDataIn.readUnsignedShort();
				short[] tmpArray = new short[entryCount];
				int k = 0;
				for (int j = 0; j < entryCount; j++) {
					tmpArray[j] = (short) fileDataIn.readShort();
					if (j < entryCount >> 1)
						k += tmpArray[j];
				}
				frameTables[i] = new short[k];
				k = 0;
				for (int j = 0; j < entryCount >> 1; j++)
					for (int n = 0; n < tmpArray[j]; n++)
						frameTables[i][k++] = (short) tmpArray[(entryCount >> 1) + j];
			}
			Image image = null;
			boolean found = false;
			// If the id matches a map frame, the image of frameSprites at that index is reused
			// instead of loading the PNG again.
			for (int i = 0; i < frameIds.length; i++) {
				if (id == frameIds[i]) {
					found = true;
					image = Actor.imageOf(frameSprites[i]);
					break;
				}
			}
			if (!found) {
				image = loadPngImage("/n/" + id);
			}

			Monster monster = new Monster(image, frameRects, animationParts, frameTables);
			fileDataIn.close(); // 关闭文件数据输入流
			System.gc(); // 垃圾回收
			return monster;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Layout: an int byte count and the bytes, then a short row count and, for each row, a short
	 * length and that many shorts. Errors are swallowed, so the fields may be left partly filled.
	 */
	public static void loadTextData() {
		try {
			String str = "/d/" + "zk.hy";
			DataInputStream fileDataIn = new DataInputStream(ActorRegistry.class.getResourceAsStream(str));
			textData = new byte[fileDataIn.readInt()]; // 4字节
			for (int i = 0; i < textData.length; i++)
				textData[i] = (byte) fileDataIn.readByte();
			shortTable = new short[fileDataIn.readShort()][]; // 2字节
			for (int i = 0; i < shortTable.length; i++) {
				final short len = (short) fileDataIn.readShort();
				shortTable[i] = new short[len];
				for (int j = 0; j < len; j++)
					shortTable[i][j] = (short) fileDataIn.readShort();
			}
			fileDataIn.close(); // 关闭文件数据输入流
			System.gc(); // 垃圾回收
		} catch (Exception e) {
		}
	}

	/**
	 * Appends ".png" to the resource path and returns null if the image cannot be created.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadPngImage(String name) {
		return loadImage(name);
	}

	/**
	 * Returns 3 for ids 0, 20 to 36, 39 and 43 to 59, and 1 for every other id.
	 */
	public static byte getTileFlags(int id) {
		if (id == 0)
			return 3;
		else if (id >= 20 && id <= 36)
			return 3;
		else if (id == 39)
			return 3;
		else if (id >= 43 && id <= 59)
			return 3;
		else return 1;
	}

	/**
	 * An id of -1 leaves the music as it is. The player volume is the level times 12, so level 5
	 * sets 60 on the VolumeControl scale of 0 to 100.
	 */
	public static void playMusic(byte id) {
		if (id != -1) {
			startMusic(id);
			switch (musicVolume) {
				case 0: // 音乐关闭
					return;
				default: // 音乐开启
					setPlayerVolume(musicVolume * 12);
			}
		}
	}

	public static void stopMusic() {
		if (musicVolume != 0) // 音乐没关闭
			stopPlayer();
	}

	private static void startMusic(byte id) {
		musicId = id; // 编号
		if (musicVolume == 0) { // 音乐关闭时直接停止
			stopPlayer();
			return;
		}
		// A new player is made only when none exists; an existing player keeps its current track,
		// and only musicId changes.
		if (player == null) {
			try {
				final String str = "/u/" + musicId + ".mid";
				InputStream midiIn = ActorRegistry.class.getResourceAsStream(str);
				player = Manager.createPlayer(midiIn, "audio/midi");
				player.realize();
				player.prefetch();
				player.setLoopCount(-1); // 循环播放
				// The volume is set before start so playback begins at the chosen level.
				setPlayerVolume(musicVolume * 12);
				player.start();
				midiIn.close();
			} catch (Exception e) {
			}
		}
	}

	private static void setPlayerVolume(int level) {
		try {
			if (player != null) {
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(level);
					vc.setMute(false); // 取消静音
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A started player is muted before it is stopped and closed. Nulling the player lets the next
	 * startMusic build a new one.
	 */
	private static void stopPlayer() {
		if (player == null)
			return;
		try {
			if (player.getState() == Player.STARTED)
				setPlayerVolume(0);
			player.stop();
			player.close();
			player = null;
		} catch (MediaException e) {
		}
	}
}
