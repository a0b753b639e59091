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
	int hpPercent;
	int mpPercent;
	int revives;

	/**
	 * Reads one row of the shared table, which loadTable must have set first. The name comes from
	 * string column 0. type is 0 for a consumable and 1 to 5 for an equipment slot; columns 2 to 5
	 * are the percent of maxHp and maxMp and the flat hp and mp a consumable restores; effect is 0
	 * for one member and 1 for all; attack and defense are what equipping adds.
	 */
	public ItemData(int id) {
		this.id = id;
		this.type = table.getInt(id, 1);
		this.hpPercent = table.getInt(id, 2);
		this.mpPercent = table.getInt(id, 3);
		this.health = table.getInt(id, 4);
		this.mana = table.getInt(id, 5);
		this.price = table.getInt(id, 6);
		this.attack = table.getInt(id, 7);
		this.defense = table.getInt(id, 8);
		this.effect = table.getInt(id, 9);
		this.revives = table.getInt(id, 10);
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
