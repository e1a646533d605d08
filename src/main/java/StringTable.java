/**
 * Holds a kind byte and string rows; the constructor sets neither.
 */
public final class StringTable {
	public byte kind;
	public String[][] rows;

	public StringTable(EventScript script) {

	}
}
