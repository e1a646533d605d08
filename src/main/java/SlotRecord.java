/**
 * A plain record pairing an item id with its count and slot.
 */
final class SlotRecord {
	short itemId;
	byte count;
	byte slot;
}
