/*
 * Simulates and draws the player's car on a top-down stage. update() works in a fixed order each
 * frame: tile probing, reactions to direction tiles, charge meters, slides and steering,
 * acceleration, smoke and ramp jumps. It then commits the move and runs the track script against
 * the new position. Heading is a 0–319 accumulator binned into 32 directions (lane), and velocity
 * is rebuilt from it through DakarCanvas.cosTable, with positions in 16.16 fixed point. Much state
 * lives in DakarCanvas statics (key code, camera, stage tables, fuel). draw(), drawSmoke() and
 * drawHud() only render what the last update left.
 */
package dakar;

import javax.microedition.lcdui.Graphics;

/**
 * Holds all per-car motion state. reset() sets the heading, speed, map cell and script cursor that
 * update() relies on. scriptPos, slots and tileCodes are static, so every Car instance shares one
 * copy of each.
 */
public final class Car implements GameConstants {

    /* read position inside the authored track script */
    public static short scriptPos;

    /* heading frame of the body and the frame actually drawn */
    public byte baseFrame;

    /**
     * Direction index 0–31 used for offset and sprite-table lookups. draw() rewrites it from
     * baseFrame on every call. During a mode 1 spin it becomes a frameIndex entry, which drawSmoke
     * and checkPickups then also read.
     */
    public byte frame;

    /* fixed-point world position */
    public int posX;

    /**
     * posX and posY are 16.16 fixed point, so posX >> 16 is the world pixel used by tile probes
     * and script tests. The cell-move record shifts posX by 2560 << 16 when it wraps x.
     */
    public int posY;

    /**
     * Screen position of the body origin, read by draw() and drawSmoke(). This class only reads
     * it, and every draw adds 32 to the y value.
     */
    public short drawX;

    public short drawY;

    /* heading accumulator in tenths of a frame step */
    public short steerAccum;

    /**
     * steerAccum runs 0–319 and maps to the 32 headings as (steerAccum + 5) / 10, so each heading
     * spans ten units. prevSteer is only ever set equal to it, on reset and on spin recovery.
     */
    public short prevSteer;

    /**
     * Set by the finish record. From then on steering keys are ignored, braking removes 2200 a
     * frame down to 0, smoke is cleared and runTrackScript does nothing.
     */
    public boolean finished;

    /**
     * Scalar speed. Velocity is speed times the heading's cosTable pair divided by 1024, and
     * syncSpeed re-derives speed from that velocity each frame. Tier 0 caps it at 15360.
     */
    public short speed;

    /**
     * True while a direction-tile reaction runs. It blocks steering, slides, acceleration and
     * braking until updateSpin clears it.
     */
    public boolean busy;

    /**
     * Kind of reaction while busy. Mode 1 is the stepped spin paced by stepLimit, spinIndex and
     * jumpTimer; mode 2 is a short knock held by recoverTimer. updateSpin sets it back to 0.
     */
    public byte mode;

    /**
     * Slide state read by updateSkid: 0 is none, 1 means the heading is turning while the drawn
     * frame lags, 2 means the drawn frame is turning back to the heading.
     */
    public byte skidState;

    /**
     * A ramp jump is in progress. updateBoost advances it through gainStep, and updateAcceleration
     * brakes by brakeForce while it lasts.
     */
    public boolean boosting;

    /**
     * Marks the second, smaller hop that follows a jump when speed is still above 7680; draw then
     * reads stepOffsetsB instead of stepOffsetsA.
     */
    public boolean boostPhase;

    /**
     * Holds a jump at its peak. While set, updateBoost counts timer down instead of advancing
     * gainStep.
     */
    public boolean pauseFlag;

    /**
     * Ramp kind chosen inside checkBoostPad: 1 when tile 19 dominates, otherwise 2. It is cleared
     * to 0 again before that method returns.
     */
    public short dirFlag;

    /**
     * Index 0–3 into speedTable. tierUp and tierDown clamp it, and every change rewrites maxSpeed.
     */
    public byte tierIndex;

    /**
     * Maximum speed per tier. Higher tiers cap lower, so raising the tier slows the car, and
     * updateAcceleration brakes it down to the new cap.
     */
    public static final short[] speedTable = {15360, 12800, 11520, 10240};

    /**
     * Counts frames spent on the ground on tile code 2, up to 40. Reaching 40 raises the tier; a
     * pickup of type 1 or 4 empties it.
     */
    public int chargeA;

    /**
     * Counts down from 200 after a type 4 pickup. While it is nonzero chargeA cannot grow, and
     * reaching 0 requests the grey HUD icon through flashF.
     */
    public short cooldownB;

    /**
     * Grows by chargeGain each frame while cooldownA is 0, capped at 650. Reaching 650 raises the
     * tier.
     */
    public int chargeB;

    /**
     * Counts down from 150 after a type 3 pickup. While it is nonzero chargeB cannot grow; at 0
     * flashE requests the grey icon.
     */
    public short cooldownA;

    /**
     * Grows on each direction-tile reaction, by more at higher speed. At 250 or more,
     * updateCharges clamps it and raises the tier once.
     */
    public int chargeC;

    /* chargeC has filled and raised the tier */
    public boolean chargeCFull;

    /**
     * Counts down from 200 after a type 5 pickup. While it is nonzero, direction tiles add nothing
     * to chargeC.
     */
    public short cooldownC;

    /**
     * HUD event codes that drawHud reads and then clears: 1 draws the coloured icon, 2 the grey
     * one, 0 nothing. flashB, flashC and flashD report the three meters; flashE, flashF and flashA
     * report the three cooldowns.
     */
    public byte flashB;

    public byte flashC;

    public byte flashD;

    public byte flashE;

    public byte flashF;

    public byte flashA;

    /* pickups spawned from the track script: token, x, y */
    public static short[][] slots = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

    /**
     * Per-direction (x, y) offsets from the car position to the body sprite's corner, two entries
     * per heading 0–31. probeTiles and spawnSmoke use the same pairs, so tile samples and smoke
     * follow the drawn body.
     */
    public static final byte[] frameOffsets = {-5, -11, -5, -11, -6, -12, -6, -12, -8, -12, -9, -12, -9, -12, -10,
            -11, -10, -11, -12, -10, -12, -7, -12, -6, -12, -4, -12, -4, -12, -3, -11, -3, -10, -3, -9, -3, -8, -3, -8,
            -3, -8, -3, -7, -3, -7, -3, -6, -2, -5, -3, -4, -3, -3, -3, -3, -4, -3, -4, -3, -6, -3, -7, -3, -10};

    /**
     * Extra (x, y) shift added to frameOffsets when drawing the shadow, two entries per frame.
     */
    public static final byte[] frameShifts = {1, 3, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, -1, 3, 1, 0, 0, 0, 0,
            -1, 0, -2, 0, -1, 0, -1, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, -1, 0, 0, 0, -1, 0, -1, 1, 0, 0, 0, -1, 0, -1,
            1, -2, 0, -1, 0, 0, 0, 0};

    /**
     * Acceleration gain per step, indexed by reboostIndex / 3 (0–9). reboostIndex climbs each
     * accelerating frame, so the gains rise along the table up to 650.
     */
    public static final short[] cellIndex = {8, 12, 18, 27, 42, 73, 128, 225, 393, 650};

    /**
     * Speed removed per braking frame, indexed by brakeIndex. brakeIndex grows by one each frame
     * and stops at 9, so holding the brake slows harder over time.
     */
    public static final short[] brakeTable = {400, 640, 820, 1200, 1500, 1800, 2200, 2636, 3000, 3400};

    /**
     * Per-direction wheel points for smoke, added to frameOffsets. This table places one wheel and
     * shotOffsetsB the other.
     */
    public static final byte[] shotOffsetsA = {9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2,
            5, 1, 4, 1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7,
            14, 5, 14, 4, 13, 4, 12, 3, 10, 3};

    public static final byte[] shotOffsetsB = {14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7,
            1, 9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11,
            11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7};

    /**
     * Priority per tile code. probeTiles keeps the highest-weighted of its four samples, so any
     * direction tile (weight 10) beats a ramp (3), which beats codes 1 and 2.
     */
    public static final byte[] tileWeight = {0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
            3, 3, 10};

    /**
     * One row per sector slot 0–7, giving the body frame and transform code for a mode 2 knock:
     * the first pair when side is 1, the second pair when side is 2.
     */
    public static final short[][] turnFrames = {{19, 6, 19, 1}, {17, 6, 17, 6}, {19, 3, 19, 6}, {17, 3, 17, 2},
            {19, 5, 19, 2}, {17, 5, 17, 7}, {19, 0, 19, 7}, {17, 0, 17, 1}};

    /**
     * Spin frame per sector slot: entry slot*2 when side is 1, otherwise slot*2+1. During mode 1,
     * draw uses it for the offsets and the shadow.
     */
    public static final byte[] frameIndex = {8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20};

    /* main visual path while turning normally */
    public static final short[][] turnSprites = {{19, 3, 20, 3, 20, 6, 19, 6}, {19, 7, 20, 7, 20, 0, 19, 0},
            {17, 1, 18, 1, 18, 0, 17, 0}, {17, 3, 18, 3, 18, 2, 17, 2}, {19, 5, 20, 5, 20, 2, 19, 2},
            {19, 1, 20, 1, 20, 6, 19, 6}, {17, 5, 18, 5, 18, 7, 17, 7}, {17, 6, 18, 6, 18, 6, 17, 6},
            {19, 0, 20, 0, 20, 7, 19, 7}, {19, 6, 20, 6, 20, 3, 19, 3}, {17, 0, 18, 0, 18, 1, 17, 1},
            {17, 2, 18, 2, 18, 3, 17, 3}, {19, 6, 20, 6, 20, 1, 19, 1}, {19, 2, 20, 2, 20, 5, 19, 5},
            {17, 6, 18, 6, 18, 6, 17, 6}, {17, 7, 18, 7, 18, 5, 17, 5}};

    /**
     * Three entries per speed level from boostLevel: frames per spin step (stepLimit), steps
     * before the spin ends (finishLimit), and the divisor that turns speed into per-frame loss.
     * Example at level 3: 1, 20 and 30, so a speed of 13000 loses 433 a frame.
     */
    public static final byte[] phaseTable = {2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30};

    /**
     * Shadow bob indexed by gainStep, made of four 8-entry arcs peaking at 12, 8, 4 and 4.
     * boostLevel starts gainStep at 0, 8, 16 or 24, so a faster jump or spin uses a higher arc.
     */
    public static final byte[] stepOffsetsA = {0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2,
            1, 0, 1, 2, 3, 4, 3, 2, 1};

    /**
     * Bob for the second hop, indexed by gainStep 0–3.
     */
    public static final byte[] stepOffsetsB = {0, 2, 3, 2};

    /**
     * Heading demanded by direction tiles 3–18, indexed by code - 3. matchTileLane uses laneTableB
     * when the lane is 4–20 and this table otherwise. The two tables differ only at indexes 6 and
     * 7.
     */
    public static final byte[] laneTableA = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};

    public static final byte[] laneTableB = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};

    /**
     * Four tile codes sampled by probeTiles: the base tile, the one to its right, the one below,
     * and the one below-right.
     */
    public static byte[] tileCodes = new byte[4];

    /**
     * Car sprite frame and transform code per heading 0–31. Entries use frames 0–16 only, and the
     * remaining headings reuse those frames with transform 0 or 2.
     */
    public static final short[][] frameTable = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 2}, {2, 2}, {1, 2},
            {0, 2}, {16, 2}, {15, 2}, {14, 2}, {13, 2}, {12, 2}, {11, 2}, {10, 2}, {9, 2}, {8, 2}, {7, 2}, {6, 2},
            {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {16, 0}};

    /**
     * Shadow sprite frame and transform code per heading 0–31.
     */
    public static final short[][] spriteTable = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 2}, {2, 2}, {1, 2},
            {0, 2}, {1, 5}, {2, 5}, {3, 5}, {4, 5}, {3, 7}, {2, 7}, {1, 7}, {0, 3}, {1, 3}, {2, 3}, {3, 3}, {4, 1},
            {3, 1}, {2, 1}, {1, 1}, {0, 1}, {1, 6}, {2, 6}, {3, 6}, {4, 6}, {3, 4}, {2, 4}, {1, 4}};

    /**
     * Squared-distance ring limits, three per curve type (typeIndex). updateGuide places the car
     * in ring 0–3 by the first limit it is below.
     */
    public static final int[] distThresholds = {2304, 4096, 6400, 6400, 9216, 12544, 30976, 36864, 43264};

    /**
     * Ascending bounds on dy * 256 / dx. Each bound the slope reaches moves updateGuide two
     * entries further along directionTable.
     */
    public static final short[] slopeLimits = {25, 78, 137, 210, 312, 479, 844, 2599, 32767};

    /**
     * Four quadrant blocks of 18 entries, starting at 0, 18, 36 and 54. Inside a block, pairs
     * follow the slope bins, and each pair holds the heading for curveFlag 0 and then for
     * curveFlag 1.
     */
    public static final byte[] directionTable = {16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24,
            16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27,
            11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24};

    /**
     * Canvas used for sprite drawing and music.
     */
    private DakarCanvas game;

    /**
     * 0 is free driving toward laneTarget. 1 means inside a curve, where updateGuide picks the
     * steering rate. 2 means a lane record arrived during a curve, so slides are bounded around
     * laneBase until the slide ends and updateGuide returns this to 0.
     */
    private byte trackState;

    /**
     * Set by the key-dependent curve record. While it is set, or a branch record is pending,
     * updateGuide gives rate 8 instead of 3 when the player steers into the curve.
     */
    private byte layerFlag;

    /**
     * 16.16 per-frame displacement. updateVelocity rebuilds it whenever speed or lane changes, and
     * update adds it to posX/posY once per frame.
     */
    private int velX;

    private int velY;

    /**
     * Integer parts of velX/velY, taken before this frame's physics. spawnSmoke uses two thirds of
     * them as the particle drift.
     */
    private short velXHigh;

    private short velYHigh;

    /**
     * Heading 0–31 that drives velocity. baseFrame is the drawn frame, which may lag or lead it
     * during slides.
     */
    private byte lane;

    /**
     * Heading set by the lane record. It bounds slides in trackState 2 and becomes laneTarget when
     * the curve ends.
     */
    private byte laneBase;

    /**
     * Heading that updateSteering turns back toward, by 7 units a frame, when no key is held and
     * no curve is active.
     */
    private byte laneTarget;

    /**
     * Steering increment in accumulator tenths: 4 outside curves, otherwise the aiChoice computed
     * on the previous frame.
     */
    private byte steerStep;

    /**
     * Rate chosen by updateGuide after the move and used as steerStep on the next update. A value
     * of 0 stops both key steering and slide turning.
     */
    private byte aiChoice;

    /**
     * Curve side. 0 reads even directionTable entries and measures with distancePlus; 1 reads odd
     * entries and measures with distanceMinus.
     */
    private byte curveFlag;

    private byte typeIndex;

    /**
     * Curve centre on the diagonal axes (y + x and y - x), already offset by the cell origin. Cell
     * wraps shift these values by ±2560.
     */
    private short targetX;

    private short targetY;

    /**
     * Side of the current slide: 1 when started with key code 2 (heading stepped down), 2 when
     * started with key code 1 (heading stepped up).
     */
    private byte wasSlip;

    /**
     * Advance accumulators for downward and upward slides. Each time one reaches 4 while the frame
     * is close enough, stepCount grows by one.
     */
    private byte sideAccumA;

    private byte sideAccumB;

    /**
     * How many directions the drawn frame sits away from the heading during a slide.
     */
    private byte stepCount;

    /**
     * Frames the jump stays paused at its peak, set from the jump level minus one.
     */
    private byte timer;

    /**
     * Per-frame speed loss during a jump, set to 64 when the jump starts.
     */
    private short brakeForce;

    /**
     * Shake value used on the last draw. With chargeA full and the car off tile 2, the body
     * alternates between 0 and 1 starting from it.
     */
    private byte phase;

    /* smoke particles: token, x, y, dx, dy */
    private short[][] bullets = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};

    /**
     * Index into brakeTable. It resets to 0 whenever the car accelerates or holds speed without
     * drifting.
     */
    private byte brakeIndex;

    /**
     * Step through cellIndex times three, in the range 0–27. Zero means the start is recomputed
     * from speed at the next acceleration, and every braking frame forces that.
     */
    private byte reboostIndex;

    /**
     * Current cap from speedTable. Speed above it is braked and speed below it is accelerated.
     */
    private short maxSpeed;

    /**
     * Set by updateGuide when the heading is more than two steps off the wanted curve heading and
     * the player is not steering. On the next frame it blocks acceleration, and applySlipPenalty
     * slows the car.
     */
    private boolean drifting;

    /**
     * Highest-priority tile code under the car, from probeTiles. nextTurnTile may replace it with
     * another sampled direction tile.
     */
    private byte currentTile;

    /**
     * Direction tile that started the current reaction, so the same tile does not retrigger while
     * busy.
     */
    private byte lastTile;

    /**
     * Sample index from which nextTurnTile resumes its search.
     */
    private byte nextIndex;

    /**
     * Heading a direction tile demands, reversed by 16 for a head-on hit. It becomes lane once the
     * reaction starts.
     */
    private byte candidateLane;

    /**
     * Set when a tile hits the car while a mode 1 spin is already running. The spin then continues
     * from spinIndex instead of restarting.
     */
    private boolean turnChained;

    /**
     * Spin step 0–3, selecting a column of turnSprites.
     */
    private byte spinIndex;

    /**
     * Turn direction taken from the last unchained reaction: 1 when the new heading is 16 or more
     * steps up, otherwise 2.
     */
    private byte side;

    /**
     * Sector 0–7 of the new heading, four headings per sector.
     */
    private byte frameSlot;

    /**
     * Transform code for the body sprite during a reaction.
     */
    private short spriteCode;

    /**
     * Frames per spin step; it grows by one every eight steps.
     */
    private byte stepLimit;

    /**
     * Step count at which the spin ends.
     */
    private byte finishLimit;

    /**
     * Speed removed on each spin frame.
     */
    private short stepSpeed;

    /**
     * Frames to wait after a spin stops before the car is restored. While nonzero it also stops
     * updateSpin from stepping the spin.
     */
    private byte jumpTimer;

    private byte stepCounter;

    private byte stepTotal;

    /**
     * saveLane, saveX, saveY and savePos form the restart point written by the save record and
     * used after a spin; saveX and saveY are world pixels.
     */
    private byte saveLane;

    private short saveX;

    private short saveY;

    private short savePos;

    /**
     * Shared animation counter for jump and spin bob. Several checks treat gainStep % 8 == 0 as
     * being on the ground, so pickups, smoke and chargeA only act then.
     */
    private byte gainStep;

    /**
     * Frames left in a mode 2 knock.
     */
    private byte recoverTimer;

    /**
     * Per-frame chargeB income, computed by updateAcceleration: reboostIndex / 3 while
     * accelerating, 1 at top speed, and 0 when braking, drifting, reacting or jumping.
     */
    private byte chargeGain;

    /**
     * Origin of the current 512 by 256 cell in unwrapped world x and y. Script coordinates are
     * stored relative to it.
     */
    private short cellX;

    private short cellY;

    /**
     * Block id of the current cell from stageLayout. It indexes DakarCanvas.lineStarts to find the
     * cell's script.
     */
    private short mapCell;

    /**
     * A branch record was seen, so runTrackScript also tests the alternate record at scriptPos +
     * 2.
     */
    private boolean hasBranch;

    /**
     * Set to 1 by a branch record and to 0 by lane and curve records. A value of 1 changes how
     * updateSkid and updateGuide respond.
     */
    private byte branchCount;

    /**
     * Current record pair: probeBits holds the axis and limit, and word holds the opcode and
     * flags. isPastLimit reads word directly.
     */
    private short probeBits;

    private short word;

    /**
     * Entry mark from the last cell move (bits 3–7 of its word), compared by the skip record.
     * reset sets it to 16.
     */
    private byte rowMark;

    /**
     * Column 0–4, and row times 5, of the current cell in stageLayout and stageItems.
     */
    private short colIndex;

    private short rowIndex;

    /* cell offsets (x, y pairs) used when the script moves to a neighbouring cell */
    private final short[] wrapOffsets = {-512, 256, -512, 0, -512, -256, 0, -256, 512, -256, 512, 0, 512, 256, 0,
            256};

    public Car(DakarCanvas game) {
        this.game = game;
    }

    /*
     * Start-of-race setup.
     */
    public final void reset(short x, short y) {
        // The cell is set first because the script cursor reads lineStarts[mapCell], which setCell
        // computes. Heading 16 gives steerAccum 160, and updateVelocity with speed 0 zeroes velX
        // and velY. scriptPos and slots are static, so this rewinds the script and pickups for
        // every Car.
        setCell(x, y);
        scriptPos = DakarCanvas.lineStarts[mapCell];
        rowMark = 16;
        posX = x << 16;
        posY = y << 16;
        frame = 16;
        baseFrame = 16;
        lane = 16;
        laneBase = 16;
        laneTarget = 16;
        steerAccum = (short) (lane * 10);
        prevSteer = steerAccum;
        speed = 0;
        cooldownC = 0;
        flashA = 0;
        cooldownA = 0;
        flashE = 0;
        flashF = 0;
        cooldownB = 0;
        chargeC = 0;
        chargeCFull = false;
        chargeB = 0;
        chargeA = 0;
        flashD = 0;
        flashB = 0;
        flashC = 0;
        mode = 0;
        skidState = 0;
        currentTile = 0;
        busy = false;
        turnChained = false;
        dirFlag = 0;
        // maxSpeed has to match speedTable[tierIndex]; both are set here to tier 0.
        maxSpeed = 15360;
        tierIndex = 0;
        updateVelocity();
        finished = false;
        hasBranch = false;
        boostPhase = false;
        boosting = false;
        pauseFlag = false;
        gainStep = 0;

        /* smoke and pickups always reset on race start */
        for (int i = 0; i < 4; i++) {
            bullets[i][0] = 0;
            slots[i][0] = 0;
        }
    }

    /*
     * Per-frame car update invoked from the main game task.
     */
    public final void update() {
        /* update stage state and tile probes */
        probeTiles();
        // updateSpin runs before checkTurnTiles, so a finished knock or spin clears busy before
        // new tiles are examined. probeTiles has just sampled tiles at the position committed on
        // the previous frame.
        updateSpin();
        checkTurnTiles();
        // The steering rate is fixed at 4 outside curves. Inside one, it is the aiChoice that
        // updateGuide computed at the end of the previous update.
        if (trackState == 0) {
            steerStep = 4;
        } else {
            steerStep = aiChoice;
        }
        // updateCharges reads the chargeGain left by the previous frame's updateAcceleration.
        updateCharges();
        // Integer velocity is captured before steering and acceleration change velX, so smoke
        // drifts with last frame's motion.
        velXHigh = (short) (velX >> 16);
        velYHigh = (short) (velY >> 16);
        // Speed is re-derived from velocity here, so integer rounding in updateVelocity carries
        // into speed every frame.
        syncSpeed();
        updateSkid();
        updateSteering();
        updateAcceleration();
        updateSmoke();
        // applySlipPenalty reads drifting as set by the previous frame's updateGuide.
        applySlipPenalty();
        // updateBoost runs before checkBoostPad, so a jump started this frame only advances on the
        // next update.
        updateBoost();
        checkBoostPad();
        spawnSmoke();

        /* commit the resolved motion */
        posX += velX;
        posY += velY;
        // updateGuide reads the committed position and produces aiChoice and drifting for the next
        // frame.
        updateGuide();
        checkPickups();

        /* finally resolve the authored track script */
        runTrackScript();
    }

    /*
     * Draws the player sprite and its shadow.
     */
    public final void draw() {
        // Priority order is reaction (busy), then jump, then normal driving. Every branch draws
        // the shadow first and the body over it, both 32 pixels below drawY.
        frame = baseFrame;

        /* spinning replaces the normal frame selection */
        if (busy) {
            byte bob;
            // In a spin, the offset frame comes from frameIndex by sector and side, while the body
            // keeps the baseFrame and spriteCode set by setTurnFrame. The shadow bobs by
            // stepOffsetsA[gainStep] unless the car has stopped.
            if (mode == 1) {
                if (side == 1) {
                    frame = frameIndex[frameSlot * 2];
                } else {
                    frame = frameIndex[frameSlot * 2 + 1];
                }
                bob = stepOffsetsA[gainStep];
                if (speed == 0) {
                    bob = 0;
                }
            } else {
                // A mode 2 knock takes frameSlot * 4 (one of 0, 4, …, 28) for the offsets and adds
                // no bob.
                frame = (byte) (frameSlot * 4);
                bob = 0;
            }
            game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.shadowSprite, spriteTable[frame][0],
                    drawX + frameOffsets[frame * 2] + frameShifts[frame * 2] + bob,
                    drawY + 32 + frameOffsets[frame * 2 + 1] + frameShifts[frame * 2 + 1] + bob, 0,
                    spriteTable[frame][1]);
            game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.carSprite, baseFrame,
                    drawX + frameOffsets[frame * 2], drawY + 32 + frameOffsets[frame * 2 + 1], 0,
                    spriteCode);
            return;
        }

        /* boosting bounces the shadow */
        if (boosting) {
            byte bob;
            // The bob is added to the shadow only, separating it from the body as the jump rises.
            if (boostPhase) {
                bob = stepOffsetsB[gainStep];
            } else {
                bob = stepOffsetsA[gainStep];
            }
            game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.shadowSprite, spriteTable[baseFrame][0],
                    drawX + frameOffsets[baseFrame * 2] + frameShifts[baseFrame * 2] + bob,
                    drawY + 32 + frameOffsets[baseFrame * 2 + 1] + frameShifts[baseFrame * 2 + 1] + bob,
                    0, spriteTable[baseFrame][1]);
            game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.carSprite, frameTable[baseFrame][0],
                    drawX + frameOffsets[baseFrame * 2],
                    drawY + 32 + frameOffsets[baseFrame * 2 + 1], 0, frameTable[baseFrame][1]);
            return;
        }

        /* normal driving with a random body shake */
        game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.shadowSprite, spriteTable[baseFrame][0],
                drawX + frameOffsets[baseFrame * 2] + frameShifts[baseFrame * 2],
                drawY + 32 + frameOffsets[baseFrame * 2 + 1] + frameShifts[baseFrame * 2 + 1], 0,
                spriteTable[baseFrame][1]);
        byte shake;
        // A shake lifts the body by one pixel. On tile 2 the random threshold is one lower, so the
        // test passes at least as often there.
        if (DakarCanvas.randomInt(5) >= (currentTile == 2 ? 4 : 5) && speed != 0) {
            shake = 1;
        } else {
            shake = 0;
        }
        // A full chargeA off tile 2 replaces the random shake with a steady alternation. phase
        // holds the previous draw's value, so the body goes 0, 1, 0, 1.
        if (currentTile != 2 && chargeA >= 40) {
            shake = (byte) (phase ^ 1);
        }
        // No shake once finished, or when the canvas marks the current car as out.
        if (finished || DakarCanvas.carOut[DakarCanvas.currentCar] == 1) {
            shake = 0;
        }
        phase = shake;
        game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.carSprite, frameTable[baseFrame][0],
                drawX + frameOffsets[baseFrame * 2],
                drawY + 32 + frameOffsets[baseFrame * 2 + 1] - shake, 0, frameTable[baseFrame][1]);
    }

    /*
     * Draws active smoke sprites. The low bits of the stored token select
     * the frame.
     */
    public final void drawSmoke() {
        // Only active particles (bit 15 set) are drawn, with frame token & 0x3fff. During a mode 1
        // spin each one is drawn at the car's own position; otherwise its stored world position is
        // made screen-relative with the camera.
        for (int i = 0; i < 4; i++) {
            if ((bullets[i][0] & 0x8000) != 0) {
                if (mode == 1) {
                    game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.smokeSprite, bullets[i][0] & 0x3fff,
                            drawX + frameOffsets[frame * 2], drawY + frameOffsets[frame * 2 + 1] + 32, 0, 0);
                } else {
                    game.drawSpriteFrame(DakarCanvas.screenGraphics, DakarCanvas.smokeSprite, bullets[i][0] & 0x3fff,
                            bullets[i][1] - DakarCanvas.cameraX, bullets[i][2] - DakarCanvas.cameraY, 0, 0);
                }
            }
        }
    }

    /*
     * Draws the equipment icons whose state changed and blinks the icons
     * whose cooldown is running out.
     */
    public final void drawHud(Graphics graphics) {
        // Each icon is drawn only when its flash code or countdown asks, and each code is cleared
        // after reading, so one change draws once. The three cooldown icons share x 66 and are
        // drawn in the order cooldownA, cooldownB, cooldownC.
        if (flashC == 1) {
            drawHudIcon((byte) 5, (short) 25, graphics);
        } else if (flashC == 2) {
            drawHudIcon((byte) 1, (short) 25, graphics);
        }
        flashC = 0;
        if (flashB == 1) {
            drawHudIcon((byte) 4, (short) 7, graphics);
        } else if (flashB == 2) {
            drawHudIcon((byte) 0, (short) 7, graphics);
        }
        flashB = 0;
        if (flashD == 1) {
            drawHudIcon((byte) 6, (short) 43, graphics);
        } else if (flashD == 2) {
            drawHudIcon((byte) 2, (short) 43, graphics);
        }
        flashD = 0;
        if (flashE == 1) {
            drawHudIcon((byte) 7, (short) 66, graphics);
        } else if (flashE == 2) {
            drawHudIcon((byte) 3, (short) 66, graphics);
        } else if (cooldownA != 0 && cooldownA < 30) {
            /* countdown flash */
            if (DakarCanvas.frameCounter % 8 == 0) {
                // In the last 29 frames of a cooldown, the icon alternates every 4 frames
                // (frameCounter % 8 equal to 0 and 4). At the finish it stays colored.
                drawHudIcon((byte) 7, (short) 66, graphics);
            } else if (DakarCanvas.frameCounter % 8 == 4 && !finished) {
                drawHudIcon((byte) 3, (short) 66, graphics);
            }
        }
        flashE = 0;
        if (flashF == 1) {
            drawHudIcon((byte) 8, (short) 66, graphics);
        } else if (flashF == 2) {
            drawHudIcon((byte) 3, (short) 66, graphics);
        } else if (cooldownB != 0 && cooldownB < 30) {
            if (DakarCanvas.frameCounter % 8 == 0) {
                drawHudIcon((byte) 8, (short) 66, graphics);
            } else if (DakarCanvas.frameCounter % 8 == 4 && !finished) {
                drawHudIcon((byte) 3, (short) 66, graphics);
            }
        }
        flashF = 0;
        if (flashA == 1) {
            drawHudIcon((byte) 9, (short) 66, graphics);
        } else if (flashA == 2) {
            drawHudIcon((byte) 3, (short) 66, graphics);
        } else if (cooldownC != 0 && cooldownC < 30) {
            if (DakarCanvas.frameCounter % 8 == 0) {
                drawHudIcon((byte) 9, (short) 66, graphics);
            } else if (DakarCanvas.frameCounter % 8 == 4 && !finished) {
                drawHudIcon((byte) 3, (short) 66, graphics);
            }
        }
        flashA = 0;
    }

    /*
     * Runs the authored track script records that the car has crossed.
     */
    public final void runTrackScript() {
        // Each record is a probe short followed by a word. The probe is tested against the
        // position committed this frame. If the line is crossed, words run from scriptPos, each
        // handler advancing through advanceScript, until a record ends the run. Cell moves replace
        // scriptPos with the new cell's start.
        if (!finished) {
            /* world coordinates plus the two diagonal axes */
            short x = (short) (posX >> 16);
            short y = (short) (posY >> 16);
            // The diagonal axes let records test lines at 45 and 135 degrees: axis45 follows x + y
            // and axis135 follows y - x.
            short axis45 = (short) (y + x);
            short axis135 = (short) (y - x);

            /* primary record first */
            probeBits = DakarCanvas.lineData[scriptPos];
            // word has to be loaded before testRecord, because isPastLimit reads its sign bit.
            word = DakarCanvas.lineData[scriptPos + 1];
            if (!testRecord(x, y, axis45, axis135)) {
                /* fall back to the alternate record */
                if (!hasBranch) {
                    return;
                }
                probeBits = DakarCanvas.lineData[scriptPos + 2];
                word = DakarCanvas.lineData[scriptPos + 3];
                if (!testRecord(x, y, axis45, axis135)) {
                    return;
                }
                // Moving two shorts on makes the loop below read the alternate record's word at
                // scriptPos + 1.
                scriptPos += 2;
            }

            /* execute records until one stops the run */
            boolean done = false;
            // A branch applies only to the record right after it. It is cleared before execution,
            // and only the branch opcode sets it again.
            hasBranch = false;
            while (!done) {
                word = DakarCanvas.lineData[scriptPos + 1];
                // Bits 8–12 hold the opcode. When bits 13 and 14 are both clear, the handler ends
                // the run through advanceScript; when they equal exactly 0x4000, the word is a
                // terminator that skips two shorts.
                short op = (short) (word & 0x1f00);
                if ((word & 0x6000) == 16384) {
                    scriptPos += 2;
                    done = true;
                } else if (op == 512) {
                    layerFlag = 0;
                    branchCount = 0;
                    // The lane record sets the heading that bounds slides, and during a curve it
                    // moves trackState to 2.
                    laneBase = (byte) (word & 0xff);
                    if (trackState == 1) {
                        trackState = 2;
                    }
                    done = advanceScript(word, (short) 2);
                } else if (op == 768) {
                    /* curve target for steering assistance */
                    layerFlag = 0;
                    branchCount = 0;
                    trackState = 1;
                    typeIndex = (byte) (word & 3);
                    // Bit 7 picks the curve side. Targets are stored relative to the cell, so
                    // adding cellY + cellX and cellY - cellX turns them into absolute axis45 and
                    // axis135 values.
                    if ((word & 0x80) == 0) {
                        curveFlag = 0;
                    } else {
                        curveFlag = 1;
                    }
                    targetX = (short) (DakarCanvas.lineData[scriptPos + 2] + (cellY + cellX));
                    targetY = (short) (DakarCanvas.lineData[scriptPos + 3] + (cellY - cellX));
                    done = advanceScript(word, (short) 4);
                } else if (op == 3328) {
                    /* curve whose target depends on the held key */
                    trackState = 1;
                    layerFlag = 1;
                    typeIndex = (byte) (word & 3);
                    // If key code 2 is held as the car crosses, the second target at +4 and +5 is
                    // used with curveFlag 1; otherwise the first target at +2 and +3 is used.
                    if (DakarCanvas.keyCode == 2) {
                        curveFlag = 1;
                        targetX = (short) (DakarCanvas.lineData[scriptPos + 4] + (cellY + cellX));
                        targetY = (short) (DakarCanvas.lineData[scriptPos + 5] + (cellY - cellX));
                    } else {
                        curveFlag = 0;
                        targetX = (short) (DakarCanvas.lineData[scriptPos + 2] + (cellY + cellX));
                        targetY = (short) (DakarCanvas.lineData[scriptPos + 3] + (cellY - cellX));
                    }
                    done = advanceScript(word, (short) 6);
                } else if (op == 1792) {
                    // The finish line stops the race and zeroes the frame counter. Later calls do
                    // nothing because of the !finished test.
                    finished = true;
                    DakarCanvas.frameCounter = 0;
                    DakarCanvas.raceActive = 0;
                    done = advanceScript(word, (short) 2);
                } else if (op == 1536) {
                    // This record only sets DakarCanvas.raceActive to 1 before advancing.
                    DakarCanvas.raceActive = 1;
                    done = advanceScript(word, (short) 2);
                } else if (op == 2304) {
                    // This opcode only advances past its two shorts.
                    done = advanceScript(word, (short) 2);
                } else if (op == 0) {
                    DakarCanvas.showArrow = true;
                    // The low byte picks which arrow the canvas shows; a later record with opcode
                    // 256 hides it.
                    DakarCanvas.arrowIndex = (byte) (word & 0xff);
                    done = advanceScript(word, (short) 2);
                } else if (op == 256) {
                    DakarCanvas.showArrow = false;
                    done = advanceScript(word, (short) 2);
                } else if (op == 2048) {
                    /* store the restart point used after a spin */
                    saveLane = (byte) (word & 0x1f);
                    // The save point is stored in world pixels. savePos is taken after advancing,
                    // so a restart resumes at the record after this one.
                    saveX = (short) (DakarCanvas.lineData[scriptPos + 2] + cellX);
                    saveY = (short) (DakarCanvas.lineData[scriptPos + 3] + cellY);
                    done = advanceScript(word, (short) 4);
                    savePos = scriptPos;
                } else if (op == 1280) {
                    /* spawn a pickup; the block byte holds one item type per nibble */
                    short itemBits = DakarCanvas.stageItems[rowIndex + colIndex];
                    // The block byte at rowIndex + colIndex holds two item types. A word whose low
                    // byte is 0 spawns the high nibble with token bits 0x8000; otherwise the low
                    // nibble with 0xC000. Example: byte 0x26 gives type 2 or type 6.
                    short token;
                    if ((word & 0xff) == 0) {
                        token = (short) ((itemBits & 0xf0) >> 4 | 0x8000);
                    } else {
                        token = (short) (itemBits & 0xf | 0xc000);
                    }
                    // Nibble 15 is what releaseSlot writes for a taken or released item, so such
                    // an item never spawns again. When all four slots are active, the item is not
                    // spawned.
                    if ((token & 0xf) != 15) {
                        for (int i = 0; i < 4; i++) {
                            if ((slots[i][0] & 0x8000) == 0) {
                                slots[i][0] = token;
                                slots[i][1] = (short) (DakarCanvas.lineData[scriptPos + 2] + cellX);
                                slots[i][2] = (short) (DakarCanvas.lineData[scriptPos + 3] + cellY);
                                break;
                            }
                        }
                    }
                    done = advanceScript(word, (short) 4);
                } else if (op == 1024) {
                    /* an alternate record follows the primary one */
                    hasBranch = true;
                    branchCount = 1;
                    done = advanceScript(word, (short) 2);
                } else if (op == 2560) {
                    // Skips a record whose extra length is in the low byte, plus its two-short
                    // header.
                    done = advanceScript(word, (short) (byte) ((word & 0xff) + 2));
                } else if (op == 2816) {
                    /* move to a neighbouring cell, wrapping horizontally */
                    short nextX = (short) (cellX + wrapOffsets[(word & 7) << 1]);
                    // Moving to x 3072 or beyond shifts everything held in unwrapped x left by
                    // 2560: posX by 2560 << 16 = 167772160, the diagonal target by -2560 in y + x
                    // and +2560 in y - x. Example: cellX 2560 plus offset 512 gives 3072, which
                    // becomes 512.
                    if (nextX >= 3072) {
                        nextX -= 2560;
                        DakarCanvas.cameraX -= 2560;
                        posX -= 167772160;
                        DakarCanvas.prevCameraX -= 2560;
                        targetX -= 2560;
                        targetY += 2560;
                        for (int i = 0; i < 4; i++) {
                            if ((slots[i][0] & 0x8000) != 0) {
                                slots[i][1] -= 2560;
                            }
                        }
                    } else if (nextX < 512) {
                        // The left-hand case shifts everything right by 2560. Example: cellX 512
                        // minus 512 gives 0, which becomes 2560.
                        nextX += 2560;
                        DakarCanvas.cameraX += 2560;
                        posX += 167772160;
                        DakarCanvas.prevCameraX += 2560;
                        targetX += 2560;
                        targetY -= 2560;
                        for (int i = 0; i < 4; i++) {
                            if ((slots[i][0] & 0x8000) != 0) {
                                slots[i][1] += 2560;
                            }
                        }
                    }
                    setCell(nextX, (short) (cellY + wrapOffsets[((word & 7) << 1) + 1]));
                    // Bits 3–7 become the entry mark tested by later skip records. scriptPos then
                    // jumps to the new cell's script and the run ends.
                    rowMark = (byte) ((word & 0xf8) >> 3);
                    scriptPos = DakarCanvas.lineStarts[mapCell];
                    done = true;
                } else if (op == 3072) {
                    /* skip a block when the entry mark matches */
                    if ((word & 0x1f) == rowMark) {
                        // A matching mark skips the three header shorts plus the count stored at
                        // scriptPos + 2, and stops. A mismatch only steps past the header.
                        scriptPos += DakarCanvas.lineData[scriptPos + 2] + 3;
                        done = true;
                    } else {
                        done = advanceScript(word, (short) 3);
                    }
                }
            }
        }
    }

    /*
     * Draws a header icon. Low indices come from the first icon bank.
     */
    private void drawHudIcon(byte iconIndex, short x, Graphics graphics) {
        // Indices 0–3 come from iconGray and indices 4 and up from iconColor at index - 4; every
        // icon is drawn at y 4.
        if (iconIndex < 4) {
            game.drawSpriteFrame(graphics, DakarCanvas.iconGray, iconIndex, x, 4, 20, 0);
            return;
        }
        game.drawSpriteFrame(graphics, DakarCanvas.iconColor, iconIndex - 4, x, 4, 20, 0);
    }

    /*
     * Samples the 2x2 tile neighbourhood under the car and keeps the tile
     * with the highest priority.
     */
    private void probeTiles() {
        // Samples at the body corner that frameOffsets gives for the drawn heading, with x wrapped
        // into 0–2559. When y is negative the car is stopped and nothing is sampled, so tileCodes
        // and currentTile keep their earlier values.
        short x = (short) ((posX >> 16) + frameOffsets[baseFrame * 2]);
        if (x >= 2560) {
            x -= 2560;
        } else if (x < 0) {
            x += 2560;
        }
        short y = (short) ((posY >> 16) + frameOffsets[baseFrame * 2 + 1]);
        if (y < 0) {
            speed = 0;
            updateVelocity();
            return;
        }
        byte fracX = (byte) (x % 8);
        byte fracY = (byte) (y % 8);
        short tileX = (short) (x / 8 * 8);
        short tileY = (short) (y / 8 * 8);
        // Coordinates 4–7 inside an 8-pixel tile move the grid one tile on. Example: x = 13 gives
        // fracX 5 and tileX 16, so the samples are taken at 16 and 24.
        if (fracY >= 4) {
            tileY += 8;
        }
        if (fracX >= 4) {
            tileX = (short) DakarCanvas.wrapAdd(tileX, 8);
        }
        tileCodes[0] = tileAt(tileX, tileY);
        tileCodes[1] = tileAt((short) DakarCanvas.wrapAdd(tileX, 8), tileY);
        tileCodes[2] = tileAt(tileX, (short) (tileY + 8));
        tileCodes[3] = tileAt((short) DakarCanvas.wrapAdd(tileX, 8), (short) (tileY + 8));
        // currentTile starts at code 0, whose weight is 0. A sample replaces it only with a
        // strictly higher weight, so among equal weights the earliest sample wins.
        currentTile = 0;
        for (int i = 0; i < 4; i++) {
            if (tileWeight[tileCodes[i]] > tileWeight[currentTile]) {
                currentTile = tileCodes[i];
            }
        }
    }

    /*
     * Advances the jump animation of a boost.
     */
    private void updateBoost() {
        // gainStep advances one per frame from the start value set by boostLevel. In the main
        // jump, the pause starts at gainStep 4, 12, 20 or 28 (the arc's peak) and the jump ends at
        // the next multiple of 8. Example at level 1: the jump starts at 17, holds at 20 until
        // timer drops to 0 or below, and ends at 24.
        if (boosting) {
            if (pauseFlag) {
                timer--;
                if (timer <= 0) {
                    pauseFlag = false;
                    return;
                }
            } else {
                gainStep++;
                if (boostPhase) {
                    // The second hop pauses at gainStep 2 with timer 1, which releases on the next
                    // frame, and ends at 4.
                    if (gainStep == 2) {
                        pauseFlag = true;
                        timer = 1;
                        return;
                    }
                    if (gainStep == 4) {
                        boostPhase = false;
                        boosting = false;
                        return;
                    }
                } else {
                    // Only odd multiples of 4, the middle of each 8-step arc, trigger the pause.
                    if (gainStep % 4 == 0 && (gainStep / 4 & 1) != 0) {
                        pauseFlag = true;
                    }
                    if (gainStep % 8 == 0) {
                        /* fast cars do a second, smaller jump */
                        if (speed > 7680) {
                            boostPhase = true;
                            gainStep = 0;
                            return;
                        }
                        boosting = false;
                    }
                }
            }
        }
    }

    /*
     * Starts a jump when the car is on a ramp tile.
     */
    private void checkBoostPad() {
        // A jump only starts on a ramp tile while the car is on the ground, neither jumping nor
        // spinning. Only the first three samples are counted, and a tie goes to ramp 20.
        if (!boosting && mode != 1 && (currentTile == 19 || currentTile == 20)) {
            int count19 = 0;
            int count20 = 0;
            for (int i = 0; i < 3; i++) {
                if (tileCodes[i] == 19) {
                    count19++;
                }
                if (tileCodes[i] == 20) {
                    count20++;
                }
            }
            if (count19 > count20) {
                dirFlag = 1;
            } else {
                dirFlag = 2;
            }
            if (dirFlag != 0) {
                short jumpSpeed = 0;
                if (dirFlag == 1) {
                    // The reduced speed only selects the jump level, which sets the height and
                    // pause; speed itself is not changed here. Example: speed 12000 on ramp 20
                    // gives 9600, so level 1, gainStep 16 and timer 0.
                    jumpSpeed = (short) (speed / 2);
                } else if (dirFlag == 2) {
                    jumpSpeed = (short) (speed * 4 / 5);
                }
                brakeForce = 64;
                dirFlag = 0;
                skidState = 0;
                busy = false;
                // A jump cancels any slide or knock and snaps both the heading and the drawn frame
                // to laneBase.
                lane = laneBase;
                steerAccum = (short) (lane * 10);
                baseFrame = frame = lane;
                boostPhase = false;
                timer = (byte) (boostLevel(jumpSpeed) - 1);
                gainStep++;
                pauseFlag = false;
                boosting = true;
                updateVelocity();
            }
        }
    }

    /*
     * Advances a spin and restores the car at the saved point afterwards.
     */
    private void updateSpin() {
        // Mode 2 only counts recoverTimer down and then restores the drawn frame to lane.
        // Otherwise the spin runs while jumpTimer is 0: speed falls by stepSpeed each frame, and
        // every stepLimit frames the spin advances a step, raising gainStep for the bob and
        // cycling spinIndex through the four turnSprites columns.
        if (busy) {
            if (mode == 2) {
                recoverTimer--;
                if (recoverTimer == 0) {
                    busy = false;
                    mode = 0;
                    baseFrame = lane;
                    return;
                }
            } else if (jumpTimer == 0) {
                speed -= stepSpeed;
                if (speed < 0) {
                    speed = 0;
                }
                updateVelocity();
                stepCounter++;
                if (stepCounter == stepLimit) {
                    stepCounter = 0;
                    stepTotal++;
                    gainStep++;
                    // Every eighth step the steps get one frame longer, so the spin visibly slows.
                    if (stepTotal % 8 == 0) {
                        stepLimit++;
                    }
                    spinIndex++;
                    if (spinIndex == 4) {
                        spinIndex = 0;
                    }
                    setTurnFrame(spinIndex);
                    // The spin ends after finishLimit steps or when speed reaches 0. jumpTimer
                    // then holds the car for 7 frames before recovery.
                    if (stepTotal == finishLimit || speed == 0) {
                        jumpTimer = 7;
                        speed = 0;
                        updateVelocity();
                        return;
                    }
                }
            } else {
                jumpTimer--;
                if (jumpTimer == 0) {
                    busy = false;
                    // After the finish the car stays where it stopped. Otherwise it returns to the
                    // last save point, and the script resumes from savePos.
                    if (!finished) {
                        // Recovery clears the curve state and the arrow, rewinds the shared script
                        // cursor to savePos and places the car at the saved pixels. It also
                        // refreshes the cell and tile samples before the rest of this update reads
                        // them, and redrawFull asks the canvas to repaint.
                        laneTarget = saveLane;
                        lane = saveLane;
                        steerAccum = (short) (lane * 10);
                        prevSteer = steerAccum;
                        baseFrame = frame = saveLane;
                        mode = 0;
                        turnChained = false;
                        trackState = 0;
                        DakarCanvas.showArrow = false;
                        scriptPos = savePos;
                        posX = saveX << 16;
                        posY = saveY << 16;
                        setCell(saveX, saveY);
                        dirFlag = 0;
                        probeTiles();
                        DakarCanvas.redrawFull = true;
                    }
                }
            }
        }
    }

    /*
     * Checks the direction tiles under the car and starts a slide or spin
     * when the car heads against them.
     */
    private void checkTurnTiles() {
        // Reacts to direction tiles (codes 3–18 and 21) only outside jumps. While busy on the same
        // tile, nothing retriggers unless another direction tile is among the samples, which
        // nextTurnTile then makes current. The loop tries the sampled direction tiles in turn
        // until one matches the car's heading.
        if (!boosting) {
            nextIndex = 0;
            if (currentTile >= 3 && currentTile < 19 || currentTile == 21) {
                if (busy && currentTile == lastTile && !nextTurnTile(nextIndex)) {
                    return;
                }
                do {
                    if (matchTileLane()) {
                        lastTile = currentTile;
                        // mode still holds the previous reaction here. A hit during a running spin
                        // chains onto it; otherwise the spin restarts at step 0.
                        if (mode == 1) {
                            turnChained = true;
                        } else {
                            spinIndex = 0;
                        }
                        // Circular difference folded into 0–16. Example: lane 2 and candidate 30
                        // give 28, which folds to 4.
                        byte laneDiff = (byte) Math.abs(lane - candidateLane);
                        if (laneDiff >= 16) {
                            laneDiff = (byte) -(laneDiff - 32);
                        }
                        // 8–11 steps off starts a spin, and 12–15 a knock unless chained; in both
                        // cases the demanded heading is reversed by 16. A difference of exactly 16
                        // leaves the car unchanged.
                        if (laneDiff >= 8) {
                            if (laneDiff < 12) {
                                mode = 1;
                            } else {
                                if (laneDiff >= 16) {
                                    return;
                                }
                                if (turnChained) {
                                    mode = 1;
                                } else {
                                    mode = 2;
                                }
                            }
                            candidateLane += 16;
                            if (candidateLane >= 32) {
                                candidateLane -= 32;
                            }
                        } else if (laneDiff >= 4) {
                            mode = 1;
                        } else if (laneDiff > 0) {
                            if (turnChained) {
                                mode = 1;
                            } else {
                                mode = 2;
                            }
                        } else {
                            if (currentTile != 21) {
                                return;
                            }
                            mode = 1;
                        }
                        busy = true;
                        byte turn = (byte) (candidateLane - lane);
                        if (turn < 0) {
                            turn += 32;
                        }
                        // A chain keeps the turn direction of its first reaction.
                        if (!turnChained) {
                            if (turn >= 16) {
                                side = 1;
                            } else {
                                side = 2;
                            }
                        }

                        /* map the heading to one of eight 4-step sectors; the first wraps past 31 */
                        byte sectorStart = 30;
                        // Example: candidateLane 3 misses slot 0 (headings 30–1) and matches slot
                        // 1 (headings 2–5).
                        byte sectorEnd = 2;
                        for (byte slot = 0; slot < 8; slot++) {
                            boolean inSector;
                            if (sectorStart > sectorEnd) {
                                inSector = candidateLane >= sectorStart || candidateLane < sectorEnd;
                            } else {
                                inSector = candidateLane >= sectorStart && candidateLane < sectorEnd;
                            }
                            if (inSector) {
                                frameSlot = slot;
                                break;
                            }
                            if ((sectorStart += 4) > 31) {
                                sectorStart -= 32;
                            }
                            sectorEnd += 4;
                        }
                        if (mode == 2) {
                            // Faster hits add more charge: a knock adds 40 to 60 and a spin 80 to
                            // 120, from speed 0 to 15360. A knock also removes a third of the
                            // speed, for example 12000 to 8000.
                            if (chargeC < 250 && cooldownC == 0) {
                                chargeC += 40 + speed * 20 / 15360;
                            }
                            if (side == 2) {
                                baseFrame = (byte) turnFrames[frameSlot][2];
                                spriteCode = turnFrames[frameSlot][3];
                            } else {
                                baseFrame = (byte) turnFrames[frameSlot][0];
                                spriteCode = turnFrames[frameSlot][1];
                            }
                            recoverTimer = 3;
                            speed -= speed / 3;
                        } else {
                            if (chargeC < 250 && cooldownC == 0) {
                                chargeC += 80 + speed * 40 / 15360;
                            }
                            if (!turnChained) {
                                // A new spin takes its step timing from the speed level, and
                                // boostLevel also sets gainStep as the start of the bob arc.
                                // Example at speed 9000 (level 1): stepLimit 2, finishLimit 12,
                                // stepSpeed 9000 / 19 = 473.
                                setTurnFrame((byte) 0);
                                byte level = boostLevel(speed);
                                stepLimit = phaseTable[level * 3];
                                finishLimit = phaseTable[level * 3 + 1];
                                stepSpeed = (short) (speed / phaseTable[level * 3 + 2]);
                                stepCounter = 0;
                                stepTotal = 0;
                            } else {
                                setTurnFrame(spinIndex);
                            }
                        }
                        // The car now heads the demanded way, any slide is dropped and velocity
                        // follows the new heading.
                        lane = candidateLane;
                        steerAccum = (short) (lane * 10);
                        resetSkid();
                        updateVelocity();
                        return;
                    }
                } while (nextTurnTile(nextIndex));
            }
        }
    }

    /*
     * Returns the speed level (0-3) and sets the matching start of the
     * animation counter.
     */
    private byte boostLevel(short value) {
        // Levels split at 7680, 10240 and 12800, strictly above each. Example: 11000 gives level 2
        // and gainStep 8; exactly 7680 gives level 0 and gainStep 24.
        int level = 0;
        gainStep = 24;
        if (value > 12800) {
            level = 3;
            gainStep = 0;
        } else if (value > 10240) {
            level = 2;
            gainStep = 8;
        } else if (value > 7680) {
            level = 1;
            gainStep = 16;
        }
        return (byte) level;
    }

    /*
     * Selects the body frame of the current spin step.
     */
    private void setTurnFrame(byte step) {
        // Row frameSlot * 2 is used for side 1 and row frameSlot * 2 + 1 for side 2; the step
        // picks the (frame, code) pair within the row.
        if (side == 1) {
            baseFrame = (byte) turnSprites[frameSlot * 2][step * 2];
            spriteCode = turnSprites[frameSlot * 2][step * 2 + 1];
            return;
        }
        baseFrame = (byte) turnSprites[frameSlot * 2 + 1][step * 2];
        spriteCode = turnSprites[frameSlot * 2 + 1][step * 2 + 1];
    }

    /*
     * Finds the lane of the current direction tile and tells whether the
     * car heads against it.
     */
    private boolean matchTileLane() {
        // Returns true when the car's heading lies 0–15 steps above the tile's heading going
        // upward around the circle. Example: lane 2 on a tile demanding 30 gives 34 - 30 = 4, so
        // true; lane 20 demanding 30 gives 52 - 30 = 22, so false.
        if (currentTile == 21) {
            candidateLane = this.lane;
            return true;
        }
        byte lane = this.lane;
        // The table choice depends on the heading: 0–3 and 21–31 use laneTableA.
        if (this.lane < 4 || this.lane >= 21) {
            candidateLane = laneTableA[currentTile - 3];
        } else {
            candidateLane = laneTableB[currentTile - 3];
        }
        if (lane < candidateLane) {
            lane += 32;
        }
        if ((byte) (lane - candidateLane) < 16) {
            return true;
        }
        return false;
    }

    /*
     * Moves on to the next different direction tile among the sampled ones.
     */
    private boolean nextTurnTile(byte start) {
        // Scans from start for a sampled direction tile that differs from currentTile, makes it
        // current and records where to resume. When none is left, nextIndex ends at 4 and false is
        // returned.
        int i;
        for (i = start; i < 4; i++) {
            byte code;
            if ((code = tileCodes[i]) != currentTile && (code >= 3 && code < 19 || code == 21)) {
                currentTile = code;
                nextIndex = (byte) (i + 1);
                return true;
            }
        }
        nextIndex = (byte) i;
        return false;
    }

    /*
     * Looks up the tile code at a world position through the block and
     * super-tile tables; mirrored super-tiles remap the code.
     */
    private byte tileAt(short x, short y) {
        // Each row of the stage holds 5 blocks of 512 by 256. Each block has 4 by 8 super-tiles of
        // 64 pixels, and each super-tile has 8 by 8 tiles of 8 pixels. Super-tile entries above 63
        // reuse super-tile index - 64 flipped left to right, with the tile code translated through
        // dirTable.
        byte block = DakarCanvas.stageLayout[y / 256 * 5 + x / 512];
        int superIndex;
        short tileVal;
        if ((superIndex = DakarCanvas.superTable[block * 4 * 8 + y % 256 / 64 * 8 + x % 512 / 64]) > 63) {
            superIndex -= 64;
            short mirrored = DakarCanvas.blockData[superIndex * 8 * 8 + y % 64 / 8 * 8 + (7 - x % 64 / 8)];
            tileVal = DakarCanvas.dirTable[mirrored & 0x1f];
        } else {
            tileVal = DakarCanvas.blockData[superIndex * 8 * 8 + y % 64 / 8 * 8 + x % 64 / 8];
        }
        return (byte) (tileVal & 0x1f);
    }

    /*
     * Rebuilds the velocity from speed and heading.
     */
    private void updateVelocity() {
        // cosTable holds an (x, y) pair per heading scaled by 65536. The y value is negated, so a
        // positive table y moves the car toward smaller y.
        velX = speed * DakarCanvas.cosTable[lane * 2] / 1024;
        // Example: speed 10240 with a table y of 65536 gives velY -655360, which is -10 pixels per
        // frame.
        velY = -(speed * DakarCanvas.cosTable[lane * 2 + 1]) / 1024;
    }

    /*
     * Recomputes speed from the velocity.
     */
    private void syncSpeed() {
        // Inverts updateVelocity using the larger velocity component. When that component's table
        // factor is 0, it falls back to absX * 1024 >> 16, which equals dividing by 64.
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        if (absX > absY) {
            int factor;
            if ((factor = Math.abs(DakarCanvas.cosTable[lane * 2])) != 0) {
                speed = (short) (absX * 1024 / factor);
            } else {
                speed = (short) (absX * 1024 >> 16);
            }
            return;
        }
        int factor;
        if ((factor = Math.abs(DakarCanvas.cosTable[lane * 2 + 1])) != 0) {
            speed = (short) (absY * 1024 / factor);
            return;
        }
        speed = (short) (absY * 1024 >> 16);
    }

    /*
     * Slows the car while it drifts through a curve.
     */
    private void applySlipPenalty() {
        // Removes 270 a frame down to 5120, the same floor that ordinary braking keeps.
        if (trackState == 1 && !busy && drifting) {
            speed -= 270;
            if (speed < 5120) {
                speed = 5120;
            }
            updateVelocity();
        }
    }

    /*
     * Brakes or accelerates toward the current maximum speed.
     */
    private void updateAcceleration() {
        // chargeGain defaults to 0, so braking, drifting, jumps and reactions earn nothing for
        // chargeB.
        chargeGain = 0;
        // Braking applies on keyCode 3 only from 5120 up, and always when finished, in a jump, or
        // above maxSpeed after a tier rise.
        if (!busy && (DakarCanvas.keyCode == 3 && speed >= 5120 || finished || boosting || speed > maxSpeed)) {
            // Clearing reboostIndex makes the next acceleration restart from a speed-based step.
            reboostIndex = 0;
            if (finished) {
                speed -= 2200;
                if (speed <= 0) {
                    speed = 0;
                }
            } else if (boosting) {
                speed -= brakeForce;
            } else {
                // Example: three braking frames remove 400, then 640, then 820.
                speed -= brakeTable[brakeIndex];
                brakeIndex++;
                if (brakeIndex > 9) {
                    brakeIndex = 9;
                }
                // Ordinary braking never goes below 5120; only the finish brings the car to 0.
                if (speed < 5120) {
                    speed = 5120;
                }
            }
            updateVelocity();
            return;
        }
        // Acceleration waits while the car drifts, reacts to a tile or jumps.
        if (!drifting && !busy && !boosting) {
            brakeIndex = 0;
            if (speed < maxSpeed) {
                if (reboostIndex == 0) {
                    // The starting step is lower at higher speed. Example: speed 0 gives 15, so
                    // the first gain is cellIndex[5] = 73; speed 7680 gives 9, so the first gain
                    // is 27. At 15360 or more the result is 0 and is recomputed every frame.
                    reboostIndex = (byte) ((5 - speed * 5 / 15360) * 3);
                }
                short gain = cellIndex[reboostIndex / 3];
                // While sliding, gains are cut to 80% and the step climbs by 2; while the frame
                // settles back, gains are cut to 90% and the step climbs by 3.
                if (skidState == 1) {
                    gain = (short) (gain * 8 / 10);
                    reboostIndex += 2;
                } else if (skidState == 2) {
                    gain = (short) (gain * 9 / 10);
                    reboostIndex += 3;
                } else {
                    reboostIndex += 3;
                }
                speed += gain;
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
                if (reboostIndex > 27) {
                    reboostIndex = 27;
                }
                updateVelocity();
                // chargeB income follows the acceleration step, 0–9 per frame.
                chargeGain = (byte) (reboostIndex / 3);
                return;
            }
            chargeGain = 1;
            return;
        }
        chargeGain = 0;
    }

    /*
     * Turns on key input, or back toward the target lane when no curve
     * is active.
     */
    private void updateSteering() {
        // Steering needs speed and no slide, reaction or jump. Once finished, the keys are
        // ignored, but the return toward laneTarget still runs.
        if (skidState == 0 && speed != 0 && !busy && !boosting) {
            if (DakarCanvas.keyCode == 2 && !finished) {
                steerMinus(steerStep);
                return;
            }
            if (DakarCanvas.keyCode == 1 && !finished) {
                steerPlus(steerStep);
                return;
            }
            // Without a key and outside curves, the heading eases back to laneTarget by 7 tenths a
            // frame, taking the shorter way round. Example: lane 30 and target 2 differ by 28, so
            // it steps up through 31 and 0.
            if (trackState == 0 && lane != laneTarget) {
                if (lane > laneTarget) {
                    if (lane - laneTarget < 16) {
                        steerMinus((short) 7);
                        return;
                    }
                    steerPlus((short) 7);
                    return;
                }
                if (laneTarget - lane < 16) {
                    steerPlus((short) 7);
                    return;
                }
                steerMinus((short) 7);
            }
        }
    }

    /**
     * Lowers the accumulator by step tenths, then rebins it, which also snaps the drawn frame and
     * velocity to the new heading.
     */
    private void steerMinus(short step) {
        headingMinus(step);
        applyHeading();
    }

    private void steerPlus(short step) {
        headingPlus(step);
        applyHeading();
    }

    /*
     * Wraps the heading accumulator downward.
     */
    private void headingMinus(short step) {
        // Wraps values below 0 to the top of the 0–319 range.
        steerAccum -= step;
        if (steerAccum < 0) {
            steerAccum += 320;
        }
    }

    /*
     * Wraps the heading accumulator upward.
     */
    private void headingPlus(short step) {
        steerAccum += step;
        if (steerAccum >= 320) {
            steerAccum -= 320;
        }
    }

    /*
     * Rebuilds the heading from the accumulator.
     */
    private void applyHeading() {
        /* binned into 0-31 frames, wrapped */
        lane = (byte) ((steerAccum + 5) / 10);
        // Example: steerAccum 316 rounds to 32, which wraps to heading 0.
        if (lane >= 32) {
            lane = 0;
        }
        baseFrame = lane;
        updateVelocity();
    }

    /**
     * Ends any slide: the state, both advance accumulators and the frame offset all return to 0.
     */
    private void resetSkid() {
        skidState = 0;
        sideAccumB = 0;
        sideAccumA = 0;
        stepCount = 0;
    }

    /*
     * Advances the active slide or drift state.
     */
    private void updateSkid() {
        // State 1 continues the slide only while the key matching wasSlip is held. Any other input
        // ends it at once if the drawn frame already equals the heading, or moves to state 2 to
        // turn the frame back. State 2 keeps turning the frame back unless the slide-side key, or
        // any key after a branch record, restarts a slide. With no slide, slides start only inside
        // curves.
        if (skidState == 1) {
            if (DakarCanvas.keyCode == 2) {
                if (wasSlip == 1) {
                    skidMinus();
                    return;
                }
                if (lane == baseFrame) {
                    resetSkid();
                    return;
                }
                skidState = 2;
                frameMinus();
                return;
            }
            if (DakarCanvas.keyCode == 1) {
                if (wasSlip == 2) {
                    skidPlus();
                    return;
                }
                if (lane == baseFrame) {
                    resetSkid();
                    return;
                }
                skidState = 2;
                framePlus();
                return;
            }
            if (lane == baseFrame) {
                resetSkid();
                return;
            }
            skidState = 2;
            settleFrame();
            return;
        }
        if (skidState == 2) {
            if (DakarCanvas.keyCode == 2) {
                if (wasSlip != 1 && branchCount != 1) {
                    frameMinus();
                    return;
                }
                skidState = 0;
                startSkid();
                return;
            }
            if (DakarCanvas.keyCode == 1) {
                if (wasSlip != 2 && branchCount != 1) {
                    framePlus();
                    return;
                }
                skidState = 0;
                startSkid();
                return;
            }
            settleFrame();
            return;
        }
        if (trackState != 0) {
            startSkid();
        }
    }

    /**
     * A slide needs key code 2 or 1 and no reaction or jump, and it takes its first slide step
     * immediately.
     */
    private void startSkid() {
        if (DakarCanvas.keyCode == 2 && !busy && !boosting) {
            wasSlip = 1;
            skidState = 1;
            stepCount = 0;
            skidMinus();
            return;
        }
        if (DakarCanvas.keyCode == 1 && !busy && !boosting) {
            wasSlip = 2;
            skidState = 1;
            stepCount = 0;
            skidPlus();
        }
    }

    /*
     * Turns the heading downward during a slide; the drawn frame lags
     * behind by the slide step count.
     */
    private void skidMinus() {
        // Steps the accumulator, then moves lane to the new heading. In trackState 2, each heading
        // change adds 1 and the heading may stay only 1–15 steps above laneBase, else it snaps
        // back; otherwise a change adds 4. The drawn frame is lane moved down by stepCount.
        headingMinus(steerStep);
        byte heading;
        if ((heading = (byte) ((steerAccum + 5) / 10)) == 32) {
            heading = 0;
        }
        byte advance;
        if (trackState == 2) {
            byte distance;
            if ((distance = distanceMinus(heading, laneBase)) < 16 && distance != 0) {
                if (heading != lane) {
                    lane = heading;
                    updateVelocity();
                    advance = 1;
                } else if ((advance = steerStep) == 0) {
                    advance = 1;
                }
            } else {
                /* reached the slide limit: snap back to the base lane */
                lane = laneBase;
                steerAccum = (short) (lane * 10);
                updateVelocity();
                advance = 0;
            }
        } else if (heading != lane) {
            lane = heading;
            updateVelocity();
            advance = 4;
        } else if ((advance = steerStep) == 0) {
            advance = 4;
        }
        sideAccumA += advance;
        byte gap;
        if ((gap = (byte) (heading - baseFrame)) < 0) {
            gap += 32;
        }
        // gap is how far the heading sits above the drawn frame. Example: heading 10 and baseFrame
        // 8 give 2, so once sideAccumA reaches 4 the offset grows by one.
        if (gap < 4 && sideAccumA >= 4) {
            sideAccumA = 0;
            stepCount++;
        }
        baseFrame = dirMinus(lane, stepCount);
    }

    /*
     * Turns the heading upward during a slide.
     */
    private void skidPlus() {
        // Mirrors skidMinus with upward steps, using distancePlus, sideAccumB and a frame placed
        // stepCount above lane.
        headingPlus(steerStep);
        byte heading;
        if ((heading = (byte) ((steerAccum + 5) / 10)) == 32) {
            heading = 0;
        }
        byte advance;
        if (trackState == 2) {
            byte distance;
            if ((distance = distancePlus(heading, laneBase)) < 16 && distance != 0) {
                if (heading != lane) {
                    lane = heading;
                    updateVelocity();
                    advance = 1;
                } else if ((advance = steerStep) == 0) {
                    advance = 1;
                }
            } else {
                /* reached the slide limit: snap back to the base lane */
                lane = laneBase;
                steerAccum = (short) (lane * 10);
                updateVelocity();
                advance = 0;
            }
        } else if (heading != lane) {
            lane = heading;
            updateVelocity();
            advance = 4;
        } else if ((advance = steerStep) == 0) {
            advance = 4;
        }
        sideAccumB += advance;
        byte gap;
        if ((gap = (byte) (baseFrame - heading)) < 0) {
            gap += 32;
        }
        if (gap < 4 && sideAccumB >= 4) {
            sideAccumB = 0;
            stepCount++;
        }
        baseFrame = dirPlus(lane, stepCount);
    }

    /**
     * Turns the drawn frame down by at most two steps per frame; meeting the heading ends the
     * slide.
     */
    private void frameMinus() {
        for (int i = 0; i < 2; i++) {
            baseFrame = dirMinus(baseFrame, (byte) 1);
            if (baseFrame == lane) {
                skidState = 0;
                sideAccumB = 0;
                sideAccumA = 0;
                return;
            }
        }
    }

    /**
     * Upward counterpart of frameMinus.
     */
    private void framePlus() {
        for (int i = 0; i < 2; i++) {
            baseFrame = dirPlus(baseFrame, (byte) 1);
            if (baseFrame == lane) {
                skidState = 0;
                sideAccumB = 0;
                sideAccumA = 0;
                return;
            }
        }
    }

    /*
     * Turns the drawn frame back toward the heading.
     */
    private void settleFrame() {
        // Turns the frame against the slide that moved it away: after a downward slide (wasSlip 1)
        // it turns up.
        if (wasSlip == 1) {
            framePlus();
            return;
        }
        frameMinus();
    }

    /*
     * Counts upward steps from one direction to another.
     */
    private byte distancePlus(byte from, byte to) {
        // The result is 0–31, and the loop ends because stepping visits all 32 directions.
        // Example: from 30 to 2 takes 4 steps.
        byte steps = 0;
        while (from != to) {
            from = dirPlus(from, (byte) 1);
            steps++;
        }
        return steps;
    }

    /*
     * Counts downward steps from one direction to another.
     */
    private byte distanceMinus(byte from, byte to) {
        // Example: from 2 to 30 takes 4 steps.
        byte steps = 0;
        while (from != to) {
            from = dirMinus(from, (byte) 1);
            steps++;
        }
        return steps;
    }

    /*
     * Chooses the steering rate inside a curve from the car's position
     * relative to the curve target.
     */
    private void updateGuide() {
        // Runs after the move and sets aiChoice for the next frame. In trackState 2 it matters
        // only while sliding: a heading 1–15 steps from laneBase on the slide side gives rate 1
        // with the key held, else 10. Past that range, holding the key gives 3, and releasing
        // snaps the heading to laneBase with rate 0.
        drifting = false;
        if (trackState != 0) {
            if (trackState == 2) {
                if (skidState != 0) {
                    if (curveFlag == 0) {
                        byte distance;
                        if ((distance = distancePlus(lane, laneBase)) < 16 && distance != 0) {
                            if (DakarCanvas.keyCode == 2) {
                                aiChoice = 1;
                                return;
                            }
                            aiChoice = 10;
                            return;
                        }
                        if (DakarCanvas.keyCode == 2) {
                            aiChoice = 3;
                            return;
                        }
                        aiChoice = 0;
                        lane = laneBase;
                        steerAccum = (short) (lane * 10);
                        updateVelocity();
                        return;
                    }
                    byte distance;
                    if ((distance = distanceMinus(lane, laneBase)) < 16 && distance != 0) {
                        if (DakarCanvas.keyCode == 1) {
                            aiChoice = 1;
                            return;
                        }
                        aiChoice = 10;
                        return;
                    }
                    if (DakarCanvas.keyCode == 1) {
                        aiChoice = 3;
                        return;
                    }
                    aiChoice = 0;
                    lane = laneBase;
                    steerAccum = (short) (lane * 10);
                    updateVelocity();
                    return;
                }
                // With no slide left, trackState 2 ends and free driving resumes, turning toward
                // laneBase.
                trackState = 0;
                laneTarget = laneBase;
                return;
            }
            // In trackState 1, the car's position relative to the curve target in diagonal
            // coordinates decides the wanted heading.
            short x = (short) (posX >> 16);
            short y = (short) (posY >> 16);
            short axis45 = (short) (y + x);
            short axis135 = (short) (y - x);
            int dx = axis45 - targetX;
            int dy = axis135 - targetY;
            int distSq = dx * dx + dy * dy;
            int ring;
            // Example with limits 2304, 4096 and 6400: a car at dx 50, dy 30 has distSq 3400 and
            // falls in ring 1.
            if (distSq < distThresholds[typeIndex * 3]) {
                ring = 0;
            } else if (distSq < distThresholds[typeIndex * 3 + 1]) {
                ring = 1;
            } else if (distSq < distThresholds[typeIndex * 3 + 2]) {
                ring = 2;
            } else {
                ring = 3;
            }
            // A dx of 0 would divide by zero in the slope, so this frame keeps the previous
            // aiChoice.
            if (dx == 0) {
                return;
            }

            /* octant base index into the direction table */
            short tableIndex = 0;
            // Quadrant bases: dx > 0 with dy >= 0 is 0, dx > 0 with dy < 0 is 18, dx < 0 with dy <
            // 0 is 36, and dx < 0 with dy >= 0 is 54. dx and dy are then made positive.
            if (dx > 0) {
                if (dy < 0) {
                    dy = -dy;
                    tableIndex = 18;
                }
            } else {
                dx = -dx;
                tableIndex = 36;
                if (dy < 0) {
                    dy = -dy;
                } else {
                    tableIndex = 54;
                }
            }
            // Example: dy equal to dx gives slope 256, which reaches 25, 78, 137 and 210, so the
            // index moves by 8.
            int slope = dy * 256 / dx;
            for (int i = 0; i < 9 && slope >= slopeLimits[i]; i++) {
                tableIndex += 2;
            }
            if (curveFlag == 0) {
                byte direction = directionTable[tableIndex];
                byte wanted;
                // For curveFlag 0, the wanted heading turns down by 2 in ring 0 and by 1 in ring
                // 1, and up by 1 in ring 2 and by 2 in ring 3.
                if (ring == 0) {
                    wanted = dirMinus(direction, (byte) 2);
                } else if (ring == 1) {
                    wanted = dirMinus(direction, (byte) 1);
                } else if (ring == 3) {
                    wanted = dirPlus(direction, (byte) 2);
                } else {
                    wanted = dirPlus(direction, (byte) 1);
                }
                byte distance;
                // If the wanted heading is 1–15 steps above lane, holding key 2 gives rate 3 (or 8
                // after a key-dependent curve or branch); otherwise the rate is 16, with drifting
                // set when more than 2 steps off. Otherwise only key 2 yields a nonzero rate.
                if ((distance = distancePlus(lane, wanted)) < 16 && distance != 0) {
                    if (DakarCanvas.keyCode == 2) {
                        if (layerFlag == 0 && branchCount == 0) {
                            aiChoice = 3;
                            return;
                        }
                        aiChoice = 8;
                        return;
                    }
                    if (distance > 2) {
                        drifting = true;
                    }
                    aiChoice = 16;
                    return;
                }
                if (DakarCanvas.keyCode == 2) {
                    if (layerFlag == 0 && branchCount == 0) {
                        aiChoice = 3;
                        return;
                    }
                    aiChoice = 8;
                    return;
                }
                aiChoice = 0;
                return;
            }
            // curveFlag 1 mirrors this with odd entries, reversed ring offsets, distanceMinus and
            // key code 1.
            byte direction = directionTable[tableIndex + 1];
            byte wanted;
            if (ring == 0) {
                wanted = dirPlus(direction, (byte) 2);
            } else if (ring == 1) {
                wanted = dirPlus(direction, (byte) 1);
            } else if (ring == 3) {
                wanted = dirMinus(direction, (byte) 2);
            } else {
                wanted = dirMinus(direction, (byte) 1);
            }
            byte distance;
            if ((distance = distanceMinus(lane, wanted)) < 16 && distance != 0) {
                if (DakarCanvas.keyCode == 1) {
                    if (layerFlag == 0 && branchCount == 0) {
                        aiChoice = 3;
                        return;
                    }
                    aiChoice = 8;
                    return;
                }
                if (distance > 2) {
                    drifting = true;
                }
                aiChoice = 16;
                return;
            }
            if (DakarCanvas.keyCode == 1) {
                if (layerFlag == 0 && branchCount == 0) {
                    aiChoice = 3;
                    return;
                }
                aiChoice = 8;
                return;
            }
            aiChoice = 0;
        }
    }

    /*
     * Steps a direction down by a count, wrapping at 32.
     */
    private byte dirMinus(byte direction, byte count) {
        // Example: dirMinus(1, 3) gives 30.
        for (int i = 0; i < count; i++) {
            if (--direction < 0) {
                direction += 32;
            }
        }
        return direction;
    }

    /*
     * Steps a direction up by a count, wrapping at 32.
     */
    private byte dirPlus(byte direction, byte count) {
        // Example: dirPlus(30, 3) gives 1.
        for (int i = 0; i < count; i++) {
            if (++direction >= 32) {
                direction = 0;
            }
        }
        return direction;
    }

    /*
     * Tells whether a coordinate has crossed the record's limit; the sign
     * bit of the record word selects the side.
     */
    private boolean isPastLimit(short value, short limitValue) {
        // With word's sign bit clear, a value below the limit counts as crossed; with it set, a
        // value above the limit does. An equal value never counts.
        if ((word & 0x8000) == 0) {
            if (value >= limitValue) {
                return false;
            }
        } else if (value <= limitValue) {
            return false;
        }
        return true;
    }

    /*
     * Stores the current map cell of a position.
     */
    private void setCell(short x, short y) {
        // cellX and cellY keep the unwrapped origin, so record offsets add to the same x the car
        // uses, while the table indexes use x wrapped to 0–2559. Example: x 2600, y 300 gives
        // cellX 2560, cellY 256, colIndex 0 and rowIndex 5.
        cellX = (short) (x / 512 * 512);
        cellY = (short) (y / 256 * 256);
        if (x >= 2560) {
            x -= 2560;
        } else if (x < 0) {
            x += 2560;
        }
        rowIndex = (short) (y / 256 * 5);
        colIndex = (short) (x / 512);
        mapCell = (short) DakarCanvas.stageLayout[rowIndex + colIndex];
    }

    /*
     * Collects the pickups the car touches and releases the ones that left
     * the car's cells.
     */
    private void checkPickups() {
        // Active pickups in the car's own cell or in the script's current cell stay; all others
        // are released, which also stops them from respawning. A pickup is collected only when the
        // sprite box touches it inside the car's cell and the car is on the ground, meaning
        // gainStep % 8 == 0 during a jump or spin.
        short x = (short) ((posX >> 16) + frameOffsets[frameTable[frame][0] * 2]);
        short y = (short) ((posY >> 16) + frameOffsets[frameTable[frame][0] * 2 + 1]);
        short carCellX = (short) (x / 512 * 512);
        short carCellY = (short) (y / 256 * 256);
        for (int i = 0; i < 4; i++) {
            if ((slots[i][0] & 0x8000) != 0) {
                short slotCellX = (short) (slots[i][1] / 512 * 512);
                short slotCellY = (short) (slots[i][2] / 256 * 256);
                if (carCellX == slotCellX && carCellY == slotCellY || cellX == slotCellX && cellY == slotCellY) {
                    if ((carCellX == slotCellX & carCellY == slotCellY) && hitsSlot(x, y, frameTable[frame][0], i)
                            && (!boosting || gainStep % 8 == 0) && (mode != 1 || gainStep % 8 == 0)) {
                        game.startIfNeeded(DakarCanvas.pickupMusic);
                        byte type;
                        // Types 0–2 empty a meter, dropping the tier if it was full. Types 3–5 do
                        // the same and also start one cooldown while clearing the other two. Types
                        // 6–8 add 3000, 6000 or 9000 fuel, capped at 99000. Other types are only
                        // removed.
                        if ((type = (byte) (slots[i][0] & 0xf)) == 0) {
                            resetChargeB();
                        } else if (type == 1) {
                            resetChargeA();
                        } else if (type == 2) {
                            resetChargeC();
                        } else if (type >= 6 && type <= 8) {
                            DakarCanvas.fuel[DakarCanvas.currentCar] += (type - 5) * 3 * 1000;
                            if (DakarCanvas.fuel[DakarCanvas.currentCar] > 99000) {
                                DakarCanvas.fuel[DakarCanvas.currentCar] = 99000;
                            }
                        } else if (type == 3) {
                            resetChargeB();
                            cooldownA = 150;
                            flashE = 1;
                            cooldownC = 0;
                            cooldownB = 0;
                        } else if (type == 4) {
                            resetChargeA();
                            flashF = 1;
                            cooldownB = 200;
                            cooldownA = 0;
                            cooldownC = 0;
                        } else if (type == 5) {
                            resetChargeC();
                            flashA = 1;
                            cooldownC = 200;
                            cooldownA = 0;
                            cooldownB = 0;
                        }
                        // Collecting releases the slot, which marks its nibble so the item does
                        // not return.
                        releaseSlot(i);
                    }
                } else {
                    releaseSlot(i);
                }
            }
        }
    }

    /**
     * A full meter had raised the tier, so emptying it lowers the tier again and shows the grey
     * icon. A partial meter is simply cleared.
     */
    private void resetChargeB() {
        if (chargeB >= 650) {
            tierDown();
            flashB = 2;
        }
        chargeB = 0;
    }

    private void resetChargeA() {
        if (chargeA >= 40) {
            tierDown();
            flashC = 2;
        }
        chargeA = 0;
    }

    /**
     * chargeCFull is cleared as well, so a refill can raise the tier again.
     */
    private void resetChargeC() {
        if (chargeC >= 250) {
            tierDown();
            flashD = 2;
        }
        chargeC = 0;
        chargeCFull = false;
    }

    /*
     * Tests the car sprite box against a 24x24 pickup box.
     */
    private boolean hitsSlot(short x, short y, short spriteIndex, int slot) {
        /* per-frame sizes when the sprite holds more than one entry */
        int sizeIndex;
        // frameSizes holds width, height, x and y per frame. With one pair, every frame shares it.
        if (DakarCanvas.carSprite.frameSizes.length > 2) {
            // Uses the frame's width and height from frameSizes. The pickup box spans 24 pixels
            // from its stored corner, ends included. A hit needs the car's top or bottom edge
            // inside the box vertically and its left or right edge inside it horizontally.
            sizeIndex = spriteIndex * 4;
        } else {
            sizeIndex = 0;
        }
        if (y >= slots[slot][2] && y <= slots[slot][2] + 24) {
            if (x >= slots[slot][1] && x <= slots[slot][1] + 24
                    || x + DakarCanvas.carSprite.frameSizes[sizeIndex] >= slots[slot][1]
                    && x + DakarCanvas.carSprite.frameSizes[sizeIndex] <= slots[slot][1] + 24) {
                return true;
            }
        } else if (y + DakarCanvas.carSprite.frameSizes[sizeIndex + 1] >= slots[slot][2]
                && y + DakarCanvas.carSprite.frameSizes[sizeIndex + 1] <= slots[slot][2] + 24
                && (x >= slots[slot][1] && x <= slots[slot][1] + 24
                || x + DakarCanvas.carSprite.frameSizes[sizeIndex] >= slots[slot][1]
                && x + DakarCanvas.carSprite.frameSizes[sizeIndex] <= slots[slot][1] + 24)) {
            return true;
        }
        return false;
    }

    /*
     * Frees a pickup slot and marks a nibble of the block byte as used.
     */
    private void releaseSlot(int index) {
        // Clears only bit 15, so the type and the nibble bit remain for the marking below.
        // Example: block byte 0x26 with a high-nibble token becomes 0xF6.
        slots[index][0] &= 0x7fff;
        // The slot's x follows cellX, before wrapping; % 5 gives the column that the spawn read.
        byte blockBits = DakarCanvas.stageItems[slots[index][2] / 256 * 5 + slots[index][1] / 512 % 5];
        byte marked;
        if ((slots[index][0] & 0x4000) == 0) {
            marked = (byte) (blockBits | 0xf0);
        } else {
            marked = (byte) (blockBits | 0xf);
        }
        DakarCanvas.stageItems[slots[index][2] / 256 * 5 + slots[index][1] / 512 % 5] = marked;
    }

    /*
     * Evaluates one script record against the car position. The top two
     * bits of the record select the axis, bit 0x2000 is the limit's sign.
     */
    private boolean testRecord(short x, short y, short axis45, short axis135) {
        // The low 14 bits are a signed limit, and bit 0x2000 fills the top bits, so 0x3FF0 gives
        // -16. Axis 0 tests x, 0x4000 tests axis45, 0x8000 tests y and 0xC000 tests axis135, each
        // against the limit plus the cell origin. Example: probeBits 0x8040 in cell y 256 tests y
        // against 320.
        short limit;
        if ((probeBits & 0x2000) != 0) {
            limit = (short) (probeBits | 0xc000);
        } else {
            limit = (short) (probeBits & 0x3fff);
        }
        int axis;
        if ((axis = probeBits & 0xc000) == 0) {
            if (isPastLimit(x, (short) (limit + cellX))) {
                return true;
            }
        } else if (axis == 16384) {
            if (isPastLimit(axis45, (short) (limit + (cellY + cellX)))) {
                return true;
            }
        } else if (axis == 32768) {
            if (isPastLimit(y, (short) (limit + cellY))) {
                return true;
            }
        } else if (isPastLimit(axis135, (short) (limit + (cellY - cellX)))) {
            return true;
        }
        return false;
    }

    /*
     * Advances past a record. Returns true when the record ends the run.
     */
    private boolean advanceScript(short attrs, short length) {
        // Example with length 4: clear flags move scriptPos by 4 and end the run. Set flags move
        // it by 3, so the loop's next read at scriptPos + 1 is the word right after this record.
        if ((attrs & 0x6000) == 0) {
            scriptPos += length;
            return true;
        }
        scriptPos += length - 1;
        return false;
    }

    /*
     * Spawns smoke behind the wheels on sand tiles.
     */
    private void spawnSmoke() {
        // Smoke appears only while moving on tile 0 or 2 and on the ground. Each wheel takes the
        // first inactive slot, so at most two particles start per frame, and none when all four
        // slots are busy.
        if (speed > 0 && (currentTile == 0 || currentTile == 2) && (!boosting || gainStep % 8 == 0)
                && (mode != 1 || gainStep % 8 == 0)) {
            for (int wheel = 0; wheel < 2; wheel++) {
                int slot = 0;
                while (slot < 4) {
                    if ((bullets[slot][0] & 0x8000) != 0) {
                        slot++;
                        continue;
                    }
                    // Tokens 0x8000 and 0x8002 start the particle at frame 0 or frame 2.
                    bullets[slot][0] = DakarCanvas.randomInt(1) == 0 ? (short) -32768 : (short) -32766;
                    if (wheel == 0) {
                        bullets[slot][1] = (short) ((posX >> 16) + frameOffsets[baseFrame * 2]
                                + shotOffsetsA[baseFrame * 2] - 4);
                        bullets[slot][2] = (short) ((posY >> 16) + frameOffsets[baseFrame * 2 + 1]
                                + shotOffsetsA[baseFrame * 2 + 1] - 4 + 32);
                    } else {
                        bullets[slot][1] = (short) ((posX >> 16) + frameOffsets[baseFrame * 2]
                                + shotOffsetsB[baseFrame * 2] - 4);
                        bullets[slot][2] = (short) ((posY >> 16) + frameOffsets[baseFrame * 2 + 1]
                                + shotOffsetsB[baseFrame * 2 + 1] - 4 + 32);
                    }
                    // Particles keep two thirds of the car's integer velocity and start one such
                    // step ahead of the wheel.
                    bullets[slot][3] = (short) (velXHigh * 2 / 3);
                    bullets[slot][4] = (short) (velYHigh * 2 / 3);
                    bullets[slot][1] += velXHigh * 2 / 3;
                    bullets[slot][2] += velYHigh * 2 / 3;
                    break;
                }
            }
        }
    }

    /*
     * Moves smoke particles and expires them; the finish clears them.
     */
    private void updateSmoke() {
        // Each update advances the frame number and the position. A token starting at frame 0
        // reaches 1, then 2 and expires; one starting at 2 reaches 3, then 4 and expires, so each
        // particle is drawn at its start frame and once more.
        for (int i = 0; i < 4; i++) {
            if ((bullets[i][0] & 0x8000) != 0) {
                bullets[i][0]++;
                bullets[i][1] += bullets[i][3];
                bullets[i][2] += bullets[i][4];
                if ((bullets[i][0] & 7) == 2 || (bullets[i][0] & 7) == 4 || finished) {
                    bullets[i][0] = 0;
                }
            }
        }
    }

    /*
     * Advances the charge meters and cooldowns; a full meter raises the tier.
     */
    private void updateCharges() {
        // Runs early in update, before acceleration, so chargeB grows by the previous frame's
        // chargeGain. chargeA also requires tile 2 and the ground, and filling either meter raises
        // the tier at once.
        if (chargeA < 40 && cooldownB == 0 && currentTile == 2 && (!boosting || gainStep % 8 == 0)
                && (mode != 1 || gainStep % 8 == 0)) {
            chargeA++;
            if (chargeA == 40) {
                flashC = 1;
                tierUp();
            }
        }
        if (chargeB < 650 && cooldownA == 0) {
            chargeB += chargeGain;
            if (chargeB >= 650) {
                chargeB = 650;
                flashB = 1;
                tierUp();
            }
        }
        // Slides and spins fill chargeC up to 250 or past it; a full meter raises the tier once.
        if (chargeC >= 250 && !chargeCFull) {
            chargeC = 250;
            chargeCFull = true;
            flashD = 1;
            tierUp();
        }
        // Cooldowns tick once per update, and reaching 0 requests the grey icon.
        if (cooldownA != 0) {
            cooldownA--;
            if (cooldownA == 0) {
                flashE = 2;
            }
        }
        if (cooldownB != 0) {
            cooldownB--;
            if (cooldownB == 0) {
                flashF = 2;
            }
        }
        if (cooldownC != 0) {
            cooldownC--;
            if (cooldownC == 0) {
                flashA = 2;
            }
        }
    }

    /*
     * Raises the tier, which lowers the maximum speed.
     */
    private void tierUp() {
        // Clamped at 3. Example: two full meters from tier 0 give tier 2 and maxSpeed 11520, which
        // updateAcceleration then brakes the car down to.
        tierIndex++;
        if (tierIndex == 4) {
            tierIndex = 3;
        }
        maxSpeed = speedTable[tierIndex];
    }

    /*
     * Lowers the tier, which raises the maximum speed.
     */
    private void tierDown() {
        // Clamped at 0, where maxSpeed returns to 15360.
        tierIndex--;
        if (tierIndex < 0) {
            tierIndex = 0;
        }
        maxSpeed = speedTable[tierIndex];
    }
}
