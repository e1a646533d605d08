/**
 * Skill record; BattleCalc reads power and manaPower by BattleUnit.skillId.
 */
final class TileInfo {
	static byte effectMirrored;
	byte targetType;
	byte cost;
	byte effectId;
	byte area;
	short power;
	byte manaPower;
	byte flags;
}
