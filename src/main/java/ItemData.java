public final class ItemData {
	static DataTable table;
	int id;
	String name;
	int type;
	int price;
	int attack;
	int defense;
	int health;
	int mana;
	int effect;
	int icon;
	int level;
	int flags;
	int count;

	/**
	 * Reads one row of the shared table, which loadTable must have set first. The name comes from
	 * string column 0.
	 */
	public ItemData(int id) {
		this.id = id;
		this.type = table.getInt(id, 1);
		this.price = table.getInt(id, 2);
		this.attack = table.getInt(id, 3);
		this.defense = table.getInt(id, 4);
		this.health = table.getInt(id, 5);
		this.mana = table.getInt(id, 11);
		this.effect = table.getInt(id, 12);
		this.icon = table.getInt(id, 15);
		this.level = table.getInt(id, 16);
		this.flags = table.getInt(id, 21);
		this.name = table.getString(0, id);
		this.count = 1;
	}

	public static void loadTable(String path) {
		table = new DataTable(path);
	}
}
