/*
 * Runs the in-game screen as a state machine: update(delta) and draw(graphics) both switch on
 * state (0 play, 1 level loading, 3 wipe transition, 4 pause menu, 5 two-choice prompt, 6
 * game-over box, 7 level results), and setState cleans up the old state before running the new
 * state's entry hook. Loading is spread over frames in updateLoading: resetLevelState reads the
 * save slot and scripts, loadLevel parses the map resource into static arrays, the shared
 * GameData2.pool loads graphics, and prepareLevel binds them to the entities. During play,
 * runScripts tests each armed script's conditions and runs its actions through checkCondition and
 * runScriptOp, which steer the camera, dialog, sprites, markers and the end of the level. Each
 * frame collectVisible tags entities into drawOrder and sortDrawOrder orders them by y; that one
 * list drives both drawing and sprite updates. Most world state is static and other classes reach
 * the live screen through instance.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import app.board.MainCanvas;
import app.board.Screen;
import app.gfx.Animation;

/**
 * The screen object the host drives through update, draw, onHide and onShow; only one is expected
 * at a time, because the constructor publishes itself in the static instance and dispose clears
 * it.
 */
public class GameCanvas implements Screen {
    /**
     * Current screen state, 0 to 7. Only setState runs the cleanup and entry hooks; updateScoreBox
     * writes this field directly to resume play without running them.
     */
    private int state;
    /**
     * Value handed back to the host from every update call: the constructor sets 3 and exitWith
     * sets 2.
     */
    private int pendingResult;
    /**
     * Bit 1 means the letterbox bars are up (set by script op 10); bit 2 means a dialog is running
     * (set by op 17). endDragLevel clears each bit once its closing slide has finished.
     */
    private int inputFlags;
    public static int targetFps = 60;
    /**
     * While positive, drawWorld paints one flat color instead of the world and updatePlay counts
     * it down by delta each frame.
     */
    public static int pauseTimer;
    private int gaugeWidth;
    private int gaugeHeight;
    private int gaugeX;
    private int gaugeY;
    private int barX;
    private int barY;
    private int labelX;
    private int labelY;
    private int livesX;
    private int livesY;
    private int valueX;
    private int valueY;
    /**
     * Running sum of every delta passed to update. Blinking uses its remainder against a period,
     * for example frameTick % 500 < 250 shows for half of each 500, and the double-tap dash
     * compares it with the stored press ticks.
     */
    public static int frameTick;
    /**
     * Fire-key hold state for updatePlay: bit 1 means the key went down and holdTimer is counting
     * the 700 long-press window; bit 2 is the aiming state, which drawHud also reads to blink the
     * aim icon.
     */
    public static int holdFlags;
    public static int holdTimer;
    /**
     * Kind of slide waiting to finish: 1 menu hold, 4 letterbox, 8 dialog box, 16 dialog speaker
     * icon. Any nonzero value makes the next update call flushDrag, which jumps the slide to its
     * end and runs its end handler.
     */
    private int touchMode;
    /**
     * Direction of the pending slide: true when it moves dragOffset up to dragDuration (opening),
     * false when it ends at 0 (closing). flushDrag reads it to choose the end value.
     */
    private boolean dragging;
    /**
     * Full length of the pending slide: 800 for the letterbox, 200 for the dialog parts, 300 for
     * the menu hold.
     */
    private int dragDuration;
    /**
     * Progress of the slide from 0 to dragDuration; the drawing code scales by it, so the
     * letterbox bar height is 33 * dragOffset / 800.
     */
    private int dragOffset;
    /**
     * Counter the HUD shows as collectedCount - collectedBase while that difference is positive.
     * Script op 41 sets this and zeroes the base, op 42 raises the base, and condition 19 compares
     * the base.
     */
    private int collectedCount = 0;
    private int collectedBase = 0;
    /**
     * Step of the level-loading sequence in updateLoading; drawTitle also reads it to pick between
     * the progress text, the key prompt and the wipe.
     */
    private static int stage;
    /**
     * Resource request table for the pool: row 0 holds resource ids, row 1 the bank index, with -1
     * marking unused columns. loadLevel fills it and prepareLevel reads back columns 0, 1, 3, 9
     * and 11 once the pool has loaded them.
     */
    private static int[][] tableIndices;
    /**
     * Points for each achievement index; tryUnlock adds the entry for the index it unlocks.
     */
    public static final int[] achievementPoints = {2000, 2000, 1500, 2000, 5000, 0, 6500, 1500, 5000};
    private static int[][] mapTable;
    private int[][] spriteTable;
    private int[][] effectTable;
    /**
     * One entry per trigger cell read from the map: low byte is the cell type, next byte the
     * subtype, and bit 0x10000 marks the cell as used so findHoveredCell skips it.
     */
    public int[] cellFlags;
    /**
     * Tile rectangle of each trigger cell packed as four bytes from low to high: min column, min
     * row, end column and end row, with both ends exclusive.
     */
    private int[] cellBounds;
    /**
     * Play mode bits: 1 set by script op 8, 2 while letterbox bars are up, 4 while a dialog blocks
     * input, 8 while the weapon list is open. The player is steered only when mode is 0, and the
     * HUD is drawn only when no bit outside 8 and 16 is set.
     */
    public int mode;
    /**
     * Weapon highlighted in the weapon list, a bit index into GameWorld.unit.weaponMask.
     */
    private int selectedIndex;
    /**
     * Directions held on the previous frame: bit 1 for the walkUp keys, 2 walkRight, 4 walkLeft, 8
     * walkDown. A direction counts as a fresh press only when its bit is clear, which is what the
     * double-tap dash needs.
     */
    private int keyHeldFlags;
    /**
     * frameTick of the last fresh press of this direction; a second press within 500 of it dashes,
     * and the dash sets it back to 0 so a third press walks again.
     */
    private int upTick;
    private int rightTick;
    private int downTick;
    private int leftTick;
    /**
     * Set by resetLevelState for level indices 0 and 7; it swaps in the moveUp/useAction controls,
     * another player animation, a raised camera and a duplicated shared animation.
     */
    public static boolean isEditor = false;
    public static int startX;
    public static int startY;
    /**
     * True for level indices 1, 3, 4, 7 and 10; it selects bank 1 in the request table and a
     * different background color in loadLevel.
     */
    public static boolean isBonusLevel = false;
    public static String playerName;
    public static int difficulty;
    public static int levelIndex;
    /**
     * One bit per achievement index across the whole game; tryUnlock refuses an index whose bit is
     * already set.
     */
    public static int unlockedMask;
    /**
     * drawWorld shows the blinking speechText caption while this or freezeTimer is nonzero.
     */
    public static int shieldTimer;
    /**
     * While nonzero, updatePlay gives sprites and effects a quarter of delta (delta 40 becomes
     * 10); the player still gets the full delta.
     */
    public static int freezeTimer;
    /**
     * Score parts are shorts. computeScore adds them and casts to short, so a total above 32767
     * wraps to a negative value.
     */
    public static short baseScore;
    public static short baseBonus;
    public static short treasureScore;
    public static short treasuresFound;
    public static short achievementScore;
    public static short achievementCount;
    public static short comboScore;
    public static short comboBonus;
    public static short livesScore;
    /**
     * Sum of the five score parts, written by computeScore and shown as the last results row and
     * in the game-over box.
     */
    public static short totalScore;
    public static int treasureTotal;
    public static int defeatedCount;
    /**
     * Achievement bits earned in the current level only; loadLevel zeroes it and advanceFlow walks
     * its bits 0 to 8 to show each one.
     */
    public static int clearedMask;
    /**
     * Four on/off switches from menu page 4, one bit each (1, 2, 4, 8); the menu swaps each item's
     * label id to match its bit.
     */
    public static int toggleFlags;
    /**
     * Key codes that must be pressed and released in this order on the main pause page to open
     * menu page 4.
     */
    public static final int[] secretCode = {4096, 2048, 2048, 2048, 1024};
    /**
     * How many keys of secretCode have matched so far.
     */
    public static int secretIndex;
    /**
     * Key code currently held down and waiting for release on the main pause page; 0 when none.
     */
    public static int secretKey;
    /**
     * Level number typed on menu page 5, clamped to 0..11 and passed to startLevel when item 207
     * is chosen.
     */
    public static int typedNumber;
    public static int lastDigitTick;
    /**
     * Top-left corner of the view in world pixels; updateCamera clamps it each frame and every
     * draw call subtracts it.
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Tile columns needed to cover the view, rounded up by computeViewport.
     */
    public static int viewCols;
    public static int viewRows;
    /**
     * 1 follows cameraTarget directly; 2 and 6 move by the scroll offsets, and 6 also retargets on
     * cameraTarget each frame; bit 8 centers on the player's aim point.
     */
    public static int cameraMode;
    /**
     * Sprite that camera modes 1 and 6 follow; prepareLevel points it at the player.
     */
    private Sprite cameraTarget;
    /**
     * Saved player position, packed as x in bits 0-14 and y in bits 15-29; bit 31 marks a position
     * still to be restored by the next load.
     */
    public static int checkpoint;
    /**
     * Index of the script that saved the checkpoint; on restore every script below it is disarmed
     * so earlier events do not run again.
     */
    public static byte checkpointScript;
    public static int spawnTotal;
    /**
     * True when this load started from a checkpoint; level end then withholds achievement 1.
     */
    public static boolean checkpointRestored;
    /**
     * Counts effects whose attributes have bit 0x800000; prepareLevel takes one off a nonzero
     * count, and achievement 2 on level 7 requires the count to be negative.
     */
    public static int alarmCount;
    /**
     * Sum of delta during play; level 10 awards achievement 4 when it is below 1800000 at level
     * end.
     */
    public static int elapsedTime;
    public static boolean hasRing;
    public static boolean hasCrown;
    public static boolean hasMap;
    /**
     * Pickups of type 15 found in the map; prepareLevel copies it to treasureTotal and subtracts
     * one, so it turns negative after that many decrements, which achievement 7 checks.
     */
    public static int treasureCount;
    public static boolean hasGem;
    /**
     * Animation whose frames are the map tiles; drawBackground and drawTileHighlight draw from it.
     */
    private static Animation tileRenderer;
    public static Animation bgLayer;
    /**
     * Only layers[0] is set; it holds the HUD frames, marker animations and achievement icon.
     */
    public static Animation[] layers;
    public static Animation sceneLayer;
    public static Animation uiLayer;
    /**
     * Map tiles indexed [column][row]: the low byte is the tile frame, the high byte is the tile's
     * bank value, whose bits 8, 10, 12 and 14 traceLine reads as solid quarters.
     */
    public static short[][] tileMap;
    /**
     * World size in fixed point, 10 fractional bits, matching the entities' fixedX/fixedY values.
     */
    public static int worldWidthFixed;
    public static int worldHeightFixed;
    public static int mapCols;
    public static int mapRows;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Map enemies and objects; a null slot is a record skipped for the current difficulty. Script
     * ops reach them through Sprite.byId.
     */
    public static Sprite[] sprites;
    public static Sprite[] effects;
    /**
     * Map pickups followed by itemTotal spare slots for carried items; prepareLevel fills every
     * null slot, so later code can index any slot.
     */
    public static MapUnit[] pickups;
    /**
     * Six reusable effect units shared by spawnEffect through freeFx.
     */
    public static MapUnit[] fxPool;
    public static MapUnit[] decor;
    /**
     * Set by script op 45 along with the member list and groupMaxHealth, the sum of their maximum
     * health values.
     */
    public static int groupId;
    public static Sprite[] groupMembers;
    public static int groupMaxHealth;
    /**
     * One hundred reused entries, filled by collectVisible; only the first drawCount are valid in
     * a frame.
     */
    public static DrawEntry[] drawOrder;
    public static int drawCount;
    private int menuPage;
    private int menuTitleId;
    private int[] menuItems;
    private int menuCursor;
    private int savedPanelHeight;
    private int panelHeight;
    private int panelTop;
    private int itemWidth;
    /**
     * Set when a menu page opens or the screen is shown again; while set, drawWorld skips
     * MainCanvas.drawIcons. drawGameBehind clears it after drawing the world.
     */
    private boolean needsRedraw;
    /**
     * The live screen, set at the end of the constructor; static helpers such as startLevel,
     * findHoveredCell and tryHitCell work through it.
     */
    public static GameCanvas instance;
    private int boxHeight;
    private int boxX;
    private int boxWidth;
    private int rowHeight;
    private int boxStep;
    private int stepTimer;
    private int stepDuration;
    private int gameOverHeight;
    private int highScoreHeight;
    private int continueHeight;
    private int gameOverRank;
    private int buttonWidth;
    /**
     * Index into fadeTimes and fadeFlags for the wipe in progress; 0 opens the level intro, 1
     * closes it, 2 opens the game, 3 closes the results.
     */
    private int transitionIndex;
    private int transitionTime;
    private int transitionRadius;
    private int musicHandle;
    private int textId;
    private String pendingText;
    private int textPos;
    private int textIconId;
    private boolean textFlipped;
    private boolean textSkipped;
    private boolean textDone;
    private int dialogTextHeight;
    private int dialogHeight;
    /**
     * Camera point being scrolled to, in world pixels; with the scroll offsets, updateCamera
     * computes camera = target - (offset >> 10).
     */
    private int scrollTargetX;
    private int scrollTargetY;
    /**
     * Remaining scroll distance in fixed point, shrunk toward 0 by 88 * delta each frame.
     */
    private int scrollOffsetX;
    private int scrollOffsetY;
    /**
     * Time spent in the current results phase, compared with phaseDuration.
     */
    private int phaseTimer;
    private int phaseDuration;
    /**
     * Step of the results sequence run by advanceFlow; -1 before the first call.
     */
    private int phase;
    private int rowX;
    private int rowWidth;
    private int charIndex;
    private int textStartX;
    private int charX;
    private int textEndX;
    private int textBaseY;
    private int prevHeight;
    private int totalHeight;
    private int targetHeight;
    private int startOffset;
    private int curY;
    private int targetY;
    private int headerHeight;
    private int bitIndex;
    private int itemHeight;
    private int maxLabelWidth;
    private int levelNameWidth;
    /**
     * Results phase at which each of the six rows starts showing its value; allocated in
     * initResults and dropped when leaving state 7.
     */
    public static int[] rowPhases;
    public static int[] rowLabelIds;
    public static int[] rowLabelWidths;
    /**
     * Default duration for each results phase; -1 means setPhaseDuration is not called on entry.
     * Phases 10 to 15 use their score value instead, with this as the minimum.
     */
    public static final int[] phaseDurations = {-1, 1500, 500, 2000, 500, 350, 650, 750, 250, 500, 400, 400, 400, 400, 400,
            550, -1, -1, 1500, -1};
    /**
     * Time left for the overlay message; -1 keeps it until it is cleared.
     */
    private int messageTimer;
    private String topText;
    private String bottomText;
    private int topStyle;
    private int topColor;
    private int bottomStyle;
    private int bottomColor;
    private int topHeight;
    private int bottomHeight;
    /**
     * -1 when no message shows; 4 draws bottomText across the whole screen and hides the HUD; when
     * a kind 3 message times out, its top text becomes speechText.
     */
    private int messageKind;
    private Animation messageLayer;
    private int messageFrame;
    private int topGap;
    private int bottomGap;
    private int iconGap;
    /**
     * Wipe durations per transitionIndex; fadeFlags picks the shape: true shrinks a full cover
     * toward the center, false grows bars in from both sides.
     */
    private static final int[] fadeTimes = {650, 350, 750, 1000};
    private static final boolean[] fadeFlags = {true, false, true, false};
    private static final boolean[] fadeReverse = {true, false, true, false};
    /**
     * Scaled from a 320-pixel-high reference: on a 640-high screen this is 6 * 640 / 320 = 12.
     */
    private static final int captionOffset = 6 * MainCanvas.fullHVal2 / 320;
    private static final int marginSmall = 2 * MainCanvas.fullHVal2 / 320;
    private static final int marginLarge = 8 * MainCanvas.fullHVal2 / 320;
    private static final int hudTop;
    private static final int textGap;
    private static final int hudRight;
    private static final int cornerWidth;
    private static final int cornerHeight;
    private static final int arrowWidth;
    private static final int arrowGap;
    private static final int rowGap;
    private static final int sectionGap;
    private static final int edgeMargin;
    private static final int itemGap;
    private static final int titleWidth;
    private static final int subtitleWidth;
    private static final int titleX;
    private static final int subtitleX;
    private static final int introGap;
    private static final int introOffset;
    private static final int promptBottom;
    private int promptTitleId;
    private int promptTextId;
    private int promptWidth;
    private int promptX;
    private int promptHeight;
    private int promptTitleHeight;
    private int promptTextHeight;
    private int promptChoice;
    public static final int[] healthColors;
    public static int tallyA;
    public static int tallyB;
    public static int tallyC;
    public static int tallyD;
    public static int tallyE;
    public static int tallyF;
    public static int tallyG;
    public static int tallyH;
    public static int tallyI;
    public static int tallyJ;
    public static int tallyK;
    public static int tallyL;
    public static int tallyM;
    public static int tallyN;
    public static int tallyO;
    public static int tallyP;
    public static int tallyQ;
    public static int tallyR;
    public static int tallyS;
    public static int tallyT;
    private boolean markerShown;
    private int markerX;
    private int markerY;
    /**
     * Theme bits from the map header: dark selects tile set 3 and the paused start for sprites.
     */
    private static boolean isDarkTheme;
    private static boolean hasWater;
    private static boolean hasFog;
    private static int backColor;
    /**
     * Index of the first trigger cell under the player in the low byte, the second in the next
     * byte.
     */
    private static int hoverCell;
    /**
     * Flags of the first hovered cell in the low 16 bits, the second in the high 16; 0 means no
     * cell is under the player.
     */
    private static int hoverMask;
    /**
     * Caption shown by drawCaption; when a kind 3 message expires its top text is copied here.
     */
    public String speechText;
    public static final int[] colorTable;
    /**
     * Resource read by loadScripts; the constructor sets it again through setScriptPath.
     */
    private String scriptPath = "/SKME";
    /**
     * Code of the script set last loaded; condition 7 compares against it.
     */
    private int scriptCode = -1;
    /**
     * Parsed scripts as [part][script][op][value]: part 0 holds condition lists, part 1 action
     * lists, and value 0 of each op is its opcode.
     */
    private short[][][][] scriptOps;
    /**
     * True for a script whose conditions contain opcode 0, which turns the list into groups joined
     * by OR.
     */
    private boolean[] scriptAnyMode;
    /**
     * Sixteen byte variables that actions 3, 6 and 7 set, raise and lower and condition 4
     * compares.
     */
    private byte[] scriptVars;
    /**
     * Seven deadlines in elapsedTicks; action 4 sets one and condition 5 passes once it is
     * reached.
     */
    public long[] scriptTimers;
    /**
     * Scripts still armed; a script that fires is disarmed unless one of its actions is opcode 1.
     */
    public boolean[] scriptActive;
    /**
     * Index of the script runScripts is evaluating; op 46 stores it as the checkpoint script.
     */
    public static int currentScript;
    /**
     * Fixed scripts plus the ones of the current code; only indices below scriptFixed carry their
     * armed flag across loadScripts.
     */
    private int scriptCount;
    private int scriptHeader;
    private int scriptFixed;
    /**
     * Incremented on every runScripts call; condition 3 fails until the third call.
     */
    private int stepCounter;
    /**
     * Sum of the delta values given to runScripts; script timers are deadlines on this clock.
     */
    private int elapsedTicks = 0;
    private boolean skipFrame = false;
    /**
     * Twelve sparks, each with three ints: packed position (x low 16 bits, y high 16), remaining
     * size in fixed point, and color.
     */
    private static int[][] sparkTable;
    private static int sparkPosIndex;
    private static int sparkTimerIndex;
    private static int sparkColorIndex;
    private static int sparkFieldCount;

    static {
        // Sizes are scaled from a 240x320 reference: widths by fullScreenWidth / 240, heights by
        // fullHVal2 / 320, so on a 480x640 screen cornerWidth is 8 * 480 / 240 = 16. titleX and
        // subtitleX center those widths on the screen.
        hudTop = 1;
        textGap = 5 * MainCanvas.fullHVal2 / 320;
        hudRight = 1;
        cornerWidth = 8 * MainCanvas.fullScreenWidth / 240;
        cornerHeight = 8 * MainCanvas.fullHVal2 / 320;
        arrowWidth = 4 * MainCanvas.fullScreenWidth / 240;
        arrowGap = 4 * MainCanvas.fullScreenWidth / 240;
        rowGap = 4 * MainCanvas.fullHVal2 / 320;
        sectionGap = 4 * MainCanvas.fullHVal2 / 320;
        edgeMargin = hudRight;
        itemGap = 4 * MainCanvas.fullHVal2 / 320;
        titleWidth = 180 * MainCanvas.fullScreenWidth / 240;
        subtitleWidth = 200 * MainCanvas.fullScreenWidth / 240;
        titleX = MainCanvas.halfScreenWidth - (titleWidth >> 1);
        subtitleX = MainCanvas.halfScreenWidth - (subtitleWidth >> 1);
        introGap = 8 * MainCanvas.fullHVal2 / 320;
        introOffset = 6 * MainCanvas.fullHVal2 / 320;
        promptBottom = 12 * MainCanvas.fullHVal2 / 320;
        healthColors = new int[]{14945549, 14945549, 15511828, 1106688};
        tallyA = 0;
        tallyB = 0;
        tallyC = 0;
        tallyD = 0;
        tallyE = 0;
        tallyF = 0;
        tallyG = 0;
        tallyH = 0;
        tallyI = 0;
        tallyJ = 0;
        tallyK = 0;
        tallyL = 0;
        tallyM = 0;
        tallyN = 0;
        tallyO = 0;
        tallyP = 0;
        tallyQ = 0;
        tallyR = 0;
        tallyS = 0;
        tallyT = 0;
        hoverCell = 0;
        hoverMask = 0;
        colorTable = new int[]{1338376192, 2130706432, 370018875, 653863762};
        sparkPosIndex = 0;
        sparkTimerIndex = 1;
        sparkColorIndex = 2;
        sparkFieldCount = 3;
    }

    /**
     * Builds the reusable pools once and goes straight into the loading state; instance is set
     * last, after startGame has reset the play state.
     */
    public GameCanvas() {
        computeViewport();
        Sprite.initSprites();
        setScriptPath("/SKME");
        drawOrder = new DrawEntry[100];
        int length = drawOrder.length;
        // Countdown loop used across the file: it tests the count before decrementing, so indices
        // run from length - 1 down to 0 and it stops after index 0.
        while (true) {
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) {
                break;
            }
            drawOrder[length] = new DrawEntry();
        }
        fxPool = new MapUnit[6];
        int fxLength = fxPool.length;
        while (true) {
            int remaining = fxLength;
            fxLength = remaining - 1;
            if (remaining == 0) {
                break;
            }
            // Each fx unit starts with Integer.MIN_VALUE as its constructor argument; freeFx later
            // picks units whose low flag byte is 7.
            fxPool[fxLength] = new MapUnit(Integer.MIN_VALUE);
        }
        // Initial value handed back to the host before any exitWith.
        setResult(3);
        setSelectedIndex(3);
        frameTick = 0;
        touchMode = 0;
        startGame();
        instance = this;
    }

    public final void onEnter() {}

    /**
     * Clears the player-related state and enters state 1, whose entry hook sets stage 0, so the
     * level given by levelIndex loads over the next frames.
     */
    private final void startGame() {
        resetState();
        setState(1);
    }

    /**
     * Drops every static level table and layer and releases the pool's graphics, so a later screen
     * starts from nothing; resetState runs first to release the entities.
     */
    public final void dispose() {
        resetState();
        tileRenderer = null;
        bgLayer = null;
        layers = null;
        sceneLayer = null;
        MainCanvas.clearArray(tableIndices);
        tableIndices = null;
        MainCanvas.clearArray(mapTable);
        mapTable = null;
        MainCanvas.clearArray(spriteTable);
        spriteTable = null;
        MainCanvas.clearArray(effectTable);
        effectTable = null;
        MainCanvas.clearArray(tileMap);
        tileMap = null;
        MainCanvas.clearArray(drawOrder);
        drawOrder = null;
        MainCanvas.clearArray(fxPool);
        fxPool = null;
        MainCanvas.clearArray(groupMembers);
        groupMembers = null;
        // The pool is reset, has everything released and is updated once with 0 so it settles in
        // the empty state.
        GameData2.pool.reset();
        GameData2.pool.releaseAll();
        GameData2.pool.update(0);
        instance = null;
    }

    /**
     * Clears input and camera-follow state and releases the sprites of the previous level; it does
     * not touch scores or the save slot.
     */
    private final void resetState() {
        inputFlags = 0;
        keyHeldFlags = 0;
        cameraTarget = null;
        cameraMode = 1;
        MainCanvas.clearArray(groupMembers);
        groupMembers = null;
        cleanupSprites();
    }

    /**
     * Cleanup is keyed on the old state and runs before the entry hook, and this.state changes
     * only after the hook, so hooks still see the previous state.
     */
    public final void setState(int state) {
        switch (this.state) {
            case 7:
                rowPhases = null;
                rowLabelIds = null;
                rowLabelWidths = null;
                break;
            default:
                break;
        }
        // Entering any state other than play drops the overlay message, so a timed message does
        // not reappear on return.
        if (state != 0) {
            clearMessageKind();
        }
        switch (state) {
            case 0:
                showPlayIcons();
                break;
            case 1:
                startLoading();
                break;
            case 2:
                idleState();
                break;
            case 3:
                startTransition();
                break;
            case 4:
                showMainMenu();
                break;
            case 5:
                enableCursor();
                break;
            case 6:
                initScoreBox();
                break;
            case 7:
                initResults();
                break;
            default:
                break;
        }
        this.state = state;
    }

    /**
     * Indices 0, 7 and 11 are moved to the next level. Progress is saved before the new level
     * starts; index 13, past the last level, saves and leaves to the credits.
     */
    public static final void startLevel(int index) {
        // Indices 0, 7 and 11 are moved by one, so startLevel(0) loads level 1; the save happens
        // after levelIndex changes, so the slot records the level about to load.
        if (index == 0 || index == 7 || index == 11) {
            index++;
        }
        levelIndex = index;
        GameData2.saveSlot(GameData2.activeSlot);
        GameData2.storeHighScores();
        MainCanvas.loadRecords(false);
        if (index != 13) {
            // startGame resets the play state and enters loading, which reads levelIndex back
            // through the save slot in resetLevelState.
            instance.startGame();
        } else {
            instance.exitWith(5);
        }
    }

    /**
     * The left icon 6 appears only outside the level types flagged isEditor and when the player
     * owns any weapon bit; -1 hides it.
     */
    private final void showPlayIcons() {
        MainCanvas.setIcons(!isEditor && GameWorld.unit.weaponMask != 0 ? 6 : -1, 7);
    }

    /**
     * Stage 0 makes updateLoading start again from resetLevelState on the next frame.
     */
    private final void startLoading() {
        GameData2.pool.reset();
        stage = 0;
    }

    private final void idleState() {}

    private final void startTransition() {
        beginTransition(2);
    }

    /**
     * Restarts the wipe clock; stepTransition and drawWipe read the duration and shape from the
     * tables at this index.
     */
    private final void beginTransition(int index) {
        transitionTime = 0;
        transitionIndex = index;
    }

    private final void showMainMenu() {
        openMenu(0);
    }

    /**
     * Every prompt opens with choice 1, the left button, highlighted.
     */
    private final void enableCursor() {
        promptChoice = 1;
    }

    /**
     * Sizes the game-over box once so its height stays fixed while the steps swap texts: rowHeight
     * is the tallest of the game-over text, the high-score text plus one line, and the two-line
     * choice block.
     */
    private final void initScoreBox() {
        computeScore();
        // gameOverRank is -1 when the score does not enter the table; advanceStep then skips the
        // high-score steps.
        gameOverRank = GameData2.addHighScore(playerName, totalScore);
        boxStep = 0;
        playMusic(8);
        resumeMusic();
        if (GameData2.vibrationEnabled) {
            MainCanvas.vibrate(750);
        }
        boxX = GameData2.PANEL_X + GameData2.getPaddingLeft() + GameData2.PANEL_LEFT_INSET;
        boxWidth = GameData2.PANEL_WIDTH - GameData2.getPaddingLeft() - GameData2.PANEL_LEFT_INSET - GameData2.PANEL_RIGHT_INSET
                - GameData2.getPaddingRight();
        gameOverHeight = MainCanvas.wrappedHeightIdFont(277, boxWidth, 0);
        highScoreHeight = MainCanvas.wrappedHeightIdFont(213, boxWidth, 0) + MainCanvas.fontHeightTable[0];
        continueHeight = MainCanvas.fontHeightTable[0] + GameData2.PANEL_LINE_SPACING + MainCanvas.fontHeightTable[0];
        rowHeight = gameOverHeight;
        if (highScoreHeight > rowHeight) {
            rowHeight = highScoreHeight;
        }
        if (continueHeight > rowHeight) {
            rowHeight = continueHeight;
        }
        boxHeight = GameData2.getPaddingTop() + GameData2.PANEL_TOP_INSET + rowHeight + GameData2.PANEL_BOTTOM_INSET
                + GameData2.getPaddingBottom();
        int yesWidth = MainCanvas.measureStringId(276, 0);
        int noWidth = MainCanvas.measureStringId(215, 0);
        // Both buttons get the width of the wider label 276 or 215 plus spacing, so the highlight
        // has one size for either choice.
        buttonWidth = (yesWidth > noWidth ? yesWidth : noWidth) + GameData2.POPUP_DOUBLE_SPACING;
        stepTimer = 0;
        // Step 0 grows the panel over the first message duration.
        stepDuration = GameData2.MESSAGE_DURATIONS[0];
    }

    /**
     * After step 1, a missing high score (gameOverRank -1) skips to step 5. Steps 4 and 5 lead to the
     * choice at 6; 6 and 7 wait for input.
     */
    private final void advanceStep() {
        // Timers restart on each step; the step tables only have durations for 0 to 5, so steps 6
        // and 7 keep the last duration and wait for input instead.
        stepTimer = 0;
        int next;
        switch (boxStep) {
            case 1:
                next = gameOverRank != -1 ? 2 : 5;
                break;
            case 4:
            case 5:
                next = 6;
                break;
            default:
                next = boxStep + 1;
                break;
        }
        if (next >= 0 && next <= 5) {
            stepDuration = GameData2.MESSAGE_DURATIONS[next];
        }
        boxStep = next;
    }

    /**
     * Prepares the six score rows: each row's phase is when its value starts counting up, its
     * label id is drawn in phase 7, and label widths are measured once so values can follow them.
     */
    private final void initResults() {
        rowPhases = new int[6];
        rowPhases[0] = 10;
        rowPhases[1] = 11;
        rowPhases[3] = 13;
        rowPhases[2] = 12;
        rowPhases[4] = 14;
        rowPhases[5] = 15;
        rowLabelIds = new int[6];
        rowLabelIds[0] = 77;
        rowLabelIds[1] = 11;
        rowLabelIds[3] = 171;
        rowLabelIds[2] = 3;
        rowLabelIds[4] = 165;
        rowLabelIds[5] = 268;
        bitIndex = 0;
        rowLabelWidths = new int[6];
        for (int i = 0; i < 6; i++) {
            rowLabelWidths[i] = MainCanvas.stringWidth(rowLabelIds[i]);
        }
        computeScore();
        // The field holds the result of addHighScore; -1 hides the high-score line and its spacing
        // in the later phases.
        levelNameWidth = GameData2.addHighScore(playerName, totalScore);
        rowX = GameData2.BAR_X + GameData2.getPaddingLeft() + GameData2.BAR_LEFT_INSET;
        rowWidth = GameData2.BAR_WIDTH - GameData2.getPaddingLeft() - GameData2.BAR_LEFT_INSET - GameData2.getPaddingRight()
                - GameData2.BAR_RIGHT_INSET;
        // Starting at -1 lets advanceFlow's default branch step to phase 0, the title animation.
        phase = -1;
        advanceFlow();
    }

    /**
     * Moves to the next results phase and sets up its layout. Trace with clearedMask 0b101: phase
     * 1 finds bit 0 and goes to 4 (grow panel), 4 goes to 3 (show item 181), 3 finds bit 2 and
     * goes to 4, then 3 again, then finds no bit below 9 and goes to 5, then 7 starts the score
     * rows. With no bits, phase 1 jumps to 6 and then 7.
     */
    public final void advanceFlow() {
        phaseTimer = 0;
        switch (phase) {
            case 1:
                if (clearedMask == 0) {
                    phase = 6;
                    break;
                }
                bitIndex = bitIndex;
                while (bitIndex < 9 && (clearedMask & 1 << bitIndex) == 0) {
                    bitIndex++;
                }
                phase = 4;
                break;
            case 3:
                bitIndex++;
                while (bitIndex < 9 && (clearedMask & 1 << bitIndex) == 0) {
                    bitIndex++;
                }
                if (bitIndex >= 9) {
                    phase = 5;
                    break;
                }
                phase = 4;
                break;
            case 4:
                phase = 3;
                break;
            case 5:
                phase = 7;
                break;
            default:
                phase++;
                break;
        }
        // These phases snap the panel to the previous target, so an eased growth cut short by a
        // key press still ends at the exact size.
        if (phase == 1 || phase == 3 || phase == 8 || phase == 7) {
            restoreLayout();
        }
        switch (phase) {
            case 0:
                // Phase 0 panel only fits the title line; it starts at the bottom edge of the
                // screen and targetY centers it vertically.
                totalHeight = GameData2.getPaddingTop() + GameData2.TITLE_OFFSET_Y + MainCanvas.fontHeightTable[0]
                        + GameData2.SUBTITLE_OFFSET_Y + GameData2.getPaddingBottom();
                prevHeight = totalHeight;
                targetHeight = totalHeight;
                startOffset = MainCanvas.fullHVal2;
                curY = startOffset;
                targetY = MainCanvas.halfHVal2 - (totalHeight >> 1);
                startChar(0);
                textBaseY = targetY + GameData2.getPaddingTop() + GameData2.TITLE_OFFSET_Y;
                break;
            case 2:
            case 4:
                // Growth phases keep the current height as the start and aim for the header text,
                // the achievement text 181 + bitIndex and icon frame 40; adjustPanelHeight then
                // adds the title and padding.
                headerHeight = MainCanvas.wrappedHeightIdFont(212, rowWidth, 0);
                itemHeight = MainCanvas.wrappedHeightIdFont(181 + bitIndex, rowWidth, 0);
                prevHeight = totalHeight;
                totalHeight = prevHeight;
                targetHeight = GameData2.LABEL_OFFSET_Y + headerHeight + GameData2.VALUE_OFFSET_Y + itemHeight
                        + GameData2.ICON_OFFSET_Y + layers[0].frameHeights[40];
                break;
            case 5:
            case 6:
                // The score block holds five rows with four row spacings, the footer spacing, the
                // total row, the optional high-score text and the prompt line.
                headerHeight = levelNameWidth != -1
                        ? MainCanvas.wrappedHeightIdFont(213, rowWidth, 0) + GameData2.HINT_OFFSET_Y
                        : 0;
                prevHeight = totalHeight;
                totalHeight = prevHeight;
                targetHeight = MainCanvas.fontHeightTable[0] * 5 + GameData2.CURSOR_OFFSET_Y * 4 + GameData2.FOOTER_OFFSET_Y
                        + MainCanvas.fontHeightTable[0] + headerHeight + MainCanvas.fontHeightTable[0]
                        + GameData2.FOOTER_OFFSET_Y;
                break;
            case 7:
                // Width of the longest label; phase 7 reveals all labels through a clip that grows
                // to this width.
                maxLabelWidth = 0;
                for (int i = 0; i < 6; i++) {
                    int width = rowLabelWidths[i];
                    if (width > maxLabelWidth) {
                        maxLabelWidth = width;
                    }
                }
                break;
            // Phase 17 starts the closing wipe, and updateResults advances only once the wipe
            // ends; phase 19 loads the next level.
            case 17:
                beginTransition(3);
                return;
            case 19:
                startLevel(levelIndex + 1);
                return;
            default:
                break;
        }
        if (phase == 2 || phase == 4 || phase == 5 || phase == 6) {
            adjustPanelHeight();
        }
        // Phases whose table entry is -1 keep the previous duration; phase 0 sets its own in
        // startChar.
        if (phaseDurations[phase] != -1) {
            setPhaseDuration();
        }
    }

    /**
     * Sets up the drop-in of letter charIndex of string 278. The string is laid out at three times
     * its width and each letter slides from that spread position to its real one: with prefix
     * width p and string width W, letter i starts at halfScreenWidth - 3W/2 + 3p and ends at
     * halfScreenWidth - W/2 + p.
     */
    public final void startChar(int charIndex) {
        this.charIndex = charIndex;
        phaseTimer = 0;
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        textStartX = MainCanvas.halfScreenWidth - (MainCanvas.stringWidth(278) * 3 >> 1);
        textEndX = MainCanvas.halfScreenWidth - (MainCanvas.stringWidth(278) >> 1);
        if (this.charIndex > 0) {
            int prefixWidth = MainCanvas.measureString(MainCanvas.getString(278).substring(0, this.charIndex));
            textStartX += prefixWidth * 3;
            textEndX += prefixWidth;
        }
        int prefixWidth = MainCanvas.measureString(MainCanvas.getString(278).substring(0, this.charIndex));
        // The start is clamped to the screen so a letter far left or right of a wide title still
        // enters from a visible edge.
        if (textStartX + prefixWidth < 0) {
            textStartX = 0;
        } else if (textStartX > MainCanvas.fullScreenWidth) {
            textStartX = MainCanvas.fullScreenWidth;
        }
        charX = textStartX;
        // Only non-space characters count toward the easing that shortens each letter's time from
        // 350.
        int letters = 0;
        for (int i = 0; i < MainCanvas.getString(278).length(); i++) {
            if (MainCanvas.getString(278).substring(i, i + 1).compareTo(" ") != 0) {
                letters++;
            }
        }
        phaseDuration = 350 - GameData2.easeIn(charIndex, 0, 225, letters);
    }

    /**
     * Ends any growth at once by jumping to the last targets.
     */
    private final void restoreLayout() {
        curY = targetY;
        totalHeight = targetHeight;
    }

    /**
     * Adds the title line and frame padding to the body height, then re-centers; startOffset takes
     * the current y so the next easing starts where the panel is now.
     */
    private final void adjustPanelHeight() {
        targetHeight += GameData2.getPaddingTop() + GameData2.TITLE_OFFSET_Y + MainCanvas.fontHeightTable[0]
                + GameData2.BODY_OFFSET_Y + GameData2.SUBTITLE_OFFSET_Y + GameData2.getPaddingBottom();
        startOffset = curY;
        curY = startOffset;
        targetY = MainCanvas.halfHVal2 - (targetHeight >> 1);
    }

    /**
     * Score phases run one count step per unit of time: phase 10 with baseScore 2000 lasts 2000,
     * while baseScore 100 is raised to the table minimum of 400.
     */
    private final void setPhaseDuration() {
        if (phase >= 10 && phase <= 15) {
            phaseDuration = phase == 10 ? (int) baseScore
                    : phase == 11 ? (int) treasureScore
                            : phase == 12 ? (int) comboScore
                                    : phase == 13 ? (int) achievementScore : phase == 14 ? (int) livesScore : (int) totalScore;
            if (phaseDuration < phaseDurations[phase]) {
                phaseDuration = phaseDurations[phase];
            }
        } else {
            phaseDuration = phaseDurations[phase];
        }
    }

    /**
     * Skips spaces by recursion, so each drop animation is a visible letter; updateResults calls
     * this only while another character follows.
     */
    public final void nextChar() {
        int next = charIndex + 1;
        if (MainCanvas.getString(278).substring(next, next + 1).compareTo(" ") == 0) {
            charIndex = next;
            nextChar();
        } else {
            startChar(next);
        }
    }

    /**
     * Lives are worth 500 each: 3 lives give 1500, and the sum is cast back to short.
     */
    private final void computeScore() {
        livesScore = (short) (GameWorld.unit.lives * 500);
        totalScore = (short) (baseScore + treasureScore + achievementScore + comboScore + livesScore);
    }

    /**
     * Returns false and changes nothing when the achievement was earned before; otherwise sets its
     * bit in both masks, adds its points and shows a 3500-long message with strings 170 and 181 +
     * index over HUD frame 39.
     */
    public final boolean tryUnlock(int index) {
        if ((unlockedMask & 1 << index) != 0) {
            return false;
        }
        unlockedMask |= 1 << index;
        clearedMask |= 1 << index;
        achievementCount++;
        achievementScore += achievementPoints[index];
        setMessage(212, 3500, MainCanvas.getString(170), 0, 0, 0, MainCanvas.getString(181 + index), 0, 0, 0, layers[0],
                39, 0);
        return true;
    }

    /**
     * Wrapped heights are measured here once at DIALOG_WIDTH so showMessageText can stack the
     * texts without measuring each frame; a null text has height 0 and is skipped.
     */
    public final void setMessage(int messageKind, int messageTimer, String topText, int topStyle, int topColor,
            int topGap, String bottomText, int bottomStyle, int bottomColor, int bottomGap, Animation layer, int frame,
            int iconGap) {
        this.messageKind = messageKind;
        this.messageTimer = messageTimer;
        messageLayer = layer;
        messageFrame = frame;
        this.topText = topText;
        this.topStyle = topStyle;
        this.topColor = topColor;
        topHeight = this.topText == null ? 0 : MainCanvas.wrappedHeight(topText, GameData2.DIALOG_WIDTH, topStyle);
        this.bottomText = bottomText;
        this.bottomStyle = bottomStyle;
        this.bottomColor = bottomColor;
        bottomHeight = this.bottomText == null
                ? 0
                : MainCanvas.wrappedHeight(bottomText, GameData2.DIALOG_WIDTH, bottomStyle);
        this.topGap = topGap;
        this.bottomGap = bottomGap;
        this.iconGap = iconGap;
    }

    /**
     * Same message with no icon.
     */
    public final void setMessageSimple(int kind, int ticks, String topText, int topFont, int topColor,
            int topLineHeight, String bottomText, int bottomFont, int bottomColor, int bottomLineHeight) {
        setMessage(kind, ticks, topText, topFont, topColor, topLineHeight, bottomText, bottomFont, bottomColor,
                bottomLineHeight, null, 0, 0);
    }

    public final void setMessageBasic(int kind, int ticks, String topText, int topFont, int topColor,
            int topLineHeight) {
        setMessage(kind, ticks, topText, topFont, topColor, topLineHeight, null, 0, 0, 0, null, 0, 0);
    }

    /**
     * Kind 0 with a timer of -1, so it stays until script op 31 clears it.
     */
    public final void showMessageIds(int topId, int bottomId) {
        setMessageSimple(0, -1, MainCanvas.getString(topId), 0, 0, 0, MainCanvas.getString(bottomId), 0, 0, 0);
    }

    /**
     * Script ops 31 and 57 use this to drop the message.
     */
    private final void resetMessage() {
        clearMessageKind();
    }

    private final void clearMessageKind() {
        messageKind = -1;
    }

    public void draw(Graphics graphics) {
        switch (state) {
            case 0:
                drawWorld(graphics);
                break;
            case 1:
                drawTitle(graphics);
                break;
            case 2:
                drawEmpty(graphics);
                break;
            case 3:
                drawTransition(graphics);
                break;
            case 4:
                drawMenu(graphics);
                break;
            case 5:
                drawPrompt(graphics);
                break;
            case 6:
                drawScoreBox(graphics);
                break;
            case 7:
                drawLevelResults(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draw order per frame: tiles, on-screen marker, target marker under or over sprites, sprites,
     * health bars, sparks, letterbox, dialog, HUD, message, soft-key icons and last the off-screen
     * marker arrow, so later items cover earlier ones.
     */
    private final void drawWorld(Graphics graphics) {
        // The pause flash replaces the whole frame.
        if (pauseTimer > 0) {
            MainCanvas.fillScreen(8912896);
            return;
        }
        MainCanvas.resetClip();
        drawBackground(graphics);
        collectVisible(graphics);
        // Sorting must follow collection and come before any pass over drawOrder so sprites
        // overlap by depth.
        sortDrawOrder();
        if (markerZone() == 2) {
            drawMarker(graphics);
        }
        // A target without attribute bit 0x20000000 gets its crosshair before the sprites, so the
        // sprites cover it.
        if (GameWorld.unit.target != null && (GameWorld.unit.target.attributes & 0x20000000) == 0) {
            // Aim coordinates are fixed point; >> 10 gives pixels.
            int aimX = GameWorld.unit.aimX >> 10;
            int aimY = GameWorld.unit.aimY >> 10;
            drawTargetMarker(graphics, aimX - cameraX, aimY - cameraY);
        }
        drawSprites(graphics);
        if ((GameWorld.unit.flags & 0x8000000) != 0
                || GameWorld.unit.target != null && (GameWorld.unit.target.attributes & 0x20000000) != 0) {
            drawTargetMarker(graphics, (GameWorld.unit.aimX >> 10) - cameraX, (GameWorld.unit.aimY >> 10) - cameraY);
        }
        // Health bars and sparks draw after sprites so they are never hidden behind them.
        drawHealthBars(graphics);
        drawSparks(graphics, MainCanvas.delta);
        if ((inputFlags & 1) != 0) {
            drawLetterbox(graphics);
        }
        if ((inputFlags & 2) != 0) {
            drawDialog(graphics);
        }
        // The HUD shows only while mode has no bits other than 8 and 16, so it stays during weapon
        // selection but hides behind letterbox and dialog.
        if ((mode & ~0x18) == 0) {
            if (freezeTimer != 0 || shieldTimer != 0) {
                drawCaption(graphics);
            }
            drawHud(graphics);
            if (groupMembers != null) {
                drawEnergyBar(graphics);
            }
        }
        // Bit 8 hides the message while the weapon list is open.
        if ((mode & 8) == 0 && state == 0 && messageKind != -1) {
            showMessageText();
        }
        if (!needsRedraw & (mode & 4) == 0) {
            MainCanvas.drawIcons(graphics);
        }
        if (markerZone() == 1) {
            drawMarker(graphics);
        }
    }

    /**
     * Crosshair: a 14x10 ellipse around the point with a horizontal and a vertical line through
     * it.
     */
    private void drawTargetMarker(Graphics graphics, int x, int y) {
        MainCanvas.resetClip();
        graphics.setColor(13215232);
        graphics.drawArc(x - 7, y - 5, 14, 10, 0, 360);
        graphics.fillRect(x - 9, y, 19, 1);
        graphics.fillRect(x, y - 6, 1, 13);
    }

    /**
     * Bars 33 pixels high at top and bottom; during a letterbox slide the height scales with
     * dragOffset, so 400 of 800 gives 16.
     */
    private final void drawLetterbox(Graphics graphics) {
        int height;
        if ((touchMode & 4) != 0) {
            height = 33 * dragOffset / 800;
        } else {
            height = 33;
        }
        graphics.setColor(0);
        // The translation is undone while filling so the bars sit at screen edges whatever offset
        // the caller set, then restored.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.fillRect(0, 0, MainCanvas.fullScreenWidth, height);
        graphics.fillRect(0, MainCanvas.fullHVal2 - height, MainCanvas.fullScreenWidth, height);
        graphics.translate(translateX, translateY);
    }

    /**
     * Bottom dialog box with a speaker label taken from string id textIconId. During a box slide
     * (touchMode 8) its top moves by dragOffset / 200 of its height and the label is hidden;
     * during a label slide (16) the label slides in by the same fraction.
     */
    private final void drawDialog(Graphics graphics) {
        boolean hasIcon = textIconId >= 0;
        int screenHeight = MainCanvas.fullHVal2;
        int iconX = 0;
        int iconSlide = MainCanvas.stringWidth(textIconId) + GameData2.FRAME_PADDING_X;
        int boxTop;
        if ((touchMode & 8) != 0) {
            // With dialogHeight 60 and dragOffset 100, the top sits at 30 pixels above the bottom
            // edge.
            boxTop = screenHeight - dialogHeight * dragOffset / 200;
            hasIcon = false;
        } else if ((touchMode & 0x10) != 0) {
            boxTop = screenHeight - dialogHeight;
            iconX = iconSlide * dragOffset / 200;
        } else {
            if (hasIcon) {
                iconX = iconSlide;
            }
            boxTop = screenHeight - dialogHeight;
        }
        GameData2.drawPanel(graphics, 0, boxTop, MainCanvas.fullScreenWidth, dialogHeight);
        int textWidth = MainCanvas.fullScreenWidth - (GameData2.getPaddingLeft() + GameData2.FRAME_MARGIN_X
                + GameData2.FRAME_INNER_BORDER + GameData2.getPaddingRight());
        int textLeft = GameData2.getPaddingLeft() + GameData2.FRAME_MARGIN_X;
        if (hasIcon) {
            MainCanvas.setFont(0);
            MainCanvas.setFrame(0);
            int iconWidth = MainCanvas.stringWidth(textIconId);
            // The label sits on the left or right edge depending on textFlipped, which
            // nextTextLine toggles on every line so speakers alternate.
            MainCanvas.drawIdText(textIconId,
                    textFlipped ? iconX - iconWidth : MainCanvas.fullScreenWidth - iconX + iconWidth, boxTop,
                    (textFlipped ? 0 : 2) | 8);
        }
        // Text shows only when no box slide runs and the offset is at rest, and with a label only
        // after textDone is set, so the words never move with the box.
        if ((touchMode & 8) == 0 && (dragOffset == 0 || dragOffset == 200)
                && (!hasIcon || hasIcon && textDone && dragOffset == 200)) {
            MainCanvas.setFont(0);
            MainCanvas.setFrame(0);
            if (MainCanvas.index >= MainCanvas.countChars() - 1) {
                int linesPerPage = MainCanvas.textAreaHeight / MainCanvas.lineH;
                // blinking arrow while more pages follow
                if (MainCanvas.lineCount > linesPerPage && (MainCanvas.pageOffset + 1) * linesPerPage < MainCanvas.lineCount
                        && frameTick % 512 < 256) {
                    MainCanvas.drawStr(">", MainCanvas.fullScreenWidth - GameData2.getPaddingRight(),
                            MainCanvas.fullHVal2 - GameData2.getPaddingBottom() + (MainCanvas.curFontHeight >> 1), 10);
                }
            }
            // Scrolling text fills the box between the frame margins, three lines high as set in
            // prepareLevel.
            MainCanvas.drawScrolling(pendingText, textLeft, boxTop + GameData2.getPaddingTop() + GameData2.FRAME_MARGIN_Y,
                    textWidth, dialogTextHeight, 0, 0);
        }
    }

    /**
     * Draws speechText under the top edge, blinking on for 250 of every 500 ticks.
     */
    private final void drawCaption(Graphics graphics) {
        if (speechText != null) {
            MainCanvas.setFont(0);
            MainCanvas.setFrame(0);
            if (frameTick % 500 < 250) {
                MainCanvas.drawStr(speechText, MainCanvas.halfScreenWidth, captionOffset + MainCanvas.fontHeightTable[0],
                        9);
            }
        }
    }

    /**
     * A full-screen message of kind 4 hides the whole HUD.
     */
    private final void drawHud(Graphics graphics) {
        if (messageKind == 4) {
            return;
        }
        drawHealthBar(graphics);
        // The collected-count label appears only while the count is above its base.
        if (collectedCount - collectedBase > 0) {
            drawCountLabel(graphics);
        }
        if (!isEditor) {
            if ((mode & 8) == 0) {
                boolean aiming = (holdFlags & 2) != 0;
                // While aiming the icon of weapon 6 blinks, off during the first 375 of every 750;
                // otherwise the current weapon shows steadily.
                if (!aiming || frameTick % 750 >= 375) {
                    int weapon = aiming ? 6 : GameWorld.unit.weapon;
                    drawWeaponIcon(graphics, MainCanvas.fullScreenWidth - hudRight, hudTop + 0, 14 + weapon, weapon);
                }
            } else {
                drawWeaponList(graphics);
            }
        }
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        // A warning text blinks while the player has no clips: shown while bit 0x100 of frameTick
        // is clear, 256 on and 256 off.
        if (GameWorld.unit.clips == 0 && (frameTick & 0x100) == 0) {
            MainCanvas.drawIdText(226, MainCanvas.halfScreenWidth, MainCanvas.fullHVal2 - MainCanvas.eighthH, 1);
        }
    }

    /**
     * Health is packed with current value in the low 16 bits and maximum in the high 16; the
     * vertical fill is gaugeHeight * current / maximum, so 30 of 60 fills 9 of 18 pixels. The
     * maximum must be nonzero.
     */
    private final void drawHealthBar(Graphics graphics) {
        int fill = gaugeHeight * (GameWorld.unit.health & 0xffff) / (GameWorld.unit.health >>> 16);
        MainCanvas.resetClip();
        graphics.setColor(0);
        graphics.drawRect(barX - 1, gaugeY + layers[0].frameHeights[1] + 5, gaugeWidth + 1, gaugeHeight + 1);
        graphics.setColor(1979418);
        graphics.fillRect(barX, gaugeY + layers[0].frameHeights[1] + 6, gaugeWidth, gaugeHeight);
        graphics.setColor(4289547);
        graphics.fillRect(barX, gaugeY + layers[0].frameHeights[1] + 6, gaugeWidth, fill);
        layers[0].drawFrameAt(gaugeX, gaugeY, 1);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        // Lives show as "x" plus the count, and not at all when lives is negative.
        if (GameWorld.unit.lives >= 0) {
            MainCanvas.drawStr(new StringBuffer().append("x").append(GameWorld.unit.lives).toString(), livesX, livesY, 0);
        }
    }

    private final void drawCountLabel(Graphics graphics) {
        layers[0].drawFrameAt(valueX, valueY, 36);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        MainCanvas.drawStr(new StringBuffer().append("x").append(collectedCount - collectedBase).toString(),
                valueX + layers[0].offsetX[36], valueY + layers[0].offsetY[36], 0);
    }

    /**
     * Weapons 1, 2 and 3 show a clip count next to their ammo, except while aiming.
     */
    private final boolean isHoldable(int index) {
        return (holdFlags & 2) == 0 && (index == 1 || index == 2 || index == 3);
    }

    /**
     * Draws a weapon frame right-aligned at x with its counts. In play the count sits at the
     * frame's own offset; in the weapon list it goes under the frame's left edge. A negative
     * ammoByWeapon entry means no count is drawn.
     */
    private final void drawWeaponIcon(Graphics graphics, int x, int y, int frame, int weapon) {
        int left = x - layers[0].frameWidths[frame];
        layers[0].drawFrameAt(left, y, frame);
        boolean showCurrent = (mode & 8) == 0;
        boolean below = !showCurrent;
        int countX;
        int countY;
        if (below) {
            countX = left - arrowWidth;
            countY = y + layers[0].frameHeights[frame];
        } else {
            countX = left + layers[0].offsetX[frame];
            countY = y + layers[0].offsetY[frame];
        }
        if (weapon != -1 && GameWorld.unit.ammoByWeapon[weapon] >= 0) {
            // In play the live counters are read; in the list the stored per-weapon ones, which
            // updatePlay copies when the list opens.
            int ammo = showCurrent ? GameWorld.unit.ammo : GameWorld.unit.ammoByWeapon[weapon];
            int clips = showCurrent ? GameWorld.unit.clips : GameWorld.unit.clipsByWeapon[weapon];
            // The count shown is one more than ammo unless both ammo and clips are 0: ammo 4 with
            // 2 clips shows "x5" with "2" to its left.
            int shown = ammo == 0 && clips == 0 ? 0 : ammo + 1;
            MainCanvas.drawStr(new StringBuffer().append("x").append(shown).toString(), countX, countY,
                    2 | (below ? 8 : 0));
            if (clips != 0 && isHoldable(weapon)) {
                MainCanvas.drawStr(new StringBuffer().append("").append(clips).toString(),
                        countX - MainCanvas.measureString(new StringBuffer().append("x").append(shown).toString())
                                - textGap,
                        countY, 2 | (below ? 8 : 0));
            }
        }
    }

    /**
     * Lists each owned weapon, bits 0 to 6 of weaponMask, down the right edge. Each row is as tall
     * as its frame or offsetY + 9, whichever is larger, plus gaps; the selected row gets a
     * blinking highlight and extra spacing.
     */
    private final void drawWeaponList(Graphics graphics) {
        int y = hudTop;
        for (int i = 0; i < 7; i++) {
            if ((GameWorld.unit.weaponMask & 1 << i) != 0) {
                int frame = 14 + i;
                int height = rowGap + sectionGap
                        + (layers[0].frameHeights[frame] > layers[0].offsetY[frame] + 9
                                ? layers[0].frameHeights[frame]
                                : layers[0].offsetY[frame] + 9);
                int x = MainCanvas.fullScreenWidth - edgeMargin;
                if (i == selectedIndex) {
                    if (frameTick % 500 < 250) {
                        int width = arrowWidth + layers[0].frameWidths[frame] + 0 + arrowGap;
                        MainCanvas.resetClip();
                        graphics.setColor(65535);
                        graphics.fillRoundRect(x - width, y, width, height, cornerWidth, cornerHeight);
                    }
                    // The selected icon moves in by arrowGap and down by rowGap so it sits inside
                    // its highlight.
                    x -= arrowGap;
                    y += rowGap;
                }
                drawWeaponIcon(graphics, x, y, frame, i);
                y += height + itemGap + (i == selectedIndex ? sectionGap : 0);
            }
        }
    }

    /**
     * Summed health of a script-defined group as one bar near the bottom center: a 57x5 frame, a
     * 55x3 track and a fill of 1 + 54 * total / groupMaxHealth, so 50 of 100 fills 28 pixels.
     */
    private void drawEnergyBar(Graphics graphics) {
        int total = 0;
        int length = groupMembers.length;
        while (true) {
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) {
                break;
            }
            // Only the current health in the low 16 bits is summed.
            total += groupMembers[length].health & 0xffff;
        }
        // Once the group's summed health is zero the bar is dropped; groupMaxHealth is the sum of
        // their maximums.
        if (total == 0) {
            MainCanvas.clearArray(groupMembers);
            groupMembers = null;
        }
        MainCanvas.resetClip();
        int x = MainCanvas.halfScreenWidth - 28;
        int y = MainCanvas.fullHVal2 - 3 - 5;
        graphics.setColor(0);
        graphics.fillRect(x, y, 57, 5);
        x++;
        y++;
        graphics.setColor(3158064);
        graphics.fillRect(x, y, 55, 3);
        if (total > 0) {
            graphics.setColor(11146240);
            graphics.fillRect(x, y, 1 + 54 * total / groupMaxHealth, 3);
        }
    }

    /**
     * Points at the marker: on screen it plays animation 10 at the spot; off screen it is pinned
     * to the nearest edge and the animation names the direction, for example off the left and top
     * gives 9, off the bottom only gives 6.
     */
    private void drawMarker(Graphics graphics) {
        int x = markerX - cameraX;
        int y = markerY - cameraY;
        int anim;
        // pick an edge arrow when the point is off screen
        if (x < 0) {
            x = 0;
            anim = 8;
        } else if (x > MainCanvas.fullScreenWidth) {
            x = MainCanvas.fullScreenWidth;
            anim = 4;
        } else {
            anim = 10;
        }
        if (y < 0) {
            y = 0;
            anim = anim == 8 ? 9 : anim == 4 ? 3 : 2;
        } else if (y > MainCanvas.fullHVal2) {
            y = MainCanvas.fullHVal2;
            anim = anim == 8 ? 7 : anim == 4 ? 5 : 6;
        }
        layers[0].drawAnim(x, y, anim, layers[0].frameAt(anim, frameTick & 0xffff));
    }

    /**
     * Level intro: a flat fill, then title 254 + levelIndex and subtitle 243 + levelIndex centered
     * as one block. Stage 0 shows only the fill, stages 2 to 6 show load progress, stage 7 blinks
     * the key prompt, and stages 1 and 8 run the wipe over it.
     */
    private final void drawTitle(Graphics graphics) {
        MainCanvas.resetClip();
        graphics.setColor(1448711);
        graphics.fillRect(0, 0, MainCanvas.fullScreenWidth, MainCanvas.fullHVal2);
        if (stage == 0) {
            return;
        }
        int titleHeight = MainCanvas.wrappedHeightIdFont(254 + levelIndex, titleWidth, 0);
        int subtitleHeight = MainCanvas.wrappedHeightIdFont(243 + levelIndex, subtitleWidth, 0);
        int blockHeight = titleHeight + introGap + subtitleHeight;
        int top = MainCanvas.halfHVal2 - introOffset - (blockHeight >> 1);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        MainCanvas.drawStringId(254 + levelIndex, titleX, top, titleWidth, titleHeight, 1);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        MainCanvas.drawStringId(243 + levelIndex, subtitleX, top + titleHeight + introGap, subtitleWidth,
                subtitleHeight, 1);
        MainCanvas.setFrame(0);
        if (stage >= 7 && stage != 1 && stage != 8) {
            if (frameTick % 1000 < 500) {
                MainCanvas.drawIdText(225, MainCanvas.halfScreenWidth, MainCanvas.fullHVal2 - promptBottom, 9);
            }
        } else if (stage >= 2 && stage <= 6) {
            // Progress is (stage - 2) * 100 / 4, so stage 4 shows 50; it is centered on the width
            // of a two-digit template so the text does not shift as the number changes.
            MainCanvas.drawStr(
                    new StringBuffer().append(MainCanvas.getString(167)).append(" %").append((stage - 2) * 100 / 4)
                            .toString(),
                    MainCanvas.halfScreenWidth - (MainCanvas.measureString(
                            new StringBuffer().append(MainCanvas.getString(167)).append(" %00").toString()) >> 1),
                    MainCanvas.fullHVal2 - promptBottom, 8);
        }
        if (stage == 1 || stage == 8) {
            drawWipe(graphics);
        }
    }

    private final void drawEmpty(Graphics graphics) {}

    private final void drawTransition(Graphics graphics) {
        drawGameBehind(graphics);
        drawWipe(graphics);
    }

    /**
     * Wipe in the title background color. With fadeFlags true one rectangle starts full-screen and
     * its edges move to the center as time passes, so the scene opens from the sides; otherwise
     * two bars grow from the sides until each is half a screen wide plus transitionRadius,
     * covering it.
     */
    private final void drawWipe(Graphics graphics) {
        if (transitionTime >= 0) {
            MainCanvas.resetClip();
            graphics.setColor(1448711);
            int offset = 0;
            if (fadeFlags[transitionIndex]) {
                int left = -transitionRadius + (MainCanvas.halfScreenWidth + transitionRadius) * transitionTime
                        / fadeTimes[transitionIndex];
                int right = MainCanvas.fullScreenWidth - left - transitionRadius;
                graphics.fillRect(left + transitionRadius, 0, right - transitionRadius - left, MainCanvas.fullHVal2);
            } else {
                int width = (MainCanvas.halfScreenWidth + transitionRadius) * transitionTime
                        / fadeTimes[transitionIndex];
                int edge = -transitionRadius + (MainCanvas.halfScreenWidth + transitionRadius) * transitionTime
                        / fadeTimes[transitionIndex];
                graphics.fillRect(-transitionRadius, 0, width, MainCanvas.fullHVal2);
                graphics.fillRect(MainCanvas.fullScreenWidth + transitionRadius - width, 0, width, MainCanvas.fullHVal2);
            }
        }
    }

    /**
     * Draws the game-over box over the frozen world. Step 0 grows the panel by stepTimer /
     * stepDuration; later steps show one row, with clips sliding the outgoing text out to the
     * right while the incoming one is revealed from the left.
     */
    private final void drawScoreBox(Graphics graphics) {
        drawGameBehind(graphics);
        if (boxStep == 0) {
            int height = boxHeight * stepTimer / stepDuration;
            GameData2.drawPanel(graphics, GameData2.PANEL_X, MainCanvas.halfHVal2 - (height >> 1), GameData2.PANEL_WIDTH,
                    height);
            return;
        }
        int top = MainCanvas.halfHVal2 - (boxHeight >> 1);
        int centerX = boxX + (boxWidth >> 1);
        MainCanvas.resetClip();
        GameData2.drawPanel(graphics, GameData2.PANEL_X, top, GameData2.PANEL_WIDTH, boxHeight);
        int middle = top + (GameData2.getPaddingTop() + GameData2.PANEL_TOP_INSET + (rowHeight >> 1));
        MainCanvas.setFont(0);
        int gameOverY = middle - (gameOverHeight >> 1);
        // Step 1 shows the game-over text; steps 2 and 5 wipe it away from the left.
        if (boxStep == 1 || boxStep == 2 || boxStep == 5) {
            if (boxStep == 1) {
                MainCanvas.resetClip();
            } else {
                graphics.setClip(MainCanvas.fullScreenWidth * stepTimer / stepDuration, 0,
                        MainCanvas.fullScreenWidth - MainCanvas.fullScreenWidth * stepTimer / stepDuration,
                        MainCanvas.fullHVal2);
            }
            MainCanvas.setFrame(0);
            MainCanvas.drawStringId(277, boxX, gameOverY, boxWidth, gameOverHeight, 17);
        }
        int scoreY = middle - (highScoreHeight >> 1);
        MainCanvas.setFrame(0);
        // Steps 2 to 4 show the high-score text and total; step 2 reveals it, step 4 wipes it
        // away.
        if (boxStep == 2 || boxStep == 3 || boxStep == 4) {
            switch (boxStep) {
                case 2:
                    graphics.setClip(0, 0, MainCanvas.fullScreenWidth * stepTimer / stepDuration, MainCanvas.fullHVal2);
                    break;
                case 4:
                    graphics.setClip(MainCanvas.fullScreenWidth * stepTimer / stepDuration, 0,
                            MainCanvas.fullScreenWidth - MainCanvas.fullScreenWidth * stepTimer / stepDuration,
                            MainCanvas.fullHVal2);
                    break;
                default:
                    MainCanvas.resetClip();
                    break;
            }
            MainCanvas.drawStringAt(MainCanvas.getString(213), boxX, scoreY, boxWidth,
                    highScoreHeight - MainCanvas.fontHeightTable[0], 17);
            MainCanvas.drawStr(new StringBuffer().append("").append(totalScore).toString(), boxX + (boxWidth >> 1),
                    scoreY + highScoreHeight, 25);
        }
        int choiceY = middle - (continueHeight >> 1);
        MainCanvas.setFrame(0);
        // The choice rows show in steps 4 to 7; in 4 and 5 they are revealed, in 6 and 7 the
        // highlight marks the left or right button.
        if (boxStep == 5 || boxStep == 4 || boxStep == 6 || boxStep == 7) {
            if (boxStep != 4 && boxStep != 5) {
                MainCanvas.resetClip();
            } else {
                graphics.setClip(0, 0, MainCanvas.fullScreenWidth * stepTimer / stepDuration, MainCanvas.fullHVal2);
            }
            MainCanvas.drawIdText(13, centerX, choiceY, 17);
            int buttonY = choiceY + (MainCanvas.curFontHeight + GameData2.PANEL_LINE_SPACING);
            if (boxStep == 6 || boxStep == 7) {
                boolean leftChoice = boxStep == 6;
                if (boxStep != 4 && boxStep != 5) {
                    MainCanvas.resetClip();
                } else {
                    graphics.setClip(0, 0, MainCanvas.fullScreenWidth * stepTimer / stepDuration, MainCanvas.fullHVal2);
                }
                graphics.setColor(3089690);
                graphics.fillRect(centerX + (leftChoice ? -GameData2.PANEL_ROW_SPACING - buttonWidth : GameData2.PANEL_ROW_SPACING),
                        buttonY, buttonWidth, MainCanvas.fontHeightTable[0]);
            }
            if (boxStep != 4 && boxStep != 5) {
                MainCanvas.resetClip();
            } else {
                graphics.setClip(0, 0, MainCanvas.fullScreenWidth * stepTimer / stepDuration, MainCanvas.fullHVal2);
            }
            MainCanvas.drawIdText(276, centerX - GameData2.PANEL_ROW_SPACING - (buttonWidth >> 1), buttonY, 17);
            if (boxStep != 4 && boxStep != 5) {
                MainCanvas.resetClip();
            } else {
                graphics.setClip(0, 0, MainCanvas.fullScreenWidth * stepTimer / stepDuration, MainCanvas.fullHVal2);
            }
            MainCanvas.drawIdText(215, centerX + GameData2.PANEL_ROW_SPACING + (buttonWidth >> 1), buttonY, 17);
        }
        MainCanvas.drawIconPair(graphics, 5, -1);
    }

    /**
     * Results screen over the frozen world. Phase 18 is a plain fill between the closing wipe and
     * the next level; phase 0 drops letters of string 278; phase 3 shows one achievement; from
     * phase 7 the score rows build up.
     */
    private final void drawLevelResults(Graphics graphics) {
        if (phase == 18) {
            MainCanvas.resetClip();
            MainCanvas.fillScreen(1448711);
            return;
        }
        drawGameBehind(graphics);
        GameData2.drawPanel(graphics, GameData2.BAR_X, curY, GameData2.BAR_WIDTH, totalHeight);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        if (phase == 0) {
            // The falling letter eases from one line above the top of the screen down to textBaseY
            // over phaseDuration, while earlier letters stay at their final places.
            MainCanvas.drawStr(MainCanvas.getString(278).substring(charIndex, charIndex + 1), charX,
                    -MainCanvas.fontHeightTable[0]
                            + GameData2.easeOut(phaseTimer, 0, MainCanvas.fontHeightTable[0] + textBaseY, phaseDuration),
                    0);
            MainCanvas.drawStr(MainCanvas.getString(278).substring(0, charIndex),
                    MainCanvas.halfScreenWidth - (MainCanvas.stringWidth(278) >> 1), textBaseY, 0);
        } else {
            int titleY = curY + GameData2.getPaddingTop() + GameData2.TITLE_OFFSET_Y;
            MainCanvas.drawIdText(278, MainCanvas.halfScreenWidth - (MainCanvas.stringWidth(278) >> 1), titleY, 0);
            int bodyY = titleY + (MainCanvas.fontHeightTable[0] + GameData2.BODY_OFFSET_Y);
            MainCanvas.setFont(0);
            if (phase == 3) {
                int headerY = bodyY + GameData2.LABEL_OFFSET_Y;
                MainCanvas.setFrame(0);
                MainCanvas.drawStringId(212, rowX, headerY, rowWidth, headerHeight, 1);
                if (phase == 3) {
                    int itemY = headerY + headerHeight;
                    MainCanvas.setFrame(0);
                    MainCanvas.drawStringId(181 + bitIndex, rowX, itemY, rowWidth, itemHeight, 1);
                    int iconY = itemY + (itemHeight + GameData2.ICON_OFFSET_Y);
                    layers[0].drawFrame(rowX + (rowWidth >> 1), iconY, 40);
                }
            } else if (phase >= 7) {
                // Each row call returns the y for the next row, so the nesting draws base score,
                // treasures found of treasureTotal, combo of defeatedCount, achievements, lives
                // and total from top to bottom.
                int rowY = drawScoreRow(graphics,
                        drawScoreRow(graphics,
                                drawScoreRow(graphics,
                                        drawScoreLine(graphics,
                                                drawScoreLine(graphics,
                                                        drawScoreRow(graphics, bodyY, 0, baseScore, baseBonus), 1,
                                                        treasureScore, treasuresFound, treasureTotal),
                                                2, comboScore, comboBonus, defeatedCount),
                                        3, achievementScore, achievementCount),
                                4, livesScore, GameWorld.unit.lives),
                        5, totalScore, 0);
                // From phase 16 the optional high-score text and a prompt blinking on for 500 of
                // every 1000 follow the rows; phase 17 draws the closing wipe instead of the
                // prompt.
                if (phase >= 16) {
                    if (levelNameWidth != -1) {
                        MainCanvas.setFont(0);
                        MainCanvas.setFrame(0);
                        MainCanvas.drawStringAt(MainCanvas.getString(213), rowX, rowY, rowWidth, headerHeight, 1);
                        rowY += headerHeight + GameData2.FOOTER_OFFSET_Y;
                    }
                    if (phase == 17) {
                        drawWipe(graphics);
                    } else if (phaseTimer % 1000 < 500) {
                        MainCanvas.setFont(0);
                        MainCanvas.setFrame(0);
                        MainCanvas.drawIdText(225, MainCanvas.halfScreenWidth - (MainCanvas.stringWidth(225) >> 1), rowY,
                                0);
                    }
                }
            }
        }
    }

    /**
     * A max of -1 drops the "/max" part so only the count follows the label.
     */
    private final int drawScoreRow(Graphics graphics, int y, int row, short value, int count) {
        return drawScoreLine(graphics, y, row, value, count, -1);
    }

    /**
     * Draws one results row and returns the y of the next. In phase 7 labels are revealed by a
     * clip that widens to maxLabelWidth. A row's value appears once phase reaches rowPhases[row]
     * and counts up while the phase equals it: value 2000 at timer 500 of 2000 shows 500.
     */
    private final int drawScoreLine(Graphics graphics, int y, int row, short value, int count, int max) {
        int rowX = this.rowX;
        if (phase == 7) {
            graphics.setClip(rowX, 0, maxLabelWidth * phaseTimer / phaseDuration, MainCanvas.fullHVal2);
        } else {
            MainCanvas.resetClip();
        }
        MainCanvas.setFrame(row == 5 ? 0 : 0);
        MainCanvas.drawIdText(rowLabelIds[row], rowX, y, 16);
        if (phase >= rowPhases[row]) {
            if (row != 5) {
                int x = rowX + rowLabelWidths[row];
                // With a max, four parts follow the label: space, count, slash, max; without, two.
                int parts = max == -1 ? 2 : 4;
                for (int part = 0; part < parts; part++) {
                    String text;
                    switch (part) {
                        case 0:
                            text = " ";
                            MainCanvas.setFrame(0);
                            break;
                        case 1:
                            text = new StringBuffer().append("").append(count).toString();
                            MainCanvas.setFrame(0);
                            break;
                        case 2:
                            text = "/";
                            MainCanvas.setFrame(0);
                            break;
                        default:
                            text = new StringBuffer().append("").append(max).toString();
                            MainCanvas.setFrame(0);
                            break;
                    }
                    MainCanvas.drawStr(text, x, y, 16);
                    x += MainCanvas.measureString(text);
                }
            }
            MainCanvas.setFrame(0);
            MainCanvas.drawStr(new StringBuffer()
                    .append(phaseDuration == 0 ? 0
                            : phase == rowPhases[row] ? value * phaseTimer / phaseDuration : (int) value)
                    .toString(), this.rowX + rowWidth, y, 18);
        }
        // Spacing after a row: normal row spacing, footer spacing after lives, and after the total
        // either the hint spacing (when the high-score line follows) or the footer spacing.
        return y + MainCanvas.fontHeightTable[0] + (row == 5
                ? levelNameWidth != -1 ? GameData2.HINT_OFFSET_Y : GameData2.FOOTER_OFFSET_Y
                : row == 4 ? GameData2.FOOTER_OFFSET_Y : GameData2.CURSOR_OFFSET_Y);
    }

    /**
     * Kind 4 fills the screen with bottomText. Other kinds stack upward from a point 25 above the
     * center: optional icon, bottom text above it, top text above that, each moved up by its gap.
     */
    private final void showMessageText() {
        if (messageKind == 4) {
            MainCanvas.setFont(0);
            MainCanvas.setFrame(0);
            MainCanvas.drawStringAt(bottomText, MainCanvas.sixteenthW, 0,
                    MainCanvas.fullScreenWidth - MainCanvas.eighthW,
                    MainCanvas.fullHVal2, 5);
            return;
        }
        int y = MainCanvas.halfHVal2 - 25 - topGap;
        if (messageLayer != null) {
            int iconY = y - iconGap;
            // A positive messageFrame is a single frame; zero or negative is an animation numbered
            // by its absolute value, played on frameTick.
            if (messageFrame > 0) {
                messageLayer.drawFrame(MainCanvas.halfScreenWidth, iconY, messageFrame);
                y = iconY - messageLayer.offsetY[messageFrame];
            } else {
                int anim = Math.abs(messageFrame);
                messageLayer.drawAnim(MainCanvas.halfScreenWidth, iconY, anim,
                        messageLayer.frameAt(anim, frameTick & 0xffff));
                y = iconY + messageLayer.animBounds(anim, 0)[1];
            }
        }
        if (bottomText != null) {
            int bottomY = y - bottomGap;
            MainCanvas.setFont(bottomStyle);
            MainCanvas.setFrame(bottomColor);
            MainCanvas.drawStringAt(bottomText, MainCanvas.halfScreenWidth - GameData2.DIALOG_HALF_WIDTH,
                    bottomY - bottomHeight + MainCanvas.fontHeightTable[bottomStyle], GameData2.DIALOG_WIDTH,
                    bottomHeight, 9);
            y = bottomY - bottomHeight;
        }
        if (topText != null) {
            int topY = y - topGap;
            MainCanvas.setFont(topStyle);
            MainCanvas.setFrame(topColor);
            MainCanvas.drawStringAt(topText, MainCanvas.halfScreenWidth - GameData2.DIALOG_HALF_WIDTH,
                    topY - topHeight + MainCanvas.fontHeightTable[topStyle], GameData2.DIALOG_WIDTH, topHeight, 9);
        }
    }

    /**
     * Pause menu over the frozen world. Page 2 has no items and shows the scrolling text set up in
     * openMenu; other pages list item labels with the cursor row on a filled panel, and item 207
     * appends the typed level number.
     */
    private final void drawMenu(Graphics graphics) {
        int panelHeight = this.panelHeight;
        drawGameBehind(graphics);
        int left = GameData2.POPUP_X;
        int top = MainCanvas.halfHVal2 - (panelHeight >> 1);
        GameData2.drawPanel(graphics, left, top, GameData2.POPUP_WIDTH, panelHeight);
        int titleY = top + (GameData2.getPaddingTop() + GameData2.POPUP_TOP_INSET);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        MainCanvas.drawStr(MainCanvas.getString(menuTitleId).toUpperCase(), MainCanvas.halfScreenWidth, titleY, 1);
        if (menuItems == null) {
            MainCanvas.drawMessage(graphics, MenuScreen.iconX, MenuScreen.iconY, 4933395, 4933395);
            MainCanvas.drawMessageIcons(graphics);
        } else {
            int itemY = titleY + (MainCanvas.fontHeightTable[0] + GameData2.POPUP_PADDING);
            MainCanvas.setFont(0);
            for (int i = 0; i < menuItems.length; i++) {
                if (i == menuCursor) {
                    GameData2.fillPanel(graphics, MainCanvas.halfScreenWidth - (itemWidth >> 1), itemY, itemWidth,
                            MainCanvas.fontHeightTable[0]);
                    MainCanvas.setFrame(0);
                } else {
                    MainCanvas.setFrame(0);
                }
                if (menuItems[i] == 207) {
                    MainCanvas.drawStr(
                            new StringBuffer().append(MainCanvas.getString(menuItems[i])).append(typedNumber).toString(),
                            MainCanvas.halfScreenWidth, itemY, 1);
                } else {
                    MainCanvas.drawIdText(menuItems[i], MainCanvas.halfScreenWidth, itemY, 1);
                }
                itemY += MainCanvas.curFontHeight + GameData2.POPUP_LINE_SPACING;
            }
            MainCanvas.drawIcons(graphics);
        }
    }

    /**
     * setState runs first, so the entry hook resets the choice before the layout is measured; the
     * height stacks title, spacing, text, padding and one button line.
     */
    public final void showPrompt(int promptTitleId, int promptTextId) {
        setState(5);
        this.promptTitleId = promptTitleId;
        this.promptTextId = promptTextId;
        promptWidth = GameData2.PANEL_WIDTH - GameData2.getPaddingLeft() - GameData2.LIST_LEFT_INSET
                - GameData2.LIST_RIGHT_INSET - GameData2.getPaddingRight();
        promptX = GameData2.LIST_CENTER_X - (promptWidth >> 1);
        promptTitleHeight = MainCanvas.wrappedHeightIdFont(this.promptTitleId, promptWidth, 0);
        promptTextHeight = MainCanvas.wrappedHeightIdFont(this.promptTextId, promptWidth, 0);
        promptHeight = GameData2.getPaddingTop() + GameData2.LIST_TOP_INSET + promptTitleHeight + GameData2.LIST_LINE_SPACING
                + promptTextHeight + GameData2.LIST_PADDING + MainCanvas.fontHeightTable[0]
                + GameData2.LIST_BOTTOM_INSET + GameData2.getPaddingBottom();
    }

    public final void closePrompt() {
        setState(0);
    }

    /**
     * Key 10 flips between the two choices; key 48 closes the prompt and returns to play, after
     * which condition 15 compares promptChoice.
     */
    private final void updatePrompt(int delta) {
        if (MainCanvas.consumeKey(10)) {
            promptChoice = promptChoice == 1 ? 0 : 1;
        } else if (MainCanvas.consumeKey(48)) {
            closePrompt();
        }
    }

    /**
     * The highlight lies under the chosen button: choice 1 fills to the left of LEFT_ARROW_X under
     * label 276, choice 0 fills right of RIGHT_ARROW_X under label 215.
     */
    private final void drawPrompt(Graphics graphics) {
        drawGameBehind(graphics);
        int promptHeight = this.promptHeight;
        int top = MainCanvas.halfHVal2 - (promptHeight >> 1);
        GameData2.drawPanel(graphics, GameData2.PANEL_X, top, GameData2.PANEL_WIDTH, promptHeight);
        int titleY = top + (GameData2.getPaddingTop() + GameData2.LIST_TOP_INSET);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        MainCanvas.drawStringAt(MainCanvas.getString(promptTitleId).toUpperCase(), promptX, titleY, promptWidth,
                promptTitleHeight, 1);
        int textY = titleY + (promptTitleHeight + GameData2.LIST_LINE_SPACING);
        MainCanvas.setFont(0);
        MainCanvas.setFrame(0);
        MainCanvas.drawStringId(promptTextId, promptX, textY, promptWidth, promptTextHeight, 1);
        int buttonY = textY + (promptTextHeight + GameData2.LIST_PADDING);
        MainCanvas.setFont(0);
        MainCanvas.resetClip();
        graphics.setColor(3089690);
        if (promptChoice == 1) {
            int width = GameData2.ARROW_HALF_SIZE + MainCanvas.stringWidth(276) + GameData2.ARROW_REMAINDER;
            graphics.fillRect(GameData2.LEFT_ARROW_X - width, buttonY, width, MainCanvas.curFontHeight);
        } else {
            graphics.fillRect(GameData2.RIGHT_ARROW_X, buttonY,
                    GameData2.ARROW_HALF_SIZE + MainCanvas.stringWidth(215) + GameData2.ARROW_REMAINDER,
                    MainCanvas.curFontHeight);
        }
        MainCanvas.setFrame(0);
        MainCanvas.drawIdText(276, GameData2.LEFT_ARROW_X - GameData2.ARROW_REMAINDER, buttonY, 2);
        MainCanvas.drawIdText(215, GameData2.RIGHT_ARROW_X + GameData2.ARROW_HALF_SIZE, buttonY, 0);
    }

    /**
     * Draws the world as state 0 would, then restores the state; needsRedraw is cleared afterward
     * because drawWorld reads it to decide on the soft-key icons.
     */
    private final void drawGameBehind(Graphics graphics) {
        int state = this.state;
        this.state = 0;
        draw(graphics);
        this.state = state;
        needsRedraw = false;
    }

    /**
     * Places the camera for this frame, then clamps it to the map, or to the bounds set by script
     * op 38 while the player has flag 0x80000.
     */
    private final void updateCamera(int delta) {
        if (cameraMode == 1) {
            if (isEditor) {
                // In the level types flagged isEditor the camera sits a quarter view width plus 20
                // pixels higher than the centered position.
                cameraX = cameraTarget.posX - (viewWidth >> 1);
                cameraY = cameraTarget.posY - (viewHeight >> 1) - (viewWidth >> 2) - 20;
            } else {
                cameraX = cameraTarget.posX - (viewWidth >> 1);
                cameraY = cameraTarget.posY - (viewHeight >> 1);
            }
        } else if ((cameraMode & 8) != 0) {
            cameraX = (GameWorld.unit.aimX >> 10) - (viewWidth >> 1);
            cameraY = (GameWorld.unit.aimY >> 10) - (viewHeight >> 1);
        } else if ((cameraMode & 2) != 0) {
            // Mode 6 recomputes the clamped target every frame, so the scroll chases a moving
            // sprite.
            if (cameraMode == 6) {
                scrollTargetX = cameraTarget.posX - (viewWidth >> 1);
                scrollTargetY = cameraTarget.posY - (viewHeight >> 1);
                if (scrollTargetX < 0) {
                    scrollTargetX = 0;
                } else if (scrollTargetX > worldWidth - viewWidth) {
                    scrollTargetX = worldWidth - viewWidth;
                }
                if (scrollTargetY < 0) {
                    scrollTargetY = 0;
                } else if (scrollTargetY > worldHeight - viewHeight) {
                    scrollTargetY = worldHeight - viewHeight;
                }
                scrollOffsetX = scrollTargetX - cameraX << 10;
                scrollOffsetY = scrollTargetY - cameraY << 10;
            }
            if (scrollOffsetX != 0) {
                if (scrollOffsetX > 0) {
                    // Scroll speed is 88 fixed-point units per delta: a 100-pixel offset is
                    // 102400, and with delta 20 each frame removes 1760, about 1.7 pixels, so the
                    // move takes about 58 frames.
                    scrollOffsetX -= 88 * delta;
                    if (scrollOffsetX < 0) {
                        scrollOffsetX = 0;
                    }
                } else {
                    scrollOffsetX += 88 * delta;
                    if (scrollOffsetX > 0) {
                        scrollOffsetX = 0;
                    }
                }
                cameraX = scrollTargetX - (scrollOffsetX >> 10);
            }
            if (scrollOffsetY != 0) {
                if (scrollOffsetY > 0) {
                    scrollOffsetY -= 88 * delta;
                    if (scrollOffsetY < 0) {
                        scrollOffsetY = 0;
                    }
                } else {
                    scrollOffsetY += 88 * delta;
                    if (scrollOffsetY > 0) {
                        scrollOffsetY = 0;
                    }
                }
                cameraY = scrollTargetY - (scrollOffsetY >> 10);
            }
        }
        // Confinement uses the fixed-point bounds from op 38 shifted to pixels; the lower bound is
        // applied second, so it wins when the area is smaller than the view.
        if ((GameWorld.unit.flags & 0x80000) != 0) {
            if (cameraX > (GameWorld.worldMaxX >> 10) - viewWidth) {
                cameraX = (GameWorld.worldMaxX >> 10) - viewWidth;
            }
            if (cameraX < GameWorld.worldMinX >> 10) {
                cameraX = GameWorld.worldMinX >> 10;
            }
            if (cameraY > (GameWorld.worldMaxY >> 10) - viewHeight) {
                cameraY = (GameWorld.worldMaxY >> 10) - viewHeight;
            }
            if (cameraY < GameWorld.worldMinY >> 10) {
                cameraY = GameWorld.worldMinY >> 10;
            }
        } else {
            // Without confinement the view stays inside the map; the 0 test runs first, so a map
            // smaller than the view is pinned by the far edge.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > worldWidth - viewWidth) {
                cameraX = worldWidth - viewWidth;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > worldHeight - viewHeight) {
                cameraY = worldHeight - viewHeight;
            }
        }
    }

    /**
     * Fills the background and draws only the 20-pixel tiles the view touches, plus one extra
     * column and row for partial tiles; with cameraX 45, drawing starts at column 2 at x = -5.
     */
    private final void drawBackground(Graphics graphics) {
        MainCanvas.resetClip();
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, MainCanvas.fullScreenWidth, MainCanvas.fullHVal2);
        int firstCol = cameraX / 20;
        int originX = firstCol * 20 - cameraX;
        int lastCol = firstCol + viewCols + 1;
        int firstRow = cameraY / 20;
        int y = firstRow * 20 - cameraY;
        int lastRow = firstRow + viewRows + 1;
        if (lastCol > mapCols) {
            lastCol = mapCols;
        }
        if (lastRow > mapRows) {
            lastRow = mapRows;
        }
        int colPhase = firstCol & 3;
        int rowPhase = firstRow & 3;
        for (int row = firstRow; row < lastRow; row++) {
            int x = originX;
            for (int col = firstCol; col < lastCol; col++) {
                tileRenderer.drawFrame(x, y, tileMap[col][row] & 0xff);
                x += 20;
            }
            y += 20;
        }
    }

    /**
     * Tiny health bars above sprites, skipping those with flags 0x100, 0x200 or 0x40000; the fill
     * is 1 + 6 * current / maximum, so 10 of 20 fills 4 of 7 pixels.
     */
    private final void drawHealthBars(Graphics graphics) {
        int index = drawCount;
        while (true) {
            int remaining = index;
            index = remaining - 1;
            if (remaining == 0) {
                return;
            }
            int ref = drawOrder[index].drawRef;
            if ((ref & 0x20000000) != 0) {
                Sprite sprite = sprites[ref & 0x3fffff];
                if (sprite != null && (sprite.flags & 0x100) == 0 && (sprite.flags & 0x200) == 0
                        && (sprite.flags & 0x40000) == 0) {
                    int x = sprite.posX - 3 - cameraX;
                    // The shift is 10 - 1 with attribute bit 0x1000000, so such sprites place the
                    // bar twice their box height above posY.
                    int y = sprite.posY - (sprite.boxH >> 10 - ((sprite.attributes & 0x1000000) == 0 ? 0 : 1)) - 1
                            - cameraY;
                    graphics.setColor(0);
                    graphics.drawRect(x - 1, y - 1, 8, 2);
                    graphics.setColor(3158064);
                    graphics.fillRect(x, y, 7, 1);
                    int health = sprite.health & 0xffff;
                    if (health > 0) {
                        graphics.setColor(14945549);
                        graphics.fillRect(x, y, 1 + 6 * health / (sprite.health >>> 16), 1);
                    }
                }
            }
        }
    }

    /**
     * Walks drawOrder from its end: the sort puts the largest y first, so this draws the highest
     * sprites first and the lowest last, in front. Entries tagged 0x400000 are kept for updates
     * only and skipped here.
     */
    private final void drawSprites(Graphics graphics) {
        int index = drawCount;
        while (true) {
            int remaining = index;
            index = remaining - 1;
            if (remaining == 0) {
                return;
            }
            int ref = drawOrder[index].drawRef;
            if ((ref & 0x20000000) != 0) {
                Sprite sprite = sprites[ref & 0x3fffff];
                if (sprite != null && (ref & 0x400000) == 0 && (sprite.flags & 0x100) == 0) {
                    if ((sprite.state & 0x20000000) == 0 && (sprite.attributes & 0x2000000) == 0) {
                        // Shadows are ellipses as wide as the box and half as tall (boxH >> 11),
                        // centered on the feet at posX, posY.
                        int shadowWidth = sprite.boxW >> 10;
                        int shadowHeight = sprite.boxH >> 11;
                        int x = sprite.posX - cameraX - (shadowWidth >> 1);
                        int y = sprite.posY - cameraY - (shadowHeight >> 1);
                        graphics.setColor(1447186);
                        graphics.fillArc(x, y, shadowWidth, shadowHeight, 0, 360);
                    }
                    sprite.render(graphics);
                }
                continue;
            }
            if ((ref & 0x40000000) != 0) {
                Sprite effect = effects[ref & 0x3fffff];
                if (effect != null && (ref & 0x400000) == 0 && (effect.flags & 0x100) == 0) {
                    if ((effect.state & 0x20000000) == 0 && (effect.attributes & 0x2000000) == 0) {
                        int shadowWidth = effect.boxW >> 10;
                        int shadowHeight = effect.boxH >> 11;
                        int x = effect.posX - cameraX - (shadowWidth >> 1);
                        int y = effect.posY - cameraY - (shadowHeight >> 1);
                        graphics.setColor(1447186);
                        graphics.fillArc(x, y, shadowWidth, shadowHeight, 0, 360);
                    }
                    effect.render(graphics);
                }
                continue;
            }
            if ((ref & 0x4000000) != 0) {
                decor[ref & 0x3fffff].render(graphics);
                continue;
            }
            if ((ref & 0x10000000) != 0) {
                if (pickups[ref & 0x3fffff] != null) {
                    pickups[ref & 0x3fffff].render(graphics);
                }
                continue;
            }
            if ((ref & 0x8000000) != 0) {
                fxPool[ref & 0x3fffff].render(graphics);
                continue;
            }
            if ((ref & 0x1000000) != 0) {
                if ((GameWorld.unit.flags & 0x100) == 0 && (GameWorld.unit.state & 0x20000000) == 0) {
                    int shadowWidth = GameWorld.unit.boxW >> 10;
                    int shadowHeight = GameWorld.unit.boxH >> 11;
                    int x = GameWorld.unit.posX - cameraX - (shadowWidth >> 1);
                    int y = GameWorld.unit.posY - cameraY - (shadowHeight >> 1);
                    graphics.setColor(1447186);
                    graphics.fillArc(x, y, shadowWidth, shadowHeight, 0, 360);
                }
                // blink while invincible
                if (GameWorld.unit.invincibleTimer != 0 && (frameTick & 0x40) == 0) {
                    continue;
                }
                GameWorld.unit.render(graphics);
            }
        }
    }

    /**
     * Insertion sort into descending sortKey; it moves entries while the earlier key is smaller,
     * so equal keys keep their collected order.
     */
    private final void sortDrawOrder() {
        for (int i = 1; i < drawCount; i++) {
            DrawEntry entry = drawOrder[i];
            int j;
            for (j = i - 1; j >= 0 && drawOrder[j].sortKey < entry.sortKey; j--) {
                drawOrder[j + 1] = drawOrder[j];
            }
            drawOrder[j + 1] = entry;
        }
    }

    /**
     * Fills drawOrder with every entity near the view: 40 pixels beyond each side, 20 above and 60
     * below. Entries carry a tag bit for their source array (0x20000000 sprites, 0x40000000
     * effects, 0x10000000 pickups, 0x8000000 fx, 0x4000000 decor, 0x1000000 player) over the index
     * in the low 22 bits.
     */
    private final void collectVisible(Graphics graphics) {
        int left = cameraX - 40;
        int right = cameraX + viewWidth + 40;
        int top = cameraY - 20;
        int bottom = cameraY + viewHeight + 60;
        // drawRef: index in the low bits, source array in the high bits
        try {
            drawCount = 0;
            int length = sprites.length;
            while (true) {
                int remaining = length;
                length = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                Sprite sprite = sprites[length];
                if (sprite != null && (sprite.flags & 0x2000) == 0) {
                    int margin = 0;
                    // Sprites with attribute type 22 also count as visible when their aim point is
                    // inside the area.
                    if ((sprite.attributes & 0xff) == 22 && sprite.aimX >> 10 > left && sprite.aimX >> 10 < right
                            && sprite.aimY >> 10 > top && sprite.aimY >> 10 < bottom
                            || sprite.posX > left - margin && sprite.posX < right + margin && sprite.posY > top - 0
                                    && sprite.posY < bottom + 0) {
                        // Flag 0x400 pushes a sprite 40 behind its y; attribute 0x10000 moves it 5
                        // in front.
                        drawOrder[drawCount].sortKey = (sprite.flags & 0x400) == 0
                                ? (sprite.attributes & 0x10000) == 0 ? sprite.posY : sprite.posY + 5
                                : sprite.posY - 40;
                        drawOrder[drawCount++].drawRef = length | 0x20000000;
                        continue;
                    }
                    // Off-screen sprites with flag 0x200000, attribute 0x800 or state bit
                    // 0x40000000 are still listed, tagged 0x400000, so updatePlay keeps updating
                    // them without drawing them.
                    if ((sprite.flags & 0x200000) == 0 && (sprite.attributes & 0x800) == 0
                            && (sprite.state & 0x40000000) == 0) {
                        continue;
                    }
                    drawOrder[drawCount].sortKey = (sprite.flags & 0x400) == 0
                            ? (sprite.attributes & 0x10000) == 0 ? sprite.posY : sprite.posY + 5
                            : sprite.posY - 40;
                    drawOrder[drawCount++].drawRef = length | 0x20000000 | 0x400000;
                }
            }
            int effectLength = effects.length;
            while (true) {
                int remaining = effectLength;
                effectLength = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                Sprite effect = effects[effectLength];
                if (effect != null && (effect.flags & 0x2000) == 0) {
                    int margin = 0;
                    if (effect.posX > left - margin && effect.posX < right + margin && effect.posY > top - 0
                            && effect.posY < bottom + 0) {
                        drawOrder[drawCount].sortKey = (effect.flags & 0x400) == 0 ? effect.posY : effect.posY - 40;
                        drawOrder[drawCount++].drawRef = effectLength | 0x40000000;
                        continue;
                    }
                    if ((effect.flags & 0x200000) == 0 && (effect.state & 0x40000000) == 0) {
                        continue;
                    }
                    drawOrder[drawCount].sortKey = (effect.flags & 0x400) == 0 ? effect.posY : effect.posY - 40;
                    drawOrder[drawCount++].drawRef = effectLength | 0x40000000 | 0x400000;
                }
            }
            int fxLength = fxPool.length;
            while (true) {
                int remaining = fxLength;
                fxLength = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                MapUnit fx = fxPool[fxLength];
                // Pool effects are listed whenever active, with no area test.
                if ((fx.flags & 0x2000) == 0) {
                    drawOrder[drawCount].sortKey = fx.posY;
                    drawOrder[drawCount++].drawRef = fxLength | 0x8000000;
                }
            }
            int decorLength = decor.length;
            while (true) {
                int remaining = decorLength;
                decorLength = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                MapUnit piece = decor[decorLength];
                if (piece != null && (piece.flags & 0x2000) == 0) {
                    int margin = 0;
                    if (piece.posX > left - margin && piece.posX < right + margin && piece.posY > top - 0
                            && piece.posY < bottom + 0) {
                        drawOrder[drawCount].sortKey = piece.posY;
                        drawOrder[drawCount++].drawRef = decorLength | 0x4000000;
                    }
                }
            }
            int pickupLength = pickups.length;
            while (true) {
                int remaining = pickupLength;
                pickupLength = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                Anchor pickup = pickups[pickupLength];
                if (pickup == null) {
                    continue;
                }
                int margin = 0;
                if (pickup.posX > left - margin && pickup.posX < right + margin && pickup.posY > top - 0
                        && pickup.posY < bottom + 0) {
                    // Pickups sort 5 in front of objects at the same y.
                    drawOrder[drawCount].sortKey = pickup.posY + 5;
                    drawOrder[drawCount++].drawRef = pickupLength | 0x10000000;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {}
        int margin = 0;
        if (GameWorld.unit.posX > left - margin && GameWorld.unit.posX < right + margin && GameWorld.unit.posY > top - 0
                && GameWorld.unit.posY < bottom + 0) {
            // When the list is full the player takes over the last entry, so the player is always
            // drawn.
            if (drawCount == drawOrder.length) {
                drawCount--;
            }
            drawOrder[drawCount].sortKey = GameWorld.unit.posY;
            drawOrder[drawCount++].drawRef = 16777216;
        }
    }

    /**
     * Draws the next frame after a tile's own one over the tile holding world point x, y; the
     * point must lie inside the map.
     */
    public static final void drawTileHighlight(Graphics graphics, int x, int y) {
        int col = x / 20;
        int row = y / 20;
        int tile = tileMap[col][row] & 0xff;
        int screenX = col * 20 - cameraX;
        int screenY = row * 20 - cameraY;
        tileRenderer.drawFrame(screenX, screenY, tile + 1);
    }

    /**
     * Losing focus silences audio and opens the pause menu, except during a dialog and in loading,
     * game-over or results, whose flows go on by themselves.
     */
    public void onHide() {
        MainCanvas.stopAllSounds();
        if ((inputFlags & 2) == 0 && state != 7 && state != 6 && state != 1) {
            setState(4);
        }
    }

    /**
     * needsRedraw suppresses the soft-key icons until drawGameBehind has drawn a full frame.
     */
    public void onShow() {
        resumeMusic();
        if ((inputFlags & 2) == 0) {
            needsRedraw = true;
        }
    }

    /**
     * Advances the clock, finishes any pending slide, then runs this state's update; the returned
     * result stays at the last value set.
     */
    public int update(int delta) {
        frameTick += delta;
        if (touchMode != 0) {
            flushDrag();
        }
        switch (state) {
            case 0:
                updatePlay(delta);
                break;
            case 1:
                updateLoading(delta);
                break;
            case 2:
                updateIdle(delta);
                break;
            case 3:
                updateTransition(delta);
                break;
            case 4:
                if (touchMode == 0) {
                    updateMenu(delta);
                }
                break;
            case 5:
                updatePrompt(delta);
                break;
            case 6:
                updateScoreBox(delta);
                break;
            case 7:
                updateResults(delta);
                break;
            default:
                break;
        }
        return pendingResult;
    }

    public void setResult(int result) {
        pendingResult = result;
    }

    /**
     * Result 2 plus a target index in GameData2.selectedIndex: 0 from menu item 276, 4 when
     * continuing is refused, 5 after the last level or script op 60.
     */
    public void exitWith(int index) {
        setResult(2);
        setSelectedIndex(index);
    }

    public void setSelectedIndex(int index) {
        GameData2.selectedIndex = index;
    }

    /**
     * One play frame: input first, then scripts, then entity and player updates, then the message
     * timer, and the camera last so it follows this frame's positions.
     */
    private final void updatePlay(int delta) {
        if (pauseTimer > 0) {
            pauseTimer -= delta;
        }
        // The weapon list freezes everything: no scripts, sprite updates or camera moves run.
        if ((mode & 8) != 0) {
            updateWeaponSelect(delta);
            return;
        }
        if ((mode & 4) == 0 && MainCanvas.consumeKey(128)) {
            openPauseMenu();
        }
        // Hovered cells are found before scripts run, so cell conditions see the player's current
        // tile.
        findHoveredCell();
        runScripts(delta);
        // The player is steered only when mode is 0 and its state has neither bit of 0x18000000.
        if ((GameWorld.unit.state & 0x18000000) == 0 && mode == 0) {
            if (isEditor) {
                if (MainCanvas.isKeyHeld(2561)) {
                    GameWorld.unit.moveUp();
                } else if (MainCanvas.isKeyHeld(163844)) {
                    GameWorld.unit.moveDown();
                }
                if (MainCanvas.isKeyHeld(33288)) {
                    GameWorld.unit.moveLeft();
                } else if (MainCanvas.isKeyHeld(133122)) {
                    GameWorld.unit.moveRight();
                }
                if (MainCanvas.consumeKey(16) && GameWorld.unit.cooldown == 0
                        && (GameWorld.unit.state & 0x800000) == 0) {
                    GameWorld.unit.useAction();
                }
            } else {
                // a second press within 500 ms dashes
                if (MainCanvas.isKeyHeld(33288)) {
                    if ((keyHeldFlags & 4) == 0) {
                        // Trace: a left press at tick 1000 walks and stores 1000; a new press at
                        // 1300 is 300 <= 500 apart, so it dashes and resets the stored tick.
                        if (frameTick - leftTick > 500) {
                            GameWorld.unit.walkLeft();
                            leftTick = frameTick;
                        } else {
                            GameWorld.unit.dash(4, 8);
                            leftTick = 0;
                        }
                        keyHeldFlags |= 4;
                        // Pressing one way clears the stored tick of the opposite way, so
                        // alternating directions never counts as a double tap.
                        rightTick = 0;
                    } else {
                        GameWorld.unit.walkLeft();
                    }
                    keyHeldFlags &= ~2;
                } else if (MainCanvas.isKeyHeld(133122)) {
                    if ((keyHeldFlags & 2) == 0) {
                        if (frameTick - rightTick > 500) {
                            GameWorld.unit.walkRight();
                            rightTick = frameTick;
                        } else {
                            GameWorld.unit.dash(8, 4);
                            rightTick = 0;
                        }
                        keyHeldFlags |= 2;
                    } else {
                        GameWorld.unit.walkRight();
                    }
                    keyHeldFlags &= ~4;
                    leftTick = 0;
                } else {
                    keyHeldFlags &= ~6;
                }
                if (MainCanvas.isKeyHeld(2561)) {
                    if ((keyHeldFlags & 1) == 0) {
                        if (frameTick - upTick > 500) {
                            GameWorld.unit.walkUp();
                            upTick = frameTick;
                        } else {
                            GameWorld.unit.dash(1, 2);
                            upTick = 0;
                        }
                        keyHeldFlags |= 1;
                    } else {
                        GameWorld.unit.walkUp();
                    }
                    keyHeldFlags &= ~8;
                    downTick = 0;
                } else if (MainCanvas.isKeyHeld(163844)) {
                    if ((keyHeldFlags & 8) == 0) {
                        if (frameTick - downTick > 500) {
                            GameWorld.unit.walkDown();
                            downTick = frameTick;
                        } else {
                            GameWorld.unit.dash(2, 1);
                            downTick = 0;
                        }
                        keyHeldFlags |= 8;
                    } else {
                        GameWorld.unit.walkDown();
                    }
                    keyHeldFlags &= ~1;
                    upTick = 0;
                } else {
                    keyHeldFlags &= ~9;
                }
                // Fire key: on press the 700 window opens. Holding past it calls selectWeapon(6)
                // and clears the key; releasing before it attacks. In the aiming state a new
                // press, or the timer running out after release, moves the player to the aim point
                // and restores the current weapon.
                if (MainCanvas.isKeyHeld(16)) {
                    if (holdFlags == 0) {
                        holdFlags = 1;
                        holdTimer = 700;
                    } else if ((holdFlags & 1) != 0) {
                        holdTimer -= delta;
                        if (holdTimer < 0) {
                            holdFlags = 0;
                            holdTimer = 0;
                            GameWorld.unit.selectWeapon(6);
                            MainCanvas.clearKey(16);
                        }
                    } else if ((holdFlags & 2) != 0) {
                        MainCanvas.clearKey(16);
                        GameWorld.unit.moveTo(GameWorld.unit.aimX >> 10, GameWorld.unit.aimY >> 10);
                        holdFlags = 0;
                        GameWorld.unit.selectWeapon(GameWorld.unit.weapon);
                    }
                } else if (holdFlags != 0) {
                    if ((holdFlags & 1) != 0) {
                        GameWorld.unit.attack();
                        holdFlags = 0;
                    } else if ((holdFlags & 2) != 0) {
                        holdTimer -= delta;
                        if (holdTimer < 0) {
                            GameWorld.unit.moveTo(GameWorld.unit.aimX >> 10, GameWorld.unit.aimY >> 10);
                            holdFlags = 0;
                            GameWorld.unit.selectWeapon(GameWorld.unit.weapon);
                        }
                    }
                }
                // Opening the list needs an idle player and a weapon beyond bit 1; current ammo
                // and clips are saved per weapon first, so the list shows them.
                if (MainCanvas.consumeKey(32) && GameWorld.unit.cooldown == 0 && (GameWorld.unit.state & 0x800000) == 0
                        && (GameWorld.unit.weaponMask & ~2) != 0) {
                    GameWorld.unit.ammoByWeapon[GameWorld.unit.weapon] = GameWorld.unit.ammo;
                    GameWorld.unit.clipsByWeapon[GameWorld.unit.weapon] = GameWorld.unit.clips;
                    mode = 8;
                    selectedIndex = GameWorld.unit.weapon;
                    MainCanvas.setIcons(5, -1);
                }
            }
        } else if ((mode & 4) != 0) {
            if (MainCanvas.consumeKey(16)) {
                if (touchMode == 0) {
                    if (MainCanvas.advancePage(false)) {
                        setPanTouch(false);
                    }
                } else {
                    flushDrag();
                }
            }
            if (MainCanvas.consumeKey(128)) {
                textSkipped = true;
                setPanTouch(false);
            }
        }
        if ((mode & 8) == 0) {
            // Only entities in drawOrder are updated, so those far off screen without keep flags
            // stand still.
            int step = freezeTimer == 0 ? delta : delta >> 2;
            int index = drawCount;
            while (true) {
                int remaining = index;
                index = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                int ref = drawOrder[index].drawRef;
                if ((ref & 0x20000000) != 0) {
                    sprites[ref & 0x3fffff].update(step);
                    continue;
                }
                if ((ref & 0x40000000) != 0) {
                    effects[ref & 0x3fffff].update(step);
                }
            }
            if ((mode & 4) == 0) {
                int length = fxPool.length;
                while (true) {
                    int remaining = length;
                    length = remaining - 1;
                    if (remaining == 0) {
                        break;
                    }
                    fxPool[length].update(step);
                }
            }
            elapsedTime += delta;
            if (isEditor) {
                GameWorld.unit.updateEditor(delta);
            } else {
                GameWorld.unit.update(delta);
                if ((GameWorld.unit.flags & 0x8000000) == 0) {
                    GameWorld.unit.updateAim(delta);
                }
            }
        }
        if (this.messageKind != -1) {
            int messageKind = this.messageKind;
            // The two tests together reduce to kind 3: when such a message times out, its top text
            // stays on as speechText.
            if (tickMessage(delta) && (messageKind == 2 || messageKind == 3) && messageKind == 3) {
                speechText = topText;
            }
        }
        updateCamera(delta);
    }

    /**
     * Moves the highlight through owned weapons with wrap-around. Forward from 2 with mask 0b101
     * checks 3 to 7, wraps to -1 and stops at 0. The loop needs at least one owned bit, which
     * opening the list ensures.
     */
    private final void updateWeaponSelect(int delta) {
        int selected = selectedIndex;
        if (MainCanvas.consumeKey(4)) {
            while (true) {
                int weaponMask = GameWorld.unit.weaponMask;
                selected++;
                if ((weaponMask & 1 << selected) != 0) {
                    break;
                }
                if (selected >= 7) {
                    selected = -1;
                }
            }
        } else if (MainCanvas.consumeKey(1)) {
            while (true) {
                int weaponMask = GameWorld.unit.weaponMask;
                selected--;
                if ((weaponMask & 1 << selected) != 0) {
                    break;
                }
                if (selected < 0) {
                    selected = 7;
                }
            }
        }
        // A moved highlight ends the frame, so a confirm key cannot be read in the same frame.
        if (selected != selectedIndex) {
            selectedIndex = selected;
            return;
        }
        if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(32)) {
            if (MainCanvas.consumeKey(128)) {
                mode = 0;
                MainCanvas.setIcons(6, 7);
            }
            return;
        }
        GameWorld.unit.selectWeapon(selectedIndex);
        mode = 0;
        MainCanvas.setIcons(6, 7);
    }

    private void setMarker(int markerX, int markerY) {
        this.markerX = markerX;
        this.markerY = markerY;
        markerShown = true;
    }

    private void clearMarker() {
        markerShown = false;
    }

    // 0: no marker, 1: marker off screen, 2: marker on screen
    private int markerZone() {
        // Nothing is marked while the letterbox is up.
        if (!markerShown) {
            return 0;
        }
        if ((inputFlags & 1) != 0) {
            return 0;
        }
        int x = markerX - cameraX;
        int y = markerY - cameraY;
        if (x < 0) {
            return 1;
        }
        if (x > MainCanvas.fullScreenWidth) {
            return 1;
        }
        if (y < 0) {
            return 1;
        }
        if (y > MainCanvas.fullHVal2) {
            return 1;
        }
        return 2;
    }

    /**
     * Each call performs at most one loading step; the stage advances at the bottom, and steps
     * that must wait return early to repeat next frame.
     */
    private final void updateLoading(int delta) {
        switch (stage) {
            case 0:
                // A slot saved at index 13 makes resetLevelState exit to the credits, yet the
                // loading steps continue.
                resetLevelState();
                transitionRadius = 0;
                beginTransition(0);
                break;
            case 1:
                if (stepTransition(delta)) {
                    break;
                }
                return;
            case 2:
                loadLevel(GameWorld.levelTable[levelIndex * 2]);
                break;
            case 3:
                // restore the saved checkpoint position
                if ((checkpoint & 0x80000000) != 0) {
                    checkpointRestored = true;
                    for (int i = 0; i < checkpointScript; i++) {
                        scriptActive[i] = false;
                    }
                    GameWorld.unit.setPosition((checkpoint & 0x7fff) << 10, (checkpoint >>> 15 & 0x7fff) << 10);
                    checkpoint &= 0x7fffffff;
                }
                // Selecting the weapon again sets up its state for the new level.
                if (!isEditor && GameWorld.unit.weapon > 0) {
                    GameWorld.unit.selectWeapon(GameWorld.unit.weapon);
                }
                break;
            case 4:
                // The pool loads a little per call and returns true once everything requested is
                // in.
                if (!GameData2.pool.update(delta)) {
                    return;
                }
                break;
            case 5:
                {
                    MainCanvas.releaseAllChannels();
                    musicHandle = GameData2.musicModes[0];
                    MainCanvas.startSound(musicHandle, 0, 0);
                    break;
                }
            case 6:
                prepareLevel();
                break;
            case 7:
                // The mask covers key bits 0 to 19, so any of them continues.
                if (!MainCanvas.consumeKey(1048575)) {
                    return;
                }
                beginTransition(1);
                break;
            case 8:
                // Stage 8 waits for the closing wipe, then enterLevel opens the next one over the
                // game.
                if (stepTransition(delta)) {
                    enterLevel();
                    break;
                }
                return;
            default:
                break;
        }
        stage++;
    }

    private final void updateIdle(int delta) {}

    private final void updateTransition(int delta) {
        if (stepTransition(delta)) {
            setState(0);
        }
    }

    /**
     * Returns true once, in the frame the wipe time reaches its table length; the wipe is then
     * reset to index -1.
     */
    private final boolean stepTransition(int delta) {
        if (transitionTime >= 0) {
            transitionTime += delta;
            if (transitionTime >= fadeTimes[transitionIndex]) {
                beginTransition(-1);
                return true;
            }
        }
        return false;
    }

    /**
     * Steps 0 to 5 run on their timers, and keys 16 or 32 skip ahead. In steps 6 and 7 keys 8 and
     * 2 flip the highlight and keys 16 or 32 confirm it.
     */
    private final void updateScoreBox(int delta) {
        if (boxStep != 6 && boxStep != 7) {
            stepTimer += delta;
            if (stepTimer >= stepDuration || MainCanvas.consumeKey(16) || MainCanvas.consumeKey(32)) {
                advanceStep();
            }
            return;
        }
        if (!MainCanvas.consumeKey(8) && !MainCanvas.consumeKey(2)) {
            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(32)) {
                if (boxStep == 6) {
                    // Continuing gives 3 lives at difficulty 1, 2 at difficulty 2 and 1 otherwise;
                    // difficulty 4 reloads the level, others resume play in place with 6000 of
                    // invincibility.
                    GameWorld.unit.lives = difficulty == 1 ? 3 : difficulty == 2 ? 2 : 1;
                    if (difficulty == 4) {
                        startGame();
                    } else {
                        state = 0;
                        GameWorld.unit.activate();
                        GameWorld.unit.invincibleTimer = 6000;
                    }
                } else {
                    exitWith(4);
                }
            }
        } else {
            boxStep = boxStep == 7 ? 6 : 7;
        }
    }

    /**
     * Runs the results timeline: a phase ends on timeout (phase 16 waits for a key) or on a key
     * press; phase 17 only waits for its wipe.
     */
    private final void updateResults(int delta) {
        if (phase == 17) {
            if (stepTransition(delta)) {
                advanceFlow();
            }
            return;
        }
        phaseTimer += delta;
        if (phaseTimer >= phaseDuration && phase != 16 || MainCanvas.consumeKey(1048575)
                || MainCanvas.consumeKey(32)) {
            // In phase 0 each timeout brings the next letter; after the last letter the flow moves
            // on.
            if (phase == 0) {
                if (charIndex + 1 >= MainCanvas.getString(278).length()) {
                    advanceFlow();
                } else {
                    nextChar();
                }
            } else {
                advanceFlow();
            }
        } else {
            switch (phase) {
                case 0:
                    if (charIndex == 0) {
                        // Only the first letter slides the panel linearly into place; later
                        // letters keep it at its target.
                        curY = startOffset + (targetY - startOffset) * phaseTimer / phaseDuration;
                    } else if (curY != targetY) {
                        curY = targetY;
                    }
                    charX = textStartX + GameData2.easeOut(phaseTimer, 0, textEndX - textStartX, phaseDuration);
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                    curY = startOffset + GameData2.easeOut(phaseTimer, 0, targetY - startOffset, phaseDuration);
                    totalHeight = prevHeight + GameData2.easeOut(phaseTimer, 0, targetHeight - prevHeight, phaseDuration);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only in the frame the timer falls below 0, after clearing the message; a timer
     * of -1 never expires.
     */
    private final boolean tickMessage(int delta) {
        if (messageTimer != -1) {
            messageTimer -= delta;
            if (messageTimer < 0) {
                messageKind = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Pause menu input. On page 0 key presses are matched against secretCode when released; on
     * page 5 digit keys build typedNumber. Then either page 2's scrolling text or the item list
     * takes the keys.
     */
    private final void updateMenu(int delta) {
        if (menuPage == 0) {
            // watch for the secret key sequence
            if (secretKey == 0) {
                if (MainCanvas.isKeyHeld(256)) {
                    secretKey = 256;
                } else if (MainCanvas.isKeyHeld(512)) {
                    secretKey = 512;
                } else if (MainCanvas.isKeyHeld(1024)) {
                    secretKey = 1024;
                } else if (MainCanvas.isKeyHeld(2048)) {
                    secretKey = 2048;
                } else if (MainCanvas.isKeyHeld(4096)) {
                    secretKey = 4096;
                } else if (MainCanvas.isKeyHeld(8192)) {
                    secretKey = 8192;
                } else if (MainCanvas.isKeyHeld(16384)) {
                    secretKey = 16384;
                } else if (MainCanvas.isKeyHeld(32768)) {
                    secretKey = 32768;
                } else if (MainCanvas.isKeyHeld(65536)) {
                    secretKey = 65536;
                } else if (MainCanvas.isKeyHeld(131072)) {
                    secretKey = 131072;
                }
            } else if (!MainCanvas.isKeyHeld(secretKey)) {
                // A wrong key that equals the first code counts as its start; any other wrong key
                // starts over.
                if (secretKey == secretCode[secretIndex]) {
                    if (++secretIndex == secretCode.length) {
                        openMenu(4);
                    }
                } else if (secretKey != 0 && secretKey == secretCode[0]) {
                    secretIndex = 1;
                } else {
                    secretIndex = 0;
                }
                secretKey = 0;
            }
        } else if (menuPage == 5) {
            int digit = -1;
            if (MainCanvas.consumeKey(256)) {
                digit = 0;
            } else if (MainCanvas.consumeKey(512)) {
                digit = 1;
            } else if (MainCanvas.consumeKey(1024)) {
                digit = 2;
            } else if (MainCanvas.consumeKey(2048)) {
                digit = 3;
            } else if (MainCanvas.consumeKey(4096)) {
                digit = 4;
            } else if (MainCanvas.consumeKey(8192)) {
                digit = 5;
            } else if (MainCanvas.consumeKey(16384)) {
                digit = 6;
            } else if (MainCanvas.consumeKey(32768)) {
                digit = 7;
            } else if (MainCanvas.consumeKey(65536)) {
                digit = 8;
            } else if (MainCanvas.consumeKey(131072)) {
                digit = 9;
            }
            if (digit >= 0) {
                // Digits within 800 of the previous one append: 1 then 2 gives 12, which the clamp
                // below turns into 11; a later digit starts a new number.
                if (frameTick - lastDigitTick < 800) {
                    typedNumber = typedNumber * 10 + digit;
                } else {
                    typedNumber = digit;
                }
                lastDigitTick = frameTick;
            }
            if (typedNumber < 0) {
                typedNumber = 0;
            } else if (typedNumber > 11) {
                typedNumber = 11;
            }
        }
        if (menuItems == null) {
            int result = MainCanvas.updateMessage();
            // Bit 1 of the text result returns to page 0; 2 asks for a redraw.
            if ((result & 1) != 0) {
                openMenu(0);
            } else if (result == 2) {
                needsRedraw = true;
            }
        } else if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(32)) {
            if (MainCanvas.consumeKey(128)) {
                // Back leaves the menu from page 0; from the sound page it saves settings first,
                // from others it returns to page 0.
                if (menuPage == 0) {
                    leaveMenu();
                } else {
                    if (menuPage == 1) {
                        GameData2.storeSettings();
                        MainCanvas.loadRecords(false);
                    }
                    openMenu(0);
                }
            } else if (MainCanvas.consumeKey(4)) {
                menuCursor = ++menuCursor % menuItems.length;
            } else if (MainCanvas.consumeKey(1)) {
                menuCursor = menuCursor == 0 ? menuItems.length - 1 : menuCursor - 1;
            }
        } else {
            switch (menuItems[menuCursor]) {
                case 129:
                    openMenu(2);
                    break;
                case 192:
                    leaveMenu();
                    break;
                case 193:
                    openMenu(3);
                    break;
                // Each switch item swaps to its partner id on selection, so the label always reads
                // the current value of its bit.
                case 194:
                    toggleFlags |= 8;
                    menuItems[menuCursor] = 195;
                    break;
                case 195:
                    toggleFlags &= ~8;
                    menuItems[menuCursor] = 194;
                    break;
                case 196:
                    toggleFlags |= 4;
                    menuItems[menuCursor] = 197;
                    break;
                case 197:
                    toggleFlags &= ~4;
                    menuItems[menuCursor] = 196;
                    break;
                case 198:
                    toggleFlags |= 2;
                    menuItems[menuCursor] = 199;
                    break;
                case 199:
                    toggleFlags &= ~2;
                    menuItems[menuCursor] = 198;
                    break;
                case 200:
                    toggleFlags |= 1;
                    menuItems[menuCursor] = 201;
                    break;
                case 201:
                    toggleFlags &= ~1;
                    menuItems[menuCursor] = 200;
                    break;
                case 203:
                    openMenu(1);
                    break;
                case 204:
                    GameData2.soundEnabled = true;
                    menuItems[menuCursor] = 205;
                    resumeMusic();
                    break;
                case 205:
                    GameData2.soundEnabled = false;
                    menuItems[menuCursor] = 204;
                    MainCanvas.stopAllSounds();
                    break;
                case 206:
                    openMenu(5);
                    break;
                // Item 207 empties the panel and starts a hold; the next update's flushDrag runs
                // endHold, which leaves the menu and starts the typed level.
                case 207:
                    dismissPanel();
                    break;
                case 208:
                    GameData2.vibrationEnabled = true;
                    menuItems[menuCursor] = 209;
                    MainCanvas.vibrate(350);
                    break;
                case 209:
                    GameData2.vibrationEnabled = false;
                    menuItems[menuCursor] = 208;
                    break;
                case 215:
                    openMenu(0);
                    break;
                case 276:
                    exitWith(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the unit whose low flag byte is 7, searching from the end; when none has it, the last
     * unit is reused and its current effect is cut short.
     */
    public static MapUnit freeFx() {
        int length = fxPool.length;
        do {
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) {
                return fxPool[fxPool.length - 1];
            }
        } while ((fxPool[length].flags & 0xff) != 7);
        return fxPool[length];
    }

    /**
     * Same search over pickups; when none is free, slot 0 is reused. Every slot is non-null after
     * prepareLevel.
     */
    public static MapUnit freePickup() {
        int length = pickups.length;
        do {
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) {
                return pickups[0];
            }
        } while ((pickups[length].flags & 0xff) != 7);
        return pickups[length];
    }

    /**
     * boxW and boxH are fixed point: 40960 >> 10 is 40 pixels wide and 30720 is 30 high.
     */
    public static final void spawnEffect(int x, int y, boolean blast) {
        MapUnit effect = freeFx();
        effect.modeFlags = -671088634;
        effect.boxW = 40960;
        effect.boxH = 30720;
        effect.place(x, y, 1, blast);
    }

    /**
     * Starts the slide that opens or closes the dialog or letterbox. Opening a dialog slides the
     * box in and sets mode bit 4 to block play. Closing with nothing pending either loads the next
     * line or slides the box or label out from its full position.
     */
    private final void setPanTouch(boolean opening) {
        if ((inputFlags & 2) != 0) {
            if (opening) {
                if (touchMode != 0) {
                    flushDrag();
                }
                dragDuration = 200;
                dragOffset = 0;
                touchMode = 8;
                mode |= 4;
            } else if (touchMode == 0) {
                if (textIconId < 0) {
                    if (!textSkipped && nextTextLine()) {
                        if (textIconId < 0) {
                            // A line with no label needs no slide and counts as shown at once.
                            touchMode = 0;
                            textDone = true;
                        } else {
                            dragDuration = 200;
                            dragOffset = 0;
                            touchMode = 16;
                        }
                        opening = true;
                    } else {
                        dragDuration = 200;
                        dragOffset = dragDuration;
                        touchMode = 8;
                    }
                } else {
                    dragDuration = 200;
                    dragOffset = dragDuration;
                    touchMode = 16;
                }
            }
        } else if ((inputFlags & 1) != 0) {
            if (touchMode != 0) {
                flushDrag();
            }
            // The letterbox slide is 800 long, four times the dialog's.
            dragDuration = 800;
            if (opening) {
                dragOffset = 0;
            } else {
                dragOffset = dragDuration;
            }
            touchMode = 4;
        }
        dragging = opening;
    }

    /**
     * A 300-long hold on the menu; since flushDrag finishes it on the next update, endHold then
     * acts on it.
     */
    private final void startHold() {
        dragDuration = 300;
        if (touchMode != 0) {
            flushDrag();
        }
        dragOffset = 0;
        dragging = true;
        touchMode = 1;
    }

    /**
     * Jumps the slide to its end value before the handler runs, so handlers can treat the slide as
     * complete.
     */
    private final void flushDrag() {
        if (dragging) {
            dragOffset = dragDuration;
            endDrag();
        } else {
            dragOffset = 0;
            endDrag();
        }
    }

    private final void endDrag() {
        switch (state) {
            case 0:
                endDragLevel();
                break;
            case 4:
                endHold();
                break;
            default:
                break;
        }
    }

    /**
     * Finishes a slide in play. A label slide that opened shows the text; one that closed loads
     * the next line or slides the box out. A box slide that opened shows the text or slides the
     * label in; one that closed ends the dialog, unblocking play and clearing the player's target.
     */
    private final void endDragLevel() {
        if ((inputFlags & 2) != 0) {
            if ((touchMode & 0x10) != 0) {
                if (dragging) {
                    touchMode = 0;
                    textDone = true;
                } else if (!textSkipped && nextTextLine()) {
                    if (textIconId < 0) {
                        touchMode = 0;
                        textDone = true;
                    }
                    dragging = true;
                } else {
                    dragDuration = 200;
                    dragOffset = dragDuration;
                    touchMode = 8;
                }
            } else if ((touchMode & 8) != 0) {
                if (dragging) {
                    if (textIconId < 0) {
                        touchMode = 0;
                        textDone = true;
                    } else {
                        dragDuration = 200;
                        dragOffset = 0;
                        touchMode = 16;
                    }
                } else {
                    touchMode = 0;
                    mode &= ~4;
                    inputFlags &= ~2;
                    GameWorld.unit.target = null;
                }
            }
        } else if ((inputFlags & 1) != 0) {
            // The letterbox flag drops only after the closing slide, so the bars stay drawn while
            // they slide away.
            if (!dragging) {
                inputFlags &= ~1;
            }
            touchMode = 0;
        }
    }

    /**
     * Leaves the menu only for the hold started by dismissPanel, which set panelHeight to 0.
     */
    private final void endHold() {
        if ((touchMode & 1) != 0 && dragging && panelHeight == 0) {
            leaveMenu();
        }
        touchMode = 0;
    }

    /**
     * A player in state bit 0x40000000 whose animation has run its full length goes to the
     * game-over box, anyone else back to play; item 207 under the cursor then starts the typed
     * level.
     */
    private final void leaveMenu() {
        if ((GameWorld.unit.state & 0x40000000) != 0
                && GameWorld.unit.animTime >= GameWorld.unit.anim.durations[GameWorld.unit.state & 0xffff]) {
            setState(6);
        } else {
            setState(0);
        }
        if (menuItems[menuCursor] == 207) {
            startLevel(typedNumber);
        }
    }

    /**
     * Fresh player, then save records and slot are loaded, which can change levelIndex; everything
     * after reads the loaded value.
     */
    private final void resetLevelState() {
        GameWorld.unit = new GameWorld();
        freezeTimer = 0;
        shieldTimer = 0;
        speechText = null;
        MainCanvas.loadRecords(true);
        GameData2.loadSlot(GameData2.activeSlot);
        if (levelIndex == 13) {
            // a slot saved past the last level goes on where startLevel(13) went: the credits
            exitWith(5);
            return;
        }
        boolean editor;
        if (levelIndex != 0 && levelIndex != 7) {
            if (levelIndex == 10) {}
            editor = false;
        } else {
            editor = true;
        }
        isEditor = editor;
        isBonusLevel = levelIndex == 1 || levelIndex == 3 || levelIndex == 4 || levelIndex == 7 || levelIndex == 10;
        // Speed is fixed point: 33792 >> 10 is 33.
        GameWorld.unit.speed = 33792;
        // No weapon means ammo -1 with one clip, so the clip warning stays off; otherwise the
        // counters come from the weapon's stored values.
        if (GameWorld.unit.weapon < 0) {
            GameWorld.unit.ammo = -1;
            GameWorld.unit.clips = 1;
        } else {
            GameWorld.unit.ammo = GameWorld.unit.ammoByWeapon[GameWorld.unit.weapon];
            GameWorld.unit.clips = GameWorld.unit.clipsByWeapon[GameWorld.unit.weapon];
        }
        if (isEditor) {
            GameWorld.unit.clips = -1;
        }
        mode = 0;
        // Script set code equals the level index.
        loadScripts(levelIndex);
    }

    /**
     * Parses one map from the MAPZ resource: an int count, an int offset per map, then the map
     * data; tiles, decor, player starts, sprites, effects, pickups and trigger cells follow in a
     * fixed order, and every record is read even when skipped, so the stream stays aligned.
     */
    private final void loadLevel(int mapIndex) {
        checkpointRestored = false;
        alarmCount = 0;
        treasureCount = 0;
        clearedMask = 0;
        baseScore = 0;
        baseBonus = 0;
        treasureScore = 0;
        treasuresFound = 0;
        achievementScore = 0;
        achievementCount = 0;
        comboScore = 0;
        comboBonus = 0;
        livesScore = 0;
        defeatedCount = 0;
        Sprite.spawnCount = 0;
        collectedBase = 0;
        collectedCount = 0;
        try {
            InputStream resource = getClass().getResourceAsStream("/MAPZ");
            DataInputStream stream = new DataInputStream(resource);
            int mapTotal = stream.readInt();
            stream.skip(mapIndex * 4);
            int offset = stream.readInt();
            stream.skip((mapTotal - (mapIndex + 1)) * 4);
            // skip can skip fewer bytes than asked, so it repeats until the whole offset past the
            // table is consumed.
            for (; offset > 0; offset = (int) (offset - stream.skip(offset))) {}
            byte themeFlags = stream.readByte();
            isDarkTheme = (themeFlags & 1) != 0;
            hasWater = (themeFlags & 2) != 0;
            hasFog = (themeFlags & 4) != 0;
            backColor = isDarkTheme ? isBonusLevel ? 3550279 : 4346979 : isBonusLevel ? 2963770 : 5652513;
            tableIndices = new int[2][12];
            for (int i = 0; i < 12; i++) {
                tableIndices[0][i] = -1;
            }
            // Only these columns are requested; the rest stay -1.
            tableIndices[0][0] = isEditor ? 19 : 13;
            tableIndices[1][0] = 0;
            tableIndices[0][1] = isDarkTheme ? 3 : 16;
            tableIndices[1][1] = isBonusLevel ? 1 : 0;
            tableIndices[0][3] = 22;
            tableIndices[1][3] = isBonusLevel ? 1 : 0;
            tableIndices[0][9] = 12;
            tableIndices[1][9] = 0;
            tableIndices[0][11] = 14;
            tableIndices[1][11] = 0;
            GameData2.pool.addRequest(tableIndices);
            int[] tileBanks = new int[stream.readByte()];
            for (int i = 0; i < tileBanks.length; i++) {
                tileBanks[i] = stream.readByte();
            }
            mapCols = stream.readShort();
            mapRows = stream.readShort();
            worldWidth = mapCols * 20;
            worldHeight = mapRows * 20;
            worldWidthFixed = worldWidth << 10;
            worldHeightFixed = worldHeight << 10;
            tileMap = new short[mapCols][mapRows];
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    byte tile = stream.readByte();
                    // Each tile byte also indexes the bank table: tile 5 with tileBanks[5] = 3 is
                    // stored as 0x0305.
                    tileMap[col][row] = (short) (tile | tileBanks[tile] << 8);
                }
            }
            short decorCount = stream.readShort();
            decor = new MapUnit[decorCount];
            for (int i = 0; i < decorCount; i++) {
                MapUnit piece = new MapUnit(16777216);
                byte kind = stream.readByte();
                // Kinds 24 and up are animations numbered from 0; lower kinds are single frames,
                // marked by bit 31.
                if (kind >= 24) {
                    piece.state = kind - 24;
                } else {
                    piece.state = kind | 0x80000000;
                }
                piece.posX = stream.readShort();
                piece.posY = stream.readShort();
                // map coordinates are stored in 36-pixel units
                piece.posX = piece.posX / 36 * 20 + piece.posX % 36 * 20 / 36;
                piece.posY = piece.posY / 36 * 20 + piece.posY % 36 * 20 / 36;
                piece.fixedX = piece.posX << 10;
                piece.fixedY = piece.posY << 10;
                piece.setFlags(2, true);
                decor[i] = piece;
            }
            short startCount = stream.readShort();
            for (int i = 0; i < startCount; i++) {
                byte kind = stream.readByte();
                if ((kind & ~0x7f) != 0) {
                    byte argCount = stream.readByte();
                    for (int a = 0; a < argCount; a++) {
                        stream.readByte();
                    }
                }
                // Only the start listed for this level in levelTable places the player; others are
                // read and dropped.
                if (i == GameWorld.levelTable[levelIndex * 2 + 1]) {
                    int x = stream.readShort() * 20 / 36 << 10;
                    int y = stream.readShort() * 20 / 36 << 10;
                    GameWorld.unit.setPosition(x, y);
                    if (isEditor) {
                        startX = x;
                        startY = y;
                    }
                } else {
                    stream.readShort();
                    stream.readShort();
                }
            }
            int itemTotal = 0;
            short spriteCount = stream.readShort();
            sprites = new Sprite[spriteCount];
            spriteTable = new int[2][spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                int type = stream.readByte();
                int[] args = new int[3];
                // Defaults when no arguments follow: difficulty mask 65535 so every difficulty
                // includes it, args[1] -1 and args[2] 0. A type byte with its top bit set brings
                // its own argument list.
                args[0] = 65535;
                args[1] = -1;
                args[2] = 0;
                if ((type & ~0x7f) != 0) {
                    type &= 0x7f;
                    byte argCount = stream.readByte();
                    if (argCount > args.length) {
                        args = new int[argCount];
                    }
                    for (int a = 0; a < argCount; a++) {
                        args[a] = stream.readByte();
                    }
                }
                spriteTable[0][i] = Sprite.typeIds[type];
                spriteTable[1][i] = 0;
                Sprite sprite = null;
                // A record excluded by difficulty still has its coordinates read, and its slot
                // stays null.
                if ((args[0] & difficulty) != 0) {
                    sprite = new Sprite(33554432, Sprite.typeFrames[type], args[1], Sprite.typeSizes[type],
                            Sprite.typeFlags[type], Sprite.typeAnchors[type], args[2]);
                    sprite.posX = stream.readShort() * 20 / 36;
                    sprite.fixedX = sprite.posX << 10;
                    sprite.posY = stream.readShort() * 20 / 36;
                    sprite.fixedY = sprite.posY << 10;
                    // Arguments are signed bytes, so args[0] is negative when its top bit was set;
                    // such sprites get setFlags(12039, true) like hidden pickups.
                    if (args[0] < 0) {
                        sprite.setFlags(12039, true);
                    }
                    // Arguments past the third are carried items; their count reserves spare
                    // pickup slots.
                    if (args.length > 3) {
                        sprite.items = new int[args.length - 3];
                        for (int a = 0; a < sprite.items.length; a++) {
                            sprite.items[a] = args[a + 3];
                        }
                        itemTotal += sprite.items.length;
                    }
                } else {
                    stream.readShort();
                    stream.readShort();
                }
                sprites[i] = sprite;
                if (isDarkTheme && sprite != null) {
                    sprite.initPaused();
                }
                if (sprite != null && (sprite.attributes & 0x8000) != 0) {
                    // The linked sprite takes slot i + 1 and i moves past it, so the next map
                    // record fills slot i + 2; both sprites point at each other.
                    int linkedType = Sprite.linkedTypeBase + ((sprite.attributes & 0xff) - 16);
                    Sprite linked = new Sprite(33554432, Sprite.typeFrames[linkedType], -1, Sprite.typeSizes[linkedType],
                            Sprite.typeFlags[linkedType], Sprite.typeAnchors[linkedType], 0);
                    linked.linked = sprite;
                    linked.setFixed(sprite.fixedX, sprite.fixedY);
                    linked.setFlags(12039, true);
                    int[] typeRow = spriteTable[0];
                    i++;
                    typeRow[i] = Sprite.typeIds[linkedType];
                    spriteTable[1][i] = 0;
                    sprites[i] = linked;
                    sprite.linked = linked;
                }
            }
            GameData2.pool.addRequest(spriteTable);
            short effectCount = stream.readShort();
            effects = new Sprite[effectCount];
            effectTable = new int[2][effectCount];
            for (int i = 0; i < effectCount; i++) {
                int type = stream.readByte();
                int[] args = new int[3];
                args[0] = 65535;
                args[1] = -1;
                args[2] = 0;
                if ((type & ~0x7f) != 0) {
                    type &= 0x7f;
                    byte argCount = stream.readByte();
                    if (argCount > args.length) {
                        args = new int[argCount];
                    }
                    for (int a = 0; a < argCount; a++) {
                        args[a] = stream.readByte();
                    }
                }
                effectTable[0][i] = Sprite.typeIds[type];
                effectTable[1][i] = 0;
                Sprite effect = null;
                if ((args[0] & difficulty) != 0) {
                    effect = new Sprite(33554432, Sprite.typeFrames[type], args[1], Sprite.typeSizes[type],
                            Sprite.typeFlags[type], Sprite.typeAnchors[type], args[2]);
                    if ((effect.attributes & 0x800000) != 0) {
                        alarmCount++;
                    }
                    effect.posX = stream.readShort() * 20 / 36;
                    effect.fixedX = effect.posX << 10;
                    effect.posY = stream.readShort() * 20 / 36;
                    effect.fixedY = effect.posY << 10;
                    if (args[0] < 0) {
                        effect.setFlags(12039, true);
                    }
                    if (args.length > 3) {
                        effect.items = new int[args.length - 3];
                        for (int a = 0; a < effect.items.length; a++) {
                            effect.items[a] = args[a + 3];
                        }
                        itemTotal += effect.items.length;
                    }
                } else {
                    stream.readShort();
                    stream.readShort();
                }
                effects[i] = effect;
            }
            GameData2.pool.addRequest(effectTable);
            short pickupCount = stream.readShort();
            // Spare slots for every carried item follow the map pickups.
            pickups = new MapUnit[pickupCount + itemTotal];
            for (int i = 0; i < pickupCount; i++) {
                int type = stream.readByte();
                int[] args;
                if ((type & ~0x7f) != 0) {
                    type &= 0x7f;
                    byte argCount = stream.readByte();
                    args = new int[argCount];
                    for (int a = 0; a < argCount; a++) {
                        // Pickup arguments are read unsigned, so args[0] is 0 to 255 when given.
                        args[a] = stream.readUnsignedByte();
                    }
                } else {
                    args = new int[3];
                    args[0] = 65535;
                }
                MapUnit pickup = null;
                if ((args[0] & difficulty) != 0) {
                    pickup = new MapUnit(8388608);
                    pickup.state = type | 0x80000000;
                    pickup.posX = stream.readShort() * 20 / 36;
                    pickup.fixedX = pickup.posX << 10;
                    pickup.posY = stream.readShort() * 20 / 36;
                    pickup.fixedY = pickup.posY << 10;
                    // Counts type 15 pickups for the treasure total.
                    if ((pickup.state & 0xffff) - 2 == 13) {
                        treasureCount++;
                    }
                } else {
                    stream.readShort();
                    stream.readShort();
                }
                pickups[i] = pickup;
            }
            for (int i = 0; i < itemTotal; i++) {
                MapUnit pickup = new MapUnit(8388608);
                pickup.setFlags(12039, true);
                pickups[i + pickupCount] = pickup;
            }
            // Each cell takes six bytes: two of flags (type, subtype) and four of bounds, low byte
            // first.
            cellFlags = new int[stream.readUnsignedByte()];
            cellBounds = new int[cellFlags.length];
            for (int i = 0; i < cellFlags.length; i++) {
                cellFlags[i] = stream.readUnsignedByte();
                cellFlags[i] |= stream.readUnsignedByte() << 8;
                cellBounds[i] = stream.readUnsignedByte();
                cellBounds[i] |= stream.readUnsignedByte() << 8;
                cellBounds[i] |= stream.readUnsignedByte() << 16;
                cellBounds[i] |= stream.readUnsignedByte() << 24;
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the loaded graphics to everything loadLevel created, frees the request tables, starts
     * the level's scripts and measures HUD anchor points. It must run after the pool has finished
     * loading, since it reads pool.spriteObjects.
     */
    private final void prepareLevel() {
        treasureTotal = treasureCount;
        // The count starts one below the number of treasures, so it turns negative after that many
        // decrements.
        treasureCount--;
        if (alarmCount != 0) {
            alarmCount--;
        }
        tileRenderer = GameData2.pool.spriteObjects[tableIndices[1][1]][tableIndices[0][1]];
        bgLayer = GameData2.pool.spriteObjects[tableIndices[1][11]][tableIndices[0][11]];
        layers = new Animation[1];
        layers[0] = GameData2.pool.spriteObjects[tableIndices[1][9]][tableIndices[0][9]];
        if (isEditor) {
            GameWorld.unit.setAnimType(543227904);
        } else {
            Sprite.barWidth = 4 * GameData2.pool.spriteObjects[tableIndices[1][0]][tableIndices[0][0]].durations[87]
                    / 10;
            Sprite.barHeight = GameData2.pool.spriteObjects[tableIndices[1][0]][tableIndices[0][0]].durations[0] / 3;
        }
        GameWorld.unit.setAnim(GameData2.pool.spriteObjects[tableIndices[1][0]][tableIndices[0][0]], null);
        sceneLayer = GameData2.pool.spriteObjects[tableIndices[1][3]][tableIndices[0][3]];
        Animation shared;
        if (isEditor) {
            shared = MainCanvas.newSpriteDefault(13, GameWorld.unit.anim.duplicate());
        } else {
            shared = GameWorld.unit.anim;
        }
        // Each sprite gets the graphic its type requested, plus the shared player animation.
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            if (sprite != null) {
                sprite.setAnim(GameData2.pool.spriteObjects[spriteTable[1][i]][spriteTable[0][i]], shared);
                if ((sprite.attributes & 0x10000) == 0) {
                    sprite.setAnimFrame(sprite.defaultFrame);
                }
                if ((sprite.attributes & 0x4000) != 0) {
                    Animation anim = sprite.anim;
                } else if ((sprite.attributes & 0x2000) != 0) {
                    Animation anim = sprite.anim;
                } else if ((sprite.attributes & 0x200) != 0) {
                    Animation anim = sprite.anim;
                }
            }
        }
        for (int i = 0; i < effects.length; i++) {
            Sprite effect = effects[i];
            if (effect != null) {
                effect.setAnim(GameData2.pool.spriteObjects[effectTable[1][i]][effectTable[0][i]], shared);
                effect.setAnimFrame(effect.defaultFrame);
            }
        }
        // Null slots, skipped or spare, become hidden units, so no pickup slot is null from here
        // on.
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] == null) {
                (pickups[i] = new MapUnit(8388608)).setFlags(12039, true);
            }
            pickups[i].resetBounds();
        }
        for (int i = 0; i < decor.length; i++) {
            Anchor piece = decor[i];
            int frame = piece.state & 0xffff;
            // Animated pieces take their first frame and animation height; framed pieces take the
            // frame height above the anchor. The height is shifted by 11, so boxH >> 10 is twice
            // it, and traceLine's half height comes to that height plus one.
            if ((piece.state & 0x80000000) == 0) {
                frame = sceneLayer.animFirstFrame[sceneLayer.frameIndex(piece.state, 0, 0)];
                piece.boxH = sceneLayer.animBounds(piece.state, 0)[3] << 11;
            } else {
                piece.boxH = sceneLayer.frameHeight(piece.state & 0xffff) - sceneLayer.offsetY[piece.state & 0xffff]
                        << 11;
            }
            piece.boxW = sceneLayer.frameWidth(frame) << 10;
        }
        MainCanvas.clearArray(mapTable);
        mapTable = null;
        MainCanvas.clearArray(tableIndices);
        tableIndices = null;
        MainCanvas.clearArray(spriteTable);
        spriteTable = null;
        GameData2.pool.reset();
        initSparks();
        hoverCell = 0;
        hoverMask = 0;
        clearMessageKind();
        MainCanvas.queueSound(0, true);
        // Scripts run once with 0 delta before the first play frame, so level-start actions apply
        // at once.
        runScripts(0);
        cameraTarget = GameWorld.unit;
        gaugeWidth = 5;
        gaugeHeight = 18;
        // HUD positions come from marker points in frame set 0, which keeps the layout in the
        // graphic data.
        int[] gaugePoint = layers[0].markerPos(0, 0, 2, 0);
        gaugeX = gaugePoint[0];
        gaugeY = gaugePoint[1];
        int[] labelPoint = layers[0].markerPos(0, 0, 1, 0);
        labelX = labelPoint[0];
        labelY = labelPoint[1];
        int[] barPoint = layers[0].markerPos(0, 0, 3, 0);
        barX = barPoint[0];
        barY = barPoint[1];
        int[] textPoint = layers[0].markerPos(0, 0, 0, 0);
        livesX = textPoint[0];
        livesY = textPoint[1];
        int[] valuePoint = layers[0].markerPos(0, 0, 4, 0);
        valueX = valuePoint[0];
        valueY = valuePoint[1];
        // The dialog holds three text lines plus frame margins.
        dialogTextHeight = 3 * MainCanvas.fontHeightTable[0];
        dialogHeight = GameData2.getPaddingTop() + GameData2.getPaddingBottom() + GameData2.FRAME_MARGIN_Y
                + GameData2.FRAME_PADDING_Y + dialogTextHeight;
    }

    private final void enterLevel() {
        resumeMusic();
        setState(3);
    }

    /**
     * A 240-wide view needs 12 columns, a 250-wide one 13.
     */
    private final void computeViewport() {
        viewWidth = MainCanvas.fullScreenWidth;
        viewCols = viewWidth / 20 + (viewWidth % 20 == 0 ? 0 : 1);
        viewHeight = MainCanvas.fullHVal2;
        viewRows = viewHeight / 20 + (viewHeight % 20 == 0 ? 0 : 1);
    }

    /**
     * Releases every sprite and effect before dropping the arrays; pickups and decor are only
     * cleared.
     */
    private final void cleanupSprites() {
        if (sprites != null) {
            int length = sprites.length;
            while (true) {
                int remaining = length;
                length = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                if (sprites[length] != null) {
                    sprites[length].release();
                }
            }
            MainCanvas.clearArray(sprites);
            sprites = null;
        }
        if (effects != null) {
            int length = effects.length;
            while (true) {
                int remaining = length;
                length = remaining - 1;
                if (remaining == 0) {
                    break;
                }
                if (effects[length] != null) {
                    effects[length].release();
                }
            }
            MainCanvas.clearArray(effects);
            effects = null;
        }
        MainCanvas.clearArray(pickups);
        pickups = null;
        MainCanvas.clearArray(decor);
        decor = null;
    }

    private final void openPauseMenu() {
        setState(4);
    }

    /**
     * Keeps the old height and empties the panel; the zero height is what endHold checks to leave
     * the menu.
     */
    private final void dismissPanel() {
        savedPanelHeight = panelHeight;
        panelHeight = 0;
        startHold();
    }

    /**
     * Page 0 main list (and resets the secret input), 1 sound, 2 scrolling text, 3 confirm, 4 the
     * four switches, 5 level number. For listed pages the height stacks the title, one line per
     * item and a spacing between items.
     */
    private final void openMenu(int page) {
        MainCanvas.setIcons(5, 4);
        switch (page) {
            case 0:
                secretIndex = 0;
                secretKey = 0;
                menuTitleId = 202;
                menuItems = new int[]{192, 203, 129, 193};
                break;
            case 1:
                menuTitleId = 203;
                menuItems = new int[1];
                menuItems[0] = GameData2.soundEnabled ? 205 : 204;
                break;
            case 2:
                menuTitleId = 129;
                menuItems = null;
                panelHeight = GameData2.PANEL_HEIGHT;
                panelTop = MainCanvas.halfHVal2 - (panelHeight >> 1);
                MainCanvas.setText(MainCanvas.getString(130),
                        GameData2.POPUP_X + GameData2.getPaddingLeft() + GameData2.POPUP_LEFT_INSET,
                        panelTop + GameData2.getPaddingTop() + GameData2.POPUP_TOP_INSET + MainCanvas.fontHeightTable[0]
                                + GameData2.POPUP_PADDING,
                        GameData2.POPUP_WIDTH - GameData2.getPaddingLeft() - GameData2.POPUP_LEFT_INSET
                                - GameData2.POPUP_RIGHT_INSET - GameData2.getPaddingRight(),
                        panelHeight - GameData2.getPaddingTop() - GameData2.POPUP_TOP_INSET - MainCanvas.fontHeightTable[0]
                                - GameData2.POPUP_PADDING - GameData2.POPUP_BOTTOM_INSET - GameData2.getPaddingBottom(),
                        0, 0);
                break;
            case 3:
                menuTitleId = 193;
                menuItems = new int[]{276, 215};
                break;
            case 4:
                menuTitleId = 191;
                menuItems = new int[]{(toggleFlags & 1) == 0 ? 200 : 201, (toggleFlags & 2) == 0 ? 198 : 199,
                        (toggleFlags & 8) == 0 ? 194 : 195, (toggleFlags & 4) == 0 ? 196 : 197, 206};
                break;
            case 5:
                menuTitleId = 206;
                menuItems = new int[]{207};
                break;
            default:
                break;
        }
        menuCursor = 0;
        menuPage = page;
        needsRedraw = true;
        if (menuItems != null) {
            panelHeight = GameData2.getPaddingTop() + GameData2.POPUP_TOP_INSET + GameData2.POPUP_PADDING
                    + MainCanvas.fontHeightTable[0] + menuItems.length * MainCanvas.fontHeightTable[0]
                    + (menuItems.length - 1) * GameData2.POPUP_LINE_SPACING + GameData2.POPUP_BOTTOM_INSET + GameData2.getPaddingBottom();
            itemWidth = GameData2.POPUP_WIDTH - GameData2.getPaddingLeft() - -3 - GameData2.POPUP_RIGHT_INSET
                    - GameData2.getPaddingRight();
        }
    }

    /**
     * Always plays GameData2.musicModes[0], and only with sound on, stopping the other channels
     * first.
     */
    public void playMusic(int track) {
        musicHandle = GameData2.musicModes[0];
        if (GameData2.soundEnabled) {
            MainCanvas.releaseAllChannels();
            MainCanvas.startSound(musicHandle, 0, 0);
        }
    }

    public void resumeMusic() {
        if (GameData2.soundEnabled) {
            MainCanvas.queueSound(musicHandle, true);
        }
    }

    /**
     * Loads the first line; the dialog opens only if one exists.
     */
    public void startText(int textId, boolean textFlipped) {
        textSkipped = false;
        this.textId = textId;
        this.textFlipped = textFlipped;
        textPos = 0;
        if (nextTextLine()) {
            setPanTouch(true);
        }
    }

    // lines have the form <icon>text; returns false when the text is used up
    public boolean nextTextLine() {
        // Trace for "<3>Hi<5>Yo": the first call reads label 3 (id 90, since 87 is added) and
        // "Hi", and its scan consumes the '<' after it; the next call steps back one character to
        // that '<' and reads 5 and "Yo"; a third finds the end and returns false.
        String text = MainCanvas.getString(textId);
        if (textPos >= text.length()) {
            return false;
        }
        if (textPos != 0) {
            textPos--;
        }
        textDone = false;
        StringBuffer buffer = new StringBuffer();
        while (text.charAt(textPos++) != '<') {}
        char c;
        while ((c = text.charAt(textPos++)) != '>') {
            buffer.append(c);
        }
        textIconId = Integer.parseInt(buffer.toString());
        textIconId += 87;
        buffer.delete(0, buffer.length());
        char next;
        while (textPos < text.length() && (next = text.charAt(textPos++)) != '<') {
            buffer.append(next);
        }
        pendingText = buffer.toString();
        // Flipping each line makes speakers alternate sides.
        textFlipped = !textFlipped;
        MainCanvas.resetScroll();
        return true;
    }

    /**
     * Script conditions 8 to 20 that read screen or sprite state; unknown codes fail.
     */
    public boolean checkCondition(short[] args) {
        switch (args[0]) {
            case 8:
                // True once both scroll offsets have reached 0.
                return (scrollOffsetX | scrollOffsetY) == 0;
            case 9:
                if (args[1] == 0) {
                    return (touchMode & 4) == 0;
                }
                return (touchMode & 4) != 0;
            case 10:
                if (args[1] == 0) {
                    return (inputFlags & 2) == 0;
                }
                return (inputFlags & 2) != 0;
            case 11:
                return (Sprite.byId(args[1]).flags & 0x11000000) == 0;
            case 12:
                // Passing marks the matched cell as used, so each cell fires once.
                return tryHitCell(args[1], args[2]);
            case 13:
                return GameWorld.unit.zone == args[1];
            case 14:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    if ((sprite.attributes & 0x8000) == 0) {
                        // A sprite with a linked partner is judged by the partner's flags.
                        return (sprite.flags & 0xc00000) == 0;
                    }
                    return (sprite.linked.flags & 0xc00000) == 0;
                }
            case 15:
                // Fails while the prompt is open, so a script waits for the answer.
                if (state == 5) {
                    return false;
                }
                return promptChoice == args[1];
            case 16:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    return (sprite.state & 0x40080000) == 0 && (sprite.flags & 0xff) == 2;
                }
            case 17:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    return (sprite.state & 0x40080000) != 0 || (sprite.flags & 0xff) != 2;
                }
            case 18:
                if (args[2] == 0) {
                    return (Sprite.byId(args[1]).flags & 0x40000) == 0;
                }
                return (Sprite.byId(args[1]).flags & 0x40000) != 0;
            case 19:
                return compareOp(collectedBase, args[2], args[1]);
            case 20:
                return false;
            default:
                return false;
        }
    }

    // remembers up to two trigger cells under the player
    private static final void findHoveredCell() {
        // Checks the player's tile against every unused cell, from the last index down; with
        // bounds 2,3 to 5,6 the tile 4,5 is inside. A second hit goes into the upper parts of
        // hoverCell and hoverMask, and a third overwrites nothing.
        hoverMask = 0;
        int cellX = GameWorld.unit.posX / 20;
        int cellY = GameWorld.unit.posY / 20;
        int index = instance.cellFlags.length;
        while (--index >= 0) {
            int flag = instance.cellFlags[index];
            if ((flag & 0x10000) != 0) {
                continue;
            }
            int bounds = instance.cellBounds[index];
            if (cellX < (bounds & 0xff) || cellY < (bounds >> 8 & 0xff) || cellX >= (bounds >> 16 & 0xff)
                    || cellY >= (bounds >> 24 & 0xff)) {
                continue;
            }
            if (hoverMask == 0) {
                hoverCell = index;
                hoverMask = flag;
                continue;
            }
            hoverCell |= index << 8;
            hoverMask |= flag << 16;
        }
    }

    public static final boolean tryHitCell(int cellType, int subType) {
        // A subtype below 0 matches any subtype.
        if (hoverMask == 0) {
            return false;
        }
        int first = hoverMask & 0xffff;
        if ((first & 0xff) == cellType && (first >> 8 == subType || subType < 0)) {
            instance.cellFlags[hoverCell & 0xff] |= 0x10000;
            return true;
        }
        int second = hoverMask >> 16;
        if (second == 0) {
            return false;
        }
        if ((second & 0xff) == cellType && (second >> 8 == subType || subType < 0)) {
            instance.cellFlags[hoverCell >> 8] |= 0x10000;
            return true;
        }
        return false;
    }

    /**
     * Returns the tile bounds of the highest-index cell matching type and subtype, used or not, as
     * min column, min row, end column, end row; null when none matches.
     */
    public static final int[] findCell(int cellType, int subType) {
        for (int i = instance.cellFlags.length - 1; i >= 0; i--) {
            int flag = instance.cellFlags[i];
            if ((flag & 0xff) == cellType && ((flag >> 8 & 0xff) == subType || subType < 0)) {
                int bounds = instance.cellBounds[i];
                return new int[]{bounds & 0xff, bounds >> 8 & 0xff, bounds >> 16 & 0xff, bounds >> 24 & 0xff};
            }
        }
        return null;
    }

    /**
     * Same bounds in pixels; callers that index the result need the cell to exist.
     */
    public static final int[] findCellScaled(int cellType, int subType) {
        int[] bounds = findCell(cellType, subType);
        if (bounds == null) {
            return null;
        }
        bounds[0] *= 20;
        bounds[1] *= 20;
        bounds[2] *= 20;
        bounds[3] *= 20;
        return bounds;
    }

    // grid arguments: tile index in the upper bits, half and quarter tile offsets in bits 1 and 0
    public void runScriptOp(short[] args) {
        // Action opcodes 8 to 60. In the grid arguments, 13 is 0b1101: tile 3 gives 60, bit 1 is
        // clear, and bit 0 adds 5, so 65 pixels.
        switch (args[0]) {
            case 8:
                mode |= 1;
                break;
            case 9:
                mode &= ~1;
                break;
            case 10:
                inputFlags |= 1;
                mode |= 2;
                setPanTouch(true);
                break;
            case 11:
                cameraMode = 1;
                setPanTouch(false);
                cameraTarget = GameWorld.unit;
                mode &= ~2;
                break;
            case 12:
                {
                    cameraMode = 2;
                    short gridX = args[1];
                    short gridY = args[2];
                    int x = (gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5);
                    int y = (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5);
                    // A zero coordinate leaves that axis of the camera unchanged.
                    if (x > 0) {
                        cameraX = x;
                    }
                    if (y > 0) {
                        cameraY = y;
                    }
                    break;
                }
            case 13:
                {
                    cameraMode = 2;
                    short gridX = args[1];
                    short gridY = args[2];
                    scrollTargetX = (gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5);
                    scrollTargetY = (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5);
                    // Scrolling starts from the current camera; updateCamera then eases the offset
                    // to 0.
                    if (scrollTargetX > 0) {
                        scrollOffsetX = scrollTargetX - cameraX << 10;
                    }
                    if (scrollTargetY > 0) {
                        scrollOffsetY = scrollTargetY - cameraY << 10;
                    }
                    break;
                }
            case 14:
                {
                    cameraMode = 2;
                    Anchor anchor = Sprite.byId(args[1]);
                    cameraX = anchor.posX - (viewWidth >> 1);
                    cameraY = anchor.posY - (viewHeight >> 1);
                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (cameraX > worldWidth - viewWidth) {
                        cameraX = worldWidth - viewWidth;
                    }
                    if (cameraY < 0) {
                        cameraY = 0;
                        break;
                    }
                    if (cameraY > worldHeight - viewHeight) {
                        cameraY = worldHeight - viewHeight;
                    }
                    break;
                }
            case 15:
                cameraMode = 6;
                cameraTarget = Sprite.byId(args[1]);
                scrollTargetX = cameraTarget.posX - (viewWidth >> 1);
                scrollTargetY = cameraTarget.posY - (viewHeight >> 1);
                if (scrollTargetX < 0) {
                    scrollTargetX = 0;
                } else if (scrollTargetX > worldWidth - viewWidth) {
                    scrollTargetX = worldWidth - viewWidth;
                }
                if (scrollTargetY < 0) {
                    scrollTargetY = 0;
                } else if (scrollTargetY > worldHeight - viewHeight) {
                    scrollTargetY = worldHeight - viewHeight;
                }
                scrollOffsetX = scrollTargetX - cameraX << 10;
                scrollOffsetY = scrollTargetY - cameraY << 10;
                break;
            case 16:
                cameraMode = 1;
                cameraTarget = Sprite.byId(args[1]);
                break;
            case 17:
                inputFlags |= 2;
                // Dialog text is string 16 + args[1]; a missing third argument makes the flag
                // true.
                startText(16 + args[1], args.length < 3 || args[2] != 0);
                break;
            case 18:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.flags &= 0xdfffffff;
                    if ((sprite.attributes & 0x8000) != 0) {
                        ((Sprite) sprite.linked).flags &= 0xdfffffff;
                    }
                    sprite.reset();
                    break;
                }
            case 19:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.flags |= 0x20000000;
                    if ((sprite.attributes & 0x8000) != 0) {
                        ((Sprite) sprite.linked).flags |= 0x20000000;
                    }
                    sprite.speedX = 0;
                    sprite.speedY = 0;
                    break;
                }
            case 20:
                Sprite.byId(args[1]).setAnimFrame(args[2]);
                break;
            case 21:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    short gridX = args[2];
                    short gridY = args[3];
                    int x = (gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5);
                    int y = (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5);
                    if (sprite.moveParams.length < 3) {
                        sprite.moveParams = new int[3];
                    }
                    sprite.moveParams[0] = x;
                    sprite.moveParams[1] = y;
                    sprite.moveParams[2] = 0;
                    // Stores the target point and sets movement flags; the flagged sprite code
                    // does the moving.
                    sprite.flags |= 0x30200000;
                    break;
                }
            case 22:
                {
                    MapUnit unit = Sprite.byId(args[1]);
                    if (args[2] == 0) {
                        unit.flags &= ~0x40000;
                        break;
                    }
                    unit.flags |= 0x40000;
                    break;
                }
            case 23:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.target = Sprite.byId(args[2]);
                    if (sprite.moveParams.length < 1) {
                        sprite.moveParams = new int[1];
                    }
                    sprite.moveParams[0] = args[3];
                    sprite.flags |= 0x21200000;
                    break;
                }
            case 24:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    if ((sprite.attributes & 0x8000) != 0) {
                        sprite = (Sprite) sprite.linked;
                    }
                    sprite.target = Sprite.byId(args[2]);
                    sprite.flags |= 0x20a00000;
                    if (sprite.moveParams.length < 4) {
                        sprite.moveParams = new int[4];
                    }
                    sprite.moveParams[3] = args.length < 4 ? 0 : (int) args[3];
                    break;
                }
            case 25:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    if ((sprite.attributes & 0x8000) != 0) {
                        sprite = (Sprite) sprite.linked;
                    }
                    if (sprite.moveParams.length < 4) {
                        sprite.moveParams = new int[4];
                    }
                    // Arguments are quarter tiles: 6 becomes 30 pixels.
                    sprite.moveParams[0] = args[2] * 20 / 4;
                    sprite.moveParams[1] = args[3] * 20 / 4;
                    sprite.moveParams[2] = args[4];
                    sprite.moveParams[3] = args.length < 6 ? 0 : (int) args[5];
                    sprite.flags |= 0x20600000;
                    break;
                }
            case 26:
                spawnEffect(args[1] * 20 / 4, args[2] * 20 / 4, args[3] == 1);
                break;
            case 28:
                MainCanvas.vibrate(args[1]);
                MainCanvas.shake(args[1]);
                break;
            case 30:
                showMessageIds(110 + args[1], 96 + args[2]);
                break;
            case 31:
                resetMessage();
                break;
            case 32:
                showPrompt(6 + args[1], 5 + args[2]);
                break;
            case 33:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.flash(sprite.health & 0xffff, false);
                    break;
                }
            case 34:
                // Level end: achievement 1 needs a run not restarted from a checkpoint,
                // achievement 2 a negative alarm count on level 7, and level 10 checks time and
                // the collected items. The results screen follows.
                if (!checkpointRestored) {
                    tryUnlock(1);
                }
                if (levelIndex == 7 && alarmCount < 0) {
                    tryUnlock(2);
                }
                if (levelIndex == 10) {
                    if (elapsedTime < 1800000) {
                        tryUnlock(4);
                    }
                    if (hasRing) {
                        tryUnlock(5);
                    }
                    if (hasCrown) {
                        tryUnlock(6);
                    }
                    if (hasMap && treasureCount < 0) {
                        tryUnlock(7);
                    }
                    if (hasGem) {
                        tryUnlock(8);
                    }
                } else if (hasMap && treasureCount >= 0) {
                    hasMap = false;
                }
                GameWorld.unit.activate();
                setState(7);
                break;
            case 35:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.setFlags(2052, true);
                    sprite.flags |= 0x40000;
                    // Picks one of two animation types by attribute bit 0x800000 and waits out the
                    // duration of the next frame.
                    sprite.setAnimType((sprite.attributes & 0x800000) == 0 ? 568852570 : 568852481);
                    sprite.animTime = sprite.anim.durations[sprite.nextFrameIndex()];
                    if ((sprite.attributes & 0x1900) == 0) {
                        defeatedCount++;
                    }
                    break;
                }
            case 36:
                // Sets current and maximum health to the same value.
                Sprite.byId(args[1]).health = args[2] << 16 | args[2];
                break;
            case 37:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    short gridX = args[2];
                    short gridY = args[3];
                    sprite.posX = (gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5);
                    sprite.posY = (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5);
                    sprite.fixedX = sprite.posX << 10;
                    sprite.fixedY = sprite.posY << 10;
                    // A linked partner moves along with the sprite.
                    if ((sprite.attributes & 0x8000) != 0) {
                        sprite.linked.posX = sprite.posX;
                        sprite.linked.posY = sprite.posY;
                        sprite.linked.fixedX = sprite.fixedX;
                        sprite.linked.fixedY = sprite.fixedY;
                    }
                    break;
                }
            case 38:
                {
                    int[] bounds = findCellScaled(args[1], args[2]);
                    // Confines the camera to the cell's area, in fixed point, while player flag
                    // 0x80000 is set.
                    GameWorld.worldMinX = bounds[0] << 10;
                    GameWorld.worldMinY = bounds[1] << 10;
                    GameWorld.worldMaxX = bounds[2] << 10;
                    GameWorld.worldMaxY = bounds[3] << 10;
                    GameWorld.unit.flags |= 0x80000;
                    break;
                }
            case 39:
                GameWorld.unit.flags &= ~0x80000;
                break;
            case 40:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.activate();
                    if ((sprite.attributes & 0x200) == 0) {
                        sprite.reset();
                    }
                    if (isDarkTheme) {
                        sprite.initPaused();
                    }
                    if ((sprite.attributes & 0xff) == 22) {
                        sprite.animate();
                    }
                    if ((sprite.attributes & 0x8000) != 0) {
                        sprite.linked.setFlags(35331, true);
                    }
                    if ((sprite.attributes & 0xff) == 18) {
                        Sprite.spawnCount = 0;
                    }
                    break;
                }
            case 41:
                collectedCount = args[1];
                collectedBase = 0;
                break;
            case 42:
                collectedBase++;
                break;
            case 43:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    Anchor anchor = Sprite.byId(args[2]);
                    sprite.moveTo(anchor.posX, anchor.posY);
                    break;
                }
            case 44:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    short gridX = args[2];
                    short gridY = args[3];
                    sprite.moveTo((gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5),
                            (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5));
                    break;
                }
            case 45:
                groupId = args[1];
                // Group members are the arguments after the group id.
                groupMembers = new Sprite[args.length - 2];
                groupMaxHealth = 0;
                for (int i = 2; i < args.length; i++) {
                    groupMembers[i - 2] = Sprite.byId(args[i]);
                    groupMaxHealth += groupMembers[i - 2].health >>> 16;
                }
                break;
            case 46:
                {
                    // store the player position as a checkpoint
                    checkpoint = GameWorld.unit.posX & 0x7fff | (GameWorld.unit.posY & 0x7fff) << 15 | 0x80000000;
                    checkpointScript = (byte) currentScript;
                    if (hasMap && treasureCount >= 0) {
                        hasMap = false;
                    }
                    // Saving happens at once, so a later load restores this point.
                    GameData2.saveSlot(GameData2.activeSlot);
                    GameData2.storeHighScores();
                    MainCanvas.loadRecords(false);
                    break;
                }
            case 48:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    if (sprite.items != null) {
                        sprite.setOpen();
                    }
                    break;
                }
            case 49:
                {
                    Anchor anchor = Sprite.byId(args[1]);
                    setMarker(anchor.posX, anchor.posY);
                    break;
                }
            case 50:
                {
                    short gridX = args[1];
                    short gridY = args[2];
                    setMarker((gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5),
                            (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5));
                    break;
                }
            case 51:
                {
                    int[] bounds = findCellScaled(args[1], args[2]);
                    setMarker(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1] + (bounds[3] - bounds[1] >> 1));
                    break;
                }
            case 52:
                clearMarker();
                break;
            case 53:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.target = Sprite.byId(args[2]);
                    if (sprite.moveParams.length < 3) {
                        sprite.moveParams = new int[3];
                    }
                    sprite.moveParams[0] = sprite.target.posX;
                    sprite.moveParams[1] = sprite.target.posY + 20;
                    sprite.moveParams[2] = 1;
                    sprite.flags |= 0x10000000;
                    break;
                }
            case 54:
                ((Sprite) Sprite.byId(args[1]).linked).setAnimType(7340051);
                break;
            case 55:
                {
                    short cellType = args[1];
                    short subType = args[2];
                    // Sets or clears the used bit on every matching cell: args[3] of 0 disables
                    // them, anything else re-enables them.
                    for (int i = instance.cellFlags.length - 1; i >= 0; i--) {
                        int flag = instance.cellFlags[i];
                        if ((flag & 0xff) == cellType && ((flag >> 8 & 0xff) == subType || subType < 0)) {
                            if (args[3] == 0) {
                                instance.cellFlags[i] |= 0x10000;
                            } else {
                                instance.cellFlags[i] &= ~0x10000;
                            }
                        }
                    }
                    break;
                }
            case 56:
                // Kind 4 with no timeout shows string 162 + args[1] full screen until op 57.
                setMessageSimple(4, -1, "", 0, 0, 0, MainCanvas.getString(162 + args[1]), 0, 0, 0);
                break;
            case 57:
                resetMessage();
                break;
            case 58:
                {
                    short gridX = args[2];
                    short gridY = args[3];
                    int x = (gridX >> 2) * 20 + ((gridX & 2) == 0 ? 0 : 10) + ((gridX & 1) == 0 ? 0 : 5);
                    Sprite.spawnAt(args[1], x << 10,
                            (gridY >> 2) * 20 + ((gridY & 2) == 0 ? 0 : 10) + ((gridY & 1) == 0 ? 0 : 5) << 10);
                    break;
                }
            case 59:
                {
                    Sprite sprite = Sprite.byId(args[1]);
                    sprite.setFlags(12039, true);
                    if ((sprite.attributes & 0x8000) != 0) {
                        sprite.linked.setFlags(12039, true);
                    }
                    break;
                }
            case 60:
                exitWith(5);
                break;
            default:
                break;
        }
    }

    /**
     * Attribute 0x10000000 gives no sparks; 0x200 gives one spark of size 10 to 14 at the center,
     * others four sparks of size 8 to 12 starting 10 pixels above.
     */
    public static final void spawnHitSparks(int x, int y, Sprite sprite) {
        if ((sprite.attributes & 0x10000000) != 0) {
            return;
        }
        if ((sprite.attributes & 0x200) != 0) {
            spawnSpark(sprite.posX, sprite.posY, 16768512, MainCanvas.randomRange(10, 14));
        } else {
            int top = sprite.posY - 10;
            for (int i = 0; i < 4; i++) {
                spawnSpark(sprite.posX, top, 10747904, MainCanvas.randomRange(8, 12));
            }
        }
    }

    // steps along the line; returns the stop point, with the top bit set on a hit
    public static final int traceLine(int fromX, int fromY, int toX, int toY) {
        // Walks from the start point one pixel at a time, in x or in y, for 1 + dx + dy steps, and
        // tests every third position against solid tile quarters and decor boxes. The result is x
        // << 16 | y, with bit 31 set when it stopped on a hit.
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int x = fromX;
        int y = fromY;
        int steps = 1 + dx + dy;
        int stepX = toX > fromX ? 1 : -1;
        int stepY = toY > fromY ? 1 : -1;
        int error = dx - dy;
        int doubleDx = dx * 2;
        int doubleDy = dy * 2;
        int countdown = 0;
        while (steps > 0) {
            steps--;
            // A positive error steps in x, otherwise in y; adding the doubled opposite length
            // keeps the path near the straight line.
            if (error > 0) {
                x += stepX;
                error -= doubleDy;
            } else {
                y += stepY;
                error += doubleDx;
            }
            if (--countdown < 0) {
                countdown = 2;
                int subX = x / 10;
                int subY = y / 10;
                // Each 20 px tile is split into four 10 px quarters; the quarter picks one of bits
                // 8, 10, 12 or 14 of the tile entry as its solid flag.
                if ((tileMap[subX >> 1][subY >> 1] & 256 << ((subX & 1) << 1 | (subY & 1) << 2)) != 0) {
                    return 0x80000000 | x << 16 | y;
                }
                int length = decor.length;
                while (true) {
                    int remaining = length;
                    length = remaining - 1;
                    if (remaining == 0) {
                        break;
                    }
                    Anchor piece = decor[length];
                    int offsetX = piece.posX - x;
                    int offsetY = piece.posY - y;
                    // Decor boxes are widened by 2 before halving, so a 20-wide piece blocks
                    // within 11 pixels of its center.
                    int halfWidth = (piece.boxW >> 10) + 2 >> 1;
                    int halfHeight = (piece.boxH >> 10) + 2 >> 1;
                    if (Math.abs(offsetX) < halfWidth && Math.abs(offsetY) < halfHeight) {
                        return 0x80000000 | x << 16 | y;
                    }
                }
            }
        }
        return x << 16 | y;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    /**
     * Reads the fixed scripts plus the set for scriptCode from the script resource. Both groups
     * are read as condition lists then action lists, each script a byte count of ops. Arrays are
     * replaced each call, while armed flags of fixed scripts carry over; any read error leaves a
     * partial set.
     */
    public final void loadScripts(int scriptCode) {
        scriptOps = null;
        scriptOps = new short[2][][][];
        if (scriptTimers == null) {
            scriptTimers = new long[7];
        }
        if (scriptVars == null) {
            scriptVars = new byte[16];
        }
        InputStream resource = MainCanvas.getResource(scriptPath);
        DataInputStream stream = new DataInputStream(resource);
        try {
            scriptHeader = stream.readUnsignedByte();
            scriptFixed = stream.readUnsignedByte();
            stream.skipBytes(scriptCode);
            scriptCount = scriptFixed + stream.readUnsignedByte();
            scriptAnyMode = new boolean[scriptCount];
            stream.skipBytes(scriptHeader - scriptCode - 2);
            int codeOffset = stream.readUnsignedShort();
            int dataOffset = stream.readUnsignedShort();
            stream.skipBytes(scriptCode << 1);
            int skipSize = stream.readUnsignedShort() - dataOffset;
            stream.skipBytes(codeOffset - (scriptHeader + 7 + (scriptCode << 1)));
            for (int group = 0; group < 2; group++) {
                if (group == 1) {
                    stream.skipBytes(skipSize);
                }
                for (int part = 0; part < 2; part++) {
                    if (group == 0) {
                        scriptOps[part] = new short[scriptCount][][];
                    }
                    // Group 0 covers fixed scripts 0 to scriptFixed - 1; group 1 the code's own
                    // scripts after them.
                    for (int script = group == 0 ? 0 : scriptFixed; script < (group == 0 ? scriptFixed : scriptCount);
                            script++) {
                        scriptOps[part][script] = new short[stream.readUnsignedByte()][];
                        for (int op = 0; op < scriptOps[part][script].length; op++) {
                            // low bit selects 16-bit values, the rest is the value count
                            int header = stream.readUnsignedByte();
                            scriptOps[part][script][op] = new short[header >> 1];
                            for (int value = 0; value < scriptOps[part][script][op].length; value++) {
                                if ((header & 1) != 0) {
                                    scriptOps[part][script][op][value] = stream.readShort();
                                } else {
                                    scriptOps[part][script][op][value] = (short) stream.readByte();
                                }
                                // An opcode 0 in a condition list marks the script as grouped by
                                // OR.
                                if (part == 0 && value == 0 && scriptOps[part][script][op][value] == 0) {
                                    scriptAnyMode[script] = true;
                                }
                            }
                        }
                    }
                }
            }
            if (this.scriptActive == null) {
                this.scriptActive = new boolean[scriptCount];
                for (int i = 0; i < scriptCount; i++) {
                    this.scriptActive[i] = true;
                }
            } else {
                boolean[] scriptActive = this.scriptActive;
                this.scriptActive = new boolean[scriptCount];
                for (int i = 0; i < scriptCount; i++) {
                    this.scriptActive[i] = i < scriptFixed ? scriptActive[i] : true;
                }
            }
            this.scriptCode = scriptCode;
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Tests armed scripts in order. Without OR groups the first failing condition stops the list.
     * With them, opcode 0 ends a group: a passed group ends the test, a failed one resets for the
     * next group, and conditions after a failure are skipped until the next 0. A fired script is
     * disarmed, runs its actions and ends the pass unless one of them is opcode 2.
     */
    public final void runScripts(int delta) {
        int chain = 0;
        int startPhase = 1;
        elapsedTicks += delta;
        if (startPhase != 0) {
            stepCounter++;
        } else {
            stepCounter = 0;
        }
        try {
            for (int script = 0; script < scriptCount; script++) {
                currentScript = script;
                if (scriptActive[script]) {
                    boolean passed = true;
                    boolean anyMode = scriptAnyMode[script];
                    short[][] conditions = scriptOps[0][script];
                    for (int index = 0; index < conditions.length; index++) {
                        short[] condition = conditions[index];
                        // Trace for [A, 0, B]: A fails, so the 0 resets to passing and B decides;
                        // had A passed, the 0 would end the test with a pass.
                        if (!anyMode || passed || condition[0] == 0) {
                            switch (conditions[index][0]) {
                                case 0:
                                    if (passed) {
                                        index = conditions.length;
                                        break;
                                    }
                                    passed = true;
                                    break;
                                case 1:
                                    passed = false;
                                    break;
                                case 2:
                                    passed = true;
                                    break;
                                case 3:
                                    if (stepCounter < 3) {
                                        passed = false;
                                    }
                                    break;
                                case 4:
                                    passed = compareOp(scriptVars[condition[1]], condition[3], condition[2]);
                                    break;
                                case 5:
                                    // A timer passes once elapsedTicks reaches its deadline, and
                                    // is then reset to 0, which passes at once later.
                                    if (scriptTimers[condition[1]] > elapsedTicks) {
                                        passed = false;
                                        break;
                                    }
                                    scriptTimers[condition[1]] = 0L;
                                    break;
                                case 6:
                                    if (scriptActive[script - 1]) {
                                        passed = false;
                                    }
                                    break;
                                case 7:
                                    passed = compareOp(scriptCode, condition[2], condition[1]);
                                    break;
                                default:
                                    passed = checkCondition(condition);
                                    break;
                            }
                            if (!passed && !anyMode) {
                                break;
                            }
                        }
                    }
                    if (passed) {
                        scriptActive[script] = false;
                        short[][] actions = scriptOps[1][script];
                        for (int index = 0; index < actions.length; index++) {
                            short[] action = actions[index];
                            switch (action[0]) {
                                case 0:
                                    break;
                                case 1:
                                    scriptActive[script] = true;
                                    break;
                                case 2:
                                    chain = 1;
                                    break;
                                case 3:
                                    scriptVars[action[1]] = (byte) action[2];
                                    break;
                                case 4:
                                    scriptTimers[action[1]] = elapsedTicks + action[2];
                                    break;
                                case 5:
                                    // Loading a new set here replaces the arrays during the loop;
                                    // the remaining scripts of this pass are read from the new
                                    // set.
                                    loadScripts(action[1]);
                                    break;
                                case 6:
                                    scriptVars[action[1]]++;
                                    break;
                                case 7:
                                    scriptVars[action[1]]--;
                                    break;
                                default:
                                    runScriptOp(action);
                                    break;
                            }
                        }
                        if (chain == 0) {
                            return;
                        }
                        chain = 0;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * All twelve sparks start idle with a size of 0.
     */
    public static final void initSparks() {
        sparkTable = new int[12][sparkFieldCount];
        for (int i = 0; i < sparkTable.length; i++) {
            sparkTable[i][sparkTimerIndex] = 0;
        }
    }

    /**
     * Draws in world coordinates by shifting the origin by the camera. Each spark shrinks by 15 *
     * delta per frame in fixed point: size 12 starts at 12288 and, with delta 20, lasts about 41
     * frames.
     */
    public static final void drawSparks(Graphics graphics, int delta) {
        graphics.translate(-cameraX, -cameraY);
        MainCanvas.resetClip();
        for (int i = 0; i < sparkTable.length; i++) {
            if (sparkTable[i][sparkTimerIndex] != 0) {
                int[] spark = sparkTable[i];
                spark[sparkTimerIndex] -= 15 * delta;
                if (spark[sparkTimerIndex] <= 0) {
                    spark[sparkTimerIndex] = 0;
                } else {
                    int size = spark[sparkTimerIndex] >> 10;
                    graphics.setColor(spark[sparkColorIndex]);
                    // x is read back as an unsigned 16-bit value and y with its sign, from the
                    // high half.
                    graphics.fillArc(((spark[sparkPosIndex] & 0xffff) >> 0) - (size >> 1),
                            ((spark[sparkPosIndex] & ~0xffff) >> 16) - (size >> 1), size, size, 0, 360);
                }
            }
        }
        graphics.translate(cameraX, cameraY);
    }

    /**
     * Reuses a spark whose timer equals the raw size, or else the slot with the lowest timer,
     * which is an idle one when any exists. The position is scattered by up to half the size each
     * way.
     */
    public static final void spawnSpark(int x, int y, int color, int size) {
        int lowest = Integer.MAX_VALUE;
        int slot = 0;
        for (int i = 0; i < sparkTable.length; i++) {
            if (sparkTable[i][sparkTimerIndex] == size) {
                slot = i;
                break;
            }
            if (sparkTable[i][sparkTimerIndex] < lowest) {
                lowest = sparkTable[i][sparkTimerIndex];
                slot = i;
            }
        }
        int spread = size >> 1;
        int sparkX = x + MainCanvas.randomRange(-spread, spread);
        int sparkY = y + MainCanvas.randomRange(-spread, spread);
        sparkTable[slot][sparkPosIndex] = (sparkX & 0xffff) << 0 | (sparkY & 0xffff) << 16;
        sparkTable[slot][sparkColorIndex] = color;
        sparkTable[slot][sparkTimerIndex] = size << 10;
    }

    // op: 0 less, 1 equal, 2 greater, otherwise not equal
    public static final boolean compareOp(int base, int value, int op) {
        // compareOp(3, 5, 0) is true because 3 < 5.
        boolean result;
        if (op == 0) {
            result = base < value;
        } else if (op == 1) {
            result = base == value;
        } else if (op == 2) {
            result = base > value;
        } else {
            result = base != value;
        }
        return result;
    }

    /**
     * drawRef holds a source tag and index as described in collectVisible; sortKey is the depth
     * value that sortDrawOrder sorts by.
     */
    public final class DrawEntry {
        int drawRef;
        int sortKey;
    }
}
