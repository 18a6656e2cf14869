/*
 * Keeps the item data as static arrays indexed by the column constants. itemTable holds one row
 * per item id and level, and recordTable holds inventory stacks as row copies shifted right by
 * one, with the stack count at index 0. tileGrid holds equipped rows in slots below gridCapacity,
 * and statBlock holds one modified copy of a row. Lookups match rows on the idIndex and levelIndex
 * columns, so itemTable must be loaded before any add, load or adjust call. Modifier entries after
 * extraSlot carry a type flag in the high byte and an amount in the low byte.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static storage for the equipment slots, the item record table and the
// per-item stat modifiers.
public final class MapData {
	/**
	 * Each gauge line is lineWidth >> 1 = 1 pixel high, and drawGauge stacks two of them.
	 */
	private static byte lineWidth = 2;
	public static Image tileSheet = ActorRegistry.loadPngImage("/h/00");
	public static int cellSize = 20;
	public static int boxSize = 24;
	public static byte idIndex = 0;
	public static byte levelIndex = 1;
	// The type/variant columns under the names BattleScreen uses.
	public static final byte typeColumn = idIndex;
	public static final byte variantColumn = levelIndex;
	public static byte levelColumn = 2;
	public static byte gaugeColumn = 3;
	// The item's icon index in tileSheet (6 icons of 20x20 per row).
	public static byte iconColumn = 4;
	public static byte speedColumn = 5;
	public static byte spriteColumn = 6;
	public static byte costColumn = 7;
	public static byte slotCountIndex = 8;
	public static byte usedSlotIndex = 9;
	public static byte maxHpColumn = 10;
	public static byte countSlot = 11;
	// The item's current HP (countSlot) under the name BattleScreen uses.
	public static final byte hpColumn = countSlot;
	public static byte skillSlot = 12;
	// The item's kind (1..5) under the name PlayerStats uses.
	public static final byte elementIndex = skillSlot;
	public static byte attackColumn = 13;
	public static byte defenseColumn = 14;
	public static byte dodgeColumn = 15;
	public static byte critColumn = 16;
	public static byte priceIndex = 17;
	public static byte extraSlot = 18;
	// The same count column under the names BattleScreen and PlayerStats use; entries start at skillIndex.
	public static final byte skillListColumn = extraSlot;
	public static final byte skillCountIndex = extraSlot;
	public static final byte skillIndex = (byte)(extraSlot + 1);
	public static byte maxSlot = maxHpColumn;
	public static byte gridWidth = 19;
	public static byte gridHeight = 5;
	/**
	 * One row per slot; reset and clearAllSlots fill every row with -1 as the empty mark.
	 */
	public static short[][] tileGrid = new short[gridHeight][gridWidth];
	public static short gridCapacity = 5;
	public static byte[] statTextIds = new byte[] { 85, 8, 9, 89, 90, 10, 11 };
	public static byte[] statKeys = new byte[] { elementIndex, attackColumn, defenseColumn, countSlot, costColumn, critColumn, dodgeColumn };
	public static int maxRecords = 40;
	/**
	 * Only rows below recordCount are live stacks. The initial five-short rows are replaced by a
	 * full row copy when a stack is added at index recordCount.
	 */
	public static short[][] recordTable = new short[maxRecords][5];
	public static int recordCount = 0;
	public static short[][] pendingTable = null;
	public static short[][] itemTable;
	// Name (glyph ids) of each item type, loaded with itemTable.
	public static short[][] speciesNames;
	/**
	 * Maps stat types 0 to 5 of adjustRecord, by position, to the attack, defense, max HP, speed,
	 * crit and dodge columns.
	 */
	private static short[] statSlotMap = new short[] { attackColumn, defenseColumn,
			maxHpColumn, speedColumn, critColumn, dodgeColumn };
	public static short noSkill = -1;
	/**
	 * Created on the first stat adjustment as a copy of the matched itemTable row, then changed in
	 * place by every later one; null means no adjustment yet.
	 */
	public static short[] statBlock;

	public static short packId(short high, short low) {
		// The high argument fills bits 8 to 15 and the low one bits 0 to 7, so packId(3, 5) is
		// 0x0305 = 773, and typeOf and variantOf give back 3 and 5.
		return (short)(high << 8 & '\uff00' | low & 255);
	}

	public static short typeOf(short value) {
		// Promotion sign-extends a negative short, but the 0xFF00 mask drops those bits, so the
		// result is 0..255: typeOf((short)0xFF01) is 255.
		return (short)((value & '\uff00') >> 8);
	}

	public static short variantOf(short value) {
		return (short)(value & 255);
	}

	/**
	 * Paints in layers, each over the last: background panel, framed icon, the gauge below the
	 * icon, then the dark tint over the box.
	 */
	public static void drawItemSlot(Graphics g, int slotIndex, int gaugeMax, int gaugeValue, int barValue, int barMax, int x,
            int y) {
		UiPainter.drawPanel(g, x, y, cellSize, cellSize);
		drawIconCell(g, slotIndex, x, y);
		drawGauge(g, x + 2, y + 8, gaugeMax, gaugeValue);
		drawHealthBar(g, x, y, barMax, barValue);
	}

	private static void drawIconCell(Graphics g, int slotIndex, int x, int y) {
		UiPainter.drawFrame(g, x, y, 24, 24, 8);
		BattleScreen.drawSlotCorners(g, x + 1, y + 1);
		// Slot 8 reads the 20-pixel cell at x 40, y 20 of tileSheet, drawn with a 2-pixel inset.
		UiPainter.drawRegion(g, tileSheet, slotIndex % 6 * cellSize, slotIndex / 6 * cellSize, cellSize, cellSize,
				0, x + 2, y + 2);
	}

	private static void drawGauge(Graphics g, int x, int y, int max, int value) {
		// A value of zero or less draws nothing; otherwise max must be nonzero. Value 3 of max 10
		// gives 3 * 20 / 10 = 6 pixels, and value 1 of max 40 rounds to 0 and is drawn 1 wide.
		if(value > 0) {
			UiPainter.fillRect(g, x, y + cellSize, value * cellSize / max > 0 ? value * cellSize / max : 1,
					lineWidth >> 1, 15095595);
			UiPainter.fillRect(g, x, y + cellSize + (lineWidth >> 1),
					value * cellSize / max > 0 ? value * cellSize / max : 1, lineWidth >> 1, 12725806);
		}

	}

	private static void drawHealthBar(Graphics g, int x, int y, int max, int value) {
		// Max must be nonzero; max 10 with value 5 gives (10 - 5) * 24 / 10 = 12 pixels of tint.
		UiPainter.fillScreenTint(g, x, y, boxSize, (max - value) * boxSize / max, 0, 136);
		if(max > value) {
			UiPainter.fillScreenTint(g, x, y, boxSize, boxSize, 0, 136);
		}

	}

	/**
	 * skillLevel keeps the low-byte amount; skillType keeps the high byte unshifted, so it
	 * compares directly with the flags 256 to 8192 used by adjustRecord.
	 */
	public static byte skillLevel(int value) {
		return (byte)(value & 255);
	}

	public static short skillType(int value) {
		return (short)(value & '\uff00');
	}

	/**
	 * These helpers OR one flag into the amount, so an amount of 256 or more carries its own high
	 * bits into the flag byte.
	 */
	private static short setBit8(short value) {
		return (short)('\u0100' | value);
	}

	private static short setBit9(short value) {
		return (short)('\u0200' | value);
	}

	private static short setBit10(short value) {
		return (short)('\u0400' | value);
	}

	private static short setBit11(short value) {
		return (short)('\u0800' | value);
	}

	private static short setBit12(short value) {
		return (short)('\u1000' | value);
	}

	private static short setBit13(short value) {
		return (short)('\u2000' | value);
	}

	/**
	 * A stack with the same id and level grows by amount. Otherwise every matching itemTable row
	 * is copied one place right with amount at index 0, so item column c sits at c + 1. With no
	 * matching row nothing is added.
	 */
	public static void addRecord(int id, int level, int amount) {
		int row;
		if(recordCount == 0) {
			for(row = 0; row < itemTable.length; ++row) {
				if(itemTable[row][idIndex] == id && itemTable[row][levelIndex] == level) {
					recordTable[recordCount] = new short[itemTable[row].length + 1];
					System.arraycopy(itemTable[row], 0, recordTable[recordCount], 1, itemTable[row].length);
					recordTable[recordCount][0] = (short)amount;
					++recordCount;
				}
			}
		} else if(!mergeRecord(id, level, amount)) {
			for(row = 0; row < itemTable.length; ++row) {
				if(itemTable[row][idIndex] == id && itemTable[row][levelIndex] == level) {
					recordTable[recordCount] = new short[itemTable[row].length + 1];
					System.arraycopy(itemTable[row], 0, recordTable[recordCount], 1, itemTable[row].length);
					recordTable[recordCount][0] = (short)amount;
					++recordCount;
				}
			}
		}

	}

	/**
	 * With merge false a new stack is made even when one with the same id and level exists, so
	 * stacks can differ in the current-HP column set from slotValue. With merge true a found stack
	 * absorbs amount and slotValue is ignored.
	 */
	public static void addRecordWithSlot(int id, int level, int amount, int slotValue, boolean merge) {
		int row;
		if(!merge) {
			for(row = 0; row < itemTable.length; ++row) {
				if(itemTable[row][idIndex] == id && itemTable[row][levelIndex] == level) {
					recordTable[recordCount] = new short[itemTable[row].length + 1];
					System.arraycopy(itemTable[row], 0, recordTable[recordCount], 1, itemTable[row].length);
					recordTable[recordCount][countSlot + 1] = (short)slotValue;
					recordTable[recordCount][0] = (short)amount;
					++recordCount;
				}
			}
		} else if(!mergeRecord(id, level, amount)) {
			for(row = 0; row < itemTable.length; ++row) {
				if(itemTable[row][idIndex] == id && itemTable[row][levelIndex] == level) {
					recordTable[recordCount] = new short[itemTable[row].length + 1];
					System.arraycopy(itemTable[row], 0, recordTable[recordCount], 1, itemTable[row].length);
					recordTable[recordCount][countSlot + 1] = (short)slotValue;
					recordTable[recordCount][0] = (short)amount;
					++recordCount;
				}
			}
		}

	}

	/**
	 * Takes the first stack with the same id and level; the current-HP column is not compared.
	 */
	private static boolean mergeRecord(int id, int level, int amount) {
		for(int i = 0; i < recordCount; ++i) {
			if(recordTable[i][idIndex + 1] == id && recordTable[i][levelIndex + 1] == level) {
				recordTable[i][0] = (short)(recordTable[i][0] + amount);
				return true;
			}
		}

		return false;
	}

	public static boolean clearSlot(int slot) {
		int i;
		// Slots at or above gridCapacity are refused with a printed message and false; a cleared
		// slot holds -1 in every column.
		if(slot < gridCapacity) {
			for(i = 0; i < tileGrid[slot].length; ++i) {
				tileGrid[slot][i] = -1;
			}

			return true;
		} else {
			System.out.println("\u5931\u53bb\u6cd5\u5668\u5931\u8d25...");
			return false;
		}
	}

	/**
	 * An amount equal to or above the stack count removes the whole stack instead of leaving zero
	 * or less.
	 */
	public static void removeRecord(int id, int level, int amount) {
		for(int i = 0; i < recordCount; ++i) {
			if(recordTable[i][idIndex + 1] == id && recordTable[i][levelIndex + 1] == level) {
				if(recordTable[i][0] > amount) {
					recordTable[i][0] = (short)(recordTable[i][0] - amount);
					return;
				}

				// Move the last record into the freed place and clear the last one.
				short[] last = new short[recordTable[recordCount - 1].length];
				// The last record is copied into a fresh array so record i does not share the
				// array the loop below fills with -1; sharing it would wipe the moved record.
				// Stack order is not kept.
				System.arraycopy(recordTable[recordCount - 1], 0, last, 0, last.length);
				recordTable[i] = new short[last.length];
				System.arraycopy(last, 0, recordTable[i], 0, last.length);

				// When i is itself the last record, this fill clears the copy and the count drop
				// removes it.
				for(int j = 0; j < recordTable[recordCount - 1].length; ++j) {
					recordTable[recordCount - 1][j] = -1;
				}

				--recordCount;
				return;
			}
		}

	}

	/**
	 * Like removeRecord, but a stack also needs its current-HP column equal to slotValue, so
	 * stacks kept apart by addRecordWithSlot are removed one by one.
	 */
	public static void adjustRecord(int id, int level, int amount, int slotValue) {
		for(int i = 0; i < recordCount; ++i) {
			if(recordTable[i][idIndex + 1] == id && recordTable[i][levelIndex + 1] == level
					&& recordTable[i][countSlot + 1] == slotValue) {
				if(recordTable[i][0] > amount) {
					recordTable[i][0] = (short)(recordTable[i][0] - amount);
					return;
				}

				short[] last = new short[recordTable[recordCount - 1].length];
				System.arraycopy(recordTable[recordCount - 1], 0, last, 0, last.length);
				recordTable[i] = new short[last.length];
				System.arraycopy(last, 0, recordTable[i], 0, last.length);

				for(int j = 0; j < recordTable[recordCount - 1].length; ++j) {
					recordTable[recordCount - 1][j] = -1;
				}

				--recordCount;
				return;
			}
		}

	}

	/**
	 * Copies the row in item layout, with no count column. With duplicate matches the last row
	 * wins, and a slot at or above gridCapacity is ignored.
	 */
	public static void loadSlotFromTable(int id, int level, int slot) {
		if(slot < gridCapacity) {
			for(int row = 0; row < itemTable.length; ++row) {
				if(itemTable[row][idIndex] == id && itemTable[row][levelIndex] == level) {
					tileGrid[slot] = new short[itemTable[row].length];
					System.arraycopy(itemTable[row], 0, tileGrid[slot], 0, itemTable[row].length);
				}
			}
		}

	}

	/**
	 * Turns a record-layout row back into item layout by dropping index 0, the count; gridCapacity
	 * is not checked here.
	 */
	public static void copySlotFrom(int slot, int row, short[][] source) {
		tileGrid[slot] = new short[source[row].length - 1];

		for(int i = 0; i < tileGrid[slot].length; ++i) {
			tileGrid[slot][i] = source[row][i + 1];
		}

	}

	public static void adjustRecord(int id, int level, short statType, short amount) {
		// If no row matches, row stays 0 and the first table row is used.
		int row = 0;

		for(int i = 0; i < itemTable.length; ++i) {
			if(itemTable[i][idIndex] == id && itemTable[i][levelIndex] == level) {
				row = i;
				break;
			}
		}

		// Types 0 to 3 add a percentage of the current statBlock value with integer division, so
		// calls compound: attack 45 with amount 20 gains 45 * 20 / 100 = 9 and becomes 54.
		switch(statType) {
		case 0:
		case 1:
		case 2:
		case 3:
			{
				if(statBlock == null) {
					statBlock = new short[itemTable[row].length];
					System.arraycopy(itemTable[row], 0, statBlock, 0, itemTable[row].length);
				}

				int bonus = statBlock[statSlotMap[statType]] * amount / 100;
				statBlock[statSlotMap[statType]] += bonus;
				return;
			}
		case 4:
		case 5:
			if(statBlock == null) {
				statBlock = new short[itemTable[row].length];
				System.arraycopy(itemTable[row], 0, statBlock, 0, itemTable[row].length);
			}

			// Types 4 and 5 add a flat amount to critColumn and dodgeColumn.
			statBlock[statSlotMap[statType]] += amount;
			return;
		case 256:
		case 512:
		case 1024:
		case 2048:
		case 4096:
		case 8192:
			// Extra modifiers: count at extraSlot, then one entry per type with the type flag in the high byte.
			if(statBlock != null) {
				if(statBlock[extraSlot] <= 0) {
					appendStat(statType, amount, row);
					return;
				}
				for(int i = 0; i < statBlock[extraSlot]; ++i) {
					if(skillType(statBlock[extraSlot + 1 + i]) == statType) {
						statBlock[extraSlot + 1 + i] = (short)(statBlock[extraSlot + 1 + i] + amount);
						return;
					}

					if(i == statBlock[extraSlot] - 1) {
						appendStat(statType, amount, row);
						return;
					}
				}
				break;
			}
			// Without statBlock the table row is searched. A match builds statBlock from the row
			// and stores the table entry plus amount, and no match lets appendStat build it with
			// the new entry.
			if(itemTable[row][extraSlot] <= 0) {
				appendStat(statType, amount, row);
				return;
			}
			for(int i = 0; i < itemTable[row][extraSlot]; ++i) {
				if(skillType(itemTable[row][extraSlot + 1 + i]) == statType) {
					if(statBlock == null) {
						statBlock = new short[itemTable[row].length];
						System.arraycopy(itemTable[row], 0, statBlock, 0, itemTable[row].length);
					}

					statBlock[extraSlot + 1 + i] = (short)(itemTable[row][extraSlot + 1 + i] + amount);
					return;
				}

				if(i == itemTable[row][extraSlot] - 1) {
					appendStat(statType, amount, row);
					return;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Grows statBlock by one short, puts the flagged amount at the end and raises the count at
	 * extraSlot; a count of 2 becomes 3 with the new entry at length - 1.
	 */
	private static void appendStat(short statType, short amount, int row) {
		if(statBlock == null) {
			statBlock = new short[itemTable[row].length + 1];
			System.arraycopy(itemTable[row], 0, statBlock, 0, itemTable[row].length);
		} else {
			short[] old = new short[statBlock.length];
			System.arraycopy(statBlock, 0, old, 0, statBlock.length);
			statBlock = new short[old.length + 1];
			System.arraycopy(old, 0, statBlock, 0, old.length);
		}

		statBlock[extraSlot] = (short)(statBlock[extraSlot] + 1);
		switch(statType) {
		case 256:
			statBlock[statBlock.length - 1] = setBit8(amount);
			break;
		case 512:
			statBlock[statBlock.length - 1] = setBit9(amount);
			break;
		case 1024:
			statBlock[statBlock.length - 1] = setBit10(amount);
			break;
		case 2048:
			statBlock[statBlock.length - 1] = setBit11(amount);
			break;
		case 4096:
			statBlock[statBlock.length - 1] = setBit12(amount);
			break;
		case 8192:
			statBlock[statBlock.length - 1] = setBit13(amount);
		}

	}

	public static void applyResult(short[] item) {
		// The used inlay sockets gain successCount() and are capped at the socket count before the
		// row is compared with the table.
		item[usedSlotIndex] += PlayerStats.successCount();
		if(item[usedSlotIndex] > item[slotCountIndex]) {
			item[usedSlotIndex] = item[slotCountIndex];
		}

		// If every column equals the matched row, or no row matches, the table is left as is.
		for(int row = 0; row < itemTable.length; ++row) {
			if(itemTable[row][idIndex] == item[idIndex] && itemTable[row][levelIndex] == item[levelIndex]) {
				for(int i = 0; i < itemTable[row].length; ++i) {
					if(item[i] != itemTable[row][i]) {
						// A changed item is stored as a new level variant at the end of the table.
						int variants = 0;

						// The new level is the number of rows already holding this id, so three
						// rows with id 7 give level 3; the item array passed in is changed too.
						for(int j = 0; j < itemTable.length; ++j) {
							if(itemTable[j][idIndex] == item[idIndex]) {
								++variants;
							}
						}

						item[levelIndex] = (short)variants;

						short[][] oldTable = new short[itemTable.length][];

						for(int j = 0; j < itemTable.length; ++j) {
							oldTable[j] = new short[itemTable[j].length];
							System.arraycopy(itemTable[j], 0, oldTable[j], 0, itemTable[j].length);
						}

						// The table is replaced by an array one row longer, holding copies of the
						// old rows and the item last.
						itemTable = new short[oldTable.length + 1][];

						for(int j = 0; j < oldTable.length; ++j) {
							itemTable[j] = new short[oldTable[j].length];
							System.arraycopy(oldTable[j], 0, itemTable[j], 0, oldTable[j].length);
						}

						itemTable[oldTable.length] = new short[item.length];
						System.arraycopy(item, 0, itemTable[itemTable.length - 1], 0, item.length);
						return;
					}
				}
			}
		}

	}

	private static void clearAllSlots() {
		// Unlike clearSlot this also fills rows at or above gridCapacity.
		for(int slot = 0; slot < tileGrid.length; ++slot) {
			for(int i = 0; i < tileGrid[slot].length; ++i) {
				tileGrid[slot][i] = -1;
			}
		}

	}

	/**
	 * itemTable, speciesNames, pendingTable and statBlock keep their contents.
	 */
	public static void reset() {
		tileGrid = new short[gridHeight][gridWidth];
		gridCapacity = 5;
		clearAllSlots();
		recordTable = new short[maxRecords][5];
		recordCount = 0;
	}
}
