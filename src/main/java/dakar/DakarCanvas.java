/*
 * Runs the whole game on one canvas. run() is queued with Display.callSerially, and each pass
 * calls tick for the logic, repaints at once, throttles the frame to at least 100 ms and then
 * queues itself again. gameState chooses both the logic in tick and the screen in drawState (7
 * intro, 2 loading, 1 menus, 3 stage card, 4 race, 9 stage times, 10 rankings, 8 rally end), and
 * advanceState(127) walks the fixed order between them. Key handlers mostly store a transition in
 * nextAction, so the change happens at the start of the next tick. During a race, updateRace moves
 * the Car and updateScroll derives the camera from it. drawRaceView then scrolls a pair of
 * off-screen tile buffers: it copies the last frame shifted and decodes only the newly exposed
 * strips from the stage, super-block and block tables.
 */
package dakar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class DakarCanvas extends Canvas implements Runnable, GameConstants {
    /**
     * The Player last prefetched or started through playPlayer or prefetchPlayer. isPlayerReady
     * and isCurrentPlayer compare against it, and switching to another player stops and
     * deallocates it first.
     */
    Player currentPlayer;
    /**
     * Nonzero while paused. hideNotify and onFire set it to -1 and onFire clears it. While it is
     * set, tick stops counting frames and skips updateRace.
     */
    public static byte pauseState;
    public static SpriteSheet textFont;
    public static SpriteSheet darkFont;
    /**
     * Counts down from 5 to 0, one resource group per loading tick in loadGraphics. drawLoadingBar
     * derives the bar width from 5 minus this value.
     */
    private byte loadStep;
    public static Graphics spareTileGraphics;
    public static Graphics spareScrollGraphics;
    public static SpriteSheet tileSheet;
    public static Image spareImage;
    /**
     * 64 blocks of 8 by 8 entries read from BLOQUES.BIN. After a right shift by 5, the low three
     * bits are a transform code for tileTransforms and the next eight bits are the tileSheet
     * frame.
     */
    public static short[] blockData;
    /**
     * Filled by sortRanks. Slots 0 to 2 hold times in ascending order, and slots 3 to 5 hold the
     * matching car index, with 2 marking the reference time taken from scoreLimits.
     */
    public static int[] rankings;
    public static SpriteSheet iconGray;
    /**
     * Screen position of the first tile of the strip being redrawn, set by the four strip update
     * methods. It is negative when that tile starts partly off the top or left edge.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    /**
     * Cleared by resetProgress and read by loadStageItems when car 1 starts a stage.
     */
    private byte lastDifficulty;
    public static SpriteSheet carSprite;
    public static SpriteSheet iconColor;
    public static SpriteSheet barColor;
    /**
     * Row highlighted in the pause box: 0 for the first entry, 1 for the second. Resuming with 1
     * sends the game back to the menus through nextAction.
     */
    public static byte pauseFlag;
    /**
     * Page index on the records screen (0 or 1) and on the help pages (0 to controlHelp.length -
     * 1).
     */
    private byte menuIndex;
    /**
     * Map x of the view's left edge, derived from the car position in updateScroll. drawRaceView
     * wraps its own copy into 0..2559 before looking up tiles.
     */
    public static int cameraX;
    public static int prevCameraX;
    /**
     * cameraX brought into 0..2559 for tile lookups and strip offsets.
     */
    private int scrollX;
    public static int cameraY;
    public static int prevCameraY;
    private int scrollY;
    /**
     * Map coordinate of the first tile of the strip being redrawn. x values are wrapped at 2560
     * and y values are not.
     */
    private int tileMapX;
    private int tileMapY;
    /**
     * burnFuel charges time and fuel only while this is 1. resetRace sets it to 0 at the start of
     * each run.
     */
    public static byte raceActive;
    /**
     * Car whose run is in progress, 0 or 1. It indexes fuel, carOut and raceTimes. Car 0 starts
     * each stage unless it is out.
     */
    public static byte currentCar;
    public static byte arrowIndex;
    /**
     * Digits last drawn by drawFuel. resetRace sets all three to -1, which no digit equals, so the
     * first frame of a run draws them.
     */
    private byte lastDigit1;
    private byte lastDigit3;
    /**
     * Offset at which drawLastFrame copies the previous frame. It is the negative of the camera
     * delta, so the scenery moves opposite to the camera.
     */
    private int shiftX;
    private int shiftY;
    /**
     * Camera movement since the last frame in pixels, as set by updateCameraDelta. Its signs
     * choose which strips drawRaceView redraws.
     */
    private int deltaX;
    private int deltaY;
    public static Player resultMusic;
    private Font fontMedium;
    private Font fontSmall;
    /**
     * Per-car flag set by burnFuel when fuel reaches 0. resetProgress clears all three entries.
     */
    public static byte[] carOut;
    /**
     * Selects both the logic and the screen. advanceState describes the order between the values.
     */
    private byte gameState;
    public static Player pickupMusic;
    public static Player startMusic;
    public static SpriteSheet barGray;
    /**
     * Set by resetRace, so drawRacePlay draws the panel graphic once, on the first race frame.
     */
    private boolean needPanel;
    /**
     * When true, drawRaceView redraws the whole view into a buffer instead of scrolling. resetRace
     * sets it for each run.
     */
    public static boolean redrawFull;
    /**
     * Start (x, y) map pairs for each stage and variant, at index stage*6 + variant*2.
     */
    private short[] startPositions;
    public static DakarCanvas instance;
    public static final byte[] dirTable;
    /**
     * Race input written by the key handlers: 1 for left, 2 for right, 3 for FIRE or key 5. Any
     * key release sets it back to 0.
     */
    public static byte keyCode;
    /**
     * Time at which throttleFrame last released a frame. It is -1 before the first frame.
     */
    private long lastFrameTime = -1L;
    /**
     * Pixel width of each item of the current menu, measured when enterMenu builds menuText.
     */
    private byte[] textWidths;
    public static short[] lineData;
    public static short[] lineStarts;
    /**
     * Set to 1 by a touch on the record offer. handleResultKey sets it back to 0.
     */
    public static byte touchState;
    public static final short[] tileTransforms;
    /**
     * Transform code left by the last readBlockTileA or readBlockTileB call. The caller must read
     * it before the next lookup overwrites it.
     */
    private byte tileTransform;
    /**
     * 40 rows of 5 super-block indices for the current stage. Each entry covers 512 by 256 map
     * pixels, so a stage spans 2560 by 10240.
     */
    public static byte[] stageLayout;
    public static byte[] stageItems;
    /**
     * Limits used by remainingTime, one per stage plus entry 4 for the whole rally. They are in
     * the units remainingTime converts times into.
     */
    private static final int[] timeLimits;
    public static Player introMusic;
    public static Player loadMusic;
    /**
     * First screen column (or row) of the strip the camera move exposes: 128 (or 112) minus the
     * size of the move.
     */
    private int stripStartX;
    private int stripStartY;
    /**
     * Transition that tick performs on its next call. 0 means none, 127 means the next state in
     * advanceState's order, and any other value is taken directly as the new gameState.
     */
    private byte nextAction;
    /**
     * Number of whole or partial tile columns (or rows) in the exposed strip.
     */
    private int tileColumns;
    private int tileRows;
    /**
     * 1 or 2, set by the mode menu.
     */
    public static byte playerCount;
    public static SpriteSheet numberSprite;
    private byte lastVariant;
    public static Player fuelOutMusic;
    public static SpriteSheet panelImage;
    /**
     * Stage being played, 0 to 3. advanceState sets it to 4 after the last stage, which leads to
     * the rally end screen.
     */
    private byte currentStage;
    public static Player stageEndMusic;
    /**
     * Which of the five character boxes is being edited on the name and code screens.
     */
    public static byte menuSelection;
    public static SpriteSheet introSprite;
    /**
     * Per-car sums of raceTimes, added stage by stage when the stage times screen is left.
     */
    public static int[] totalTimes;
    private static Random random;
    /**
     * Which of the three stage variants loadStageItems picked, 0 to 2. It also selects the start
     * position and the fuel and time costs.
     */
    private byte stageVariant;
    public static SpriteSheet noiseSprite;
    /**
     * Two off-screen buffers that swapBuffers alternates between. drawRaceView assigns them to the
     * tile and spare names on a full redraw.
     */
    public static Graphics bufferGraphicsA;
    public static Graphics bufferGraphicsB;
    public static Image bufferImageA;
    public static Image bufferImageB;
    public static SpriteSheet headerSprite;
    /**
     * Always 142, from the overridden getHeight.
     */
    public static int screenHeight;
    public static int screenWidth;
    private byte lastDigit2;
    private byte menuOption;
    /**
     * Status shown over the result and code screens. 0 means none; 1 to 6 each select a message in
     * drawResultScreen.
     */
    public static byte resultCode;
    public static Graphics screenGraphics;
    public static SpriteSheet shadowSprite;
    public static final short[][] arrowFrames;
    public static SpriteSheet smokeSprite;
    private final String[] stageNames;
    private byte menuState;
    /**
     * Fuel and time charged per race frame, indexed by stage*3 + variant.
     */
    private final short[] fuelCost;
    private final short[] timeCost;
    /**
     * 64 super-blocks, each 4 rows of 8 block indices, with each block covering 64 by 64 map
     * pixels. An index above 63 names block index - 64, drawn mirrored.
     */
    public static byte[] superTable;
    public static int[] cosTable = new int[64];
    /**
     * Time of each car on each stage, in the packed format drawTimeText prints.
     */
    public static int[][] raceTimes;
    /**
     * Remaining fuel per car. resetRace sets the current car's fuel to 90000.
     */
    public static int[] fuel;
    /**
     * Frames since the last state or screen change. Many screens draw their static parts only when
     * it reaches 1, so handlers set it to 0 to force a redraw on the next frame.
     */
    public static int frameCounter;
    public static SpriteSheet titleSprite;
    public static int raceResult;
    /**
     * All item labels of the current menu joined, then repeated three times, so the scrolling
     * strip has text on both sides of the middle copy.
     */
    private String menuText;
    /**
     * Left x at which drawSelectBox draws menuText. drawSelectBox recomputes it on every frame.
     */
    private short menuScrollX;
    public static SpriteSheet arrowSprite;
    /**
     * drawArrow shows arrowFrames[arrowIndex] only while this is true. resetRace clears it.
     */
    public static boolean showArrow;
    /**
     * Five letters, A to Z, edited on the name screen.
     */
    public static char[] registerName;
    /**
     * Five digits, 0 to 9, edited on the code screen.
     */
    public static char[] registerCode;
    /**
     * Graphics of the buffer being drawn this frame. tileImage is that same buffer's image.
     */
    public static Graphics tileGraphics;
    public static Graphics tileGraphicsB;
    public static Image tileImage;
    /**
     * Row of menuItems shown on the strip. selectMenuItem gives kinds 0, 1 and 2 different
     * actions.
     */
    private byte menuKind;
    /**
     * Key that onFire is handling, so the repaint it triggers lights the matching box. It is 0 at
     * all other times.
     */
    private byte pressedKey;
    public static Car track;
    /**
     * Offsets set by updateTileOffsets and added to 16 to place the car within the view.
     */
    private short leadX;
    /**
     * Corners of the result boxes drawn over the race view.
     */
    int[] boxXs;
    private short leadY;
    int[] boxYs;

    static {
        stageLayout = new byte[200];
        stageItems = new byte[200];
        blockData = new short[4096];
        superTable = new byte[2048];
        lineData = new short[2559];
        lineStarts = new short[64];
        fuel = new int[2];
        raceTimes = new int[2][4];
        totalTimes = new int[2];
        rankings = new int[6];
        registerName = new char[]{'A', 'A', 'A', 'A', 'A'};
        registerCode = new char[]{'0', '0', '0', '0', '0'};
        carOut = new byte[3];
        // Maps block transform codes to drawRegion transforms. For codes 0 to 3, bit 0 gives
        // Sprite.TRANS_MIRROR and bit 1 a vertical flip.
        tileTransforms = new short[]{0, 2, 1, 3, 6, 7, 4, 5};
        dirTable = new byte[]{0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};
        // (frame, transform) pairs for arrowSprite, indexed by arrowIndex in drawArrow.
        arrowFrames = new short[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0},
                {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {0, 2}, {1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2}, {6, 2},
                {7, 2}, {8, 6}, {9, 2}, {10, 2}, {11, 2}, {12, 2}, {13, 2}, {14, 2}, {15, 2}, {1, 1}, {2, 1}, {12, 1},
                {1, 3}, {2, 3}, {12, 3}, {0, 6}, {1, 6}, {2, 6}, {3, 6}, {4, 6}, {5, 6}, {6, 6}, {10, 6}, {11, 6},
                {12, 6}, {13, 6}, {14, 6}, {0, 7}, {1, 7}, {2, 7}, {3, 7}, {4, 7}, {5, 7}, {6, 7}, {10, 7}, {11, 7},
                {12, 7}, {14, 7}, {4, 5}, {5, 5}, {7, 5}, {4, 4}, {5, 4}, {7, 4}, {8, 7}};
        timeLimits = new int[]{9300, 10964, 14194, 14586, 49044};
    }

    /**
     * Sets up the per-instance tables and publishes this canvas as instance. initCanvas then
     * starts the frame loop.
     */
    public DakarCanvas() {
        currentPlayer = null;
        fuelCost = new short[]{118, 121, 119, 122, 133, 122, 114, 107, 111, 107, 107, 110};
        timeCost = new short[]{ 92, 88, 85, 100, 107, 101, 127, 113, 114, 125, 119, 119};
        stageNames = new String[]{"TANGER > N\u00c9MA", "MOPTI > DIOULASSO", "DIOULASSO > BAMAKO", "NOUAKCHOTT > DAKAR"};
        boxXs = new int[]{10, 118, 118, 10};
        boxYs = new int[]{36, 36, 124, 124};
        pressedKey = 0;
        // Example: stage 1, variant 2 reads entries 1*6 + 2*2 = 10 and 11, which gives (2136,
        // 10152).
        startPositions = new short[]{600, 10152, 88, 9896, 1624, 10152, 600, 10152, 1112, 10152, 2136, 10152, 600, 10152, 2136, 10152, 2136, 9384, 600, 10152, 1624, 10152, 2136, 10152};
        instance = this;
    }

    // Adds an offset to a map x coordinate, wrapping at the 2560-pixel track width.
    public static final int wrapAdd(int value, int delta) {
        int result;
        // Only one subtraction is made, so the sum must stay below 5120. Example: 2555 + 8 = 2563
        // becomes 3.
        if ((result = value + delta) >= 2560) {
            result = result - 2560;
        }
        return result;
    }

    /**
     * With 127, the next state follows from the current one: 7 to 2, 2 to 1, 1 to 3, 3 to 4, 9 to
     * 10, 10 to 3 or 8, and 8 to 1. Any other value is taken directly as the new state. Each
     * change resets frameCounter, so the new screen starts at frame 0. The second chain then does
     * the entry work for states 2, 1, 9 and 10.
     */
    private void advanceState(byte state) {
        System.gc();
        if (state != 127) {
            this.gameState = state;
            frameCounter = 0;
        } else if (this.gameState == 7) {
            this.gameState = 2;
            frameCounter = 0;
        } else if (this.gameState == 2) {
            this.gameState = 1;
            frameCounter = 0;
        } else if (this.gameState == 1) {
            if (loadMusic != null) {
                stopAndDeallocate(loadMusic);
                loadMusic = null;
            }
            // Leaving the menus for the first stage card stops the loading music if it still
            // exists.
            this.gameState = 3;
            frameCounter = 0;
        } else if (this.gameState == 3) {
            this.gameState = 4;
            frameCounter = 0;
            // resetRace runs after gameState becomes 4, so each run starts on freshly loaded stage
            // data.
            resetRace();
        } else if (this.gameState == 9) {
            for (int player = 0; player < playerCount; ++player) {
                // Stage times are added into the totals as the stage times screen is left, before
                // the rankings are sorted.
                totalTimes[player] = totalTimes[player] + raceTimes[player][currentStage];
            }
            this.gameState = 10;
            frameCounter = 0;
        } else if (this.gameState == 10) {
            frameCounter = 0;
            // The next stage starts with car 0 unless carOut[0] is set.
            currentCar = carOut[0] == 0 ? (byte) 0 : 1;
            ++this.currentStage;
            if (this.currentStage == 4) {
                this.gameState = 8;
            } else {
                this.gameState = 3;
            }
        } else if (this.gameState == 8) {
            frameCounter = 0;
            stopAndDeallocate(resultMusic);
            // The result is computed from car 0's times. A result above MainClass.score opens the
            // record offer (menuState 5) instead of the menu strip.
            raceResult = this.computeResult();
            if (raceResult > MainClass.score) {
                this.menuState = 5;
            }
            this.gameState = 1;
        }
        if (this.gameState == 2) {
            stopAndDeallocate(introMusic);
            // On entering loading, the header sheet is created and the intro assets are released
            // before the five load steps begin.
            headerSprite = new SpriteSheet(null, "/dakar/resources/Dakar_SCR.png", (short)1, (short)0, headerGroups, enabledFlags, (byte)10, headerFrames);
            titleSprite = null;
            introSprite = null;
            noiseSprite = null;
            introMusic = null;
            System.gc();
            this.loadStep = 5;
        } else if (this.gameState == 1) {
            // menuState 3, 4 and 5 keep their own screen. Any other menuState opens the strip on
            // menu 0's default option.
            if (this.menuState != 5 && this.menuState != 3 && this.menuState != 4) {
                this.enterMenu((byte)0, modes[0]);
            }
        } else if (this.gameState == 9) {
            sortRanks(this.currentStage);
        } else if (this.gameState == 10) {
            sortRanks((byte)5);
        }
    }

    /**
     * Draws the frame shared by full-page menu screens: header, box, title bar, and a bottom bar
     * with a label on each side. The box starts at x 9 on normal pages and at x 4 on the name,
     * code and result pages. It leaves textFont selected for drawText.
     */
    private void drawMenuPage(Graphics g, byte title, byte leftLabel, byte rightLabel) {
        this.drawHeaderBar(headerSprite.frameSizes[1]);
        int[] ys = new int[]{9, 9, screenHeight - 9, screenHeight - 9};
        if (this.menuState != 5 && this.menuState != 3 && this.menuState != 4) {
            int[] xs = new int[]{9, screenWidth - 9 + 1, screenWidth - 9 + 1, 9};
            screenGraphics.setColor(-816491179);
            screenGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
        } else {
            int[] xs = new int[]{4, screenWidth - 4 + 1, screenWidth - 4 + 1, 4};
            screenGraphics.setColor(-816491179);
            screenGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
        }
        textFont.tileMap[0] = 3;
        g.setColor(-33024);
        g.fillRect(9, 9, screenWidth - 18, 17);
        this.drawText(menuLabels[title], screenWidth / 2, 11, 1);
        g.setColor(-11184811);
        g.fillRect(0, 124, screenWidth, screenHeight - 124);
        g.setColor(0);
        g.fillRect(0, 124, screenWidth, 1);
        this.drawText(menuLabels[leftLabel], 2, 126, 4);
        this.drawText(menuLabels[rightLabel], screenWidth - 2, 126, 8);
    }

    /**
     * Copies the previous finished frame into the current buffer, shifted against the camera move.
     * After this only the newly exposed strips need decoding.
     */
    private void drawLastFrame() {
        tileGraphicsB.drawImage(spareImage, this.shiftX, this.shiftY, 20);
    }

    /**
     * Each call adds this stage's time cost and burns its fuel cost. Fuel starts at 90000, so at
     * 118 per call (stage 0, variant 0) it runs dry on call 763. Nothing changes while not racing,
     * while finished, or once the car is out.
     */
    private void burnFuel() {
        if (raceActive == 1 && !track.finished && carOut[currentCar] == 0) {
            raceTimes[currentCar][currentStage] = raceTimes[currentCar][currentStage] + timeCost[currentStage * 3 + stageVariant];
            fuel[currentCar] = fuel[currentCar] - fuelCost[currentStage * 3 + stageVariant];
            if (fuel[currentCar] <= 0) {
                fuel[currentCar] = 0;
                frameCounter = 0;
                carOut[currentCar] = 1;
                this.deltaX = 0;
                this.deltaY = 0;
                // In a two-player game, a car that runs dry gets 200000 for every stage, which
                // sortRanks places after any smaller time.
                if (playerCount == 2) {
                    for (int i = 0; i < 4; ++i) {
                        raceTimes[currentCar][i] = 200000;
                    }
                }
            }
        }
    }

    /**
     * Reads 4096 big-endian shorts into blockData. An IOException stops the read and leaves the
     * remaining entries unchanged.
     */
    private void loadBlocks() {
        try {
            InputStream iStream = new Object().getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
            DataInputStream s = new DataInputStream(iStream);
            for (int i = 0; i < 4096; ++i) {
                blockData[i] = s.readShort();
            }
            iStream.close();
        } catch (IOException e) {}
    }

    /**
     * Builds tileSheet, the 174 tiles of 8 by 8 used by the tile map. Each tile gets one group
     * code read from PALTABLE.BIN, plus 6.
     */
    private void loadPalette() {
        try {
            InputStream iStream = new Object().getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
            byte[] groupCodes = new byte[174];
            short[] tileSize = new short[]{8, 8};
            for (int i = 0; i < 174; ++i) {
                groupCodes[i] = (byte)(iStream.read() + 6);
            }
            tileSheet = new SpriteSheet(null, "/dakar/resources/CarDakar.png", (short)174, (short)0, groupCodes, enabledFlags, (byte)6, tileSize);
            iStream.close();
        } catch (IOException e) {}
    }

    /**
     * STAGESI.BIN holds three 200-byte variants per stage. Example: stage 2, variant 1 starts at
     * 2*600 + 200 = 1400. A new variant (0..2) is drawn for car 0, or for car 1 when
     * carOut[0] is set and lastDifficulty is 1; otherwise car 1 repeats car 0's variant.
     */
    private void loadStageItems(byte stage) {
        try {
            InputStream iStream = new Object().getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
            if (currentCar == 0 || carOut[0] == 1 && this.lastDifficulty == 1) {
                this.stageVariant = (byte)randomInt(2);
                this.lastVariant = this.stageVariant;
            } else {
                this.stageVariant = this.lastVariant;
            }
            iStream.skip(stage * 40 * 5 * 3 + this.stageVariant * 40 * 5);
            iStream.read(stageItems);
            iStream.close();
        } catch (IOException e) {}
    }

    /**
     * Each stage has one 200-byte layout. Example: stage 3 starts at byte 600.
     */
    private void loadStageLayout(byte stage) {
        try {
            InputStream iStream = new Object().getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
            iStream.skip(stage * 40 * 5);
            iStream.read(stageLayout);
            iStream.close();
        } catch (IOException e) {}
    }

    /**
     * Fills the 2048-byte super-block table in one read.
     */
    private void loadSuperTable() {
        try {
            InputStream iStream = new Object().getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
            iStream.read(superTable);
            iStream.close();
        } catch (IOException e) {}
    }

    /**
     * Frames come from one of two layouts. With at most two frameSizes entries, all frames share
     * that size and are numbered along rows, or down columns when the sheet is darkened. Example:
     * frame 10 of 8-wide frames in a 64-wide sheet sits at (16, 8). Otherwise each frame has four
     * entries: width, height, and source x and y. Frames at or below the screen bottom are
     * skipped, and any exception skips the draw.
     */
    public final void drawSpriteFrame(Graphics g, SpriteSheet spriteSheet, int frameIndex, int x, int y, int anchor, int transform) {
        if (y >= screenHeight) {
            return;
        }
        try {
            int imageX;
            int imageY;
            short frameWidth;
            short frameHeight;
            if (spriteSheet.frameSizes.length <= 2) {
                frameWidth = spriteSheet.frameSizes[0];
                frameHeight = spriteSheet.frameSizes[1];
                if (!spriteSheet.darkened) {
                    imageX = frameIndex % (spriteSheet.images[0].getWidth() / frameWidth) * frameWidth;
                    imageY = frameIndex / (spriteSheet.images[0].getWidth() / frameWidth) * frameHeight;
                } else {
                    imageX = frameIndex / (spriteSheet.images[0].getHeight() / frameHeight) * frameWidth;
                    imageY = frameIndex % (spriteSheet.images[0].getHeight() / frameHeight) * frameHeight;
                }
            } else {
                frameWidth = spriteSheet.frameSizes[frameIndex * 4 + 0];
                frameHeight = spriteSheet.frameSizes[frameIndex * 4 + 1];
                imageX = spriteSheet.frameSizes[frameIndex * 4 + 2];
                imageY = spriteSheet.frameSizes[frameIndex * 4 + 3];
            }
            g.drawRegion(spriteSheet.images[0], imageX, imageY, frameWidth, frameHeight, transform, x, y, anchor);
        } catch (Exception exception) {}
    }

    /**
     * Downward counterpart of updateTopStrip. The strip starts at the last tile boundary at or
     * before stripStartY. Example: scrollY 21 and deltaY 6 give firstRow 3, tileOffsetY 99, 2 rows
     * and map y 120.
     */
    private void updateBottomStrip() {
        this.shiftY = -this.deltaY;
        int firstRow = 8 - this.scrollY % 8;
        this.tileOffsetY = firstRow + (this.stripStartY - firstRow) / 8 * 8;
        this.tileRows = (112 - this.tileOffsetY + 7) / 8;
        this.tileMapY = this.scrollY + this.tileOffsetY;
    }

    private void drawFuelDigit(byte digit, short x) {
        this.drawSpriteFrame(screenGraphics, numberSprite, digit, x, 4, 20, 0);
    }

    /**
     * Draws each of the four Car.slots entries whose bit 0x8000 is set. The low 14 bits give the
     * iconColor frame, and entries 1 and 2 give map x and y. The view starts at screen y 32, which
     * is why 32 is added; pickups at screen y 24 or less are skipped.
     */
    private void drawPickups(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            if ((Car.slots[i][0] & 0x8000) == 0 || Car.slots[i][2] - cameraY + 32 <= 24) continue;
            this.drawSpriteFrame(graphics, iconColor, Car.slots[i][0] & 0x3FFF, Car.slots[i][1] - cameraX, Car.slots[i][2] - cameraY + 32, 20, 0);
        }
    }

    /**
     * A time packs three fields: 60000 per unit before "h", 1000 per unit before the apostrophe,
     * and 100 per unit of the last digit. Example: 125300 prints 2h05'3''. The padding zero is
     * added when the middle field is below 10.
     */
    private void drawTimeText(short x, short y, int time, Graphics g) {
        String string = time % 60000 < 10000 ? "0" : "";
        g.drawString(new StringBuffer().append(Integer.toString(time / 60000)).append("h").append(string).append(Integer.toString(time % 60000 / 1000)).append("'").append(Integer.toString(time % 1000 / 100)).append("''").toString(), x, y, 17);
    }

    /**
     * Centres a 16-pixel frame: (128 - 16) / 2 = 56 and (142 - 16) / 2 = 63.
     */
    private void drawArrow() {
        if (showArrow) {
            this.drawSpriteFrame(screenGraphics, arrowSprite, arrowFrames[arrowIndex][0], (screenWidth - 16) / 2, (screenHeight - 16) / 2, 0, arrowFrames[arrowIndex][1]);
        }
    }

    /**
     * percent runs from 0 to 28 for speeds up to 15360, at three pixels per step. Example: speed
     * 7680 gives 14, so the coloured bar is clipped to 128 - 14*3 = 86 pixels. The gray bar is
     * drawn right-aligned and clipped to start percent*3 pixels past its own left edge.
     */
    private void drawSpeedGauge(Graphics g) {
        byte percent = (byte)(track.speed * 28 / 15360);
        g.setClip(0, 24, screenWidth - (28 - percent) * 3, 8);
        g.drawImage(barColor.images[0], 0, 24, 20);
        if (screenWidth - barGray.frameSizes[0] + percent * 3 < screenWidth) {
            g.setClip(screenWidth - barGray.frameSizes[0] + percent * 3, 24, screenWidth - (screenWidth - barGray.frameSizes[0]) - percent * 3, 8);
            g.drawImage(barGray.images[0], screenWidth - barGray.frameSizes[0], 24, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fuel shows as three digits: ten-thousands at x 90, thousands at 99 and hundreds at 112, so
     * 90000 shows 9, 0, 0. At 10000 and above a digit is redrawn only when it changes, or while
     * finished. Below 10000 all three redraw every frame and blink to frame 10 on two of every four
     * frames, except at 0.
     */
    private void drawFuel() {
        byte b;
        // The hundreds digit is handled first, then ten-thousands, then thousands. Each digit is
        // stored for the next frame's change test.
        if (((b = (byte)(fuel[currentCar] % 1000 / 100)) != this.lastDigit1 && fuel[currentCar] >= 10000 || track.finished)) {
            this.drawFuelDigit(b, (short)112);
        } else if (fuel[currentCar] < 10000) {
            if (frameCounter % 4 >= 2 && fuel[currentCar] != 0) {
                this.drawFuelDigit((byte)10, (short)112);
            } else {
                this.drawFuelDigit(b, (short)112);
            }
        }
        this.lastDigit1 = b;
        if (((b = (byte)(fuel[currentCar] / 10000)) != this.lastDigit2 && fuel[currentCar] >= 10000 || track.finished)) {
            this.drawFuelDigit(b, (short)90);
        } else if (fuel[currentCar] < 10000) {
            if (frameCounter % 4 >= 2 && fuel[currentCar] != 0) {
                this.drawFuelDigit((byte)10, (short)90);
            } else {
                this.drawFuelDigit(b, (short)90);
            }
        }
        this.lastDigit2 = b;
        if (((b = (byte)(fuel[currentCar] % 10000 / 1000)) != this.lastDigit3 && fuel[currentCar] >= 10000 || track.finished)) {
            this.drawFuelDigit(b, (short)99);
        } else if (fuel[currentCar] < 10000) {
            if (frameCounter % 4 >= 2 && fuel[currentCar] != 0) {
                this.drawFuelDigit((byte)10, (short)99);
            } else {
                this.drawFuelDigit(b, (short)99);
            }
        }
        this.lastDigit3 = b;
    }

    /**
     * Busy-waits until 100 ms after the previous release, so the loop runs at about 10 frames per
     * second or slower. The first call does not wait. The time is taken after the wait, so the
     * next frame's tick and paint count toward its 100 ms.
     */
    private void throttleFrame() {
        long now = System.currentTimeMillis();
        if (this.lastFrameTime != -1L && now - this.lastFrameTime < 100) {
            try {
                while (System.currentTimeMillis() < this.lastFrameTime + 100L) {}
            } catch (Exception exception) {}
        }
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Block index at map x within a super-block. rowOffset is the super-block row already
     * multiplied by 8. Example: x 1000 gives column 1000 % 512 / 64 = 7.
     */
    private int readSuperA(int x, int rowOffset, int superIndex) {
        int column = x % 512 / 64;
        return superTable[superIndex * 4 * 8 + rowOffset + column];
    }

    /**
     * Like readSuperA, but the column is given as 0 to 7 and the row is taken from y. Example: y
     * 300 gives row 300 % 256 / 64 = 0.
     */
    private int readSuperB(int x, int y, int superIndex) {
        int row = y % 256 / 64;
        return superTable[superIndex * 4 * 8 + row * 8 + x];
    }

    /**
     * Returns the tileSheet frame at map x in block z, where y is the tile row already multiplied
     * by 8. The transform is left in tileTransform. A block above 63 is block z - 64, read right
     * to left with bit 0 of its transform flipped, which gives a mirrored copy.
     */
    private int readBlockTileA(int x, int y, int z) {
        int column = x % 64 / 8;
        short packed;
        if (z > 63) {
            packed = (short)(blockData[(z -= 64) * 8 * 8 + y + (7 - column)] >> 5);
            this.tileTransform = (byte)(packed & 7 ^ 1);
        } else {
            packed = (short)(blockData[z * 8 * 8 + y + column] >> 5);
            this.tileTransform = (byte)(packed & 7);
        }
        return packed >> 3 & 0xFF;
    }

    /**
     * Same as readBlockTileA, except the column is given as 0 to 7 and the row is taken from map
     * y.
     */
    private int readBlockTileB(int x, int y, int z) {
        int row = y % 64 / 8;
        short packed;
        if (z > 63) {
            packed = (short)(blockData[(z -= 64) * 8 * 8 + row * 8 + (7 - x)] >> 5);
            this.tileTransform = (byte)(packed & 7 ^ 1);
        } else {
            packed = (short)(blockData[z * 8 * 8 + row * 8 + x] >> 5);
            this.tileTransform = (byte)(packed & 7);
        }
        return packed >> 3 & 0xFF;
    }

    /**
     * Reads 64 big-endian ints from tabCosSen.bin into cosTable.
     */
    private void loadCosTable() {
        try {
            InputStream iStream = new Object().getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
            DataInputStream s = new DataInputStream(iStream);
            for (int i = 0; i < 64; ++i) {
                cosTable[i] = s.readInt();
            }
            iStream.close();
            s.close();
        } catch (IOException e) {}
    }

    /**
     * Fixed size: all layout in this class assumes a 128 by 142 screen, whatever the device
     * reports.
     */
    public final int getHeight() {
        return 142;
    }

    /**
     * prevSteer follows track.steerAccum around a 320-step circle, moving at most 6 per frame and
     * taking the shorter way. Example: steerAccum 10 and prevSteer 300 give diff 290, folded to 30
     * in the increasing direction, so prevSteer moves to 306 and later wraps through 0. A gap
     * under 6 is closed at once.
     */
    private void updateScroll() {
        byte direction = 0;
        int diff = track.steerAccum - track.prevSteer;
        if (diff < 0) {
            diff = -diff;
            direction = 1;
        }
        if (diff > 160) {
            diff = 320 - diff;
        } else {
            direction = (byte) (direction ^ 1);
        }
        if (diff < 6) {
            track.prevSteer = track.steerAccum;
        } else if (direction != 0) {
            track.prevSteer += 6;
            if (track.prevSteer >= 320) {
                track.prevSteer -= 320;
            }
        } else {
            track.prevSteer -= 6;
            if (track.prevSteer < 0) {
                track.prevSteer += 320;
            }
        }
        // The camera places the car at 16 plus the lead offset within the view. posX and posY are
        // 16.16 fixed point, so they are shifted right by 16.
        this.updateTileOffsets(track.prevSteer);
        int centerX = 16 + this.leadX;
        int centerY = 16 + this.leadY;
        // The camera holds still while finished, but the car's screen position is still recomputed.
        if (!track.finished) {
            cameraX = (track.posX >> 16) + Car.frameOffsets[track.frame * 2] - centerX;
            cameraY = (track.posY >> 16) + Car.frameOffsets[track.frame * 2 + 1] - centerY;
        }
        track.drawX = (short)((track.posX >> 16) - cameraX);
        track.drawY = (short)((track.posY >> 16) - cameraY);
    }

    /**
     * Splits the angle 0..319 into four quadrants of 80 and moves the lead point around a
     * rectangle of about 80 by 60: along the top, down the left side, along the bottom, then up
     * the right side. Example: angle 100 is quadrant 1 with offset 20, giving (0, 15); angle 250
     * gives (79, 52).
     */
    private void updateTileOffsets(short angle) {
        int quadrant;
        for (quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * 80; ++quadrant) {
        }
        short offset = (short)(angle % 80);
        if (quadrant == 0) {
            this.leadX = (short)(80 - offset);
            this.leadY = 0;
        } else if (quadrant == 1) {
            this.leadX = 0;
            this.leadY = (short)(offset * 75 / 100);
        } else if (quadrant == 2) {
            this.leadX = offset;
            this.leadY = 59;
        } else {
            this.leadX = 79;
            this.leadY = (short)((80 - offset) * 75 / 100);
        }
    }

    /**
     * Converts the packed time to h*3600 + middle field*60 + last digit, then subtracts it from
     * the limit. Example: 125300 gives 2*3600 + 5*60 + 3 = 7503, and level 0 returns 9300 - 7503 =
     * 1797. The result is negative once the limit is exceeded.
     */
    public static final int remainingTime(int time, byte level) {
        int timeSeconds = time / 60000 * 3600 + time % 60000 / 1000 * 60 + time % 1000 / 100;
        return timeLimits[level] - timeSeconds;
    }

    /**
     * rowOffset is the layout row times 5. For x in 0..2559, x / 512 picks one of the five
     * columns.
     */
    private int sampleStageA(int x, int rowOffset) {
        return stageLayout[rowOffset + x / 512];
    }

    /**
     * The column is given directly as 0 to 4 and the row is taken from map y. Example: y 1000
     * gives row 3, so the index is 15 + x.
     */
    private int sampleStageB(int x, int y) {
        return stageLayout[y / 256 * 5 + x];
    }

    /**
     * After the rally (currentStage 4), the score is the remaining time of car 0's total against
     * limit 4. Earlier, it sums car 0's remaining time on each completed stage. Example:
     * currentStage 2 adds stages 0 and 1.
     */
    private int computeResult() {
        int total = 0;
        if (this.currentStage == 4) {
            total = remainingTime(totalTimes[0], (byte)4);
        } else {
            for (int i = 0; i < this.currentStage; ++i) {
                total += remainingTime(raceTimes[0][i], (byte)i);
            }
        }
        return total;
    }

    public final int getWidth() {
        return 128;
    }

    /**
     * Reads 2559 big-endian shorts into lineData and 64 into lineStarts.
     */
    private void loadLines() {
        try {
            InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
            DataInputStream data = new DataInputStream(in);
            for (int i = 0; i < 2559; ++i) {
                lineData[i] = data.readShort();
            }
            in.close();
            in = new Object().getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
            data = new DataInputStream(in);
            for (int i = 0; i < 64; ++i) {
                lineStarts[i] = data.readShort();
            }
            in.close();
            data.close();
        } catch (IOException e) {}
    }

    /**
     * When the canvas is hidden outside the intro, loading and menu states, the game pauses with
     * the first pause option highlighted.
     */
    protected final void hideNotify() {
        if (this.gameState != 7 && this.gameState != 2 && this.gameState != 1) {
            pauseState = -1;
            pauseFlag = 0;
        }
    }

    /**
     * The layout is loaded before the items. loadStageItems also picks stageVariant, which
     * resetRace reads right after this returns.
     */
    private void loadStage(byte stage) {
        this.loadStageLayout(stage);
        this.loadStageItems(stage);
        System.gc();
    }

    /**
     * Opens the paged screen drawn by drawInfoMenu at its first page. Setting frameCounter to 0
     * makes the page draw on the next frame.
     */
    private void showOptions() {
        this.menuState = 2;
        frameCounter = 0;
        this.menuIndex = 0;
    }

    /**
     * Clears all rally progress before a new game: stage, car, fuel-out flags, times and result
     * code.
     */
    private void resetProgress() {
        resultCode = 0;
        carOut[0] = 0;
        carOut[1] = 0;
        carOut[2] = 0;
        this.currentStage = 0;
        currentCar = 0;
        this.lastDifficulty = 0;
        totalTimes[0] = 0;
        totalTimes[1] = 0;
        for (int i = 0; i < 4; ++i) {
            raceTimes[0][i] = 0;
            raceTimes[1][i] = 0;
        }
    }

    /**
     * Opens the two-page screen drawn by drawRecords at page 0.
     */
    private void showMainMenu() {
        this.menuState = 0;
        this.menuIndex = 0;
        frameCounter = 0;
    }

    /**
     * Rebuilds the strip for the given menu kind. Option 127 keeps the current option, and any
     * other value selects that option. Item 0 of kind 1 carries the current sound label, so the
     * strip is rebuilt after each toggle.
     */
    private void enterMenu(byte kind, byte option) {
        if (option != 127) {
            this.menuOption = option;
        }
        this.menuKind = kind;
        this.menuState = 1;
        this.menuText = "";
        this.textWidths = new byte[menuItems[this.menuKind].length];
        for (int i = 0; i < menuItems[this.menuKind].length; ++i) {
            String string = menuItems[this.menuKind][i];
            if (this.menuKind == 1 && i == 0) {
                string = new StringBuffer().append(string).append(toggleLabels[MainClass.instance.soundOn]).toString();
            }
            this.menuText = new StringBuffer().append(this.menuText).append(string).toString();
            this.textWidths[i] = (byte)this.measureText(string);
        }
        this.menuText = new StringBuffer().append(this.menuText).append(this.menuText).append(this.menuText).toString();
    }

    /**
     * menuState is set before advanceState(1), so its menu entry step keeps the name screen
     * instead of opening the strip.
     */
    private void showRegister() {
        this.menuState = 3;
        menuSelection = 0;
        frameCounter = 0;
        this.advanceState((byte)1);
    }

    /**
     * Moves from the name screen to the code screen with the first box selected.
     */
    private void showCodeEntry() {
        this.menuState = 4;
        menuSelection = 0;
        frameCounter = 0;
    }

    /**
     * screenGraphics is cleared, so paint adopts the next Graphics it receives. Any exception from
     * startGame is dropped.
     */
    public final void initCanvas() {
        this.setFullScreenMode(true);
        screenGraphics = null;
        screenHeight = this.getHeight();
        try {
            this.startGame();
        } catch (Exception exception) {}
    }

    /**
     * Creates the Car and the fonts, enters the intro state and runs the first frame. run then
     * keeps queueing itself.
     */
    private void startGame() throws Exception {
        System.gc();
        random = new Random();
        track = new Car(this);
        frameCounter = 0;
        pauseState = 0;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.advanceState((byte)7);
        this.nextAction = 0;
        this.run();
    }

    /**
     * Soft keys and FIRE go to onFire, except FIRE during an unpaused race, which falls through to
     * setKey(3). pressedKey is set only for that call, so the repaint inside onFire can light the
     * pressed box.
     */
    protected final void keyPressed(int nKeyCode) {
        if (nKeyCode != 0 && (this.getGameAction(nKeyCode) == GAME_A || this.getGameAction(nKeyCode) == GAME_C || nKeyCode == -7) || nKeyCode != 0 && (this.getGameAction(nKeyCode) == GAME_B || this.getGameAction(nKeyCode) == GAME_D || nKeyCode == -6) || nKeyCode != 0 && this.getGameAction(nKeyCode) == FIRE && (this.gameState != 4 || pauseState != 0)) {
            this.pressedKey = (byte)nKeyCode;
            this.onFire(nKeyCode);
            this.pressedKey = 0;
            return;
        }
        if (nKeyCode != 0 && this.getGameAction(nKeyCode) == UP) {
            this.onKeyUp(nKeyCode);
        } else if (nKeyCode != 0 && this.getGameAction(nKeyCode) == DOWN) {
            this.onKeyDown(nKeyCode);
        } else if (nKeyCode != 0 && this.getGameAction(nKeyCode) == LEFT || nKeyCode == KEY_NUM4) {
            this.onKeyLeft(nKeyCode, 1);
        } else if (nKeyCode != 0 && this.getGameAction(nKeyCode) == RIGHT || nKeyCode == KEY_NUM6) {
            this.onKeyRight(nKeyCode, 2);
        } else if (nKeyCode == KEY_NUM5 || nKeyCode != 0 && this.getGameAction(nKeyCode) == FIRE) {
            this.setKey(3);
        }
        // Outside the menus, loading and race, and when not paused, a key that did not go to
        // onFire also moves to the next state.
        if (pauseState == 0 && this.gameState != 1 && this.gameState != 2 && this.gameState != 4) {
            this.nextAction = 127;
        }
    }

    /**
     * Any release stops race input, even while another key is still held.
     */
    protected final void keyReleased(int nKeyCode) {
        keyCode = 0;
    }

    // A touch counts on the record offer only, where tick handles it as the GAME_C key.
    protected final void pointerPressed(int x, int y) {
        if (this.menuState == 5) {
            touchState = 1;
        }
    }

    private void updateLeftStrip() {
        this.shiftX = -this.deltaX;
        this.tileOffsetX = -this.scrollX % 8;
        this.tileColumns = (-this.tileOffsetX - this.deltaX + 7) / 8;
        this.tileMapX = wrapDiff(this.scrollX, -this.tileOffsetX);
    }

    /**
     * Loads one group of resources per call, counting loadStep down from 5 to 1, so the loading
     * bar can repaint between groups. tick stops calling it once loadStep reaches 0.
     */
    private void loadGraphics() {
        if (this.loadStep == 5) {
            this.loadBlocks();
            panelImage = new SpriteSheet(null, "/dakar/resources/Panel.png", (short)1, (short)35, tileIds, enabledFlags, (byte)10, panelFrames);
        } else if (this.loadStep == 4) {
            this.loadPalette();
        } else if (this.loadStep == 3) {
            this.loadSuperTable();
            numberSprite = new SpriteSheet(null, "/dakar/resources/numeros.png", (short)11, (short)10, trackTypes, enabledFlags, (byte)9, digitFrames);
        } else if (this.loadStep == 2) {
            carSprite = new SpriteSheet(null, "/dakar/resources/Coche.png", (short)21, (short)0, trackTypes, visibleFlags, (byte)5, carFrames);
            shadowSprite = new SpriteSheet(null, "/dakar/resources/Sombra.png", (short)21, (short)0, trackTypes, visibleFlags, (byte)5, shadowFrames);
            smokeSprite = new SpriteSheet(null, "/dakar/resources/smoke.png", (short)21, (short)0, trackTypes, visibleFlags, (byte)5, smokeFrame);
            this.loadCosTable();
            this.loadLines();
        } else if (this.loadStep == 1) {
            arrowSprite = new SpriteSheet(null, "/dakar/resources/flechas.png", (short)16, (short)21, trackTypes, active, (byte)9, arrowFrame);
            barColor = new SpriteSheet(null, "/dakar/resources/BarColor.png", (short)16, (short)21, trackTypes, active, (byte)9, barColorFrames);
            barGray = new SpriteSheet(null, "/dakar/resources/BarGris.png", (short)16, (short)21, trackTypes, active, (byte)9, barGrayFrames);
            iconColor = new SpriteSheet(null, "/dakar/resources/Icon_Col.png", (short)35, (short)0, tileIds, enabledFlags, (byte)6, iconColorFrame);
            iconGray = new SpriteSheet(null, "/dakar/resources/Icon_Gri.png", (short)35, (short)0, tileIds, enabledFlags, (byte)6, iconGrayFrame);
        }
        --this.loadStep;
    }

    /**
     * Deltas stay 0 during the first 30 frames and while finished, so drawRaceView redraws no
     * strips then. The previous camera position is still updated every frame.
     */
    private void updateCameraDelta() {
        this.updateScroll();
        if (!track.finished && frameCounter >= 30) {
            this.deltaX = cameraX - prevCameraX;
            this.deltaY = cameraY - prevCameraY;
        } else {
            this.deltaX = 0;
            this.deltaY = 0;
        }
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    /**
     * Synchronized with run, so a frame's logic and its drawing never overlap. The first Graphics
     * seen becomes screenGraphics, which several drawing helpers use instead of the argument.
     */
    protected final synchronized void paint(Graphics scr) {
        if (!MainClass.gameRunning) {
            return;
        }
        if (screenGraphics == null) {
            screenGraphics = scr;
        }
        this.drawState(scr);
    }

    /**
     * Draws a vertical strip column by column into tileGraphics. Each column walks rows tiles
     * downward, and x wraps at 2560 between columns while y never wraps. Each tile is found
     * through the stage layout, then the super-block, then the block.
     */
    private void drawTileMapA(int mapX, int mapY, int columns, int rows, int screenX, int screenY, Graphics g) {
        int x = mapX;
        int y = mapY;
        int drawX = screenX;
        int drawY = screenY;
        for (int i = 0; i < columns; ++i) {
            int columnStartY = y;
            int columnStartDrawY = drawY;
            int stageColumn = x / 512;
            int superColumn = x % 512 / 64;
            int blockColumn = x % 64 / 8;
            for (int j = 0; j < rows; ++j) {
                int tile = this.readBlockTileB(blockColumn, y, this.readSuperB(superColumn, y, this.sampleStageB(stageColumn, y)));
                // tileTransforms is indexed by the transform code left by the lookup just above. A
                // failure on one tile skips only that tile.
                try {
                    this.drawSpriteFrame(tileGraphics, tileSheet, tile, drawX, drawY, 0, tileTransforms[tileTransform]);
                } catch (RuntimeException e) {}
                drawY += 8;
                y += 8;
            }
            drawX += 8;
            x = wrapAdd(x, 8);
            drawY = columnStartDrawY;
            y = columnStartY;
        }
    }

    /**
     * Row-by-row counterpart of drawTileMapA, used for horizontal strips and for the full redraw.
     * Within each row x wraps at 2560 tile by tile, and each row restarts at mapX.
     */
    private void drawTileMapB(int mapX, int mapY, int columns, int rows, int screenX, int screenY, Graphics g) {
        int x = mapX;
        int y = mapY;
        int drawX = screenX;
        int drawY = screenY;
        for (int i = 0; i < rows; ++i) {
            int rowStartX = x;
            int rowStartDrawX = drawX;
            int stageRow = y / 256 * 5;
            int superRow = y % 256 / 64 * 8;
            int blockRow = y % 64 / 8 * 8;
            for (int j = 0; j < columns; ++j) {
                int tile = this.readBlockTileA(x, blockRow, this.readSuperA(x, superRow, this.sampleStageA(x, stageRow)));
                try {
                    this.drawSpriteFrame(tileGraphics, tileSheet, tile, drawX, drawY, 0, tileTransforms[tileTransform]);
                } catch (RuntimeException e) {}
                drawX += 8;
                x = wrapAdd(x, 8);
            }
            drawY += 8;
            y += 8;
            drawX = rowStartDrawX;
            x = rowStartX;
        }
    }

    /**
     * Cars with carOut set get no line, and the lines below move up.
     */
    private void drawRallyEnd(Graphics g) {
        // The music starts on frame 1, the first counted frame after the state change.
        if (frameCounter == 1) {
            this.startIfNeeded(resultMusic);
        }
        this.drawHeaderBar((short)30);
        g.setColor(0);
        g.fillRect(0, 30, screenWidth, headerSprite.frameSizes[1]);
        g.setFont(this.fontSmall);
        g.setColor(-1199343);
        // Rows use y = 40 + k * (screenHeight - 40) / 128. With a height of 142, k 14 gives 40 +
        // 1428 / 128 = 51. The heading blinks, shown on 3 of every 6 frames.
        if (frameCounter % 6 < 3) {
            g.drawString(messages[6], 64, 40 + -10 * (screenHeight - 40) / 128, 17);
        }
        g.drawString(messages[17], 64, 40 + 14 * (screenHeight - 40) / 128, 17);
        int row = 114;
        for (int i = 0; i < playerCount; ++i) {
            g.setColor(highlightColors[i]);
            if (carOut[i] == 0) {
                g.drawString(messages[i], 64, 40 + (row - 80) * (screenHeight - 40) / 128, 17);
                row += 16;
            }
        }
        g.setColor(-1199343);
        g.drawString(messages[18], 64, 40 + (row - 80) * (screenHeight - 40) / 128 + 2, 17);
        g.drawString(messages[7], 64, 40 + 108 * (screenHeight - 40) / 128, 17);
        this.drawPauseBox(g);
    }

    /**
     * The draw order sets the layering: scrolled view, pickups, arrow, smoke, car, then fuel,
     * gauge and HUD on top. At most one overlay box follows it. That is the start box for the
     * first 40 frames, the finish box with the stage time once the car has stopped, or the
     * out-of-fuel box with a percentage.
     */
    private void drawRacePlay(Graphics g) {
        if (pauseState != 0) {
            this.drawPauseBox(g);
            return;
        }
        if (this.needPanel) {
            this.drawPanelRow(panelImage, panelImage.frameSizes[1]);
            this.needPanel = false;
        }
        this.drawRaceView(g);
        this.drawPickups(g);
        this.drawArrow();
        track.drawSmoke();
        track.draw();
        this.drawFuel();
        this.drawSpeedGauge(g);
        track.drawHud(g);
        if (frameCounter < 40 && carOut[currentCar] == 0 && !track.finished) {
            int[] xs = new int[]{28, 100, 100, 28};
            int[] ys = new int[]{48, 48, 72, 72};
            screenGraphics.setColor(-816491179);
            screenGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
            g.setColor(altColors[2]);
            g.setFont(this.fontSmall);
            g.drawString(messages[14], 64, ys[1] + (ys[2] - ys[1] - 12 >> 1), 17);
        } else if (track.finished && track.speed == 0) {
            screenGraphics.setColor(-816491179);
            screenGraphics.fillRect(this.boxXs[0], this.boxYs[0], this.boxXs[1] - this.boxXs[0], this.boxYs[2] - this.boxYs[0]);
            g.setColor(altColors[2]);
            g.setFont(this.fontMedium);
            g.drawString(menuLabels[9], 64, 40 + 28 * (screenHeight - 40) / 128, 17);
            g.setFont(this.fontSmall);
            g.drawString(messages[16], 64, 40 + 62 * (screenHeight - 40) / 128, 17);
            this.drawTimeText((short)64, (short)(40 + 62 * (screenHeight - 40) / 128 + 12), raceTimes[currentCar][currentStage], g);
        } else if (carOut[currentCar] == 1 && frameCounter > 0) {
            screenGraphics.setColor(-816491179);
            screenGraphics.fillRect(this.boxXs[0], this.boxYs[0], this.boxXs[1] - this.boxXs[0], this.boxYs[2] - this.boxYs[0]);
            g.setColor(highlightColors[currentCar]);
            g.setFont(this.fontMedium);
            g.drawString(messages[currentCar], 64, 40 + 4 * (screenHeight - 40) / 128, 17);
            g.setColor(altColors[2]);
            g.drawString(menuLabels[8], 64, 40 + 28 * (screenHeight - 40) / 128, 17);
            // The percentage is (10240 - map y) * 100 / 10240. Example: map y 7680 prints 25.
            g.drawString(new StringBuffer().append(Integer.toString((10240 - (track.posY >> 16)) * 100 / 10240)).append("% ").append(menuLabels[11]).toString(), 64, 40 + 54 * (screenHeight - 40) / 128, 17);
        }
    }

    private void drawHeaderBar(short rows) {
        this.drawPanelRow(headerSprite, rows);
    }

    /**
     * Fills a 6 by 7 grid with noise frames cycling 0 to 3, with odd rows starting two frames
     * later, then draws a line on every other row. jitter is 0 or 1: with jitterRange 4, frames 0
     * to 3 give 0, 0, 1, 1. The title and intro sprites are skipped on frames divisible by a
     * random 30..35 and 20..26, which makes them flicker.
     */
    private void drawIntro(Graphics g) {
        int phase = frameCounter % 4;
        int jitterRange = randomInt(15) + 1;
        int jitter = frameCounter % jitterRange * 2 / jitterRange;
        int row = 0;
        int y = 0;
        while (row < 7) {
            int frame;
            if ((frame = phase + row % 2 * 2) >= 4) {
                frame = 0;
            }
            int column = 0;
            int x = 0;
            while (column < 6) {
                this.drawSpriteFrame(g, noiseSprite, frame, x, y, 0, 0);
                if (++frame >= 4) {
                    frame = 0;
                }
                column++;
                x += noiseSprite.frameSizes[0];
            }
            row++;
            y += noiseSprite.frameSizes[1];
        }
        g.setColor(153, 170, 0);
        for (int i = 0; i < screenHeight / 2; i++) {
            g.fillRect(0, i * 2, screenWidth, 1);
        }
        if (frameCounter % (30 + randomInt(5)) != 0) {
            this.drawSpriteFrame(screenGraphics, titleSprite, 0, randomInt(4) * jitter, 49 + randomInt(3) * jitter, 0, 0);
        }
        if (frameCounter % (20 + randomInt(6)) != 0) {
            this.drawSpriteFrame(screenGraphics, introSprite, 0, 41 + randomInt(2) * jitter, 90 + randomInt(1) * jitter, 0, 0);
        }
    }

    /**
     * The static parts draw only on frame 0, the repaint that directly follows the state change.
     * The bar is redrawn on every frame.
     */
    private void drawLoadingBar(Graphics g) {
        if (frameCounter == 0) {
            this.drawHeaderBar(headerSprite.frameSizes[1]);
            g.setColor(-11184811);
            g.fillRect(0, 124, screenWidth, screenHeight - 124);
            g.setColor(0);
            g.fillRect(0, 124, screenWidth, 1);
            textFont.tileMap[0] = 3;
            this.drawText(menuLabels[2], 4, 126, 4);
        }
        g.setColor(0);
        g.fillRect(this.measureText(menuLabels[2]) + 8, 130, loadingBarSize[0] + 2, loadingBarSize[1] + 2);
        g.setColor(-65536);
        // Grows by one fifth of loadingBarSize[0] per finished step.
        g.fillRect(this.measureText(menuLabels[2]) + 9, 131, loadingBarSize[0] / 5 * (5 - this.loadStep), loadingBarSize[1]);
    }

    private void drawMenuState(Graphics graphics) {
        if (this.menuState == 1) {
            this.drawSelectBox(graphics);
        } else if (this.menuState == 0) {
            this.drawRecords(graphics);
        } else if (this.menuState == 2) {
            this.drawInfoMenu(graphics);
        } else if (this.menuState == 3) {
            this.drawNameEntry(graphics, registerName);
        } else if (this.menuState == 4) {
            this.drawNameEntry(graphics, registerCode);
        } else if (this.menuState == 5) {
            this.drawResultScreen(graphics);
        }
    }

    /**
     * Two 12-pixel rows, with the highlight at 45 + pauseFlag * 12.
     */
    private void drawPauseBox(Graphics g) {
        if (pauseState != 0) {
            g.setColor(0);
            g.fillRect(9, 44, screenWidth - 18, 26);
            g.setColor(-11184811);
            g.fillRect(10, 45, screenWidth - 20, 24);
            g.setColor(-33024);
            g.fillRect(10, 45 + pauseFlag * 12, screenWidth - 20, 12);
            g.setFont(this.fontSmall);
            g.setColor(-1);
            g.drawString(menuLabels[0], screenWidth / 2, 47, 17);
            g.drawString(menuLabels[1], screenWidth / 2, 59, 17);
        }
    }

    /**
     * Copies the top nRows pixel rows of the sheet's image to the top of the screen.
     */
    private void drawPanelRow(SpriteSheet panelSheet, short nRows) {
        screenGraphics.drawRegion(panelSheet.images[0], 0, 0, panelSheet.images[0].getWidth(), nRows, 0, 0, 0, 20);
    }

    /**
     * Shows the overall order from sortRanks(5), one row per entry including the reference. In a
     * one-player game on the last stage, when the top entry is the player and its total is at most
     * MainClass.highScores[4], row 0 blinks messages[4] on 4 of every 8 frames. Frame 0 stores and
     * saves that total.
     */
    private void drawRankings(Graphics graphics) {
        this.drawHeaderBar((short)30);
        graphics.setColor(-16764160);
        graphics.fillRect(0, 30, screenWidth, headerSprite.frameSizes[1]);
        graphics.setFont(this.fontSmall);
        graphics.setColor(-1199343);
        String string = this.currentStage == 3 ? messages[8] : messages[9];
        graphics.drawString(new StringBuffer().append(string).append(messages[10]).toString(), 65, 40 + -4 * (screenHeight - 40) / 128, 17);
        for (int i = 0; i < playerCount + 1; ++i) {
            graphics.setColor(altColors[rankings[i + 3]]);
            if (i == 0 && playerCount == 1 && rankings[3] != 2 && rankings[0] <= MainClass.highScores[4] && frameCounter % 8 < 4 && this.currentStage == 3) {
                graphics.drawString(messages[4], 10, 40 + 26 * (screenHeight - 40) / 128, 20);
                if (frameCounter == 0) {
                    MainClass.highScores[4] = rankings[0];
                    MainClass.instance.saveScores((byte)0);
                }
            } else {
                graphics.drawString(messages[rankings[i + 3]], 10, 40 + 26 * (screenHeight - 40) / 128 + i * 14, 20);
                if (carOut[rankings[i + 3]] == 1) {
                    graphics.drawString(messages[5], 52, 40 + 26 * (screenHeight - 40) / 128 + i * 14, 20);
                } else {
                    this.drawTimeText((short)75, (short)(40 + 26 * (screenHeight - 40) / 128 + i * 14), rankings[i], graphics);
                }
            }
            if (i > 0 && carOut[rankings[i + 3]] == 0) {
                // The gap compares whole 1000-units. Example: 125300 against 121000 prints +4'.
                graphics.drawString(new StringBuffer().append("+").append(Integer.toString(rankings[i] / 1000 - rankings[0] / 1000)).append("'").toString(), 103, 40 + 26 * (screenHeight - 40) / 128 + i * 14, 20);
            }
        }
        graphics.setColor(-1199343);
        graphics.drawString(messages[7], 64, 40 + 108 * (screenHeight - 40) / 128, 17);
        this.drawPauseBox(graphics);
    }

    /**
     * Stage counterpart of drawRankings. It uses raceTimes as sorted by sortRanks(currentStage)
     * and the stage's entry of MainClass.highScores, and its record check also requires the car
     * not to be out.
     */
    private void drawResultTimes(Graphics g) {
        this.drawHeaderBar((short)30);
        g.setColor(-13434880);
        g.fillRect(0, 30, screenWidth, headerSprite.frameSizes[1]);
        g.setFont(this.fontSmall);
        g.setColor(-9591905);
        g.drawString(new StringBuffer().append(messages[11]).append(Integer.toString(this.currentStage + 1)).append(messages[12]).toString(), 65, 40 + -4 * (screenHeight - 40) / 128, 17);
        for (int i = 0; i < playerCount + 1; ++i) {
            g.setColor(highlightColors[rankings[i + 3]]);
            if (i == 0 && playerCount == 1 && rankings[3] != 2 && rankings[0] <= MainClass.highScores[this.currentStage] && carOut[rankings[i + 3]] == 0 && frameCounter % 8 < 4) {
                g.drawString(messages[3], 10, 40 + 26 * (screenHeight - 40) / 128, 20);
                if (frameCounter == 0) {
                    MainClass.highScores[this.currentStage] = rankings[0];
                    MainClass.instance.saveScores((byte)0);
                }
            } else {
                g.drawString(messages[rankings[i + 3]], 10, 40 + 26 * (screenHeight - 40) / 128 + i * 14, 20);
                if (carOut[rankings[i + 3]] == 1) {
                    g.drawString(messages[5], 52, 40 + 26 * (screenHeight - 40) / 128 + i * 14, 20);
                } else {
                    this.drawTimeText((short)75, (short)(40 + 26 * (screenHeight - 40) / 128 + i * 14), rankings[i], g);
                }
            }
            if (i > 0 && carOut[rankings[i + 3]] == 0) {
                g.drawString(new StringBuffer().append("+").append(Integer.toString(rankings[i] / 1000 - rankings[0] / 1000)).append("'").toString(), 103, 40 + 26 * (screenHeight - 40) / 128 + i * 14, 20);
            }
        }
        g.setColor(-9591905);
        g.drawString(messages[7], 64, 40 + 108 * (screenHeight - 40) / 128, 17);
        this.drawPauseBox(g);
    }

    /**
     * Draws only the screen of the current gameState; any other value draws nothing after
     * resetting the clip.
     */
    private void drawState(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.gameState == 7) {
            this.drawIntro(graphics);
        } else if (this.gameState == 2) {
            this.drawLoadingBar(graphics);
        } else if (this.gameState == 1) {
            this.drawMenuState(graphics);
        } else if (this.gameState == 3) {
            this.drawStageSelect(graphics);
        } else if (this.gameState == 9) {
            this.drawResultTimes(graphics);
        } else if (this.gameState == 10) {
            this.drawRankings(graphics);
        } else if (this.gameState == 8) {
            this.drawRallyEnd(graphics);
        } else if (this.gameState == 4) {
            this.drawRacePlay(graphics);
        }
    }

    /**
     * Frame 1 draws the result page with raceResult. A nonzero resultCode then redraws the page
     * with its status line, on every frame.
     */
    private void drawResultScreen(Graphics g) {
        if (frameCounter == 1) {
            this.drawMenuPage(g, (byte)14, (byte)15, (byte)16);
            this.drawText(menuLabels[21], screenWidth / 2, 148, 1);
            this.drawText(menuLabels[22], screenWidth / 2, 162, 1);
            this.drawText(menuLabels[24], screenWidth / 2, 60, 1);
            this.drawText(Integer.toString(raceResult), screenWidth / 2, 80, 1);
        }
        if (resultCode == 1) {
            this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
            this.drawText(menuLabels[17], screenWidth / 2, 140, 1);
        } else if (resultCode == 2) {
            this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
            this.drawText(menuLabels[18], screenWidth / 2, 140, 1);
        } else if (resultCode == 3) {
            this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
            this.drawText(menuLabels[19], screenWidth / 2, 140, 1);
        } else if (resultCode == 4) {
            this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
            this.drawText(menuLabels[20], screenWidth / 2, 140, 1);
        } else if (resultCode == 5) {
            this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
            this.drawText(menuLabels[23], screenWidth / 2, 140, 1);
        } else if (resultCode == 6) {
            this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
            this.drawText(menuLabels[28], screenWidth / 2, 140, 1);
        }
    }

    /**
     * The title is drawn twice, one pixel apart in two colours, to give a shadow. The car line
     * uses one colour per car.
     */
    private void drawStageSelect(Graphics g) {
        this.drawHeaderBar((short)30);
        g.setColor(0);
        g.fillRect(0, 30, screenWidth, headerSprite.frameSizes[1]);
        g.setFont(this.fontMedium);
        g.setColor(-10207403);
        g.drawString(new StringBuffer().append(messages[11]).append(Integer.toString(this.currentStage + 1)).toString(), 65, 40, 17);
        g.setColor(-1199343);
        g.drawString(new StringBuffer().append(messages[11]).append(Integer.toString(this.currentStage + 1)).toString(), 64, 39, 17);
        g.setFont(this.fontSmall);
        g.drawString(messages[7], 64, 40 + 108 * (screenHeight - 40) / 128, 17);
        g.setColor(-9591905);
        g.drawString(this.stageNames[this.currentStage], 64, 40 + 22 * (screenHeight - 40) / 128, 17);
        g.setColor(currentCar == 0 ? -1165788 : -16742194);
        g.drawString(messages[currentCar], 64, 40 + 43 * (screenHeight - 40) / 128, 17);
        g.drawString(messages[14], 64, 40 + 57 * (screenHeight - 40) / 128, 17);
        this.drawPauseBox(g);
    }

    /**
     * Plays only while MainClass.instance.soundOn is 1 (the value the settings toggle flips),
     * while not paused, and while this player is not busy.
     */
    public final void startIfNeeded(Player player) {
        if (MainClass.instance.soundOn == 1 && pauseState == 0 && this.isPlayerReady(player)) {
            this.playPlayer(player);
        }
    }

    /**
     * Anchors follow the Graphics constants: 8 right-aligns, 1 centres, and anything else starts
     * at x. Glyph frames and advances are indexed by character code minus 32, so text must stay
     * within the font's range. textFont.tileMap[0] == 3 selects textFont; any other value selects
     * darkFont.
     */
    private void drawText(String text, int x, int y, int anchor) {
        byte[] chars = text.getBytes();
        int totalWidth = this.measureText(text);
        if (anchor == 8) {
            x -= totalWidth;
        } else if (anchor == 1) {
            x -= totalWidth / 2;
        }
        for (int i = 0; i < text.length(); ++i) {
            if (x > -10 || x < screenWidth) {
                if (textFont.tileMap[0] == 3) {
                    this.drawSpriteFrame(screenGraphics, textFont, chars[i] - 32, x, y, 20, 0);
                } else {
                    this.drawSpriteFrame(screenGraphics, darkFont, chars[i] - 32, x, y, 20, 0);
                }
            }
            x += fontWidths[chars[i] - 32];
        }
    }

    private void drawInfoMenu(Graphics graphics) {
        if (frameCounter == 1) {
            this.drawMenuPage(graphics, (byte)6, (byte)7, (byte)3);
            if (this.menuIndex < 2) {
                this.drawText(controlHelp[this.menuIndex][0], screenWidth / 2, 29, 1);
                for (int i = 0; i < controlHelp[this.menuIndex].length - 1; ++i) {
                    this.drawText(controlHelp[this.menuIndex][i + 1], 19, 29 + 13 * (i + 1), 4);
                }
            } else if (this.menuIndex < 9) {
                this.drawSpriteFrame(graphics, iconColor, this.menuIndex - 2, screenWidth / 2 - iconColorFrame[0] / 2, 31, 20, 0);
                this.drawText(controlHelp[this.menuIndex][0], screenWidth / 2, 35 + iconColorFrame[1], 1);
                for (int i = 0; i < controlHelp[this.menuIndex].length - 1; ++i) {
                    this.drawText(controlHelp[this.menuIndex][i + 1], 19, 35 + iconColorFrame[1] + 13 * (i + 1), 4);
                }
            }
        }
        if (this.menuIndex > 0) {
            this.drawText("^", screenWidth / 2, 124, 1);
        }
        if (this.menuIndex < controlHelp.length - 1) {
            this.drawText("_", screenWidth / 2, 129, 1);
        }
    }

    /**
     * Page 0 lists the best time for each of the four stages. Page 1 shows the whole-rally best.
     * When MainClass.score is above the remaining time of scoreLimits[0] at level 0, it also shows
     * three lines with the score.
     */
    private void drawRecords(Graphics graphics) {
        if (frameCounter == 1) {
            this.drawMenuPage(graphics, (byte)5, (byte)4, (byte)3);
            if (this.menuIndex == 0) {
                for (int i = 0; i < 4; ++i) {
                    String string = MainClass.highScores[i] % 60000 < 10000 ? "0" : "";
                    this.drawText(new StringBuffer().append(messages[11]).append(Integer.toString(i + 1)).append("  ").append(Integer.toString(MainClass.highScores[i] / 60000)).append("h").append(string).append(Integer.toString(MainClass.highScores[i] % 60000 / 1000)).append("'").append(Integer.toString(MainClass.highScores[i] % 1000 / 100)).append("''").toString(), 64, 40 + (65 + 25 * i - 80) * (screenHeight - 40) / 128, 1);
                }
            } else {
                this.drawText(messages[15], 64, 54, 1);
                String string = MainClass.highScores[4] % 60000 < 10000 ? "0" : "";
                this.drawText(new StringBuffer().append(Integer.toString(MainClass.highScores[4] / 60000)).append("h").append(string).append(Integer.toString(MainClass.highScores[4] % 60000 / 1000)).append("'").append(Integer.toString(MainClass.highScores[4] % 1000 / 100)).append("''").toString(), 64, 40 + -6 * (screenHeight - 40) / 128, 1);
                if (MainClass.score > remainingTime(scoreLimits[0], (byte)0)) {
                    this.drawText(menuLabels[25], 64, 40 + 24 * (screenHeight - 40) / 128, 1);
                    this.drawText(menuLabels[26], 64, 40 + 44 * (screenHeight - 40) / 128, 1);
                    this.drawText(new StringBuffer().append(Integer.toString(MainClass.score)).append(menuLabels[27]).toString(), 64, 40 + 64 * (screenHeight - 40) / 128, 1);
                }
            }
        }
        if (this.menuIndex > 0) {
            this.drawText("^", screenWidth / 2, 124, 1);
        }
        if (this.menuIndex < 1) {
            this.drawText("_", screenWidth / 2, 129, 1);
        }
    }

    /**
     * Draws the scrolling option strip in the bottom bar. menuScrollX starts at the centre, goes
     * back one full copy of the items and then back to the chosen option, so the middle copy's
     * chosen item sits about centred. The dim copy is drawn first, and the chosen item, prefixed
     * with "<", is redrawn over it in textFont. While onFire's repaint runs, pressedKey skips the
     * strip and only lights that key's side box; FIRE lights both.
     */
    private void drawSelectBox(Graphics graphics) {
        if (frameCounter == 1) {
            this.drawHeaderBar(headerSprite.frameSizes[1]);
        }
        if (frameCounter > 1) {
            if (this.pressedKey == 0) {
                this.menuScrollX = (short)(screenWidth / 2);
                for (int i = 0; i < menuItems[this.menuKind].length; ++i) {
                    this.menuScrollX -= this.textWidths[i];
                }
                for (int i = 0; i < this.menuOption; ++i) {
                    this.menuScrollX -= this.textWidths[i];
                }
                this.menuScrollX -= this.textWidths[this.menuOption] / 2 - this.measureText(">") / 2;
                graphics.setColor(-11184811);
                graphics.fillRect(0, 124, screenWidth, screenHeight - 124);
                textFont.tileMap[0] = 4;
                this.drawText(this.menuText, this.menuScrollX, 126, 4);
                textFont.tileMap[0] = 3;
                String string = new StringBuffer().append("<").append(menuItems[this.menuKind][this.menuOption]).toString();
                if (this.menuKind == 1 && this.menuOption == 0) {
                    string = new StringBuffer().append(string).append(toggleLabels[MainClass.instance.soundOn]).toString();
                }
                this.drawText(string, screenWidth / 2 - this.textWidths[this.menuOption] / 2 - this.measureText(">") / 2 - 1, 126, 4);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 124, screenWidth, 1);
            graphics.fillRect(0, 124, 20, screenHeight - 124);
            if (this.pressedKey != 0 && (this.getGameAction(this.pressedKey) == GAME_A || this.getGameAction(this.pressedKey) == GAME_C || this.pressedKey == -7) || this.pressedKey != 0 && this.getGameAction(this.pressedKey) == FIRE) {
                graphics.setColor(-33024);
                graphics.fillRect(1, 125, 18, screenHeight - 124 - 2);
            }
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 20, 124, 20, screenHeight - 124);
            if (this.pressedKey != 0 && (this.getGameAction(this.pressedKey) == GAME_B || this.getGameAction(this.pressedKey) == GAME_D || this.pressedKey == -6) || this.pressedKey != 0 && this.getGameAction(this.pressedKey) == FIRE) {
                graphics.setColor(-33024);
                graphics.fillRect(screenWidth - 19, 125, 18, screenHeight - 124 - 2);
            }
            this.drawText(menuLabels[10], 3, 126, 4);
            this.drawText(menuLabels[10], screenWidth - 17, 126, 4);
        }
    }

    /**
     * Frame 1 draws the page, with title index 12 for names and 29 for codes. Later frames redraw
     * the five boxes 19 pixels apart and highlight menuSelection. On the code screen, resultCode 2
     * or 3 puts its status line over the page.
     */
    private void drawNameEntry(Graphics g, char[] chars) {
        if (frameCounter == 1) {
            int titleIndex = this.menuState == 3 ? 12 : 29;
            this.drawMenuPage(g, (byte)titleIndex, (byte)7, (byte)10);
            this.drawText(menuLabels[titleIndex + 1], screenWidth / 2, 75, 1);
            g.setColor(-33024);
            g.fillRect(40, 110, 96, 20);
            this.drawText("<", 32, 111, 1);
            this.drawText(">", 143, 111, 1);
            this.drawText("^", screenWidth / 2, 93, 1);
            this.drawText("_", screenWidth / 2, 131, 1);
        }
        if (frameCounter > 1) {
            for (int i = 0; i < 5; ++i) {
                int color = -11184811;
                if (i == menuSelection) {
                    color = -33024;
                }
                g.setColor(color);
                g.fillRect(41 + i * 19, 111, 18, 18);
                this.drawText(new String(chars, i, 1), 46 + i * 19, 113, 4);
            }
        }
        if (this.menuState == 4) {
            if (resultCode == 2) {
                this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
                this.drawText(menuLabels[18], screenWidth / 2, 140, 1);
                return;
            }
            if (resultCode == 3) {
                this.drawMenuPage(g, (byte)14, (byte)7, (byte)7);
                this.drawText(menuLabels[19], screenWidth / 2, 140, 1);
            }
        }
    }

    /**
     * Race input only; outside the race the key is ignored.
     */
    protected final void setKey(int key) {
        if (this.gameState == 4) {
            keyCode = (byte)key;
        }
    }

    /**
     * frameCounter 0 makes the next frame redraw the page, even after a key that changed nothing.
     */
    private void handleHelpKey(int key) {
        if (key != 0 && (this.getGameAction(key) == GAME_B || this.getGameAction(key) == GAME_D || key == -6)) {
            this.enterMenu((byte)0, modes[0]);
        } else if (key != 0 && this.getGameAction(key) == UP && this.menuIndex != 0) {
            this.menuIndex--;
        } else if (key != 0 && this.getGameAction(key) == DOWN && this.menuIndex < controlHelp.length - 1) {
            this.menuIndex++;
        }
        frameCounter = 0;
    }

    /**
     * In the menus, DOWN goes to the current screen's handler. Elsewhere, while paused, it selects
     * the second pause option.
     */
    protected final void onKeyDown(int key) {
        if (this.gameState == 1) {
            if (this.menuState == 2) {
                this.handleHelpKey(key);
            } else if (this.menuState == 0) {
                this.handleRecordsKey(key);
            } else if (this.menuState == 3 || this.menuState == 4) {
                this.handleNameEntryKey(key);
            }
            return;
        }
        if (pauseState != 0 && pauseFlag != 1) {
            pauseFlag = 1;
        }
    }

    // Per-frame race logic: start countdown, fuel-out handling and the end of a run.
    private void updateRace() {
        // During the first 40 frames of a live run the car does not move, and the start music
        // begins on frame 1.
        if (frameCounter <= 40 && carOut[currentCar] == 0 && !track.finished) {
            if (frameCounter == 1) {
                this.startIfNeeded(startMusic);
            }
            return;
        }
        if (carOut[currentCar] == 1) {
            // After fuel runs out, the out-of-fuel music starts on frame 4 and the run ends from
            // frame 51. In a two-player game with a car still in, car 0's end hands the stage to
            // car 1 through the stage card, and car 1's end goes to the stage times. Otherwise the
            // score is computed, the record offer may open, and the game returns to the menus.
            if (frameCounter == 4) {
                this.startIfNeeded(fuelOutMusic);
            }
            if (frameCounter > 50) {
                if (playerCount != 1 && (carOut[0] != 1 || carOut[1] != 1)) {
                    if (currentCar == 0) {
                        currentCar++;
                        this.advanceState((byte)3);
                    } else {
                        this.advanceState((byte)9);
                    }
                } else {
                    raceResult = this.computeResult();
                    if (raceResult > MainClass.score) {
                        this.menuState = 5;
                    }
                    this.nextAction = 1;
                }
            }
            return;
        }
        // burnFuel reads track.finished as updated by track.update just before.
        track.update();
        this.updateCameraDelta();
        this.burnFuel();
        if (track.finished) {
            if (frameCounter == 5) {
                this.startIfNeeded(stageEndMusic);
                return;
            }
            // Forty frames after the finish, car 1 takes its turn if it is still in; otherwise the
            // results follow. lastDifficulty is set when car 1 finished after carOut[0] was
            // set, which makes the next stage draw a new variant.
            if (frameCounter > 40) {
                if (playerCount == 2 && currentCar == 0 && carOut[1] == 0) {
                    currentCar++;
                    this.nextAction = 3;
                    return;
                }
                if (currentCar == 1 && carOut[0] == 1) {
                    this.lastDifficulty = 1;
                }
                this.nextAction = 9;
            }
        }
    }

    /**
     * GAME_A, GAME_C or key -7 clears the scores shown on the current page and saves. GAME_B,
     * GAME_D or key -6 returns to the strip, and UP and DOWN change the page.
     */
    private void handleRecordsKey(int key) {
        if (key != 0 && (this.getGameAction(key) == GAME_B || this.getGameAction(key) == GAME_D || key == -6)) {
            this.enterMenu((byte)0, modes[0]);
        } else if (key != 0 && (this.getGameAction(key) == GAME_A || this.getGameAction(key) == GAME_C || key == -7)) {
            if (this.menuIndex == 0) {
                MainClass.resetTopScores();
            } else {
                MainClass.resetLastScore();
            }
            MainClass.instance.saveScores((byte)0);
        } else if (key != 0 && this.getGameAction(key) == UP && this.menuIndex != 0) {
            this.menuIndex--;
        } else if (key != 0 && this.getGameAction(key) == DOWN && this.menuIndex < 1) {
            this.menuIndex++;
        }
        frameCounter = 0;
    }

    /**
     * On the strip, the option moves left and wraps around. Reaching the kind's entry in modes
     * rebuilds the strip through enterMenu. On the name and code screens the key goes to
     * handleNameEntryKey, and in the race it becomes keyCode direction.
     */
    protected final void onKeyLeft(int key, int direction) {
        if (this.gameState == 1) {
            if (this.menuState != 3 && this.menuState != 4) {
                this.menuOption--;
                if (this.menuOption < 0) {
                    this.menuOption = (byte)(menuItems[this.menuKind].length - 1);
                }
                this.menuScrollX += this.textWidths[this.menuOption];
                if (modes[this.menuKind] == this.menuOption) {
                    this.enterMenu(this.menuKind, modes[this.menuKind]);
                }
            } else {
                this.handleNameEntryKey(key);
            }
            return;
        }
        if (this.gameState == 4) {
            keyCode = (byte)direction;
        }
    }

    /**
     * Menu 0 offers the drawRecords screen, the drawInfoMenu pages, a new game (which resets
     * progress and opens menu 2), menu 1, and quit. Menu 2 picks one or two players, each moving
     * from the menus to the first stage card through advanceState(127), or goes back. In menu 1,
     * option 0 flips MainClass.instance.soundOn between 0 and 1 and rebuilds the strip in place.
     * Any other menu 1 option returns to menu 0 and saves.
     */
    private void selectMenuItem() {
        if (this.menuKind == 0) {
            if (this.menuOption == 0) {
                this.showMainMenu();
            } else if (this.menuOption == 1) {
                this.showOptions();
            } else if (this.menuOption == 2) {
                this.resetProgress();
                this.enterMenu((byte)2, modes[2]);
            } else if (this.menuOption == 3) {
                this.enterMenu((byte)1, modes[1]);
            } else if (this.menuOption == 4) {
                MainClass.quit();
            }
            return;
        }
        if (this.menuKind == 2) {
            if (this.menuOption == 0) {
                playerCount = 1;
                this.advanceState((byte)127);
            } else if (this.menuOption == 1) {
                playerCount = 2;
                this.advanceState((byte)127);
            } else if (this.menuOption == 2) {
                this.enterMenu((byte)0, modes[0]);
            }
            return;
        }
        if (this.menuKind == 1) {
            if (this.menuOption == 0) {
                MainClass.instance.soundOn = ~MainClass.instance.soundOn & 1;
                this.enterMenu((byte)1, (byte)127);
                return;
            }
            this.enterMenu((byte)0, modes[0]);
            MainClass.instance.saveScores((byte)0);
        }
    }

    /**
     * Any confirm key (GAME_A to GAME_D, FIRE, or keys -6 and -7) moves from the name screen to
     * the code screen. On the code screen the throw is caught at once, so resultCode ends at 3,
     * and the repaint shows that message before returning to the menus. LEFT and RIGHT move
     * between the five boxes with wraparound. UP and DOWN step the character, wrapping A to Z
     * through '@' and '[', and 0 to 9.
     */
    private void handleNameEntryKey(int key) {
        if (key != 0 && (this.getGameAction(key) == GAME_B || this.getGameAction(key) == GAME_D || key == -6)
                || key != 0 && this.getGameAction(key) == FIRE || key != 0
                && (this.getGameAction(key) == GAME_A || this.getGameAction(key) == GAME_C || key == -7)) {
            if (this.menuState == 3) {
                this.showCodeEntry();
            } else {
                try {
                    resultCode = 2;
                    throw new Exception();
                } catch (Exception e) {
                    resultCode = 3;
                    this.repaint();
                    this.serviceRepaints();
                    this.menuState = 1;
                    this.advanceState((byte)1);
                }
            }
            return;
        }
        if (key != 0 && this.getGameAction(key) == LEFT) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = 4;
            }
            return;
        }
        if (key != 0 && this.getGameAction(key) == RIGHT) {
            menuSelection++;
            if (menuSelection > 4) {
                menuSelection = 0;
            }
            return;
        }
        if (key != 0 && this.getGameAction(key) == UP) {
            if (this.menuState == 3) {
                registerName[menuSelection]--;
                if (registerName[menuSelection] == '@') {
                    registerName[menuSelection] = 'Z';
                }
            } else {
                registerCode[menuSelection]--;
                if (registerCode[menuSelection] < '0') {
                    registerCode[menuSelection] = '9';
                }
            }
            return;
        }
        if (key != 0 && this.getGameAction(key) == DOWN) {
            if (this.menuState == 3) {
                registerName[menuSelection]++;
                if (registerName[menuSelection] == '[') {
                    registerName[menuSelection] = 'A';
                }
                return;
            }
            registerCode[menuSelection]++;
            if (registerCode[menuSelection] > '9') {
                registerCode[menuSelection] = '0';
            }
        }
    }

    /**
     * RIGHT counterpart of onKeyLeft; during the race it sets keyCode 2.
     */
    protected final void onKeyRight(int key, int direction) {
        if (this.gameState == 1) {
            if (this.menuState != 3 && this.menuState != 4) {
                this.menuScrollX -= this.textWidths[this.menuOption];
                this.menuOption++;
                if (this.menuOption > menuItems[this.menuKind].length - 1) {
                    this.menuOption = 0;
                }
                if (modes[this.menuKind] == this.menuOption) {
                    this.enterMenu(this.menuKind, modes[this.menuKind]);
                }
            } else {
                this.handleNameEntryKey(key);
            }
            return;
        }
        if (this.gameState == 4) {
            keyCode = (byte)direction;
        }
    }

    // Advances one frame of game logic.
    private void tick() {
        // A pending transition uses the whole tick: no frame is counted and no logic runs.
        if (this.nextAction != 0) {
            this.advanceState(this.nextAction);
            this.nextAction = 0;
            return;
        }
        if (pauseState == 0) {
            if (this.gameState == 4) {
                // Frame 40 is held while startMusic is current and not back in PREFETCHED. Once it
                // is, pickupMusic is prefetched and counting resumes.
                if (frameCounter == 40) {
                    if (this.isCurrentPlayer(startMusic)) {
                        if (this.isPlayerReady(startMusic)) {
                            this.prefetchPlayer(pickupMusic);
                            frameCounter++;
                        }
                    } else {
                        frameCounter++;
                    }
                } else {
                    frameCounter++;
                }
            } else {
                frameCounter++;
            }
        }
        if (this.menuState == 5 && touchState == 1) {
            this.handleResultKey(this.getKeyCode(GAME_C));
        }
        // The intro starts its music on frame 5 and ends after frame 50, once the music is no
        // longer playing.
        if (this.gameState == 7) {
            if (frameCounter == 5) {
                this.startIfNeeded(introMusic);
            }
            if (frameCounter > 50 && this.isPlayerReady(introMusic)) {
                this.advanceState((byte)127);
            }
            return;
        }
        // Loading runs one load step per tick, then moves to the menus.
        if (this.gameState == 2) {
            if (frameCounter == 1) {
                this.startIfNeeded(loadMusic);
            }
            if (this.loadStep != 0) {
                this.loadGraphics();
            } else {
                System.gc();
                this.advanceState((byte)127);
            }
            return;
        }
        if (this.gameState == 4 && pauseState == 0) {
            this.updateRace();
        }
    }

    /**
     * Acts only when resultCode is 0 or 2. GAME_B, GAME_D, key -6, FIRE, or a pending resultCode 2
     * shows status 1; the thrown exception carries the matching message, so the name screen opens.
     * GAME_A, GAME_C or key -7 returns to the menu strip.
     */
    private void handleResultKey(int key) {
        touchState = 0;
        if (resultCode != 0 && resultCode != 2) {
            return;
        }
        if (key != 0 && (this.getGameAction(key) == GAME_B || this.getGameAction(key) == GAME_D || key == -6)
                || key != 0 && this.getGameAction(key) == FIRE || resultCode == 2) {
            try {
                resultCode = 1;
                this.repaint();
                this.serviceRepaints();
                throw new Exception("User Not Registered");
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().equals("User Not Registered")) {
                    this.showRegister();
                    return;
                }
                resultCode = 6;
                this.repaint();
                this.serviceRepaints();
                this.menuState = 1;
                this.advanceState((byte)1);
                return;
            }
        }
        if (key != 0 && (this.getGameAction(key) == GAME_A || this.getGameAction(key) == GAME_C || key == -7)) {
            this.menuState = 1;
            this.advanceState((byte)1);
        }
    }

    /**
     * In the menus, a repaint runs first while pressedKey is set, so the pressed side box lights
     * before the action. In the race and loading states, FIRE toggles pause, and resuming with the
     * second option highlighted returns to the menus. On the stage card, results, rankings, intro
     * and rally end screens, it moves to the next state.
     */
    protected final void onFire(int key) {
        if (this.gameState == 1) {
            this.repaint();
            this.serviceRepaints();
            if (this.menuState == 1) {
                this.selectMenuItem();
            } else if (this.menuState == 0) {
                this.handleRecordsKey(key);
            } else if (this.menuState != 3 && this.menuState != 4) {
                if (this.menuState == 5) {
                    this.handleResultKey(key);
                } else {
                    this.handleHelpKey(key);
                }
            } else {
                this.handleNameEntryKey(key);
            }
            return;
        }
        if (this.gameState != 3 && this.gameState != 9 && this.gameState != 10 && this.gameState != 7 && this.gameState != 8) {
            if (pauseState == 0 && this.gameState != 7) {
                pauseState = -1;
                pauseFlag = 0;
                return;
            }
            if (pauseState != 0) {
                pauseState = 0;
                if (pauseFlag != 0) {
                    this.nextAction = 1;
                }
            }
            return;
        }
        this.nextAction = 127;
    }

    /**
     * UP is the menu counterpart of onKeyDown; during pause it selects the first option.
     */
    protected final void onKeyUp(int key) {
        if (this.gameState == 1) {
            if (this.menuState == 2) {
                this.handleHelpKey(key);
            } else if (this.menuState == 0) {
                this.handleRecordsKey(key);
            } else if (this.menuState == 3 || this.menuState == 4) {
                this.handleNameEntryKey(key);
            }
            return;
        }
        if (pauseState != 0 && pauseFlag != 0) {
            pauseFlag = 0;
        }
    }

    /**
     * Rightward counterpart of updateBottomStrip. Example: scrollX 21 and deltaX 6 give
     * tileOffsetX 115, 2 columns and map x 136, wrapped at 2560.
     */
    private void updateRightStrip() {
        this.shiftX = -this.deltaX;
        int firstColumn = 8 - this.scrollX % 8;
        this.tileOffsetX = firstColumn + (this.stripStartX - firstColumn) / 8 * 8;
        this.tileColumns = (128 - this.tileOffsetX + 7) / 8;
        this.tileMapX = wrapAdd(this.scrollX, this.tileOffsetX);
    }

    /**
     * Returns 0 to max from a value 0..99 split into buckets of 101 / (max + 1). Example: max 2
     * gives buckets of 33, so 0 to 32 gives 0, 33 to 65 gives 1, and 66 to 99 gives 2; 99 is
     * clamped from 3.
     */
    public static final int randomInt(int max) {
        int value;
        int result;
        if ((result = (value = Math.abs(random.nextInt()) % 100) / (101 / (max + 1))) > max) {
            result = max;
        }
        return result;
    }

    /**
     * One frame: logic, a synchronous repaint, the throttle, then queueing the next frame with
     * callSerially. Once MainClass.gameRunning is false the chain stops.
     */
    public final void run() {
        if (!MainClass.gameRunning) {
            return;
        }
        synchronized (this) {
            this.tick();
            this.repaint();
            this.serviceRepaints();
            this.throttleFrame();
            if (MainClass.instance != null) {
                Display.getDisplay(MainClass.instance).callSerially(this);
            }
        }
    }

    /**
     * A full redraw draws 17 by 15 tiles, which cover the 128 by 112 view plus the partial tiles
     * at its edges, into buffer A and shows it at y 32. Otherwise the last frame is copied
     * shifted, then drawTileMapA fills the vertical strip over all 15 rows. drawTileMapB then
     * fills the horizontal strip over the remaining 17 - tileColumns columns, so the corner is
     * drawn only once.
     */
    private void drawRaceView(Graphics g) {
        this.scrollX = cameraX;
        this.scrollY = cameraY;
        if (this.scrollX >= 2560) {
            this.scrollX -= 2560;
        } else if (this.scrollX < 0) {
            this.scrollX += 2560;
        }
        if (redrawFull) {
            tileGraphicsB = bufferGraphicsA;
            spareScrollGraphics = bufferGraphicsB;
            tileGraphics = bufferGraphicsA;
            spareTileGraphics = bufferGraphicsB;
            tileImage = bufferImageA;
            spareImage = bufferImageB;
            this.drawTileMapB(this.scrollX - this.scrollX % 8, this.scrollY - this.scrollY % 8, 17, 15, -this.scrollX % 8, -this.scrollY % 8, g);
            g.drawImage(tileImage, 0, 32, 20);
            this.swapBuffers();
            redrawFull = false;
            return;
        }
        this.stripStartY = 112 - Math.abs(this.deltaY);
        this.stripStartX = 128 - Math.abs(this.deltaX);
        if (this.deltaX <= 0) {
            this.updateLeftStrip();
            if (this.deltaY <= 0) {
                this.updateTopStrip();
                this.drawLastFrame();
                this.drawTileMapA(this.tileMapX, this.tileMapY, this.tileColumns, 15, this.tileOffsetX, this.tileOffsetY, g);
                this.drawTileMapB(wrapAdd(this.tileMapX, this.tileColumns * 8), this.tileMapY, 17 - this.tileColumns, this.tileRows, this.tileOffsetX + this.tileColumns * 8, this.tileOffsetY, g);
            } else if (this.deltaY > 0) {
                this.updateBottomStrip();
                this.drawLastFrame();
                this.drawTileMapA(this.tileMapX, this.scrollY - this.scrollY % 8, this.tileColumns, 15, this.tileOffsetX, -this.scrollY % 8, g);
                this.drawTileMapB(wrapAdd(this.tileMapX, this.tileColumns * 8), this.tileMapY, 17 - this.tileColumns, this.tileRows, this.tileOffsetX + this.tileColumns * 8, this.tileOffsetY, g);
            } else {
                this.shiftY = 0;
                this.drawLastFrame();
                this.drawTileMapA(this.tileMapX, this.scrollY - this.scrollY % 8, this.tileColumns, 15, this.tileOffsetX, -this.scrollY % 8, g);
            }
        } else if (this.deltaX > 0) {
            this.updateRightStrip();
            if (this.deltaY < 0) {
                this.updateTopStrip();
                this.drawLastFrame();
                this.drawTileMapA(this.tileMapX, this.tileMapY, this.tileColumns, 15, this.tileOffsetX, this.tileOffsetY, g);
                this.drawTileMapB(this.scrollX - this.scrollX % 8, this.tileMapY, 17 - this.tileColumns, this.tileRows, -this.scrollX % 8, this.tileOffsetY, g);
            } else if (this.deltaY > 0) {
                this.updateBottomStrip();
                this.drawLastFrame();
                this.drawTileMapA(this.tileMapX, this.scrollY - this.scrollY % 8, this.tileColumns, 15, this.tileOffsetX, -this.scrollY % 8, g);
                this.drawTileMapB(this.scrollX - this.scrollX % 8, this.tileMapY, 17 - this.tileColumns, this.tileRows, -this.scrollX % 8, this.tileOffsetY, g);
            } else {
                this.shiftY = 0;
                this.drawLastFrame();
                this.drawTileMapA(this.tileMapX, this.scrollY - this.scrollY % 8, this.tileColumns, 15, this.tileOffsetX, -this.scrollY % 8, g);
            }
        } else if (this.deltaY < 0) {
            this.updateTopStrip();
            this.shiftX = 0;
            this.drawLastFrame();
            this.drawTileMapB(this.scrollX - this.scrollX % 8, this.tileMapY, 17, this.tileRows, -this.scrollX % 8, this.tileOffsetY, g);
        } else if (this.deltaY > 0) {
            this.updateBottomStrip();
            this.shiftX = 0;
            this.drawLastFrame();
            this.drawTileMapB(this.scrollX - this.scrollX % 8, this.tileMapY, 17, this.tileRows, -this.scrollX % 8, this.tileOffsetY, g);
        }
        // The clip limits the blit to the view area below y 32.
        g.setClip(0, 32, 128, 112);
        g.drawImage(tileImage, 0, 32, 20);
        // Swapping makes this frame the source of the next frame's copy.
        this.swapBuffers();
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Stage data is loaded first because the start position depends on the stageVariant it picks.
     * The camera is primed and the deltas are cleared, so the first frame does not scroll.
     */
    private void resetRace() {
        this.loadStage(this.currentStage);
        redrawFull = true;
        this.needPanel = true;
        raceResult = 0;
        track.reset(this.startPositions[this.currentStage * 6 + this.stageVariant * 2], this.startPositions[this.currentStage * 6 + this.stageVariant * 2 + 1]);
        this.updateScroll();
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        this.deltaX = 0;
        this.deltaY = 0;
        fuel[currentCar] = 90000;
        this.lastDigit1 = -1;
        this.lastDigit2 = -1;
        this.lastDigit3 = -1;
        showArrow = false;
        raceActive = 0;
    }

    /**
     * True only when player is the one last started or prefetched here.
     */
    final boolean isCurrentPlayer(Player player) {
        if (this.currentPlayer == null) {
            return false;
        }
        if (this.currentPlayer != player) {
            return false;
        }
        return true;
    }

    /**
     * Creates and realizes a MIDI player from a resource. Any failure is dropped, so the result
     * may be null.
     */
    final Player createPlayer(String name) {
        Player player = null;
        try {
            InputStream resource = this.getClass().getResourceAsStream(name);
            player = Manager.createPlayer(resource, "audio/midi");
            player.realize();
        } catch (Exception exception) {}
        return player;
    }

    /**
     * Switching to another player stops and deallocates the old one first, so only one player
     * holds resources. Restarting the current player only calls start.
     */
    final void playPlayer(Player player) {
        try {
            if (player != this.currentPlayer) {
                if (this.currentPlayer != null) {
                    this.currentPlayer.stop();
                    this.currentPlayer.deallocate();
                }
                player.prefetch();
                this.currentPlayer = player;
            }
            player.start();
        } catch (Exception exception) {}
    }

    /**
     * Makes player current and prefetched without starting it. tick uses it to get pickupMusic
     * ready once the start music has finished.
     */
    final void prefetchPlayer(Player player) {
        try {
            if (this.currentPlayer != player) {
                this.stopAndDeallocate(this.currentPlayer);
                this.currentPlayer = player;
                this.currentPlayer.prefetch();
            }
        } catch (Exception exception) {}
    }

    /**
     * Drops the reference without stopping the player.
     */
    final void forgetPlayer() {
        try {
            this.currentPlayer = null;
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    /**
     * stop leaves a started player in PREFETCHED, so both steps run in turn and the player ends in
     * REALIZED. A null player throws inside the try, so nothing happens.
     */
    final void stopAndDeallocate(Player player) {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
        } catch (Exception exception) {}
    }

    /**
     * True when no player or another player is current, or when player is current and in
     * PREFETCHED. A current player in any other state counts as busy. A player that reaches the
     * end of its media returns to PREFETCHED.
     */
    final boolean isPlayerReady(Player player) {
        if (this.currentPlayer == null) {
            return true;
        }
        if (this.currentPlayer != player) {
            return true;
        }
        if (this.currentPlayer.getState() == Player.PREFETCHED) {
            return true;
        }
        return false;
    }

    /**
     * Fills rankings for playerCount cars plus one reference entry with car index 2, then
     * bubble-sorts the times ascending and moves the indexes with them. With count 5, the cars'
     * totals are compared with the sum of scoreLimits up to the current stage. Otherwise each
     * car's stage time is compared with scoreLimits[count]. Example with one player: times {t0,
     * ref} and indexes {0, 2} both swap when t0 > ref.
     */
    private void sortRanks(byte count) {
        int slot;
        if (count == 5) {
            for (slot = 0; slot < playerCount; ++slot) {
                rankings[slot] = totalTimes[slot];
                rankings[slot + 3] = slot;
            }
            rankings[slot] = 0;
            for (int i = 0; i < this.currentStage + 1; ++i) {
                rankings[slot] = rankings[slot] + scoreLimits[i];
            }
        } else {
            for (slot = 0; slot < playerCount; ++slot) {
                rankings[slot] = raceTimes[slot][this.currentStage];
                rankings[slot + 3] = slot;
            }
            rankings[slot] = scoreLimits[count];
        }
        rankings[slot + 3] = 2;
        for (int i = 0; i < playerCount; ++i) {
            for (int j = 0; j < playerCount - i; ++j) {
                if (rankings[j] > rankings[j + 1]) {
                    int time = rankings[j];
                    rankings[j] = rankings[j + 1];
                    rankings[j + 1] = time;
                    int index = rankings[j + 3];
                    rankings[j + 3] = rankings[j + 3 + 1];
                    rankings[j + 3 + 1] = index;
                }
            }
        }
    }

    /**
     * Sums the fontWidths advance of each character. Every character must lie in the font's range,
     * starting at code 32.
     */
    private int measureText(String string) {
        byte[] bytes = string.getBytes();
        int length = string.length();
        int width = 0;
        for (int i = 0; i < length; ++i) {
            width += fontWidths[bytes[i] - 32];
        }
        return width;
    }

    /**
     * Subtracts, with one wrap below 0. Example: 5 - 8 gives 2557.
     */
    public static final int wrapDiff(int value, int delta) {
        int result;
        if ((result = value - delta) < 0) {
            result = result + 2560;
        }
        return result;
    }

    /**
     * All three pairs must be swapped together. tileGraphics, tileGraphicsB and tileImage always
     * name one buffer and the spare trio names the other, so the image drawLastFrame copies
     * is always the last completed frame.
     */
    private void swapBuffers() {
        Graphics g;
        g = tileGraphicsB;
        tileGraphicsB = spareScrollGraphics;
        spareScrollGraphics = g;
        Image image = tileImage;
        tileImage = spareImage;
        spareImage = image;
        g = tileGraphics;
        tileGraphics = spareTileGraphics;
        spareTileGraphics = g;
    }

    /**
     * Upward counterpart of updateLeftStrip, with the exposed strip at the top. Example:
     * scrollY 21 and deltaY -6 give tileOffsetY -5, 2 rows and map y 16.
     */
    private void updateTopStrip() {
        this.shiftY = -this.deltaY;
        this.tileOffsetY = -this.scrollY % 8;
        this.tileRows = (-this.tileOffsetY - this.deltaY + 7) / 8;
        this.tileMapY = this.scrollY + this.tileOffsetY;
    }

}
