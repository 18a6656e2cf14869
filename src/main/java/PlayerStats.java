/*
 * Runs a full-screen character menu kept entirely in static fields. start saves the caller's
 * screen and a stage number, switches MainGameCanvas to screen 11 and sets up the tabs, categories
 * and images for that stage. closeScreen hands the outcome back to BattleScreen and returns to the
 * saved screen. update reads input and paint draws; both dispatch on screenState, the sub-screen
 * for equipment, inventory, forging, pill crafting, the save list or the system menu. Popups
 * (option list, quantity confirm, slot picker, amount preview, restore panel) are plain flags:
 * update gives the first open one the whole frame, and paint draws every open one over the
 * sub-screen. The inventory works on cardRows, copies of bag slots or storage records rebuilt by
 * the fillEntries methods, and its highlighted card is read as cardRows[(tabIndex - 1) * 6 +
 * cursor].
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerStats {

	/**
	 * Spent by quantity confirms of kind 3, priced from skillTable column 3, and shown by
	 * drawQuickBar next to icon 19. Because it is a short, the compound subtraction in
	 * updateConfirm narrows the result back to short.
	 */
	public static short gold;
	/**
	 * Adds up effect code 11 from applyCardBonus, scaled by the use factor; maxMpBonus below takes
	 * code 12 the same way.
	 */
	public static int maxHpBonus;
	public static int maxMpBonus;
	/**
	 * Tab sprite sheet read by drawTab and drawTabs. setupScreen loads it, and unlike the
	 * background and cursor images, closeScreen does not release it.
	 */
	public static Image panelImage;
	/**
	 * Released in closeScreen and loaded again on every setupScreen.
	 */
	private static Image backgroundImage;
	/**
	 * drawCursorAt reads this image's width and height, so the cursor and popups can only be
	 * painted after setupScreen has loaded it.
	 */
	public static Image cursorImage;
	/**
	 * Main forge material. It is -1 when empty, a record's species id when targetSubId holds that
	 * record's level, or an item id (category targetId / 100) when targetSubId is -1.
	 */
	private static int targetId;
	/**
	 * Level of a record chosen as the main material; -1 when the main material is a bag item or
	 * nothing.
	 */
	private static int targetSubId;
	/**
	 * Outcome pair chosen by rollOutcome. updateForgeResult and drawForge read the resulting
	 * species at column (pickedIndex << 1) + 4 of the target's skillTable row.
	 */
	private static int pickedIndex;
	/**
	 * Auxiliary material ids for the forge, with -1 for an empty socket. Its size is the record's
	 * free sockets, or column 2 of an item target; closeScreen and the forge resets drop it.
	 */
	private static int [] choices;
	/**
	 * Runs parallel to choices and holds whether each socket's material passed its roll.
	 * rollMaterials fills it; it decides locks, stat changes and which materials are consumed.
	 */
	private static boolean [] succeeded;
	/**
	 * Fire stone kind for each stone column. drawForgeDetail passes one to drawCard as a text
	 * offset, and the chosen one becomes pendingAction.
	 */
	public static byte [] actionTypes;
	/**
	 * Stones owned per kind, shown by drawFireStones and lowered by one when a forge is confirmed;
	 * only kind 2 starts with any (two).
	 */
	public static int [] actionCounts;
	/**
	 * Fire stone kind used by the current forge. Kind 2 makes item forges and every filled socket
	 * succeed; kind 0 consumes the materials when the forge fails.
	 */
	private static byte pendingAction;
	/**
	 * Slot the cursor was on before a picker opened: an equipment slot, a grid cell, or a forge
	 * slot, where 0 is the main material and n is choices[n - 1]. returnToEquip and backToForge
	 * put the cursor back on it.
	 */
	private static byte selectedIndex;
	/**
	 * Set when a replacement is chosen from an occupied slot's option list. The inventory then
	 * shows a comparison instead of the plain detail, and placing a record first returns the
	 * slot's occupant to storage.
	 */
	private static boolean showingDetail;
	/**
	 * Icons sit six to a row in MapData.tileSheet. Icon n is cut at (n % 6 * cellSize, n / 6 *
	 * cellSize), so icon 20 is column 2, row 3, at pixel (40, 60).
	 */
	private static byte gridColumns;
	/**
	 * Sub-screen read by paint, update and drawCursor: 0 tab bar, 2 equipment, 3 inventory grid, 4
	 * forge, 5 crafting, 6 save list, 7 system menu. setMenuScreen never stores 1.
	 */
	public static byte screenState;
	/**
	 * Exclusive upper bound of cursor on the equipment and forge screens, set again whenever the
	 * row or page changes.
	 */
	public static byte maxIndex;
	/**
	 * Highlighted position on the current row. -1 means nothing is highlighted; that blanks the
	 * detail panels and gives every list row the same colour.
	 */
	public static int cursor;
	/**
	 * Means something different on each screen. In the inventory, 0 is the category strip and n is
	 * grid row n - 1; in equipment it is the page (slots or grid); on the forge screen it is the
	 * row; in crafting the recipe row; in the save list the save row; in the system menu it picks
	 * list or detail.
	 */
	public static int tabIndex;
	/**
	 * Also means something different by screen. In the inventory, 2 means picking forge materials,
	 * and 3 and 4 mean picking for an equipment slot or a grid cell (beginSelect sets 3 + page).
	 * In crafting, 0 is the list, 1 the count popup and 2 the result popup.
	 */
	public static int mode;
	/**
	 * Forge phase read by drawForge and updateForge: 0 select, 1 confirm, 2 result. setForgePhase
	 * turns 3 into a reset back to 0.
	 */
	public static int phase;
	/**
	 * Number of saves, read once per open from MainGameCanvas.saveCount; it bounds the save list
	 * cursor and decides which rows show a name.
	 */
	private static int ownedCount;

	/**
	 * Number of learned recipes. Recipe rows from this index on cannot be crafted, and
	 * setMenuScreen refuses the crafting screen while it is zero outside stage 6.
	 */
	public static int listCount;
	/**
	 * Rows shown in the save list; half of it, 3, is how far the window keeps the highlighted row
	 * from its edges. smallRows and menuRows size the recipe list and the ingredient panel.
	 */
	private static int visibleRows;
	private static int smallRows;
	private static int menuRows;
	/**
	 * Icon size in pixels, used both to cut icons from MapData.tileSheet and to space grid frames.
	 */
	private static int cellSize;
	/**
	 * Left margin for most panels. Single-tab stages use 22; stage 0 centres its seven 28-pixel
	 * tabs in 240 pixels, (240 - 196) >> 1, which also gives 22.
	 */
	private static int originX;

	/**
	 * MainGameCanvas screen to go back to; closeScreen ends by switching to it.
	 */
	public static int returnScreen;
	/**
	 * Entry kind passed to start. It steers setupScreen, the inventory actions, and where cancel
	 * leads.
	 */
	public static int stage;
	/**
	 * Highlighted tab in menuIds. With the stage 0 tab order, menuIndex + 1 is the sub-screen that
	 * tab opens.
	 */
	public static int menuIndex;
	/**
	 * Highlighted category in entryTypes; -1 while on the tab bar.
	 */
	public static int selectedEntry;
	/**
	 * Highlighted grid cell in the slot picker, kept within MapData.gridCapacity.
	 */
	public static int pickIndex;
	/**
	 * Text ids of the tabs. paint also switches on the highlighted id to preview that tab while
	 * screenState is 0.
	 */
	private static int [] menuIds;
	private static int menuSize;

	/**
	 * Category text ids; they are also the case keys of fillEntries and fillEntriesFrom.
	 * entryFlags holds the category number passed with each one.
	 */
	private static int [] entryTypes;
	private static byte [] entryFlags;
	private static int entryCount;
	/**
	 * Gap between category labels, computed by listItemsSetup from how many there are.
	 */
	private static int entrySpacing;

	public static Image overlayImage;
	public static Image titleImage;
	public static Image bannerImage;
	/**
	 * Counts 0 to 15 in update. animTick >> 3 gives the two arrow blink frames, each lasting eight
	 * frames.
	 */
	private static byte animTick;

	/**
	 * Scratch rows for the inventory grid, holding copies of bag slots or storage records. Only
	 * the first cardCount rows are meaningful.
	 */
	public static short [][] cardRows;
	public static int cardCount;

	/**
	 * Text id and maxStats column for each attribute on the home page, paired by position with
	 * slotTypes.
	 */
	private static final int [] slotIcons;
	private static final byte [] slotTypes;
	// record store names of save slots 0 and 1
	private static final String [] names;
	/**
	 * Attribute rows drawn two entries to a row: (5 + 1) >> 1 = 3, and the last row holds one
	 * entry.
	 */
	private static final int slotPairs;

	/**
	 * First grid row shown. The grid shows three rows of six, so the visible cards are indexes
	 * pageOffset * 6 to pageOffset * 6 + 17.
	 */
	private static int pageOffset;

	/**
	 * System menu entries. Their ids are also the cases in drawSystemMenu and updateSystemMenu,
	 * where cursor indexes this array.
	 */
	private static final int [] categoryIds;

	/**
	 * Set by runSaveAction, so the next confirmation leaves the save result instead of saving
	 * again.
	 */
	private static boolean resultPending;
	/**
	 * Text id in the save prompt: 60 or 61 depending on whether the slot holds data, then 62 or 63
	 * after a save attempt.
	 */
	private static int messageId;

	/**
	 * Scroll state for the help text: first line shown, number of scroll positions, and number of
	 * lines drawn.
	 */
	private static short listOffset;
	private static short listRows;
	private static short listVisible;

	/**
	 * Quantity popup. confirmKind picks the action in updateConfirm; confirmCount runs from 1 to
	 * confirmMax with wrap; confirmUnit is the price per unit; confirmTarget is the id;
	 * confirmSecondary is a record level for storage records or -1 for bag items.
	 */
	private static boolean confirmOpen;
	private static byte confirmKind;
	private static int confirmMax;
	private static int confirmCount;
	private static int confirmUnit;
	private static int confirmTarget;
	private static int confirmSecondary;
	/**
	 * Popup title for each confirmKind, indexed directly, so kinds must stay within 0 to 3.
	 */
	private static int [] messageIds;
	/**
	 * Popup flags. After the option list, update checks confirm, slot picker, amount and restore
	 * panel in that order, and drawCursor hides the screen cursor while any of them is open.
	 */
	private static boolean listOpen;
	private static boolean slotPicking;
	private static boolean amountPicking;
	private static boolean upgradePanel;

	/**
	 * Option text ids of the option popup; updateList switches on the same ids as actions.
	 */
	private static int [] listItems;
	private static int listSize;
	private static int listCursor;
	/**
	 * True when the popup's item is a storage record, so pendingA and pendingB are its species and
	 * level. False for bag items, where pendingB is -1.
	 */
	private static boolean listFlag;
	/**
	 * pendingA also carries the item whose effects drawAmount previews and updateAmount applies.
	 */
	private static int pendingA;
	private static int pendingB;
	/**
	 * Stat vectors from statsOf, for the equipped item and the highlighted candidate, compared by
	 * drawStatCompare.
	 */
	private static int [] baseStats;
	private static int [] currentStats;
	/**
	 * Choice in the craft result popup: 0 uses the pills, 1 stores them.
	 */
	private static int selectedOption;
	/**
	 * Source for the restore panel: true reads the placed grid cell at cursor, false the
	 * highlighted storage card.
	 */
	private static boolean adjusting;

	static {
		gold = 200;
		maxHpBonus = 0;
		maxMpBonus = 0;
		panelImage = null;
		backgroundImage = null;
		cursorImage = null;
		targetId = -1;
		targetSubId = -1;
		pickedIndex = -1;
		actionTypes = new byte[]{0, 1, 2};
		actionCounts = new int[]{0, 0, 2};
		pendingAction = 0;
		selectedIndex = 0;
		showingDetail = false;
		gridColumns = 6;
		cursor = -1;
		listCount = 0;
		visibleRows = 7;
		smallRows = 3;
		menuRows = 5;
		cellSize = 20;
		originX = 0;
		returnScreen = -1;
		stage = -1;
		menuIndex = 0;
		selectedEntry = -1;
		pickIndex = 0;
		entryTypes = new int[]{30, 28, 29, 31, 26};
		entryFlags = new byte[]{3, 2, 4, 5, 0};
		entryCount = entryTypes.length;
		entrySpacing = 0;
		animTick = 0;
		cardRows = new short[60][];
		cardCount = 0;
		slotIcons = new int[]{8, 9, 12, 11, 10};
		slotTypes = new byte[]{0, 1, 5, 4, 6};
		// Shift binds looser than addition, so this is (slotIcons.length + 1) >> 1.
		slotPairs = slotIcons.length + 1 >> 1;
		names = new String[]{"save0", "save1"};
		pageOffset = 0;
		categoryIds = new int[]{35, 36, 37, 38};
		resultPending = false;
		listOffset = 0;
		listRows = 0;
		listVisible = 0;
		confirmOpen = false;
		confirmKind = -1;
		confirmMax = 99;
		confirmCount = 1;
		confirmUnit = 1;
		confirmTarget = 1;
		confirmSecondary = -1;
		messageIds = new int[]{76, 54, 53, 32};
		listOpen = false;
		slotPicking = false;
		amountPicking = false;
		upgradePanel = false;
		pendingA = 0;
		pendingB = 0;
		selectedOption = 0;
		adjusting = false;
	}

	/**
	 * returnScreen must be read before setScreen(11) changes MainGameCanvas.screenState, and stage
	 * must be set before setupScreen reads it.
	 */
	public static void start(int value){
		returnScreen = MainGameCanvas.screenState;
		stage = value;
		MainGameCanvas.setScreen(11);
		setupScreen();
	}

	/**
	 * Clears popups and selection, loads the three shared images and sets tabs, categories and the
	 * starting sub-screen for the stage. Every stage but 0 shows a single tab with originX 22, and
	 * most go straight to a sub-screen instead of the tab bar.
	 */
	private static void setupScreen(){
		cardCount = 0;
		animTick = 0;
		listOpen = false;
		confirmOpen = false;
		UiPainter.toastVisible = false;
		menuIndex = 0;
		selectedEntry = -1;
		pickIndex = 0;
		pageOffset = 0;
		// Read here so the save list reflects saves made since the last open.
		ownedCount = MainGameCanvas.saveCount();
		screenState = 0;
		cursor = -1;
		tabIndex = 0;
		mode = 0;
		backgroundImage = ActorRegistry.loadImage("/h/bg");
		panelImage = ActorRegistry.loadImage("/u/ui");
		cursorImage = ActorRegistry.loadImage("/u/c");
		switch (stage) {
			case 0:
				titleImage = ActorRegistry.loadImage("/u/p");
				menuIds = new int[]{0, 28, 27, 39, 49, 33, 34};
				menuSize = menuIds.length;
				// Shift binds looser than subtraction: (240 - 7 * 28) >> 1 = 22.
				originX = 240 - menuSize * 28 >> 1;
				break;
			case 1:
				menuIds = new int[]{27};
				menuSize = menuIds.length;
				originX = 22;
				// Key code 54 lists entries from BattleManager.depositList through
				// fillEntriesFrom, and 53 shows halved prices in the detail panels. Each code gets
				// its own category set.
				if (MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 54) {
					listItemsSetup(new int[]{30, 28, 26}, new byte[]{3, 2, 0});
				} else if (MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53) {
					listItemsSetup(new int[]{30, 28, 29, 31, 26}, new byte[]{3, 2, 4, 5, 0});
				}
				setMenuScreen(3);
				break;
			case 2:
				originX = 22;
				menuIds = new int[]{27};
				menuSize = menuIds.length;
				// loadCards chooses the single category from BattleScreen.lastCommand before
				// setMenuScreen fills the grid.
				loadCards();
				setMenuScreen(3);
				break;
			case 3:
				// the save prompt alone: system tab, entry 35
				menuIds = new int[]{34};
				menuSize = menuIds.length;
				originX = 22;
				setMenuScreen(7);
				// With one tab, tabIndex becomes 1 below, so the system menu opens on the detail
				// of categoryIds[cursor] instead of the entry list.
				cursor = 0;
				refreshSaveMessage();
				break;
			case 4:
				originX = 22;
				menuIds = new int[]{27};
				menuSize = menuIds.length;
				listItemsSetup(new int[]{30}, new byte[]{3});
				setMenuScreen(3);
				break;
			case 5:
				menuIds = new int[]{27};
				menuSize = menuIds.length;
				originX = 22;
				listItemsSetup(new int[]{30}, new byte[]{3});
				setMenuScreen(3);
				break;
			case 6:
				menuIds = new int[]{49};
				menuSize = menuIds.length;
				originX = 22;
				setMenuScreen(5);
				cursor = 0;
				break;
			case 7:
				menuIds = new int[]{39};
				menuSize = menuIds.length;
				originX = 22;
				setMenuScreen(4);
				cursor = 0;
				break;
			default:
				break;
		}
		// With one tab there is no tab bar to return to, so the inventory starts on grid row 1
		// instead of the category strip.
		if (menuIds.length <= 1) {
			tabIndex = 1;
		}
		// On the crafting and forge screens tabIndex is the recipe row or forge row, so they start
		// at 0.
		if (stage == 6 || stage == 7) {
			tabIndex = 0;
		}
	}

	/**
	 * lastCommand 1 shows storage records, 2 category 4 items under text 29, and 4 the consumables
	 * of category 3. Any other value leaves entryTypes as they were.
	 */
	private static void loadCards(){
		switch(BattleScreen.lastCommand) {
		case 1:
			listItemsSetup(new int[]{26}, new byte[]{0});
			return;
		case 2:
			listItemsSetup(new int[]{29}, new byte[]{4});
			return;
		case 4:
			listItemsSetup(new int[]{30}, new byte[]{3});
			break;
		default:
			break;
		}
	}

	/**
	 * Hands the choice back to BattleScreen by lastCommand, frees the per-open images and arrays,
	 * then returns to returnScreen.
	 */
	private static void closeScreen(){
		titleImage = null;
		MainGameCanvas.showEffects = false;
		// Commands 2 and 4 only change BattleScreen when an inventory action stored a
		// selectedSkill; cancel paths set it to -1 so nothing is applied.
		switch(BattleScreen.lastCommand) {
		case 1:
			Midlet.gameScreen.battleScreen.setupParty(true);
			break;
		case 2:
			if(BattleScreen.selectedSkill != -1){
				BattleScreen.actionMode = 0;
				Midlet.gameScreen.battleScreen.setScreenState(2);
			}
			break;
		case 4:
			if(BattleScreen.selectedSkill != -1){
				BattleScreen.actionMode = -1;
				Midlet.gameScreen.battleScreen.setScreenState(0);
			}
			break;
		case 6:
			MainGameCanvas.screenState = 10;
			MainGameCanvas.setScreen(1, true);
			break;
		default:
			break;
		}
		// Released so the next setupScreen loads them again; the forge arrays go too, so forge
		// state never carries over to the next open.
		backgroundImage = null;
		cursorImage = null;
		menuIds = null;
		choices = null;
		succeeded = null;
		MainGameCanvas.selectedIndex = 0;
		// Runs last, after the case 6 branch has already switched to screen 1.
		MainGameCanvas.setScreen(returnScreen);
	}

	/**
	 * Draws in layers: background, tabs, the sub-screen, then each popup that is open, the screen
	 * cursor, and the dialog on top of everything.
	 */
	public static void paint(Graphics graphics){
		UiPainter.resetClip(graphics);
		UiPainter.drawImage(graphics, backgroundImage, 0, 120, 160, 3);
		UiPainter.setSoftKeys(graphics, true, true);
		drawTabs(graphics);
		switch(screenState){
			case 0:
				// On the tab bar, the highlighted tab's page is drawn as a preview under the tabs.
				switch(menuIds[menuIndex]){
					case 0:
						drawHome(graphics);
						break;
					case 27:
						drawPair(graphics);
						break;
					case 28:
						drawRows(graphics);
						break;
					case 33:
						drawList(graphics);
						break;
					case 34:
						drawSystemMenu(graphics);
						break;
					case 39:
						drawForge(graphics);
						break;
					case 49:
						drawCraft(graphics);
						break;
					default:
						break;
				}
				break;
			case 1:
				drawHome(graphics);
				break;
			case 2:
				drawRows(graphics);
				break;
			case 3:
				drawPair(graphics);
				break;
			case 4:
				drawForge(graphics);
				break;
			case 5:
				drawCraft(graphics);
				break;
			case 6:
				drawList(graphics);
				break;
			case 7:
				drawSystemMenu(graphics);
				break;
			default:
				break;
		}
		// Each of these draw methods checks its own flag, so calling them all every frame is fine.
		drawListPopup(graphics);
		drawConfirm(graphics);
		drawSlotPanel(graphics);
		drawAmount(graphics);
		drawAdjust(graphics);
		drawCursor(graphics);
		UiPainter.drawDialog(graphics);
	}

	/**
	 * Draws a window of visibleRows save rows around tabIndex. With 3 or fewer saves the window
	 * starts at 0; near the end it is pinned to the last seven slots; otherwise it starts three
	 * rows above tabIndex. Example: with 20 slots and tabIndex 5, rows 2 to 8 are shown and row 5
	 * is fourth.
	 */
	private static void drawList(Graphics graphics){
		UiPainter.fillRect(graphics, 30, 48, 180, 240, 16768908, 0);
		// Rows at or past ownedCount show placeholder text 67 instead of a save name.
		if(ownedCount <= visibleRows >> 1){
			for(int row = 0; row < visibleRows; row++){
				UiPainter.drawFrame(graphics, 50, 48 + 28 * row + 23, 120, 18, cursor == -1 || tabIndex != row ? 2 : 3);
				if(row < ownedCount){
					UiPainter.drawText(graphics, BattleManager.saveNames[row], 110, 80 + 28 * row, cursor == -1 ? 16776960 : tabIndex == row ? 16776960 : 14212532, 3);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], 110, 80 + 28 * row, 3085102, 3);
				}
			}
		}else if(tabIndex >= MainGameCanvas.saveSlots.length - (visibleRows >> 1)){
			int first;
			for(int row = first = MainGameCanvas.saveSlots.length - visibleRows; row < MainGameCanvas.saveSlots.length; row++){
				UiPainter.drawFrame(graphics, 50, 48 + 28 * (row - first) + 23, 120, 18, cursor == -1 || tabIndex != row ? 2 : 3);
				if(row < ownedCount){
					UiPainter.drawText(graphics, BattleManager.saveNames[row], 110, 80 + 28 * (row - first), cursor == -1 ? 16776960 : tabIndex == row ? 16776960 : 14212532, 3);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], 110, 80 + 28 * (row - first), 3085102, 3);
				}
			}
		}else{
			int first;
			// A tabIndex of 3 or less keeps the window at 0; above that the window starts tabIndex
			// - 3.
			for(int row = first = tabIndex <= visibleRows >> 1 ? 0 : tabIndex - (visibleRows >> 1); row < visibleRows + first; row++){
				UiPainter.drawFrame(graphics, 50, 48 + 28 * (row - first) + 23, 120, 18, cursor == -1 || tabIndex != row ? 2 : 3);
				if(row < ownedCount){
					UiPainter.drawText(graphics, BattleManager.saveNames[row], 110, 80 + 28 * (row - first), cursor == -1 ? 16776960 : tabIndex == row ? 16776960 : 14212532, 3);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], 110, 80 + 28 * (row - first), 3085102, 3);
				}
			}
		}
		// The scroll bar covers the window's height and scales by the number of save names.
		UiPainter.drawScrollBar(graphics, 180, 72, visibleRows * 28 - 12, BattleManager.saveNames.length, tabIndex, 16777112, 13599276);
	}

	/**
	 * Runs one frame of input. It does nothing while a toast or dialog shows, and otherwise gives
	 * the frame to the first open popup or to the sub-screen handler.
	 */
	public static void update(){
		if(UiPainter.toastVisible || UiPainter.dialogVisible){
			return;
		}
		// Wraps at 15 so animTick >> 3 alternates between 0 and 1.
		animTick++;
		if(animTick > 15){
			animTick = 0;
		}
		// Runs before the flag checks and only acts while the option list is open. An option that
		// opens another popup closes the list, so the new popup takes input from the next frame.
		updateList();
		if(confirmOpen){
			updateConfirm();
			return;
		}
		if(slotPicking){
			updateSlotPick();
			return;
		}
		if(amountPicking){
			updateAmount();
			return;
		}
		if(upgradePanel){
			updateUpgrade();
			return;
		}
		switch(screenState){
			case 0:
				updateHome();
				break;
			case 1:
				updateTitle();
				break;
			case 2:
				updateDeck();
				break;
			case 3:
				updateCards();
				break;
			case 4:
				updateForge();
				break;
			case 5:
				updateCraft();
				break;
			case 6:
				updateTab();
				break;
			case 7:
				updateSystemMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Equipment page. tabIndex 0 highlights one of the three equipment slots, 1 a cell of the
	 * placement grid; the detail card under them follows the highlight.
	 */
	private static void drawRows(Graphics graphics){
		UiPainter.setSoftKeys(graphics, true, true);
		drawTitle(graphics);
		switch(tabIndex){
			case 0:
				drawEquipSlots(graphics, 90, 44, cursor);
				drawPanel(graphics, originX, 115, -1);
				if(cursor == -1){
					drawCard(graphics, originX, 182, 0, 0, 0, true, false);
					return;
				}
				// The equipped id's hundreds digit is its category, which drawCard uses to pick
				// the detail layout.
				drawCard(graphics, originX, 182, BattleManager.equipment[0][cursor][0] / 100, BattleManager.equipment[0][cursor][0], 0, true, false);
				return;
			case 1:
				{
					int slot = cursor;
					drawEquipSlots(graphics, 90, 44, -1);
					drawPanel(graphics, originX, 115, slot);
					// Any exception while reading the grid cell only skips the detail card for
					// that frame.
					try{
						if(slot == -1){
							drawCard(graphics, originX, 182, 0, 0, 0, true, false);
							break;
						}
						if(MapData.tileGrid[slot] != null){
							drawCard(graphics, originX, 182, -1, MapData.tileGrid[slot][MapData.idIndex], MapData.tileGrid[slot][MapData.levelIndex], true, false);
							break;
						}
						UiPainter.fillRect(graphics, originX, 182, 28 * menuSize, 107, 16768908, 0);
						return;
					}catch(Exception e){
						break;
					}
				}
			default:
				break;
		}
	}

	/**
	 * Draws the detail box for one entry; type picks the layout: -2 fire stone, -1 storage record
	 * (id is species, sub is level), 0 to 2 equipment, 3 consumable, 4 category 4 card, 5 main
	 * forge material, 6 auxiliary material.
	 */
	private static void drawCard(Graphics graphics, int x, int y, int type, int id, int sub, boolean large, boolean compact){
		// The slot picker draws its own comparison in this area, so the card is hidden while it is
		// open.
		if(slotPicking){
			return;
		}
		if(large){
			UiPainter.fillRect(graphics, x, y, 196, 110, 16768908, 0);
		}else{
			UiPainter.fillRect(graphics, x, y, 196, 40, 16768908, 0);
		}
		// With nothing highlighted only the empty box is drawn.
		if(cursor == -1){
			return;
		}
		switch(type){
			// Text ids 42 + id and 98 + id describe the stone; they are hidden during forge phase
			// 1, where the confirm box covers this area.
			case -2:
				if(id >= 0 && phase != 1){
					UiPainter.drawText(graphics, ActorRegistry.shortTable[42 + id], 120, y + 55 - 25, 16711680, 3);
					UiPainter.drawText(graphics, ActorRegistry.shortTable[98 + id], 120, y + 55, 16711680, 3);
					return;
				}
				return;
			case -1:
				// A non-short-circuit OR; both sides are evaluated, with the same result as ||.
				if((id < 0 | sub < 0)){
					return;
				}
				// The variant is 0 with no MapData.statBlock and -1 once a forge result block
				// exists.
				drawIconCell(graphics, x, y, id, sub, (byte)(MapData.statBlock == null ? 0 : -1));
				return;
			case 0:
			case 1:
			case 2:
				drawItemDetail(graphics, x, y, id);
				return;
			case 3:
				drawItemSlot(graphics, x, y, id, large, compact);
				return;
			case 4:
				drawCardDetail(graphics, x, y, id);
				return;
			case 5:
				if(id < 0){
					UiPainter.drawText(graphics, ActorRegistry.shortTable[126], 120, y + 35, 16711680, 3);
					UiPainter.drawText(graphics, ActorRegistry.shortTable[127], 120, y + 55, 16711680, 3);
					UiPainter.drawText(graphics, ActorRegistry.shortTable[128], 120, y + 75, 16711680, 3);
					return;
				}
				drawCardInfo(graphics, x, y, id);
				return;
			case 6:
				if(id < 0){
					UiPainter.drawText(graphics, ActorRegistry.shortTable[129], 120, y + 45, 16711680, 3);
					UiPainter.drawText(graphics, ActorRegistry.shortTable[130], 120, y + 65, 16711680, 3);
					return;
				}
				drawMaterialInfo(graphics, x, y, id);
				break;
			default:
				break;
		}
	}

	/**
	 * Row of MapData.gridHeight cells; the first gridCapacity are open and show their tile icon,
	 * the rest show the lock image. With originX 22 the spacing is 218 / 12 = 18, so cell i's
	 * frame starts at x + 18 * (i + 1) + 20 * i - 8, e.g. x + 10 for cell 0.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int selected){
		UiPainter.fillRect(graphics, x, y, 240 - (originX << 1), 60, 16768908, 0);
		drawLabel(graphics, ActorRegistry.shortTable[26], 100, y + 5, 0, 3, 40, 16777112, 0);
		int space = (240 - originX) / 12;
		for(int i = 0; i < MapData.gridHeight; i++){
			// A cell row that is null or has -1 in column 0 is drawn as an empty frame.
			if(i < MapData.gridCapacity){
				UiPainter.drawFrame(graphics, x + space * (i + 1) + cellSize * i - 8, y + 26, cellSize + 4, cellSize + 4, selected == i ? 6 : 2);
				if(MapData.tileGrid[i] != null && MapData.tileGrid[i][0] != -1){
					UiPainter.drawRegion(graphics, MapData.tileSheet, MapData.tileGrid[i][MapData.iconColumn] % gridColumns * cellSize, MapData.tileGrid[i][MapData.iconColumn] / gridColumns * cellSize, cellSize, cellSize, 0,
							x + space * (i + 1) + cellSize * i - 6, y + 28);
				}
			}else{
				UiPainter.drawFrame(graphics, x + space * (i + 1) + cellSize * i - 8, y + 26, cellSize + 4, cellSize + 4, selected == i ? 6 : 2);
				UiPainter.drawImage(graphics, ActorRegistry.lockImage, 0, x + space * (i + 1) + cellSize * i - 3, y + 31, 0);
			}
		}
	}

	/**
	 * The three equipment slots sit 36 pixels apart at x + 12, x + 48 and x + 84. Slot i holds a
	 * category i item, so its icon comes from skillTable[i][id % 100][1].
	 */
	private static void drawEquipSlots(Graphics graphics, int x, int y, int selected){
		UiPainter.fillRect(graphics, x + 2, y, 120, 62, 16768908, 0);
		for(int i = 0; i < 3; i++){
			short id = BattleManager.equipment[0][i][0];
			drawLabel(graphics, ActorRegistry.shortTable[23 + i], x + 12 * (i + 1) + i * 24, y + 12, 3085102, 3, 28, 16777112, 0);
			UiPainter.drawFrame(graphics, x + 12 * (i + 1) + i * 24 + 3, y + 32, 24, 24, selected == i ? 6 : 2);
			if(id == -1){
				UiPainter.drawText(graphics, ActorRegistry.shortTable[67], x + 12 * (i + 1) + i * 24 + 3 + 12, y + 32 + 12,
						selected == i ? 14732264 : 16776960, 3);
			}else{
				UiPainter.drawRegion(graphics, MapData.tileSheet, BattleManager.skillTable[i][id % 100][1] % gridColumns * cellSize, BattleManager.skillTable[i][id % 100][1] / gridColumns * cellSize, cellSize, cellSize, 0,
						x + 12 * (i + 1) + i * 24 + 5, y + 34);
			}
		}
	}

	/**
	 * Maps a grid index to the bag slot holding the same item id by scanning 60 slots; the first
	 * match wins when several slots share the id, and 0 is returned when none does.
	 */
	public static int slotIndexOf(int index){
		for(int i = 0; i < 60; i++){
			if(BattleManager.itemSlots[i][0] == cardRows[index][0]){
				return i;
			}
		}
		return 0;
	}

	private static void drawHome(Graphics graphics){
		UiPainter.setSoftKeys(graphics, false, true);
		drawQuickBar(graphics);
		drawProfile(graphics);
		drawAttributes(graphics);
	}

	/**
	 * The attribute block places two entries per row at y 145, 161 and 177, taking text from
	 * slotIcons and values from maxStats columns in slotTypes.
	 */
	private static void drawAttributes(Graphics graphics){
		UiPainter.drawHpMpGauges(graphics, 115, 80, 0, 80, false);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[7], originX, 128, 3085102, 0);
		UiPainter.drawExpGauge(graphics, originX + 42, 135, 0);
		drawSkillNames(graphics);
		UiPainter.fillRect(graphics, originX, 140, 28 * menuSize, 55, 16768908, 0);
		for(int i = 0; i < slotPairs; i++){
			drawLabel(graphics, ActorRegistry.shortTable[slotIcons[i << 1]], 50, 160 + (i + 1) * 16 - 31, 16187347, 0, 60, 6783557, 4808238);
			drawValue(graphics, BattleManager.maxStats[0][slotTypes[i << 1]], 89, 160 + (i + 1) * 16 - 31, iconFor(slotTypes[i << 1]));
			// The last row draws only its left entry, matching the odd count of five entries.
			if(i == slotPairs - 1){
				return;
			}
			drawLabel(graphics, ActorRegistry.shortTable[slotIcons[(i << 1) + 1]], 130, 160 + (i + 1) * 16 - 31, 16187347, 0, 60, 6783557, 4808238);
			drawValue(graphics, BattleManager.maxStats[0][slotTypes[(i << 1) + 1]], 169, 160 + (i + 1) * 16 - 31, iconFor(slotTypes[(i << 1) + 1]));
		}
	}

	/**
	 * learnedSkills holds text ids, drawn one per 18 pixels under the header.
	 */
	private static void drawSkillNames(Graphics graphics){
		UiPainter.fillRect(graphics, originX, 200, 28 * menuSize, 80, 16768908, 0);
		drawLabel(graphics, ActorRegistry.shortTable[14], originX + 15, 205, 3085102, 0, 60, 16777112, 4808238);
		for(int i = 0; i < BattleManager.learnedSkills.length; i++){
			drawLabel(graphics, ActorRegistry.shortTable[BattleManager.learnedSkills[i]], originX + 15, 223 + i * 18, 16187347, 0, 60, 6783557, 4808238);
		}
	}

	private static void drawPair(Graphics graphics){
		drawInventory(graphics);
	}

	/**
	 * Inventory screen: quick bar, category strip, six-column grid, and under it the detail card
	 * of the highlighted entry, or a comparison while showingDetail is set.
	 */
	private static void drawInventory(Graphics graphics){
		UiPainter.setSoftKeys(graphics, true, true);
		drawQuickBar(graphics);
		drawEntryTabs(graphics, selectedEntry, entrySpacing + originX, 48);
		drawCardGrid(graphics, originX + 5, 78);
		// Set during a replacement pick. Mode 3 compares equipment stats, mode 4 compares a
		// storage record with the record in the remembered grid cell.
		if(showingDetail){
			switch(mode) {
			case 3:
				{
					short card;
					// The highlighted index must be below cardCount; an empty cell passes -1 so
					// only the box is drawn.
					if(tabIndex > 0 && cardCount > (tabIndex - 1) * 6 + cursor){
						card = cardRows[(tabIndex - 1) * 6 + cursor][0];
					}else{
						card = -1;
					}
					drawStatCompare(graphics, card, originX, 175);
					return;
				}
			case 4:
				if(tabIndex > 0 && cardCount > (tabIndex - 1) * 6 + cursor){
					// Record copies keep the stock count in column 0, so their MapData columns sit
					// one place to the right.
					drawMapCompare(graphics, cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1], cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1],
							MapData.tileGrid[selectedIndex][MapData.idIndex], MapData.tileGrid[selectedIndex][MapData.levelIndex], originX, 180);
					return;
				}
				UiPainter.fillRect(graphics, originX, 180, 196, 110, 16768908, 0);
				break;
			default:
				break;
			}
			return;
		}
		if(tabIndex > 0 && cardCount > (tabIndex - 1) * 6 + cursor){
			// Type 26 rows are storage records and are drawn as species and level; every other row
			// is an item with its id in column 0.
			if(entryTypes[selectedEntry] == 26){
				short id = cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1];
				short level = cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1];
				drawCard(graphics, originX, 175, -1, id, level, true, false);
				return;
			}
			short id = cardRows[(tabIndex - 1) * 6 + cursor][0];
			drawCard(graphics, originX, 175, id / 100, id, 0, true, false);
			return;
		}
		UiPainter.fillRect(graphics, originX, 175, 196, 110, 16768908, 0);
	}

	/**
	 * Page 0 lists the four system entries; page 1 shows the body of categoryIds[cursor].
	 */
	private static void drawSystemMenu(Graphics graphics){
		switch(tabIndex){
			case 0:
				for(int i = 0; i < categoryIds.length; i++){
					// Buttons 38 pixels apart, starting at 160 - 2 * 38 + 10 = 94 for four
					// entries.
					drawButton(graphics, 75, 160 - (categoryIds.length >> 1) * 38 + i * 38 + 10, 90, categoryIds[i], i == cursor);
				}
				break;
			case 1:
				// Entry 36 hides the second soft key; the save, help and text 58 pages show both.
				switch(categoryIds[cursor]){
					case 35:
						UiPainter.setSoftKeys(graphics, true, true);
						UiPainter.fillRect(graphics, 40, 130, 160, 60, 16768908, 0);
						UiPainter.drawText(graphics, ActorRegistry.shortTable[messageId], 120, 160, 0, 3);
						return;
					case 36:
						UiPainter.setSoftKeys(graphics, true, false);
						drawVolume(graphics);
						return;
					case 37:
						UiPainter.setSoftKeys(graphics, true, true);
						drawIntroList(graphics);
						return;
					case 38:
						UiPainter.setSoftKeys(graphics, true, true);
						UiPainter.fillRect(graphics, 40, 130, 160, 60, 16768908, 0);
						UiPainter.drawText(graphics, ActorRegistry.shortTable[58], 120, 160, 0, 3);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Saves into the record store named for slot 0 or 1. messageId becomes 62 on success and 63 on
	 * failure; other slot values leave it unchanged. resultPending is set first so the prompt
	 * waits for a confirmation either way.
	 */
	private static void runSaveAction(byte slot){
		resultPending = true;
		MainGameCanvas.clearDialog();
		switch(slot) {
		case 0:
			if(MainGameCanvas.saveGame(names[0])) {
				messageId = 62;
				return;
			}
			messageId = 63;
			return;
		case 1:
			if(MainGameCanvas.saveGame(names[1])) {
				messageId = 62;
				return;
			}
			messageId = 63;
			break;
		default:
			break;
		}
	}

	/**
	 * textScrollCount is the number of six-line windows: 10 lines give 10 - 6 + 1 = 5 positions,
	 * offsets 0 to 4. Five or fewer lines give a count of 0 or less, so all lines are drawn in a
	 * single position.
	 */
	private static void loadHelpText(){
		MainGameCanvas.textLines = Strings.introTexts;
		listOffset = 0;
		MainGameCanvas.textScrollCount = MainGameCanvas.textLines.length - 6 + 1;
		if(MainGameCanvas.textScrollCount > 0){
			listRows = (short)MainGameCanvas.textScrollCount;
			listVisible = 6;
		}else{
			listRows = 1;
			listVisible = (short)MainGameCanvas.textLines.length;
		}
	}

	/**
	 * updateSystemMenu keeps listOffset at most listRows - 1, so the last line read is listVisible
	 * - 1 + listOffset, the final text line.
	 */
	private static void drawIntroList(Graphics graphics){
		UiPainter.drawScrollBar(graphics, 189, 81, 154, listRows, listOffset, 16777112, 13599276);
		for(int i = 0; i < listVisible; i++){
			UiPainter.drawText(graphics, MainGameCanvas.textLines[i + listOffset], 112, 88 + i * 24, 17, 0);
		}
	}

	/**
	 * Eight bars with heights 2 to 16 pixels, all ending at y 177; bars below musicVolume are
	 * filled.
	 */
	public static void drawVolume(Graphics graphics) {
		UiPainter.fillRect(graphics, 50, 130, 140, 60, 16768908, 0);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[36], 120, 158, 3085102, 33);
		for(int i = 0; i < 8; i++){
			UiPainter.fillRect(graphics, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < ActorRegistry.musicVolume ? 4228834 : 0);
		}
		UiPainter.drawSideArrows(graphics, 70, 160, 100, animTick >> 3, false);
	}

	/**
	 * Opens the quantity popup at count 1 and closes the option list. It leaves confirmSecondary
	 * untouched, so it relies on updateConfirm resetting that value to -1 after every use.
	 */
	private static void startConfirm(byte kind, int max, int target, int unit){
		listOpen = false;
		confirmOpen = true;
		confirmKind = kind;
		confirmCount = 1;
		confirmMax = max;
		confirmTarget = target;
		confirmUnit = unit;
		MainGameCanvas.refreshView();
	}

	/**
	 * Sets the record level before opening, so the popup's action works on storage records instead
	 * of bag items.
	 */
	private static void startConfirmWithTarget(byte kind, int max, int target, int secondary, int unit){
		confirmSecondary = secondary;
		startConfirm(kind, max, target, unit);
	}

	private static void startSlotPick(){
		slotPicking = true;
		listOpen = false;
		pickIndex = 0;
	}

	/**
	 * pendingA becomes the item whose effects drawAmount previews and updateAmount applies.
	 */
	private static void startAmountPick(int target){
		amountPicking = true;
		listOpen = false;
		pendingA = target;
	}

	/**
	 * Quantity popup: title, count, arrows while more than one unit is allowed, and for kinds
	 * other than 0 a price row of unit times count.
	 */
	private static void drawConfirm(Graphics graphics){
		if(confirmOpen){
			// Kind 0 has no price row, so its frame is 20 pixels shorter.
			UiPainter.drawFrame(graphics, 70, 130, 100, confirmKind == 0 ? 60 : 80, 2);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[messageIds[confirmKind]], 120, 140, 3085102, 24);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[64], 120, 140, 3085102, 20);
			UiPainter.drawNumber(graphics, confirmCount, 120, 160, 2, 17);
			if(confirmMax > 1){
				UiPainter.drawSideArrows(graphics, 100, 160, 40, animTick >> 3, false);
			}
			if(confirmKind != 0){
				UiPainter.fillRect(graphics, 80, 180, 80, 20, 16768908, 0);
				// Kind 3 is paid in gold and shows icon 19; the others are paid in funds and show
				// icon 20, the same icons drawQuickBar puts beside each balance.
				if(confirmKind == 3){
					UiPainter.drawRegion(graphics, MapData.tileSheet, 19 % gridColumns * cellSize, 3 * cellSize, cellSize, cellSize, 0, 85, 180);
				}else{
					UiPainter.drawRegion(graphics, MapData.tileSheet, 20 % gridColumns * cellSize, 3 * cellSize, cellSize, cellSize, 0, 85, 180);
				}
				UiPainter.drawNumber(graphics, confirmUnit * confirmCount, 112, 186, 2, 0);
			}
		}
	}

	/**
	 * Moves the highlighted storage card into a grid cell. Mask 262144 goes back to the option
	 * list, 4112 and 8256 move with wrap, and 196640 places the card.
	 */
	private static void updateSlotPick(){
		if(UiPainter.toastVisible){
			return;
		}
		if(MainGameCanvas.wasPressed(262144)){
			slotPicking = false;
			listOpen = true;
			return;
		}
		// Stepping past either end wraps: left from 0 goes to gridCapacity - 1, and right from the
		// last cell goes to 0.
		if(MainGameCanvas.wasPressed(4112)){
			pickIndex--;
			if(pickIndex < 0){
				pickIndex = MapData.gridCapacity - 1;
				return;
			}
		}else if(MainGameCanvas.wasPressed(8256)){
			pickIndex++;
			if(pickIndex > MapData.gridCapacity - 1){
				pickIndex = 0;
				return;
			}
		}else if(MainGameCanvas.wasPressed(196640)){
			slotPicking = false;
			// An occupied cell first sends its record back to storage with its count, flagged when
			// the count is at its maximum.
			if(MapData.tileGrid[pickIndex][MapData.idIndex] != -1){
				MapData.addRecordWithSlot(MapData.tileGrid[pickIndex][MapData.idIndex], MapData.tileGrid[pickIndex][MapData.levelIndex], 1, MapData.tileGrid[pickIndex][MapData.countSlot], MapData.tileGrid[pickIndex][MapData.countSlot] == MapData.tileGrid[pickIndex][MapData.maxSlot]);
			}
			// The cell takes a copy of the highlighted card row; storage is then adjusted for one
			// record of that species, level and count value, and the grid is rebuilt.
			MapData.copySlotFrom(pickIndex, (tabIndex - 1) * 6 + cursor, cardRows);
			MapData.adjustRecord(pendingA, pendingB, 1, cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1]);
			fillEntries(selectedEntry, entryFlags[selectedEntry]);
		}
	}

	/**
	 * Handles the quantity popup. Masks 4112 and 8256 step the count with wrap between 1 and
	 * confirmMax, 262144 cancels, and 196640 runs the action for confirmKind.
	 */
	private static void updateConfirm(){
		if(UiPainter.toastVisible){
			return;
		}
		if(MainGameCanvas.wasPressed(262144)){
			confirmOpen = false;
			// a cancelled treasure deal must not turn the next deal into one on treasure records
			confirmSecondary = -1;
			if(confirmKind == 0){
				listOpen = true;
				return;
			}
		}else if(MainGameCanvas.wasPressed(4112)){
			confirmCount--;
			if(confirmCount < 1){
				confirmCount = confirmMax;
				return;
			}
		}else if(MainGameCanvas.wasPressed(8256)){
			confirmCount++;
			if(confirmCount > confirmMax){
				confirmCount = 1;
				return;
			}
		}else if(MainGameCanvas.wasPressed(196640)){
			confirmOpen = false;
			switch(confirmKind){
				// confirmSecondary 0 or more means the target is a storage record at that level;
				// otherwise it is a bag item, and the bag is compacted after the change.
				case 2:
					{
						if(confirmSecondary >= 0){
							MapData.removeRecord(confirmTarget, confirmSecondary, confirmCount);
						}else{
							BattleManager.consumeItem(confirmTarget, confirmCount, BattleManager.itemSlots, BattleManager.itemSlots.length);
							BattleManager.compactItemSlots();
						}
						BattleManager.addFunds(confirmUnit * confirmCount);
						fillEntries(selectedEntry, entryFlags[selectedEntry]);
					}
					break;
				// Kind 0 takes its target from the option list's pendingA and pendingB, and
				// listFlag tells records from items.
				case 0:
					if(listFlag){
						MapData.removeRecord(pendingA, pendingB, confirmCount);
					}else{
						BattleManager.consumeItem(pendingA, confirmCount, BattleManager.itemSlots, BattleManager.itemSlots.length);
						BattleManager.compactItemSlots();
					}
					fillEntries(selectedEntry, entryFlags[selectedEntry]);
					break;
				// The purchase only happens when the whole price fits the funds; otherwise only
				// the shortage toast shows and nothing changes.
				case 1:
					if(confirmUnit * confirmCount <= BattleManager.getFunds()){
						BattleManager.addFunds(-(confirmUnit * confirmCount));
						if(confirmSecondary >= 0){
							MapData.addRecord(confirmTarget, confirmSecondary, confirmCount);
						}else{
							BattleManager.addItem(confirmTarget, confirmCount, BattleManager.itemSlots, 60);
							BattleManager.compactItemSlots();
						}
						UiPainter.showToast("购买成功", 16776960);
						break;
					}
					UiPainter.showToast("灵石不足", 16711680);
					break;
				// Cost per unit is skillTable column 3 of the target. Example: cost 5 and count 3
				// need 15 gold.
				case 3:
					{
						// The product from column 2 is added before the source units are consumed,
						// then the bag is compacted.
						if(gold < BattleManager.skillTable[confirmTarget / 100][confirmTarget % 100][3] * confirmCount){
							UiPainter.showToast("灵气不足", 14732264);
							break;
						}
						gold -= BattleManager.skillTable[confirmTarget / 100][confirmTarget % 100][3] * confirmCount;
						BattleManager.addItem(BattleManager.skillTable[confirmTarget / 100][confirmTarget % 100][2], confirmCount, BattleManager.itemSlots, BattleManager.itemSlots.length);
						BattleManager.consumeItem(confirmTarget, confirmCount, BattleManager.itemSlots, BattleManager.itemSlots.length);
						BattleManager.compactItemSlots();
						if(stage == 5){
							UiPainter.showDialog("催熟成功", 16711680, "药草已放入储物袋", 65280);
						}else{
							UiPainter.showToast("催熟成功", 14732264);
						}
						if(stage == 5){
							fillRecipeList();
						}else{
							fillEntries(selectedEntry, entryFlags[selectedEntry]);
						}
						// Reset here because this kind stays available for the next pick without
						// reopening the popup.
						confirmCount = 1;
						break;
					}
				default:
					break;
			}
			// Runs after every confirmed kind, so a record-level target never leaks into the next
			// popup.
			confirmSecondary = -1;
		}
	}

	/**
	 * Opens the option popup for one item. a and b become pendingA and pendingB, the id and level
	 * (or -1) that the chosen action works on.
	 */
	private static void startList(int[] items, boolean flag, int a, int b){
		listOpen = true;
		listCursor = 0;
		listItems = items;
		listSize = listItems.length;
		listFlag = flag;
		pendingA = a;
		pendingB = b;
		MainGameCanvas.refreshView();
	}

	/**
	 * The popup is centred on y 160: with three options its top is 160 - (126 >> 1) = 97 and it is
	 * 121 pixels tall, with options 32 pixels apart.
	 */
	private static void drawListPopup(Graphics graphics){
		if(listOpen){
			try{
				UiPainter.resetClip(graphics);
				// Any exception while drawing only skips the popup for that frame.
				UiPainter.drawPanel(graphics, 70, 160 - (listSize * 32 + 30 >> 1), 100, listSize * 32 + 25, 4808238, 16777121);
				for(int i = 0; i < listSize; i++){
					drawLabel(graphics, ActorRegistry.shortTable[listItems[i]], 90, 160 - (listSize * 32 + 30 >> 1) + 20 + 32 * i,
							listCursor == i ? 16776960 : 3085102, 3, 60, listCursor == i ? 6783557 : 16768908, 4808238);
				}
				drawCursorAt(graphics, 80, 160 - (listSize * 32 + 30 >> 1) + 25 + 32 * listCursor);
				return;
			}catch(Exception e){
				return;
			}
		}
	}

	/**
	 * Shows the placement grid with the picked cell highlighted, and compares the pending record
	 * (pendingA, pendingB) with that cell's occupant.
	 */
	private static void drawSlotPanel(Graphics graphics){
		if(slotPicking){
			int slot = pickIndex;
			drawPanel(graphics, originX, 125, slot);
			try{
				// A cell without a row throws here; the comparison is then simply skipped.
				drawMapCompare(graphics, pendingA, pendingB, MapData.tileGrid[slot][MapData.idIndex], MapData.tileGrid[slot][MapData.levelIndex], originX, 188);
			}catch(Exception e){}
			int space = (240 - originX) / 12;
			drawCursorAt(graphics, originX + space * (slot + 1) + cellSize * slot - 16, 160);
		}
	}

	/**
	 * Applies a consumable's effects, multiplied by factor. After column 3 its skillTable row
	 * holds (code, value) pairs, so a row of length 8 has (8 - 4) >> 1 = 2 pairs at columns 4/5
	 * and 6/7.
	 */
	public static void applyCardBonus(int id, int factor){
		int length = BattleManager.skillTable[3][id % 100].length;
		// Shift binds looser than subtraction, so the count is (length - 4) >> 1; the code is read
		// at 2i + 4 and its value at 2i + 5.
		for(int i = 0; i < length - 3 - 1 >> 1; i++){
			switch(BattleManager.skillTable[3][id % 100][(i << 1) + 3 + 1]){
			case 9:
				// Codes 9 and 10 add to current stat columns 2 and 3; codes 11 and 12 add to the
				// max bonuses. Any other code is ignored.
				BattleManager.currentStats[0][2] += BattleManager.skillTable[3][id % 100][(i + 1 << 1) + 2 + 1] * factor;
				break;
			case 10:
				BattleManager.currentStats[0][3] += BattleManager.skillTable[3][id % 100][(i + 1 << 1) + 2 + 1] * factor;
				break;
			case 11:
				maxHpBonus += BattleManager.skillTable[3][id % 100][(i + 1 << 1) + 2 + 1] * factor;
				break;
			case 12:
				maxMpBonus += BattleManager.skillTable[3][id % 100][(i + 1 << 1) + 2 + 1] * factor;
				break;
			default:
				break;
			}
		}
		// Base stats are recomputed before updateStats so the new max bonuses are included.
		BattleManager.computeBaseStats(0);
		BattleManager.updateStats(0);
	}

	/**
	 * Restore panel. Confirm pays 2 funds per missing point and refills the count to its maximum;
	 * mask 262144 closes the panel. Every confirm closes it, even when funds are short.
	 */
	private static void updateUpgrade(){
		if(!MainGameCanvas.wasPressed(65568) && !MainGameCanvas.wasPressed(131072)){
			if(MainGameCanvas.wasPressed(262144)){
				upgradePanel = false;
				adjusting = false;
			}
			return;
		}
		// Example: max 10 and count 7 leave 3 points missing, so the restore costs 6. Nothing
		// missing costs 0 and shows no toast.
		if(adjusting){
			int missing = MapData.tileGrid[cursor][MapData.maxSlot] - MapData.tileGrid[cursor][MapData.countSlot];
			if(BattleManager.getFunds() < missing * 2){
				UiPainter.showToast("灵石不足", 16711680);
			}else{
				BattleManager.addFunds(-(missing * 2));
				MapData.tileGrid[cursor][MapData.countSlot] = MapData.tileGrid[cursor][MapData.maxSlot];
				if(missing > 0){
					UiPainter.showToast("恢复成功", 16711680);
				}
			}
		}else{
			// Storage card path: the card is a copy, so storage is updated through MapData and the
			// copy is refilled by hand so the grid shows the new value at once.
			int missing = cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1] - cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1];
			if(BattleManager.getFunds() < missing * 2){
				UiPainter.showToast("灵石不足", 16711680);
			}else{
				BattleManager.addFunds(-(missing * 2));
				// the card is a copy: one stored treasure of that wear goes back into storage restored
				MapData.adjustRecord(pendingA, pendingB, 1, cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1]);
				MapData.addRecordWithSlot(pendingA, pendingB, 1, cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1], false);
				cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1] = cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1];
				fillEntries(selectedEntry, entryFlags[selectedEntry]);
				if(missing > 0){
					UiPainter.showToast("恢复成功", 16711680);
				}
			}
		}
		upgradePanel = false;
		adjusting = false;
	}

	/**
	 * Closes the use preview. Confirm applies the effects once, or confirmCount times for crafted
	 * pills; cancel reopens the option list, or stores the crafted pills.
	 */
	private static void updateAmount(){
		if(!MainGameCanvas.wasPressed(65568) && !MainGameCanvas.wasPressed(131072)){
			if(!MainGameCanvas.wasPressed(262144)){
				return;
			}
			amountPicking = false;
			// Mode 2 means the preview came from the craft result popup, not from the inventory.
			if(mode != 2){
				listOpen = true;
			}else{
				listOpen = false;
				mode = 0;
				// crafted pills not taken now go into the bag, not away
				BattleManager.addItem(pendingA, confirmCount, BattleManager.itemSlots, 60);
			}
		}else{
			// Inventory use applies one unit; crafted pills apply the whole batch in one call.
			applyCardBonus(pendingA, mode != 2 ? 1 : confirmCount);
			if(mode != 2){
				// Only inventory use removes a unit, then rebuilds the category 3 list; crafted
				// pills were already taken from their ingredients.
				BattleManager.useItemAt((tabIndex - 1) * 6 + cursor);
				fillEntries(selectedEntry, (byte)3);
			}else{
				mode = 0;
			}
			UiPainter.showToast("使用成功", 14732264);
			listOpen = false;
			amountPicking = false;
		}
		// Reset on every exit so the next popup or craft starts at 1.
		confirmCount = 1;
	}

	/**
	 * Draws the restore panel: current and full meters and the cost, taken from the grid cell or
	 * the storage card according to adjusting.
	 */
	private static void drawAdjust(Graphics graphics){
		if(upgradePanel){
			UiPainter.resetClip(graphics);
			UiPainter.drawPanel(graphics, 65, 100, 110, 120, 4808238, 12962199);
			drawLabel(graphics, ActorRegistry.shortTable[111], 100, 102, 0, 3, 40, 16777112, 4808238);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[68], 120, 127, 0, 3);
			if(adjusting){
				UiPainter.drawMeter(graphics, 70, 138, MapData.tileGrid[cursor][MapData.countSlot], MapData.tileGrid[cursor][MapData.maxSlot], 80);
			}else{
				UiPainter.drawMeter(graphics, 70, 138, cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1], cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1], 80);
			}
			UiPainter.drawText(graphics, ActorRegistry.shortTable[112], 120, 162, 0, 3);
			if(adjusting){
				UiPainter.drawMeter(graphics, 70, 175, MapData.tileGrid[cursor][MapData.maxSlot], MapData.tileGrid[cursor][MapData.maxSlot], 80);
			}else{
				UiPainter.drawMeter(graphics, 70, 175, cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1], cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1], 80);
			}
			UiPainter.drawText(graphics, ActorRegistry.shortTable[113], 100, 205, 0, 3);
			if(adjusting){
				// Shift binds looser than subtraction: (max - count) << 1, the same 2 per point
				// that updateUpgrade charges.
				UiPainter.drawNumber(graphics, MapData.tileGrid[cursor][MapData.maxSlot] - MapData.tileGrid[cursor][MapData.countSlot] << 1, 140, 208, 2, 33);
				return;
			}
			UiPainter.drawNumber(graphics, cardRows[(tabIndex - 1) * 6 + cursor][MapData.maxSlot + 1] - cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1] << 1, 140, 208, 2,
					33);
		}
	}

	/**
	 * Previews the player's HP and MP after using item pendingA, decoding the same (code, value)
	 * pairs as applyCardBonus into local copies; the player's stats are left as they are.
	 */
	private static void drawAmount(Graphics graphics){
		if(amountPicking){
			UiPainter.drawPanel(graphics, 45, 110, 150, 120, 4808238, 12960908);
			int hp = BattleManager.currentStats[0][2];
			int mp = BattleManager.currentStats[0][3];
			int maxHp = BattleManager.maxStats[0][2];
			int maxMp = BattleManager.maxStats[0][3];
			UiPainter.drawText(graphics, ActorRegistry.shortTable[68], 120, 120, 3085102, 3);
			UiPainter.drawHpMpGauges(graphics, 70, 133, 0, 80, false);
			// The multiplier is 1 for inventory use and confirmCount for crafted pills, as in
			// updateAmount.
			int len = BattleManager.skillTable[3][pendingA % 100].length;
			for(int i = 0; i < len - 3 - 1 >> 1; i++){
				switch(BattleManager.skillTable[3][pendingA % 100][(i << 1) + 3 + 1]){
					case 9:
						hp += BattleManager.skillTable[3][pendingA % 100][(i + 1 << 1) + 2 + 1] * (mode != 2 ? 1 : confirmCount);
						break;
					case 10:
						mp += BattleManager.skillTable[3][pendingA % 100][(i + 1 << 1) + 2 + 1] * (mode != 2 ? 1 : confirmCount);
						break;
					case 11:
						maxHp += BattleManager.skillTable[3][pendingA % 100][(i + 1 << 1) + 2 + 1] * (mode != 2 ? 1 : confirmCount);
						break;
					case 12:
						maxMp += BattleManager.skillTable[3][pendingA % 100][(i + 1 << 1) + 2 + 1] * (mode != 2 ? 1 : confirmCount);
						break;
					default:
						break;
				}
			}
			UiPainter.drawText(graphics, ActorRegistry.shortTable[69], 120, 177, 3085102, 3);
			UiPainter.drawStatRow(graphics, 70, 190, hp, maxHp, 80, 0);
			UiPainter.drawStatRow(graphics, 70, 190, mp, maxMp, 80, 1);
		}
	}

	/**
	 * Handles the option popup; each option's text id is also its action. Masks 65568 or 131072
	 * run the highlighted option, 262144 closes the popup, and 33024 and 16388 move the highlight
	 * with wrap.
	 */
	private static void updateList(){
		if(listOpen){
			if(MainGameCanvas.wasPressed(65568) || MainGameCanvas.wasPressed(131072)){
				// Every action reads the highlighted card through (tabIndex - 1) * 6 + cursor, so
				// the grid position must not change while the popup is open.
				switch(listItems[listCursor]){
					case 17:
						listOpen = false;
						return;
					// Records go to the slot picker. Items are refused when the player's level is
					// below skillTable column 2; otherwise they are equipped from the matching bag
					// slot.
					case 28:
						if(listFlag){
							startSlotPick();
							return;
						}
						if(BattleManager.getLevel() < BattleManager.skillTable[cardRows[(tabIndex - 1) * 6 + cursor][0] / 100][cardRows[(tabIndex - 1) * 6 + cursor][0] % 100][2]){
							UiPainter.showToast("等级不足", 14732264);
							return;
						}
						BattleManager.equipItem(0, slotIndexOf((tabIndex - 1) * 6 + cursor));
						// Rebuilt with category 2, so the list keeps showing equipment after the
						// item leaves the bag.
						fillEntries(selectedEntry, (byte)2);
						listOpen = false;
						UiPainter.showToast("装备成功", 14732264);
						return;
					// Opens a kind 3 quantity popup; the maximum is the bag count in column 1 and
					// the cost per unit is skillTable column 3.
					case 32:
						{
							short id = cardRows[(tabIndex - 1) * 6 + cursor][0];
							startConfirm((byte)3, cardRows[(tabIndex - 1) * 6 + cursor][1], id, BattleManager.skillTable[id / 100][id % 100][3]);
							return;
						}
					// Replace opens a picker for the highlighted slot. On the equipment page it
					// lists items whose category equals the slot number under text 23 + slot; on
					// the grid page it lists storage records.
					case 51:
						switch(tabIndex){
							case 0:
								listItemsSetup(new int[]{23 + cursor}, new byte[]{(byte)cursor});
								fillEntries(selectedEntry, (byte)cursor);
								if(cardCount <= 0){
									UiPainter.showToast("没有可选物品", 14732264);
									return;
								}
								beginSelect();
								showingDetail = true;
								listOpen = false;
								// beginSelect has already remembered the slot in selectedIndex and
								// put the cursor on the first card, so the first comparison is
								// between the equipped item and cardRows[0].
								baseStats = statsOf(BattleManager.equipment[0][selectedIndex]);
								currentStats = statsOf(cardRows[0]);
								return;
							case 1:
								listItemsSetup(new int[]{26}, new byte[]{0});
								fillEntries(selectedEntry, (byte)cursor);
								if(cardCount <= 0){
									UiPainter.showToast("没有可选物品", 14732264);
									return;
								}
								beginSelect();
								showingDetail = true;
								listOpen = false;
								return;
							default:
								return;
						}
					// Remove: equipment goes back into the bag with every column of its entry set
					// to -1 and stats recomputed; a placed record goes back to storage and its
					// cell is cleared.
					case 52:
						{
							int slot = cursor;
							try {
								switch(tabIndex) {
								case 0:
									{
										// The bag is limited to 60 slots here.
										BattleManager.addItem(BattleManager.equipment[0][slot][0], 1, BattleManager.itemSlots, 60);
										for(int i = 0; i < BattleManager.equipment[0][slot].length; i++){
											BattleManager.equipment[0][slot][i] = -1;
										}
										BattleManager.updateStats(0);
										break;
									}
								case 1:
									{
										// Sent back with its current count, flagged when the count
										// equals its maximum.
										MapData.addRecordWithSlot(MapData.tileGrid[slot][MapData.idIndex], MapData.tileGrid[slot][MapData.levelIndex], 1, MapData.tileGrid[slot][MapData.countSlot],
												MapData.tileGrid[slot][MapData.countSlot] == MapData.tileGrid[slot][MapData.maxSlot]);
										MapData.clearSlot(slot);
										break;
									}
								default:
									break;
								}
							} catch (Exception e){}
							listOpen = false;
							UiPainter.showToast("已经卸下", 14732264);
							return;
						}
					case 53:
					case 54:
						return;
					case 56:
						{
							short id = cardRows[(tabIndex - 1) * 6 + cursor][0];
							// Effect type 7 in column 4 grants the experience in column 5 at once
							// and consumes one unit; other consumables go through the amount
							// preview.
							if(BattleManager.skillTable[id / 100][id % 100][4] == 7){
								BattleManager.addExp(0, BattleManager.skillTable[id / 100][id % 100][5]);
								BattleManager.consumeItem(id, 1, BattleManager.itemSlots, BattleManager.itemSlots.length);
								UiPainter.showToastValue("获得经验", 65280, BattleManager.skillTable[id / 100][id % 100][5]);
								BattleManager.compactItemSlots();
								fillEntries(selectedEntry, entryFlags[selectedEntry]);
								listOpen = false;
								return;
							}
							startAmountPick(pendingA);
							return;
						}
					// The maximum is column 0 for storage records, whose copies keep their stock
					// there, and column 1, the bag count, for items.
					case 76:
						if(listFlag){
							startConfirm((byte)0, cardRows[(tabIndex - 1) * 6 + cursor][0], cardRows[(tabIndex - 1) * 6 + cursor][0], 0);
							return;
						}
						startConfirm((byte)0, cardRows[(tabIndex - 1) * 6 + cursor][1], cardRows[(tabIndex - 1) * 6 + cursor][0], 0);
						return;
					// Opens the restore panel; adjusting, set when the list opened, decides
					// whether it reads the grid cell or the storage card.
					case 111:
						upgradePanel = true;
						listOpen = false;
						break;
					default:
						break;
				}
				return;
			}
			if(MainGameCanvas.wasPressed(262144)){
				listOpen = false;
				return;
			}
			// Down and up wrap: from the last option down goes to the first, from the first up
			// goes to the last.
			if(MainGameCanvas.wasPressed(33024)){
				listCursor = ++listCursor > listSize - 1 ? 0 : listCursor;
				return;
			}
			if(MainGameCanvas.wasPressed(16388)){
				listCursor = listCursor - 1 < 0 ? listSize - 1 : listCursor - 1;
				return;
			}
			// Left and right do nothing here; they are read and dropped.
			if(MainGameCanvas.wasPressed(4112)){
				return;
			}
			MainGameCanvas.wasPressed(8256);
			return;
		}
	}

	/**
	 * Compares the candidate's stats (currentStats) with the equipped item's (baseStats) for each
	 * stat, in the order statOrder gives for the candidate's category. The arrow frame at 14, 25
	 * or 36 marks more, less or equal, followed by the size of the difference.
	 */
	private static void drawStatCompare(Graphics graphics, int id, int x, int y){
		UiPainter.fillRect(graphics, x, y, 196, 110, 16768908, 0);
		if(id < 0){
			return;
		}
		drawLabel(graphics, BattleManager.itemNames[id / 100][id % 100], x + 15, y + 5, 0, 0, 75, 16777112, 4808238);
		// Two stats per row: i % 2 picks the column 95 pixels apart, and i >> 1 picks the 17-pixel
		// row.
		for(int i = 0; i < BattleManager.statCount; i++){
			drawLabel(graphics, ActorRegistry.shortTable[BattleManager.statTextIds[BattleManager.statOrder[id / 100][i]]], x + 15 + 95 * (i % 2), y + 22 + 17 * (i >> 1), 0, 0, 75,
					6783557, 4808238);
			byte stat = BattleManager.statOrder[id / 100][i];
			if(currentStats[stat] > baseStats[stat]){
				UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 14, 0, 11, 11, 0, x + 15 + 95 * (i % 2) + 36, y + 23 + 17 * (i >> 1));
				drawValue(graphics, currentStats[stat] - baseStats[stat], x + 15 + 95 * (i % 2) + 36 + 14, y + 23 + 17 * (i >> 1), iconFor(stat));
			}else if(currentStats[stat] < baseStats[stat]){
				UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 25, 0, 11, 11, 0, x + 15 + 95 * (i % 2) + 36, y + 23 + 17 * (i >> 1));
				drawValue(graphics, baseStats[stat] - currentStats[stat], x + 15 + 95 * (i % 2) + 36 + 14, y + 23 + 17 * (i >> 1), iconFor(stat));
			}else{
				UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 36, 0, 11, 11, 0, x + 15 + 95 * (i % 2) + 36, y + 23 + 17 * (i >> 1));
				drawValue(graphics, 0, x + 15 + 95 * (i % 2) + 36 + 14, y + 23 + 17 * (i >> 1), iconFor(stat));
			}
		}
	}

	/**
	 * Player level beside text 3.
	 */
	private static void drawStatRow(Graphics graphics, int x, int y){
		UiPainter.drawText(graphics, ActorRegistry.shortTable[3], x, y, 3085102, 17);
		drawValue(graphics, BattleManager.getLevel(), x + 24, y, 0);
	}

	private static void drawButton(Graphics graphics, int x, int y, int width, int textId, boolean selected){
		UiPainter.drawFrame(graphics, x - 3, y, width + 6, 20, selected ? 3 : 2);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[textId], x + (width >> 1), y + 11, selected ? 16776960 : 14212532, 3);
	}

	/**
	 * Funds with icon 20 and gold with icon 19, both cut from row 3 of the tile sheet.
	 */
	private static void drawQuickBar(Graphics graphics){
		UiPainter.drawRegion(graphics, MapData.tileSheet, 20 % gridColumns * cellSize, 3 * cellSize, cellSize, cellSize, 0, 65, 294);
		UiPainter.drawNumber(graphics, BattleManager.getFunds(), 105, 307, 2, 33);
		UiPainter.drawRegion(graphics, MapData.tileSheet, 19 % gridColumns * cellSize, 3 * cellSize, cellSize, cellSize, 0, 125, 294);
		UiPainter.drawNumber(graphics, gold, 160, 307, 2, 33);
	}

	private static void drawTitle(Graphics graphics){
		UiPainter.drawImage(graphics, titleImage, 0, originX, 35, 0);
	}

	private static void drawProfile(Graphics graphics){
		drawTitle(graphics);
		drawRank(graphics, 118, 70);
		drawStatRow(graphics, 118, 48);
	}

	/**
	 * Rank index is level / 10, capped at the last name. Example: level 37 gives index 3, or index
	 * 2 if only three names exist.
	 */
	private static void drawRank(Graphics graphics, int x, int y){
		UiPainter.drawText(graphics, ActorRegistry.shortTable[2], x, y, 0, 3);
		UiPainter.drawText(graphics, BattleManager.rankNames[BattleManager.getLevel() / 10 > BattleManager.rankNames.length - 1 ? BattleManager.rankNames.length - 1 : BattleManager.getLevel() / 10], x + 48, y, 0, 3);
	}

	/**
	 * Draws a number 3 pixels lower. Style 1 puts a glyph before it, style 2 a glyph after it,
	 * style 3 both, and style 4 uses the large digit sheet; any other style draws the bare number.
	 */
	public static void drawValue(Graphics graphics, int value, int x, int y, int style){
		y += 3;
		switch(style){
			case 1:
				{
					UiPainter.drawRegion(graphics, ActorRegistry.digitImages[2], 65, 0, 5, 7, 0, x, y);
					UiPainter.drawNumber(graphics, value, x + 6, y, 2, 0);
					return;
				}
			case 2:
				{
					// drawNumber returns the digit count, which places the trailing glyph 5 pixels
					// per digit after the number.
					int digits = UiPainter.drawNumber(graphics, value, x, y, 2, 0);
					UiPainter.drawRegion(graphics, ActorRegistry.digitImages[2], 70, 0, 5, 7, 0, x + 1 + digits * 5, y);
					return;
				}
			case 3:
				{
					UiPainter.drawRegion(graphics, ActorRegistry.digitImages[2], 65, 0, 5, 7, 0, x, y);
					int digits = UiPainter.drawNumber(graphics, value, x + 6, y, 2, 0);
					UiPainter.drawRegion(graphics, ActorRegistry.digitImages[2], 70, 0, 5, 7, 0, x + 7 + digits * 5, y);
					return;
				}
			case 4:
				{
					UiPainter.drawRegion(graphics, ActorRegistry.digitImages[3], 150, 0, 15, 23, 0, x, y);
					UiPainter.drawNumber(graphics, value, x + 17, y, 3, 0);
					return;
				}
			default:
				{
					UiPainter.drawNumber(graphics, value, x, y, 2, 0);
					return;
				}
		}
	}

	/**
	 * Stats 4 and 6 are drawn with style 2, the trailing glyph; all other stats are drawn plain.
	 */
	private static int iconFor(int stat){
		switch(stat){
			case 4:
			case 6:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * A slot whose saveInfo column 4 is not -1 already holds data, so the prompt uses text 61
	 * instead of 60; resultPending is cleared so the next confirm saves again.
	 */
	private static void refreshSaveMessage(){
		if(MainGameCanvas.saveInfo[MainGameCanvas.saveSlot][4] != -1){
			messageId = 61;
		}else{
			messageId = 60;
		}
		resultPending = false;
	}

	/**
	 * Builds a 13-entry stat vector from a bag slot row: column 5 is the main stat index and
	 * column 6 its value, column 7 % 10 is the bonus count, and bonus pairs start at column 8. An
	 * empty row (id -1) gives all zeros.
	 */
	private static int[] statsOf(short[] item){
		int[] stats = new int[13];
		if(item[0] > -1){
			stats[item[5]] += item[6];
			// Example: a column 7 of 12 gives 2 bonuses, read from columns 8/9 and 10/11.
			for(int i = 0; i < item[7] % 10; i++){
				stats[item[8 + (i << 1)]] += item[9 + (i << 1)];
			}
		}
		return stats;
	}

	/**
	 * Category labels 36 pixels wide with entrySpacing between them; the selected one uses the
	 * highlight colours.
	 */
	private static void drawEntryTabs(Graphics graphics, int selected, int x, int y){
		for(int i = 0; i < entryCount; i++){
			if(i == selected){
				drawLabel(graphics, ActorRegistry.shortTable[entryTypes[i]], x + (entrySpacing + 36) * i, y, 16187347, 3, 36, 6783557, 4808238);
			}else{
				drawLabel(graphics, ActorRegistry.shortTable[entryTypes[i]], x + (entrySpacing + 36) * i, y, 0, 3, 36, 16777112, 4808238);
			}
		}
	}

	/**
	 * Draws 18 cells, three rows of six at a 28-pixel pitch, showing cards from pageOffset * 6 on.
	 */
	private static void drawCardGrid(Graphics graphics, int x, int y){
		for(int i = 0; i < 18; i++){
			int cellX = x + i % 6 * 28 + 2;
			int cellY = y + i / 6 * 28 + 2;
			// The highlighted cell is cursor + 6 * (grid row - pageOffset). Example: tabIndex 4,
			// pageOffset 1 and cursor 2 give 2 + 6 * 2 = 14, the third cell of the third visible
			// row. On the strip the row is -1, so no cell matches.
			UiPainter.drawFrame(graphics, cellX, cellY, 24, 24, cursor + 6 * ((tabIndex == 0 ? -1 : tabIndex - 1) - pageOffset) == i ? 3 : 2);
			// Icons appear only for existing cards, and only while something is highlighted and a
			// category is selected.
			if(cardCount > i + pageOffset * 6 && cursor >= 0 && selectedEntry >= 0){
				if(entryTypes[selectedEntry] == 26){
					UiPainter.drawRegion(graphics, MapData.tileSheet, cardRows[i + pageOffset * 6][MapData.iconColumn + 1] % gridColumns * cellSize, cardRows[i + pageOffset * 6][MapData.iconColumn + 1] / gridColumns * cellSize, cellSize, cellSize,
							0, cellX + 2, cellY + 2);
					// Record copies keep the icon one column to the right and the stock in column
					// 0. The count is hidden under key code 54, whose entries come from
					// depositList.
					if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] != 54){
						UiPainter.drawNumber(graphics, cardRows[i + pageOffset * 6][0], cellX + 24, cellY + 24, 2, 40);
					}
				}else{
					UiPainter.drawRegion(graphics, MapData.tileSheet, cardRows[i + pageOffset * 6][3] % gridColumns * cellSize, cardRows[i + pageOffset * 6][3] / gridColumns * cellSize, cellSize, cellSize, 0, cellX + 2,
							cellY + 2);
					// Item rows keep their icon in column 3 and count in column 1; the count is
					// also hidden while lastCommand is 3.
					if(BattleScreen.lastCommand != 3 && MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] != 54){
						UiPainter.drawNumber(graphics, cardRows[i + pageOffset * 6][1], cellX + 24, cellY + 24, 2, 40);
					}
				}
			}
		}
		// The bar covers ten grid rows, the same limit updateCards puts on tabIndex.
		UiPainter.drawScrollBar(graphics, x + 168 + 6, y + 2, 76, 10, tabIndex == 0 ? 0 : tabIndex - 1, 16777112, 13599276);
	}

	/**
	 * Auxiliary material (category 6) detail: name, then price when MainGameCanvas.showEffects is
	 * set (halved under key code 53) or text 41, then (length - 1) >> 1 entries two to a row.
	 */
	private static void drawMaterialInfo(Graphics graphics, int x, int y, int id){
		int row = 0;
		int category = id / 100;
		int index = id % 100;
		int length = BattleManager.skillTable[category][index].length;
		drawLabel(graphics, BattleManager.itemNames[category][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
		if(MainGameCanvas.showEffects){
			drawLabel(graphics, ActorRegistry.shortTable[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
			short price = BattleManager.skillTable[category][index][0];
			UiPainter.drawNumber(graphics, MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53 ? price >> 1 : (int)price, x + 36 + 110, y + 0 + 8, 2, 0);
		}else{
			drawLabel(graphics, ActorRegistry.shortTable[41], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
		}
		// Entry 0 shows column 2, the percentage rollMaterials tests; entry i after it shows the
		// stat type at column 2i + 1 and its value at 2i + 2, the same pairs applyMaterials
		// applies.
		for(int i = 0; i < length - 1 >> 1; i++){
			if(i % 2 == 0){
				row += 17;
			}
			if(i == 0){
				drawLabel(graphics, ActorRegistry.shortTable[97], x + 15, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, BattleManager.skillTable[category][index][i + 1 + 1], x + 48 + i % 2 * 95 + 17, y + row + 6, 2);
			}else{
				drawAttribute(graphics, x + i % 2 * 95 + 15, y + row + 5, BattleManager.skillTable[category][index][(i << 1) + 1],
						BattleManager.skillTable[category][index][(i << 1) + 1 + 1], 3);
			}
		}
	}

	/**
	 * Main material (category 5) detail: name; price or stock from recipeStock; columns 2 and 3
	 * (column 3 is the percentage updateForgeConfirm rolls against); then the possible outcomes
	 * with their weights.
	 */
	private static void drawCardInfo(Graphics graphics, int x, int y, int id){
		int row = 0;
		int category = id / 100;
		int index = id % 100;
		int length = BattleManager.skillTable[category][index].length;
		drawLabel(graphics, BattleManager.itemNames[category][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
		if(MainGameCanvas.showEffects){
			drawLabel(graphics, ActorRegistry.shortTable[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
			short price = BattleManager.skillTable[category][index][0];
			UiPainter.drawNumber(graphics, MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53 ? price >> 1 : (int)price, x + 36 + 110, y + 0 + 8, 2, 0);
		}else{
			UiPainter.resetClip(graphics);
			UiPainter.drawPanel(graphics, x + 110, y + 5 + 0, 75, 1, 4808238, 16777112);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[40], x + 114 + 24, y + 6 + 0, 0, 0);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[78], x + 114 + 12, y + 6 + 0, 0, 0);
			// Without prices the header shows how many of this material are in stock.
			UiPainter.drawNumber(graphics, BattleManager.recipeStock[index], x + 114, y + 8 + 0, 2, 0);
		}
		// Row 0 holds columns 2 and 3, row 1 is the outcome heading, and row i from 2 on shows the
		// species in column 2i with its weight in column 2i + 1, the pairs rollOutcome sums.
		for(int i = 0; i < (length - 1 >> 1) + 1; i++){
			row += 17;
			if(i == 0){
				drawLabel(graphics, ActorRegistry.shortTable[96], x + 15, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
				UiPainter.drawNumber(graphics, BattleManager.skillTable[category][index][i + 1 + 1], x + 36 + i % 2 * 95 + 20, y + row + 8, 2, 0);
				drawLabel(graphics, ActorRegistry.shortTable[97], x + 110, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, BattleManager.skillTable[category][index][i + 2 + 1], x + 36 + 125, y + row + 5, 2);
			}else if(i == 1){
				drawLabel(graphics, ActorRegistry.shortTable[123], x + 15, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
			}else{
				drawLabel(graphics, MapData.speciesNames[BattleManager.skillTable[category][index][(i - 1 << 1) + 1 + 1]], x + 15, y + 5 + row, 16187347, 0,
						MapData.speciesNames[BattleManager.skillTable[category][index][(i - 1 << 1) + 1 + 1]].length * 12 + 60, 6783557, 4808238);
				drawValue(graphics, BattleManager.skillTable[category][index][(i - 1 << 1) + 2 + 1],
						x + MapData.speciesNames[BattleManager.skillTable[category][index][(i - 1 << 1) + 1 + 1]].length * 12 + 24, y + row + 5, 2);
				int textId = 0;
				// The species' element picks its text the same way as drawElement; elements
				// outside 1 to 5 fall back to text 0.
				switch(MapData.itemTable[BattleManager.skillTable[category][index][(i - 1 << 1) + 1 + 1]][MapData.elementIndex]){
					case 1:
						textId = 91;
						break;
					case 2:
						textId = 86;
						break;
					case 3:
					case 5:
						textId = 88;
						break;
					case 4:
						textId = 87;
						break;
					default:
						break;
				}
				UiPainter.drawText(graphics, ActorRegistry.shortTable[textId], x + MapData.speciesNames[BattleManager.skillTable[category][index][(i - 1 << 1) + 1 + 1]].length * 12 + 45, y + 6 + row,
						16187347, 0);
			}
		}
	}

	/**
	 * Category 4 card detail: name, optional price, then columns 2 onward labelled by
	 * cardStatTexts, two to a row; only positive values are drawn.
	 */
	private static void drawCardDetail(Graphics graphics, int x, int y, int id){
		int row = 0;
		int category = id / 100;
		int index = id % 100;
		int count = BattleManager.skillTable[category][index].length - 1 - 1;
		drawLabel(graphics, BattleManager.itemNames[category][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
		if(MainGameCanvas.showEffects){
			drawLabel(graphics, ActorRegistry.shortTable[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
			short price = BattleManager.skillTable[category][index][0];
			UiPainter.drawNumber(graphics, MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53 ? price >> 1 : (int)price, x + 36 + 110, y + 0 + 8, 2, 0);
		}
		for(int i = 0; i < count; i++){
			if(i % 2 == 0){
				row += 17;
			}
			// Zero and negative values leave their space empty, so the layout keeps its columns.
			if(BattleManager.skillTable[category][index][i + 2] > 0){
				drawLabel(graphics, ActorRegistry.shortTable[BattleManager.cardStatTexts[i]], x + 15 + i % 2 * 95, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, BattleManager.skillTable[category][index][i + 2], x + 36 + i % 2 * 95 + 18, y + row + 6, 2);
			}
		}
	}

	/**
	 * Consumable (category 3) detail. It shows the name and price, then either the conversion cost
	 * from column 3 (when column 2 names a product) or text 104, then the effect pairs from column
	 * 4. The compact form, used by the craft screen, skips the middle row.
	 */
	private static void drawItemSlot(Graphics graphics, int x, int y, int id, boolean withName, boolean compact){
		int row = 0;
		int index = id % 100;
		int length = BattleManager.skillTable[3][index].length;
		if(withName){
			drawLabel(graphics, BattleManager.itemNames[3][index], x + 15, y + 5 + 0, 3085102, 0, 75, 16777112, 4808238);
			if(MainGameCanvas.showEffects){
				drawLabel(graphics, ActorRegistry.shortTable[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
				short price = BattleManager.skillTable[3][index][0];
				// The price is doubled while lastCommand is 3 and halved under key code 53,
				// matching the price updateCards charges in those cases.
				UiPainter.drawNumber(graphics, BattleScreen.lastCommand == 3 ? price << 1 : MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53 ? price >> 1 : (int)price, x + 36 + 110,
						y + 0 + 8, 2, 0);
			}
			row += 17;
		}
		if(!compact){
			if(BattleManager.skillTable[3][index][2] != -1){
				drawLabel(graphics, ActorRegistry.shortTable[114], x + 15, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
				drawLabel(graphics, ActorRegistry.shortTable[90], x + 110, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
				UiPainter.drawNumber(graphics, BattleManager.skillTable[3][index][3], x + 36 + 110, y + row + 8, 2, 0);
			}else{
				drawLabel(graphics, ActorRegistry.shortTable[104], x + 15, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
			}
		}else{
			// Cancels the next row step, so the first effect row shares the space of the skipped
			// middle row.
			row -= 17;
		}
		// Same pair layout as applyCardBonus: codes 7 and 9 to 12 are labelled; other codes leave
		// their space empty.
		for(int i = 0; i < length - 3 - 1 >> 1; i++){
			if(i % 2 == 0){
				row += 17;
			}
			switch(BattleManager.skillTable[3][index][(i << 1) + 3 + 1]){
				case 7:
					drawLabel(graphics, ActorRegistry.shortTable[115], x + 15 + i % 2 * 95, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
					drawValue(graphics, BattleManager.skillTable[3][index][(i + 1 << 1) + 2 + 1], x + 24 + i % 2 * 95 + 20, y + row + 6, 1);
					break;
				case 9:
					drawLabel(graphics, ActorRegistry.shortTable[92], x + 15 + i % 2 * 95, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
					drawValue(graphics, BattleManager.skillTable[3][index][(i + 1 << 1) + 2 + 1], x + 24 + i % 2 * 95 + 20, y + row + 6, 1);
					break;
				case 10:
					drawLabel(graphics, ActorRegistry.shortTable[93], x + 15 + i % 2 * 95, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
					drawValue(graphics, BattleManager.skillTable[3][index][(i + 1 << 1) + 2 + 1], x + 24 + i % 2 * 95 + 20, y + row + 6, 1);
					break;
				case 11:
					drawLabel(graphics, ActorRegistry.shortTable[94], x + 15 + i % 2 * 95, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
					drawValue(graphics, BattleManager.skillTable[3][index][(i + 1 << 1) + 2 + 1], x + 36 + i % 2 * 95 + 20, y + row + 6, 1);
					break;
				case 12:
					drawLabel(graphics, ActorRegistry.shortTable[95], x + 15 + i % 2 * 95, y + 5 + row, 16187347, 0, 75, 6783557, 4808238);
					drawValue(graphics, BattleManager.skillTable[3][index][(i + 1 << 1) + 2 + 1], x + 36 + i % 2 * 95 + 20, y + row + 6, 1);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Equipment (categories 0 to 2) detail: name, price, the required level from column 2, the
	 * main stat from columns 3 and 4, and column 5 % 10 bonus pairs from column 6.
	 */
	private static void drawItemDetail(Graphics graphics, int x, int y, int id){
		if(id < 0){
			return;
		}
		int row = 0;
		int category = id / 100;
		int index = id % 100;
		// Zero bonuses still draw the main stat, through the else branch below.
		short bonusCount = BattleManager.skillTable[category][index][5];
		drawLabel(graphics, BattleManager.itemNames[category][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
		if(MainGameCanvas.showEffects){
			drawLabel(graphics, ActorRegistry.shortTable[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
			short price = BattleManager.skillTable[category][index][0];
			UiPainter.drawNumber(graphics, MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53 ? price >> 1 : (int)price, x + 110 + 36, y + 8 + 0, 2, 0);
		}
		row += 17;
		// Column 2 is the level that updateList and updateCards compare with the player's before
		// equipping.
		drawLabel(graphics, ActorRegistry.shortTable[57], x + 15, y + 5 + 17, 16187347, 0, 75, 6783557, 4808238);
		UiPainter.drawNumber(graphics, BattleManager.skillTable[category][index][2], x + 18 + 60, y + 8 + 17, 2, 0);
		if(bonusCount > 0){
			drawMainStat(graphics, x + 95 + 15, y + 17 + 5, id);
			row += 17;
			// Bonuses run two to a row beside the main stat; the row steps after every second
			// bonus.
			for(int i = 0; i < bonusCount % 10; i++){
				drawLabel(graphics, ActorRegistry.shortTable[BattleManager.statTextIds[BattleManager.skillTable[category][index][6 + (i << 1)]]], x + i % 2 * 95 + 15, y + 5 + row, 16187347, 0,
						75, 6783557, 4808238);
				// Stats whose text id is 10 or 11 use style 2, the trailing glyph; the others are
				// plain numbers.
				if(BattleManager.statTextIds[BattleManager.skillTable[category][index][6 + (i << 1)]] != 11 && BattleManager.statTextIds[BattleManager.skillTable[category][index][6 + (i << 1)]] != 10){
					UiPainter.drawNumber(graphics, BattleManager.skillTable[category][index][7 + (i << 1)], x + 18 + i % 2 * 95 + 36, y + 8 + row, 2, 0);
				}else{
					drawValue(graphics, BattleManager.skillTable[category][index][7 + (i << 1)], x + 18 + i % 2 * 95 + 36, y + 5 + row, 2);
				}
				if((i + 1) % 2 == 0){
					row += 17;
				}
			}
		}else{
			drawMainStat(graphics, x + 95 + 15, y + 17 + 5, id);
		}
	}

	/**
	 * Main stat label from statTextIds of column 3, with its value from column 4.
	 */
	private static void drawMainStat(Graphics graphics, int x, int y, int id){
		int category = id / 100;
		int index = id % 100;
		short stat = BattleManager.skillTable[category][index][3];
		drawLabel(graphics, ActorRegistry.shortTable[BattleManager.statTextIds[stat]], x, y, 16187347, 0, 75, 6783557, 4808238);
		UiPainter.drawNumber(graphics, BattleManager.skillTable[category][index][4], x + 36 + 3, y + 3, 2, 0);
	}

	/**
	 * Storage record detail for a species at a level. The statKeys entries come first, then
	 * skillCount skills, two to a row. column starts at 1, so entry 0 sits on the title row at the
	 * right of the name.
	 */
	private static void drawIconCell(Graphics graphics, int x, int y, int id, int level, byte variant){
		UiPainter.drawPanel(graphics, x + 15, y + 5, 75, 1, 4808238, 16777112);
		UiPainter.drawText(graphics, MapData.speciesNames[id], x + 19, y + 6, 0, 0);
		int skillCount = BattleScreen.statOf(id, level, MapData.skillCountIndex, variant);
		// Entry i is placed at column column % 2 and row (i + 1) >> 1: entry 0 at row 0 on the
		// right, entries 1 and 2 on row 1, and so on.
		int column = 1;
		for(int i = 0; i < MapData.statKeys.length + skillCount; i++){
			if(i < MapData.statKeys.length){
				UiPainter.drawPanel(graphics, x + 15 + 95 * (column % 2), y + 5 + 17 * (i + 1 >> 1), 75, 1, 4808238,
						i == 0 ? 16777112 : 6783557);
				if(MainGameCanvas.showEffects && i == 0){
					UiPainter.drawText(graphics, ActorRegistry.shortTable[65], x + 19 + 95 * (column % 2), 17 * (i + 1 >> 1) + y + 6,
							i == 0 ? 0 : 16187347, 0);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[MapData.statTextIds[i]], x + 19 + 95 * (column % 2), 17 * (i + 1 >> 1) + y + 6,
							i == 0 ? 0 : 16187347, 0);
				}
				// The element entry doubles as the price while MainGameCanvas.showEffects is set
				// (halved under key code 53); otherwise it shows the element text.
				if(MapData.statKeys[i] == MapData.elementIndex){
					if(MainGameCanvas.showEffects){
						int price = BattleScreen.statOf(id, level, MapData.priceIndex, (byte)0);
						UiPainter.drawNumber(graphics, MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 53 ? price >> 1 : price, x + 16 + 36 + 95 * (column % 2),
								y + 8 + 17 * (i + 1 >> 1), 2, 0);
					}else{
						drawElement(graphics, x + 15 + 36 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), BattleScreen.statOf(id, level, MapData.elementIndex, variant),
								3085102, 0);
					}
				}else{
					UiPainter.drawNumber(graphics, BattleScreen.statOf(id, level, MapData.statKeys[i], variant), x + 16 + 36 + 95 * (column % 2),
							y + 8 + 17 * (i + 1 >> 1), 2, 0);
				}
				column++;
			}else{
				// Skill k is read from column MapData.skillIndex + k and split by
				// MapData.skillType and MapData.skillLevel.
				int skill = BattleScreen.statOf(id, level, MapData.skillIndex + (i - MapData.statKeys.length), variant);
				drawAttribute(graphics, x + 15 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), MapData.skillType(skill), MapData.skillLevel(skill), 2);
				column++;
			}
		}
	}

	/**
	 * Element code to text: 1 gives 91, 2 gives 86, 3 and 5 give 88, 4 gives 87; any other code
	 * draws nothing.
	 */
	private static void drawElement(Graphics graphics, int x, int y, int element, int color, int anchor){
		switch(element){
			case 1:
				UiPainter.drawText(graphics, ActorRegistry.shortTable[91], x, y, color, anchor);
				return;
			case 2:
				UiPainter.drawText(graphics, ActorRegistry.shortTable[86], x, y, color, anchor);
				return;
			case 3:
			case 5:
				UiPainter.drawText(graphics, ActorRegistry.shortTable[88], x, y, color, anchor);
				break;
			case 4:
				UiPainter.drawText(graphics, ActorRegistry.shortTable[87], x, y, color, anchor);
				return;
			default:
				break;
		}
	}

	/**
	 * Label for an attribute type with its value, shifted right by offset. Types 0 to 4 and the
	 * single bits 256 to 8192 each have their own text; unknown types draw nothing.
	 */
	private static void drawAttribute(Graphics graphics, int x, int y, int type, int value, int offset){
		switch(type){
			case 0:
				drawLabel(graphics, ActorRegistry.shortTable[8], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 1:
				drawLabel(graphics, ActorRegistry.shortTable[9], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 2:
				drawLabel(graphics, ActorRegistry.shortTable[89], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 3:
				drawLabel(graphics, ActorRegistry.shortTable[12], x, y, 16187347, 0, 75, 6783557, 4808238);
				// Type 3 uses style 1, the leading glyph; every other type uses style 2.
				drawValue(graphics, value, x + 36 + offset, y, 1);
				break;
			case 4:
				drawLabel(graphics, ActorRegistry.shortTable[10], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 256:
				drawLabel(graphics, ActorRegistry.shortTable[79], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 512:
				drawLabel(graphics, ActorRegistry.shortTable[80], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 1024:
				drawLabel(graphics, ActorRegistry.shortTable[81], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 2048:
				drawLabel(graphics, ActorRegistry.shortTable[82], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 4096:
				drawLabel(graphics, ActorRegistry.shortTable[83], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			case 8192:
				drawLabel(graphics, ActorRegistry.shortTable[84], x, y, 16187347, 0, 75, 6783557, 4808238);
				drawValue(graphics, value, x + 36 + offset, y, 2);
				return;
			default:
				break;
		}
	}

	/**
	 * Forge screen by phase: 0 shows the slots, detail and fire stones; 1 adds the confirm box; 2
	 * shows the result with locks and two buttons.
	 */
	private static void drawForge(Graphics graphics){
		switch(phase){
			case 0:
				drawForgeSlots(graphics);
				drawForgeDetail(graphics);
				drawFireStones(graphics);
				return;
			case 1:
				drawForgeSlots(graphics);
				drawForgeDetail(graphics);
				drawForgeConfirm(graphics);
				break;
			case 2:
				drawForgeSlots(graphics);
				// A lock covers each socket that held a material and failed its roll.
				if(targetId != -1){
					for(int i = 0; i < choices.length; i++){
						if(!succeeded[i] && choices[i] > 0){
							UiPainter.drawImage(graphics, ActorRegistry.lockImage, 0, 60 + 33 * i + 36, 79, 0);
						}
					}
				}
				// Item targets, ids above 100, show an extra line with the species from skillTable
				// column 4, so their buttons sit 8 pixels higher.
				if(targetId > 100){
					for(int i = 0; i < 2; i++){
						UiPainter.fillRect(graphics, originX + 15 + i * 100, 127, 70, 30, 16768908, 0);
						UiPainter.drawText(graphics, ActorRegistry.shortTable[16 - i], originX + 50 + i * 100, 142, cursor == i ? 16776960 : 3085102, 3);
					}
					UiPainter.drawText(graphics, ActorRegistry.shortTable[120], originX + 10, 162, 0, 0);
					UiPainter.drawText(graphics, MapData.speciesNames[BattleManager.skillTable[targetId / 100][targetId % 100][4]], originX + 22, 162, 16711680, 0);
					UiPainter.drawText(graphics, ActorRegistry.shortTable[121], originX + 22 + MapData.speciesNames[BattleManager.skillTable[targetId / 100][targetId % 100][4]].length * 12, 162, 0, 0);
				}else{
					for(int i = 0; i < 2; i++){
						UiPainter.fillRect(graphics, originX + 15 + i * 100, 135, 70, 30, 16768908, 0);
						UiPainter.drawText(graphics, ActorRegistry.shortTable[16 - i], originX + 50 + i * 100, 150, cursor == i ? 16776960 : 3085102, 3);
					}
				}
				// Item targets compare the rolled outcome species with the one in column 4, both
				// at level 0; record targets show the record's updated detail.
				if(targetSubId < 0){
					drawMapCompare(graphics, BattleManager.skillTable[targetId / 100][targetId % 100][(pickedIndex << 1) + 3 + 1], 0, BattleManager.skillTable[targetId / 100][targetId % 100][4], 0, originX, 180);
					return;
				}
				drawCard(graphics, originX, 182, -1, targetId, targetSubId, true, false);
				return;
			default:
				break;
		}
	}

	/**
	 * Craft screen: recipe list, compact detail of the product, ingredients for the highlighted
	 * recipe, and the count or result popup for mode 1 or 2.
	 */
	private static void drawCraft(Graphics graphics){
		drawRecipeList(graphics, originX, 48);
		drawCard(graphics, originX, 150, 3, BattleManager.recipes[BattleManager.slotStates[tabIndex][0]][0], 0, false, true);
		drawIngredients(graphics, originX, 198, tabIndex);
		switch(mode){
			case 0:
				return;
			case 1:
				drawCraftCount(graphics, 60, 72, confirmCount);
				return;
			case 2:
				drawCraftResult(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Same three-case windowing as drawList, with smallRows 3 and half 1: the window is pinned at
	 * the top while listCount is 1 or less, pinned at the end when tabIndex reaches the last row,
	 * and otherwise starts one row above tabIndex.
	 */
	private static void drawRecipeList(Graphics graphics, int x, int y){
		UiPainter.fillRect(graphics, x, y, 240 - (x << 1), 5 + smallRows * 28, 16768908, 0);
		// Rows at or past listCount show placeholder text 67 instead of a product name.
		if(listCount <= smallRows >> 1){
			for(int i = 0; i < smallRows; i++){
				short recipe = BattleManager.slotStates[i][0];
				UiPainter.drawFrame(graphics, 48, y + 28 * i + 5, 120, 18, cursor == -1 || tabIndex != i ? 2 : 3);
				if(i < listCount){
					UiPainter.drawText(graphics, BattleManager.itemNames[BattleManager.recipes[recipe][0] / 100][BattleManager.recipes[recipe][0] % 100], 108, y + 15 + 28 * i,
							cursor == -1 || tabIndex != i ? 16776960 : 14732264, 3);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], 108, y + 15 + 28 * i, 16776960, 3);
				}
			}
		}else if(tabIndex >= BattleManager.slotStates.length - (smallRows >> 1)){
			int first;
			for(int i = first = BattleManager.slotStates.length - smallRows; i < smallRows + first; i++){
				short recipe = BattleManager.slotStates[i][0];
				UiPainter.drawFrame(graphics, 48, y + 28 * (i - first) + 5, 120, 18, cursor == -1 || tabIndex != i ? 2 : 3);
				if(i < listCount){
					UiPainter.drawText(graphics, BattleManager.itemNames[BattleManager.recipes[recipe][0] / 100][BattleManager.recipes[recipe][0] % 100], 108, y + 15 + 28 * (i - first),
							cursor == -1 || tabIndex != i ? 16776960 : 14732264, 3);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], 108, y + 15 + 28 * (i - first), 16776960, 3);
				}
			}
		}else{
			int first;
			for(int i = first = tabIndex <= smallRows >> 1 ? 0 : tabIndex - (smallRows >> 1); i < smallRows + first; i++){
				short recipe = BattleManager.slotStates[i][0];
				UiPainter.drawFrame(graphics, 48, y + 28 * (i - first) + 5, 120, 18, cursor == -1 || tabIndex != i ? 2 : 3);
				if(i < listCount){
					UiPainter.drawText(graphics, BattleManager.itemNames[BattleManager.recipes[recipe][0] / 100][BattleManager.recipes[recipe][0] % 100], 108, y + 15 + 28 * (i - first),
							cursor == -1 || tabIndex != i ? 16776960 : 14732264, 3);
				}else{
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], 108, y + 15 + 28 * (i - first), 16776960, 3);
				}
			}
		}
		UiPainter.drawScrollBar(graphics, 187, y + 5, smallRows * 28 - 12, BattleManager.recipes.length, tabIndex, 16777112, 13599276);
	}

	/**
	 * Ingredient table for recipe row row: names, the amount needed for confirmCount crafts, and
	 * the amount owned.
	 */
	private static void drawIngredients(Graphics graphics, int x, int y, int row){
		UiPainter.fillRect(graphics, x, y, 240 - (x << 1), 15 + menuRows * 16, 16768908, 0);
		if(cursor == -1){
			return;
		}
		drawIngredientHeader(graphics, x + 10, y + 7, 16777112);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[47], 140, y + 15, 3085102, 3);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[31], x + 41, y + 15, 3085102, 3);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[48], 240 - x - 37, y + 15, 3085102, 3);
		short recipe = BattleManager.slotStates[row][0];
		// Recipe rows hold the product in column 0, then (id, amount per craft) pairs, so a row of
		// length 7 has three ingredients.
		for(int i = 0; i < BattleManager.recipes[recipe].length - 1 >> 1; i++){
			drawIngredientHeader(graphics, x + 10, y + 7 + 16 * (i + 1), 6783557);
			UiPainter.drawText(graphics, BattleManager.itemNames[3][BattleManager.recipes[recipe][(i << 1) + 1] % 100], x + 41, y + 16 * (i + 1) + 15, 16776960, 3);
			// Example: 2 per craft with confirmCount 3 shows 6.
			UiPainter.drawNumber(graphics, BattleManager.recipes[recipe][(i << 1) + 2] * confirmCount, 140, y + 16 * (i + 1) + 14, 2, 3);
			UiPainter.drawNumber(graphics, BattleManager.getItemCount(BattleManager.recipes[recipe][(i << 1) + 1]), 240 - x - 37, y + 16 * (i + 1) + 14, 2, 3);
		}
	}

	/**
	 * Rebuilds cardRows from the live bag or storage for the category type of entry. The rows are
	 * copies, so grid edits never change the source until an action writes through BattleManager
	 * or MapData.
	 */
	private static void fillEntries(int entry, byte category){
		cardCount = 0;
		// Types 23 to 25, 29, 30, 40 and 41 take items whose category equals category, for example
		// equipment slot 1 with type 24 and category 1.
		switch(entryTypes[entry]){
			case 23:
			case 24:
			case 25:
			case 29:
			case 30:
			case 40:
			case 41:
				for(int i = 0; i < BattleManager.itemSlots.length; i++){
					if(BattleManager.itemSlots[i][0] > -1 && BattleManager.itemSlots[i][0] / 100 == category){
						cardRows[cardCount] = new short[BattleManager.itemSlots[i].length];
						System.arraycopy(BattleManager.itemSlots[i], 0, cardRows[cardCount], 0, BattleManager.itemSlots[i].length);
						cardCount++;
					}
				}
				break;
			// Storage records are kept only when column 0 is above 0.
			case 26:
				for(int i = 0; i < MapData.recordCount; i++){
					if(MapData.recordTable[i][0] > 0){
						cardRows[cardCount] = new short[MapData.recordTable[i].length];
						System.arraycopy(MapData.recordTable[i], 0, cardRows[cardCount], 0, MapData.recordTable[i].length);
						cardCount++;
					}
				}
				break;
			// Type 28 takes every category up to category, so flag 2 lists categories 0 to 2.
			case 28:
				for(int i = 0; i < BattleManager.itemSlots.length; i++){
					if(BattleManager.itemSlots[i][0] > -1 && BattleManager.itemSlots[i][0] / 100 <= category){
						cardRows[cardCount] = new short[BattleManager.itemSlots[i].length];
						System.arraycopy(BattleManager.itemSlots[i], 0, cardRows[cardCount], 0, BattleManager.itemSlots[i].length);
						cardCount++;
					}
				}
				break;
			// Type 31 takes every category from category up, so flag 5 lists categories 5 and
			// above.
			case 31:
				for(int i = 0; i < BattleManager.itemSlots.length; i++){
					if(BattleManager.itemSlots[i][0] > -1 && BattleManager.itemSlots[i][0] / 100 >= category){
						cardRows[cardCount] = new short[BattleManager.itemSlots[i].length];
						System.arraycopy(BattleManager.itemSlots[i], 0, cardRows[cardCount], 0, BattleManager.itemSlots[i].length);
						cardCount++;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Lists bag consumables (category 3) whose column 4 is not -1; used by the stage 5 screen.
	 */
	private static void fillRecipeList(){
		cardCount = 0;
		for(int i = 0; i < BattleManager.itemSlots.length; i++){
			if(BattleManager.itemSlots[i][0] > -1 && BattleManager.itemSlots[i][0] / 100 == 3 && BattleManager.itemSlots[i][4] != -1){
				cardRows[cardCount] = new short[BattleManager.itemSlots[i].length];
				System.arraycopy(BattleManager.itemSlots[i], 0, cardRows[cardCount], 0, BattleManager.itemSlots[i].length);
				cardCount++;
			}
		}
	}

	/**
	 * Builds cardRows from a list of (id, level) pairs instead of the bag. A level other than -1
	 * marks a species record; -1 marks an item.
	 */
	private static void fillEntriesFrom(int entry, byte category, short[][] source){
		cardCount = 0;
		switch(entryTypes[entry]){
			case 26:
				for(int i = 0; i < source.length; i++){
					if(source[i][1] != -1){
						// Copies the whole species row from MapData.itemTable one place to the
						// right, giving the same layout as the storage record copies in
						// fillEntries.
						cardRows[cardCount] = new short[findSpecies(source[i][0], source[i][1]).length + 1];
						System.arraycopy(findSpecies(source[i][0], source[i][1]), 0, cardRows[cardCount], 1, findSpecies(source[i][0], source[i][1]).length);
						cardCount++;
					}
				}
				break;
			case 28:
				for(int i = 0; i < source.length; i++){
					if(source[i][1] == -1 && source[i][0] / 100 <= category){
						// Item rows keep the id in column 0 and the static skillTable row from
						// column 2, so the price from skillTable column 0 lands in column 2, where
						// updateCards reads it.
						cardRows[cardCount] = new short[itemData(source[i][0]).length + 2];
						cardRows[cardCount][0] = source[i][0];
						System.arraycopy(itemData(source[i][0]), 0, cardRows[cardCount], 2, itemData(source[i][0]).length);
						cardCount++;
					}
				}
				break;
			case 30:
				for(int i = 0; i < source.length; i++){
					if(source[i][1] == -1 && source[i][0] / 100 == category){
						cardRows[cardCount] = new short[itemData(source[i][0]).length + 2];
						cardRows[cardCount][0] = source[i][0];
						System.arraycopy(itemData(source[i][0]), 0, cardRows[cardCount], 2, itemData(source[i][0]).length);
						cardCount++;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Static table row for an item id: category id / 100, index id % 100.
	 */
	private static short[] itemData(int id){
		return BattleManager.skillTable[id / 100][id % 100];
	}

	/**
	 * Finds the MapData.itemTable row for a species id at a level; returns null when no row
	 * matches.
	 */
	private static short[] findSpecies(short id, short level){
		for(int i = 0; i < MapData.itemTable.length; i++){
			if(MapData.itemTable[i][MapData.idIndex] == id && MapData.itemTable[i][MapData.levelIndex] == level){
				return MapData.itemTable[i];
			}
		}
		System.out.println("");
		return null;
	}

	/**
	 * Switches sub-screen and resets its cursor and lists. Screen 1 is ignored, and screen 5 is
	 * refused when no recipe is learned, except in stage 6.
	 */
	private static void setMenuScreen(int screen){
		if(screen == 1){
			return;
		}
		// The early returns leave screenState unchanged, so the caller stays where it was.
		if(screen == 5 && listCount <= 0 && stage != 6){
			return;
		}
		// Stored before the setup below, and tabIndex is reset to 0 at the end for every path
		// except mode 2.
		screenState = (byte)screen;
		setup: switch(screen){
			case 0:
				cursor = -1;
				selectedEntry = -1;
				break;
			case 1:
				cursor = 0;
				break;
			case 2:
				cursor = 0;
				maxIndex = 3;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				confirmCount = 1;
				maxIndex = 1;
				cursor = 0;
				break;
			// Screen 3, the inventory. The category and page reset here; the fill depends on
			// stage.
			default:
				pageOffset = 0;
				selectedEntry = 0;
				cursor = 0;
				switch(mode){
					case 0:
						fill: switch(stage){
							case 0:
								maxIndex = 5;
								break;
							case 1:
								if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 54){
									fillEntriesFrom(selectedEntry, (byte)3, BattleManager.depositList);
									break setup;
								}
								fillEntries(selectedEntry, (byte)3);
								break setup;
							case 2:
								maxIndex = 1;
								switch(BattleScreen.lastCommand){
									case 1:
										fillEntries(selectedEntry, (byte)-1);
										break;
									case 2:
										fillEntries(selectedEntry, (byte)4);
										break;
									case 4:
										// break fill leaves only the stage switch, so lastCommand
										// 4 falls through to the category 3 fill below; the break
										// setup exits skip it.
										break fill;
									default:
										break;
								}
								break setup;
							case 4:
								fillEntriesFrom(selectedEntry, (byte)3, BattleManager.tradeList);
								break setup;
							case 5:
								fillRecipeList();
								break setup;
							default:
								break setup;
						}
						// Reached from stage 0 and from stage 2 with lastCommand 4: both list
						// consumables.
						fillEntries(selectedEntry, (byte)3);
						break;
					// Mode 2 returns before any fill and before tabIndex resets. openMaterials and
					// beginSelect depend on this: their cards are already filled and they set
					// tabIndex themselves.
					case 2:
						return;
					default:
						break;
				}
				break;
		}
		// Reached by every screen except mode 2, so callers that want another row set tabIndex
		// afterwards.
		tabIndex = 0;
	}

	/**
	 * True only if every ingredient, multiplied by confirmCount, is held in full. Example: 2 per
	 * craft with count 3 needs at least 6 in the bag.
	 */
	private static boolean canCraft(int row){
		short recipe = BattleManager.slotStates[row][0];
		for(int i = 0; i < BattleManager.recipes[recipe].length - 1 >> 1; i++){
			if(BattleManager.recipes[recipe][(i << 1) + 2] * confirmCount > BattleManager.getItemCount(BattleManager.recipes[recipe][(i << 1) + 1])){
				return false;
			}
		}
		return true;
	}

	/**
	 * Count popup for crafting, with blinking arrows and the current count.
	 */
	private static void drawCraftCount(Graphics graphics, int x, int y, int count){
		UiPainter.drawPanel(graphics, x, y, 120, 50, 4808238, 12962199);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[101], 120, y + 12, 3085102, 3);
		UiPainter.drawSideArrows(graphics, 90, y + 28, 60, animTick >> 3, false);
		UiPainter.drawNumber(graphics, count, 120, y + 30, 2, 17);
	}

	/**
	 * Result popup: the product name, the count made, and the two options highlighted by
	 * selectedOption.
	 */
	private static void drawCraftResult(Graphics graphics){
		short product = BattleManager.recipes[BattleManager.slotStates[tabIndex][0]][0];
		UiPainter.drawPanel(graphics, 60, 110, 120, 90, 4808238, 12962199);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[122], 120, 132, 3085102, 33);
		UiPainter.drawText(graphics, BattleManager.itemNames[product / 100][product % 100], 120, 146, 16711680, 3);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[64], 95, 160, 0, 0);
		UiPainter.drawNumber(graphics, confirmCount, 130, 162, 2, 0);
		for(int i = 0; i < 2; i++){
			if(selectedOption == i){
				drawLabel(graphics, ActorRegistry.shortTable[16 + i], 70 + i * 60, 180, 16187347, 3, 37, 6783557, 4808238);
			}else{
				drawLabel(graphics, ActorRegistry.shortTable[16 + i], 70 + i * 60, 180, 0, 3, 37, 16777112, 4808238);
			}
		}
	}

	/**
	 * System menu input. Page 0 moves between entries and opens one; page 1 runs the open entry:
	 * save, volume, help scroll, or the text 58 entry that closes the screen.
	 */
	private static void updateSystemMenu(){
		switch(tabIndex){
			case 0:
				if(MainGameCanvas.wasPressed(262144)){
					setMenuScreen(0);
					return;
				}
				// A non-short-circuit OR, so both masks are read in the same frame.
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					switch(categoryIds[cursor]){
						case 35:
							refreshSaveMessage();
							break;
						case 37:
							loadHelpText();
							break;
						default:
							break;
					}
					tabIndex = 1;
					return;
				}
				if(MainGameCanvas.wasPressed(33024)){
					if(cursor < categoryIds.length - 1){
						cursor++;
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(16388)){
					if(cursor > 0){
						cursor--;
						return;
					}
					if(cursor == 0){
						setMenuScreen(0);
						return;
					}
				}
				break;
			case 1:
				// Cancel only changes the page; the entry below still handles the same frame's
				// keys.
				if(MainGameCanvas.wasPressed(262144)){
					tabIndex = 0;
				}
				switch(categoryIds[cursor]){
					case 35:
						// After a save attempt, the next confirmation goes back to the entry list
						// instead of saving again.
						if(resultPending){
							if(MainGameCanvas.isConfirmed()){
								tabIndex = 0;
								return;
							}
							break;
						}
						if(MainGameCanvas.wasPressed(196640)){
							// Saves to MainGameCanvas.saveSlot; runSaveAction names the record
							// store for slots 0 and 1.
							runSaveAction((byte)MainGameCanvas.saveSlot);
							return;
						}
						break;
					case 36:
						if(MainGameCanvas.wasPressed(8256)){
							if(ActorRegistry.musicVolume < 8){
								ActorRegistry.musicVolume++;
								// Music restarts at the new volume on each step within 0 to 8.
								ActorRegistry.playMusic(ActorRegistry.musicId);
								return;
							}
							break;
						}
						if(MainGameCanvas.wasPressed(4112)){
							if(ActorRegistry.musicVolume > 0){
								ActorRegistry.musicVolume--;
								ActorRegistry.playMusic(ActorRegistry.musicId);
								return;
							}
							break;
						}
						if(MainGameCanvas.wasPressed(196640)){
							tabIndex = 0;
							return;
						}
						break;
					case 37:
						// The repeat variant lets a held key keep scrolling, one line per repeat.
						if(MainGameCanvas.wasRepeated(16388)){
							if(listOffset > 0){
								listOffset--;
								return;
							}
							break;
						}
						if(MainGameCanvas.wasRepeated(33024)){
							if(listOffset < listRows - 1){
								listOffset++;
								return;
							}
							break;
						}
						if(MainGameCanvas.wasPressed(196640)){
							tabIndex = 0;
							return;
						}
						break;
					case 38:
						if(MainGameCanvas.wasPressed(196640)){
							// Screen 13 is prepared before closeScreen switches back to
							// returnScreen.
							MainGameCanvas.prepareScreen(13);
							closeScreen();
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Save list input: confirm loads the highlighted save, and up from the first row goes back to
	 * the tab bar.
	 */
	private static void updateTab(){
		if(MainGameCanvas.wasPressed(262144)){
			setMenuScreen(0);
			return;
		}
		if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
			MainGameCanvas.loadGame(tabIndex);
			return;
		}
		if(MainGameCanvas.wasPressed(33024)){
			// The cursor stops at the last owned save, so placeholder rows cannot be chosen.
			if(tabIndex < ownedCount - 1){
				tabIndex++;
				return;
			}
		}else if(MainGameCanvas.wasPressed(16388)){
			if(tabIndex > 0){
				tabIndex--;
				return;
			}
			if(tabIndex == 0){
				setMenuScreen(0);
			}
		}
	}

	/**
	 * Crafting input by mode: 1 picks the count, 2 uses or stores the result, and any other mode
	 * moves through the recipe list.
	 */
	private static void updateCraft(){
		switch(mode){
			case 1:
				if(MainGameCanvas.wasPressed(262144)){
					mode = 0;
					confirmCount = 1;
					return;
				}
				// Ingredients for the whole count are taken here, before the result popup opens,
				// so cancelling that popup keeps the pills instead of refunding them.
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					if(canCraft(tabIndex)){
						short recipe = BattleManager.slotStates[tabIndex][0];
						for(int i = 0; i < BattleManager.recipes[recipe].length - 1 >> 1; i++){
							BattleManager.consumeItem(BattleManager.recipes[recipe][(i << 1) + 1], BattleManager.recipes[recipe][(i << 1) + 2] * confirmCount, BattleManager.itemSlots, BattleManager.itemSlots.length);
						}
						UiPainter.showToast("炼丹成功", 14732264);
						selectedOption = 0;
						mode = 2;
						return;
					}
					UiPainter.showToast("材料不足", 14732264);
					return;
				}
				if(MainGameCanvas.wasPressed(8256)){
					// The count runs from 1 to 9 without wrapping.
					if(confirmCount < 9){
						confirmCount++;
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(4112) && confirmCount > 1){
					confirmCount--;
					return;
				}
				break;
			case 2:
				// Option 0 uses the pills, option 1 stores them in the bag with the 60-slot limit.
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					if(selectedOption == 0){
						short product = BattleManager.recipes[BattleManager.slotStates[tabIndex][0]][0];
						// Effect type 7 grants column 5 experience times the count at once; other
						// pills open the preview, which applies confirmCount units while mode
						// stays 2.
						if(BattleManager.skillTable[product / 100][product % 100][4] == 7){
							BattleManager.addExp(0, BattleManager.skillTable[product / 100][product % 100][5] * confirmCount);
							UiPainter.showToastValue("获得经验", 65280, BattleManager.skillTable[product / 100][product % 100][5] * confirmCount);
							mode = 0;
							confirmCount = 1;
							return;
						}
						startAmountPick(product);
						return;
					}
					BattleManager.addItem(BattleManager.recipes[BattleManager.slotStates[tabIndex][0]][0], confirmCount, BattleManager.itemSlots, 60);
					confirmCount = 1;
					mode = 0;
					return;
				}
				// Either mask in 12368 switches between the two options.
				if(MainGameCanvas.wasPressed(12368)){
					selectedOption = selectedOption == 0 ? 1 : 0;
				}
				break;
			default:
				// Stage 6 opened directly on this screen, so cancel closes the whole menu.
				if(MainGameCanvas.wasPressed(262144)){
					if(stage == 6){
						closeScreen();
						return;
					}
					setMenuScreen(0);
					return;
				}
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					// rows from listCount on are recipes not learned yet (shown as "?")
					if(tabIndex >= listCount){
						return;
					}
					if(canCraft(tabIndex)){
						mode = 1;
						confirmCount = 1;
						return;
					}
					UiPainter.showToast("材料不足", 14732264);
					return;
				}
				if(MainGameCanvas.wasPressed(33024)){
					if(tabIndex < listCount - 1){
						tabIndex++;
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(16388)){
					if(tabIndex > 0){
						tabIndex--;
						return;
					}
					if(tabIndex == 0 && stage != 6){
						setMenuScreen(0);
						return;
					}
				}
				break;
		}
	}

	/**
	 * Tab bar input: cancel closes the menu and restarts music, left and right move across tabs
	 * with wrap, and down or confirm opens the highlighted tab's sub-screen.
	 */
	private static void updateHome(){
		if(MainGameCanvas.wasPressed(262144)){
			closeScreen();
			ActorRegistry.playMusic(ActorRegistry.musicId);
			return;
		}
		// The screen number is the tab position plus one; the home tab gives 1, which
		// setMenuScreen ignores.
		if(MainGameCanvas.wasPressed(33024) | MainGameCanvas.wasPressed(65568) | MainGameCanvas.wasPressed(131072)){
			setMenuScreen(menuIndex + 1);
			return;
		}
		if(MainGameCanvas.wasPressed(8256)){
			// The post-increment compares the old value: with 7 tabs, index 6 wraps to 0 and index
			// 2 becomes 3.
			menuIndex = menuIndex++ >= menuSize - 1 ? 0 : menuIndex;
			if(menuIds[menuIndex] == 27){
				listItemsSetup(new int[]{30, 28, 29, 31, 26}, new byte[]{3, 2, 4, 5, 0});
				return;
			}
		}else if(MainGameCanvas.wasPressed(4112)){
			// Same with decrement: index 0 wraps to menuSize - 1.
			menuIndex = menuIndex-- <= 0 ? menuSize - 1 : menuIndex;
			if(menuIds[menuIndex] == 27){
				listItemsSetup(new int[]{30, 28, 29, 31, 26}, new byte[]{3, 2, 4, 5, 0});
			}
		}
	}

	/**
	 * Home page: up or cancel goes back to the tab bar.
	 */
	private static void updateTitle(){
		if(MainGameCanvas.wasPressed(16388) | MainGameCanvas.wasPressed(262144)){
			setMenuScreen(0);
		}
	}

	/**
	 * Equipment input. Page 0 has three slots; down moves to page 1, the placement grid, whose
	 * cells run up to MapData.gridCapacity; up from page 1 comes back.
	 */
	private static void updateDeck(){
		switch(tabIndex){
			case 0:
				if(MainGameCanvas.wasPressed(262144) | MainGameCanvas.wasPressed(16388)){
					setMenuScreen(0);
					return;
				}
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					// An occupied slot opens its options; an empty slot goes straight to a picker
					// of items whose category equals the slot number.
					if(BattleManager.equipment[0][cursor][0] != -1){
						startList(new int[]{51, 52, 17}, false, BattleManager.equipment[0][cursor][0], -1);
						return;
					}
					// The toast below covers an empty picker, so beginSelect only runs with cards
					// to show.
					listItemsSetup(new int[]{23 + cursor}, new byte[]{(byte)cursor});
					fillEntries(selectedEntry, (byte)cursor);
					if(cardCount <= 0){
						UiPainter.showToast("没有可选物品", 14732264);
						return;
					}
					beginSelect();
					return;
				}
				if(MainGameCanvas.wasPressed(8256)){
					if(cursor < maxIndex - 1){
						cursor++;
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(4112)){
					if(cursor > 0){
						cursor--;
						return;
					}
					break;
				}
				// maxIndex becomes the full grid height, but moving right is limited by
				// gridCapacity on that page.
				if(MainGameCanvas.wasPressed(33024)){
					tabIndex++;
					cursor = 0;
					maxIndex = MapData.gridHeight;
					return;
				}
				break;
			case 1:
				if(MainGameCanvas.wasPressed(262144)){
					setMenuScreen(0);
					return;
				}
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					// A cell with both id and level at -1 is empty and goes straight to the
					// storage record picker.
					if(MapData.tileGrid[cursor][MapData.idIndex] == -1 && MapData.tileGrid[cursor][MapData.levelIndex] == -1){
						listItemsSetup(new int[]{26}, new byte[]{0});
						fillEntries(selectedEntry, (byte)cursor);
						if(cardCount <= 0){
							UiPainter.showToast("没有可选物品", 14732264);
							return;
						}
						beginSelect();
						return;
					}
					// Occupied cells offer replace, remove, restore and close; adjusting makes the
					// restore panel read this cell.
					startList(new int[]{51, 52, 111, 17}, true, MapData.tileGrid[cursor][MapData.idIndex], MapData.tileGrid[cursor][MapData.levelIndex]);
					adjusting = true;
					return;
				}
				if(MainGameCanvas.wasPressed(8256)){
					if(cursor < MapData.gridCapacity - 1){
						cursor++;
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(4112)){
					if(cursor > 0){
						cursor--;
						return;
					}
					break;
				}
				// Going back to the slots page restores the three-slot bound.
				if(MainGameCanvas.wasPressed(16388)){
					tabIndex--;
					cursor = 0;
					maxIndex = 3;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Inventory input. Row 0 is the category strip; rows 1 to 10 are grid rows of six cards, with
	 * pageOffset following so three rows stay visible. Confirm acts on the highlighted card
	 * according to mode and stage.
	 */
	private static void updateCards(){
		input: switch(tabIndex){
			case 0:
				if(MainGameCanvas.wasPressed(262144) | MainGameCanvas.wasPressed(16388)){
					// On the strip, cancel in mode 0 goes to the tab bar in stage 0 or closes
					// single-purpose stages; in forge picks it goes back to the forge.
					switch(mode){
						case 0:
							if(stage == 0){
								setMenuScreen(0);
								return;
							}
							closeScreen();
							return;
						default:
							backToForge();
							return;
					}
				}
				// Enters the grid at the first card of row 1.
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568) | MainGameCanvas.wasPressed(33024)){
					tabIndex++;
					pageOffset = 0;
					cursor = 0;
					return;
				}
				// Changing category rebuilds the list at once; key code 54 lists depositList
				// instead of the bag.
				if(MainGameCanvas.wasPressed(8256)){
					if(selectedEntry < entryCount - 1 && entryCount > 1){
						selectedEntry++;
						if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 54){
							fillEntriesFrom(selectedEntry, entryFlags[selectedEntry], BattleManager.depositList);
							return;
						}
						fillEntries(selectedEntry, entryFlags[selectedEntry]);
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(4112) && selectedEntry > 0 && entryCount > 1){
					selectedEntry--;
					if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 54){
						fillEntriesFrom(selectedEntry, entryFlags[selectedEntry], BattleManager.depositList);
						return;
					}
					fillEntries(selectedEntry, entryFlags[selectedEntry]);
					return;
				}
				break;
			default:
				if(MainGameCanvas.wasPressed(262144)){
					// With a single category and no tab bar, cancel leaves the screen: back to the
					// forge in stage 7, otherwise closeScreen with BattleScreen.selectedSkill set
					// to -1 so nothing is applied.
					if(entryTypes.length <= 1 && stage != 0){
						if(stage == 7){
							backToForge();
							return;
						}
						closeScreen();
						BattleScreen.selectedSkill = -1;
						return;
					}
					// Otherwise cancel returns according to mode: to the strip, to the equipment
					// page that opened the picker, or to the forge.
					switch(mode){
						case 0:
							tabIndex = 0;
							return;
						case 3:
							returnToEquip(0);
							return;
						case 4:
							returnToEquip(1);
							return;
						default:
							backToForge();
							return;
					}
				}
				if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
					// An empty cell past cardCount does nothing.
					if(cardCount - 1 < (tabIndex - 1) * 6 + cursor){
						return;
					}
					switch(mode){
						// Forge material pick. A remembered slot above 0 sets auxiliary socket
						// selectedIndex - 1 to the item id; slot 0 chooses the main material and
						// sizes choices.
						case 2:
							if(selectedIndex > 0){
								choices[selectedIndex - 1] = cardRows[(tabIndex - 1) * 6 + cursor][0];
							}else{
								switch(entryTypes[selectedEntry]){
									case 26:
										// A record needs free sockets: 3 sockets with 1 used give
										// 2 choices and a forge cursor bound of 3.
										if(cardRows[(tabIndex - 1) * 6 + cursor][MapData.slotCountIndex + 1] > cardRows[(tabIndex - 1) * 6 + cursor][MapData.usedSlotIndex + 1]){
											targetId = cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1];
											targetSubId = cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1];
											choices = new int[cardRows[(tabIndex - 1) * 6 + cursor][MapData.slotCountIndex + 1]
													- cardRows[(tabIndex - 1) * 6 + cursor][MapData.usedSlotIndex + 1]];
											break;
										}
										UiPainter.showToast("没有空余的镶嵌孔", 14732264);
										return;
									// Type 40 item targets take their socket count from skillTable
									// column 2.
									case 40:
										targetId = cardRows[(tabIndex - 1) * 6 + cursor][0];
										targetSubId = -1;
										choices = new int[BattleManager.skillTable[targetId / 100][targetId % 100][2]];
										break;
									default:
										break;
								}
								// A new main material always empties every socket.
								for(int i = 0; i < choices.length; i++){
									choices[i] = -1;
								}
							}
							// setMenuScreen(4) resets maxIndex and cursor, so both are set again
							// right after it.
							setMenuScreen(4);
							maxIndex = (byte)(choices.length + 1);
							cursor = selectedIndex;
							mode = 0;
							return;
						// Equip from a picker. The level rule from skillTable column 2 applies as
						// in updateList, and the matching bag slot is equipped.
						case 3:
							if(BattleManager.getLevel() < BattleManager.skillTable[cardRows[(tabIndex - 1) * 6 + cursor][0] / 100][cardRows[(tabIndex - 1) * 6 + cursor][0] % 100][2]){
								UiPainter.showToast("等级不足", 14732264);
								return;
							}
							BattleManager.equipItem(0, slotIndexOf((tabIndex - 1) * 6 + cursor));
							returnToEquip(0);
							if(showingDetail){}
							UiPainter.showToast("装备成功", 14732264);
							return;
						case 4:
							// Replacing a placed record first returns the old occupant to storage
							// with its count, flagged when the count is full.
							if(showingDetail){
								MapData.addRecordWithSlot(MapData.tileGrid[selectedIndex][MapData.idIndex], MapData.tileGrid[selectedIndex][MapData.levelIndex], 1, MapData.tileGrid[selectedIndex][MapData.countSlot],
										MapData.tileGrid[selectedIndex][MapData.countSlot] == MapData.tileGrid[selectedIndex][MapData.maxSlot]);
							}
							// The cell takes a copy of the card; storage is then adjusted for one
							// record of that species, level and count value.
							MapData.copySlotFrom(selectedIndex, (tabIndex - 1) * 6 + cursor, cardRows);
							MapData.adjustRecord(cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1], cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1], 1,
									cardRows[(tabIndex - 1) * 6 + cursor][MapData.countSlot + 1]);
							returnToEquip(1);
							if(showingDetail){}
							UiPainter.showToast("放置成功", 14732264);
							return;
						default:
							// Normal pick: storage records and items offer options in stage 0, buy
							// or sell in the shop stages, and a choice in stage 2 that is handed
							// back to battle.
							switch(entryTypes[selectedEntry]){
								case 26:
									adjusting = false;
									switch(stage){
										case 0:
											startList(new int[]{28, 111, 76, 17}, true, cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1],
													cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1]);
											break;
										case 1:
											// Under key code 54 the shop buys up to 9 at the
											// listed price; otherwise it sells up to the stock at
											// half price.
											if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 54){
												startConfirmWithTarget((byte)1, 9, cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1],
														cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1],
														cardRows[(tabIndex - 1) * 6 + cursor][MapData.priceIndex + 1]);
												break;
											}
											// Sells up to the stock in column 0, paying half the
											// price column, with the record level as the secondary
											// target.
											startConfirmWithTarget((byte)2, cardRows[(tabIndex - 1) * 6 + cursor][0],
													cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1],
													cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1],
													cardRows[(tabIndex - 1) * 6 + cursor][MapData.priceIndex + 1] >> 1);
											break input;
										case 2:
											startList(new int[]{28, 17}, true, cardRows[(tabIndex - 1) * 6 + cursor][MapData.idIndex + 1],
													cardRows[(tabIndex - 1) * 6 + cursor][MapData.levelIndex + 1]);
											break;
										default:
											break input;
									}
									break;
								case 28:
									switch(stage){
										case 0:
											startList(new int[]{28, 76, 17}, false, cardRows[(tabIndex - 1) * 6 + cursor][0], -1);
											break;
										case 1:
										case 4:
											// Buy prices come from column 2 of the fillEntriesFrom
											// rows, and selling pays half of that column.
											if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] == 54){
												startConfirm((byte)1, 9, cardRows[(tabIndex - 1) * 6 + cursor][0], cardRows[(tabIndex - 1) * 6 + cursor][2]);
												break;
											}
											startConfirm((byte)2, cardRows[(tabIndex - 1) * 6 + cursor][1], cardRows[(tabIndex - 1) * 6 + cursor][0],
													cardRows[(tabIndex - 1) * 6 + cursor][2] >> 1);
											break input;
										default:
											break input;
									}
									break;
								case 29:
									// Stage 2 hands the id to BattleScreen through selectedSkill
									// and closes; closeScreen then applies it for the last
									// command.
									if(stage == 2){
										BattleScreen.selectedSkill = cardRows[(tabIndex - 1) * 6 + cursor][0];
										closeScreen();
										break input;
									}
									if(stage == 0){
										startList(new int[]{76, 17}, false, cardRows[(tabIndex - 1) * 6 + cursor][0], -1);
										break input;
									}
									startConfirm((byte)2, cardRows[(tabIndex - 1) * 6 + cursor][1], cardRows[(tabIndex - 1) * 6 + cursor][0],
											cardRows[(tabIndex - 1) * 6 + cursor][2] >> 1);
									break;
								case 30:
									switch(stage){
										case 0:
											{
												short id = cardRows[(tabIndex - 1) * 6 + cursor][0];
												// Consumables with a product in column 2 also offer
												// option 32, the kind 3 conversion.
												if(BattleManager.skillTable[id / 100][id % 100][2] == -1){
													startList(new int[]{56, 76, 17}, false, cardRows[(tabIndex - 1) * 6 + cursor][0], -1);
													break;
												}
												startList(new int[]{56, 32, 76, 17}, false, cardRows[(tabIndex - 1) * 6 + cursor][0], -1);
												break;
											}
										case 1:
										case 4:
											{
												// Sells at half price unless key code 54 is active
												// or lastCommand is 3; in those cases it buys up to
												// 9, at double price under command 3.
												if(MainGameCanvas.keyCodes[MainGameCanvas.selectedIndex] != 54 && BattleScreen.lastCommand != 3){
													startConfirm((byte)2, cardRows[(tabIndex - 1) * 6 + cursor][1],
															cardRows[(tabIndex - 1) * 6 + cursor][0],
															cardRows[(tabIndex - 1) * 6 + cursor][2] >> 1);
													break;
												}
												short price = cardRows[(tabIndex - 1) * 6 + cursor][2];
												startConfirm((byte)1, 9, cardRows[(tabIndex - 1) * 6 + cursor][0],
														BattleScreen.lastCommand == 3 ? price << 1 : (int)price);
												break;
											}
										case 2:
											{
												short id = cardRows[(tabIndex - 1) * 6 + cursor][0];
												// Items with effect type 7 are refused in stage 2
												// and only a toast shows.
												if(BattleManager.skillTable[id / 100][id % 100][4] == 7){
													UiPainter.showToast("战斗中不能使用", 65280);
													break;
												}
												BattleScreen.selectedSkill = cardRows[(tabIndex - 1) * 6 + cursor][0];
												closeScreen();
												break;
											}
										// Stage 5 converts with gold; the maximum is the bag count
										// and the cost per unit is skillTable column 3.
										case 5:
											{
												short id = cardRows[(tabIndex - 1) * 6 + cursor][0];
												startConfirm((byte)3, cardRows[(tabIndex - 1) * 6 + cursor][1], id,
														BattleManager.skillTable[id / 100][id % 100][3]);
												break input;
											}
										default:
											break input;
									}
									break;
								case 31:
									if(stage == 0){
										startList(new int[]{76, 17}, false, cardRows[(tabIndex - 1) * 6 + cursor][0], -1);
										break input;
									}
									startConfirm((byte)2, cardRows[(tabIndex - 1) * 6 + cursor][1], cardRows[(tabIndex - 1) * 6 + cursor][0],
											cardRows[(tabIndex - 1) * 6 + cursor][2] >> 1);
									break input;
								default:
									break;
							}
							return;
					}
				}
				// Right moves within the six cards of a row; during an equipment pick the
				// candidate stats follow the cursor.
				if(MainGameCanvas.wasPressed(8256)){
					if(cursor < 5){
						cursor++;
					}
					// hasComparison also checks that the new index is a real card before statsOf
					// reads it.
					if(hasComparison()){
						currentStats = statsOf(cardRows[(tabIndex - 1) * 6 + cursor]);
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(4112)){
					if(cursor > 0){
						cursor--;
					}
					if(hasComparison()){
						currentStats = statsOf(cardRows[(tabIndex - 1) * 6 + cursor]);
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(16388)){
					// With one category, row 1 is the top and the strip cannot be reached.
					if(tabIndex > 0 && (tabIndex != 1 || entryCount != 1)){
						tabIndex--;
					}
					// Moving above the first visible row scrolls back: with pageOffset 1, going
					// from tabIndex 2 to 1 gives 0 < 1, so pageOffset becomes 0.
					if(tabIndex > 0 && tabIndex - 1 < pageOffset){
						pageOffset--;
					}
					if(hasComparison()){
						currentStats = statsOf(cardRows[(tabIndex - 1) * 6 + cursor]);
						return;
					}
					break;
				}
				if(MainGameCanvas.wasPressed(33024)){
					if(tabIndex < 10){
						tabIndex++;
					}
					// Moving below the third visible row scrolls on: with pageOffset 0, reaching
					// tabIndex 4 gives 3 >= 3, so pageOffset becomes 1.
					if(pageOffset + 3 <= tabIndex - 1){
						pageOffset++;
					}
					if(hasComparison()){
						currentStats = statsOf(cardRows[(tabIndex - 1) * 6 + cursor]);
					}
				}
				break;
		}
	}

	/**
	 * Dispatches forge input by phase; updateForgeConfirm and updateForgeResult move the phase
	 * through setForgePhase.
	 */
	private static void updateForge(){
		switch(phase){
			case 0:
				updateForgeSelect();
				return;
			case 1:
				updateForgeConfirm();
				return;
			case 2:
				updateForgeResult();
				break;
			default:
				break;
		}
	}

	/**
	 * True when any bag slot holds an item of category.
	 */
	private static boolean hasCategory(short category){
		for(int i = 0; i < BattleManager.itemSlots.length; i++){
			if(BattleManager.itemSlots[i][0] > -1 && BattleManager.itemSlots[i][0] / 100 == category){
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the material picker for the remembered forge slot. The main material shows two
	 * categories from the strip; auxiliary materials start in the grid. Mode 2 makes setMenuScreen
	 * keep the filled cards and this tabIndex.
	 */
	private static void openMaterials(){
		if(cursor == 0){
			// Passes if the record list just filled is non-empty or the bag has category 5 items.
			if(cardCount <= 0 && !hasCategory((short)5)){
				UiPainter.showToast("没有主材料", 14732264);
				return;
			}
			mode = 2;
			tabIndex = 0;
			setMenuScreen(3);
			return;
		}
		if(cardCount <= 0 && !hasCategory((short)6)){
			UiPainter.showToast("没有辅助材料", 14732264);
			return;
		}
		mode = 2;
		// The auxiliary picker has one category, so it starts on grid row 1.
		tabIndex = 1;
		setMenuScreen(3);
	}

	/**
	 * Drops rows whose id is -1 and moves the rest to the front in order. The rows after the new
	 * cardCount are cleared through BattleManager.clearRow.
	 */
	private static void compactCards(){
		short[][] kept = new short[cardCount][];
		int count = 0;
		for(int i = 0; i < cardCount; i++){
			if(cardRows[i][0] != -1){
				kept[count] = new short[cardRows[i].length];
				System.arraycopy(cardRows[i], 0, kept[count], 0, cardRows[i].length);
				count++;
			}
		}
		// Kept rows are copied into the existing row arrays, so cardRows keeps its row objects.
		for(int i = 0; i < cardCount; i++){
			if(i < count){
				System.arraycopy(kept[i], 0, cardRows[i], 0, kept[i].length);
			}else{
				BattleManager.clearRow(i, cardRows);
			}
		}
		cardCount = count;
	}

	/**
	 * Sets the category strip: copies the ids and flags, spaces the labels and selects the first.
	 * Example: five categories with originX 22 give (240 - 180 - 44) / 6 = 2 pixels between them,
	 * one category gives 80.
	 */
	private static void listItemsSetup(int[] types, byte[] flags){
		entryTypes = new int[types.length];
		entryFlags = new byte[flags.length];
		System.arraycopy(types, 0, entryTypes, 0, types.length);
		System.arraycopy(flags, 0, entryFlags, 0, flags.length);
		entryCount = entryTypes.length;
		entrySpacing = (240 - 36 * entryCount - (originX << 1)) / (entryCount + 1);
		selectedEntry = 0;
	}

	/**
	 * Returns to the forge screen after a material pick, with the cursor on the remembered slot
	 * and the bound covering the main slot plus each socket.
	 */
	private static void backToForge(){
		setMenuScreen(4);
		mode = 0;
		cursor = selectedIndex;
		if(choices != null){
			maxIndex = (byte)(choices.length + 1);
		}
	}

	/**
	 * True when no socket holds a material, including when no main material set up any sockets.
	 */
	private static boolean noMaterials(){
		if(choices == null){
			return true;
		}
		for(int i = 0; i < choices.length; i++){
			if(choices[i] >= 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * Phase 1 box. Item targets also show skillTable column 5 and the species in column 4; both
	 * forms offer the two options under cursor 0 and 1.
	 */
	private static void drawForgeConfirm(Graphics graphics){
		// Ids above 100 are items of a category from 1 up; record targets are species ids.
		if(targetId > 100){
			short species = BattleManager.skillTable[targetId / 100][targetId % 100][4];
			UiPainter.fillRect(graphics, 55, 110, 130, 90, 16768908, 0);
			drawValue(graphics, BattleManager.skillTable[targetId / 100][targetId % 100][5], 120 - (ActorRegistry.shortTable[118].length * 12 >> 1) - 10, 140, 2);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[118], 128, 146, 0, 3);
			UiPainter.drawText(graphics, MapData.speciesNames[species], 120, 166, 16711680, 3);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[102], 120, 132, 3085102, 33);
			for(int i = 0; i < 2; i++){
				if(cursor == i){
					drawLabel(graphics, ActorRegistry.shortTable[16 + i], 70 + i * 60, 180, 16187347, 3, 37, 6783557, 4808238);
				}else{
					drawLabel(graphics, ActorRegistry.shortTable[16 + i], 70 + i * 60, 180, 0, 3, 37, 16777112, 4808238);
				}
			}
		}else{
			UiPainter.fillRect(graphics, 60, 135, 120, 70, 16768908, 0);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[102], 120, 167, 3085102, 33);
			for(int i = 0; i < 2; i++){
				if(cursor == i){
					drawLabel(graphics, ActorRegistry.shortTable[16 + i], 70 + i * 60, 180, 16187347, 3, 37, 6783557, 4808238);
				}else{
					drawLabel(graphics, ActorRegistry.shortTable[16 + i], 70 + i * 60, 180, 0, 3, 37, 16777112, 4808238);
				}
			}
		}
	}

	/**
	 * Main material slot on the left and one socket per choice on the right, 33 pixels apart;
	 * sockets without a material show placeholder text 67.
	 */
	private static void drawForgeSlots(Graphics graphics){
		drawLabel(graphics, ActorRegistry.shortTable[40], originX, 42, 0, 3, 48, 16777112, 4808238);
		UiPainter.fillRect(graphics, originX, 61, 48, 48, 16768908, 0);
		// The slot frame style depends on whether the row is 0 and the cursor is on the main slot;
		// sockets below use the same rule with cursor - 1.
		UiPainter.drawFrame(graphics, originX + 12, 73, 24, 24, tabIndex == 0 ? cursor == 0 ? 2 : 3 : 3);
		if(targetId < 0){
			UiPainter.drawText(graphics, ActorRegistry.shortTable[67], originX + 24, 85, 3085102, 3);
		}else{
			short icon;
			// Record targets take their icon from MapData.itemTable; item targets from
			// skillTable[5].
			if(targetSubId > -1){
				icon = MapData.itemTable[targetId][MapData.iconColumn];
			}else{
				icon = BattleManager.skillTable[5][targetId % 100][1];
			}
			UiPainter.drawRegion(graphics, MapData.tileSheet, icon % gridColumns * cellSize, icon / gridColumns * cellSize, cellSize, cellSize, 0, originX + 14, 74);
		}
		drawLabel(graphics, ActorRegistry.shortTable[41], originX + 42 + 20, 42, 0, 3, 140, 16777112, 4808238);
		UiPainter.fillRect(graphics, originX + 62, 61, 140, 48, 16768908, 0);
		// choices exists whenever targetId is set, because both are set together in updateCards.
		if(targetId != -1){
			for(int i = 0; i < choices.length; i++){
				UiPainter.drawFrame(graphics, originX + 42 + 33 * i + 28, 74, 24, 24, tabIndex == 0 ? cursor - 1 == i ? 2 : 3 : 3);
				if(choices[i] < 0){
					UiPainter.drawText(graphics, ActorRegistry.shortTable[67], originX + 42 + 33 * i + 40, 86, 16776960, 3);
				}else{
					short icon = BattleManager.skillTable[6][choices[i] % 100][1];
					UiPainter.drawRegion(graphics, MapData.tileSheet, icon % gridColumns * cellSize, icon / gridColumns * cellSize, cellSize, cellSize, 0, originX + 42 + 33 * i + 30, 76);
				}
			}
		}
	}

	/**
	 * Three fire stones 65 pixels apart, with the owned count for each; the highlight shows only
	 * while row 1 is selected.
	 */
	private static void drawFireStones(Graphics graphics){
		UiPainter.drawText(graphics, ActorRegistry.shortTable[125], originX, 130, 0, 6);
		for(int i = 0; i < 3; i++){
			UiPainter.fillRect(graphics, originX + i * 65 + 10, 137, 40, 40, tabIndex == 1 ? i == cursor ? 13599276 : 16768908 : 16768908, 0);
			// Icons 22 to 24, six to a row: icon 22 is column 4, row 3.
			UiPainter.drawRegion(graphics, MapData.tileSheet, (22 + i) % 6 * cellSize, (22 + i) / 6 * cellSize, cellSize, cellSize, 0, originX + i * 65 + 20, 147);
			UiPainter.drawNumber(graphics, actionCounts[i], originX + i * 65 + 35, 160, 2, 0);
		}
	}

	/**
	 * Detail of the highlighted forge slot: the main material as a record or item, a socket's
	 * material, or on row 1 the stone's description. A negative cursor only clears the box.
	 */
	private static void drawForgeDetail(Graphics graphics){
		if(cursor < 0){
			UiPainter.fillRect(graphics, originX, 180, 28 * menuSize, 110, 16768908, 0);
			return;
		}
		if(tabIndex == 0){
			if(cursor == 0){
				if(targetSubId > -1){
					drawCard(graphics, originX, 180, -1, targetId, targetSubId, true, false);
					return;
				}
				drawCard(graphics, originX, 180, 5, targetId, -1, true, false);
				return;
			}
			drawCard(graphics, originX, 180, 6, choices[cursor - 1], -1, true, false);
			return;
		}
		// Text ids for stone kinds come from actionTypes through drawCard's type -2.
		drawCard(graphics, originX, 180, -2, actionTypes[cursor], -1, true, false);
	}

	/**
	 * Forge selection input. Confirm on row 0 opens the material picker for that slot; confirm on
	 * row 1 chooses a stone and moves to phase 1. Down and up switch rows; left and right move the
	 * cursor.
	 */
	private static void updateForgeSelect(){
		if(MainGameCanvas.wasPressed(262144)){
			if(stage == 7){
				closeScreen();
			}else{
				setMenuScreen(0);
			}
			targetId = -1;
			selectedIndex = 0;
			targetSubId = -1;
			return;
		}
		if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
			switch(tabIndex){
				case 0:
					if(cursor == 0){
						// The main material can be a storage record (type 26) or a category 5 item
						// (type 40).
						listItemsSetup(new int[]{26, 40}, new byte[]{0, 5});
						fillEntries(selectedEntry, (byte)5);
					}else{
						listItemsSetup(new int[]{41}, new byte[]{6});
						fillEntries(selectedEntry, (byte)6);
						// Each chosen material is taken out of the copied list through consumeItem
						// on cardRows, not on the bag, so the picker shows only the units still
						// free; compactCards then drops rows that reached -1.
						if(choices != null){
							for(int i = 0; i < choices.length; i++){
								if(choices[i] != -1){
									BattleManager.consumeItem(choices[i], 1, cardRows, cardCount);
								}
							}
						}
						compactCards();
					}
					// Remembered so updateCards knows which slot receives the pick.
					selectedIndex = (byte)cursor;
					openMaterials();
					return;
				case 1:
					if(actionCounts[cursor] <= 0){
						UiPainter.showToast("火石不足", 16711680);
						return;
					}
					// A stone needs a main material, and either an item target or at least one
					// socket filled.
					if(actionCounts[cursor] > 0 && (!noMaterials() || targetId >= 100) && targetId >= 0){
						pendingAction = actionTypes[cursor];
						phase = 1;
						cursor = 0;
						break;
					}
					UiPainter.showToast("请先放入材料", 16711680);
					return;
				default:
					break;
			}
			return;
		}
		// The stone row's bound is the number of stone kinds, 3.
		if(MainGameCanvas.wasPressed(33024)){
			if(tabIndex < 1){
				tabIndex++;
			}
			maxIndex = (byte)actionTypes.length;
			cursor = 0;
			return;
		}
		if(MainGameCanvas.wasPressed(16388)){
			if(tabIndex > 0){
				tabIndex--;
				// Back on the slot row, the bound is the main slot plus the sockets, or only the
				// main slot when nothing is chosen.
				if(targetId != -1){
					maxIndex = (byte)(choices.length + 1);
				}else{
					maxIndex = 1;
				}
				cursor = 0;
				return;
			}
			if(tabIndex == 0 && stage != 7){
				setMenuScreen(0);
				targetId = -1;
				selectedIndex = 0;
				targetSubId = -1;
				return;
			}
		}else if(MainGameCanvas.wasPressed(4112)){
			if(cursor > 0){
				cursor--;
				return;
			}
		}else if(MainGameCanvas.wasPressed(8256) && cursor < maxIndex - 1){
			cursor++;
		}
	}

	/**
	 * Confirm box input: cursor 0 spends the stone and rolls, cursor 1 or mask 262144 go back to
	 * phase 0.
	 */
	private static void updateForgeConfirm(){
		if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
			switch(cursor){
				case 0:
					// Fresh roll results for each socket, sized to choices.
					succeeded = new boolean[choices.length];
					actionCounts[pendingAction]--;
					if(targetSubId < 0){
						// Item targets: stone kind 2 always succeeds; other stones succeed when
						// the roll is at most the success chance in skillTable[5] column 3, so a
						// chance of 60 succeeds on rolls up to 60.
						if(pendingAction == 2){
							rollOutcome(targetId);
							UiPainter.showToast("炼器成功", 14732264);
							setForgePhase(2);
							return;
						}
						if(Bytes.randomRange(0, 100) <= BattleManager.skillTable[5][targetId % 100][3]){
							rollOutcome(targetId);
							UiPainter.showToast("炼器成功", 14732264);
							setForgePhase(2);
							return;
						}
						UiPainter.showToast("炼器失败", 14732264);
						// On a failure only stone kind 0 consumes the target and materials; the
						// other stones lose only the stone.
						if(pendingAction == 0){
							consumeForgeItems();
						}
						// Phase 3 clears the target and sockets; it runs after the consume call,
						// which still reads them.
						setForgePhase(3);
						return;
					}
					// Record targets roll each socket separately; one success is enough to go on.
					rollMaterials();
					if(allFailed()){
						UiPainter.showToast("镶嵌失败", 14732264);
						if(pendingAction == 0){
							consumeMaterials();
						}
						setForgePhase(3);
						return;
					}
					// The successful materials' stat pairs are applied to the target record now,
					// before the result screen.
					applyMaterials(targetId, targetSubId);
					UiPainter.showToast("镶嵌成功", 14732264);
					setForgePhase(2);
					return;
				case 1:
					setForgePhase(0);
					cursor = 0;
					maxIndex = (byte)actionTypes.length;
					break;
				default:
					break;
			}
			return;
		}
		if(MainGameCanvas.wasPressed(262144)){
			setForgePhase(0);
			cursor = 0;
			maxIndex = (byte)actionTypes.length;
			return;
		}
		if(MainGameCanvas.wasPressed(8256)){
			if(cursor == 0){
				cursor++;
				return;
			}
		}else if(MainGameCanvas.wasPressed(4112) && cursor == 1){
			cursor--;
		}
	}

	/**
	 * Result input. Cursor 0 commits: it applies any stat block, consumes the target and all
	 * materials, and adds the result record. Cursor 1 consumes only the failed materials. Both
	 * then reset the forge.
	 */
	private static void updateForgeResult(){
		if(MainGameCanvas.wasPressed(131072) | MainGameCanvas.wasPressed(65568)){
			if(cursor == 0){
				// MapData.statBlock decides which record is added: its own id and level, or for
				// item forges the rolled outcome species at level 0.
				if(MapData.statBlock != null){
					MapData.applyResult(MapData.statBlock);
				}
				consumeForgeItems();
				if(MapData.statBlock != null){
					MapData.addRecord(MapData.statBlock[MapData.idIndex], MapData.statBlock[MapData.levelIndex], 1);
				}else{
					MapData.addRecord(BattleManager.skillTable[targetId / 100][targetId % 100][(pickedIndex << 1) + 3 + 1], 0, 1);
				}
			}else{
				// Choosing option 1 leaves the target and successful materials in place.
				consumeFailedMaterials();
			}
			resetForge();
			return;
		}
		if(MainGameCanvas.wasPressed(8256)){
			if(cursor == 0){
				cursor++;
				return;
			}
		}else if(MainGameCanvas.wasPressed(4112) && cursor == 1){
			cursor--;
		}
	}

	/**
	 * Rolls each filled socket. Stone kind 2 makes every filled socket succeed; otherwise a socket
	 * succeeds when its chance in skillTable[6] column 2 is above the roll, so a chance of 30 wins
	 * on rolls below 30. Empty sockets always fail.
	 */
	private static void rollMaterials(){
		for(int i = 0; i < choices.length; i++){
			if(choices[i] != -1){
				if(pendingAction == 2){
					succeeded[i] = true;
					continue;
				}
				if(BattleManager.skillTable[6][choices[i] % 100][2] > Bytes.randomRange(0, 100)){
					succeeded[i] = true;
					continue;
				}
			}
			succeeded[i] = false;
		}
	}

	/**
	 * True when no socket succeeded, including when there are no sockets.
	 */
	private static boolean allFailed(){
		for(int i = 0; i < succeeded.length; i++){
			if(succeeded[i]){
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies each successful material's (stat, value) pairs from column 3 to the record id at
	 * level. A row of length 7 has (7 - 3) >> 1 = 2 pairs, at columns 3/4 and 5/6.
	 */
	private static void applyMaterials(int id, int level){
		for(int i = 0; i < choices.length; i++){
			if(succeeded[i]){
				for(int j = 0; j < BattleManager.skillTable[choices[i] / 100][choices[i] % 100].length - 2 - 1 >> 1; j++){
					MapData.adjustRecord(id, level, BattleManager.skillTable[choices[i] / 100][choices[i] % 100][2 + (j << 1) + 1],
							BattleManager.skillTable[choices[i] / 100][choices[i] % 100][3 + (j << 1) + 1]);
				}
			}
		}
	}

	/**
	 * Consumes one unit of the target, from the bag or from storage, and one of each socket's
	 * material from the 60 bag slots.
	 */
	private static void consumeForgeItems(){
		if(targetSubId < 0){
			BattleManager.consumeItem(targetId, 1, BattleManager.itemSlots, 60);
		}else{
			MapData.removeRecord(targetId, targetSubId, 1);
		}
		for(int i = 0; i < choices.length; i++){
			BattleManager.consumeItem(choices[i], 1, BattleManager.itemSlots, 60);
		}
	}

	private static void consumeMaterials(){
		for(int i = 0; i < choices.length; i++){
			BattleManager.consumeItem(choices[i], 1, BattleManager.itemSlots, 60);
		}
	}

	/**
	 * Weighted pick among the item's outcomes. Weights at columns 2i + 5 are summed until the
	 * total reaches the roll. Example: weights 50, 30, 20 and roll 65 give totals 50 then 80, so
	 * outcome 1 wins; that species then gets the materials' stats at level 0.
	 */
	private static void rollOutcome(int id){
		int roll = Bytes.randomRange(0, 100);
		int total = 0;
		int length = BattleManager.skillTable[id / 100][id % 100].length;
		for(int i = 0; i < length - 3 - 1 >> 1; i++){
			// When no total reaches the roll, pickedIndex and the records stay as they were.
			if((total += BattleManager.skillTable[id / 100][id % 100][(i << 1) + 4 + 1]) >= roll){
				rollMaterials();
				pickedIndex = i;
				applyMaterials(BattleManager.skillTable[id / 100][id % 100][(i << 1) + 3 + 1], 0);
				return;
			}
		}
	}

	/**
	 * Sets the forge phase and cursor. Phase 0 clears the result block and hides the cursor; 3 is
	 * a reset that ends at phase 0 with no target or sockets.
	 */
	private static void setForgePhase(int newPhase){
		phase = (byte)newPhase;
		cursor = 0;
		switch(newPhase){
			case 0:
				MapData.statBlock = null;
				maxIndex = 1;
				// A cursor of -1 blanks the detail box until a key moves the cursor.
				cursor = -1;
				return;
			case 1:
				return;
			case 2:
				return;
			// Phase 3 is never kept; it always turns into a reset at phase 0.
			case 3:
				phase = 0;
				targetId = -1;
				targetSubId = -1;
				choices = null;
				maxIndex = 1;
				tabIndex = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Compares record (id, level) with record (otherId, otherLevel): statKeys first, then id's
	 * skills, each with an arrow for more, less or equal and the size of the difference. An
	 * otherId of -1 draws only the empty box.
	 */
	private static void drawMapCompare(Graphics graphics, int id, int level, int otherId, int otherLevel, int x, int y){
		UiPainter.fillRect(graphics, x, y, 196, 110, 16768908, 0);
		// Nothing to compare against, so the box stays empty.
		if(otherId == -1){
			return;
		}
		if(id != -1 && level != -1){
			drawLabel(graphics, MapData.speciesNames[id], x + 15, y + 5, 0, 0, 75, 16777112, 4808238);
			int skillCount = BattleScreen.statOf(id, level, MapData.skillCountIndex, (byte)0);
			int column = 1;
			for(int i = 0; i < MapData.statKeys.length + skillCount; i++){
				if(i < MapData.statKeys.length){
					drawLabel(graphics, ActorRegistry.shortTable[MapData.statTextIds[i]], x + 15 + 95 * (column % 2), y + 5 + 17 * (i + 1 >> 1),
							i != 0 ? 16187347 : 0, 0, 75, i != 0 ? 6783557 : 16777112, 4808238);
					if(MapData.statKeys[i] == MapData.elementIndex){
						drawElement(graphics, x + 15 + 36 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1),
								BattleScreen.statOf(id, level, MapData.elementIndex, (byte)0), 3085102, 0);
					}else if(BattleScreen.statOf(id, level, MapData.statKeys[i], (byte)0) > BattleScreen.statOf(otherId, otherLevel, MapData.statKeys[i], (byte)0)){
						UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 14, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
								y + 6 + 17 * (i + 1 >> 1));
						UiPainter.drawNumber(graphics, BattleScreen.statOf(id, level, MapData.statKeys[i], (byte)0) - BattleScreen.statOf(otherId, otherLevel, MapData.statKeys[i], (byte)0),
								x + 15 + 36 + 95 * (column % 2) + 14, y + 8 + 17 * (i + 1 >> 1), 2, 0);
					}else if(BattleScreen.statOf(id, level, MapData.statKeys[i], (byte)0) == BattleScreen.statOf(otherId, otherLevel, MapData.statKeys[i], (byte)0)){
						UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 36, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
								y + 6 + 17 * (i + 1 >> 1));
						UiPainter.drawNumber(graphics, 0, x + 15 + 36 + 95 * (column % 2) + 14, y + 8 + 17 * (i + 1 >> 1), 2, 0);
					}else{
						UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 25, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
								y + 6 + 17 * (i + 1 >> 1));
						UiPainter.drawNumber(graphics, BattleScreen.statOf(otherId, otherLevel, MapData.statKeys[i], (byte)0) - BattleScreen.statOf(id, level, MapData.statKeys[i], (byte)0),
								x + 15 + 36 + 95 * (column % 2) + 14, y + 8 + 17 * (i + 1 >> 1), 2, 0);
					}
					column++;
				}else{
					// Each skill of id is matched to the other record's skill of the same type. A
					// skill the other record lacks, or any skill when it has none, is shown as a
					// full gain at its own level.
					int skill = BattleScreen.statOf(id, level, MapData.skillIndex + (i - MapData.statKeys.length), (byte)0);
					int otherCount;
					// The search stops at the first matching type; the last-index check below
					// handles a type that is never matched.
					if((otherCount = BattleScreen.statOf(otherId, otherLevel, MapData.skillCountIndex, (byte)0)) > 0){
						for(int j = 0; j < otherCount; j++){
							int otherSkill;
							if(MapData.skillType(otherSkill = BattleScreen.statOf(otherId, otherLevel, MapData.skillIndex + j, (byte)0)) == MapData.skillType(skill)){
								if(MapData.skillLevel(skill) > MapData.skillLevel(otherSkill)){
									int diff = MapData.skillLevel(skill) - MapData.skillLevel(otherSkill);
									drawAttribute(graphics, x + 15 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), MapData.skillType(skill),
											(short)diff, 14);
									UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 14, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
											y + 6 + 17 * (i + 1 >> 1));
									break;
								}
								if(MapData.skillLevel(skill) == MapData.skillLevel(otherSkill)){
									drawAttribute(graphics, x + 15 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), MapData.skillType(skill), 0, 14);
									UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 36, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
											y + 6 + 17 * (i + 1 >> 1));
									break;
								}
								int diff = MapData.skillLevel(otherSkill) - MapData.skillLevel(skill);
								drawAttribute(graphics, x + 15 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), MapData.skillType(skill),
										(short)diff, 14);
								UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 25, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
										y + 6 + 17 * (i + 1 >> 1));
								break;
							}
							if(j == BattleScreen.statOf(otherId, otherLevel, MapData.skillCountIndex, (byte)0) - 1){
								byte value = MapData.skillLevel(skill);
								drawAttribute(graphics, x + 15 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), MapData.skillType(skill), (short)value,
										14);
								UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 14, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
										y + 6 + 17 * (i + 1 >> 1));
								break;
							}
						}
					}else{
						byte value = MapData.skillLevel(BattleScreen.statOf(id, level, MapData.skillIndex + (i - MapData.statKeys.length), (byte)0));
						drawAttribute(graphics, x + 15 + 95 * (column % 2), y + 6 + 17 * (i + 1 >> 1), MapData.skillType(skill), (short)value, 14);
						UiPainter.drawRegion(graphics, ActorRegistry.arrowImage, 14, 0, 11, 11, 0, x + 15 + 36 + 95 * (column % 2),
								y + 6 + 17 * (i + 1 >> 1));
					}
					column++;
				}
			}
			return;
		}
	}

	/**
	 * Number of sockets that passed their roll; it reads succeeded, so it needs a forge to have
	 * been confirmed.
	 */
	public static short successCount(){
		int count = 0;
		for(int i = 0; i < succeeded.length; i++){
			if(succeeded[i]){
				count++;
			}
		}
		return (short)count;
	}

	/**
	 * Clears the forge after a result. Stage 0 goes back to the tab bar; stage 7 has only the
	 * forge, so it stays on screen 4 with the cursor on the main slot.
	 */
	private static void resetForge(){
		targetId = -1;
		targetSubId = -1;
		choices = null;
		maxIndex = 1;
		tabIndex = 0;
		if(stage != 7){
			setMenuScreen(0);
		}else{
			setMenuScreen(4);
		}
		setForgePhase(0);
		// setForgePhase(0) left the cursor at -1; stage 7 puts it back on the main slot at once.
		if(stage == 7){
			cursor = 0;
		}
	}

	/**
	 * Consumes one unit of each socket whose roll failed; successful materials stay in the bag.
	 */
	private static void consumeFailedMaterials(){
		for(int i = 0; i < succeeded.length; i++){
			if(!succeeded[i]){
				BattleManager.consumeItem(choices[i], 1, BattleManager.itemSlots, 60);
			}
		}
	}

	/**
	 * A selected tab uses the 36 by 18 region with centred text; others use the 28 by 15 region
	 * below it.
	 */
	private static void drawTab(Graphics graphics, int x, int y, boolean selected, int index, int color){
		if(selected){
			UiPainter.drawRegion(graphics, panelImage, 0, 0, 36, 18, 0, x, y);
			UiPainter.drawText(graphics, ActorRegistry.shortTable[menuIds[index]], x + 19, y + 9, color, 3);
			return;
		}
		UiPainter.drawRegion(graphics, panelImage, 0, 19, 28, 15, 0, x, y);
		UiPainter.drawText(graphics, ActorRegistry.shortTable[menuIds[index]], x + 14, y + 8, color, 3);
	}

	/**
	 * Draws a one-line panel, then text when anchor is 0 (left, 4-pixel inset) or 3 (centred).
	 * Other anchors draw only the panel, which is how drawIngredientHeader draws empty boxes with
	 * null text.
	 */
	private static void drawLabel(Graphics graphics, short[] text, int x, int y, int color, int anchor, int width, int fillColor, int borderColor){
		UiPainter.resetClip(graphics);
		UiPainter.drawPanel(graphics, x, y, width, 1, borderColor, fillColor);
		// The clip is reset first, because drawCursorAt leaves the clip around the cursor.
		switch(anchor){
			case 0:
				UiPainter.drawText(graphics, text, x + 4, y + 1, color, 0);
				return;
			case 3:
				UiPainter.drawText(graphics, text, x + (width >> 1), y + 7, color, 3);
				break;
			default:
				break;
		}
	}

	/**
	 * Two empty boxes, 60 and 100 pixels wide, behind an ingredient row.
	 */
	private static void drawIngredientHeader(Graphics graphics, int x, int y, int fillColor){
		drawLabel(graphics, null, x, y, 16187347, -1, 60, fillColor, 4808238);
		drawLabel(graphics, null, x + 75, y, 16187347, -1, 100, fillColor, 4808238);
	}

	/**
	 * Goes back to the equipment page after a pick, with the cursor on the remembered slot, the
	 * page's bound (three slots or the grid height) and the comparison turned off.
	 */
	private static void returnToEquip(int page){
		setMenuScreen(2);
		cursor = selectedIndex;
		mode = 0;
		tabIndex = (byte)page;
		showingDetail = false;
		switch(page){
			case 0:
				maxIndex = 3;
				return;
			case 1:
				maxIndex = MapData.gridHeight;
				break;
			default:
				break;
		}
	}

	/**
	 * Remembers the slot and opens the card grid without refilling it, because mode 2 makes
	 * setMenuScreen keep the cards already filled. mode then becomes 3 + page before tabIndex
	 * moves to row 1; both run even when the list is empty.
	 */
	private static void beginSelect(){
		selectedIndex = (byte)cursor;
		if(cardCount <= 0){
			UiPainter.showToast("没有可选物品", 14732264);
		}else{
			mode = 2;
			setMenuScreen(3);
		}
		// Reads tabIndex before the next line changes it, so page 0 gives mode 3 and page 1 gives
		// mode 4.
		mode = (byte)(3 + tabIndex);
		tabIndex = 1;
	}

	/**
	 * True only while picking equipment (mode 3) with the cursor on a real card in the grid.
	 */
	private static boolean hasComparison(){
		if(cardCount > (tabIndex - 1) * 6 + cursor && tabIndex > 0 && mode == 3){
			return true;
		}
		return false;
	}

	/**
	 * Clips to the cursor image before drawing it. The clip stays set, so later drawing goes
	 * through drawLabel or resetClip.
	 */
	private static void drawCursorAt(Graphics graphics, int x, int y){
		UiPainter.setClip(graphics, x, y, cursorImage.getWidth(), cursorImage.getHeight());
		UiPainter.drawImage(graphics, cursorImage, 0, x, y, 0);
	}

	/**
	 * Only the seven-tab bar of stage 0 is drawn. The highlighted tab is 36 wide and 3 pixels
	 * higher; the others are 28 wide, so the bar is 6 * 28 + 36 = 204 wide. Two end pieces close
	 * it, the right one mirrored with DirectGraphics.FLIP_HORIZONTAL.
	 */
	private static void drawTabs(Graphics graphics){
		if(menuSize > 5){
			int offset = 0;
			for(int i = 0; i < menuSize; i++){
				// offset adds each tab's width, so every tab after the highlighted one moves 8
				// pixels right.
				drawTab(graphics, originX - 4 + offset, (menuIndex == i ? 17 : 20) + 0, menuIndex == i, i, 3085102);
				offset += menuIndex == i ? 36 : 28;
			}
			graphics.setColor(16768908);
			UiPainter.drawRegion(graphics, panelImage, 29, 18, 20, 18, 0, originX - 8, 29);
			// The right end piece is placed from the total width offset.
			UiPainter.drawRegion(graphics, panelImage, 29, 18, 20, 18, DirectGraphics.FLIP_HORIZONTAL, originX - 20 + offset, 29);
		}
	}

	/**
	 * Draws the screen cursor only when no popup, toast, dialog or restore panel is open; each
	 * position repeats the layout numbers of the matching draw method.
	 */
	private static void drawCursor(Graphics graphics){
		if(!listOpen && !slotPicking && !amountPicking && !confirmOpen && !UiPainter.toastVisible && !UiPainter.dialogVisible && !upgradePanel){
			draw: switch(screenState){
				case 0:
					// Tab positions step by 28, as drawTabs places the narrow tabs.
					drawCursorAt(graphics, originX + menuIndex * 28 - 10, 26);
					return;
				case 1:
					return;
				case 2:
					switch(tabIndex){
						case 0:
							drawCursorAt(graphics, 88 + 12 * (cursor + 1) + cursor * 24, 86);
							break draw;
						case 1:
							{
								int space = (240 - originX) / 12;
								drawCursorAt(graphics, originX + space * (cursor + 1) + cellSize * cursor - 16, 150);
								break;
							}
						default:
							break;
					}
					return;
				case 3:
					if(tabIndex == 0){
						drawCursorAt(graphics, entrySpacing + originX + (entrySpacing + 36) * selectedEntry - 10, 53);
						return;
					}
					// The grid row on screen is tabIndex - 1 - pageOffset, the same row
					// drawCardGrid highlights.
					drawCursorAt(graphics, originX + cursor * 28, 48 + (tabIndex - 1 - pageOffset) * 28 + 45 + 0);
					return;
				case 4:
					switch(phase){
						case 0:
							if(tabIndex == 0){
								switch(cursor){
									case 0:
										drawCursorAt(graphics, originX + 3, 93);
										break;
									default:
										drawCursorAt(graphics, originX + 45 + 33 * (cursor - 1) + 21, 93);
										break;
								}
								break draw;
							}
							drawCursorAt(graphics, originX + cursor * 65 + 5, 155);
							break draw;
						case 1:
							drawCursorAt(graphics, 62 + cursor * 60, 186);
							break;
						case 2:
							drawCursorAt(graphics, originX + 13 + cursor * 100, 150);
							break draw;
						default:
							break;
					}
					return;
				case 5:
					{
						if(mode == 1){
							return;
						}
						if(mode == 2){
							drawCursorAt(graphics, 62 + selectedOption * 60, 186);
							return;
						}
						// Uses the same three windowing cases as drawRecipeList, so the cursor
						// sits on the highlighted row.
						if(listCount <= smallRows >> 1){
							drawCursorAt(graphics, 40, 48 + 28 * tabIndex + 16 + 0);
							return;
						}
						if(tabIndex >= BattleManager.slotStates.length - (smallRows >> 1)){
							int first = BattleManager.slotStates.length - smallRows;
							drawCursorAt(graphics, 40, 48 + 28 * (tabIndex - first) + 16 + 0);
							return;
						}
						int first = tabIndex <= smallRows >> 1 ? 0 : tabIndex - (smallRows >> 1);
						drawCursorAt(graphics, 40, 48 + 28 * (tabIndex - first) + 16 + 0);
						return;
					}
				case 6:
					{
						if(ownedCount <= visibleRows >> 1){
							drawCursorAt(graphics, originX + 25, 48 + 28 * tabIndex + 33 + 0);
							return;
						}
						if(tabIndex >= MainGameCanvas.saveSlots.length - (visibleRows >> 1)){
							int first = MainGameCanvas.saveSlots.length - visibleRows;
							drawCursorAt(graphics, originX + 25, 48 + 28 * (tabIndex - first) + 33 + 0);
							return;
						}
						int first = tabIndex <= visibleRows >> 1 ? 0 : tabIndex - (visibleRows >> 1);
						drawCursorAt(graphics, originX + 25, 48 + 28 * (tabIndex - first) + 33 + 0);
						return;
					}
				case 7:
					if(tabIndex == 0){
						drawCursorAt(graphics, 63, 160 - (categoryIds.length >> 1) * 38 + cursor * 38 + 20);
					}
					break;
				default:
					break;
			}
			return;
		}
	}
}
