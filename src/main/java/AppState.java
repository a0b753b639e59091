/*
 * Holds most of the game's state in static fields shared across the program, builds that state in
 * the constructor and caches images and byte resources by path so repeat loads reuse one object.
 * The constructor first loads images and data tables and registers one variable per mission row
 * and per buy row. It then picks the opening state, restores settings and starts the thread that
 * runs this instance. Pointer events are turned into synthetic key codes by handlePointer and
 * passed to keyPressed. keyPressed gates input by lock, cooldown, pending messages and running
 * effects, and handleKey only sets direction or fire flags when the canvas is idle.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Main game canvas: shared state, startup sequence, image and resource loading,
// and handling of pointer and key input.
public final class AppState extends BaseCanvas implements Runnable {
    static int stage;
    static int subStage;
    static int battleMonsterId;
    static int battleKind;
    static int actionTimer;
    static int formation;
    static int battleMode;
    static int cursorPos;
    static int flashLimit = 10;
    static ItemData selectedItem;
    static NpcData selectedSkill;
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
    static Menu itemTemplateMenu;
    static Menu helpMenu;
    static Menu settingsMenu;
    static Menu aboutMenu;
    static Menu skillMenu;
    static Menu shopMenu;
    static Menu sideMenu;
    static Menu guildMenu;
    static Menu itemMenu;
    static Menu cheatMenu;
    static Menu battleMenu;
    static Menu confirmMenu;
    static Menu bagMenu;
    static Menu dialogMenu;
    static Menu taskMenu;
    static ListMenu aboutDialog;
    static ListMenu alertPopup;
    static ListMenu infoPopup;
    static ListMenu helpPopup;
    static ListMenu confirmPopup;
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
    static Image[] barImagesDefault;
    static Image[] barImagesVariant1;
    static Image[] barImagesVariant2;
    static Image[] barImagesVariant3;
    static Image[] barImagesVariant4;
    static Image[] uiImages;
    static Image buttonImage;
    static Image bgImage;
    static Image titleImage;
    static Image backgroundImage;
    static Image effectImage;
    static Image background;
    static Image frame;
    static Image mainImage;
    static Image damageImage;
    static Image coinIcon;
    static Image fontImage;
    static Vector activeUnits;
    static Vector dialogLines;
    static Vector effectQueue;
    static Vector textQueue;
    static Vector inventory;
    static Vector enemies;
    static Vector enemyUnits;
    static Vector projectiles;
    static Vector flagList;
    /**
     * Number of filled slots in loadedNames/loadedImages and the index where loadImage stores the
     * next new path.
     */
    static byte loadStage;
    /**
     * Capacity of the image cache; the static block sizes loadedNames and loadedImages from it.
     */
    static byte mapCount;
    static String[] loadedNames;
    static Image[] loadedImages;
    /**
     * Number of filled slots in dataNames/byteTable, the parallel name and content arrays used by
     * loadBytes.
     */
    static byte dataCount;
    static String[] dataNames;
    static byte[][] byteTable;
    /**
     * Set to 0 or -1 by the constructor and to 1 by startGame; pointer steering and toggleHero act
     * only when it is 2.
     */
    byte state;
    byte prevState;
    static int frameCounter;
    static int activeIndex;
    /**
     * Three units; handlePointer steers index 0, and setHeroActive freezes or unfreezes indexes 1
     * and 2 together, so all three must be set before walking is toggled.
     */
    static Unit[] actors;
    static String bannerText;
    static int bannerTimer;
    static String bgmFile;
    static String currentScriptName;
    static boolean soundOn;
    static MidiPlayer bgMusic;
    int gold;
    static Sprite attackAnim;
    static Sprite effectAnim;
    static Sprite battleSprite;
    static Sprite cursorAnim;
    static Image[] portraits;
    static int[] bestScores;
    Image[] frameImages;
    Image loadingImage;
    public static DataTable mainData;
    public static DataTable missionData;
    /**
     * Index into activeUnits of the unit overlapping the active actor, or -1 when none does.
     */
    static int hoverIndex;
    static int pointerX;
    static int pointerY;
    /**
     * Added to restY to get the walking walkY in setHeroActive; with restY 10 the walk offset
     * becomes 16.
     */
    int moveSpeed = 6;
    static boolean keyHeld;
    static int lastKey;
    static int cooldown;
    /**
     * While true, keyPressed forwards only select keys to handleKey.
     */
    static boolean inputLocked;
    String currentTrack;
    Menu activeMenu;
    int menuX;
    int selectedIndex;
    int maxHp = 200;
    int hpA;
    int hpB;
    int mpA;
    int mpB;
    ListMenu activePopup;
    int popupTimer;
    static int saveValueA;
    static int saveValueB;
    int cameraX;
    int cameraY;
    boolean dialogOpen;
    int[] attackA = new int[3];
    int[] attackB = new int[3];
    int[] attackC = new int[3];
    int[] defenseA = new int[3];
    int[] defenseB = new int[3];
    int damage;
    int healAmount;
    int layoutW;
    int comboCount;
    boolean busyA;
    boolean busyB;
    int stepX;
    int frameIndex;
    int frameTick;
    int frameCountLimit = 1;
    int subFrameIndex;
    boolean scrollForward;
    boolean defeat;
    int scrollX;
    int shakeOffset;
    int scrollY;
    int[] enemyIds;
    int pathLength;
    int maxTicks = 20;
    int lastTick;
    int maxLevel = 99;
    int score;
    /**
     * Allocated per instance, so the constructor's null check on slot 0 always passes and all
     * three images load.
     */
    Image[] petImages = new Image[3];
    int attackResult;
    int defendResult;
    static int colorIndex;
    int cursorX;
    int cursorY;
    static String lastText;
    static char[] charBuffer;
    static int[] charWidths;
    static char[] colorChars;
    static int[] colors;
    static int tileWidth;
    static int tileHeight;
    static int viewCols;
    static int viewRows;
    /**
     * offsetX/offsetY shift unit centres in updateFlags before the overlap test against the active
     * actor.
     */
    static int offsetX;
    static int offsetY;
    static int mapWidth;
    static int mapHeight;
    boolean useBuffer = false;
    BattleListener battleListener;
    static byte[][] mapLayers;
    static byte[][] collisionGrid;
    static byte[] mapData;
    static int loadedCount;
    static Vector eventList;
    static boolean[] eventTriggered;
    static String mapName;
    static String nextMusic;
    static String scriptName;
    static String dialogScript;
    static Image[] effectSprites;
    boolean paused;
    String levelText = "3";
    String fontPath = "/f1.png";
    boolean fading;
    Image snapshot;
    Vector messages = new Vector();
    int markX;
    int markY;
    Sprite promptSprite;
    static int noticeX;
    static int noticeY;
    static boolean noticeVisible;
    static int noticeTimer;
    int selectedRow = -1;
    int listTop;
    int listOffset;
    int listCount;
    int pageSize = 15;
    public static Menu smsMenu;
    public static ListMenu smsPopup;
    public static int smsIndex;
    public static DataTable buyData;
    Menu questMenu;
    Menu statusMenu;
    static Vector taskList;
    static int taskIndex;
    int[] storyMarks = {0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59};
    static Menu systemMenu;
    static boolean menuOpen;
    int fadeLevel;
    int fadeStep;
    int fadeTarget;
    boolean fadeIn;
    int shakeX;
    int shakeY;
    int shakeTime;
    int shakePower;
    boolean shaking;
    static ListMenu tipPopup;
    int tipTimer;
    static boolean tipShown;
    boolean waiting;
    int waitTimer;
    public String inputText;
    public int inputValue;
    /**
     * Any element here makes keyPressed drop every key except select keys.
     */
    Vector effects = new Vector();
    String pendingCommand;

    static {
        String[] tabNames = {"状态", "仙术", "物品", "任务", "系统"};
        menuLabels = new String[]{"保存游戏", "读取游戏", "游戏设置", "回主菜单"};
        // These vectors and arrays are created once at class load, so every AppState instance and
        // every static method shares the same contents.
        activeUnits = new Vector();
        dialogLines = new Vector();
        effectQueue = new Vector();
        textQueue = new Vector();
        inventory = new Vector();
        enemies = new Vector();
        enemyUnits = new Vector();
        projectiles = new Vector();
        flagList = new Vector();
        mapCount = 20;
        loadedNames = new String[mapCount];
        loadedImages = new Image[mapCount];
        // The byte cache has a fixed 20 slots, independent of mapCount.
        dataNames = new String[20];
        byteTable = new byte[20][];
        actors = new Unit[3];
        bgmFile = "/1.ms";
        currentScriptName = bgmFile;
        // These sprites are built during class initialisation, so their resource files are read
        // before any constructor runs.
        attackAnim = new Sprite("/fightMenu.png", "/fightMenu.act", 1);
        cursorAnim = new Sprite("/pt.png", "/pt.act", 1);
        portraits = new Image[3];
        hoverIndex = -1;
        inputLocked = false;
        lastText = "";
        charBuffer = "0".toCharArray();
        colorChars = new char[]{'{', '}', '#'};
        colors = new int[]{16739328, 16776960, 16773120, 16773120, 16776960, 20735, 20735, 16711680, 16711680, 16711680};
        eventList = new Vector();
        mapName = "0";
        randomRange(30, 60);
        noticeVisible = false;
        taskList = new Vector();
        taskIndex = -1;
    }

    /**
     * Loads resources in a fixed order: data tables must exist before the variable loops read
     * their rowCount, and settings are restored before the worker thread starts.
     */
    public AppState() {
        SmsSender.loadConfig();
        if (this.petImages[0] == null) {
            for (int i = 0; i < this.petImages.length; ++i) {
                this.petImages[i] = this.loadGameImage("/rf" + (i + 1) + ".png");
            }
        }
        // Only slot 0 is filled here; slots 1 and 2 stay null.
        this.frameImages = new Image[3];
        this.frameImages[0] = loadImageSafe("/logo1.png");
        bgMusic = new MidiPlayer("/b1.mid");
        damageImage = this.loadGameImage("/num-1.png");
        coinIcon = this.loadGameImage("/num-2.png");
        fontImage = this.loadGameImage("/num-3.png");
        buttonImage = this.loadGameImage("/but.png");
        this.loadGameImage("/icon.png");
        this.loadScript("/a.ms");
        Unit.loadTable("/sprite.dat");
        ItemData.loadTable("/goods.dat");
        NpcData.loadTable("/skill.dat");
        mainData = new DataTable("/main.dat");
        missionData = new DataTable("/mission.dat");
        buyData = new DataTable("/buy.dat");
        int i = 0;
        // Registers one variable per mission row, all at 0; with rowCount 3 the names are M0, M1
        // and M2.
        while (i < missionData.rowCount) {
            this.addVariable("M" + i, 0);
            ++i;
        }
        i = 0;
        // Same pattern for buy rows, giving sms0, sms1 and so on; toggleHero later reads sms2.
        while (i < buyData.rowCount) {
            this.addVariable("sms" + i, 0);
            ++i;
        }
        // The static image arrays are filled only while null, so a second AppState reuses the
        // images already loaded.
        if (uiImages == null) {
            uiImages = new Image[10];
            int i2 = 0;
            while (i2 < uiImages.length) {
                uiImages[i2] = this.loadGameImage("/ui" + (i2 + 1) + ".png");
                ++i2;
            }
        }
        for (int j = 0; j < portraits.length; ++j) {
            portraits[j] = this.loadGameImage("/rh" + (j + 1) + ".png");
        }
        AppState.background = this.loadGameImage("/loadA.png");
        AppState.frame = this.loadGameImage("/loadB.png");
        if (iconsA == null) {
            iconsA = new Image[2];
            iconsB = new Image[2];
            iconsC = new Image[2];
            hitImages = new Image[2];
            iconsE = new Image[2];
            // File names join the prefix and j+1 as strings, so j=0 reads /r1.png, /r21.png,
            // /r31.png, /r41.png and /r51.png, each under the /image folder.
            for (int j = 0; j < iconsA.length; ++j) {
                iconsA[j] = this.loadGameImage("/r" + (j + 1) + ".png");
                iconsB[j] = this.loadGameImage("/r2" + (j + 1) + ".png");
                iconsC[j] = this.loadGameImage("/r3" + (j + 1) + ".png");
                hitImages[j] = this.loadGameImage("/r4" + (j + 1) + ".png");
                iconsE[j] = this.loadGameImage("/r5" + (j + 1) + ".png");
            }
            iconsF = new Image[4];
            int j = 0;
            while (j < 4) {
                iconsF[j] = this.loadGameImage("/r6" + (j + 1) + ".png");
                ++j;
            }
        }
        if (barFrames == null) {
            barFrames = new Image[2];
            barFramesB = new Image[2];
            barFramesC = new Image[2];
            barFramesD = new Image[2];
            for (int j = 0; j < barFrames.length; ++j) {
                barFrames[j] = this.loadGameImage("/rB" + (j + 1) + ".png");
                barFramesB[j] = this.loadGameImage("/rB2" + (j + 1) + ".png");
                barFramesC[j] = this.loadGameImage("/rB3" + (j + 1) + ".png");
                barFramesD[j] = this.loadGameImage("/rB4" + (j + 1) + ".png");
            }
        }
        if (hBarFrames == null) {
            hBarFrames = new Image[4];
            buffImages = new Image[4];
            for (int j = 0; j < hBarFrames.length; ++j) {
                hBarFrames[j] = this.loadGameImage("/rw" + (j + 1) + ".png");
                buffImages[j] = this.loadGameImage("/rw2" + (j + 1) + ".png");
            }
        }
        if (barImagesDefault == null) {
            barImagesDefault = new Image[2];
            barImagesVariant1 = new Image[2];
            barImagesVariant2 = new Image[2];
            barImagesVariant3 = new Image[2];
            barImagesVariant4 = new Image[2];
            for (int j = 0; j < barImagesDefault.length; ++j) {
                barImagesDefault[j] = this.loadGameImage("/rm" + (j + 1) + ".png");
                barImagesVariant1[j] = this.loadGameImage("/rm2" + (j + 1) + ".png");
                barImagesVariant2[j] = this.loadGameImage("/rm3" + (j + 1) + ".png");
                barImagesVariant3[j] = this.loadGameImage("/rm4" + (j + 1) + ".png");
                barImagesVariant4[j] = this.loadGameImage("/rm5" + (j + 1) + ".png");
            }
        }
        resetFlags();
        // Chooses the opening state: 0 when the loaded config reports a positive logoCount, -1
        // otherwise.
        if (SmsSender.logoCount > 0) {
            state = 0;
        } else {
            state = -1;
        }
        restoreSettings();
        // The thread runs this object's run method concurrently, so anything the constructor sets
        // after start may not yet be visible when run first reads it.
        Thread thread = new Thread(this);
        thread.start();
        if (this.useBuffer) {
            Image.createImage(screenWidth + tileWidth * 2, screenHeight + tileHeight * 2);
        }
    }

    /**
     * Clears only the four direction flags; keyFire is left as it is.
     */
    private static void resetFlags() {
        keyRight = false;
        keyDown = false;
        keyLeft = false;
        keyUp = false;
    }

    /**
     * Builds the main menu and its images before switching state to 1, so state 1 code can rely on
     * mainMenu existing.
     */
    private void startGame() {
        loadSettings();
        state = 1;
    }

    /**
     * Empties the map data, units and dialog lines and drops all three actors, so actor-based
     * methods must not run until new actors are set.
     */
    private static void clearAll() {
        resetMapData();
        activeUnits.removeAllElements();
        dialogLines.removeAllElements();
        actors[0] = null;
        actors[1] = null;
        actors[2] = null;
    }

    /**
     * Creates the main menu, its animation and its backgrounds and starts the menu music.
     */
    private void loadSettings() {
        mainMenu = new Menu(0, 0, "主菜单", menuItems, 1);
        mainMenu.setShowTitle(false);
        mainMenu.setShowBorder(false);
        mainMenu.setShowShadow(false);
        effectAnim = new Sprite("/mainMenu.png", "/mainMenu.act", 1);
        effectAnim.loopStart = 100;
        mainMenu.rowHeight = 25;
        // Places the menu 45 pixels above the bottom edge, with bottom alignment so the rows grow
        // upward from there.
        mainMenu.y = screenHeight - 45;
        mainMenu.setBottomAligned(true);
        // A 240-pixel-wide screen gets the 240 variants of the background and title; every other
        // width uses the default pair.
        if (screenWidth == 240) {
            bgImage = loadGameImage("/menuBack240.png");
            titleImage = loadGameImage("/title240.png");
        } else {
            bgImage = loadGameImage("/menuBack.png");
            titleImage = loadGameImage("/title.png");
        }
        effectImage = loadGameImage("/hua.png");
        playMusic("/b1.mid");
    }

    /**
     * Linear search over the first loadStage names; on a miss the name is stored before loading,
     * so a path that fails to load is cached with a null image and later calls return null without
     * retrying. Example: the first request for /a.png fills slot 0 and sets loadStage to 1, and a
     * second request finds index 0.
     */
    public static Image loadImage(String string) {
        int n = -1;
        for (int i = 0; i < loadStage; ++i) {
            if (string.compareTo(loadedNames[i]) != 0) {
                continue;
            }
            n = i;
            break;
        }
        if (n == -1) {
            loadedNames[loadStage] = string;
            Image image = loadImageSafe(string);
            loadedImages[loadStage] = image;
            ++loadStage;
            return image;
        }
        return loadedImages[n];
    }

    /**
     * Unlike loadImage, a null result is not cached, so a missing resource is looked up again on
     * every call.
     */
    public static byte[] loadBytes(String string) {
        int n = 0;
        for (int i = 0; i < dataCount; ++i) {
            if (string.compareTo(dataNames[i]) != 0) {
                continue;
            }
            return byteTable[i];
        }
        byte[] byArray;
        if ((byArray = loadResource(string)) != null) {
            dataNames[dataCount] = string;
            byteTable[dataCount] = byArray;
            ++dataCount;
            // dataCount was just incremented, so dataCount - 1 is the slot that was filled.
            return byteTable[dataCount - 1];
        }
        return null;
    }

    /**
     * Prefixes the folder, so /ui1.png becomes /image/ui1.png.
     */
    public static Image loadGameImage(String string) {
        return loadImageSafe("/image" + string);
    }

    private static Image loadMapImage(String string) {
        return loadImageSafe("/map" + string);
    }

    /**
     * Any exception from createImage is caught, the path is printed followed by "!!", and null is
     * returned; callers store that null as the image.
     */
    public static Image loadImageSafe(String string) {
        try {
            return Image.createImage(string);
        } catch (Exception exception) {
            System.out.println(string + "!!");
            return null;
        }
    }

    /**
     * Builds a 32x32 box around the active actor's centre and tests it against a 16x16 box around
     * each unit's offset centre; the first matching unit wins. With the actor centred at (100,100)
     * the box starts at (84,84).
     */
    private static void updateFlags() {
        hoverIndex = -1;
        int n = actors[activeIndex].getCenterX() - 16;
        int n2 = actors[activeIndex].getCenterY() - 16;
        for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            // A unit counts only if its kind is 3 or 4, or its label is non-null and not "-"; all
            // other units are skipped without an overlap test.
            if (unit.kind != 3 && unit.kind != 4 && (unit.label == null || unit.label.equals("-")) || !rectsOverlap(n, n2, 32, 32, unit.getCenterX() - 8 + offsetX, unit.getCenterY() - 8 + offsetY, 16, 16)) continue;
            hoverIndex = i;
            break;
        }
    }

    /**
     * Converts pixel coordinates to a tile column and row and reads layer 0 there; with tileWidth
     * 16, tileX 95 gives column 5. Only the upper edges are clamped, to the last column and row.
     */
    private static int unitIndex(Unit unit) {
        int n = unit.tileX / tileWidth;
        int n2 = unit.tileY / tileHeight;
        if (n >= mapWidth) {
            n = mapWidth - 1;
        }
        if (n2 >= mapHeight) {
            n2 = mapHeight - 1;
        }
        return getTile(n, n2, 0);
    }

    /**
     * Both edges are inclusive, so a width of 20 starting at x=90 accepts pointer x from 90 to
     * 110.
     */
    private static boolean inBounds(int n, int n2, int n3, int n4) {
        if (pointerX >= n && pointerX <= n + n3 && pointerY >= n2 && pointerY <= n2 + n4) {
            return true;
        }
        return false;
    }

    /**
     * Acts only in state 2. A tap inside the 20x20 area above actor 0 sends key 53 (MIDP
     * KEY_NUM5); otherwise the larger axis distance picks a direction key. Example: actor at
     * (100,100) and tap at (150,120) give dx 50 > dy 20 with the tap to the right, so 54
     * (KEY_NUM6) is sent.
     */
    private void handlePointer(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (this.state == 2) {
            if (inBounds(actors[0].x - 10, actors[0].y - 20, 20, 20)) {
                this.keyPressed(53);
                return;
            }
            // Equal horizontal and vertical distances fall to the vertical branch.
            if (Math.abs(actors[0].x - x) > Math.abs(actors[0].y - y)) {
                if (actors[0].x < x) {
                    this.keyPressed(54);
                    return;
                } else if (actors[0].x >= x) {
                    this.keyPressed(52);
                    return;
                }
            } else {
                if (actors[0].y < y) {
                    this.keyPressed(56);
                    return;
                }
                if (actors[0].y >= y) {
                    this.keyPressed(50);
                    return;
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        // Keys are cleared first so a drag holds only the newest direction.
        this.clearKeys();
        this.handlePointer(x, y);
    }

    public final void pointerPressed(int x, int y) {
        this.handlePointer(x, y);
    }

    public final void pointerReleased(int x, int y) {
        this.clearKeys();
    }

    /**
     * Walking switches actor 0 to animation 12 at frame 4, lowers walkY by moveSpeed and lets
     * actors 1 and 2 move; stopping resets the actors, freezes 1 and 2 and returns walkY to restY.
     */
    private void setHeroActive(boolean value) {
        actors[0].walking = value;
        actors[0].animTick = 0;
        if (actors[0].walking) {
            actors[0].setAnimation(12);
            actors[0].animFrame = 4;
            // The sum is cast to byte, so it wraps if restY plus moveSpeed passes 127.
            actors[0].walkY = (byte)(actors[0].restY + this.moveSpeed);
            actors[0].walkState = 1;
            actors[1].frozen = false;
            actors[2].frozen = false;
        } else {
            this.resetActors();
            actors[1].frozen = true;
            actors[2].frozen = true;
            actors[0].walkY = actors[0].restY;
            actors[0].walkState = 0;
        }
    }

    /**
     * Only in state 2. While variable sms2 is 0 it shows a popup and result 2 and does not toggle.
     * While walking, a negative layer-0 tile under actor 0 keeps it walking.
     */
    private void toggleHero() {
        if (this.state != 2) {
            return;
        }
        if (AppState.getVariable("sms2") == 0) {
            addPopupBox("未开始", 20);
            this.showResult(2);
            return;
        }
        if (actors[0].walking && unitIndex(actors[0]) < 0) {
            return;
        }
        actors[0].walking = !actors[0].walking;
        this.setHeroActive(actors[0].walking);
    }

    public final void keyPressed(int keyCode) {
        int n;
        // Raw code 57 (KEY_NUM9) toggles before translation and before every input gate below, so
        // it works even while input is locked.
        if (keyCode == 57) {
            this.toggleHero();
        }
        n = BaseCanvas.translateKey(keyCode);
        // keyHeld and lastKey record the translated key even when the gates below reject it.
        keyHeld = true;
        lastKey = n;
        if (inputLocked && !this.isSelectKey(n)) {
            return;
        }
        // Cooldown, queued message popups or running effects all restrict input to select keys.
        if (cooldown > 0 || MessagePopup.pending.size() > 0 || this.effects.size() > 0) {
            if (!this.isSelectKey(n)) return;
        }
        this.handleKey(n);
    }

    /**
     * targetType 0 matches units by typeId; any other value matches by groupId. Every matching
     * unit gets the parsed pairs.
     */
    private void applyEffects(int targetId, String data, int targetType) {
        for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            if (targetType == 0) {
                if (unit.typeId != targetId) continue;
                AppState.parseEffects(unit, data);
                continue;
            }
            if (unit.groupId != targetId) continue;
            AppState.parseEffects(unit, data);
        }
    }

    /**
     * Splits the data with '|' and then '+' as separators and appends one {first, second} int pair
     * per segment to the unit's effects without clearing earlier ones; a string such as 3+10|5+2
     * gives {3,10} and {5,2}. Each segment must contain a '+' part, since index 1 is read.
     */
    private static void parseEffects(Unit Unit2, String string) {
        String[] stringArray = splitTextByWidth(string, 9999, '|');
        for (int i = 0; i < stringArray.length; ++i) {
            String[] stringArray2;
            int n = AppState.toInt((stringArray2 = splitTextByWidth(stringArray[i], 9999, '+'))[0]);
            int n2 = AppState.toInt(stringArray2[1]);
            int[] nArray = new int[]{n, n2};
            Unit2.effects.addElement(nArray);
        }
    }

    /**
     * Ignored unless isIdle; action codes 1 to 5 and the numeric keypad constants map to the same
     * flags. It only sets flags and never clears them, which is left to clearKeys and resetFlags.
     */
    private void handleKey(int keyCode) {
        if (!this.isIdle()) {
            return;
        }
        switch (keyCode) {
            case 1:
            case KEY_NUM2: {
                keyUp = true;
                break;
            }
            case 2:
            case KEY_NUM8: {
                keyDown = true;
                break;
            }
            case 3:
            case KEY_NUM4: {
                keyLeft = true;
                break;
            }
            case 4:
            case KEY_NUM6: {
                keyRight = true;
                break;
            }
            case 5:
            case KEY_NUM5: {
                keyFire = true;
                break;
            }
        }
    }
}
