/*
 * Runs a script-driven game screen. Each script line starts with a three-digit code, and
 * runScriptCommand sends it to handlers for maps, sprites, dialogs, shops, inventory, fades and
 * screen effects. Most state is static and shared. inventory holds ItemData entries with a loaded
 * count; the shop, sell, use and equip paths change those counts and then rebuild their Menu
 * strings from them. Opening a menu saves the current state (or stage) in the menu's returnState
 * before switching to a new state number, and closing restores it. loadScript fills dialogLines
 * from a "/script" resource, and dialogIndex walks through those lines.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class AppState extends BaseCanvas implements Runnable {
    /**
     * Each element is an int[3] of {x, y, speed}, created and advanced by drawSnowflakes.
     */
    Vector snowflakes = new Vector();// 存放雪花
    /**
     * With counterB, set by setStage (script code 032); drawSnowflakes animates only when counterA
     * is 1 and counterB is 0.
     */
    int counterA;
    int counterB;
    /**
     * Sprite drawn at screen centre by drawDialog; showDialog creates it once and reuses it until
     * a call with no file name clears it.
     */
    Sprite cursorSheet;
    static int fadeTimer;// 淡化计时器
    /**
     * startFade reads the parity of the current value to decide whether to store the new target or
     * target + 1.
     */
    static int fadeTarget;
    static int stage;
    static int frameB;
    /**
     * While true, startFade ignores new requests, so a running effect is never restarted midway.
     */
    static boolean shaking;  // 淡化进行中
    static int shakeAmount;// 淡化步长
    int backgroundColor = -1; // 屏幕清理颜色 (-1为不清理)
    /**
     * Wipe offset subtracted from every column's width in drawScrollEffect; kept between 0 and
     * columnWidth + columns.
     */
    int rowCount;
    int columnCount;// 每帧的移动步长
    /**
     * Zero turns the column wipe off; any other value lets drawScrollEffect paint it.
     */
    int pageIndex;
    /**
     * Nominal column width in pixels for the wipe; for example, a 240-pixel screen gives 240 / 15
     * = 16 columns.
     */
    int pageSize = 15;
    static int battleMonsterId;
    static int battleKind;
    static int formation;
    static int battleMode;
    static int cursorPos;
    static int flashLimit = 10;
    public static Menu currentMenu;
    public static DataTable buyData;
    Menu auxMenuA; // 出售确认菜单
    Menu auxMenuB; // 购买确认菜单
    static Vector shopItems; // 商店物品列表
    static int lastDialog; // 脚本中 "010" 行的位置 (-1:没有)
    static NpcData npcTable;
    static int activeUnitIndex;
    static int activeSlot;
    static int bagOffset;
    static int battleSourceUnit;
    static int attackerIndex;
    static int defenderIndex;
    static boolean battleStarted;
    static int animStep;
    static int animMax;
    static final String[] menuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "游戏设置", "退出游戏"};
    static final String[] menuLabels;
    static Menu mainMenu;
    static Menu helpMenu;
    static Menu aboutMenu;
    static Menu skillMenu;
    static Menu useMenu;
    static Menu itemMenu;
    static Menu battleMenu;
    static Menu bagMenu;
    static Menu dialogMenu;
    static Vector activeUnits;
    static Vector dialogLines;
    static Vector inventory;
    /**
     * Current screen state number; menus copy it into returnState so closing can come back to it.
     */
    byte state;
    static int frameCounter;
    static int activeIndex; // 当前选中角色编号
    static Unit[] actors;
    static String currentScriptName;// 当前运行的脚本文件名, null:不是编号脚本
    int gold; // 钱数
    /**
     * Set by script code 042: true for an argument of zero or less, false for a positive one.
     */
    static boolean inputLocked;
    /**
     * Receives useMenu's returnState when the use menu closes because no matching items are left.
     */
    int popupTimer;
    int score;
    static int inputLock;
    int dialogIndex; // 当前处理到的脚本行号
    static int tileWidth; // 区块宽度
    static int tileHeight;    // 区块高度
    static int offsetX;
    static int offsetY;
    BattleListener battleListener;
    static Menu extraMenu2;
    /**
     * Set directly from the first argument of script code 019.
     */
    int dialogBudget;
    /**
     * Holds the first argument of script code 001 when that argument does not parse as a number.
     */
    String messageText;

    /**
     * Sells one unit of itemId and adds half its duration value to gold (duration 30 gives 15).
     * When the count reaches zero, the entry is removed, state returns from the sell confirmation
     * and that menu is dropped. The sell list strings are then rebuilt.
     */
    private void consumeItem(int itemId) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData item = (ItemData) inventory.elementAt(i);
            if (item.id == itemId && item.loaded > 0) {
                item.loaded--;
                gold += item.duration / 2;
                if (item.loaded <= 0) {
                    // Stepping i back keeps the loop on the element that slid into the freed
                    // position.
                    inventory.removeElementAt(i--);
                    state = auxMenuA.returnState;
                    auxMenuA = null;
                }
                // Lines repeat openSellList's format, so the list shows the new count and the half
                // price.
                if (inventory.size() > 0) {
                    String strings[] = new String[inventory.size()];
                    for (int j = 0; j < inventory.size(); j++) {
                        ItemData entry = (ItemData) inventory.elementAt(j);
                        strings[j] = new StringBuffer().append(entry.name).append(" x").append(entry.loaded).
                                append(" $").append(entry.duration / 2).toString();
                    }
                    // returnState is saved before any rebuild, because a freshly built Menu would
                    // not carry it.
                    int returnState = dialogMenu.returnState;
                    // A removed entry changes the line count, so a new Menu is built; otherwise
                    // only the strings are swapped in place.
                    if (item.loaded <= 0) {
                        dialogMenu = new Menu(0, 0, null, strings, 4);
                    } else {
                        dialogMenu.items = strings;
                    }
                    dialogMenu.returnState = (byte) returnState;
                }
            }
        }
        // Once nothing is left, both sell menus close, state returns to where the sell list was
        // opened from, and a popup is shown.
        if (inventory.size() <= 0) {
            state = dialogMenu.returnState;
            dialogMenu = null;
            auxMenuA = null;
            addPopupBox("已无任何物品!", 20);
        }
    }

    private void setStage(int a, int b) {
        counterA = a;
        counterB = b;
    }

    /**
     * Each call adds one flake at a random x, 30 pixels above the top, with a random speed of
     * about 2 to 10. Every flake is drawn as a 5×5 white circle and then moved: speed 6 moves it 6
     * down and 3 right. A flake is dropped once it passes the bottom or right edge.
     */
    private void drawSnowflakes(Graphics graphics) {
        switch (counterA) {
            case 1:
                switch (counterB) {
                    case 0: {
                        if (frameCounter % 1 == 0) {
                            int x = randomRange(-20, width - 20);
                            int origin = 0;
                            int speed = randomRange(2, 10);
                            int[] is = {x, -30, speed};
                            snowflakes.addElement(is);
                        }
                        graphics.setColor(16777215);
                        for (int i = 0; i < snowflakes.size(); i++) {
                            int[] is = (int[]) snowflakes.elementAt(i);
                            graphics.fillArc(is[0], is[1], 5, 5, 0, 360);
                            is[1] += is[2];
                            is[0] += is[2] / 2;
                            if (is[1] > height || is[0] > width) {
                                snowflakes.removeElementAt(i);
                            }
                        }
                        break;
                    }
                }
        }
    }

    /**
     * A null or empty file name clears the sprite. Otherwise a sprite is built only if none
     * exists, so a different file name while one is shown keeps the old sheet and changes only its
     * sequence.
     */
    private void showDialog(String fileName, String str, int sum, int sequence) {
        if (fileName != null && !fileName.equals("")) {
            if (cursorSheet == null) {
                cursorSheet = new Sprite(fileName, str, sum);
            }
            cursorSheet.setSequence(sequence);
        } else {
            cursorSheet = null;
        }
    }

    private void drawDialog(Graphics graphics) {
        if (cursorSheet != null) {
            cursorSheet.draw(graphics, width / 2, height / 2);
        }
    }

    /**
     * Starts a timed effect with step amount and resets fadeTimer. With fadeTarget even, target is
     * stored as given; with it odd, target + 1 is stored, so 4 becomes 5.
     */
    private static void startFade(int target, int amount) {
        if (shaking) {
            return;
        }
        shakeAmount = amount;
        shaking = true;
        fadeTimer = 0;
        if (fadeTarget % 2 == 0) {
            fadeTarget = target;
        } else {
            fadeTarget = target + 1;
        }
    }

    /**
     * Maps a script code to an RGB fill: -1 turns clearing off, 0 is black, 1 is white (0xFFFFFF),
     * 2 is red (0xFF0000). Any other code leaves the colour unchanged.
     */
    private void setBackgroundColor(int value) {
        switch (value) {
            case -1:
                backgroundColor = -1;
                break;
            case 0:
                backgroundColor = 0;
                break;
            case 1:
                backgroundColor = 16777215;
                break;
            case 2:
                backgroundColor = 16711680;
                break;
        }
    }

    /**
     * Clears the whole screen in backgroundColor unless clearing is off (-1).
     */
    private void drawBackground(Graphics graphics) {
        if (backgroundColor != -1) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, width, height);
        }
    }

    /**
     * A positive scroll starts the offset at 0, so the black columns cover the screen and then
     * shrink away. A negative scroll starts at the maximum, so they grow until they cover it. Page
     * 0 only disables the effect and leaves the other fields alone.
     */
    private void setScrollEffect(int page, int scroll) {
        pageIndex = page;
        if (page != 0) {
            columnCount = scroll;
            if (columnCount > 0) {
                rowCount = 0;
            }
            if (columnCount < 0) {
                // For a 240-pixel screen: 16 columns, 240 / 16 = 15, and the start offset is 15 +
                // 16 = 31.
                int columns = width / pageSize;
                rowCount = width / columns + columns;
            }
        }
    }

    /**
     * Paints one black bar per column, starting at i * columnWidth, with width columnWidth -
     * rowCount + i. The + i makes later columns slightly wider, so they open or close one after
     * another. After drawing, the offset moves by columnCount and is clamped. For 16 columns of 15
     * pixels with a step of 2, an offset going from 0 to 31 takes 16 frames.
     */
    private void drawScrollEffect(Graphics graphics) {
        if (pageIndex == 0) {
            return;
        }

        int columns = width / pageSize;
        int columnWidth = width / columns;
        int screenHeight = height;

        for (int i = 0; i < columns; i++) {
            graphics.setColor(0);
            graphics.fillRect(i * columnWidth, 0, columnWidth - rowCount + i, screenHeight);
        }

        rowCount = rowCount + columnCount;

        if (rowCount < 0) {
            rowCount = 0;
        }
        // At the upper bound every width is i - columns, which is at most zero, so nothing black
        // is drawn.
        if (rowCount > columnWidth + columns) {
            rowCount = columnWidth + columns;
        }
    }

    /**
     * An item already held only gets its loaded count raised. A new entry is added only for an id
     * inside ItemData.table's row range; other ids are dropped silently.
     */
    private static void addItem(int id) {
        boolean bool = true;
        for (int i = 0; i < inventory.size(); i++) {
            ItemData data = (ItemData) inventory.elementAt(i);
            if (data.id == id) {
                data.loaded++;
                bool = false;
                break;
            }
        }
        if (bool && (id >= 0 && id < ItemData.table.rowCount)) {
            ItemData data = new ItemData(id);
            inventory.addElement(data);
        }
    }

    /**
     * Value 0 marks a consumable. It adds rarity HP and bonus MP as flat amounts, plus weight
     * percent of maxHp and type percent of maxMp, then caps both at their maximums. For example,
     * maxHp 200, rarity 30 and weight 10 give 30 + 20 = 50 HP. Values 1 to 5 equip into slot value
     * - 1. Either way one unit leaves the inventory, and open menus are refreshed.
     */
    private void useItem(int index, ItemData item) {
        if (item.value == 0) {
            actors[index].hp += item.rarity;
            actors[index].mp += item.bonus;
            actors[index].hp += actors[index].maxHp * item.weight / 100;
            actors[index].mp += actors[index].maxMp * item.type / 100;
            if (actors[index].hp > actors[index].maxHp) {
                actors[index].hp = actors[index].maxHp;
            }
            if (actors[index].mp > actors[index].maxMp) {
                actors[index].mp = actors[index].maxMp;
            }
        } else if (item.value >= 1 && item.value <= 5) {
            int slot = item.value - 1;
            // Zero marks an empty slot here, so the new item's stats are only added.
            if (actors[index].equipment[slot] == 0) {
                actors[index].equipment[slot] = item.id;
                applyItemStats(index, item.id, 0);

            } else {
                // The old piece goes back to the bag and its stats are subtracted before the new
                // one is stored, so attack and defense never count both.
                addItem(actors[index].equipment[slot]);
                applyItemStats(index, actors[index].equipment[slot], -1);
                actors[index].equipment[slot] = item.id;
                applyItemStats(index, item.id, 0);
            }
        }
        // Runs after equipping, so the equipped item's own unit is what leaves the inventory.
        removeItem(item);

        if (useMenu != null) {
            refreshUseMenu();
        }
        if (battleMenu != null) {
            refreshItemMenu();
        }
    }

    /**
     * Decrements the matching entry and removes it at zero. When an entry goes, an open use menu
     * shrinks its extra count first, then its base count, and recomputes totalCount. If the whole
     * bag empties, that menu closes.
     */
    private void removeItem(ItemData item) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData data2 = (ItemData) inventory.elementAt(i);
            if ((data2.id == item.id) && (data2.loaded > 0)) {
                data2.loaded--;
                if (data2.loaded <= 0) {
                    inventory.removeElementAt(i--);
                    if (useMenu != null) {
                        if (useMenu.extraCount > 0) {
                            useMenu.extraCount--;
                        } else if (useMenu.baseCount > 0) {
                            useMenu.baseCount--;
                        }
                        useMenu.totalCount = useMenu.baseCount + useMenu.extraCount;
                        if (inventory.size() == 0) {
                            popupTimer = useMenu.returnState;
                            useMenu = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the sign of multiplier matters: zero or more adds rangeMin to attack and rangeMax to
     * defense, and a negative value subtracts them. Stats come from a fresh ItemData built from
     * the id, not from an inventory instance.
     */
    private static void applyItemStats(int index, int itemId, int multiplier) {
        ItemData temp = new ItemData(itemId);
        if (multiplier >= 0) {
            actors[index].attack += temp.rangeMin;
            actors[index].defense += temp.rangeMax;
        } else {
            actors[index].attack -= temp.rangeMin;
            actors[index].defense -= temp.rangeMax;
        }
    }

    /**
     * key is a '+'-separated list of item value codes, so "1+2" lists every held item whose value
     * is 1 or 2. If any match, a three-column scrollable menu opens, the old stage is saved and
     * stage becomes 17; otherwise a popup is shown.
     */
    private void openItemMenu(String key) {
        int count;
        if ((count = countMatchingItems(key)) > 0) {
            ItemData[] items = getMatchingItems(key);
            // The array is sized by countMatchingItems, which applies the same filter as
            // getMatchingItems, so both lengths agree.
            String[] strings = new String[count];
            for (int i = 0; i < items.length; i++) {
                strings[i] = new StringBuffer().append(items[i].name).append(" x ").append(items[i].loaded)
                        .toString();
            }
            itemMenu = new Menu(0, 0, null, strings, 3);
            itemMenu.scrollable = true;
            itemMenu.returnState = (byte) stage;
            stage = 17;
        } else {
            addPopupBox("没有任何物品", 15);
        }
    }

    /**
     * Reads four labels from buyData with getString(0, i) for i 0 to 3, opens them in a
     * four-column menu and moves to state 27, saving the old state.
     */
    private void openMainMenu() {
        String[] strings = new String[4];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = buyData.getString(0, i);
        }
        currentMenu = new Menu(0, 0, null, strings, 4);
        currentMenu.returnState = state;
        state = 27;
    }

    /**
     * Placed 8 pixels below the sell list, so dialogMenu must already exist. It saves the state
     * and switches to 21.
     */
    private void openSellConfirm() {
        String[] strings = {"出售", "取消"};
        auxMenuA = new Menu(0, 0, null, strings, 0);
        auxMenuA.y = dialogMenu.y + dialogMenu.height + 8;
        auxMenuA.returnState = state;
        state = 21;
    }

    /**
     * Lists every held item as name, count and half its duration as the sell price. It saves the
     * state and enters 19, or shows a popup when the bag is empty.
     */
    private void openSellList() {
        if (inventory.size() > 0) {
            String[] strings = new String[inventory.size()];
            for (int i = 0; i < inventory.size(); i++) {
                ItemData data = (ItemData) inventory.elementAt(i);
                strings[i] = new StringBuffer().append(data.name).append(" x").append(data.loaded).append(" $")
                        .append(data.duration / 2).toString();
            }
            dialogMenu = new Menu(0, 0, null, strings, 4);
            dialogMenu.returnState = state;
            state = 19;
        } else {
            addPopupBox("没有任何物品!", 20);
        }
    }

    /**
     * Placed 8 pixels below the shop list, so bagMenu must already exist. It saves the state and
     * switches to 20.
     */
    private void openBuyConfirm() {
        String[] strings = {"购买", "取消"};
        auxMenuB = new Menu(0, 0, null, strings, 0);
        auxMenuB.y = bagMenu.y + bagMenu.height + 8;
        auxMenuB.returnState = state;
        state = 20;
    }

    /**
     * key lists item ids separated by '+', such as "3+7". Each id becomes an ItemData that is
     * appended to shopItems, which is not emptied here. Each line shows the full duration as the
     * buy price, while the sell list uses half. The menu is scrollable, and state becomes 18 after
     * being saved.
     */
    private void openShopList(String key) {
        if (key == null) {
            return;
        }
        String[] ids;
        String[] strings = new String[(ids = splitTextByWidth(key, 9999, '+')).length];
        for (int i = 0; i < ids.length; i++) {
            int itemId = toInt(ids[i]);
            ItemData data = new ItemData(itemId);
            shopItems.addElement(data);
            strings[i] = data.name;
            strings[i] = new StringBuffer().append(strings[i]).append(" $").append(data.duration).toString();
        }

        for (int i = 0; i < strings.length; i++) {
            toInt(ids[i]);
        }
        bagMenu = new Menu(0, 0, null, strings, 4);
        bagMenu.scrollable = true;
        bagMenu.returnState = state;
        state = 18;
    }

    /**
     * Builds the filtered item list for key in three columns, or two once level is 20 or more. It
     * keeps key so refreshUseMenu can rebuild the same filter, and deactivates the calling menu.
     * State is not changed here.
     */
    private void openUseMenu(Menu menu, String key) {
        if (inventory.size() > 0) {
            splitTextByWidth(key, 9999, '+');
            int count = countMatchingItems(key);
            ItemData[] datas = getMatchingItems(key);
            String[] strings = new String[count];
            for (int i = 0; i < datas.length; i++) {
                strings[i] = new StringBuffer().append(datas[i].name).append(" x ").append(datas[i].loaded)
                        .toString();
            }
            int columns = 3;
            if (level >= 20) {
                columns = 2;
            }
            useMenu = new Menu(0, 0, null, strings, columns);
            useMenu.returnState = state;
            useMenu.key = key;
            if (menu != null) {
                menu.setActive(false);
            }
        } else {
            addPopupBox("没有任何物品", 15);
        }
    }

    /**
     * Counts inventory entries whose value equals any of the '+'-separated codes in key; each
     * entry counts at most once because the inner loop breaks on the first hit.
     */
    private static int countMatchingItems(String key) {
        String temp[] = splitTextByWidth(key, 9999, '+');
        int count = 0;

        for (int i = 0; i < inventory.size(); i++) {
            ItemData data = (ItemData) inventory.elementAt(i);
            boolean bool = false;
            for (int j = 0; j < temp.length; j++) {
                if (data.value == toInt(temp[j])) {
                    bool = true;
                    break;
                }
            }
            if (bool) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same filter as countMatchingItems, keeping inventory order, so indexes into the result line
     * up with the built menu strings.
     */
    private static ItemData[] getMatchingItems(String key) {
        String[] strs = splitTextByWidth(key, 9999, '+');
        Vector temp = new Vector();
        for (int i = 0; i < inventory.size(); i++) {
            ItemData data = (ItemData) inventory.elementAt(i);
            boolean bool = false;
            for (int j = 0; j < strs.length; j++) {
                if (data.value == toInt(strs[j])) {
                    bool = true;
                    break;
                }
            }
            if (bool) {
                temp.addElement(data);
            }
        }
        ItemData[] datas = new ItemData[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            datas[i] = (ItemData) temp.elementAt(i);
        }
        return datas;
    }

    /**
     * Rebuilds itemMenu over the whole inventory in four columns, unfiltered. It keeps the old
     * returnState and also sets stage back to it. An empty bag leaves itemMenu untouched. itemMenu
     * must already exist, because its returnState is read first.
     */
    private static void refreshItemMenu() {
        if (inventory.size() > 0) {
            int returnState = itemMenu.returnState;
            itemMenu = null;
            String[] strings = new String[inventory.size()];
            for (int i = 0; i < inventory.size(); i++) {
                ItemData item = (ItemData) inventory.elementAt(i);
                strings[i] = new StringBuffer().append(item.name).append(" x ").append(item.loaded)
                        .toString();
            }
            itemMenu = new Menu(0, 0, null, strings, 4);
            itemMenu.returnState = (byte) returnState;
            stage = itemMenu.returnState;
        }
    }

    /**
     * Rebuilds the open use menu with its stored key through setItems. When no item matches any
     * more, the menu closes and its returnState goes to popupTimer.
     */
    private void refreshUseMenu() {
        int count;
        if ((count = countMatchingItems(useMenu.key)) > 0) {
            ItemData[] datas = getMatchingItems(useMenu.key);
            String[] strings = new String[count];
            for (int i = 0; i < datas.length; i++) {
                strings[i] = new StringBuffer().append(datas[i].name).append(" x ").append(datas[i].loaded)
                        .toString();
            }
            useMenu.setItems(strings);
        } else {
            popupTimer = useMenu.returnState;
            useMenu = null;
        }
    }

    /**
     * Lists the names of the actor's skills, stored as NpcData, in a two-column scrollable menu
     * kept in aboutMenu.
     */
    private static void openEquipMenu(int index) {
        String[] strings;
        strings = new String[actors[index].skills.size()];
        for (int i = 0; i < actors[index].skills.size(); i++) {
            strings[i] = ((NpcData) actors[index].skills.elementAt(i)).name;
        }
        aboutMenu = new Menu(0, 0, null, strings, 2);
        aboutMenu.scrollable = true;
    }

    /**
     * Reads the resource twice: the first pass counts bytes one by one to size the array, and the
     * second stream fills it. Any exception prints the path and leaves the result null.
     */
    public static byte[] loadResource(String str) {
        int i = 0;
        byte[] result = null;
        try {
            InputStream inputStream = ("").getClass().getResourceAsStream(str);
            while (inputStream.read() != -1) {
                i++;
            }
            inputStream.close();
            InputStream inputStream2 = ("").getClass().getResourceAsStream(str);
            result = new byte[i];
            inputStream2.read(result);
            inputStream2.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error:  ").append(str).toString());
        }
        return result;
    }

    /**
     * With type 0, key is matched against each unit's slot, so every unit in that slot turns. With
     * any other type, key is an index into activeUnits.
     */
    private static void applyToUnits(int key, int facing, int type) {
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit unit = (Unit) activeUnits.elementAt(i);
            if (type == 0) {
                if (unit.slot == key) {
                    unit.setFacing(facing);
                    unit.setFacing(unit.getFacing());
                }
            } else if (i == key) {
                unit.setFacing(facing);
                unit.setFacing(unit.getFacing());
            }
        }
    }

    /**
     * Resets the camera offsets and the actor's four offset fields, then walks the actor. It first
     * issues moves with facing 2 over width, then moves with facing 0 over height. Each moveUnit
     * call covers stepSize pixels. With unit 0, distances are in tiles: 3 tiles at tileWidth 16
     * give 48 pixels, or 12 calls at the default step of 4.
     */
    private void runTurns(int width, int height, int unit) {
        offsetY = 0;
        offsetX = 0;
        if (battleListener != null) {
            battleListener.reset();
        }
        // All three names refer to the same actor, so the four assignments below clear four fields
        // of one object.
        Sprite unit0 = actors[activeIndex];
        Sprite unit1 = actors[activeIndex];
        Sprite unit2 = actors[activeIndex];
        actors[activeIndex].offsetB = 0;
        unit2.offsetA = 0;
        unit1.offsetD = 0;
        unit0.offsetC = 0;
        // unit 为 0 时按区块数换算成像素
        if (unit == 0) {
            width *= tileWidth;
            height *= tileHeight;
        }
        // A zero step would never advance the loops below, so 4 is used instead.
        if (actors[activeIndex].stepSize <= 0) {
            actors[activeIndex].stepSize = 4;
        }
        for (int i = 0; i < width; i += actors[activeIndex].stepSize) {
            actors[activeIndex].setFacing(2);
            moveUnit(actors[activeIndex], actors[activeIndex].moveDistance, false);
        }
        for (int i = 0; i < height; i += actors[activeIndex].stepSize) {
            actors[activeIndex].setFacing(0);
            moveUnit(actors[activeIndex], actors[activeIndex].moveDistance, false);
        }
    }

    private Vector loadScript(String command) {
        // A name whose characters 1 to 2 are "ex" is conditional. The number between index 3 and
        // the first dot, 12 in "/ex12.txt", names a flag, and the script is not loaded while
        // getFlag returns 0 for it.
        if (command.length() >= 6) {
            int index = command.indexOf(".");
            String temp = command.substring(1, 3);
            int value;
            if ((temp.equals("ex"))
                    && ((value = toInt(command.substring(3, index))) >= 0)
                    && (getFlag(value) == 0)) {
                return null;
            }
        }
        lastDialog = -1;
        currentScriptName = null;
        int index;
        // Names that parse to a non-negative number from index 1 up to two characters before the
        // dot are remembered as numbered scripts; others leave currentScriptName null.
        if ((index = command.indexOf(".")) > 1) {
            int value;
            if ((value = toInt(command.substring(1, index - 1))) >= 0) {
                currentScriptName = command;
            }
        }
        Vector vector = new Vector();
        try {
            String[] lines;
            if ((lines = loadStringArray(new StringBuffer().append("/script").append(command).toString())) == null) {
                return null;
            }
            resetFlags();
            // A nonzero index means a script was running, so the old lines are dropped and the
            // index reset to -1. At index 0 the new lines are appended to the existing ones.
            if (dialogIndex != 0) {
                dialogIndex = -1;
                dialogLines.removeAllElements();
            }
            for (int i = 0; i < lines.length; i++) {
                // Only the last "010" line is kept when several occur.
                if (lines[i].equals("010")) {
                    lastDialog = i;
                }
                dialogLines.addElement(lines[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On success an empty Vector is returned; the lines themselves go into dialogLines, so
        // callers can only test it against null.
        return vector;
    }

    public static String replaceChars(String str, char a, char b) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == a) {
                chars[i] = b;
            }
        }
        return new String(chars);
    }

    // 按行首三位指令码执行一条脚本指令
    private void runScriptCommand(String line) {
        // Empty or null lines do nothing; otherwise the first three characters pick the handler,
        // and unknown codes fall through to default.
        if (line == null || line.length() == 0) {
            return;
        }
        switch (toInt(line.substring(0, 3))) {
            default:
                break;
            case 0:
            case 60:
                setActorPalette(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3));
                break;
            case 1: {
                int i;
                String str;
                // A numeric first argument is used as the index. When it parses to -1, the text is
                // kept in messageText and index 0 is used.
                if ((i = toInt(str = getArgument(line, 1))) == -1) {
                    messageText = str;
                    i = 0;
                }
                addDialogLine(i, getArgument(line, 2), parseArgInt(line, 3), parseArgInt(line, 4));
                break;
            }
            case 2:
                loadMap(getArgument(line, 1), getArgument(line, 2));
                break;
            case 3:
                createSimpleSprite(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3), parseArgInt(line, 4));
                break;
            case 4:
                // 条件不成立时跳到下一条 005 指令
                if (!evaluateCondition(getArgument(line, 1))) {
                    // Scans forward from the current dialogIndex, advancing it over every line
                    // until the next 005 line, where execution resumes. 005 itself does nothing,
                    // and the first one found ends the block, so blocks cannot be nested.
                    for (int i = dialogIndex; i < dialogLines.size(); i++) {
                        int code;
                        if ((code = toInt(((String) dialogLines.elementAt(i)).substring(0, 3))) != 5) {
                            dialogIndex++;
                        } else {
                            return;
                        }
                    }
                }
                break;
            case 5:
                break;
            case 6:
                setVariable(getArgument(line, 1), parseArgInt(line, 2));
                break;
            case 7:
                addVariable(getArgument(line, 1), parseArgInt(line, 2));
                break;
            case 8:
                setChoiceIndex(parseArgInt(line, 1));
                break;
            case 9:
                startMap(getArgument(line, 1));
                break;
            case 10:
                enterMapState();
                break;
            case 11:
                loadScript(getArgument(line, 1));
                break;
            case 12:
                setActorPosition(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3), parseArgInt(line, 4),
                        parseArgInt(line, 5), parseArgInt(line, 6), parseArgInt(line, 7));
                break;
            case 13:
                runTurns(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3));
                break;
            case 14:
                openShopList(getArgument(line, 1));
                break;
            case 15:
                openSellList();
                break;
            case 16:
                addPopupBox(getArgument(line, 1), parseArgInt(line, 2));
                break;
            case 17:
                addItem(parseArgInt(line, 1));
                break;
            case 18:
                setActorFlag(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 19:
                dialogBudget = parseArgInt(line, 1);
                break;
            case 20:
                startScript(getArgument(line, 1), getArgument(line, 2), getArgument(line, 3));
                break;
            case 21:
                setMenuStrings(getArgument(line, 1), getArgument(line, 2));
                break;
            case 22:
                removeSpritesByKey(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 23:
                // Empties the script and resets the index to 0, which also makes the next
                // loadScript append rather than reset.
                dialogIndex = 0;
                dialogLines.removeAllElements();
                break;
            case 24:
                initActivationDialog(parseArgInt(line, 1));
                break;
            case 25:
                parseArgInt(line, 1);
                clearMenus();
                break;
            case 26:
                addMoney(parseArgInt(line, 1));
                break;
            case 27:
                startMove(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3), parseArgInt(line, 4));
                break;
            case 28:
                applyToUnits(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3));
                break;
            case 29:
                setScrollEffect(parseArgInt(line, 1), parseArgInt(line, 2));
                // The choice index is always set to pageSize, 15, after the wipe is configured.
                setChoiceIndex(pageSize);
                break;
            case 30:
                startFade(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 31:
                saveGameData();
                break;
            case 32:
                setStage(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 33:
                showDialog(getArgument(line, 1), getArgument(line, 2), parseArgInt(line, 3), parseArgInt(line, 4));
                break;
            case 35:
                setBackgroundColor(parseArgInt(line, 1));
                break;
            case 36:
                commitPositions();
                break;
            case 37:
                updateSpriteRect(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3), parseArgInt(line, 4),
                        parseArgInt(line, 5));
                break;
            case 38:
                parseArgInt(line, 1);
                parseArgInt(line, 2);
                break;
            case 39:
                setMusicEnabled(parseArgInt(line, 1));
                break;
            case 40:
                // Argument 1 is passed as both the first and third parameter.
                applyEffects(parseArgInt(line, 1), getArgument(line, 2), parseArgInt(line, 1));
                break;
            case 41:
                showDialogText(getArgument(line, 1));
                break;
            case 42:
                if (parseArgInt(line, 1) <= 0) {
                    inputLocked = true;
                } else {
                    inputLocked = false;
                }
                break;
            case 43:
                levelUpTo((Unit) null, 0);
                break;
            case 44:
                addFlag(parseArgInt(line, 1));
                break;
            case 45:
                removeFlag(parseArgInt(line, 1));
                break;
            case 46:
                break;
            case 47:
                break;
            case 48: {
                int i = parseArgInt(line, 1);
                canAfford(i);
                break;
            }
            case 49:
                spendMoney(parseArgInt(line, 1));
                break;
            case 50:
                break;
            case 51:
                break;
            case 52:
                setSpriteFlag(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 53:
                // The random value goes into the variable "rnd", where later condition and
                // variable codes can read it.
                setVariable("rnd", randomRange(parseArgInt(line, 1), parseArgInt(line, 2)));
                break;
            case 54:
                playMusic(getArgument(line, 1));
                break;
            case 55:
                startDelay(parseArgInt(line, 1));
                break;
            case 56:
                addItemToActor(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 57:
                createSpriteWithImages(getArgument(line, 1), parseArgInt(line, 2), parseArgInt(line, 3),
                        parseArgInt(line, 4), getArgument(line, 5), getArgument(line, 6), parseArgInt(line, 7),
                        parseArgInt(line, 8));
                break;
            case 58:
                setBlocked(parseArgInt(line, 1));
                break;
            case 59:
                updateBoxVar(parseArgInt(line, 1));
                break;
            case 61:
                setPendingRedraw();
                break;
            case 62:
                openNamedMenu(getArgument(line, 1), getArgument(line, 2));
                break;
        }
    }

    /**
     * strRef lists labels separated by '+'. They open in a titled four-column scrollable menu; the
     * state is saved, input lock is set to 1 and state becomes 26.
     */
    private void openNamedMenu(String title, String strRef) {
        String[] items = splitTextByWidth(strRef, 9999, '+');
        extraMenu2 = new Menu(0, 0, title, items, 4);
        extraMenu2.scrollable = true;
        extraMenu2.returnState = state;
        inputLock = 1;
        state = 26;
    }

    /**
     * Only sets inputLock to 1, the same value openNamedMenu sets.
     */
    private static void setPendingRedraw() {
        inputLock = 1;
    }

}
