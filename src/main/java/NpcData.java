public final class NpcData extends Sprite {
	static DataTable table;
	String name;
	String description;
	int id;
	int health;
	int attack;
	int defense;
	int agility;
	int experience;
	int gold;
	int spriteId;
	int targetMode;
	int type;
	int magic;
	int animSequence;

	/**
	 * Only table values are read here; the Sprite part gets no image or frames. loadTable must run
	 * first. A skill's attack is its step (0 attack, 1 heal), defense its level, agility its mp
	 * cost, targetMode 0 for one target and 1 for all, type 0 or 1 heals hp and 2 mp, magic its
	 * power, and description names the effect sprite played at animSequence.
	 */
	public NpcData(int id) {
		this.id = id;
		this.name = table.getString(0, id);
		this.health = table.getInt(id, 1);
		this.attack = table.getInt(id, 2);
		this.defense = table.getInt(id, 3);
		this.agility = table.getInt(id, 4);
		this.experience = table.getInt(id, 5);
		this.gold = table.getInt(id, 6);
		this.spriteId = table.getInt(id, 8);
		this.targetMode = table.getInt(id, 7);
		this.type = table.getInt(id, 9);
		this.magic = table.getInt(id, 10);
		this.animSequence = table.getInt(id, 11);
		this.description = table.getString(1, id);
	}

	public static void loadTable(String path) {
		table = new DataTable(path);
	}
}
