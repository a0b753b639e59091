/*
 * Runs a game's pause menu and stores settings and progress in the device record store. initMenus
 * builds the tab bar and switches state to 24. Each frame drawScreen paints the panel for the tab
 * in menuX, building any submenu it needs on first paint. handleKey3 sends keys to the tab bar
 * while popupTimer is -1, or to the submenu whose tab number popupTimer holds. The static menu
 * fields are shared by both methods, and a null field means that submenu is rebuilt on the next
 * paint. saveGameData and loadGameData write and read one record in the same field order, so they
 * must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AppState extends BaseCanvas implements Runnable {

    static int stage;
    static int frameB;
    static int battleMonsterId;
    static int battleMode;
    static NpcData selectedSkill;
    static int bagOffset;
    /**
     * Item labels for helpMenu, used both by tab 5 of the panel and by openMissions.
     */
    static final String[] menuLabels;
    /**
     * Passed to openUseMenu as the template when the item list for tabs 1 and 2 is built.
     */
    static Menu itemTemplateMenu;
    static Menu helpMenu;
    /**
     * Skill list for tab 3, built by showSkillChoices on the first paint after it is cleared.
     */
    static Menu skillMenu;
    /**
     * Item list for tabs 1 and 2; it is set to null whenever the tab changes, so the next paint
     * rebuilds it with the new tab's filter.
     */
    static Menu useMenu;
    /**
     * Use/discard/cancel menu for the chosen item; while it is non-null it takes the keys instead
     * of useMenu, and its item field holds that item.
     */
    static Menu confirmMenu;
    /**
     * Mission list for tab 4, filled from mission.dat with a status suffix per entry.
     */
    static Menu extraMenu;
    /**
     * Full-screen copy of the equipment popup, with the member's portrait as its scrolling
     * background.
     */
    static ListMenu infoPopup;
    static Image[] uiImages;
    static Image fontImage;
    /**
     * Only score and rank of each entry are saved; loading reads as many pairs as the vector
     * already holds, so its size must match the size it had when saved.
     */
    static Vector playerEntries;
    /**
     * ItemData entries; loadGameData appends to this vector rather than replacing its contents.
     */
    static Vector inventory;
    /**
     * Each element is an int array, and only its first slot is saved and restored.
     */
    static Vector flagList;
    byte state;
    /**
     * Party units indexed by selectedIndex; loadGameData copies per-actor values into three-slot
     * arrays, so it needs at most three actors.
     */
    static Unit[] actors;
    static String bgmFile;
    int gold;
    static Image[] portraits;
    /**
     * Fixed-length array, saved and loaded in full, so its length must match between save and
     * load.
     */
    static int[] bestScores;
    public static DataTable missionData;
    /**
     * Tab bar of the pause menu; its selected index is copied into menuX, and its returnState
     * holds the state to restore when the menu closes.
     */
    Menu activeMenu;
    /**
     * Index of the open tab, 0 to 5, which picks the panel drawScreen paints.
     */
    int menuX;
    /**
     * Party member shown in the panel; the '#' key cycles it.
     */
    int selectedIndex;
    /**
     * Extra panel size used for the opening effect: it is added to the width and taken from the
     * height, then halved each frame. From 200 it runs 200, 100, 50, 25, 12, 6, 3, 1, 0, so the
     * panel reaches 176 by 208 after nine frames. Keys on the tab bar are ignored until it is 0.
     */
    int maxHp = 200;
    /**
     * hpA, hpB, mpA and mpB hold the panel's x, y, width and height from the last frame, for
     * sizing popups and clamping confirmMenu.
     */
    int hpA;
    int hpB;
    int mpA;
    int mpB;
    /**
     * Equipment popup for tab 0; its mode field holds the focus value to restore when it closes.
     */
    ListMenu activePopup;
    /**
     * Holds which part of the menu has focus: -1 is the tab bar, and 0 to 5 is the submenu of that
     * tab.
     */
    int popupTimer;
    /**
     * saveValueA and saveValueB are the settings pair kept in their own record store.
     */
    static int saveValueA;
    static int saveValueB;
    int cameraX;
    int cameraY;
    boolean dialogOpen;
    /**
     * These five arrays get copies of each actor's bonus and element values after a load, one slot
     * per actor.
     */
    int[] attackA = new int[3];
    int[] attackB = new int[3];
    int[] attackC = new int[3];
    int[] defenseA = new int[3];
    int[] defenseB = new int[3];
    /**
     * Saved as shorts, so these values must stay within -32768 to 32767 to read back unchanged.
     */
    int damage;
    int healAmount;
    int layoutW;
    int comboCount;
    int pathLength;
    int lastTick;
    /**
     * Indexed by selectedIndex in tabs 1 to 3, so it needs one image per party slot.
     */
    Image[] petImages = new Image[3];
    /**
     * Saved with the game; after a load they are copied into cameraX and cameraY.
     */
    static int offsetX;
    static int offsetY;

    /**
     * Builds the six-tab bar, saves the current state in the bar's returnState so closing can
     * restore it, switches to state 24 and gives focus to the tab bar. The opening effect replays
     * only if maxHp is 200 again, which the close key sets.
     */
    private void initMenus() {
        String[] labels = {"状态", "物品", "装备", "技能", "任务", "系统"};
        this.activeMenu = new Menu(0, 0, null, labels, 0);
        this.activeMenu.columns = 1;
        this.activeMenu.spacing = 25;
        this.activeMenu.background = loadGameImage("/gui1.png");
        this.activeMenu.showFrame = true;
        this.activeMenu.cellWidth = 14;
        this.activeMenu.cellHeight = 14;
        this.menuX = 0;
        this.activeMenu.returnState = this.state;
        this.state = 24;
        this.popupTimer = -1;
    }

    /**
     * Paints one frame of the pause panel over the map; submenus are created on the first paint
     * and only drawn on later ones, so a new submenu first shows a frame later.
     */
    private void drawScreen(Graphics g) {
        drawMap(g);
        // While opening, the panel is wider and shorter: with maxHp at 100 it is 276 by 108,
        // centred on the screen.
        int panelWidth = 176 + this.maxHp;
        int panelHeight = 208 - this.maxHp;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        // The rectangle is saved before maxHp is halved, so key handling uses the same size that
        // was just drawn.
        this.hpA = panelX;
        this.hpB = panelY;
        this.mpA = panelWidth;
        this.mpB = panelHeight;
        // the extra size halves every frame, so the panel eases open
        this.maxHp /= 2;
        // The clip keeps every panel's drawing inside the panel while it grows.
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        drawVerticalBar(g, panelX, panelY, panelHeight, 0);
        switch (this.menuX) {
            case 0: {
                g.drawImage(uiImages[6], panelX + 9, panelY + 68, 0);
                drawImageFrame(g, uiImages[7], panelX + 9, panelY + 16, 65, 69, selectedIndex, 1);
                // Four stat bars spaced 18 pixels apart, each frame chosen by its row index.
                for (int i = 0; i < 4; i++) {
                    int y = panelY + 16 + i * 18;
                    drawImageFrame(g, uiImages[3], panelX + 79, y, 75, 15, i, 0);
                    drawImageFrame(g, uiImages[5], panelX + 79, y + 1, 26, 13, i, 1);
                }
                for (int i = 0; i < 4; i++) {
                    int y = panelY + 107 + i * 18;
                    // Rows that would cross the bottom 20 pixels are skipped while the panel is
                    // still short. At height 158 only rows 0 and 1, at offsets 107 and 125, fall
                    // below the limit of 138.
                    if (y < panelY + panelHeight - 20) {
                        g.drawImage(uiImages[4], panelX + 33, y - 1, 0);
                        drawImageFrame(g, uiImages[5], panelX + 33, y, 26, 13, 4 + i, 1);
                    }
                }
                // Every text value below reads from actors[selectedIndex], so selectedIndex must
                // be within the actors array.
                String hpText = "" + actors[selectedIndex].curHp + "/" + actors[selectedIndex].maxHp;
                String mpText = "" + actors[selectedIndex].curMp + "/" + actors[selectedIndex].maxMp;
                String expText = "" + actors[selectedIndex].exp + "/" + expToNext(actors[selectedIndex]);
                drawNumber(g, fontImage, "" + actors[selectedIndex].level, panelX + 108, panelY + 20, 5, 0);
                drawNumber(g, fontImage, hpText, panelX + 108, panelY + 40, 5, 0);
                drawNumber(g, fontImage, mpText, panelX + 108, panelY + 56, 5, 0);
                drawNumber(g, fontImage, expText, panelX + 108, panelY + 75, 5, 0);
                drawNumber(g, fontImage, "" + actors[selectedIndex].attack, panelX + 62, panelY + 110, 5, 0);
                drawNumber(g, fontImage, "" + actors[selectedIndex].defense, panelX + 62, panelY + 128, 5, 0);
                drawNumber(g, fontImage, "" + actors[selectedIndex].speed, panelX + 62, panelY + 146, 5, 0);
                drawNumber(g, fontImage, "30", panelX + 62, panelY + 164, 5, 0);
                g.setColor(255);
                g.drawString("#键切换", panelX + 14, panelY + 87, 0);
                // The equipment popup opened by the select key is drawn over the stats.
                if (activePopup != null) {
                    activePopup.paint(g);
                }
                break;
            }
            case 1:
            case 2: {
                drawPanel(g, panelX + 12, panelY + 134, 153, 55, 3);
                drawImageFrame(g, uiImages[8], panelX + 20, panelY + 148, 27, 27, 0, 1);
                g.drawImage(uiImages[6], panelX + 34, panelY + 29, 0);
                g.drawImage(petImages[selectedIndex], panelX + 32, panelY + 40, 0);
                drawBar(g, panelX + 88 - 1, panelY + 44 - 1, 59, 3);
                drawBar(g, panelX + 88 - 1, panelY + 55 - 1, 59, 4);
                // Bars are scaled to 57 pixels; 150 of 200 HP gives 150 * 57 / 200 = 42.
                int hpBarWidth = actors[selectedIndex].curHp * 57 / actors[selectedIndex].maxHp;
                int mpBarWidth = actors[selectedIndex].curMp * 57 / actors[selectedIndex].maxMp;
                drawBar(g, panelX + 88, panelY + 44, hpBarWidth, 2);
                drawBar(g, panelX + 88, panelY + 55, mpBarWidth, 1);
                String hpText = "" + actors[selectedIndex].curHp + "/" + actors[selectedIndex].maxHp;
                String mpText = "" + actors[selectedIndex].curMp + "/" + actors[selectedIndex].maxMp;
                // Each digit glyph is 5 pixels wide. "150/200" is 35 pixels, so it starts (57 -
                // 35) / 2 = 11 pixels into the bar.
                int hpTextWidth = hpText.length() * 5;
                drawNumber(g, fontImage, hpText, panelX + 88 + (57 - hpTextWidth) / 2, panelY + 44 - fontImage.getHeight(), 5, 0);
                int mpTextWidth = mpText.length() * 5;
                drawNumber(g, fontImage, mpText, panelX + 88 + (57 - mpTextWidth) / 2, panelY + 44 + 11 - fontImage.getHeight(), 5, 0);
                // The filter string is passed to both countMatchingItems and openUseMenu, so the
                // count and the listed items use the same filter.
                String selectText = "0";
                if (this.menuX == 1) {
                    selectText = "0";
                }
                if (this.menuX == 2) {
                    selectText = "1+2+3+4+5";
                }
                int itemCount = countMatchingItems(selectText);
                // The list is built only when matching items exist; its returnState takes the
                // current focus value so that closing it restores focus.
                if (useMenu == null && itemCount > 0) {
                    openUseMenu(itemTemplateMenu, selectText);
                    useMenu.width = 126;
                    useMenu.x = panelX + (panelWidth - useMenu.width) / 2;
                    useMenu.y = panelY + 62;
                    useMenu.returnState = (byte) this.popupTimer;
                    useMenu.visible = true;
                } else if (useMenu != null) {
                    useMenu.paint(g);
                    // The picture of the highlighted item is drawn inside the description box
                    // under the list.
                    Image item = useMenu.getImage(useMenu.selected);
                    drawImageRect(g, item, panelX + 51, panelY + 145, 104, 38);
                }
                // With no matching items there is no list, and only the tab's empty message is
                // drawn.
                if (itemCount == 0) {
                    String emptyMessage = "无任何物品!";
                    if (this.menuX == 2) {
                        emptyMessage = "无任何装备!";
                    }
                    drawOutlinedText(g, emptyMessage, panelX + (panelWidth - textWidth(emptyMessage)) / 2, panelY + 85, 65280, 16777215);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(g);
                }
                break;
            }
            case 3: {
                drawPanel(g, panelX + 12, panelY + 134, 153, 55, 3);
                drawImageFrame(g, uiImages[8], panelX + 20, panelY + 148, 27, 27, 0, 1);
                g.drawImage(uiImages[6], panelX + 34, panelY + 29, 0);
                g.drawImage(petImages[selectedIndex], panelX + 32, panelY + 40, 0);
                // The skill list is built once, placed inside the panel and painted on later
                // frames.
                if (skillMenu == null) {
                    showSkillChoices(selectedIndex);
                    skillMenu.x = panelX + 32;
                    skillMenu.y = panelY + 62;
                    skillMenu.width = 110;
                    skillMenu.returnState = (byte) this.popupTimer;
                    skillMenu.visible = true;
                } else if (skillMenu != null) {
                    skillMenu.paint(g);
                    String skillName = skillMenu.items[skillMenu.selected];
                    // The skill is found again by the name shown in the list, so the list text
                    // must match the table entries exactly.
                    int skillId = NpcData.table.indexOf(skillName);
                    NpcData skill = new NpcData(skillId);
                    String kindText = "";
                    // maxMp of 0 or 1 on the skill picks which kind label is shown; other values
                    // add no label.
                    if (skill.maxMp == 0) {
                        kindText = kindText + "{单体技 }";
                    }
                    if (skill.maxMp == 1) {
                        kindText = kindText + "{群体技 }";
                    }
                    String info = kindText + "伤害:{ " + skill.magic + "}";
                    drawWrappedText(g, info, panelX + 53, panelY + 149, screenWidth);
                }
                break;
            }
            case 4: {
                if (extraMenu == null) {
                    // Twelve mission names come from column 0 of mission.dat; a game variable "M"
                    // plus the index equal to 0 marks one status, and any other value marks the
                    // other.
                    String[] missions = new String[12];
                    missionData = new DataTable("/mission.dat");
                    for (int i = 0; i < missions.length; i++) {
                        missions[i] = missionData.getString(0, i);
                        int done = getVariable("M" + i);
                        if (done == 0) {
                            missions[i] = missions[i] + " 未开启";
                        } else {
                            missions[i] = missions[i] + " 已完成";
                        }
                    }
                    // The visible row count is the number of rows that fit in the panel height,
                    // minus 3.
                    extraMenu = new Menu(0, 0, null, missions, panelHeight / rowHeight - 3);
                    extraMenu.visible = true;
                    extraMenu.y = panelY + (panelHeight - extraMenu.height) / 2;
                } else {
                    extraMenu.paint(g);
                }
                break;
            }
            case 5: {
                // The help menu is rebuilt here after handleKey3 clears it, centred in the panel.
                if (helpMenu == null) {
                    helpMenu = new Menu(0, 0, null, AppState.menuLabels, 0);
                    helpMenu.y = panelY + (panelHeight - helpMenu.height) / 2;
                } else {
                    helpMenu.paint(g);
                }
                break;
            }
        }
        // The tab bar is drawn only while it has focus, 14 pixels above the panel's bottom edge.
        switch (this.popupTimer) {
            case -1: {
                if (this.activeMenu != null) {
                    this.activeMenu.x = panelX + 22;
                    this.activeMenu.y = panelY + panelHeight - 14;
                    this.activeMenu.paint(g);
                }
                break;
            }
        }
        // The full-screen clip is restored so later drawing is not cut to the panel.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sends a key to whatever has focus, then handles '#' in every focus state. A submenu's
     * handleKey returning false means it closed, and focus goes back to its returnState or mode.
     */
    private void handleKey3(int keyCode) {
        switch (this.popupTimer) {
            case 0: {
                if (this.activePopup != null) {
                    if (!this.activePopup.onKey(keyCode)) {
                        // The popup stored the focus value to return to in its mode when it was
                        // opened.
                        this.popupTimer = this.activePopup.mode;
                        this.activePopup = null;
                    }
                } else {
                    this.popupTimer = -1;
                }
                break;
            }
            case -1: {
                // keys are ignored until the panel has finished opening
                if (this.activeMenu == null || this.maxHp != 0) {
                    break;
                }
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53: {
                        // The item tab cannot be entered when the inventory is empty.
                        if (this.menuX == 1 && inventory.size() == 0) {
                            break;
                        }
                        // Focus moves to the open tab. Only tab 0 builds its popup here; the other
                        // tabs build their submenus on the next paint.
                        this.popupTimer = this.menuX;
                        if (this.popupTimer != 0) {
                            break;
                        }
                        int selectedIndex = this.selectedIndex;
                        String unitName = Unit.table.getString(0, selectedIndex);
                        String equipText = "";
                        String[] equipLabels = new String[]{"手持: {1 ", "|身穿: {1 ", "|法宝: {1 ", "|脚踏: {1 ", "|头戴: {1 "};
                        // Builds markup text with one line per equipment slot; a slot value above
                        // 0 is an item id looked up by name, and any other value shows the empty
                        // text.
                        for (int i = 0; i < actors[selectedIndex].equip.length; ++i) {
                            if (actors[selectedIndex].equip[i] > 0) {
                                equipText = equipText + equipLabels[i] + ItemData.table.getString(0, actors[selectedIndex].equip[i]) + "}";
                            } else {
                                equipText = equipText + equipLabels[i] + "\u65e0" + "}";
                            }
                        }
                        infoPopup = new ListMenu(unitName + "  " + actors[selectedIndex].level + "\u7ea7", equipText, 0, 0, screenWidth, screenHeight, 0);
                        infoPopup.scrollBackground = portraits[selectedIndex];
                        // The popup takes the panel rectangle from the last frame, and its mode
                        // records that focus should return to 0 when it closes.
                        this.activePopup = new ListMenu(unitName, equipText, this.hpA, this.hpB, this.mpA, this.mpB, 0);
                        this.activePopup.mode = (byte) this.popupTimer;
                        break;
                    }
                    case 3:
                    case 52: {
                        // Left and right go to the tab bar, and the list is cleared so the new tab
                        // rebuilds it with its own filter.
                        this.activeMenu.handleKey(keyCode);
                        this.menuX = this.activeMenu.selected;
                        AppState.useMenu = null;
                        break;
                    }
                    case 4:
                    case 54: {
                        this.activeMenu.handleKey(keyCode);
                        this.menuX = this.activeMenu.selected;
                        AppState.useMenu = null;
                        break;
                    }
                    // Closes the pause menu: restores the saved state, drops the submenus and sets
                    // maxHp back to 200 so the next opening animates again.
                    case 7: {
                        this.state = this.activeMenu.returnState;
                        this.activeMenu = null;
                        AppState.skillMenu = null;
                        confirmMenu = null;
                        AppState.useMenu = null;
                        helpMenu = null;
                        this.maxHp = 200;
                    }
                }
                break;
            }
            case 1:
            case 2: {
                // Resets pathLength and lastTick whenever a key reaches the item tabs.
                this.pathLength = 0;
                this.lastTick = 0;
                // The item list gets keys only while no confirm menu is open.
                if (AppState.useMenu != null && confirmMenu == null) {
                    if (!AppState.useMenu.handleKey(keyCode)) {
                        this.popupTimer = AppState.useMenu.returnState;
                        AppState.useMenu = null;
                    }
                    if (AppState.isSelectKey(keyCode)) {
                        String itemLine = AppState.useMenu.items[AppState.useMenu.selected];
                        // Each list row holds the item name before its first space, and the name
                        // is looked up in the item table.
                        int spaceIndex = itemLine.indexOf(" ");
                        String itemName = itemLine.substring(0, spaceIndex);
                        int itemId = ItemData.table.indexOf(itemName);
                        ItemData item = new ItemData(itemId);
                        Object text = null;
                        String[] options = new String[]{"使用", "丢弃", "取消"};
                        // Items with value 3 to 7 get an equip option in place of use.
                        if (item.value >= 3 && item.value <= 7) {
                            options[0] = "装备";
                        }
                        confirmMenu = new Menu(0, 0, null, options, 0);
                        confirmMenu.width = AppState.tileSize * 3;
                        confirmMenu.x = AppState.useMenu.x + AppState.useMenu.width;
                        // The confirm menu opens to the right of the list and below its rows, and
                        // is pulled left if it would pass the panel's right edge.
                        confirmMenu.y = AppState.useMenu.y + AppState.useMenu.rowHeight * AppState.useMenu.rowCount + 5;
                        if (confirmMenu.x + confirmMenu.width > this.hpA + this.mpA) {
                            confirmMenu.x = this.hpA + this.mpA - confirmMenu.width;
                        }
                        confirmMenu.item = item;
                        break;
                    }
                    break;
                }
                // While the confirm menu is open it takes every key, and it is dropped once it
                // reports that it closed.
                if (confirmMenu == null) {
                    break;
                }
                if (!confirmMenu.handleKey(keyCode)) {
                    confirmMenu = null;
                    break;
                }
                break;
            }
            case 3: {
                if (skillMenu == null) {
                    break;
                }
                // Closing the skill list returns focus to the value saved when it was built.
                if (!skillMenu.handleKey(keyCode)) {
                    this.popupTimer = skillMenu.returnState;
                    AppState.skillMenu = null;
                    break;
                }
                break;
            }
            case 4: {
                if (extraMenu == null) {
                    break;
                }
                if (!extraMenu.handleKey(keyCode)) {
                    this.popupTimer = extraMenu.returnState;
                    extraMenu = null;
                    break;
                }
                break;
            }
            case 5: {
                if (helpMenu == null) {
                    break;
                }
                if (!helpMenu.handleKey(keyCode)) {
                    // Closing the help menu leaves the pause menu for state 2 instead of returning
                    // to the tab bar.
                    this.state = 2;
                    helpMenu = null;
                    AppState.skillMenu = null;
                    break;
                }
                break;
            }
        }
        switch (keyCode) {
            // '#' cycles through the party members
            case 35: {
                // '#' steps selectedIndex through 0 to count - 1, where count is the number of
                // actors with inParty set; with 3 members it goes 0, 1, 2, 0. With one member
                // nothing changes.
                if (AppState.actors == null || AppState.actors[0] == null) {
                    break;
                }
                int count = 0;
                for (int i = 0; i < actors.length; ++i) {
                    if (!AppState.actors[i].inParty) {
                        continue;
                    }
                    ++count;
                }
                if (count > 1) {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= count) {
                        this.selectedIndex = 0;
                    }
                    break;
                }
                return;
            }
        }
    }

    /**
     * Builds the help menu from menuLabels, saves the current state in its returnState and
     * switches to state 4.
     */
    private void openMissions() {
        AppState.helpMenu = new Menu(0, 0, null, AppState.menuLabels, 0);
        AppState.helpMenu.returnState = this.state;
        this.state = 4;
    }

    /**
     * Clears the held-direction flags when a key is released, matching either the game action or
     * the keypad code of the digit keys 2, 8, 4, 6 and 5.
     */
    public final void keyReleased(int keyCode) {
        switch (BaseCanvas.gameAction(keyCode)) {
            case 1:
            case 50: {
                keyUp = false;
                break;
            }
            case 2:
            case 56: {
                keyDown = false;
                break;
            }
            case 3:
            case 52: {
                keyLeft = false;
                break;
            }
            case 4:
            case 54: {
                keyRight = false;
                break;
            }
            case 5:
            case 53: {
                AppState.keyFire = false;
            }
        }
    }

    /**
     * Reads the two settings ints from record 1 of the settings store; an empty store leaves the
     * current values unchanged, and any error is printed.
     */
    private static void loadSettings2() {
        try {
            String recordName = "hcm_SET";
            RecordStore store = RecordStore.openRecordStore("hcm_SET", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            // The record is read into memory and the store is closed before parsing, so a parse
            // error never leaves the store open.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            AppState.saveValueA = dis.readInt();
            AppState.saveValueB = dis.readInt();
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the settings pair as two ints, replacing record 1 if the store has records and adding
     * it otherwise; in MIDP the first record added gets id 1.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(AppState.saveValueA);
            dos.writeInt(AppState.saveValueB);
            String recordName = "hcm_SET";
            RecordStore store = RecordStore.openRecordStore("hcm_SET", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            store.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole save in a fixed order. No count is written for playerEntries or actors, so
     * loadGameData relies on both having the same sizes when it reads.
     */
    private void saveGameData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(AppState.bgmFile);
            for (int i = 0; i < AppState.playerEntries.size(); ++i) {
                PlayerEntry entry = (PlayerEntry) AppState.playerEntries.elementAt(i);
                dos.writeInt(entry.score);
                dos.writeInt(entry.rank);
            }
            // Position and counters are written as shorts, so each must fit in 16 bits.
            dos.writeShort(AppState.offsetX);
            dos.writeShort(AppState.offsetY);
            dos.writeShort(this.layoutW);
            dos.writeShort(this.comboCount);
            dos.writeShort(this.damage);
            dos.writeShort(this.healAmount);
            int i;
            for (i = 0; i < AppState.actors.length; ++i) {
                dos.writeShort(AppState.actors[i].bonusA);
                dos.writeShort(AppState.actors[i].bonusB);
                dos.writeShort(AppState.actors[i].bonusC);
                dos.writeShort(AppState.actors[i].bonusD);
                dos.writeByte(AppState.actors[i].element);
                dos.writeBoolean(AppState.actors[i].inParty);
                dos.writeInt(AppState.actors[i].curHp);
                dos.writeInt(AppState.actors[i].maxHp);
                dos.writeInt(AppState.actors[i].curMp);
                dos.writeInt(AppState.actors[i].maxMp);
                dos.writeInt(AppState.actors[i].attack);
                dos.writeInt(AppState.actors[i].defense);
                dos.writeInt(AppState.actors[i].level);
                dos.writeInt(AppState.actors[i].exp);
                dos.writeBoolean(AppState.actors[i].isLeader);
                // The equipment count is written first so loading can size the array; it must stay
                // below 128 to fit in a byte.
                dos.writeByte((byte) AppState.actors[i].equip.length);
                for (int j = 0; j < AppState.actors[i].equip.length; ++j) {
                    dos.writeShort(AppState.actors[i].equip[j]);
                }
                // Skill ids are written as single bytes, so each must be 0 to 127 to read back
                // unchanged.
                dos.writeByte((byte) AppState.actors[i].skills.size());
                for (int j = 0; j < AppState.actors[i].skills.size(); ++j) {
                    dos.writeByte((byte) ((NpcData) AppState.actors[i].skills.elementAt(j)).id);
                }
            }
            // Inventory and flags carry their own counts, so these lists can vary in length
            // between saves.
            dos.writeInt(AppState.inventory.size());
            for (i = 0; i < AppState.inventory.size(); ++i) {
                ItemData item = (ItemData) AppState.inventory.elementAt(i);
                dos.writeInt(item.id);
                dos.writeInt(item.loaded);
            }
            dos.writeInt(this.gold);
            for (i = 0; i < AppState.bestScores.length; ++i) {
                dos.writeInt(AppState.bestScores[i]);
            }
            dos.writeInt(AppState.flagList.size());
            for (i = 0; i < AppState.flagList.size(); ++i) {
                int[] flags = (int[]) AppState.flagList.elementAt(i);
                dos.writeInt(flags[0]);
            }
            String recordName = "hcm_NAME";
            RecordStore store = RecordStore.openRecordStore("hcm_NAME", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            store.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Splits data at each separator, filling the given arrays in turn, one row per full set of fields.
    public static void splitFields(String data, String[] fields1, String[] fields2, String[] fields3, String[] fields4, char separator) {
        // The field count is how many arrays, counted from the first, are non-null: with fields2
        // and fields3 given and fields4 null it is 3.
        int fieldCount = 4;
        if (fields2 == null && fields3 == null && fields4 == null) {
            fieldCount = 1;
        } else if (fields3 == null && fields4 == null) {
            fieldCount = 2;
        } else if (fields4 == null) {
            fieldCount = 3;
        }

        int column = 0;
        int start = 0;
        int lineIndex = 0;
        // Each field must end with a separator, and text after the last separator is dropped. With
        // two arrays, "a,b,c,d," fills fields1 with a and c and fields2 with b and d.
        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) != separator) continue;
            switch (column) {
                case 0: {
                    fields1[lineIndex] = new String(data.substring(start, i));
                    break;
                }
                case 1: {
                    fields2[lineIndex] = new String(data.substring(start, i));
                    break;
                }
                case 2: {
                    fields3[lineIndex] = new String(data.substring(start, i));
                    break;
                }
                case 3: {
                    fields4[lineIndex] = new String(data.substring(start, i));
                }
            }
            // After the last column the row index advances, so each array needs as many slots as
            // there are full rows.
            if (++column >= fieldCount) {
                ++lineIndex;
                column = 0;
            }
            start = i + 1;
        }
    }

    /**
     * Reads the save written by saveGameData in the same order; it returns false if there is no
     * record or any read fails, and on a failure fields already read keep their new values.
     */
    private boolean loadGameData() {
        try {
            String recordName = "hcm_NAME";
            RecordStore store = RecordStore.openRecordStore("hcm_NAME", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            AppState.bgmFile = dis.readUTF();
            int i;
            // Reads as many pairs as playerEntries already holds, because the save stores no count
            // for them.
            for (i = 0; i < AppState.playerEntries.size(); ++i) {
                PlayerEntry item = (PlayerEntry) AppState.playerEntries.elementAt(i);
                item.score = dis.readInt();
                item.rank = dis.readInt();
            }
            AppState.offsetX = dis.readShort();
            AppState.offsetY = dis.readShort();
            this.layoutW = dis.readShort();
            this.comboCount = dis.readShort();
            this.damage = dis.readShort();
            this.healAmount = dis.readShort();
            for (i = 0; i < AppState.actors.length; ++i) {
                AppState.actors[i].bonusA = dis.readShort();
                AppState.actors[i].bonusB = dis.readShort();
                AppState.actors[i].bonusC = dis.readShort();
                AppState.actors[i].bonusD = dis.readShort();
                AppState.actors[i].element = dis.readByte();
                AppState.actors[i].inParty = dis.readBoolean();
                AppState.actors[i].curHp = dis.readInt();
                AppState.actors[i].maxHp = dis.readInt();
                AppState.actors[i].curMp = dis.readInt();
                AppState.actors[i].maxMp = dis.readInt();
                AppState.actors[i].attack = dis.readInt();
                AppState.actors[i].defense = dis.readInt();
                AppState.actors[i].level = dis.readInt();
                AppState.actors[i].exp = dis.readInt();
                AppState.actors[i].isLeader = dis.readBoolean();
                // The equipment array is replaced with one of the saved length before its slots
                // are read.
                AppState.actors[i].equip = new int[dis.readByte()];
                for (int j = 0; j < AppState.actors[i].equip.length; ++j) {
                    AppState.actors[i].equip[j] = dis.readShort();
                }
                // Skills are cleared before refilling, so repeated loads don't duplicate them.
                AppState.actors[i].skills.removeAllElements();
                int skillCount = dis.readByte();
                for (int j = 0; j < skillCount; ++j) {
                    byte skillId = dis.readByte();
                    NpcData skill = new NpcData(skillId);
                    AppState.actors[i].skills.addElement(skill);
                }
            }
            // Items and flags are appended to the existing vectors, so they should be empty before
            // a load.
            int count = dis.readInt();
            for (i = 0; i < count; ++i) {
                ItemData item = new ItemData(dis.readInt());
                item.loaded = dis.readInt();
                AppState.inventory.addElement(item);
            }
            this.gold = dis.readInt();
            for (i = 0; i < AppState.bestScores.length; ++i) {
                AppState.bestScores[i] = dis.readInt();
            }
            count = dis.readInt();
            for (i = 0; i < count; ++i) {
                int[] flags = new int[]{dis.readInt()};
                AppState.flagList.addElement(flags);
            }
            // Camera, dialogOpen and the bonus arrays are rebuilt from the loaded values after the
            // read succeeds.
            this.cameraX = AppState.offsetX;
            this.cameraY = AppState.offsetY;
            this.dialogOpen = AppState.actors[0].isLeader;
            // Copies each actor's bonuses and element into the three-slot arrays, so more than
            // three actors would overrun them.
            for (i = 0; i < AppState.actors.length; ++i) {
                this.attackA[i] = AppState.actors[i].bonusA;
                this.attackB[i] = AppState.actors[i].bonusB;
                this.attackC[i] = AppState.actors[i].bonusC;
                this.defenseA[i] = AppState.actors[i].bonusD;
                this.defenseB[i] = AppState.actors[i].element;
            }
            dis.close();
            bais.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
