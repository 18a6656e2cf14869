/**
 * Lookup tables that the script event rows index.
 */
public final class Catalog {
	/**
	 * Event-cast index to actor id (script opcode 46, event type 0). It is the identity table,
	 * so event rows name actors by id like every other opcode.
	 */
	public static final byte[] actorIds = new byte[128];

	static {
		// Index i maps to id i for 0..127; no index maps above 127.
		for (int i = 0; i < actorIds.length; i++) {
			actorIds[i] = (byte) i;
		}
	}

	private Catalog() {
	}
}
