/*
 * Draws the game's framed boxes, panels and bars from tiled image sets, and runs battle setup,
 * battle teardown and menu handling on a canvas that is also a Runnable. Nearly all state is
 * static, so the drawing helpers and the game flow share the actor array, the unit vectors, the
 * loaded image sets and the menu references. A battle starts when startScript or another caller
 * runs setupBattle, which loads battle animations, places units and sets state 9. endBattle
 * reverses this, heals the party and sets state 2. onMenuAction is the single callback for every
 * menu: it matches the menu against each stored reference and routes the result to saving,
 * loading, shop purchases, item use or skill casting.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppState extends BaseCanvas implements Runnable {
    /**
     * Battle phase value: setupBattle sets 19, and the skill branch of onMenuAction sets 14, 15,
     * 20 or 22 depending on the skill's step and kind.
     */
    static int stage;
    static int frameB;
    static int battleMonsterId;
    static int battleKind;
    static int battleMode;
    static NpcData selectedSkill;
    /**
     * Index into enemyUnits of the unit acting on a skill choice; setupBattle resets it to 0, and
     * onMenuAction copies it into battleSourceUnit.
     */
    static int activeSlot;
    static int battleSourceUnit;
    static int animMax;
    static boolean battleStarted;
    static int animTick;
    static final String[] menuLabels;
    static Menu mainMenu;
    static Menu itemTemplateMenu;
    static Menu helpMenu;
    static Menu settingsMenu;
    static Menu aboutMenu;
    static Menu skillMenu;
    static Menu extraMenu;
    static Menu useMenu;
    static Menu guildMenu;
    static Menu itemMenu;
    static Menu cheatMenu;
    static Menu battleMenu;
    static Menu confirmMenu;
    static Menu bagMenu;
    static Menu dialogMenu;
    static Menu optionMenu;
    static ListMenu aboutDialog;
    static ListMenu alertPopup;
    static Image[] iconsA;
    static Image[] iconsB;
    static Image[] iconsC;
    static Image[] hitImages;
    static Image[] iconsE;
    static Image[] iconsF;
    static Image[] barFrames;
    static Image[] barFramesB;
    static Image[] barFramesC;
    static Image[] barFramesD;
    static Image[] hBarFrames;
    static Image[] buffImages;
    static Image bgImage;
    static Image titleImage;
    static Image frame;
    static Image effectImage;
    static Image mainImage;
    static Vector activeUnits;
    static Vector listK;
    static Vector inventory;
    /**
     * Units with id 3 or higher, each created fresh by addUnit; their ids are copied into
     * enemyIds, and endBattle empties the vector.
     */
    static Vector enemies;
    /**
     * Holds the shared party actors (ids 0 to 2) placed by addUnit; the skill caster is taken from
     * here by activeSlot, and endBattle empties it.
     */
    static Vector enemyUnits;
    /**
     * Screen state: 9 during battle, 2 after endBattle or a save or load, and 6, 7, 17 or 28 while
     * one of the views opened from onMenuAction is shown.
     */
    byte state;
    byte prevState;
    /**
     * The three party members, rebuilt by resetGame; only actors[0] starts present, and
     * setupBattle places only actors whose present flag is set.
     */
    static Unit[] actors;
    static String bgmFile;
    int gold;
    static Sprite battleSprite;
    static int[] bestScores;
    public static DataTable mainData;
    static int cooldown;
    int selectedIndex;
    boolean busyA;
    int[] enemyIds;
    int score;
    /**
     * Reset to 0 whenever a battle ends or extraMenu2 closes.
     */
    static int inputLock;
    static String mapName;
    /**
     * Read by endBattle: when battleEnded is set and this is non-null, it is handed to loadScript;
     * it is then cleared either way.
     */
    static String nextMusic;
    /**
     * Plus-separated unit id list for the next battle; when it is null, setupBattle uses
     * characterList and drops a random number of its trailing entries.
     */
    static String scriptName;
    /**
     * Image path passed to loadMainImage for the battle; null selects defaultImage.
     */
    static String dialogScript;
    static Image[] effectSprites;
    boolean battleEnded;
    /**
     * Default plus-separated enemy id list, used when scriptName is null; the initial value yields
     * a single unit with id 3.
     */
    String characterList = "3";
    /**
     * Fallback battle image, used when dialogScript is null; only screens narrower than 240 pixels
     * actually load it.
     */
    String defaultImage = "/f1.png";
    boolean dirty;
    public static Menu currentMenu;
    public static ListMenu currentPopup;
    public static int currentCode;
    public static DataTable buyData;
    Menu auxMenuA;
    Menu auxMenuB;
    static Vector shopItems;
    static Menu extraMenu2;

    /**
     * Draws a scalable panel from four pieces of the chosen set (hBarFrames, or buffImages for
     * style 1): index 0 is the corner, 1 the horizontal edge tile, 2 the side piece and 3 the body
     * tile. Edges go first, under a clip that excludes the corner columns, then the corners, then
     * the body rows, and the clip is reset to the full screen after each clipped stage.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style, int inset) {
        Image[] parts = hBarFrames;
        switch (style) {
            case 1:
                parts = buffImages;
                break;
            default:
                break;
        }
        // top and bottom edges
        graphics.setClip(x + parts[0].getWidth(), y, width - parts[0].getWidth() * 2, height);
        // Integer division gives the tile count: width 100 with a 12-pixel edge tile draws 8
        // tiles. The second call per tile places the bottom edge with transform code 1.
        for (int i = 0; i < width / parts[1].getWidth(); i++) {
            drawTransformed(graphics, parts[1], x + parts[0].getWidth() + i * parts[1].getWidth(), y, 0);
            drawTransformed(graphics, parts[1], x + parts[0].getWidth() + i * parts[1].getWidth(), y + height - parts[0].getHeight(), 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // corners
        drawTransformed(graphics, parts[0], x, y, 0);
        drawTransformed(graphics, parts[0], x + width - parts[0].getWidth(), y, 2);
        drawTransformed(graphics, parts[0], x, y + height - parts[0].getHeight(), 1);
        drawTransformed(graphics, parts[0], x + width - parts[0].getWidth(), y + height - parts[0].getHeight(), 3);
        // body tiles with side pieces
        graphics.setClip(x + inset, y + parts[0].getHeight(), width - inset * 2, height - parts[0].getHeight() * 2);
        // Each body row draws its body tiles shifted right by one side-piece width, then a side
        // piece at each inner edge, inset from the border, with code 2 on the right.
        for (int row = 0; row < height / parts[3].getHeight(); row++) {
            for (int col = 0; col < width - inset * 2 / parts[3].getWidth(); col++) {
                graphics.drawImage(parts[3], x + inset + parts[2].getWidth() + col * parts[3].getWidth(),
                        y + parts[0].getHeight() + row * parts[3].getHeight(), 0);
            }
            drawTransformed(graphics, parts[2], x + inset, y + parts[0].getHeight() + row * parts[3].getHeight(), 0);
            drawTransformed(graphics, parts[2], x + width - parts[2].getWidth() - inset, y + parts[0].getHeight() + row * parts[3].getHeight(), 2);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a vertical bar from style set 0 to 3 (barFrames to barFramesD): parts[1] is tiled
     * between two end caps made from parts[0], with the bottom cap drawn using code 1. The middle
     * tile is centred horizontally within the cap width.
     */
    public static void drawVerticalBar(Graphics graphics, int x, int y, int height, int style) {
        Image[] parts = barFrames;
        switch (style) {
            case 1:
                parts = barFramesB;
                break;
            case 2:
                parts = barFramesC;
                break;
            case 3:
                parts = barFramesD;
                break;
            default:
                break;
        }
        graphics.setClip(x, y + parts[0].getHeight(), screenWidth, height - parts[0].getHeight() * 2);
        // The <= bound draws one extra tile to cover the remainder, which the clip trims: height
        // 50 with 8-pixel tiles gives 50/8 = 6, so 7 tiles (56 pixels) are drawn under a clip 50
        // pixels tall minus both caps.
        for (int i = 0; i <= height / parts[1].getHeight(); i++) {
            graphics.drawImage(parts[1], x + (parts[0].getWidth() - parts[1].getWidth()) / 2,
                    y + parts[0].getHeight() + i * parts[1].getHeight(), 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Caps are drawn after the clip is reset, so they overlap the ends of the tiled middle.
        drawTransformed(graphics, parts[0], x, y, 0);
        drawTransformed(graphics, parts[0], x, y + height - parts[0].getHeight(), 1);
    }

    /**
     * Draws a filled, framed box in one of six styles. The fill inset always uses iconsA's corner
     * size, even when another set frames the box. Styles 0 to 4 fill with a solid color, style 5
     * tiles the fourth iconsF image, and any other style fills nothing and frames with iconsA.
     * drawFrame runs last, so the border sits over the fill.
     */
    public static void drawBox(Graphics graphics, int x, int y, int width, int height, int style) {
        Image[] frames = iconsA;
        int cornerWidth = frames[0].getWidth();
        int cornerHeight = frames[0].getHeight();
        switch (style) {
            case 0:
                frames = iconsA;
                graphics.setColor(16777215);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 1:
                frames = iconsB;
                graphics.setColor(16052474);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 2:
                frames = iconsC;
                graphics.setColor(15265417);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 3:
                frames = hitImages;
                graphics.setColor(16777215);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 4:
                frames = iconsE;
                graphics.setColor(15047424);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 5:
                frames = iconsF;
                tilePattern(graphics, frames[3], x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2, true);
                break;
            default:
                break;
        }
        drawFrame(graphics, frames, x, y, width, height);
    }

    public static void drawPatternBox(Graphics graphics, int x, int y, int width, int height) {
        // Nothing is drawn until iconsF is loaded, since every later step indexes it.
        if (iconsF == null) {
            return;
        }
        // The pattern is inset 3 pixels horizontally and 5 vertically, and tilePattern narrows its
        // clip by a further 4 and 2 pixels.
        tilePattern(graphics, iconsF[3], x + 3, y + 5, width - 6, height - 9, true);
        int cornerWidth = iconsF[0].getWidth();
        int cornerHeight = iconsF[0].getHeight();
        int edgeWidth = iconsF[1].getWidth();
        int edgeHeight = iconsF[1].getHeight();
        graphics.setClip(x, y + cornerHeight, width, height - cornerHeight * 2);
        // Side edges use codes 6 and 5 and step down by the edge image's width. The left edge
        // starts 1 pixel left of x and the right edge sits 1 pixel further out.
        for (int i = 0; i < height / edgeWidth + 1; i++) {
            drawTransformed(graphics, iconsF[1], x - 1, y + edgeWidth * i, 6);
            drawTransformed(graphics, iconsF[1], x + width - edgeHeight + 1, y + edgeWidth * i, 5);
        }
        graphics.setClip(x + cornerWidth, y, width - cornerWidth * 2, height);
        for (int i = 0; i < width / edgeWidth + 1; i++) {
            drawTransformed(graphics, iconsF[1], x + edgeWidth * i, y, 0);
            drawTransformed(graphics, iconsF[1], x + edgeWidth * i, y + height - edgeHeight, 1);
        }
        // Corners are drawn last, under a clip limited to the box, so they cover the ends of the
        // edges.
        int cornerWidth2 = iconsF[0].getWidth();
        int cornerHeight2 = iconsF[0].getHeight();
        graphics.setClip(x, y, width, height);
        drawTransformed(graphics, iconsF[0], x, y, 0);
        drawTransformed(graphics, iconsF[0], x + width - cornerWidth2, y, 2);
        drawTransformed(graphics, iconsF[0], x, y + height - cornerHeight2, 1);
        drawTransformed(graphics, iconsF[0], x + width - cornerWidth2, y + height - cornerHeight2, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Tiles the image over the area, mirroring every other tile so the pattern joins seamlessly.
    private static void tilePattern(Graphics graphics, Image image, int x, int y, int width, int height, boolean clip) {
        // With the flag set, the clip is narrowed inside the target rectangle and left that way;
        // callers reset it afterwards, as drawPatternBox and drawFrame do.
        if (clip) {
            graphics.setClip(x + 4, y + 2, width - 8, height - 6);
        }
        // The +1 on each count covers a partial last tile: a 50-pixel height with 16-pixel tiles
        // gives 4 rows. Row and column parity pick code 0, 2, 1 or 3 for each tile.
        for (int row = 0; row < height / image.getHeight() + 1; row++) {
            for (int col = 0; col < width / image.getWidth() + 1; col++) {
                if (row % 2 == 0) {
                    if (col % 2 == 0) {
                        drawTransformed(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 0);
                    } else {
                        drawTransformed(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 2);
                    }
                } else if (col % 2 == 0) {
                    drawTransformed(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 1);
                } else {
                    drawTransformed(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 3);
                }
            }
        }
    }

    /**
     * Frames a rectangle with images[0] as the corner and images[1] as the edge, and draws nothing
     * for a null set. Side edges are clipped to exclude the corner bands and top and bottom edges
     * to exclude the corner columns. Corners go on last, and the clip is restored to the screen at
     * the end.
     */
    private static void drawFrame(Graphics graphics, Image[] images, int x, int y, int width, int height) {
        if (images == null) {
            return;
        }
        // The corner's width is used for both the vertical and the horizontal inset, so the corner
        // image is treated as square.
        int cornerSize = images[0].getWidth();
        images[0].getHeight();
        int edgeWidth = images[1].getWidth();
        int edgeHeight = images[1].getHeight();
        graphics.setClip(x, y + cornerSize, width, height - cornerSize * 2);
        for (int i = 0; i < height / edgeWidth + 1; i++) {
            drawTransformed(graphics, images[1], x, y + edgeWidth * i, 6);
            drawTransformed(graphics, images[1], x + width - edgeHeight, y + edgeWidth * i, 5);
        }
        graphics.setClip(x + cornerSize, y, width - cornerSize * 2, height);
        for (int i = 0; i < width / edgeWidth + 1; i++) {
            drawTransformed(graphics, images[1], x + edgeWidth * i, y, 0);
            drawTransformed(graphics, images[1], x + edgeWidth * i, y + height - edgeHeight, 1);
        }
        int cornerSize2 = images[0].getWidth();
        graphics.setClip(x, y, width, height);
        drawTransformed(graphics, images[0], x, y, 0);
        drawTransformed(graphics, images[0], x + width - cornerSize2, y, 2);
        drawTransformed(graphics, images[0], x, y + height - cornerSize2, 1);
        drawTransformed(graphics, images[0], x + width - cornerSize2, y + height - cornerSize2, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * On screens at least 240 pixels wide, the argument is ignored and an image is reloaded on
     * every call, numbered by mapName: mapName "4" gives "/f4240.png", and a non-positive number
     * keeps "/f1240.png". Narrower screens load the given path only while mainImage is still null,
     * falling back to "/f1.png" if that load yields null.
     */
    private static void loadMainImage(String image) {
        if (screenWidth >= 240) {
            image = "/f1240.png";
            int v;
            if ((v = toInt(mapName)) > 0) {
                image = new StringBuffer().append("/f").append(v).append("240.png").toString();
            }
            mainImage = loadImage(image);
        } else if (mainImage == null) {
            mainImage = loadImage(image);
            if (mainImage == null) {
                mainImage = loadImage("/f1.png");
            }
        }
    }

    /**
     * Ids 0 to 2 reuse the shared party actors, setting both home and current position to the
     * start point and adding them to enemyUnits; any higher id creates a new Unit at that point in
     * enemies.
     */
    private static void addUnit(int unitId, int startX, int startY) {
        if (unitId < 3) {
            enemyUnits.addElement(actors[unitId]);
            actors[unitId].homeX = startX;
            actors[unitId].homeY = startY;
            actors[unitId].posX = startX;
            actors[unitId].posY = startY;
            return;
        }
        Unit u;
        (u = new Unit(unitId)).homeX = startX;
        u.homeY = startY;
        u.posX = startX;
        u.posY = startY;
        enemies.addElement(u);
    }

    /**
     * Starts the battle music, loads the effect sprites, switches actors to battle animations,
     * loads the image, places units, then sets state 9 and stage 19. Callers must set scriptName
     * and dialogScript first, because they are read here.
     */
    private void setupBattle() {
        playMusic("/a1.mid");
        setScrollEffect(1, 2);
        // effectSprites is loaded only on the first battle and reused afterwards.
        if (effectSprites == null) {
            effectSprites = new Image[3];
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i] = createImage(new StringBuffer().append("/fui").append(i + 1).append(".png").toString());
            }
        }
        loadUnitAnimations(true);
        if (dialogScript != null) {
            loadMainImage(dialogScript);
        } else {
            loadMainImage(defaultImage);
        }
        // Party slots sit right of centre: on a 240x320 screen they are (180, 176), (200, 208) and
        // (180, 240).
        int[][] positions = {
                {screenWidth / 2 + screenWidth / 2 / 2, screenHeight / 2 + screenHeight / 2 * 10 / 100},
                {screenWidth / 2 + screenWidth / 2 / 2 + 20, screenHeight / 2 + screenHeight / 2 * 30 / 100},
                {screenWidth / 2 + screenWidth / 2 / 2, screenHeight / 2 + screenHeight / 2 * 50 / 100}};
        if (actors[0].present) {
            addUnit(0, positions[0][0], positions[0][1]);
        }
        if (actors[1].present) {
            addUnit(1, positions[1][0], positions[1][1]);
        }
        if (actors[2].present) {
            addUnit(2, positions[2][0], positions[2][1]);
        }
        String[] enemyIds;
        // Ids come from scriptName when a script started the battle, otherwise from characterList,
        // in both cases split with '+' as the separator.
        if (scriptName != null) {
            enemyIds = splitTextByWidth(scriptName, 9999, '+');
        } else {
            enemyIds = splitTextByWidth(this.characterList, 9999, '+');
        }
        // Enemies stand on the left at x 40, 50 and 20 and reuse the party rows' y values, so the
        // i-th id takes slot i.
        int[] ex = {40, 50, 20};
        int[] ey = {positions[0][1], positions[1][1], positions[2][1]};
        int randomOffset = 0;
        // Only the default list is randomized, by skipping randomOffset trailing ids: with
        // characterList "3+4+5" and an offset of 1, only units 3 and 4 are added.
        if (scriptName == null) {
            randomOffset = randomRange(0, enemyIds.length);
        }
        for (int i = 0; i < enemyIds.length - randomOffset; i++) {
            int unitId;
            addUnit(unitId = toInt(enemyIds[i]), ex[i], ey[i]);
        }
        // Records the ids of the units in enemies, in placement order.
        this.enemyIds = new int[enemies.size()];
        for (int i = 0; i < enemies.size(); i++) {
            final Unit unit = (Unit) enemies.elementAt(i);
            this.enemyIds[i] = unit.id;
        }
        this.score = 0;
        // Each party unit starts from its rest frame with an idle delay from randomRange(0, 15).
        // Sequence 3 replaces 0 when hp is below 30% of maxHp; for example, maxHp 100 and hp 29
        // qualifies, since 29 < 30.
        for (int i = 0; i < enemyUnits.size(); i++) {
            Unit unit;
            (unit = (Unit) enemyUnits.elementAt(i)).idleFrame = (byte) unit.restFrame;
            unit.idleDelay = randomRange(0, 15);
            unit.setSequence(0);
            if (unit.hp < unit.maxHp * 30 / 100) {
                unit.setSequence(3);
            }
        }
        activeSlot = 0;
        state = 9;
        stage = 19;
    }

    /**
     * Battle mode loads "/za1.png" with "/za1.act" for actor 0 (and so on) with flag 1; otherwise
     * each actor reloads its own imagePath and actPath with flag 0.
     */
    private static void loadUnitAnimations(boolean battleMode) {
        if (battleMode) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].load(new StringBuffer().append("/za").append(i + 1).append(".png").toString(),
                        new StringBuffer().append("/za").append(i + 1).append(".act").toString(), 1);
            }
        } else {
            for (int i = 0; i < actors.length; i++) {
                actors[i].load(actors[i].imagePath, actors[i].actPath, 0);
            }
        }
    }

    /**
     * Only 0 or 1 is stored in the "fight" variable; any other value leaves it unchanged. The
     * party then leaves battle animations: defeated actors are revived at 1 hp, and the rest
     * regain 20% of max hp and 10% of max mp, capped at the maximums.
     */
    private void endBattle(int won) {
        if (won == 0) {
            setVariable("fight", 0);
        } else if (won == 1) {
            setVariable("fight", 1);
        }
        playMusic("/b3.mid");
        loadUnitAnimations(false);
        for (int i = 0; i < actors.length; i++) {
            actors[i].setSequence(actors[i].idleFrame);
            if (actors[i].hp <= 0) {
                actors[i].hp = 1;
            } else {
                // For example, maxHp 150 and hp 140: adding 30 gives 170, which is clamped to 150.
                actors[i].hp += actors[i].maxHp * 20 / 100;
                actors[i].mp += actors[i].maxMp * 10 / 100;
                if (actors[i].hp >= actors[i].maxHp) {
                    actors[i].hp = actors[i].maxHp;
                }
                if (actors[i].mp >= actors[i].maxMp) {
                    actors[i].mp = actors[i].maxMp;
                }
            }
        }
        // Clearing both vectors drops the placed units, while the party actors remain in the
        // actors array.
        this.enemyIds = null;
        enemies.removeAllElements();
        enemyUnits.removeAllElements();
        state = 2;
        // The follow-up script runs only when battleEnded is set. The battle parameters are
        // cleared either way, so the next setupBattle falls back to characterList and
        // defaultImage.
        if (battleEnded) {
            if (nextMusic != null) {
                loadScript(nextMusic);
            }
        }
        nextMusic = null;
        scriptName = null;
        dialogScript = null;
        inputLock = 0;
    }

    /**
     * Replaces the default enemy list and battle image that are used when no script supplies them,
     * and sets the dirty flag.
     */
    private void setMenuStrings(String menuKey, String imageKey) {
        this.characterList = menuKey;
        this.defaultImage = imageKey;
        dirty = true;
    }

    /**
     * Stores the enemy list, follow-up script and image path before calling setupBattle, which
     * reads them; endBattle clears them again.
     */
    private void startScript(String script, String next, String bg) {
        scriptName = script;
        nextMusic = next;
        dialogScript = bg;
        setupBattle();
    }

    /**
     * Builds a fresh party, then either loads a save (slot >= 0) or starts a new game from "/b.ms"
     * (negative slot). Only actors[0] is marked present, and the five-slot equipment arrays are
     * created before the starting items are added.
     */
    private void resetGame(int slot) {
        this.busyA = false;
        actors[0] = new Unit(0);
        actors[1] = new Unit(1);
        actors[2] = new Unit(2);
        actors[0].present = true;
        actors[0].equipment = new int[5];
        actors[1].equipment = new int[5];
        actors[2].equipment = new int[5];
        addItemToActor(0, 0);
        addItemToActor(0, 1);
        addItemToActor(0, 2);
        addItemToActor(0, 3);
        addItemToActor(1, 10);
        addItemToActor(1, 11);
        addItemToActor(1, 12);
        addItemToActor(2, 16);
        addItemToActor(2, 17);
        addItemToActor(2, 18);
        // All five best scores start at Integer.MAX_VALUE, and every PlayerEntry in listK has its
        // wins and losses set to 0.
        bestScores = new int[5];
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < listK.size(); i++) {
            final PlayerEntry entry = (PlayerEntry) listK.elementAt(i);
            entry.wins = 0;
            entry.losses = 0;
        }
        // The slot value only chooses between loading and a new game, since loadGameData takes no
        // slot. On success, the title images and main menu are released and the saved bgmFile
        // script is loaded; on failure, a popup is shown and the title resources stay.
        if (slot >= 0) {
            this.busyA = loadGameData();
            if (this.busyA) {
                bgImage = null;
                frame = null;
                mainMenu = null;
                titleImage = null;
                loadScript(bgmFile);
            } else {
                addPopupBox("没有记录存档!", 20);
            }
        } else {
            bgImage = null;
            frame = null;
            mainMenu = null;
            titleImage = null;
            loadScript("/b.ms");
        }
        // actors[0] is appended to activeUnits on every path, including a failed load.
        activeUnits.addElement(actors[0]);
    }

    /**
     * Identifies the menu by comparing it with each stored reference in turn; the first match
     * handles the result and the rest are skipped.
     */
    public final void onMenuAction(Menu menu, int result) {
        if (menu.equals(mainMenu)) {
            // Results: 0 starts a new game and 1 loads, both followed by cooldown 5. Results 2 and
            // 3 open text popups whose mode remembers the current state, 4 saves the state in
            // prevState and enters state 7, and 5 quits.
            switch (result) {
                case 0:
                    resetGame(-1);
                    cooldown = 5;
                    break;
                case 1:
                    resetGame(1);
                    this.settingsMenu = null;
                    cooldown = 5;
                    break;
                case 2:
                    String helpText = loadTextResource("/help.ms");
                    alertPopup = new ListMenu("关于", helpText, 0, 0, screenWidth, screenHeight, 0);
                    alertPopup.mode = state;
                    state = 17;
                    break;
                case 3:
                    String aboutText = SmsSender.aboutText;
                    aboutDialog = new ListMenu("关于", aboutText, 0, 0, screenWidth, screenHeight, 0);
                    aboutDialog.mode = state;
                    state = 6;
                    break;
                case 4:
                    prevState = state;
                    state = 7;
                    break;
                case 5:
                    gameMidlet.quit();
                    this.mainMenu = null;
                    break;
            }
            return;
        }
        if (menu.equals(extraMenu2)) {
            // The chosen index becomes the "is" variable, and the state saved in returnState is
            // restored.
            setVariable("is", result);
            state = extraMenu2.returnState;
            extraMenu2 = null;
            inputLock = 0;
        } else if (menu.equals(currentMenu)) {
            showResult(result);
        } else if (menu.equals(this.auxMenuA)) {
            // Runs the script command given by the id of the inventory item selected in
            // dialogMenu, not in auxMenuA.
            runScriptCommand(((ItemData) inventory.elementAt(dialogMenu.selected)).id);
        } else if (menu.equals(dialogMenu)) {
            openSellConfirm();
        } else if (menu.equals(auxMenuB)) {
            // Result 0 buys the shopItems entry selected in bagMenu, with its duration as the
            // price: gold 100 and duration 30 leaves 70. After a successful buy auxMenuB stays
            // set; a shortfall or any other result clears it and restores returnState.
            if (result == 0) {
                ItemData item;
                if (this.gold < (item =
                        (ItemData) shopItems.elementAt(bagMenu.selected)).duration) {
                    addPopupBox("金钱不足!", 20);
                    state = auxMenuB.returnState;
                    auxMenuB = null;
                    return;
                }
                this.gold -= item.duration;
                addItem(item.id);
            } else {
                state = auxMenuB.returnState;
                auxMenuB = null;
            }
        } else if (menu.equals(bagMenu)) {
            openBuyConfirm();
        } else if (menu.equals(battleMenu)) {
        } else if (menu.equals(itemMenu)) {
            stage = 15;
            battleMode = 0;
        } else if (menu.equals(skillMenu)) {
            // skillMenu, cheatMenu, guildMenu and aboutMenu map the chosen label back to a row
            // index by looking it up in NpcData.table or Unit.table.
            String what = skillMenu.items[skillMenu.selected];
            int idx = NpcData.table.indexOf(what);
            showSkillInfo(idx);
        } else if (menu.equals(cheatMenu)) {
            String what = cheatMenu.items[cheatMenu.selected];
            int idx = Unit.table.indexOf(what);
            showSkillChoices(idx);
        } else if (menu.equals(confirmMenu)) {
            switch (result) {
                case 0:
                    // Result 0 applies the item to the actor at selectedIndex and, for item values
                    // 1 to 5, shows an equip popup; it then falls through into the result 2 path,
                    // which closes the menu. Result 1 removes the item and refreshes useMenu if
                    // one exists.
                    int actorSlot = this.selectedIndex;
                    useItem(actorSlot, confirmMenu.selectedItem);
                    if (confirmMenu.selectedItem.value != 0 && confirmMenu.selectedItem.value >= 1 && confirmMenu.selectedItem.value <= 5) {
                        addPopupBox(new StringBuffer().append(actors[actorSlot].displayName).append("装备:").append(confirmMenu.selectedItem.name).toString(), 30);
                    }
                    inventory.size();
                    // falls through to close the menu
                case 2:
                    confirmMenu = null;
                    break;
                case 1:
                    removeItem(confirmMenu.selectedItem);
                    if (useMenu != null) {
                        refreshUseMenu();
                    }
                    confirmMenu = null;
                    break;
            }
        } else if (menu.equals(useMenu)) {
        } else if (menu.equals(guildMenu)) {
            // guildMenu uses result directly as the item index, rather than the menu's selected
            // field.
            String what = guildMenu.items[result];
            int idx = Unit.table.indexOf(what);
            showHeroInfo(idx);
        } else if (menu.equals(aboutMenu)) {
            String what = aboutMenu.items[result];
            // Casts the chosen skill: maxMp holds its kind, attack its step and agility its mp
            // cost. The caster is the enemyUnits entry at activeSlot, and its stepCount is reset
            // even when the cast is refused.
            int infoIdx = NpcData.table.indexOf(what);
            NpcData info = new NpcData(infoIdx);
            int kind = info.maxMp;
            int step = info.attack;
            int cost = info.agility;
            Unit caster;
            (caster = (Unit) enemyUnits.elementAt(activeSlot)).stepCount = 0;
            // With mp 8 and cost 10, the cast stops here with a popup.
            if (caster.mp < cost) {
                addPopupBox("真气不足!", 20);
                return;
            }
            // Step 0 with kind 0 only moves to stage 14, without spending mp here. Kind 1 spends
            // the cost, builds the effect sprite from the skill's description path, starts its
            // drop sequence and moves to stage 22.
            if (step == 0) {
                frameB = 1;
                battleMonsterId = infoIdx;
                battleKind = kind;
                battleSourceUnit = activeSlot;
                if (kind == 0) {
                    stage = 14;
                }
                if (kind == 1) {
                    caster.mp -= cost;
                    caster.idleDelay = 0;
                    stage = 22;
                    battleStarted = true;
                    NpcData skill = new NpcData(battleMonsterId);
                    battleSprite = new Sprite(
                            new StringBuffer().append("/").append(skill.description).append(".png").toString(),
                            new StringBuffer().append("/").append(skill.description).append(".act").toString(),
                            1);
                    battleSprite.seqStep = 0;
                    battleSprite.setSequence(skill.drop);
                }
            }
            // Step 1 always builds the sprite and sets battleMode to 1; kind 0 then goes to stage
            // 15, while kind 1 goes to stage 20, spends the mp and drops aboutMenu.
            if (step == 1) {
                frameB = 1;
                battleMonsterId = infoIdx;
                battleKind = kind;
                battleSourceUnit = activeSlot;
                battleStarted = true;
                NpcData skill = new NpcData(battleMonsterId);
                battleSprite = new Sprite(
                        new StringBuffer().append("/").append(skill.description).append(".png").toString(),
                        new StringBuffer().append("/").append(skill.description).append(".act").toString(),
                        1);
                battleSprite.seqStep = 0;
                battleSprite.setSequence(skill.drop);
                battleMode = 1;
                if (kind == 0) {
                    stage = 15;
                }
                if (kind == 1) {
                    stage = 20;
                    caster.mp -= cost;
                    aboutMenu = null;
                }
            }
        } else if (menu.equals(settingsMenu)) {
            // The result is shifted by one, so even the first entry passes slot 1 and takes the
            // load path of resetGame.
            resetGame(result + 1);
            this.settingsMenu = null;
        } else if (menu.equals(itemTemplateMenu)) {
            // Results 0 to 4 open missions, the team view, the use menu, a text popup and the
            // system menu; the popup text is mainData.getString(0, n), with n taken from the "gs"
            // variable.
            switch (result) {
                case 0:
                    openMissions();
                    return;
                case 1:
                    openTeamView();
                    return;
                case 2:
                    openUseMenu(itemTemplateMenu, "0");
                    return;
                case 3:
                    int num = getVariable("gs");
                    String str;
                    addPopupBox(str = mainData.getString(0, num), 20);
                    return;
                case 4:
                    openSystemMenu();
                    return;
            }
        } else if (menu.equals(helpMenu)) {
            // Result 0 saves and 1 reloads the save, showing a popup if none exists; both drop the
            // help, skill and item menus and return to state 2. Result 2 enters state 7, keeping
            // prevState, and 3 clears everything and restarts.
            switch (result) {
                case 0:
                    saveGameData();
                    state = 2;
                    addPopupBox("保存完毕!", 10);
                    this.helpMenu = null;
                    this.skillMenu = null;
                    this.itemTemplateMenu = null;
                    return;
                case 1:
                    state = 2;
                    this.itemTemplateMenu = null;
                    this.helpMenu = null;
                    this.skillMenu = null;
                    this.busyA = loadGameData();
                    if (this.busyA) {
                        loadScript(bgmFile);
                    } else {
                        addPopupBox("没有存档!", 20);
                    }
                    return;
                case 2:
                    prevState = state;
                    state = 7;
                    break;
                case 3:
                    clearMenus();
                    break;
            }
        }
    }

    /**
     * Builds a popup from buyData, using getString(0, result) as its title and getString(1,
     * result), followed by "||" and SmsSender.purchaseTip, as its body. The result is kept in
     * currentCode, and the popup shows buttons, stores the current state in mode and switches to
     * state 28.
     */
    private void showResult(int result) {
        currentCode = result;
        String title = buyData.getString(0, result);
        String text = new StringBuffer().append(buyData.getString(1, result))
                .append("||").append(SmsSender.purchaseTip).toString();
        currentPopup = new ListMenu(title, text, 0, 0, screenWidth, screenHeight, 0);
        currentPopup.hasButtons = true;
        currentPopup.mode = state;
        state = 28;
    }

    /**
     * Calls clearAll and then startGame before dropping the help, skill and item menu references.
     */
    private void clearMenus() {
        clearAll();
        startGame();
        this.helpMenu = null;
        this.skillMenu = null;
        this.itemTemplateMenu = null;
    }
}
