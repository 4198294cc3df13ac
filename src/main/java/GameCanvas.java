/*
 * Runs the whole game from one canvas. A minimum-priority thread repaints about ten times a
 * second, and each paint runs renderAll, which acts on the static state field (startup loading,
 * menus, level loading, play and two screens drawn over the frozen playfield), then latches key
 * input for the next frame. Levels load in steps spread over frames: tiles, tilesets and sprite
 * sheets from packed resource files, then scene records that become actors, scroll path points and
 * spawn events, which initActors reorders into contiguous slot ranges. During play, actors are
 * gathered into per-layer lists, ticked and drawn over a tile map scrolled through a ring buffer,
 * and the HUD is redrawn only where its values changed. Menus come from an eight-byte-per-entry
 * table, and progress, settings and high scores live in a 124-byte record kept in the record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every callback and the game loop work on static fields. The single instance serves as the
 * display target and as the Runnable whose run method paces frames. Key events only set pending
 * masks, which paint latches once per frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] FLAME_COLORS = {16771478, 16766521, 16745496, 16734720, 16720128};
    /**
     * Tables indexed by actor type, each with 29 entries like the sprites array.
     */
    public static final int[] TYPE_MOVE_PARAM = {-1, -1, -1, -1, 0, 1, 0, -1, 0, -1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 2,
            -1, -1, -1, -1, 1, -1, -1, -1, -1};
    public static final int[] TYPE_AIM_PARAM = {-1, -1, -1, -1, -1, -1, 1, -1, 1, 0, 0, -1, -1, -1, -1, -1, -1, -1, 1, 0,
            -1, 0, -1, -1, -1, 1, -1, 0, -1};
    public static final int[] TYPE_SPEED_PARAM = {-1, -1, -1, -1, -1, -1, 3, -1, 3, -1, 2, -1, -1, -1, 3, -1, -1, -1, -1,
            3, 1, 2, -1, -1, -1, -1, -1, -1, -1};
    // index into an actor's parameters where the chain length and link offsets are stored
    public static final int[] TYPE_CHAIN_PARAM = {-1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, 7, -1, 4, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] TYPE_SPAWN_PARAM = {0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, 1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, 0, -1, -1};
    public static final int[] TYPE_SPRITE_PARAM = {1, 6, 4, 0, -1, 0, 9, -1, 5, 2, 4, -1, 0, 0, 0, -1, 0, 0, 0, 5, 4, 8,
            -1, 0, 0, 0, 1, 2, -1};
    public static final int[] TYPE_SCORE = {0, 0, 0, 0, 0, 0, 50, 0, 400, 0, 150, 0, 50, 150, 1000, 0, 150, 150, 500, 50,
            0, 100, 0, 0, 0, 4500, 0, 4500, 0};
    public static final int[] TYPE_HIT_POINTS = {0, 0, 0, 0, 0, 1, 5, 0, 60, 0, 24, 0, 20, 35, 150, 0, 24, 80, 10, 3, 0,
            18, 0, 5, 0, 1000, 0, 250, 0};
    /**
     * Pixel offsets cycled by menuTimer % 4, so arrows move 0, 1, 2 and 1 pixels outward, one step
     * per frame.
     */
    public static final int[] ARROW_BOUNCE = {0, 1, 2, 1};
    /**
     * Heights of the curtain's scalloped lower edge. drawCurtain uses entries 1 to 5 as black
     * strips between the seven edge sprites, and all seven entries as those sprites' vertical
     * offsets, so the edge dips to 24 pixels in the middle.
     */
    public static final int[] CURTAIN_WAVE = {0, 8, 16, 24, 16, 8, 0};
    /**
     * Vertical step of one line of proportional text; drawText, the menu list rows and
     * RESULT_MIN_TIME all derive from it.
     */
    public static int lineHeight = 9;
    /**
     * Indexed by a menu item's confirm or cancel key code (its bytes 2 and 3). handleMenuInput
     * tests the resulting mask with isPressed, so the -1 at code 4 accepts any key and the 0 at
     * code 10 never matches. Code 8 is handled as going back.
     */
    public static final int[] SOFTKEY_MASKS = {2105360, 2097152, 2105360, 1048576, -1, 2097152, 2105360, 2105360,
            1048576, 2097152, 0};
    /**
     * Frame of sprite sheet 11 drawn by drawSoftkeys for each softkey code; -1 draws no icon, so
     * drawSoftkeys(10, 10) only clears both corners.
     */
    public static final int[] SOFTKEY_FRAMES = {15, 15, 15, 16, -1, 29, 15, 30, 17, -1, -1};
    /**
     * String indices for the two values of a toggle item, chosen by the item's byte 5 (0 or 1).
     */
    public static final int[] OPTION_STRINGS;
    public static final int[] LEVEL_VALUES;
    public static final int[] SPECIAL_TYPES;
    public static final int[] SMALL_OFFSETS;
    public static final int[] LARGE_OFFSETS;
    /**
     * Added per difficulty to a chain's link count when the level loads, with a floor of one link;
     * see loadLevel.
     */
    public static final int[] CHAIN_ADJUST;
    public static final int[] DIFFICULTY_RATES;
    public static final int[] DIFFICULTY_DELAYS;
    /**
     * Seven values per difficulty, read as SCORE_RULES[difficulty * 7 + k]: k 0 is the bonus for
     * killing every target, 1 scales the kill percentage, 2 pays per medal, 3 per pickup, 4 per
     * remaining life, and 5 for ending with power 200 or more.
     */
    public static final int[] SCORE_RULES;
    public static final int[] DIFFICULTY_INTERVALS;
    /**
     * Continues granted when a difficulty is chosen from menu 39 or 76, also shown on the
     * difficulty row of menu 39.
     */
    public static final int[] DIFFICULTY_CONTINUES;
    public static GloftAS44 midlet;
    public static boolean running;
    public static long frameStart;
    /**
     * Mode that renderAll acts on: 0 startup loading, 3 menus, 4 level loading, 5 play, and 6 and
     * 14 for screens drawn over the frozen playfield.
     */
    public static int state;
    public static Graphics graphics;
    /**
     * keysHeld, keysPressed and keysReleased are the masks latched for the current frame by
     * updateKeys; pendingPressed and pendingReleased collect keyToMask bits from key events until
     * then.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int pendingPressed;
    public static int pendingReleased;
    /**
     * Slots handled in a play frame: the fixed slots below updateStart, then the visible enemies,
     * spawned actors and live effects that renderAll appends.
     */
    public static int[] drawList;
    /**
     * After initActors the array is sorted into ranges: the player group from playerStart,
     * deferred actors from deferredStart, enemies from enemyStart to enemyEnd, then a pool of 36
     * effect slots whose free part lies below freeSlot.
     */
    public static Actor[] actors;
    /**
     * Bounds of the slot ranges set by initActors; updateStart equals deferredStart, where each
     * play frame starts building drawList.
     */
    public static int staticStart;
    public static int playerStart;
    public static int deferredStart;
    public static int enemyStart;
    public static int enemyEnd;
    public static int updateStart;
    public static int visibleCount;
    public static int listCount;
    /**
     * Indices of actors brought in by spawn events that are still alive. initLevel sizes it by
     * deferredCount, and it is compacted every play frame.
     */
    public static int[] spawnList;
    public static int spawnListSize;
    /**
     * Seven draw layers of up to 70 actor indices, refilled every play frame, with layerCounts
     * holding each layer's fill. drawWorld draws layer 0 first, so higher layers end up on top.
     */
    public static int[][] layers;
    public static int[] layerCounts;
    public static int playerIndex;
    /**
     * Lowest slot in use by live effects. spawnEffect takes the slot below it, and renderAll swaps
     * finished effects down to it and raises it again.
     */
    public static int freeSlot;
    public static int optionIndex1;
    public static int optionIndex2;
    public static int bossIndex;
    public static int bossPartIndex1;
    public static int bossPartIndex2;
    public static Actor player;
    public static Actor bossActor;
    public static Actor reservedActor;
    static Actor defaultActor;
    /**
     * Sprite sheets by id: the COMMON_SPRITES ids stay loaded from startup, and the LEVEL_SPRITES
     * ids are loaded and released per level.
     */
    public static SpriteSheet[] sprites;
    /**
     * Per attack id, a list of 11-byte records read from attack.bin.
     */
    public static byte[][][] attacks;
    public static int idleFrames;
    /**
     * Camera top-left in 8.8 fixed point, like actor positions; scrollView shifts the values right
     * by 8 to get pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Countdown of the white screen flash in drawWorld; -1 means no flash.
     */
    public static int flashTimer;
    public static int lives;
    public static int continues;
    public static int beamStartX1;
    public static int beamStartY1;
    public static int beamEndX1;
    public static int beamEndY1;
    public static int beamStartX2;
    public static int beamStartY2;
    public static int beamEndX2;
    public static int beamEndY2;
    /**
     * Frames left for the two beam lines. They are drawn from beamOwner's screen position plus the
     * beamOffset values to the beamEnd points.
     */
    public static int beamTimer;
    public static int sparkTimer;
    /**
     * Position of the blast sprite in 8.8 fixed point; -49 is the value drawWorld checks to mean
     * no blast.
     */
    public static int blastX;
    public static int blastY;
    public static boolean vibrationOn;
    public static int level;
    public static Random random;
    public static int frameCount;
    public static String[] strings;
    public static boolean soundOn;
    static final int[] COMMON_SPRITES;
    static final int[][] LEVEL_SPRITES;
    static final int[][] LEVEL_TILESETS;
    static final int[] SPRITE_RESOURCES;
    /**
     * Current step of the level loader that renderAll runs in state 4; step 10 waits for the start
     * key.
     */
    static int loadStep;
    static Image logoImage;
    static boolean keepBackground;
    /**
     * Width factor of the startup progress bar, in 1/256 pixel per startup frame.
     */
    public static final int LOAD_STEP_WIDTH;
    /**
     * A value of 1 asks drawWorld to redraw the energy label once, after which it is set to -1.
     */
    public static int energyLabelState;
    public static boolean levelStarted;
    static int loadProgress;
    static Actor beamOwner;
    static boolean beamVisible;
    static int beamOffsetX1;
    static int beamOffsetY1;
    static int beamOffsetX2;
    static int beamOffsetY2;
    public static int borderFlash;
    static int loadIndex;
    static int shownLives;
    static boolean powerDirty;
    static boolean hudDirty;
    static int shownPower;
    static int shownWeapon;
    public static int tutorialString;
    public static int bannerHeight;
    public static Image bannerImage;
    static byte[] sceneData;
    static int[] recordOffsets;
    static int actorCount;
    static int staticCount;
    static int deferredCount;
    static int enemyCount;
    static int playerCount;
    public static Actor messageActor;
    /**
     * Message scripts of the current level by script number. Only scripts referenced by a message
     * trigger are loaded; the others stay null.
     */
    public static byte[][] scripts;
    public static int scriptCount;
    private static boolean[] scriptUsed;
    static Actor scrollActor;
    /**
     * Scroll path records of six shorts each: y, x, speed and three more bytes from the scene
     * record, sorted with the highest y first.
     */
    static short[] pathPoints;
    public static int pathIndex;
    public static int pathCount;
    /**
     * Spawn events of six shorts each: the y that triggers the event, four actor slots (-1 when
     * empty) and a difficulty bit mask, sorted like pathPoints.
     */
    public static short[] spawnEvents;
    public static int spawnIndex;
    public static int spawnEventCount;
    /**
     * Scratch record for quickSort swaps. It holds six shorts, the stride both sorted tables use.
     */
    static short[] sortBuffer;
    static String[] locales;
    public static int language;
    /**
     * Maps an actor's index in the scene file to its slot after initActors has sorted the actors.
     */
    public static int[] indexMap;
    public static final int[] SMALL_BOX;
    public static final int[] SHOT_BOX;
    public static final int[] LARGE_BOX;
    /**
     * One byte per map cell. Bits 0-5 hold the tile number, bit 6 draws the tile mirrored, and bit
     * 7 takes it from tilesetAlt and also marks a wall for isWall.
     */
    public static byte[] mapTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * The first frameSetCount entries give where each set's frame list starts in this same array;
     * the entries after them are offsets into frameData. The frameExtra arrays hold each set's
     * optional leading bytes.
     */
    static short[] frameOffsets;
    static byte[] frameData;
    static short[] frameExtraOffsets;
    static byte[] frameExtraData;
    static int frameSetCount;
    /**
     * Map tile rectangle currently held in tileBuffer; scrollView compares it with the new view to
     * find what must be drawn.
     */
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedRight;
    private static int cachedBottom;
    public static boolean fullRedraw;
    /**
     * Pixel shift added to y when rows are read from tileBuffer; map jumps in scrollView change
     * it.
     */
    public static int scrollShift;
    public static Image tileset;
    public static Image tilesetAlt;
    public static int tilesPerRow;
    /**
     * Ring buffer of 17 by 19 tiles (136 by 152 pixels), one tile wider and two taller than the
     * 128 by 137 view, so a scroll only has to draw the newly exposed row or column.
     */
    private static Image tileBuffer;
    private static Graphics tileGraphics;
    /**
     * Tile row of tileBuffer (0 to 18) where drawTiles starts writing.
     */
    private static int bufferRow;
    public static boolean mapJumped;
    public static int totalTargets;
    public static int killedTargets;
    public static int score;
    public static int levelBonus;
    public static int bonusPoints;
    public static int medalCount;
    public static int pickupCount;
    public static int spareCounter;
    /**
     * Offset table of the file opened by openResource, with entrySize holding the chosen entry's
     * size; loadFrames also reuses both as scratch.
     */
    static byte[] offsetTable;
    static int entrySize;
    static DataInputStream input;
    /**
     * Last digits typed, one hexadecimal nibble each; see checkCheat.
     */
    public static int cheatCode;
    public static boolean allUnlocked;
    public static boolean skipLevel;
    /**
     * Menu definitions, eight bytes per entry. A menu's entry holds its title string (byte 1),
     * item count (2), back menu (3), display style (4 and 6) and the selection to restore on
     * return (7). Its items follow at menu + 1 + i, with kind (0), string (1), confirm and cancel
     * key codes (2 and 3), fit-width flag (4) and target menu or toggle value (5). A target menu
     * with a non-zero byte 5 leads into level loading.
     */
    public static byte[] menuTable;
    public static int gameMode;
    public static int menu;
    public static int selection;
    public static int promoIndex;
    static Image splashImage;
    static Image splashImage2;
    static Image splashImage3;
    public static boolean menuRedraw;
    static int introX;
    static int introStepX;
    static int introY;
    static int introDuration;
    static int menuTimer;
    static int curtainStep;
    static boolean curtainActive;
    static int scoreScroll;
    static boolean showIntro;
    public static Image[] promoImages;
    public static Image flagsImage;
    static String[] promoUrls;
    public static boolean promoAvailable;
    public static boolean promoVisited;
    public static int killPercent;
    public static int rankPosition;
    /**
     * killPercent must exceed an entry to earn that star, so the first star is always drawn.
     */
    public static final int[] STAR_THRESHOLDS;
    /**
     * Frames the results screen stays up before a confirm press can leave it.
     */
    public static final int RESULT_MIN_TIME;
    /**
     * Name being typed on the high score screen. nameBuffer is the copy that is drawn and that
     * insertHighScore stores.
     */
    private static char[] nameInput;
    private static char[] nameBuffer;
    private static int nameCursor;
    public static int lastKeyDigit;
    private static long lastKeyTime;
    public static int cycleKey;
    private static boolean cyclePending;
    /**
     * First letter of each of the digit keys 2 to 9 for multi-tap entry; the extra '[' ends the
     * range of key 9.
     */
    private static final char[] KEY_LETTERS;
    static boolean menuInput;
    static int previousSelection;
    /**
     * Maps Latin-1 characters 191 to 255 to font frames, offset by 30; both textWidth and drawText
     * use it.
     */
    private static final byte[] ACCENT_MAP;
    /**
     * Sound to restart when play or the app resumes, or -1.
     */
    public static int resumeSound;
    public static boolean hidden;
    public static int difficulty;
    /**
     * Persistent record. Bytes 0-9 hold the saved game (level, difficulty, lives, weapon, saved
     * flag, continues, big-endian score), and bytes 10-119 hold ten high score entries of 11
     * bytes. They are followed by the unlock flag (120), vibration (121), promo visited (122) and
     * language (123).
     */
    static byte[] saveData;
    private static int currentSound;
    public static boolean bossMusic;
    /**
     * Five MIDI players created once by loadSounds; currentSound is the index of the player last
     * started.
     */
    private static Player[] soundPlayers;
    private static byte[][] soundData;

    static {
        OPTION_STRINGS = new int[]{122, 123};
        LEVEL_VALUES = new int[]{2, 3, 4, 5, 5, 5, 1, 3};
        SPECIAL_TYPES = new int[]{0, 19, 20};
        SMALL_OFFSETS = new int[]{8, 6};
        LARGE_OFFSETS = new int[]{30, 28};
        CHAIN_ADJUST = new int[]{-2, -1, 0, 0};
        DIFFICULTY_RATES = new int[]{60, 80, 100, 100};
        DIFFICULTY_DELAYS = new int[]{140, 120, 100, 80};
        SCORE_RULES = new int[]{2000, 10, 500, 200, 250, 500, 60, 2000, 10, 500, 200, 250, 500, 80, 2000, 10, 500, 200,
                250, 500, 100, 2000, 10, 500, 200, 250, 500, 120};
        DIFFICULTY_INTERVALS = new int[]{140, 120, 100, 80};
        DIFFICULTY_CONTINUES = new int[]{127, 15, 5, 1};
        running = false;
        defaultActor = new Actor();
        sprites = new SpriteSheet[29];
        attacks = new byte[55][][];
        flashTimer = -1;
        blastX = -49;
        vibrationOn = true;
        random = new Random();
        COMMON_SPRITES = new int[]{11, 15, 7, 22, 5, 19, 20, 28};
        LEVEL_SPRITES = new int[][]{{13, 8, 6, 9}, {14, 6, 10, 12, 16, 9, 13}, {18, 17, 6, 9, 23}, {8, 14, 6, 16, 21, 9},
                {6, 8, 25, 24, 9}, {27, 8, 6, 10, 12, 24, 16, 21, 9}, {6, 26, 23, 9}, new int[0]};
        LEVEL_TILESETS = new int[][]{{2, 2}, {1, 1}, {3, 3}, {0, 0}, {2, 2}, {4, 4}, {3, 3}, {2, 2}};
        SPRITE_RESOURCES = new int[]{-1, -1, -1, -1, -1, 2, 7, 3, 6, 12, 14, 0, 1, 2, 8, 1, 4, 5, 15, 5, 6, 3, 4, 13, 0,
                10, 9, 11, 7};
        // With eight common sprites this is 32768 / 18 = 1820, so at menuTimer 18 the bar reaches
        // 18 * 1820 >> 8 = 127 pixels.
        LOAD_STEP_WIDTH = 32768 / (4 + COMMON_SPRITES.length + 6);
        energyLabelState = 0;
        beamVisible = true;
        hudDirty = true;
        shownPower = 1;
        tutorialString = 20;
        bannerHeight = 0;
        pathPoints = new short[120];
        pathIndex = 0;
        pathCount = 0;
        spawnEvents = new short[180];
        spawnIndex = 0;
        spawnEventCount = 0;
        sortBuffer = new short[6];
        locales = new String[]{"EN", "FR", "IT", "DE", "ES", "PT"};
        SMALL_BOX = new int[]{-5, -30, 5, 20};
        SHOT_BOX = new int[]{-5, -30, 5, 30};
        LARGE_BOX = new int[]{-8, -30, 8, 80};
        introX = 56;
        introStepX = -3;
        introY = -48;
        introDuration = 480;
        promoImages = new Image[5];
        promoUrls = new String[]{"URL-ASP2", "URL-BRAR", "URL-MDPL", "URL-ACTION", "URL-OPERATOR"};
        promoAvailable = false;
        promoVisited = false;
        STAR_THRESHOLDS = new int[]{-1, 29, 49, 69, 89};
        // With lineHeight 9 this gives (107 + 9 - 35) * 3 / 9 = 81 * 3 / 9 = 27 frames.
        RESULT_MIN_TIME = (107 + lineHeight - 35) * 3 / lineHeight;
        nameInput = new char[6];
        nameBuffer = new char[6];
        lastKeyTime = 0L;
        cycleKey = -1;
        cyclePending = false;
        KEY_LETTERS = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
        menuInput = true;
        ACCENT_MAP = new byte[]{89, 67, 68, 0, 69, 70, 0, 0, 71, 72, 73, 74, 0, 76, 75, 77, 0, 0, 78, 79, 80, 81, 82, 83,
                0, 0, 84, 85, 86, 87, 0, 0, 88, 67, 68, 0, 69, 70, 0, 0, 71, 72, 73, 74, 0, 76, 75, 77, 0, 0, 78, 79, 80,
                81, 82, 83, 0, 0, 84, 85, 86, 87, 0, 0, 88};
        resumeSound = -1;
        saveData = new byte[124];
        currentSound = -1;
        soundPlayers = new Player[5];
        soundData = new byte[5][];
    }

    /**
     * running must be set before the thread starts, or run would leave its loop at once. The game
     * thread gets minimum priority, and the canvas becomes the current full-screen display.
     */
    public GameCanvas(GloftAS44 midlet) {
        GameCanvas.midlet = midlet;
        running = true;
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        setFullScreenMode(true);
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Paces frames. repaint plus serviceRepaints runs paint, and so a whole game step, before the
     * elapsed time is measured; the loop then sleeps the rest of a 100 ms frame. A 30 ms step
     * sleeps 70 ms, and a step longer than the frame doesn't sleep. Once the exit action clears
     * running, the loop ends and the midlet is destroyed.
     */
    public final void run() {
        while (running) {
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            try {
                long elapsed = System.currentTimeMillis() - frameStart;
                // scrolling text screens run at half the frame rate
                if (state == 3 && (menu == 72 || menu == 55 || menu == 51)) {
                    if (elapsed < 200L) {
                        Thread.sleep(200L - elapsed);
                    }
                } else if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                }
            } catch (Exception e) {}
            // frameCount drives blinking and load pacing; resetGame sets it back to 0.
            frameCount++;
        }
        midlet.destroyApp(true);
        midlet = null;
    }

    /**
     * Stores the Graphics in the static field that every drawing helper uses, runs one step of the
     * current state, then latches keys. A key event that arrives during renderAll is therefore
     * first seen on the next frame. Nothing runs while hidden, so the game stays frozen between
     * hideNotify and showNotify.
     */
    protected final void paint(Graphics graphics) {
        if (hidden) {
            return;
        }
        GameCanvas.graphics = graphics;
        renderAll();
        updateKeys();
    }

    /**
     * Anchors every image by its top-left corner.
     */
    private static void drawImage(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs one frame of the current state. Each case both updates and draws, so the order of
     * statements inside a case is also the drawing order.
     */
    private static void renderAll() {
        switch (state) {
            case 0:
                // startup: one resource is loaded per frame while the logo is shown
                if (logoImage == null) {
                    // The first frame only loads the logo. The steps below therefore begin when
                    // menuTimer is 1, and from then on the logo is drawn above the progress bar.
                    try {
                        logoImage = Image.createImage("/gameloft.png");
                    } catch (Exception e) {}
                } else {
                    fillRect(0, 0, 128, 149, 0);
                    // Centres the logo. A shift binds looser than minus, so a logo 100 pixels wide
                    // lands at (128 - 100) >> 1 = 14.
                    drawImage(graphics, logoImage, 128 - logoImage.getWidth() >> 1, 149 - logoImage.getHeight() >> 1);
                    graphics.setColor(9803157);
                    drawLine(0, 136, menuTimer * LOAD_STEP_WIDTH >> 8, 136);
                    // Steps keyed on menuTimer: 2 reads the save and the strings, 3 opens the
                    // common pack, and 4 to 11 load one common sheet each. Step 12 closes the
                    // pack, then frames (13), attacks (14), sounds (15) and the menu table (16)
                    // load one per frame. Frame 17 does nothing, and from 18 on the startup ends.
                    if (menuTimer == 2) {
                        // Reading the save first puts the saved language in saveData[123] for
                        // loadStrings.
                        syncSave(false);
                        loadStrings(saveData[123]);
                    } else if (menuTimer == 3) {
                        SpriteSheet.beginLoading();
                        SpriteSheet.openPack("/res1.bin");
                    } else if (menuTimer >= 4 && menuTimer < 4 + COMMON_SPRITES.length) {
                        sprites[COMMON_SPRITES[menuTimer - 4]] = new SpriteSheet(SPRITE_RESOURCES[COMMON_SPRITES[menuTimer - 4]], null);
                        // defaultActor takes the type of sheet 11 once that sheet exists.
                        if (COMMON_SPRITES[menuTimer - 4] == 11) {
                            defaultActor.type = COMMON_SPRITES[menuTimer - 4];
                        }
                    } else if (menuTimer == 4 + COMMON_SPRITES.length) {
                        SpriteSheet.closePack();
                    } else if (menuTimer == 4 + COMMON_SPRITES.length + 1) {
                        loadFrames();
                    } else if (menuTimer == 4 + COMMON_SPRITES.length + 2) {
                        loadAttacks();
                    } else if (menuTimer == 4 + COMMON_SPRITES.length + 3) {
                        loadSounds();
                    } else if (menuTimer == 4 + COMMON_SPRITES.length + 4) {
                        loadMenu();
                    } else if (menuTimer != 4 + COMMON_SPRITES.length + 5 && menuTimer >= 4 + COMMON_SPRITES.length + 6) {
                        loadStep = 0;
                        changeScreen(19, 0, false);
                        logoImage = null;
                        menuTimer = 0;
                    }
                }
                // A collection and a yield follow every startup frame.
                collectGarbage();
                menuTimer++;
                return;
            case 3:
                updateMenu();
                return;
            case 4:
                // level loading: one step every ten frames
                if (frameCount % 10 != 0 && loadStep != 10) {
                    return;
                }
                fillRect(0, 0, 128, 149, 0);
                // The two title splash images aren't used while a level loads, so they are dropped
                // on the loader's first drawn frame.
                if (splashImage2 != null) {
                    splashImage2 = null;
                    splashImage3 = null;
                    collectGarbage();
                }
                if (loadStep < 10) {
                    drawImage(graphics, splashImage, 0, 0);
                    drawText(strings[24 + level], 0, 5, 128, 512, 15, 0);
                    drawText(strings[32 + level], 0, 40, 128, 512, 15, 0);
                    drawEnergyBar(loadProgress);
                }
                drawSoftkeys(10, 10);
                // Step 0 keeps the running score (resetScore(false)) and saves progress before
                // anything loads, so a saved game resumes at this level. gameMode 1 restarts lives
                // and weapon on every level, and vibration follows toggle entry 48.
                if (loadStep == 0) {
                    resetScore(false);
                    if (gameMode == 1) {
                        lives = 2;
                        Actor.weapon = 0;
                    }
                    vibrationOn = getMenuByte(48, 5) == 1;
                    saveGame();
                    loadProgress = 0;
                } else if (loadStep == 1) {
                    loadPlayfield();
                    optionIndex1 = 0;
                } else if (loadStep == 2) {
                    SpriteSheet.beginLoading();
                    loadProgress = 1;
                } else if (loadStep == 3) {
                    SpriteSheet.openPack("/res3.bin");
                    // Tileset ids come per level from LEVEL_TILESETS. When both ids match,
                    // tilesetAlt is the same image, so bit 7 of a map cell changes nothing on
                    // screen.
                    tileset = SpriteSheet.loadImage(LEVEL_TILESETS[level][0], getLevelFlag(LEVEL_TILESETS[level][0]));
                    if (LEVEL_TILESETS[level][0] != LEVEL_TILESETS[level][1]) {
                        tilesetAlt = SpriteSheet.loadImage(LEVEL_TILESETS[level][1], getLevelFlag(LEVEL_TILESETS[level][1]));
                    } else {
                        tilesetAlt = tileset;
                    }
                    // Tiles are 8 pixels square, so the tileset width gives the tiles per row that
                    // drawTiles divides by.
                    tilesPerRow = tileset.getWidth() / 8;
                    // fullRedraw makes the first scrollView draw the whole tile buffer.
                    fullRedraw = true;
                    loadProgress = 2;
                } else if (loadStep == 4) {
                    // Step 4 repeats. loadNextSprite loads one sheet per visit, and the decrement
                    // cancels the increment below. Only when loadNextSprite has moved loadStep to
                    // 5 does the decrement leave it at 4, which is the completion test. Progress
                    // moves from 2 toward 7 in proportion; with four sheets and loadIndex 2 it is
                    // 2 + 10 / 4 = 4.
                    loadNextSprite();
                    loadStep--;
                    if (loadStep == 4) {
                        loadProgress = 7;
                    } else if (loadProgress < 2 + loadIndex * 5 / LEVEL_SPRITES[level].length) {
                        loadProgress = 2 + loadIndex * 5 / LEVEL_SPRITES[level].length;
                    }
                } else if (loadStep == 5) {
                    SpriteSheet.closePack();
                    loadProgress = 8;
                } else if (loadStep == 6) {
                    // loadLevel must come after the playfield and sprites and before initActors,
                    // which relies on the counts and arrays it fills.
                    loadLevel(level);
                    loadProgress = 9;
                } else if (loadStep == 7) {
                    initActors();
                    loadProgress = 10;
                } else if (loadStep == 8) {
                    // 136 by 152 is the ring size that scrollView and drawTiles wrap on.
                    tileBuffer = Image.createImage(136, 152);
                    tileGraphics = tileBuffer.getGraphics();
                    loadProgress = 11;
                } else if (loadStep == 9) {
                    initLevel();
                    loadProgress = 11;
                    // Keys are cleared so that presses made during loading don't act on the first
                    // play frame.
                    pendingReleased = 0;
                    pendingPressed = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    keysHeld = 0;
                } else if (loadStep == 10) {
                    fillRect(0, 0, 128, 149, 0);
                    drawBoxText(strings[0], 74, false, 15, 0);
                    if (isPressed(8192)) {
                        state = 5;
                        levelStarted = false;
                        keysHeld = 0;
                        keysPressed = 0;
                        loadStep = 0;
                        loadProgress = 0;
                        energyLabelState = 0;
                        return;
                    }
                    break;
                }
                loadStep++;
                collectGarbage();
                return;
            case 5:
                {
                    // Boss music is requested every frame while bossMusic is set and the player is
                    // alive; playSound returns early when that sound is already started.
                    if (!player.removed && bossMusic) {
                        playSound(4);
                    }
                    // drawList is built after the fixed slots below updateStart. layerCounts is
                    // recreated each frame, and the player goes first on its layer.
                    int count = updateStart;
                    layerCounts = new int[layers.length];
                    layers[player.layer][layerCounts[player.layer]++] = playerIndex;
                    for (int i = enemyStart; i < enemyEnd; i++) {
                        // An off-screen enemy that was never seen stays dormant until the camera
                        // reaches it. Once it has been seen and leaves again it is removed, except
                        // type 18 and persistent actors.
                        if (actors[i] != null && !actors[i].removed) {
                            if (!isOnScreen(actors[i]) && !actors[i].persistent) {
                                if (actors[i].seen && actors[i].type != 18) {
                                    actors[i].removed = true;
                                }
                            } else {
                                drawList[count++] = i;
                                // refresh is skipped only while a message is showing and fire flag
                                // 0 or bomb flag 0 is set.
                                if (messageActor == null || !Actor.fireFlags[0] && !Actor.bombFlags[0]) {
                                    actors[i].refresh(false);
                                }
                                int layer = actors[i].layer;
                                layers[layer][layerCounts[layer]++] = i;
                            }
                        }
                    }
                    // spawn events are sorted by height and fire once the camera passes them
                    while (spawnIndex < spawnEventCount && spawnEvents[spawnIndex * 6 + 0] << 8 > cameraY) {
                        // Bit number difficulty of byte 5 decides whether the event happens at
                        // this difficulty; at difficulty 2 the mask must contain 4. Slots are
                        // stored as bytes, so & 0xff turns a slot above 127 back into a positive
                        // index.
                        if ((spawnEvents[spawnIndex * 6 + 5] & 1 << difficulty) != 0) {
                            for (int i = 0; i < 4; i++) {
                                if (spawnEvents[spawnIndex * 6 + 1 + i] != -1) {
                                    int slot = spawnEvents[spawnIndex * 6 + 1 + i] & 0xff;
                                    spawnActor(slot);
                                }
                            }
                        }
                        spawnIndex++;
                    }
                    // Survivors are packed to the front of spawnList as they are copied into
                    // drawList and their layers. A layer of -1 keeps an actor in drawList without
                    // placing it on any layer.
                    int kept = 0;
                    for (int i = 0; i < spawnListSize; i++) {
                        if (!actors[spawnList[i]].removed) {
                            if (!isOnScreen(actors[spawnList[i]]) && actors[spawnList[i]].seen && !actors[spawnList[i]].persistent) {
                                actors[spawnList[i]].removed = true;
                            } else {
                                spawnList[kept++] = spawnList[i];
                                drawList[count++] = spawnList[i];
                                int layer;
                                if ((layer = actors[spawnList[i]].layer) != -1) {
                                    layers[layer][layerCounts[layer]++] = spawnList[i];
                                }
                            }
                        }
                    }
                    spawnListSize = kept;
                    // visibleCount marks where the effect slots begin in drawList this frame.
                    visibleCount = count;
                    // move finished effects below the free slot so they can be reused
                    for (int i = freeSlot; i < actors.length; i++) {
                        // The test passes for a removed actor of any kind. A live actor passes
                        // only when none of bits 16-23 of its flags are set and it is off screen
                        // and not persistent; live actors with those bits set stay until removed.
                        // Each swap keeps the index fields equal to the slots.
                        if (actors[i] != null && ((actors[i].flags & 0xff0000) == 0 || actors[i].removed)
                                && ((actors[i].flags & 0xff0000) != 0 || actors[i].removed || !isOnScreen(actors[i]) && !actors[i].persistent)) {
                            Actor swap = actors[i];
                            actors[i] = actors[freeSlot];
                            actors[freeSlot] = swap;
                            actors[i].index = i;
                            actors[freeSlot].index = freeSlot;
                            freeSlot++;
                        }
                    }
                    // Live effects sit from freeSlot to the end of the array and are ticked and
                    // drawn after everything else.
                    for (int i = freeSlot; i < actors.length; i++) {
                        drawList[count++] = i;
                        int layer = actors[i].layer;
                        layers[layer][layerCounts[layer]++] = i;
                    }
                    listCount = count;
                    if (messageActor == null) {
                        // Without a message, every listed slot from playerStart on is ticked,
                        // including the player group, deferred actors and effects. During a
                        // message only the scroll actor and the actors at optionIndex1 and
                        // optionIndex2 move, and the message ends when Actor reports it done.
                        for (int i = playerStart; i < count; i++) {
                            actors[drawList[i]].tick();
                        }
                    } else {
                        scrollActor.advance();
                        actors[optionIndex1].tick();
                        actors[optionIndex2].tick();
                        Actor.updateMessage();
                        if (Actor.messageDone) {
                            messageActor = null;
                            Actor.endMessage();
                            hudDirty = true;
                        }
                    }
                    drawWorld(true);
                    // Outside the tutorial, the 2097152 key pauses while lives or health remain.
                    // The playing sound is kept in resumeSound for the pause menu's resume item.
                    if (level != 7) {
                        if ((lives > 0 || player.health > 0) && isPressed(2097152)) {
                            resumeSound = getPlayingSound();
                            playSound(-1);
                            changeScreen(0, 0, false);
                        }
                    } else {
                        // Level 7 is the tutorial. The 2097152 key steps through banner strings 20
                        // to 23 and after the last one returns to menu 68, while the 1048576 key
                        // leaves at once. Both paths reset the game and the level.
                        fillRect(0, 137, 14, 12, 0);
                        fillRect(118, 137, 10, 12, 0);
                        drawSoftkeys(7, 5);
                        if (isPressed(2097152)) {
                            if (tutorialString - 20 < 3) {
                                tutorialString++;
                                renderBanner();
                            } else {
                                resetGame(true);
                                level = 0;
                                playSound(-1);
                                changeScreen(68, 0, false);
                            }
                        } else if (isPressed(1048576)) {
                            resetGame(true);
                            playSound(-1);
                            level = 0;
                            changeScreen(68, 0, false);
                        }
                    }
                    // The first play frame starts sound 3 and returns; levelStarted also tells
                    // showNotify whether play had begun.
                    if (!levelStarted && state != 4) {
                        levelStarted = true;
                        playSound(3);
                        return;
                    }
                    break;
                }
            case 6:
                {
                    // Drawn over the frozen playfield: the score and a prompt that blinks, visible
                    // 6 of every 10 frames, until digit 5 opens the high score entry, menu 44.
                    drawWorld(false);
                    setClip(graphics, 0, 0, 128, 149);
                    SpriteSheet.setViewport(0, 0, 128, 149);
                    drawImage(graphics, splashImage, 0, 0);
                    drawBoxText(strings[3] + " : " + score, 60, false, 15, 0);
                    if (menuTimer++ % 10 > 3) {
                        drawBoxText(strings[1], 86, true, 15, 0);
                    }
                    drawSoftkeys(10, 10);
                    if (isPressed(8192)) {
                        changeScreen(44, 0, false);
                        return;
                    }
                    break;
                }
            case 14:
                {
                    // Also drawn over the frozen playfield. Sound 2 starts two frames after the
                    // frame count stored in menuTimer, and after 50 frames the music stops and
                    // results menu 7 opens.
                    drawWorld(false);
                    setClip(graphics, 0, 0, 128, 149);
                    SpriteSheet.setViewport(0, 0, 128, 149);
                    if (frameCount == menuTimer + 2) {
                        playSound(2);
                    }
                    fillRect(0, 0, 128, 12, 0);
                    drawBoxText(strings[126] + " " + (level + 1) + " " + strings[127], 74, false, 15, 0);
                    if (frameCount - menuTimer > 50) {
                        playSound(-1);
                        changeScreen(7, 0, false);
                    }
                    drawSoftkeys(10, 10);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Adds to totalTargets for the listed types. Type 10 counts twice per amount and type 27 three
     * times, so addTargets(27, 1) adds 3 and addTargets(6, 2) adds 2. Other types add nothing.
     */
    private static void addTargets(int type, int amount) {
        switch (type) {
            case 6:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 21:
            case 25:
            case 27:
                totalTargets += amount;
                break;
            default:
                break;
        }
        if (type == 10) {
            totalTargets += amount;
            return;
        }
        if (type == 27) {
            totalTargets += amount * 2;
        }
    }

    /**
     * Draws the label and twelve cells of sheet 11, filled (frame 13) up to and including value,
     * which is capped at 12. Value 7 fills cells 0 to 7 and leaves 4 empty.
     */
    private static void drawEnergyBar(int value) {
        if (value >= 12) {
            value = 12;
        }
        setClip(graphics, 0, 115, 128, 12);
        drawText(strings[5], 2, 115, 128, 256, 15, 0);
        fillRect(0, 125, 128, 12, 7562071);
        for (int i = 0; i < 12; i++) {
            sprites[11].drawFrame(graphics, i <= value ? 13 : 14, 6 + i * 10, 128, 0, 0, 0);
        }
        setClip(graphics, 0, 0, 128, 149);
        graphics.setColor(16777215);
        graphics.drawRect(-2, 125, 130, 12);
    }

    /**
     * Draws one playfield frame: tiles, layers in order, flash, beams, spark, blast and cover
     * strips, then the HUD. animate is false when the world is only shown under a menu or screen,
     * which stops the beam and spark countdowns. The flash still counts down, because its
     * decrement comes before the animate test.
     */
    private static void drawWorld(boolean animate) {
        setClip(graphics, 0, 0, 128, 137);
        scrollView(cameraX >> 8, cameraY >> 8);
        SpriteSheet.setViewport(0, 0, 128, 137);
        setClip(graphics, 0, 0, 128, 137);
        for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < layerCounts[i]; j++) {
                actors[layers[i][j]].draw(graphics, animate);
            }
        }
        // Fills white on frames where flashTimer was even before the decrement, so a timer of 5
        // flashes at 4, 2 and 0. When it drops below zero the HUD is marked for a full redraw.
        if (flashTimer >= 0 && flashTimer-- % 2 == 0 && animate) {
            fillRect(0, 0, 128, 137, 16777215);
            if (flashTimer < 0) {
                hudDirty = true;
            }
        }
        // Beams follow their owner: the start points are recomputed from its current screen
        // position each frame. Each beam is a core line plus side lines one pixel left and right,
        // coloured by whether the owner is type 27. sparkTimer is held at 0 while a beam shows.
        if (beamTimer > 0 && beamOwner != null && !beamOwner.removed && beamVisible) {
            sparkTimer = 0;
            if (animate) {
                beamTimer--;
            }
            beamStartX1 = beamOwner.screenX + beamOffsetX1;
            beamStartY1 = beamOwner.screenY + beamOffsetY1;
            beamStartX2 = beamOwner.screenX + beamOffsetX2;
            beamStartY2 = beamOwner.screenY + beamOffsetY2;
            setClip(graphics, 0, 0, 128, 137);
            graphics.setColor(beamOwner.type == 27 ? 16017699 : 12910591);
            drawLine(beamStartX1 >> 8, beamStartY1 >> 8, beamEndX1 >> 8, beamEndY1 >> 8);
            drawLine(beamStartX2 >> 8, beamStartY2 >> 8, beamEndX2 >> 8, beamEndY2 >> 8);
            graphics.setColor(beamOwner.type == 27 ? 15137045 : 40191);
            drawLine((beamStartX1 >> 8) - 1, beamStartY1 >> 8, (beamEndX1 >> 8) - 1, beamEndY1 >> 8);
            drawLine((beamStartX1 >> 8) + 1, beamStartY1 >> 8, (beamEndX1 >> 8) + 1, beamEndY1 >> 8);
            drawLine((beamStartX2 >> 8) - 1, beamStartY2 >> 8, (beamEndX2 >> 8) - 1, beamEndY2 >> 8);
            drawLine((beamStartX2 >> 8) + 1, beamStartY2 >> 8, (beamEndX2 >> 8) + 1, beamEndY2 >> 8);
        }
        if (sparkTimer > 0 && animate) {
            sparkTimer--;
            sprites[22].drawAnimFrame(graphics, 20, sparkTimer % 2, Actor.hitX >> 8, Actor.hitY >> 8, 0, 0, 0);
        }
        // The blast frame cycles through 19, 20 and 21 with frameCount.
        if (blastX != -49) {
            sprites[20].drawFrame(graphics, 19 + frameCount % 3, blastX >> 8, blastY >> 8, 0, 0, 0);
        }
        if (messageActor != null) {
            fillRect(0, 0, 128, 12, 0);
        }
        // The top strip is blacked out during messages and once no lives or health remain.
        if ((state == 5 || state == 6) && lives <= 0 && player.health <= 0) {
            fillRect(0, 0, 128, 12, 0);
        }
        // borderFlash counts down on every call. Bit 1 of the decremented value switches colours
        // every two frames: 7 and 6 draw red, 5 and 4 white.
        if (borderFlash-- > 0) {
            graphics.setColor((borderFlash & 2) == 2 ? 16711680 : 16777215);
            setClip(graphics, 0, 0, 128, 137);
            graphics.drawRect(0, 0, 127, 136);
        }
        // The label area is cleared and redrawn once, and the HUD is then marked dirty.
        if (energyLabelState == 1) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(0);
            graphics.fillRect(0, 111, 128, 13);
            drawText(strings[5], 2, 115, 128, 256, 15, 0);
            energyLabelState = -1;
            hudDirty = true;
        }
        drawHud();
    }

    /**
     * Drops every per-level reference so the next level loads from scratch. With freeSprites the
     * current level's sheets are released, which reads LEVEL_SPRITES[level], so callers change the
     * level only afterwards, as changeScreen and endGame do.
     */
    private static void resetGame(boolean freeSprites) {
        borderFlash = 0;
        drawList = null;
        actors = null;
        staticStart = 0;
        playerStart = 0;
        deferredStart = 0;
        enemyStart = 0;
        enemyEnd = 0;
        visibleCount = 0;
        listCount = 0;
        spawnList = null;
        spawnListSize = 0;
        updateStart = 0;
        playerIndex = 0;
        freeSlot = 0;
        optionIndex1 = 0;
        optionIndex2 = 0;
        bossIndex = 0;
        bossPartIndex1 = 0;
        bossPartIndex2 = 0;
        flashTimer = -1;
        bannerHeight = 0;
        bannerImage = null;
        if (freeSprites) {
            releaseSprites();
        }
        loadStep = 0;
        mapTiles = null;
        tileBuffer = null;
        tileGraphics = null;
        tileset = null;
        tilesetAlt = null;
        bufferRow = 0;
        Actor.lastEffect = null;
        Actor.currentTarget = null;
        layers = null;
        player = null;
        indexMap = null;
        messageActor = null;
        scripts = null;
        scriptCount = 0;
        scriptUsed = null;
        scrollActor = null;
        bossActor = null;
        reservedActor = null;
        beamOwner = null;
        beamVisible = true;
        shownPower = 0;
        frameCount = 0;
        sceneData = null;
        recordOffsets = null;
        Actor.comboCount = 0;
        skipLevel = false;
        bossMusic = false;
        collectGarbage();
    }

    /**
     * Releases the common sheets. It shares loadIndex with loadNextSprite and leaves it at 0.
     */
    private static void clearSpriteCache() {
        loadIndex = 0;
        while (loadIndex < COMMON_SPRITES.length) {
            if (sprites[COMMON_SPRITES[loadIndex]] != null) {
                sprites[COMMON_SPRITES[loadIndex]] = null;
            }
            loadIndex++;
        }
        loadIndex = 0;
    }

    /**
     * Loads one sheet of the current level's list per call from res2.bin, which is opened on the
     * first call; sheets already present are kept. After the last sheet it resets loadIndex and
     * advances loadStep, which is how step 4 of renderAll detects the end. Level 7's empty list
     * finishes on the first call.
     */
    private static void loadNextSprite() {
        if (loadIndex < LEVEL_SPRITES[level].length) {
            if (loadIndex == 0) {
                SpriteSheet.openPack("/res2.bin");
            }
            if (sprites[LEVEL_SPRITES[level][loadIndex]] == null) {
                sprites[LEVEL_SPRITES[level][loadIndex]] = new SpriteSheet(SPRITE_RESOURCES[LEVEL_SPRITES[level][loadIndex]],
                        getSpriteParts(LEVEL_SPRITES[level][loadIndex]));
            }
            loadIndex++;
            return;
        }
        loadIndex = 0;
        loadStep++;
    }

    /**
     * Nulls the current level's sheets, so the next level starts with only the common ones.
     */
    private static void releaseSprites() {
        loadIndex = 0;
        while (loadIndex < LEVEL_SPRITES[level].length) {
            if (sprites[LEVEL_SPRITES[level][loadIndex]] != null) {
                sprites[LEVEL_SPRITES[level][loadIndex]] = null;
            }
            loadIndex++;
        }
        loadIndex = 0;
    }

    /**
     * Part lists passed to the SpriteSheet constructor for sheets 14, 6 and 8, chosen by level.
     * Sheet 14 gets {0, 1} on level 1 and {2, 1} elsewhere, sheet 6 gets {1} from level 4 on, and
     * sheet 8 gets {2, 1} on levels 4 and 5. Other sheets get null.
     */
    private static int[] getSpriteParts(int id) {
        if (id == 14) {
            if (level == 1) {
                return new int[]{0, 1};
            }
            return new int[]{2, 1};
        }
        if (id == 6) {
            if (level >= 4) {
                return new int[]{1};
            }
            return new int[]{0};
        }
        if (id == 8) {
            if (level != 4 && level != 5) {
                return new int[]{0, 1};
            }
            return new int[]{2, 1};
        }
        return null;
    }

    /**
     * Flag passed to loadImage with a tileset: 1 for tileset 2 on level 4 and for any tileset on
     * level 6, else 0.
     */
    private static int getLevelFlag(int tilesetId) {
        if (level == 4) {
            if (tilesetId == 2) {
                return 1;
            }
        } else if (level == 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Redraws only what changed on the 12-pixel HUD strip at y 137. Lives are icons 7 pixels
     * apart, power is drawn in steps of 66, and hudDirty forces a full redraw. During a message or
     * outside play the strip is blacked out instead, with frame 32 drawn during a message.
     */
    private static void drawHud() {
        int gained = 0;
        if (messageActor == null && state == 5) {
            // With state 5 already required, this reduces to the player having lives or health
            // left.
            if (state != 5 && state != 6 || lives > 0 || player.health > 0) {
                if (level == 7) {
                    drawBanner();
                }
                // Power is shown in whole steps of 66, or at once on reaching 202 or 0. gained
                // counts the new steps: moving from 66 to 200 gives (200 - 66) / 66 = 2, so two
                // cells are added.
                if (Actor.power - shownPower >= 66 || Actor.power == 202 || Actor.power == 0) {
                    powerDirty = true;
                    gained = (Actor.power - shownPower) / 66;
                    shownPower = Actor.power;
                }
                if (shownLives != lives || hudDirty || powerDirty || Actor.weapon != shownWeapon) {
                    SpriteSheet.setViewport(0, 137, 128, 12);
                }
                if (hudDirty) {
                    sprites[11].drawFrame(graphics, 0, 0, 137, 0, 0, 0);
                }
                if (hudDirty || shownLives != lives) {
                    // On a full redraw with no life lost, icons are drawn at positions max down to
                    // 0, so 2 lives draw three icons at x 14, 7 and 0. Otherwise one icon is drawn
                    // at the higher of the old and new counts: frame 11 when a life was lost,
                    // frame 8 when one was gained.
                    for (int i = 0; i < (hudDirty && shownLives <= lives ? Math.max(shownLives, lives) + 1 : 1); i++) {
                        sprites[11].drawFrame(graphics, shownLives > lives ? 11 : 8, (Math.max(shownLives, lives) - i) * 7, 137, 0, 0, 0);
                    }
                    shownLives = lives;
                }
                if (hudDirty || powerDirty) {
                    if (Actor.power == 0) {
                        setClip(graphics, 44, 139, 40, 8);
                        graphics.setColor(0);
                        graphics.fillRect(44, 139, 40, 8);
                    } else if (Actor.power >= 202) {
                        sprites[11].drawFrame(graphics, 31, 0, 137, 0, 0, 0);
                    } else {
                        // Cells are placed from last downward: power 132 gives last 1 and cells at
                        // x 7 and 0. An incremental update draws only the gained cells, from the
                        // top.
                        int last = Actor.power / 66 - 1;
                        for (int i = 0; i < (hudDirty ? last + 1 : gained); i++) {
                            sprites[11].drawFrame(graphics, 2, (last - i) * 7, 137, 0, 0, 0);
                        }
                    }
                    powerDirty = false;
                }
                if (hudDirty || Actor.weapon != shownWeapon) {
                    sprites[11].drawFrame(graphics, 5 + Actor.weapon, 0, 137, 0, 0, 0);
                    shownWeapon = Actor.weapon;
                }
                if (hudDirty) {
                    hudDirty = false;
                }
                return;
            }
            hudDirty = false;
            fillRect(0, 137, 128, 12, 0);
            return;
        }
        hudDirty = false;
        SpriteSheet.setViewport(0, 137, 128, 12);
        fillRect(0, 137, 128, 12, 0);
        if (messageActor != null && state == 5) {
            sprites[11].drawFrame(graphics, 32, 0, 137, 0, 0, 0);
        }
    }

    /**
     * Shows the tutorial banner image, clipped to its text height plus one pixel.
     */
    private static void drawBanner() {
        SpriteSheet.setViewport(0, 0, 128, 44);
        setClip(graphics, 0, 0, 128, bannerHeight + 1);
        drawImage(graphics, bannerImage, 0, 0);
    }

    /**
     * Renders the current tutorial string into the banner image, which is created only for the
     * first string and reused after that. drawText and its helpers always draw to the static
     * graphics, so that field is swapped for the image's Graphics and restored afterwards.
     * bannerHeight records how much of the image the box uses.
     */
    private static void renderBanner() {
        if (tutorialString == 20) {
            bannerImage = Image.createImage(128, 44);
        }
        Graphics bannerGraphics = bannerImage.getGraphics();
        Graphics saved = graphics;
        graphics = bannerGraphics;
        bannerHeight = drawTextBanner(strings[tutorialString], 15, 0);
        graphics = saved;
    }

    /**
     * Requests a collection and yields; called after loads and releases.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Last setup before play: places the camera on the first path point, sets the tile buffer row,
     * brings the player in and sizes the spawn list. It needs pathPoints already sorted by
     * loadLevel and tileBuffer already created.
     */
    private static void initLevel() {
        if (level == 7) {
            tutorialString = 20;
            bannerHeight = 0;
            renderBanner();
        }
        if (level == 2) {
            Actor.altTerrain = true;
        } else {
            Actor.altTerrain = false;
        }
        layers = new int[7][70];
        // Path records store y first, and coordinates become 8.8 fixed point. The camera sits
        // 16640 = 65 << 8 to the left of the scroll actor and 17408 = 68 << 8 above it. The actor
        // starts moving to the second path point at the first point's speed.
        scrollActor.x = pathPoints[pathIndex * 6 + 1] << 8;
        scrollActor.y = pathPoints[pathIndex * 6 + 0] << 8;
        cameraX = scrollActor.x - 16640;
        cameraY = scrollActor.y - 17408;
        Actor.scrollSpeed = pathPoints[pathIndex * 6 + 2] << 8;
        scrollActor.moveTo(pathPoints[(pathIndex + 1) * 6 + 1] << 8, pathPoints[(pathIndex + 1) * 6 + 0] << 8, Actor.scrollSpeed, true);
        int row;
        // cameraY >> 11 is the tile row (8.8 fixed point, then 8-pixel tiles), and its pixel row
        // modulo 152 gives the buffer row. For example, camera y 400 is tile row 50; 400 % 152 =
        // 96, which is buffer row 12.
        if ((row = (cameraY >> 11) * 8 % 152) < 0) {
            row += 152;
        }
        bufferRow = row / 8;
        // Only the vertical cache is set here. fullRedraw, set when the tileset loaded, makes the
        // first scrollView redraw everything anyway.
        cachedTop = cameraY >> 11;
        cachedBottom = cachedTop + 18;
        player.refresh(false);
        // The player starts disabled and flagged as entering.
        player.enabled = false;
        player.entering = true;
        spawnList = new int[deferredCount];
        spawnListSize = 0;
        hudDirty = true;
        shownLives = lives;
        scrollShift = 0;
        mapJumped = false;
        keysHeld = 0;
        playSound(-1);
        Actor.resetLevelState();
    }

    /**
     * Tests an actor's box, given as left, top, right and bottom pixel offsets from its 8.8
     * position, against the 128 by 137 view (35072 = 137 << 8, 32768 = 128 << 8). As a side effect
     * it sets seen, which renderAll uses to remove actors that later leave. An actor at y 100 with
     * box bottom 20 is off screen once cameraY exceeds 120 << 8.
     */
    public static boolean isOnScreen(Actor actor) {
        if (cameraY > actor.y + (actor.box[3] << 8)) {
            return false;
        }
        if (cameraY + 35072 < actor.y + (actor.box[1] << 8)) {
            return false;
        }
        if (cameraX > actor.x + (actor.box[2] << 8)) {
            return false;
        }
        if (cameraX + 32768 < actor.x + (actor.box[0] << 8)) {
            return false;
        }
        actor.seen = true;
        return true;
    }

    /**
     * Activates one actor named by a spawn event. Type 4 actors are triggers and never join
     * spawnList: subtype 1 starts a message and sets the player's action to 0, subtype 4 sets the
     * boss animation from params[0]. Other actors are placed at their stored offset from the
     * camera. For a chain, each link is placed at offsets from the previous link, read from its
     * params at TYPE_CHAIN_PARAM + 1 and + 2 as pixels shifted to 8.8.
     */
    static void spawnActor(int slot) {
        if (actors[slot].type == 4) {
            if (actors[slot].subType == 1) {
                messageActor = actors[slot];
                messageActor.startMessage();
                player.setAction(0);
                return;
            }
            if (actors[slot].subType == 4 && bossActor != null) {
                bossActor.setAnimation(actors[slot].params[0]);
            }
            return;
        }
        spawnList[spawnListSize++] = slot;
        actors[slot].x = cameraX + actors[slot].offsetX;
        actors[slot].y = cameraY + actors[slot].offsetY;
        actors[slot].refresh(false);
        if (actors[slot].chained) {
            Actor link;
            for (Actor previous = actors[slot]; previous.next != -1; previous = link) {
                link = actors[previous.next];
                spawnList[spawnListSize++] = previous.next;
                link.x = previous.x + (link.params[TYPE_CHAIN_PARAM[link.type] + 1] << 8);
                link.y = previous.y + (link.params[TYPE_CHAIN_PARAM[link.type] + 2] << 8);
                link.refresh(false);
            }
        }
    }

    /**
     * Takes the pool slot just below freeSlot and resets every field a previous user may have left
     * set. Flags with any of bits 16-30 make a type 22 actor on the source's layer; otherwise a
     * type 7 actor goes on layer 6, or 5 when a boss exists. The new actor is left in
     * Actor.lastEffect for the caller to finish setting up.
     */
    static void spawnEffect(int source, int flags) {
        freeSlot--;
        if ((flags & 0x7fff0000) != 0) {
            actors[freeSlot].type = 22;
            actors[freeSlot].layer = actors[source].layer;
        } else {
            actors[freeSlot].type = 7;
            actors[freeSlot].layer = bossActor == null ? 6 : 5;
            actors[freeSlot].phase = 0;
        }
        actors[freeSlot].removed = false;
        actors[freeSlot].parent = null;
        actors[freeSlot].enabled = true;
        actors[freeSlot].subType = -1;
        actors[freeSlot].box = SHOT_BOX;
        actors[freeSlot].health = 0;
        actors[freeSlot].flashing = false;
        actors[freeSlot].blocking = false;
        actors[freeSlot].flags = flags;
        actors[freeSlot].persistent = false;
        actors[freeSlot].setAnimation(-1);
        actors[freeSlot].targetIndex = -1;
        actors[freeSlot].timer = 0;
        actors[freeSlot].phase = 0;
        Actor.lastEffect = actors[freeSlot];
    }

    // sorts records of the given stride by their first value, highest first
    private static void quickSort(short[] data, int stride, int low, int high) {
        // Partitions around the last record's key: left stops on keys not above the pivot, and
        // right stops on keys not below it. Records are swapped whole through sortBuffer, so
        // stride can't exceed its six shorts. An empty table passes high = -1 and returns at once.
        if (low >= high) {
            return;
        }
        int left = low - 1;
        int right = high;
        short pivot = data[high * stride];
        while (true) {
            left++;
            if (data[left * stride] > pivot) {
                continue;
            }
            do {
                right--;
            } while (data[right * stride] < pivot && left < right);
            if (left >= right) {
                System.arraycopy(data, left * stride, sortBuffer, 0, stride);
                System.arraycopy(data, high * stride, data, left * stride, stride);
                System.arraycopy(sortBuffer, 0, data, high * stride, stride);
                if (low + 1 >= high) {
                    return;
                }
                if (low < left - 1) {
                    quickSort(data, stride, low, left - 1);
                }
                if (left + 1 < high) {
                    quickSort(data, stride, left + 1, high);
                }
                return;
            }
            System.arraycopy(data, left * stride, sortBuffer, 0, stride);
            System.arraycopy(data, right * stride, data, left * stride, stride);
            System.arraycopy(sortBuffer, 0, data, right * stride, stride);
        }
    }

    /**
     * Reads the level's scene: a u16 record count, then records that each start with a length byte
     * and a type byte. Type 1 records become pathPoints, type 2 records become spawnEvents, and
     * every other type becomes an Actor loaded from its record. The same pass counts the actors of
     * each slot range for initActors, builds chain copies, totals targets for the kill percentage,
     * and then reads the scripts that follow all scenes. Any exception ends loading silently.
     */
    private static void loadLevel(int index) {
        try {
            openResource("/scene.bin", index);
            sceneData = new byte[entrySize];
            input.readFully(sceneData);
            // After readFully the stream sits at the end of this level's entry. Skipping to the
            // end of entry 7 (offset table position 14) reaches the script block stored after all
            // eight scenes.
            input.skip(readU16(offsetTable, 14) - readU16(offsetTable, level * 2));
            scriptCount = input.readShort();
            scriptUsed = new boolean[scriptCount];
            actors = null;
            staticCount = 0;
            deferredCount = 0;
            enemyCount = 0;
            playerCount = 0;
            actorCount = readU16(sceneData, 0);
            // The 80 spare slots hold the chain copies made below at actorCount + extra;
            // initActors later replaces the array with a sorted one of the final size.
            actors = new Actor[actorCount + 80 + 36];
            recordOffsets = new int[actorCount];
            int extra = 0;
            pathIndex = 0;
            spawnIndex = 0;
            totalTargets = 0;
            int offset = 2;
            Actor actor = null;
            for (int i = 0; i < actorCount; i++) {
                recordOffsets[i] = offset;
                byte type;
                if ((type = sceneData[recordOffsets[i] + 1]) == 1) {
                    // A path record supplies y from byte 6, x from byte 4 and single bytes 13, 14,
                    // 15 and 19; a spawn record supplies y from byte 6 and bytes 12 to 16.
                    pathPoints[pathIndex * 6 + 0] = (short) readU16(sceneData, recordOffsets[i] + 6);
                    pathPoints[pathIndex * 6 + 1] = (short) readU16(sceneData, recordOffsets[i] + 4);
                    pathPoints[pathIndex * 6 + 2] = sceneData[recordOffsets[i] + 12 + 1];
                    pathPoints[pathIndex * 6 + 3] = sceneData[recordOffsets[i] + 12 + 2];
                    pathPoints[pathIndex * 6 + 4] = sceneData[recordOffsets[i] + 12 + 3];
                    pathPoints[pathIndex * 6 + 5] = sceneData[recordOffsets[i] + 12 + 7];
                    pathIndex++;
                } else if (type == 2) {
                    spawnEvents[spawnIndex * 6 + 0] = (short) readU16(sceneData, recordOffsets[i] + 6);
                    spawnEvents[spawnIndex * 6 + 1] = sceneData[recordOffsets[i] + 12 + 0];
                    spawnEvents[spawnIndex * 6 + 2] = sceneData[recordOffsets[i] + 12 + 1];
                    spawnEvents[spawnIndex * 6 + 3] = sceneData[recordOffsets[i] + 12 + 2];
                    spawnEvents[spawnIndex * 6 + 4] = sceneData[recordOffsets[i] + 12 + 3];
                    spawnEvents[spawnIndex * 6 + 5] = sceneData[recordOffsets[i] + 12 + 4];
                    spawnIndex++;
                } else {
                    actor = new Actor();
                    actors[i] = actor;
                    actor.load(i);
                }
                // actor keeps the last created actor across path and event records, but addTargets
                // ignores types 1 and 2.
                if (actor != null && !actor.deferred) {
                    addTargets(type, 1);
                    if (type == 14 && actor.subType == 0) {
                        addTargets(type, 1);
                    }
                }
                // These counts must match the slot choices in initActors. Type 0 falls through to
                // count in the player group, and type 18 counts its linked parts as type 17
                // targets before falling through to the enemy count.
                switch (type) {
                    case 0:
                        scrollActor = actor;
                    case 3:
                        playerCount++;
                        break;
                    case 1:
                        staticCount++;
                        break;
                    case 18:
                        for (int j = 3; j < actor.params.length; j++) {
                            if (actor.params[j] != -1) {
                                addTargets(17, 1);
                            }
                        }
                    case 2:
                    case 13:
                    case 16:
                    case 17:
                    case 24:
                    case 26:
                    case 27:
                        enemyCount++;
                        break;
                    case 4:
                        deferredCount++;
                        if (actor.subType == 1 && scriptUsed != null) {
                            scriptUsed[actor.params[3]] = true;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                        if (actors[i].persistent) {
                            playerCount++;
                            break;
                        }
                        if (actors[i].chained && actors[i].params[TYPE_CHAIN_PARAM[type]] > 0) {
                            // chains get a difficulty dependent number of extra links
                            byte links = (byte) Math.max(actors[i].params[TYPE_CHAIN_PARAM[type]] + CHAIN_ADJUST[difficulty], 1);
                            if (actor != null && !actor.deferred) {
                                addTargets(type, links);
                            }
                            actors[i].params[TYPE_CHAIN_PARAM[type]] = links;
                            if (actors[i].deferred) {
                                deferredCount += actors[i].params[TYPE_CHAIN_PARAM[type]] + 1;
                            } else {
                                enemyCount += actors[i].params[TYPE_CHAIN_PARAM[type]] + 1;
                            }
                            Actor last = actors[i];
                            // Each copy is appended after the file's actors and linked through
                            // next, so the head leads a list of links that spawnActor walks.
                            for (int j = 0; j < actors[i].params[TYPE_CHAIN_PARAM[type]]; j++) {
                                actors[actorCount + extra] = last.copy();
                                last.next = actorCount + extra;
                                last = actors[actorCount + extra];
                                extra++;
                            }
                            break;
                        }
                        if (actors[i].deferred) {
                            deferredCount++;
                            break;
                        }
                        enemyCount++;
                        break;
                    case 12:
                    case 20:
                        deferredCount++;
                        break;
                    case 14:
                        if (actors[i].deferred) {
                            deferredCount++;
                            break;
                        }
                        enemyCount++;
                        break;
                    default:
                        break;
                }
                offset += 1 + sceneData[offset];
            }
            // Targets brought in by spawn events that apply at this difficulty are counted here,
            // with chain links counted from the already adjusted lengths.
            for (int i = 0; i < spawnIndex; i++) {
                if ((spawnEvents[i * 6 + 5] & 1 << difficulty) != 0) {
                    for (int j = 0; j < 4; j++) {
                        if (spawnEvents[i * 6 + 1 + j] != -1) {
                            Actor spawned;
                            addTargets((spawned = actors[spawnEvents[i * 6 + 1 + j] & 0xff]).type, 1);
                            if (spawned.chained && spawned.params[TYPE_CHAIN_PARAM[spawned.type]] > 0) {
                                byte links = (byte) Math.max(spawned.params[TYPE_CHAIN_PARAM[spawned.type]], 1);
                                addTargets(spawned.type, links);
                            }
                        }
                    }
                }
            }
            actorCount += extra;
            // drawList and the final array size leave 36 effect slots above the actors. Starting
            // freeSlot at the top means no effect is live yet.
            drawList = new int[actorCount + 36];
            freeSlot = actorCount + 36;
            sceneData = null;
            recordOffsets = null;
            scripts = new byte[scriptCount][];
            // Each script is stored as a u16 length followed by its bytes; unused scripts are
            // skipped without being kept.
            for (int i = 0; i < scriptCount; i++) {
                short length = input.readShort();
                if (scriptUsed[i]) {
                    scripts[i] = new byte[length];
                    input.read(scripts[i], 0, length);
                } else {
                    input.skip(length);
                }
            }
            scriptUsed = null;
            closeResource();
            // Sorting puts the highest y first, the order in which the camera reaches the entries;
            // both indices then restart at 0.
            quickSort(pathPoints, 6, 0, pathIndex - 1);
            quickSort(spawnEvents, 6, 0, spawnIndex - 1);
            pathCount = pathIndex;
            spawnEventCount = spawnIndex;
            pathIndex = 0;
            spawnIndex = 0;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Matches the first two letters of microedition.locale, upper-cased, against locales; fr-FR
     * gives FR, index 1. A missing, short or unknown locale gives 0.
     */
    private static int detectLocale() {
        byte fallback = 0;
        String property;
        if ((property = System.getProperty("microedition.locale")) != null && property.length() >= 2) {
            String code = property.substring(0, 2).toUpperCase();
            for (byte i = 0; i < locales.length; i++) {
                if (code.equals(locales[i])) {
                    return i;
                }
            }
            return fallback;
        }
        return fallback;
    }

    /**
     * Loads one language's strings from string.bin. The file starts with a 32-byte header whose
     * little-endian 4-byte slots 1 to 6 give each language's offset from the end of the header.
     * For language 2 it skips 12 bytes, reads bytes 12-15, then skips the offset plus the
     * remaining 16 header bytes. A value outside 0-5 is detected from the locale, except -2, which
     * uses language 0 without saving.
     */
    private static void loadStrings(int requested) {
        try {
            input = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
            language = 0;
            boolean keepSaved = false;
            if (requested < 0 || requested >= 6) {
                if (requested == -2) {
                    keepSaved = true;
                    requested = 0;
                } else {
                    requested = detectLocale();
                }
            }
            language = requested;
            input.skip((requested + 1) * 4);
            byte[] header = new byte[4];
            input.read(header);
            int tableOffset = readLittleInt(header, 0);
            input.skip(tableOffset + (7 - requested - 1) * 4);
            int count = input.readUnsignedShort();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = input.readUTF();
            }
            input.close();
            input = null;
            // A changed language is written back, so the next start uses it.
            if (!keepSaved && saveData[123] != requested) {
                saveData[123] = (byte) requested;
                syncSave(true);
            }
            String version;
            if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
                // fills the "x.x" placeholder of the about text with the version
                char[] chars = strings[52].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Characters 0, 2 and 4 of the version are written at positions i, i + 2 and i
                    // + 4, so version 1.0.5 places 1, 0 and 5 there.
                    if (chars[i] == 'x' && chars[i + 1] == '.' && chars[i + 2] == 'x') {
                        chars[i] = version.charAt(0);
                        chars[i + 2] = version.charAt(2);
                        chars[i + 4] = version.charAt(4);
                        strings[52] = String.valueOf(chars);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Moves every actor into its slot range using the counts from loadLevel. Player-group slots
     * are fixed offsets from playerStart: 0 for type 0, 1 for type 3, 2 for the persistent type 5
     * player, 3 for a persistent type 7 or 22, and 4 and 5 for persistent type 9. Deferred and
     * enemy actors keep file order within their ranges. References stored as file indices are then
     * translated through indexMap, and the effect pool is filled.
     */
    private static void initActors() {
        indexMap = new int[actorCount];
        Actor[] sorted = new Actor[actorCount + 36];
        int slot = 0;
        int staticNext = 0;
        int deferredNext = 0;
        int enemyNext = 0;
        staticStart = 0;
        playerStart = staticCount;
        deferredStart = staticCount + playerCount;
        updateStart = deferredStart;
        enemyStart = deferredCount + staticCount + playerCount;
        enemyEnd = enemyCount + deferredCount + staticCount + playerCount;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                int type;
                switch (type = actors[i].type) {
                    case 0:
                        slot = playerStart + 0;
                        break;
                    case 1:
                        slot = staticStart + staticNext++;
                        break;
                    // A type 26 actor is remembered as the boss and then placed among the enemies.
                    case 26:
                        bossActor = actors[i];
                    case 2:
                    case 13:
                    case 16:
                    case 17:
                    case 18:
                    case 24:
                        slot = enemyStart + enemyNext++;
                        break;
                    case 3:
                        slot = playerStart + 1;
                        break;
                    case 4:
                    case 12:
                    case 20:
                        slot = deferredStart + deferredNext++;
                        break;
                    case 5:
                        if (actors[i].persistent) {
                            player = actors[i];
                            playerIndex = slot = playerStart + 2;
                            break;
                        }
                        if (actors[i].deferred) {
                            slot = deferredStart + deferredNext++;
                            break;
                        }
                        slot = enemyStart + enemyNext++;
                        break;
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 19:
                    case 21:
                    case 23:
                    case 25:
                    case 27:
                        if (actors[i].persistent) {
                            // The first persistent type 9 takes slot 4 and the second takes slot
                            // 5.
                            if (type == 9) {
                                if (optionIndex1 == 0) {
                                    optionIndex1 = slot = playerStart + 4;
                                    break;
                                }
                                optionIndex2 = slot = playerStart + 5;
                            }
                            break;
                        }
                        if (actors[i].deferred) {
                            slot = deferredStart + deferredNext++;
                            break;
                        }
                        slot = enemyStart + enemyNext++;
                        break;
                    case 7:
                    case 22:
                        if (actors[i].persistent) {
                            if (type == 7) {
                                // A persistent type 7 takes the player as its parent. Persistent
                                // actors of either type get slot 3 and layer -1; the others get
                                // layer 6.
                                actors[i].parent = player;
                            }
                            slot = playerStart + 3;
                            actors[i].layer = -1;
                            break;
                        }
                        if (actors[i].deferred) {
                            slot = deferredStart + deferredNext++;
                        } else {
                            slot = enemyStart + enemyNext++;
                        }
                        actors[i].layer = 6;
                        break;
                    case 14:
                        if (actors[i].deferred) {
                            slot = deferredStart + deferredNext++;
                        } else {
                            slot = enemyStart + enemyNext++;
                        }
                        if (actors[i].subType == 0) {
                            // Type 14 subtypes 0, 2 and 4 record their slots as the boss and the
                            // two boss parts, and the parts start with 100 health.
                            bossIndex = slot;
                            break;
                        }
                        if (actors[i].subType == 2) {
                            bossPartIndex1 = slot;
                            actors[i].health = 100;
                            break;
                        }
                        if (actors[i].subType == 4) {
                            bossPartIndex2 = slot;
                            actors[i].health = 100;
                        }
                        break;
                    default:
                        break;
                }
                indexMap[i] = slot;
                sorted[slot] = actors[i];
                actors[i].index = slot;
            }
        }
        // translate references from file order to the sorted slots
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].type == 3) {
                    // params bytes hold file indices: & 0xff reads them unsigned, and the slot is
                    // stored back as a byte.
                    if (actors[i].params[1] != -1) {
                        actors[i].params[1] = (byte) indexMap[actors[i].params[1] & 0xff];
                    }
                    if (actors[i].params[2] != -1) {
                        actors[i].params[2] = (byte) indexMap[actors[i].params[2] & 0xff];
                    }
                } else if (actors[i].type == 10) {
                    // next is still a file index at this point, so the link is found in the
                    // file-order array before next is translated below.
                    if (actors[i].next != -1) {
                        actors[actors[i].next].parent = actors[i];
                    }
                } else if (actors[i].type == 14) {
                    if (actors[i].params[1] != -1) {
                        actors[i].params[1] = (byte) indexMap[actors[i].params[1] & 0xff];
                    }
                    if (actors[i].params[2] != -1) {
                        actors[i].params[2] = (byte) indexMap[actors[i].params[2] & 0xff];
                    }
                } else if (actors[i].type == 18) {
                    for (int j = 2; j < actors[i].params.length; j++) {
                        if (actors[i].params[j] != -1) {
                            // The parent is set through the file index before that byte is
                            // replaced by the slot.
                            actors[actors[i].params[j] & 0xff].parent = actors[i];
                            actors[i].params[j] = (byte) indexMap[actors[i].params[j] & 0xff];
                        }
                    }
                }
                if (actors[i].next != -1) {
                    actors[i].next = indexMap[actors[i].next];
                }
            }
        }
        for (int i = 0; i < spawnEventCount; i++) {
            for (int j = 0; j < 4; j++) {
                if (spawnEvents[i * 6 + 1 + j] != -1) {
                    // Spawn event slots are translated the same way, which renderAll relies on
                    // when it spawns them.
                    spawnEvents[i * 6 + 1 + j] = (byte) indexMap[spawnEvents[i * 6 + 1 + j] & 0xff];
                }
            }
        }
        // From here on, actors is the sorted array; slots below deferredStart are always in
        // drawList.
        actors = sorted;
        for (int i = 0; i < deferredStart; i++) {
            drawList[i] = i;
        }
        // On levels 1 and 3 both boss parts take the boss as their parent.
        if (level == 1 || level == 3) {
            actors[bossPartIndex1].parent = actors[bossIndex];
            actors[bossPartIndex2].parent = actors[bossIndex];
        }
        // pool of effect actors above the level's own actors
        for (int i = actorCount; i < freeSlot; i++) {
            // Pool actors start as type 7 with the shot box and their own vars and params;
            // spawnEffect resets the rest on each use.
            actors[i] = new Actor();
            actors[i].box = SHOT_BOX;
            actors[i].vars = new int[4];
            actors[i].params = new byte[8];
            actors[i].type = 7;
            actors[i].index = i;
        }
    }

    /**
     * Reads the level's map from pf.bin: two ignored u16 values, the width and height in tiles,
     * then one byte per cell for the remaining entrySize - 8 bytes. Pixel sizes are the tile
     * counts times 8.
     */
    private static void loadPlayfield() {
        try {
            openResource("/pf.bin", level);
            input.readUnsignedShort();
            input.readUnsignedShort();
            mapWidth = input.readUnsignedShort();
            mapHeight = input.readUnsignedShort();
            mapPixelWidth = mapWidth << 3;
            mapPixelHeight = mapHeight << 3;
            mapTiles = new byte[entrySize - 8];
            input.readFully(mapTiles);
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Unpacks fly.bin into flat arrays. After a u16 count and a table of cumulative end offsets,
     * each set's block holds a length byte with that many extra bytes, a u16 frame count, the
     * frames' cumulative end offsets and the frame data. Frames are copied one after another into
     * frameData, with frameOffsets pointing at each, and every array is then trimmed to the size
     * actually used.
     */
    private static void loadFrames() {
        try {
            String path = "/fly.bin";
            input = new DataInputStream(path.getClass().getResourceAsStream(path));
            int count = input.readUnsignedShort();
            offsetTable = new byte[count * 2];
            input.readFully(offsetTable);
            int[] sizes = new int[count];
            frameOffsets = new short[2048];
            frameData = new byte[8192];
            frameExtraOffsets = new short[count];
            frameExtraData = new byte[2048];
            frameSetCount = count;
            int offsetCount = count;
            int dataSize = 0;
            int extraSize = 0;
            int previous = 0;
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    previous = readU16(offsetTable, (i - 1) * 2);
                }
                // Block sizes are differences of cumulative ends: ends 40 and 100 give blocks of
                // 40 and 60 bytes.
                sizes[i] = readU16(offsetTable, i * 2) - previous;
            }
            for (int i = 0; i < count; i++) {
                // A set's entry points to where its frame offsets begin, after the count entries
                // reserved for the sets, so with 3 sets the frames of set 0 start at index 3.
                frameOffsets[i] = (short) offsetCount;
                byte[] block = new byte[sizes[i]];
                input.readFully(block);
                int extraLength = block[0] & 0xff;
                int frames = readU16(block, 1 + extraLength);
                if (extraLength == 0) {
                    frameExtraOffsets[i] = (short) extraSize;
                } else {
                    frameExtraOffsets[i] = (short) extraSize;
                    System.arraycopy(block, 1, frameExtraData, extraSize, extraLength);
                    extraSize += extraLength;
                }
                int start = 0;
                for (int j = 0; j < frames; j++) {
                    if (j > 0) {
                        start = readU16(block, j * 2 + 1 + extraLength);
                    }
                    // entrySize serves as scratch here: the frame's length from consecutive end
                    // offsets, with frame 0 starting at 0.
                    entrySize = readU16(block, (j + 1) * 2 + 1 + extraLength) - start;
                    frameOffsets[offsetCount++] = (short) dataSize;
                    // Frame data begins after the length byte, the extra bytes, the u16 count and
                    // the u16 end offsets of all frames.
                    System.arraycopy(block, start + 2 + frames * 2 + 1 + extraLength, frameData, dataSize, entrySize);
                    dataSize += entrySize;
                }
            }
            short[] trimmedOffsets = new short[offsetCount];
            System.arraycopy(frameOffsets, 0, trimmedOffsets, 0, offsetCount);
            frameOffsets = null;
            frameOffsets = trimmedOffsets;
            byte[] trimmedData = new byte[dataSize];
            System.arraycopy(frameData, 0, trimmedData, 0, dataSize);
            frameData = null;
            frameData = trimmedData;
            byte[] trimmedExtra = new byte[extraSize];
            System.arraycopy(frameExtraData, 0, trimmedExtra, 0, extraSize);
            frameExtraData = null;
            frameExtraData = trimmedExtra;
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // the tile buffer is a 136x152 ring; only newly exposed rows and columns are redrawn
    private static void scrollView(int x, int y) {
        // Works in 8-pixel tile units over the cached 17 by 19 tile rectangle. It first fixes the
        // ring row and any pending map jump, then draws either the whole buffer or only the new
        // columns and rows. Finally it copies the view out of the ring, using up to four blits
        // where it wraps.
        int left = x >> 3;
        int right = left + 16;
        int top = y >> 3;
        int bottom = top + 18;
        if (cachedTop != top) {
            // A pending jump is used once: scrollShift drops by jumpFrom - jumpTo, the cached rows
            // are placed around jumpTargetY, the scroll actor moves to the target and y is
            // recomputed from it.
            if (Actor.jumpPending) {
                scrollShift -= Actor.jumpFrom - Actor.jumpTo;
                cachedTop = Actor.jumpTargetY - 17408 >> 11;
                cachedBottom = cachedTop + 18;
                top = cachedTop - 1;
                bottom = cachedBottom - 1;
                scrollActor.y = Actor.jumpTargetY - (8 - y % 8 << 8);
                y = scrollActor.y - 17408 >> 8;
                Actor.jumpPending = false;
            }
            // mapJumped makes drawTiles read rows from jumpRow on at jumpTargetRow instead, once
            // the target lies more than 152 pixels, one buffer height, past y.
            if ((Actor.jumpTargetY >> 8) - y > 152) {
                mapJumped = true;
            }
            // bufferRow advances by the rows added below or moves back by the rows added above,
            // modulo the ring's 19 rows.
            if (cachedTop < top) {
                int from = cachedBottom + 1;
                bufferRow += bottom - from + 1;
            } else {
                int from = top;
                int to = cachedTop - 1;
                bufferRow -= to - from + 1;
            }
            bufferRow %= 19;
            if (bufferRow < 0) {
                bufferRow += 19;
            }
        }
        // A move larger than the buffer in either direction can't be patched, so everything is
        // redrawn.
        if (fullRedraw || (cachedLeft > left ? cachedLeft - left : left - cachedLeft) > 17
                || (cachedTop > top ? cachedTop - top : top - cachedTop) > 18) {
            fullRedraw = false;
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
            drawTiles(left, top, right, bottom);
        }
        if (cachedLeft != left) {
            int from;
            int to;
            if (cachedLeft < left) {
                from = cachedRight + 1;
                to = right;
            } else {
                from = left;
                to = cachedLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            cachedLeft = left;
            cachedRight = right;
        }
        if (cachedTop != top) {
            int from;
            int to;
            if (cachedTop < top) {
                from = cachedBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = cachedTop - 1;
            }
            drawTiles(left, from, right, to);
            cachedTop = top;
            cachedBottom = bottom;
        }
        // srcX and srcY give where the view's top-left sits in the ring, and endX and endY where
        // its far edge lands. If the far edge is past the start, no wrap occurs; otherwise the
        // view is split. At x 130, srcX is 130 and endX 122, so 6 columns come from 130 to 135 and
        // the next 122 from column 0, drawn at x 6.
        int srcX = x % 136;
        int srcY;
        if ((srcY = (y + scrollShift) % 152) < 0) {
            srcY += 152;
        }
        if (srcX < 0) {
            srcX += 136;
        }
        int endX = (x + 128) % 136;
        int endY;
        if ((endY = (y + 137 + scrollShift) % 152) < 0) {
            endY += 152;
        }
        if (endX < 0) {
            endX += 136;
        }
        if (endX > srcX) {
            if (endY > srcY) {
                copyBuffer(srcX, srcY, 128, 137, 0, 0);
                return;
            }
            copyBuffer(srcX, srcY, 128, 137 - endY, 0, 0);
            copyBuffer(srcX, 0, 128, endY, 0, 137 - endY);
            return;
        }
        if (endY > srcY) {
            copyBuffer(srcX, srcY, 128 - endX, 137, 0, 0);
            copyBuffer(0, srcY, endX, 137, 128 - endX, 0);
            return;
        }
        copyBuffer(srcX, srcY, 128 - endX, 137 - endY, 0, 0);
        copyBuffer(srcX, 0, 128 - endX, endY, 0, 137 - endY);
        copyBuffer(0, srcY, endX, 137 - endY, 128 - endX, 0);
        copyBuffer(0, 0, endX, endY, 128 - endX, 137 - endY);
    }

    /**
     * Draws the map tiles of an inclusive rectangle into tileBuffer, starting at ring row
     * bufferRow and at column left * 8 mod 136, wrapping in both directions. Cells outside the map
     * leave the buffer as it was.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        int bufY = bufferRow * 8;
        for (int row = top; row <= bottom; row++) {
            int bufX;
            if ((bufX = left * 8 % 136) < 0) {
                bufX += 136;
            }
            for (int col = left; col <= right; col++) {
                int cell;
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    int mapRow = row;
                    // After a jump, rows at or below jumpRow are read from jumpTargetRow onward.
                    if (mapJumped && row >= Actor.jumpRow) {
                        mapRow = Actor.jumpTargetRow + row - Actor.jumpRow;
                    }
                    cell = mapRow * mapWidth + col;
                } else {
                    cell = -1;
                }
                if (cell >= 0) {
                    int tile;
                    if ((tile = mapTiles[cell] & 0x3f) < 0) {
                        tile += 64;
                    }
                    int flipped = mapTiles[cell] & 0x40;
                    boolean primary = (mapTiles[cell] & 0x80) == 0;
                    int tileY = tile / tilesPerRow * 8;
                    int tileX = tile % tilesPerRow * 8;
                    // Clipping to the 8 by 8 cell and drawing the whole tileset offset by the
                    // tile's position shows just that tile; mirrored tiles use drawRegion instead.
                    setClip(tileGraphics, bufX, bufY, 8, 8);
                    if (flipped == 0) {
                        drawImage(tileGraphics, primary ? tileset : tilesetAlt, bufX - tileX, bufY - tileY);
                    } else {
                        tileGraphics.drawRegion(primary ? tileset : tilesetAlt, tileX, tileY, 8, 8, Sprite.TRANS_MIRROR,
                                bufX, bufY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                bufX += 8;
                if (bufX >= 136) {
                    bufX -= 136;
                }
            }
            bufY += 8;
            if (bufY >= 152) {
                bufY -= 152;
            }
        }
    }

    /**
     * Blits one rectangle of the ring buffer to the screen by clipping to the destination and
     * drawing the whole buffer offset. The height is cut so nothing is drawn below y 137, where
     * the HUD strip begins.
     */
    private static void copyBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClip(graphics, destX, destY, width, destY + height <= 137 ? height : 137 - destY);
        drawImage(graphics, tileBuffer, destX - srcX, destY - srcY);
        setClip(graphics, 0, 0, 128, 137);
    }

    public static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 0x01 and 0x2C give 300.
     */
    static int readU16(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    /**
     * Opens a packed file made of a u16 entry count, that many u16 cumulative end offsets and then
     * the data, and positions input at entry index with its size in entrySize. With ends 100 and
     * 250, entry 1 starts after skipping 100 bytes and is 150 bytes long. offsetTable stays
     * available until closeResource.
     */
    private static void openResource(String path, int index) throws Exception {
        input = new DataInputStream(path.getClass().getResourceAsStream(path));
        entrySize = input.readUnsignedShort();
        offsetTable = new byte[entrySize * 2];
        input.readFully(offsetTable);
        int start = 0;
        if (index > 0) {
            start = readU16(offsetTable, (index - 1) * 2);
        }
        entrySize = readU16(offsetTable, index * 2) - start;
        input.skip(start);
    }

    private static void closeResource() throws Exception {
        input.close();
        input = null;
        offsetTable = null;
    }

    /**
     * Reads 55 attack lists from the first entry of attack.bin, each a count byte followed by that
     * many 11-byte records.
     */
    private static void loadAttacks() {
        try {
            openResource("/attack.bin", 0);
            for (int i = 0; i < 55; i++) {
                byte count = input.readByte();
                attacks[i] = new byte[count][11];
                for (int j = 0; j < count; j++) {
                    input.read(attacks[i][j], 0, 11);
                }
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Maps key codes to bits. Digits 0-9 (codes 48-57) map to 256 << digit, so 5 gives 8192; *
     * (42) maps to 262144 and # (35) to 524288. The negative device codes handled here map to bits
     * 0-4, 20 and 21. All other keys give 0 and are ignored.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22:
                return 2097152;
            case -21:
                return 1048576;
            case -20:
                return 16;
            case -6:
                return 2;
            case -5:
                return 8;
            case -2:
                return 4;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 256 << keyCode - 48;
            default:
                return 0;
        }
    }

    /**
     * lastKeyDigit maps digit 2 to 0 and digit 9 to 7, the range cycleLetter uses to index
     * KEY_LETTERS. A press only sets pending bits until updateKeys latches them, and any key
     * resets idleFrames.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyDigit = keyCode - 50;
        checkCheat(keyCode);
        pendingPressed |= keyToMask(keyCode);
        idleFrames = 0;
    }

    protected final void keyReleased(int keyCode) {
        pendingReleased |= keyToMask(keyCode);
        idleFrames = 0;
    }

    /**
     * Runs after renderAll, so a press is seen by isPressed during exactly one frame, the next
     * one painted. A press and release within one frame still count as a press but leave keysHeld
     * clear.
     */
    private static void updateKeys() {
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        keysHeld |= keysPressed;
        keysHeld &= ~keysReleased;
        pendingPressed = 0;
        pendingReleased = 0;
        // idleFrames counts frames since the last key event.
        idleFrames++;
    }

    // digit sequences are collected as hex nibbles and compared with the cheat codes
    private static void checkCheat(int keyCode) {
        // Each digit shifts in one nibble, so the 28-bit masks compare the last seven digits and
        // the 24-bit mask the last six; a match resets the sequence. The first three codes act
        // only during play, the last only outside it.
        if (keyCode >= 48 && keyCode <= 57) {
            cheatCode = (cheatCode << 4) + (keyCode - 48);
            if (state == 5) {
                if ((cheatCode & 0xfffffff) == 136851860) {
                    Actor.invincible = !Actor.invincible;
                    cheatCode = 0;
                }
                if ((cheatCode & 0xfffffff) == 51647890) {
                    Actor.powerUp(1);
                    Actor.powerUp(1);
                    Actor.power = 200;
                    cheatCode = 0;
                }
                if ((cheatCode & 0xffffff) == 5378341) {
                    skipLevel = true;
                    cheatCode = 0;
                    return;
                }
            } else if ((cheatCode & 0xfffffff) == 135667840) {
                allUnlocked = !allUnlocked;
                cheatCode = 0;
            }
        }
    }

    /**
     * Loads the menu table and restores the vibration toggle from the save into entry 48. Each
     * promo key in promoUrls is replaced by the application property of that name, which is null
     * when the property is absent.
     */
    private static void loadMenu() {
        try {
            String path = "/menu.bin";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            int count = stream.readUnsignedShort();
            menuTable = new byte[count * 8];
            stream.readFully(menuTable);
            stream.close();
            collectGarbage();
            setMenuByte(48, 5, saveData[121]);
            for (int i = 0; i < 5; i++) {
                promoUrls[i] = midlet.getAppProperty(promoUrls[i]);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void updateMenu() {
        drawMenuScreen();
        handleMenuInput();
    }

    /**
     * Switches to the menu state and does the setup for the new menu. Unless going back, the
     * current selection is stored in the new menu's byte 7, so a later back press restores it;
     * menu 51 also records the menu it came from as its back target. Splash and promo images are
     * loaded lazily, and failures are ignored.
     */
    private static void changeScreen(int newMenu, int newSelection, boolean back) {
        // Entering the main menu from the title doesn't restart its music.
        boolean fromTitle = menu == 21;
        state = 3;
        menuTimer = 0;
        menuRedraw = true;
        if (newMenu == 51) {
            setMenuByte(newMenu, 3, menu);
        }
        if (!back && menu != 83 && menu != 105) {
            setMenuByte(newMenu, 7, selection);
        }
        menu = newMenu;
        selection = newSelection;
        previousSelection = newSelection;
        // Menu 7 is the results screen between levels. The finished level's sheets are released
        // before level advances, and item 8's target is set: gameMode 1 leads to 11 after level 7
        // and to 57 otherwise. Normal mode leads to 57, or after level 7 to name entry 44 when the
        // score ranks, else to 70 with the saved game cleared.
        if (newMenu == 7) {
            resetGame(true);
            level++;
            if (gameMode == 1) {
                setMenuByte(8, 5, level == 7 ? 11 : 57);
            } else {
                int next = 57;
                if (level == 7) {
                    next = insertHighScore(false) ? 44 : 70;
                }
                if (next == 70) {
                    clearSavedGame();
                    syncSave(true);
                }
                setMenuByte(8, 5, next);
            }
        } else if (newMenu == 0) {
            hudDirty = true;
        } else if (newMenu == 23) {
            if (showIntro) {
                menu = 81;
                showIntro = false;
            } else {
                // The main menu gets 9 items when a saved game exists (saveData[4] set) and 8
                // otherwise; unless returning, 9 items preselect item 8.
                setMenuByte(23, 2, saveData[4] == 0 ? 8 : 9);
                if (!back) {
                    selection = getMenuByte(23, 2) == 9 ? 8 : 0;
                }
            }
            resumeSound = -1;
        } else if (newMenu == 44) {
            // Menu 44 only opens when the score ranks; otherwise it becomes 112 with no continues
            // left, or 89. A new name starts as AAA with the cursor on the fourth letter.
            if (!insertHighScore(false)) {
                menu = continues <= 0 ? 112 : 89;
            } else {
                nameCursor = 3;
                nameInput = new char[6];
                nameInput[0] = 'A';
                nameInput[1] = 'A';
                nameInput[2] = 'A';
            }
        }
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/splash.png");
            }
            if (menu == 23 || menu == 22 || menu == 19) {
                if (splashImage2 == null) {
                    splashImage2 = Image.createImage("/splash_2.png");
                }
                if (splashImage3 == null) {
                    splashImage3 = Image.createImage("/splash_3.png");
                }
            }
            if (menu == 97) {
                for (int i = 0; i < 5; i++) {
                    if (promoImages[i] == null) {
                        promoImages[i] = Image.createImage("/igp" + i + ".png");
                    }
                }
                if (flagsImage == null) {
                    flagsImage = Image.createImage("/igp5.png");
                }
                if (logoImage == null) {
                    logoImage = Image.createImage("/gameloft.png");
                }
            }
        } catch (Exception e) {}
        if (menu == 23 && !fromTitle || menu == 21) {
            playSound(0);
        }
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Sets the clip to the rectangle before filling. Later drawing keeps that clip until it is
     * reset, which is why many callers call setClip afterwards.
     */
    private static void fillRect(int x, int y, int width, int height, int color) {
        setClip(graphics, x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void setMenuByte(int entry, int field, int value) {
        menuTable[entry * 8 + field] = (byte) value;
    }

    /**
     * Unsigned read for counts, strings and targets; getMenuSignedByte keeps -1 for the key codes
     * and back targets that use it to mean none.
     */
    private static int getMenuByte(int entry, int field) {
        return menuTable[entry * 8 + field] & 0xff;
    }

    private static int getMenuSignedByte(int entry, int field) {
        return menuTable[entry * 8 + field];
    }

    /**
     * The background is repainted only when menuRedraw is set, except on title menu 21, which is
     * repainted every frame for its blink. Pause menu 0 instead draws the frozen playfield under
     * the splash image.
     */
    private static void drawMenuScreen() {
        if (menu != 0 && (menuRedraw || menu == 21)) {
            drawMenuBackground();
        }
        if (menu == 0 && menuRedraw) {
            drawWorld(false);
            setClip(graphics, 0, 0, 128, 149);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 0);
            drawImage(graphics, splashImage, 0, 0);
            graphics.setColor(16777215);
            drawLine(0, splashImage.getHeight(), 128, splashImage.getHeight());
        }
        drawMenu();
        menuRedraw = false;
    }

    /**
     * Menus 19 and 97 get a plain black screen, the title and main menus get the three splash
     * images, and all other menus get the top splash with a white line under it.
     */
    private static void drawMenuBackground() {
        fillRect(0, 0, 128, 149, 0);
        if (menu != 19 && menu != 97) {
            if (menu != 23 && menu != 21) {
                drawImage(graphics, splashImage, 0, 0);
                graphics.setColor(16777215);
                drawLine(0, splashImage.getHeight(), 128, splashImage.getHeight());
                return;
            }
            drawImage(graphics, splashImage, 0, 0);
            drawImage(graphics, splashImage2, 0, 20);
            drawImage(graphics, splashImage3, 128 - splashImage3.getWidth() >> 1, 139);
            return;
        }
    }

    /**
     * A menu's items follow its entry, so the selected one is menu + selection + 1. Byte 4 set
     * with byte 6 set shows one item at a time in a box with arrows, and byte 4 set with byte 6
     * clear shows the full list. Per-menu content follows, then either the curtain or the title
     * and softkeys.
     */
    private static void drawMenu() {
        SpriteSheet.setViewport(0, 0, 128, 149);
        setClip(graphics, 0, 0, 128, 149);
        int item = menu + selection + 1;
        if (getMenuByte(menu, 4) == 1) {
            if (getMenuByte(menu, 6) == 1) {
                if (menu != 23 && menu != 11 && menu != 21) {
                    drawSelector(74);
                } else if (menu != 21 || menuTimer % 10 > 3) {
                    drawSelector(menu == 11 ? 74 : 92);
                }
            } else {
                drawMenuList();
            }
        }
        switch (menu) {
            case 0:
                if (menuRedraw) {
                    // The pause score includes medals and bonus points that updateScore hasn't
                    // added yet.
                    drawBoxText(strings[3] + " : " + (score + medalCount * SCORE_RULES[difficulty * 7 + 2] + bonusPoints),
                            34, false, 15, 0);
                }
                break;
            case 7:
                drawResults();
                break;
            case 39:
                {
                    fillRect(0, 117, 128, lineHeight + 6, 0);
                    // Difficulty row: the label shifts with the value's width, and difficulty 0
                    // shows strings[8] rather than a continue count.
                    drawText(strings[16], 0, 120, 64 + (selection == 0 ? -4 : 10), 768, 15, 0);
                    String label;
                    if (selection == 0) {
                        label = " " + strings[8];
                    } else {
                        label = " " + DIFFICULTY_CONTINUES[selection];
                    }
                    drawText(label, 64 + (selection == 0 ? -4 : 10), 120, 128, 256, 15, 1);
                    break;
                }
            case 44:
                drawNameEntry();
                break;
            case 51:
            case 55:
            case 72:
                fillRect(0, 30, 128, 107, 0);
                SpriteSheet.setViewport(0, 30, 128, 107);
                // drawText returns the final line's y in the high bits, so the test holds once the
                // scrolling text ends at y 0 or above; menuTimer then jumps back so the text
                // restarts near the bottom of the window. Menu 72 instead fakes a press of digit 5
                // and the 16 key (8208 = 8192 | 16) to leave after one pass.
                if ((drawText(strings[getMenuByte(item, 1)], 0, 45 - menuTimer, 128, 512, 15, 0) & ~0xffff) < 30) {
                    if (menu == 72) {
                        keysPressed = 8208;
                    }
                    menuTimer = -92;
                }
                menuTimer += 2;
                SpriteSheet.setViewport(0, 0, 128, 149);
                break;
            case 53:
                {
                    graphics.setColor(7562071);
                    drawLine(0, 36, 128, 36);
                    drawText(strings[14], 10, 28, 128, 256, 15, 0);
                    drawText(strings[15], 40, 28, 128, 256, 15, 0);
                    drawText(strings[12], 84, 28, 128, 256, 15, 0);
                    fillRect(0, 37, 128, 101, 0);
                    int rowY = 48;
                    for (int rank = scoreScroll; rank < scoreScroll + 10; rank++) {
                        drawText(strings[14] + (rank + 1), 10, rowY, 128, 256, 15, 0);
                        // Each entry is 11 bytes from offset 10: a used flag, six name bytes and a
                        // big-endian score. Unused entries show dashes.
                        boolean empty = saveData[10 + rank * 11] == 0;
                        drawText(empty ? "--" : readName(saveData, 10 + rank * 11 + 1), 40, rowY, 128, 256, 15, 0);
                        drawText(empty ? "--" : "" + readInt(saveData, 10 + rank * 11 + 1 + 6), 84, rowY, 124, 256, 15, 1);
                        rowY += 8;
                    }
                    if (scoreScroll > 0) {
                        sprites[20].drawFrameAt(graphics, 9, 60, 40, 0);
                    }
                    if (scoreScroll < 0) {
                        sprites[20].drawFrameAt(graphics, 10, 60, 107, 0);
                    }
                    if (isPressed(Actor.KEYS_DOWN)) {
                        scoreScroll = ++scoreScroll > 0 ? 0 : scoreScroll;
                    }
                    if (isPressed(Actor.KEYS_UP)) {
                        scoreScroll = --scoreScroll < 0 ? 0 : scoreScroll;
                    }
                    break;
                }
            case 68:
                {
                    drawText(strings[getMenuByte(item, 1)], 0, 41, 128, 512, 15, 0);
                    break;
                }
            case 89:
            case 112:
                drawGameOver();
                break;
            case 97:
                drawPromo();
                break;
            default:
                break;
        }
        if (curtainActive) {
            drawSoftkeys(10, 10);
            // The curtain falls 9 pixels a frame from y -32. It hands over to level loading once
            // it passes 165, after 23 frames, or at once on the final results.
            int curtainY = -32 + curtainStep * 9;
            drawCurtain(curtainY);
            if (curtainY > 165 || menu == 7 && level >= 7) {
                loadStep = 0;
                menuInput = true;
                curtainActive = false;
                playSound(-1);
                state = 4;
            }
            curtainStep++;
        } else {
            int title;
            if ((title = getMenuByte(menu, 1)) >= 0) {
                drawText(strings[title], 0, 5, 128, 512, 15, 0);
            }
            if (menu == 97 && !promoAvailable) {
                drawSoftkeys(10, getMenuSignedByte(item, 3));
            } else if (menu == 7 && level == 7 && gameMode == 0) {
                drawSoftkeys(getMenuSignedByte(item, 2), 10);
            } else {
                drawSoftkeys(getMenuSignedByte(item, 2), getMenuSignedByte(item, 3));
            }
        }
        menuTimer++;
    }

    /**
     * Red bands 8 pixels tall run from both edges toward the middle, ten per side, brightening by
     * 17 per band. A page's link counts as available only when its property is set, not empty and
     * not "no". Page 3 shows the flags image clipped to the 11-pixel row of the current language.
     */
    private static void drawPromo() {
        int y = 0;
        int shade = 0;
        while (2 * y < 149) {
            fillRect(0, y, 128, 8, shade << 16);
            fillRect(0, 149 - y - 8, 128, 8, shade << 16);
            y += 8;
            shade += 17;
        }
        promoAvailable = promoUrls[selection] != null && !promoUrls[selection].equals("") && !promoUrls[selection].equals("no");
        setClip(graphics, 0, 0, 128, 149);
        if (selection < 3) {
            drawImage(graphics, promoImages[selection], 128 - promoImages[selection].getWidth() >> 1, 7);
            drawText(strings[100 + selection], 0, 117, 128, 512, 15, 0);
        } else if (selection == 3) {
            drawImage(graphics, promoImages[selection], 128 - promoImages[selection].getWidth() >> 1, 7);
            drawText(strings[128], 0, 65, 128, 512, 15, 0);
            setClip(graphics, 0, 65 + lineHeight, 128, 11);
            drawImage(graphics, flagsImage, 128 - flagsImage.getWidth() >> 1, 65 + lineHeight - language * 11);
            drawText(strings[130], 0, 65 + lineHeight * 2 + 4, 128, 512, 15, 0);
            drawText(strings[131], 0, 65 + lineHeight * 4 + 4, 128, 512, 15, 0);
        } else {
            drawImage(graphics, logoImage, 128 - logoImage.getWidth() >> 1, 7);
            drawImage(graphics, promoImages[selection], 128 - promoImages[selection].getWidth() >> 1, 45);
            drawText(strings[103], 0, 65, 128, 512, 15, 0);
        }
        if (menuTimer % 10 > 3 && promoAvailable) {
            if (selection < 3) {
                fillRect(29, 65, 70, lineHeight * 2 + 2, 16711680);
                drawText(strings[132], 0, 68, 128, 512, 15, 0);
            } else {
                fillRect(18, 112, 92, lineHeight + 2, 16711680);
                drawText(strings[104], 0, 115, 128, 512, 15, 0);
            }
        }
        sprites[28].drawFrame(graphics, 0, 4 - ARROW_BOUNCE[menuTimer % 4], 74, 0, 0, 0);
        sprites[28].drawFrame(graphics, 1, 123 + ARROW_BOUNCE[menuTimer % 4], 74, 0, 0, 0);
    }

    /**
     * Drops the promo, flag and logo images loaded for menu 97.
     */
    private static void releaseImages() {
        for (int i = 0; i < 5; i++) {
            promoImages[i] = null;
        }
        flagsImage = null;
        logoImage = null;
        collectGarbage();
    }

    /**
     * Continues are shown as a number only in normal mode above difficulty 0; otherwise strings[8]
     * is shown. Menu 112 uses title string 125 instead of 6.
     */
    private static void drawGameOver() {
        SpriteSheet.setViewport(0, 0, 128, 149);
        if (!keepBackground) {
            fillRect(0, 0, 128, 137, 0);
        }
        fillRect(0, 0, 128, 137, 10773281);
        graphics.setColor(16777215);
        graphics.fillRect(0, 35, 128, 1);
        graphics.fillRect(0, 94, 128, 1);
        graphics.setColor(0);
        graphics.fillRect(0, 36, 128, 58);
        drawText(strings[menu == 112 ? 125 : 6], 0, 44, 128, 512, 15, 0);
        drawText(strings[7], 0, 62, 128, 512, 15, 0);
        drawText(difficulty != 0 && gameMode != 1 ? Integer.toString(continues) : strings[8], 0, 70, 128, 512, 15, 0);
        drawText(strings[12] + " : ", 0, 80, 67, 768, 15, 0);
        drawText("" + score, 67, 80, 64, 256, 15, 1);
    }

    /**
     * At level end, killPercent is 10 * rule 1 * killed / total, which with rule 1 at 10 is a
     * percentage: 30 of 40 targets gives 75. The bonus is rule 0 for a full clear or killPercent *
     * 10, plus rule 5 at power 200 or more, rule 4 per life, rule 3 per pickup, rule 2 per medal,
     * and bonusPoints. At difficulty 0 with 75 percent, 2 lives, 1 pickup and power 100, that is
     * 750 + 500 + 200 = 1450. Outside level end only medals and bonus points are added.
     */
    public static void updateScore(boolean levelEnd) {
        if (levelEnd) {
            killPercent = 10 * SCORE_RULES[difficulty * 7 + 1] * killedTargets / totalTargets;
            // A few kills that round down to 0 still count as 1 percent.
            if (killPercent == 0 && killedTargets > 0) {
                killPercent = 1;
            }
            levelBonus = (killedTargets == totalTargets ? SCORE_RULES[difficulty * 7 + 0] : killPercent * 10)
                    + (Actor.power >= 200 ? 1 : 0) * SCORE_RULES[difficulty * 7 + 5] + lives * SCORE_RULES[difficulty * 7 + 4]
                    + pickupCount * SCORE_RULES[difficulty * 7 + 3] + medalCount * SCORE_RULES[difficulty * 7 + 2] + bonusPoints;
            score += levelBonus;
            return;
        }
        score += medalCount * SCORE_RULES[difficulty * 7 + 2] + bonusPoints;
    }

    /**
     * Clears the per-level tallies, and the running score only when clearTotal is set.
     */
    private static void resetScore(boolean clearTotal) {
        killPercent = 0;
        killedTargets = 0;
        pickupCount = 0;
        medalCount = 0;
        levelBonus = 0;
        bonusPoints = 0;
        if (clearTotal) {
            score = 0;
        }
    }

    /**
     * Finds the rank the current score would take: the first entry it equals or beats, or the
     * first empty one. rankPosition is 1-based, and a rank past 10 or gameMode 1 means no entry.
     * With store, entries from that rank shift down one 11-byte slot, copying from offset 98
     * downward and dropping the tenth entry, whose bytes end at saveData[119]. The name and score
     * are then written into the freed slot.
     */
    private static boolean insertHighScore(boolean store) {
        rankPosition = -1;
        if (gameMode == 1) {
            return false;
        }
        int rank;
        for (rank = 0; rank < 10 && saveData[10 + rank * 11] != 0; rank++) {
            int entryScore = readInt(saveData, 10 + rank * 11 + 1 + 6);
            if (score >= entryScore) {
                break;
            }
        }
        rankPosition = rank + 1;
        if (rank >= 10) {
            return false;
        }
        if (store) {
            for (int i = 98; i >= rank * 11; i--) {
                saveData[10 + i + 11] = saveData[10 + i];
            }
            saveData[10 + rank * 11] = 1;
            for (int i = 0; i < 6; i++) {
                saveData[10 + rank * 11 + 1 + i] = (byte) nameBuffer[i];
            }
            writeInt(saveData, 10 + rank * 11 + 1 + 6, score);
        }
        return true;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /**
     * Little-endian, the byte order of the string.bin header.
     */
    static int readLittleInt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset] = (byte) (value >> 24 & 0xff);
    }

    /**
     * Reveals the results one line every 3 frames by growing the viewport height to menuTimer / 3
     * lines; step 7 is skipped by jumping 3 frames ahead. The right column is a single
     * right-aligned string with ^ line breaks. Stars follow STAR_THRESHOLDS: 75 percent beats -1,
     * 29, 49 and 69, so 4 stars are drawn from right to left.
     */
    private static void drawResults() {
        if (menuTimer / 3 == 7) {
            menuTimer += 3;
        }
        SpriteSheet.setViewport(0, 33, 128, lineHeight * (menuTimer / 3));
        drawText(strings[17], 5, 35, 128, 256, 15, 0);
        drawText(killPercent + "%^" + (Actor.power >= 200 ? 1 : 0) + "*" + SCORE_RULES[difficulty * 7 + 5] + "^" + lives
                + "*" + SCORE_RULES[difficulty * 7 + 4] + "^" + pickupCount + "*" + SCORE_RULES[difficulty * 7 + 3] + "^"
                + medalCount + "*" + SCORE_RULES[difficulty * 7 + 2] + "^" + bonusPoints, 0, 35, 123, 768, 15, 1);
        drawText(strings[18], 5, 90, 128, 256, 15, 0);
        for (int i = 0; i < 5 && killPercent - STAR_THRESHOLDS[i] > 0; i++) {
            sprites[22].drawFrame(graphics, 30, 118 - i * 6, 93, 0, 0, 0);
        }
        drawText(strings[13], 5, 107, 128, 256, 15, 0);
        drawText("" + levelBonus, 0, 107, 123, 768, 15, 1);
        SpriteSheet.setViewport(0, 0, 128, 149);
    }

    /**
     * Measures the text by drawing it at y -100, where drawText skips glyphs but still advances
     * lines, so the returned end y plus 100 is the text height: two 9-pixel lines end at -82,
     * height 18. It then draws a white-edged box with the text at y 4 and returns the box's bottom
     * edge, height + 3.
     */
    private static int drawTextBanner(String text, int font, int palette) {
        int height = (drawText(text, 0, -100, 128, 512, font, palette) >> 16) + 100;
        setClip(graphics, 0, 0, 128, height + 5);
        graphics.setColor(16777215);
        drawLine(0, 0, 128, 0);
        drawLine(0, height + 3, 128, height + 3);
        graphics.setColor(7562071);
        graphics.fillRect(0, 1, 128, height + 2);
        drawText(text, 0, 4, 128, 512, font, palette);
        return height + 3;
    }

    /**
     * Uses the same measuring trick. With fitWidth the box is the widest line (the low byte of the
     * result) plus 8, otherwise the full width. The box is centred on centerY: one 9-pixel line at
     * centerY 74 gives top 74 - (4 + 4) = 66. Returns the y of the bottom edge.
     */
    private static int drawBoxText(String text, int centerY, boolean fitWidth, int font, int palette) {
        int measured = drawText(text, 0, -100, 128, 512, font, palette);
        int height = (measured >> 16) + 100;
        int width = fitWidth ? (measured & 0xff) + 8 : 128;
        int left = (128 - width >> 1) - 1;
        int top = centerY - ((height >> 1) + 4);
        setClip(graphics, left, top, width + 5, height + 5);
        graphics.setColor(16777215);
        drawLine(left, top, 128 - left, top);
        drawLine(left, top + height + 3, 128 - left, top + height + 3);
        if (fitWidth) {
            drawLine(left, top, left, top + height + 3);
            drawLine(128 - left, top, 128 - left, top + height + 3);
        }
        graphics.setColor(7562071);
        graphics.fillRect(left + 1, top + 1, 128 - left - (left + 1), height + 2);
        drawText(text, 0, top + 4, 128, 512, font, palette);
        return top + height + 3;
    }

    /**
     * Single-item view. Builds the item text, with the toggle value for kind 2, and adds a
     * difficulty line to item 71. Item 26 gets padding for its blinking promo mark, and items 25
     * and 43 get frame 26 while saveData[120] is 0, the condition under which handleMenuInput
     * diverts them. Arrows appear only when the menu has more than one item.
     */
    private static void drawSelector(int y) {
        int palette = 0;
        int item = menu + 1 + selection;
        int title = getMenuByte(item, 1);
        String text;
        if (getMenuByte(item, 0) == 2) {
            int option = getMenuByte(item, 5);
            text = strings[title] + " : " + strings[OPTION_STRINGS[option]];
        } else {
            text = strings[title];
        }
        if (item == 71) {
            String withBreak = text + "^";
            if (difficulty < 3) {
                text = withBreak + strings[88];
            } else {
                text = withBreak + strings[91];
            }
        }
        int width = textWidth(text, 15);
        int margin = 5;
        if (item == 26) {
            if (!promoVisited) {
                text = text + "       ";
                margin += 13;
            }
            palette = 1;
        }
        drawBoxText(text, y, getMenuByte(item, 4) == 1, 15, palette);
        if ((item == 25 || item == 43) && saveData[120] == 0) {
            sprites[11].drawFrame(graphics, 26, (128 + width >> 1) + 3, y - 5, 0, 0, 0);
            margin += 8;
        }
        if (item == 26 && !promoVisited && menuTimer % 10 > 3) {
            sprites[28].drawFrame(graphics, 2, (128 + width >> 1) - 7, y - 2, 0, 0, 0);
        }
        if (getMenuByte(menu, 2) > 1) {
            drawArrows((128 - width >> 1) - margin, (128 + width >> 1) + margin, y - 2, true);
        }
    }

    /**
     * inward swaps the two arrow frames; both arrows bounce outward by ARROW_BOUNCE.
     */
    private static void drawArrows(int leftX, int rightX, int y, boolean inward) {
        sprites[11].drawFrame(graphics, inward ? 22 : 18, leftX - ARROW_BOUNCE[menuTimer % 4], y, 0, 0, 0);
        sprites[11].drawFrame(graphics, inward ? 18 : 22, rightX + ARROW_BOUNCE[menuTimer % 4], y, 0, 0, 0);
    }

    /**
     * Boxed vertical list at 11 pixels per item, centred: 4 items give a 44-pixel box from y (149
     * - 44) >> 1 = 52, moved 11 down on the pause menu. Item slots 2 and 3 are shown from entries
     * 47 and 48, the sound and vibration toggles. Unless menuRedraw is set, only the new and
     * previous selections are repainted.
     */
    private static void drawMenuList() {
        setClip(graphics, 0, 0, 128, 149);
        int count = getMenuByte(menu, 2);
        int height = 11 * count;
        int y = 149 - height >> 1;
        if (menu == 0) {
            y += 11;
        }
        if (menuRedraw) {
            graphics.setColor(16777215);
            graphics.drawRect(11, y - 1, 106, height + 1);
            graphics.setColor(7562071);
            graphics.fillRect(12, y, 105, height);
        }
        y += 3;
        for (int i = 0; i < count; i++) {
            int item;
            if ((item = menu + 1 + i) == 3) {
                item = 48;
            } else if (item == 2) {
                item = 47;
            }
            int title = getMenuByte(item, 1);
            String text = strings[title];
            if (getMenuByte(item, 0) == 2) {
                int option = getMenuByte(item, 5);
                text = text + " : " + strings[OPTION_STRINGS[option]];
            }
            if (menuRedraw || selection == i || previousSelection == i) {
                fillRect(12, y - 2, 104, lineHeight, 7562071);
                drawText(text, 0, y, 128, 512, 15, 0);
            }
            int margin = 5;
            if ((item == 25 || item == 43) && saveData[120] == 0) {
                int width = textWidth(text, 15);
                sprites[11].drawFrame(graphics, 26, (128 + width >> 1) + 3, y - 1, 0, 0, 0);
                margin += 8;
            }
            if (selection == i && getMenuByte(menu, 2) > 1) {
                int width = textWidth(text, 15);
                drawArrows((128 - width >> 1) - margin, (128 + width >> 1) + margin, y + 2, false);
            }
            y += 11;
        }
    }

    /**
     * Fills black down to y - 7 and hangs strips of CURTAIN_WAVE heights below that, between seven
     * edge sprites 18 pixels apart.
     */
    private static void drawCurtain(int y) {
        setClip(graphics, 0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, y - 7);
        for (int i = 1; i < 6; i++) {
            graphics.fillRect(9 + i * 18 - 8, y - 7, 18, CURTAIN_WAVE[i]);
        }
        for (int i = 0; i < 7; i++) {
            sprites[19].drawFrame(graphics, 0, 9 + i * 18, y + CURTAIN_WAVE[i] - 5, 0, 0, 0);
        }
    }

    /**
     * Arguments are softkey codes indexing SOFTKEY_FRAMES, the first for the right corner and the
     * second for the left. Both corners are cleared first, except for the tutorial's (7, 5) pair
     * drawn over the playfield. A white divider at y 137 is drawn when an icon exists outside
     * play, and always on the results menu.
     */
    private static void drawSoftkeys(int right, int left) {
        if (right != 7 || left != 5) {
            fillRect(0, 138, 11, 11, 0);
            fillRect(109, 138, 19, 11, 0);
        }
        SpriteSheet.setViewport(0, 0, 128, 149);
        if (SOFTKEY_FRAMES[left] + SOFTKEY_FRAMES[right] != -2 && state != 5 || state == 3 && menu == 7) {
            setClip(graphics, 0, 136, 128, 13);
            graphics.setColor(16777215);
            drawLine(0, 137, 128, 137);
        }
        int shiftX = 0;
        int shiftY = 0;
        if (right == 5) {
            shiftX = -4;
        } else if (right == 2105360) {
            shiftX = -1;
            shiftY = 1;
        }
        if (SOFTKEY_FRAMES[left] != -1) {
            sprites[11].drawFrame(graphics, SOFTKEY_FRAMES[left], 2, 140, 0, 0, 0);
        }
        if (SOFTKEY_FRAMES[right] != -1) {
            sprites[11].drawFrame(graphics, SOFTKEY_FRAMES[right], 119 + shiftX, 140 + shiftY, 0, 0, 0);
        }
    }

    /**
     * Draws the name entry screen and handles its keys. The 8 key moves the cursor past a filled
     * letter, * deletes backwards, the 2097152 key clears the whole name, and digits 2-9 (mask
     * 0x3fc00) type letters. Confirming is left to the menu 44 case of handleMenuInput, and each
     * handled press restarts the one-second timer for auto-advance.
     */
    private static void drawNameEntry() {
        if (menuRedraw) {
            drawText(strings[40], 0, 28, 128, 512, 15, 1);
            drawText(strings[3] + " : " + score, 0, 38, 128, 512, 15, 0);
            drawText(strings[18], 128 - textWidth(strings[18], 15) - 8 >> 1, 48, 128, 256, 15, 0);
            drawText(strings[41], 0, 58, 128, 512, 15, 0);
            drawText(strings[19], 0, 102, 128, 512, 15, 0);
        }
        if (menuTimer % 10 > 3) {
            // The rank number blinks next to its label, 6 of every 10 frames.
            drawText(" " + rankPosition, 128 + textWidth(strings[18], 15) - 8 >> 1, 48, 20, 256, 15, 1);
        } else {
            fillRect(128 + textWidth(strings[18], 15) - 8 >> 1, 48, 20, lineHeight, 0);
        }
        fillRect(44, 84, 40, 13, 0);
        fillRect(44, 84, 40, 9, 5325117);
        for (int i = 0; i < 6; i++) {
            // nameBuffer mirrors nameInput every frame, so insertHighScore stores what is on
            // screen.
            nameBuffer[i] = nameInput[i];
            drawText(String.valueOf(nameBuffer[i]), 46 + i * 6 + 1, 86, 6, 512, 15, 0);
            if (i == nameCursor && frameCount % 12 >= 6) {
                drawText("-", 46 + i * 6 + 2, 93, 128, 256, 15, 0);
            }
        }
        if (keysPressed != 0) {
            if ((keysPressed & 8) != 0) {
                if (nameInput[nameCursor] != '\0') {
                    nameCursor++;
                    if (nameCursor > 5) {
                        nameCursor = 5;
                    } else {
                        cycleKey = -1;
                    }
                    cyclePending = false;
                }
            } else if ((keysPressed & 0x40000) != 0) {
                cycleKey = -1;
                if (nameInput[nameCursor] == '\0' && nameCursor > 0) {
                    nameCursor--;
                }
                nameInput[nameCursor] = '\0';
                cyclePending = true;
                if (nameCursor < 0) {
                    nameCursor = 0;
                }
            } else if ((keysPressed & 0x100000) != 0) {
                if (nameInput[0] != '\0') {
                    cycleKey = -1;
                }
            } else if ((keysPressed & 0x200000) != 0) {
                nameInput = new char[6];
                cycleKey = -1;
            } else if ((keysPressed & 0x3fc00) != 0) {
                cycleLetter(6);
            }
            lastKeyTime = System.currentTimeMillis();
            return;
        }
        // after a second without input the cursor moves on to the next letter
        long now;
        if ((now = System.currentTimeMillis()) - lastKeyTime > 1000L) {
            if (nameCursor < 5 && nameInput[nameCursor] != '\0' && cyclePending) {
                cyclePending = false;
                nameCursor++;
                cycleKey = -1;
            }
            lastKeyTime = now;
        }
    }

    // multi-tap entry: repeated presses of a digit key cycle through its letters
    private static void cycleLetter(int maxLength) {
        // Key 2 on an empty letter sets it to 'A' - 1 and increments it to A; repeats give B, C,
        // then D, which equals the next key's first letter and wraps back to A. A different digit
        // while cycling moves to the next position with that key's first letter, unless the cursor
        // is already on the last one. Key 9 wraps after Z because of the '[' sentinel.
        int key = lastKeyDigit;
        lastKeyDigit = -1;
        if (key >= 0 && key <= 8) {
            cyclePending = true;
            if (key != cycleKey && cycleKey != -1) {
                if (nameCursor < maxLength - 1) {
                    nameCursor++;
                    nameInput[nameCursor] = KEY_LETTERS[key];
                    cycleKey = key;
                }
                return;
            }
            if (cycleKey == -1 && KEY_LETTERS[key] != nameInput[nameCursor]) {
                nameInput[nameCursor] = (char) (KEY_LETTERS[key] - 1);
            }
            nameInput[nameCursor]++;
            if (nameInput[nameCursor] == KEY_LETTERS[key + 1]) {
                nameInput[nameCursor] = KEY_LETTERS[key];
            }
            cycleKey = key;
            return;
        }
    }

    /**
     * Reads up to six name bytes, stopping at the first zero.
     */
    private static String readName(byte[] data, int offset) {
        char[] chars = new char[6];
        int length;
        for (length = 0; length < 6 && data[offset + length] != '\0'; length++) {
            chars[length] = (char) data[offset + length];
        }
        return String.valueOf(chars, 0, length);
    }

    /**
     * Applies one frame of menu input. Navigation moves the selection; then the item's confirm key
     * code is tested, or failing that its cancel code. A code from 0 to 6 runs the item, while
     * code 8 goes back. menuInput is off while the curtain runs, so no input is handled then.
     */
    private static void handleMenuInput() {
        if (menuInput && state == 3) {
            if (keysPressed != 0) {
                int count = getMenuByte(menu, 2);
                int item = menu + selection + 1;
                int itemKind = getMenuByte(item, 0);
                int confirmKey = getMenuSignedByte(item, 2);
                int cancelKey = getMenuSignedByte(item, 3);
                boolean horizontal = getMenuByte(menu, 6) == 1;
                int direction = 0;
                // Each mask pairs a digit with a direction key. Selection wraps around at both ends.
                if (!horizontal && isPressed(Actor.KEYS_DOWN) || horizontal && isPressed(Actor.KEYS_RIGHT)) {
                    previousSelection = selection;
                    // With 4 items, down from item 3 gives (3 + 1 + 4) % 4 = 0, and up from item 0
                    // gives 3.
                    selection = (selection + 1 + count) % count;
                    direction = 1;
                }
                if (!horizontal && isPressed(Actor.KEYS_UP) || horizontal && isPressed(Actor.KEYS_LEFT)) {
                    previousSelection = selection;
                    selection = (selection - 1 + count) % count;
                    direction = -1;
                }
                // On the promo menu, landing on page 3 when it has no link steps once more in the
                // same direction.
                if (menu == 97 && direction != 0
                        && !(promoUrls[selection] != null && !promoUrls[selection].equals("")
                                && !promoUrls[selection].equals("no")) && selection == 3) {
                    selection += direction;
                }
                int pressedKey = -1;
                if (confirmKey != -1 && isPressed(SOFTKEY_MASKS[confirmKey])) {
                    pressedKey = confirmKey;
                } else if (cancelKey != -1 && isPressed(SOFTKEY_MASKS[cancelKey])) {
                    pressedKey = cancelKey;
                    // On the final results in normal mode the cancel key is ignored, matching the
                    // softkey that drawMenu leaves empty there.
                    if (menu == 7 && level == 7 && gameMode == 0) {
                        pressedKey = -1;
                    }
                }
                if (pressedKey >= 0 && pressedKey <= 6) {
                    if (item == 3) {
                        item = 48;
                    } else if (item == 2) {
                        item = 47;
                    }
                    switch (itemKind) {
                        case 1:
                            {
                                int target = getMenuByte(item, 5);
                                // Items 25 and 43 lead to menus 95 and 93 instead while
                                // saveData[120] is 0, unless the unlock code has been entered.
                                if (item == 25 && saveData[120] == 0 && !allUnlocked) {
                                    target = 95;
                                } else if (item == 43 && saveData[120] == 0 && !allUnlocked) {
                                    target = 93;
                                }
                                switch (target) {
                                    case 11:
                                        gameMode = 1;
                                        lives = 2;
                                        break;
                                    case 39:
                                        // A new game while a saved game exists goes to menu 37
                                        // first; confirming from menu 37 clears the save and
                                        // starts at level 0.
                                        if (saveData[4] != 0 && menu != 37) {
                                            target = 37;
                                            break;
                                        }
                                        gameMode = 0;
                                        score = 0;
                                        clearSavedGame();
                                        Actor.weapon = 0;
                                        lives = 2;
                                        level = 0;
                                        break;
                                    case 53:
                                        scoreScroll = 0;
                                        break;
                                    case 57:
                                        if (menu == 11) {
                                            level = selection;
                                            break;
                                        }
                                        if (menu == 66) {
                                            if (pressedKey == 3) {
                                                target = 68;
                                            }
                                            // From menu 66 the key decides: code 2 picks level 7,
                                            // and code 3 goes to menu 68 with level 0.
                                            level = pressedKey == 2 ? 7 : 0;
                                        }
                                        break;
                                    case 61:
                                        // Exit: releases the images, clears running so the game
                                        // loop ends and destroys the midlet, and writes the save.
                                        clearSpriteCache();
                                        releaseImages();
                                        splashImage = null;
                                        splashImage2 = null;
                                        splashImage3 = null;
                                        running = false;
                                        syncSave(true);
                                        break;
                                    case 65:
                                        target = -1;
                                        break;
                                    case 89:
                                        if (level == 7) {
                                            target = 70;
                                        }
                                        break;
                                    case 97:
                                        if (!promoVisited) {
                                            promoVisited = true;
                                            saveData[122] = 1;
                                            syncSave(true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (menu) {
                                    case 7:
                                        if (gameMode == 1) {
                                            target = level == 7 ? 11 : 87;
                                        }
                                        // The results can't be left before RESULT_MIN_TIME frames;
                                        // an early press jumps straight to that time instead.
                                        if (menuTimer < RESULT_MIN_TIME) {
                                            target = -1;
                                            menuTimer = RESULT_MIN_TIME;
                                        }
                                        break;
                                    case 19:
                                        // At the startup sound question, key code 3 turns sound
                                        // off; the choice is kept in toggle entry 47.
                                        soundOn = pressedKey != 3;
                                        setMenuByte(47, 5, soundOn ? 1 : 0);
                                        break;
                                    case 23:
                                        playSound(-1);
                                        break;
                                    case 39:
                                    case 76:
                                        difficulty = selection;
                                        continues = DIFFICULTY_CONTINUES[difficulty];
                                        break;
                                    case 44:
                                        {
                                            // An empty name (cursor at 0) goes to menu 91.
                                            // Otherwise the score is stored, and the game either
                                            // ends after level 7 or goes on to the game over menu.
                                            if (nameCursor == 0) {
                                                target = 91;
                                                break;
                                            }
                                            insertHighScore(true);
                                            if (level == 7) {
                                                clearSavedGame();
                                                endGame();
                                                target = 70;
                                            } else {
                                                target = continues <= 0 ? 112 : 89;
                                            }
                                            syncSave(true);
                                            break;
                                        }
                                    case 83:
                                        resetSettings();
                                        break;
                                    case 87:
                                        if (pressedKey == 3) {
                                            target = 11;
                                        }
                                        break;
                                    case 89:
                                    case 112:
                                        {
                                            // Quitting (code 3, or code 2 with no continues left)
                                            // clears the save in normal mode and goes to menu 85.
                                            if (pressedKey == 2 && continues <= 0 || pressedKey == 3) {
                                                if (gameMode == 0) {
                                                    clearSavedGame();
                                                    syncSave(true);
                                                    endGame();
                                                }
                                                target = 85;
                                                break;
                                            }
                                            // continue: revive the player in place
                                            target = -1;
                                            // Continuing revives the player in place with 2 lives,
                                            // the base weapon and the score reset, and returns
                                            // straight to play.
                                            resetScore(true);
                                            player.removed = false;
                                            player.entering = false;
                                            player.health = 1;
                                            player.screenY = bossActor == null ? 38144 : 22350;
                                            player.screenX = 16384;
                                            player.addFlags(Actor.FLAG_REVIVED);
                                            player.animFrame = 0;
                                            player.setMode(0);
                                            lives = 2;
                                            Actor.weapon = 0;
                                            state = 5;
                                            hudDirty = true;
                                            playSound(-1);
                                            break;
                                        }
                                    case 97:
                                        promoIndex = selection;
                                        if (!promoAvailable) {
                                            target = -1;
                                        }
                                        break;
                                    case 103:
                                        try {
                                            // Opens the selected promo URL through the platform;
                                            // errors are ignored.
                                            midlet.platformRequest(promoUrls[promoIndex]);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case 105:
                                        loadStrings(selection);
                                        break;
                                    default:
                                        break;
                                }
                                // Navigation: target 23 ends the game first. A target whose byte 5
                                // is 0 opens directly. A non-zero byte 5 means a level start,
                                // reached through the curtain, or straight through loading with
                                // menu -1 when coming from menus 23 and 68.
                                if (target >= 0) {
                                    if (target == 23) {
                                        endGame();
                                    }
                                    if (getMenuByte(target, 5) == 0) {
                                        changeScreen(target, 0, false);
                                        curtainActive = false;
                                        menuInput = true;
                                        break;
                                    }
                                    if (menu != 23 && menu != 68) {
                                        curtainActive = true;
                                        curtainStep = 0;
                                        menuInput = false;
                                        break;
                                    }
                                    menu = -1;
                                    playSound(-1);
                                    state = 4;
                                }
                                break;
                            }
                        case 2:
                            {
                                int option = getMenuByte(item, 5);
                                // A toggle flips between 0 and 1.
                                setMenuByte(item, 5, (option + 1 + 2) % 2);
                                break;
                            }
                        default:
                            break;
                    }
                    // Some items also act by entry number: 1 resumes play with the stored music,
                    // 32 loads the saved game (level 7 restarts at 0), 47 applies the sound toggle
                    // and 48 stores the vibration toggle.
                    switch (item) {
                        case 1:
                            state = 5;
                            keysReleased = 0;
                            keysPressed = 0;
                            keysHeld = 0;
                            hudDirty = true;
                            menuTimer = 0;
                            if (resumeSound != -1) {
                                playSound(resumeSound);
                                resumeSound = -1;
                            }
                            break;
                        case 32:
                            gameMode = 0;
                            loadSavedGame();
                            if (level == 7) {
                                level = 0;
                            }
                            break;
                        case 47:
                            if (getMenuByte(47, 5) != 1) {
                                playSound(-1);
                            }
                            soundOn = getMenuByte(47, 5) == 1;
                            break;
                        case 48:
                            vibrationOn = getMenuByte(48, 5) == 1;
                            saveData[121] = (byte) (vibrationOn ? 1 : 0);
                            syncSave(true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Back: on the pause menu it resumes play. Elsewhere it returns to the menu's byte
                // 3 target with the selection kept in byte 7, releasing the promo images when
                // leaving menu 97; a negative target means there is no way back.
                if (pressedKey == 8) {
                    if (menu == 0) {
                        state = 5;
                        keysReleased = 0;
                        keysPressed = 0;
                        keysHeld = 0;
                        hudDirty = true;
                        if (resumeSound != -1) {
                            playSound(resumeSound);
                            resumeSound = -1;
                            return;
                        }
                    } else {
                        int backMenu = getMenuSignedByte(menu, 3);
                        int backSelection = getMenuSignedByte(menu, 7);
                        if (backMenu >= 0) {
                            if (menu == 97) {
                                releaseImages();
                            }
                            changeScreen(backMenu, backSelection, true);
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    private static void endGame() {
        resetScore(true);
        resetGame(true);
        level = 0;
    }

    /**
     * True when any bit of mask was pressed this frame, so a mask that combines keys accepts any
     * of them.
     */
    public static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test against the keys held down this frame.
     */
    public static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sums glyph widths plus one pixel between characters. Printable ASCII uses frame c - 33,
     * Latin-1 characters 191-255 go through ACCENT_MAP, and anything else counts as 2 pixels. Two
     * glyphs of width 5 give 5 + 1 + 5 = 11.
     */
    private static int textWidth(String text, int font) {
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) >= '!' && c <= '~') {
                width += sprites[font].frameWidth(c - 33);
            } else if (c >= '\u00bf' && c <= '\u00ff') {
                width += sprites[font].frameWidth(ACCENT_MAP[c - 191] + 30);
            } else {
                width += 2;
            }
            width++;
        }
        return width - 1;
    }

    // draws wrapped text; '^' forces a line break. Returns the final y in the high
    // 16 bits and x plus the widest line in the low bits.
    private static int drawText(String text, int x, int y, int width, int flags, int font, int palette) {
        sprites[font].setPalette(palette);
        if (text == null) {
            return y;
        }
        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int charWidth = 0;
        // Flags: bits 8-11 set the alignment (256 left, 512 centre, 768 right), bits 12-15 turn
        // off glyph measuring, and bit 16 adds 3 pixels of line spacing.
        int fixedMode = flags & 0xf000;
        int lineStep = fixedMode == 0 ? lineHeight : 9;
        if ((flags & 0x10000) != 0) {
            lineStep += 3;
        }
        int align = flags & 0xf00;
        int maxWidth = 0;
        while (lineStart < length) {
            int lineWidth = 0;
            int breakPos = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                char c;
                if ((c = text.charAt(pos)) == '^') {
                    pos++;
                    break;
                }
                if (fixedMode == 0) {
                    if (c >= '!' && c <= '~') {
                        charWidth = sprites[font].frameWidth(c - 33);
                    } else if (c >= '\u00bf' && c <= '\u00ff') {
                        charWidth = sprites[font].frameWidth(ACCENT_MAP[c - 191] + 30);
                    } else {
                        charWidth = 2;
                    }
                }
                // A line grows until the next character would exceed width. It then breaks after
                // the last space or period seen, with a space's trailing width removed.
                if ((lineWidth += charWidth) <= width || breakPos < 0) {
                    if (c == ' ') {
                        breakPos = pos;
                        breakWidth = lineWidth - 2;
                    } else if (c == '.') {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }
                    if (pos < length - 1) {
                        lineWidth++;
                    }
                    pos++;
                    continue;
                }
                pos = breakPos;
                if (breakPos > 0) {
                    pos++;
                }
                lineWidth = breakWidth;
                break;
            }
            // Lines off screen are skipped but still advance y, and glyphs are drawn only at y 0
            // or below; this lets callers measure text at y -100 without drawing it.
            if (y >= -lineStep && y <= 149 + lineStep) {
                int drawX = x;
                if (align == 768) {
                    drawX += width - lineWidth;
                } else if (align == 512) {
                    drawX += (width - lineWidth) / 2;
                }
                int glyph;
                for (int i = lineStart; i < pos && (glyph = text.charAt(i)) != 94; i++) {
                    if (fixedMode == 0) {
                        if (glyph < 128) {
                            if (glyph < 33 || glyph > 126) {
                                drawX += 3;
                                continue;
                            }
                            glyph -= 33;
                        } else if (glyph == 161) {
                            glyph = 120;
                        } else {
                            if (glyph < 191 || glyph > 255) {
                                drawX += 3;
                                continue;
                            }
                            glyph = ACCENT_MAP[glyph - 191] + 30;
                        }
                    }
                    if (y >= 0 && fixedMode == 0) {
                        if (drawX >= 0) {
                            sprites[font].drawFrame(graphics, glyph, drawX, y, 0, 0, 0);
                        }
                        drawX += sprites[font].frameWidth(glyph) + 1;
                    }
                }
            }
            lineStart = pos;
            y += lineStep;
            maxWidth = maxWidth < lineWidth ? lineWidth : maxWidth;
        }
        // For two lines starting at y 10 with a 9-pixel step, the high part is 28.
        return y << 16 | x + maxWidth;
    }

    /**
     * Only levels 2 and 6 have walls. A cell inside the map is a wall when bit 7 of its tile byte
     * is set or its column is 0 or 15 and beyond; outside the map nothing is a wall. Coordinates
     * are 8.8, so x 1280 is pixel 5, column 0.
     */
    public static boolean isWall(int x, int y) {
        if (level != 2 && level != 6) {
            return false;
        }
        int col = x >> 8 >> 3;
        int row = y >> 8 >> 3;
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            if ((mapTiles[row * mapWidth + col] & 0x80) == 0 && col != 0 && col < 15) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Freezes the game while another screen covers it. Paint stops, keys are cleared so none stay
     * held, and the playing sound is remembered, unless one is already waiting to resume, and then
     * stopped.
     */
    protected final void hideNotify() {
        hidden = true;
        pendingReleased = 0;
        pendingPressed = 0;
        keysReleased = 0;
        keysPressed = 0;
        keysHeld = 0;
        if (resumeSound == -1) {
            resumeSound = getPlayingSound();
        }
        playSound(-1);
    }

    /**
     * Clears keys and forces full redraws. Outside play and the pause menu, the stored sound
     * restarts, except on menus whose back target is 0. Before the level has begun it returns to
     * the start prompt. During play the tutorial just resumes its music, and otherwise a living
     * player is put into the pause menu.
     */
    protected final void showNotify() {
        hidden = false;
        keysReleased = 0;
        keysPressed = 0;
        keysHeld = 0;
        hudDirty = true;
        menuRedraw = true;
        if (state != 5 && (state != 3 || menu != 0)) {
            if ((state != 3 || getMenuSignedByte(menu, 3) != 0) && resumeSound != -1) {
                playSound(resumeSound);
                resumeSound = -1;
            }
        } else {
            fullRedraw = true;
            if (!levelStarted) {
                state = 4;
                loadStep = 10;
                return;
            }
            if (state == 5) {
                if (level == 7) {
                    if (resumeSound != -1) {
                        playSound(resumeSound);
                        resumeSound = -1;
                        return;
                    }
                } else if (lives > 0 || player.health > 0) {
                    changeScreen(0, 0, false);
                    return;
                }
            }
        }
    }

    /**
     * Reads the saved game from bytes 0-9, in the layout saveGame writes.
     */
    private static void loadSavedGame() {
        level = saveData[0];
        difficulty = saveData[1];
        lives = saveData[2];
        Actor.weapon = saveData[3];
        continues = saveData[5];
        score = readInt(saveData, 6);
    }

    /**
     * Only normal mode saves. Setting byte 4 marks a saved game, which gives the main menu its
     * extra item.
     */
    static void saveGame() {
        if (gameMode == 0) {
            saveData[0] = (byte) level;
            saveData[1] = (byte) difficulty;
            saveData[2] = (byte) lives;
            saveData[3] = (byte) Actor.weapon;
            saveData[4] = 1;
            saveData[5] = (byte) continues;
            writeInt(saveData, 6, score);
            syncSave(true);
        }
    }

    /**
     * Restores defaults: clears the saved game and the byte 120 flag, turns vibration and sound
     * on, detects the language again from the locale and writes the record.
     */
    private static void resetSettings() {
        clearSavedGame();
        saveData[120] = 0;
        saveData[121] = 1;
        setMenuByte(48, 5, 1);
        vibrationOn = true;
        setMenuByte(47, 5, 1);
        soundOn = true;
        loadStrings(-1);
        syncSave(true);
    }

    /**
     * Clears only bytes 0-9, leaving high scores and settings untouched.
     */
    static void clearSavedGame() {
        for (int i = 0; i < 10; i++) {
            saveData[i] = 0;
        }
    }

    /**
     * Reads or writes saveData as record 1 of the save store. On first use a record is added
     * holding defaults: no saved game, vibration on, and language -1, which makes loadStrings
     * detect the locale. A read also refreshes the vibration and promo flags; any exception is
     * ignored.
     */
    static void syncSave(boolean write) {
        try {
            RecordStore store = RecordStore.openRecordStore("/save.sav", true);
            if (store.getNumRecords() < 1) {
                store.addRecord(null, 0, 0);
                clearSavedGame();
                saveData[121] = 1;
                saveData[123] = -1;
                store.setRecord(1, saveData, 0, saveData.length);
            }
            if (write) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, saveData, 0);
                vibrationOn = saveData[121] != 0;
                promoVisited = saveData[122] != 0;
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Index of the sound whose player is started, or -1.
     */
    private static int getPlayingSound() {
        if (currentSound >= 0 && soundPlayers[currentSound] != null && soundPlayers[currentSound].getState() == Player.STARTED) {
            return currentSound;
        }
        return -1;
    }

    /**
     * Starts the sound at index sound, or stops the current one when sound is -1; while sound is
     * off nothing happens, not even stopping. A sound already started isn't restarted, a different
     * current sound is stopped first, and sound 4 loops without end. currentSound is updated even
     * when the player throws.
     */
    public static void playSound(int sound) {
        if (!soundOn) {
            return;
        }
        try {
            Player current = currentSound >= 0 ? soundPlayers[currentSound] : null;
            if (sound == -1) {
                if (current != null) {
                    stopSound();
                }
                return;
            }
            if (current != null) {
                if (sound == currentSound) {
                    if (current.getState() == Player.STARTED) {
                        return;
                    }
                } else {
                    stopSound();
                }
            }
            if (sound != currentSound) {
                soundPlayers[sound].prefetch();
            }
            if (sound == 4) {
                soundPlayers[sound].setLoopCount(-1);
            }
            ((VolumeControl) soundPlayers[sound].getControl("VolumeControl")).setLevel(100);
            soundPlayers[sound].start();
        } catch (Exception e) {}
        currentSound = sound;
    }

    private static void stopSound() {
        // Stops (STARTED to PREFETCHED), then deallocates back to REALIZED.
        int sound = currentSound;
        try {
            if (soundPlayers[sound].getState() == Player.STARTED) {
                soundPlayers[sound].stop();
                if (soundPlayers[sound].getState() != Player.PREFETCHED) {
                    // A yield gives the player time when its state hasn't changed yet.
                    Thread.yield();
                }
            }
            if (soundPlayers[sound].getState() == Player.PREFETCHED) {
                soundPlayers[sound].deallocate();
                if (soundPlayers[sound].getState() != Player.REALIZED) {
                    Thread.yield();
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("SoundError");
            return;
        }
    }

    /**
     * Creates and realizes five MIDI players at startup from sound.bin, which uses the same offset
     * table layout that openResource reads. The byte arrays reach the players through streams, and
     * the array of them is dropped afterwards.
     */
    private static void loadSounds() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/sound.bin"));
            int count = stream.readUnsignedShort();
            byte[] offsets = new byte[count * 2];
            stream.readFully(offsets);
            int start = 0;
            for (int i = 0; i < 5; i++) {
                if (i > 0) {
                    start = readU16(offsets, (i - 1) * 2);
                }
                int size = readU16(offsets, i * 2) - start;
                soundData[i] = new byte[size];
                stream.readFully(soundData[i]);
                ByteArrayInputStream data = new ByteArrayInputStream(soundData[i]);
                soundPlayers[i] = Manager.createPlayer(data, "audio/midi");
                soundPlayers[i].realize();
            }
            soundData = null;
        } catch (Exception e) {}
        try {
            stream.close();
        } catch (Exception e) {}
        collectGarbage();
    }
}
