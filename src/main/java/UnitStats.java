/**
 * One event of event.bin; every field is public and written directly by the event script.
 */
public final class UnitStats {
	public byte eventType;
	public boolean chained;
	public byte facing;
	public byte mode;
	public short spriteIndex;
	public short tile;
	public byte unitIndex;
	public byte scrollDirection;
	public byte scrollDistance;
	public short scrollSteps;
	public short stage;
	public short eventId;
	public short mp;
	public boolean ready;
	public short minStage;
	public short maxStage;
	public short dialogId;
	public short experience;
	public short itemId;
	public short itemCount;
	public short agility;
	public short music;
	public byte stance;
	public short posX;
	public short posY;

	public UnitStats() {
		// A new event starts not ready until game logic sets the flag.
		ready = false;
	}
}
