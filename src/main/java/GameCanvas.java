/*
 * Runs the game on a single canvas: the constructor starts a thread whose loop, about ten times a
 * second, snapshots keys, advances the screen selected by gameState and then repaints
 * synchronously through drawScreen. Screens change mainly through changeScreen, which sets soft
 * key labels, clears input and records previousMenu, while input handlers such as
 * handleMainMenuInput and handleConfirmInput pick the next screen. A level is loaded in slices
 * across frames by loadStageAssets from packed resource files read through loadResource and
 * readResourceChunk; loadLevel then spawns actors, and each play frame runs the camera, the tile
 * cache, the script and the Actor updates. Tilesets become images through a built-in PNG encoder,
 * and a wrapping offscreen image caches the tiles around the camera. Progress, scores and settings
 * persist in a small record store, and the class also supplies the fixed-point vector and
 * collision helpers that actors call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and is read or written directly by other game classes. The instance
 * keeps only the paint guard and the menuTop and menuBaseY layout offsets, and its constructor
 * starts the game thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by saveGame before each write and stored as the first byte of the record; loading
     * restores it.
     */
    public static boolean progressSaved;
    /**
     * Level to resume from the main menu, or -1 for none. It is written when a campaign stage
     * starts loading and when a campaign stage is finished. It is stored as one byte, so -1
     * survives the round trip as 0xFF read back into a signed byte.
     */
    private static int savedStage = -1;
    /**
     * Difficulty paired with savedStage; a negative value makes main menu row 0 fall back to
     * difficulty 0.
     */
    private static int savedDifficulty = -1;
    /**
     * Raised when the campaign's level 4 is finished while difficultyCount is still below 4. The
     * ending screen blinks an extra line while it is set, and confirming there clears it.
     */
    private static boolean showBonusHint = false;
    /**
     * 0 until the store screen has been entered once; while it is 0 and the store is enabled, the
     * main menu blinks the store icon.
     */
    public static int storeVisited = 0;
    /**
     * Two-slot cache filled lazily by loadFont; slot 0 becomes textRenderer during boot.
     */
    static SpriteSheet[] fontSprites = new SpriteSheet[2];
    static SpriteSheet textRenderer;
    /**
     * Three actors created disabled at the end of spawnObjects, each with a different last
     * constructor argument.
     */
    public static Actor[] markers = new Actor[3];
    /**
     * String table indexed by fixed ids throughout the menus; changeScreen(19) fills it with
     * entries 0 to 66 of text chunk 0.
     */
    public static String[] texts;
    // Set by hideNotify and showNotify on the event thread while the game thread spins on it.
    static volatile boolean paused;
    /**
     * Counts updateState calls and wraps to 0 after 10000; blink effects test frameCounter % 10.
     */
    static int frameCounter;
    /**
     * Visible play area in 8.8 fixed point as left, top, right, bottom, rebuilt after every camera
     * update. Its height is 116 pixels: the 160-pixel screen minus the 20-pixel message bar and
     * the 24-pixel HUD.
     */
    static int[] viewBounds = new int[4];
    public static long lastHideTime = 0L;
    /**
     * Track to restart after the canvas is shown again, or -1; hideNotify sets it and showNotify
     * consumes it.
     */
    public static int pendingResume = -1;
    /**
     * Sum of real milliseconds between frames, including time spent in menus.
     */
    public static int elapsedMs;
    /**
     * Time the previous frame finished; run waits until 100 ms after it before measuring the next
     * delta.
     */
    public static long lastTick;
    /**
     * Incremented once per unpaused frame; the store icon blinks on frameNo % 4.
     */
    public static int frameNo;
    /**
     * Stops paint from re-entering while a frame is still being drawn.
     */
    private boolean painting;
    /**
     * Graphics of the paint call in progress, null between paints. Static drawing helpers use it,
     * and setClipRect checks it for null because it also runs outside paint.
     */
    public static Graphics g;
    /**
     * When the current intro page started; each page lasts 3000 ms.
     */
    private static long introStartTime;
    /**
     * Intro page: 0 shows the title image, 1 and 2 show pages of the wrapped intro text, and a
     * value above 2 leaves for screen 10.
     */
    private static int introStep;
    /**
     * Last drawn HUD values; -1 never matches a real value, so setting them to -1 forces each
     * counter to be redrawn.
     */
    private static int lastHealth = -1;
    /**
     * Set when entering play so the next frame repaints the whole HUD frame before the counters.
     */
    private static boolean hudDirty;
    private static int lastSupplies = -1;
    private static int lastAmmo = -1;
    /**
     * Text shown in the top 20-pixel bar; it falls back to entry currentLevel of the in-game text.
     */
    public static String hudMessage;
    /**
     * The top bar is repainted only on frames where this is set; drawHud clears it afterwards.
     */
    public static boolean messageDirty = true;
    /**
     * Frames left for a temporary message. It is decremented every play frame, so it goes negative
     * after expiring, and the bar style treats any value at or below 0 as the default text.
     */
    public static int messageTimer;
    /**
     * Object id a message points at, or -1; messageIndex holds the matching slot in Actor.objects,
     * or -1.
     */
    public static int messageTarget = -1;
    public static int messageIndex = -1;
    /**
     * Text ids of the game over rows; handleGameOverInput gives row 0 the checkpoint reload, row 1
     * the level restart and row 2 the quit to menu.
     */
    private static final int[] gameOverMenuIds = {16, 13, 14};
    /**
     * Current screen id; updateState and drawScreen switch on it, changeScreen sets it, and -1
     * ends the run loop.
     */
    public static int gameState;
    /**
     * Screen the pause menu returns to, saved by checkBackPressed.
     */
    public static int previousState;
    /**
     * Boot counter for screen 0: -1 loads the logos, then 22 idle frames pass before the sounds
     * and the font load.
     */
    static int loadStep = -1;
    public static boolean scriptControl;
    /**
     * Keys down as of the last updateInput, one bit per key as given by keyCodeToMask.
     */
    public static int heldKeys;
    public static int lastKeyCode;
    /**
     * Keys that became down this frame: present in keyBuffer now but absent from heldKeys before.
     */
    public static int pressedKeys;
    /**
     * Written by the key callbacks on the event thread and copied into heldKeys once per frame, so
     * game code sees a stable snapshot.
     */
    public static int keyBuffer;
    /**
     * Releases of keys the game thread has not yet seen as held; applied after one frame so a
     * quick tap is still reported as pressed.
     */
    public static int releasedKeys;
    /**
     * Frames during which key callbacks are ignored; counts down in updateInput.
     */
    public static int inputDelay;
    /**
     * ANDed into wasPressed and isKeyDown; -1 lets every key through.
     */
    private static int keyMask = -1;
    private static int lastRepeatKey;
    private static int repeatCount;
    private static long lastRepeatTime;
    /**
     * Key whose hold is being timed; holdTicks counts frames since it went down, incremented in
     * updateInput.
     */
    public static int holdKey;
    public static int holdTicks;
    /**
     * Entry count of the open resource pack. The last offset only marks an end, so there are
     * resourceCount - 1 readable entries.
     */
    static int resourceCount;
    /**
     * Index of the next streamed entry; a streamed pack can only move forward.
     */
    static int resourceCursor;
    static int[] resourceOffsets;
    /**
     * Every entry read into memory when the pack was opened with cacheAll; null in streaming mode.
     */
    static byte[][] resourceChunks;
    static InputStream resourceStream;
    /**
     * 0 follows the player and nearby targets, 1 follows the script camera, 2 runs a pan, and 3
     * heads for the hero, dropping to 0 once within one pixel.
     */
    public static int cameraMode;
    /**
     * Top-left pixel of the view in map coordinates, kept within 0..mapWidth*8-128 and
     * 0..mapHeight*8-116.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Last per-frame movement computed by moveCamera.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Position the camera eases toward.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Frames since the shake started, out of shakeDuration.
     */
    private static int shakeTicks;
    private static int shakeDuration;
    private static boolean shaking;
    /**
     * View rectangle grown by 30 pixels on each side, in 8.8 fixed point; its bottom edge is
     * measured from 160 rather than from 116.
     */
    static int[] cullBounds = new int[4];
    /**
     * Pan position in 16.16 fixed point, advanced by panStepX and panStepY each frame.
     */
    static int panX;
    static int panY;
    private static int panDeltaX;
    private static int panDeltaY;
    private static int panStepX;
    private static int panStepY;
    /**
     * Frames left in the current pan.
     */
    public static int panFrames;
    /**
     * Packed object records of the current level, read by spawnObjects.
     */
    public static byte[] objectData;
    /**
     * Counter with several uses: loading progress toward 100 on screen 2, the height of the black
     * bars that open at the start of play, and the slide-in countdown of the game over and results
     * screens.
     */
    public static int loadProgress;
    /**
     * Next entry of preloadOrder to load from the sprite pack; spriteLoadCursor is the next one to
     * turn into images.
     */
    public static int spriteLoadIndex;
    public static int spriteLoadCursor;
    public static final int[] preloadOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Per preloaded sprite: a negative value builds cached frames from the sheet's own data, while
     * a value of 0 or more names the first pack entry holding one PNG per frame.
     */
    public static final int[] preloadFirstFrame = {-1, -1, -2, -2, -2, -2, -2, -2, -2};
    /**
     * Tileset pack entries, indexed by level * 2 + layer; tileFlagChunkIds uses the same indexing
     * for the per-module flags.
     */
    static final int[] tilesetChunkIds = {0, 4, 0, 4, 2, 6, 0, 4, 2, 6};
    static final int[] tileFlagChunkIds = {1, 5, 1, 5, 3, 7, 1, 5, 3, 7};
    /**
     * Palette for each level and layer; only level 3 uses palette 1.
     */
    static final int[][] layerPalettes = {{0, 0}, {0, 0}, {0, 0}, {1, 1}, {0, 0}};
    /**
     * First map pack entry of each level; each layer uses three entries in a row: header, cell
     * data and per-cell flip flags.
     */
    static final int[] mapChunkBase = {0, 6, 12, 18, 24};
    public static int layerCount;
    private static SpriteSheet[] layerSprites;
    /**
     * Per layer: per-module flags after loading, then flags per map entry once remapTileFlags has
     * run.
     */
    public static byte[][] layerCollisionFlags;
    /**
     * Per layer: map entry number to tileset module, negative when the entry is empty.
     */
    public static short[][] layerIndex;
    /**
     * Per layer: one entry number per cell, row by row; 255 marks an empty cell.
     */
    public static byte[][] layerMapData;
    /**
     * Per layer: the packed tileset image and its mirrored copy, built by buildSpriteImages.
     */
    public static Image[][] layerImages;
    public static int[] layerWidths;
    public static int[] layerHeights;
    /**
     * Cell count of each layer, width times height.
     */
    public static int[] layerTileCounts;
    /**
     * Per cell of layer 0's map: two bits per layer, layer n at bits 2n and 2n+1; bit 0 of each
     * pair selects the mirrored tile image.
     */
    public static byte[] tileFlags;
    /**
     * Collision bits per cell, the OR of both layers' flags; isTileBlocked tests it against a flag
     * mask.
     */
    public static byte[] collisionMask;
    public static byte[] collisionBuffer;
    /**
     * Map size in 8-pixel tiles, taken from layer 0.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Camera position when the tile cache was last brought up to date; -1 marks it unknown.
     */
    static int cacheOriginX;
    static int cacheOriginY;
    /**
     * Camera tile when the cache was last updated; -1 in both this and cacheTileY marks the cache
     * invalid and forces a full redraw.
     */
    static int cacheTileX;
    static int cacheTileY;
    /**
     * Cache region origin, moved in 8-pixel steps so the 128x116 view stays inside a 144x136
     * window.
     */
    static int cacheRegionX;
    static int cacheRegionY;
    /**
     * Screen rectangle the offscreen tile cache is blitted into: the play area at 0,20 sized
     * 128x116.
     */
    static int offscreenX;
    static int offscreenY;
    static int offscreenW;
    static int offscreenH;
    /**
     * 144x136 tile cache that wraps in both directions: map pixel (x, y) is stored at (x % 144, y
     * % 136).
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Sprite sheets of the current level, indexed by sheet id; 50 slots.
     */
    public static SpriteSheet[] sprites;
    /**
     * Scripts of the current level, stored back to back after one leading byte.
     */
    static byte[] scriptData;
    /**
     * True while a script runs; updateCamera calls runScript once per frame while it is set.
     */
    static boolean scriptActive;
    static int scriptIndex;
    static int scriptStart;
    /**
     * Absolute end offset of the running script; scriptPc walks from scriptStart to it.
     */
    static int scriptEnd;
    static int scriptPc;
    /**
     * Count of opcodes executed by the running script.
     */
    static int scriptOps;
    /**
     * Frames still to wait before the next opcode.
     */
    static int scriptWait;
    /**
     * Script camera position in 8.8 fixed point, followed when cameraMode is 1.
     */
    static int scriptCamX;
    static int scriptCamY;
    /**
     * Where the script camera is heading, in 8.8 fixed point.
     */
    static int scriptCamTargetX;
    static int scriptCamTargetY;
    /**
     * Frames left for the script camera to reach its target.
     */
    static int scriptSteps;
    /**
     * Actors owned by the running script, addressed by opcode slot numbers 0..149.
     */
    static Actor[] scriptObjects;
    /**
     * Script variables, set by opcode 46 and added to animation numbers by opcode 27.
     */
    static int[] scriptVars;
    /**
     * Eight unit vectors in 8.8 fixed point, clockwise from up with y growing downward; 181 is 256
     * divided by the square root of 2, so the diagonals have unit length too.
     */
    public static final int[][] directionVectors = {
        {0, -256},
        {181, -181},
        {256, 0},
        {181, 181},
        {0, 256},
        {-181, 181},
        {-256, 0},
        {-181, -181},
    };
    /**
     * Zero point for direction8 when only one vector is given.
     */
    public static final int[] originVector = {0, 0};
    /**
     * Sine at 0, 9, 18 ... 90 degrees, scaled so 1.0 is 256; sinQuarter interpolates between
     * entries.
     */
    public static final int[] sinTable = {
        0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256
    };
    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static Image logoImage;
    public static Image titleImage;
    /**
     * Latest checkpoint in the layout described at saveCheckpoint; null makes a restart begin at
     * the level's start.
     */
    private static int[] checkpointData;
    public static final String[] cheatCodes = {"11", "12", "13", "14", "15", "16", "17", "18", "19", "21"};
    /**
     * Digits entered before the last 0 or # release, compared with cheatCodes after each paint.
     */
    public static String typedCheat;
    /**
     * Ring of 32 recent key releases, each stored as keyCode - 48, so digit keys give 0..9.
     */
    public static int[] keyHistory;
    public static boolean keyHistoryReady;
    public static int keyHistoryIndex;
    /**
     * Text index of the left soft key label, or -1 for none; rightSoftKeyLabel works the same way.
     */
    static int leftSoftKeyLabel = -1;
    static int rightSoftKeyLabel = -1;
    /**
     * Highlighted row of the current menu.
     */
    public static int menuSelection;
    /**
     * Level 0..4. Levels are played in the order 0, 1, 3, 2, 4, and 5 after the last one marks the
     * end of the campaign.
     */
    public static int currentLevel;
    /**
     * Screen that was current before the last changeScreen call.
     */
    public static int previousMenu;
    /**
     * 0 for the campaign, which saves progress; 1 for a single mission picked from the mission
     * menu; -1 before either.
     */
    public static int menuMode = -1;
    /**
     * Highest unlocked mission row; the mission menu shows unlockedLevels + 1 rows.
     */
    public static int unlockedLevels;
    /**
     * missionMenuIds is static, so it is set before this instance field: (160 - 12*5) / 2 = 50.
     */
    int menuTop = (160 - 12 * missionMenuIds.length) / 2;
    public static final int[] missionMenuIds = {33, 34, 35, 36, 37};
    /**
     * Difficulty rows offered; raised to 4 once the campaign's level 4 is finished, and kept in
     * the record.
     */
    public static int difficultyCount = 3;
    /**
     * Row chosen in the difficulty menu; it indexes bestScores and Actor.maxHealth and multiplies
     * the kill and pickup score.
     */
    public static int selectedDifficulty;
    public static final int[] difficultyMenuIds = {52, 53, 54, 55};
    /**
     * Best score per difficulty and level; -9999 marks no score yet.
     */
    public static int[][] bestScores = new int[4][5];
    /**
     * 3 asks the next paint of a screen that tests it to redraw its static background; that paint
     * then sets it to 0.
     */
    public static int redrawMode = 2;
    private static SpriteSheet menuBackground;
    private static SpriteSheet storeIcon;
    private static String helpText;
    public static String headerText;
    private static String creditsText;
    private static int creditsLines = 0;
    private static int creditsOffset = 0;
    public static int creditsSpeed = 1;
    /**
     * Optional per-row visibility for drawMenuList; null shows every row.
     */
    static boolean[] menuVisibility = null;
    /**
     * Text ids of the main menu rows in order; handleMainMenuInput gives each row its action.
     */
    public static final int[] mainMenuIds = {5, 4, 6, 7, 8, 9, 10, 11};
    /**
     * Whether a resume point exists; main menu row 0 is hidden and skipped without one.
     */
    public static boolean hasSavedStage = false;
    public static final int[] optionMenuIds = {4, 6, 7, 8, 9, 10, 11};
    /**
     * Label drawn instead of text 8, with the sound state appended.
     */
    public static String muteLabel = "";
    /**
     * (160 - 14 * 7) / 2 = 31; mainMenuTop is (160 - 14 * 8) / 2 = 24.
     */
    public static final int optionMenuTop = (160 - 14 * optionMenuIds.length) / 2;
    public static final int mainMenuTop = (160 - 14 * mainMenuIds.length) / 2;
    /**
     * 31 + 42 - 4 = 69, which is row 3 of the main menu (24 + 3 * 14 = 66) plus 3 pixels; without
     * a resume point the value is 24 + 2 * 14 + 3 = 55, row 3 drawn in the third slot.
     */
    public static final int storeIconYWithResume = optionMenuTop + 42 - 4;
    public static final int storeIconYWithoutResume = mainMenuTop + 28 + 3;
    /**
     * Text ids of the pause menu rows; handlePauseMenuInput gives each row its action.
     */
    static final int[] pauseMenuIds = {12, 8, 13, 9, 14, 15};
    int menuBaseY = 57;
    private static String introText;
    /**
     * Left edge that centres a sample string in the default font on the 128-pixel screen; every
     * mission title is drawn from it.
     */
    public static final int missionTitleX = (128 - Font.getDefaultFont().stringWidth("MISSION 5")) / 2;
    /**
     * Raw bytes of the loaded text chunk; textOffsets marks where each entry ends.
     */
    static byte[] textData;
    static short[] textOffsets;
    /**
     * Copy of the last setClipRect rectangle; drawTiledImage clips against it, since the Graphics
     * in use switches between the screen and the offscreen cache.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    /**
     * Output buffer of encodePng, allocated at 32768 bytes on first use and dropped after stage
     * loading.
     */
    static byte[] pngBuffer;
    static int pngPos = 0;
    /**
     * CRC-32 table filled by initCrcTable when the game thread starts, before any PNG is encoded.
     */
    public static int[] crcTable = new int[256];
    /**
     * Offset of the current PNG chunk's tag, where its CRC starts.
     */
    static int chunkStart;
    /**
     * Action confirmed on screen 21: 0 restarts the level, 1 quits to the main menu, 2 and 3 open
     * the requested address, 4 starts a new campaign.
     */
    private static int pendingAction;
    /**
     * Milliseconds spent on screen 3 during this level; it feeds the time bonus and the rank.
     */
    public static long elapsedTime;
    public static int killCount;
    public static int pickupCount;
    /**
     * Checkpoint reloads of this level, counted from the game over menu.
     */
    public static int restartCount;
    public static int rankCount;
    /**
     * Plays cue 1 on the next entry to the main menu, then clears.
     */
    public static boolean pendingStart = false;
    /**
     * Sound switch, asked on screen 10, toggled in the menus and kept in the record.
     */
    static boolean soundOn;
    /**
     * The single player; starting a different track closes it and creates a new one.
     */
    static Player musicPlayer;
    /**
     * Six MIDI tracks read at boot.
     */
    static byte[][] soundData;
    /**
     * Track the player was created for, or -1; resumeSound holds a track stopped by hideNotify.
     */
    static int currentSound = -1;
    static int resumeSound = -1;
    static int soundPriority = -1;
    static int soundCount;

    /**
     * Defaults applied before the record is read. -9999 sits below any score computeScore gives
     * for non-negative counts, so a first finish replaces it.
     */
    private static void resetProgress() {
        savedStage = -1;
        savedDifficulty = -1;
        unlockedLevels = 0;
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                bestScores[i][j] = -9999;
            }
        }
    }

    /**
     * Uses record 1 of store "GR". Seven single bytes come first (progressSaved, soundOn,
     * unlockedLevels, savedDifficulty, savedStage, difficultyCount, storeVisited), then the 4x5 bestScores as
     * little-endian ints: 87 bytes in all. Loading resets progress first, so an empty store leaves
     * the defaults. Errors are printed and dropped.
     */
    private static void persistGameRecords(boolean save) {
        byte[] buf;
        int pos;

        if (!save) {
            resetProgress();
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("GR", true);
            if (save) {
                // Only the first pos bytes of this buffer reach the store.
                buf = new byte[800];
                pos = 0;

                buf[pos++] = (byte) (progressSaved ? 1 : 0);
                buf[pos++] = (byte) (soundOn ? 1 : 0);
                // Each value is cut to one byte, so savedStage -1 is written as 0xFF and read back
                // as -1 by the sign-extending byte read below.
                buf[pos++] = (byte) unlockedLevels;
                buf[pos++] = (byte) savedDifficulty;
                buf[pos++] = (byte) (savedStage & 0xFF);
                buf[pos++] = (byte) difficultyCount;
                buf[pos++] = (byte) storeVisited;

                for (int i = 0; i < bestScores.length; i++) {
                    for (int j = 0; j < bestScores[i].length; j++) {
                        pos = writeIntLE(buf, pos, bestScores[i][j]);
                    }
                }

                // The first save creates record 1; later saves overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(buf, 0, pos);
                } else {
                    store.setRecord(1, buf, 0, pos);
                }
            } else if (store.getNumRecords() > 0) {
                // Record 1 is the only record this code adds.
                buf = store.getRecord(1);
                pos = 0;

                progressSaved = buf[pos++] != 0;
                soundOn = buf[pos++] != 0;
                // Bytes sign-extend here, which restores -1 for savedStage and savedDifficulty.
                unlockedLevels = buf[pos++];
                savedDifficulty = buf[pos++];
                savedStage = buf[pos++];
                difficultyCount = buf[pos++];
                storeVisited = buf[pos++];

                for (int i = 0; i < bestScores.length; i++) {
                    for (int j = 0; j < bestScores[i].length; j++) {
                        bestScores[i][j] = readIntLE(buf, pos);
                        pos += 4;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed on errors too: each open counts and must be matched by a close.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks progress as saved, then writes the whole record.
     */
    private static void saveGame() {
        progressSaved = true;
        persistGameRecords(true);
    }

    /**
     * Reads the record back; resetProgress runs first inside persistGameRecords, so fields missing
     * from the store keep their defaults.
     */
    private static void loadGame() throws Exception {
        persistGameRecords(false);
    }

    /**
     * run starts on a new thread as soon as the canvas is built and keeps going until gameState
     * becomes -1.
     */
    GameCanvas() {
        keyHistory = new int[32];
        keyHistoryReady = false;
        typedCheat = "";
        new Thread(this).start();
    }

    public final void enterFullScreen() {
        setFullScreenMode(true);
    }

    /**
     * Platform callback when the canvas is hidden: the game loop spins while paused is set, the
     * hero is told through onHide, and sound stops. pauseSound notes a playing track in
     * resumeSound for restoreMusic; pendingResume is then computed from currentSound as pauseSound
     * and stopSound leave it.
     */
    protected final void hideNotify() {
        paused = true;
        if (Actor.hero != null) {
            Actor.hero.onHide();
        }
        pauseSound();
        pendingResume = checkResumeWindow(currentSound);
        stopSound(currentSound);
    }

    /**
     * Returns the track to restart, or -1, depending on how long ago lastHideTime was. The cases
     * fall through: for index 0, once 3.2 s has passed the 22.5 s test is tried next, so 10 s
     * gives 1; for index 2 only the 4 s test applies.
     */
    private static int checkResumeWindow(int index) {
        switch (index) {
            case 0:
                if (System.currentTimeMillis() - lastHideTime < 3200L) {
                    return 0;
                }
            case 1:
                if (System.currentTimeMillis() - lastHideTime < 22500L) {
                    return 1;
                }
            case 2:
                if (System.currentTimeMillis() - lastHideTime < 4000L) {
                    return 2;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Platform callback when the canvas is shown again. Play is sent to the pause menu and the
     * pause menu returns to its first row; a full redraw is requested, the music stopped by
     * hideNotify restarts, and the tile cache is marked for a full rebuild on the next frame.
     */
    protected final void showNotify() {
        if (gameState == 3) {
            checkBackPressed(true);
            menuSelection = 0;
        } else if (gameState == 9) {
            menuSelection = 0;
        }

        redrawMode = 3;
        paused = false;
        restoreMusic();
        if (pendingResume != -1) {
            // Only track 1 is restarted from pendingResume; any other value is just cleared.
            if (pendingResume == 1) {
                playLoop(pendingResume, true);
            }
            pendingResume = -1;
        }
        resetCacheIndices();
    }

    /**
     * Saves campaign progress, asks the platform to open Store.pendingUrl and exits the
     * application; a failed request is ignored and the exit still happens.
     */
    private static void openRequestedUrl() {
        if (menuMode == 0) {
            saveGame();
        }

        try {
            GloftGRAW2.instance.platformRequest(Store.pendingUrl);
        } catch (Exception e) {
        }

        GloftGRAW2.exit();
    }

    /**
     * Game loop on its own thread at roughly 10 frames per second. Each frame reads input and
     * updates the current screen, then repaint and serviceRepaints draw it before the loop
     * continues, so the next update sees a finished frame.
     */
    public final void run() {
        frameNo = 0;
        lastTick = System.currentTimeMillis();
        // The CRC table must exist before buildSpriteImages encodes any PNG.
        initCrcTable();
        Store.init();

        while (gameState != -1) {
            try {
                // While hidden the loop spins without sleeping and without advancing lastTick.
                if (paused) {
                    continue;
                }

                frameNo++;
                updateInput();
                updateState();
                repaint();
                serviceRepaints();

                // A link request from Store ends the loop: gameState -1 stops it after this frame.
                if (Store.pendingUrl != null) {
                    gameState = -1;
                    openRequestedUrl();
                    Store.pendingUrl = null;
                }

                // Yields until 100 ms after the last tick, so a frame lasts at least 100 ms
                // including its own work.
                while (lastTick + 100L > System.currentTimeMillis()) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                }

                // delta is the whole frame time, work plus wait, so elapsedMs and elapsedTime
                // follow real time.
                long now = System.currentTimeMillis();
                int delta = (int) (now - lastTick);
                elapsedMs += delta;
                lastTick = now;

                // Only time in play counts toward the level clock. After a hide, showNotify moves
                // play to screen 9 first, so the long delta spanning the pause is not added.
                if (gameState == 3) {
                    elapsedTime += delta;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Campaign progress is written once more when the loop ends.
        if (menuMode == 0) {
            saveGame();
        }
    }

    /**
     * Platform paint callback: the Graphics is published in g for the static helpers and cleared
     * afterwards, and the cheat check runs after every paint.
     */
    public final void paint(Graphics gr) {
        if (painting) {
            return;
        }

        painting = true;
        g = gr;
        drawScreen();
        painting = false;
        g = null;
        checkCheatCodes();
    }

    /**
     * Runs during screen 19: every 3000 ms the next intro page appears. Entering page 1 wraps text
     * 39 to 122 pixels, splits it into pages of 11 lines and drops the title image; page 2 shows
     * the next of those pages; after page 2 comes the sound prompt, screen 10. The menu background
     * loads while pages 1 and 2 show.
     */
    private static void updateIntro() {
        if (introStep == 1) {
            loadMenuBackground(0, false);
        } else if (introStep == 2) {
            loadMenuBackground(1, true);
        }

        if (introStartTime + 3000L < System.currentTimeMillis()) {
            introStep++;
            introStartTime = System.currentTimeMillis();
            if (introStep == 1) {
                texts[39] = textRenderer.wrapText(texts[39], 122);
                SpriteSheet.paginate(texts[39], 11);
                titleImage = null;
            } else if (introStep == 2) {
                SpriteSheet.currentPage++;
            }
        }

        if (introStep > 2) {
            changeScreen(10);
        }
    }

    /**
     * Blacks out the bottom 20 pixels, where the soft key labels are drawn.
     */
    private static void clearStatusBar(Graphics gr) {
        gr.setColor(0);
        gr.setClip(0, 140, 128, 20);
        gr.fillRect(0, 140, 128, 20);
    }

    /**
     * Draws a title centred on x 64 at y 11.
     */
    private static void drawTitle(Graphics gr, String text) {
        textRenderer.drawText(gr, text, 64, 11, 17);
    }

    /**
     * Paints the current screen. Most screens paint their static parts only when redrawMode is 3
     * and repaint the changing parts every frame; the soft key labels are drawn last, over
     * everything.
     */
    private void drawScreen() {
        switch (gameState) {
            case 0:
                clearScreen();
                if (logoImage != null) {
                    g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2,
                                (160 - logoImage.getHeight()) / 2, 20);
                }
                break;
            // Loading screen: the mission title and wrapped intro text once, then the progress bar
            // every frame.
            case 2: {
                if (redrawMode == 3) {
                    clearScreen();
                    drawMissionTitle(g);
                    textRenderer.setLineSpacing(2);
                    textRenderer.drawMultiline(g, introText, 64, 44, 17);
                    redrawMode = 0;
                }

                g.setClip(29, 140, 80, 7);
                int oldColor = g.getColor();
                g.setColor(1143664);
                g.drawRect(29, 140, 70, 6);
                g.setColor(735562);
                g.drawRect(29, 141, 70, 4);
                g.setColor(2579513);
                g.drawRect(29, 142, 70, 2);
                g.setColor(8713708);
                // The filled line grows with loadProgress over 0..108: at 54 it is 34 of 68
                // pixels.
                g.drawLine(30, 143, 30 + (68 * loadProgress / 108), 143);
                textRenderer.drawText(g, texts[0], 64, 138, 17);
                g.setColor(oldColor);
                break;
            }
            // Play screen: the HUD, then the 116-pixel play area below the 20-pixel message bar,
            // clipped to 0,20,128,116.
            case 3: {
                if (hudDirty) {
                    drawHudBackground(g);
                }

                drawHud(g);
                g.setClip(0, 20, 128, 160 - 20 - 24);
                // Keeps the clip fields in step, since drawTiledImage clips against them rather
                // than against g.
                setClipRect(0, 20, 128, 160 - 20 - 24);
                drawTileBackground();
                g.setClip(0, 20, 128, 160 - 20 - 24);
                renderWorld();

                // While loadProgress is positive, black bars cover the view from top and bottom:
                // at 30 the top bar covers y 20..50 and the bottom bar y 106..136. loadProgress
                // falls by 5 each frame in updateCamera.
                if (loadProgress > 0) {
                    g.setClip(0, 20, 128, 160 - 20 - 24);
                    g.setColor(0);
                    g.fillRect(0, 20, 128, loadProgress);
                    g.fillRect(0, 160 - 20 - 4 - loadProgress, 128, loadProgress);
                }

                Actor.hero.drawOverlay();

                // The bands lie inside the play area: its clip is still set, and the HUD bars
                // around it are repainted only when their values change.
                if (Actor.screenMode == 3) {
                    g.setColor(0);
                    g.fillRect(0, 20, 128, 16);
                    g.fillRect(0, 160 - 24 - 16, 128, 16);
                }
                break;
            }
            case 4:
                drawGameOverScreen(g);
                break;
            case 5:
                drawResultsScreen(g);
                break;
            // Mission menu with one row per unlocked mission plus one.
            case 7:
                if (redrawMode == 3) {
                    drawBackgroundDialog(g, 1);
                    redrawMode = 0;
                }

                drawMenuList(g, missionMenuIds, unlockedLevels + 1, menuSelection, 64, menuTop, 15, 100);
                break;
            // Pause menu: on a full redraw the world tiles stay visible between black bands, then
            // the three-row window is drawn with fan marks above and below it.
            case 9:
                if (redrawMode == 3) {
                    clearBorders();
                    redrawMode = 0;
                }

                drawMenuItems(g, pauseMenuIds, pauseMenuIds.length, menuSelection, 64, menuBaseY, 15, 80);
                g.setClip(0, 20, 128, 160 - 20 - 24);
                drawSpokes(g, 35020, 64, menuBaseY - 10, menuBaseY - 4, 8);
                drawSpokes(g, 35020, 64, menuBaseY + 45 + 6, menuBaseY + 45, 8);
                g.setClip(0, 0, 128, 160);
                break;
            // Sound prompt: text 2 centred on black.
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0x00ffffff);
                setClipRect(0, 0, 128, 160);
                textRenderer.drawText(g, texts[2], 64, 80, 17);
                break;
            // Title screen: background each frame; the prompt blinks, shown on frames where
            // frameCounter % 10 is 6 to 9.
            case 11: {
                drawBackgroundDialog(g, 0);
                redrawMode = 0;

                if (frameCounter % 10 > 5) {
                    g.setColor(0);
                    g.fillRect(29, 128, 70, 12);
                    textRenderer.setPalette(2);
                    textRenderer.drawText(g, texts[3], 66, 137, 17);
                }
                break;
            }
            // Main menu. When the store was never visited its icon blinks beside the store row:
            // frame 0 on every fourth frame, frame 1 on the others.
            case 12:
                if (redrawMode == 3) {
                    drawBackgroundDialog(g, 1);
                    redrawMode = 0;
                }

                drawMainMenu(g, menuSelection);
                if (storeVisited == 0 && Store.enabled) {
                    // With item 0 hidden, the store row moves up one row.
                    int iconY = hasSavedStage ? storeIconYWithResume : storeIconYWithoutResume;
                    if (frameNo % 4 == 0) {
                        storeIcon.drawFrame(g, 0, 103, iconY, 0, 0, 8);
                    } else {
                        storeIcon.drawFrame(g, 1, 103, iconY, 0, 0, 8);
                    }
                }
                break;
            case 14:
                Store.paint(g);
                break;
            case 16:
                drawDifficultyMenu(g);
                break;
            case 17:
                drawCreditsScroll(g);
                break;
            case 18:
                drawHelpScreen(g, true);
                break;
            // Intro: page 0 shows text 57 under the title image; later pages draw the page of text
            // 39 chosen by SpriteSheet.currentPage.
            case 19:
                clearScreen();
                setClipRect(0, 0, 128, 160);
                textRenderer.setLineSpacing(4);

                if (introStep == 0) {
                    textRenderer.drawTextRange(g, texts[57], 0, texts[57].length(), 64, 85, 17, false);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(titleImage, 64, 28, 17);
                } else {
                    textRenderer.drawPage(g, texts[39], SpriteSheet.currentPage, 65, 85, 3);
                }
                break;
            case 20:
                drawHelpScreen(g, false);
                break;
            // Confirmation box over a background matching where it came from: the main menu panel
            // from 12, black from 4, and otherwise the pause screen with its bands and rows.
            case 21:
                if (previousMenu == 12 || previousMenu == 4) {
                    if (previousMenu == 12) {
                        drawBackgroundDialog(g, 1);
                    } else {
                        clearScreen();
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(5, 145, 118, 9);
                    clearStatusBar(g);
                    if (redrawMode == 3) {
                        clearBorders();
                        drawMenuItems(g, pauseMenuIds, pauseMenuIds.length, menuSelection, 64, menuBaseY, 15, 80);
                        redrawMode = 0;
                    }
                }

                g.setColor(0);
                g.setClip(14, 65, 102, 32);
                g.fillRect(14, 65, 100, 30);
                g.setColor(8713708);
                g.drawRect(14, 65, 100, 30);
                textRenderer.setPalette(0);
                textRenderer.drawText(g, texts[59], 64, 84, 3);
                clearStatusBar(g);
                break;
            // Ending screen: text 62 on black; the bonus hint blinks in red on frames where
            // frameCounter % 10 is 0 to 4.
            case 22:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                textRenderer.drawMultiline(g, texts[62], 64, 84, 3);

                if (showBonusHint && frameCounter % 10 < 5) {
                    g.setColor(0xFF0000);
                    setClipRect(0, 110, 128, 50);
                    textRenderer.drawMultiline(g, texts[58], 64, 140, 17);
                }
                break;
            default:
                clearScreen();
                break;
        }
        drawHudLabels(g);
    }

    /**
     * Draws a small downward arrow whose tip is at (x - 6, 158): a white outline with a green
     * inside.
     */
    private static void drawPointer(Graphics gr, int x) {
        gr.setColor(0x00ffffff);
        gr.drawLine(x - 9, 155, x - 3, 155);
        gr.drawLine(x - 8, 156, x - 4, 156);
        gr.drawLine(x - 7, 157, x - 5, 157);
        gr.drawLine(x - 6, 158, x - 6, 158);
        gr.setColor(0x00ff00);
        gr.drawLine(x - 8, 155, x - 4, 155);
        gr.drawLine(x - 7, 156, x - 5, 156);
        gr.drawLine(x - 6, 157, x - 6, 157);
    }

    /**
     * Full repaint of the HUD when play begins: clears the screen, hatches the bottom strip with a
     * grey grid, draws the HUD frame sprite, and resets the top message to the default text.
     */
    private static void drawHudBackground(Graphics gr) {
        // The cached values reset to -1 below, so drawHud repaints every counter on its next call.
        clearScreen();
        gr.setClip(0, 136, 128, 20);
        gr.setColor(0x606060);

        // Lines every 2 pixels; the clip 136..156 keeps them inside the HUD strip.
        for (int row = 0; row < 12; row++) {
            gr.drawLine(0, 136 + row * 2, 128, 136 + row * 2);
        }

        for (int col = 0; col < 64; col++) {
            gr.drawLine(col * 2, 136, col * 2, 160);
        }

        messageDirty = true;
        hudMessage = getText(0 + currentLevel);
        setClipRect(0, 0, 128, 160);
        sprites[6].drawAnimation(gr, 44, 0, 0, 136, 0, 0, 0);
        setClipRect(0, 0, 128, 160);
        gr.setColor(8912115);
        gr.drawRect(0, 136, 127, 19);
        gr.drawLine(22, 136, 22, 155);
        drawPointer(gr, 125);
        hudDirty = false;
        lastHealth = -1;
        lastSupplies = -1;
        lastAmmo = -1;
        // Leaves the clip on the play area for the world drawing that follows.
        setClipRect(0, 20, 128, 160 - 20 - 24);
    }

    /**
     * Updates the HUD each play frame, repainting each counter only when its value changed and the
     * top bar only when messageDirty is set.
     */
    private static void drawHud(Graphics gr) {
        if (lastHealth != Actor.player.health) {
            gr.setClip(0, 0, 128, 160);
            gr.setColor(0);
            gr.fillRect(43, 151, 84, 4);
            if (Actor.player.health != 0) {
                gr.setColor(3014400);
                // Bar length is 82 * health / maximum for the difficulty: half health draws x
                // 44..84, full health x 44..125.
                gr.drawLine(44, 152, 43 + (82 * Actor.player.health / Actor.maxHealth[selectedDifficulty]), 152);
                gr.setColor(1612292);
                gr.drawLine(44, 153, 43 + (82 * Actor.player.health / Actor.maxHealth[selectedDifficulty]), 153);
            }
            lastHealth = Actor.player.health;
        }

        if (lastAmmo != Actor.hero.ammo[1]) {
            gr.setClip(66, 140, 10, 7);
            gr.setColor(0x101010);
            gr.fillRect(66, 140, 10, 7);
            setClipRect(0, 0, 128, 160);
            textRenderer.drawText(gr, Actor.hero.ammo[1] + "", 66, 145, 20);
            lastAmmo = Actor.hero.ammo[1];
        }

        if (lastSupplies != Actor.hero.supplies[1]) {
            gr.setClip(114, 140, 10, 7);
            gr.setColor(0x101010);
            gr.fillRect(114, 140, 10, 7);
            setClipRect(0, 0, 128, 160);
            textRenderer.drawText(gr, Actor.hero.supplies[1] + "", 114, 145, 20);
            lastSupplies = Actor.hero.supplies[1];
        }

        // When a timed message runs out, the default text returns and the marker link is dropped.
        messageTimer--;
        if (messageTimer == 0) {
            messageDirty = true;
            messageTarget = -1;
            messageIndex = -1;
            hudMessage = getText(0 + currentLevel);
        }

        // A marked object that is gone or dead cuts the message short: timer 1 expires on the next
        // frame.
        if (messageIndex > 0 && (Actor.objects[messageIndex] == null || Actor.objects[messageIndex].health <= 0)) {
            messageTimer = 1;
        }

        if (messageDirty) {
            gr.setClip(0, 0, 128, 20);
            // The default text gets a black bar with a frame; a timed message gets a blue bar.
            if (messageTimer <= 0) {
                gr.setColor(0);
                gr.fillRect(0, 0, 128, 20);
                gr.setColor(8713708);
                gr.drawRect(0, 0, 127, 19);
            } else {
                gr.setColor(255);
                gr.fillRect(0, 0, 128, 20);
            }

            setClipRect(0, 0, 128, 20);
            if (hudMessage != null) {
                textRenderer.setLineSpacing(2);
                // Two-line text starts higher so both lines fit in the 20-pixel bar.
                if (textRenderer.countLineBreaks(hudMessage) > 0) {
                    textRenderer.drawMultiline(gr, hudMessage, 64, 9, 17);
                } else {
                    textRenderer.drawMultiline(gr, hudMessage, 64, 12, 17);
                }
            }
            messageDirty = false;
        }
        setClipRect(0, 20, 128, 160 - 20 - 24);
    }

    // value: low two decimal digits are the display time, the rest is the id of the object to mark
    public static void showMessage(int messageId, int value) {
        messageDirty = true;
        if (messageId < 0) {
            hudMessage = getText(0 + currentLevel);
        } else {
            hudMessage = getText(5 + messageId);
        }

        // Example: value 1230 shows the message for 30 frames and marks the object whose id is 12;
        // a value below 100 marks nothing.
        messageTimer = value % 100;
        messageTarget = value / 100;
        if (messageTarget <= 0) {
            messageTarget = -1;
            return;
        }

        for (int index = 0; index < Actor.objects.length; ++index) {
            if (Actor.objects[index] != null && Actor.objects[index].id == messageTarget) {
                // The marker goes 34 pixels above objects of type 100 and otherwise 8 pixels above
                // the top of their bounds; positions are 8.8 fixed point, hence the shifts. If
                // several objects share the id, the last one found is marked.
                int offsetY;
                if (Actor.objects[index].type == 100) {
                    offsetY = -34;
                } else {
                    offsetY = (Actor.objects[index].getBounds()[1] - Actor.objects[index].pos[1] >> 8) - 8;
                }

                Actor.marker.pos[0] = Actor.objects[index].pos[0] + 0;
                Actor.marker.pos[1] = Actor.objects[index].pos[1] + (offsetY << 8);
                Actor.marker.setAnimation(41);
                messageIndex = index;
            }
        }
    }

    /**
     * While loadProgress is positive the titles slide in; after that the black screen shows the
     * three-row menu.
     */
    private void drawGameOverScreen(Graphics gr) {
        if (loadProgress > 0) {
            drawTwoLineTitle(gr, texts[50], texts[65]);
            return;
        }

        setHudLabels(28, -1);
        gr.setColor(0);
        gr.fillRect(0, 0, 128, 160);
        spriteLoadCursor = 0;
        drawMenuList(gr, gameOverMenuIds, gameOverMenuIds.length, menuSelection, 64, 58, 15, 90);
    }

    /**
     * Row 0 reloads the level from the last checkpoint, or from its start when there is none; rows
     * 1 and 2 go through the confirmation screen. Input is dropped until the slide-in ends.
     */
    private void handleGameOverInput() {
        if (loadProgress > 0) {
            clearInput();
            return;
        }

        int input = readMenuInput(gameOverMenuIds.length);
        switch (input) {
            // 49184 is the select group: key codes -6 and -5 and the 5 key, by keyCodeToMask.
            case 49184:
                switch (menuSelection) {
                    case 0:
                        clearInput();
                        loadLevel(checkpointData);
                        ++restartCount;
                        System.out.println("s_restart_times" + restartCount);
                        return;
                    case 1:
                        clearInput();
                        setPendingAction(0);
                        return;
                    case 2:
                        setPendingAction(1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Animates two red lines onto the screen, using loadProgress as a countdown that this paint
     * lowers by 5. Above 80, black panels grow from the top and bottom edges with the lines at
     * their inner edges: at 150 each is 10 pixels. From 80 down the lines sit still at y 74 and
     * 80. Starting at 160, the slide lasts 32 paints.
     */
    private static void drawTwoLineTitle(Graphics gr, String line1, String line2) {
        int slideY = 160 - loadProgress;
        int x1 = (128 - Font.getDefaultFont().stringWidth(line1)) / 2;
        int x2 = (128 - Font.getDefaultFont().stringWidth(line2)) / 2;

        if (loadProgress > 80) {
            gr.setClip(0, 0, 128, slideY);
            gr.setColor(0);
            gr.fillRect(0, 0, 128, slideY);
            gr.setColor(0xFF0000);
            gr.drawString(line1, x1, slideY - 5, 36);
            gr.setClip(0, 160 - slideY, 128, slideY);
            gr.setColor(0);
            gr.fillRect(0, 160 - slideY, 128, slideY);
            gr.setColor(0xFF0000);
            gr.drawString(line2, x2, 160 - slideY - 3 + 6, 20);
        } else {
            gr.setClip(0, 0, 128, 160);
            gr.setColor(0);
            gr.fillRect(0, 0, 128, 160);
            gr.setColor(0xFF0000);
            gr.drawString(line1, x1, 74, 36);
            gr.drawString(line2, x2, 80, 20);
        }

        loadProgress -= 5;
    }

    /**
     * During the slide-in the world is still drawn behind the titles, so a loaded level is needed;
     * after it comes the statistics page. A single mission shows no left soft key, since it cannot
     * continue.
     */
    private void drawResultsScreen(Graphics gr) {
        if (loadProgress > 0) {
            gr.setClip(0, 20, 128, 160 - 20 - 24);
            drawTileBackground();
            gr.setClip(0, 20, 128, 160 - 20 - 24);
            renderWorld();
            drawTwoLineTitle(gr, texts[63], texts[64]);
            return;
        }

        if (menuMode == 1) {
            setHudLabels(-1, 27);
        } else {
            setHudLabels(29, 27);
        }

        gr.setColor(0);
        gr.fillRect(0, 0, 128, 160);
        gr.setColor(0x00ffffff);
        gr.drawLine(0, 1, 128, 1);
        gr.drawLine(0, 15, 128, 15);
        gr.setColor(255);
        gr.fillRect(0, 2, 128, 13);
        drawTitle(gr, texts[49]);
        drawResults(gr);
    }

    /**
     * Select continues the campaign: the next level, or after level 4 the ending screen. Back
     * leaves the level for the mission menu and sets pendingStart so cue 1 plays on the next visit
     * to the main menu.
     */
    private static void handleResultsInput() {
        if (loadProgress > 0) {
            clearInput();
            return;
        }

        if (wasPressed(49184) && menuMode != 1) {
            if (currentLevel < 4) {
                clearInput();
                advanceLevel();
                return;
            }
            changeScreen(22);
            releaseLevel();
            return;
        }

        if (wasPressed(65536)) {
            clearInput();
            releaseLevel();
            loadProgress = 0;
            menuSelection = 0;
            pendingStart = true;
            loadMenuBackground(1, true);
            changeScreen(7);
        }
    }

    /**
     * World coordinates are shifted down by 20 pixels to sit under the message bar. The secondary
     * effect is drawn only while the hero's ammo slot 1 is above 0.
     */
    private static void renderWorld() {
        Actor.drawWorld(g, cameraX - 0, cameraY - 20);
        if (Actor.primaryEffectOn) {
            Actor.primaryEffect.render();
        }

        if (Actor.secondaryEffectOn && Actor.hero.ammo[1] > 0) {
            Actor.secondaryEffect.render();
        }
    }

    private static void clearScreen() {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * Advances the current screen by one frame; the screen ids match those in drawScreen.
     */
    private void updateState() throws Exception {
        // Wraps so blink tests on frameCounter % 10 keep working.
        ++frameCounter;
        if (frameCounter > 10000) {
            frameCounter = 0;
        }

        switch (gameState) {
            case -1:
                openRequestedUrl();
                return;
            case 0:
                // Boot: logos load on the first frame, then 22 idle frames leave the logo up for
                // about 2.2 s before sounds and the font load. Every glyph frame is cached and the
                // raw font data freed.
                if (loadStep == -1) {
                    loadLogos();
                } else if (loadStep > 21) {
                    loadSounds();
                    textRenderer = loadFont(0);

                    for (int i = 0; i < textRenderer.frameCount; i++) {
                        textRenderer.cacheFrame(i, 0, -1, -1);
                    }

                    textRenderer.freeRawData();
                    logoImage = null;
                    changeScreen(19);
                    System.gc();
                }

                ++loadStep;
                return;
            case 1:
                clearInput();
                // Pages through SpriteSheet pages, keeping currentPage within 0..pageCount-1.
                // 15700 is codes -1 to -4 and keys 2, 4, 6 and 8; 5140 is -1, -3, 2 and 4; 10560
                // is -2, -4, 6 and 8.
                if (redrawMode != 0 && redrawMode != 3) {
                    if (wasPressed(16416)) {
                        changeScreen(2);
                    }

                    resetTimers();

                    if (wasPressed(15700)) {
                        if (wasPressed(5140)) {
                            SpriteSheet.currentPage--;
                        }

                        if (wasPressed(10560)) {
                            SpriteSheet.currentPage++;
                        }

                        if (SpriteSheet.currentPage < 0) {
                            SpriteSheet.currentPage = 0;
                            return;
                        }
                        if (SpriteSheet.currentPage >= SpriteSheet.pageCount) {
                            SpriteSheet.currentPage = SpriteSheet.pageCount - 1;
                            return;
                        }
                        redrawMode = 1;
                        return;
                    }
                    break;
                }

                if (wasPressed(-1)) {
                    redrawMode = 1;
                    return;
                }
                break;
            case 2:
                // Stage loading: below 100 each frame loads one slice; at 104 the run statistics
                // reset and the level starts, and startLevel switches to play through loadLevel.
                if (loadProgress < 100) {
                    loadStageAssets(currentLevel);
                    return;
                }

                if (loadProgress == 104) {
                    resetTimers();
                    startLevel();
                } else if (loadProgress == 108) {
                    changeScreen(3);
                    loadProgress = 58;
                }

                loadProgress += 4;
                return;
            case 3:
                // Back opens the pause menu and skips this frame's update.
                if (checkBackPressed(false)) {
                    return;
                }

                // Camera first, then timers, then the tile cache, script and actors in
                // updateCamera.
                updateCameraByMode();
                updateTimers();
                updateCamera();
                return;
            case 4:
                handleGameOverInput();
                return;
            case 5:
                handleResultsInput();
                return;
            case 7:
                handleLevelMenuInput();
                return;
            case 9:
                handlePauseMenuInput();
                return;
            case 10:
                // The left soft key turns sound on and plays the title cue; the right soft key
                // turns it off. loadGame runs first, so the answer overrides the stored sound
                // setting.
                if (wasPressed(32768)) {
                    loadGame();
                    soundOn = true;
                    playCue(1);
                    changeScreen(11);
                    return;
                }
                if (wasPressed(65536)) {
                    loadGame();
                    changeScreen(11);
                    soundOn = false;
                    return;
                }
                break;
            case 11:
                // The 5 key or code -5 leaves the title screen.
                if (!wasPressed(32) && !wasPressed(16384)) {
                    break;
                }
                changeScreen(12);
                return;
            case 12:
                handleMainMenuInput();
                return;
            case 14:
                handleStoreInput();
                break;
            case 16:
                handleDifficultyInput();
                return;
            case 17:
                handleCreditsInput();
                return;
            case 18:
                handleHelpInput();
                return;
            case 19:
                updateIntro();
                return;
            case 20:
                handlePauseHelpInput();
                return;
            case 21:
                handleConfirmInput();
                return;
            case 22:
                // Select on the ending screen opens the store.
                if (wasPressed(49184)) {
                    showBonusHint = false;
                    changeScreen(14);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the level's actors and starts play, from the beginning when state is null or from a
     * checkpoint. Actors are cleared before the collision mask and objects are rebuilt, and the
     * mask relies on remapTileFlags having run during loading. loadProgress 70 draws black bars
     * that open over 14 frames, input is blocked meanwhile, and camera mode 3 brings the view to
     * the hero.
     */
    private static void loadLevel(int[] state) {
        menuBackground = null;
        resetCacheIndices();
        stopScript();
        Actor.clearObjects();
        Actor.resetState();
        targetX = 0;
        buildCollisionMask();
        restoreState(state);
        Actor.prepareLevel();
        setInputDelay(0);
        loadProgress = 70;
        changeScreen(3);
        Actor.flashTimer = 0;
        setCameraMode(3);
        Actor.exitReached = false;
        scriptControl = false;
        Actor.onLevelStart();
    }

    /**
     * Per-frame play update: the tile cache follows the camera before anything is drawn, the black
     * bars shrink by 5 with input cleared while they do, then the script and every actor update.
     */
    private static void updateCamera() {
        setCameraPos(cameraX, cameraY);

        if (loadProgress > 0) {
            loadProgress -= 5;
            setInputDelay(0);
        }

        if (scriptActive) {
            runScript(false);
        }
        Actor.updateAll();
    }

    /**
     * Counts quick repeats of one key: the same key again within 300 ms adds one, so three taps
     * 200 ms apart give repeatCount 3; another key or a longer gap restarts at 1.
     */
    private static void trackKey(int keyBits) {
        if (lastRepeatKey == keyBits && System.currentTimeMillis() <= 300L + lastRepeatTime) {
            ++repeatCount;
        } else {
            lastRepeatKey = keyBits;
            repeatCount = 1;
        }

        lastRepeatTime = System.currentTimeMillis();
    }

    /**
     * True while a key in keyBits is the timed hold key and has been down for at least ticks
     * frames.
     */
    public static boolean isHeld(int keyBits, long ticks) {
        if ((holdKey & keyBits) != 0 && holdTicks >= ticks) {
            return true;
        }
        return false;
    }

    public static void resetHoldTicks() {
        holdTicks = 0;
    }

    private static void startHold(int keyBits) {
        holdKey = keyBits;
        holdTicks = 0;
    }

    /**
     * Stops timing only if the released key is the one being held.
     */
    private static void endHold(int keyBits) {
        if ((holdKey & keyBits) != 0) {
            holdKey = 0;
        }
    }

    public static void setKeyMask(int mask) {
        keyMask = mask;
    }

    /**
     * Once per frame, pressed bits become those in keyBuffer now but not held last frame. A key
     * pressed and released between two frames is seen as pressed and held on this frame, and the
     * deferred release removes it for the next.
     */
    private static void updateInput() {
        if (inputDelay > 0) {
            inputDelay--;
        }
        pressedKeys = ~heldKeys & keyBuffer;
        heldKeys = keyBuffer;
        keyBuffer &= ~releasedKeys;
        releasedKeys = 0;
        holdTicks++;
    }

    /**
     * Any bit shared by keyBits, the new presses and keyMask counts, so a multi-bit group such as
     * 49184 accepts any of its keys.
     */
    public static boolean wasPressed(int keyBits) {
        if ((pressedKeys & keyMask & keyBits) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyDown(int keyBits) {
        if ((heldKeys & keyMask & keyBits) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also drops any keys already buffered.
     */
    private static void setInputDelay(int frames) {
        inputDelay = frames;
        clearInput();
    }

    /**
     * Forgets current and buffered presses; screen changes call it so a key that opened a screen
     * does not also act on it.
     */
    public static void clearInput() {
        heldKeys = 0;
        pressedKeys = 0;
        keyBuffer = 0;
        lastKeyCode = 0;
    }

    /**
     * 0x3fde clears keys 1..4 and 6..9 and codes -1..-4, keeping key 0, key 5 and code -5.
     */
    public static void clearDirectionKeys() {
        heldKeys &= ~0x3fde;
        pressedKeys &= ~0x3fde;
        keyBuffer &= ~0x3fde;
        lastKeyCode &= ~0x3fde;
    }

    /**
     * Event-thread callback: records the key in keyBuffer for the next updateInput and starts
     * repeat and hold tracking. Ignored while inputDelay runs.
     */
    protected final void keyPressed(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        lastKeyCode = keyCode;
        int mask = keyCodeToMask(keyCode);
        keyBuffer |= mask;
        trackKey(mask);
        startHold(mask);
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Event-thread callback. A key already seen as held clears at once; one not yet seen is
     * deferred through releasedKeys. Every release is also appended to keyHistory, and releasing 0
     * or # marks the entry complete for checkCheatCodes.
     */
    protected final void keyReleased(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        int mask = keyCodeToMask(keyCode);
        lastKeyCode = 0;
        if ((heldKeys & mask) != 0) {
            keyBuffer &= ~mask;
        } else {
            releasedKeys |= mask;
        }
        endHold(mask);
        keyHistory[keyHistoryIndex] = keyToDigit(keyCode);
        if (keyCode == 48 || keyCode == 35) {
            keyHistoryReady = true;
        }
        keyHistoryIndex++;
        if (keyHistoryIndex >= keyHistory.length) {
            keyHistoryIndex = 0;
        }
    }

    /**
     * Keys 0..9 (codes 48..57) map to bits 0..9, codes -1..-7 to bits 10..16, code 23 to bit 17, *
     * to bit 18, # to bit 19, and codes 10 and 11 to bits 20 and 21; other codes map to 0 and have
     * no effect.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Resource pack: 16-bit entry count, then 32-bit offsets, then the entries
    static void loadResource(String name, boolean cacheAll) {
        closeResource();
        try {
            resourceStream = "".getClass().getResourceAsStream(name);
            // The count and the offsets are little-endian.
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (cacheAll) {
                resourceChunks = new byte[resourceCount][];
                // Entry i spans offsets[i] to offsets[i + 1], so the last offset only marks an
                // end.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceChunks[i] = new byte[size];
                        // read may return fewer bytes than asked; readFully repeats until full.
                        new DataInputStream(resourceStream).readFully(resourceChunks[i]);
                    }
                }
                // With every entry in memory the stream can be closed at once.
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Streaming mode keeps the stream open at entry 0; offsets count from there, so
                // reading entry k first skips offsets[k] - offsets[0] bytes.
                resourceCursor = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Closes the pack and drops its tables; readResourceChunk returns null afterwards because
     * resourceCount is 0.
     */
    static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        resourceOffsets = null;
        resourceChunks = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns entry index, or null when it is out of range, empty, already passed in streaming
     * mode, or unreadable. In streaming mode entries must be requested in ascending order; each
     * read leaves the stream at the start of entry index + 1.
     */
    static byte[] readResourceChunk(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceChunks == null) {
                try {
                    // streamed entries can only be read forward
                    if (index < resourceCursor) {
                        return null;
                    }
                    // skip may move less than asked, so it repeats until the gap is covered.
                    for (long skip = resourceOffsets[index] - resourceOffsets[resourceCursor]; skip > 0L; skip -= resourceStream.skip(skip)) {
                    }
                    data = new byte[size];
                    new DataInputStream(resourceStream).readFully(data);
                    resourceCursor = index + 1;
                } catch (Exception e) {
                }
                System.gc();
                return data;
            }
            data = resourceChunks[index];
            return data;
        }
        return null;
    }

    /**
     * Puts the camera on the hero at once, with no easing.
     */
    private static void resetCamera() {
        computeCameraTarget(true);
        snapCamera(targetX, targetY);
    }

    /**
     * Also invalidates the tile cache position so the next refresh redraws every tile.
     */
    private static void snapCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        targetX = x;
        targetY = y;
        cacheTileX = -1;
        cacheTileY = -1;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    /**
     * -1 cancels a running shake.
     */
    public static void startShake(int duration) {
        if (duration == -1) {
            stopShake();
            return;
        }
        shaking = true;
        shakeTicks = 0;
        shakeDuration = duration;
    }

    private static void stopShake() {
        shakeTicks = 0;
        shakeDuration = 0;
        shaking = false;
    }

    /**
     * Applies one frame of shake: a vertical damped sine of up to 5 pixels with a 4-frame period,
     * plus ±2 pixels of horizontal jitter, widened to ±4 with ±2 vertical while the player moves.
     * Example: duration 10 at tick 1 gives sin(90) = 256 and (5 * 9 * 256 >> 8) / 10 = 4 pixels
     * down.
     */
    private static void updateShake() {
        if (!shaking) {
            return;
        }
        int extra = 0;
        if (Actor.isPlayerMoving()) {
            extra = 2;
        }
        int wave = sin(90 * shakeTicks);
        int offsetY = (5 * (shakeDuration - shakeTicks) * wave >> 8) / shakeDuration;
        cameraX += randomRange(-(2 + extra), 2 + extra);
        cameraY = offsetY + cameraY + randomRange(-(0 + extra), 0 + extra);
        // The shaken camera is kept inside the map.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth * 8 - 128) {
            cameraX = mapWidth * 8 - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight * 8 - 116) {
            cameraY = mapHeight * 8 - 116;
        }
        shakeTicks++;
        if (shakeTicks > shakeDuration) {
            stopShake();
        }
    }

    // Centers the camera between the player and nearby targets, or uses the facing offset when none are near
    private static void computeCameraTarget(boolean followHero) {
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor actor;
            int[] delta;
            // A target counts when alive, visible, under 104 pixels away by approxDistance, and
            // within 115 pixels horizontally and 104 vertically; positions are 8.8 fixed point.
            if ((actor = Actor.activeActors[i]).health > 0 && actor.isVisibleTarget()
                    && vectorLength(delta = difference(Actor.player.pos, actor.pos)) >> 8 < 104
                    && Math.abs(delta[0] >> 8) < 115 && Math.abs(delta[1] >> 8) < 104) {
                sumX += actor.pos[0] >> 8;
                // Targets below the player are counted 24 pixels higher.
                if (delta[1] > 0) {
                    sumY += (actor.pos[1] >> 8) - 24;
                } else {
                    sumY += actor.pos[1] >> 8;
                }
                count++;
            }
        }
        if (count > 0) {
            int playerX = Actor.player.pos[0] >> 8;
            int playerY = Actor.player.pos[1] >> 8;
            // The view centre moves 45% of the way from the player toward the targets' average.
            // Example: player x 200 and average 300 give 200 + 45 - 64 = 181 as the left edge.
            int wantedX = playerX - (playerX - sumX / count) * 90 / 100 / 2 - 64;
            int wantedY = playerY - (playerY - sumY / count) * 90 / 100 / 2 - 58;
            // A target more than a view width away jumps; otherwise it closes a quarter of the gap
            // per frame.
            if (Math.abs(targetX - (Actor.player.pos[0] >> 8)) > 128) {
                targetX = wantedX;
            } else {
                targetX += (wantedX - targetX) * 2 / 8;
            }
            if (Math.abs(targetY - (Actor.player.pos[1] >> 8)) > 116) {
                targetY = wantedY;
            } else {
                targetY += (wantedY - targetY) * 2 / 8;
            }
            moveCamera(true, false);
        } else {
            // Without targets the view leads in the facing direction. Smoothing is cameraSmoothing
            // + 1, capped at 7, in eighths of the gap per frame, and the target moves only while
            // the player moves.
            int smoothing = Actor.cameraSmoothing;
            if (++smoothing >= 8) {
                smoothing = 7;
            }
            if (Actor.cameraFocus == 0) {
                int direction = Actor.player.direction;
                // cameraOffsets holds x, y pairs; direction / 2 * 2 picks the pair, so directions
                // 2 and 3 both use the entries at 2 and 3.
                int offsetX = Actor.cameraOffsets[direction / 2 * 2];
                int offsetY = Actor.cameraOffsets[direction / 2 * 2 + 1];
                // With the direction locked, the offset comes from lockedDirection: for 0 and 4 y
                // follows it and x uses entry 0; otherwise x follows it and y uses entry 3.
                if (Actor.directionLocked) {
                    if (Actor.lockedDirection != 4 && Actor.lockedDirection != 0) {
                        offsetY = Actor.cameraOffsets[3];
                        offsetX = Actor.cameraOffsets[Actor.lockedDirection / 2 * 2];
                    } else {
                        offsetY = Actor.cameraOffsets[Actor.lockedDirection / 2 * 2 + 1];
                        offsetX = Actor.cameraOffsets[0];
                    }
                }
                if (Math.abs(targetX - (Actor.player.pos[0] >> 8)) > 128) {
                    targetX = offsetX + (Actor.player.pos[0] >> 8);
                } else if (Actor.isPlayerMoving()) {
                    int wanted = offsetX + (Actor.player.pos[0] >> 8);
                    targetX += (wanted - targetX) * smoothing / 8;
                }
                if (Math.abs(targetY - (Actor.player.pos[1] >> 8)) > 116) {
                    targetY = offsetY + (Actor.player.pos[1] >> 8);
                } else if (Actor.isPlayerMoving()) {
                    int wanted = offsetY + (Actor.player.pos[1] >> 8);
                    targetY += (wanted - targetY) * smoothing / 8;
                }
            }
        }
        // Camera focus 1 or followHero centres the hero, overriding everything above.
        if (Actor.cameraFocus == 1 || followHero) {
            targetX = (Actor.hero.pos[0] >> 8) - 64;
            targetY = (Actor.hero.pos[1] >> 8) - 58;
        }
        // Clamped so the 128x116 view stays on the map.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + 128 > mapWidth * 8) {
            targetX = mapWidth * 8 - 128;
        }
        if (targetY < 0) {
            targetY = 0;
            return;
        }
        if (targetY + 116 > mapHeight * 8) {
            targetY = mapHeight * 8 - 116;
        }
    }

    /**
     * instant gives a step of 0, so the camera holds still that frame.
     */
    private static int cameraStep(int distance, boolean instant) {
        if (instant) {
            return 0;
        }
        return easeStep(distance);
    }

    /**
     * Eased step toward a distance in pixels: 20 or more moves 9; 5..19 moves a quarter plus 1 (12
     * moves 4); 2..4 move 1; 0 and 1 move their own size. The sign follows the distance.
     */
    private static int easeStep(int distance) {
        int sign;
        if (distance > 0) {
            sign = 1;
        } else if (distance == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        int step;
        if ((step = distance * sign) >= 20) {
            step = 9;
        } else if (step >= 5) {
            step = step * 25 / 100 + 1;
        } else if (step > 1) {
            step = 1;
        }
        return step * sign;
    }

    /**
     * Moves the camera toward the target, at once or by eased steps. The step on the shorter axis
     * is scaled by the ratio of the distances to keep the path roughly straight: dx 40 and dy 10
     * give steps 9 and 3 * 10 / 40 = 0.
     */
    private static void moveCamera(boolean smooth, boolean instant) {
        if (!smooth) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            cameraStepX = cameraStep(dx, instant);
            cameraStepY = cameraStep(dy, instant);
            if (Math.abs(dx) > Math.abs(dy)) {
                cameraStepY = cameraStepY * Math.abs(dy) / Math.abs(dx);
            } else if (dy != 0) {
                cameraStepX = cameraStepX * Math.abs(dx) / Math.abs(dy);
            }
            cameraX += cameraStepX;
            cameraY += cameraStepY;
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth * 8 - 128) {
            cameraX = mapWidth * 8 - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > mapHeight * 8 - 116) {
            cameraY = mapHeight * 8 - 116;
        }
    }

    /**
     * Runs the camera mode, applies shake, then rebuilds the view and cull rectangles for this
     * frame.
     */
    private static void updateCameraByMode() {
        switch (cameraMode) {
            case 0:
                computeCameraTarget(false);
                // Camera smoothing 0 makes the step zero, holding the view.
                moveCamera(true, Actor.cameraSmoothing == 0);
                break;
            case 1:
                targetX = fromFixed(scriptCamX);
                targetY = fromFixed(scriptCamY);
                moveCamera(false, false);
                break;
            case 2:
                updatePan();
                break;
            case 3:
                computeCameraTarget(true);
                moveCamera(true, false);
                // Mode 3 hands over to normal following once the camera is within one pixel of the
                // hero's target.
                if (Math.abs(targetX - cameraX) <= 1 && Math.abs(targetY - cameraY) <= 1) {
                    setCameraMode(0);
                }
                break;
            default:
                break;
        }
        updateShake();
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = cameraX + 128 << 8;
        viewBounds[3] = cameraY + 116 << 8;
        cullBounds[0] = cameraX - 30 << 8;
        cullBounds[1] = cameraY - 30 << 8;
        cullBounds[2] = cameraX + 128 + 30 << 8;
        cullBounds[3] = cameraY + 160 + 30 << 8;
    }

    /**
     * Starts a pan that brings (x, y) to the view centre, 64 and 58 pixels from the top-left, over
     * the given frames; 0 or fewer frames leaves the current pan. Steps are 16.16 fixed point
     * rounded down to an even value: 100 pixels over 10 frames gives 655360, 10 pixels a frame.
     */
    public static void startPan(int x, int y, int frames) {
        if (frames > 0) {
            panDeltaX = x - cameraX - 64;
            panDeltaY = y - cameraY - 58;
            panFrames = frames;
            panStepX = (panDeltaX << 16) / panFrames / 2 << 1;
            panStepY = (panDeltaY << 16) / panFrames / 2 << 1;
            panX = cameraX << 16;
            panY = cameraY << 16;
        }
    }

    /**
     * After the last step the camera stays at the pan's end, clamped to the map.
     */
    private static void updatePan() {
        if (panFrames > 0) {
            panX += panStepX;
            panY += panStepY;
            panFrames--;
        }
        cameraX = (short) (panX >> 16);
        cameraY = (short) (panY >> 16);
        cameraX = (short) Math.min(mapWidth * 8 - 128, cameraX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraY = (short) Math.min(mapHeight * 8 - 116, cameraY);
        cameraY = (short) Math.max(cameraY, 0);
    }

    // Loads one part of the stage per call; loadProgress tells which part comes next
    private static void loadStageAssets(int level) {
        // Collects garbage and yields briefly before each slice, keeping the heap low between
        // large allocations.
        System.gc();
        try {
            Thread.sleep(1L);
        } catch (Exception e) {
        }
        // Slice 0 saves campaign progress with this level as the resume point, then builds the
        // tileset images of both layers from pack /c, keeping each layer's per-module flags.
        if (loadProgress == 0) {
            if (menuMode == 0) {
                savedStage = currentLevel;
                savedDifficulty = selectedDifficulty;
                saveGame();
            }
            menuBackground = null;
            loadResource("/c", false);
            layerCount = 2;
            layerSprites = new SpriteSheet[layerCount];
            layerCollisionFlags = new byte[layerCount][];
            layerImages = new Image[layerCount][2];
            for (int layer = 0; layer < layerCount; layer++) {
                layerSprites[layer] = new SpriteSheet();
                int loadFlags = 0;
                if (layer == 2) {
                    loadFlags = 192;
                }
                // level * 2 + layer picks the tileset of this level and layer; the same index
                // picks its flags.
                layerSprites[layer].load(readResourceChunk(tilesetChunkIds[level * 2 + layer]), 0, loadFlags);
                layerSprites[layer].setPalette(layerPalettes[level][layer]);
                // Mirrored copies are built too, since tile flip bits can select them.
                buildSpriteImages(layerSprites[layer], layerImages[layer], true);
                layerSprites[layer].freeRawData();
                byte[] flags;
                // layerCollisionFlags holds per-module flags at this point; remapTileFlags at step 95
                // turns them into per-map-entry values.
                if ((flags = readResourceChunk(tileFlagChunkIds[level * 2 + layer])) != null) {
                    layerCollisionFlags[layer] = new byte[flags.length];
                    for (int i = 0; i < layerCollisionFlags[layer].length; i++) {
                        layerCollisionFlags[layer][i] = (byte) (flags[i] & 0xff);
                    }
                }
            }
            closeResource();
            loadProgress += 4;
            return;
        }
        // Slice 4 reads the object records and scripts from pack /b, two entries per level.
        if (loadProgress == 4) {
            loadResource("/b", false);
            objectData = readResourceChunk(level * 2);
            scriptData = readResourceChunk(level * 2 + 1);
            closeResource();
            loadProgress += 4;
            return;
        }
        // Slice 8 reads both map layers from pack /a. Each header holds width and height as
        // little-endian shorts, then an entry count byte and that many module indexes.
        if (loadProgress == 8) {
            layerMapData = new byte[layerCount][];
            layerIndex = new short[layerCount][];
            layerWidths = new int[layerCount];
            layerHeights = new int[layerCount];
            layerTileCounts = new int[layerCount];
            loadResource("/a", false);
            for (int layer = 0; layer < layerCount; layer++) {
                int chunk;
                byte[] header = readResourceChunk(chunk = mapChunkBase[level] + layer * 3);
                layerMapData[layer] = readResourceChunk(chunk + 1);
                layerWidths[layer] = readShortLE(header, 0);
                layerHeights[layer] = readShortLE(header, 2);
                layerTileCounts[layer] = layerWidths[layer] * layerHeights[layer];
                int indexCount = header[4] & 0xff;
                layerIndex[layer] = new short[indexCount];
                int i = 0;
                int pos = 5;
                while (i < indexCount) {
                    layerIndex[layer][i] = readShortLE(header, pos);
                    i++;
                    pos += 2;
                }
                // Layer 0's flip flags become tileFlags; later layers OR in their two bits at
                // layer * 2, so layer 1 uses bits 2 and 3.
                if (layer == 0) {
                    tileFlags = readResourceChunk(chunk + 2);
                } else {
                    byte[] layerFlags = readResourceChunk(chunk + 2);
                    for (int j = 0; j < layerFlags.length; j++) {
                        tileFlags[j] |= layerFlags[j] << layer * 2;
                    }
                }
            }
            closeResource();
            System.gc();
            // The map size comes from layer 0; other layers are addressed with layer 0's cell
            // numbers.
            mapWidth = layerWidths[0];
            mapHeight = layerHeights[0];
            sprites = new SpriteSheet[50];
            // Pack /spr stays open in streaming mode for the sprite slices.
            loadResource("/spr", false);
            loadProgress += 4;
            spriteLoadIndex = 0;
            spriteLoadCursor = 0;
            return;
        }
        // One sprite per frame, each adding an even share of what is left up to 60: from 12 with
        // nine sprites left, the first adds 48 / 9 = 5, and the last adds the remainder, ending at
        // exactly 60.
        if (loadProgress < 60) {
            loadSprite(preloadOrder[spriteLoadIndex]);
            loadProgress += (60 - loadProgress) / (preloadOrder.length - spriteLoadIndex++);
            return;
        }
        // Then one sprite per frame is turned into images the same way, ending at 90; only sheets
        // with flag bit 2 are processed.
        if (loadProgress < 90) {
            if ((sprites[preloadOrder[spriteLoadCursor]].flags & 2) != 0) {
                if (preloadFirstFrame[spriteLoadCursor] < 0) {
                    for (int i = 0; i < sprites[preloadOrder[spriteLoadCursor]].frameCount; i++) {
                        sprites[preloadOrder[spriteLoadCursor]].cacheFrame(i, 0, -1, -1);
                    }
                    sprites[preloadOrder[spriteLoadCursor]].freeRawData();
                } else {
                    if (sprites[preloadOrder[spriteLoadCursor]].frameImages == null) {
                        sprites[preloadOrder[spriteLoadCursor]].frameImages = new Image[sprites[preloadOrder[spriteLoadCursor]].frameCount][2];
                    }
                    for (int i = 0; i < sprites[preloadOrder[spriteLoadCursor]].frameCount; i++) {
                        byte[] png = readResourceChunk(preloadFirstFrame[spriteLoadCursor] + i);
                        sprites[preloadOrder[spriteLoadCursor]].frameImages[i][0] = Image.createImage(png, 0, png.length);
                    }
                }
            }
            loadProgress += (90 - loadProgress) / (preloadOrder.length - spriteLoadCursor++);
            return;
        }
        // Slice 90 drops the pack and the decode buffers, as no more images are built here; slice
        // 95 remaps the tile flags, reaching 100.
        if (loadProgress == 90) {
            closeResource();
            pngBuffer = null;
            SpriteSheet.decodeBuffer = null;
            SpriteSheet.decodeTable = null;
            loadProgress += 5;
            return;
        }
        if (loadProgress == 95) {
            remapTileFlags();
            loadProgress += 5;
        }
    }

    /**
     * The offscreen cache is created here, before play's first tile refresh draws into it;
     * Actor.initMap then receives the collision mask that loadLevel built.
     */
    private void startLevel() {
        cameraX = 0;
        cameraY = 0;
        createOffscreen();
        loadLevel(null);
        gameState = 3;
        Actor.initMap(mapWidth, mapHeight, 8, 8, collisionMask);
    }

    /**
     * Frees the map, the level's actors and its sprites.
     */
    private static void releaseLevel() {
        releaseMap();
        releaseActors();
        System.gc();
    }

    /**
     * Drops every map array and the offscreen cache; mapWidth and mapHeight return to 0.
     */
    private static void releaseMap() {
        layerSprites = null;
        layerCollisionFlags = null;
        layerIndex = null;
        layerMapData = null;
        layerImages = null;
        layerWidths = null;
        layerHeights = null;
        layerTileCounts = null;
        tileFlags = null;
        collisionMask = null;
        collisionBuffer = null;
        mapWidth = 0;
        mapHeight = 0;
        spriteLoadCursor = 0;
        Actor.releaseTiles();
        checkpointData = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    /**
     * Preloaded sheets lose their frame images before the sheet array is dropped.
     */
    private static void releaseActors() {
        Actor.hero = null;
        Actor.player = null;
        Actor.objects = null;
        Actor.clearObjects();
        Actor.releaseSprites();
        for (int i = 0; i < preloadOrder.length; i++) {
            sprites[preloadOrder[i]].frameImages = null;
        }
        sprites = null;
        objectData = null;
        checkpointData = null;
        Actor.primaryEffect = null;
        Actor.secondaryEffect = null;
        Actor.releaseAll();
    }

    // Object records: field count, then 16-bit fields (kind, slot, x, y, parameters...)
    private static void spawnObjects() {
        int pos = 0;
        // Up to 44 fields per record; fields past a record's count stay 0.
        int[] fields = new int[44];
        byte[] data = objectData;
        Actor.objects = new Actor[400];
        if (Actor.paths == null) {
            Actor.paths = new int[255][];
        }
        while (pos < data.length) {
            for (int i = 0; i < 44; i++) {
                fields[i] = 0;
            }
            int fieldCount = data[pos++] & 0xff;
            for (int i = 0; i < fieldCount; i++) {
                // Each field is a little-endian 16-bit value, sign-extended.
                fields[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int kind = fields[0];
            int slot = fields[1];
            int x = fields[2];
            int y = fields[3];
            int[] params = new int[fieldCount - 4];
            for (int i = 0; i < fieldCount - 4; i++) {
                params[i] = fields[i + 4];
            }
            // A kind 0 object whose constructed type is 1 is rebuilt as the player, and the camera
            // snaps to it.
            if (kind == 0) {
                Actor.objects[slot] = new Actor(kind, x, y, params);
                if (1 == Actor.objects[slot].type) {
                    Actor.objects[slot] = new Actor(kind, x, y, params);
                    Actor.player = Actor.objects[slot];
                    Actor.objects[slot].initAsPlayer();
                    resetCamera();
                }
            } else if (kind != 1 && kind != 4) {
                if (kind == 202) {
                    Actor.objects[slot] = new Actor(kind, x, y, params);
                } else if (kind == 106) {
                    Actor.objects[slot] = new Actor(6, x, y, params);
                } else if (kind == 302) {
                    Actor.objects[slot] = new Actor(6, x, y, params);
                } else if (kind == 107) {
                    Actor.objects[slot] = new Actor(8, x, y, params);
                } else if (kind == 100) {
                    if (slot < Actor.paths.length) {
                        Actor.paths[slot] = Actor.buildPath(x, y, params);
                    }
                } else if (kind == 103) {
                    Actor.objects[slot] = new Actor(2, x, y, params);
                    Actor.objects[slot].subtype = 9;
                } else {
                    Actor.objects[slot] = new Actor(kind, x, y, params);
                }
            } else {
                Actor.objects[slot] = new Actor(kind, x, y, params);
            }
            // An actor's id is its slot, which showMessage and the checkpoint bits rely on.
            if (Actor.objects[slot] != null) {
                Actor.objects[slot].id = slot;
            }
        }
        // Paths are linked in a second pass, after every path record has been read.
        if (Actor.objects != null) {
            for (int i = 0; i < Actor.objects.length; i++) {
                if (Actor.objects[i] != null && (Actor.objects[i].type == 100 || Actor.objects[i].type == 104)) {
                    Actor.objects[i].linkPath();
                }
            }
        }
        if (markers != null) {
            markers[0] = new Actor(6, 0, 0, 0, 0, 33);
            markers[1] = new Actor(6, 0, 0, 0, 0, 34);
            markers[2] = new Actor(6, 0, 0, 0, 0, 35);
            for (int i = 0; i < 3; i++) {
                markers[i].enabled = false;
            }
        }
        Actor.marker = new Actor(6, 0, 0, 0, 0, 0);
    }

    /**
     * id % 100 selects the sheet; ids 100..199 and negative ids give null. Example: 205 returns
     * sheet 5, 150 returns null.
     */
    public static SpriteSheet getSprite(int id) {
        if (id >= 0 && id % 100 < sprites.length && (id <= 99 || id >= 200)) {
            return sprites[id % 100];
        }
        return null;
    }

    /**
     * Loaded once per index from /font_spr and cached.
     */
    private static SpriteSheet loadFont(int index) {
        if (fontSprites[index] == null) {
            loadResource("/font_spr", false);
            fontSprites[index] = new SpriteSheet(index);
            fontSprites[index].load(readResourceChunk(index), 0);
            closeResource();
        }
        return fontSprites[index];
    }

    /**
     * Reads entry index of the open sprite pack; with a streamed pack, indexes must come in
     * ascending order, which preloadOrder keeps.
     */
    private static void loadSprite(int index) {
        if (sprites[index] == null) {
            sprites[index] = new SpriteSheet(index);
            sprites[index].load(readResourceChunk(index), 0);
        }
    }

    /**
     * Writes value little-endian and returns the position after it.
     */
    private static int writeIntLE(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        buf[pos++] = (byte) (value >>> 8 & 0xff);
        buf[pos++] = (byte) (value >>> 16 & 0xff);
        buf[pos++] = (byte) (value >>> 24 & 0xff);
        return pos;
    }

    /**
     * Little-endian 16-bit read, sign-extended by the short cast: bytes 0xFF 0xFF give -1.
     */
    private static short readShortLE(byte[] buf, int pos) {
        return (short) (buf[pos++] & 0xff | (buf[pos] & 0xff) << 8);
    }

    private static int readIntLE(byte[] buf, int pos) {
        return buf[pos++] & 0xff | (buf[pos++] & 0xff) << 8 | (buf[pos++] & 0xff) << 16 | (buf[pos] & 0xff) << 24;
    }

    /**
     * Each cell's collision value is the OR of both layers' flags; entries with a negative module
     * index count as empty. This must run after remapTileFlags, when layerCollisionFlags is indexed by map
     * entry. The buffer is sized by layer 0, so layer 1's map must be no longer.
     */
    private static void buildCollisionMask() {
        collisionBuffer = new byte[layerMapData[0].length];
        for (int i = 0; i < layerMapData[0].length; i++) {
            // The map byte is masked to 0..255 before indexing the per-entry tables.
            if (layerIndex[0][layerMapData[0][i] & 0xff] >= 0) {
                collisionBuffer[i] = layerCollisionFlags[0][layerMapData[0][i] & 0xff];
            } else {
                collisionBuffer[i] = 0;
            }
        }
        for (int i = 0; i < layerMapData[1].length; i++) {
            if (layerIndex[1][layerMapData[1][i] & 0xff] >= 0) {
                collisionBuffer[i] |= layerCollisionFlags[1][layerMapData[1][i] & 0xff];
            }
        }
        applyCollisionMask();
    }

    private static void applyCollisionMask() {
        collisionMask = collisionBuffer;
    }

    /**
     * Turns each layer's per-module flags into per-entry flags: entry i takes the flags of module
     * layerIndex[i]. Example: indexes {3, -1, 0} give {flags[3], 0, flags[0]}. A module past the
     * end of the source table leaves 0.
     */
    private static void remapTileFlags() {
        for (int layer = 0; layer < layerCount; layer++) {
            byte[] source = layerCollisionFlags[layer];
            layerCollisionFlags[layer] = new byte[layerIndex[layer].length];
            for (int i = 0; i < layerIndex[layer].length; i++) {
                if (layerIndex[layer][i] >= 0) {
                    try {
                        layerCollisionFlags[layer][i] = source[layerIndex[layer][i]];
                    } catch (Exception e) {
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Draws one layer of a cell given as a layer-0 cell number; column and row are recomputed with
     * this layer's width. Cells holding 255, entries whose flag is 64 and entries without a module
     * draw nothing.
     */
    private static void drawTileLayer(Graphics gr, int tile, int x, int y, int layer) {
        if (tile < 0) {
            return;
        }
        int column = tile % mapWidth;
        int row = tile / mapWidth;
        int cell;
        if ((cell = row * layerWidths[layer] + column) < 0) {
            return;
        }
        int entry;
        if ((entry = layerMapData[layer][cell] & 0xff) != 255 && layerCollisionFlags[layer][entry] != 64 && layerImages[layer] != null) {
            short module;
            if ((module = layerIndex[layer][entry]) < 0) {
                return;
            }
            // This layer's two flip bits in tileFlags are passed on; bit 0 picks the mirrored
            // image.
            drawTiledImage(gr, layerImages[layer], layerSprites[layer].moduleX[module], layerSprites[layer].moduleY[module], 8, 8,
                    tileFlags[cell] >> layer * 2 & 3, x, y);
        }
    }

    /**
     * Draws every layer of one cell, layer 0 first.
     */
    private static void drawTile(Graphics gr, int tile, int x, int y) {
        if (tile < 0) {
            return;
        }
        for (int layer = 0; layer < layerCount; layer++) {
            drawTileLayer(gr, tile, x, y, layer);
        }
    }

    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int flags) {
        return hasLineOfSight(x1, y1, x2, y2, flags, null);
    }

    // Steps along the line in half-tile steps; hit receives the last free point or the blocking point
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int flags, int[] hit) {
        if (hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Two samples per tile along the longer axis, plus one: dx 40 and dy 10 give 11 samples.
        // Coordinates run in 20.12 fixed point, and the start point itself is not tested.
        int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) << 1;
        steps++;
        int stepX = (dx << 12) / steps;
        int stepY = (dy << 12) / steps;
        int x = x1 << 12;
        int y = y1 << 12;
        for (int i = 0; i < steps; i++) {
            x += stepX;
            y += stepY;
            if (isBlockedAt(x >> 12, y >> 12, flags)) {
                if (hit != null) {
                    hit[0] = x >> 12;
                    hit[1] = y >> 12;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Tiles outside the map block only when flags include bit 4 or bit 8 (mask 0xc).
     */
    private static boolean isTileBlocked(int tileX, int tileY, int flags) {
        if (tileX >= 0 && tileX < layerWidths[0] && tileY >= 0 && tileY < layerHeights[0]) {
            int cell = tileY * layerWidths[0] + tileX;
            if ((collisionMask[cell] & flags) != 0) {
                return true;
            }
            return false;
        }
        if ((0xc & flags) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Pixel to tile by integer division by 8.
     */
    public static boolean isBlockedAt(int x, int y, int flags) {
        return isTileBlocked(x / 8, y / 8, flags);
    }

    /**
     * Free means bit 8 of the collision mask is clear.
     */
    public static boolean isTileFree(int tileX, int tileY) {
        if (!isTileBlocked(tileX, tileY, 8)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the tile cache invalid so the next refresh redraws it whole.
     */
    private static void resetCacheIndices() {
        cacheTileX = -1;
        cacheTileY = -1;
        cacheOriginX = -1;
        cacheOriginY = -1;
    }

    /**
     * 144x136 pixels is the 128x116 view plus 16 and 20 spare pixels, 18 by 17 tiles, enough to
     * hold a view that straddles tile edges.
     */
    private static void createOffscreen() {
        offscreenImage = Image.createImage(144, 136);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenX = 0;
        offscreenY = 20;
        offscreenW = 128;
        offscreenH = 116;
    }

    private static void setCameraPos(int x, int y) {
        refreshTileCache(x, y, null);
    }

    // Keeps the wrapping 144x136 offscreen tile cache in step with the camera, redrawing only new rows and columns
    static void refreshTileCache(int x, int y, Actor actor) {
        int tileX = x / 8;
        int tileY = y / 8;
        // Moves the region origin in 8-pixel steps until the view fits inside it.
        while (x + 128 > cacheRegionX + 144) {
            cacheRegionX += 8;
        }
        while (x < cacheRegionX && cacheRegionX > 0) {
            cacheRegionX -= 8;
        }
        while (y + 116 > cacheRegionY + 136) {
            cacheRegionY += 8;
        }
        while (y < cacheRegionY && cacheRegionY > 0) {
            cacheRegionY -= 8;
        }
        int oldTileX = cacheOriginX / 8;
        int oldTileY = cacheOriginY / 8;
        // Still within the same tile: only the origin is updated.
        if (tileX == cacheTileX && tileY == cacheTileY) {
            cacheOriginX = x;
            cacheOriginY = y;
            return;
        }
        // A first use, or a jump of 18 columns or 17 rows, redraws every tile in view.
        if (cacheTileX == -1 && cacheTileY == -1 || Math.abs(tileX - oldTileX) >= 18 || Math.abs(tileY - oldTileY) >= 17) {
            redrawTiles(tileX, tileY, tileX + 18, tileY + 17, actor);
        } else {
            // Otherwise only the newly exposed columns and then the newly exposed rows are
            // redrawn; a zero-width strip is widened by one tile in the direction of motion.
            int baseX = x >= cacheOriginX ? oldTileX : tileX;
            int baseY = y >= cacheOriginY ? oldTileY : tileY;
            int newX = tileX + oldTileX - baseX;
            int newY = tileY + oldTileY - baseY;
            int colFrom = cacheOriginX < x ? baseX + 18 : baseX;
            int colTo = colFrom - baseX + newX;
            if (colFrom == colTo) {
                if (x > cacheOriginX) {
                    colFrom--;
                } else if (x < cacheOriginX) {
                    colTo++;
                }
            }
            int rowFrom = cacheOriginY <= y ? newY : baseY;
            redrawTiles(colFrom, rowFrom, colTo, rowFrom + 17, actor);
            int stripLeft = newX;
            int stripRight = baseX + 18;
            int rowStart = cacheOriginY < y ? baseY + 17 : baseY;
            int rowEnd = cacheOriginY < y ? newY + 17 : newY;
            if (rowStart == rowEnd) {
                if (y > cacheOriginY) {
                    rowStart--;
                } else if (y < cacheOriginY) {
                    rowEnd++;
                }
            }
            redrawTiles(stripLeft, rowStart, stripRight, rowEnd, actor);
        }
        cacheTileX = tileX;
        cacheTileY = tileY;
        cacheOriginX = x;
        cacheOriginY = y;
    }

    /**
     * Redraws tiles left..right-1 by top..bottom-1, clamped to the map, at their wrapped spots in
     * the cache, then the scenery overlapping that area. With an actor given, tiles are skipped
     * and only that actor is drawn into the cache.
     */
    private static void redrawTiles(int left, int top, int right, int bottom, Actor actor) {
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (left != right && top != bottom) {
            if (actor == null) {
                offscreenGraphics.setClip(0, 0, 144, 136);
                setClipRect(0, 0, 144, 136);
                // Tile (col, row) goes to (col * 8 % 144, row * 8 % 136); 18 columns and 17 rows
                // fill the image exactly.
                for (int col = left; col < right; col++) {
                    int tile = col + top * mapWidth;
                    int drawX = col * 8 % 144;
                    for (int row = top; row < bottom; row++) {
                        int drawY = row * 8 % 136;
                        drawTile(offscreenGraphics, tile, drawX, drawY);
                        tile += mapWidth;
                    }
                }
            }
            int pixelX = left * 8;
            int pixelY = top * 8;
            int clipLeft = pixelX % 144;
            int clipWidth = (right - left) * 8;
            int originX = pixelX - clipLeft;
            // The area may wrap past the image's right or bottom edge, so it is drawn in up to
            // four passes; each wrapped pass shifts the drawing origin by 144 or 136 so map pixels
            // land at their wrapped spots.
            for (int pass = 0; pass < 2; pass++) {
                int clipTop = pixelY % 136;
                int clipHeight = (bottom - top) * 8;
                int originY = pixelY - clipTop;
                for (int rowPass = 0; rowPass < 2; rowPass++) {
                    offscreenGraphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                    int[] area = new int[4];
                    area[0] = left * 8 << 8;
                    area[2] = right * 8 << 8;
                    area[1] = top * 8 << 8;
                    area[3] = bottom * 8 << 8;
                    if (actor == null) {
                        for (int i = 0; i < Actor.sceneryCount; i++) {
                            if (Actor.scenery[i].visible && Actor.overlaps(Actor.scenery[i].bounds, area)) {
                                Actor.scenery[i].draw(offscreenGraphics, originX, originY);
                            }
                        }
                    } else {
                        actor.draw(offscreenGraphics, originX, originY);
                    }
                    if (clipTop + clipHeight <= 136) {
                        break;
                    }
                    originY += 136;
                    clipHeight -= 136 - clipTop;
                    clipTop = 0;
                }
                if (clipLeft + clipWidth <= 144) {
                    return;
                }
                originX += 144;
                clipWidth -= 144 - clipLeft;
                clipLeft = 0;
            }
        }
    }

    /**
     * Blits the wrapping cache in four pieces so the view reads in map order. Example: cameraX 200
     * gives offset 56, so image columns 56..143 fill screen x 0..87 and columns 0..55 fill x
     * 88..143, which the 128-pixel area clips.
     */
    private static void drawTileBackground() {
        int offsetX = cameraX % 144;
        int offsetY = cameraY % 136;
        int leftW = 144 - offsetX;
        int rightW = offsetX;
        int topH = 136 - offsetY;
        int bottomH = offsetY;
        blitOffscreen(0, 20, leftW, topH, 0 - offsetX, 20 - offsetY);
        blitOffscreen(0 + leftW, 20, rightW, topH, 0 + leftW, 20 - offsetY);
        blitOffscreen(0, 20 + topH, leftW, bottomH, 0 - offsetX, 20 + topH);
        blitOffscreen(0 + leftW, 20 + topH, rightW, bottomH, 0 + leftW, 20 + topH);
    }

    private static void blitOffscreen(int x, int y, int w, int h, int imageX, int imageY) {
        drawImageClipped(g, offscreenImage, offscreenX, offscreenY, offscreenW, offscreenH, x, y, w, h, imageX, imageY);
    }

    /**
     * Intersects the target rectangle with the area, clips to it and draws the whole image at
     * (imageX, imageY); nothing is drawn when the intersection is empty.
     */
    private static void drawImageClipped(Graphics gr, Image image, int areaX, int areaY, int areaW, int areaH, int x, int y,
            int w, int h, int imageX, int imageY) {
        if (x < areaX) {
            w = w - areaX + x;
            x = areaX;
        }
        if (y < areaY) {
            h = h - areaY + y;
            y = areaY;
        }
        if (x + w > areaX + areaW) {
            w = areaX + areaW - x;
        }
        if (y + h > areaY + areaH) {
            h = areaY + areaH - y;
        }
        if (w > 0 && h > 0) {
            gr.setClip(x, y, w, h);
            gr.drawImage(image, imageX, imageY, 20);
        }
    }

    /**
     * Starts script index of the level, or with a negative index clears the script camera move
     * without starting one. A new script gets fresh actor slots and variables, and the script
     * camera starts at the current camera.
     */
    static boolean startScript(int index) {
        if (!scriptActive) {
            scriptActive = true;
        }
        if (index < 0) {
            scriptIndex = -1;
            scriptCamTargetX = 0;
            scriptCamTargetY = 0;
            scriptSteps = 0;
            return false;
        }
        // scripts are stored one after another, each prefixed by its 16-bit length
        scriptIndex = 0;
        // Byte 0 is skipped; each header is a 16-bit little-endian length. Example: with script 0
        // of length 30, script 1's header sits at 1 + 2 + 30 = 33.
        scriptStart = 1;
        scriptEnd = readShortLE(scriptData, scriptStart);
        while (scriptIndex < index) {
            scriptIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = readShortLE(scriptData, scriptStart);
        }
        // From here scriptEnd is an absolute offset.
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPc = scriptStart;
        scriptOps = 0;
        scriptWait = 0;
        scriptCamTargetX = 0;
        scriptCamTargetY = 0;
        scriptSteps = 0;
        scriptObjects = new Actor[150];
        scriptVars = new int[32];
        scriptCamX = toFixed(cameraX);
        scriptCamY = toFixed(cameraY);
        return true;
    }

    /**
     * Drops the script's actors and variables.
     */
    static void stopScript() {
        if (!scriptActive) {
            return;
        }
        scriptActive = false;
        scriptObjects = null;
        scriptVars = null;
    }

    /**
     * Runs one frame of the active script: camera easing, script actor updates, then opcodes until
     * a wait, a wait for an animation, or the end. With skip true, frame waits end at once.
     */
    private static void runScript(boolean skip) {
        if (scriptPc == scriptEnd && scriptWait == 0) {
            stopScript();
            return;
        }
        // Each frame closes 1/scriptSteps of the remaining gap, landing on the target as the steps
        // run out: from 0 to 400 in 4 steps gives 100, 200, 300, 400.
        if (scriptSteps > 0) {
            scriptCamX = ((scriptSteps - 1) * scriptCamX + scriptCamTargetX) / scriptSteps;
            scriptCamY = ((scriptSteps - 1) * scriptCamY + scriptCamTargetY) / scriptSteps;
            scriptSteps--;
        }
        for (int i = 0; i < 150; i++) {
            Actor actor;
            // Actors with flag 0x20000000 are left frozen.
            if ((actor = scriptObjects[i]) != null && (actor.flags & 0x20000000) == 0) {
                actor.update();
                actor.animate();
            }
        }
        do {
            if (scriptWait > 0) {
                scriptWait--;
                if (skip) {
                    scriptWait = 0;
                    return;
                }
                return;
            }
            if (scriptPc >= scriptEnd) {
                return;
            }
            int opStart = scriptPc;
            byte op = scriptData[scriptPc++];
            scriptOps++;
            switch (op) {
                // Camera target x and y in pixels and a step count; 0 steps moves both the script
                // camera and the real camera at once.
                case 11: {
                    short x = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    int steps = scriptData[scriptPc++] & 0xff;
                    scriptCamTargetX = toFixed(x);
                    scriptCamTargetY = toFixed(y);
                    if (steps == 0) {
                        scriptCamX = scriptCamTargetX;
                        scriptCamY = scriptCamTargetY;
                    }
                    scriptSteps = steps;
                    if (steps == 0) {
                        snapCamera(fromFixed(scriptCamX), fromFixed(scriptCamY));
                    }
                    break;
                }
                // Creates an actor: slot, one ignored byte, kind, x and y as shorts, then one
                // parameter byte.
                case 21: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    scriptPc++;
                    int kind = scriptData[scriptPc++] & 0xff;
                    short x = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    int param = scriptData[scriptPc++] & 0xff;
                    scriptObjects[slot] = new Actor(kind, x, y, param);
                    break;
                }
                case 22: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    scriptObjects[slot] = null;
                    break;
                }
                // Opcodes 23 and 24 set and clear flag bits given as a little-endian int.
                case 23: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int bits = readIntLE(scriptData, scriptPc);
                    scriptPc += 4;
                    scriptObjects[slot].flags |= bits;
                    break;
                }
                case 24: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int bits = readIntLE(scriptData, scriptPc);
                    scriptPc += 4;
                    scriptObjects[slot].flags &= ~bits;
                    break;
                }
                case 26: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int animation = scriptData[scriptPc++] & 0xff;
                    scriptObjects[slot].setAnimation(animation);
                    break;
                }
                // Animation number plus the value of a script variable.
                case 27: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int animation = scriptData[scriptPc++] & 0xff;
                    int variable = scriptData[scriptPc++] & 0xff;
                    scriptObjects[slot].setAnimation(animation + scriptVars[variable]);
                    break;
                }
                // Skips one operand byte.
                case 29:
                    scriptPc++;
                    break;
                // Opcode 30 sets the position and 31 the destination, both converted from pixels
                // to 8.8 fixed point.
                case 30: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    short x = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    scriptObjects[slot].pos[0] = x << 8;
                    scriptObjects[slot].pos[1] = y << 8;
                    break;
                }
                case 31: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    short x = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShortLE(scriptData, scriptPc);
                    scriptPc += 2;
                    scriptObjects[slot].destX = x << 8;
                    scriptObjects[slot].destY = y << 8;
                    break;
                }
                case 33: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int value = scriptData[scriptPc++] & 0xff;
                    scriptObjects[slot].state = value;
                    break;
                }
                case 41: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    if (!skip && !scriptObjects[slot].isAnimDone()) {
                        // wait for the animation and repeat this instruction next frame
                        scriptPc = opStart;
                        scriptOps--;
                        return;
                    }
                    break;
                }
                // Pauses opcode execution for the given number of frames, counted down by the wait
                // test at the top of the loop.
                case 42:
                    scriptWait = scriptData[scriptPc++] & 0xff;
                    break;
                // Runs a game command with one argument byte; the commands are listed at
                // runScriptCommand.
                case 43:
                    runScriptCommand(scriptData[scriptPc++] & 0xff, scriptData[scriptPc++] & 0xff);
                    break;
                // Jumps to another script, which starts from its first opcode on the next frame.
                case 44:
                    startScript(scriptData[scriptPc++] & 0xff);
                    return;
                // Sets a script variable to a byte value.
                case 46: {
                    int variable = scriptData[scriptPc++] & 0xff;
                    int value = scriptData[scriptPc++] & 0xff;
                    scriptVars[variable] = value;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPc != scriptEnd);
    }

    /**
     * Command 5 starts a script; 0 begins or ends a cutscene or clears or sets player flag
     * 8388608; 2 sets camera mode 3, 1 or 0; 3 runs an Actor event; 7 and 8 enable and disable
     * groups; 9 and 10 set and clear scriptControl; 11 and 13 play a cue; 4, 6 and 12 do nothing.
     */
    private static void runScriptCommand(int command, int argument) {
        if (command == -1) {
            return;
        }
        if (command == 5) {
            startScript(argument);
            return;
        }
        if (command == 0) {
            switch (argument) {
                case 0:
                    Actor.beginCutscene();
                    return;
                case 1:
                    Actor.endCutscene();
                    return;
                case 2:
                    Actor.player.flags = clearFlag(Actor.player.flags, 8388608);
                    return;
                case 3:
                    Actor.player.flags = setFlag(Actor.player.flags, 8388608);
                    return;
                default:
                    return;
            }
        }
        if (command == 2) {
            switch (argument) {
                case 0:
                    setCameraMode(3);
                    return;
                case 1:
                    setCameraMode(1);
                    return;
                case 2:
                    setCameraMode(0);
                    return;
                default:
                    return;
            }
        }
        if (command == 3) {
            Actor.runEvent(argument);
            return;
        }
        if (command == 7) {
            Actor.enableGroup(argument);
            return;
        }
        if (command == 8) {
            Actor.disableGroup(argument);
            return;
        }
        if (command == 4) {
            return;
        }
        if (command == 6) {
            return;
        }
        if (command == 9) {
            scriptControl = true;
            return;
        }
        if (command == 10) {
            scriptControl = false;
            return;
        }
        if (command == 11) {
            playCue(argument);
            return;
        }
        if (command == 12) {
            return;
        }
        if (command == 13) {
            playCue(argument);
        }
    }

    /**
     * Product of two 8.8 values: 384 * 512 >> 8 = 768, so 1.5 times 2 gives 3.
     */
    private static int fixedMul(int a, int b) {
        return a * b >> 8;
    }

    /**
     * Quotient in 8.8: (512 << 8) / 256 = 512, so 2 divided by 1 gives 2.
     */
    private static int fixedDiv(int a, int b) {
        return (a << 8) / b;
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromFixed(int value) {
        return value >> 8;
    }

    private static int toFixed16(int value) {
        return value << 16;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] vector(int x, int y) {
        int[] v;
        setVector(v = newVector(), x, y);
        return v;
    }

    private static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final void addVector(int[] a, int[] b, int[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static final void subVector(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    /**
     * Returns a new vector a - b.
     */
    public static final int[] difference(int[] a, int[] b) {
        int[] out;
        (out = newVector())[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        return out;
    }

    /**
     * Scales the vector in place by an 8.8 factor.
     */
    public static final void scaleVector(int factor, int[] v) {
        v[0] = fixedMul(factor, v[0]);
        v[1] = fixedMul(factor, v[1]);
    }

    /**
     * 8.8 dot product; two unit vectors pointing the same way give 256.
     */
    public static final int dot(int[] a, int[] b) {
        return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
    }

    public static final int vectorLength(int[] v) {
        return approxDistance(v[0], v[1]);
    }

    /**
     * Scales to a length of about 256 using the approximate length; vectors shorter than 4 are
     * left alone rather than divided by a tiny length.
     */
    public static final void normalize(int[] v) {
        int length;
        if ((length = approxDistance(v[0], v[1])) < 4) {
            return;
        }
        v[0] = fixedDiv(v[0], length);
        v[1] = fixedDiv(v[1], length);
    }

    // Octagonal approximation of the euclidean length
    public static int approxDistance(int dx, int dy) {
        // Example: 300 and 400 give 700 - 150 - 75 + 18 = 493, against an exact 500.
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    // Swept box test: returns the entry time (8.8 fixed) of box moving by delta into box target, or -1
    public static int sweepTest(int[] box, int[] target, int[] delta) {
        // Boxes are left, top, right, bottom. On each moving axis the times are (box edge - target
        // edge) / delta in 16.16, intersected with 0..1; an axis without motion must already
        // overlap. Example: box x 0..10, target x 20..30 and delta -20 give 1.5 and 0.5, swapped
        // to 0.5..1.5, so the result is 0.5 in 8.8, 128.
        long enter = toFixed16(0);
        long exit = toFixed16(1);
        if (delta[0] == 0) {
            if (box[0] >= target[2] || box[2] <= target[0]) {
                return -1;
            }
        } else {
            long near = ((long) (box[0] - target[2]) << 16) / delta[0];
            long far = ((long) (box[2] - target[0]) << 16) / delta[0];
            if (near > far) {
                long swap = near;
                near = far;
                far = swap;
            }
            if (near > enter) {
                enter = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (enter > exit) {
                return -1;
            }
        }
        if (delta[1] == 0) {
            if (box[1] >= target[3] || box[3] <= target[1]) {
                return -1;
            }
        } else {
            long near = ((long) (box[1] - target[3]) << 16) / delta[1];
            long far = ((long) (box[3] - target[1]) << 16) / delta[1];
            if (near > far) {
                long swap = near;
                near = far;
                far = swap;
            }
            if (near > enter) {
                enter = near;
            }
            if (far < exit) {
                exit = far;
            }
            if (enter > exit) {
                return -1;
            }
        }
        return (int) (enter >> 8);
    }

    public static final int direction8(int[] v) {
        return direction8(v, originVector);
    }

    /**
     * Returns an index into directionVectors. A dot above 237, about 0.93 of 256, means within
     * about 22 degrees of an axis; otherwise the quadrant picks a diagonal. A zero vector gives 2.
     */
    public static int direction8(int[] to, int[] from) {
        int[] dir;
        normalize(dir = difference(to, from));
        int right = dot(directionVectors[2], dir);
        int down = dot(directionVectors[4], dir);
        int left = dot(directionVectors[6], dir);
        int up = dot(directionVectors[0], dir);
        if (right > 237) {
            return 2;
        }
        if (down > 237) {
            return 4;
        }
        if (left > 237) {
            return 6;
        }
        if (up > 237) {
            return 0;
        }
        if (right > 0 && down > 0) {
            return 3;
        }
        if (right > 0 && down < 0) {
            return 1;
        }
        if (right < 0 && down > 0) {
            return 5;
        }
        if (right < 0 && down < 0) {
            return 7;
        }
        return 2;
    }

    /**
     * Four-way version: a dot above 181, the cosine of 45 degrees in 8.8, picks the axis; a vector
     * with no dot above 181 gives 2.
     */
    public static int direction4(int[] to, int[] from) {
        int[] dir;
        normalize(dir = difference(to, from));
        int right = dot(directionVectors[2], dir);
        int down = dot(directionVectors[4], dir);
        int left = dot(directionVectors[6], dir);
        int up = dot(directionVectors[0], dir);
        if (right > 181) {
            return 2;
        }
        if (down > 181) {
            return 4;
        }
        if (left > 181) {
            return 6;
        }
        if (up > 181) {
            return 0;
        }
        return 2;
    }

    /**
     * Compares approxDistance, so the radius is octagonal rather than round.
     */
    public static boolean isWithin(int[] a, int[] b, int distance) {
        if (approxDistance(a[0] - b[0], a[1] - b[1]) < distance) {
            return true;
        }
        return false;
    }

    /**
     * Sine of an angle in degrees, scaled to 256; negative angles are wrapped first. Example: 30
     * degrees interpolates 116 + 3 * 34 / 9 = 127, close to the exact 128.
     */
    private static int sin(int angle) {
        int a;
        if ((a = angle % 360) < 0) {
            a += 360;
        }
        if (a <= 90) {
            return sinQuarter(a);
        }
        if (a <= 180) {
            return sinQuarter(180 - a);
        }
        if (a <= 270) {
            return -sinQuarter(a - 180);
        }
        return -sinQuarter(360 - a);
    }

    /**
     * Linear interpolation between 9-degree table entries, for 0..90 degrees.
     */
    private static int sinQuarter(int angle) {
        if (angle == 90) {
            return sinTable[10];
        }
        int index = angle / 9;
        int fraction = angle % 9;
        int span = sinTable[index + 1] - sinTable[index];
        return sinTable[index] + fraction * span / 9;
    }

    public static final boolean hasFlag(int value, int flag) {
        if ((value & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final int setFlag(int value, int flag) {
        return value | flag;
    }

    public static final int clearFlag(int value, int flag) {
        return value & ~flag;
    }

    /**
     * Random integer in min..max inclusive.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Failures leave the images null; screen 0 skips a missing logo.
     */
    private static void loadLogos() {
        try {
            logoImage = Image.createImage("/logo.png");
            titleImage = Image.createImage("/ubi_e700.png");
        } catch (Exception e) {
        }
    }

    /**
     * Edges count as inside; rect is left, top, right, bottom.
     */
    public static boolean containsPoint(int[] rect, int x, int y) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    // Layout: hero x, y, two slot values, flags, unused, score counters, then two bits per object
    public static void saveCheckpoint() {
        checkpointData = null;
        // 10 header ints plus one int per 16 objects: 400 objects need 10 + 25 + 1 = 36.
        checkpointData = new int[10 + Actor.objects.length / 16 + 1];
        checkpointData[0] = Actor.hero.pos[0];
        checkpointData[1] = Actor.hero.pos[1];
        checkpointData[2] = -1;
        checkpointData[3] = -1;
        checkpointData[4] = Actor.hero.flags;
        if (Actor.hero.ammo != null) {
            checkpointData[2] = Actor.hero.ammo[0];
            checkpointData[3] = Actor.hero.ammo[2];
        }
        checkpointData[8] = killCount;
        checkpointData[9] = pickupCount;
        // Object i uses bit 2 * (i % 16) and the one above it in word 10 + i / 16: the low bit
        // when health is not 0, the high bit when enabled. Example: object 37 uses word 12, bits
        // 10 and 11.
        for (int i = 0; i < Actor.objects.length; i++) {
            int word = 10 + i / 16;
            int shift = i * 2 % 32;
            Actor actor;
            if ((actor = Actor.objects[i]) != null) {
                if (actor.health != 0) {
                    checkpointData[word] |= 1 << shift;
                }
                if (actor.enabled) {
                    checkpointData[word] |= 2 << shift;
                }
            }
        }
    }

    /**
     * Reads bit 1 or bit 2 of an object's pair in checkpointData.
     */
    private static boolean checkpointBit(int objectIndex, int bit) {
        int word = 10 + objectIndex / 16;
        int shift = objectIndex * 2 % 32;
        if ((checkpointData[word] >> shift & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Spawns every object from the level data. With a checkpoint it restores the hero, counters
     * and ammo slot, then empties slots that were dead at the checkpoint and restores the enabled
     * state of the rest, leaving objects of type 0 as spawned. Finally each enabled object is
     * activated, and one failure does not stop the rest.
     */
    private static void restoreState(int[] state) {
        spawnObjects();
        if (state != null) {
            Actor.hero.pos[0] = state[0];
            Actor.hero.pos[1] = state[1];
            killCount = state[8];
            pickupCount = state[9];
            if (state[2] >= 0) {
                Actor.hero.flags = checkpointData[4];
                Actor.hero.setSlot(state[3], 2);
            }
            // The camera snaps to the restored hero position.
            resetCamera();
            for (int i = 0; i < 400; i++) {
                if (Actor.objects[i] == null || Actor.objects[i].type != 0) {
                    if (!checkpointBit(i, 1)) {
                        Actor.objects[i] = null;
                    } else {
                        Actor.objects[i].enabled = checkpointBit(i, 2);
                    }
                }
            }
        } else {
            // Without a checkpoint every object is back, so the counts start again too.
            resetScore();
        }
        for (int i = 0; i < 400; i++) {
            if (Actor.objects[i] != null) {
                try {
                    if (Actor.objects[i].enabled) {
                        Actor.objects[i].activate();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sets the sheet's palette, then draws one animation frame.
     */
    public static final void drawSprite(Graphics gr, int sprite, int animation, int frame, int x, int y, int palette, int flags) {
        sprites[sprite].setPalette(palette);
        sprites[sprite].drawAnimation(gr, animation, frame, x, y, flags, 0, 0);
    }

    /**
     * Counts the flash timer down to 0; when the hit timer runs out, the hit source and target are
     * forgotten.
     */
    private static void updateTimers() {
        Actor.flashTimer = Actor.flashTimer > 0 ? --Actor.flashTimer : 0;
        if (--Actor.hitTimer <= 0) {
            Actor.hitTimer = 0;
            Actor.hitSource = null;
            Actor.hitTarget = null;
        }
    }

    /**
     * Runs after each paint. When a 0 or # release completed an entry, the digits before that key
     * become typedCheat: releasing 1, 3, # gives 13 and toggles Actor.cheatEnabled. The history
     * index is reset, so each entry starts at slot 0.
     */
    private static void checkCheatCodes() {
        if (keyHistoryReady) {
            typedCheat = "";
            for (int i = 0; i < keyHistoryIndex - 1; i++) {
                typedCheat = typedCheat + Integer.toString(keyHistory[i]);
            }
            keyHistoryIndex = 0;
            keyHistoryReady = false;
        }
        if (typedCheat.equals(cheatCodes[2])) {
            if (Actor.hero != null) {
                Actor.cheatEnabled = !Actor.cheatEnabled;
            }
            typedCheat = "";
        }
        if (typedCheat.equals(cheatCodes[7])) {
            if (Actor.player != null) {
                Actor.player.setSlot(2, 2);
            }
            typedCheat = "";
        }
        if (typedCheat.equals(cheatCodes[8])) {
            // Results paint the world behind them, so only a loaded level can show them.
            if (Actor.player != null) {
                showResults();
            }
            typedCheat = "";
        }
        if (typedCheat.equals(cheatCodes[9])) {
            unlockedLevels = 4;
        }
    }

    /**
     * Plays cue 0 and starts the 160-step slide-in of the game over screen.
     */
    public static void showGameOver() {
        playCue(0);
        loadProgress = 160;
        changeScreen(4);
    }

    /**
     * Plays cue 2 and starts the slide-in of the results screen, which records progress and scores
     * on entry.
     */
    public static void showResults() {
        playCue(2);
        loadProgress = 160;
        changeScreen(5);
    }

    private static int keyToDigit(int keyCode) {
        return keyCode - 48;
    }

    /**
     * Stores text indexes for the soft key labels; -1 hides one.
     */
    private static void setHudLabels(int left, int right) {
        if (leftSoftKeyLabel == left && rightSoftKeyLabel == right) {
            return;
        }
        leftSoftKeyLabel = left;
        rightSoftKeyLabel = right;
    }

    /**
     * Left label at the bottom-left corner, right label at the bottom-right, over whatever the
     * screen drew.
     */
    private static void drawHudLabels(Graphics gr) {
        if (textRenderer == null) {
            return;
        }
        gr.setClip(0, 0, 128, 160);
        textRenderer.setPalette(0);
        if (leftSoftKeyLabel != -1) {
            textRenderer.drawText(gr, texts[leftSoftKeyLabel], 2, 160, 36);
        }
        if (rightSoftKeyLabel != -1) {
            textRenderer.drawText(gr, texts[rightSoftKeyLabel], 127, 160, 40);
        }
    }

    private static int readMenuInput(int count) {
        // In the main menu (12), item 0 is skipped without a saved game (hasSavedStage false),
        // and item 3 is skipped when Store is disabled. Selection wraps: going up from 0 with 8
        // items gives 7.
        if (wasPressed(1028)) {
            --menuSelection;
            if (!hasSavedStage && menuSelection == 0 && 12 == gameState) {
                --menuSelection;
            }

            if (!Store.enabled && menuSelection == 3 && 12 == gameState) {
                --menuSelection;
            }

            menuSelection = menuSelection < 0 ? count - 1 : menuSelection % count;
            return 1028;
        }
        // Down from row 7 without a save: 8 wraps to 0, and row 0 is then moved to 1.
        if (wasPressed(2304)) {
            ++menuSelection;
            if (!hasSavedStage && menuSelection == 0) {
                ++menuSelection;
            }

            if (!Store.enabled && menuSelection == 3 && 12 == gameState) {
                ++menuSelection;
            }

            menuSelection = menuSelection < 0 ? count - 1 : menuSelection % count;
            if (!hasSavedStage && menuSelection == 0 && 12 == gameState) {
                menuSelection = menuSelection == 0 ? 1 : menuSelection;
            }

            return 2304;
        }
        if (wasPressed(4112)) {
            return 4112;
        }
        if (wasPressed(8256)) {
            return 8256;
        }
        if (wasPressed(49184)) {
            return 49184;
        }
        if (wasPressed(65536)) {
            return 65536;
        }
        return 0;
    }

    /**
     * Rows list missions in play order, so row 2 is level 3 and row 3 is level 2; the difficulty
     * menu follows.
     */
    private static void handleLevelMenuInput() {
        int input = readMenuInput(unlockedLevels + 1);
        switch (input) {
            case 49184:
                if (menuSelection == 2) {
                    currentLevel = 3;
                } else if (menuSelection == 3) {
                    currentLevel = 2;
                } else {
                    currentLevel = menuSelection;
                }

                changeScreen(16);
                return;
            case 65536:
                changeScreen(12);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the level and loads the next one in play order 0, 1, 3, 2, 4; after level 4 the
     * ending screen comes instead.
     */
    private static void advanceLevel() {
        releaseLevel();
        loadProgress = 0;
        switch (currentLevel) {
            case 0:
                currentLevel = 1;
                break;
            case 1:
                currentLevel = 3;
                break;
            case 2:
                currentLevel = 4;
                break;
            case 3:
                currentLevel = 2;
                break;
            case 4:
                currentLevel = 5;
                break;
            default:
                break;
        }

        if (currentLevel >= 5) {
            changeScreen(22);
            return;
        }
        changeScreen(2);
    }

    /**
     * Switches screens: prepares the new screen's soft key labels and data, clears input and
     * records the old screen in previousMenu.
     */
    private static void changeScreen(int screen) {
        switch (screen) {
            case -1:
                setHudLabels(-1, -1);
                break;
            case 0:
                setHudLabels(-1, -1);
                break;
            case 1:
                redrawMode = 3;
                setHudLabels(-1, -1);
                break;
            // Loading screen: music stops, loading restarts at 0, and the level's intro text from
            // text chunk 2 is wrapped to 114 pixels.
            case 2:
                redrawMode = 3;
                stopMusic();
                loadProgress = 0;
                loadTextFile(2);
                introText = textRenderer.wrapText(getText(currentLevel + 0), 114);
                setHudLabels(-1, -1);
                break;
            // Play uses text chunk 1 for HUD messages; the whole HUD repaints on the next frame.
            case 3:
                loadTextFile(1);
                hudDirty = true;
                lastHealth = -1;
                setHudLabels(-1, -1);
                break;
            case 4:
                redrawMode = 3;
                menuSelection = 0;
                setHudLabels(-1, -1);
                break;
            // Results: in the campaign, the next level in play order becomes the resume point,
            // capped at 4, and the unlock count rises to match, also capped at 4. Example:
            // finishing level 3 gives reached 3 and resume level 2.
            case 5: {
                int reached = 0;
                if (menuMode == 0) {
                    int level = currentLevel;
                    switch (currentLevel) {
                        case 0:
                            reached = 1;
                            currentLevel = 1;
                            break;
                        case 1:
                            reached = 2;
                            currentLevel = 3;
                            break;
                        case 2:
                            reached = 4;
                            currentLevel = 4;
                            break;
                        case 3:
                            reached = 3;
                            currentLevel = 2;
                            break;
                        case 4:
                            reached = 5;
                            currentLevel = 5;
                            break;
                        default:
                            break;
                    }
                    savedStage = currentLevel > 4 ? 4 : currentLevel;
                    currentLevel = level;
                    savedDifficulty = selectedDifficulty;
                    if (currentLevel == 4 && difficultyCount < 4) {
                        showBonusHint = true;
                        difficultyCount = 4;
                    } else {
                        showBonusHint = false;
                    }
                }
                int unlocked = reached > 4 ? 4 : reached;
                unlockedLevels = unlockedLevels > unlocked ? unlockedLevels : unlocked;
                setHudLabels(-1, -1);
                // Keeps the highest score per difficulty and level.
                if (bestScores[selectedDifficulty][currentLevel] < computeScore()) {
                    bestScores[selectedDifficulty][currentLevel] = (int) computeScore();
                }
                // Progress is written on every finish, single missions included.
                saveGame();
                break;
            }
            case 6:
                break;
            case 7:
                // The mission menu plays single missions.
                menuMode = 1;
                redrawMode = 3;
                setHudLabels(28, 27);
                menuSelection = 0;
                break;
            case 9:
                redrawMode = 3;
                setHudLabels(28, 27);
                break;
            case 10:
                redrawMode = 3;
                setHudLabels(18, 19);
                break;
            case 11:
                redrawMode = 3;
                setHudLabels(-1, -1);
                break;
            case 12:
                redrawMode = 3;
                setHudLabels(28, -1);
                // A resume point enables menu item 0, and the cursor starts there only if it exists.
                hasSavedStage = savedStage != -1;
                if (storeVisited == 0 && Store.enabled) {
                    loadStoreIcon(true);
                }
                menuSelection = hasSavedStage ? 0 : 1;
                // The sound row shows text 25 or 26 after the colon, following soundOn.
                muteLabel = texts[8] + ": " + (soundOn ? texts[25] : texts[26]);
                if (pendingStart) {
                    playCue(1);
                    pendingStart = false;
                }
                // Campaign progress is saved on each return to the main menu.
                if (menuMode == 0) {
                    saveGame();
                }
                break;
            case 14:
                stopMusic();
                // Store.open receives entry 0 of the current text table.
                Store.open(texts[0]);
                gameState = 14;
                setHudLabels(-1, -1);
                // Entering the store sets storeVisited 1 and saves it, which hides the blinking icon
                // on screen 12 from then on.
                storeVisited = 1;
                saveGame();
                break;
            case 16:
                redrawMode = 3;
                setHudLabels(28, 27);
                menuSelection = 0;
                break;
            // The credits are wrapped to 123 pixels each time the screen opens.
            case 17:
                creditsText = textRenderer.wrapText(creditsText, 123);
                headerText = texts[10];
                setHudLabels(-1, 27);
                creditsLines = countLines(creditsText);
                break;
            // Help shows text 38 wrapped to 123 pixels in pages of 10 lines.
            case 18:
            case 20:
                setHudLabels(-1, 27);
                helpText = texts[38];
                headerText = texts[9];
                helpText = textRenderer.wrapText(helpText, 123);
                SpriteSheet.paginate(helpText, 10);
                break;
            // Boot step into the intro: the credits are built from text chunk 3 plus the built-in
            // lines, with the application version put in place of the first ^, or of the second
            // character when there is none; then entries 0..66 of text chunk 0 become the main
            // table.
            case 19: {
                loadTextFile(3);
                texts = getTextRange(0, 3);
                creditsText = texts[0] + texts[1] + texts[2] + texts[3];
                creditsText = creditsText + getCreditsText();
                // MIDlet-Version is the standard application descriptor attribute, read through
                // getAppProperty.
                String version = GloftGRAW2.instance.getAppProperty("MIDlet-Version");
                int marker;
                if ((marker = creditsText.indexOf("^")) < 0) {
                    marker = 1;
                }
                if (marker >= creditsText.length() - 1) {
                    marker = creditsText.length() - 2;
                }
                creditsText = creditsText.substring(0, marker) + " " + version + creditsText.substring(marker + 1);
                texts = null;
                loadTextFile(0);
                texts = getTextRange(0, 66);
                introStartTime = System.currentTimeMillis();
                break;
            }
            case 21:
                setHudLabels(18, 19);
                break;
            // The ending text is wrapped when the screen opens.
            case 22:
                setHudLabels(29, -1);
                texts[62] = textRenderer.wrapText(texts[62], 123);
                break;
            default:
                setHudLabels(-1, -1);
                break;
        }
        // Input is cleared so the key that changed screens does not act on the new one.
        clearInput();
        previousMenu = gameState;
        gameState = screen;
    }

    /**
     * Extra credit lines appended after those from the text file.
     */
    private static String getCreditsText() {
        return "\n\nPORT TEAM\n\nPRODUCER\nSAM RIVERS\n\nPROGRAMMER\nJORDAN LEE BLAKE\n\nQA MANAGER\nCASEY MOORE\n\nQA LEAD\nTAYLOR GREEN\nROBIN HALE\nMORGAN STONE\n\nQUALITY ASSURANCE\nJAMIE CROSS\nDREW PARKER\nKELLY WARD\nRILEY FOX\n\n";
    }

    private static void handleStoreInput() {
        // Maps key groups to codes 1..6 for Store.handleKey; a true result returns to the main
        // menu.
        int key = 0;
        if (wasPressed(49184)) {
            key = 5;
        } else if (wasPressed(65536)) {
            key = 6;
        } else if (wasPressed(1028)) {
            key = 1;
        } else if (wasPressed(2304)) {
            key = 2;
        } else if (wasPressed(4112)) {
            key = 3;
        } else if (wasPressed(8256)) {
            key = 4;
        }

        if (Store.handleKey(key)) {
            // loadLevel drops the menu background, so it may need reloading before the main menu.
            if (menuBackground == null) {
                loadMenuBackground(1, true);
            }

            pendingStart = true;
            changeScreen(12);
        }
    }

    /**
     * Centres the rows vertically: three rows start at (160 - 45) / 2 = 57, four at 50.
     */
    private void drawDifficultyMenu(Graphics gr) {
        int top = (160 - 15 * difficultyCount) / 2;
        drawBackgroundDialog(gr, 1);
        drawMenuList(gr, difficultyMenuIds, difficultyCount, menuSelection, 64, top, 15, 100);
    }

    private static void handleDifficultyInput() {
        int input = readMenuInput(difficultyCount);
        switch (input) {
            case 49184:
                // The chosen menu entry becomes selectedDifficulty, which also scales the score.
                selectedDifficulty = menuSelection;
                changeScreen(2);
                return;
            case 65536:
                // Backing out after the confirmation screen goes to the main menu instead of
                // back to it.
                if (21 == previousMenu) {
                    previousMenu = 12;
                }

                changeScreen(previousMenu);
                break;
            default:
                break;
        }
    }

    private void drawBackgroundDialog(Graphics gr, int mode) {
        drawPanel(gr, mode, 0, 0, 128, 160);
    }

    /**
     * Draws frame mode of the menu background centred on the screen with palette mode; a mode
     * above 1 is plain black, and nothing is drawn before the background has loaded.
     */
    private static void drawPanel(Graphics gr, int mode, int x, int y, int w, int h) {
        if (menuBackground == null) {
            return;
        }
        setClipRect(x, y, w, h);
        if (mode > 1) {
            gr.setColor(0);
            gr.fillRect(0, 0, 128, 160);
            return;
        }
        menuBackground.setPalette(mode);
        menuBackground.drawFrame(gr, mode, 64, 80, 0, 0, 3);
    }

    /**
     * Loads the menu background from entry 0 of /mm on first use, then caches the frame for mode;
     * a mode past the frame count or a sheet without frameData does nothing more.
     */
    private static void loadMenuBackground(int mode, boolean dropRawData) {
        if (menuBackground == null) {
            loadResource("/mm", false);
            menuBackground = new SpriteSheet();
            menuBackground.load(readResourceChunk(0), 0, 0);
            closeResource();
        }

        if (mode >= menuBackground.frameCount) {
            return;
        }

        menuBackground.setPalette(mode);
        if (menuBackground.frameData == null) {
            return;
        }

        menuBackground.cacheFrame(mode, 0, -1, -1);
        if (dropRawData) {
            menuBackground.freeRawData();
        }
    }

    private static void loadStoreIcon(boolean dropRawData) {
        if (storeIcon == null) {
            loadResource("/mm", false);
            storeIcon = new SpriteSheet();
            storeIcon.load(readResourceChunk(1), 0, 0);
            closeResource();
            storeIcon.setPalette(0);
            if (storeIcon.frameData == null) {
                return;
            }

            // The menu draws every frame, and freeing the raw data leaves only cached ones.
            for (int i = 0; i < storeIcon.frameCount; i++) {
                storeIcon.cacheFrame(i, 0, -1, -1);
            }
            if (dropRawData) {
                storeIcon.freeRawData();
            }
        }
    }

    /**
     * Help shows page 0 of the paginated help text under the header, over the black panel from the
     * main menu or a black screen from the pause menu.
     */
    private void drawHelpScreen(Graphics gr, boolean fromMainMenu) {
        if (fromMainMenu) {
            drawBackgroundDialog(gr, 2);
        } else {
            gr.setColor(0);
            gr.fillRect(0, 0, 128, 160);
        }

        gr.setClip(0, 0, 128, 160);
        drawTitle(gr, headerText);
        textRenderer.setPalette(0);
        textRenderer.drawPage(g, helpText, 0, 64, 80, 3);
    }

    /**
     * Scrolls the credits up by creditsSpeed pixels a frame from the bottom of the screen, then
     * covers the top and bottom 20 pixels with black bars and the header. The scroll restarts
     * after passing the text's lines plus 5 at 10 pixels each: 40 lines restart at offset 610.
     */
    private void drawCreditsScroll(Graphics gr) {
        drawBackgroundDialog(gr, 2);
        textRenderer.setLineSpacing(4);
        textRenderer.drawMultiline(gr, creditsText, 64, 160 - creditsOffset, 1);
        creditsOffset += creditsSpeed;
        if (creditsOffset - 160 >= (creditsLines + 5) * 10) {
            creditsOffset = 0;
        }

        gr.setColor(0);
        gr.setClip(0, 0, 128, 160);
        gr.fillRect(0, 0, 128, 20);
        gr.fillRect(0, 160 - 20, 128, 20);
        drawTitle(gr, headerText);
    }

    /**
     * Speed cycles through 1..4: down adds one, with 4 going to 1, and back also advances it
     * before returning to the main menu.
     */
    private static void handleCreditsInput() {
        if (wasPressed(65536)) {
            creditsSpeed = creditsSpeed % 4 + 1;
            changeScreen(12);
            creditsOffset = 0;
            return;
        }
        if (wasPressed(2304)) {
            creditsSpeed = creditsSpeed % 4 + 1;
            return;
        }
        if (wasPressed(1028)) {
            // One step back: 1 goes to 4.
            creditsSpeed = (creditsSpeed + 2) % 4 + 1;
        }
    }

    /**
     * Newlines plus one; an empty string counts as one line.
     */
    private static int countLines(String text) {
        int count = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }

        count++;
        return count;
    }

    private static void handleHelpInput() {
        if (wasPressed(65536)) {
            changeScreen(12);
        }
    }

    private static void handlePauseHelpInput() {
        if (wasPressed(65536)) {
            changeScreen(9);
        }
    }

    private void drawMainMenu(Graphics gr, int selection) {
        drawMenuList(gr, mainMenuIds, mainMenuIds.length, selection, 64, mainMenuTop, 14, 110);
    }

    /**
     * Wraps an index by one period: with first 0 and count 6, -1 gives 5 and 6 gives 0.
     */
    private static int wrapIndex(int first, int count, int index) {
        if (index < first) {
            index += count;
        } else if (index >= count + first) {
            index -= count;
        }

        return index;
    }

    // Shows all items when fewer than three, otherwise a three-item window centered on the selection
    private void drawMenuItems(Graphics gr, int[] ids, int count, int selection, int centerX, int startY, int spacing, int itemWidth) {
        if (count < 3) {
            for (int i = 0; i < count; i++) {
                drawMenuItem(gr, texts[ids[i]], centerX - (itemWidth >> 1), startY + i * spacing, itemWidth, menuSelection == i);
            }
        } else {
            int y = startY;

            // The window shows the rows before, at and after the selection, wrapping: on the
            // six-row pause menu, selection 0 shows rows 5, 0 and 1, and the middle row is drawn
            // selected.
            for (int i = 0; i < 3; i++) {
                String label = texts[ids[wrapIndex(0, count, selection + i - 1)]].equals(texts[8]) ? muteLabel : texts[ids[wrapIndex(0, count, selection + i - 1)]];
                drawMenuItem(gr, label, centerX - (itemWidth >> 1), y, itemWidth, 1 == i);
                y += spacing;
            }
        }
    }

    /**
     * Draws rows from startY, one per spacing, skipping rows hidden by menuVisibility without
     * using space. The sound row uses muteLabel, and on the main menu the store row gets the
     * highlight palette.
     */
    private void drawMenuList(Graphics gr, int[] ids, int count, int selection, int centerX, int startY, int spacing, int itemWidth) {
        int y = startY;

        for (int i = 0; i < count; i++) {
            if (menuVisibility != null && i < menuVisibility.length && !menuVisibility[i]) {
                continue;
            }

            // In the main menu, hidden items are jumped over without taking a row.
            if (12 == gameState) {
                if (!hasSavedStage && i == 0) {
                    i++;
                }

                if (!Store.enabled && i == 3) {
                    i++;
                }
            }

            String label = texts[ids[i]].equals(texts[8]) ? muteLabel : texts[ids[i]];
            if (Store.enabled && i == 3 && 12 == gameState) {
                drawMenuItemEx(gr, label, centerX - (itemWidth >> 1), y, itemWidth, selection == i, true);
            } else {
                drawMenuItem(gr, label, centerX - (itemWidth >> 1), y, itemWidth, selection == i);
            }

            y += spacing;
        }
    }

    private void drawMenuItem(Graphics gr, String text, int x, int y, int w, boolean selected) {
        drawMenuItemEx(gr, text, x, y, w, selected, false);
    }

    /**
     * Draws the button, then its label centred at y + 9; selected rows use palette 1, others
     * palette 0, or palette 2 when highlighted.
     */
    private void drawMenuItemEx(Graphics gr, String text, int x, int y, int w, boolean selected, boolean highlight) {
        drawButtonFrame(gr, x, y, w, selected);
        if (selected) {
            textRenderer.setPalette(1);
            gr.setColor(0xff0000);
        } else {
            textRenderer.setPalette(0);
            gr.setColor(0x88CC);
            if (highlight) {
                textRenderer.setPalette(2);
            }
        }

        setClipRect(0, 0, 128, 160);
        textRenderer.drawText(gr, text, x + (w >> 1), y + 9, 17);
    }

    /**
     * Draws a 12-pixel tall button with open corners and a 10-pixel fill, using one colour pair
     * when selected and another otherwise.
     */
    private static void drawButtonFrame(Graphics gr, int x, int y, int w, boolean selected) {
        int outerColor;
        if (selected) {
            outerColor = 0xff0000;
        } else {
            outerColor = 0x88CC;
        }

        int innerColor;
        if (selected) {
            innerColor = 4657175;
        } else {
            innerColor = 537417;
        }
        gr.setColor(outerColor);
        gr.setClip(x - 1, y - 1, w + 2, 14);
        gr.drawLine(x, y + 1, x, y + 12 - 2);
        gr.drawLine(x + 1, y, x + w - 2, y);
        gr.drawLine(x + 1, y + 12 - 1, x + w - 2, y + 12 - 1);
        gr.drawLine(x + w - 1, y + 1, x + w - 1, y + 12 - 2);
        gr.setColor(innerColor);
        gr.fillRect(x + 1, y + 1, w - 2, 10);
    }

    /**
     * Select on the main menu: row 0 resumes savedStage at savedDifficulty, or opens the mission
     * list without one; row 1 starts a new campaign at level 0, through a confirmation when a
     * resume point exists; rows 2 to 7 open the mission list, the store, the sound toggle, help,
     * credits and the exit confirmation.
     */
    private static void handleMainMenuInput() {
        int input = readMenuInput(mainMenuIds.length);
        switch (input) {
            case 49184:
                switch (menuSelection) {
                    case 0:
                        menuMode = 0;
                        if (savedStage >= 0) {
                            currentLevel = savedStage;
                            selectedDifficulty = savedDifficulty >= 0 ? savedDifficulty : 0;
                            changeScreen(2);
                            return;
                        }

                        changeScreen(7);
                        return;
                    case 1:
                        if (savedStage >= 0) {
                            setPendingAction(4);
                            return;
                        }
                        menuMode = 0;
                        currentLevel = 0;
                        changeScreen(16);
                        return;
                    case 2:
                        changeScreen(7);
                        return;
                    case 3:
                        changeScreen(14);
                        return;
                    case 4:
                        clearInput();
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopSound(currentSound);
                        } else {
                            playCue(1);
                        }

                        muteLabel = texts[8] + ": " + (soundOn ? texts[25] : texts[26]);
                        return;
                    case 5:
                        changeScreen(18);
                        return;
                    case 6:
                        changeScreen(17);
                        return;
                    case 7:
                        setPendingAction(3);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Row 0 and back resume the game; row 1 toggles sound; rows 2, 4 and 5 go through the
     * confirmation screen to restart, quit to the menu or open the requested address; row 3 shows
     * help.
     */
    private static void handlePauseMenuInput() {
        int input = readMenuInput(pauseMenuIds.length);
        switch (input) {
            case 49184:
                switch (menuSelection) {
                    case 0:
                        returnToPrevious();
                        break;
                    case 1:
                        clearInput();
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopSound(currentSound);
                        } else {
                            playCue(3);
                        }

                        muteLabel = texts[8] + ": " + (soundOn ? texts[25] : texts[26]);
                        break;
                    case 2:
                        setPendingAction(0);
                        break;
                    case 3:
                        changeScreen(20);
                        break;
                    case 4:
                        setPendingAction(1);
                        break;
                    case 5:
                        setPendingAction(2);
                        break;
                    default:
                        break;
                }
                return;
            case 65536:
                returnToPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * The mission number follows play order: level 3 is mission 3, level 2 is mission 4, and the
     * others are level + 1.
     */
    private static void drawMissionTitle(Graphics gr) {
        gr.setColor(0xff0000);
        int missionIndex;
        if (currentLevel == 3) {
            missionIndex = 3;
        } else if (currentLevel == 2) {
            missionIndex = 4;
        } else {
            missionIndex = 1 + currentLevel;
        }

        gr.drawString(texts[missionMenuIds[missionIndex - 1]], missionTitleX, 12, 0);
    }

    /**
     * Redraws the world tiles, then black bands over the top and bottom 30 pixels, leaving the
     * middle for the pause menu.
     */
    private static void clearBorders() {
        drawTileBackground();
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 30);
        g.fillRect(0, 160 - 30, 128, 30);
    }

    /**
     * Goes back to the screen saved when the pause menu opened, with the cursor on row 0.
     */
    private static void returnToPrevious() {
        menuSelection = 0;
        changeScreen(previousState);
    }

    /**
     * Opens the pause menu when back is pressed or force is set, remembering the current screen;
     * returns whether it opened.
     */
    private static boolean checkBackPressed(boolean force) {
        if (!wasPressed(65536) && !force) {
            return false;
        }
        menuSelection = 0;
        previousState = gameState;
        changeScreen(9);
        return true;
    }

    // Text entries are zero-separated; textOffsets holds the position of each separator
    private static void loadTextFile(int chunk) {
        textOffsets = null;
        textData = null;
        loadResource("/Game_text", false);
        textData = readResourceChunk(chunk);
        int count = 1;

        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                count++;
            }
        }

        // textOffsets[0] stays 0, so entry 0 starts at byte 0 and entry i right after separator i.
        // Example: bytes A B 0 C D 0 give offsets 0, 2, 5, so entry 0 is AB and entry 1 is CD.
        textOffsets = new short[count + 2];
        int entry = 0;

        for (short i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                ++entry;
                textOffsets[entry] = i;
            }
        }

        // The last slot holds the data length.
        textOffsets[count + 1] = (short) textData.length;
        closeResource();
    }

    /**
     * Returns entry index decoded as ISO-8859-1: an empty string when no text is loaded or the
     * index is negative or too large, null when decoding fails.
     */
    private static String getText(int index) {
        if (textData == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start;
            // The separator byte itself is skipped; entry 0 has none before it.
            if ((start = textOffsets[index] & 0xffff) != 0) {
                ++start;
            }

            int length;
            if ((length = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            try {
                return new String(textData, start, length, "ISO-8859-1");
            } catch (Exception e) {
                return null;
            }
        }
        return "";
    }

    /**
     * Inclusive range: 0..66 yields 67 strings.
     */
    private static String[] getTextRange(int start, int end) {
        String[] result = new String[end - start + 1];
        for (int i = start; i <= end; i++) {
            result[i - start] = getText(i);
        }

        return result;
    }

    /**
     * Draws one module from a packed sheet image: the whole image is placed so the module's origin
     * lands on dst, with the clip trimmed to the module and to the clip fields. Bit 0 of flipFlags
     * uses the mirrored image, where each module is mirrored in place at the same coordinates;
     * nothing is drawn if that image is missing.
     */
    private static void drawTiledImage(Graphics gr, Image[] images, int srcX, int srcY, int srcW, int srcH, int flipFlags, int dstX, int dstY) {
        if (dstX >= clipX + clipW || dstY >= clipY + clipH || dstX + srcW < clipX || dstY + srcH < clipY) {
            return;
        }

        int finalX = dstX;
        int finalY = dstY;
        int drawW = srcW;
        int drawH = srcH;

        if (dstX < clipX) {
            finalX = clipX;
            drawW += dstX - clipX;
        }

        if (dstY < clipY) {
            finalY = clipY;
            drawH += dstY - clipY;
        }

        if (finalX + drawW > clipX + clipW) {
            drawW = clipX + clipW - finalX;
        }

        if (finalY + drawH > clipY + clipH) {
            drawH = clipY + clipH - finalY;
        }

        gr.setClip(finalX, finalY, drawW, drawH);
        if (0 != (flipFlags & 1)) {
            if (images[1] != null) {
                gr.drawImage(images[1], dstX - srcX, dstY - srcY, 0);
            }
        } else {
            gr.drawImage(images[0], dstX - srcX, dstY - srcY, 0);
        }
    }

    /**
     * Sets the clip on g while painting and records it in the clip fields in every case, so they
     * also hold while drawing offscreen.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        if (g != null) {
            g.setClip(x, y, w, h);
        }

        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    // Packs all modules of a sheet into one image; the second image holds each module mirrored in place
    private static void buildSpriteImages(SpriteSheet sheet, Image[] out, boolean includeMirrored) {
        int maxW = 0;
        int maxH = 0;

        // The sheet image is the bounding box of all modules; each byte of pixels is a palette
        // index.
        for (int i = 0; i < sheet.moduleCount; i++) {
            int right = (sheet.moduleX[i] & 0xff) + (sheet.moduleW[i] & 0xff);
            int bottom = (sheet.moduleY[i] & 0xff) + (sheet.moduleH[i] & 0xff);
            maxW = right > maxW ? right : maxW;
            maxH = bottom > maxH ? bottom : maxH;
        }

        byte[] pixels = new byte[maxW * maxH];

        for (int i = 0; i < sheet.moduleCount; i++) {
            copyRegion(pixels, sheet.getModulePixels(i), sheet.moduleX[i] & 0xff, sheet.moduleY[i] & 0xff, maxW, 0, 0,
                    sheet.moduleW[i] & 0xff, sheet.moduleH[i] & 0xff);
        }

        // pngPos is reset so the image starts at the front of pngBuffer.
        pngPos = 0;
        encodePng(sheet.palettes[sheet.currentPalette], false, pixels, maxW, maxH, 0);
        out[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);
        if (!includeMirrored) {
            return;
        }

        // Mirroring each module in place keeps the module coordinates valid for the second image.
        for (int i = 0; i < sheet.moduleCount; i++) {
            flipRows(pixels, sheet.moduleX[i] & 0xff, sheet.moduleY[i] & 0xff, maxW, sheet.moduleW[i] & 0xff, sheet.moduleH[i] & 0xff);
        }

        pngPos = 0;
        encodePng(sheet.palettes[sheet.currentPalette], false, pixels, maxW, maxH, 0);
        out[1] = Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    /**
     * Copies a w by h block from a source w pixels wide into dst at (dstX, dstY), row by row.
     */
    private static void copyRegion(byte[] dst, byte[] src, int dstX, int dstY, int dstStride, int srcX, int srcY, int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(src, srcX + (row + srcY) * w, dst, (dstY + row) * dstStride + dstX, w);
        }
    }

    /**
     * Reverses each row of a w by h block in place; the middle column of an odd width stays put.
     */
    private static void flipRows(byte[] data, int x, int y, int rowStride, int w, int h) {
        for (int row = 0; row < h; row++) {
            int rowStart = (y + row) * rowStride + x;

            for (int col = 0; col < w >> 1; col++) {
                byte swap = data[rowStart + col];
                data[rowStart + col] = data[rowStart + (w - col - 1)];
                data[rowStart + (w - col - 1)] = swap;
            }
        }
    }

    // Writes an 8-bit indexed PNG (uncompressed deflate block) into pngBuffer
    private static void encodePng(int[] palette, boolean paletteOnly, byte[] px, int w, int h, int flags) {
        // pngPos is kept only for the palette-only case, which rewinds to it afterwards.
        int savedPos = pngPos;
        pngPos = 0;
        if (pngBuffer == null) {
            pngBuffer = new byte[32768];
        }

        writeIntBE(-1991225785);
        writeIntBE(218765834);
        startChunk(1229472850, 13);
        // With flags bit 0 the width doubles and each row is followed by its mirror.
        writeIntBE((flags & 1) != 0 ? w << 1 : w);
        writeIntBE(h);
        writeIntBE(134414336);
        pngBuffer[pngPos++] = 0;
        writeIntBE(crc32Update(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // Palette entries are written as three bytes: red, green and blue.
        startChunk(1347179589, palette.length * 3);

        for (int i = 0; i < palette.length; i++) {
            int color = palette[i];
            pngBuffer[pngPos++] = (byte) ((color & 0xff0000) >>> 16);
            pngBuffer[pngPos++] = (byte) ((color & 0xff00) >>> 8);
            pngBuffer[pngPos++] = (byte) (color & 0xff);
        }

        writeIntBE(crc32Update(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        if (paletteOnly) {
            pngPos = savedPos;
            return;
        }

        // One alpha byte per palette entry, taken from the entry's top byte.
        startChunk(1951551059, palette.length);

        for (int i = 0; i < palette.length; i++) {
            pngBuffer[pngPos++] = (byte) ((palette[i] & ~0xffffff) >> 24);
        }

        writeIntBE(crc32Update(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // One filter byte of 0 per row plus the pixels: 16 by 8 gives 136 bytes.
        int dataLength = ((flags & 1) != 0 ? w << 1 : w) * h + h;
        startChunk(1229209940, dataLength + 11);
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // Stored deflate block: a final-block marker, then LEN and its one's complement NLEN, both
        // little-endian 16-bit, as the deflate format requires.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) dataLength;
        pngBuffer[pngPos++] = (byte) (dataLength >>> 8);
        pngBuffer[pngPos++] = (byte) ~dataLength;
        pngBuffer[pngPos++] = (byte) (~dataLength >>> 8);
        int dataStart = pngPos;

        for (int row = 0; row < h; row++) {
            pngBuffer[pngPos++] = 0;
            System.arraycopy(px, row * w, pngBuffer, pngPos, w);
            pngPos += w;
            if ((flags & 1) != 0) {
                int source = (row + 1) * w;
                for (int col = 0; col < w; col++) {
                    pngBuffer[pngPos++] = px[--source];
                }
            }
        }

        // Adler-32 of the raw data closes the zlib stream, then the chunk CRC follows; a
        // zero-length closing chunk comes last with its CRC written as a constant.
        writeIntBE((int) adler32Update(1L, pngBuffer, dataStart, dataLength));
        writeIntBE(crc32Update(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        writeIntBE(0);
        writeIntBE(1229278788);
        writeIntBE(-1371381630);
    }

    /**
     * Table-driven CRC-32 with inversion before and after; init 0 starts a fresh checksum.
     */
    private static int crc32Update(byte[] data, int offset, int length, int init) {
        int crc = ~init;
        while (length-- != 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Adler-32 over length bytes, starting from init (1 for a new stream); both sums are reduced
     * mod 65521 after each byte.
     */
    private static long adler32Update(long init, byte[] data, int offset, int length) {
        long s1 = init & 0xffffL;
        long s2 = init >> 16 & 0xffffL;
        while (length-- > 0) {
            s1 += data[offset++] & 0xff;
            s2 += s1;
            s1 %= 65521L;
            s2 %= 65521L;
        }

        return s2 << 16 | s1;
    }

    /**
     * Builds the CRC-32 table for the reflected polynomial 0xedb88320. The conditionals make >>
     * act as an unsigned shift by clearing the sign bit it copies: -2 >> 1 is -1, and XOR
     * 0x80000000 gives 0x7fffffff, the same as -2 >>> 1.
     */
    private static void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ (crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ 0x80000000);
                } else {
                    crc = crc >> 1 >= 0 ? crc >> 1 : crc >> 1 ^ 0x80000000;
                }
            }

            crcTable[i] = crc;
        }
    }

    /**
     * Big-endian 32-bit write into pngBuffer.
     */
    private static void writeIntBE(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte) (value & 0xff);
    }

    /**
     * The length is written before chunkStart, so the chunk CRC covers the tag and data but not
     * the length.
     */
    private static void startChunk(int tag, int length) {
        writeIntBE(length);
        chunkStart = pngPos;
        writeIntBE(tag);
    }

    /**
     * Opens the confirmation screen; previousMenu then names the screen to go back to.
     */
    private static void setPendingAction(int action) {
        changeScreen(21);
        pendingAction = action;
    }

    /**
     * Back returns to the previous screen, with row 1 highlighted after declining a new campaign
     * or the exit. The left soft key confirms: 0 reloads the level from its start with fresh
     * counters, 1 quits to the main menu, 2 and 3 open the requested address and exit, 4 starts a
     * new campaign at the difficulty menu.
     */
    private void handleConfirmInput() {
        if (wasPressed(65536)) {
            clearInput();
            switch (pendingAction) {
                case 3:
                    menuSelection = 1;
                    break;
                case 4:
                    menuSelection = 1;
                    break;
                default:
                    break;
            }
            changeScreen(previousMenu);
            return;
        }
        if (wasPressed(32768)) {
            clearInput();
            switch (pendingAction) {
                case 0:
                    loadLevel(null);
                    checkpointData = null;
                    resetScore();
                    return;
                case 1:
                    releaseLevel();
                    loadProgress = 0;
                    menuSelection = 0;
                    pendingStart = true;
                    loadMenuBackground(1, true);
                    changeScreen(12);
                    return;
                case 2:
                    openRequestedUrl();
                    return;
                case 3:
                    openRequestedUrl();
                    return;
                case 4:
                    menuMode = 0;
                    currentLevel = 0;
                    loadMenuBackground(1, true);
                    changeScreen(16);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws an outline 11 pixels wide in the colour already set, then a 2-pixel bar of width w in
     * color inside it, clipped to the play area.
     */
    public static final void drawBar(Graphics gr, int x, int y, int w, int color) {
        gr.setClip(0, 20, 128, 160 - 20 - 24);
        gr.drawRect(x, y - 1, 11, 3);
        gr.setColor(color);
        gr.fillRect(x + 1, y, w, 2);
    }

    /**
     * Clears every run statistic when a level starts.
     */
    private static void resetTimers() {
        elapsedTime = 0L;
        killCount = 0;
        pickupCount = 0;
        restartCount = 0;
        rankCount = 0;
    }

    /**
     * Clears only kills and pickups; the clock and the restart count carry on.
     */
    private static void resetScore() {
        killCount = 0;
        pickupCount = 0;
    }

    /**
     * mm:ss of elapsedTime, capped at 59:59: 125000 ms gives 02:05.
     */
    private static String formatElapsed() {
        long time = elapsedTime < 0L ? -elapsedTime : elapsedTime;
        long sec = time / 1000L % 60L;
        long min = time / 60000L;
        if (min > 59L) {
            min = 59L;
            sec = 59L;
        }

        String minStr = min < 10L ? "0" + min : "" + min;
        String secStr = sec < 10L ? "0" + sec : "" + sec;
        return minStr + ":" + secStr;
    }

    private static long computeScore() {
        // The time bonus is 5000 minus 10 per second (0 after 500 s), and the restart bonus 500
        // minus 50 per restart. Kills and pickups are scaled by selectedDifficulty. Example: 120 s, 1
        // restart, 10 kills and 4 pickups on difficulty 2 give 3800 + 1000 + 800 + 450 = 6050.
        long timeBonus = 10L * (elapsedTime / 1000L) > 5000L ? 0L : 5000L - 10L * (elapsedTime / 1000L);
        return (long) (50 * killCount * selectedDifficulty) + 100 * pickupCount * selectedDifficulty
                + (timeBonus + (50 * restartCount > 500 ? 0 : 500 - 50 * restartCount));
    }

    /**
     * Rank 5: under 200 s, no restarts and over 3 pickups; 4: under 250 s, under 3 restarts and
     * over 1 pickup; 3: under 250 s and under 5 restarts; 2: up to 300 s and up to 10 restarts;
     * otherwise 1.
     */
    private static int computeRank() {
        if (elapsedTime < 200000L && restartCount == 0 && pickupCount > 3) {
            return 5;
        }
        if (elapsedTime < 250000L && restartCount < 3 && pickupCount > 1) {
            return 4;
        }
        if (elapsedTime < 250000L && restartCount < 5) {
            return 3;
        }
        if (elapsedTime <= 300000L && restartCount <= 10) {
            if (elapsedTime > 300000L && restartCount > 10) {
                return 1;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Ranks 1 and 2 share text 41, ranks 3 and 4 text 42, rank 5 text 43.
     */
    private static int rankTextIndex() {
        int rank;
        if ((rank = computeRank()) != 1 && rank != 2) {
            if (rank != 3 && rank != 4) {
                if (rank == 5) {
                    return 43;
                }
                return 41;
            }
            return 42;
        }
        return 41;
    }

    /**
     * Lays out labels on the left and values right-aligned at x 118, then one rank icon per rank
     * point, right to left from x 114 in 8-pixel steps.
     */
    private static void drawResults(Graphics gr) {
        setClipRect(0, 0, 128, 160);
        gr.setColor(0xFF00);
        gr.drawLine(0, 102, 128, 102);
        rankCount = computeRank();
        textRenderer.drawText(gr, texts[40], 64, 25, 17);
        textRenderer.drawText(gr, texts[rankTextIndex()], 64, 35, 17);
        textRenderer.drawText(gr, texts[44], 10, 50, 20);
        textRenderer.drawText(gr, texts[45], 10, 64, 20);
        textRenderer.drawText(gr, texts[46], 10, 78, 20);
        textRenderer.drawText(gr, texts[51], 10, 92, 20);
        textRenderer.drawText(gr, formatElapsed(), 118, 50, 24);
        textRenderer.drawText(gr, "" + killCount, 118, 64, 24);
        textRenderer.drawText(gr, "" + pickupCount, 118, 78, 24);
        textRenderer.drawText(gr, "" + restartCount, 118, 92, 24);
        textRenderer.drawText(gr, texts[47], 10, 116, 20);
        textRenderer.drawText(gr, "" + computeScore(), 118, 116, 24);
        textRenderer.drawText(gr, texts[48], 10, 130, 20);

        for (int i = 0; i < rankCount; i++) {
            sprites[6].drawAnimation(gr, 43, 0, 118 - 8 * i - 4, 128, 0, 0, 0);
        }
    }

    /**
     * Draws a triangle out of lines from (cx, sy) to each point within half of radius on row ey,
     * so radius 8 spans cx - 3..cx + 3.
     */
    private static void drawSpokes(Graphics gr, int color, int cx, int sy, int ey, int radius) {
        gr.setColor(color);
        int half = radius >> 1;
        for (int i = 0; i < half; i++) {
            gr.drawLine(cx, sy, cx + i, ey);
            gr.drawLine(cx, sy, cx - i, ey);
        }
    }

    /**
     * Reads the six tracks from /sound once, skipping the load when a player already exists; sound
     * starts on until the prompt sets it.
     */
    private static void loadSounds() {
        if (musicPlayer != null) {
            return;
        }

        soundCount = 6;
        soundData = new byte[soundCount][];
        loadResource("/sound", false);

        for (int i = 0; i < soundCount; i++) {
            soundData[i] = readResourceChunk(i);
        }

        currentSound = -1;
        resumeSound = -1;
        soundPriority = -1;
        soundOn = true;
    }

    /**
     * Creates and realizes the player for one MIDI track, unless sound is off, the index is out of
     * range or a player already exists.
     */
    private static void preparePlayer(byte[] data, int index) {
        if (!soundOn) {
            return;
        }
        if (index < soundCount && index >= 0) {
            if (musicPlayer != null) {
                return;
            }
            try {
                InputStream stream;
                musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(data), "audio/midi");
                musicPlayer.realize();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a track, leaving it alone when it is already playing. A different track, force, or a
     * missing player replaces the player; if creation fails, nothing plays.
     */
    private static void playTrack(int track, int priority, boolean force) {
        try {
            if (track < 0) {
                return;
            }
            if (!soundOn) {
                return;
            }
            // The track is already playing.
            if (musicPlayer != null && track == currentSound && musicPlayer.getState() == Player.STARTED) {
                return;
            }
            if (currentSound != track || force || musicPlayer == null) {
                stopSound(currentSound);
                preparePlayer(soundData[track], track);
            }
            if (musicPlayer == null) {
                return;
            }
            musicPlayer.start();
            currentSound = track;
            soundPriority = priority;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a track without forcing a new player.
     */
    static void playCue(int cue) {
        playTrack(cue, 0, false);
    }

    private static void playLoop(int track, boolean force) {
        playTrack(track, 0, force);
    }

    /**
     * Closes the player whenever track is a valid index, whichever track it was made for; the
     * fields are reset even if closing throws.
     */
    private static void stopSound(int track) {
        try {
            if (track < 0 || track >= soundCount || musicPlayer == null) {
                return;
            }
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
            soundPriority = -1;
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        soundPriority = -1;
        currentSound = -1;
        musicPlayer = null;
    }

    /**
     * Index 0 only passes the range check, so this closes the current player whatever it plays.
     */
    private static void stopMusic() {
        stopSound(0);
    }

    /**
     * Remembers a track that is actually playing so restoreMusic can restart it, then stops it.
     */
    private static void pauseSound() {
        if (currentSound == -1) {
            return;
        }
        if (musicPlayer == null) {
            return;
        }

        if (musicPlayer.getState() == Player.STARTED) {
            resumeSound = currentSound;
            stopSound(currentSound);
            return;
        }
        resumeSound = -1;
    }

    /**
     * Restarts the remembered track with a fresh player, then forgets it.
     */
    private static void restoreMusic() {
        if (resumeSound >= 0 && resumeSound < soundCount) {
            playTrack(resumeSound, soundPriority, true);
            resumeSound = -1;
        }
    }
}
