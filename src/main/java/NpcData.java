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

	/**
	 * Only table values are read here; the Sprite part gets no image or frames. loadTable must run
	 * first.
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
		this.description = table.getString(1, id);
	}

	public static void loadTable(String path) {
		table = new DataTable(path);
	}
}
