/*
 * Game canvas state that runs a simple line-based script and keeps the map, camera and party data
 * the script changes. Scripts queue in dialogLines, and processMessageQueue passes them to
 * runScriptCommand one line per tick, plus any extra lines allowed by dialogBudget. Commands that
 * must finish first, such as camera scrolls, delays, popups, dialog text and choices, set the
 * shared inputLock to 1. The queue then stalls until the lock is cleared; stepCursor clears it
 * when a scroll ends. Party members live in actors, placed units in activeUnits, and script values
 * in variables and flagList, all static and shared by every method.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppState extends BaseCanvas implements Runnable {
    static int frameCounter;
    static int tickCounter;
    static int timer;
    static int menuIndex;
    static int menuOffset;
    static int menuTop;
    static int menuItemHeight = 10;
    static GameData gameData;
    static NpcData npcData;
    static int cursorX;
    static int cursorY;
    static int selection;
    static int pageIndex;
    static int pageCount;
    static int blinkTimer;
    static boolean paused;
    static int lastKey;
    static int keyHold;
    static final String[] menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    static Panel mainPanel;
    static Panel helpPanel;
    static Panel aboutPanel;
    static Panel settingsPanel;
    static Panel infoPanel;
    static Panel confirmPanel;
    static Image backgroundImage;
    /**
     * Units on the current map; resetMapData leaves only actors[0] here, and enterMapState appends
     * actors[1] and actors[2] after it.
     */
    static Vector activeUnits;
    static Vector dialogLines;
    /**
     * Named integers held as PlayerEntry objects and searched by name in a linear scan; conditions
     * read them and commands such as canAfford write them.
     */
    static Vector variables;
    /**
     * Each element is a one-element int array holding a flag value; the same value can be added
     * more than once.
     */
    static Vector flagList;
    static byte stageState;
    static byte mapCount;
    static String[] loadedNames;
    static Image[] loadedImages;
    static byte dataCount;
    static String[] dataNames;
    static byte[][] byteTable;
    byte state;
    byte prevState;
    static int activeIndex;
    /**
     * Three party slots; the level of slot 0 sets the default levels of slots 1 and 2 in
     * setActorFlag, and every loop over it expects all three non-null.
     */
    static Unit[] actors;
    static String bannerText;
    static int bannerTimer;
    static String bgmFile;
    static String currentScriptName;
    int gold;
    static int hoverIndex;
    static int cooldown;
    int cameraX;
    int cameraY;
    boolean dialogOpen;
    /**
     * Per-actor snapshots indexed 0..2: attackA, attackB, attackC, defenseA and defenseB are
     * copied back as drawX, drawY, x, y and palette in enterMapState when busyA is set.
     */
    int[] attackA = new int[3];
    int[] attackB = new int[3];
    int[] attackC = new int[3];
    int[] defenseA = new int[3];
    int[] defenseB = new int[3];
    boolean busyA;
    /**
     * Nonzero stops processMessageQueue from running further script lines until something resets
     * it to 0.
     */
    static int inputLock;
    int dialogIndex;
    static int tileWidth;
    static int tileHeight;
    static int offsetX;
    static int offsetY;
    static int mapWidth;
    static int mapHeight;
    BattleListener battleListener;
    static byte[][] mapDataA;
    static byte[][] collisionGrid;
    static int loadedCount;
    static Vector eventList;
    static boolean debugFlag;
    /**
     * Target scroll column set by startMove (mpMax2 is the row), already shifted by half a screen
     * so the target tile ends up centred.
     */
    int hpMax2;
    int mpMax2;
    int moveStep;
    /**
     * True while stepCursor is still scrolling the camera towards the startMove target.
     */
    boolean levelUp;
    /**
     * Counts startMove calls since the last startDelay; only the first one stores the current
     * offsets in goldB and itemCount.
     */
    int goldA;
    int goldB;
    int itemCount;
    int itemMax;
    boolean delayActive;
    static ListMenu activationDialog;
    /**
     * Number of extra script lines processMessageQueue runs in the same call after the first one;
     * each call uses all of it up, down to 0.
     */
    int dialogBudget;
    static boolean autoBattle;
    boolean flashing;
    int choiceIndex;
    public String dialogText;
    public int messageY;
    Vector effects = new Vector();
    String messageText;

    /**
     * Appends without checking for an existing name, so with duplicates getVariable reads the
     * first entry while setVariable writes every one.
     */
    private static void addVariable(String name, int value) {
        PlayerEntry entry;
        (entry = new PlayerEntry()).name = name;
        entry.value = value;
        variables.addElement(entry);
    }

    private static void setBlocked(int value) {
        if (value == 0) {
            debugFlag = false;
            return;
        }
        debugFlag = true;
    }

    /**
     * Runs nothing while inputLock is nonzero; otherwise it runs the line at dialogIndex and then
     * dialogBudget more lines.
     */
    private void processMessageQueue() {
        if (dialogLines.size() > 0 && inputLock == 0) {
            String line = (String)dialogLines.elementAt(dialogIndex);
            runScriptCommand(line);
            dialogIndex++;
            // Indexes outside the script are skipped but still counted, so the budget always
            // reaches 0 within this call.
            while (dialogBudget > 0) {
                if (dialogIndex >= 0 && dialogIndex < dialogLines.size()) {
                    line = (String)dialogLines.elementAt(dialogIndex);
                    runScriptCommand(line);
                }
                dialogIndex++;
                dialogBudget--;
            }
            // skipDialog gets the last line that was actually run, not the next one.
            skipDialog(line);
            // Once the index passes the end, the script is cleared and the index goes back to 0,
            // so each queued script runs only once.
            if (dialogIndex >= dialogLines.size()) {
                dialogIndex = 0;
                dialogLines.removeAllElements();
            }
        }
    }

    /**
     * Returns the first unit with this typeId, or null when none matches.
     */
    private static Unit findUnit(int typeId) {
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit) activeUnits.elementAt(i)).typeId == typeId) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Does nothing when no unit matches; a value of 0 disables the unit and any other value
     * enables it.
     */
    private void setUnitEnabled(int typeId, int value) {
        Unit unit;
        if ((unit = findUnit(typeId)) != null) {
            if (value == 0) {
                unit.enabled = false;
                return;
            }
            unit.enabled = true;
        }
    }

    /**
     * Unlike findUnit, this updates every unit that shares the typeId.
     */
    private static void setUnitArea(int typeId, int x, int y, int width, int height) {
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit unit;
            if ((unit = (Unit) activeUnits.elementAt(i)).typeId == typeId) {
                unit.setArea(x, y, width, height);
            }
        }
    }

    private static void restorePositions() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].posX = actors[i].savedPosX;
            actors[i].posY = actors[i].savedPosY;
        }
    }

    /**
     * Each call moves the camera at most moveStep pixels per direction towards the target and
     * sends each move to battleListener with the opposite sign.
     */
    private void stepCursor() {
        if (levelUp) {
            clearKeys();
            // Worked case: with hpMax2 5 and tileWidth 16, targetX is -80; from offsetX -40 with
            // moveStep 6, only the second X test passes (-46 > -80), so the camera moves by -6.
            int targetX = -hpMax2 * tileWidth;
            int targetY = -mpMax2 * tileWidth;
            int absX = Math.abs(offsetX);
            int absY = Math.abs(offsetY);
            // Scroll limits in pixels; the absX and absY checks keep the view from leaving the
            // map.
            int maxX = mapHeight * tileWidth - BaseCanvas.screenWidth;
            int maxY = mapWidth * tileHeight - BaseCanvas.screenHeight;
            boolean scrolledMinusY = true;
            boolean scrolledPlusY = true;
            boolean scrolledPlusX = true;
            boolean scrolledMinusX = true;
            // A direction moves only when a whole step does not pass the target, so the camera can
            // stop up to one step short of an exact target.
            if (offsetX + moveStep < targetX && absX - moveStep >= 0) {
                moveCamera(moveStep, 0);
                if (battleListener != null) {
                    battleListener.onCameraMove(-moveStep, 0);
                }
            } else {
                scrolledPlusX = false;
            }

            if (offsetX - moveStep > targetX && absX + moveStep <= maxX) {
                moveCamera(-moveStep, 0);
                if (battleListener != null) {
                    battleListener.onCameraMove(moveStep, 0);
                }
            } else {
                scrolledMinusX = false;
            }

            if (offsetY + moveStep < targetY && absY - moveStep >= 0) {
                moveCamera(0, moveStep);
                if (battleListener != null) {
                    battleListener.onCameraMove(0, -moveStep);
                }
            } else {
                scrolledPlusY = false;
            }

            if (offsetY - moveStep > targetY && absY + moveStep <= maxY) {
                moveCamera(0, -moveStep);
                if (battleListener != null) {
                    battleListener.onCameraMove(0, moveStep);
                }
            } else {
                scrolledMinusY = false;
            }

            // When no direction could move, the scroll ends and inputLock is released, which lets
            // the script queue go on.
            if (!scrolledPlusX && !scrolledMinusX && !scrolledMinusY && !scrolledPlusY) {
                levelUp = false;
                inputLock = 0;
            }

        }
    }

    /**
     * Starts a scroll towards tile (x, y); a speed of 0 or less becomes 6 pixels per step, and
     * input stays locked until stepCursor finishes.
     */
    private void startMove(int x, int y, int speed, int postLoading) {
        this.hpMax2 = x;
        this.mpMax2 = y;
        // Half a screen in whole tiles is subtracted; a 176-pixel screen with 16-pixel tiles gives
        // 176/16/2 = 5 tiles in integer division.
        hpMax2 -= BaseCanvas.screenWidth / tileWidth / 2;
        mpMax2 -= BaseCanvas.screenHeight / tileHeight / 2;
        if (speed <= 0) {
            speed = 6;
        }

        moveStep = speed;
        levelUp = true;
        inputLock = 1;
        // Only the first move after startDelay stores the starting offsets.
        if (goldA == 0) {
            goldB = offsetX;
            itemCount = offsetY;
        }

        ++goldA;
        // With postLoading 1 the scroll runs at once: the loop count is the absolute pixel
        // distance between the target and the offset sum, and any extra calls do nothing because
        // stepCursor returns once levelUp is false.
        if (postLoading == 1) {
            // run the scroll immediately instead of animating it
            int steps = absValue(hpMax2 * tileWidth + mpMax2 * tileHeight - (offsetX + offsetY));

            for (int i = 0; i < steps; ++i) {
                stepCursor();
            }
        }

    }

    /**
     * Stores the wait length in itemMax (0 or less becomes 6) and locks input; resetting goldA
     * makes the next startMove store fresh start offsets.
     */
    private void startDelay(int duration) {
        if (duration <= 0) {
            duration = 6;
        }

        itemMax = duration;
        delayActive = true;
        inputLock = 1;
        goldA = 0;
    }

    /**
     * Amounts of zero or less are ignored.
     */
    private void addMoney(int amount) {
        if (amount > 0) {
            gold += amount;
        }

    }

    /**
     * The dialog keeps the state that was active before this call in its mode field, and the
     * canvas then switches to state 22.
     */
    private void initActivationDialog(int index) {
        String title = "\u6b63\u7248\u6fc0\u6d3b";
        String text = Texts.purchaseTip;
        activationDialog = new ListMenu(title, text, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        activationDialog.okLabel = "\u53d1\u9001";
        activationDialog.mode = state;
        state = 22;
    }

    /**
     * Mode 0 matches typeId and any other mode matches instanceId; the i-- after each removal
     * makes the loop recheck slot i, which now holds the next element.
     */
    private static void removeSpritesByKey(int id, int mode) {
        hoverIndex = -1;
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit unit = (Unit) activeUnits.elementAt(i);
            if (mode == 0) {
                if (unit.typeId == id) {
                    activeUnits.removeElementAt(i--);
                }
            } else if (unit.instanceId == id) {
                activeUnits.removeElementAt(i--);
            }
        }
    }

    /**
     * A flag of 0 marks the actor present and any other value marks it absent. A level of 0 or
     * less is replaced from slot 0: slot 1 gets two lower and slot 2 two higher, so a lead at
     * level 10 gives 8 and 12.
     */
    private void setActorFlag(int idx, int flag) {
        if (flag == 0) {
            actors[idx].present = true;
        } else {
            actors[idx].present = false;
        }
        if (actors[idx].level <= 0) {
            if (idx == 1) {
                levelUpTo(actors[idx], actors[0].level - 2);
            }
            if (idx == 2) {
                levelUpTo(actors[idx], actors[0].level + 2);
            }
        }
    }

    /**
     * Matches by typeId when mode is 0, else by instanceId, and stops at the first match. A
     * screenY of -1 keeps the old destScreenY; animFlag > 0 becomes stepCount, cut to a byte, and
     * starts movement, otherwise the unit is stopped.
     */
    private static void setActorPosition(int id, int tileX, int tileY, int screenX, int screenY, int animFlag, int mode) {
        Unit unit = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            unit = (Unit) activeUnits.elementAt(i);
            if (mode == 0 ? unit.typeId == id : unit.instanceId == id) break;
        }
        if (unit != null) {
            unit.destTileX = tileX;
            unit.destTileY = tileY;
            unit.destScreenX = screenX;
            if (screenY != -1) {
                unit.destScreenY = screenY;
            }
            if (animFlag > 0) {
                unit.stepCount = (byte) animFlag;
                unit.stopped = false;
            } else {
                unit.stopped = true;
            }
        }
    }

    /**
     * A value of 0 sets autoBattle, and any other value clears it.
     */
    private static void setMusicEnabled(int value) {
        if (value == 0) {
            autoBattle = true;
        } else {
            autoBattle = false;
        }
    }

    private static void addFlag(int flag) {
        int[] arr = new int[]{flag};
        flagList.addElement(arr);
    }

    /**
     * Removes every entry with this value; the i-- makes the loop recheck the slot after a
     * removal.
     */
    private static void removeFlag(int flag) {
        for (int i = 0; i < flagList.size(); i++) {
            if (flag == ((int[]) flagList.elementAt(i))[0]) {
                flagList.removeElementAt(i--);
            }
        }
    }

    /**
     * Negative amounts are ignored and the balance stops at 0, so gold 30 minus 50 gives 0.
     */
    private void spendMoney(int amount) {
        if (amount < 0) return;
        gold -= amount;
        if (gold < 0) {
            gold = 0;
        }
    }

    /**
     * Besides returning the result, writes 1 or 0 into the script variable "money" for later
     * conditions; this has no effect if "money" was never added.
     */
    private boolean canAfford(int cost) {
        if (gold >= cost) {
            setVariable("money", 1);
            return true;
        } else {
            setVariable("money", 0);
            return false;
        }
    }

    /**
     * An id of 0 recolours all three actors; otherwise every unit matching by typeId (mode 0) or
     * instanceId gets the new palette.
     */
    private static void setActorPalette(int palette, int id, int mode) {
        if (id == 0) {
            actors[0].palette = Unit.paletteOf(palette);
            actors[1].palette = Unit.paletteOf(palette);
            actors[2].palette = Unit.paletteOf(palette);
        } else {
            for (int i = 0; i < activeUnits.size(); i++) {
                Unit unit = (Unit) activeUnits.elementAt(i);
                if (mode == 0) {
                    if (unit.typeId == id) {
                        unit.palette = Unit.paletteOf(palette);
                    }
                } else if (unit.instanceId == id) {
                    unit.palette = Unit.paletteOf(palette);
                }
            }
        }
    }

    // condition has the form "<variable><op><number>" with op one of < = > !
    private boolean evaluateCondition(String condition) {
        if (condition == null || condition.equals("")) {
            return false;
        }
        String left = null;
        String[] operators = new String[]{"<", "=", ">", "!"};
        byte operatorIndex = 0;

        int position = 0;
        // Operators are tried in the fixed order < = > !, and the first one found anywhere wins;
        // "hp>5" has neither < nor =, so it splits at > into "hp" and "5".
        for (int i = 0; i < operators.length; ++i) {
            position = condition.indexOf(operators[i]);
            if (position >= 0) {
                operatorIndex = (byte) i;
                break;
            }
        }

        if (position < 0) {
            return false;
        } else {
            left = condition.substring(0, position);
            // An unknown variable reads as 0; through toInt, a non-numeric right side reads as -1
            // and an empty one as 0.
            int leftValue = getVariable(left);
            int rightValue = toInt(condition.substring(position + 1, condition.length()));
            if (position < 0) {
                return false;
            } else {
                switch (operatorIndex) {
                    case 0:
                        if (leftValue < rightValue) {
                            return true;
                        }
                        break;
                    case 1:
                        if (leftValue == rightValue) {
                            return true;
                        }
                        break;
                    case 2:
                        if (leftValue > rightValue) {
                            return true;
                        }
                        break;
                    case 3:
                        if (leftValue != rightValue) {
                            return true;
                        }
                }

                return false;
            }
        }
    }

    /**
     * Updates every entry with the name; an unknown name is ignored and never added.
     */
    private static void setVariable(String name, int value) {
        for (int i = 0; i < variables.size(); i++) {
            PlayerEntry entry = (PlayerEntry) variables.elementAt(i);
            if (entry.name.equals(name)) {
                entry.value = value;
            }
        }
    }

    /**
     * Returns the first matching value, or 0 when the name is absent.
     */
    private static int getVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            PlayerEntry entry = (PlayerEntry)variables.elementAt(i);
            if (entry.name.equals(name)) {
                return entry.value;
            }
        }

        return 0;
    }

    // skips the three-character command prefix and returns the 1-based comma-separated argument
    private static String getArgument(String text, int parseMode) {
        int index = parseMode - 1;
        // Width -1 means the split happens only at commas and newlines; "abc1,2,x" with parseMode
        // 2 yields "2", and an index out of range yields null. The text needs at least three
        // characters for the substring.
        String[] args = splitTextByWidth(text.substring(3, text.length()), -1, ',');
        return index >= 0 && index < args.length ? args[index] : null;
    }

    /**
     * Any exception gives 0; a missing argument is null, which toInt turns into 0, and a
     * non-number gives -1.
     */
    private int parseArgInt(String text, int index) {
        int result = 0;
        try {
            result = toInt(getArgument(text, index));
        } catch (Exception e) {}
        return result;
    }

    private void startMap(String name) {
        bannerText = name;
        state = 5;
        resetMapData();
    }

    /**
     * Makes new per-map name and image slots sized by mapCount plus 20 data slots, and clears
     * events, grids and the background, keeping only the lead actor as a unit.
     */
    private static void resetMapData() {
        stageState = 0;
        loadedNames = null;
        loadedImages = null;
        loadedNames = new String[mapCount];
        loadedImages = new Image[mapCount];
        dataCount = 0;
        dataNames = null;
        byteTable = null;
        dataNames = new String[20];
        byteTable = new byte[20][];
        activeUnits.removeAllElements();
        activeUnits.addElement(actors[0]);
        backgroundImage = null;
        mapDataA = null;
        loadedCount = 0;
        eventList.removeAllElements();
        mapDataA = null;
        collisionGrid = null;
    }

    /**
     * When busyA is set, restores the camera from cameraX/cameraY and each actor's snapshot before
     * adding the two followers back.
     */
    private void enterMapState() {
        playMusic("/b3.mid");
        if (currentScriptName != null) {
            bgmFile = currentScriptName;
        }
        bannerTimer = 20;
        cooldown = 5;
        if (busyA) {
            busyA = false;
            offsetX = cameraX;
            offsetY = cameraY;
            if (battleListener != null) {
                runTurns(attackA[0], attackB[0], 1);
            }
            for (int i = 0; i < actors.length; i++) {
                actors[i].drawX = attackA[i];
                actors[i].drawY = attackB[i];
                actors[i].x = attackC[i];
                actors[i].y = defenseA[i];
                actors[i].palette = Unit.paletteOf(defenseB[i]);
            }
            if (dialogOpen) {
                setHeroActive(dialogOpen);
                actors[0].pose = 3;
            }
        }
        // Followers go after the lead kept by resetMapData, so activeUnits starts with slots 0, 1
        // and 2 in that order.
        activeUnits.addElement(actors[1]);
        activeUnits.addElement(actors[2]);
        randomRange(30, 60);
        state = 2;
        // After switching to state 2, both followers are placed on the active actor.
        resetActors();
    }

    /**
     * Clears the trails of actors 0 and 1, then copies the active actor's position, draw position
     * and facing onto actors 1 and 2 before linkFollowers runs.
     */
    private void resetActors() {
        actors[0].trail.removeAllElements();
        actors[1].trail.removeAllElements();
        actors[0].stop();
        actors[1].x = actors[activeIndex].x;
        actors[1].y = actors[activeIndex].y;
        actors[1].drawX = actors[activeIndex].drawX;
        actors[1].drawY = actors[activeIndex].drawY;
        actors[2].x = actors[activeIndex].x;
        actors[2].y = actors[activeIndex].y;
        actors[2].drawX = actors[activeIndex].drawX;
        actors[2].drawY = actors[activeIndex].drawY;
        actors[1].setFacing(actors[activeIndex].getFacing());
        actors[2].setFacing(actors[activeIndex].getFacing());
        actors[1].stop();
        linkFollowers();
    }

    /**
     * A phase of 0 becomes 40; lines wrap at screen width minus three margins, and counter is
     * raised to the widest wrapped line in pixels.
     */
    private static void addPopupBox(String text, int phase) {
        MessagePopup popup;
        (popup = new MessagePopup()).targetPhase = phase;
        popup.title = text;
        popup.speed = 2;
        popup.scrollOffset = 0;
        if (phase == 0) {
            popup.targetPhase = 40;
        }

        popup.lines = splitLines(popup.title, BaseCanvas.screenWidth - BaseCanvas.margin * 3);

        for (int i = 0; i < popup.lines.length; ++i) {
            int width;
            if ((width = textWidth(popup.lines[i])) > popup.counter) {
                popup.counter = width;
            }
        }

        // The popup joins the shared static MessagePopup.pending queue and stalls the script
        // through inputLock.
        inputLock = 1;
        MessagePopup.pending.addElement(popup);
    }

    /**
     * Ignores actor indexes outside 0..2, item ids outside NpcData.table.rowCount and items the
     * actor already holds, so each id appears at most once per actor.
     */
    private static void addItemToActor(int actorIndex, int itemId) {
        if (actorIndex >= 0 && actorIndex < 3) {
            if (itemId < 0 || itemId >= NpcData.table.rowCount) {
                return;
            }
            for (int i = 0; i < actors[actorIndex].items.size(); i++) {
                NpcData existing = (NpcData) actors[actorIndex].items.elementAt(i);
                if (existing.id == itemId) {
                    return;
                }
            }
            NpcData newItem = new NpcData(itemId);
            actors[actorIndex].items.addElement(newItem);
        }
    }

    /**
     * Writes into the script variable "box" whether the flag is set, as 0 or 1.
     */
    private void updateBoxVar(int flag) {
        if (getFlag(flag) == 0) {
            setVariable("box", 0);
        } else {
            setVariable("box", 1);
        }

    }

    /**
     * Sets flashing and the chosen index, and stalls the script until inputLock is released
     * elsewhere.
     */
    private void setChoiceIndex(int index) {
        flashing = true;
        choiceIndex = index;
        inputLock = 1;
    }

    /**
     * Tile coordinates become pixels, so tile (3, 4) with 16-pixel tiles sits at (48, 64); the
     * palette is 1 when the unit's flag is 0, otherwise 0.
     */
    private static void createActor(int idx, int flagId, int tileX, int tileY, String name, int level) {
        Unit unit = new Unit(idx);
        unit.x = tileX * tileWidth;
        unit.y = tileY * tileHeight;
        unit.drawX = unit.x;
        unit.drawY = unit.y;
        unit.palette = 0;
        unit.flagId = flagId;
        unit.caption = name;
        unit.extraValue = level;
        if (getFlag(flagId) == 0) {
            unit.palette = 1;
        }
        activeUnits.addElement(unit);
    }

    /**
     * Type 6 is placed one pixel lower; home, draw and logical positions all start equal.
     */
    private static void createSimpleSprite(int idx, int tileX, int tileY, int palette) {
        Unit unit = new Unit(idx);
        int px = tileX * tileWidth;
        int py = tileY * tileHeight;
        if (idx == 6) {
            py++;
        }
        unit.homeX = px;
        unit.drawX = px;
        unit.x = px;
        unit.homeY = py;
        unit.drawY = py;
        unit.y = py;
        unit.palette = (byte) palette;
        activeUnits.addElement(unit);
    }

    /**
     * Units made here get typeId 9999, so they are told apart by instanceId, which the lookups use
     * when mode is not 0.
     */
    private static void createSpriteWithImages(String name, int tileX, int tileY, int palette,
                                                String imgA, String imgB, int id, int flag) {
        Unit unit = new Unit();
        int px = tileX * tileWidth;
        int py = tileY * tileHeight;
        if (imgA != null && imgA.equals("mss")) {
            py += 2;
        }
        unit.homeX = px;
        unit.drawX = px;
        unit.x = px;
        unit.homeY = py;
        unit.drawY = py;
        unit.y = py;
        unit.palette = (byte) palette;
        // A non-empty script gives interactMode 3, otherwise 2.
        if (imgB != null && imgB.length() > 0) {
            unit.interactMode = 3;
        } else {
            unit.interactMode = 2;
        }
        unit.typeId = 9999;
        unit.instanceId = id;
        unit.name = name;
        unit.script = imgB;
        // "base|overlay": the optional second part is loaded as an extra sprite
        String[] parts = splitTextByWidth(imgA, 9999, '|');
        // Paths are built as "/<name>.png" and "/<name>.act", so "tree" becomes "/tree.png" and
        // "/tree.act".
        unit.imagePath = new StringBuffer().append("/").append(parts[0]).append(".png").toString();
        unit.actionPath = new StringBuffer().append("/").append(parts[0]).append(".act").toString();
        if (parts.length > 1) {
            String path = new StringBuffer().append("/").append(parts[1]).append(".png").toString();
            String actPath = new StringBuffer().append("/").append(parts[1]).append(".act").toString();
            unit.overlay = new Sprite(path, actPath, 0);
        }
        unit.load(unit.imagePath, unit.actionPath, 0);
        // A flag of 0 becomes mode 2.
        if (flag == 0) {
            flag = 2;
        }
        unit.setMode(flag);
        activeUnits.addElement(unit);
    }

    /**
     * Backslashes become line breaks. prevState is not overwritten while already in state 25, so
     * repeated calls keep the state from before the first one.
     */
    private void showDialogText(String text) {
        dialogText = replaceChars(text, '\\', '\n');
        messageY = 0;
        inputLock = 1;
        if (prevState != 25) {
            prevState = state;
        }

        state = 25;
    }

    /**
     * A speaker name already set in messageText is used once and then cleared; otherwise the name
     * comes from Unit.textTable.lookup(0, speakerId). Each bubble is queued in effects.
     */
    private void addDialogEntry(int speakerId, String text, int duration, int style) {
        if (messageText == null) {
            messageText = Unit.textTable.lookup(0, speakerId);
        }
        TextBubble bubble = new TextBubble(messageText, text, style, duration);
        effects.addElement(bubble);
        messageText = null;
        inputLock = 1;
    }

    /**
     * Only the first queued bubble is painted, so later ones wait their turn.
     */
    private void paintDialogBoxes(Graphics g) {
        TextBubble popup = null;
        if (effects != null && effects.size() != 0) {
            popup = (TextBubble)effects.elementAt(0);
            if (popup != null) {
                popup.paint(g);
            }

        }
    }

    /**
     * A null or empty string gives 0 and a non-number gives -1.
     */
    public static int toInt(String s) {
        if (s != null && !s.equals("")) {
            try {
                return Integer.valueOf(s);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return 0;
        }
    }

    private static int absValue(int n) {
        return Math.abs(n);
    }

    public static String[] splitLines(String text, int width) {
        return splitTextByWidth(text, width, '\n');
    }

    /**
     * Width -1 means 9999, which is effectively no wrapping, and 0 means screen width minus one
     * margin; a delimiter is appended so the last piece is also emitted.
     */
    public static String[] splitTextByWidth(String text, int width, char delimiter) {
        if (width == -1) {
            width = 9999;
        }
        if (width == 0) {
            width = BaseCanvas.screenWidth - BaseCanvas.margin;
        }
        int lineStart = 0;
        int charIndex = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String src = new StringBuffer().append(text).append(delimiter).toString();
        for (int i = 0; i < src.length(); i++) {
            lineWidth += BaseCanvas.font.charWidth(src.charAt(i));
            // On a width break, the character at i begins the next line; only a delimiter is
            // skipped. "a,b" split at ',' gives "a" and "b".
            if (lineWidth >= width || src.charAt(i) == delimiter || src.charAt(i) == '\n') {
                lines.addElement(new String(src.substring(lineStart, i)));
                lineStart = i;
                if (src.charAt(i) == delimiter) {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            result[j] = (String) lines.elementAt(j);
        }
        lines.removeAllElements();
        return result;
    }

    public static int randomRange(int min, int max) {
        // Gives |nextInt() % (max - min)| + min, so (30, 60) yields 30..59; the result is 0 when
        // max is 0 or equals min.
        return max == 0 || max - min == 0 ? 0 : Math.abs(BaseCanvas.random.nextInt() % (max - min)) + min;
    }

    public static int textWidth(String text) {
        // A null text measures 0 pixels.
        return text == null ? 0 : BaseCanvas.font.stringWidth(text);
    }

    /**
     * No work is done when the canvas is hidden or shown.
     */
    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
