/**
 * Stand-in for the carrier billing service behind the game's SMS purchases (not rebuilt here).
 * It answers unpaid: no purchase is ever granted, unless a test's own call sets it to paid.
 */
public final class Billing {
	private static boolean paid;

	/** For tests only: makes every purchase answer paid (true) or unpaid (false). */
	static void answerPaid(boolean answer) {
		paid = answer;
	}

	/** Asks for the product with this code; true when it was paid. */
	public static boolean purchase(int code) {
		return paid;
	}
}
