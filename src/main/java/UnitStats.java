/**
 * Mutable per-unit record; every field is public and written directly by game logic.
 */
public final class UnitStats {
	public byte level;
	public boolean alive;
	public byte rank;
	public byte type;
	public short attack;
	public short defense;
	public byte moveRange;
	public byte attackRange;
	public byte status;
	public short maxHp;
	public short hp;
	public short maxMp;
	public short mp;
	public boolean ready;
	public short intelligence;
	public short morale;
	public short luck;
	public short experience;
	public short cost;
	public short weight;
	public short agility;
	public short magic;
	public byte stance;
	public short posX;
	public short posY;

	public UnitStats() {
		// A new unit starts not ready until game logic sets the flag.
		ready = false;
	}
}
