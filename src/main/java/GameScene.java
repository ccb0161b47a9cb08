/*
 * Runs a side-scrolling platform level as one static state machine. phase picks the screen: level
 * greeting, play, end-of-level tally, game over, final lives tally or scrolling ending text.
 * subState picks the player's movement mode during play. The canvas calls updateGame, which
 * advances physics in 80 ms ticks, and drawFrame, which paints the current phase and also runs the
 * enemy, item and projectile contact checks while drawing. startLevel turns a level map's flagged
 * objects into spawnTable entries, which spawnScheduled releases as the player moves right, while
 * runLevelObjects turns touched cells into coins, deaths, warps and bonus rounds. All state sits
 * in static fields that are also used by the title screen (paintTitle) and the help pages
 * (paintHelp, keyHelp), so the constructor and initLevel must run before any of them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance state: the constructor only fills static fields, so every method works on the
 * one shared game, and a second instance would overwrite the first one's canvas and screen size.
 */
public final class GameScene {
    // ===== co-used references =====
    private static MainCanvas canvas;
    /**
     * These subsystems are copied from MainCanvas statics in initLevel (highScores also in
     * loadPlayerNames) and stay null until then, so play and menu code assume initLevel has
     * already run.
     */
    private static HighScores highScores;
    private static SoundPlayer soundPlayer;
    private static Texts texts;
    private static Music music;
    private static TextScroller textScroller;
    private static Random random;
    private static int screenWidth;
    private static int screenHeight;

    // ===== frame timing =====
    public static int frameDelay = 80;

    // ===== music/track indices & names =====
    private static byte greetTrack = -1;
    /**
     * These are handles returned by music.load in initLevel, -1 until loaded. greetTrack plays on
     * the greeting screen, endTrack in the death sequence, waTrack at a warp, and the two intro
     * tracks during play as chosen by introTrackPick.
     */
    private static byte endTrack = -1;
    private static byte waTrack = -1;
    private static byte introTrack = -1;
    private static byte introTrack2 = -1;
    /**
     * Seed names for the high-score table. loadPlayerNames gives each group its own random score
     * ceiling, so these rank highest on average, bonusNames next and rareNames lowest.
     */
    private static final String[] playerNames = {
        "Tarn",  "Velo", "Quim",
        "Rolo",  "Skaj", "Brim",
        "Oska",  "Pell", "Zeno",
        "Wyck"
    };
    private static final String[] bonusNames = {
        "Dorn", "Fane",  "Grix",  "Hulo", "Jorv", "Kemb", "Lusk"
    };
    private static final String[] rareNames = {
        "Mirt", "Nodd", "Prax", "Yann"
    };

    // ===== level map / viewport =====
    public static TileMap tileMap;
    /**
     * Scratch result of TileMap.collectCells and Sprite.collideLevel. The collision code reads its
     * parallel left, right, top, bottom, kind, variant and owner arrays by hit index, so the
     * contents are only meaningful until the next collision query.
     */
    private static LevelMap levelMap;

    // ===== viewport rectangle =====
    private static int viewLeft;
    /**
     * Screen rectangle of the play area, computed in startLevel by centring a view at most 380
     * wide and no taller than the map; layoutHud places the HUD relative to it.
     */
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Index of the tile set found by the name "/ba". transformTile only changes cells owned by it,
     * and the falling object and warp tiles come from its image.
     */
    private static int baTileSet;

    // ===== score / lives / phases =====
    private static int scrollMin;
    public static int score;
    private static byte coins;
    private static byte lives;
    private static long lastTickTime;
    /**
     * Screen state: 0 greeting and level load, 1 play, 2 end-of-level time tally, 3 game over, 4
     * final lives tally, 5 ending text. It starts at -1 so that the first changeState(0) is never
     * skipped by its equality check.
     */
    private static int phase = -1;
    /**
     * Time the phase was entered; phases 0, 2, 3 and 4 time their waits from it. handleKey zeroes
     * it to end those waits early, and phase 5 watches for zero directly.
     */
    private static long stateTime;
    /**
     * Set to 1 on every phase change. The first draw of the new phase clears it and does one-off
     * work, such as painting the greeting or laying out the ending text.
     */
    private static byte redrawPending = 1;
    private static String currentLevelName;
    private static short mapWidth;
    private static short mapHeight;
    /**
     * Counts down by one per 80 ms play tick, so 1000 lasts about 80 seconds; the HUD and the
     * tally show timeLeft / 10.
     */
    private static short timeLeft = 1000;
    /**
     * One-based level index into introTrackPick and levelPalettes (33 entries each) and part of
     * the map name "/gs" + levelNumber. 0 means unset, which startGame replaces with 17.
     */
    public static byte levelNumber;
    /**
     * Makes the greeting screen call startLevel only once per visit to phase 0; it is cleared
     * while the greeting is painted.
     */
    private static byte loadedFlag;
    private static Sprite playerSprite = new Sprite();
    private static Image backgroundImage;
    /**
     * 0 or 1. It picks "/g0.png" or "/g1.png" in buildBackground and gates many block effects in
     * runLevelObjects. It becomes 1 after the state-4 change and returns to 0 when a life is lost.
     */
    private static byte altTiles;
    /**
     * Player's map position, the top-left of its 27 x 29 frame. The literals 27, 29, 5 and 9 in
     * the collision code are offsets from this point.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Position before the current move, kept so the collision helpers can tell from which side a
     * cell was entered.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Main-level position saved when a bonus round starts. leaveBonusRound puts the player back
     * there, and startLevel uses returnX if the player dies inside the bonus map.
     */
    private static int returnX;
    private static int returnY;
    /**
     * Player mode during play: 0 standing, 1 running, 2 falling, 3 rising while the jump key is
     * held, 4 the short change to alternate graphics, 5 the death sequence. setState ignores a
     * request for the current mode.
     */
    private static byte subState = 0;
    /**
     * 0 or 1, selecting the plain or Alt animation tables; handleKey XORs the requested side with
     * mirrorFlag.
     */
    private static byte facing = 0;
    /**
     * Index into introNames. When it is nonzero, buildBackground loads the background recoloured
     * with altPalette.
     */
    private static byte player;
    private static int speedX;
    private static int speedY;
    /**
     * scrollY at the start of a jump. tickPlay ends the rise 55 pixels above it, and
     * resolveVerticalHit uses it to decide whether a head bump bounces.
     */
    private static int fallStartY;
    /**
     * Start time for the timed parts of play: the state-4 change (500 ms), the death sequence (4 s
     * before a life is removed) and a pending warp (3 s).
     */
    private static long phaseStart;
    private static byte savedSubState;
    private static String bgPath;
    private static String endMessage;
    /**
     * Set by updateGame when the last life is lost. drawFrame turns it into phase 3 after the
     * frame is painted, and endMessage is hidden while it is set.
     */
    private static byte exitFlag;

    // ===== hunter (chasing ball) =====
    private static Sprite hunterSprite = new Sprite();
    /**
     * Direction bits of the projectile: X 0 moves right, Y 0 moves down.
     */
    private static byte hunterDirX = 0;
    private static byte hunterDirY = 0;
    /**
     * 1 while the projectile flies; moveHunter and checkHunterHits run only then.
     */
    private static byte hunterActive;
    /**
     * Enemy slot the projectile homes on, or -1 for a straight flight; killEnemy clears it when
     * that slot dies.
     */
    private static int targetIndex = -1;
    /**
     * bounceFlag and turnFlag record that the projectile has already bounced or turned since its
     * last free move. moveHunter clears both whenever a horizontal step hits nothing.
     */
    private static byte bounceFlag;
    private static byte turnFlag;

    // ===== bonus round =====
    private static byte bonusIndex;
    /**
     * 1 while inside a bonus map. Enemies, items and the projectile launch are skipped, and the
     * left clamp of horizontal movement triggers only below x 0.
     */
    private static byte bonusMode;
    private static String bonusLevelName;
    
    // ===== cursor platform =====
    private static byte cursorMode;
    /**
     * 0 while the platform waits or bobs, 1 once the player is aboard and it carries them out of
     * the level.
     */
    private static byte cursorPhase;
    /**
     * Top of the platform's bob range; the bottom is fixed at y 221 in updatePlatform.
     */
    private static short cursorBaseY;
    private static byte cursorDir;

    // ===== HUD block =====
    private static Sprite hudSprite = new Sprite();
    /**
     * Power level and index into the hud* item tables (0 to 6). Levels above 3 can be spent with
     * key code 48. The projectile needs at least 1, and it only targets enemies from 3.
     */
    private static int powerLevel;
    /**
     * 1 while the item rises out of its block. drawItem treats it as not collectable and clips
     * its drawing until it reaches hudTargetY.
     */
    private static byte hudMoving;
    private static int hudTargetY;
    private static byte hudDirection = 0;
    /**
     * Set when an item is collected in alternate graphics. handleKey requires it before spending a
     * power level, then clears it.
     */
    private static byte powerReady;

    // ===== power-ups =====
    private static byte shieldOn;
    /**
     * Effects started by handleKey. Freeze stops enemy movement and shield ignores kind-4 cells,
     * each for 7500 ms after effectStart; flash whitens the view for 150 ms in drawFrame.
     * pendingWarp is 1 during the 3 s wait after hitting a warp cell.
     */
    private static byte freezeOn;
    private static byte flashOn;
    private static long effectStart;
    private static byte pendingWarp;

    // ===== enemy sprite sheet =====
    private static Image spriteSheet;
    /**
     * Which entry of sheetNames is loaded into spriteSheet, -1 before the first level. Every enemy
     * and the platform are cut from this one image.
     */
    private static byte sheetIndex = -1;
    /**
     * Ten enemy slots; a slot is free when its sprite has no image. enemyKind indexes the catalog
     * tables, enemyDir is 0 for moving right and 1 for moving left, enemyKilled is nonzero once
     * dying, and enemyLimit keeps the spawn y for the vertical movers.
     */
    private static Sprite[] enemySprites = new Sprite[10];
    private static byte[] enemyKind = new byte[10];
    private static byte[] enemyDir = new byte[10];
    private static byte[] enemyKilled = new byte[10];
    private static short[] enemyLimit = new short[10];

    // ===== coin floater animation =====
    private static byte[] bobOffsets = { 
        1, 2, 3, 2, 1
    };
    /**
     * Two coin floaters; phase 0 means idle. drawSprites walks phases 1 to 4, so the coin rises
     * 20, 30, 20 then 10 pixels above bobY before stopping.
     */
    private static byte[] bobPhase = new byte[2];
    private static int[] bobY = new int[2];
    private static int[] bobX = new int[2];

    // ===== intro screen name =====
    private static final String[] introNames = {
        "\u739b\u5229",
        "Maria"
    };

    // ===== animation frames =====
    private static final byte[] animWait = { 0 };
    /**
     * Frame lists for playerSprite, one per facing, taken from the 18-frame strip cut in
     * buildBackground; setAnimation picks them by subState.
     */
    private static final byte[] animWaitAlt = { 7 };
    private static final byte[] animRun = { 1, 2, 3, 4 };
    private static final byte[] animRunAlt = { 8, 9, 10, 11 };
    private static final byte[] animJump = { 5 };
    private static final byte[] animJumpAlt = { 12 };
    private static final byte[] animChange = { 15, 16, 17 };
    private static final byte[] animDeath = { 14 };
    private static final byte[] animMenu = {
        1, 2, 3, 4, 5, 5, 5, 5, 6, 7,
        8, 9, 10, 11, 12, 12, 12, 12, 13
    };

    // ===== block-hit tile animation scripts =====
    private static final byte[] coinFrames = {
        32, 33, 34, 35, 36, 56, 0
    };
    /**
     * Tile scripts for TileMap.playScript. Row kind - 40 plays when a block of kind 40 to 49 is
     * hit from below, and row 0 also plays at a warp; coinFrames is played for kinds 23, 27 and
     * 28.
     */
    private static final byte[][] blockFrames = {
        { 41, 42, 43, 41, 44 },
        { 41, 42, 43, 41, 46 },
        { 41, 42, 43, 41, 47 },
        { 41, 42, 43, 41, 48 },
        { 41, 42, 43, 41, 49 },
        { 41, 42, 43, 41, 50 },
        { 41, 42, 43, 41, 51 },
        { 41, 42, 43, 41, 52 },
        { 41, 42, 43, 41, 53 },
        { 41, 42, 43, 41, 54 }
    };

    // ===== per-step HUD block sprite rects =====
    private static final short[] hudSrcX = {
        27, 57, 136, 132, 69, 30, 161
    };
    /**
     * Source rectangles and frame counts of the seven collectable items, indexed by powerLevel in
     * spawnItem and by helpIndex - 5 in the help pages.
     */
    private static final short[] hudSrcY = {
        74, 74, 75, 95, 92, 92, 73
    };
    private static final byte[] hudSrcW = {
        10, 25, 18, 20, 20, 13, 12
    };
    private static final byte[] hudSrcH = {
        18, 18, 17, 21, 21, 20, 19
    };
    private static final byte[] hudAnim = {
        3, 3, 1, 3, 3, 3, 1
    };

    // ===== enemy catalog =====
    private static final short[] enemySrcX = {
        0, 74, 0, 0, 0, 0,
        75, 0, 0, 91, 0, 0
    };
    /**
     * Enemy catalog indexed by kind 0 to 11: source rectangle, frame count, points, and which
     * sheetNames entry holds it. A kill scores the absolute point value. Negative-point kinds need
     * 12 projectile touches, and zero- or negative-point kinds always hurt on contact and are
     * never targeted.
     */
    private static final short[] enemySrcY = { 156, 97, 142, 0, 0, 18, 72, 105, 126, 123, 0, 40 };
    private static final short[] enemyWidth = { 28, 29, 20, 30, 106, 27, 25, 23, 30, 28, 55, 37 };
    private static final short[] enemyHeight = { 24, 24, 13, 17, 30, 22, 25, 21, 16, 19, 26, 32 };
    private static final byte[] enemyAnim = { 3, 4, 6, 6, 6, 6, 4, 3, 3, 3, 6, 7 };
    private static final short[] enemyPoints = { 0, 50, 25, 90, -500, 20, 0, 0, 30, 50, -500, 0 };
    private static final byte[] enemySheet = { 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 1, 0 };

    // ===== per-enemy-type animation frame loops =====
    private static final byte[] walkLeft0 = { 0, 1, 1, 2, 1, 1 };
    /**
     * Frame loops per enemy kind, gathered below into walkLeftSets, walkRightSets, dieRightSets
     * and dieLeftSets so they can be indexed by enemyKind.
     */
    private static final byte[] walkRight0 = { 0 };
    private static final byte[] dieRight0 = { 0 };
    private static final byte[] dieLeft0 = { 0 };
    private static final byte[] walkLeft1 = { 0, 1, 2 };
    private static final byte[] walkRight1 = { 0 };
    private static final byte[] dieRight1 = { 3 };
    private static final byte[] dieLeft1 = { 3 };
    private static final byte[] walkLeft2 = { 0, 1 };
    private static final byte[] walkRight2 = { 3, 4 };
    private static final byte[] dieRight2 = { 2 };
    private static final byte[] dieLeft2 = { 5 };
    private static final byte[] walkLeft3 = { 0, 1 };
    private static final byte[] walkRight3 = { 3, 4 };
    private static final byte[] dieRight3 = { 2 };
    private static final byte[] dieLeft3 = { 5 };
    private static final byte[] walkLeft4 = { 0, 1, 2, 1, 0, 3, 4, 5, 4, 3 };
    private static final byte[] walkRight4 = { 0 };
    private static final byte[] dieRight4 = { 0 };
    private static final byte[] dieLeft4 = { 0 };
    private static final byte[] walkLeft5 = { 0, 1 };
    private static final byte[] walkRight5 = { 3, 4 };
    private static final byte[] dieRight5 = { 2 };
    private static final byte[] dieLeft5 = { 5 };
    private static final byte[] walkLeft6 = { 0, 0, 1, 1 };
    private static final byte[] walkRight6 = { 2, 2, 3, 3 };
    private static final byte[] dieRight6 = { 0 };
    private static final byte[] dieLeft6 = { 2 };
    private static final byte[] walkLeft7 = { 0, 1, 2 };
    private static final byte[] walkRight7 = { 0, 1, 2 };
    private static final byte[] dieRight7 = { 0 };
    private static final byte[] dieLeft7 = { 0 };
    private static final byte[] walkLeft8 = { 0, 1 };
    private static final byte[] walkRight8 = { 0, 1 };
    private static final byte[] dieRight8 = { 2 };
    private static final byte[] dieLeft8 = { 2 };
    private static final byte[] walkLeft9 = { 0, 1 };
    private static final byte[] walkRight9 = { 0, 1 };
    private static final byte[] dieRight9 = { 2 };
    private static final byte[] dieLeft9 = { 2 };
    private static final byte[] walkLeft10 = { 0, 1, 2, 3, 4, 5 };
    private static final byte[] walkRight10 = { 0 };
    private static final byte[] dieRight10 = { 0 };
    private static final byte[] dieLeft10 = { 0 };
    private static final byte[] walkLeft11 = { 0, 1, 2, 3, 4, 5, 6 };
    private static final byte[] walkRight11 = { 6, 5, 4, 3, 2, 1, 0 };
    private static final byte[] dieRight11 = { 0 };
    private static final byte[] dieLeft11 = { 0 };
    
    // ===== scripted movement path for enemy kinds 4 and 10 =====
    private static final byte[] enemyDx = {
        5, 5, 5, 7, 7, 7, 10, 10, 12, 5, 5, 5,
        10, 10, 10, 5, 5, 5, -5, -5, -7, -5, -7, -5,
        -5, -5, -5, 10, 10, -7, -10, -10, -5, -5, -5, -5,
        -5, -5, -3, 10, 10, -5, -5, -5, -10, -10, -10, -5,
        -5, -4
    };
    /**
     * Per-tick displacement script for kinds 4 and 10, subtracted from the sprite position. Both
     * arrays have 50 entries, so enemyStep wraps at the same point; kind 10 uses only enemyDx.
     */
    private static final byte[] enemyDy = {
        0, 0, 0, 4, 4, 5, 5, 0, 7, 0, 0, 0,
        0, -4, -4, 0, 0, 0, 0, -5, -5, 0, -4, -4,
        0, 0, 0, 0, 4, 4, -4, -4, 0, 0, -3, 0,
        -3, 0, 3, 0, 3, 0, 4, 4, -3, -3, -3, 0,
        2, 0
    };
    /**
     * enemyStep is one counter shared by every scripted enemy and reset on each spawn.
     * enemyTurnCount counts projectile touches on negative-point enemies; it is also shared and
     * reset on each spawn.
     */
    private static byte enemyStep;
    private static byte enemyTurnCount;

    // ===== per-indexed-type tables =====
    private static final byte[][] walkLeftSets = {
        walkLeft0, walkLeft1, walkLeft2, walkLeft3, walkLeft4,
        walkLeft5, walkLeft6, walkLeft7, walkLeft8, walkLeft9,
        walkLeft10, walkLeft11
    };
    /**
     * Indexed by enemyKind, in the same order as the catalog tables.
     */
    private static final byte[][] walkRightSets = {
        walkRight0, walkRight1, walkRight2, walkRight3, walkRight4,
        walkRight5, walkRight6, walkRight7, walkRight8, walkRight9,
        walkRight10, walkRight11
    };
    private static final byte[][] dieRightSets = {
        dieRight0, dieRight1, dieRight2, dieRight3, dieRight4,
        dieRight5, dieRight6, dieRight7, dieRight8, dieRight9,
        dieRight10, dieRight11
    };
    private static final byte[][] dieLeftSets = {
        dieLeft0, dieLeft1, dieLeft2, dieLeft3, dieLeft4,
        dieLeft5, dieLeft6, dieLeft7, dieLeft8, dieLeft9,
        dieLeft10, dieLeft11
    };

    // ===== sprite sheet files (indexed by sheetIndex) =====
    private static final String[] sheetNames = { "/emy.png", "/sp.png", "/dr.png" };

    // ===== sprite-spawn slots: up to 21 entries of id, x, y =====
    private static final short[] spawnTable = new short[63];

    // ===== level start / checkpoint / music per-level =====
    private static short startX;
    /**
     * Start point (object kind 63) and checkpoint (kind 62), read from the map in startLevel.
     */
    private static short startY;
    private static short checkpointX;
    private static short checkpointY;
    /**
     * Per-level music choice, indexed by levelNumber - 1: 0 plays introTrack, 1 plays introTrack2.
     */
    private static final byte[] introTrackPick = {
        0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1,
        0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1
    };

    // ===== per-theme background recolor palettes (4 RGB triplets each) =====
    private static final short[] paletteA = {
        108, 58, 4, 108, 58, 4, 164, 90, 4, 164, 90, 4
    };
    /**
     * Recolour palettes of four RGB triplets passed to Images.loadRecolored for the tile sets;
     * levelPalettes picks one per level by levelNumber - 1.
     */
    private static final short[] paletteB = {
        108, 58, 4, 128, 64, 128, 164, 90, 4, 128, 64, 255
    };
    private static final short[] paletteC = {
        108, 58, 4, 96, 96, 96, 164, 90, 4, 192, 192, 192
    };
    private static final short[] paletteD = {
        108, 58, 4, 128, 0, 0, 164, 90, 4, 255, 64, 64
    };
    private static final short[] paletteE = {
        108, 58, 4, 176, 154, 128, 164, 90, 4, 176, 154, 128
    };
    private static final short[][] levelPalettes = {
        paletteA, paletteD, paletteA, paletteA, paletteA, paletteD, paletteA, paletteB, paletteA, paletteA,
        paletteA, paletteC, paletteA, paletteB, paletteA, paletteD, paletteA, paletteA, paletteC, paletteB,
        paletteA, paletteC, paletteB, paletteE, paletteD, paletteD, paletteA, paletteE, paletteB, paletteD,
        paletteA, paletteE, paletteD
    };

    // ===== HUD icon sprites =====
    private static Sprite coinIcon = new Sprite();
    /**
     * HUD icons cut from backgroundImage in buildBackground. coinIcon is also borrowed by
     * drawSprites for the floaters.
     */
    private static Sprite livesIcon = new Sprite();
    private static Sprite scoreIcon = new Sprite();
    private static Sprite timerIcon = new Sprite();
    private static Sprite digitSprite = new Sprite();
    private static Sprite cursorSprite = new Sprite();
    private static Sprite cursorTail = new Sprite();
    /**
     * Eight ticks of frame 0 then eight of frame 1, a slow blink for the platform marker drawn at
     * the view edge.
     */
    private static final byte[] tailAnim = { 0, 0, 0, 0, 1, 1, 1, 1 };
    /**
     * Falling object released from a kind-25 cell; it is live while its image is set.
     */
    private static Sprite bulletSprite = new Sprite();

    /**
     * Recolour triplets for the background when player is nonzero.
     */
    private static final short[] altPalette = {
        252, 254, 4, 0, 254, 0, 4, 2, 172, 202, 0, 202
    };
    /**
     * Platform saved on entry to a bonus round. If hasSavedCursor is 1, leaveBonusRound respawns
     * it at savedCursorX, savedCursorY on the way back.
     */
    private static short savedCursorX;
    private static short savedCursorY;
    private static byte hasSavedCursor;
    /**
     * Score passed to startGame. 0 means a new game, whose greeting counts stage numbers from
     * level 17.
     */
    private static int initialScore;
    /**
     * Title-screen camera position, moved 4 pixels per frame on each axis in the directions held
     * by titleDirX and titleDirY.
     */
    private static int titleScrollX;
    private static int titleScrollY;
    private static byte titleDirX;
    private static byte titleDirY;
    private static long titleLastTick;
    /**
     * State of the sliding two-line caption under the title. fadeStep walks fadeCurve, fadeOut and
     * fadeSide choose the direction, and fadeIndex numbers the cm1/cm2 text keys.
     */
    private static long fadeStart;
    private static byte fadeStep;
    private static byte fadeOut;
    private static byte fadeSide;
    private static String fadeLine1;
    private static String fadeLine2;
    private static byte fadeIndex;
    /**
     * Eased percentages of screen width, one per frame: 21 frames from 1 to 100.
     */
    private static final byte[] fadeCurve = {
        1, 2, 3, 5, 7, 11, 16, 23, 32, 41, 51, 60,
        69, 78, 85, 90, 94, 96, 98, 99, 100
    };
    private static byte titleReady;
    /**
     * Layout computed once by paintTitle: fadeTextY is the caption band top and titleBaseY the y
     * returned to the caller. lineHeight is only set there, so the in-game screens that use it
     * rely on the title having been painted first.
     */
    private static int fadeTextY;
    private static int titleBaseY;
    private static int lineHeight;

    // ===== hunter state and cheat input =====
    private static byte hunterArmed;
    // key code sequences that trigger cheats
    private static final byte[][] cheatCodes = {
        { 52, 50, 54, 52, 55, 56, 51, 55, 55 },
        { 54, 52, 51, 57, 52 },
        { 50, 55, 54, 52, 54 },
        { 48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48 },
        { 48, 50, 49, 49, 55, 51, 48, 54, 51, 53, 48 }
    };
    /**
     * Last 11 key codes, oldest first; 11 is the length of the longest sequence in cheatCodes,
     * which processKeyCode matches against the tail.
     */
    private static byte[] keyHistory = new byte[11];
    /**
     * cheatUnlocked makes returnToMenu pass a score of 0, timeStopped freezes timeLeft, and
     * mirrorFlag swaps left and right input.
     */
    private static byte cheatUnlocked;
    private static byte timeStopped;
    private static byte mirrorFlag;
    /**
     * Projectile frames. moveHunter treats a nonzero animState as the hit animation and ends
     * the flight when it returns to 0.
     */
    private static final byte[] hunterAnim = { 0, 1, 1, 2, 2 };
    /**
     * Rightmost scrollX seen by spawnScheduled; spawning is skipped while the player is left of
     * it.
     */
    public static int lastScrollPosition;
    /**
     * Highest cell top landed on during one runLevelObjects pass, -1 at its start. It keeps the
     * player on the topmost of several floor cells.
     */
    private static int landingY;
    /**
     * Digit row y and the digit columns for lives, coins, score and time, set by layoutHud.
     */
    private static int hudRowY;
    private static int[] hudColX = new int[4];
    /**
     * endScrollY is the pixel offset of the ending text. endPhase is 0 while lines are still being
     * advanced and 1 while the last page scrolls off.
     */
    private static int endScrollY;
    private static int endPhase;
    /**
     * Keeps the lives bonus from being added more than once per game; returnToMenu clears it.
     */
    private static byte bonusAwarded;
    /**
     * animToggle halves the tile animation rate in drawFrame, warnTime and timerShown drive the
     * label in drawCornerLabel, and paletteStep cycles MainCanvas.palette for flashing text.
     */
    private static byte animToggle;
    private static long warnTime;
    private static byte timerShown;
    private static byte paletteStep;

    // ===== help menu state =====
    private static Image helpIcon;
    /**
     * Help page number, -1 while the help screen is closed. Pages 0 to 11 show player, tile or
     * item sprites, and pages 12 and up show enemies in helpIconOrder.
     */
    private static byte helpIndex = -1;
    /**
     * Scroller line last drawn, so the page text is repainted only when it scrolls.
     */
    private static byte helpLastRow = -1;
    /**
     * Sheet index cached in helpIcon, so paging between enemies on the same sheet skips reloading.
     */
    private static byte helpLastSheet = -1;
    private static byte helpRedraw = 1;
    /**
     * altTiles as it was before the help screen opened; keyHelp restores it on exit.
     */
    private static byte savedAltTiles;
    private static Sprite menuSprite = new Sprite();
    private static byte helpBlink;
    private static byte helpCanNext = 1;
    private static final byte[] helpArrowFrames = { 0, 1, 2, 3, 2, 1 };
    /**
     * Enemy kind shown on help page 12 + i.
     */
    private static final byte[] helpIconOrder = { 9, 5, 3, 1, 8, 2, 6, 7, 11, 10, 4 };
    private static int helpTextY;

    /**
     * Stores the canvas and screen size in static fields and creates the shared Random; it must
     * run before loadPlayerNames and initLevel, which use them.
     */
    public GameScene(MainCanvas midlet, int w, int h) {
        canvas = midlet;
        random = new Random();
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Updates only the stored size; the view and HUD layout keep their old values until startLevel
     * recomputes them.
     */
    public static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }
    /**
     * Seeds the high-score table with random scores and saves it once. random.nextInt() % 7500
     * keeps the sign, so adding 7500 gives 1 to 14999, and / 100 * 100 rounds down to a multiple
     * of 100. For example, -7450 gives 50 and then 0, and 7420 gives 14920 and then 14900.
     */
    public static final void loadPlayerNames() {
        highScores = MainCanvas.highScores;
        for (int i = 0; i < playerNames.length; i++) {
            highScores.add(playerNames[i], (random.nextInt() % 7500 + 7500) / 100 * 100);
        }
        for (int i = 0; i < bonusNames.length; i++) {
            highScores.add(bonusNames[i], (random.nextInt() % 5000 + 5000) / 100 * 100);
        }
        for (int i = 0; i < rareNames.length; i++) {
            highScores.add(rareNames[i], (random.nextInt() % 2500 + 2500) / 100 * 100);
        }
        highScores.save();
    }
    /**
     * Loads everything shared by all levels and reports progress 70 to 100 to the canvas. It must
     * run before startGame, because the ten enemy sprites are created here and releaseSprites and
     * spawnSprite use them without null checks. The title map is loaded and recoloured with
     * paletteC for paintTitle.
     */
    public static void initLevel() {
        soundPlayer = MainCanvas.sound;
        highScores = MainCanvas.highScores;
        music = MainCanvas.music;
        texts = MainCanvas.texts;
        textScroller = MainCanvas.scroller;
        canvas.setLoadProgress(70);
        tileMap = new TileMap(10, 10);
        canvas.setLoadProgress(75);
        levelMap = new LevelMap(10);
        canvas.setLoadProgress(80);
        introTrack = (byte) music.load("/i1.mid");
        introTrack2 = (byte) music.load("/i2.mid");
        greetTrack = (byte) music.load("/gr.mid");
        endTrack = (byte) music.load("/dy.mid");
        waTrack = (byte) music.load("/wa.mid");
        canvas.setLoadProgress(90);
        tileMap.loadMap("/title2");
        canvas.setLoadProgress(95);
        recolorTileSets(paletteC);
        for (int i = 0; i < 10; i++) {
            enemySprites[i] = new Sprite();
        }
        collectGarbage();
        canvas.setLoadProgress(100);
    }
    /**
     * Requests a collection and waits 50 ms around image swaps, so the collector gets a moment
     * before the next image load; an interrupted sleep is ignored.
     */
    private static final void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }
    /**
     * Frees everything cut from spriteSheet: the moving platform, its marker and all ten enemy
     * slots, which marks those slots free. spawnSprite calls this when it switches sheets, so a
     * sheet change removes every enemy and the platform.
     */
    private static final void releaseSprites() {
        cursorSprite.release();
        cursorTail.release();
        for (int i = 0; i < 10; i++) {
            enemySprites[i].release();
        }
        spriteSheet = null;
        collectGarbage();
    }

    /**
     * Frees the sprites cut from backgroundImage so that buildBackground can load a new one.
     */
    private static final void releaseImages() {
        playerSprite.release();
        hudSprite.release();
        coinIcon.release();
        livesIcon.release();
        scoreIcon.release();
        timerIcon.release();
        digitSprite.release();
        hunterSprite.release();
        backgroundImage = null;
        collectGarbage();
    }
    /**
     * Reloads each already loaded tile set image, recoloured with pal. The old image is dropped
     * and collected first, so the old and new images are never both held. A set matches a file
     * when its name is a prefix of the file path; sets not yet loaded are skipped.
     */
    private static final void recolorTileSets(short[] pal) {
        for (int i = 0; i < 3; i++) {
            if (TileMap.tileSets[i] != null && TileMap.tileSets[i].image != null) {
                TileMap.tileSets[i].image = null;
                collectGarbage();
                if ("/ba.png".startsWith(TileMap.tileSets[i].name)) {
                    TileMap.tileSets[i].image = Images.loadRecolored("/ba.png", pal);
                } else if ("/ts1.png".startsWith(TileMap.tileSets[i].name)) {
                    TileMap.tileSets[i].image = Images.loadRecolored("/ts1.png", pal);
                } else if ("/ts2.png".startsWith(TileMap.tileSets[i].name)) {
                    TileMap.tileSets[i].image = Images.loadRecolored("/ts2.png", pal);
                }
            }
        }
        collectGarbage();
    }
    /**
     * Unloads the previous map and sprites, loads "/gs" + levelNumber, and turns the map's flagged
     * objects into the spawn table, start point and checkpoint. scrollX still holds the place
     * where the last life was lost, so a restart past the checkpoint begins there, with scrollMin
     * 80 pixels behind. startGame and the level tally set scrollX to 0, so a fresh level begins at
     * the start point.
     */
    private static final void startLevel() {
        timeLeft = 1000;
        bulletSprite.release();
        releaseSprites();
        releaseImages();
        if (currentLevelName != null) {
            TileMap.unloadMap(currentLevelName);
        }
        collectGarbage();
        currentLevelName = new StringBuffer().append("/gs").append(levelNumber).toString();
        tileMap.loadMap(currentLevelName);
        baTileSet = TileMap.findTileSet("/ba");
        // levelNumber is one-based, so level 1 uses levelPalettes[0].
        recolorTileSets(levelPalettes[levelNumber-1]);
        TileMap.selectMap(currentLevelName);
        int slot = 0;
        for (int obj = 0; obj < TileMap.currentMap.objectCount; obj++) {
            // Only objects with a negative flag are level markers; each is recorded and then
            // removed from the map so it is not drawn as a tile.
            if (TileMap.currentMap.objectFlag[obj] < 0) {
                short kind = (short) TileMap.currentMap.objectType[obj];
                short x = TileMap.currentMap.objectX[obj];
                short y = TileMap.currentMap.objectY[obj];
                // Kinds 64 and above are spawn entries with id kind - 64 (enemy kind 0 to 11, or
                // 12 for a platform), stored as id, x, y triples; at most 21 are kept.
                if (kind >= 64) {
                    if (slot < 21) {
                        spawnTable[slot * 3 + 0] = (short) (kind - 64);
                        spawnTable[slot * 3 + 1] = x;
                        spawnTable[slot * 3 + 2] = y;
                        slot++;
                    }
                    TileMap.removeCell(x, y);
                    continue;
                }
                if (kind == 63) {
                    startX = x;
                    startY = y;
                    TileMap.removeCell(x, y);
                } else if (kind == 62) {
                    checkpointX = x;
                    checkpointY = y;
                    TileMap.removeCell(x, y);
                }
            }
        }
        // Unused slots get id -1, which spawnScheduled skips.
        for (; slot < 21; slot++) {
            spawnTable[slot * 3] = -1;
        }
        mapWidth = (short) TileMap.getMapWidth();
        mapHeight = (short) TileMap.getMapHeight();
        // A death inside a bonus round restarts from the main-level x saved on entry.
        if (bonusMode == 1) scrollX = returnX;
        if (scrollX >= checkpointX) {
            scrollX = checkpointX;
            scrollY = checkpointY;
            scrollMin = scrollX - 80;
        } else {
            scrollX = startX;
            scrollY = startY;
            scrollMin = 0;
        }
        subState = 0;
        facing = 0;
        speedX = 0;
        speedY = 0;
        bonusMode = 0;
        // The view is the screen capped at 380 wide and at the map height, then centred. For a 240
        // x 320 screen and a 200-high map the view is 240 x 200 at (0, 60).
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        if (viewHeight > mapHeight) viewHeight = mapHeight;
        if (viewWidth > 380) viewWidth = 380;
        viewLeft = (screenWidth - viewWidth) / 2;
        viewTop = (screenHeight - viewHeight) / 2;
        TileMap.setView(viewLeft, viewTop, viewWidth, viewHeight);
        buildBackground();
        setAnimation(facing);
        playerSprite.setPosition(scrollX, scrollY);
        hunterActive = 0;
        // Each level starts on sheet 0; spawnSprite switches sheets later as needed.
        spriteSheet = Images.load(sheetNames[0]);
        sheetIndex = 0;
        lastScrollPosition = 0;
        // Spawns everything between 200 and 390 pixels right of the start before the first frame.
        spawnScheduled(390);
        // Drops keys still held from the previous screen.
        Keys.pressedKeys = 0;
        collectGarbage();
    }
    /**
     * Creates the moving platform from the current spriteSheet at x, y, with y as
     * the top of its bob range. Mode 0 bobs down to y 221 and later sinks out of the map; mode 1
     * rises out of it. Because it uses spriteSheet, a later sheet switch in spawnSprite releases
     * it.
     */
    private static final void spawnPlatform(int x, int y, int mode) {
        cursorSprite.setSource(spriteSheet, 90, 155, 90, 9, 1);
        cursorSprite.setPosition(x, y);
        cursorSprite.map = tileMap;
        cursorMode = (byte) mode;
        cursorDir = 0;
        cursorPhase = 0;
        cursorBaseY = (short) y;
        cursorSprite.setHitBox(10, -1, 70, 10);
        cursorTail.setSource(spriteSheet, 150, 143, 11, 8, 2);
        cursorTail.setFrames(tailAnim);
    }

    /**
     * Moves the platform 6 pixels per tick and returns 1 while it carries the player, which makes
     * updateGame skip normal physics. Boarding needs overlap and the player's y + 9 (its hitbox
     * top) above the platform top, so touching it from below does not board. When the carrying
     * platform leaves (mode 1 above y 50, mode 0 below the map), it ends a bonus round or finishes
     * the level through phase 2.
     */
    private static final byte updatePlatform() {
        if (cursorPhase == 0) {
            if (cursorMode == 0) {
                if (cursorDir == 0) {
                    cursorSprite.y += 6;
                    if (cursorSprite.y >= 221) {
                        cursorSprite.y = 221;
                        cursorDir = 1;
                    }
                } else {
                    cursorSprite.y -= 6;
                    if (cursorSprite.y <= cursorBaseY) {
                        cursorSprite.y = cursorBaseY;
                        cursorDir = 0;
                    }
                }
            }
            if (cursorSprite.overlaps(playerSprite) && scrollY + 9 < cursorSprite.y) {
                setState((byte) 0, facing);
                cursorPhase = 1;
            }
        }
        if (cursorPhase == 1) {
            boolean exited = false;
            if (cursorMode == 1) {
                cursorSprite.y -= 6;
                if (cursorSprite.y < 50) exited = true;
            }
            if (cursorMode == 0) {
                cursorSprite.y += 6;
                if (cursorSprite.y > mapHeight) exited = true;
            }
            if (exited) {
                cursorSprite.release();
                cursorTail.release();
                if (bonusMode == 1) {
                    leaveBonusRound();
                    return 0;
                }
                changeState(2);
            }
            // The player rides with its 29-pixel-tall frame resting on the platform top.
            scrollX = cursorSprite.x;
            scrollY = cursorSprite.y - 29;
            speedX = 0;
            speedY = 0;
            return 1;
        }
        return 0;
    }
    /**
     * Switches to map "/b" + (bonusIndex + 1) and keeps the main map loaded for the return. It
     * saves the main-level position and any active platform, places the player at (30, 0), and
     * puts a rising platform at (300, 230) as the exit.
     */
    private static final void enterBonusRound() {
        bonusMode = 1;
        hunterActive = 0;
        // Only the previous bonus map is unloaded; the main level map stays loaded for
        // leaveBonusRound.
        if (bonusLevelName != null) {
            TileMap.unloadMap(bonusLevelName);
        }
        collectGarbage();
        bonusLevelName = new StringBuffer().append("/b").append(bonusIndex + 1).toString();
        tileMap.loadMap(bonusLevelName);
        returnX = scrollX;
        returnY = scrollY;
        scrollX = 30;
        scrollY = 0;
        subState = 0;
        facing = 0;
        speedX = 0;
        speedY = 0;
        if (cursorSprite.image != null) {
            savedCursorX = cursorSprite.x;
            savedCursorY = cursorBaseY;
            hasSavedCursor = 1;
        } else {
            hasSavedCursor = 0;
        }
        spawnPlatform(300, 230, 1);
        TileMap.setView(viewLeft, viewTop, viewWidth, viewHeight);
    }
    /**
     * Returns from a bonus round to the main map. The player reappears 20 pixels above the saved
     * point in a jump with speedY -18, and bonusIndex advances so the five bonus maps are used in
     * turn (0 to 4, then 0 again).
     */
    private static final void leaveBonusRound() {
        bonusMode = 0;
        scrollX = returnX;
        scrollY = returnY - 20;
        playerSprite.setPosition(scrollX, scrollY);
        facing = 0;
        // fallStartY is the saved ground y, so the 55-pixel jump limit is measured from there.
        fallStartY = returnY;
        setState((byte) 3, facing);
        speedX = 0;
        speedY = -18;
        if (++bonusIndex >= 5) bonusIndex = 0;
        TileMap.selectMap(currentLevelName);
        TileMap.setView(viewLeft, viewTop, viewWidth, viewHeight);
        if (hasSavedCursor == 1) {
            spawnPlatform(savedCursorX, savedCursorY, 0);
        }
    }
    /**
     * Resets score, coins, lives (5) and cheats, then enters phase 0, whose greeting screen loads
     * the level. initialScoreAmount is kept so the greeting can tell a new game (0) from a
     * continued one. A levelNumber of 0 becomes 17, the first level of a new game.
     */
    public static final void startGame(int choice, int initialScoreAmount) {
        screenWidth = MainCanvas.width;
        screenHeight = MainCanvas.height;
        player = (byte) choice;
        score = initialScoreAmount;
        initialScore = initialScoreAmount;
        coins = 0;
        lives = 5;
        if (levelNumber == 0) levelNumber = 17;
        cheatUnlocked = 0;
        timeStopped = 0;
        mirrorFlag = 0;
        scrollX = 0;
        scrollY = 0;
        altTiles = 0;
        // phase is set to -1 first, so changeState(0) always runs even when the previous game
        // ended in phase 0.
        phase = -1;
        changeState(0);
        powerLevel = 0;
        bonusIndex = 0;
        hudMoving = 0;
        hudTargetY = 0;
        hudDirection = 0;
        collectGarbage();
        Keys.pressedKeys = 0;
    }
    public static final void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    /**
     * Restores play when the canvas returns to this scene. It restarts the level music in phase 1,
     * reselects the main or bonus map and view, repositions the camera from the player and drops
     * held keys. In phase 5 it re-arms redrawPending so the ending text is laid out again;
     * bonusAwarded keeps the lives bonus from being added twice. warnTime is reset so the corner
     * label shows again.
     */
    public static final void resume() {
        if (phase == 1) {
            if (introTrackPick[levelNumber - 1] == 0) music.play(introTrack, 0);
            else music.play(introTrack2, 0);
        }
        if (bonusMode == 1) {
            TileMap.selectMap(bonusLevelName);
        } else {
            TileMap.selectMap(currentLevelName);
        }
        TileMap.setView(viewLeft, viewTop, viewWidth, viewHeight);
        TileMap.clampScrollX(scrollX + 27 - viewWidth / 2);
        TileMap.clampScrollY(scrollY - (viewHeight - 29) / 2);
        setAnimation(facing);
        Keys.pressedKeys = 0;
        if (phase == 5) {
            redrawPending = 1;
        }
        warnTime = System.currentTimeMillis();
    }
    /**
     * Animates the caption band under the title. Each caption slides in from one side over the 21
     * fadeCurve frames while brightening, rests 2500 ms, then slides out while dimming, and the
     * next cm1/cm2 pair is loaded. offset is the horizontal shift: on a 240-wide screen, fade-in
     * step 10 from the right gives 240 * 51 / 100 = 122 and an offset of 240 - 122 = 118.
     */
    private static final void drawFadeText(Graphics g, boolean showTitle, long now) {
        int offset = 0;
        int alpha = 255;
        // After a slide nothing moves until 2500 ms past fadeStart. The flips choose the side of
        // the next slide, and when a fade-out has just finished they clear fadeLine1 so a new
        // caption is loaded.
        if (fadeStep >= fadeCurve.length) {
            if (fadeStart + 2500L < now) {
                fadeSide ^= 1;
                fadeOut ^= 1;
                fadeStep = 0;
                if (fadeOut == 0) {
                    fadeSide ^= 1;
                    fadeLine1 = null;
                } else if ((fadeIndex & 1) == 0) {
                    fadeSide ^= 1;
                }
            }
            // With showTitle false, a resting caption is not repainted.
            if (!showTitle) return;
        } else {
            offset = MainCanvas.width * fadeCurve[fadeStep] / 100;
            if (fadeOut == 0) {
                // Brightness rises from 0 to 242 over the slide in ((255 * 20) / 21) and falls
                // back the same way over the slide out.
                alpha = (255 * fadeStep) / fadeCurve.length;
                if (fadeSide != 0) {
                    offset = MainCanvas.width - offset;
                } else {
                    offset -= MainCanvas.width;
                }
            } else {
                if (fadeSide != 0) {
                    offset = -offset;
                }
                alpha = 255 - (255 * fadeStep) / fadeCurve.length;
            }
            fadeStep++;
            // The rest timer starts only at the end of a fade-in. By the end of a fade-out
            // fadeStart is already more than 2500 ms old, so the next caption starts on the next
            // frame.
            if (fadeStep >= fadeCurve.length && fadeOut == 0) {
                fadeStart = now;
            }
        }
        // A missing caption is looked up here, and alpha 0 makes this frame only clear the band.
        // fadeIndex wraps to 0 when the next cm1 key does not exist.
        if (fadeLine1 == null) {
            alpha = 0;
            fadeLine1 = Texts.lookup(new StringBuffer().append("cm1").append(fadeIndex).toString());
            fadeLine2 = Texts.lookup(new StringBuffer().append("cm2").append(fadeIndex).toString());
            fadeIndex++;
            if (!Texts.exists(new StringBuffer().append("cm1").append(fadeIndex).toString())) {
                fadeIndex = 0;
            }
        }
        g.setColor(0);
        g.fillRect(0, fadeTextY, MainCanvas.width, lineHeight * 2 + 1);
        if (alpha == 0) return;
        Font f = g.getFont();
        g.setColor(alpha, alpha, alpha);
        // The grey level follows alpha. The value passed to Images.drawFaded is capped at 96 for
        // centred text and 64 for sliding text.
        if (offset == 0) {
            Images.drawFaded(g, fadeLine1, (MainCanvas.width - f.stringWidth(fadeLine1)) / 2, fadeTextY + 1, alpha > 96 ? 96 : alpha);
            Images.drawFaded(g, fadeLine2, (MainCanvas.width - f.stringWidth(fadeLine2)) / 2, fadeTextY + lineHeight, alpha > 96 ? 96 : alpha);
        } else {
            Images.drawFaded(g, fadeLine1, offset + (MainCanvas.width - f.stringWidth(fadeLine1)) / 2, fadeTextY + 1, alpha > 64 ? 64 : alpha);
            Images.drawFaded(g, fadeLine2, offset + (MainCanvas.width - f.stringWidth(fadeLine2)) / 2, fadeTextY + lineHeight, alpha > 64 ? 64 : alpha);
        }
    }
    /**
     * Paints the bouncing title map and its caption and returns the y below which the caller can
     * draw. The layout is recomputed on the first call, or when another map has been selected
     * since, for example after a game. The view is the screen width by the height left after three
     * text lines, capped at the map height. Tiles animate every 80 ms whatever the frame rate.
     */
    public static final int paintTitle(Graphics g, boolean doDraw, int topY) {
        if (doDraw && (TileMap.getMapName() != null && TileMap.getMapName().compareTo("/title2") != 0 || titleReady == 0)) {
            lineHeight = g.getFont().getHeight();
            titleBaseY = topY;
            titleReady = 1;
            TileMap.selectMap("/title2");
            int w = MainCanvas.width;
            int h = (MainCanvas.height - 3 * lineHeight);
            if (h > TileMap.getMapHeight()) h = TileMap.getMapHeight();
            TileMap.setView((MainCanvas.width - w) / 2, 2 * lineHeight + (MainCanvas.height - 3 * lineHeight - h) / 2, w, h);
            // When the whole map fits, the caption band and the returned y are centred in the
            // space above and below the view.
            if (h == TileMap.getMapHeight()) {
                fadeTextY = (TileMap.viewY - 2 * lineHeight) / 2;
                titleBaseY = (MainCanvas.height - TileMap.viewY - lineHeight - TileMap.viewHeight) / 2 + TileMap.viewY + TileMap.viewHeight;
            }
        }
        if (titleDirX == 0) {
            titleScrollX += 4;
        } else {
            titleScrollX -= 4;
        }
        if (titleDirY == 0) {
            titleScrollY += 4;
        } else {
            titleScrollY -= 4;
        }
        // The left side of != is read before the assignment, so this compares the old position
        // with the clamped one and reverses direction when the clamp moved it.
        if (titleScrollX != (titleScrollX = TileMap.clampScrollX(titleScrollX))) {
            titleDirX ^= 1;
        }
        if (titleScrollY != (titleScrollY = TileMap.clampScrollY(titleScrollY))) {
            titleDirY ^= 1;
        }
        long now;
        if ((now = System.currentTimeMillis()) - titleLastTick >= 80L) {
            titleLastTick = now;
            TileMap.animateTiles();
        }
        TileMap.paint(g);
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        drawFadeText(g, doDraw, now);
        return titleBaseY;
    }
    /**
     * Launches the projectile from the player's centre in the facing direction. From power level 3
     * up it homes on the nearest live positive-point enemy ahead, measured by Manhattan distance
     * between centres; otherwise it flies untargeted. hunterArmed stops the projectile from
     * triggering on the player it starts inside.
     */
    private static final void launchHunter() {
        int best = -1;
        hunterActive = 1;
        bounceFlag = 0;
        hunterSprite.setFrame(0);
        hunterDirX = facing;
        hunterDirY = 0;
        hunterSprite.setPosition(playerSprite.x + 9, playerSprite.y + 9);
        hunterArmed = 1;
        if (powerLevel >= 3) {
            int bestDist = 100000;
            for (int i = 0; i < 10; i++) {
                if (enemySprites[i].image != null && enemyKilled[i] == 0 && enemyPoints[enemyKind[i]] > 0) {
                    int cx = enemySprites[i].x + enemySprites[i].width / 2;
                    boolean ok = (facing == 0) ? (hunterSprite.x <= cx) : (hunterSprite.x >= cx);
                    if (ok) {
                        int dist = Math.abs(hunterSprite.x - cx)
                                + Math.abs(hunterSprite.y - (enemySprites[i].y + enemySprites[i].height / 2));
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = i;
                        }
                    }
                }
            }
        }
        targetIndex = best;
    }
    // Records the key and checks the recent key history against the cheat sequences.
    private static final void processKeyCode(int code) {
        int i;
        // Shifts the history left by one and appends the new code, so the last entries always hold
        // the most recent keys.
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte) code;
        // Each sequence is compared with the tail of the history of its own length, so a match
        // fires on the key press that completes it.
        for (int c = 0; c < cheatCodes.length; c++) {
            for (i = 0; i < cheatCodes[c].length; i++) {
                if (cheatCodes[c][i] != keyHistory[keyHistory.length - cheatCodes[c].length + i]) break;
            }
            if (i == cheatCodes[c].length) {
                // Every sequence except index 2 marks the game as cheated, which makes
                // returnToMenu pass a score of 0. Sequence 0 forces the change to alternate
                // graphics and power level 3, 1 finishes the level, 3 gives 99 lives and stops the
                // timer, 4 sets 99 coins, and 2 swaps left and right.
                if (c != 2) cheatUnlocked = 1;
                if (c == 0) {
                    if (altTiles == 0) {
                        setState((byte) 4, facing);
                    }
                    powerLevel = 3;
                } else if (c == 1) {
                    changeState(2);
                } else if (c == 3) {
                    lives = 99;
                    timeStopped = 1;
                } else if (c == 4) {
                    coins = 99;
                } else {
                    mirrorFlag ^= 1;
                }
            }
        }
    }
    /**
     * Handles one key press. Outside play, any key zeroes stateTime and so ends the current
     * screen's wait; in phase 5 only a select press after 3 s does so. During the death sequence a
     * key zeroes phaseStart, so the 4 s wait ends at once.
     */
    public static final void handleKey(int key) {
        if (phase != 1) {
            if (phase != 5 || stateTime + 3000L < System.currentTimeMillis() && Keys.isSelect(key)) {
                stateTime = 0L;
            }
            return;
        }
        if (subState == 5) {
            phaseStart = 0L;
            return;
        }
        processKeyCode(key);
        // Key code 48 spends one power level above 3 once an item has been collected. Level 4
        // starts freeze, level 5 starts flash and kills every live enemy with nonzero points, and
        // level 6 starts shield; the timed effects run from effectStart.
        if (key == Canvas.KEY_NUM0 && powerLevel > 3 && powerReady == 1 && bonusMode == 0 && pendingWarp == 0) {
            shieldOn = 0;
            freezeOn = 0;
            if (powerLevel == 4) {
                freezeOn = 1;
            } else if (powerLevel == 5) {
                flashOn = 1;
                for (int i = 0; i < 10; i++) {
                    if (enemySprites[i].image != null && enemyKilled[i] == 0 && enemyPoints[enemyKind[i]] != 0) {
                        killEnemy(i);
                    }
                }
            } else {
                shieldOn = 1;
            }
            effectStart = System.currentTimeMillis();
            powerLevel--;
            powerReady = 0;
        }
        // Select fires the projectile when there is power and either none is flying or the current
        // one is already in its hit animation.
        if (Keys.isSelect(key) && powerLevel != 0 && (hunterActive == 0 || hunterSprite.animState != 0) && bonusMode == 0 && pendingWarp == 0) {
            launchHunter();
        }
        // Left and right pick facing 1 and 0, swapped by mirrorFlag. From standing this also starts
        // running, while in the air only the facing changes. Speed itself comes from
        // Keys.pressedKeys in tickPlay.
        if (Keys.isLeft(key) || (Keys.actionBits & 0x40) != 0) {
            if (subState == 0) {
                setState((byte) 1, (byte) (1 ^ mirrorFlag));
            } else {
                setAnimation((byte) (1 ^ mirrorFlag));
            }
        } else if (Keys.isRight(key) || (Keys.actionBits & 0x100) != 0) {
            if (subState == 0) {
                setState((byte) 1, mirrorFlag);
            } else {
                setAnimation(mirrorFlag);
            }
        }
        // A jump starts only from standing or running; fallStartY records the take-off height for
        // the 55-pixel limit.
        if (Keys.isUp(key) || (Keys.actionBits & 0x140) != 0) {
            if (subState == 1 || subState == 0) {
                fallStartY = scrollY;
                setState((byte) 3, facing);
                speedY = -12;
            }
        }
    }
    /**
     * Changes the player mode and its frames. Mode 4 vibrates and starts a 500 ms timer. Mode 5
     * starts the death sequence with an upward speed of -24, drops the power level to 0 and plays
     * the end track. Other modes take their frames from setAnimation. Repeating the current mode
     * does nothing, so timers and frames are not restarted.
     */
    private static final void setState(byte newState, byte facingArg) {
        if (newState == subState) return;
        subState = newState;
        if (newState == 4) {
            SoundPlayer.vibrate(400);
            phaseStart = System.currentTimeMillis();
            playerSprite.setFrames(animChange);
        } else if (newState == 5) {
            playerSprite.setFrames(animDeath);
            speedY = -24;
            powerLevel = 0;
            endMessage = null;
            exitFlag = 0;
            music.play(endTrack, 1);
            phaseStart = System.currentTimeMillis();
        } else {
            setAnimation(facingArg);
        }
        playerSprite.setFrame(0);
    }
    /**
     * Sets facing and the frame list for modes 0 to 3; modes 4 and 5 keep the lists chosen by
     * setState.
     */
    private static final void setAnimation(byte facingArg) {
        facing = facingArg;
        switch (subState) {
            case 0:
                if (facing == 0) playerSprite.setFrames(animWait);
                else playerSprite.setFrames(animWaitAlt);
                break;
            case 1:
                if (facing == 0) playerSprite.setFrames(animRun);
                else playerSprite.setFrames(animRunAlt);
                break;
            case 2:
            case 3:
                if (facing == 0) playerSprite.setFrames(animJump);
                else playerSprite.setFrames(animJumpAlt);
                break;
            default:
                break;
        }
    }
    /**
     * Puts enemy kind id into the first free slot. If its sheet differs from the loaded one, the
     * sheet is swapped first, which releases every current enemy and the platform. With all ten
     * slots busy the spawn is dropped, while the caller still clears the table entry.
     */
    private static final void spawnSprite(int id, int x, int y) {
        if (sheetIndex != enemySheet[id]) {
            sheetIndex = enemySheet[id];
            releaseSprites();
            spriteSheet = Images.load(sheetNames[enemySheet[id]]);
        }
        int i = 0;
        for (; i < 10; i++) {
            if (enemySprites[i].image == null) break;
        }
        if (i == 10) return;
        enemySprites[i].setSource(spriteSheet, enemySrcX[id], enemySrcY[id], enemyWidth[id], enemyHeight[id], enemyAnim[id]);
        enemyKind[i] = (byte) id;
        enemyLimit[i] = (short) y;
        enemyDir[i] = 1;
        enemyKilled[i] = 0;
        enemyStep = 0;
        enemyTurnCount = 0;
        enemySprites[i].map = tileMap;
        enemySprites[i].setPosition(x, y);
        // Hitboxes are inset 4 pixels on each side, or 5 and 3 for kind 11; a 28 x 24 kind-0 enemy
        // gets a 20 x 16 box.
        if (id != 11) {
            enemySprites[i].setHitBox(4, 4, enemySprites[i].width - 8, enemySprites[i].height - 8);
        } else {
            enemySprites[i].setHitBox(5, 3, enemySprites[i].width - 10, enemySprites[i].height - 6);
        }
        enemySprites[i].setFrames(walkLeftSets[id]);
    }
    /**
     * Spawns the collectable item inside a hit block at cell x, y of width w. With plain graphics
     * it is always the first item image; with alternate graphics it is the item for the current
     * powerLevel. It is centred on the cell and rises until its bottom reaches the cell top
     * (hudTargetY = y - height).
     */
    private static final void spawnItem(int x, int y, int w) {
        if (hudSprite.image != null) {
            hudSprite.release();
        }
        if (altTiles == 0) {
            hudSprite.setSource(backgroundImage, 0, 103, 22, 20, 8);
        } else {
            hudSprite.setSource(backgroundImage, hudSrcX[powerLevel], hudSrcY[powerLevel], hudSrcW[powerLevel], hudSrcH[powerLevel], hudAnim[powerLevel]);
        }
        hudSprite.map = tileMap;
        // Items at least 20 pixels tall collide only with their bottom 19 pixels.
        if (hudSprite.height >= 20) {
            hudSprite.setHitBox(0, hudSprite.height - 19, hudSprite.width, 19);
        }
        hudSprite.setPosition(x + (w - hudSprite.width) / 2, y);
        hudMoving = 1;
        hudTargetY = y - hudSprite.height;
        hudDirection = 0;
    }
    /**
     * Reloads the background image for the current altTiles, recoloured when player is
     * nonzero. It recuts the player, HUD icons and digits from it and redoes the HUD layout. The
     * projectile sprite is only cut in alternate graphics.
     */
    private static final void buildBackground() {
        releaseImages();
        if (altTiles == 0) {
            bgPath = "/g0.png";
        } else {
            bgPath = "/g1.png";
        }
        if (player == 0) {
            backgroundImage = Images.load(bgPath);
        } else {
            backgroundImage = Images.loadRecolored(bgPath, altPalette);
        }
        playerSprite.setSource(backgroundImage, 0, 15, 27, 29, 18);
        playerSprite.setHitBox(5, 9, 17, 20);
        playerSprite.map = tileMap;
        coinIcon.setSource(backgroundImage, 30, 0, 11, 11, 6);
        livesIcon.setSource(backgroundImage, 0, 0, 15, 14, 1);
        scoreIcon.setSource(backgroundImage, 97, 0, 16, 13, 1);
        timerIcon.setSource(backgroundImage, 15, 0, 14, 14, 1);
        digitSprite.setSource(backgroundImage, 113, 1, 7, 8, 10);
        layoutHud();
        if (altTiles == 1) {
            hunterSprite.setSource(backgroundImage, 0, 104, 9, 8, 3);
            hunterSprite.map = tileMap;
            hunterSprite.setHitBox(0, 1, hunterSprite.width, hunterSprite.height - 1);
            hunterSprite.setFrames(hunterAnim);
        }
    }
    /**
     * Moves the collectable item one tick. It rises 4 pixels until hudTargetY, then falls 11 per
     * tick onto the first colliding cell. It walks 4 pixels in hudDirection and turns back at
     * walls, and its animation runs forward or backward with the direction.
     */
    private static final void moveItem() {
        if (hudMoving == 1) {
            hudSprite.y -= 4;
            if (hudSprite.y < hudTargetY) {
                hudSprite.y = (short) hudTargetY;
                hudMoving = 0;
            }
        } else {
            hudSprite.y += 11;
            if (hudSprite.collideLevel(levelMap, 20, 63) != 0) {
                hudSprite.y = (short) (levelMap.top[0] - hudSprite.height);
            }
            if (hudDirection == 0) {
                hudSprite.x += 4;
            } else {
                hudSprite.x -= 4;
            }
            if (hudSprite.collideLevel(levelMap, 20, 63) != 0) {
                if (hudDirection == 0) hudSprite.x -= 4;
                else hudSprite.x += 4;
                hudDirection ^= 1;
            }
        }
        if (hudDirection == 0) {
            hudSprite.stepForward();
        } else {
            hudSprite.stepBack();
        }
    }
    /**
     * Checks projectile contacts; it is called during drawing. Positive-point enemies die on the
     * first touch, and negative-point enemies after 12 counted touches, one per frame of overlap.
     * If the projectile comes back onto the player after leaving it, it starts its hit animation,
     * which ends the flight.
     */
    private static final void checkHunterHits() {
        // While the hit animation runs, contacts are skipped unless enemy sheet 0 is loaded.
        if (hunterSprite.animState != 0 && sheetIndex != 0) return;
        for (int i = 0; i < 10; i++) {
            if (enemySprites[i].image != null && enemyKilled[i] == 0) {
                if (hunterSprite.overlaps(enemySprites[i])) {
                    if (hunterSprite.animState == 0) {
                        hunterSprite.stepForward();
                    }
                    if (enemyPoints[enemyKind[i]] > 0) {
                        killEnemy(i);
                    } else if (enemyPoints[enemyKind[i]] < 0) {
                        if (++enemyTurnCount >= 12 && enemyKilled[i] == 0) {
                            killEnemy(i);
                        }
                    }
                }
            }
        }
        // hunterArmed stays 1 from launch until the first frame the projectile is clear of the
        // player.
        if (hunterSprite.overlaps(playerSprite)) {
            if (hunterArmed == 0 && hunterSprite.animState == 0) {
                hunterSprite.stepForward();
            }
            return;
        }
        hunterArmed = 0;
    }
    /**
     * Moves the projectile one tick. A targeted flight splits 19 pixels per tick between the axes
     * in proportion to the distances: 30 across and 10 down give a vertical step of 190000 / 40 *
     * 10 / 10000 = 4 and a horizontal step of 15. Untargeted, it moves 18 across and 4 vertically.
     * Walls stop it below power level 2 and bounce it otherwise, and the floor ends a flight that
     * has already bounced.
     */
    private static final void moveHunter() {
        int dx;
        int tx;
        int hOver;
        int ty = 0;
        int vOver;
        int steps = 0;
        // A nonzero animState is the hit animation, which is played out here; the projectile is
        // deactivated when it returns to 0.
        if (hunterSprite.animState != 0) {
            hunterSprite.stepForward();
            if (hunterSprite.animState == 0) {
                hunterActive = 0;
            }
            return;
        }
        // A target only counts while its slot still holds a live enemy; otherwise the flight is
        // straight.
        if (targetIndex >= 0 && enemySprites[targetIndex].image != null && enemyKilled[targetIndex] == 0) {
            tx = enemySprites[targetIndex].x + enemySprites[targetIndex].width / 2;
            ty = enemySprites[targetIndex].y + enemySprites[targetIndex].height / 2;
            if (hunterSprite.x < tx) hunterDirX = 0;
            else hunterDirX = 1;
            if (hunterSprite.y < ty) hunterDirY = 0;
            else hunterDirY = 1;
            int dy = Math.abs(hunterSprite.y - ty);
            dx = (190000 / (Math.abs(hunterSprite.x - tx) + dy)) * dy / 10000;
            steps = 19 - dx;
        } else {
            steps = 18;
            dx = 4;
        }
        if (hunterDirX == 0) {
            hunterSprite.x += steps;
        } else {
            hunterSprite.x -= steps;
        }
        // The last overlapping cell decides the snap. 9 is the projectile width, so it ends one
        // pixel clear of the wall.
        if ((hOver = hunterSprite.collideLevel(levelMap, 20, 63)) != 0) {
            if (powerLevel < 2) {
                hunterSprite.stepForward();
            } else {
                if (hunterDirX == 0) {
                    for (int i = 0; i < hOver; i++) {
                        hunterSprite.x = (short) (levelMap.left[i] - 9 - 1);
                    }
                } else {
                    for (int i = 0; i < hOver; i++) {
                        hunterSprite.x = (short) (levelMap.right[i] + 1);
                    }
                }
                hunterDirX ^= 1;
            }
            // After a wall hit, a targeted projectile climbs at full speed if it is level with or
            // below the target, or already bouncing; otherwise it drops once. turnFlag stops it
            // flipping again until a free horizontal step.
            if (targetIndex >= 0) {
                if (turnFlag != 1 && (bounceFlag != 0 || hunterSprite.y >= ty)) {
                    hunterDirY = 1;
                    bounceFlag = 1;
                } else {
                    turnFlag = 1;
                    hunterDirY = 0;
                }
                dx = 19;
            }
        } else {
            bounceFlag = 0;
            turnFlag = 0;
        }
        if (hunterDirY == 0) {
            hunterSprite.y += dx;
        } else {
            hunterSprite.y -= dx;
        }
        if ((vOver = hunterSprite.collideLevel(levelMap, 20, 63)) != 0) {
            if (bounceFlag == 1) {
                hunterSprite.stepForward();
            } else {
                if (hunterDirY == 0) {
                    turnFlag = 0;
                    bounceFlag = 1;
                    for (int i = 0; i < vOver; i++) {
                        // 8 is the projectile height, so it lands one pixel above the cell and
                        // starts bouncing.
                        hunterSprite.y = (short) (levelMap.top[i] - 8 - 1);
                    }
                } else {
                    for (int i = 0; i < vOver; i++) {
                        hunterSprite.y = (short) (levelMap.bottom[i] + 1);
                    }
                }
                hunterDirY ^= 1;
            }
        }
        // The flight also ends when isInView reports false.
        if (!hunterSprite.isInView()) {
            hunterActive = 0;
        }
    }
    // Moves the enemy back by dx, switches its walk animation and reverses its direction.
    private static final void nudgeEnemy(Sprite s, int i, int dx) {
        // Direction 0 moves right, so the back-off is subtracted, and the walkLeft frames belong
        // to the new direction 1.
        if (enemyDir[i] == 0) {
            s.x -= dx;
            s.setFrames(walkLeftSets[enemyKind[i]]);
        } else {
            s.x += dx;
            s.setFrames(walkRightSets[enemyKind[i]]);
        }
        enemyDir[i] ^= 1;
    }
    /**
     * Spawns entries whose x lies from 200 pixels up to range pixels right of the player and
     * clears them, so each spawns once per level load. It runs only when the player is at or right
     * of the furthest x seen; with scrollX 100 and range 250 it spawns x from 300 to 349. Id 12
     * makes a sinking platform; other ids are enemy kinds.
     */
    private static final void spawnScheduled(int range) {
        if (scrollX < lastScrollPosition) return;
        lastScrollPosition = scrollX;
        for (int i = 0; i < 21; i++) {
            if (spawnTable[i * 3 + 0] >= 0) {
                short id = spawnTable[i * 3 + 0];
                short x = spawnTable[i * 3 + 1];
                short y = spawnTable[i * 3 + 2];
                if (x >= scrollX + 200 && x < scrollX + range) {
                    if (id != 12) {
                        spawnSprite(id, x, y);
                    } else {
                        spawnPlatform(x, y, 0);
                    }
                    spawnTable[i * 3 + 0] = -1;
                }
            }
        }
    }
    /**
     * Moves every enemy one tick. Kinds 0 and 6 shuttle vertically between their spawn y and the
     * floor (kind 0) or the space below the map (kind 6). Dead kinds 4 and 10 drop 6 pixels per
     * tick, kind 10 follows enemyDx, and kind 4 follows both enemyDx and enemyDy. All others walk
     * 4 pixels per tick, 8 for kinds 1 and 2. While freeze is active only gravity runs.
     */
    private static final void updateSprites() {
        boolean frozen = false;
        if (freezeOn == 1 && effectStart + 7500L > System.currentTimeMillis()) {
            frozen = true;
        }
        for (int i = 0; i < 10; i++) {
            if (enemySprites[i].image == null) continue;
            Sprite s = enemySprites[i];
            if (enemyKilled[i] != 0 && (enemyKind[i] == 10 || enemyKind[i] == 4)) {
                s.y += 6;
                continue;
            }
            if (!frozen) {
                if (enemyKind[i] != 10) {
                    s.stepForward();
                }
                if (enemyKind[i] == 0 || enemyKind[i] == 6) {
                    int dy;
                    // Kind 0 moves 11 pixels per tick and kind 6 moves 13.
                    if (enemyKind[i] == 0) {
                        dy = 11;
                    } else {
                        dy = 13;
                    }
                    if (enemyDir[i] == 0) {
                        s.y += dy;
                        if (enemyKind[i] == 0 && s.collideLevel(levelMap, 20, 63) != 0) {
                            s.y = (short) (levelMap.top[0] - s.height);
                            enemyDir[i] = 1;
                        } else if (enemyKind[i] == 6 && s.y > mapHeight) {
                            s.y = (short) mapHeight;
                            s.setFrames(walkLeftSets[6]);
                            enemyDir[i] = 1;
                            continue;
                        }
                        continue;
                    }
                    s.y -= dy;
                    // enemyLimit is the spawn y, the top of the shuttle.
                    if (s.y < enemyLimit[i]) {
                        s.y = enemyLimit[i];
                        enemyDir[i] = 0;
                        if (enemyKind[i] == 6) {
                            s.setFrames(walkRightSets[6]);
                        }
                    }
                    continue;
                }
            }
            boolean airborne = false;
            // Gravity of 13 per tick applies to all but live kind 1 and kind 4. When several cells
            // are hit, the sprite rests on the highest top (smallest y). A sprite with no cell
            // below is airborne and does not turn at ledges.
            if ((enemyKind[i] != 1 || enemyKilled[i] != 0) && enemyKind[i] != 4) {
                s.y += 13;
                int hCount;
                if ((hCount = s.collideLevel(levelMap, 20, 63)) != 0) {
                    int bestY = -1;
                    for (int h = 0; h < hCount; h++) {
                        if (bestY == -1 || bestY > levelMap.top[h]) {
                            s.y = (short) (levelMap.top[h] - s.height);
                            bestY = levelMap.top[h];
                        }
                    }
                } else {
                    airborne = true;
                }
            }
            if (frozen) continue;
            if (enemyKilled[i] != 0) continue;
            if (enemyKind[i] == 10) {
                if (enemyDx[enemyStep] >= 0) {
                    s.stepForward();
                } else {
                    s.stepBack();
                }
                // The script is subtracted, so positive entries move left, and the frames run
                // forward or backward with the sign.
                s.x -= enemyDx[enemyStep];
                if (++enemyStep >= enemyDx.length) {
                    enemyStep = 0;
                }
                continue;
            }
            if (enemyKind[i] == 4) {
                s.stepForward();
                s.x -= enemyDx[enemyStep];
                s.y -= enemyDy[enemyStep];
                if (++enemyStep >= enemyDx.length) {
                    enemyStep = 0;
                }
                continue;
            }
            int advance = 1;
            if (enemyKind[i] == 1 || enemyKind[i] == 2 || enemyKind[i] == 6) {
                advance++;
            }
            if (enemyDir[i] == 0) {
                s.x += advance * 4;
            } else {
                s.x -= advance * 4;
            }
            // Kind 1 ignores walls.
            if (enemyKind[i] == 1) {
                continue;
            }
            if (s.collideLevel(levelMap, 20, 63) != 0) {
                nudgeEnemy(s, i, 4);
            }
            if (airborne) continue;
            // Kinds 2 and 8 turn at ledges: when a 1 x 1 probe 2 pixels past the leading edge and
            // 1 below the feet finds no cell, the enemy reverses without backing off.
            if ((enemyKind[i] == 2 || enemyKind[i] == 8)
                    && ((enemyDir[i] == 1 && TileMap.collectCells(levelMap, s.x - 2, s.y + s.height + 1, 1, 1, 20, 63) == 0)
                    || (enemyDir[i] == 0 && TileMap.collectCells(levelMap, s.x + s.width + 2, s.y + s.height + 1, 1, 1, 20, 63) == 0))) {
                nudgeEnemy(s, i, 0);
            }
        }
    }
    /**
     * Draws the coin floaters by borrowing coinIcon. Its HUD position is saved and the tile map is
     * attached for this draw, then both are restored, because drawHud draws the same sprite.
     */
    private static final void drawSprites(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (bobPhase[i] != 0) {
                short oldX = coinIcon.x;
                short oldY = coinIcon.y;
                coinIcon.map = tileMap;
                coinIcon.setPosition(bobX[i], bobY[i] - bobOffsets[bobPhase[i]] * 10);
                coinIcon.draw(g);
                coinIcon.map = null;
                coinIcon.x = oldX;
                coinIcon.y = oldY;
                if (++bobPhase[i] >= bobOffsets.length) {
                    bobPhase[i] = 0;
                }
            }
        }
    }
    /**
     * Creates the falling object at a cell position from the "/ba" tile set image.
     */
    private static final void fireBullet(int x, int y) {
        bulletSprite.setSource(TileMap.tileSets[baTileSet].image, 30, 90, 30, 20, 3);
        bulletSprite.setHitBox(3, 0, bulletSprite.width - 6, bulletSprite.height);
        bulletSprite.setPosition(x, y);
        bulletSprite.map = tileMap;
    }
    /**
     * The object steps through its frames in place until animState reaches 2, then falls 13 pixels
     * per tick. On landing it becomes tile 34 resting on the hit cell, and the sprite is freed.
     */
    private static final void updateBullet() {
        if (bulletSprite.animState < 2) {
            bulletSprite.stepForward();
            return;
        }
        bulletSprite.y += 13;
        if (bulletSprite.collideLevel(levelMap, 20, 63) != 0) {
            TileMap.addCell(baTileSet, 34, bulletSprite.x, levelMap.top[0] - bulletSprite.height);
            bulletSprite.release();
        }
    }
    /**
     * Starts a coin floater centred on x, y in a free slot. With both slots busy, slot 0 is
     * reused and starts again from phase 1 at the new position.
     */
    private static final void startBob(int x, int y) {
        int i = 0;
        for (; i < 2; i++) {
            if (bobPhase[i] == 0) break;
        }
        if (i == 2) i = 0;
        bobPhase[i] = 1;
        bobX[i] = x - coinIcon.width / 2;
        bobY[i] = y - coinIcon.height / 2;
    }
    /**
     * Runs the per-tick timers and input for play. Unless stopped, the clock counts down and at 0
     * starts the death sequence with the time-up message. During the death sequence only gravity
     * applies (+4 up to 12). A warp waits 3 s, then adds 2 to levelNumber and opens the tally,
     * which adds 1 more, so level 5 continues at level 8.
     */
    private static final void tickPlay() {
        if (timeStopped == 0) {
            timeLeft--;
            if (timeLeft == 0) {
                setState((byte) 5, facing);
                endMessage = Texts.lookup("gti");
            }
        }
        if (subState == 5) {
            if (speedY < 12) {
                speedY += 4;
                if (speedY > 12) speedY = 12;
            }
            return;
        }
        if (pendingWarp == 1 && System.currentTimeMillis() - phaseStart > 3000L) {
            pendingWarp = 0;
            changeState(2);
            levelNumber += 2;
            return;
        }
        playerSprite.stepForward();
        // The change frames show for 500 ms before alternate graphics are swapped in and the saved
        // mode returns; updateGame skips all movement while subState is 4.
        if (subState == 4) {
            if (System.currentTimeMillis() - phaseStart <= 500L) return;
            altTiles = 1;
            buildBackground();
            setState(savedSubState, facing);
        }
        if (bulletSprite.image != null) {
            updateBullet();
        }
        if (hunterActive == 1) {
            moveHunter();
        }
        if (bonusMode == 0) {
            updateSprites();
            if (hudSprite.image != null) {
                moveItem();
            }
        }
        // Horizontal speed rises or falls by 1 per tick, up to plus or minus 10, while a direction
        // is held, and decays by 1 toward 0 otherwise. With mirrorFlag the speed is negated before
        // and after the update, so input acts the other way: speed 3 with the 0x108 bits held
        // becomes -3, then -2, then 2.
        if (mirrorFlag == 1) speedX *= -1;
        if ((Keys.pressedKeys & 0x108) != 0 && speedX < 10) {
            speedX++;
        } else if ((Keys.pressedKeys & 0x44) != 0 && speedX > -10) {
            speedX--;
        } else if (speedX > 0 && (Keys.pressedKeys & 0x108) == 0) {
            speedX--;
        } else if (speedX < 0 && (Keys.pressedKeys & 0x44) == 0) {
            speedX++;
        }
        if (mirrorFlag == 1) speedX *= -1;
        // While rising, speed stays at -12 until the key is released (speed becomes -6 and the
        // player falls) or the player is 55 pixels above fallStartY. Falling speed grows by 4 per
        // tick up to 12.
        if (subState == 3) {
            if ((Keys.pressedKeys & 0x141) == 0) {
                setState((byte) 2, facing);
                speedY = -6;
            } else if (fallStartY - scrollY >= 55) {
                setState((byte) 2, facing);
            }
        } else if (subState == 2 && speedY < 12 && (speedY += 4) > 12) {
            speedY = 12;
        }
    }
    /**
     * Returns 1 while either direction is held or speed has not yet decayed to 0.
     */
    private static final byte isMoving() {
        if ((Keys.pressedKeys & 0x108) != 0 || (Keys.pressedKeys & 0x44) != 0 || speedX != 0) return 1;
        return 0;
    }
    /**
     * Resolves a horizontal hit with cell idx using the player's 5-pixel side insets. A cell to
     * the right of the previous position stops the player with its inset right edge at the cell's
     * left; a cell to the left stops it one pixel right of the cell. Speed is zeroed either way,
     * and a cell entered from neither side is left alone.
     */
    private static final void resolveHorizontalHit(int idx) {
        if (levelMap.left[idx] > prevX + 27 - 1 - 5) {
            scrollX = levelMap.left[idx] - 27 + 5;
            speedX = 0;
        } else if (levelMap.right[idx] < prevX + 5) {
            scrollX = levelMap.right[idx] - 5 + 1;
            speedX = 0;
        }
    }
    /**
     * Resolves a vertical hit with cell idx. A cell below the previous feet (prevY + 28) is landed
     * on: transformTile advances it and the player stands on it, one pixel lower for kinds 26 and
     * 29, with landingY keeping the highest of several floor cells. A cell above the previous
     * hitbox top (prevY + 9) stops the rise, and a jump that rose less than 55 pixels reverses its
     * speed and falls back.
     */
    private static final void resolveVerticalHit(int idx) {
        if (levelMap.top[idx] > prevY + 29 - 1) {
            transformTile(idx);
            if (levelMap.kind[idx] == 26 || levelMap.kind[idx] == 29) {
                scrollY = levelMap.top[idx] - 29 + 1;
            } else if (landingY != -1) {
                if (landingY > levelMap.top[idx]) {
                    scrollY = levelMap.top[idx] - 29;
                    landingY = levelMap.top[idx];
                }
            } else {
                scrollY = levelMap.top[idx] - 29;
                landingY = levelMap.top[idx];
            }
            setState((byte) 1, facing);
            speedY = 0;
            return;
        }
        if (levelMap.bottom[idx] < prevY + 9) {
            scrollY = levelMap.bottom[idx] - 9 + 1;
            setState((byte) 2, facing);
            if (fallStartY - scrollY < 55 && speedY < 0) {
                speedY *= -1;
            }
        }
    }
    /**
     * Advances a tile of the "/ba" tile set one stage when stood or landed on. 24 splits into
     * 25 plus a 26 ten pixels right, 29 becomes 25 and 30 becomes 26, 25 and 26 become 27 and 28,
     * those become 57 and 58, and 57 and 58 are removed. updateGame calls this every tick while
     * standing, so a 25 is gone after three ticks.
     */
    private static final void transformTile(int idx) {
        if (levelMap.owner[idx] != baTileSet) return;
        int tile = 0;
        switch (levelMap.variant[idx]) {
            case 24:
                TileMap.setCell(levelMap.owner[idx], 25, levelMap.left[idx], levelMap.top[idx]);
                TileMap.addCell(levelMap.owner[idx], 26, levelMap.left[idx] + 10, levelMap.top[idx]);
                break;
            case 25:
                tile = 27;
                break;
            case 26:
                tile = 28;
                break;
            case 57:
            case 58:
                TileMap.removeCell(levelMap.left[idx], levelMap.top[idx]);
                break;
            case 27:
                tile = 57;
                break;
            case 28:
                tile = 58;
                break;
            case 29:
                tile = 25;
                break;
            case 30:
                tile = 26;
                break;
        }
        if (tile != 0) {
            TileMap.setCell(levelMap.owner[idx], tile, levelMap.left[idx], levelMap.top[idx]);
        }
    }
    /**
     * Each coin is worth 25 points; every 100th coin gives an extra life, and the counter drops
     * back by 100.
     */
    private static final void addScore() {
        score += 25;
        if (++coins >= 100) {
            coins -= 100;
            lives++;
        }
    }

    /**
     * Returns 1 when cell idx is above the player's top and overlaps the player's inset span,
     * scrollX + 5 to scrollX + 22, by at least 6 pixels, or covers that span. With scrollX 100, a
     * cell from 118 to 138 overlaps by 4 and is rejected, while one from 115 to 135 overlaps by 7
     * and counts. runLevelObjects uses it to decide that a block was hit from below.
     */
    private static final byte isHitFromBelow(int idx) {
        int left = scrollX + 5;
        int right = scrollX + 27 - 5;
        if (levelMap.top[idx] < scrollY) {
            if ((right > levelMap.left[idx] && right < levelMap.right[idx] && right - levelMap.left[idx] >= 6)
                    || (left > levelMap.left[idx] && left < levelMap.right[idx] && levelMap.right[idx] - left >= 6)
                    || (left >= levelMap.left[idx] && right <= levelMap.right[idx])) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Applies the effects of the cols cells found by the last collision query. horizontal is true
     * for the horizontal move and false for the vertical one; only the vertical pass triggers
     * blocks hit from below. Each pass resolves solid cells (kind 20 and up) with
     * resolveHorizontalHit or resolveVerticalHit. Kinds that change the mode or the map end the pass early.
     */
    private static final void runLevelObjects(int cols, boolean horizontal) {
        landingY = -1;
        for (int i = 0; i < cols; i++) {
            // Blocks 40 to 49 respond only in alternate graphics and play blockFrames row kind -
            // 40.
            if (!horizontal && levelMap.kind[i] >= 40 && levelMap.kind[i] <= 49 && altTiles == 1 && isHitFromBelow(i) == 1) {
                TileMap.playScript(blockFrames[levelMap.kind[i] - 40], levelMap.owner[i], levelMap.left[i], levelMap.top[i]);
                startBob(levelMap.left[i] + (levelMap.right[i] - levelMap.left[i]) / 2, levelMap.top[i]);
                addScore();
            }
            if (levelMap.kind[i] >= 20) {
                if (horizontal) resolveHorizontalHit(i);
                else resolveVerticalHit(i);
            }
            // Kinds 1, 3 and 5 always kill, 2 is a coin taken on touch, and 4 kills unless shield
            // is within its 7500 ms. 7 starts a warp when hit from below while rising. 8 marks the
            // cell, adding a second cell 20 pixels right for variants 93 and 94, and enters a
            // bonus round. 9 finishes the level.
            switch (levelMap.kind[i]) {
                case 1:
                case 3:
                case 5:
                    setState((byte) 5, facing);
                    return;
                case 2:
                    TileMap.removeCell(levelMap.left[i], levelMap.top[i]);
                    addScore();
                    break;
                case 4:
                    if (shieldOn == 1 && effectStart + 7500L > System.currentTimeMillis()) break;
                    setState((byte) 5, facing);
                    return;
                case 7:
                    if (isHitFromBelow(i) != 0 && speedY < 0) {
                        pendingWarp = 1;
                        TileMap.setCell(baTileSet, 31, levelMap.left[i], levelMap.top[i]);
                        TileMap.playScript(blockFrames[0], baTileSet, levelMap.left[i], levelMap.top[i]);
                        music.play(waTrack, 1);
                        phaseStart = System.currentTimeMillis();
                        return;
                    }
                    break;
                case 8:
                    TileMap.setCell(levelMap.owner[i], 24, levelMap.left[i], levelMap.top[i]);
                    if (levelMap.variant[i] == 93) {
                        TileMap.addCell(levelMap.owner[i], 29, levelMap.left[i] + 20, levelMap.top[i]);
                    } else if (levelMap.variant[i] == 94) {
                        TileMap.addCell(levelMap.owner[i], 24, levelMap.left[i] + 20, levelMap.top[i]);
                    }
                    enterBonusRound();
                    return;
                case 9:
                    changeState(2);
                    return;
                default:
                    // The remaining kinds react only in the vertical pass. 21 gives a coin and
                    // becomes 23, and 24 releases an item and becomes 23. 25 drops the falling
                    // object, 23 replays the coin script, and 27 and 28 open into kind-31 tiles
                    // with coin scripts.
                    if (horizontal) break;
                    switch (levelMap.kind[i]) {
                        case 21:
                            if (isHitFromBelow(i) == 1) {
                                TileMap.setCell(levelMap.owner[i], 23, levelMap.left[i], levelMap.top[i]);
                                addScore();
                                startBob(levelMap.left[i] + (levelMap.right[i] - levelMap.left[i]) / 2, levelMap.top[i]);
                            }
                            break;
                        case 23:
                            if (altTiles == 1 && isHitFromBelow(i) == 1) {
                                TileMap.playScript(coinFrames, levelMap.owner[i], levelMap.left[i], levelMap.top[i]);
                            }
                            break;
                        case 24:
                            if (isHitFromBelow(i) == 1) {
                                TileMap.setCell(levelMap.owner[i], 23, levelMap.left[i], levelMap.top[i]);
                                spawnItem(levelMap.left[i], levelMap.top[i], levelMap.right[i] - levelMap.left[i]);
                            }
                            break;
                        case 25:
                            if (altTiles == 1 && isHitFromBelow(i) == 1) {
                                TileMap.removeCell(levelMap.left[i], levelMap.top[i]);
                                fireBullet(levelMap.left[i], levelMap.top[i]);
                            }
                            break;
                        case 27:
                            if (altTiles == 1 && levelMap.top[i] < scrollY) {
                                TileMap.setCell(baTileSet, 31, levelMap.left[i], levelMap.top[i]);
                                // The cell rectangle in levelMap is narrowed to its left 30 pixels
                                // to test the first half, then shifted right by 30 to test the
                                // second half.
                                TileMap.addCell(baTileSet, 31, levelMap.left[i] + 30, levelMap.top[i]);
                                levelMap.right[i] -= 30;
                                if (isHitFromBelow(i) == 1) {
                                    TileMap.playScript(coinFrames, baTileSet, levelMap.left[i], levelMap.top[i]);
                                }
                                levelMap.left[i] += 30;
                                levelMap.right[i] += 30;
                                if (altTiles == 1 && isHitFromBelow(i) == 1) {
                                    TileMap.playScript(coinFrames, baTileSet, levelMap.left[i], levelMap.top[i]);
                                }
                            }
                            break;
                        case 28:
                            if (altTiles == 1 && levelMap.top[i] < scrollY) {
                                TileMap.setCell(baTileSet, 31, levelMap.left[i], levelMap.top[i]);
                                TileMap.addCell(baTileSet, 31, levelMap.left[i], levelMap.top[i] + 20);
                                if (isHitFromBelow(i) == 1) {
                                    TileMap.playScript(coinFrames, baTileSet, levelMap.left[i], levelMap.top[i] + 20);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Advances play by one tick once at least 80 ms have passed since the last; extra calls return
     * at once. The order matters: timers and input first, then the death sequence or platform
     * ride, then the floor check, the vertical move and the horizontal move, each resolving
     * collisions through runLevelObjects, and finally the switch between standing and running.
     */
    public static final void updateGame() {
        long now = System.currentTimeMillis();
        if (phase != 1) return;
        if (now - lastTickTime < 80L) return;
        lastTickTime = now;
        tickPlay();
        if (subState == 4 || pendingWarp == 1) return;
        if (subState == 5) {
            // The player keeps falling through the map. Once below mapHeight + speedY and 4 s into
            // the sequence, a life is lost and altTiles goes back to 0. Then either the level
            // restarts through phase 0 or, with no lives left, exitFlag asks drawFrame for game
            // over.
            scrollY += speedY;
            if (scrollY > mapHeight + speedY && now - phaseStart > 4000L) {
                altTiles = 0;
                if (--lives <= 0) {
                    exitFlag = 1;
                    return;
                }
                changeState(0);
            }
            return;
        }
        if (cursorSprite.image != null && updatePlatform() == 1) {
            setState((byte) 0, facing);
            return;
        }
        // Standing or running: a probe one pixel below the feet looks for floor, and with no cell
        // or no real overlap the player starts falling at 12. Cells stood on are advanced by
        // transformTile every tick.
        if (subState == 0 || subState == 1) {
            playerSprite.setPosition(scrollX, scrollY + 1);
            int cols = TileMap.collectCells(levelMap, playerSprite.x + playerSprite.hitOffsetX - 1, playerSprite.y + playerSprite.height, playerSprite.hitWidth + 2, 1, 20, 63);
            if (cols == 0) {
                speedY = 12;
                setState((byte) 2, facing);
            } else if ((cols = playerSprite.collideLevel(levelMap, 20, 63)) == 0) {
                speedY = 12;
                setState((byte) 2, facing);
            } else {
                for (int i = 0; i < cols; i++) {
                    transformTile(i);
                }
            }
        }
        if (speedY != 0) {
            prevY = scrollY;
            scrollY += speedY;
            // Falling to within 14 pixels of the map bottom kills.
            if (scrollY > mapHeight - 14) {
                setState((byte) 5, facing);
                return;
            }
            playerSprite.setPosition(scrollX, scrollY);
            int cols;
            // Going down, cells are collected over the hitbox, and the full overlap test runs only
            // when more than one is found.
            if (speedY >= 0) {
                cols = TileMap.collectCells(levelMap, playerSprite.x + playerSprite.hitOffsetX - 1, playerSprite.y + playerSprite.hitOffsetY, playerSprite.hitWidth + 2, playerSprite.hitHeight, 1, 1);
                if (cols > 1) {
                    cols = playerSprite.collideLevel(levelMap, 1, 1);
                }
            } else {
                cols = playerSprite.collideLevel(levelMap, 1, 1);
            }
            if (cols != 0) {
                runLevelObjects(cols, false);
            }
            playerSprite.setPosition(scrollX, scrollY);
        }
        if (speedX != 0) {
            prevX = scrollX;
            scrollX += speedX;
            playerSprite.setPosition(scrollX, scrollY);
            int cols;
            if ((cols = playerSprite.collideLevel(levelMap, 1, 1)) != 0) {
                runLevelObjects(cols, true);
            }
            // The player is kept between scrollMin and the map's right edge minus its width.
            // scrollMin is the camera's left bound, so the player cannot walk back. In a bonus
            // round, where scrollMin does not move, the player stops at the room's edge, x 0.
            if (scrollX > mapWidth - 27) {
                speedX = 0;
                scrollX = mapWidth - 27;
            } else if (bonusMode == 0 && scrollX < scrollMin) {
                speedX = 0;
                scrollX = scrollMin;
            } else if (bonusMode == 1 && scrollX < 0) {
                speedX = 0;
                scrollX = 0;
            }
            playerSprite.setPosition(scrollX, scrollY);
            // Every horizontal move spawns entries 200 to 250 pixels ahead.
            spawnScheduled(250);
        }
        if (subState == 1 && isMoving() == 0) {
            setState((byte) 0, facing);
        } else if (subState == 0 && isMoving() == 1) {
            setState((byte) 1, facing);
        }
    }
    /**
     * Draws the collectable item and handles its pickup. While it rises it is clipped to the part
     * above the block: height 20, hudTargetY 80 and y 92 leave 8 visible pixels. Once landed,
     * touching it starts the state-4 change in plain graphics, or in alternate graphics raises the
     * power level and readies it. Past the last of the seven items, a life is given and the level
     * is set to 3.
     */
    private static final void drawItem(Graphics g) {
        if (hudSprite.image == null) return;
        if (hudMoving == 1) {
            g.setClip(hudSprite.x + TileMap.viewX - TileMap.cameraX, hudSprite.y + TileMap.viewY - TileMap.cameraY, hudSprite.width, hudSprite.height - (hudSprite.y - hudTargetY));
            hudSprite.draw(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            hudSprite.draw(g);
        }
        if (hudMoving == 0 && hudSprite.overlaps(playerSprite)) {
            if (altTiles == 0) {
                savedSubState = subState;
                setState((byte) 4, facing);
            } else {
                if (++powerLevel >= hudSrcX.length) {
                    lives++;
                    powerLevel = 3;
                }
                powerReady = 1;
            }
            hudSprite.release();
        }
    }

    /**
     * Starts the dying frames for the enemy's direction and adds the absolute point value, so a
     * -500 kind is worth 500. enemyKilled is incremented, and any nonzero value counts as dead.
     * The projectile stops homing on this slot.
     */
    private static final void killEnemy(int i) {
        if (enemyDir[i] == 0) {
            enemySprites[i].setFrames(dieLeftSets[enemyKind[i]]);
        } else {
            enemySprites[i].setFrames(dieRightSets[enemyKind[i]]);
        }
        enemyKilled[i]++;
        score += Math.abs(enemyPoints[enemyKind[i]]);
        if (targetIndex == i) {
            targetIndex = -1;
        }
    }

    /**
     * Draws each enemy and frees it once it is above or below the map, left of scrollMin or past
     * the right edge. Contact with the player is checked here. A positive-point enemy is stomped
     * when the player is in the air, not moving up, and its bottom is not below the enemy's
     * bottom; kind 2 skips the last test. Any other contact starts the death sequence.
     */
    private static final void drawEnemies(Graphics g) {
        for (int i = 0; i < 10; i++) {
            if (enemySprites[i].image == null) continue;
            Sprite s = enemySprites[i];
            if (s.y + s.height < 0 || s.y > mapHeight || s.x + s.width < scrollMin || s.x > mapWidth) {
                s.release();
                continue;
            }
            s.draw(g);
            if (enemyKilled[i] == 0 && s.overlaps(playerSprite)) {
                if (enemyPoints[enemyKind[i]] > 0) {
                    if ((subState != 3 && subState != 2) || speedY < 0
                            || (scrollY + playerSprite.height > s.y + s.height && enemyKind[i] != 2)) {
                        setState((byte) 5, facing);
                        continue;
                    }
                    killEnemy(i);
                    continue;
                }
                setState((byte) 5, facing);
            }
        }
    }

    /**
     * Draws value right-aligned with 9-pixel digit spacing, using width digits, or as many as
     * value needs when width is 0 or less. Digits above width are dropped and missing ones show as
     * 0: 345 with width 5 draws 00345 from x to x + 36, and with width 2 draws 45. Negative values
     * draw as 0, and 0 with width 0 draws a single 0.
     */
    private static final void drawNumber(Graphics g, int value, int x, int y, int width) {
        int digits = 1;
        if (value < 0) value = 0;
        if (width <= 0) {
            width = 0;
            for (; value / digits != 0; digits *= 10) {
                width++;
            }
        }
        if (width > 0) width--;
        int px = x + width * 9;
        int divider = 1;
        for (; width >= 0; width--, divider *= 10) {
            digitSprite.setFrame(value / divider % 10);
            digitSprite.setPosition(px, y);
            digitSprite.draw(g);
            px -= 9;
        }
    }

    /**
     * Places the four HUD groups along the top of the view: lives at the left, time at the right,
     * and coins and score spread evenly between. With the view at x 0 and 240 wide, hudColX[0] is
     * 21, the timer icon goes to 204 and hudColX[3] to 221. The gap 204 - 31 - 92 = 81 gives a
     * step of 27, so the coin icon sits at 58 (digits at 72) and the score icon at 115 (digits at
     * 134).
     */
    private static final void layoutHud() {
        int top = viewTop + 3;
        int left = viewLeft + 3;
        hudRowY = top + 3;
        livesIcon.setPosition(left, top);
        hudColX[0] = left + 15 + 3;
        timerIcon.setPosition(viewLeft + viewWidth - 14 - 2 - 6 - 14, top);
        hudColX[3] = timerIcon.x + 14 + 3;
        int x = hudColX[0] + 3 + 7;
        int gap = timerIcon.x - x;
        gap -= 92;
        int step = gap / 3;
        coinIcon.setPosition(x + step, top + 1);
        hudColX[1] = coinIcon.x + 11 + 3;
        x = hudColX[1] + 14 + 2 + step;
        scoreIcon.setPosition(x, top);
        hudColX[2] = x + 16 + 3;
    }

    /**
     * The coin icon animates forward or backward with the player's facing; time is shown as
     * timeLeft / 10 in two digits.
     */
    private static final void drawHud(Graphics g) {
        drawNumber(g, lives, hudColX[0], hudRowY, 1);
        livesIcon.draw(g);
        if (facing == 0) {
            coinIcon.stepForward();
        } else {
            coinIcon.stepBack();
        }
        drawNumber(g, coins, hudColX[1], hudRowY, 2);
        coinIcon.draw(g);
        drawNumber(g, score, hudColX[2], hudRowY, 5);
        scoreIcon.draw(g);
        drawNumber(g, timeLeft / 10, hudColX[3], hudRowY, 2);
        timerIcon.draw(g);
    }

    /**
     * Switches phase and restarts its timers and one-off drawing. Entering phase 0 stops the music
     * unless the death sequence's track is playing. Play sets frameDelay to 80 and starts the
     * level's intro track; every other phase sets it to 50.
     */
    private static final void changeState(int newState) {
        if (phase == newState) return;
        phase = newState;
        stateTime = System.currentTimeMillis();
        warnTime = stateTime;
        redrawPending = 1;
        if (newState == 0 && subState != 5) {
            music.stop();
        }
        if (newState == 1) {
            frameDelay = 80;
            if (introTrackPick[levelNumber - 1] == 0) music.play(introTrack, 0);
            else music.play(introTrack2, 0);
        } else {
            frameDelay = 50;
        }
    }
    /**
     * Draws text centred horizontally at y with a grey copy one pixel up and left behind it; the
     * front copy uses the caller's colour.
     */
    private static final void drawCenteredShadow(Graphics g, String text, int y) {
        Font f = g.getFont();
        int oldColor = g.getColor();
        g.setColor(0x606060);
        g.drawString(text, (screenWidth - f.stringWidth(text)) / 2 - 1, y - 1, 0);
        g.setColor(oldColor);
        g.drawString(text, (screenWidth - f.stringWidth(text)) / 2, y, 0);
    }
    /**
     * Paints the screens outside play and moves between them on their timers. While MainCanvas
     * reports a transition nothing is drawn, and the transition is stopped instead.
     */
    private static final void drawStateScreen(Graphics g, boolean redraw) {
        if (!MainCanvas.transitionActive) {
            switch (phase) {
                case 5:
                    // On the first frame of the ending, levelNumber is cleared and the lives bonus
                    // is added once per game. The end text is laid out with a last layout argument
                    // of 16 when both screen sides exceed 230, 0 when they exceed 120, and 8
                    // otherwise.
                    if (redrawPending == 1) {
                        levelNumber = 0;
                        music.play(introTrack2, 0);
                        if (bonusAwarded == 0) {
                            bonusAwarded = 1;
                            score += 1000 * lives;
                        }
                        int spacing = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
                        redrawPending = 0;
                        endPhase = 0;
                        if (textScroller == null) {
                            textScroller = new TextScroller();
                        }
                        textScroller.clear();
                        textScroller.setText(Texts.lookup("end"));
                        if (screenHeight > 100 && screenWidth > 100) {
                            if (screenHeight > 120 && screenWidth > 120) {
                                if (screenHeight > 230 && screenWidth > 230) {
                                    textScroller.layout(8, 0, screenWidth - 8, screenHeight + spacing, 16);
                                } else {
                                    textScroller.layout(8, 0, screenWidth - 8, screenHeight + spacing, 0);
                                }
                            } else {
                                textScroller.layout(8, 0, screenWidth - 8, screenHeight + spacing, 8);
                            }
                        } else {
                            textScroller.layout(8, 0, screenWidth - 8, screenHeight + spacing, 8);
                        }
                        endScrollY = screenHeight;
                    }
                    if (stateTime == 0L) {
                        textScroller.clear();
                        returnToMenu();
                        return;
                    }
                    // The text scrolls one pixel per frame, or half a line when key bit 2 is held.
                    // Each time a whole line has passed, the scroller advances a line until the
                    // last page is showing; that page then scrolls off and the text restarts from
                    // the bottom.
                    if (endPhase == 0) {
                        if ((Keys.pressedKeys & 2) != 0) {
                            endScrollY -= textScroller.lineHeight / 2;
                        } else {
                            endScrollY--;
                        }
                        if (endScrollY <= -textScroller.lineHeight) {
                            endScrollY = 0;
                            textScroller.scrollBy(1);
                            if (textScroller.currentLine == textScroller.lineCount - textScroller.visibleLines) {
                                endPhase++;
                            }
                        }
                    } else {
                        if ((Keys.pressedKeys & 2) != 0) {
                            endScrollY -= textScroller.lineHeight / 2;
                        } else {
                            endScrollY--;
                        }
                        if (endScrollY <= -textScroller.visibleLines * textScroller.lineHeight) {
                            endPhase = 0;
                            endScrollY = screenHeight;
                            textScroller.reset();
                        }
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0x606060);
                    textScroller.clipBottom = endScrollY - 1;
                    textScroller.clipTop = -1;
                    textScroller.draw(g, true, false);
                    textScroller.clipTop = 0;
                    textScroller.clipBottom = endScrollY;
                    g.setColor(0xFFFFFF);
                    textScroller.draw(g, true, false);
                    break;
                case 3:
                    // The game-over message is drawn once. After 3.5 s the game returns to the
                    // menu, and levelNumber is cleared if play ended on level 17, so the next game
                    // starts there again.
                    if (redrawPending == 1 || redraw) {
                        redrawPending = 0;
                        g.setColor(0xFFFFFF);
                        drawCenteredShadow(g, Texts.lookup("gov"), (screenHeight - lineHeight) / 2);
                    } else if (System.currentTimeMillis() - stateTime >= 3500L) {
                        if (levelNumber == 17) levelNumber = 0;
                        returnToMenu();
                    }
                    break;
                case 1:
                    break;
                case 0:
                    // Level greeting. The first frame paints the name, greeting and stage number
                    // and plays the greeting track. Later frames load the level once and start
                    // play 5.5 s after the greeting was painted. Past level 33 the ending is shown
                    // instead.
                    if (levelNumber <= 33) {
                        if (redrawPending == 0) {
                            if (loadedFlag == 0) {
                                startLevel();
                                loadedFlag = 1;
                            }
                            if (System.currentTimeMillis() - stateTime >= 5500L) {
                                changeState(1);
                                MainCanvas.pickTransition();
                            }
                            break;
                        } else {
                            loadedFlag = 0;
                            if (redrawPending != 1 && !redraw) break;
                            redrawPending = 0;
                            music.play(greetTrack, 1);
                            stateTime = System.currentTimeMillis();
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xFFFFFF);
                            int spacing = (screenHeight - 3 * lineHeight) / 4;
                            int startY = 0;
                            if (spacing > lineHeight) {
                                spacing = lineHeight;
                                startY = (screenHeight - 5 * spacing) / 2 - spacing;
                            }
                            drawCenteredShadow(g, introNames[player], spacing + startY);
                            drawCenteredShadow(g, Texts.lookup("gre"), spacing * 2 + lineHeight + startY);
                            // A new game counts stages from level 17, so level 17 shows 1 and
                            // level 20 shows 4; a continued game shows levelNumber itself.
                            if (initialScore == 0) {
                                drawCenteredShadow(g, new StringBuffer().append(Texts.lookup("gst")).append(" ").append(levelNumber - 17 + 1).toString(), spacing * 3 + 2 * lineHeight + startY);
                            } else {
                                drawCenteredShadow(g, new StringBuffer().append(Texts.lookup("gst")).append(" ").append(levelNumber).toString(), spacing * 3 + 2 * lineHeight + startY);
                            }
                            break;
                        }
                    } else {
                        changeState(5);
                        levelNumber = 0;
                        return;
                    }
                // Tallies, with elapsed counted in 50 ms units. Phase 2 counts the remaining time
                // down on screen and after 5 s adds timeLeft / 10 * 10 to the score (timeLeft 456
                // adds 450), then opens the next level, or phase 4 past level 33. Phase 4 shows
                // the lives line and moves to the ending after 3.5 s.
                case 2:
                case 4:
                    if (redrawPending == 1 && phase == 2) {
                        redrawPending = 0;
                        music.stop();
                    }
                    long elapsed = (System.currentTimeMillis() - stateTime) / 50L;
                    if (phase == 2) {
                        if (elapsed > 100L) {
                            score += timeLeft / 10 * 10;
                            scrollX = 0;
                            scrollY = 0;
                            if (++levelNumber > 33) {
                                changeState(4);
                            } else {
                                changeState(0);
                            }
                            return;
                        }
                    } else if (System.currentTimeMillis() - stateTime >= 3500L) {
                        changeState(5);
                    }
                    // The on-screen count stops at 0 once elapsed reaches timeLeft / 10. The score
                    // shown is only a preview; the real addition happens at the 5 s mark.
                    if (timeLeft / 10 - elapsed < 0L) {
                        elapsed = timeLeft / 10;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int center = (screenHeight - 3 * lineHeight) / 2;
                    if (++paletteStep >= MainCanvas.palette.length) paletteStep = 0;
                    g.setColor(0xFFFFFF);
                    if (phase == 2) drawCenteredShadow(g, Texts.lookup("gbo"), center);
                    else drawCenteredShadow(g, Texts.lookup("glb"), center);
                    g.setColor(MainCanvas.palette[paletteStep]);
                    if (phase == 2) {
                        drawCenteredShadow(g, new StringBuffer().append(Integer.toString(timeLeft / 10 - (int) elapsed)).append(" x 10 : ").append(score + (int) elapsed * 10).toString(), center + 2 * lineHeight);
                    } else {
                        drawCenteredShadow(g, new StringBuffer().append(lives).append(" x 1000 : ").append(lives * 1000).toString(), center + 2 * lineHeight);
                    }
                    break;
            }
        } else {
            MainCanvas.stopTransition();
        }
    }
    /**
     * Paints one frame and always returns true; outside play it defers to drawStateScreen. In play
     * it also runs the contact checks for the projectile, enemies and item, so these happen at the
     * drawing rate rather than the 80 ms physics tick. After the frame is painted it turns
     * exitFlag into the game-over phase.
     */
    public static final boolean drawFrame(Graphics g, boolean force) {
        if (phase != 1) {
            drawStateScreen(g, force);
            return true;
        }
        if (redrawPending == 1 || force) {
            redrawPending = 0;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The flash effect fills the view with white for 150 ms and skips the rest of the frame.
        if (flashOn == 1) {
            if (effectStart + 150L > System.currentTimeMillis()) {
                g.setColor(0xFFFFFF);
                g.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
                return true;
            } else {
                flashOn = 0;
            }
        }
        if (bonusMode == 0) {
            // scrollMin only moves right. It follows the point 190 pixels left of the player's
            // right edge (scrollX + 27 - 190) and stops 380 pixels before the map end, so the
            // camera never scrolls back.
            if (scrollX + 27 - 190 > scrollMin && scrollX + 27 - 190 <= mapWidth - 380) {
                scrollMin = scrollX + 27 - 190;
            }
            // When the player is left of that bound the camera stays at scrollMin; otherwise it
            // follows the player.
            if (scrollX + 27 - viewWidth / 2 < scrollMin) {
                scrollMin = TileMap.clampScrollX(scrollMin);
            } else {
                TileMap.clampScrollX(scrollX + 27 - viewWidth / 2);
            }
        } else {
            TileMap.clampScrollX(scrollX + 27 - viewWidth / 2);
        }
        TileMap.clampScrollY(scrollY - (viewHeight - 29) / 2);
        // Tiles animate on every other frame.
        if ((animToggle ^= 1) != 0) {
            TileMap.animateTiles();
        }
        TileMap.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (bulletSprite.image != null) {
            bulletSprite.draw(g);
        }
        if (cursorSprite.image != null) {
            // When isInView reports false for the platform, a blinking marker is drawn instead at
            // the right edge of the view, at the platform's screen height.
            if (cursorSprite.isInView()) {
                cursorSprite.draw(g);
            } else if (bonusMode == 0) {
                g.setClip(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
                cursorTail.x = (short) (viewLeft + viewWidth - 8 - 2);
                cursorTail.y = (short) (cursorSprite.y + TileMap.viewY - TileMap.cameraY);
                cursorTail.draw(g);
                cursorTail.stepForward();
            }
        }
        if (hunterActive == 1) {
            checkHunterHits();
        }
        if (bonusMode == 0) {
            drawEnemies(g);
            drawItem(g);
        }
        if (hunterActive == 1) {
            hunterSprite.draw(g);
        }
        playerSprite.setPosition(scrollX, scrollY);
        playerSprite.draw(g);
        drawSprites(g);
        drawHud(g);
        if (subState == 5 && endMessage != null && exitFlag == 0) {
            g.setColor(0xFFFFFF);
            drawCenteredShadow(g, endMessage, (screenHeight - lineHeight) / 2);
        }
        if (exitFlag == 1) {
            exitFlag = 0;
            changeState(3);
        }
        drawCornerLabel(g);
        return true;
    }
    /**
     * Draws MainCanvas.label in a red rounded box at the position given by
     * MainCanvas.labelX and labelY. From 7.5 s after warnTime the box slides down one
     * pixel per 125 ms, erasing its old area each frame, and it stops being drawn once the offset
     * passes the font height. At 8 s the offset is 4.
     */
    private static final void drawCornerLabel(Graphics g) {
        int offset = 0;
        long now;
        if ((now = System.currentTimeMillis() - warnTime) > 7500L) {
            offset = (int) ((now - 7500L) / 125L);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (offset != 0) {
            if (offset < MainCanvas.fontHeight || timerShown == 1) {
                int y = MainCanvas.labelY;
                if (MainCanvas.labelY < viewTop + viewHeight) {
                    y = viewTop + viewHeight;
                }
                timerShown = 0;
                g.setColor(0);
                g.fillRect(MainCanvas.labelX, y, MainCanvas.labelWidth + MainCanvas.labelPadding, MainCanvas.fontHeight);
                g.fillRect(viewLeft + viewWidth, MainCanvas.labelY, screenWidth - viewLeft - viewWidth, MainCanvas.fontHeight);
            }
            if (offset > MainCanvas.fontHeight) return;
        }
        g.setFont(MainCanvas.font);
        g.setColor(0xFF0000);
        g.fillRoundRect(MainCanvas.labelX, MainCanvas.labelY + offset, MainCanvas.labelWidth + MainCanvas.labelPadding, MainCanvas.fontHeight, 5, 5);
        g.setColor(0xFFFFFF);
        g.drawString(MainCanvas.label, 1 + screenWidth - MainCanvas.labelWidth - MainCanvas.labelPadding / 2, 3 + screenHeight - MainCanvas.fontHeight + offset, 0);
        timerShown = 1;
    }
    /**
     * Cuts the sprite for the current help page, switching altTiles and the background when
     * needed, since pages 0 to 4 use plain graphics and later pages alternate ones. Pages 0 and 1
     * show the player, 2 and 3 tiles from the "/ba" set, 4 the plain item, and 5 to 11 the seven
     * items. Pages 12 and up show the enemy kinds of helpIconOrder, whose sheet is loaded into
     * helpIcon only when it changes.
     */
    private static final void prepareHelpIcon() {
        menuSprite.release();
        if (backgroundImage != null && (helpIndex > 4 || altTiles != 1)) {
            if (helpIndex > 4 && altTiles == 0) {
                altTiles = 1;
                buildBackground();
            }
        } else {
            altTiles = 0;
            buildBackground();
        }
        if (helpIndex == 0 || helpIndex == 1) {
            menuSprite.setSource(backgroundImage, 0, 15, 27, 29, 18);
            if (helpIndex == 0) {
                menuSprite.setFrames(animRun);
            } else {
                menuSprite.setFrames(animMenu);
            }
        } else if (helpIndex == 2) {
            menuSprite.setSource(TileMap.tileSets[TileMap.findTileSet("/ba")].image, 0, 0, 20, 20, 8);
        } else if (helpIndex == 3) {
            menuSprite.setSource(TileMap.tileSets[TileMap.findTileSet("/ba")].image, 0, 70, 30, 20, 4);
            menuSprite.setFrames(helpArrowFrames);
        } else if (helpIndex == 4) {
            menuSprite.setSource(backgroundImage, 0, 103, 22, 20, 8);
        } else if (helpIndex > 4 && helpIndex < 12) {
            menuSprite.setSource(backgroundImage, hudSrcX[helpIndex - 5], hudSrcY[helpIndex - 5], hudSrcW[helpIndex - 5], hudSrcH[helpIndex - 5], hudAnim[helpIndex - 5]);
        } else {
            byte kind = helpIconOrder[helpIndex - 12];
            if (helpLastSheet != enemySheet[kind]) {
                helpLastSheet = enemySheet[kind];
                helpIcon = Images.load(sheetNames[helpLastSheet]);
            }
            menuSprite.setSource(helpIcon, enemySrcX[kind], enemySrcY[kind], enemyWidth[kind], enemyHeight[kind], enemyAnim[kind]);
            menuSprite.setFrames(walkLeftSets[kind]);
        }
    }
    /**
     * Paints a help page, saving the current altTiles on first entry. After a page change, the
     * sprite is centred at the top and the text h + helpIndex starts 6 pixels below the taller of
     * the sprite and one text line. The whole page is repainted only when forced or when the text
     * has scrolled; otherwise only the band above the text is cleared.
     */
    public static final void paintHelp(Graphics g, boolean force) {
        if (helpIndex == -1) {
            helpIndex = 0;
            savedAltTiles = altTiles;
            altTiles = 1;
        }
        if (helpRedraw == 1) {
            helpRedraw = 0;
            helpLastRow = -1;
            prepareHelpIcon();
            menuSprite.setPosition((MainCanvas.width - menuSprite.width) / 2, 3);
            if (menuSprite.height >= lineHeight) {
                helpTextY = menuSprite.height;
            } else {
                helpTextY = lineHeight;
            }
            helpTextY += 6;
            textScroller.clear();
            textScroller.setText(Texts.lookup(new StringBuffer().append("h").append(helpIndex).toString()));
            textScroller.layout(8, helpTextY, MainCanvas.width - 8, MainCanvas.height - 1, 0);
        }
        g.setColor(0x6688DD);
        if (force || helpLastRow != textScroller.currentLine) {
            helpLastRow = (byte) textScroller.currentLine;
            g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            g.setColor(0xFFFFFF);
            textScroller.draw(g, true, true);
            helpBlink = 0;
        } else {
            g.fillRect(0, 0, MainCanvas.width, helpTextY);
        }
        if ((helpBlink ^= 1) != 0) {
            menuSprite.stepForward();
        }
        menuSprite.draw(g);
        if (++paletteStep >= MainCanvas.palette.length) paletteStep = 0;
        g.setColor(MainCanvas.palette[paletteStep]);
        // The arrows take the next palette colour and shift outward as paletteStep grows, snapping
        // back when it wraps.
        int px = (menuSprite.x - g.getFont().charWidth('<') + MainCanvas.palette.length) / 2 - paletteStep;
        int py = menuSprite.y + (menuSprite.height - lineHeight) / 2;
        if (helpIndex > 0) {
            g.drawChar('<', px, py, 0);
        }
        if (helpCanNext == 1) {
            g.drawChar('>', MainCanvas.width - px - g.getFont().charWidth('>'), py, 0);
        }
    }
    /**
     * Up and down scroll the text. Left moves one page back; right moves one page forward, but only
     * when the next page's text exists. Any other key closes the help: it frees the help sprite
     * and sheet, restores the saved altTiles and background, and shows the main menu.
     */
    public static final void keyHelp(int key) {
        if (Keys.isUp(key)) {
            textScroller.scrollBy(-1);
        } else if (Keys.isDown(key)) {
            textScroller.scrollBy(1);
        } else if (Keys.isLeft(key)) {
            if (helpIndex > 0) {
                helpIndex--;
                helpRedraw = 1;
            }
        } else if (Keys.isRight(key)) {
            if (helpCanNext == 1) {
                helpIndex++;
                helpRedraw = 1;
            }
        } else {
            menuSprite.release();
            helpLastSheet = -1;
            helpLastRow = -1;
            helpIndex = -1;
            helpIcon = null;
            helpCanNext = 1;
            helpRedraw = 1;
            textScroller.clear();
            collectGarbage();
            if (savedAltTiles != altTiles) {
                altTiles = savedAltTiles;
                buildBackground();
            }
            canvas.showMainMenu();
            return;
        }
        // Next-page availability is recomputed after each key from whether the text h + (helpIndex
        // + 1) exists.
        if (Texts.exists(new StringBuffer().append("h").append(helpIndex + 1).toString())) {
            helpCanNext = 1;
        } else {
            helpCanNext = 0;
        }
    }

    /**
     * Frees the level images, stops the music, clears the lives-bonus guard and starts a new menu
     * round through canvas.startLevel. The score is passed on, or 0 if a cheat sequence was used.
     */
    private static final void returnToMenu() {
        releaseSprites();
        releaseImages();
        music.stop();
        bonusAwarded = 0;
        if (cheatUnlocked == 1) {
            canvas.endGame(true, 0);
        } else {
            canvas.endGame(true, score);
        }
    }
}
