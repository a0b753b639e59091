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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;
// Main game canvas: shared state, startup sequence, image and resource loading,
// and handling of pointer and key input.
public final class AppState extends BaseCanvas implements Runnable {
    /**
     * Sub-state of battle state 9; handleScreenKey handles stages 7, 9 and 14 to 18 there.
     * Sub-state of the battle screen, read by the nested switch in state 9; 19 fills turn gauges,
     * 6 waits for reward messages and 7 shows the defeat text.
     * Battle phase value: setupBattle sets 19, and the skill branch of onMenuAction sets 14, 15,
     * 20 or 22 depending on the skill's step and kind.
     */
    static int stage;
    static int subStage;
    /**
     * Row id of the skill an enemy is using, drawn from randomRange(10, NpcData.table.rowCount)
     * in stage 19.
     */
    static int battleSkillId;
    /**
     * targetMode of the current skill; 0 draws the effect sprite on the target unit, 1 draws it at
     * a fixed spot on the screen.
     */
    static int skillTargetMode;
    /**
     * Counts frames of a melee approach in stages 11 and 13, and is reset to 0 once it reaches the
     * attacker's seqLength.
     */
    static int actionTimer;
    /**
     * Values below 3 make party melee use sequence 6, stand 60 px from the target instead of 20,
     * and deal double damage.
     */
    static int critRoll;
    /**
     * Chooses how stages 20 and 21 resolve an effect: 0 uses an item, 1 uses a skill.
     */
    static int battleMode;
    /**
     * Upward offset of the heal numbers in stage 21, raised by one each frame until it passes
     * healStepMax.
     */
    static int healStep;
    /**
     * Stage 21 shows its numbers for 11 frames: healStep runs 0 to 10, and the increment to 11
     * ends the stage.
     * Last value of healStep before stage 21 ends.
     */
    static int healStepMax = 10;
    static ItemData selectedItem;
    static NpcData selectedSkill;
    /**
     * Index into enemies of the current target of a party action, also the enemy whose gauge
     * marker blinks in stage 14.
     */
    static int enemyTargetIndex;
    /**
     * Index of the party member whose turn it is, used for partyUnits, actors and portraits alike.
     * Index into partyUnits of the unit acting on a skill choice; setupBattle resets it to 0, and
     * onMenuAction copies it into casterIndex.
     */
    static int activeSlot;
    /**
     * Index into partyUnits of the unit that receives an item or skill in stages 15, 20 and 21.
     */
    static int allyTargetIndex;
    /**
     * Index into partyUnits of the unit that casts the current skill in stages 10 and 22.
     */
    static int casterIndex;
    /**
     * attackerIndex points into enemies and defenderIndex into partyUnits while an enemy acts in
     * stages 5, 12 and 13.
     */
    static int attackerIndex;
    static int defenderIndex;
    /**
     * The effect sprite in stages 10 and 12 is drawn and resolved only while this is true.
     */
    static boolean effectActive;
    /**
     * Frames since a damage number appeared; it lifts the number one pixel per frame, and damage
     * is applied once it exceeds animMax.
     */
    static int animStep;
    static int animMax;
    static final String[] menuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏关于", "游戏设置", "退出游戏"};
    /**
     * Item labels for systemListMenu, used both by tab 5 of the panel and by openSystemList.
     */
    static final String[] systemLabels;
    /**
     * Each menu field is non-null only while its state is active. The handler that closes it sets
     * it back to null.
     */
    static Menu mainMenu;
    /**
     * The map's command menu (state 3); openUseMenu hides it while the item list is open.
     */
    static Menu mapMenu;
    static Menu systemListMenu;
    static Menu loadMenu;
    static Menu battleSkillMenu;
    /**
     * Skill list for tab 3, built by showSkillChoices on the first paint after it is cleared.
     */
    static Menu skillMenu;
    static Menu shopMenu;
    static Menu sideMenu;
    static Menu heroListMenu;
    static Menu itemMenu;
    static Menu heroPickerMenu;
    static Menu battleMenu;
    /**
     * Use/discard/cancel menu for the chosen item; while it is non-null it takes the keys instead
     * of useMenu, and its item field holds that item.
     */
    static Menu confirmMenu;
    static Menu shopListMenu;
    static Menu sellListMenu;
    static Menu taskMenu;
    static ListMenu aboutDialog;
    static ListMenu helpDialog;
    /**
     * Full-screen copy of the equipment popup, with the member's portrait as its scrolling
     * background.
     */
    static ListMenu infoPopup;
    static ListMenu helpPopup;
    static ListMenu confirmPopup;
    static Image[] boxFrames;
    static Image[] boxFrames1;
    static Image[] boxFrames2;
    static Image[] boxFrames3;
    static Image[] boxFrames4;
    static Image[] patternBoxFrames;
    static Image[] verticalBarFrames;
    static Image[] verticalBarFrames1;
    static Image[] verticalBarFrames2;
    static Image[] verticalBarFrames3;
    static Image[] panelFrames;
    static Image[] panelFrames1;
    static Image[] barImagesDefault;
    static Image[] mpBarImages;
    static Image[] hpBarImages;
    static Image[] hpBarBackImages;
    static Image[] mpBarBackImages;
    static Image[] uiImages;
    static Image buttonImage;
    static Image bgImage;
    static Image titleImage;
    static Image tilesetImage;
    static Image particleImage;
    static Image loadBarBack;
    static Image loadBarFill;
    static Image battleBackground;
    static Image damageImage;
    static Image goldDigits;
    static Image smallDigits;
    /**
     * Units searched by findSprite; the first one whose typeId matches wins.
     * Units on the current map; resetMapData leaves only actors[0] here, and enterMapState appends
     * actors[1] and actors[2] after it.
     */
    static Vector activeUnits;
    /**
     * drawMap loads an event script only when this is non-null and empty, so a running dialog holds
     * back new scripts.
     */
    static Vector dialogLines;
    static Vector effectQueue;
    static Vector textQueue;
    /**
     * ItemData entries; loadGameData replaces its contents.
     */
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
    static Vector partyUnits;
    static Vector projectiles;
    /**
     * Each element is an int array, and only its first slot is saved and restored.
     * Each element is a one-element int array holding a flag value; the same value can be added
     * more than once.
     */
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
     * state picks the branch in handleScreenKey. State 7 (the sound toggle) returns to prevState when
     * key 7 is pressed.
     * Top-level screen selector for paint; prevState holds the screen to return to when state 25
     * finishes.
     * Screen state: 9 during battle, 2 after endBattle or a save or load, and 6, 7, 17 or 28 while
     * one of the views opened from onMenuAction is shown.
     * Current screen state number; menus copy it into returnState so closing can come back to it.
     */
    byte state;
    byte prevState;
    /**
     * Read here only for odd/even and modulo blinking; it is never incremented in this method.
     */
    static int frameCounter;
    // 当前选中角色编号
    static int activeIndex;
    /**
     * Three units; handlePointer steers index 0, and setHeroActive freezes or unfreezes indexes 1
     * and 2 together, so all three must be set before walking is toggled.
     * Party units indexed by memberIndex; loadGameData copies per-actor values into three-slot
     * arrays, so it needs at most three actors.
     * Source of the HP and MP bars in stage 9, indexed by activeSlot.
     * The three party members, rebuilt by resetGame; only actors[0] starts present, and
     * setupBattle places only actors whose present flag is set.
     * Three party slots; the level of slot 0 sets the default levels of slots 1 and 2 in
     * setActorFlag, and every loop over it expects all three non-null.
     */
    static Unit[] actors;
    static String bannerText;
    static int bannerTimer;
    static String bgmFile;
    // 当前运行的脚本文件名, null:不是编号脚本
    static String currentScriptName;
    static boolean soundOn;
    static MidiPlayer bgMusic;
    // 钱数
    int gold;
    static Sprite fightMenuAnim;
    static Sprite mainMenuAnim;
    static Sprite battleSprite;
    static Sprite cursorAnim;
    static Image[] portraits;
    /**
     * Fixed-length array, saved and loaded in full, so its length must match between save and
     * load.
     */
    static int[] packedFlags;
    Image[] logoImages;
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
    /**
     * Direction and fire flags set by handleKey and cleared when the key is released.
     */
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyFire;
    static int lastKey;
    static int cooldown;
    /**
     * While true, keyPressed forwards only select keys to handleKey.
     * Set by script code 042: true for an argument of zero or less, false for a positive one.
     */
    static boolean inputLocked;
    String currentTrack;
    /**
     * Tab bar of the pause menu; its selected index is copied into tabIndex, and its returnState
     * holds the state to restore when the menu closes.
     */
    Menu tabMenu;
    /**
     * Index of the open tab, 0 to 5, which picks the panel drawPauseMenu paints.
     */
    int tabIndex;
    /**
     * Party member shown in the panel; the '#' key cycles it.
     */
    int memberIndex;
    /**
     * Extra panel size used for the opening effect: it is added to the width and taken from the
     * height, then halved each frame. From 200 it runs 200, 100, 50, 25, 12, 6, 3, 1, 0, so the
     * panel reaches 176 by 208 after nine frames. Keys on the tab bar are ignored until it is 0.
     */
    int panelOpening = 200;
    /**
     * lastPanelX, lastPanelY, lastPanelWidth and lastPanelHeight hold the panel's x, y, width and height from the last frame, for
     * sizing popups and clamping confirmMenu.
     */
    int lastPanelX;
    int lastPanelY;
    int lastPanelWidth;
    int lastPanelHeight;
    /**
     * Equipment popup for tab 0; its mode field holds the focus value to restore when it closes.
     */
    ListMenu equipPopup;
    /**
     * Holds which part of the menu has focus: -1 is the tab bar, and 0 to 5 is the submenu of that
     * tab.
     * Receives useMenu's returnState when the use menu closes because no matching items are left.
     */
    int menuFocus;
    /**
     * saveValueA and saveValueB are the settings pair kept in their own record store.
     */
    static int saveValueA;
    static int saveValueB;
    int cameraX;
    int cameraY;
    boolean dialogOpen;
    /**
     * These five arrays get copies of each actor's drawX, drawY, x, y and facing after a load, one slot
     * per actor.
     * Per-actor snapshots indexed 0..2: savedDrawX, savedDrawY, savedX, savedY and savedFacing are
     * copied back as drawX, drawY, x, y and facing in enterMapState when restorePending is set.
     */
    int[] savedDrawX = new int[3];
    int[] savedDrawY = new int[3];
    int[] savedX = new int[3];
    int[] savedY = new int[3];
    int[] savedFacing = new int[3];
    /**
     * Saved as shorts, so these values must stay within -32768 to 32767 to read back unchanged.
     */
    int mapRight;
    int mapBottom;
    int mapLeft;
    int mapTop;
    boolean restorePending;
    /**
     * On the title screen, true shows the main menu and hides the title image; false shows the
     * wave-animated prompt.
     */
    boolean titleMenuShown;
    /**
     * Position of the raised character in the title prompt, advanced every second frame and wrapped
     * after twice the message length.
     */
    int waveIndex;
    int logoIndex;
    int frameTick;
    /**
     * Number of splash frames; state 0 lasts frameCountLimit * 20 repaints.
     */
    int frameCountLimit = 1;
    int subFrameIndex;
    boolean scrollForward;
    /**
     * Screen-shake flag: battleShakeTicks counts down the remaining frames, battleShakeAmount is the amplitude and
     * shakeOffset is the shift applied to the battle background.
     */
    boolean battleShaking;
    int scrollX;
    int shakeOffset;
    int scrollY;
    int[] enemyIds;
    int infoScrollY;
    int maxTicks = 20;
    int infoScrollTicks;
    int maxLevel = 99;
    int hudHeight;
    /**
     * Allocated per instance, so the constructor's null check on slot 0 always passes and all
     * three images load.
     * Indexed by memberIndex in tabs 1 to 3, so it needs one image per party slot.
     */
    Image[] memberIcons = new Image[3];
    /**
     * Damage shown by stage 4 (damageToEnemy) and stage 5 (damageToParty); it is read back from the
     * drawn text when applied.
     */
    int damageToEnemy;
    int damageToParty;
    static int colorIndex;
    static int cursorX;
    static int cursorY;
    /**
     * Cache key for drawWrappedText; it must be non-null before the first call, because it is
     * compared with equals.
     */
    static String lastText;
    static char[] charBuffer;
    /**
     * Despite the name, holds one colour per character of the stripped text, or -1 for the default
     * colour.
     */
    static int[] charWidths;
    /**
     * Index 0 opens a coloured span, index 1 closes it, and index 2 replaces the colour digit so
     * that it is stripped too.
     */
    static char[] colorChars;
    static int[] colors;
    // 区块宽度
    static int tileWidth;
    // 区块高度
    static int tileHeight;
    static int viewCols;
    static int viewRows;
    /**
     * offsetX/offsetY shift unit centres in updateFlags before the overlap test against the active
     * actor.
     * Saved with the game; after a load they are copied into cameraX and cameraY.
     * Map scroll offsets, added to unit map positions when the hover cursor is placed.
     * Map scroll in pixels; it is zero or negative while the map is scrolled, and drawing adds it
     * to tile positions.
     */
    static int offsetX;
    static int offsetY;
    /**
     * loadMap uses this as the first grid dimension (rows) and mapHeight as the second (columns).
     */
    static int mapWidth;
    static int mapHeight;
    boolean useBuffer = false;
    MapRenderer mapRenderer;
    static byte[][] mapLayers;
    /**
     * Second layer, passed to drawRegion as the transform of each tile.
     */
    static byte[][] collisionGrid;
    static byte[] mapData;
    /**
     * Read cursor into mapData, shared by readByte, readShort and readString, so the read order
     * must follow the file layout.
     */
    static int loadedCount;
    /**
     * Each entry is a String pair: the cell index as text, then the script name.
     */
    static Vector eventList;
    static boolean[] eventTriggered;
    static String mapName;
    /**
     * Read by endBattle: when battleEnded is set and this is non-null, it is handed to loadScript;
     * it is then cleared either way.
     */
    static String nextMusic;
    /**
     * Plus-separated unit id list for the next battle; when it is null, setupBattle uses
     * defaultEnemies and drops a random number of its trailing entries.
     */
    static String scriptName;
    /**
     * Image path passed to loadBattleBackground for the battle; null selects defaultImage.
     */
    static String battleImagePath;
    /**
     * Only element 2 is used here, as the 14x14 strip of gauge markers on the turn bar.
     */
    static Image[] battleUiImages;
    static boolean paused;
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
    /**
     * Nominal column width in pixels for the wipe; for example, a 240-pixel screen gives 240 / 15
     * = 16 columns.
     */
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
    /**
     * startFade reads the parity of the current value to decide whether to store the new target or
     * target + 1.
     */
    static int fadeTarget;
    boolean fadeIn;
    int shakeX;
    int shakeY;
    int shakeTime;
    int shakePower;
    /**
     * While true, startFade ignores new requests, so a running effect is never restarted midway.
     */
    // 淡化进行中
    static boolean shaking;
    static ListMenu tipPopup;
    int tipTimer;
    static boolean tipShown;
    boolean waiting;
    int waitTimer;
    public String inputText;
    public int inputValue;
    /**
     * Any element here makes keyPressed drop every key except select keys.
     * While this holds entries, states 2 and 9 send every key to updateMessages and skip their
     * normal handling.
     * While this holds any element, stage 19 stops filling turn gauges.
     * Queue of TextBubble objects; updateMessages runs only the front one.
     */
    Vector effects = new Vector();
    String pendingCommand;

    static {
        String[] tabNames = {"状态", "仙术", "物品", "任务", "系统"};
        systemLabels = new String[]{"保存游戏", "读取游戏", "游戏设置", "回主菜单"};
        // These vectors and arrays are created once at class load, so every AppState instance and
        // every static method shares the same contents.
        activeUnits = new Vector();
        dialogLines = new Vector();
        effectQueue = new Vector();
        textQueue = new Vector();
        inventory = new Vector();
        enemies = new Vector();
        partyUnits = new Vector();
        projectiles = new Vector();
        flagList = new Vector();
        variables = new Vector();
        shopItems = new Vector();
        titleParticles = new Vector();
        battleDrawList = new Vector();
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
        fightMenuAnim = new Sprite("/fightMenu.png", "/fightMenu.act", 1);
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
        if (this.memberIcons[0] == null) {
            for (int i = 0; i < this.memberIcons.length; ++i) {
                this.memberIcons[i] = this.loadGameImage("/rf" + (i + 1) + ".png");
            }
        }
        // Only slot 0 is filled here; slots 1 and 2 stay null.
        this.logoImages = new Image[3];
        this.logoImages[0] = loadImageSafe("/logo1.png");
        bgMusic = new MidiPlayer("/b1.mid");
        damageImage = this.loadGameImage("/num-1.png");
        goldDigits = this.loadGameImage("/num-2.png");
        smallDigits = this.loadGameImage("/num-3.png");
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
            int j = 0;
            while (j < uiImages.length) {
                uiImages[j] = this.loadGameImage("/ui" + (j + 1) + ".png");
                ++j;
            }
        }
        for (int j = 0; j < portraits.length; ++j) {
            portraits[j] = this.loadGameImage("/rh" + (j + 1) + ".png");
        }
        AppState.loadBarBack = this.loadGameImage("/loadA.png");
        AppState.loadBarFill = this.loadGameImage("/loadB.png");
        if (boxFrames == null) {
            boxFrames = new Image[2];
            boxFrames1 = new Image[2];
            boxFrames2 = new Image[2];
            boxFrames3 = new Image[2];
            boxFrames4 = new Image[2];
            // File names join the prefix and j+1 as strings, so j=0 reads /r1.png, /r21.png,
            // /r31.png, /r41.png and /r51.png, each under the /image folder.
            for (int j = 0; j < boxFrames.length; ++j) {
                boxFrames[j] = this.loadGameImage("/r" + (j + 1) + ".png");
                boxFrames1[j] = this.loadGameImage("/r2" + (j + 1) + ".png");
                boxFrames2[j] = this.loadGameImage("/r3" + (j + 1) + ".png");
                boxFrames3[j] = this.loadGameImage("/r4" + (j + 1) + ".png");
                boxFrames4[j] = this.loadGameImage("/r5" + (j + 1) + ".png");
            }
            patternBoxFrames = new Image[4];
            int j = 0;
            while (j < 4) {
                patternBoxFrames[j] = this.loadGameImage("/r6" + (j + 1) + ".png");
                ++j;
            }
        }
        if (verticalBarFrames == null) {
            verticalBarFrames = new Image[2];
            verticalBarFrames1 = new Image[2];
            verticalBarFrames2 = new Image[2];
            verticalBarFrames3 = new Image[2];
            for (int j = 0; j < verticalBarFrames.length; ++j) {
                verticalBarFrames[j] = this.loadGameImage("/rB" + (j + 1) + ".png");
                verticalBarFrames1[j] = this.loadGameImage("/rB2" + (j + 1) + ".png");
                verticalBarFrames2[j] = this.loadGameImage("/rB3" + (j + 1) + ".png");
                verticalBarFrames3[j] = this.loadGameImage("/rB4" + (j + 1) + ".png");
            }
        }
        if (panelFrames == null) {
            panelFrames = new Image[4];
            panelFrames1 = new Image[4];
            for (int j = 0; j < panelFrames.length; ++j) {
                panelFrames[j] = this.loadGameImage("/rw" + (j + 1) + ".png");
                panelFrames1[j] = this.loadGameImage("/rw2" + (j + 1) + ".png");
            }
        }
        if (barImagesDefault == null) {
            barImagesDefault = new Image[2];
            mpBarImages = new Image[2];
            hpBarImages = new Image[2];
            hpBarBackImages = new Image[2];
            mpBarBackImages = new Image[2];
            for (int j = 0; j < barImagesDefault.length; ++j) {
                barImagesDefault[j] = this.loadGameImage("/rm" + (j + 1) + ".png");
                mpBarImages[j] = this.loadGameImage("/rm2" + (j + 1) + ".png");
                hpBarImages[j] = this.loadGameImage("/rm3" + (j + 1) + ".png");
                hpBarBackImages[j] = this.loadGameImage("/rm4" + (j + 1) + ".png");
                mpBarBackImages[j] = this.loadGameImage("/rm5" + (j + 1) + ".png");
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
        loadSettings2();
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
        buildMainMenu();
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
    private void buildMainMenu() {
        mainMenu = new Menu(0, 0, "主菜单", menuItems, 1);
        mainMenu.showTitle = false;
        mainMenu.showBorder = false;
        mainMenu.showShadow = false;
        mainMenuAnim = new Sprite("/mainMenu.png", "/mainMenu.act", 1);
        mainMenuAnim.loopFrame = 100;
        mainMenu.rowHeight = 25;
        // Places the menu 45 pixels above the bottom edge, with bottom alignment so the rows grow
        // upward from there.
        mainMenu.y = screenHeight - 45;
        mainMenu.bottomAligned = true;
        // A 240-pixel-wide screen gets the 240 variants of the background and title; every other
        // width uses the default pair.
        if (screenWidth == 240) {
            bgImage = loadGameImage("/menuBack240.png");
            titleImage = loadGameImage("/title240.png");
        } else {
            bgImage = loadGameImage("/menuBack.png");
            titleImage = loadGameImage("/title.png");
        }
        particleImage = loadGameImage("/hua.png");
        playMusic("/b1.mid");
    }

    /**
     * Linear search over the first loadStage names; on a miss the name is stored before loading,
     * so a path that fails to load is cached with a null image and later calls return null without
     * retrying. Example: the first request for /a.png fills slot 0 and sets loadStage to 1, and a
     * second request finds index 0.
     */
    public static Image loadImage(String path) {
        int index = -1;
        for (int i = 0; i < loadStage; ++i) {
            if (path.compareTo(loadedNames[i]) != 0) {
                continue;
            }
            index = i;
            break;
        }
        if (index == -1) {
            loadedNames[loadStage] = path;
            Image image = loadImageSafe(path);
            loadedImages[loadStage] = image;
            ++loadStage;
            return image;
        }
        return loadedImages[index];
    }

    /**
     * Unlike loadImage, a null result is not cached, so a missing resource is looked up again on
     * every call.
     */
    public static byte[] loadBytes(String path) {
        for (int i = 0; i < dataCount; ++i) {
            if (path.compareTo(dataNames[i]) != 0) {
                continue;
            }
            return byteTable[i];
        }
        byte[] data;
        if ((data = loadResource(path)) != null) {
            dataNames[dataCount] = path;
            byteTable[dataCount] = data;
            ++dataCount;
            // dataCount was just incremented, so dataCount - 1 is the slot that was filled.
            return byteTable[dataCount - 1];
        }
        return null;
    }

    /**
     * Prefixes the folder, so /ui1.png becomes /image/ui1.png.
     */
    public static Image loadGameImage(String path) {
        return loadImageSafe("/image" + path);
    }

    private static Image loadMapImage(String path) {
        return loadImageSafe("/map" + path);
    }

    /**
     * Any exception from createImage is caught, the path is printed followed by "!!", and null is
     * returned; callers store that null as the image.
     */
    public static Image loadImageSafe(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception exception) {
            System.out.println(path + "!!");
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
        int boxX = actors[activeIndex].getCenterX() - 16;
        int boxY = actors[activeIndex].getCenterY() - 16;
        for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            // A unit counts only if its kind is 3 or 4, or its event is non-null and not "-"; all
            // other units are skipped without an overlap test.
            if (unit.kind != 3 && unit.kind != 4 && (unit.event == null || unit.event.equals("-")) || !rectsOverlap(boxX, boxY, 32, 32, unit.getCenterX() - 8 + offsetX, unit.getCenterY() - 8 + offsetY, 16, 16)) continue;
            hoverIndex = i;
            break;
        }
    }

    /**
     * Converts pixel coordinates to a tile column and row and reads layer 0 there; with tileWidth
     * 16, tileX 95 gives column 5. Only the upper edges are clamped, to the last column and row.
     */
    private static int tileUnder(Unit unit) {
        int col = unit.x / tileWidth;
        int row = unit.y / tileHeight;
        if (col >= mapWidth) {
            col = mapWidth - 1;
        }
        if (row >= mapHeight) {
            row = mapHeight - 1;
        }
        return getTile(col, row, 0);
    }

    /**
     * Both edges are inclusive, so a width of 20 starting at x=90 accepts pointer x from 90 to
     * 110.
     */
    private static boolean inBounds(int x, int y, int width, int height) {
        if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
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
            if (inBounds(actors[0].drawX - 10, actors[0].drawY - 20, 20, 20)) {
                this.keyPressed(53);
                return;
            }
            // Equal horizontal and vertical distances fall to the vertical branch.
            if (Math.abs(actors[0].drawX - x) > Math.abs(actors[0].drawY - y)) {
                if (actors[0].drawX < x) {
                    this.keyPressed(54);
                    return;
                } else if (actors[0].drawX >= x) {
                    this.keyPressed(52);
                    return;
                }
            } else {
                if (actors[0].drawY < y) {
                    this.keyPressed(56);
                    return;
                }
                if (actors[0].drawY >= y) {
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
        actors[0].frameIndex = 0;
        if (actors[0].walking) {
            actors[0].setSequence(12);
            actors[0].loopFrame = 4;
            // The sum is cast to byte, so it wraps if restY plus moveSpeed passes 127.
            actors[0].walkY = (byte)(actors[0].restY + this.moveSpeed);
            actors[1].frozen = false;
            actors[2].frozen = false;
        } else {
            this.resetActors();
            actors[1].frozen = true;
            actors[2].frozen = true;
            actors[0].walkY = actors[0].restY;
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
        if (actors[0].walking && tileUnder(actors[0]) < 0) {
            return;
        }
        actors[0].walking = !actors[0].walking;
        this.setHeroActive(actors[0].walking);
    }

    public final void keyPressed(int keyCode) {
        int n;
        // Raw code 57 (KEY_NUM9) toggles before translation and before every input gate below, so
        // it works even while input is locked. It goes no further: the loop would take it as the
        // key that skips the popup toggleHero has just raised.
        if (keyCode == 57) {
            this.toggleHero();
            return;
        }
        n = BaseCanvas.translateKey(keyCode);
        // keyHeld and lastKey record the translated key even when the gates below reject it.
        keyHeld = true;
        lastKey = n;
        if (inputLocked && !this.isSelectKey(n)) {
            return;
        }
        // Cooldown, queued message popups or running effects all restrict input to select keys.
        if (cooldown > 0 || MessagePopup.queue.size() > 0 || this.effects.size() > 0) {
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
            if (unit.instanceId != targetId) continue;
            AppState.parseEffects(unit, data);
        }
    }

    /**
     * Splits the data with '|' and then '+' as separators and appends one {first, second} int pair
     * per segment to the unit's effects without clearing earlier ones; a string such as 3+10|5+2
     * gives {3,10} and {5,2}. Each segment must contain a '+' part, since index 1 is read.
     */
    private static void parseEffects(Unit unit, String data) {
        String[] segments = splitTextByWidth(data, 9999, '|');
        for (int i = 0; i < segments.length; ++i) {
            String[] pair = splitTextByWidth(segments[i], 9999, '+');
            unit.effects.addElement(new int[]{toInt(pair[0]), toInt(pair[1])});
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

/*
 * Routes each key press to the handler for the current screen and holds the game and battle data
 * that those screens share, mostly as static fields. handleScreenKey first lets a pending MessagePopup
 * take the key, then switches on state. Most states pass the key to one open Menu or ListMenu;
 * when its onKey returns false, the handler restores the state saved in returnState or mode and
 * drops the reference. State 9 switches again on the battle stage, and state 28 handles an SMS
 * purchase confirmation. The show helpers build a panel or menu, save the current state into it
 * and then switch state, so that closing it returns to the screen that opened it.
	 * In stage 4, a nonzero value together with a nonzero skillTargetMode applies the damage number to
	 * every enemy instead of one.
	 */
	static int attackMode;

	/**
	 * Mission list for tab 4, filled from mission.dat with a status suffix per entry.
	 */
	static Menu optionMenu,missionMenu;
	static ListMenu skillInfoPanel,endingPanel;
	/**
	 * Cleared to 0 whenever the scrolling text of state 25 returns to prevState.
	 * Cleared to 0 by updateMessages once the bubble queue drains.
	 * Reset to 0 whenever a battle ends or choiceMenu closes.
	 * Nonzero stops processMessageQueue from running further script lines until something resets
	 * it to 0.
	 */
	static int scriptLock;
	/**
	 * Set to 3 when the last queued popup closes.
	 */
	static int gameState;
	/**
	 * Set true when all enemies are cleared and false on a party wipe, in stage 5.
	 */
	boolean battleEnded;
	Image endingImage;
	/**
	 * Painted after the fixed menus in the map states, so they appear above them.
	 */
	public static Menu currentMenu;
	public static ListMenu currentPopup;
	public static int currentCode;
	// 出售确认菜单
	// 购买确认菜单
	Menu sellConfirmMenu,shopConfirmMenu;
	// 商店物品列表
	static Vector shopItems;
	static Menu choiceMenu;
	static ListMenu activationDialog;

	private void handleScreenKey(int key)
	{
		// A pending popup swallows every key. The first press jumps tick to duration-1 (tick 2
		// with duration 5 becomes 4), and a later press calls dismiss.
		if (MessagePopup.queue.size()>0)
		{
			MessagePopup t=(MessagePopup)MessagePopup.queue.elementAt(0);
			if (t.tick<t.duration)
			{
				t.tick=t.duration-1;
			}
			else
			{
				t.dismiss();
			}
			return;
		}

		switch (state)
		{
			// Sound prompt: keys 6 and 7 set soundOn, with their meanings swapped when
			// swapSoftKeys is set. Any other key leaves soundOn unchanged, yet every key still
			// starts the music and the game.
			case -1:
				if (BaseCanvas.swapSoftKeys)
				{
					switch(key)
					{
						case 6:
							soundOn = false;
							break;
						case 7:
							soundOn = true;
							break;
						default:
					}
				}
				else
				{
					switch(key)
					{
						case 6:
							soundOn = true;
							break;
						case 7:
							soundOn = false;
							break;
						default:
					}
				}
				bgMusic.play();
				startGame();
				break;
			case 1:
				// The menu only gets keys once titleMenuShown is true, so the first key after entering only
				// sets titleMenuShown. When onKey returns false, titleMenuShown flips back and the handler returns
				// early.
				if ((mainMenu != null) && (titleMenuShown))
				{
					if (!mainMenu.handleKey(key))
					{
						titleMenuShown = !titleMenuShown;
						return;
					}
				}
				// Unless the effect animation is on sequence 7, it is restarted on the sequence
				// matching the menu cursor.
				if ((mainMenu != null) && (mainMenuAnim!=null) && (mainMenuAnim.animation!=7))
				{
					mainMenuAnim.frameIndex = 0;
					mainMenuAnim.setSequence(mainMenu.selectedIndex);
				}
				titleMenuShown = true;
				break;
			case 2:
				if (effects.size()>0)
				{
					updateMessages(key);
					return;
				}

				// Field keys are ignored until isIdle reports true.
				if(!isIdle())
				{
					break;
				}

				switch(key)
				{
					case KEY_NUM5:
					case 5:
						// hoverIndex of -1 or less means nothing is selected. A kind-3 unit with
						// an event other than empty or "-" runs the script "/"+event+".ms", so
						// event "a1" loads "/a1.ms". A kind-4 unit is opened through useItem.
						if(hoverIndex>=0)
						{
							Unit item=(Unit)activeUnits.elementAt(hoverIndex);
							if(item.kind==3)
							{
								if(item.event!=null && !item.event.equals("") && !item.event.equals("-"))
								{
									String tmp="/"+item.event+".ms";
									System.out.println("tname="+tmp);
									loadScript(tmp);
									break;
								}
							}
							if(item.kind==4)
							{
								useItem(item);
							}
							break;
						}
						break;
					case 6:
						openPauseMenu();
						break;
					case 7:
						openMainMenu();
				}
				break;
			case 3:
				// States 3 to 27 follow one pattern: pass the key to the open menu, and when onKey
				// returns false restore its saved state, null the field and return.
				if (mapMenu != null)
				{
					if (!mapMenu.handleKey(key))
					{
						mapMenu = null;
						this.state = 2;
						return;
					}
				}
				break;
			case 4:
				if (systemListMenu != null)
				{
					if (!systemListMenu.handleKey(key))
					{
						this.state = systemListMenu.returnState;
						// Closing systemListMenu also drops skillMenu.
						skillMenu = null;
						systemListMenu = null;
						return;
					}
				}
				break;
			case 6:
				if (aboutDialog != null)
				{
					// ListMenu dialogs also close on any select key (5, 53 or 6), even when onKey
					// still returns true.
					if (!aboutDialog.handleKey(key)||isSelectKey(key))
					{
						this.state = aboutDialog.type;
						aboutDialog = null;
						return;
					}
				}
				break;
			// Key 5 or 53 toggles sound, starting or stopping bgMusic. The branch returns, so
			// nothing after the outer switch runs.
			case 7:
				switch (key)
				{
					case KEY_NUM5:
					case 5:
						soundOn=!soundOn;
						if (soundOn)
						{
							bgMusic.play();
							break;
						}
						bgMusic.stop();
						break;
					case 7:
						this.state = this.prevState;
						break;
					default:
				}
				return;
			case 8:
				if (shopMenu != null)
				{
					if (!shopMenu.handleKey(key))
					{
						this.state = shopMenu.returnState;
						shopMenu = null;
						return;
					}
				}
				break;
			case 9:
				if (effects.size()>0)
				{
					updateMessages(key);
					return;
				}
				switch (stage)
				{
					case 1:
						break;
					case 7:
						endBattle(1);
						break;
					case 9:
						// fightMenuAnim sequences 0 to 4 form the battle command ring, and sequence 5
						// is reset to 0 first. Directional keys move between commands, with each
						// numeric keypad code (50, 52, 54, 56) handled like its small code.
						if (fightMenuAnim.animation==5) {
							fightMenuAnim.setSequence(0);
						}
						switch (fightMenuAnim.animation) {
							case 0:
								switch (key) {
									case KEY_NUM8:
									case 2:
										fightMenuAnim.setSequence(3);
										break;
									case 4:
									case KEY_NUM6:
										fightMenuAnim.setSequence(2);
										break;
									case 3:
									case KEY_NUM4:
										fightMenuAnim.setSequence(1);
										break;
									case 1:
									case KEY_NUM2:
										fightMenuAnim.setSequence(4);
										break;
									default:
								}
								break;
							case 1:
								switch (key) {
									case 4:
									case KEY_NUM6:
										fightMenuAnim.setSequence(0);
										break;
									case 1:
									case KEY_NUM2:
										fightMenuAnim.setSequence(4);
										break;
									case KEY_NUM8:
									case 2:
										fightMenuAnim.setSequence(3);
										break;
									default:
								}
								break;
							case 2:
								switch (key) {
									case 3:
									case KEY_NUM4:
										fightMenuAnim.setSequence(0);
										break;
									case 1:
									case KEY_NUM2:
										fightMenuAnim.setSequence(4);
										break;
									case 2:
									case KEY_NUM8:
										fightMenuAnim.setSequence(3);
										break;
									default:
								}
								break;
							case 3:
								switch (key) {
									case 4:
									case KEY_NUM6:
										fightMenuAnim.setSequence(2);
										break;
									case 3:
									case KEY_NUM4:
										fightMenuAnim.setSequence(1);
										break;
									case 1:
									case KEY_NUM2:
										fightMenuAnim.setSequence(0);
										break;
									default:
								}
								break;
							case 4:
								switch (key) {
									case 4:
									case KEY_NUM6:
										fightMenuAnim.setSequence(2);
										break;
									case 3:
									case KEY_NUM4:
										fightMenuAnim.setSequence(1);
										break;
									case 2:
									case KEY_NUM8:
										fightMenuAnim.setSequence(0);
										break;
									default:
								}
								break;
							default:
						}
						switch (key)
						{
							// Confirm acts on the current command. 0 goes to target selection
							// (stage 14, attackMode 0, battleSkillId 3). 1 opens the skill menu for
							// the active slot's unit. 2 calls showResult(4), 3 opens the item
							// menu, and 4 opens the shop list of ids 0 to 17 joined by '+'.
							case KEY_NUM5:
							case 5:
								enemyTargetIndex=0;
								switch (fightMenuAnim.animation)
								{
									case 0:
										attackMode=0;
										battleSkillId=3;
										stage=14;
										break;
									case 1:
										Unit tmp=(Unit)partyUnits.elementAt(activeSlot);
										openBattleSkillMenu(Unit.table.indexOf(tmp.name));
										stage=16;
										break;
									case 2:
										showResult(4);
										break;
									case 3:
										openItemMenu("0");
										break;
									case 4:
										openShopList("0+1+2+3+4+5+6+7+8+9+10+11+12+13+14+15+16+17");
										break;
									default:
								}
								break;
							default:
						}
						break;
					case 14:
						switch (key)
						{
							case 1:
							case 3:
								// The target cursor wraps around enemies: with 3 enemies, moving
								// back from 0 gives 2.
								enemyTargetIndex--;
								if (enemyTargetIndex<0)
								{
									enemyTargetIndex=enemies.size()-1;
								}
								break;
							case 2:
							case 4:
								enemyTargetIndex++;
								if (enemyTargetIndex>=enemies.size())
								{
									enemyTargetIndex=0;
								}
								break;
							case 5:
							{
								// The acting unit's step counters are reset. attackMode 0 is a plain
								// attack that moves to stage 11 with a fresh timer and a random
								// critRoll. attackMode 1 casts skill battleSkillId: it loads that
								// skill's sprite pair and subtracts the skill's mpCost from the
								// unit's mp.
								Unit unit=(Unit)partyUnits.elementAt(activeSlot);
								unit.frameIndex=0;
								unit.tickCounter=0;
								switch (attackMode)
								{
									case 0:
										stage=11;
										actionTimer=0;
										critRoll=randomRange(0,10);
										break;
									case 1:
										effectActive=true;
										NpcData skill=new NpcData(battleSkillId);
										battleSprite=new Sprite("/"+skill.effectFile+".png","/"+skill.effectFile+".act",1);
										battleSprite.frameIndex=0;
										battleSprite.setSequence(skill.animSequence);
										unit.mp-=skill.mpCost;
										stage=22;
										break;
									default:
								}
								break;
							}
							case 7:
								stage=9;
								break;
							default:
						}
						break;
					case 15:
						switch (key)
						{
							case 1:
							case 3:
								// allyTargetIndex wraps over the size of partyUnits, the same way the
								// target cursor does.
								allyTargetIndex--;
								if (allyTargetIndex<0)
								{
									allyTargetIndex=partyUnits.size()-1;
								}
								break;
							case 2:
							case 4:
								allyTargetIndex++;
								if (allyTargetIndex>=partyUnits.size())
								{
									allyTargetIndex=0;
								}
								break;
							case 5:
							case KEY_NUM5:
								// battleMode 0 uses the item under the itemMenu cursor with the
								// jin sprite. Mode 1 spends the mp of skill battleSkillId, whose
								// sprite onMenuAction built. Both modes move to stage 20.
								switch (battleMode)
								{
									case 0:
									{
										String name=itemMenu.items[itemMenu.selectedIndex];
										int id=ItemData.table.indexOf(name);
										new ItemData(id);
										stage=20;
										new NpcData(2);
										battleSprite=new Sprite("/jin.png","/jin.act",1);
										battleSprite.setSequence(0);
										break;
									}
									case 1:
									{
										stage=20;
										((Unit)partyUnits.elementAt(activeSlot)).mp-=new NpcData(battleSkillId).mpCost;
										break;
									}
									default:
								}
								break;
							// Back returns to the item list (stage 17) or the skill menu (stage
							// 16), depending on battleMode.
							case 7:
								switch (battleMode)
								{
									case 0:
										stage=17;
										break;
									case 1:
										stage=16;
										break;
									default:
								}
								break;
							default:
						}
						break;
					case 16:
						if (battleSkillMenu != null)
						{
							if (!battleSkillMenu.handleKey(key))
							{
								battleSkillMenu = null;
								stage = 9;
							}
						}
						break;
					case 17:
						if (itemMenu != null)
						{
							if (!itemMenu.handleKey(key))
							{
								stage = itemMenu.returnState;
								itemMenu = null;
							}
						}
						break;
					case 18:
						if (battleMenu != null)
						{
							if (!battleMenu.handleKey(key))
							{
								stage = battleMenu.returnState;
								battleMenu = null;
							}
						}
						break;
					default:
				}
				return;
			case 10:
				if (heroListMenu != null)
				{
					if (!heroListMenu.handleKey(key))
					{
						this.state = heroListMenu.returnState;
						heroListMenu = null;
						return;
					}
				}
				break;
			case 11:
				if (infoPopup != null)
				{
					if (!infoPopup.handleKey(key))
					{
						this.state = infoPopup.type;
						infoPopup = null;
						return;
					}
				}
				break;
			case 12:
				if (skillInfoPanel != null)
				{
					if (!skillInfoPanel.handleKey(key))
					{
						this.state = skillInfoPanel.type;
						skillInfoPanel = null;
						return;
					}
				}
				break;
			case 13:
				if (optionMenu != null)
				{
					if (!optionMenu.handleKey(key))
					{
						this.state = optionMenu.returnState;
						// Closing optionMenu shows mapMenu again, so mapMenu
						// must still be open at this point.
						mapMenu.visible = true;
						optionMenu = null;
						return;
					}
				}
				break;
			case 14:
				if (confirmMenu != null)
				{
					if (!confirmMenu.handleKey(key))
					{
						this.state = confirmMenu.returnState;
						// Closing the confirm dialog shows the option menu again, if it is still
						// open.
						if (optionMenu != null)
						{
							optionMenu.visible = true;
						}
						confirmMenu = null;
						return;
					}
				}
				break;
			case 15:
				if (heroPickerMenu != null)
				{
					if (!heroPickerMenu.handleKey(key))
					{
						this.state = heroPickerMenu.returnState;
						heroPickerMenu = null;
						return;
					}
				}
				break;
			case 16:
				if (skillMenu != null)
				{
					if (!skillMenu.handleKey(key))
					{
						this.state = skillMenu.returnState;
						skillMenu = null;
						return;
					}
				}
				break;
			case 17:
				if (helpDialog != null)
				{
					if (!helpDialog.handleKey(key)||isSelectKey(key))
					{
						this.state = helpDialog.type;
						helpDialog = null;
						return;
					}
				}
				break;
			case 18:
				if (shopListMenu != null)
				{
					if (!shopListMenu.handleKey(key))
					{
						this.state = shopListMenu.returnState;
						// Closing the bag also empties shopItems.
						shopItems.removeAllElements();
						shopListMenu = null;
						return;
					}
					break;
				}
				break;
			case 19:
				if (sellListMenu != null)
				{
					if (!sellListMenu.handleKey(key))
					{
						this.state = sellListMenu.returnState;
						sellListMenu = null;
						return;
					}
				}
				break;
			case 20:
				if (shopConfirmMenu != null)
				{
					if (!shopConfirmMenu.handleKey(key))
					{
						this.state = shopConfirmMenu.returnState;
						shopConfirmMenu = null;
						return;
					}
				}
				break;
			case 21:
				if (sellConfirmMenu != null)
				{
					if (!sellConfirmMenu.handleKey(key))
					{
						this.state = sellConfirmMenu.returnState;
						sellConfirmMenu = null;
						return;
					}
				}
				break;
			case 22:
				if (activationDialog != null)
				{
					if (!activationDialog.handleKey(key))
					{
						this.state = activationDialog.type;
						activationDialog = null;
						return;
					}
				}
				break;
			case 23:
				if (endingPanel != null)
				{
					if (!endingPanel.handleKey(key))
					{
						this.state =endingPanel.type;
						endingPanel = null;
						// The ending panel's background image is released together with the panel.
						endingImage = null;
						return;
					}
				}
				break;
			case 24:
				handlePauseKey(key);
				break;
			case 26:
				if (choiceMenu != null)
				{
					if (!choiceMenu.handleKey(key))
					{
						this.state =choiceMenu.returnState;
						choiceMenu = null;
						// scriptLock is cleared when this menu closes.
						scriptLock=0;
						return;
					}
				}
				break;
			case 27:
				if (currentMenu != null)
				{
					if (!currentMenu.handleKey(key))
					{
						this.state =currentMenu.returnState;
						currentMenu = null;
						return;
					}
				}
				break;
			case 28:
				// Purchase confirmation. The popup closes once onKey returns false, and then a
				// select key processes currentCode 0 to 4. Variable "sms"+code equal to 1 marks a
				// purchase already made, so codes 0, 2 and 3 only show their message and return.
				// Codes 1 and 4 can be bought again.
				if (currentPopup != null)
				{
					if (!currentPopup.handleKey(key))
					{
						this.state =currentPopup.type;
						currentPopup = null;
					}
					if (isSelectKey(key))
					{
						// The request code is "0" followed by currentCode; code 3 gives "03".
						String card="0"+currentCode;
						int flag=getVariable("sms"+currentCode);
						switch(currentCode)
						{
							case 0:
								if(flag==1)
								{
									addPopupBox("双倍经验已开启",20);
									return;
								}
								break;
							case 1:
								break;
							case 2:
								if(flag==1)
								{
									addPopupBox("已开启飞天神剑",20);
									addPopupBox("9键使用",20);
									return;
								}
								break;
							case 3:
								if(flag==1)
								{
									addPopupBox("已开启全部技能",20);
									return;
								}
								break;
							case 4:
								break;
						}
						// On success, saveValueA is reset and the settings are saved, the reward
						// is granted, then "sms"+code is set and the game data is saved. On
						// failure only a popup is shown.
						if(SmsSender.sendCheck(card))
						{
							saveValueA=0;
							saveSettings();
							switch(currentCode)
							{
								case 0:
									addPopupBox("双倍经验开启",20);
									break;
								case 1:
									addPopupBox("获得金钱10万",20);
									addMoney(100000);
									break;
								case 2:
									addPopupBox("已开启飞天神剑",20);
									addPopupBox("9键使用",20);
									break;
								case 3:
									addPopupBox("已开启全部技能",20);
									addItemToActor(0,4);
									addItemToActor(0,5);
									addItemToActor(0,6);
									addItemToActor(0,7);
									addItemToActor(0,8);
									addItemToActor(0,9);
									addItemToActor(1,13);
									addItemToActor(1,14);
									addItemToActor(1,15);
									addItemToActor(2,19);
									addItemToActor(2,20);
									addItemToActor(2,21);
									// Sets variables M0 to M11 to 1, except M5.
									for(int i=0;i<12;i++)
									{
                                        if (i!=5)
                                        {
                                            setVariable("M"+i,1);
                                        }
									}
									break;
								case 4:
		        					// Code 4 clears the enemy list, awards the battle rewards, and
		        					// ends the battle in stage 6.
		        					enemies.removeAllElements();
									awardBattleRewards();
									stage=6;
		        					battleEnded=true;
									break;
							}
							setVariable("sms"+currentCode,1);
							saveGameData();	
						}
						else
						{
							addPopupBox("获得失败!",20);
						}	
						this.state = currentPopup.type;
						currentPopup = null;
					}
				}
			// State 28 falls through into these empty cases, which do nothing.
			case 0:
			default:
		}
	}

	/**
	 * Returns early when the requested track is already current, sound is off, or there is no
	 * player. Otherwise it stops and closes the old player (none if its file failed) before
	 * creating and starting the new one, and only then records currentTrack.
	 */
	private void playMusic(String music)
	{
		if((currentTrack!=null) && (currentTrack.equals(music)))
		{
			return;
		}
		if (!soundOn)
		{
			return;
		}
		if(bgMusic==null)
		{
			return;
		}
		bgMusic.stop();
		if (bgMusic.player!=null) bgMusic.player.close();
		bgMusic.player=null;
		bgMusic = null;
		bgMusic=new MidiPlayer(music);
		bgMusic.play();
		currentTrack=music;
	}

	/**
	 * Opens a chest unit. Flag flagId equal to 0 means the chest is already empty. A chest with
	 * itemId 0 or less opens freely. Any other chest needs that item in the inventory with a
	 * non-zero loaded count, and one is removed. itemArgs is split on '*': a negative entry gives
	 * money and any other entry gives that item, so "-500*12" gives 500 money and item 12.
	 */
	private void useItem(Unit item)
	{
		int tmp;
		if (getFlag(tmp=item.flagId)==0)
		{
			addPopupBox("箱子已空",10);
			return;
		}
		if (item.itemId<=0)
		{
			String[] var=splitTextByWidth(item.itemArgs,9999,'*');
			int tmpv;
			for (int cc=0;cc<var.length;cc++)
			{
				if ((tmpv=toInt(var[cc]))<0)
				{
					tmpv=Math.abs(tmpv);
					addMoney(tmpv);
					addPopupBox("获得金钱"+tmpv,10);
				}
				else
				{
					addItem(tmpv);
					addPopupBox("获得"+ItemData.table.getString(0,tmpv),10);
				}
			}
			setFlag(tmp,0);
			item.facing=1;
			return;
		}
		ItemData t=new ItemData(item.itemId);
		if (getSkillCost(item.itemId)>0)
		{
			removeItem(t);
			addPopupBox("使用"+t.name,10);
			String[] var=splitTextByWidth(item.itemArgs,9999,'*');
			int tmpv;
			for (int cc=0;cc<var.length;cc++)
			{
				if ((tmpv=toInt(var[cc]))<0)
				{
					tmpv=Math.abs(tmpv);
					addMoney(tmpv);
					addPopupBox("获得金钱"+tmpv,10);
				}
				else
				{
					addItem(tmpv);
					addPopupBox("获得"+ItemData.table.getString(0,tmpv),10);
				}
			}
			setFlag(tmp,0);
			item.facing=1;
			return;
		}
		addPopupBox("缺少"+t.name,10);
	}

	/**
	 * Returns loaded for the first inventory entry whose id matches, or 0 if none matches.
	 */
	private static int getSkillCost(int index)
	{
		for (int cc=0;cc<inventory.size();cc++)
		{
			ItemData t=(ItemData)inventory.elementAt(cc);
			if (t.id==index)
			{
				return t.count;
			}
		}
		return 0;
	}

	/**
	 * Keys 53, 5 and 6 count as select.
	 */
	private static boolean isSelectKey(int key)
	{
		switch (key)
		{
			case KEY_NUM5:
			case 5:
			case 6:
				return true;
		}
		return false;
	}

	private static String loadTextResource(String name)
	{
		// Returns null when the resource is missing. It also returns null when decoding throws,
		// after printing the name.
		byte[] byteBuffer=loadResource(name);
		if (byteBuffer==null)
		{
			return null;
		}
		String var=null;
		try
		{
			// skip the 6-byte header of the resource
			var=new String(byteBuffer,6,byteBuffer.length-6,"UTF-8");
		}
		catch (Exception e)
		{
			System.out.println("!"+name);
		}
		return var;
	}

	private static int countChar(String text,char c)
	{
		int cnt=0;
		for (int cc=0;cc<text.length();cc++)
		{
			if (text.charAt(cc)==c)
			{
				cnt++;
			}
		}
		return cnt;
	}

	private String[] loadStringArray(String name)
	{
		String[] var=null;
		try
		{
			String fileText=loadTextResource(name);
			if (fileText==null)
			{
				return null;
			}
			// Every field ends with '|', so the array has one slot per separator: "a|b|" gives 2.
			var=new String[countChar(fileText,'|')];
			splitFields(fileText,var,null,null,null,'|');
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return var;
		}
		return var;
	}

	private void showSkillInfo(int index)
	{
		NpcData t=new NpcData(index);
		String var="";
		// targetMode 0 labels a single-target skill and 1 a group skill; any other value gets no label.
		if (t.targetMode==0)
		{
			var+="{单体技能}|";
		}
		if (t.targetMode==1)
		{
			var+="{2群体技能}|";
		}
		var+="|等级: { "+t.skillLevel+"}";
		var+="|伤害: { "+t.effectPower+"}";
		var+="|真气: { "+t.mpCost+"}";
		skillInfoPanel=new ListMenu(t.name,var,0,0,screenWidth,screenHeight,0);
		skillInfoPanel.type=state;
		state=12;
	}

	private void showHeroInfo(int index)
	{
		String name=Unit.table.getString(0,index);
		String statusText="";
		statusText+="体力: { "+actors[index].hp+"/"+actors[index].maxHp+"}";
		statusText+="|真气: { "+actors[index].mp+"/"+actors[index].maxMp+"}";
		// The shown attack range is attack to attack+attack/10+2, so 50 shows 50~57. The defense
		// range adds defense/10+5, so 30 shows 30~38.
		statusText+="|攻击: { "+actors[index].attack+"~"+(actors[index].attack+actors[index].attack/10+2)+"}";
		statusText+="|防御: { "+actors[index].defense+"~"+(actors[index].defense+actors[index].defense/10+5)+"}";
		statusText+="|经验: { "+actors[index].exp+"}";
		statusText+="|下级: { "+expToNext(actors[index])+"}";
		// One label per equipment slot, indexed like equipment, so equipment may hold at most 5
		// entries. An id of 0 or less shows the none marker.
		String[] slotLabels={"||手持: {1 ","|身穿: {1 ","|法宝: {1 ","|脚踏: {1 ","|头戴: {1 "};
		for (int cc=0;cc<actors[index].equipment.length;cc++)
		{
			if (actors[index].equipment[cc]>0)
			{
				statusText+=slotLabels[cc]+ItemData.table.getString(0,actors[index].equipment[cc])+"}";
			}
			else
			{
				statusText+=slotLabels[cc]+"无"+"}";
			}
		}
		infoPopup=new ListMenu(name+"  "+actors[index].level+"级",statusText,0,0,screenWidth,screenHeight,0);
		infoPopup.icon=portraits[index];
		infoPopup.type=state;
		state=11;
	}

	/**
	 * Builds skillMenu from the actor's skill names, but leaves state and returnState to the
	 * caller. The visibleRows argument is 3, or 2 once the leader's level reaches 20.
	 */
	private static void showSkillChoices(int index)
	{
		String[] text=new String[actors[index].skills.size()];
		for (int cc=0;cc<actors[index].skills.size();cc++)
		{
			NpcData t=(NpcData)actors[index].skills.elementAt(cc);
			text[cc]=t.name;
		}
		int visibleRows=3;
		if (actors[0].level>=20)
		{
			visibleRows=2;
		}
		skillMenu=new Menu(0,0,null,text,visibleRows);
	}

	/**
	 * Lists only the actors with selected set, in actor order, and opens them in state 15,
	 * returning to the current state.
	 */
	private void showHeroPicker()
	{
		Vector var=new Vector();
		for (int cc=0;cc<actors.length;cc++)
		{
			if (actors[cc].inParty)
			{
				var.addElement(actors[cc].name);
			}
		}
		String[] text=new String[var.size()];
		for (int cc=0;cc<var.size();cc++)
		{
			text[cc]=(String)var.elementAt(cc);
		}
		heroPickerMenu=new Menu(0,0,null,text,0);
		heroPickerMenu.returnState=state;
		state=15;
	}

	/**
	 * Same list of selected actors, but opened as heroListMenu in state 10. The entry count is passed
	 * as the last Menu argument.
	 */
	private void showHeroList()
	{
		Vector var=new Vector();
		for (int cc=0;cc<actors.length;cc++)
		{
			if (actors[cc].inParty)
			{
				var.addElement(actors[cc].name);
			}
		}
		String[] text=new String[var.size()];
		for (int cc=0;cc<var.size();cc++)
		{
			text[cc]=(String)var.elementAt(cc);
		}
		heroListMenu=new Menu(0,0,null,text,text.length);
		heroListMenu.returnState=state;
		state=10;
	}

/*
 * Runs a game's pause menu and stores settings and progress in the device record store. openPauseMenu
 * builds the tab bar and switches state to 24. Each frame drawPauseMenu paints the panel for the tab
 * in tabIndex, building any submenu it needs on first paint. handlePauseKey sends keys to the tab bar
 * while menuFocus is -1, or to the submenu whose tab number menuFocus holds. The static menu
 * fields are shared by both methods, and a null field means that submenu is rebuilt on the next
 * paint. saveGameData and loadGameData write and read one record in the same field order, so they
 * must change together.
     * Item list for tabs 1 and 2; it is set to null whenever the tab changes, so the next paint
     * rebuilds it with the new tab's filter.
     */
    static Menu useMenu;

    /**
     * Builds the six-tab bar, saves the current state in the bar's returnState so closing can
     * restore it, switches to state 24 and gives focus to the tab bar. The opening effect replays
     * only if panelOpening is 200 again, which the close key sets.
     */
    private void openPauseMenu() {
        String[] labels = {"状态", "物品", "装备", "技能", "任务", "系统"};
        this.tabMenu = new Menu(0, 0, null, labels, 0);
        this.tabMenu.columns = 1;
        this.tabMenu.spacing = 25;
        this.tabMenu.background = loadGameImage("/gui1.png");
        this.tabMenu.showFrame = true;
        this.tabMenu.cellWidth = 14;
        this.tabMenu.cellHeight = 14;
        this.tabIndex = 0;
        this.tabMenu.returnState = this.state;
        this.state = 24;
        this.menuFocus = -1;
    }

    /**
     * Paints one frame of the pause panel over the map; submenus are created on the first paint
     * and only drawn on later ones, so a new submenu first shows a frame later.
     */
    private void drawPauseMenu(Graphics g) {
        drawMap(g);
        // While opening, the panel is wider and shorter: with panelOpening at 100 it is 276 by 108,
        // centred on the screen.
        int panelWidth = 176 + this.panelOpening;
        int panelHeight = 208 - this.panelOpening;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        // The rectangle is saved before panelOpening is halved, so key handling uses the same size that
        // was just drawn.
        this.lastPanelX = panelX;
        this.lastPanelY = panelY;
        this.lastPanelWidth = panelWidth;
        this.lastPanelHeight = panelHeight;
        // the extra size halves every frame, so the panel eases open
        this.panelOpening /= 2;
        // The clip keeps every panel's drawing inside the panel while it grows.
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        drawVerticalBar(g, panelX, panelY, panelHeight, 0);
        switch (this.tabIndex) {
            case 0: {
                g.drawImage(uiImages[6], panelX + 9, panelY + 68, 0);
                drawImageFrame(g, uiImages[7], panelX + 9, panelY + 16, 65, 69, memberIndex, 1);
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
                // Every text value below reads from actors[memberIndex], so memberIndex must
                // be within the actors array.
                String hpText = "" + actors[memberIndex].hp + "/" + actors[memberIndex].maxHp;
                String mpText = "" + actors[memberIndex].mp + "/" + actors[memberIndex].maxMp;
                String expText = "" + actors[memberIndex].exp + "/" + expToNext(actors[memberIndex]);
                drawNumber(g, smallDigits, "" + actors[memberIndex].level, panelX + 108, panelY + 20, 5, 0);
                drawNumber(g, smallDigits, hpText, panelX + 108, panelY + 40, 5, 0);
                drawNumber(g, smallDigits, mpText, panelX + 108, panelY + 56, 5, 0);
                drawNumber(g, smallDigits, expText, panelX + 108, panelY + 75, 5, 0);
                drawNumber(g, smallDigits, "" + actors[memberIndex].attack, panelX + 62, panelY + 110, 5, 0);
                drawNumber(g, smallDigits, "" + actors[memberIndex].defense, panelX + 62, panelY + 128, 5, 0);
                drawNumber(g, smallDigits, "" + actors[memberIndex].gaugeSpeed, panelX + 62, panelY + 146, 5, 0);
                drawNumber(g, smallDigits, "30", panelX + 62, panelY + 164, 5, 0);
                g.setColor(255);
                g.drawString("#键切换", panelX + 14, panelY + 87, 0);
                // The equipment popup opened by the select key is drawn over the stats.
                if (equipPopup != null) {
                    equipPopup.paint(g);
                }
                break;
            }
            case 1:
            case 2: {
                drawBox(g, panelX + 12, panelY + 134, 153, 55, 3);
                drawImageFrame(g, uiImages[8], panelX + 20, panelY + 148, 27, 27, 0, 1);
                g.drawImage(uiImages[6], panelX + 34, panelY + 29, 0);
                g.drawImage(memberIcons[memberIndex], panelX + 32, panelY + 40, 0);
                drawBar(g, panelX + 88 - 1, panelY + 44 - 1, 59, 3);
                drawBar(g, panelX + 88 - 1, panelY + 55 - 1, 59, 4);
                // Bars are scaled to 57 pixels; 150 of 200 HP gives 150 * 57 / 200 = 42.
                int hpBarWidth = actors[memberIndex].hp * 57 / actors[memberIndex].maxHp;
                int mpBarWidth = actors[memberIndex].mp * 57 / actors[memberIndex].maxMp;
                drawBar(g, panelX + 88, panelY + 44, hpBarWidth, 2);
                drawBar(g, panelX + 88, panelY + 55, mpBarWidth, 1);
                String hpText = "" + actors[memberIndex].hp + "/" + actors[memberIndex].maxHp;
                String mpText = "" + actors[memberIndex].mp + "/" + actors[memberIndex].maxMp;
                // Each digit glyph is 5 pixels wide. "150/200" is 35 pixels, so it starts (57 -
                // 35) / 2 = 11 pixels into the bar.
                int hpTextWidth = hpText.length() * 5;
                drawNumber(g, smallDigits, hpText, panelX + 88 + (57 - hpTextWidth) / 2, panelY + 44 - smallDigits.getHeight(), 5, 0);
                int mpTextWidth = mpText.length() * 5;
                drawNumber(g, smallDigits, mpText, panelX + 88 + (57 - mpTextWidth) / 2, panelY + 44 + 11 - smallDigits.getHeight(), 5, 0);
                // The filter string is passed to both countMatchingItems and openUseMenu, so the
                // count and the listed items use the same filter.
                String selectText = "0";
                if (this.tabIndex == 1) {
                    selectText = "0";
                }
                if (this.tabIndex == 2) {
                    selectText = "1+2+3+4+5";
                }
                int itemCount = countMatchingItems(selectText);
                // The list is built only when matching items exist; its returnState takes the
                // current focus value so that closing it restores focus.
                if (useMenu == null && itemCount > 0) {
                    openUseMenu(mapMenu, selectText);
                    useMenu.width = 126;
                    useMenu.x = panelX + (panelWidth - useMenu.width) / 2;
                    useMenu.y = panelY + 62;
                    useMenu.returnState = (byte) this.menuFocus;
                    useMenu.visible = true;
                } else if (useMenu != null) {
                    useMenu.paint(g);
                    // The picture of the highlighted item is drawn inside the description box
                    // under the list.
                    ItemData item = useMenu.getItem(useMenu.selectedIndex);
                    drawUnitInfo(g, item, panelX + 51, panelY + 145, 104, 38);
                }
                // With no matching items there is no list, and only the tab's empty message is
                // drawn.
                if (itemCount == 0) {
                    String emptyMessage = "无任何物品!";
                    if (this.tabIndex == 2) {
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
                drawBox(g, panelX + 12, panelY + 134, 153, 55, 3);
                drawImageFrame(g, uiImages[8], panelX + 20, panelY + 148, 27, 27, 0, 1);
                g.drawImage(uiImages[6], panelX + 34, panelY + 29, 0);
                g.drawImage(memberIcons[memberIndex], panelX + 32, panelY + 40, 0);
                // The skill list is built once, placed inside the panel and painted on later
                // frames.
                if (skillMenu == null) {
                    showSkillChoices(memberIndex);
                    skillMenu.x = panelX + 32;
                    skillMenu.y = panelY + 62;
                    skillMenu.width = 110;
                    skillMenu.returnState = -1;
                    skillMenu.visible = true;
                } else if (skillMenu != null) {
                    skillMenu.paint(g);
                    String skillName = skillMenu.items[skillMenu.selectedIndex];
                    // The skill is found again by the name shown in the list, so the list text
                    // must match the table entries exactly.
                    int skillId = NpcData.table.indexOf(skillName);
                    NpcData skill = new NpcData(skillId);
                    String kindText = "";
                    // The skill's targetMode, 0 or 1, picks which kind label is shown; other values
                    // add no label.
                    if (skill.targetMode == 0) {
                        kindText = kindText + "{单体技 }";
                    }
                    if (skill.targetMode == 1) {
                        kindText = kindText + "{群体技 }";
                    }
                    String info = kindText + "伤害:{ " + skill.effectPower + "}";
                    drawWrappedText(g, info, panelX + 53, panelY + 149, screenWidth);
                }
                break;
            }
            case 4: {
                if (missionMenu == null) {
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
                    missionMenu = new Menu(0, 0, null, missions, panelHeight / lineHeight - 3);
                    missionMenu.visible = true;
                    missionMenu.y = panelY + (panelHeight - missionMenu.height) / 2;
                } else {
                    missionMenu.paint(g);
                }
                break;
            }
            case 5: {
                // The system list is rebuilt here after handlePauseKey clears it, centred in the panel.
                if (systemListMenu == null) {
                    systemListMenu = new Menu(0, 0, null, AppState.systemLabels, 0);
                    systemListMenu.y = panelY + (panelHeight - systemListMenu.height) / 2;
                } else {
                    systemListMenu.paint(g);
                }
                break;
            }
        }
        // The tab bar is drawn only while it has focus, 14 pixels above the panel's bottom edge.
        switch (this.menuFocus) {
            case -1: {
                if (this.tabMenu != null) {
                    this.tabMenu.x = panelX + 22;
                    this.tabMenu.y = panelY + panelHeight - 14;
                    this.tabMenu.paint(g);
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
    private void handlePauseKey(int keyCode) {
        switch (this.menuFocus) {
            case 0: {
                if (this.equipPopup != null) {
                    if (!this.equipPopup.handleKey(keyCode)) {
                        // The popup stored the focus value to return to in its mode when it was
                        // opened.
                        this.menuFocus = this.equipPopup.type;
                        this.equipPopup = null;
                    }
                } else {
                    this.menuFocus = -1;
                }
                break;
            }
            case -1: {
                // keys are ignored until the panel has finished opening
                if (this.tabMenu == null || this.panelOpening != 0) {
                    break;
                }
                switch (keyCode) {
                    case 5:
                    case 6:
                    case KEY_NUM5: {
                        // The item tabs cannot be entered while they list nothing.
                        if ((this.tabIndex == 1 || this.tabIndex == 2) && useMenu == null) {
                            break;
                        }
                        // Focus moves to the open tab. Only tab 0 builds its popup here; the other
                        // tabs build their submenus on the next paint.
                        this.menuFocus = this.tabIndex;
                        if (this.menuFocus != 0) {
                            break;
                        }
                        String unitName = Unit.table.getString(0, memberIndex);
                        String equipText = "";
                        String[] equipLabels = new String[]{"手持: {1 ", "|身穿: {1 ", "|法宝: {1 ", "|脚踏: {1 ", "|头戴: {1 "};
                        // Builds markup text with one line per equipment slot; a slot value above
                        // 0 is an item id looked up by name, and any other value shows the empty
                        // text.
                        for (int i = 0; i < actors[memberIndex].equipment.length; ++i) {
                            if (actors[memberIndex].equipment[i] > 0) {
                                equipText = equipText + equipLabels[i] + ItemData.table.getString(0, actors[memberIndex].equipment[i]) + "}";
                            } else {
                                equipText = equipText + equipLabels[i] + "\u65e0" + "}";
                            }
                        }
                        infoPopup = new ListMenu(unitName + "  " + actors[memberIndex].level + "\u7ea7", equipText, 0, 0, screenWidth, screenHeight, 0);
                        infoPopup.icon = portraits[memberIndex];
                        // The popup takes the panel rectangle from the last frame, and its mode
                        // records that focus should return to 0 when it closes.
                        this.equipPopup = new ListMenu(unitName, equipText, this.lastPanelX, this.lastPanelY, this.lastPanelWidth, this.lastPanelHeight, 0);
                        this.equipPopup.type = (byte) this.menuFocus;
                        break;
                    }
                    case 3:
                    case KEY_NUM4: {
                        // Left and right go to the tab bar, and the list is cleared so the new tab
                        // rebuilds it with its own filter.
                        this.tabMenu.handleKey(keyCode);
                        this.tabIndex = this.tabMenu.selectedIndex;
                        AppState.useMenu = null;
                        break;
                    }
                    case 4:
                    case KEY_NUM6: {
                        this.tabMenu.handleKey(keyCode);
                        this.tabIndex = this.tabMenu.selectedIndex;
                        AppState.useMenu = null;
                        break;
                    }
                    // Closes the pause menu: restores the saved state, drops the submenus and sets
                    // panelOpening back to 200 so the next opening animates again.
                    case 7: {
                        this.state = this.tabMenu.returnState;
                        this.tabMenu = null;
                        AppState.skillMenu = null;
                        confirmMenu = null;
                        AppState.useMenu = null;
                        systemListMenu = null;
                        this.panelOpening = 200;
                    }
                }
                break;
            }
            case 1:
            case 2: {
                // Resets infoScrollY and infoScrollTicks whenever a key reaches the item tabs.
                this.infoScrollY = 0;
                this.infoScrollTicks = 0;
                // The item list gets keys only while no confirm menu is open.
                if (AppState.useMenu != null && confirmMenu == null) {
                    if (!AppState.useMenu.handleKey(keyCode)) {
                        this.menuFocus = AppState.useMenu.returnState;
                        AppState.useMenu = null;
                    }
                    if (AppState.isSelectKey(keyCode)) {
                        String itemLine = AppState.useMenu.items[AppState.useMenu.selectedIndex];
                        // Each list row holds the item name before its first space, and the name
                        // is looked up in the item table.
                        int spaceIndex = itemLine.indexOf(" ");
                        String itemName = itemLine.substring(0, spaceIndex);
                        int itemId = ItemData.table.indexOf(itemName);
                        ItemData item = new ItemData(itemId);
                        Object text = null;
                        String[] options = new String[]{"使用", "丢弃", "取消"};
                        // Equipment (types 1 to 5) gets an equip option in place of use.
                        if (item.type >= 1 && item.type <= 5) {
                            options[0] = "装备";
                        }
                        confirmMenu = new Menu(0, 0, null, options, 0);
                        confirmMenu.width = AppState.tileWidth * 3;
                        confirmMenu.x = AppState.useMenu.x + AppState.useMenu.width;
                        // The confirm menu opens to the right of the list and below its rows, and
                        // is pulled left if it would pass the panel's right edge.
                        confirmMenu.y = AppState.useMenu.y + AppState.useMenu.rowHeight * AppState.useMenu.rowCount + 5;
                        if (confirmMenu.x + confirmMenu.width > this.lastPanelX + this.lastPanelWidth) {
                            confirmMenu.x = this.lastPanelX + this.lastPanelWidth - confirmMenu.width;
                        }
                        confirmMenu.selectedItem = item;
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
                // Closing the skill list returns focus to the tab bar.
                if (!skillMenu.handleKey(keyCode)) {
                    this.menuFocus = skillMenu.returnState;
                    AppState.skillMenu = null;
                    break;
                }
                break;
            }
            case 4: {
                if (missionMenu == null) {
                    break;
                }
                if (!missionMenu.handleKey(keyCode)) {
                    this.menuFocus = missionMenu.returnState;
                    missionMenu = null;
                    break;
                }
                break;
            }
            case 5: {
                if (systemListMenu == null) {
                    break;
                }
                if (!systemListMenu.handleKey(keyCode)) {
                    // Closing the system list returns focus to the tab bar.
                    this.menuFocus = -1;
                    systemListMenu = null;
                    AppState.skillMenu = null;
                    break;
                }
                break;
            }
        }
        switch (keyCode) {
            // '#' cycles through the party members
            case KEY_POUND: {
                // '#' steps memberIndex through 0 to count - 1, where count is the number of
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
                    ++this.memberIndex;
                    if (this.memberIndex >= count) {
                        this.memberIndex = 0;
                    }
                    AppState.skillMenu = null;
                    break;
                }
                return;
            }
        }
    }

    /**
     * Builds the system list from systemLabels, saves the current state in its returnState and
     * switches to state 4.
     */
    private void openSystemList() {
        AppState.systemListMenu = new Menu(0, 0, null, AppState.systemLabels, 0);
        AppState.systemListMenu.returnState = this.state;
        this.state = 4;
    }

    /**
     * Clears the held-direction flags when a key is released, matching either the game action or
     * the keypad code of the digit keys 2, 8, 4, 6 and 5.
     */
    public final void keyReleased(int keyCode) {
        switch (BaseCanvas.translateKey(keyCode)) {
            case 1:
            case KEY_NUM2: {
                keyUp = false;
                break;
            }
            case 2:
            case KEY_NUM8: {
                keyDown = false;
                break;
            }
            case 3:
            case KEY_NUM4: {
                keyLeft = false;
                break;
            }
            case 4:
            case KEY_NUM6: {
                keyRight = false;
                break;
            }
            case 5:
            case KEY_NUM5: {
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
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
                } else {
                    store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
            } finally {
                store.closeRecordStore();
            }
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole save in a fixed order. No count is written for playerEntries or actors, so
     * loadGameData relies on both having the same sizes when it reads. It returns false when writing
     * fails.
     */
    private boolean saveGameData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(AppState.bgmFile);
            for (int i = 0; i < AppState.variables.size(); ++i) {
                PlayerEntry entry = (PlayerEntry) AppState.variables.elementAt(i);
                dos.writeInt(entry.value);
                dos.writeInt(entry.rank);
            }
            // Position and counters are written as shorts, so each must fit in 16 bits.
            dos.writeShort(AppState.offsetX);
            dos.writeShort(AppState.offsetY);
            dos.writeShort(this.mapLeft);
            dos.writeShort(this.mapTop);
            dos.writeShort(this.mapRight);
            dos.writeShort(this.mapBottom);
            int i;
            for (i = 0; i < AppState.actors.length; ++i) {
                dos.writeShort(AppState.actors[i].drawX);
                dos.writeShort(AppState.actors[i].drawY);
                dos.writeShort(AppState.actors[i].x);
                dos.writeShort(AppState.actors[i].y);
                dos.writeByte(AppState.actors[i].facing);
                dos.writeBoolean(AppState.actors[i].inParty);
                dos.writeInt(AppState.actors[i].hp);
                dos.writeInt(AppState.actors[i].maxHp);
                dos.writeInt(AppState.actors[i].mp);
                dos.writeInt(AppState.actors[i].maxMp);
                dos.writeInt(AppState.actors[i].attack);
                dos.writeInt(AppState.actors[i].defense);
                dos.writeInt(AppState.actors[i].level);
                dos.writeInt(AppState.actors[i].exp);
                dos.writeBoolean(AppState.actors[i].walking);
                // The equipment count is written first so loading can size the array; it must stay
                // below 128 to fit in a byte.
                dos.writeByte((byte) AppState.actors[i].equipment.length);
                for (int j = 0; j < AppState.actors[i].equipment.length; ++j) {
                    dos.writeShort(AppState.actors[i].equipment[j]);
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
                dos.writeInt(item.count);
            }
            dos.writeInt(this.gold);
            for (i = 0; i < AppState.packedFlags.length; ++i) {
                dos.writeInt(AppState.packedFlags[i]);
            }
            dos.writeInt(AppState.flagList.size());
            for (i = 0; i < AppState.flagList.size(); ++i) {
                int[] flags = (int[]) AppState.flagList.elementAt(i);
                dos.writeInt(flags[0]);
            }
            String recordName = "hcm_NAME";
            RecordStore store = RecordStore.openRecordStore("hcm_NAME", true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
                } else {
                    store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
            } finally {
                store.closeRecordStore();
            }
            dos.close();
            baos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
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
            for (i = 0; i < AppState.variables.size(); ++i) {
                PlayerEntry item = (PlayerEntry) AppState.variables.elementAt(i);
                item.value = dis.readInt();
                item.rank = dis.readInt();
            }
            AppState.offsetX = dis.readShort();
            AppState.offsetY = dis.readShort();
            this.mapLeft = dis.readShort();
            this.mapTop = dis.readShort();
            this.mapRight = dis.readShort();
            this.mapBottom = dis.readShort();
            for (i = 0; i < AppState.actors.length; ++i) {
                AppState.actors[i].drawX = dis.readShort();
                AppState.actors[i].drawY = dis.readShort();
                AppState.actors[i].x = dis.readShort();
                AppState.actors[i].y = dis.readShort();
                AppState.actors[i].facing = dis.readByte();
                AppState.actors[i].inParty = dis.readBoolean();
                AppState.actors[i].hp = dis.readInt();
                AppState.actors[i].maxHp = dis.readInt();
                AppState.actors[i].mp = dis.readInt();
                AppState.actors[i].maxMp = dis.readInt();
                AppState.actors[i].attack = dis.readInt();
                AppState.actors[i].defense = dis.readInt();
                AppState.actors[i].level = dis.readInt();
                AppState.actors[i].exp = dis.readInt();
                AppState.actors[i].walking = dis.readBoolean();
                // The equipment array is replaced with one of the saved length before its slots
                // are read.
                AppState.actors[i].equipment = new int[dis.readByte()];
                for (int j = 0; j < AppState.actors[i].equipment.length; ++j) {
                    AppState.actors[i].equipment[j] = dis.readShort();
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
            // The saved items and flags replace those held.
            AppState.inventory.removeAllElements();
            AppState.flagList.removeAllElements();
            int count = dis.readInt();
            for (i = 0; i < count; ++i) {
                ItemData item = new ItemData(dis.readInt());
                item.count = dis.readInt();
                AppState.inventory.addElement(item);
            }
            this.gold = dis.readInt();
            for (i = 0; i < AppState.packedFlags.length; ++i) {
                AppState.packedFlags[i] = dis.readInt();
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
            this.dialogOpen = AppState.actors[0].walking;
            // Copies each actor's positions and facing into the three-slot arrays, so more than
            // three actors would overrun them.
            for (i = 0; i < AppState.actors.length; ++i) {
                this.savedDrawX[i] = AppState.actors[i].drawX;
                this.savedDrawY[i] = AppState.actors[i].drawY;
                this.savedX[i] = AppState.actors[i].x;
                this.savedY[i] = AppState.actors[i].y;
                this.savedFacing[i] = AppState.actors[i].facing;
            }
            dis.close();
            bais.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

/*
 * A game canvas whose paint method both draws and advances the game. It switches on the instance
 * byte state to pick a screen: the sound prompt, splash frames, the title with falling particles,
 * the map view, loading progress, settings, the battle scene, popups, a panned ending picture and
 * scrolling text. Many branches also change static fields such as stage, animStep, gauges and hp
 * while drawing, so every repaint is also a simulation tick. The battle screen runs a second state
 * machine on stage and hands results to startDamageToEnemy, startDamageToParty, updateBattleState and endBattle.
 * Shared overlays and the first pending MessagePopup are always drawn last, on top of every
 * screen.
 */
	static NpcData appliedSkill;
	/**
	 * Title-screen particles, each an int[4] of x, y, speed and frame column.
	 */
	static Vector titleParticles;
	  /**
	   * Scratch list rebuilt every battle frame from enemies followed by partyUnits, for
	   * depth-sorted drawing.
	   */
	  static Vector battleDrawList;
  int endingScrollX;
  int battleShakeTicks;
  int battleShakeAmount;
  /**
   * Progress value passed to the loading bar in state 5.
   */
  // 当前处理到的脚本行号
  int dialogIndex;
	/**
	 * When not -1, replaces the last dialogLines index as the maximum of the loading bar.
	 */
	// 脚本中 "010" 行的位置 (-1:没有)
	static int lastDialog;
	public String dialogText;
	public int messageY;
	boolean fastScroll;
	boolean skipRequested;

	public final void paint(Graphics g) {


		// The whole screen is cleared to black every frame, so a state that draws nothing leaves a
		// black screen.
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (state) {
		case -1:
			String prompt = "\u662f\u5426\u58f0\u97f3\uff1f";
			g.setColor(16777215);
			// The question is centred; the two answer labels are anchored 5 px inside the
			// bottom-left and bottom-right corners.
			g.drawString(prompt, (screenWidth - textWidth(prompt)) / 2, screenHeight / 2,
					0);
			g
					.drawString("\u662f", 5, screenHeight - fontHeight - 5,
							0);
			g.drawString("\u5426", screenWidth - charWidth - 5, screenHeight - fontHeight - 5,
					0);
			break;
		case 0:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// A null frame leaves the screen plain white for that frame's 20 ticks.
			if (logoImages[logoIndex] != null) {
				g.drawImage(logoImages[logoIndex],
						(screenWidth - logoImages[logoIndex].getWidth()) / 2,
						(screenHeight - logoImages[logoIndex].getHeight()) / 2,
						0);
			}
			// With frameCountLimit 1, tick 20 both raises logoIndex to 1 and switches to state
			// -1, so only logoImages[0] is ever shown; in general logoIndex reaches
			// frameCountLimit just as the state changes.
			frameTick++;
			if (frameTick % 20 == 0) {
				logoIndex++;
			}
			if (frameTick >= frameCountLimit * 20) {
				state = -1;
			}
			break;
		case 1: {
			if (bgImage != null) {
				int w = bgImage.getWidth();
				int h = bgImage.getHeight();
				int x = (screenWidth - w) / 2;
				int y = (screenHeight - h) / 2;
				g.drawImage(bgImage, x, y, 0);
				if (titleImage != null && !titleMenuShown) {
					g.drawImage(
							titleImage,
							x + (w - titleImage.getWidth()) / 2,  y + h
									- titleImage.getHeight() - 10,
							0);
				}
				// spawn a falling particle every sixth frame
				if (frameCounter % 6 == 0) {
					// Each new particle starts 30 px above the top edge at x = randomRange(0,
					// screenWidth - 50), with a random speed and frame column.
					int[] particle = { randomRange(0, screenWidth - 50),
							-30,  randomRange(2, 10),
							randomRange(0, 3) };
					titleParticles.addElement(particle);
				}
				for (int i = 0; i < titleParticles.size(); i++) {
					int[] particle = (int[]) titleParticles.elementAt(i);
					drawImageFrame(g, particleImage, particle[0], particle[1],
							23, 31, particle[3], 1);
					// Particles fall by their speed and drift right by half of it, so speed 5
					// moves 5 px down and 2 px right (integer division).
					particle[1] = particle[1] + particle[2];
					particle[0] = particle[0] + particle[2] / 2;
					// A particle is dropped once it has left past the bottom or the right edge.
					if (particle[1] > screenHeight || particle[0] > screenWidth) {
						titleParticles.removeElementAt(i--);
					}
				}
			}
			if (mainMenu != null && titleMenuShown) {
				mainMenu.paint(g);
				mainMenuAnim.draw(g, screenWidth / 2,
						screenHeight - screenHeight / 2 / 2 / 2/ 2 ) ;
			} else {
				String msg = "\u8bf7\u6309\u4efb\u610f\u952e\u5f00\u59cb!";
				// the character at waveIndex is drawn raised, giving a wave effect
				if (waveIndex < msg.length() * 2 - 2) {
					for (int i = 0; i < msg.length(); i++) {
						if (waveIndex == i) {
							// The raised character sits half a font height above the others.
							drawOutlinedText(g, msg.charAt(i) + "" , (screenWidth - textWidth(msg)) / 2 + charWidth * i, screenHeight - fontHeight * 2 - fontHeight / 2,
									16711935, 0);
						} else {
							drawOutlinedText(g, msg.charAt(i) + "" , (screenWidth - textWidth(msg)) / 2 + charWidth * i, screenHeight - fontHeight * 2, 
									16711935, 0);
						}
					}
				}
				if (frameCounter % 2 == 0) {
					waveIndex++;
				}
				if (waveIndex > msg.length() * 2) {
					waveIndex = 0;
				}
			}
		}
			break;

		case 2:
		 case 3:
        case 4:
        case 8:
        case 10:
        case 13:
        case 14:
        case 15:
        case 16:
        case 18:
        case 19:
		        case 20:
        case 21:
        case 26:
        case 27:
        case 28: {
		        	
		        	
		// The map is drawn first and followers are linked before any unit positions are read for
		// sorting.
		drawMap(g);
			 linkFollowers();

            // collect the visible units and sort them by depth, largest first
            int[] zOrder = new int[activeUnits.size()];
            int[] order = new int[activeUnits.size()];
            int visible = 0;
            Unit u = null;
            for (int i = 0; i < zOrder.length; i++) {
                u = ((Unit) activeUnits.elementAt(i));
                if (isInView(u)) {
                    zOrder[visible] = u.y;
                    order[visible] = i;
                    visible++;
                }
            }
            // Selection sort in descending offsetD; the draw loops then walk from the end, so e.g.
            // offsetD 5, 9, 2 sorts to 9, 5, 2 and draws 2, 5, 9, the largest last and on top.
            for (int i = 0; i < visible - 1; i++) {
                int max = zOrder[i];
                int maxi = order[i];
                int swapIndex = i;
                for (int j = i + 1; j < visible; j++) {
                    if (zOrder[j] > max) {
                        max = zOrder[j];
                        maxi = order[j];
                        swapIndex = j;
                    }
                }
                zOrder[swapIndex] = zOrder[i];
                zOrder[i] = max;
                order[swapIndex] = order[i];
                order[i] = maxi;
            }
			// draw layer -1, then 0, then 1
			for (int i = visible - 1; i >= 0; i--) {
				// Skips any index that no longer fits activeUnits before reading it.
				if (order[i] < activeUnits.size()) {
					Unit unit = (Unit) activeUnits.elementAt(order[i]);
					if (unit.layer == -1) {
						unit.drawOnMap(g);
					}
				}
			}
			for (int i = visible - 1; i >= 0; i--) {
				if (order[i] < activeUnits.size()) {
					Unit unit = (Unit) activeUnits.elementAt(order[i]);
					if (unit.layer == 0) {
						unit.drawOnMap(g);
					}
				}
			}
			for (int i = visible - 1; i >= 0; i--) {
				if (order[i] < activeUnits.size()) {
					Unit unit = (Unit) activeUnits.elementAt(order[i]);
					if (unit.layer == 1) {
						unit.drawOnMap(g);
					}
				}
			}
			drawCoins(g);
			updateFlags();
            // The hover cursor shows only when isIdle and hoverIndex is not negative, 30 px above
            // the unit's head in screen coordinates.
            if (hoverIndex >= 0 && isIdle()) {
                Unit unit = (Unit) activeUnits.elementAt(hoverIndex);
                cursorAnim.draw(g, unit.getCenterX() + offsetX, unit.getCenterY() + offsetY - unit.height - 30);
            }
			drawBackground(g);
			 // Menus are painted in a fixed order, so each one drawn later covers the earlier ones
			 // where they overlap.
			 if (mapMenu != null) {
				mapMenu.paint(g);
			}
			 if (systemListMenu != null) {
				systemListMenu.paint(g);
			}
			 if (shopMenu != null) {
				shopMenu.paint(g);
			}
			 if (heroListMenu != null) {
				heroListMenu.paint(g);
			}
			 if (confirmMenu != null) {
				confirmMenu.paint(g);
			}
			 if (heroPickerMenu != null) {
				heroPickerMenu.paint(g);
			}
			 if (skillMenu != null) {
				skillMenu.paint(g);
			}
			 if (choiceMenu != null) {
				choiceMenu.paint(g);
			}

			if (currentMenu != null) {
				currentMenu.paint(g);
			}
			if (currentPopup != null) {
				currentPopup.paint(g);
			}
			 if (shopListMenu != null) {
				shopListMenu.paint(g);
				// The top panel describes the highlighted bag entry; the owned count is the loaded
				// value of the last inventory entry with the same id, or 0 if there is none.
				ItemData info = shopListMenu.getItem(shopListMenu.selectedIndex);
				drawBox(g, 0, 0, screenWidth, fontHeight * 3, 2);
				drawUnitInfo(g, info, 10, fontHeight / 2, screenWidth, fontHeight * 2);
				int count = 0;
				for (int i = 0; i < inventory.size(); i++) {
					ItemData item = (ItemData) inventory.elementAt(i);
					if (info.id == item.id) {
						count =  item.count;
					}
				}
				String countStr = "\u73b0\u6709:" + count;
				int panelW = textWidth(countStr) + charWidth * 2;
				// The clip is narrowed to the count panel while it is drawn, then reset to the
				// full screen so later drawing is not cut off.
				g.setClip(screenWidth - panelW, screenHeight
						- fontHeight * 2, panelW, fontHeight * 2);
				drawBox(g, screenWidth - panelW, screenHeight
						- fontHeight * 2, panelW, fontHeight * 2, 2);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16711680);
				g
						.drawString(countStr, screenWidth - textWidth(countStr)
								- charWidth, screenHeight - fontHeight
								* 2 + fontHeight / 2,
								0);
			}
			 if (shopConfirmMenu != null) {
				shopConfirmMenu.paint(g);
			}
			 if (sellListMenu != null) {
				sellListMenu.paint(g);
			}
			 if (sellConfirmMenu != null) {
				sellConfirmMenu.paint(g);
			}
			// The banner is drawn after every map menu, so it stays above them.
			drawBanner(g);
			break;
		}
		case 5:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16711680);
			if (loadingImage == null) {
				// The loading image is loaded once and kept for later frames.
				loadingImage = loadGameImage("/load.png");
			}
			int loadCount = 0;
			// The bar is drawn only when variables exists and dialogLines has content; otherwise the
			// screen stays black.
			if (variables != null && dialogLines.size() > 0) {
				int lastLine = dialogLines.size() - 1;
				if (lastDialog != -1) {
					lastLine = lastDialog;
				}
				drawProgressBar(g, dialogIndex, lastLine,
						"\u52a0\u8f7d\u8d44\u6e90\u4e2d:");
			}
			break;
		case 6:
			aboutDialog.paint(g);
			break;

		case 7: {
			drawBox(g, 0, 0, screenWidth, screenHeight, 2);
			String txt = "\u97f3\u4e50: ";
			if (soundOn) {
				txt = txt + "{\u5f00}";
			} else {
				txt = txt + "{\u5173}";
			}
			drawWrappedText(g, txt, (screenWidth - textWidth(txt)) / 2,
					screenHeight / 2, 0);
		}
			break;

		case 9: {
			// The battle background is centred and moved vertically by shakeOffset while a shake
			// runs.
			int bx = (screenWidth - battleBackground.getWidth()) / 2;
			int by = (screenHeight - battleBackground.getHeight()) / 2 + shakeOffset;
			if (battleBackground != null) {
				g.drawImage(battleBackground, bx, by, 0);
			}
			// Enemies and party are merged each frame so both sides are depth-sorted together.
			battleDrawList.removeAllElements();
			for (int i = 0; i < enemies.size(); i++) {
				battleDrawList.addElement(enemies.elementAt(i));
			}
			for (int i = 0; i < partyUnits.size(); i++) {
				battleDrawList.addElement(partyUnits.elementAt(i));
			}
			// sort all combatants by battle y so lower ones are drawn last
			int[] sortIndex = new int[battleDrawList.size()];
			int[] sortOrder = new int[battleDrawList.size()];
			int sortCount = 0;
			// Every combatant is included, so sortCount always equals battleDrawList.size().
			for (int i = 0; i < sortIndex.length; i++) {
				sortIndex[sortCount] = ((Unit) battleDrawList.elementAt(i)).battleY;
				sortOrder[sortCount] = i;
				sortCount++;
			}
			for (int i = 0; i < sortCount - 1; i++) {
				int minY = sortIndex[i];
				int minOrder = sortOrder[i];
				int swapIndex = i;
				for (int j = i + 1; j < sortCount; j++) {
					if (sortIndex[j] < minY) {
						minY = sortIndex[j];
						minOrder = sortOrder[j];
						swapIndex = j;
					}
				}
				sortIndex[swapIndex] = sortIndex[i];
				sortIndex[i] = minY;
				sortOrder[swapIndex] = sortOrder[i];
				sortOrder[i] = minOrder;
			}
			// The turn bar leaves a 20 px margin on each side.
			int barWidth = screenWidth - 40;
			int ctbW = 0;
			int barX = (screenWidth - barWidth) / 2;
			drawBar(g,  barX, 20, barWidth,
				ctbW);
			for (int i = 0; i < sortCount; i++) {
				if (sortOrder[i] < battleDrawList.size()) {
					Unit u = (Unit) battleDrawList.elementAt(sortOrder[i]);
					g.setColor(6513507);
					// The shadow ellipse is 2 * (shadowRadius + 5) wide and shadowHeight tall,
					// centred 2 px above the unit's feet; shadowRadius 10 gives a 30 px width.
					int r = u.shadowRadius + 5;
					int l = r + r;
					int t = u.shadowHeight;
					g.fillArc(u.battleX  - l / 2, u.battleY
							- t / 2 - 2, l, t,
							0,  360);
					// The shake offset moves the body horizontally only; the status and effects
					// stay at battleX.
					u.draw(g, u.battleX + u.shakeX,
							u.battleY);
					u.drawStatus(g);
					u.drawEffects(g, u.battleX, u.battleY);
				}
			}
			// gauge markers on the turn bar
			for (int i = 0; i < enemies.size(); i++) {
				Unit unit = (Unit) enemies.elementAt(i);
				// The marker x is proportional to the gauge: gauge 50 of gaugeMax 100 on a 200 px
				// bar gives 100, and the 14 px marker is moved 7 px left to centre it.
				int fx = unit.gauge * barWidth
						/ unit.gaugeMax;
				g.setColor(65280);
				// While the party picks a target in stage 14, every other enemy's marker is drawn
				// normally and the chosen one only on frames divisible by 3, so it blinks.
				if (stage == 14) {
					if (i != enemyTargetIndex) {
						drawImageFrame(g, battleUiImages[2], barX + fx - 7, 22, 14, 14,
								4, 1);
						continue;
					} else {
						if (frameCounter % 3 != 0) {
							continue;
						}
					}
				}

				drawImageFrame(g, battleUiImages[2], barX + fx - 7, 22,
						14, 14, 4, 1);
			}
			// Party markers sit above the enemy row at y 5, use frame column i, and are hidden
			// once that member's hp is 0 or less.
			for (int i = 0; i < partyUnits.size(); i++) {
				Unit member = (Unit) partyUnits.elementAt(i);
				g.setColor(16711935);
				int fx = member.gauge * barWidth
						/ member.gaugeMax;
				if (member.hp > 0) {
					drawImageFrame(g, battleUiImages[2], barX + fx - 7, 5,
							14, 14, i, 1);
				}
			}

			Unit target;
			switch (stage) {
			case 4: {
				// Area hit: the same number floats over every enemy, then the amount is taken from
				// each; i-- after a removal keeps the next enemy from being skipped.
				if (attackMode != 0 && skillTargetMode != 0) {
					String txt = "-" + damageToEnemy;
					for (int i = 0; i < enemies.size(); i++) {
						Unit enemy = (Unit) enemies.elementAt(i);
						if (frameCounter % 2 == 0) {
							enemy.shakeX = 4;
						} else {
							enemy.shakeX = 0;
						}
						// Text width is taken as 10 px per character for centring, the number
						// rises by animStep, and both coordinates are clamped to 0.
						int txtX = enemy.battleX
								- txt.length() * 10 / 2;
						int txtY = enemy.battleY
								- enemy.height - goldDigits.getHeight()
								- 25 - animStep;
						if (txtX < 0) {
							txtX = 0;
						}
						if (txtY < 0) {
							txtY = 0;
						}
						drawNumber(g, damageImage, txt, txtX, txtY, 10,
								0);
					}
					animStep++;
					if (animStep > animMax) {
						for (int i = 0; i < enemies.size(); i++) {
							Unit enemy = (Unit) enemies.elementAt(i);
							enemy.hp = enemy.hp
									- absValue(toInt(txt));
							if (enemy.hp <= 0) {
								enemies.removeElementAt(i);
								i--;
							}
						}
						updateBattleState();
					}
				} else {
					// Single target: its gauge drains by one per frame while the number shows.
					target = (Unit) enemies.elementAt(enemyTargetIndex);
					if (target.gauge > 0) {
                        target.gauge--;
                    }
					if (frameCounter % 2 == 0) {
						target.shakeX = 4;
					} else {
						target.shakeX = 0;
					}
					String txt = "-" + damageToEnemy;
					int txtX = target.battleX
							- txt.length() * 10 / 2;
					int txtY = target.battleY - target.height
							- goldDigits.getHeight() - 25
							- animStep;
					if (txtX < 0) {
						txtX = 0;
					}
					if (txtY < 0) {
						txtY = 0;
					}
					drawNumber(g, damageImage, txt, txtX, txtY, 10,
							0);
					animStep++;
					if (animStep > animMax) {
						target.hp -= absValue(toInt(txt));
						if (target.hp <= 0) {
							enemies.removeElementAt(enemyTargetIndex);
						}
						updateBattleState();
					}
				}
			}
				break;
			case 5: {
				target = (Unit) partyUnits
						.elementAt(defenderIndex);
				if (frameCounter % 2 == 0) {
					target.shakeX = 4;
				} else {
					target.shakeX = 0;
				}
				String txt = "-" + damageToParty;
				int txtX = target.battleX
						- txt.length() * 10 / 2;
				int txtY = target.battleY - target.height
						- goldDigits.getHeight() - 25 - animStep;
				if (txtX < 0) {
					txtX = 0;
				}
				if (txtY < 0) {
					txtY = 0;
				}
				drawNumber(g, damageImage, txt, txtX, txtY, 10,
						0);
				animStep++;
				if (animStep > animMax) {
					// HP is clamped at 0 with the down pose (sequence 4); below 30 percent of
					// maxHp, e.g. under 60 of 200, the hurt pose (sequence 3) is used.
					target.hp = target.hp
							- absValue(toInt(txt));
					if (target.hp <= 0) {
						target.hp = 0;
						target.setSequence(4);
					} else if (target.hp < target.maxHp * 30 / 100) {
						target.setSequence(3);
					}
					// The battle returns to gauge filling and the attacker's gauge restarts from
					// 0; if the enemies are gone and the party is also wiped, the later check
					// leaves stage 7 with battleEnded false.
					stage = 19;
					Unit attacker = (Unit) enemies.elementAt(attackerIndex);
					attacker.gauge = 0;
					if (enemies.size() == 0) {
						awardBattleRewards();
						stage = 6;
						battleEnded = true;
					}
					int c = 0;
					for (int i = 0; i < partyUnits.size(); i++) {
						Unit u = (Unit) partyUnits.elementAt(i);
						if (u.hp > 0) {
                            c++;
                        }
					}
					if (c == 0) {
						stage = 7;
						battleEnded = false;
					}
				}
			}
				break;
			case 6:
				// The battle ends only after every pending message, such as the rewards, has been
				// dismissed.
				if (MessagePopup.queue.size() == 0) {
					stage = 1;
					 endBattle(0);
				}
				break;
			case 7: {
				// Stage 7 has no exit here; it keeps drawing this text until something else
				// changes stage.
				String firstLine = "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b";
				String secondLine = "\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7";
				int txtX = (screenWidth - textWidth(firstLine)) / 2;
				int txtY = screenHeight / 2;
				drawBox(g, 0, txtY - fontHeight, screenWidth, fontHeight * 4,
						2);
				g.setColor(16711935);
				g.drawString(firstLine, txtX, txtY, 0);
				g.drawString(secondLine, txtX, txtY + lineHeight,
						0);
			}
				break;
			case 9:
				// Sequence 5 of fightMenuAnim, set when a turn starts in stage 19, plays once and
				// then falls back to sequence 0.
				drawActiveUnit(g);
				if (fightMenuAnim != null) {
					fightMenuAnim.draw(g, screenWidth / 2,
							 screenHeight / 2);
					if (fightMenuAnim.animation == 5) {
						if (fightMenuAnim.frameIndex >= fightMenuAnim.animationLength - 1) {
							fightMenuAnim.setSequence(0);
						}
					}
				}

				// The bars start 25 px to the right of the active member's portrait.
				int r_count_idx = portraits[activeSlot].getWidth() + 25;

				// HP and MP of the active party member, scaled to 75 pixels
				int barHpVal = actors[activeSlot].hp * 75
						/ actors[activeSlot].maxHp;
				int barVal = actors[activeSlot].mp * 75
						/ actors[activeSlot].maxMp;
				// bar backgrounds
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 40, 75, 15, 0, 0);
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 20, 75, 15, 0, 0);

				// HP bar fill
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 40, barHpVal, 15,
				 1, 0);
				// MP bar fill
				 drawImageFrame(g, uiImages[3],
				 r_count_idx, screenHeight - 20, barVal, 15, 2,
				 0);
				break;

			
			// A party skill hits an enemy once the effect sprite reaches its last step; the
			// sprite's sequence number is used as the skill's row id.
			case 10: {
				Unit u = (Unit) enemies.elementAt(enemyTargetIndex);
				if (battleSprite != null && effectActive) {
					if (skillTargetMode == 0) {
						battleSprite.draw(g, u.battleX, u.battleY);
					}
					if (skillTargetMode == 1) {
						battleSprite.draw(g, screenWidth / 2 - screenWidth / 5,
								screenHeight / 2 + 20);
					}
					if (battleSprite.frameIndex >= battleSprite.animationLength - 1) {
						Unit tp = (Unit) partyUnits.elementAt(casterIndex);
						tp.loopFrame = 0;
						tp.setSequence(0);
						// The caster goes back to idle, or to the hurt pose below 30 percent HP,
						// before damage starts.
						if (tp.hp < tp.maxHp * 30 / 100) {
							tp.setSequence(3);
						}
						int spid = battleSprite.animation;
						NpcData sp = new NpcData(spid);
						System.out.println("sp.attack=" + tp.attack);
						startDamageToEnemy(computeDamage(
										tp.attack + sp.effectPower,
										u.defense));
						// Clearing the sprite ensures the damage is started only once.
						battleSprite = null;
					}
				}
			}
				break;
			case 11: {
				Unit tp = (Unit) partyUnits.elementAt(activeSlot);
				Unit u = (Unit) enemies.elementAt(enemyTargetIndex);
				// Melee: the party member is placed in front of the target every frame until its
				// sequence has run seqLength frames.
				if (critRoll < 3) {
					tp.setSequence(6);
				} else {
					tp.setSequence(1);
				}
				if (critRoll < 3) {
                    tp.battleX = u.battleX + 60 + u.width;
                } else {
                    tp.battleX = u.battleX + 20 + u.width;
                }
				tp.battleY = u.battleY;
				actionTimer++;
				Rect hitbox = tp.getCollisionRect();
				// While the attacker's hitbox is present, the view is offset and the target is set
				// moving.
				if (hitbox != null) {
					startBattleShake(5, 5);
					u.setMotion(0, 0, 0, 1);
				}
				if (actionTimer >= tp.animationLength) {
					actionTimer = 0;
					tp.battleX = tp.homeX;
					tp.battleY = tp.homeY;
					// Damage is computeDamage of attack against defense, doubled when critRoll is
					// below 3.
					int tdamage = computeDamage(
							tp.attack, u.defense);
					if (critRoll < 3) {
                        tdamage *= 2;
                    }
					startDamageToEnemy(tdamage);
					tp.setSequence(0);
					if (tp.hp < tp.maxHp * 30 / 100) {
						tp.setSequence(3);
					}
				}
			}
				break;
			case 12: {
				Unit u = (Unit) enemies.elementAt(attackerIndex);
				Unit tp = (Unit) partyUnits.elementAt(defenderIndex);
				// The attacking enemy steps 20 px forward from home while the effect plays and
				// returns when it ends.
				u.battleX = u.homeX + 20;
				if (battleSprite != null && effectActive) {
					if (skillTargetMode == 0) {
						battleSprite.draw(g, tp.battleX, tp.battleY);
					}
					if (skillTargetMode == 1) {
						battleSprite.draw(g, screenWidth / 2 + screenWidth / 4,
								screenHeight - 70);
					}
					if (battleSprite.frameIndex >= battleSprite.animationLength - 1) {
						u.battleX = u.homeX;
						int spid = battleSprite.animation;
						NpcData sp = new NpcData(spid);
						startDamageToParty(computeDamage(
										u.attack + sp.effectPower,
										tp.defense));
						battleSprite = null;
					}
				}
			}
				break;
			case 13: {
				Unit u = (Unit) enemies.elementAt(attackerIndex);
				Unit tp = (Unit) partyUnits.elementAt(defenderIndex);
				u.setSequence(1);
				// The enemy stands 20 px plus its body width to the left of its target until its
				// sequence has run.
				u.battleX = tp.battleX - 20 - u.width;
				u.battleY = tp.battleY;
				actionTimer++;
				if (actionTimer >= u.animationLength) {
					u.setSequence(0);
					actionTimer = 0;
					u.battleX = u.homeX;
					u.battleY = u.homeY;
					int tdamage = computeDamage(
							u.attack, tp.defense);
					// Guarding quarters the damage with a floor of 1: 10 becomes 2, and 3 becomes
					// 0 and then 1.
					if (tp.defending) {
						tdamage /= 4;
						if (tdamage <= 0) {
                            tdamage = 1;
                        }
					}
					// When randomRange(0, 10) returns below 2, the hit deals double damage.
					if (randomRange(0, 10) < 2) {
						tdamage *= 2;
					}
					startDamageToParty(tdamage);
				}
			}
				break;
			// Target selection: a cursor floats 30 px above the chosen enemy with the selected
			// hero drawn beside it.
			case 14:
			{
				Unit u = (Unit) enemies.elementAt(enemyTargetIndex);
				cursorAnim.draw(g, u.battleX, (u.battleY - u.height)
						- 30);
				drawSelectedHero(g, u.battleX + u.width,
						(u.battleY - u.height) - 15);
			}
				break;
			// The cursor marks the party member at allyTargetIndex who will receive the item or skill.
			case 15: {
				Unit tp = (Unit) partyUnits
						.elementAt(allyTargetIndex);
				cursorAnim.draw(g, tp.battleX, (tp.battleY - tp.height)
						- 30);
			}
				break;
			case 16:
				if (battleSkillMenu != null) {
					drawActiveUnit(g);
					// The skill menu matches the portrait's width and sits at the bottom right, 10
					// px from the edge.
					battleSkillMenu.x = screenWidth - portraits[activeSlot].getWidth() - 10;
					battleSkillMenu.width = portraits[activeSlot].getWidth();
					battleSkillMenu.y = screenHeight - battleSkillMenu.height - 1;
					battleSkillMenu.paint(g);
					int ww = 0;
					int hh = fontHeight * 3;
					drawBox(g, 0, 0, screenWidth, hh, 0);
					String skill = battleSkillMenu.items[battleSkillMenu.selectedIndex];
					// The skill row is found by looking up the menu label text in NpcData.table.
					int spid = NpcData.table.indexOf(skill);
					NpcData sp = new NpcData(spid);
					int sKind = sp.effectType;
					int sRank = 0;
					int sPower = sp.effectPower;
					int sCost = sp.mpCost;
					int sScope = sp.targetMode;
					String sTarget = "";
					String sType = "";
					// targetMode labels single or group targets, and type 0 to 6 adds the kind label.
					if (sScope == 0) {
						sTarget = "{2\u5355\u4f53} ";
					}
					if (sScope == 1) {
						sTarget = "{3\u7fa4\u4f53} ";
					}
					if (sKind == 0) {
						sType = "\u653b\u51fb ";
					}
					if (sKind == 1) {
						sType = "\u56de\u4f53 ";
					}
					if (sKind == 2) {
						sType = "\u56de\u6c14 ";
					}
					if (sKind == 3) {
						sType = "\u72b6\u6001 ";
					}
					if (sKind == 4) {
						sType = "\u589e\u52a0 ";
					}
					if (sKind == 5) {
						sType = "\u590d\u6d3b \u56de\u4f53";
					}
					if (sKind == 6) {
						sType = "\u8131\u79bb\u6218\u6597 ";
					}
					String ss = sTarget + sType + ":{ " + sPower
							+ "}  \u6d88\u8017:{ " + sCost + "}";
					drawWrappedText(g, ss,
							(screenWidth - textWidth(ss)) / 2,
							ww + fontHeight, 9999);
				}
				break;
			case 17:
				if (itemMenu != null) {
					drawActiveUnit(g);
					int hh = 0;
					int ww = screenWidth;
					int hh2 = fontHeight * 3;
					drawBox(g, 0, hh, ww, hh2, 0);
					// The item menu stretches from its x to the right edge and sits on the bottom
					// edge.
					itemMenu.width = screenWidth - itemMenu.x;
					itemMenu.y = screenHeight - itemMenu.height;
					itemMenu.paint(g);
					drawUnitInfo(g,
							itemMenu.getItem(itemMenu.selectedIndex), 0, 0,
							screenWidth, 50);
				}
            break;
        case 18:
					if (battleMenu != null) {
						battleMenu.paint(g);
					}
				break;
			case 19: {
				// fill the turn gauges; a full gauge gives that unit its turn
				for (int i = 0; i < partyUnits.size(); i++) {
					Unit u = (Unit) partyUnits.elementAt(i);
					if (u.hp > 0) {
						// Gauges fill only while no effects or messages are pending, so time stops
						// during popups.
						if (effects.size() == 0 && MessagePopup.queue.size() == 0) {
                            u.gauge = u.gauge + u.gaugeSpeed;
                        }
					}
					// A full party gauge is clamped, gives that member the turn and switches to
					// the command stage; if several fill in one frame, the last one processed sets
					// activeSlot.
					if (u.gauge > u.gaugeMax) {
						u.gauge = u.gaugeMax;
						if (u.animation != 3) {
                            u.setSequence(0);
                        }
						activeSlot = i;
						String[] comd = { "\u653b\u51fb", "\u6cd5\u672f",
								"\u7269\u54c1", "\u9632\u5fa1",
								"\u9003\u8dd1" };
						new Menu(0, 0,
								"\u4e3b\u89d21", comd, 0);
						stage = 9;
						fightMenuAnim.setSequence(5);
					}
				}
				for (int i = 0; i < enemies.size(); i++) {
					Unit tp = (Unit) enemies.elementAt(i);
					if (tp.hp > 0) {
						if (effects.size() == 0 && MessagePopup.queue.size() == 0) {
                            tp.gauge = tp.gauge + tp.gaugeSpeed;
                        }
					}
					if (tp.gauge > tp.gaugeMax) {
						tp.gauge = tp.gaugeMax;
						// pick a living target at random
						do {
							defenderIndex = randomRange(0, partyUnits.size());
							target = (Unit) partyUnits
									.elementAt(defenderIndex);
						} while (target.hp <= 0);
						int tmod = randomRange(0, 10);
						// When randomRange(0, 10) returns below 4 and the enemy has skills, it
						// casts a random skill whose sprite files come from spriteName; otherwise
						// it attacks in melee.
						if (tmod < 4 && tp.skillCount > 0) {
							attackerIndex = i;
							stage = 12;
							battleSkillId = randomRange(10,
									NpcData.table.rowCount);
							NpcData sp = new NpcData(
									battleSkillId);
							skillTargetMode = sp.targetMode;
							effectActive = true;
							NpcData sp2 = new NpcData(battleSkillId);
							battleSprite = new Sprite("/"
									+ sp2.effectFile + ".png", "/"
									+ sp2.effectFile + ".act", 1);
							battleSprite.frameIndex = 0;
							battleSprite.setSequence(sp2.animSequence);

						} else {
							attackerIndex = i;
							stage = 13;
							actionTimer = 0;
							tp.frameIndex = 0;
						}
					}
				}
				break;
			}
			// The item or skill effect plays on the member at allyTargetIndex and is applied once the
			// sprite reaches its last step.
			case 20:
				if (battleSprite != null) {
					Unit u = (Unit) partyUnits.elementAt(allyTargetIndex);
					if (skillTargetMode == 0) {
						battleSprite.draw(g, u.battleX, u.battleY);
					}
					if (skillTargetMode == 1) {
						battleSprite.draw(g, screenWidth / 2 + screenWidth / 4,
								screenHeight - 70);
					}
					if (battleSprite.frameIndex >= battleSprite.animationLength - 1) {
						switch (battleMode) {
						case 0: {
							// item name is the text before the first space
							String str = itemMenu.items[itemMenu.selectedIndex];
							int st = str.indexOf(" ");
							String s = str.substring(0, st);
							int sid = ItemData.table.indexOf(s);
							ItemData tp = new ItemData(
									sid);
							useItem(allyTargetIndex, tp);
							stage = 21;
							// A reviving item resets the pose only if the member is down (sequence
							// 4); any other item resets it always.
							if (tp.revives == 1) {
								if (u.animation == 4) {
									u.setSequence(0);
									if (u.hp < u.maxHp * 30 / 100) {
                                        u.setSequence(3);
                                    }
								}
							} else {
								u.setSequence(0);
								if (u.hp < u.maxHp * 30 / 100) {
                                    u.setSequence(3);
                                }
							}
							selectedItem = tp;
							break;
						}
						case 1: {
							int spid = battleSprite.animation;
							appliedSkill = new NpcData(spid);
							Unit tp = (Unit) partyUnits.elementAt(allyTargetIndex);
							// Types 0 and 1 heal HP, on one member or on every member depending on
							// targetMode; type 2 restores MP; any other type only moves on to
							// stage 21.
							switch (appliedSkill.effectType) {
							case 0:
							case 1:
								switch (appliedSkill.targetMode) {
								case 0:
									tp.healHp(appliedSkill.effectPower);
									break;
								case 1:
									for (int i = 0; i < partyUnits.size(); i++) {
										Unit u3 = (Unit) partyUnits.elementAt(i);
										u3.healHp(appliedSkill.effectPower);
									}
									break;
								}
								break;
							case 2:
								tp.healMp(appliedSkill.effectPower);
								break;
							}
							stage = 21;
							break;
						}
						}
					}
				}
				break;
			case 21: {
				Unit u = (Unit) partyUnits.elementAt(allyTargetIndex);
				switch (battleMode) {
				case 0:
					g.setColor(16711935);
					Vector vec = new Vector();
					// Columns 2 to 5 of the item's row are read; each positive value is shown,
					// with column 2 a percentage of maxHp and column 3 of maxMp, so 20 with maxHp
					// 300 shows 60.
					for (int i = 0; i < 4; i++) {
						int aIy = ItemData.table.getInt(selectedItem.id, i + 2);
						if (aIy > 0) {
                            int kind = 0;
                            // Even offsets (columns 2 and 4) use the damageImage digits; odd ones
                            // use the goldDigits digits.
                            if (i % 2 == 0) {
                                kind = 1;
                            }
                            if (i == 0) {
                                aIy = u.maxHp * aIy / 100;
                            }
                            if (i == 1) {
                                aIy = u.maxMp * aIy / 100;
                            }
                            vec.addElement(new int[] { kind, aIy });
                        }
					}
					for (int i = 0; i < vec.size(); i++) {
						int[] entry = (int[]) vec
								.elementAt(i);
						int kind = entry[0];
						int amount = entry[1];
						String txt = "+" + amount;
						int txtLen = txt.length() * 10;
						int txtX = u.battleX - txtLen / 2;
						// Each further amount is drawn 15 px higher and pulled left if it would
						// cross the right edge.
						int txtY = u.battleY - 20 - i
								* 15;
						if ((txtX + txtLen) > screenWidth) {
                            txtX = screenWidth - txtLen;
                        }
						if (kind == 0) {
							drawNumber( g, goldDigits, txt, txtX, txtY
											- healStep, 10, 0);
						} else {
							drawNumber(g, damageImage, txt,
									txtX, txtY - healStep, 10, 0);
						}
					}

					break;
				case 1:
					switch (appliedSkill.targetMode) {
					case 0: {
						String txt = "+" + appliedSkill.effectPower;
						int txtLen = txt.length() * 10;
						int txtX = u.battleX - txtLen / 2;
						int txtY = u.battleY - 20;
						drawNumber(g, damageImage, txt, txtX, txtY
										- healStep, 10, 0);
						break;
					}
					case 1:
						for (int i = 0; i < partyUnits.size(); i++) {
							Unit tp2 = (Unit) partyUnits
									.elementAt(i);
							String txt = "+" + appliedSkill.effectPower;
							int txtLen = txt.length() * 10;
							int txtX = tp2.battleX - txtLen / 2;
							int txtY = tp2.battleY - 20;
							drawNumber(g, damageImage, txt,
									txtX, txtY - healStep, 10, 0);
						}
						break;
					}
					break;
				}
				healStep++;
				if (healStep > healStepMax) {
					healStep = 0;
					// The acting member's gauge restarts at 0 and the battle goes back to filling
					// gauges.
					Unit tp2 = (Unit) partyUnits.elementAt(activeSlot);
					tp2.gauge = 0;
					stage = 19;
				}
			}
				break;
			case 22: {
				Unit u = (Unit) partyUnits.elementAt(casterIndex);
				// The caster plays its cast pose; when the pose finishes, stage 10 restarts the
				// effect sprite from step 0.
				u.setSequence(5);
				u.loopFrame = 100;
				if (u.frameIndex >= u.animationLength - 1) {
					stage = 10;
					battleSprite.frameIndex = 0;
				}
			}
			}
			// screen shake countdown
			if (battleShaking) {
				// The shake lasts battleShakeTicks frames, alternating between battleShakeAmount and 0 on even and
				// odd frames.
				battleShakeTicks--;
				if (battleShakeTicks <= 0) {
					battleShaking = false;
					shakeOffset = 0;
				} else if (frameCounter % 2 == 0) {
					shakeOffset = battleShakeAmount;
				} else {
					shakeOffset = 0;
				}
			}
			// Stages 9, 16 and 17 draw their own bars and menus, so the party HUD is hidden there.
			if (stage != 9
					&& stage != 16
					&& stage != 17) {
				drawPartyHud(g);
			}
			paintDialogBoxes(g);
			break;
		}
		case 11:
			
			 
			if (infoPopup != null) {
				infoPopup.paint(g);
			}
			break;
		case 12:
			 if (skillInfoPanel != null) {
				 skillInfoPanel.paint(g);
			}
			break;
		case 17:{
			 
			if (helpDialog != null) {
				 helpDialog.paint(g);
			}
			break;
		}
		case 22:
 {
				 
			if (activationDialog != null) {
				activationDialog.paint(g);
			}
		}
			break;
		case 23: {
			if (endingPanel != null) {
				drawBox(g, 0, 0, screenWidth, screenHeight, 2);
				// The picture is clipped 5 px inside the panel border to the picture's height.
				g.setClip(5, 5, screenWidth - 10, endingImage
						.getHeight());
				g.drawImage(endingImage, endingScrollX, 0, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				// pan the picture back and forth
				if (scrollForward) {
					// endingScrollX pans 4 px per frame between -(width - screenWidth) and 0 and
					// turns at each end; a 400 px picture on a 240 px screen ranges from -160 to
					// 0.
					endingScrollX += 4;
					if (endingScrollX >= 0) {
                        scrollForward = !scrollForward;
                    }
				} else {
					endingScrollX -= 4;
					if (endingScrollX < -(endingImage
							.getWidth() - screenWidth)) {
                        scrollForward = !scrollForward;
                    }
				}
				 endingPanel.paint(g);
			}
		}
			break;
		case 24:
			drawPauseMenu(g);
			break;
		case 25: {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The text starts at the bottom and climbs 2 px per frame, or 5 with fastScroll; the
			// returned value times lineHeight sets how far it must travel.
			int textH = drawWrappedText(g, dialogText, charWidth * 2, screenHeight
					- messageY, screenWidth - charWidth * 5);
			if (fastScroll) {
				messageY = (messageY) + 5;
			} else {
				messageY = (messageY) + 2;
			}
			// return to the previous state once the text has scrolled off or is skipped
			if (messageY > screenHeight + textH * lineHeight || skipRequested) {
				state = prevState;
				scriptLock = 0;
			}
		}
			break;
		}
		// These overlays run after every state, with the first pending popup painted last, on top.
		drawScrollEffect(g);
		drawSnowflakes(g);
		drawDialog(g);
		paintDialogBoxes(g);
		if (MessagePopup.queue.size() > 0) {
			MessagePopup tp = (MessagePopup) MessagePopup.queue
					.elementAt(0);
			tp.paint(g);
		}
	}

/*
 * Runs the game loop and the field and battle helpers for a tile-map RPG canvas, with most state
 * held in static fields that the update thread and the paint code share. run() ticks about every
 * 80 ms. In state 2 it runs screen shake, timed unit movement, camera panning, player input, unit
 * updates, follower trailing and enemy AI, and then repaints. Touching a roaming enemy starts a
 * battle script. Battle results then flow through startDamageToEnemy/startDamageToParty and updateBattleState
 * into awardBattleRewards and the level-up math in checkLevelUp and expToNext. Draw helpers read
 * the same Unit fields and vectors to paint the HUD, banner and info boxes.
 */
  int idleTicks;
  // 淡化计时器
  static int fadeTimer;
  // 淡化步长
  static int shakeAmount;
  /**
   * Tile ids checked by isBlockedTile when skipDialog reads the three-digit prefix of a script
   * line; the list is scanned linearly, so order does not matter.
   */
  int[] blockedTiles = new int[] {0, 4, 6, 7, 13, 17, 18, 22, 26, 31, 36, 38, 39, 42, 43, 48, 49, 51, 52, 53, 54, 56, 58, 59};
  int returnX;
  int returnY;
  int returnStep;
  boolean panningBack;
  /**
   * Set directly from the first argument of script code 019.
   * Number of extra script lines processMessageQueue runs in the same call after the first one;
   * each call uses all of it up, down to 0.
   */
  int dialogBudget;
  static boolean autoBattle;
  boolean pausing;
  int pauseTicks;

  /**
   * Returns false only while dialog lines are queued and state is not 25; run() uses this to
   * decide whether followers may start trailing the leader.
   */
  private boolean isIdle() {
    if (dialogLines.size() > 0 && state != 25) return false;
    return true;
  }

  /**
   * Shakes the battle background for ticks frames by amount pixels; battleShaking is raised with
   * them, so any reader of battleShakeTicks/battleShakeAmount should check battleShaking first.
   */
  private void startBattleShake(int ticks, int amount) {
    battleShaking = true;
    battleShakeTicks = ticks;
    battleShakeAmount = amount;
  }

  /**
   * Tests the unit's box against the visible window given by the negated camera offsets. It allows
   * a margin of 40 pixels horizontally and 80 vertically, so units just off screen still count as
   * visible.
   */
  private static boolean isInView(Unit unit) {
    if (unit.x + unit.width + 40 > Math.abs(offsetX) && unit.y + unit.height + 80 > Math.abs(offsetY) && unit.x < Math.abs(offsetX) + screenWidth + 40 && unit.y < Math.abs(offsetY) + screenHeight + 80) return true;
    return false;
  }

  /**
   * Reduces attack by a share of defense that approaches but never reaches 100%. Example with
   * attack 100 and defense 100: 100*100/400 = 25%, so 100 - 25 = 75, plus randomRange(0, 7) on
   * top.
   */
  private static int computeDamage(int attack, int defense) {
    System.out.println("attack=" + attack);
    System.out.println("defend=" + defense);
    int r = attack - (attack * (defense * 100 / (defense + 300)) / 100);
    return r + randomRange(0, r * 10 / 100);
  }

  /**
   * Only in field state 2 with the active actor in mode 1. Each follower copies the oldest queued
   * path node of the unit ahead of it, forming the chain actors[0] to actors[1] to actors[2]. When
   * that queue is empty, the follower sits exactly on the leader.
   */
  private void linkFollowers() {
    if (state != 2 || actors[activeIndex].mode != 1) return;
    if (actors[0].pathNodes.size() > 0) {
      // Node layout as used here: [0],[1] are screen coordinates captured with camera offsets
      // [5],[6], [2],[3] are map x/y, and [4] is a direction. Adding the current offset
      // re-projects the stored point after the camera has moved.
      int[] node = (int[])actors[0].pathNodes.elementAt(0);
      actors[1].drawX = node[0] + offsetX - node[5];
      actors[1].drawY = node[1] + offsetY - node[6];
      actors[1].x = node[2];
      actors[1].y = node[3];
      actors[1].facing = node[4];
    } else {
      actors[1].drawX = actors[0].drawX;
      actors[1].drawY = actors[0].drawY;
      actors[1].x = actors[0].x;
      actors[1].y = actors[0].y;
      actors[1].facing = actors[0].facing;
    }
    if (actors[1].pathNodes.size() > 0) {
      int[] node = (int[])actors[1].pathNodes.elementAt(0);
      actors[2].drawX = node[0] + offsetX - node[5];
      actors[2].drawY = node[1] + offsetY - node[6];
      actors[2].x = node[2];
      actors[2].y = node[3];
      actors[2].facing = node[4];
      return;
    }
    actors[2].drawX = actors[1].drawX;
    actors[2].drawY = actors[1].drawY;
    actors[2].x = actors[1].x;
    actors[2].y = actors[1].y;
    actors[2].facing = actors[1].facing;
  }

  /**
   * Sums experience and gold from the table rows of every enemy id in this battle and picks at
   * most one drop. Gold, the drop and the experience (to units still alive) are then applied.
   */
  private void awardBattleRewards() {
    addPopupBox("\u6218\u6597\u80dc\u5229!", 20);
    int expSum = 0;
    int dropId = 0;
    int dropRand = 0;
    int goldSum = 0;
    for (int i = 0; i < enemyIds.length; ++i) {
      int exp = Unit.table.getInt(enemyIds[i], 8);
      int drop = Unit.table.getInt(enemyIds[i], 7);
      int g = Unit.table.getInt(enemyIds[i], 6);
      expSum += exp;
      goldSum += g;
      // An enemy's drop is chosen only when the roll equals its own index. A later match
      // overwrites an earlier one, and with no match dropId stays 0.
      int pick = randomRange(0, enemyIds.length * 3);
      if (pick == i) dropId = drop;
    }
    // Purchase sms0 doubles the total once.
    if (getVariable("sms0") == 1) expSum *= 2;
    addPopupBox("\u83b7\u5f97\u7ecf\u9a8c\u503c:" + expSum, 20);
    dropRand = randomRange(0, 10);
    // The item and the gold each need their own separate roll of at most 2 to be granted.
    if (dropRand <= 2) {
      addItem(dropId);
      String name = ItemData.table.getString(0, dropId);
      addPopupBox("\u83b7\u5f97" + name, 20);
    }
    dropRand = randomRange(0, 10);
    if (dropRand <= 2) {
      gold += goldSum;
      addPopupBox("\u5f97\u5230\u91d1\u94b1:" + goldSum + "\u6587", 20);
    }
    // Experience goes to every unit in partyUnits with hp above 0, and each of them may level up
    // with a popup.
    for (int i = 0; i < partyUnits.size(); ++i) {
      Unit unit = (Unit)partyUnits.elementAt(i);
      if (unit.hp > 0) {
        unit.exp += expSum;
        checkLevelUp(unit, true);
      }
    }
  }

  /**
   * Draws in the top-right corner while bannerTimer is positive, using one unit of the timer per
   * paint call. The box is the text width plus padding on both sides and two lines tall.
   */
  private static void drawBanner(Graphics g) {
    if (bannerTimer > 0) {
      --bannerTimer;
      int boxW = textWidth(bannerText) + margin * 2;
      int boxH = lineHeight * 2;
      int x = screenWidth - boxW;
      int y = 0;
      drawBox(g, x, y, boxW, boxH, 2);
      g.setColor(16711935);
      g.drawString(bannerText, x + margin, y + lineHeight / 2, 0);
    }
  }

  /**
   * Anchored bottom-left with a 2-pixel gap below the coin icon's height.
   */
  private void drawCoins(Graphics g) {
    int x = 10;
    int y = goldDigits.getHeight();
    drawNumber(g, goldDigits, gold + "", x, screenHeight - y - 2, 10, 0);
  }

  /**
   * Builds a description from the item's fields: the value 0 branch uses effectX, rarity, bonus
   * and weight, and any other value uses rangeMin/rangeMax. The text is drawn clipped to one line
   * box and scrolled upward over time.
   */
  private void drawUnitInfo(Graphics g, ItemData unit, int xStart, int yStart, int maxWidth, int lineHeight) {
    if (unit == null) return;
    String info = "";
    if (unit.type == 0) {
      if (unit.effect == 0) info = info + "\u5355\u4f53 "; else info = info + "\u7fa4\u4f53 ";
      if (unit.health > 0) info = info + "\u56de\u4f53:" + unit.health;
      if (unit.health > 0 && unit.mana > 0) info = info + "\n";
      if (unit.mana > 0) info = info + "\u56de\u6c14:" + unit.mana;
      if (unit.hpPercent > 0) {
        if (unit.revives == 1) info = info + "\u56de\u4f53:" + unit.hpPercent + "% \u590d\u6d3b"; else info = info + "\u56de\u4f53:" + unit.hpPercent + "%";
      }
    } else {
      if (unit.attack > 0) info = info + "\u6b66\u529b:" + unit.attack;
      if (unit.attack > 0 && unit.defense > 0) info = info + "\n";
      if (unit.defense > 0) info = info + "\u9632\u5fa1:" + unit.defense;
    }
    textWidth(info);
    g.setClip(xStart, yStart, maxWidth, lineHeight);
    g.setColor(4387858);
    // infoScrollY is the current scroll amount in pixels, and the returned h is used below as a
    // line count.
    int h = drawWrappedText(g, info, xStart, yStart - infoScrollY, maxWidth);
    ++infoScrollTicks;
    // After maxTicks (20) frames of pause, the text moves up one pixel per call. Once it passes
    // h*lineHeight, both counters reset so the scroll restarts from the top.
    if (infoScrollTicks > maxTicks) {
      ++infoScrollY;
      if (infoScrollY > h * lineHeight) {
        infoScrollY = 0;
        infoScrollTicks = 0;
      }
    }
  }

  /**
   * Experience needed for the next level is 13*(L*L+5)-20, for example 58 at level 1, 97 at level
   * 2 and 1345 at level 10. At maxLevel it also clamps the level and zeroes exp, which makes
   * checkLevelUp's loop stop.
   */
  private int expToNext(Unit unit) {
    int oldLevel = unit.level;
    int needed = 13 * (oldLevel * oldLevel + 5) - 20;
    if (unit.level >= maxLevel) {
      unit.level = maxLevel;
      unit.exp = 0;
    }
    return needed;
  }

  /**
   * A positive target means gain that many levels. A zero or negative target means rise until the
   * level reaches its absolute value, so 0 does nothing. Each step adds exactly one threshold of
   * exp and lets checkLevelUp consume it with no popup.
   */
  private void levelUpTo(Unit unit, int targetLevel) {
    int n = absValue(targetLevel);
    if (targetLevel > 0) {
      for (int i = 0; i < n; ++i) {
        int add = expToNext(unit);
        unit.exp += add;
        checkLevelUp(unit, false);
      }
    } else {
      while (unit.level < n) {
        int add = expToNext(unit);
        unit.exp += add;
        checkLevelUp(unit, false);
      }
    }
  }

  /**
   * Spends exp one threshold at a time and carries the surplus over. Each level adds 95 max HP, 55
   * max MP, 20 attack and 45 defense and fully restores HP and MP. Example: level 1 with 130 exp
   * pays 58 to reach level 2 with 72 left, which is under 97, so it stops.
   */
  private void checkLevelUp(Unit unit, boolean show) {
    int levels = 0;
    while (unit.exp >= expToNext(unit)) {
      if (unit.level >= maxLevel) {
        unit.level = maxLevel;
        return;
      }
      // The threshold is computed before the level increments, so the cost is always that of the
      // level being left.
      unit.exp -= expToNext(unit);
      unit.maxHp += 95;
      unit.maxMp += 55;
      unit.attack += 20;
      unit.defense += 45;
      unit.hp = unit.maxHp;
      unit.mp = unit.maxMp;
      ++unit.level;
      ++levels;
    }
    if (levels > 0 && show) {
      // unit.level already holds the new level
      addPopupBox(unit.name + "\u5347\u81f3" + unit.level + "\u7ea7", 20);
    }
  }

  /**
   * Shows the name and HP bar of enemies[enemyTargetIndex] in a window at least 80 pixels wide. The
   * bar width is hp*barW/maxHp, so hp 50 of 200 on a 70-pixel bar gives 17.
   */
  private static void drawSelectedHero(Graphics g, int x, int y) {
    Unit actor = (Unit)enemies.elementAt(enemyTargetIndex);
    int w = textWidth(actor.name) + margin * 2;
    if (w < 80) w = 80;
    int h = lineHeight * 2;
    drawPatternBox(g, x - 10, y - 10, w + 20, h + 5 + 20);
    g.setColor(65331);
    g.drawString(actor.name, x + margin, y + 5, 0);
    int barX = x + 5;
    int barY = y + lineHeight + 6;
    int barW = w - 10;
    int hpW = actor.hp * barW / actor.maxHp;
    drawBar(g, barX - 1, barY - 1, barW + 2, 3);
    drawBar(g, barX, barY, hpW, 2);
  }

  /**
   * Uses the unit's portrait at frame 0, anchored at the bottom-left, when one exists, and otherwise
   * the slot's portrait image resting on the bottom edge.
   */
  private static void drawActiveUnit(Graphics g) {
    Unit unit = actors[activeSlot];
    if (unit.portrait != null) {
      unit.portrait.setSequence(0);
      unit.portrait.draw(g, 0, screenHeight);
    } else {
      g.drawImage(portraits[activeSlot], 0, screenHeight - portraits[activeSlot].getHeight(), 0);
    }
  }

  /**
   * Splits the screen width into three columns, one per unit slot, and centers the leftover. With
   * width 176, each column is 58 and the offset is 1. hudHeight slides the panel up by 4 pixels per
   * call until it is 50 pixels tall.
   */
  private void drawPartyHud(Graphics g) {
    int w = screenWidth / 3;
    int xOff = (screenWidth - w * 3) / 2;
    int yOff = screenHeight - hudHeight;
    hudHeight += 4;
    if (hudHeight > 50) hudHeight = 50;
    for (int i = 0; i < partyUnits.size(); ++i) {
      Unit unit = (Unit)partyUnits.elementAt(i);
      g.setColor(16777215);
      g.drawImage(memberIcons[unit.typeId], xOff + unit.typeId * w + (w - memberIcons[unit.typeId].getWidth()) / 2, yOff + 50 - memberIcons[unit.typeId].getHeight() - 3, 0);
      int barX = xOff + 5 + w * unit.typeId;
      int barY = yOff + 14;
      int barW = w - 10;
      // Integer scaling, so these widths assume maxHp and maxMp are non-zero.
      int hpW = unit.hp * barW / unit.maxHp;
      int mpW = unit.mp * barW / unit.maxMp;
      int maxW = barW;
      drawBar(g, barX - 1, barY - 1, maxW + 2, 3);
      drawBar(g, barX - 1, barY + 8 - 1, maxW + 2, 4);
      drawBar(g, barX, barY, hpW, 2);
      drawBar(g, barX, barY + 8, mpW, 1);
      String hp = "" + unit.hp + "/" + unit.maxHp;
      String mp = "" + unit.mp + "/" + unit.maxMp;
      int HpH = smallDigits.getHeight();
      // Centers the digits assuming 5 pixels per glyph, the same step passed to drawNumber.
      int xh = barX + (barW - hp.length() * 5) / 2;
      drawNumber(g, smallDigits, hp, xh, barY - HpH, 5, 0);
      xh = barX + (barW - mp.length() * 5) / 2;
      drawNumber(g, smallDigits, mp, xh, barY + 8 - HpH, 5, 0);
    }
  }

  /**
   * Stage 19 means the battle goes on, the acting member's gauge restarting from 0. An empty
   * enemies vector gives rewards and stage 6. The defeat check runs afterwards, so if no unit in
   * partyUnits has hp left, stage 7 overrides even a victory in the same call.
   */
  private void updateBattleState() {
    stage = 19;
    ((Unit) partyUnits.elementAt(activeSlot)).gauge = 0;
    if (enemies.size() == 0) {
      awardBattleRewards();
      stage = 6;
      battleEnded = true;
    }
    int aliveCount = 0;
    for (int i = 0; i < partyUnits.size(); ++i) {
      Unit unit = (Unit)partyUnits.elementAt(i);
      if (unit.hp > 0) ++aliveCount;
    }
    if (aliveCount == 0) {
      stage = 7;
      battleEnded = false;
    }
  }

  /**
   * Trims up to a tenth off the damage, for example 55 becomes 55 minus randomRange(0, 5), and
   * starts a 10-step animation in stage 4. startDamageToParty mirrors this for damage to a party member in stage 5.
   */
  private void startDamageToEnemy(int damage) {
    damageToEnemy = damage - randomRange(0, damage / 10);
    effectActive = false;
    stage = 4;
    animStep = 0;
    animMax = 10;
  }

  private void startDamageToParty(int hitDamage) {
    damageToParty = hitDamage - randomRange(0, hitDamage / 10);
    effectActive = false;
    stage = 5;
    animStep = 0;
    animMax = 10;
  }

  private boolean isBlockedTile(int tileId) {
    for (int i = 0; i < blockedTiles.length; ++i) {
      if (tileId == blockedTiles[i]) return true;
    }
    return false;
  }

  /**
   * Does nothing for a null or empty line or in state 5. Otherwise it reads the first three
   * characters as a tile id, and while the id is in blockedTiles it runs the next script lines at
   * dialogIndex, spending one dialogBudget each. It stops once the index leaves the vector's
   * range.
   */
  private void skipDialog(String line) {
    boolean blocked = false;
    if (line == null || line.length() <= 0 || state == 5) return;
    String s = line;
    s = s.substring(0, 3);
    int tileId = toInt(s);
    blocked = isBlockedTile(tileId);
    while (blocked) {
      if (dialogIndex >= 0 && dialogIndex < dialogLines.size()) {
        line = (String)dialogLines.elementAt(dialogIndex);
        runScriptCommand(line);
        s = line;
        s = s.substring(0, 3);
        tileId = toInt(s);
        blocked = isBlockedTile(tileId);
      } else {
        blocked = false;
      }
      ++dialogIndex;
      --dialogBudget;
    }
  }

  /**
   * The frame loop never exits. Each pass handles timers, queued messages and one held key, then
   * runs state-specific logic and repaints.
   */
  public final void run() {
    while (true) {
      long start = System.currentTimeMillis();
      if (cooldown > 0) --cooldown;
      processMessageQueue();
      // When the pause countdown reaches zero, the script is unlocked and the queue is processed again
      // in the same frame, so messages waiting on the unlock are not delayed a tick.
      if (pausing && pauseTicks > 0) {
        --pauseTicks;
        if (pauseTicks <= 0) {
          pausing = false;
          pauseTicks = 0;
          scriptLock = 0;
          processMessageQueue();
        }
      }

      if (keyHeld) {
        handleScreenKey(lastKey);
        keyHeld = false;
      }

      ++frameCounter;
      switch (state) {
        case 2:
          // The shake adds shakeAmount on even ticks and subtracts it on odd ticks. Stopping only
          // when the incremented timer is even means the adds and subtracts are equal, so offsetY
          // returns to where it started.
          if (shaking) {
            if (fadeTimer % 2 == 0) offsetY += shakeAmount; else offsetY -= shakeAmount;
            ++fadeTimer;
            if (fadeTimer > fadeTarget && fadeTimer % 2 == 0) {
              shakeAmount = 0;
              shaking = false;
              fadeTimer = 0;
              fadeTarget = 0;
            }
          }

          for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            // Timed movement: typeId 0 goes through moveUnit so walls and scrolling apply. Other
            // units are pushed directly by speedX/speedY with no collision. When the ticks run out,
            // moveDist returns to baseMoveDist unless fixedRange is set.
            if (unit.effectTicks > 0) {
              --unit.effectTicks;
              if (unit.typeId == 0) {
                if (unit.nextFacing != -1) {
                  unit.facing = unit.nextFacing;
                }
                moveUnit(unit, unit.facing, true);
              } else {
                if (unit.nextFacing != -1) {
                  unit.facing = unit.nextFacing;
                }
                unit.drawX += unit.speedX;
                unit.drawY += unit.speedY;
                unit.x += unit.speedX;
                unit.y += unit.speedY;
              }
              if (unit.effectTicks <= 0 && !unit.fixedRange) unit.moveDist = unit.baseMoveDist;
            }
          }

          stepCursor();
          // Pans the camera toward (returnX, returnY) by returnStep per frame on each axis, with
          // player keys cleared so input cannot fight the pan. mapRenderer is scrolled the
          // opposite way. The pan ends once every axis is within one step of its target, which
          // also releases scriptLock.
          if (panningBack) {
            clearKeys();
            int targetX = returnX;
            int targetY = returnY;
            int step = returnStep;
            boolean needStepXPlus = true;
            boolean needStepXMinus = true;
            boolean needStepYPlus = true;
            boolean needStepYMinus = true;
            if (offsetX + step < targetX) {
              moveCamera(step, 0);
              if (mapRenderer != null) mapRenderer.scroll(-step, 0);
            } else needStepXPlus = false;
            if (offsetX - step > targetX) {
              moveCamera(-step, 0);
              if (mapRenderer != null) mapRenderer.scroll(step, 0);
            } else needStepXMinus = false;
            if (offsetY + step < targetY) {
              moveCamera(0, step);
              if (mapRenderer != null) mapRenderer.scroll(0, -step);
            } else needStepYPlus = false;
            if (offsetY - step > targetY) {
              moveCamera(0, -step);
              if (mapRenderer != null) mapRenderer.scroll(0, step);
            } else needStepYMinus = false;
            if (!needStepXPlus && !needStepXMinus && !needStepYMinus && !needStepYPlus) {
              panningBack = false;
              scriptLock = 0;
            }
          }
          // Unit control is skipped while any effect is pending.
          if (effects.size() == 0) handleKeys(actors[activeIndex]);
          for (int i = 0; i < activeUnits.size(); ++i) {
            Unit unit = (Unit)activeUnits.elementAt(i);
            unit.update();
          }
          // After more than 10 consecutive idle frames in mode 0, both followers turn to
          // the leader's facing. Any non-idle frame resets the counter.
          if (actors[0] != null) {
            if (actors[0].mode == 0 && isIdle()) {
              ++idleTicks;
              if (idleTicks > 10) {
                actors[1].facing = actors[0].facing;
                actors[2].facing = actors[0].facing;
              }
            } else idleTicks = 0;
          }

          updateEnemyAi();
          break;
        default:
          break;
      }

      repaint();
      try {
        while (System.currentTimeMillis() - start < 80L) Thread.yield();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Roaming enemies (kind 1) that are active chase the leader when within a Manhattan distance of
   * 80, at a fixed moveDist of 3. A 16x16 overlap starts a battle and returns immediately, so only
   * one encounter can start per frame.
   */
  private void updateEnemyAi() {
    for (int i = 0; i < activeUnits.size(); ++i) {
      Unit unit = (Unit)activeUnits.elementAt(i);
      if (unit.kind == 1 && unit.active) {
        int hx = actors[0].x;
        int hy = actors[0].y;
        int ex = unit.x;
        int ey = unit.y;
        int dist = absValue(hx - ex) + absValue(hy - ey);
        if (dist < 80) {
          unit.moveDist = 3;
          if (hx < ex - unit.moveDist && canMoveSprite(unit, 3)) unit.step(3);
          if (hx > ex + unit.moveDist && canMoveSprite(unit, 2)) unit.step(2);
          if (hy < ey - unit.moveDist && canMoveSprite(unit, 1)) unit.step(1);
          if (hy > ey + unit.moveDist && canMoveSprite(unit, 0)) unit.step(0);
          if (rectsOverlap(hx, hy, 16, 16, ex, ey, 16, 16)) {
            unit.active = false;
            unit.respawnTimer = randomRange(100, 250);
            // The battle script lists the enemy slot once plus once per extra attempt. Slot 2 with
            // 2 attempts gives "2+2+2". Leaders under level 10 get at most one extra.
            int attempts = randomRange(0, 3);
            if (actors[0].level < 10 && attempts >= 2) attempts = 1;
            String a = "" + unit.typeId;
            for (int k = 0; k < attempts; ++k) a = a + "+" + unit.typeId;
            // A numeric map name above 0 selects "/f<n>.png" as the background, and anything else
            // falls back to "/f1.png".
            int mapNum = toInt(mapName);
            String bgFile = "/f1.png";
            if (mapNum > 0) bgFile = "/f" + mapNum + ".png";
            startScript(a, null, bgFile);
            return;
          }
        }
      }
      // Defeated roamers count down respawnTimer only in state 2 with autoBattle on, then reappear
      // at their home tile.
      if (state == 2 && autoBattle && !unit.active && unit.kind == 1) {
        --unit.respawnTimer;
        if (unit.respawnTimer <= 0) {
          unit.respawnTimer = 0;
          unit.active = true;
          unit.x = unit.drawX = unit.homeX;
          unit.y = unit.drawY = unit.homeY;
        }
      }
    }
  }

  /**
   * Shifts the camera and every actor's screen position by the same amount.
   */
  private void moveCamera(int dx, int dy) {
    offsetX += dx;
    offsetY += dy;
    for (int i = 0; i < actors.length; ++i) {
      actors[i].drawX += dx;
      actors[i].drawY += dy;
    }
  }

  private static void clearKeys() {
    keyRight = false;
    keyLeft = false;
    keyUp = false;
    keyDown = false;
  }

  static boolean anyKeyHeld() {
    if (keyDown || keyUp || keyRight || keyLeft) return true;
    return false;
  }

  /**
   * The first held key in the order down, up, right, left sets the facing and moves. If the move
   * is blocked and the unit is not locked, pickMoveDirection may add a sideways step in the same
   * frame.
   */
  private void handleKeys(Unit unit) {
    if (unit.mode == 4) return;
    if (keyDown) {
      unit.facing = 0;
      moveUnit(unit, unit.facing, true);
    } else if (keyUp) {
      unit.facing = 1;
      moveUnit(unit, unit.facing, true);
    } else if (keyRight) {
      unit.facing = 2;
      moveUnit(unit, unit.facing, true);
    } else if (keyLeft) {
      unit.facing = 3;
      moveUnit(unit, unit.facing, true);
    }
    if ((keyDown || keyUp || keyRight || keyLeft) && !unit.walking) {
      int desired = pickMoveDirection(unit);
      if (desired != -1) moveUnit(unit, desired, true);
    }
  }

  /**
   * Returns -1 when the facing direction is open. Otherwise it looks at the tile row or column
   * just ahead and returns a perpendicular direction when both tiles on that side have a layer-0
   * value above 0. Tile coordinates are clamped only at the upper map edge.
   */
  private int pickMoveDirection(Unit unit) {
    int result = -1;
    if (canMoveSprite(unit, unit.facing)) return -1;
    int tx = unit.x / tileWidth;
    int ty = unit.y / tileHeight;
    if (tx >= mapWidth) tx = mapWidth - 1;
    if (ty >= mapHeight) ty = mapHeight - 1;
    switch (unit.facing) {
      case 1:
        ty--;
        if (getTile(tx + 1, ty, 0) > 0 && getTile(tx + 1, ty + 1, 0) > 0) result = 2;
        else if (getTile(tx - 1, ty, 0) > 0 && getTile(tx - 1, ty + 1, 0) > 0) result = 3;
        break;
      case 0:
        ty++;
        if (getTile(tx + 1, ty, 0) > 0 && getTile(tx + 1, ty - 1, 0) > 0) result = 2;
        else if (getTile(tx - 1, ty, 0) > 0 && getTile(tx - 1, ty - 1, 0) > 0) result = 3;
        break;
      case 3:
        tx--;
        if (getTile(tx, ty + 1, 0) > 0 && getTile(tx + 1, ty + 1, 0) > 0) result = 0;
        else if (getTile(tx, ty - 1, 0) > 0 && getTile(tx + 1, ty - 1, 0) > 0) result = 1;
        break;
      case 2:
        tx++;
        if (getTile(tx, ty + 1, 0) > 0 && getTile(tx - 1, ty + 1, 0) > 0) result = 0;
        else if (getTile(tx, ty - 1, 0) > 0 && getTile(tx - 1, ty - 1, 0) > 0) result = 1;
        break;
    }
    return result;
  }

  /**
   * Facings: 0 down, 1 up, 2 right, 3 left. True while the unit's screen
   * position is still past the screen center in that direction.
   */
  private static boolean canMoveDir(Unit unit, int direction) {
    switch (direction) {
      case 0:
        if (unit.drawY > screenHeight / 2) return true;
        break;
      case 1:
        if (unit.drawY < screenHeight / 2) return true;
        break;
      case 2:
        if (unit.drawX > screenWidth / 2) return true;
        break;
      case 3:
        if (unit.drawX < screenWidth / 2) return true;
        break;
    }
    return false;
  }

  /**
   * With allowStep set on a unit that is not flying (walking) that canMoveSprite rejects, nothing happens, not even a
   * facing change. When the check passes, the sprite moves only if both canScroll and canMoveDir
   * agree, and otherwise the unit steps on screen without scrolling.
   */
  public final void moveUnit(Unit unit, int direction, boolean allowStep) {
    if (!allowStep || unit.walking || canMoveSprite(unit, direction)) {
      if (canScroll(direction, unit.moveDist)) {
        if (canMoveDir(unit, direction)) moveSprite(unit, direction);
        else unit.step(direction);
      } else unit.step(direction);
    }
  }

/*
 * Loads tile maps from binary resources and draws them, moves the hero over them, fires map
 * events, and provides drawing helpers for outlined and coloured text, number strips, bars and a
 * progress bar. loadMap parses a resource through a shared byte cursor into the tile and transform
 * grids, the event list and sprites, and creates a MapRenderer once initDone is set. drawMap then
 * paints either through that renderer or tile by tile, and checks the hero against each event
 * cell. Most state is static and shared: scroll offsets, tile sizes, map grids, the flag words and
 * the text cache used by drawWrappedText.
 */
   static int tileCols;
   static int tileRows;
   boolean initDone = false;
   /**
    * Tile layer: the absolute value minus one is the tileset index, 0 is empty and a negative
    * value marks a blocked cell.
    */
   static byte[][] mapDataA;
   boolean dirty;

   /**
    * Moves the sprite one step and shifts the map offset by the same amount the opposite way.
    * Directions are 0 down, 1 up, 2 right and 3 left, matching canMoveSprite. The renderer, if
    * present, is scrolled by the same delta.
    */
   private void moveSprite(Unit sprite, int direction) {
      int dir = direction;
      byte step = sprite.moveDist;
      sprite.update();
      actors[1].update();
      switch(dir) {
         case 0:
            offsetY -= step;
            sprite.y += step;
            if (mapRenderer != null) {
               mapRenderer.scroll(0, step);
            }
            break;
         case 1:
            offsetY += step;
            sprite.y -= step;
            if (mapRenderer != null) {
               mapRenderer.scroll(0, -step);
            }
            break;
         case 2:
            offsetX -= step;
            sprite.x += step;
            if (mapRenderer != null) {
               mapRenderer.scroll(step, 0);
            }
            break;
         case 3:
            offsetX += step;
            sprite.x -= step;
            if (mapRenderer != null) {
               mapRenderer.scroll(-step, 0);
            }
      }

   }

   /**
    * Tells whether the view may scroll further in a direction, keeping margin pixels from the map
    * edge. Example: screenHeight 208, mapWidth 20 and tileHeight 16 give a bound of 208 - 320 =
    * -112, so direction 0 needs offsetY > -112 + margin. Unknown directions return true.
    */
   private static boolean canScroll(int direction, int margin) {
      switch(direction) {
         case 0:
            return offsetY > BaseCanvas.screenHeight - mapWidth * tileHeight + margin;
         case 1:
            return offsetY + margin <= 0;
         case 2:
            return offsetX > BaseCanvas.screenWidth - mapHeight * tileWidth + margin;
         case 3:
            return offsetX + margin <= 0;
         default:
            return true;
      }
   }

   /**
    * Draws the outline colour at the four one-pixel neighbours, then the text on top. In MIDP,
    * anchor 0 acts as TOP|LEFT, so it matches the 20 used for the last pass.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
      if(text != null) {
         g.setColor(outlineColor);
         g.drawString(text, x - 1, y, 0);
         g.drawString(text, x + 1, y, 0);
         g.drawString(text, x, y - 1, 0);
         g.drawString(text, x, y + 1, 0);
         g.setColor(color);
         g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Requires a non-empty effects queue, because elementAt(0) throws otherwise. A finished bubble
    * is removed, yet it still receives this one last advance call.
    */
   private void updateMessages(int tick) {
      TextBubble bubble;
      if((bubble = (TextBubble)this.effects.elementAt(0)).isFinished()) {
         this.effects.removeElementAt(0);
         if(this.effects.size() <= 0) {
            scriptLock = 0;
            this.processMessageQueue();
         }
      }

      bubble.advance();
   }

   /**
    * Replaces every occurrence of delims with str. For example, "a|b|c" with '|' and "" gives
    * "abc". Text without the delimiter comes back as an equal string.
    */
   private static String splitAndAppend(String text, char delims, String str) {
      Vector parts = new Vector();
      int index = 0;
      int start = 0;
      for(int i = 0; i < text.length(); i++) {
         if(text.charAt(i)==delims) {
            parts.addElement(text.substring(index, i) + str);
            index = i + 1;
            start = index;
         }
      }
      String s2 = text.substring(start, text.length());
      parts.addElement(s2);
      s2 = new String();
      for(int i = 0; i < parts.size(); i++) {
         s2 += (String)parts.elementAt(i);
      }
      parts.removeAllElements();
      return s2;
   }

   /**
    * Draws text character by character with a black shadow one pixel down-right, wrapping when the
    * x offset passes width. It returns the number of line breaks, so single-line text returns 0.
    * Parsing is cached on lastText, so repeated calls with the same string only redraw.
    */
   public static int drawWrappedText(Graphics g, String text, int x, int y, int width) {
      int count = 0;
      if(width <= 0) {
         // A non-positive width falls back to a 176-pixel line minus both margins.
         width = 176 - BaseCanvas.textMargin * 2;
      }

      Vector v2 = new Vector();
      if(text == null) {
         return 0;
      } else {
         if(!lastText.equals(text)) {
            lastText = text;
            charBuffer = text.toCharArray();
            charWidths = new int[charBuffer.length];
            for(int i = 0; i < charWidths.length; i++) {
               charWidths[i] = -1;
            }

            // color markers come in pairs; the first may be followed by a digit selecting the color
            for(int i = 0; i < charBuffer.length; i++) {
               // Markers must come in pairs, since the loop below reads them two at a time, and an
               // opening marker must not be the last character.
               if(charBuffer[i]==colorChars[0] || charBuffer[i]==colorChars[1]) {
                  int index = -1;
                  if(charBuffer[i]==colorChars[0]) {
                     index = charBuffer[i + 1] - 48;
                     if(index >= 0 && index <= 9) {
                        charBuffer[i + 1] = colorChars[2];
                     } else {
                        index = -1;
                     }
                  }
                  v2.addElement(new int[]{i, index});
               }
            }
            int dist = 0;
            // Maps each span back to positions in the stripped text. i markers and dist digits lie
            // before it. Example: in "ab", open, "1cd", close, "e", the pair (2,1),(6,-1) gives
            // start 2-0-1+1=2 and end 2+6-2-1-1=4. Colour colors[1] therefore covers 'c' and 'd'
            // of "abcde".
            for(int i = 0; i < v2.size(); i += 2) {
               int[] prev = (int[])((int[])v2.elementAt(i));
               int[] next = (int[])((int[])v2.elementAt(i + 1));

               int colorIndex = prev[1];
               int shift = 0;
               if(prev[1] >= 0 && prev[1] <= 9) {
                  shift = 1;
                  dist++;
               }
               int startIndex = prev[0] - i - dist + shift;
               int endIndex = startIndex + next[0] - prev[0] - 1 - shift;

               for(int pos = startIndex; pos < endIndex; pos++) {
                  if(colorIndex >= 0) {
                     charWidths[pos] = colors[colorIndex];
                  } else {
                     // A span without a digit uses colors[0].
                     charWidths[pos] = colors[0];
                  }
               }
            }

            String stripped = new String(charBuffer);
            for(int i = 0; i < colorChars.length; i++) {
               stripped = splitAndAppend(stripped, colorChars[i], "");
            }

            charBuffer = stripped.toCharArray();
         }

         int rowOffset = 0;
         int colOffset = 0;
         for(int i = 0; i < charBuffer.length; i++) {
            // Newline, tab and backslash force a new row, as does overflowing the width.
            if(colOffset > width || charBuffer[i]=='\n' || charBuffer[i]=='\t' || charBuffer[i]=='\\') {
               colOffset = 0;
               rowOffset++;
               count++;
            }
            g.setColor(0);
            g.drawChar(charBuffer[i], colOffset + x + 1, rowOffset * BaseCanvas.lineHeight + y + 1, 0);
            if(charWidths[i] != -1) {
               g.setColor(charWidths[i]);
               g.drawChar(charBuffer[i], colOffset + x, rowOffset * BaseCanvas.lineHeight + y, 0);
            } else {
               // Characters outside any span keep the value -1 and are drawn in yellow.
               g.setColor(0xFFFF00);
               g.drawChar(charBuffer[i], colOffset + x, rowOffset * BaseCanvas.lineHeight + y, 0);
            }
            colOffset += BaseCanvas.font.charWidth(charBuffer[i]);
         }

         return count;
      }
   }

   /**
    * Draws the background image, then the frame image clipped to the filled width, a marker image
    * sliding above the bar, and a centred percentage label. total must be non-zero. Example:
    * current 3, total 10 and barW 101 give fillW 30 and a label of 30*100/101 = 29%.
    */
   private void drawProgressBar(Graphics g, int current, int total, String text) {
      int barW = (this.loadBarBack != null ? this.loadBarBack.getWidth() : 0) + 1;
      int barH = (this.loadBarBack != null ? this.loadBarBack.getHeight() : 0) + 1;
      int barX = (BaseCanvas.screenWidth - barW) / 2;
      int barY = BaseCanvas.screenHeight - 50;
      int fillW;
      if((fillW = current * barW / total) > barW) {
         fillW = barW;
      }

      if(this.loadBarBack != null && this.loadBarFill != null) {
         g.drawImage(this.loadBarBack, barX, barY, 0);
         g.setClip(barX, barY, fillW, barH);
         g.drawImage(this.loadBarFill, barX, barY, 0);
      }

      int markerX;
      if(this.loadingImage != null) {
         // The marker moves from left to right in proportion to progress and sits 25 pixels above
         // the bar.
         markerX = current * (BaseCanvas.screenWidth + this.loadingImage.getWidth() - this.loadingImage.getWidth() / 2 - 5) / total;
         g.setClip(markerX - this.loadingImage.getWidth() / 2, barY - this.loadingImage.getHeight() - 25, this.loadingImage.getWidth(), this.loadingImage.getHeight());
         g.drawImage(this.loadingImage, markerX - this.loadingImage.getWidth() / 2, barY - this.loadingImage.getHeight() - 25, 0);
      }

      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      if(text != null) {
         markerX = fillW * 100 / barW;
         String label = text + "{ " + markerX + "%}";
         g.setColor(16777215);
         drawWrappedText(g, label, (BaseCanvas.screenWidth - textWidth(label)) / 2, BaseCanvas.screenHeight - BaseCanvas.lineHeight, BaseCanvas.screenWidth);
      }
   }

   /**
    * First visible tile column, for example offsetX -40 with tileWidth 16 gives 2. It returns 0
    * before tile sizes are loaded, which avoids division by zero.
    */
   private static int getViewColumn() {
      return tileWidth <= 0?0:Math.abs(offsetX) / tileWidth;
   }

   private static int getViewRow() {
      return tileHeight <= 0?0:Math.abs(offsetY) / tileHeight;
   }

   /**
    * One extra column when the map's right edge does not line up with the screen edge, because a
    * partial column is then visible.
    */
   private static int getColumnCount() {
      return mapHeight * tileWidth + offsetX == BaseCanvas.screenWidth?tileCols:tileCols + 1;
   }

   // flags are packed 30 to an int
   private static void setFlag(int flag, int value) {
      if(flag >= 0 && flag < packedFlags.length * 30) {
         int bit = flag % 30;
         int slot = flag / 30;
         if(value == 0) {
            if(getFlag(flag) != 0) {
               packedFlags[slot] ^= 1 << bit;
            }
         } else {
            packedFlags[slot] |= 1 << bit;
         }

      }
   }

   /**
    * Returns the masked bit itself rather than 1, for example 32 for flag 65 when set. It returns
    * 0 when clear and -1 for an out-of-range flag.
    */
   private static int getFlag(int flag) {
      if(flag >= 0 && flag < packedFlags.length * 30) {
         int bit = flag % 30;
         int slot = flag / 30;
         return packedFlags[slot] & 1 << bit;
      } else {
         return -1;
      }
   }

   public static Unit findSprite(int id) {
      for(int i = 0; i < activeUnits.size(); i++) {
         Unit sprite = (Unit)activeUnits.elementAt(i);
         if(sprite.typeId == id) {
            return sprite;
         }
      }

      return null;
   }

   /**
    * Both branches yield tileRows + 1.
    */
   private static int getRowCount() {
      return mapHeight * tileHeight + offsetY == BaseCanvas.screenHeight?tileRows + 1:tileRows + 1;
   }

   /**
    * Draws nothing until both the tileset and the tile grid exist. After painting, it tests every
    * event cell against the hero.
    */
   private void drawMap(Graphics g) {
      if(tilesetImage != null && mapDataA != null) {
         int startCol = getViewColumn();
         int startRow = getViewRow();
         int cols = getColumnCount();
         int rows = getRowCount();
         if(this.mapRenderer != null) {
            int shake = 0;
            if(shaking) {
               // While shaking, the vertical offset flips sign on each fadeTimer value, so the
               // view jitters by shakeAmount.
               if(fadeTimer % 2 == 0) {
                  shake = 0 + shakeAmount;
               } else {
                  shake = 0 - shakeAmount;
               }
            }

            this.mapRenderer.paint(g, 0, -shake);
            // Copies the renderer's edge values into these fields after each paint.
            this.mapLeft = this.mapRenderer.left;
            this.mapTop = this.mapRenderer.top;
            this.mapRight = this.mapRenderer.right;
            this.mapBottom = this.mapRenderer.bottom;
         } else {

            int endCol = startCol + cols;
            int endRow = startRow + rows;

            for(int row = startRow; row < endRow; ++row) {
               for(int col = startCol; col < endCol; ++col) {
                  byte tileId = getTile(col, row, 0);
                  // Example: a 128-pixel tileset with tileWidth 16 holds 8 tiles per row. Tile id
                  // -11 becomes index 10, so srcCol 2 and srcRow 1; the sign only marks blocking.
                  // Id 0 gives -1 and is skipped.
                  int tile = Math.abs(tileId) - 1;
                  int srcCol = tile % (tilesetImage.getWidth() / tileWidth);
                  int srcRow = tile / (tilesetImage.getWidth() / tileWidth);
                  if(tile >= 0) {
                     int transform = getTile(col, row, 1);
                     drawRegion(g, tilesetImage, srcCol * tileWidth, srcRow * tileHeight, tileWidth, tileHeight, col * tileWidth + offsetX, row * tileHeight + offsetY, transform);
                  }
               }
            }
         }

         for(int i = 0; i < eventList.size(); ++i) {
            String[] event = (String[])eventList.elementAt(i);
            int evtData = toInt(event[0]);
            // The cell index is split by mapHeight; for example, mapHeight 30 and cell 95 give
            // column 5 and row 3.
            int eventX = evtData % mapHeight * tileWidth + offsetX;
            int eventY = evtData / mapHeight * tileHeight + offsetY;
            // The hero's hit box is half a tile, placed at its screen position minus half the
            // sprite size.
            int heroX = actors[activeIndex].getCenterX() - actors[activeIndex].width / 2;
            int heroY = actors[activeIndex].getCenterY() - actors[activeIndex].height / 2;
            if(!eventTriggered[i] && rectsOverlap(eventX, eventY, tileWidth, tileHeight, heroX, heroY, tileWidth / 2, tileHeight / 2)) {
               // The flag is set even when a dialog is running, so a busy dialog consumes the
               // event until the hero leaves.
               eventTriggered[i] = true;
               if(dialogLines != null && dialogLines.size() == 0) {
                  loadScript("/" + event[1] + ".ms");
                  // Returns right after starting a script, so later events are not checked this
                  // frame.
                  return;
               }
            }

            // the hero has to leave a wider area before the event can fire again
            int pad = tileWidth / 2;
            if(eventTriggered[i] && !rectsOverlap(eventX - pad, eventY - pad, tileWidth + pad * 2, tileHeight + pad * 2, heroX - pad, heroY - pad, tileWidth + pad * 2, tileHeight + pad * 2)) {
               eventTriggered[i] = false;
            }
         }

      }
   }

   /**
    * Cells outside the grid read as 0, which means empty and not blocked. Layer 0 is the tile grid
    * and layer 1 the transform grid. The bounds come from mapDataA, which loadMap sizes the same
    * as the other grid.
    */
   private static byte getTile(int col, int row, int layer) {
      if(row >= 0 && row < mapDataA.length && col >= 0 && col < mapDataA[0].length) {
         switch(layer) {
            case 0:
               return mapDataA[row][col];
            case 1:
               return collisionGrid[row][col];
            default:
               return (byte)0;
         }
      } else {
         return (byte)0;
      }
   }

   private static byte readByte() {
      byte value = mapData[loadedCount];
      ++loadedCount;
      return value;
   }

   private static short readShort() {
      // Big-endian: bytes 0x01 0x02 give 258. The cast back to short makes values above 32767
      // negative.
      int value = (mapData[loadedCount] & 255) << 8 | mapData[loadedCount + 1] & 255;
      loadedCount += 2;
      return (short)value;
   }

   /**
    * Reads a two-byte length and then that many UTF-8 bytes. The cursor moves past the bytes even
    * if decoding fails, and then null is returned.
    */
   private static String readString() {
      int length = (mapData[loadedCount] & 255) << 8 | mapData[loadedCount + 1] & 255;
      loadedCount += 2;
      int start = loadedCount;
      loadedCount += length;
      String text = null;

      try {
         text = new String(mapData, start, length, "utf-8");
      } catch (Exception e) {
      }

      return text;
   }

   /**
    * Overlap is strict, so rectangles that only touch do not count. For example, x1=0, w1=16 and
    * x2=16 give no overlap.
    */
   private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return y2 + h2 > y1 && y2 < y1 + h1 && x2 + w2 > x1 && x2 < x1 + w1;
   }

   private void loadMap(String dataName, String imageName) {
      if(imageName != null && imageName.length() > 5) {
         // Keeps the fifth character of the image name, and only when the name is longer than five
         // characters.
         mapName = imageName.substring(4, 5);
      }

      dataName = "/map" + dataName;
      imageName = "/map" + imageName;
      tilesetImage = null;
      mapDataA = (byte[][])null;
      loadedCount = 0;
      eventList.removeAllElements();
      mapDataA = (byte[][])null;
      collisionGrid = (byte[][])null;
      tilesetImage = loadImageSafe(imageName);
      try {
    	  // layout: size, tile size, tile layer, transform layer, events, sprites
    	  mapData = loadResource(dataName);
    	  mapWidth = readShort();
    	  mapHeight = readShort();
    	  tileWidth = readByte();
    	  tileHeight = readByte();
    	  // One extra tile covers a partially visible column or row. The result is stored through
    	  // a byte cast.
    	  tileCols = (byte)(BaseCanvas.screenWidth / tileWidth + 1);
    	  tileRows = (byte)(BaseCanvas.screenHeight / tileHeight + 1);
    	  mapDataA = new byte[mapWidth][mapHeight];
    	  collisionGrid = new byte[mapWidth][mapHeight];
      
    	  for(int row = 0; row < mapWidth; ++row) {
    		  for(int col = 0; col < mapHeight; ++col) {
    			  mapDataA[row][col] = readByte();
    		  }
    	  }

    	  for(int row = 0; row < mapWidth; ++row) {
    		  for(int col = 0; col < mapHeight; ++col) {
    			  collisionGrid[row][col] = readByte();
    		  }
    	  }
      
    	  short eventCount = readShort();
    	  eventTriggered = new boolean[eventCount];
    	  for(int i = 0; i < eventCount; ++i) {
    		  short cell = readShort();
    		  String script = readString();
    		  String[] event = new String[]{"" + cell, "" + script};
    		  eventList.addElement(event);
    		  // An event whose script converts to a non-negative number also places a type 6
    		  // sprite on its cell.
    		  if(toInt(script) >= 0) {
    			  createSimpleSprite(6, cell % mapHeight, cell / mapHeight, 0);
    		  }
    	  }
       
    	  short spriteCount = readShort();

    	  for(int i = 0; i < spriteCount; ++i) {
    		  short cell = readShort();
    		  // Sprite fields are '+'-separated: type, then direction or a parameter, then extras.
    		  String[] fields = splitTextByWidth(readString(), 9999, '+');
    		  int typeId = toInt(fields[0]);
    		  int directionValue = 0;
    		  if(fields.length > 1) {
    			  directionValue = toInt(fields[1]);
    		  }

    		  int col = cell % mapHeight;
    		  int row = cell / mapHeight;
    		  byte direction = (byte) directionValue;
    		  if(typeId > 0) {
    			  // A template whose column 1 holds 4 takes fields 1 to 3 as actor parameters
    			  // instead of a direction.
    			  if(Unit.table.getInt(typeId, 1) == 4) {
    				  int param = 0;
    				  int extraValue = 0;
    				  String extra = "";
    				  if(fields.length > 1) {
    					  param = toInt(fields[1]);
    				  }

    				  if(fields.length > 2) {
    					  extra = fields[2];
    				  }

    				  if(fields.length > 3) {
    					  extraValue = toInt(fields[3]);
    				  }

    				  createActor(typeId, param, col, row, extra, extraValue);
    			  } else {
    				  createSimpleSprite(typeId, col, row, direction);
    			  }
    		  } else {
    			  String imageId = fields[0];
    			  String firstImage = "";
    			  String secondImage = "";
    			  String condition = "";
    			  int value1 = 0;
    			  int value2 = 0;
    			  if(fields.length > 2) {
    				  firstImage = fields[2];
    			  }

    			  if(fields.length > 3) {
    				  secondImage = fields[3];
    			  }

    			  if(fields.length > 4) {
    				  condition = fields[4];
    			  }

    			  if(fields.length > 5) {
    				  value1 = toInt(fields[5]);
    			  }

    			  if(fields.length > 6) {
    				  value2 = toInt(fields[6]);
    			  }

    			  String[] operators = new String[]{"<", "=", ">", "!"};

    			  int operatorPos = -1;

    			  // Stops at the first operator found in the order <, =, >, !, and leaves -1 when
    			  // there is none.
    			  for(int op = 0; op < operators.length && (operatorPos = condition.indexOf(operators[op])) < 0; ++op) {
    			  }

    			  // without an operator the sprite is always placed
    			  if(operatorPos < 0 || evaluateCondition(condition)) {
    				  createSpriteWithImages(imageId, col, row, direction, firstImage, secondImage, value1, value2);
    			  }
    		  }
    	  }
    	  // Releases the raw bytes once parsing ends. On an exception the stack trace is printed,
    	  // and the map keeps whatever was built so far.
    	  mapData = null;
      } catch (Exception e) {
    	  e.printStackTrace();
      }

      if(this.initDone) {
    	  // The renderer is created only after initDone; before that, drawMap draws tiles itself.
    	  this.mapRenderer = new MapRenderer(BaseCanvas.screenWidth, BaseCanvas.screenHeight, tileWidth);
    	  this.mapRenderer.setMap(tilesetImage, mapDataA, collisionGrid);
      }

      this.dirty = false;
      setMusicEnabled(0);
   }

   /**
    * Converts pixels to a tile cell; only a negative tile id blocks, so cells off the map never
    * do.
    */
   private static boolean isBlocked(int x, int y) {
      return getTile(x / tileWidth, y / tileHeight, 0) < 0;
   }

   /**
    * Probes two points one step ahead on the leading edge. Example: a 16x16 sprite at (32,48) with
    * step 4 moving up tests (32,44) and (44,44). The down and right probes lie just past the
    * bottom or right edge.
    */
   private static boolean canMoveSprite(Unit sprite, int direction) {
      boolean free = true;
      switch(direction) {
         case 0:
            if(isBlocked(sprite.x, sprite.y + sprite.height)) {
               free = false;
            }

            if(isBlocked(sprite.x + sprite.width - sprite.moveDist, sprite.y + sprite.height)) {
               free = false;
            }
            break;
         case 1:
            if(isBlocked(sprite.x, sprite.y - sprite.moveDist)) {
               free = false;
            }

            if(isBlocked(sprite.x + sprite.width - sprite.moveDist, sprite.y - sprite.moveDist)) {
               free = false;
            }
            break;
         case 2:
            if(isBlocked(sprite.x + sprite.width, sprite.y)) {
               free = false;
            }

            // The second probe for horizontal moves is offset downward by sprite.height minus step.
            if(isBlocked(sprite.x + sprite.width, sprite.y + sprite.height - sprite.moveDist)) {
               free = false;
            }
            break;
         case 3:
            if(isBlocked(sprite.x - sprite.moveDist, sprite.y)) {
               free = false;
            }

            if(isBlocked(sprite.x - sprite.moveDist, sprite.y + sprite.height - sprite.moveDist)) {
               free = false;
            }
      }

      return free;
   }

   /**
    * image is a strip of equal frames; clipping to one frame shows frame frameIndex. Orientation 0
    * means a vertical strip, so frameIndex 2 with height 24 shifts the image up 48. Orientation 1
    * means a horizontal strip, and other values only reset the clip.
    */
   public static void drawImageFrame(Graphics g, Image image, int x, int y, int width, int height, int frameIndex, int orientation) {
      g.setClip(x, y, width, height);
      switch(orientation) {
         case 0:
            g.drawImage(image, x, y - frameIndex * height, 0);
            break;
         case 1:
            g.drawImage(image, x - frameIndex * width, y, 0);
      }

      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
   }

   public static void drawImageAt(Graphics g, Image image, int x, int y, int transform) {
      drawClippedRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform, false);
   }

   private static void drawImageIfPresent(Graphics g, Image image, int x, int y) {
      if(image != null) {
         g.drawImage(image, x, y, 0);
      }

   }

   private static void drawClippedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, boolean clip) {
      if(clip) {
         // transforms from 4 up swap width and height
         if(transform < 4) {
            g.setClip(x, y, width, height);
            g.clipRect(x, y, width, height);
         } else {
            g.setClip(x, y, height, width);
            g.clipRect(x, y, height, width);
         }
      }

      drawRegion(g, image, srcX, srcY, width, height, x, y, transform);
      if(clip) {
         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }

   }

   /**
    * Exceptions from Graphics.drawRegion are printed and swallowed, so a bad region skips only
    * that draw and not the whole paint.
    */
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
      if(image != null && srcX + width <= image.getWidth() && srcY + height <= image.getHeight() && srcX >= 0 && srcY >= 0) {
         try {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Each character clips a digitWidth window and shifts the glyph strip left so the wanted glyph
    * shows in it. Example: "12" at x=100 with digitWidth 8 draws the '2' strip at 108-16=92. Right
    * alignment shifts by 5 pixels per character whatever digitWidth is.
    */
   private static void drawNumber(Graphics g, Image digits, String text, int x, int y, int digitWidth, int alignRight) {
      if(digits != null) {
         int shift = 0;
         if(alignRight > 0) {
            shift = text.length() * 5;
         }

         int glyphX = 0;
         int glyph = 0;
         String ch = null;

         // glyph strip: digits 0-9, then '-', '*' or '/', '+', ':'
         for(int i = 0; i < text.length(); ++i) {
            // A one-character string's hashCode equals its char code, so the cases are '*', '+',
            // '-', '/' and ':'. '*' and '/' share glyph 11.
            switch((ch = text.substring(i, i + 1)).hashCode()) {
               case 42:
                  glyph = 11;
                  break;
               case 43:
                  glyph = 12;
                  break;
               case 45:
                  glyph = 10;
                  break;
               case 47:
                  glyph = 11;
                  break;
               case 58:
                  glyph = 13;
                  break;
               default:
                  glyph = ch.hashCode() - 48;
            }

            glyphX = i * digitWidth + x;
            g.setClip(glyphX - shift, y, digitWidth, digits.getHeight());
            drawImageIfPresent(g, digits, glyphX - glyph * digitWidth - shift, y);
         }

         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }
   }

   /**
    * Styles 1 to 4 select a variant set, and any other value keeps the default. Nothing is drawn
    * while the default set is missing.
    */
   static void drawBar(Graphics g, int x, int y, int width, int style) {
      Image[] parts = null;

      if(barImagesDefault == null) {
         return;
      } else {
         parts = barImagesDefault;

         switch(style) {
            case 1:
               parts = mpBarImages;
               break;
            case 2:
               parts = hpBarImages;
               break;
            case 3:
               parts = hpBarBackImages;
               break;
            case 4:
               parts = mpBarBackImages;
         }

         // parts[0] is the end cap, parts[1] the repeated middle piece
         g.setClip(x + parts[0].getWidth(), y, width - parts[0].getWidth() * 2, parts[1].getHeight());

         // Draws width / middleWidth + 1 copies, so the clipped span is always covered.
         for(int i = 0; i <= width / parts[1].getWidth(); ++i) {
            g.drawImage(parts[1], x + parts[0].getWidth() + i * parts[1].getWidth(), y, 0);
         }

         g.setClip(x, y, width, parts[1].getHeight());
         drawImageAt(g, parts[0], x, y, 0);
         // Transform 2 is MIDP's horizontal mirror, so one cap image serves both ends.
         drawImageAt(g, parts[0], x + width - parts[0].getWidth(), y, 2);
         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }
   }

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
    static int animTick;
    /**
     * Default plus-separated enemy id list, used when scriptName is null; the initial value yields
     * a single unit with id 3.
     */
    String defaultEnemies = "3";
    /**
     * Fallback battle image, used when battleImagePath is null; only screens narrower than 240 pixels
     * actually load it.
     */
    String defaultImage = "/f1.png";

    /**
     * Draws a scalable panel from four pieces of the chosen set (panelFrames, or panelFrames1 for
     * style 1): index 0 is the corner, 1 the horizontal edge tile, 2 the side piece and 3 the body
     * tile. Edges go first, under a clip that excludes the corner columns, then the corners, then
     * the body rows, and the clip is reset to the full screen after each clipped stage.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style, int inset) {
        Image[] parts = panelFrames;
        switch (style) {
            case 1:
                parts = panelFrames1;
                break;
            default:
                break;
        }
        // top and bottom edges
        graphics.setClip(x + parts[0].getWidth(), y, width - parts[0].getWidth() * 2, height);
        // Integer division gives the tile count: width 100 with a 12-pixel edge tile draws 8
        // tiles. The second call per tile places the bottom edge with transform code 1.
        for (int i = 0; i < width / parts[1].getWidth(); i++) {
            drawImageAt(graphics, parts[1], x + parts[0].getWidth() + i * parts[1].getWidth(), y, 0);
            drawImageAt(graphics, parts[1], x + parts[0].getWidth() + i * parts[1].getWidth(), y + height - parts[0].getHeight(), 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // corners
        drawImageAt(graphics, parts[0], x, y, 0);
        drawImageAt(graphics, parts[0], x + width - parts[0].getWidth(), y, 2);
        drawImageAt(graphics, parts[0], x, y + height - parts[0].getHeight(), 1);
        drawImageAt(graphics, parts[0], x + width - parts[0].getWidth(), y + height - parts[0].getHeight(), 3);
        // body tiles with side pieces
        graphics.setClip(x + inset, y + parts[0].getHeight(), width - inset * 2, height - parts[0].getHeight() * 2);
        // Each body row draws its body tiles shifted right by one side-piece width, then a side
        // piece at each inner edge, inset from the border, with code 2 on the right.
        for (int row = 0; row < height / parts[3].getHeight(); row++) {
            for (int col = 0; col < width - inset * 2 / parts[3].getWidth(); col++) {
                graphics.drawImage(parts[3], x + inset + parts[2].getWidth() + col * parts[3].getWidth(),
                        y + parts[0].getHeight() + row * parts[3].getHeight(), 0);
            }
            drawImageAt(graphics, parts[2], x + inset, y + parts[0].getHeight() + row * parts[3].getHeight(), 0);
            drawImageAt(graphics, parts[2], x + width - parts[2].getWidth() - inset, y + parts[0].getHeight() + row * parts[3].getHeight(), 2);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a vertical bar from style set 0 to 3 (verticalBarFrames to verticalBarFrames3): parts[1] is tiled
     * between two end caps made from parts[0], with the bottom cap drawn using code 1. The middle
     * tile is centred horizontally within the cap width.
     */
    public static void drawVerticalBar(Graphics graphics, int x, int y, int height, int style) {
        Image[] parts = verticalBarFrames;
        switch (style) {
            case 1:
                parts = verticalBarFrames1;
                break;
            case 2:
                parts = verticalBarFrames2;
                break;
            case 3:
                parts = verticalBarFrames3;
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
        drawImageAt(graphics, parts[0], x, y, 0);
        drawImageAt(graphics, parts[0], x, y + height - parts[0].getHeight(), 1);
    }

    /**
     * Draws a filled, framed box in one of six styles. The fill inset always uses boxFrames's corner
     * size, even when another set frames the box. Styles 0 to 4 fill with a solid color, style 5
     * tiles the fourth patternBoxFrames image, and any other style fills nothing and frames with boxFrames.
     * drawFrame runs last, so the border sits over the fill.
     */
    public static void drawBox(Graphics graphics, int x, int y, int width, int height, int style) {
        Image[] frames = boxFrames;
        int cornerWidth = frames[0].getWidth();
        int cornerHeight = frames[0].getHeight();
        switch (style) {
            case 0:
                frames = boxFrames;
                graphics.setColor(16777215);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 1:
                frames = boxFrames1;
                graphics.setColor(16052474);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 2:
                frames = boxFrames2;
                graphics.setColor(15265417);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 3:
                frames = boxFrames3;
                graphics.setColor(16777215);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 4:
                frames = boxFrames4;
                graphics.setColor(15047424);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2);
                break;
            case 5:
                frames = patternBoxFrames;
                tilePattern(graphics, frames[3], x + cornerWidth, y + cornerHeight, width - cornerWidth * 2, height - cornerHeight * 2, true);
                break;
            default:
                break;
        }
        drawFrame(graphics, frames, x, y, width, height);
    }

    public static void drawPatternBox(Graphics graphics, int x, int y, int width, int height) {
        // Nothing is drawn until patternBoxFrames is loaded, since every later step indexes it.
        if (patternBoxFrames == null) {
            return;
        }
        // The pattern is inset 3 pixels horizontally and 5 vertically, and tilePattern narrows its
        // clip by a further 4 and 2 pixels.
        tilePattern(graphics, patternBoxFrames[3], x + 3, y + 5, width - 6, height - 9, true);
        int cornerWidth = patternBoxFrames[0].getWidth();
        int cornerHeight = patternBoxFrames[0].getHeight();
        int edgeWidth = patternBoxFrames[1].getWidth();
        int edgeHeight = patternBoxFrames[1].getHeight();
        graphics.setClip(x, y + cornerHeight, width, height - cornerHeight * 2);
        // Side edges use codes 6 and 5 and step down by the edge image's width. The left edge
        // starts 1 pixel left of x and the right edge sits 1 pixel further out.
        for (int i = 0; i < height / edgeWidth + 1; i++) {
            drawImageAt(graphics, patternBoxFrames[1], x - 1, y + edgeWidth * i, 6);
            drawImageAt(graphics, patternBoxFrames[1], x + width - edgeHeight + 1, y + edgeWidth * i, 5);
        }
        graphics.setClip(x + cornerWidth, y, width - cornerWidth * 2, height);
        for (int i = 0; i < width / edgeWidth + 1; i++) {
            drawImageAt(graphics, patternBoxFrames[1], x + edgeWidth * i, y, 0);
            drawImageAt(graphics, patternBoxFrames[1], x + edgeWidth * i, y + height - edgeHeight, 1);
        }
        // Corners are drawn last, under a clip limited to the box, so they cover the ends of the
        // edges.
        int cornerWidth2 = patternBoxFrames[0].getWidth();
        int cornerHeight2 = patternBoxFrames[0].getHeight();
        graphics.setClip(x, y, width, height);
        drawImageAt(graphics, patternBoxFrames[0], x, y, 0);
        drawImageAt(graphics, patternBoxFrames[0], x + width - cornerWidth2, y, 2);
        drawImageAt(graphics, patternBoxFrames[0], x, y + height - cornerHeight2, 1);
        drawImageAt(graphics, patternBoxFrames[0], x + width - cornerWidth2, y + height - cornerHeight2, 3);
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
                        drawImageAt(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 0);
                    } else {
                        drawImageAt(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 2);
                    }
                } else if (col % 2 == 0) {
                    drawImageAt(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 1);
                } else {
                    drawImageAt(graphics, image, x + col * image.getWidth(), y + row * image.getHeight(), 3);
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
            drawImageAt(graphics, images[1], x, y + edgeWidth * i, 6);
            drawImageAt(graphics, images[1], x + width - edgeHeight, y + edgeWidth * i, 5);
        }
        graphics.setClip(x + cornerSize, y, width - cornerSize * 2, height);
        for (int i = 0; i < width / edgeWidth + 1; i++) {
            drawImageAt(graphics, images[1], x + edgeWidth * i, y, 0);
            drawImageAt(graphics, images[1], x + edgeWidth * i, y + height - edgeHeight, 1);
        }
        int cornerSize2 = images[0].getWidth();
        graphics.setClip(x, y, width, height);
        drawImageAt(graphics, images[0], x, y, 0);
        drawImageAt(graphics, images[0], x + width - cornerSize2, y, 2);
        drawImageAt(graphics, images[0], x, y + height - cornerSize2, 1);
        drawImageAt(graphics, images[0], x + width - cornerSize2, y + height - cornerSize2, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * On screens at least 240 pixels wide, the argument is ignored and an image is reloaded on
     * every call, numbered by mapName: mapName "4" gives "/f4240.png", and a non-positive number
     * keeps "/f1240.png". Narrower screens load the given path only while battleBackground is still null,
     * falling back to "/f1.png" if that load yields null.
     */
    private static void loadBattleBackground(String image) {
        if (screenWidth >= 240) {
            image = "/f1240.png";
            int v;
            if ((v = toInt(mapName)) > 0) {
                image = "/f" + v + "240.png";
            }
            battleBackground = loadImage(image);
        } else if (battleBackground == null) {
            battleBackground = loadImage(image);
            if (battleBackground == null) {
                battleBackground = loadImage("/f1.png");
            }
        }
    }

    /**
     * Ids 0 to 2 reuse the shared party actors, setting both home and current position to the
     * start point and adding them to partyUnits; any higher id creates a new Unit at that point in
     * enemies.
     */
    private static void addUnit(int unitId, int startX, int startY) {
        if (unitId < 3) {
            partyUnits.addElement(actors[unitId]);
            actors[unitId].homeX = startX;
            actors[unitId].homeY = startY;
            actors[unitId].battleX = startX;
            actors[unitId].battleY = startY;
            return;
        }
        Unit u = new Unit(unitId);
        u.homeX = startX;
        u.homeY = startY;
        u.battleX = startX;
        u.battleY = startY;
        enemies.addElement(u);
    }

    /**
     * Starts the battle music, loads the effect sprites, switches actors to battle animations,
     * loads the image, places units, then sets state 9 and stage 19. Callers must set scriptName
     * and battleImagePath first, because they are read here.
     */
    private void setupBattle() {
        playMusic("/a1.mid");
        setScrollEffect(1, 2);
        // battleUiImages is loaded only on the first battle and reused afterwards.
        if (battleUiImages == null) {
            battleUiImages = new Image[3];
            for (int i = 0; i < battleUiImages.length; i++) {
                battleUiImages[i] = loadGameImage("/fui" + (i + 1) + ".png");
            }
        }
        loadUnitAnimations(true);
        if (battleImagePath != null) {
            loadBattleBackground(battleImagePath);
        } else {
            loadBattleBackground(defaultImage);
        }
        // Party slots sit right of centre: on a 240x320 screen they are (180, 176), (200, 208) and
        // (180, 240).
        int[][] positions = {
                {screenWidth / 2 + screenWidth / 2 / 2, screenHeight / 2 + screenHeight / 2 * 10 / 100},
                {screenWidth / 2 + screenWidth / 2 / 2 + 20, screenHeight / 2 + screenHeight / 2 * 30 / 100},
                {screenWidth / 2 + screenWidth / 2 / 2, screenHeight / 2 + screenHeight / 2 * 50 / 100}};
        if (actors[0].inParty) {
            addUnit(0, positions[0][0], positions[0][1]);
        }
        if (actors[1].inParty) {
            addUnit(1, positions[1][0], positions[1][1]);
        }
        if (actors[2].inParty) {
            addUnit(2, positions[2][0], positions[2][1]);
        }
        String[] enemyIds;
        // Ids come from scriptName when a script started the battle, otherwise from defaultEnemies,
        // in both cases split with '+' as the separator.
        if (scriptName != null) {
            enemyIds = splitTextByWidth(scriptName, 9999, '+');
        } else {
            enemyIds = splitTextByWidth(this.defaultEnemies, 9999, '+');
        }
        // Enemies stand on the left at x 40, 50 and 20 and reuse the party rows' y values, so the
        // i-th id takes slot i.
        int[] ex = {40, 50, 20};
        int[] ey = {positions[0][1], positions[1][1], positions[2][1]};
        int randomOffset = 0;
        // Only the default list is randomized, by skipping randomOffset trailing ids: with
        // defaultEnemies "3+4+5" and an offset of 1, only units 3 and 4 are added.
        if (scriptName == null) {
            randomOffset = randomRange(0, enemyIds.length);
        }
        for (int i = 0; i < enemyIds.length - randomOffset; i++) {
            addUnit(toInt(enemyIds[i]), ex[i], ey[i]);
        }
        // Records the ids of the units in enemies, in placement order.
        this.enemyIds = new int[enemies.size()];
        for (int i = 0; i < enemies.size(); i++) {
            final Unit unit = (Unit) enemies.elementAt(i);
            this.enemyIds[i] = unit.typeId;
        }
        this.hudHeight = 0;
        // Each party unit starts from its rest frame with an idle delay from randomRange(0, 15).
        // Sequence 3 replaces 0 when hp is below 30% of maxHp; for example, maxHp 100 and hp 29
        // qualifies, since 29 < 30.
        for (int i = 0; i < partyUnits.size(); i++) {
            Unit unit = (Unit) partyUnits.elementAt(i);
            unit.idleFrame = (byte) unit.animation;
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
                actors[i].load("/za" + (i + 1) + ".png",
                        "/za" + (i + 1) + ".act", 1);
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
        partyUnits.removeAllElements();
        state = 2;
        // The follow-up script runs only when battleEnded is set. The battle parameters are
        // cleared either way, so the next setupBattle falls back to defaultEnemies and
        // defaultImage.
        if (battleEnded) {
            if (nextMusic != null) {
                loadScript(nextMusic);
            }
        }
        nextMusic = null;
        scriptName = null;
        battleImagePath = null;
        scriptLock = 0;
    }

    /**
     * Replaces the default enemy list and battle image that are used when no script supplies them,
     * and sets the dirty flag.
     */
    private void setMenuStrings(String menuKey, String imageKey) {
        this.defaultEnemies = menuKey;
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
        battleImagePath = bg;
        setupBattle();
    }

    /**
     * Builds a fresh party, then either loads a save (slot >= 0) or starts a new game from "/b.ms"
     * (negative slot). Only actors[0] is marked present, and the five-slot equipment arrays are
     * created before the starting items are added.
     */
    private void resetGame(int slot) {
        this.restorePending = false;
        actors[0] = new Unit(0);
        actors[1] = new Unit(1);
        actors[2] = new Unit(2);
        actors[0].inParty = true;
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
        // All five flag words start at Integer.MAX_VALUE, and every PlayerEntry in variables has its
        // value and rank set to 0.
        packedFlags = new int[5];
        for (int i = 0; i < packedFlags.length; i++) {
            packedFlags[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < variables.size(); i++) {
            final PlayerEntry entry = (PlayerEntry) variables.elementAt(i);
            entry.value = 0;
            entry.rank = 0;
        }
        // The slot value only chooses between loading and a new game, since loadGameData takes no
        // slot. On success, the title images and main menu are released and the saved bgmFile
        // script is loaded; on failure, a popup is shown and the title resources stay.
        if (slot >= 0) {
            this.restorePending = loadGameData();
            if (this.restorePending) {
                bgImage = null;
                tilesetImage = null;
                mainMenu = null;
                titleImage = null;
                loadScript(bgmFile);
            } else {
                addPopupBox("没有记录存档!", 20);
            }
        } else {
            bgImage = null;
            tilesetImage = null;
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
                    this.loadMenu = null;
                    cooldown = 5;
                    break;
                case 2:
                    String helpText = loadTextResource("/help.ms");
                    helpDialog = new ListMenu("关于", helpText, 0, 0, screenWidth, screenHeight, 0);
                    helpDialog.type = state;
                    state = 17;
                    break;
                case 3:
                    String aboutText = SmsSender.aboutText;
                    aboutDialog = new ListMenu("关于", aboutText, 0, 0, screenWidth, screenHeight, 0);
                    aboutDialog.type = state;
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
        if (menu.equals(choiceMenu)) {
            // The chosen index becomes the "is" variable, and the state saved in returnState is
            // restored.
            setVariable("is", result);
            state = choiceMenu.returnState;
            choiceMenu = null;
            scriptLock = 0;
        } else if (menu.equals(currentMenu)) {
            showResult(result);
        } else if (menu.equals(this.sellConfirmMenu)) {
            // Result 0 sells one of the inventory item selected in sellListMenu; any other result
            // closes the confirm and restores returnState.
            if (result == 0) {
                sellItem(((ItemData) inventory.elementAt(sellListMenu.selectedIndex)).id);
            } else {
                state = sellConfirmMenu.returnState;
                sellConfirmMenu = null;
            }
        } else if (menu.equals(sellListMenu)) {
            openSellConfirm();
        } else if (menu.equals(shopConfirmMenu)) {
            // Result 0 buys the shopItems entry selected in shopListMenu, with its price as the
            // price: gold 100 and price 30 leaves 70. After a successful buy shopConfirmMenu stays
            // set; a shortfall or any other result clears it and restores returnState.
            if (result == 0) {
                ItemData item;
                if (this.gold < (item =
                        (ItemData) shopItems.elementAt(shopListMenu.selectedIndex)).price) {
                    addPopupBox("金钱不足!", 20);
                    state = shopConfirmMenu.returnState;
                    shopConfirmMenu = null;
                    return;
                }
                this.gold -= item.price;
                addItem(item.id);
            } else {
                state = shopConfirmMenu.returnState;
                shopConfirmMenu = null;
            }
        } else if (menu.equals(shopListMenu)) {
            openBuyConfirm();
        } else if (menu.equals(battleMenu)) {
        } else if (menu.equals(itemMenu)) {
            stage = 15;
            battleMode = 0;
        } else if (menu.equals(skillMenu)) {
            // skillMenu, heroPickerMenu, heroListMenu and battleSkillMenu map the chosen label back to a row
            // index by looking it up in NpcData.table or Unit.table.
            String what = skillMenu.items[skillMenu.selectedIndex];
            int idx = NpcData.table.indexOf(what);
            showSkillInfo(idx);
        } else if (menu.equals(heroPickerMenu)) {
            String what = heroPickerMenu.items[heroPickerMenu.selectedIndex];
            int idx = Unit.table.indexOf(what);
            showSkillChoices(idx);
        } else if (menu.equals(confirmMenu)) {
            switch (result) {
                case 0:
                    // Result 0 applies the item to the actor at memberIndex and, for item values
                    // 1 to 5, shows an equip popup; it then falls through into the result 2 path,
                    // which closes the menu. Result 1 removes the item and refreshes useMenu if
                    // one exists.
                    int actorSlot = this.memberIndex;
                    useItem(actorSlot, confirmMenu.selectedItem);
                    if (confirmMenu.selectedItem.type != 0 && confirmMenu.selectedItem.type >= 1 && confirmMenu.selectedItem.type <= 5) {
                        addPopupBox(actors[actorSlot].name + "装备:" + confirmMenu.selectedItem.name, 30);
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
        } else if (menu.equals(heroListMenu)) {
            // heroListMenu uses result directly as the item index, rather than the menu's selected
            // field.
            String what = heroListMenu.items[result];
            int idx = Unit.table.indexOf(what);
            showHeroInfo(idx);
        } else if (menu.equals(battleSkillMenu)) {
            String what = battleSkillMenu.items[result];
            // Casts the chosen skill: targetMode holds its kind and targetSide its step. The caster is the partyUnits entry at activeSlot, and its stepCount is reset
            // even when the cast is refused.
            int infoIdx = NpcData.table.indexOf(what);
            NpcData info = new NpcData(infoIdx);
            int kind = info.targetMode;
            int step = info.targetSide;
            int cost = info.mpCost;
            Unit caster = (Unit) partyUnits.elementAt(activeSlot);
            caster.frameIndex = 0;
            // With mp 8 and cost 10, the cast stops here with a popup.
            if (caster.mp < cost) {
                addPopupBox("真气不足!", 20);
                return;
            }
            // Step 0 with kind 0 only moves to stage 14, without spending mp here. Kind 1 spends
            // the cost, builds the effect sprite from the skill's effectFile, starts its
            // drop sequence and moves to stage 22.
            if (step == 0) {
                attackMode = 1;
                battleSkillId = infoIdx;
                skillTargetMode = kind;
                casterIndex = activeSlot;
                if (kind == 0) {
                    stage = 14;
                }
                if (kind == 1) {
                    caster.mp -= cost;
                    caster.idleDelay = 0;
                    stage = 22;
                    effectActive = true;
                    NpcData skill = new NpcData(battleSkillId);
                    battleSprite = new Sprite(
                            "/" + skill.effectFile + ".png",
                            "/" + skill.effectFile + ".act",
                            1);
                    battleSprite.frameIndex = 0;
                    battleSprite.setSequence(skill.animSequence);
                }
            }
            // Step 1 always builds the sprite and sets battleMode to 1; kind 0 then goes to stage
            // 15, while kind 1 goes to stage 20, spends the mp and drops battleSkillMenu.
            if (step == 1) {
                attackMode = 1;
                battleSkillId = infoIdx;
                skillTargetMode = kind;
                casterIndex = activeSlot;
                effectActive = true;
                NpcData skill = new NpcData(battleSkillId);
                battleSprite = new Sprite(
                        "/" + skill.effectFile + ".png",
                        "/" + skill.effectFile + ".act",
                        1);
                battleSprite.frameIndex = 0;
                battleSprite.setSequence(skill.animSequence);
                battleMode = 1;
                if (kind == 0) {
                    stage = 15;
                }
                if (kind == 1) {
                    stage = 20;
                    caster.mp -= cost;
                    battleSkillMenu = null;
                }
            }
        } else if (menu.equals(loadMenu)) {
            // The result is shifted by one, so even the first entry passes slot 1 and takes the
            // load path of resetGame.
            resetGame(result + 1);
            this.loadMenu = null;
        } else if (menu.equals(mapMenu)) {
            // Results 0 to 4 open missions, the team view, the use menu, a text popup and the
            // system menu; the popup text is mainData.getString(0, n), with n taken from the "gs"
            // variable.
            switch (result) {
                case 0:
                    openSystemList();
                    return;
                case 1:
                    showHeroList();
                    return;
                case 2:
                    openUseMenu(mapMenu, "0");
                    return;
                case 3:
                    int num = getVariable("gs");
                    addPopupBox(mainData.getString(0, num), 20);
                    return;
                case 4:
                    openSystemList();
                    return;
            }
        } else if (menu.equals(systemListMenu)) {
            // Result 0 saves and 1 reloads the save, showing a popup if none exists; both drop the
            // help, skill and item menus and return to state 2. Result 2 enters state 7, keeping
            // prevState, and 3 clears everything and restarts.
            switch (result) {
                case 0:
                    boolean saved = saveGameData();
                    state = 2;
                    addPopupBox(saved ? "保存完毕!" : "保存失败!", 10);
                    this.systemListMenu = null;
                    this.skillMenu = null;
                    this.mapMenu = null;
                    return;
                case 1:
                    state = 2;
                    this.mapMenu = null;
                    this.systemListMenu = null;
                    this.skillMenu = null;
                    this.restorePending = loadGameData();
                    if (this.restorePending) {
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
        currentPopup.showButtons = true;
        currentPopup.type = state;
        state = 28;
    }

    /**
     * Calls clearAll and then startGame before dropping the help, skill and item menu references.
     */
    private void clearMenus() {
        clearAll();
        startGame();
        this.systemListMenu = null;
        this.skillMenu = null;
        this.mapMenu = null;
    }

/*
 * Runs a script-driven game screen. Each script line starts with a three-digit code, and
 * runScriptCommand sends it to handlers for maps, sprites, dialogs, shops, inventory, fades and
 * screen effects. Most state is static and shared. inventory holds ItemData entries with a loaded
 * count; the shop, sell, use and equip paths change those counts and then rebuild their Menu
 * strings from them. Opening a menu saves the current state (or stage) in the menu's returnState
 * before switching to a new state number, and closing restores it. loadScript fills dialogLines
 * from a "/script" resource, and dialogIndex walks through those lines.
     * Each element is an int[3] of {x, y, speed}, created and advanced by drawSnowflakes.
     */
    Vector snowflakes = new Vector();// 存放雪花
    /**
     * With weatherVariant, set by setWeather (script code 032); drawSnowflakes animates only when weatherType
     * is 1 and weatherVariant is 0.
     */
    int weatherType;
    int weatherVariant;
    /**
     * Sprite drawn at screen centre by drawDialog; showDialog creates it once and reuses it until
     * a call with no file name clears it.
     */
    Sprite cursorSheet;
    int backgroundColor = -1; // 屏幕清理颜色 (-1为不清理)
    /**
     * Wipe offset subtracted from every column's width in drawScrollEffect; kept between 0 and
     * columnWidth + columns.
     */
    int wipeOffset;
    int wipeStep;// 每帧的移动步长
    /**
     * Zero turns the column wipe off; any other value lets drawScrollEffect paint it.
     */
    static int wipeMode;
    static NpcData npcTable;
    /**
     * Holds the first argument of script code 001 when that argument does not parse as a number.
     */
    String messageText;

    /**
     * Sells one unit of itemId and adds half its price to gold (price 30 gives 15).
     * When the count reaches zero, the entry is removed, state returns from the sell confirmation
     * and that menu is dropped. The sell list strings are then rebuilt.
     */
    private void sellItem(int itemId) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData item = (ItemData) inventory.elementAt(i);
            if (item.id == itemId && item.count > 0) {
                item.count--;
                gold += item.price / 2;
                if (item.count <= 0) {
                    // Stepping i back keeps the loop on the element that slid into the freed
                    // position.
                    inventory.removeElementAt(i--);
                    state = sellConfirmMenu.returnState;
                    sellConfirmMenu = null;
                }
                // Lines repeat openSellList's format, so the list shows the new count and the half
                // price.
                if (inventory.size() > 0) {
                    String strings[] = new String[inventory.size()];
                    for (int j = 0; j < inventory.size(); j++) {
                        ItemData entry = (ItemData) inventory.elementAt(j);
                        strings[j] = entry.name + " x" + entry.count + " $" + (entry.price / 2);
                    }
                    // returnState is saved before any rebuild, because a freshly built Menu would
                    // not carry it.
                    int returnState = sellListMenu.returnState;
                    // A removed entry changes the line count, so a new Menu is built; otherwise
                    // only the strings are swapped in place.
                    if (item.count <= 0) {
                        sellListMenu = new Menu(0, 0, null, strings, 4);
                    } else {
                        sellListMenu.items = strings;
                    }
                    sellListMenu.returnState = (byte) returnState;
                }
            }
        }
        // Once nothing is left, both sell menus close, state returns to where the sell list was
        // opened from, and a popup is shown.
        if (inventory.size() <= 0) {
            state = sellListMenu.returnState;
            sellListMenu = null;
            sellConfirmMenu = null;
            addPopupBox("已无任何物品!", 20);
        }
    }

    private void setWeather(int a, int b) {
        weatherType = a;
        weatherVariant = b;
    }

    /**
     * Each call adds one flake at a random x, 30 pixels above the top, with a random speed of
     * about 2 to 10. Every flake is drawn as a 5×5 white circle and then moved: speed 6 moves it 6
     * down and 3 right. A flake is dropped once it passes the bottom or right edge.
     */
    private void drawSnowflakes(Graphics graphics) {
        switch (weatherType) {
            case 1:
                switch (weatherVariant) {
                    case 0: {
                        if (frameCounter % 1 == 0) {
                            int x = randomRange(-20, screenWidth - 20);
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
                            if (is[1] > screenHeight || is[0] > screenWidth) {
                                snowflakes.removeElementAt(i--);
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
            cursorSheet.draw(graphics, screenWidth / 2, screenHeight / 2);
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
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * A positive scroll starts the offset at 0, so the black columns cover the screen and then
     * shrink away. A negative scroll starts at the maximum, so they grow until they cover it. Page
     * 0 only disables the effect and leaves the other fields alone.
     */
    private void setScrollEffect(int page, int scroll) {
        wipeMode = page;
        if (page != 0) {
            wipeStep = scroll;
            if (wipeStep > 0) {
                wipeOffset = 0;
            }
            if (wipeStep < 0) {
                // For a 240-pixel screen: 16 columns, 240 / 16 = 15, and the start offset is 15 +
                // 16 = 31.
                int columns = screenWidth / pageSize;
                wipeOffset = screenWidth / columns + columns;
            }
        }
    }

    /**
     * Paints one black bar per column, starting at i * columnWidth, with width columnWidth -
     * wipeOffset + i. The + i makes later columns slightly wider, so they open or close one after
     * another. After drawing, the offset moves by wipeStep and is clamped. For 16 columns of 15
     * pixels with a step of 2, an offset going from 0 to 31 takes 16 frames.
     */
    private void drawScrollEffect(Graphics graphics) {
        if (wipeMode == 0) {
            return;
        }

        int columns = screenWidth / pageSize;
        int columnWidth = screenWidth / columns;
        int screenHeight = BaseCanvas.screenHeight;

        for (int i = 0; i < columns; i++) {
            graphics.setColor(0);
            graphics.fillRect(i * columnWidth, 0, columnWidth - wipeOffset + i, screenHeight);
        }

        wipeOffset = wipeOffset + wipeStep;

        if (wipeOffset < 0) {
            wipeOffset = 0;
        }
        // At the upper bound every width is i - columns, which is at most zero, so nothing black
        // is drawn.
        if (wipeOffset > columnWidth + columns) {
            wipeOffset = columnWidth + columns;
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
                data.count++;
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
     * percent of maxHp and mpPercent percent of maxMp, then caps both at their maximums. For example,
     * maxHp 200, rarity 30 and weight 10 give 30 + 20 = 50 HP. Values 1 to 5 equip into slot value
     * - 1. Either way one unit leaves the inventory, and open menus are refreshed.
     */
    private void useItem(int index, ItemData item) {
        if (item.type == 0) {
            actors[index].hp += item.health;
            actors[index].mp += item.mana;
            actors[index].hp += actors[index].maxHp * item.hpPercent / 100;
            actors[index].mp += actors[index].maxMp * item.mpPercent / 100;
            if (actors[index].hp > actors[index].maxHp) {
                actors[index].hp = actors[index].maxHp;
            }
            if (actors[index].mp > actors[index].maxMp) {
                actors[index].mp = actors[index].maxMp;
            }
        } else if (item.type >= 1 && item.type <= 5) {
            int slot = item.type - 1;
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
     * Decrements the matching entry and removes it at zero. If the whole bag empties, an open use
     * menu closes.
     */
    private void removeItem(ItemData item) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemData held = (ItemData) inventory.elementAt(i);
            if ((held.id == item.id) && (held.count > 0)) {
                held.count--;
                if (held.count <= 0) {
                    inventory.removeElementAt(i--);
                    if (useMenu != null) {
                        if (inventory.size() == 0) {
                            menuFocus = useMenu.returnState;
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
            actors[index].attack += temp.attack;
            actors[index].defense += temp.defense;
        } else {
            actors[index].attack -= temp.attack;
            actors[index].defense -= temp.defense;
        }
    }

    /**
     * key is a '+'-separated list of item value codes, so "1+2" lists every held item whose value
     * is 1 or 2. If any match, a scrollable menu of three rows opens, the old stage is saved and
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
                strings[i] = items[i].name + " x " + items[i].count;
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
     * Placed 8 pixels below the sell list, so sellListMenu must already exist. It saves the state
     * and switches to 21.
     */
    private void openSellConfirm() {
        String[] strings = {"出售", "取消"};
        sellConfirmMenu = new Menu(0, 0, null, strings, 0);
        sellConfirmMenu.y = sellListMenu.y + sellListMenu.height + 8;
        sellConfirmMenu.returnState = state;
        state = 21;
    }

    /**
     * Lists every held item as name, count and half its price as the sell price. It saves the
     * state and enters 19, or shows a popup when the bag is empty.
     */
    private void openSellList() {
        if (inventory.size() > 0) {
            String[] strings = new String[inventory.size()];
            for (int i = 0; i < inventory.size(); i++) {
                ItemData data = (ItemData) inventory.elementAt(i);
                strings[i] = data.name + " x" + data.count + " $" + (data.price / 2);
            }
            sellListMenu = new Menu(0, 0, null, strings, 4);
            sellListMenu.returnState = state;
            state = 19;
        } else {
            addPopupBox("没有任何物品!", 20);
        }
    }

    /**
     * Placed 8 pixels below the shop list, so shopListMenu must already exist. It saves the state and
     * switches to 20.
     */
    private void openBuyConfirm() {
        String[] strings = {"购买", "取消"};
        shopConfirmMenu = new Menu(0, 0, null, strings, 0);
        shopConfirmMenu.y = shopListMenu.y + shopListMenu.height + 8;
        shopConfirmMenu.returnState = state;
        state = 20;
    }

    /**
     * key lists item ids separated by '+', such as "3+7". Each id becomes an ItemData that is
     * appended to shopItems, which is not emptied here. Each line shows the full price as the
     * buy price, while the sell list uses half. The menu is scrollable, and state becomes 18 after
     * being saved.
     */
    private void openShopList(String key) {
        if (key == null) {
            return;
        }
        String[] ids = splitTextByWidth(key, 9999, '+');
        String[] strings = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            int itemId = toInt(ids[i]);
            ItemData data = new ItemData(itemId);
            shopItems.addElement(data);
            strings[i] = data.name + " $" + data.price;
        }

        for (int i = 0; i < strings.length; i++) {
            toInt(ids[i]);
        }
        shopListMenu = new Menu(0, 0, null, strings, 4);
        shopListMenu.scrollable = true;
        shopListMenu.returnState = state;
        state = 18;
    }

    /**
     * Builds the filtered item list for key, three rows at a time, or two once the leader's level is 20 or more. It
     * keeps key so refreshUseMenu can rebuild the same filter, and hides the calling menu.
     * State is not changed here.
     */
    private void openUseMenu(Menu menu, String key) {
        if (inventory.size() > 0) {
            splitTextByWidth(key, 9999, '+');
            int count = countMatchingItems(key);
            ItemData[] datas = getMatchingItems(key);
            String[] strings = new String[count];
            for (int i = 0; i < datas.length; i++) {
                strings[i] = datas[i].name + " x " + datas[i].count;
            }
            int visibleRows = 3;
            if (actors[0].level >= 20) {
                visibleRows = 2;
            }
            useMenu = new Menu(0, 0, null, strings, visibleRows);
            useMenu.returnState = state;
            useMenu.key = key;
            if (menu != null) {
                menu.visible = false;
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
                if (data.type == toInt(temp[j])) {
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
                if (data.type == toInt(strs[j])) {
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
     * Rebuilds itemMenu over the whole inventory, four rows at a time, unfiltered. It keeps the old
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
                strings[i] = item.name + " x " + item.count;
            }
            itemMenu = new Menu(0, 0, null, strings, 4);
            itemMenu.returnState = (byte) returnState;
            stage = itemMenu.returnState;
        }
    }

    /**
     * Rebuilds the open use menu's items with its stored key. When no item matches any
     * more, the menu closes and its returnState goes to menuFocus.
     */
    private void refreshUseMenu() {
        int count;
        if ((count = countMatchingItems(useMenu.key)) > 0) {
            ItemData[] datas = getMatchingItems(useMenu.key);
            String[] strings = new String[count];
            for (int i = 0; i < datas.length; i++) {
                strings[i] = datas[i].name + " x " + datas[i].count;
            }
            useMenu.items = strings;
        } else {
            menuFocus = useMenu.returnState;
            useMenu = null;
        }
    }

    /**
     * Lists the names of the actor's skills, stored as NpcData, in a two-column scrollable menu
     * kept in battleSkillMenu.
     */
    private static void openBattleSkillMenu(int index) {
        String[] strings;
        strings = new String[actors[index].skills.size()];
        for (int i = 0; i < actors[index].skills.size(); i++) {
            strings[i] = ((NpcData) actors[index].skills.elementAt(i)).name;
        }
        battleSkillMenu = new Menu(0, 0, null, strings, 2);
        battleSkillMenu.scrollable = true;
    }

    /**
     * Reads the resource twice: the first pass counts bytes one by one to size the array, and the
     * second stream fills it. Any exception prints the path and leaves the result null.
     */
    public static byte[] loadResource(String str) {
        int i = 0;
        byte[] result = null;
        try {
            InputStream inputStream = AppState.class.getResourceAsStream(str);
            while (inputStream.read() != -1) {
                i++;
            }
            inputStream.close();
            InputStream inputStream2 = AppState.class.getResourceAsStream(str);
            result = new byte[i];
            new DataInputStream(inputStream2).readFully(result);
            inputStream2.close();
        } catch (Exception e) {
            System.out.println("Error:  " + str);
        }
        return result;
    }

    /**
     * With type 0, key is matched against each unit's typeId, so every unit of that type turns. With
     * any other type, key is an index into activeUnits.
     */
    private static void applyToUnits(int key, int facing, int type) {
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit unit = (Unit) activeUnits.elementAt(i);
            if (type == 0) {
                if (unit.typeId == key) {
                    unit.facing = facing;
                }
            } else if (i == key) {
                unit.facing = facing;
            }
        }
    }

    /**
     * Resets the camera offsets and the actor's screen and map positions, then walks the actor. It first
     * issues moves with facing 2 over width, then moves with facing 0 over height. Each moveUnit
     * call covers moveDist pixels. With unit 0, distances are in tiles: 3 tiles at tileWidth 16
     * give 48 pixels, or 12 calls at the default step of 4.
     */
    private void runTurns(int width, int height, int unit) {
        offsetY = 0;
        offsetX = 0;
        if (mapRenderer != null) {
            mapRenderer.reset();
        }
        // The actor's screen and map positions restart at 0 with the camera.
        actors[activeIndex].drawX = 0;
        actors[activeIndex].drawY = 0;
        actors[activeIndex].x = 0;
        actors[activeIndex].y = 0;
        // unit 为 0 时按区块数换算成像素
        if (unit == 0) {
            width *= tileWidth;
            height *= tileHeight;
        }
        // A zero step would never advance the loops below, so 4 is used instead.
        if (actors[activeIndex].moveDist <= 0) {
            actors[activeIndex].moveDist = 4;
        }
        for (int i = 0; i < width; i += actors[activeIndex].moveDist) {
            actors[activeIndex].facing = 2;
            moveUnit(actors[activeIndex], actors[activeIndex].facing, false);
        }
        for (int i = 0; i < height; i += actors[activeIndex].moveDist) {
            actors[activeIndex].facing = 0;
            moveUnit(actors[activeIndex], actors[activeIndex].facing, false);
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
            if ((lines = loadStringArray("/script" + command)) == null) {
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
                addDialogEntry(i, getArgument(line, 2), parseArgInt(line, 3), parseArgInt(line, 4));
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
                        String next = (String) dialogLines.elementAt(i);
                        if (next.length() < 3 || (code = toInt(next.substring(0, 3))) != 5) {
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
                startPause(parseArgInt(line, 1));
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
                // The pause is always pageSize, 15 ticks, after the wipe is configured.
                startPause(pageSize);
                break;
            case 30:
                startFade(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 31:
                saveGameData();
                break;
            case 32:
                setWeather(parseArgInt(line, 1), parseArgInt(line, 2));
                break;
            case 33:
                showDialog(getArgument(line, 1), getArgument(line, 2), parseArgInt(line, 3), parseArgInt(line, 4));
                break;
            case 35:
                setBackgroundColor(parseArgInt(line, 1));
                break;
            case 36:
                restorePositions();
                break;
            case 37:
                setUnitArea(parseArgInt(line, 1), parseArgInt(line, 2), parseArgInt(line, 3), parseArgInt(line, 4),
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
                applyEffects(parseArgInt(line, 1), getArgument(line, 2), parseArgInt(line, 3));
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
                setUnitEnabled(parseArgInt(line, 1), parseArgInt(line, 2));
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
                startPanBack(parseArgInt(line, 1));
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
                openChoiceMenu(getArgument(line, 1), getArgument(line, 2));
                break;
        }
    }

    /**
     * strRef lists labels separated by '+'. They open in a titled four-column scrollable menu; the
     * state is saved, input lock is set to 1 and state becomes 26.
     */
    private void openChoiceMenu(String title, String strRef) {
        String[] items = splitTextByWidth(strRef, 9999, '+');
        choiceMenu = new Menu(0, 0, title, items, 4);
        choiceMenu.scrollable = true;
        choiceMenu.returnState = state;
        scriptLock = 1;
        state = 26;
    }

    /**
     * Only sets scriptLock to 1, the same value openChoiceMenu sets.
     */
    private static void setPendingRedraw() {
        scriptLock = 1;
    }

/*
 * Game canvas state that runs a simple line-based script and keeps the map, camera and party data
 * the script changes. Scripts queue in dialogLines, and processMessageQueue passes them to
 * runScriptCommand one line per tick, plus any extra lines allowed by dialogBudget. Commands that
 * must finish first, such as camera scrolls, delays, popups, dialog text and choices, set the
 * shared scriptLock to 1. The queue then stalls until the lock is cleared; stepCursor clears it
 * when a scroll ends. Party members live in actors, placed units in activeUnits, and script values
 * in variables and flagList, all static and shared by every method.
 */
    static int tickCounter;
    static int timer;
    static int menuIndex;
    static int menuOffset;
    static int menuTop;
    static int menuItemHeight = 10;
    static NpcData npcData;
    static int selection;
    static int pageCount;
    static int blinkTimer;
    static int keyHold;
    static ListMenu mainPanel;
    static ListMenu helpPanel;
    static ListMenu settingsPanel;
    static ListMenu infoPanel;
    static ListMenu confirmPanel;
    /**
     * Named integers held as PlayerEntry objects and searched by name in a linear scan; conditions
     * read them and commands such as canAfford write them.
     * Only value and rank of each entry are saved; loading reads as many pairs as the vector
     * already holds, so its size must match the size it had when saved.
     */
    static Vector variables;
    static byte stageState;
    static boolean debugFlag;
    /**
     * Target scroll column set by startMove (scrollTargetRow is the row), already shifted by half a screen
     * so the target tile ends up centred.
     */
    int scrollTargetCol;
    int scrollTargetRow;
    int moveStep;
    /**
     * True while stepCursor is still scrolling the camera towards the startMove target.
     */
    boolean cameraScrolling;
    /**
     * Counts startMove calls since the last startPanBack; only the first one stores the current
     * offsets in returnX and returnY.
     */
    int moveCount;

    /**
     * Appends without checking for an existing name, so with duplicates getVariable reads the
     * first entry while setVariable writes every one.
     */
    private static void addVariable(String name, int value) {
        PlayerEntry entry = new PlayerEntry();
        entry.name = name;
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
     * Runs nothing while scriptLock is nonzero; otherwise it runs the line at dialogIndex and then
     * dialogBudget more lines.
     */
    private void processMessageQueue() {
        if (dialogLines.size() > 0 && scriptLock == 0) {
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
                unit.active = false;
                return;
            }
            unit.active = true;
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
            actors[i].battleX = actors[i].homeX;
            actors[i].battleY = actors[i].homeY;
        }
    }

    /**
     * Each call moves the camera at most moveStep pixels per direction towards the target and
     * sends each move to mapRenderer with the opposite sign.
     */
    private void stepCursor() {
        if (cameraScrolling) {
            clearKeys();
            // Worked case: with scrollTargetCol 5 and tileWidth 16, targetX is -80; from offsetX -40 with
            // moveStep 6, only the second X test passes (-46 > -80), so the camera moves by -6.
            int targetX = -scrollTargetCol * tileWidth;
            int targetY = -scrollTargetRow * tileHeight;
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
                if (mapRenderer != null) {
                    mapRenderer.scroll(-moveStep, 0);
                }
            } else {
                scrolledPlusX = false;
            }

            if (offsetX - moveStep > targetX && absX + moveStep <= maxX) {
                moveCamera(-moveStep, 0);
                if (mapRenderer != null) {
                    mapRenderer.scroll(moveStep, 0);
                }
            } else {
                scrolledMinusX = false;
            }

            if (offsetY + moveStep < targetY && absY - moveStep >= 0) {
                moveCamera(0, moveStep);
                if (mapRenderer != null) {
                    mapRenderer.scroll(0, -moveStep);
                }
            } else {
                scrolledPlusY = false;
            }

            if (offsetY - moveStep > targetY && absY + moveStep <= maxY) {
                moveCamera(0, -moveStep);
                if (mapRenderer != null) {
                    mapRenderer.scroll(0, moveStep);
                }
            } else {
                scrolledMinusY = false;
            }

            // When no direction could move, the scroll ends and scriptLock is released, which lets
            // the script queue go on.
            if (!scrolledPlusX && !scrolledMinusX && !scrolledMinusY && !scrolledPlusY) {
                cameraScrolling = false;
                scriptLock = 0;
            }

        }
    }

    /**
     * Starts a scroll towards tile (x, y); a speed of 0 or less becomes 6 pixels per step, and
     * input stays locked until stepCursor finishes.
     */
    private void startMove(int x, int y, int speed, int postLoading) {
        this.scrollTargetCol = x;
        this.scrollTargetRow = y;
        // Half a screen in whole tiles is subtracted; a 176-pixel screen with 16-pixel tiles gives
        // 176/16/2 = 5 tiles in integer division.
        scrollTargetCol -= BaseCanvas.screenWidth / tileWidth / 2;
        scrollTargetRow -= BaseCanvas.screenHeight / tileHeight / 2;
        if (speed <= 0) {
            speed = 6;
        }

        moveStep = speed;
        cameraScrolling = true;
        scriptLock = 1;
        // Only the first move after startPanBack stores the starting offsets.
        if (moveCount == 0) {
            returnX = offsetX;
            returnY = offsetY;
        }

        ++moveCount;
        // With postLoading 1 the scroll runs at once: the loop count is the absolute pixel
        // distance between the target and the offset sum, and any extra calls do nothing because
        // stepCursor returns once cameraScrolling is false.
        if (postLoading == 1) {
            // run the scroll immediately instead of animating it
            int steps = absValue(scrollTargetCol * tileWidth + scrollTargetRow * tileHeight - (offsetX + offsetY));

            for (int i = 0; i < steps; ++i) {
                stepCursor();
            }
        }

    }

    /**
     * Pans the camera back to the offsets the first startMove stored, step pixels per frame (0 or
     * less becomes 6), and locks the script; resetting moveCount makes the next startMove store
     * fresh start offsets.
     */
    private void startPanBack(int step) {
        if (step <= 0) {
            step = 6;
        }

        returnStep = step;
        panningBack = true;
        scriptLock = 1;
        moveCount = 0;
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
        String text = SmsSender.purchaseTip;
        activationDialog = new ListMenu(title, text, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0);
        activationDialog.okLabel = "\u53d1\u9001";
        activationDialog.type = state;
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
            actors[idx].inParty = true;
        } else {
            actors[idx].inParty = false;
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
     * Matches by typeId when mode is 0, else by instanceId, and stops at the first match; with
     * no match nothing changes. The four values are the wander area in tiles
     * (a screenY of -1 keeps the old height); animFlag > 0 becomes stepCount, the ticks of each
     * wander move, cut to a byte, and starts wandering, otherwise the unit is stopped.
     */
    private static void setActorPosition(int id, int tileX, int tileY, int screenX, int screenY, int animFlag, int mode) {
        Unit unit = null;
        for (int i = 0; i < activeUnits.size(); i++) {
            unit = (Unit) activeUnits.elementAt(i);
            if (mode == 0 ? unit.typeId == id : unit.instanceId == id) break;
            unit = null;
        }
        if (unit != null) {
            unit.areaX = tileX;
            unit.areaY = tileY;
            unit.areaWidth = screenX;
            if (screenY != -1) {
                unit.areaHeight = screenY;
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
     * An id of 0 turns all three actors; otherwise every unit matching by typeId (mode 0) or
     * instanceId gets the new facing.
     */
    private static void setActorPalette(int palette, int id, int mode) {
        if (id == 0) {
            actors[0].facing = palette;
            actors[1].facing = palette;
            actors[2].facing = palette;
        } else {
            for (int i = 0; i < activeUnits.size(); i++) {
                Unit unit = (Unit) activeUnits.elementAt(i);
                if (mode == 0) {
                    if (unit.typeId == id) {
                        unit.facing = palette;
                    }
                } else if (unit.instanceId == id) {
                    unit.facing = palette;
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
        loadStage = 0;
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
        tilesetImage = null;
        mapDataA = null;
        loadedCount = 0;
        eventList.removeAllElements();
        mapDataA = null;
        collisionGrid = null;
    }

    /**
     * When restorePending is set, restores the camera from cameraX/cameraY and each actor's snapshot before
     * adding the two followers back.
     */
    private void enterMapState() {
        playMusic("/b3.mid");
        if (currentScriptName != null) {
            bgmFile = currentScriptName;
        }
        bannerTimer = 20;
        cooldown = 5;
        if (restorePending) {
            restorePending = false;
            offsetX = cameraX;
            offsetY = cameraY;
            if (mapRenderer != null) {
                runTurns(savedDrawX[0], savedDrawY[0], 1);
            }
            for (int i = 0; i < actors.length; i++) {
                actors[i].drawX = savedDrawX[i];
                actors[i].drawY = savedDrawY[i];
                actors[i].x = savedX[i];
                actors[i].y = savedY[i];
                actors[i].facing = savedFacing[i];
            }
            if (dialogOpen) {
                setHeroActive(dialogOpen);
                actors[0].frameIndex = 3;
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
        actors[0].pathNodes.removeAllElements();
        actors[1].pathNodes.removeAllElements();
        actors[0].stop();
        actors[1].x = actors[activeIndex].x;
        actors[1].y = actors[activeIndex].y;
        actors[1].drawX = actors[activeIndex].drawX;
        actors[1].drawY = actors[activeIndex].drawY;
        actors[2].x = actors[activeIndex].x;
        actors[2].y = actors[activeIndex].y;
        actors[2].drawX = actors[activeIndex].drawX;
        actors[2].drawY = actors[activeIndex].drawY;
        actors[1].facing = actors[activeIndex].facing;
        actors[2].facing = actors[activeIndex].facing;
        actors[1].stop();
        linkFollowers();
    }

    /**
     * A phase of 0 becomes 40; lines wrap at screen width minus three margins, and counter is
     * raised to the widest wrapped line in pixels.
     */
    private static void addPopupBox(String text, int phase) {
        MessagePopup popup = new MessagePopup();
        popup.duration = phase;
        popup.message = text;
        popup.step = 2;
        popup.openHeight = 0;
        if (phase == 0) {
            popup.duration = 40;
        }

        popup.lines = splitLines(popup.message, BaseCanvas.screenWidth - BaseCanvas.margin * 3);

        for (int i = 0; i < popup.lines.length; ++i) {
            int width;
            if ((width = textWidth(popup.lines[i])) > popup.textWidth) {
                popup.textWidth = width;
            }
        }

        // The popup joins the shared static MessagePopup.queue queue and stalls the script
        // through scriptLock.
        scriptLock = 1;
        MessagePopup.queue.addElement(popup);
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
            for (int i = 0; i < actors[actorIndex].skills.size(); i++) {
                NpcData existing = (NpcData) actors[actorIndex].skills.elementAt(i);
                if (existing.id == itemId) {
                    return;
                }
            }
            NpcData newItem = new NpcData(itemId);
            actors[actorIndex].skills.addElement(newItem);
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
     * Sets pausing and pauseTicks, and stalls the script until run() counts them down and
     * releases scriptLock.
     */
    private void startPause(int ticks) {
        pausing = true;
        pauseTicks = ticks;
        scriptLock = 1;
    }

    /**
     * Tile coordinates become pixels, so tile (3, 4) with 16-pixel tiles sits at (48, 64); the
     * facing is 1 (opened) when the unit's flag is 0, otherwise 0.
     */
    private static void createActor(int idx, int flagId, int tileX, int tileY, String name, int level) {
        Unit unit = new Unit(idx);
        unit.x = tileX * tileWidth;
        unit.y = tileY * tileHeight;
        unit.drawX = unit.x;
        unit.drawY = unit.y;
        unit.facing = 0;
        unit.flagId = flagId;
        unit.itemArgs = name;
        unit.itemId = level;
        if (getFlag(flagId) == 0) {
            unit.facing = 1;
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
        unit.facing = (byte) palette;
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
        unit.facing = (byte) palette;
        // A non-empty script gives interactMode 3, otherwise 2.
        if (imgB != null && imgB.length() > 0) {
            unit.kind = 3;
        } else {
            unit.kind = 2;
        }
        unit.typeId = 9999;
        unit.instanceId = id;
        unit.name = name;
        unit.event = imgB;
        // "base|overlay": the optional second part is loaded as an extra sprite
        String[] parts = splitTextByWidth(imgA, 9999, '|');
        // Paths are built as "/<name>.png" and "/<name>.act", so "tree" becomes "/tree.png" and
        // "/tree.act".
        unit.imagePath = "/" + parts[0] + ".png";
        unit.actPath = "/" + parts[0] + ".act";
        if (parts.length > 1) {
            String path = "/" + parts[1] + ".png";
            String actPath = "/" + parts[1] + ".act";
            unit.overlay = new Sprite(path, actPath, 0);
        }
        unit.load(unit.imagePath, unit.actPath, 0);
        // A flag of 0 becomes mode 2.
        if (flag == 0) {
            flag = 2;
        }
        unit.mode = flag;
        activeUnits.addElement(unit);
    }

    /**
     * Backslashes become line breaks. prevState is not overwritten while already in state 25, so
     * repeated calls keep the state from before the first one.
     */
    private void showDialogText(String text) {
        dialogText = replaceChars(text, '\\', '\n');
        messageY = 0;
        scriptLock = 1;
        if (prevState != 25) {
            prevState = state;
        }

        state = 25;
    }

    /**
     * A speaker name already set in messageText is used once and then cleared; otherwise the name
     * comes from Unit.table.getString(0, speakerId). Each bubble is queued in effects.
     */
    private void addDialogEntry(int speakerId, String text, int duration, int style) {
        if (messageText == null) {
            messageText = Unit.table.getString(0, speakerId);
        }
        TextBubble bubble = new TextBubble(messageText, text, style, duration);
        effects.addElement(bubble);
        messageText = null;
        scriptLock = 1;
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
                return Integer.parseInt(s);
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
        String src = text + delimiter;
        for (int i = 0; i < src.length(); i++) {
            lineWidth += BaseCanvas.font.charWidth(src.charAt(i));
            // On a width break, the character at i begins the next line and counts in its width;
            // only a delimiter is skipped. "a,b" split at ',' gives "a" and "b".
            if (lineWidth >= width || src.charAt(i) == delimiter || src.charAt(i) == '\n') {
                lines.addElement(new String(src.substring(lineStart, i)));
                lineStart = i;
                lineWidth = BaseCanvas.font.charWidth(src.charAt(i));
                if (src.charAt(i) == delimiter) {
                    lineStart++;
                    lineWidth = 0;
                }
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
