public final class NpcData extends Sprite {
	static DataTable table;
	String name;
	String effectFile;
	int id;
	int health;
	int targetSide;
	int skillLevel;
	int mpCost;
	int experience;
	int gold;
	int spriteId;
	int targetMode;
	int effectType;
	int effectPower;
	int animSequence;

	/**
	 * Only table values are read here; the Sprite part gets no image or frames. loadTable must run
	 * first. A skill's targetSide is its step (0 attacks enemies, 1 heals the party), targetMode
	 * 0 for one target and 1 for all, effectType 0 or 1 heals hp and 2 mp, and effectFile names
	 * the effect sprite played at animSequence.
	 */
	public NpcData(int id) {
		this.id = id;
		this.name = table.getString(0, id);
		this.health = table.getInt(id, 1);
		this.targetSide = table.getInt(id, 2);
		this.skillLevel = table.getInt(id, 3);
		this.mpCost = table.getInt(id, 4);
		this.experience = table.getInt(id, 5);
		this.gold = table.getInt(id, 6);
		this.spriteId = table.getInt(id, 8);
		this.targetMode = table.getInt(id, 7);
		this.effectType = table.getInt(id, 9);
		this.effectPower = table.getInt(id, 10);
		this.animSequence = table.getInt(id, 11);
		this.effectFile = table.getString(1, id);
	}

	public static void loadTable(String path) {
		table = new DataTable(path);
	}
}
