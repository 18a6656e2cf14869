/*
 * Static helpers shared across the game: in-place exchange sorts of sprite ids by the sortKey of
 * ActorRegistry.frameSprites or of plain ints, byte packing, clamping, an inclusive random range,
 * and integer sine and cosine. Sine and cosine read one 91-entry table for 0 to 90 degrees and
 * reach every other quadrant by reflection and sign.
 */
import java.util.Random;

public final class Bytes {
	private static Random rng = new Random();
	public static final int[] sineTable;
	static {
		sineTable = new int[] { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
	}

	public static short toUnsigned(byte value) {
		return (short)(value & 255);
	}

	/**
	 * A swap needs both the entry at i and the one at j to be visible, so hidden ids keep their
	 * places. The visible ids are sorted ascending among the other places, in the same array that
	 * is returned.
	 */
	public static int[] sortVisibleByKey(int[] ids) {
		int length = ids.length;

		for(int i = 0; i < length - 1; ++i) {
			if(ActorRegistry.frameSprites[ids[i]].visible) {
				for(int j = i + 1; j < length; ++j) {
					if(ActorRegistry.frameSprites[ids[j]].visible
							&& ActorRegistry.frameSprites[ids[j]].sortKey < ActorRegistry.frameSprites[ids[i]].sortKey) {
						int swap = ids[j];
						ids[j] = ids[i];
						ids[i] = swap;
					}
				}
			}
		}

		return ids;
	}

	public static int[] sortByKey(int[] ids) {
		int length = ids.length;

		for(int i = 0; i < length - 1; ++i) {
			for(int j = i + 1; j < length; ++j) {
				if(ActorRegistry.frameSprites[ids[j]].sortKey < ActorRegistry.frameSprites[ids[i]].sortKey) {
					int swap = ids[j];
					ids[j] = ids[i];
					ids[i] = swap;
				}
			}
		}

		return ids;
	}

	public static int[] sort(int[] values, int count) {
		for(int i = 0; i < count - 1; ++i) {
			for(int j = i + 1; j < count; ++j) {
				if(values[j] < values[i]) {
					int swap = values[j];
					values[j] = values[i];
					values[i] = swap;
				}
			}
		}

		return values;
	}

	public static int packPair(byte high, byte low) {
		// Both bytes go through toUnsigned so a negative low byte is not sign-extended over the
		// high one: packPair((byte)0x12, (byte)0xF0) is 0x12F0.
		return toUnsigned(high) << 8 | toUnsigned(low);
	}

	public static int clamp(int value, int min, int max) {
		// Max is tested first, so when min exceeds max every result is either max or min.
		if(value > max) {
			return max;
		} else {
			return value < min ? min : value;
		}
	}

	public static int randomRange(int low, int high) {
		int value;
		if(high == low) {
			return low;
		} else {
			if(high < low) {
				value = low;
				low = high;
				high = value;
			}

			// Integer.MIN_VALUE negates to itself and the mask turns it into 0.
			if((value = rng.nextInt()) < 0) {
				value = -value & 0x7fffffff;
			}

			// Both ends are included: randomRange(3, 5) takes the value modulo 3 and adds 3,
			// giving 3, 4 or 5.
			return value % (high - low + 1) + low;
		}
	}

	public static final int cos(int degrees) {
		// Degrees must be 0 to 360; each branch reflects into 0..90, so cos(120) is -sineTable[30]
		// and sin(120) is sineTable[60].
		if(degrees <= 90) {
			return sineTable[90 - degrees];
		} else if(degrees <= 180) {
			return -sineTable[degrees - 90];
		} else {
			return degrees <= 270 ? -sineTable[270 - degrees] : sineTable[degrees - 270];
		}
	}

	public static final int sin(int degrees) {
		if(degrees <= 90) {
			return sineTable[degrees];
		} else if(degrees <= 180) {
			return sineTable[180 - degrees];
		} else {
			return degrees <= 270 ? -sineTable[degrees - 180] : -sineTable[360 - degrees];
		}
	}
}
