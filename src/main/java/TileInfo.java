final class TileInfo {
	/**
	 * Static, so one value is shared by every tile rather than held per tile.
	 */
	static byte defaultTerrain;
	byte targetType;
	byte cost;
	byte effectId;
	byte bonus;
	short moveCost;
	byte owner;
	byte flags;
}
