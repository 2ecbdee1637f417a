/*
 * Runs a first-person maze shooter on a single full-screen canvas. The run thread wakes every
 * gameState[3] milliseconds. It calls updateGame, which reads the one buffered key for the current
 * scene number gameState[0], then updateScene, which advances that scene and ends with timers and
 * a repaint. paint then draws by the same scene number. Nearly all state is static and shared:
 * gameState holds scene, cursor, player and battle values, and parallel per-unit arrays are
 * indexed by unit id through unitOrder. Mazes are rebuilt from a stored seed, saves and settings
 * live in record stores, and 3D output goes through the Micro3D Graphics3D API.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// The number keys that toggle the cheat, in order
	private static final int[] keyCodes = new int[] { KEY_NUM8, KEY_NUM7, KEY_NUM3, KEY_NUM9 };
	/**
	 * Position of the next expected key in keyCodes while the title screen (scene 35) is shown.
	 * keyPressed moves it on a match and puts it back to 0 on any other key, so the four keys must
	 * be pressed in a row with no other key between them.
	 */
	private int cheatIndex = 0;
	/**
	 * Flipped each time the full keyCodes sequence is entered on the title screen. While it is
	 * set, applyHit skips the loss from gameState[11], and the title screen draws messages[177]
	 * under the menu.
	 */
	private boolean cheatToggled = false;
	/**
	 * One 3D context for the whole canvas. Every draw method binds it to the frame's Graphics,
	 * renders, flushes and releases it before it returns, so these calls must not be nested inside
	 * each other.
	 */
	private Graphics3D g3d = new Graphics3D();
	/**
	 * primNormals and primColors below are passed unchanged to every renderPrimitives call in this
	 * class.
	 */
	private int[] primNormals = new int[] { 50, 50, 50 };
	private int[] primColors = new int[] { 0 };
	/**
	 * When true, paint writes statusText and the heap totals in kilobytes over the bottom of the
	 * screen in magenta.
	 */
	private boolean showDebugInfo;
	/**
	 * Name of the current step of the new-game load in scene 38. It is only visible through
	 * showDebugInfo.
	 */
	private String statusText;
	/**
	 * Captions for the two soft keys, drawn by paint in the bar at y 200..220. A null label draws
	 * nothing on that side, and setSoftKeyLabels is the only writer.
	 */
	private String leftSoftKeyLabel;
	private String rightSoftKeyLabel;
	/**
	 * Images 51 and 52, drawn either side of a selectable entry on the menu screens.
	 */
	private Image leftArrowImage;
	private Image rightArrowImage;
	/**
	 * Image 0, tiled six times by paint at 120 pixel steps behind the menu scenes.
	 */
	private Image backgroundTile;
	/**
	 * Image 54, decoded the first time the title screen is painted and kept afterwards.
	 */
	private Image bottomImage;
	/**
	 * Decoded from /logo.png again on every paint of scene -1.
	 */
	private Image logoImage;
	private boolean paused;
	/**
	 * run loops while this stays true. Once the loop ends it hands back through callSerially and
	 * calls app.quit().
	 */
	private boolean running = true;
	/**
	 * When set, run prints the scene number on every pass of its loop, including passes that skip
	 * the tick.
	 */
	private boolean traceScenes;
	private boolean running2;
	/**
	 * Holds the LANGUAGE store while run reads the saved language index or updateGame rewrites it.
	 * Both close it before leaving.
	 */
	private RecordStore recordStore;
	/**
	 * Index 0..4 into languageNames and into the string blocks of all.txt. The up and down keys in
	 * scene -2 wrap it at both ends.
	 */
	private int languageIndex;
	/**
	 * The five header strings of all.txt. They are re-read on every tick of scene -2 and drawn as
	 * the language menu.
	 */
	private String[] languageNames;
	/**
	 * The single MIDI player. startMusic replaces it, and releaseMusic closes it and sets it to
	 * null.
	 */
	private Player player;
	/**
	 * Indexed by selectMusic song numbers 0..3. Songs 0 and 1 loop, song 3 plays once, and index 2
	 * is never started.
	 */
	private String[] bgmFiles = new String[] { "/game_move_phrase.mid", "/mail_battle_bgm.mid", "/menu_bgm.mid", "/warning_phrase.mid" };
	/**
	 * The last song 0..3 asked for. It is kept even while music is off, so showNotify can start it
	 * again when the canvas comes back.
	 */
	private int currentBgm = -1;
	/**
	 * Length of the next vibration, set by triggerVibration. run sends it once when
	 * vibrationPending is set and then clears the flag.
	 */
	private int vibrationMillis;
	private boolean vibrationPending;
	/**
	 * Packed image bytes from the resource img. imageData[0] is the byte that imageOffsets[0]
	 * refers to.
	 */
	private byte[] imageData;
	/**
	 * 56 entries: 55 start positions read from img and a fixed end at [55]. Image i spans [i] to
	 * [i+1], so valid indexes run 0..54.
	 */
	private int[] imageOffsets;
	/**
	 * The one buffered key code, 0 when none. keyPressed stores a key only while this is 0, and
	 * consumeKey and keyReleased clear it, so a second press before the game thread takes the
	 * first one is lost.
	 */
	private int heldKey;
	/**
	 * Shared scratch counter. Loops in many methods use it, and some scenes also carry a choice in
	 * it, such as the model picked in scene 8 and the branch read by updateLoading step 10. Any
	 * nested use overwrites the outer value.
	 */
	private static int curIndex;
	/**
	 * Shared scratch value. It holds the weapon damage of the current shot in scene 13, the packed
	 * cell byte while saving, and the value tested in updateLoading step 10.
	 */
	private static int stageIndex;
	/**
	 * Shared scratch value. It holds the impact scale while firing, the kill reward, and in scene
	 * 51 the height of the black band, 0..112.
	 */
	private static int elapsedTicks;
	/**
	 * Brightness step 0..5 of the ending text in scene 51. paint turns steps 0..4 into grey
	 * levels, and 5 means fully shown.
	 */
	private static int cursorPos;
	/**
	 * The MIDlet that owns the canvas. It is used for Display access, application properties and
	 * quitting.
	 */
	private static CMain app;
	private static Font largeFont;
	private static Font smallFont;
	private static Font tinyFont;
	/**
	 * Shared generator. generateMaze reseeds it with the map seed, so every draw after a map is
	 * built, including encounter and AI rolls, follows from that seed.
	 */
	private static Random random;
	/**
	 * Clock time of the last game tick. run compares it with the current time to pace ticks.
	 */
	private static long lastTickMillis;
	/**
	 * Set at the end of start-up in run. paint draws nothing until then.
	 */
	private static boolean initialized;
	/**
	 * 49 image slots. Start-up and scenes 23, 38 and 39 fill different ranges, and the draw
	 * methods read fixed slots, for example 6 + weapon for the crosshair and 42..45 for the
	 * compass.
	 */
	private static Image[] images = new Image[49];
	/**
	 * The 180 strings of the chosen language, filled by loadStrings. All text is read from here by
	 * fixed index.
	 */
	private static String[] messages;
	/**
	 * Shared layout. Each draw method sets its own centre, perspective and transform before it
	 * renders, so no setting carries over from one method to the next.
	 */
	private static FigureLayout layout = new FigureLayout();
	/**
	 * Default effect passed to every 3D render call.
	 */
	private static Effect3D effect = new Effect3D(null, 0, false, null);
	/**
	 * View transform of the maze camera. It is rebuilt from cameraOffset, cameraTarget and
	 * cameraUp whenever the heading or the camera position changes.
	 */
	private static AffineTrans cameraTrans = new AffineTrans();
	/**
	 * Transform that places the battle figure. drawFigures and scene 20 write its translation
	 * entries m03, m13 and m23 each frame.
	 */
	private static AffineTrans affineSub = new AffineTrans();
	/**
	 * Transform for the background quad. drawFigures also restores it after a figure is drawn.
	 */
	private static AffineTrans affineTemp = new AffineTrans();
	/**
	 * Texture for maze walls, floors, item markers, shadows, the background quad and type 9
	 * sprites. Scenes 38 and 39 load it and scene 23 drops it.
	 */
	private static Texture mainTexture;
	/**
	 * Sprite sheet for every unit type except 9.
	 */
	private static Texture altTexture;
	/**
	 * Camera position in world units. Forward steps move it along the view direction, and each
	 * finished step puts it back to x 0, z -200.
	 */
	private static Vector3D cameraOffset = new Vector3D(0, -50, -200);
	/**
	 * Look-at point. updateScene sets its x and z to 200 units along the heading, using the cos
	 * and sin tables.
	 */
	private static Vector3D cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
	/**
	 * Up vector. 4096 is unit length in the library's fixed point.
	 */
	private static Vector3D cameraUp = new Vector3D(0, 4096, 0);
	/**
	 * Scratch vector: a copy of cameraTarget made unit length. A step of n units is then moveDir *
	 * n >> 12.
	 */
	private static Vector3D moveDir = new Vector3D();
	/**
	 * Staging buffer for up to 500 quads of 12 ints each (four vertices of x, y, z). gameState[20]
	 * is the write position.
	 */
	private static int[] vertexBuffer = new int[6000];
	/**
	 * Staging buffer for up to 500 quads of 8 ints each (four u, v pairs). gameState[21] is the
	 * write position.
	 */
	private static int[] texCoordBuffer = new int[4000];
	/**
	 * Finished maze meshes by part: 0 walls and doors, 1 floor, 2 item markers. Each is a copy
	 * sized exactly to its primitive count, built from the staging buffers.
	 */
	private static int[][] meshVertices = new int[3][];
	private static int[][] meshTexCoords = new int[3][];
	/**
	 * Primitive count of each mesh part. drawScene skips a part whose count is 0.
	 */
	private static int[] meshPrimCounts = new int[3];
	/**
	 * For each unit id, the sprite quad from updateSpriteQuad: four corners of x, y, z.
	 */
	private static int[][] enemyQuadVerts = new int[10][12];
	/**
	 * For each unit id, the four texel corners that match enemyQuadVerts.
	 */
	private static int[][] enemyTexCoords = new int[10][8];
	/**
	 * Scratch quads for the appearing shadows, one row per unit id.
	 */
	private static int[][] effectQuadVerts = new int[10][12];
	private static int[][] effectQuadTexCoords = new int[10][8];
	/**
	 * One int per maze cell, indexed x + y * gameState[33]. Bit 0 marks a room cell and bit 1 an
	 * item. 4, 8, 16 and 32 are the top, bottom, left and right walls, 64..512 the room doors and
	 * 1024..8192 the exits on the same sides. Bits 14 and up hold the cell value.
	 */
	private static int[] cellFlags;
	/**
	 * One byte per cell, set to 1 once the cell has been seen. The map screen only fills seen
	 * cells.
	 */
	private static byte[] cellMask;
	/**
	 * The rooms during generateMaze, five ints each: x, y, width, height and value (-1 for none).
	 * generateMaze sets it to null before returning.
	 */
	private static int[] roomTable;
	/**
	 * Entry k is 4 << k. Entries 0..3 are the wall bits of cellFlags, and 4..11 the room door and
	 * exit bits.
	 */
	private static final int[] powersOfTwo = new int[] { 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 };
	/**
	 * Shared game state by slot, among others: 0 scene, 1 sub-step, 2 frames left to redraw, 3
	 * tick length in ms, 8 heading in degrees, 9 and 10 the player's cell, 11 and 12 the two
	 * gauges, 13 score, 14 weapon, 19 owned-item bits, 28 menu cursor, 33 maze size, 34 and 35
	 * crosshair, 36 units left to defeat, 37 units on the field, 38 shake step or -1, 39 stage, 52
	 * game mode.
	 */
	private static int[] gameState = new int[73];
	/**
	 * Shared switches. 7 selects a sprite battle over a figure battle, 8 marks that a step started
	 * an encounter, 9 is set while walking, 10 picks the turn direction into an encounter, 11
	 * selects the raptor over the T-rex, and 12 marks a hit on a unit that is not type 9.
	 */
	private static boolean[] flags = new boolean[13];
	/**
	 * Options kept in the record store general. [0] is 0 when music is on, [1] is 0 when vibration
	 * is on, and [3] stores a prompt answer as option + 1.
	 */
	private static byte[] settings = new byte[4];
	/**
	 * Layout of the record store normal: [0] stage + 1 (0 means no game), [1] difficulty, [2..9]
	 * map seed, [10..14] map parameters, then one byte per cell from 15. From 415 come the gauges,
	 * score and totals, the item bits at 443 and the weapon at 447. The cell area ends at 414, so
	 * a maze may have at most 400 cells.
	 */
	private static byte[] saveData = new byte[448];
	/**
	 * Ten list positions holding unit ids, or -1 when empty. sortUnitsByDepth orders it far to
	 * near. The update code is given a position and reads every unit array through this list.
	 */
	private static int[] unitOrder = new int[10];
	/**
	 * Type 0..9 of each unit id. Types 7 and 8 are the 3D figures and only ever use id 0.
	 */
	private static int[] enemyTypes = new int[10];
	/**
	 * World x of each unit. Its sprite quad is centred on it.
	 */
	private static int[] unitX = new int[10];
	/**
	 * World y of each unit, the bottom edge of its sprite quad.
	 */
	private static int[] unitY = new int[10];
	/**
	 * World z of each unit, negative in front of the camera. A larger value (closer to 0) is
	 * nearer. The movement helpers clamp it at fixed limits such as -200 and -600.
	 */
	private static int[] depth = new int[10];
	/**
	 * Animation row of each unit: the row of dinoAnimes for sprites, the index into the action
	 * tables for figures.
	 */
	private static int[] actionSet = new int[10];
	/**
	 * Current frame of each unit. Sprites count whole frames. Figures use 16.16 fixed point, so
	 * 65536 is one frame.
	 */
	private static int[] animFrame = new int[10];
	/**
	 * Behaviour state of each unit. Its meaning depends on the type's update method, except that
	 * 100 means dying for all types.
	 */
	private static int[] aiStates = new int[10];
	/**
	 * Ticks spent in the current behaviour state.
	 */
	private static int[] stateTicks = new int[10];
	/**
	 * Ticks spent flinching. updateScene restores the unit after 1 tick for type 2 and after 3 for
	 * the others.
	 */
	private static int[] hitDelays = new int[10];
	/**
	 * Life stage of each unit: -1 removed, 0 appearing, 1 active, 2 flinching, 3 dying. Slot 0 in
	 * a figure battle uses the same codes.
	 */
	private static int[] alive = new int[10];
	/**
	 * Remaining health of each unit. At 0 or below the unit starts dying.
	 */
	private static int[] health = new int[10];
	/**
	 * Saved animation row during a flinch. Types 0 and 9 set it to 1 after attacking, and the shot
	 * test then skips them. The raptor uses it as its sideways step.
	 */
	private static int[] prevHealthStates = new int[10];
	/**
	 * Saved frame during a flinch. The raptor uses it as its approach phase and the T-rex as its
	 * saved action.
	 */
	private static int[] prevAnimIndices = new int[10];
	/**
	 * Per-unit scratch: a target x or depth, the damage type 2 has taken at close range, and the
	 * raptor's end-of-animation flag.
	 */
	private static int[] finished = new int[10];
	/**
	 * Per-unit scratch: the target depth of type 0, the direction of type 2, the walk count of
	 * type 6, and flags of the figures.
	 */
	private static int[] attacking = new int[10];
	/**
	 * Screen rectangle of each unit as x, y, width, height, from projectBounds. The crosshair is
	 * tested against it.
	 */
	private static int[][] hitBoxes = new int[10][4];
	/**
	 * The figure's hit-area quad, projected into hitBoxes[0] when a shot is fired in a figure
	 * battle.
	 */
	private static int[] outlineVerts = new int[12];
	/**
	 * Whether each unit is drawn. updateFlip toggles it so a dying unit blinks.
	 */
	private static boolean[] unitVisible = new boolean[10];
	/**
	 * Shadow step 0..7 while a unit appears, -1 when done.
	 */
	private static int[] animStep = new int[10];
	/**
	 * Impact marker: [0] frames left, [1] 0 for a hit and 1 for a miss, [2] the unit id hit,
	 * [3..5] a position derived from the shot.
	 */
	private static int[] hitEffect = new int[6];
	/**
	 * The tables from here on are read by loadIntTable from .dat resources at start-up. Each is
	 * indexed only by the code that reads it.
	 */
	private static int[][] primArray;
	private static int[][] uvTemplates;
	/**
	 * Rows of ten item values. A cell value of 20..28 draws from row value - 20, and 29 draws from
	 * row 8 or 9.
	 */
	private static int[][] randomItemTable;
	/**
	 * For each of the eight view forms, the cells buildViewMesh draws: x offsets in the first half
	 * of the row, y offsets in the second half.
	 */
	private static int[][] primData;
	/**
	 * Spawn group numbers by stage, for encounters with a short free run.
	 */
	private static int[][] encountNear;
	private static int[][] encountFar;
	/**
	 * For each unit type: [0] damage it deals, [1] health, [2] kill reward.
	 */
	private static int[][] unitStats;
	/**
	 * For each weapon: [0] damage, [1] cost from gameState[12], [2] cooldown in ticks.
	 */
	private static int[][] weaponInfo;
	/**
	 * For each weapon: the hit rectangle x, y, width, height relative to the crosshair.
	 */
	private static int[][] hitRects;
	/**
	 * For each stage: maze size, extra rooms, and the lower bound of connected rooms.
	 */
	private static int[][] mapParams;
	/**
	 * For each stage: the values placed into the required rooms.
	 */
	private static int[][] eventList;
	private static int[][] dinoMiniTable;
	private static int[][] rankTable;
	/**
	 * Hit areas of the two figure types, indexed by type - 7 and then by action. Each is x, y,
	 * width, height.
	 */
	private static int[][][] dinoHitAreas = new int[2][][];
	/**
	 * For each sprite type, frame rectangles: texel x, y, width, height.
	 */
	private static int[][][] dinoBmpInfos = new int[10][][];
	/**
	 * For each sprite type and action, frame entries. The low 8 bits pick a dinoBmpInfos row and
	 * bit 8 mirrors the frame.
	 */
	private static int[][][] dinoAnimes = new int[10][][];
	/**
	 * 33 spawn groups. Each entry is a unit type, a spawn condition and a spawn shape.
	 */
	private static int[][][] dinoGroupTables = new int[33][][];
	/**
	 * Result screen text: 0..4 are labels and 5..9 the values beside them, filled by updateInfo.
	 */
	private static String[] recordTexts = new String[10];
	/**
	 * T-rex figure. Scene 8 loads it with eight action tables and its texture, and the battle and
	 * title code set it back to null.
	 */
	private static Figure trexFigure;
	private static ActionTable[] trexActions = new ActionTable[8];
	private static Texture trexTexture;
	/**
	 * Raptor figure, loaded and dropped the same way.
	 */
	private static Figure raptorFigure;
	private static ActionTable[] raptorActions = new ActionTable[8];
	private static Texture raptorTexture;
	private static int effectFlags;
	/**
	 * Size of the background quad in scene 20, grown and reshaped tick by tick.
	 */
	private static int bgQuadWidth;
	private static int bgQuadHeight;
	/**
	 * Flipped on every frame while effectFlags bit 8 is set. It mirrors the background quad.
	 */
	private static int bgMirror;
	/**
	 * The last timer text drawn in the HUD.
	 */
	private static String timeString;
	/**
	 * Settings of the prompts in the updateLoading and dialog screens. The callers set the entries
	 * together each time.
	 */
	private static int[] dialogParams = new int[7];
	/**
	 * Row 0: health multipliers in tenths by rank, where rank is gameState[39] / 12 capped at 5.
	 * Row 1: the gauge refill at the start of a stage by rank, capped at 4.
	 */
	private static int[][] rankValues = new int[][] { { 10, 12, 14, 16, 18, 20 }, { 100, 80, 60, 40, 20 } };
	// cosine and sine of 30-degree steps, 4096 = 1.0
	private static int[] cosTable = new int[] { 4096, 3547, 2048, 0, -2047, -3547, -4096, -3547, -2048, 0, 2048, 3547 };
	/**
	 * Used with cosTable and indexed by heading / 30.
	 */
	private static int[] sinTable = new int[] { 0, 2047, 3547, 4096, 3547, 2047, 0, -2048, -3547, -4096, -3547, -2048 };
	private static long startTime;
	/**
	 * Set 3 seconds after a quit request. The dialog steps that need it wait on it and clear it.
	 */
	private static boolean actionPending;
	/**
	 * A request that turns into actionPending once startTime is more than 3000 ms in the past.
	 */
	private static boolean quitRequested;
	/**
	 * When set, the result screen draws messages[42] with a yellow outline.
	 */
	private static boolean highlight;
	/**
	 * Two Actor slots, released and cleared when the title is re-entered.
	 */
	private static Actor[] loadables;
	/**
	 * Camera position chosen by applyCameraPreset. With presetFrame, presetAction and presetFigure
	 * it describes one preset.
	 */
	private static Vector3D cameraPosition;
	private static int presetFrame;
	private static int presetAction;
	private static int presetFigure;
	private static int[] scoreThresholds;
	/**
	 * Keeps the loop of updateLoading step 8 running. handleInput clears it.
	 */
	private static boolean bossActive;
	/**
	 * The scene that was active when time ran out. Scene 22 draws it behind the time-up panel.
	 */
	private static int pendingScene;
	/**
	 * A pending menu choice 0..4 for applyPendingScene, or -1 for none.
	 */
	private static int lastSelection;
	private static boolean resultShown;
	/**
	 * fadeStep follows fadeTarget, which is 1 while fadeCount is still counting down. See
	 * updateHoldState.
	 */
	private int fadeStep = 0;
	private int fadeTarget = 0;
	private int fadeCount = 0;

	// Screen centre used when projecting bounds
	private static final int PROJECTION = 78;
	/**
	 * Unit type 4, which updateScene hands to updateCharger. addUnitEnemy puts it in the centre
	 * column.
	 */
	private static final int SKIRMISHER = 4;
	/**
	 * Unit type 6, which updateScene hands to updateWalker. Spawn shapes 4 and 5 start it on
	 * animation row 1.
	 */
	private static final int LEADER = 6;

	static {
		// Runs once when the class loads. lastSelection -1 means no menu choice is waiting.
		loadables = new Actor[2];
		cameraPosition = new Vector3D();
		scoreThresholds = new int[] { 22010, 24412, 25494, 27520, 37650, 24857, 20736 };
		lastSelection = -1;
	}

	/**
	 * Stores the MIDlet in the static app field, so any later canvas would replace it. The screen
	 * is drawn as 176 by 220 pixels: 200 for play and a 20 pixel soft key bar.
	 */
	public GameCanvas(CMain mainApp) {
		app = mainApp;
		setFullScreenMode(true);
		random = new Random();
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Loads every table and the first images. Each step is counted both in gameState[2] and in the
	 * progress bar. A table error only prints, while an image error switches to the data error
	 * scene 76.
	 */
	private void loadAssets() throws Exception {
		// Reads 55 offsets. The array has one more slot, which loadImageData fills with the fixed
		// end.
		loadImageData(imageOffsets = new int[56], 55);
		try {
			primArray = loadIntTable("prim_array.dat");
			gameState[2]++;
			advanceProgress(1);
			primData = loadIntTable("get_prim_dat.dat");
			gameState[2]++;
			advanceProgress(1);
			randomItemTable = loadIntTable("random_item.dat");
			gameState[2]++;
			advanceProgress(1);
			uvTemplates = loadIntTable("uv_array.dat");
			gameState[2]++;
			advanceProgress(1);
			unitStats = loadIntTable("dino_info.dat");
			gameState[2]++;
			advanceProgress(1);
			encountNear = loadIntTable("encount_near_table.dat");
			gameState[2]++;
			advanceProgress(1);
			encountFar = loadIntTable("encount_far_table.dat");
			gameState[2]++;
			advanceProgress(1);
			weaponInfo = loadIntTable("weapon_info.dat");
			gameState[2]++;
			advanceProgress(1);
			hitRects = loadIntTable("strike_area.dat");
			gameState[2]++;
			advanceProgress(1);
			mapParams = loadIntTable("stage_data.dat");
			gameState[2]++;
			advanceProgress(1);
			eventList = loadIntTable("event_list.dat");
			gameState[2]++;
			advanceProgress(1);
			dinoMiniTable = loadIntTable("dino_mini_table.dat");
			gameState[2]++;
			advanceProgress(1);
			rankTable = loadIntTable("result_array.dat");
			gameState[2]++;
			advanceProgress(1);
			// curIndex is the shared counter, so each of these loops leaves it at its array's
			// length.
			curIndex = 0;
			while (curIndex < dinoHitAreas.length) {
				dinoHitAreas[curIndex] = loadIntTable("dino_hit_area_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
			curIndex = 0;
			while (curIndex < dinoBmpInfos.length) {
				dinoBmpInfos[curIndex] = loadIntTable("dino_bmp_info_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
			curIndex = 0;
			while (curIndex < dinoAnimes.length) {
				dinoAnimes[curIndex] = loadIntTable("dino_anime_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
			curIndex = 0;
			while (curIndex < dinoGroupTables.length) {
				dinoGroupTables[curIndex] = loadIntTable("dino_group_table_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
		} catch (Exception e) {
			System.out.println("case 17 exception");
		}
		try {
			images[0] = loadImage(0);
			gameState[2]++;
			advanceProgress(1);
			images[1] = loadImage(1);
			gameState[2]++;
			advanceProgress(1);
			// Starting at 1 fills images 3..14. Slots 0 and 1 were loaded just above.
			curIndex = 1;
			while (curIndex < 13) {
				images[2 + curIndex] = loadImage(2 + curIndex);
				gameState[2]++;
				advanceProgress(1);
				curIndex++;
			}
			// The arrows and the background tile are kept in fields and not in images, so scene 23
			// clearing images does not drop them.
			leftArrowImage = loadImage(51);
			rightArrowImage = loadImage(52);
			backgroundTile = loadImage(0);
		} catch (Exception e) {
			System.out.println("case 17 exception: " + e);
			gameState[0] = 76;
			gameState[1] = 0;
			gameState[3] = 50;
		}
		// Runs even after an image error. It sets the tick length to 50 ms and the title cursor.
		stopMusic();
		setSelection(-1, -1, -1);
		gameState[3] = 50;
		gameState[28] = initialTitleEntry();
		gameState[2]++;
		waitMillis(100);
		setSoftKeyLabels("", messages[168]);
	}

	// Reads the image offset table, then the packed image data that follows it.
	private void loadImageData(int[] offsets, int count) throws Exception {
		// If the resource is missing, stream stays null. The NullPointerException lands in the
		// catch, and the close below then fails quietly.
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("img"));
			for (int i = 0; i < count; i++) {
				offsets[i] = stream.readInt();
			}
			// end of the packed data, used as the upper bound of the last image
			offsets[55] = 33487;
			// The table is 55 ints, 220 bytes. If offsets[0] were 220, data would start right
			// after the table and size would be 33267.
			int size = 33487 - offsets[0];
			imageData = new byte[size];
			for (int j = 0; j < size; j++) {
				imageData[j] = stream.readByte();
			}
		} catch (Exception e) {
			System.out.println("loadImageData " + e);
		}
		try {
			stream.close();
		} catch (Exception ignored) {
		}
	}

	private Image loadImage(int index) {
		try {
			// imageData starts at offsets[0], so each image starts at its offset minus
			// offsets[0]. Its length runs up to the next entry. For example, image 3 spans
			// imageOffsets[3] to imageOffsets[4].
			return Image.createImage(imageData, imageOffsets[index] - imageOffsets[0],
					imageOffsets[index + 1] - imageOffsets[index]);
		} catch (Exception e) {
			System.out.println("loadImagesFromStream " + e);
			return null;
		} finally {
			// Collects after every image, whether it decoded or not, to keep the heap small
			// between decodes.
			System.gc();
		}
	}

	/**
	 * Reads the five language names from the head of all.txt. Entries that could not be read stay
	 * null.
	 */
	private final String[] loadLanguageNames() {
		DataInputStream stream = null;
		String[] headers = new String[5];
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i = 0; i < 5; i++) {
				headers[i] = stream.readUTF();
			}
		} catch (Throwable e) {
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		return headers;
	}

	// Skips the headers and the earlier language blocks, then reads one block of 180 strings.
	private final void loadStrings(int group) {
		DataInputStream stream = null;
		int count = 0;
		messages = new String[180];
		// Example: group 2 skips 2 * 180 + 5 = 365 strings before its block.
		int total = group * 180 + 5;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int skip = 0; skip < total; skip++) {
				stream.readUTF();
			}
			String line;
			// readUTF signals the end by throwing, and the catch swallows it. A block longer than
			// 180 strings also ends in the catch once count reaches 180.
			while ((line = stream.readUTF()) != null) {
				messages[count] = line;
				count++;
			}
		} catch (Throwable e) {
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The game thread. After loading it enters the loop. Each pass may send a vibration, then runs
	 * one tick if at least gameState[3] milliseconds have passed, and otherwise spins straight
	 * into the next pass.
	 */
	public final void run() {
		try {
			loadAssets();
		} catch (Exception ignored) {
		}
		// Both stores are created filled with zeros if they are missing. A first start therefore
		// sees no save (saveData[0] is 0), with music and vibration on.
		settings = loadRecordData("general", settings.length);
		saveData = loadRecordData("normal", saveData.length);
		try {
			try {
				// Passing true creates the store if it is missing. getRecord(1) then throws on an
				// empty store, which leaves languageIndex at 0.
				recordStore = RecordStore.openRecordStore("LANGUAGE", true);
				byte[] record = recordStore.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
				languageIndex = stream.readInt();
				stream.close();
			} catch (Exception ignored) {
			} finally {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
		} catch (Exception ignored) {
		}
		// Start in the language menu with a 50 ms tick.
		gameState[3] = 50;
		gameState[0] = -2;
		initialized = true;
		paused = true;
		while (running) {
			if (traceScenes) {
				System.out.println("scene: " + gameState[0]);
			}
			if (vibrationPending) {
				// vibrationPending is cleared on every pass, so each request causes one vibration of
				// vibrationMillis milliseconds.
				Display.getDisplay(app).vibrate(vibrationMillis);
			}
			vibrationPending = false;
			// Math.abs keeps the difference positive if the clock moves backwards. Example: with
			// gameState[3] at 100, a tick runs at most every 100 ms, so 10 per second.
			if (gameState[3] > Math.abs(System.currentTimeMillis() - lastTickMillis)) {
				continue;
			}
			// The time is taken before the update, so a slow tick does not add its own length to
			// the next wait.
			lastTickMillis = System.currentTimeMillis();
			// Input is handled before the scene update, so a scene change made by a key is
			// simulated in the same tick.
			updateGame();
			updateScene();
		}
		// Reached only when running becomes false.
		Display.getDisplay(app).callSerially(this);
		app.quit();
	}

  // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 / -7 soft keys; the number keys
  // 2, 8, 4, 6 and 5 do the same.
  private void updateGame() {
    // List navigation, active while setSelection has set a list length in gameState[67] and the
    // sub-step is 0. Keys taken here are gone for the scene code below. Example: with a length of
    // 2 and the cursor on 1, down gives (1 + 1) % 2 = 0.
    if (gameState[67] != -1 && gameState[1] == 0) {
      if (consumeKey(-2) || consumeKey(KEY_NUM8)) {
        gameState[28] = (++(gameState[28])) % (gameState[67]);
        (gameState[2])++;
        selectMusic(11);
      } else if (consumeKey(-1) || consumeKey(KEY_NUM2)) {
        gameState[28]--;
        if ((gameState[28]) < 0) {
          gameState[28] = gameState[67] - 1;
        }
        (gameState[2])++;
        selectMusic(11);
      }
    }
    // Scene dispatch. Cases return when done. Only scenes 53 and 54 break out to the shared exit
    // after the switch.
    switch (gameState[0]) {
      case -2:
        // The names are read from the resource again on every tick of this scene.
        languageNames = loadLanguageNames();
        if (consumeKey(-1) || consumeKey(KEY_NUM2)) {
          if (languageIndex == 0) {
            languageIndex = 4;
          } else {
            languageIndex = languageIndex - 1;
          }
        }
        if (consumeKey(-2) || consumeKey(KEY_NUM8)) {
          if (languageIndex == 4) {
            languageIndex = 0;
          } else {
            languageIndex = languageIndex + 1;
          }
        }
        if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
          return;
        }
        // Confirming loads the chosen 180-string block, then stores the index as the only record
        // of LANGUAGE.
        loadStrings(languageIndex);
        recordStore = null;
        try {
          try {
            // run has already created the store, so deleting and re-creating it leaves the new
            // index as record 1.
            RecordStore.deleteRecordStore("LANGUAGE");
            recordStore = RecordStore.openRecordStore("LANGUAGE", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(languageIndex);
            byte[] bytes = stream.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
          } finally {
            if (recordStore != null) {
              recordStore.closeRecordStore();
            }
          }
        } catch (Exception e) {
          System.out.println("save language exception: " + e);
        }
        gameState[0] = -1;
        return;
      // Logo scene. It sleeps 1.5 s in the game thread, so no input, tick or vibration is handled
      // during that time.
      case -1:
        (gameState[2])++;
        try {
          Thread.sleep(1500L);
        } catch (Exception e) {}
        gameState[0] = 35;
        setSoftKeyLabels("", messages[168]);
        return;
      // Scene 5 takes no input.
      case 5:
        return;
      // Stage intro panel. Fire enters the maze view.
      case 6:
        if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
          return;
        }
        gameState[0] = 7;
        updateMapSoftLabel();
        return;
      // Maze view. Up is checked without consuming it, so holding it starts a new step each time
      // the last movement ends. gameState[6] is the number of movement frames left, and every key
      // here needs it at 0.
      case 7:
        if ((isKeyLatched(-1) || isKeyLatched(KEY_NUM2)) & (gameState[6]) == 0 & (isFrontOpen())) {
          // curIndex becomes 1 if the side faced has a door, and gameState[27] becomes 1 if that
          // door is the exit.
          curIndex = 0;
          gameState[27] = 0;
          switch (gameState[8]) {
            case 0:
              // Heading 0 faces +x, so 0x200 is the right room door and 0x2000 the right exit. The
              // other cases test the matching side of the same cell.
              if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x200)) != 0 || ((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x2000)) != 0) {
                if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x2000)) != 0) {
                  gameState[27] = 1;
                }
                curIndex = 1;
              }
              break;
            case 270:
              if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x80)) != 0 || ((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x800)) != 0) {
                if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x800)) != 0) {
                  gameState[27] = 1;
                }
                curIndex = 1;
              }
              break;
            case 180:
              if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x100)) != 0 || ((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x1000)) != 0) {
                if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x1000)) != 0) {
                  gameState[27] = 1;
                }
                curIndex = 1;
              }
              break;
            case 90:
              if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x40)) != 0 || ((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x400)) != 0) {
                if (((cellFlags[(gameState[9]) + (gameState[33]) * (gameState[10])]) & (0x400)) != 0) {
                  gameState[27] = 1;
                }
                curIndex = 1;
              }
              break;
          }
          if (curIndex == 1) {
            // A room door always opens. The exit opens only with bit 0 of gameState[19]; otherwise
            // scene 9 reports that it is locked.
            if ((gameState[27]) == 1 && ((gameState[19]) & 1) == 1 || (gameState[27]) == 0) {
              selectMusic(4);
              // Builds the door panels before scene 8 animates them.
              buildWallModel();
              gameState[0] = 8;
              setSoftKeyLabels(null, null);
              return;
            }
            gameState[0] = 9;
            setSoftKeyLabels(null, null);
            return;
          }
          // No door ahead, so look for an item in the next cell. -1 means none, and a forward step
          // of 10 frames of 40 units starts instead.
          gameState[18] = getFacingValue();
          if ((gameState[18]) < 0 | (gameState[18]) > 30) {
            gameState[6] = 10;
            gameState[7] = 0;
          } else {
            switch (gameState[8]) {
              case 0:
                // An item ahead is marked as seen on the map even though the player stays in
                // place.
                cellMask[(gameState[9]) + 1 + (gameState[33]) * (gameState[10])] = 1;
                break;
              case 270:
                cellMask[(gameState[9]) + (gameState[33]) * (gameState[10] + 1)] = 1;
                break;
              case 180:
                cellMask[(gameState[9]) - 1 + (gameState[33]) * (gameState[10])] = 1;
                break;
              case 90:
                cellMask[(gameState[9]) + (gameState[33]) * (gameState[10] - 1)] = 1;
                break;
            }
            // Values 20..29 stand for random items. They are replaced, in the cell as well, by a
            // draw from randomItemTable.
            if ((gameState[18]) >= 20 && (gameState[18]) <= 29) {
              if ((gameState[18]) == 29) {
                // 0x3800 is bits 11..13 of gameState[19]. Owning all three switches the draw to
                // row 8.
                if (((gameState[19]) & (0x00003800)) == 0x00003800) {
                  gameState[18] = randomItemTable[8][Math.abs(random.nextInt()) % 10];
                  switch (gameState[8]) {
                    case 0:
                      setCellValue(gameState[18], (gameState[9]) + 1, gameState[10]);
                      break;
                    case 270:
                      setCellValue(gameState[18], gameState[9], (gameState[10]) + 1);
                      break;
                    case 180:
                      setCellValue(gameState[18], (gameState[9]) - 1, gameState[10]);
                      break;
                    case 90:
                      setCellValue(gameState[18], gameState[9], (gameState[10]) - 1);
                      break;
                  }
                } else {
                  do {
                    // Row 9 is drawn again until it gives an item whose bit is not yet set in
                    // gameState[19].
                    gameState[18] = randomItemTable[9][Math.abs(random.nextInt()) % 10];
                  } while (((gameState[19]) >>> (gameState[18]) & 1) != 0);
                  switch (gameState[8]) {
                    case 0:
                      setCellValue(gameState[18], (gameState[9]) + 1, gameState[10]);
                      break;
                    case 270:
                      setCellValue(gameState[18], gameState[9], (gameState[10]) + 1);
                      break;
                    case 180:
                      setCellValue(gameState[18], (gameState[9]) - 1, gameState[10]);
                      break;
                    case 90:
                      setCellValue(gameState[18], gameState[9], (gameState[10]) - 1);
                      break;
                  }
                }
              } else {
                // Example: value 22 draws from row 2 at position random % 10.
                gameState[18] = randomItemTable[(gameState[18]) - 20][Math.abs(random.nextInt()) % 10];
                switch (gameState[8]) {
                  case 0:
                    setCellValue(gameState[18], (gameState[9]) + 1, gameState[10]);
                    break;
                  case 270:
                    setCellValue(gameState[18], gameState[9], (gameState[10]) + 1);
                    break;
                  case 180:
                    setCellValue(gameState[18], (gameState[9]) - 1, gameState[10]);
                    break;
                  case 90:
                    setCellValue(gameState[18], gameState[9], (gameState[10]) - 1);
                    break;
                }
              }
            }
            // Values 3..6 wait for a take-or-leave choice on the item screen (gameState[23] 0).
            // Value 8 when already owned only shows a message (2). Anything else is taken at once:
            // its bit is set in gameState[19] and the cell ahead is cleared.
            if ((gameState[18]) >= 3 && (gameState[18]) <= 6) {
              gameState[23] = 0;
            } else if ((gameState[18]) == 8 && (((gameState[19]) >>> (gameState[18])) & 1) == 1) {
              gameState[23] = 2;
            } else {
              gameState[23] = 1;
              gameState[19] |= (1) << (gameState[18]);
              switch (gameState[8]) {
                case 0:
                  clearCellValue((gameState[9]) + 1, gameState[10]);
                  break;
                case 270:
                  clearCellValue(gameState[9], (gameState[10]) + 1);
                  break;
                case 180:
                  clearCellValue((gameState[9]) - 1, gameState[10]);
                  break;
                case 90:
                  clearCellValue(gameState[9], (gameState[10]) - 1);
                  break;
              }
              flags[4] = true;
            }
            // All three cases open the item screen, scene 18, with the cursor on the first choice.
            gameState[0] = 18;
            gameState[28] = 0;
            setSoftKeyLabels(null, null);
          }
        } else if ((consumeKey(-3) || consumeKey(KEY_NUM4)) && (gameState[6]) == 0) {
          gameState[6] = 3;
          gameState[7] = 1;
        } else if ((consumeKey(-4) || consumeKey(KEY_NUM6)) && (gameState[6]) == 0) {
          gameState[6] = 3;
          gameState[7] = 2;
        } else if ((consumeKey(-2) || consumeKey(KEY_NUM8)) && (gameState[6]) == 0) {
          gameState[6] = 6;
          gameState[7] = 1;
        } else if ((consumeKey(-5) || consumeKey(KEY_NUM5)) && (gameState[6]) == 0) {
          selectMusic(12);
          gameState[0] = 17;
          setSoftKeyLabels(null, null);
        } else if (consumeKey(-6) && (gameState[6]) == 0) {
          stopMusic();
          gameState[47] = gameState[0];
          gameState[0] = 10;
          gameState[1] = 0;
          gameState[28] = 0;
          setSoftKeyLabels(messages[170], null);
        } else if (consumeKey(-7) && (gameState[6]) == 0 && ((gameState[19]) & (0x0003FC00)) > 1024) {
          gameState[47] = gameState[0];
          gameState[0] = 19;
          setSoftKeyLabels(messages[174], messages[173]);
        }
        // flags[9] stays set while a forward step runs. updateScene counts those ticks in
        // gameState[45].
        if ((gameState[6]) > 0 && (gameState[7]) == 0) {
          flags[9] = true;
          return;
        }
        flags[9] = false;
        return;
      // Locked exit message. Fire returns to the maze.
      case 9:
        if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
          return;
        }
        selectMusic(12);
        gameState[0] = 7;
        updateMapSoftLabel();
        return;
      // Pause menu. gameState[1] is the step: 0 main list, 1 and 2 the two on/off settings, 3 the
      // saved notice, 4 the quit confirmation.
      case 10:
        switch (gameState[1]) {
          case 0:
            // The four entries wrap 0..3. Entry 2 (save) is stepped over when paused from battle
            // (gameState[47] is 13) or outside mode 0.
            if (consumeKey(-3) || consumeKey(KEY_NUM4)) {
              selectMusic(11);
              gameState[28]--;
              if ((gameState[28]) < 0) {
                gameState[28] = 3;
              } else if ((gameState[28]) == 2 && ((gameState[47]) == 13 || (gameState[52]) != 0)) {
                (gameState[28])--;
              }
            } else if (consumeKey(-4) || consumeKey(KEY_NUM6)) {
              selectMusic(11);
              gameState[28] = (++(gameState[28])) % (4);
              if ((gameState[28]) == 2 && ((gameState[47]) == 13 || (gameState[52]) != 0)) {
                (gameState[28])++;
              }
            } else if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
              selectMusic(12);
              // Entries 0 and 1 open their setting with the cursor on its current value.
              switch (gameState[28]) {
                case 0:
                case 1:
                  gameState[1] = (gameState[28]) + 1;
                  gameState[28] = settings[0 + (gameState[1]) - 1];
                  break;
                case 2:
                  setSoftKeyLabels(null, null);
                  // Saving copies the live values into saveData at their fixed offsets, then packs
                  // each cell as the seen bit 0, the item bit 1 and the value shifted left by 2.
                  // Example: a seen cell holding item 5 packs to 1 | 2 | 20 = 23.
                  saveData[0] = (byte) ((gameState[39]) + 1);
                  saveData[415] = (byte) (gameState[11]);
                  saveData[416] = (byte) (gameState[12]);
                  writeInt(gameState[13], 417, saveData);
                  writeInt(gameState[19], 0x01bb, saveData);
                  writeInt(gameState[40], 0x01a9, saveData);
                  writeShort((short) (gameState[41]), 0x01ad, saveData);
                  writeShort((short) (gameState[42]), 0x01af, saveData);
                  saveData[447] = (byte) (gameState[14]);
                  for (curIndex = 0; (curIndex) < (gameState[33]) * (gameState[33]); curIndex++) {
                    stageIndex = 0;
                    stageIndex |= cellMask[curIndex];
                    stageIndex |= (cellFlags[curIndex]) & (2);
                    // Values up to 30 shift to at most 120, and with both flags 123, which still
                    // fits a signed byte.
                    stageIndex |= ((cellFlags[curIndex]) >>> (14)) << 2;
                    saveData[15 + curIndex] = (byte) stageIndex;
                  }
                  saveRecordData("normal", saveData);
                  gameState[1] = 3;
                  break;
                case 3:
                  gameState[1] = 4;
                  gameState[28] = 1;
                  break;
                default:
                  return;
              }
            } else if (consumeKey(-6)) {
              selectMusic(15);
              (gameState[2])++;
              gameState[0] = gameState[47];
              if ((gameState[0]) == 13) {
                selectMusic(1);
              } else {
                selectMusic(0);
              }
              updateMapSoftLabel();
            }
            return;
          case 1:
          case 2:
            // Either side key flips the cursor between 0 and 1.
            if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
              selectMusic(11);
              gameState[28] = ((gameState[28]) ^ 1);
            } else if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
              // Step 1 writes settings[0] and step 2 writes settings[1]. The choice is stored at
              // once, and the cursor goes back to that entry.
              settings[0 + (gameState[1]) - 1] = (byte) (gameState[28]);
              selectMusic(12);
              // Switching vibration on gives a 300 ms test vibration.
              if ((gameState[1]) == 2 && (settings[1]) == 0) {
                triggerVibration(3);
              }
              saveRecordData("general", settings);
              gameState[28] = (gameState[1]) - 1;
              gameState[1] = 0;
            } else if (consumeKey(-6)) {
              selectMusic(15);
              gameState[28] = (gameState[1]) - 1;
              gameState[1] = 0;
            }
            return;
          case 3:
            if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
              selectMusic(12);
              gameState[28] = 2;
              gameState[1] = 0;
              setSoftKeyLabels(messages[170], null);
            }
            return;
          // Quit confirmation. 0 reloads the stored save, dropping anything unsaved, and goes to
          // title init, scene 23. 1 or the left soft key return to entry 3.
          case 4:
            if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
              selectMusic(11);
              gameState[28] = ((gameState[28]) ^ 1);
              return;
            }
            if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
              selectMusic(12);
              if ((gameState[28]) == 0) {
                saveData = loadRecordData("normal", saveData.length);
                gameState[0] = 23;
                dialogParams[0] = 0;
                setSelection(-1, -1, -1);
                setSoftKeyLabels(null, null);
                return;
              }
              selectMusic(12);
            } else if (consumeKey(-6)) {
              selectMusic(15);
            } else {
              return;
            }
            gameState[28] = 3;
            gameState[1] = 0;
            return;
          default:
            return;
        }
      // Battle input. Movement reads heldKey without consuming it, so holding a direction moves
      // the crosshair 6 pixels per tick. Nothing here runs while the screen shakes (gameState[38]
      // not -1).
      case 13:
        flags[12] = false;
        if ((gameState[46]) > 0) {
          (gameState[46])--;
        }
        if ((gameState[38]) == -1) {
          if ((heldKey) == -1 || (heldKey) == 50) {
            (gameState[35]) -= (6);
            if ((gameState[35]) < 18) {
              gameState[35] = (18);
            }
          }
          if ((heldKey) == -2 || (heldKey) == 56) {
            (gameState[35]) += (6);
            if ((gameState[35]) > 158 - (images[6 + gameState[14]].getWidth())) {
              gameState[35] = 158 - (images[6 + gameState[14]].getWidth());
            }
          }
          if ((heldKey) == -3 || (heldKey) == 52) {
            (gameState[34]) -= (6);
            if ((gameState[34]) < 21) {
              gameState[34] = (21);
            }
          }
          if ((heldKey) == -4 || (heldKey) == 54) {
            (gameState[34]) += (6);
            if ((gameState[34]) > 155 - (images[6 + gameState[14]].getWidth())) {
              gameState[34] = 155 - (images[6 + gameState[14]].getWidth());
            }
          }
          // Operator precedence makes this (fire key) || gameState[14] == 2 || (fire key &&
          // gameState[14] == 3), so weapon 2 fires every tick without a key press. All cases also
          // need the cooldown gameState[46] at 0 and enough of gameState[12] to pay
          // weaponInfo[w][1].
          if ((consumeKey(-5) || consumeKey(KEY_NUM5) || (gameState[14]) == 2 || (consumeKey(-5) || consumeKey(KEY_NUM5)) && (gameState[14]) == 3)
              && (gameState[46]) == 0 && (gameState[12]) - (weaponInfo[gameState[14]][1]) >= 0) {
            // Weapons 6 and 7 vibrate for 500 ms when fired.
            if ((gameState[14]) >= 6) {
              triggerVibration(5);
            }
            // Weapon 2 is charged only when it hits (see below). Every other weapon pays its cost
            // and starts its cooldown on each shot.
            if ((gameState[14]) != 2) {
              if ((gameState[41]) < 65535) {
                (gameState[41])++;
              }
              (gameState[12]) -= (weaponInfo[gameState[14]][1]);
              flags[3] = true;
              gameState[46] = (weaponInfo[gameState[14]][2]) + 1;
            }
            // Damage is scaled by the difficulty in saveData[1]: 0 gives x1.5 and 2 gives x0.8.
            // Example: 10 becomes 15 or 8.
            stageIndex = weaponInfo[gameState[14]][0];
            if ((saveData[1]) == 0) {
              stageIndex = (stageIndex * 15) / 10;
            } else if ((saveData[1]) == 2) {
              stageIndex = (stageIndex * 8) / 10;
            }
            gameState[51] = (0);
            // Sprite battle. unitOrder is sorted far to near, so walking it backwards tests the
            // nearest unit first.
            if ((flags[7])) {
              for (curIndex = unitOrder.length - 1; (curIndex) >= 0; curIndex--) {
                if ((unitOrder[curIndex]) == -1) {
                  continue;
                }
                // The shot's rectangle is the crosshair position shifted by (-20, -30) plus the
                // weapon's hitRects entry. A unit is hit when the rectangles overlap, it is
                // active, and it is not a type 0 or 9 that has already attacked.
                if ((gameState[34]) - 20 + (hitRects[gameState[14]][0]) < (hitBoxes[unitOrder[curIndex]][0]) + (hitBoxes[unitOrder[curIndex]][2]) && (gameState[34]) - 20 + (hitRects[gameState[14]][0]) + (hitRects[gameState[14]][2]) > (hitBoxes[unitOrder[curIndex]][0]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) < (hitBoxes[unitOrder[curIndex]][1]) + (hitBoxes[unitOrder[curIndex]][3]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) + (hitRects[gameState[14]][3]) > (hitBoxes[unitOrder[curIndex]][1]) && (alive[unitOrder[curIndex]]) == 1 && ((enemyTypes[unitOrder[curIndex]]) != 9 && (enemyTypes[unitOrder[curIndex]]) != 0 || (prevHealthStates[unitOrder[curIndex]]) != 1)) {
                  if ((enemyTypes[unitOrder[curIndex]]) != 9) {
                    flags[12] = true;
                  }
                  (gameState[51])++;
                  if ((gameState[14]) == 2) {
                    if ((gameState[41]) < 65535) {
                      (gameState[41])++;
                    }
                    (gameState[12]) -= (weaponInfo[gameState[14]][1]);
                    flags[3] = true;
                    gameState[46] = (weaponInfo[gameState[14]][2]) + 1;
                  }
                  if ((gameState[51]) == 1) {
                    hitEffect[0] = 3;
                    hitEffect[1] = 0;
                    hitEffect[2] = unitOrder[curIndex];
                    // The impact marker is placed for the first hit only. Example: weapon 0 at
                    // depth -600 gives -10800 / -600 = 18, so hitEffect[3] = (x + 9 - 78) * 5.
                    // Depth must not be 0 here.
                    elapsedTicks = (gameState[14] == 1 ? -24000 : gameState[14] == 7 ? -43200 : -10800) / depth[unitOrder[curIndex]];
                    hitEffect[3] = ((gameState[34]) + ((37 - elapsedTicks) >> (1)) - PROJECTION) * (depth[unitOrder[curIndex]]) / (-120);
                    hitEffect[4] = ((gameState[35]) + ((37 - elapsedTicks) >> (1)) - PROJECTION) * (-1) * (depth[unitOrder[curIndex]]) / (-120);
                    hitEffect[5] = depth[unitOrder[curIndex]];
                    hitEffect[3] += (59 - (gameState[34])) / 6;
                    hitEffect[4] += ((59 - (gameState[35])) / 6) / (-1);
                  }
                  if ((gameState[42]) < 65535 && (gameState[51]) == 1) {
                    (gameState[42])++;
                  }
                  // A kill sets the dying stage, state 100 and the type's death row. It adds the
                  // reward unitStats[type][2], halved on difficulty 0 and x1.5 on difficulty 2.
                  health[unitOrder[curIndex]] -= (stageIndex);
                  if ((health[unitOrder[curIndex]]) <= 0) {
                    health[unitOrder[curIndex]] = (0);
                    alive[unitOrder[curIndex]] = 3;
                    animFrame[unitOrder[curIndex]] = (0);
                    hitDelays[unitOrder[curIndex]] = (0);
                    aiStates[unitOrder[curIndex]] = 100;
                    stateTicks[unitOrder[curIndex]] = (0);
                    switch (enemyTypes[unitOrder[curIndex]]) {
                      case 0:
                      case 6:
                        actionSet[unitOrder[curIndex]] = 2;
                        break;
                      case 3:
                      case 1:
                        actionSet[unitOrder[curIndex]] = 3;
                        break;
                      case 5:
                      case 4:
                      case 2:
                        actionSet[unitOrder[curIndex]] = 4;
                        break;
                    }
                    elapsedTicks = unitStats[enemyTypes[unitOrder[curIndex]]][2];
                    if ((saveData[1]) == 0) {
                      elapsedTicks = (elapsedTicks) >>> (1);
                    } else if ((saveData[1]) == 2) {
                      elapsedTicks = (elapsedTicks * 15) / 10;
                    }
                    gameState[13] += (elapsedTicks);
                    flags[6] = true;
                  } else {
                    // A type 5 hit during its leap (state 1) falls to the ground through state 10.
                    if ((enemyTypes[unitOrder[curIndex]]) == 5 && (aiStates[unitOrder[curIndex]]) == 1) {
                      aiStates[unitOrder[curIndex]] = 10;
                      actionSet[unitOrder[curIndex]] = 5;
                      animFrame[unitOrder[curIndex]] = (0);
                    } else {
                      // Type 2 adds up the damage taken at depth -600 or nearer. At 12 or more it
                      // retreats through state 4 and sets gameState[56].
                      if ((enemyTypes[unitOrder[curIndex]]) == 2 && (depth[unitOrder[curIndex]]) >= -600) {
                        finished[unitOrder[curIndex]] += (stageIndex);
                      }
                      if ((enemyTypes[unitOrder[curIndex]]) == 2 && (finished[unitOrder[curIndex]]) >= 12) {
                        gameState[56] = 1;
                        finished[unitOrder[curIndex]] = (0);
                        actionSet[unitOrder[curIndex]] = 2;
                        animFrame[unitOrder[curIndex]] = (0);
                        stateTicks[unitOrder[curIndex]] = (0);
                        aiStates[unitOrder[curIndex]] = 4;
                      } else {
                        // Otherwise the unit flinches. Its row and frame are saved, and
                        // updateScene restores them once hitDelays reaches its limit.
                        alive[unitOrder[curIndex]] = 2;
                        prevHealthStates[unitOrder[curIndex]] = actionSet[unitOrder[curIndex]];
                        prevAnimIndices[unitOrder[curIndex]] = animFrame[unitOrder[curIndex]];
                        animFrame[unitOrder[curIndex]] = (0);
                        hitDelays[unitOrder[curIndex]] = (0);
                        switch (enemyTypes[unitOrder[curIndex]]) {
                          case 3:
                          case 1:
                            actionSet[unitOrder[curIndex]] = 3;
                            break;
                          case 5:
                          case 4:
                          case 2:
                            actionSet[unitOrder[curIndex]] = 4;
                            break;
                        }
                      }
                    }
                  }
                  // Weapon 7 keeps testing the remaining units and can hit several. Every other
                  // weapon stops at the first hit.
                  if (gameState[14] != 7 || gameState[14] == 7 && (curIndex) == 0) {
                    break;
                  }
                } else {
                  // A miss shows the miss marker centred on the crosshair image, except with
                  // weapon 2 and with weapon 7 after it has hit something.
                  if (((gameState[14]) != 7 || (gameState[51]) == 0) && (gameState[14]) != 2) {
                    hitEffect[0] = 3;
                    hitEffect[1] = 1;
                    hitEffect[3] = (gameState[34]) + ((37 - (images[14 + gameState[14]].getWidth())) >> (1));
                    hitEffect[4] = (gameState[35]) + ((37 - (images[14 + gameState[14]].getHeight())) >> (1));
                  }
                  if ((curIndex) == 0) {
                    break;
                  }
                }
              }
              // Sound 10 plays only for a hit on a unit that is not type 9. Misses use 9 for
              // weapon 7 and 8 for the others.
              if ((gameState[51]) > 0) {
                if ((flags[12])) {
                  selectMusic(10);
                }
              } else if ((gameState[14]) != 2) {
                if ((gameState[14]) == 7) {
                  selectMusic(9);
                } else {
                  selectMusic(8);
                }
              }
            } else {
              // Figure battle. The hit area of the current action is offset by the figure's
              // position. y is subtracted because screen y grows downwards.
              outlineVerts[0] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (unitX[0]);
              outlineVerts[1] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]) - (unitY[0]);
              outlineVerts[2] = (-1000);
              outlineVerts[3] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][2]) + (unitX[0]);
              outlineVerts[4] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]);
              outlineVerts[5] = (-1000);
              outlineVerts[6] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][2]) + (unitX[0]);
              outlineVerts[7] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]) - (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][3]) - (unitY[0]);
              outlineVerts[8] = (-1000);
              outlineVerts[9] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (unitX[0]);
              outlineVerts[10] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]) - (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][3]) - (unitY[0]);
              outlineVerts[11] = (-1000);
              if (!(flags[11])) {
                // Projection depth is -200 + (1000 + depth) / -10 for the T-rex, and the same with
                // / -2 for the raptor. Example: a raptor at -600 gives -200 + 400 / -2 = -400.
                projectBounds(outlineVerts, hitBoxes[0], -200 + (1000 + (depth[0])) / (-10));
              } else {
                projectBounds(outlineVerts, hitBoxes[0], -200 + (1000 + (depth[0])) / (-2));
              }
              // The figure can be hit only while present and not dying, outside its damage state
              // 50 and state 100, and while gameState[37] counts it on the field.
              if ((gameState[34]) - 20 + (hitRects[gameState[14]][0]) < (hitBoxes[0][0]) + (hitBoxes[0][2]) && (gameState[34]) - 20 + (hitRects[gameState[14]][0]) + (hitRects[gameState[14]][2]) > (hitBoxes[0][0]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) < (hitBoxes[0][1]) + (hitBoxes[0][3]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) + (hitRects[gameState[14]][3]) > (hitBoxes[0][1]) && (alive[0]) >= 1 && (alive[0]) != 3 && (aiStates[0]) != 50 && (aiStates[0]) != 100 && (gameState[37]) > 0) {
                if ((gameState[14]) == 2) {
                  if ((gameState[41]) < 65535) {
                    (gameState[41])++;
                  }
                  (gameState[12]) -= (weaponInfo[gameState[14]][1]);
                  flags[3] = true;
                  gameState[46] = (weaponInfo[gameState[14]][2]) + 1;
                }
                hitEffect[0] = 3;
                hitEffect[1] = 0;
                // Same marker placement as for sprites, with the figure placed 500 units further
                // back. Example: depth -1000 with weapon 0 gives -25380 / -1500 = 16.
                elapsedTicks = (gameState[14] == 1 ? -56400 : gameState[14] == 7 ? -101520 : -25380) / ((depth[0]) - 500);
                hitEffect[3] = ((gameState[34]) + ((37 - elapsedTicks) >> (1))) * ((depth[0]) - 500) / -282;
                hitEffect[4] = ((gameState[35]) + ((37 - elapsedTicks) >> (1))) * (-1) * ((depth[0]) - 500) / -282;
                hitEffect[5] = (depth[0]) - 500;
                hitEffect[3] += (59 - (gameState[34])) / 3;
                hitEffect[4] += ((59 - (gameState[35])) / 3) / (-1);
                selectMusic(10);
                if ((gameState[42]) < 65535) {
                  (gameState[42])++;
                }
                // A T-rex hit while biting (state 2) takes five times the damage.
                if (!(flags[11]) && (aiStates[0]) == 2) {
                  health[0] -= (stageIndex * 5);
                } else {
                  health[0] -= (stageIndex);
                }
                if ((health[0]) > 0) {
                  // Raptor: play the damage action as state 50 at animation speed 5.
                  if ((flags[11])) {
                    gameState[44] = 5;
                    aiStates[0] = 50;
                    actionSet[0] = 5;
                    finished[0] = (0);
                    stateTicks[0] = (0);
                    animFrame[0] = (0);
                  } else if ((aiStates[0]) == 2) {
                    attacking[0] = (0);
                    aiStates[0] = 6;
                    stateTicks[0] = (0);
                    actionSet[0] = 1;
                    animFrame[0] = trexActions[actionSet[0]].getNumFrame(0);
                    gameState[44] = 3;
                  } else {
                    // Any other T-rex state is saved in prevAnimIndices, finished, gameState[57]
                    // and [58]. The damage action is shown from frame 9 (0x90000 in 16.16), and
                    // updateTrexState restores the saved state two ticks later.
                    prevAnimIndices[0] = actionSet[0];
                    finished[0] = animFrame[0];
                    gameState[57] = aiStates[0];
                    gameState[58] = stateTicks[0];
                    aiStates[0] = 50;
                    actionSet[0] = 3;
                    stateTicks[0] = (0);
                    animFrame[0] = 0x90000;
                    trexFigure.setPosture(trexActions[actionSet[0]], 0, animFrame[0]);
                  }
                } else {
                  // A killed raptor plays action 5 in state 100. A killed T-rex only lowers both
                  // counts, which ends the battle in updateScene.
                  if ((flags[11])) {
                    attacking[0] = (1);
                    actionSet[0] = 5;
                    animFrame[0] = (0);
                    aiStates[0] = 100;
                    stateTicks[0] = (0);
                  } else {
                    gameState[36]--;
                    gameState[37]--;
                  }
                  // The reward is paid as for sprites.
                  elapsedTicks = unitStats[enemyTypes[0]][2];
                  if ((saveData[1]) == 0) {
                    elapsedTicks = (elapsedTicks) >>> (1);
                  } else if ((saveData[1]) == 2) {
                    elapsedTicks = (elapsedTicks * 15) / 10;
                  }
                  gameState[13] += (elapsedTicks);
                }
              } else if ((gameState[14]) != 2) {
                if ((gameState[14]) == 7) {
                  selectMusic(9);
                } else {
                  selectMusic(8);
                }
                hitEffect[0] = 3;
                hitEffect[1] = 1;
                hitEffect[3] = (gameState[34]) + ((37 - (images[14 + gameState[14]].getWidth())) >> (1));
                hitEffect[4] = (gameState[35]) + ((37 - (images[14 + gameState[14]].getHeight())) >> (1));
              }
            }
          }
          // Soft keys as in the maze: pause menu or weapon swap.
          if (consumeKey(-6)) {
            stopMusic();
            gameState[47] = gameState[0];
            gameState[0] = 10;
            gameState[1] = 0;
            gameState[28] = 0;
            setSoftKeyLabels(messages[170], null);
            return;
          }
          if (consumeKey(-7) && ((gameState[19]) & (0x0003FC00)) > 1024) {
            gameState[47] = gameState[0];
            gameState[0] = 19;
            setSoftKeyLabels(messages[174], messages[173]);
            return;
          }
        }
        return;
      // Game over (15) and time up (22). Fire is ignored until gameState[48] has counted to 30
      // ticks.
      case 15:
      case 22:
        if ((consumeKey(-5) || consumeKey(KEY_NUM5)) && (gameState[48]) >= 30) {
          selectMusic(12);
          gameState[28] = 0;
          // Mode 0 offers a continue prompt, scene 16.
          if ((gameState[52]) == 0) {
            gameState[0] = 16;
            return;
          }
          if ((gameState[52]) == 1) {
            // Mode 1 adds this run's shots and hits to the totals stored at 433 and 437.
            curIndex = readInt(0x01b1, saveData);
            curIndex += (gameState[41]);
            writeInt(curIndex, 0x01b1, saveData);
            curIndex = readInt(0x01b5, saveData);
            curIndex += (gameState[42]);
            writeInt(curIndex, 0x01b5, saveData);
          }
          // Time up and modes 2 and up report this run. A game over in mode 1 reports the stored
          // totals.
          updateInfo((gameState[0]) != 15 || (gameState[52]) >= 2, recordTexts);
          (gameState[2])++;
          gameState[0] = 41;
        }
        return;
      // Continue prompt. 0 reloads the saved game through scene 39, and 1 goes to title init.
      case 16:
        if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
          selectMusic(11);
          gameState[28] ^= 1;
          return;
        }
        if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
          return;
        }
        selectMusic(12);
        (gameState[2])++;
        if ((gameState[28]) == 0) {
          gameState[0] = 39;
          startProgress(21);
          return;
        }
        gameState[0] = 23;
        dialogParams[0] = 0;
        setSelection(-1, -1, -1);
        setSoftKeyLabels(null, null);
        return;
      // Map screen. Fire returns to the maze.
      case 17:
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          gameState[0] = 7;
          (gameState[2])++;
          updateMapSoftLabel();
        }
        return;
      // Item screen. The side keys only move the cursor for a take-or-leave item (gameState[23] is
      // 0).
      case 18:
        if ((consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) && (gameState[23]) == 0) {
          selectMusic(11);
          gameState[28] ^= 1;
          return;
        }
        if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
          return;
        }
        // Taking a consumable. 3 and 5 add 50 to their gauge, and 4 and 6 fill it. If the gauge is
        // already at 100 the item becomes score instead, by difficulty: 500/1000/1500 for 3,
        // 1500/3000/4500 for 4, 250/500/1000 for 5, 750/1500/2250 for 6.
        if ((gameState[23]) == 0 && (gameState[28]) == 0) {
          switch (gameState[18]) {
            case 3:
              if ((gameState[11]) < 100) {
                selectMusic(5);
                gameState[11] += 50;
                if ((gameState[11]) > 100) {
                  gameState[11] = 100;
                }
                flags[2] = true;
                break;
              }
              selectMusic(12);
              switch (saveData[1]) {
                case 0:
                  curIndex = 500;
                  break;
                case 1:
                  curIndex = 1000;
                  break;
                case 2:
                  curIndex = 1500;
                  break;
              }
              gameState[13] += curIndex;
              flags[6] = true;
              break;
            case 4:
              if ((gameState[11]) < 100) {
                selectMusic(5);
                gameState[11] = 100;
                flags[2] = true;
                break;
              }
              selectMusic(12);
              switch (saveData[1]) {
                case 0:
                  curIndex = 1500;
                  break;
                case 1:
                  curIndex = 3000;
                  break;
                case 2:
                  curIndex = 4500;
                  break;
              }
              gameState[13] += curIndex;
              flags[6] = true;
              break;
            case 5:
              if ((gameState[12]) < 100) {
                selectMusic(5);
                gameState[12] += 50;
                if ((gameState[12]) > 100) {
                  gameState[12] = 100;
                }
                flags[3] = true;
                break;
              }
              selectMusic(12);
              switch (saveData[1]) {
                case 0:
                  curIndex = 250;
                  break;
                case 1:
                  curIndex = 500;
                  break;
                case 2:
                  curIndex = 1000;
                  break;
              }
              gameState[13] += curIndex;
              flags[6] = true;
              break;
            case 6:
              if ((gameState[12]) < 100) {
                selectMusic(5);
                gameState[12] = 100;
                flags[3] = true;
                break;
              }
              selectMusic(12);
              switch (saveData[1]) {
                case 0:
                  curIndex = 750;
                  break;
                case 1:
                  curIndex = 1500;
                  break;
                case 2:
                  curIndex = 2250;
                  break;
              }
              gameState[13] += curIndex;
              flags[6] = true;
              break;
            // 7 and 8 are kept as bits of gameState[19].
            case 7:
            case 8:
              selectMusic(12);
              gameState[19] |= 1 << gameState[18];
              flags[4] = true;
              break;
          }
          // The taken item leaves the cell ahead, and the view is rebuilt without its marker.
          switch (gameState[8]) {
            case 0:
              clearCellValue((gameState[9]) + 1, gameState[10]);
              break;
            case 90:
              clearCellValue(gameState[9], (gameState[10]) - 1);
              break;
            case 180:
              clearCellValue((gameState[9]) - 1, gameState[10]);
              break;
            case 270:
              clearCellValue(gameState[9], (gameState[10]) + 1);
              break;
          }
          buildViewMesh();
          (gameState[2])++;
          gameState[0] = 7;
          updateMapSoftLabel();
          return;
        }
        // Leaving an item keeps it in its cell. An item taken at once was already cleared in scene
        // 7.
        selectMusic(12);
        (gameState[2])++;
        buildViewMesh();
        gameState[0] = 7;
        updateMapSoftLabel();
        return;
      // Weapon swap. The right soft key picks the next owned weapon (bits 10..17 of gameState[19]
      // for weapons 0..7), wrapping from 7 back to 0, and weapon 7 is skipped outside mode 0. The
      // change itself happens in updateScene while gameState[17] runs through 1 and 2.
      case 19:
        if ((consumeKey(-5) || consumeKey(KEY_NUM5) || consumeKey(-6)) && (gameState[17]) == 0) {
          gameState[2]++;
          gameState[0] = gameState[47];
          hitEffect[0] = 0;
          updateMapSoftLabel();
        } else if (consumeKey(-7) && (gameState[17]) == 0) {
          curIndex = (gameState[14]) + 10;
          do {
            curIndex++;
            if ((curIndex) > 17) {
              curIndex = 10;
            }
          } while ((((gameState[19]) >>> (curIndex)) & 1) != 1 || (curIndex) == 17 && (gameState[52]) != 0);
          gameState[15] = (curIndex) - 10;
          gameState[17] = 1;
        }
        return;
      // Stage clear. Both figures and their tables are dropped before the result screen: 41 for
      // mode 2 and up, otherwise 40.
      case 21:
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          if (trexFigure != null) {
            trexFigure = null;
            for (curIndex = 0; (curIndex) < trexActions.length; curIndex++) {
              trexActions[curIndex] = null;
            }
            trexTexture = null;
          }
          if (raptorFigure != null) {
            raptorFigure = null;
            for (curIndex = 0; (curIndex) < raptorActions.length; curIndex++) {
              raptorActions[curIndex] = null;
            }
            raptorTexture = null;
          }
          System.gc();
          if ((gameState[52]) >= 2) {
            updateInfo(true, recordTexts);
            gameState[0] = 41;
          } else {
            updateInfo(true, recordTexts);
            gameState[0] = 40;
          }
          (gameState[2])++;
        }
        return;
      case 35:
        handleTitleMenuInput();
        return;
      // Overwrite prompt, shown when a save exists. 1 returns to the title. 0 erases the save
      // marker, stores it and goes to the difficulty choice.
      case 36:
        if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
          selectMusic(11);
          gameState[28] ^= 1;
          return;
        }
        if (!consumeKey(-6) && !consumeKey(-5) && !consumeKey(KEY_NUM5)) {
          return;
        }
        if ((gameState[28]) == 1) {
          selectMusic(15);
          gameState[0] = 35;
          gameState[28] = initialTitleEntry();
          (gameState[2])++;
          setSoftKeyLabels("", messages[168]);
          return;
        }
        selectMusic(15);
        saveData[0] = 0;
        saveRecordData("normal", saveData);
        gameState[0] = 37;
        gameState[47] = 35;
        gameState[28] = 1;
        setSoftKeyLabels(messages[170], null);
        return;
      // Difficulty choice 0..2, wrapping both ways.
      case 37:
        if (consumeKey(-1) || consumeKey(KEY_NUM2)) {
          selectMusic(11);
          gameState[28]--;
          if ((gameState[28]) < 0) {
            gameState[28] = (2);
          }
        } else if (consumeKey(-2) || consumeKey(KEY_NUM8)) {
          selectMusic(11);
          gameState[28] = (++(gameState[28])) % (3);
        } else if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          gameState[0] = 38;
          System.out.println("loading SCENE_INIT_AREA");
          // The progress bar expects 18 steps plus one for each image slot after 0, 66 in all.
          startProgress(18 + images.length - 1);
          // The difficulty goes into saveData[1]. It is written to the store only in mode 0.
          saveData[1] = (byte) (gameState[28]);
          if ((gameState[52]) == 0) {
            saveRecordData("normal", saveData);
          }
          setSoftKeyLabels(null, null);
        } else if (consumeKey(-6)) {
          selectMusic(15);
          if ((gameState[47]) == 35) {
            gameState[0] = 23;
            dialogParams[0] = 0;
            setSelection(-1, -1, -1);
            setSoftKeyLabels(null, null);
            return;
          }
          gameState[0] = 55;
          gameState[1] = 0;
          gameState[28] = 0;
          (gameState[2])++;
          setSelection(3, 155, 2);
        }
        return;
      // Stage result. Mode 0 moves to the next of nine stages (0..8), saving the new stage and
      // clearing item bits 0..2. After stage 8 the final results are shown and the save marker is
      // cleared. Other modes count stages up to 98 without saving.
      case 40:
        stopMusic();
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          if ((gameState[52]) == 0) {
            if ((gameState[39]) < 8) {
              (gameState[39])++;
              gameState[0] = 38;
              startProgress(15);
              saveData[0] = (byte) ((gameState[39]) + 1);
              gameState[19] &= ~7;
              writeInt(gameState[19], 0x01bb, saveData);
              saveRecordData("normal", saveData);
            } else {
              updateInfo(false, recordTexts);
              gameState[0] = 41;
              (gameState[2])++;
              saveData[0] = 0;
              saveRecordData("normal", saveData);
            }
          } else {
            if ((gameState[39]) < 98) {
              (gameState[39])++;
            }
            gameState[0] = 38;
            gameState[19] &= ~7;
            startProgress(15);
          }
          (gameState[2])++;
        }
        return;
      // Final results. Mode 0 shows the unlock notice (42) on difficulty 1 or 2 until bit 17 is
      // set, and otherwise the closing notice (43). Modes 1 and 2 go to 46, and mode 3 stays.
      case 41:
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          if ((gameState[52]) == 0) {
            if ((saveData[1]) >= 1 && (((gameState[19]) >>> 17) & 1) == 0) {
              gameState[0] = 42;
            } else {
              gameState[0] = 43;
            }
          } else if ((gameState[52]) != 3) {
            gameState[0] = 46;
          }
          (gameState[2])++;
        }
        return;
      case 42:
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          // The store is reloaded first, then the current item bits with bit 17 set are written
          // back into it.
          saveData = loadRecordData("normal", saveData.length);
          gameState[19] |= 0x00020000;
          writeInt(gameState[19], 0x01bb, saveData);
          saveRecordData("normal", saveData);
          gameState[0] = 43;
          (gameState[2])++;
        }
        return;
      case 43:
      case 46:
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
          selectMusic(12);
          saveData = loadRecordData("normal", saveData.length);
          gameState[0] = 23;
          dialogParams[0] = 0;
          setSelection(-1, -1, -1);
          setSoftKeyLabels(null, null);
        }
        return;
      case 51:
        // Ending text. The odd steps 1, 3, 5 and 7 move on once the text is fully shown (cursorPos
        // 5).
        if (gameState[1] >= 1 && gameState[1] <= 8 && gameState[1] % 2 == 1 && cursorPos == 5 && (consumeKey(-7) || consumeKey(-5) || consumeKey(KEY_NUM5))) {
          gameState[1]++;
          setSoftKeyLabels(null, null);
        }
        return;
      case 53:
        // Options screen opened from the title. Fire toggles the setting under the cursor, and the
        // left soft key saves and leaves through the shared exit below.
        switch (gameState[28]) {
          case 0:
            if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
              settings[0] ^= 1;
              (gameState[2])++;
            }
            break;
          case 1:
            if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
              settings[1] ^= 1;
              (gameState[2])++;
            }
            break;
        }
        if (consumeKey(-6)) {
          saveRecordData("general", settings);
          break;
        }
        return;
      case 54:
        // Two help pages, switched by either side key.
        if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
          gameState[1] = ((gameState[1]) ^ 1);
        }
        if (consumeKey(-6)) {
          break;
        }
        return;
      case 56:
        return;
      case 72:
        return;
      case 74:
        handleInput();
        return;
      case 75:
        handleDialogInput();
        return;
      // Sub-steps of the data error screen. Only steps 1..7 react to keys.
      case 76:
        switch (gameState[1]) {
          case 1:
            if (consumeKey(-7)) {
              gameState[1] = 5;
            }
            return;
          case 2:
          case 3:
          case 6:
          case 7:
            if (consumeKey(-7)) {
              app.notifyDestroyed();
            }
            return;
          case 4:
            if (consumeKey(-6)) {
              gameState[1] = 5;
            }
            return;
          default:
            return;
        }
      // About screen. The left soft key returns to the title.
      case 77:
        if (consumeKey(-6)) {
          gameState[0] = 35;
          setSoftKeyLabels("", messages[168]);
        }
        return;
      default:
        return;
    }
    // Leaving the settings screens returns to the title menu.
    gameState[0] = 35;
    gameState[28] = initialTitleEntry();
    (gameState[2])++;
    setSelection(-1, -1, -1);
    setSoftKeyLabels("", messages[168]);
  }

   /**
    * Advances the current scene by one tick. Scenes without a case only get the common tail at the
    * end.
    */
   private void updateScene() {
      // Menu wipe for scenes 53 and up, except 74..76. gameState[70] grows by one per tick up to
      // 15 and is added to gameState[69]. Each time 69 reaches 240 it restarts and gameState[68]
      // flips. Example: speeds 1..15 add 120 over 15 ticks, then 8 ticks of 15 reach 240 at tick
      // 23.
      if(gameState[0] >= 53) {
         if(gameState[0] != 74 && gameState[0] != 75 && gameState[0] != 76) {
            if(gameState[70] < 15) {
               ++gameState[70];
            }

            gameState[69] += gameState[70];
            if(gameState[69] >= 240) {
               gameState[69] = 0;
               gameState[68] ^= 1;
               if(gameState[68] == 0) {
                  gameState[70] = 0;
               }
            }
         } else {
            gameState[69] = 240;
            gameState[68] = 0;
         }
      }

      // Arms actionPending once quitRequested has been waiting until 3000 ms past startTime.
      if(quitRequested && !actionPending && startTime + 3000L < Math.abs(System.currentTimeMillis())) {
         quitRequested = false;
         actionPending = true;
      }

      scene:
      switch(gameState[0]) {
      case 7:
         // gameState[45] counts consecutive walking ticks and drops to 0 when not walking.
         gameState[45] = flags[9]?gameState[45] + 1:0;
         flags[8] = false;
         if(gameState[6] > 0) {
            turn:
            switch(gameState[7]) {
            // Forward step: 40 units per frame along the view, so 10 frames cover one 400-unit
            // cell.
            case 0:
               moveDir.x = cameraTarget.x;
               moveDir.z = cameraTarget.z;
               moveDir.unit();
               cameraOffset.x += moveDir.x * 40 >> 12;
               cameraOffset.z += moveDir.z * 40 >> 12;
               --gameState[6];
               if(gameState[6] == 0) {
                  // Each step refills gameState[12] by 3 - difficulty, so 3, 2 or 1, capped at
                  // 100.
                  gameState[12] += 3 - saveData[1];
                  if(gameState[12] > 100) {
                     gameState[12] = 100;
                  }

                  flags[3] = true;
                  // Heading 90 is -y on the map and 270 is +y.
                  switch(gameState[8]) {
                  case 0:
                     ++gameState[9];
                     break;
                  case 90:
                     --gameState[10];
                     break;
                  case 180:
                     --gameState[9];
                     break;
                  case 270:
                     ++gameState[10];
                  }

                  // The camera returns to its rest point in the new cell, and the mesh is rebuilt
                  // around it.
                  cameraOffset.x = 0;
                  cameraOffset.z = -200;
                  buildViewMesh();
                  cellMask[gameState[33] * gameState[10] + gameState[9]] = 1;
                  // gameState[24] is the number of steps that are safe from encounters. After that
                  // each step has a 20% chance of one.
                  if(gameState[24] > 0) {
                     --gameState[24];
                  } else {
                     curIndex = Math.abs(random.nextInt() % 100);
                     if(curIndex < 20) {
                        flags[8] = true;
                        flags[7] = true;
                        gameState[49] = gameState[8];
                        // findFreeEdge picks the side to face. flags[10] turns upward (adding 30)
                        // when that angle is larger than the heading or when going from 270 to 0.
                        // From 0 toward 180 or 270 it turns downward.
                        gameState[50] = findFreeEdge();
                        flags[10] = gameState[50] % 4 * 90 > gameState[8] || gameState[8] == 270 && gameState[50] % 4 * 90 == 0;
                        if(gameState[8] == 0 && (gameState[50] % 4 * 90 == 180 || gameState[50] % 4 * 90 == 270)) {
                           flags[10] = false;
                        }

                        // The encounter alarm, scene 11, runs for 30 ticks, followed by 10 safe
                        // steps.
                        gameState[0] = 11;
                        gameState[48] = 30;
                        gameState[24] = 10;
                        setSoftKeyLabels(null, null);
                     }
                  }
               }
               break;
            case 1:
            case 2:
               // A left turn adds 30 degrees and a right turn subtracts 30, wrapping within
               // 0..330.
               if(gameState[7] == 1) {
                  gameState[8] += 30;
                  if(gameState[8] >= 360) {
                     gameState[8] -= 360;
                  }
               } else {
                  gameState[8] -= 30;
                  if(gameState[8] < 0) {
                     gameState[8] = 360 + gameState[8];
                  }
               }

               buildViewMesh();
               cameraOffset.x = 0;
               cameraOffset.z = -200;
               --gameState[6];
               // At a right angle the compass image gameState[43] follows the heading: 0 gives 3,
               // 90 gives 0, 180 gives 2, 270 gives 1.
               if(gameState[8] % 90 == 0) {
                  switch(gameState[8]) {
                  case 0:
                     gameState[43] = 3;
                     break turn;
                  case 90:
                     gameState[43] = 0;
                     break turn;
                  case 180:
                     gameState[43] = 2;
                     break turn;
                  case 270:
                     gameState[43] = 1;
                     break turn;
                  default:
                     break turn;
                  }
               }
            }
         }

         // gameState[5] is the table index 0..11. Example: heading 90 gives index 3, so the target
         // is (0, -200), looking along -z. Heading 0 gives (200, 0).
         gameState[5] = gameState[8] == 360?0:gameState[8] / 30;
         cameraTarget.x = cosTable[gameState[5]] * 200 >> 12;
         cameraTarget.z = -sinTable[gameState[5]] * 200 >> 12;
         cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
         break;
      // Door animation. While gameState[25] is 0 the panels open by one step of gameState[26] per
      // tick up to 11. Then the camera moves 20 units per tick for 10 ticks before the cell
      // changes.
      case 8:
         buildSideModel(gameState[27]);
         if(gameState[25] == 0) {
            ++gameState[26];
            if(gameState[26] > 11) {
               gameState[26] = 11;
               ++gameState[25];
            }
            break;
         }

         moveDir.x = cameraTarget.x;
         moveDir.z = cameraTarget.z;
         moveDir.unit();
         cameraOffset.x += moveDir.x * 20 >> 12;
         cameraOffset.z += moveDir.z * 20 >> 12;
         ++gameState[25];
         if(gameState[25] > 10) {
            // A room door ends in the next cell, back in the maze view.
            if(gameState[27] == 0) {
               switch(gameState[8]) {
               case 0:
                  ++gameState[9];
                  break;
               case 90:
                  --gameState[10];
                  break;
               case 180:
                  --gameState[9];
                  break;
               case 270:
                  ++gameState[10];
               }

               gameState[0] = 7;
               cameraOffset.x = 0;
               cameraOffset.z = -200;
               buildViewMesh();
               cellMask[gameState[33] * gameState[10] + gameState[9]] = 1;
               updateMapSoftLabel();
            } else if(gameState[39] % 3 == 2 || gameState[52] >= 2) {
               // 0 loads the T-rex model, 1 the raptor model
               if(gameState[52] == 0) {
                  curIndex = gameState[39] != 8?1:0;
               } else {
                  curIndex = gameState[52] == 1 && gameState[39] % 2 != 1?1:0;
               }

               // One frame is forced out before the slow model load.
               gameState[2]++;
               this.repaint();
               this.serviceRepaints();
               selectMusic(17);

               try {
                  if(curIndex == 0) {
                     try {
                        trexFigure = new Figure("/trex_model.mbac");
                     } catch (Exception e) {
                        System.out.println("3d dino: new Figure: " + e);
                        throw e;
                     }

                     // Each load step logs its own failure and passes it on to the catch below,
                     // which shows the data error screen.
                     try {
                        trexActions[0] = new ActionTable("/trex_waiting.mtra");
                        trexActions[1] = new ActionTable("/trex_run.mtra");
                        trexActions[2] = new ActionTable("/trex_bite.mtra");
                        trexActions[3] = new ActionTable("/trex_damage.mtra");
                        trexActions[4] = new ActionTable("/trex_damage.mtra");
                        trexActions[5] = new ActionTable("/trex_damage.mtra");
                        trexActions[6] = new ActionTable("/trex_landing.mtra");
                        trexActions[7] = new ActionTable("/trex_backstep.mtra");
                     } catch (Exception e) {
                        System.out.println("3d dino: new ActionTable: " + e);
                        throw e;
                     }

                     try {
                        trexTexture = new Texture("/trex64.bmp", true);
                        trexFigure.setTexture(trexTexture);
                     } catch (Exception e) {
                        System.out.println("3d dino: new Texture: " + e);
                        throw e;
                     }
                  } else {
                     try {
                        raptorFigure = new Figure("/rpt_model_small.mbac");
                     } catch (Exception e) {
                        System.out.println("3d dino2: new Figure: " + e);
                        throw e;
                     }

                     try {
                        raptorActions[0] = new ActionTable("/rpt_landing.mtra");
                        raptorActions[1] = new ActionTable("/rpt_run.mtra");
                        raptorActions[2] = new ActionTable("/rpt_backstep.mtra");
                        raptorActions[3] = new ActionTable("/rpt_waiting.mtra");
                        raptorActions[4] = new ActionTable("/rpt_bite.mtra");
                        raptorActions[5] = new ActionTable("/rpt_damage.mtra");
                        raptorActions[6] = new ActionTable("/rpt_jumpbite.mtra");
                        raptorActions[7] = new ActionTable("/rpt_rot.mtra");
                     } catch (Exception e) {
                        System.out.println("3d dino2: new ActionTable: " + e);
                        throw e;
                     }

                     // Only the raptor path reports a progress step.
                     advanceProgress(1);

                     try {
                        raptorTexture = new Texture("/raptor64.bmp", true);
                        raptorFigure.setTexture(raptorTexture);
                     } catch (Exception e) {
                        System.out.println("3d dino2: new Texture: " + e);
                        throw e;
                     }
                  }
               } catch (Exception e) {
                  // Any load failure goes to the data error scene.
                  System.out.println("3d dino load error:" + e);
                  gameState[0] = 76;
                  gameState[1] = 0;
                  gameState[3] = 50;
                  break;
               }

               this.stopMusic();
               // flags[7] false selects the figure battle in scenes 11..13.
               flags[7] = false;
               gameState[0] = 11;
               gameState[48] = 50;
               gameState[2]++;
               this.repaint();
               this.serviceRepaints();
            } else {
               gameState[0] = 21;
            }
         }

         gameState[5] = gameState[8] == 360?0:gameState[8] / 30;
         cameraTarget.x = cosTable[gameState[5]] * 200 >> 12;
         cameraTarget.z = -sinTable[gameState[5]] * 200 >> 12;
         cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
         ++gameState[2];
         break;
      case 11:
         // The alarm sound plays whenever gameState[48] % 15 is 14 before the count drops, so at
         // 44, 29 and 14 for a 50-tick alarm.
         if(gameState[48] % 15 == 14) {
            selectMusic(3);
         }

         --gameState[48];
         if(flags[7]) {
            // Sprite encounter. Turn 30 degrees per tick toward findFreeEdge's side,
            // (gameState[50] % 4) * 90, and start the battle once facing it and the timer has run
            // out.
            if(gameState[50] % 4 * 90 == gameState[8]) {
               if(gameState[48] <= 0) {
                  gameState[0] = 12;
               }
               break;
            }

            if(flags[10]) {
               gameState[8] += 30;
               if(gameState[8] >= 360) {
                  gameState[8] -= 360;
               }
            } else {
               gameState[8] -= 30;
               if(gameState[8] < 0) {
                  gameState[8] = 360 + gameState[8];
               }
            }

            buildViewMesh();
            gameState[5] = gameState[8] == 360?0:gameState[8] / 30;
            cameraTarget.x = cosTable[gameState[5]] * 200 >> 12;
            cameraTarget.z = -sinTable[gameState[5]] * 200 >> 12;
            cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
            if(gameState[8] % 90 == 0) {
               switch(gameState[8]) {
               case 0:
                  gameState[43] = 3;
                  break scene;
               case 90:
                  gameState[43] = 0;
                  break scene;
               case 180:
                  gameState[43] = 2;
                  break scene;
               case 270:
                  gameState[43] = 1;
               }
            }
            break;
         } else {
            // Figure battle. When the timer ends, the floor mesh replaces the maze and the camera
            // is reset.
            if(gameState[48] <= 0) {
               System.gc();
               if(gameState[52] == 0) {
                  // This must stay the same test as curIndex in scene 8. When flags[11] is set,
                  // the raptor was loaded and raptorFigure is driven. When it is clear, the T-rex
                  // was loaded and trexFigure is driven. If the two tests drift apart, a null
                  // figure is used.
                  flags[11] = gameState[39] != 8;
               } else {
                  flags[11] = gameState[52] == 1 && gameState[39] % 2 != 1;
               }

               buildBaseMesh();
               cameraOffset = new Vector3D(0, -50, -200);
               cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
               cameraUp = new Vector3D(0, 4096, 0);
               cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
               gameState[0] = 12;
            }
         }
         break;
      // Battle setup, run for one tick before scene 13.
      case 12:
         gameState[0] = 13;
         gameState[38] = -1;
         gameState[37] = 0;
         gameState[63] = 0;
         gameState[64] = 0;

         for(curIndex = 0; curIndex < 10; ++curIndex) {
            alive[curIndex] = -1;
            animStep[curIndex] = -1;
         }

         // Centres the current weapon's crosshair image on (88, 88).
         gameState[34] = 88 - images[gameState[14] + 1 + 5].getWidth() / 2;
         gameState[35] = 88 - images[gameState[14] + 1 + 5].getHeight() / 2;
         affineSub.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
         affineTemp.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);

         for(curIndex = 0; curIndex < hitEffect.length; ++curIndex) {
            hitEffect[curIndex] = 0;
         }

         // Sprite battle: choose a spawn group. Side results 0..3 (a longer free run) use the far
         // table and 4..7 the near table. Modes 0 and 2 use the stage's row, the others row 3 +
         // stage % 6. gameState[36] becomes the group's entry count, the units to defeat.
         if(flags[7]) {
            for(curIndex = 0; curIndex < unitOrder.length; ++curIndex) {
               unitOrder[curIndex] = -1;
            }

            int[] table;
            int roll;
            if(gameState[52] != 0 && gameState[52] != 2) {
               if(gameState[50] <= 3) {
                  table = encountFar[3 + gameState[39] % 6];
                  roll = Math.abs(random.nextInt());
                  gameState[62] = table[roll % encountFar[3 + gameState[39] % 6].length];
               } else {
                  table = encountNear[3 + gameState[39] % 6];
                  roll = Math.abs(random.nextInt());
                  gameState[62] = table[roll % encountNear[3 + gameState[39] % 6].length];
               }
            } else if(gameState[50] <= 3) {
               table = encountFar[gameState[39]];
               roll = Math.abs(random.nextInt());
               gameState[62] = table[roll % encountFar[gameState[39]].length];
            } else {
               table = encountNear[gameState[39]];
               roll = Math.abs(random.nextInt());
               gameState[62] = table[roll % encountNear[gameState[39]].length];
            }

            gameState[36] = dinoGroupTables[gameState[62]].length;
         } else {
            // Raptor battle: 8 rounds, or 3 on stage 2 in mode 0 and on stages not divisible by 4
            // in other modes. Scene 13 spawns one raptor per round.
            if(flags[11]) {
               if(gameState[52] == 0) {
                  gameState[36] = gameState[39] != 2?8:3;
               } else {
                  gameState[36] = gameState[39] % 4 == 0?8:3;
               }

               enemyTypes[0] = 7;
               alive[0] = 0;
            } else {
               gameState[36] = 1;
               gameState[37] = 1;
               enemyTypes[0] = 8;
               unitX[0] = 0;
               unitY[0] = 0;
               depth[0] = -1000;
               unitVisible[0] = true;
               if(gameState[52] != 1) {
                  health[0] = unitStats[enemyTypes[0]][1];
               } else {
                  // health scaled by rank in tenths
                  curIndex = gameState[39] / 12;
                  if(curIndex > 5) {
                     curIndex = 5;
                  }

                  // Example: stage 30 gives rank 2, multiplier 14, so health x1.4.
                  curIndex = unitStats[enemyTypes[0]][1] * rankValues[0][curIndex];
                  curIndex /= 10;
                  health[0] = curIndex;
               }

               gameState[55] = health[0];
               alive[0] = 1;
            }

            aiStates[0] = 0;
            stateTicks[0] = 0;
            actionSet[0] = 0;
            animFrame[0] = 0;
            prevHealthStates[0] = 0;
            prevAnimIndices[0] = 0;
            finished[0] = 0;
         }

         // Soft keys and battle music 1 for the new battle.
         this.updateMapSoftLabel();
         this.selectMusic(1);
         break;
      case 13:
         // Spawner. It takes group entries in order while each is ready: entry [1] of -1 waits for
         // an empty field, 0 spawns at once, and n >= 1 waits n ticks since the last spawn
         // (gameState[64], which addUnitEnemy resets).
         if(flags[7]) {
            for(; gameState[63] < dinoGroupTables[gameState[62]].length && (dinoGroupTables[gameState[62]][gameState[63]][1] == -1 && gameState[37] == 0 || dinoGroupTables[gameState[62]][gameState[63]][1] == 0 || dinoGroupTables[gameState[62]][gameState[63]][1] >= 1 && gameState[64] >= dinoGroupTables[gameState[62]][gameState[63]][1]); ++gameState[63]) {
               // An entry that finds all ten ids in use is skipped, and leaves the count of units to spawn.
               if(!this.addUnitEnemy(dinoGroupTables[gameState[62]][gameState[63]][0], dinoGroupTables[gameState[62]][gameState[63]][2], 0)) {
                  --gameState[36];
               }
            }

            // Counts ticks since the last spawn.
            ++gameState[64];
         } else if(flags[11] && gameState[37] == 0 && gameState[36] > 0) {
            enemyTypes[0] = 7;
            if(gameState[52] != 1) {
               health[0] = unitStats[enemyTypes[0]][1];
            } else {
               curIndex = gameState[39] / 12;
               if(curIndex > 5) {
                  curIndex = 5;
               }

               curIndex = unitStats[enemyTypes[0]][1] * rankValues[0][curIndex];
               curIndex /= 10;
               health[0] = curIndex;
            }

            gameState[55] = health[0];
            curIndex = Math.abs(random.nextInt()) % 4;
            affineSub.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
            switch(curIndex) {
            case 0:
               unitX[0] = 60;
               depth[0] = -1000;
               break;
            case 1:
               unitX[0] = -60;
               depth[0] = -1000;
               break;
            case 2:
               unitX[0] = 60;
               depth[0] = -600;
               break;
            case 3:
               unitX[0] = -60;
               depth[0] = -600;
            }

            ++gameState[37];
            unitY[0] = 0;
            unitVisible[0] = true;
            alive[0] = 0;
            animStep[0] = 0;
            aiStates[0] = 0;
            stateTicks[0] = 0;
            actionSet[0] = 0;
            animFrame[0] = 0;
            prevHealthStates[0] = 0;
            prevAnimIndices[0] = 0;
            finished[0] = 0;
            attacking[0] = 0;
            // Debug output of the spawn position and the starting animation.
            System.out.println("x: " + unitX[0] + " z: " + depth[0] + " y: " + unitY[0]);
            System.out.println("dino_anime_no[0]: " + actionSet[0] + " dino_anime_frame[0]: " + animFrame[0]);
            raptorFigure.setPosture(raptorActions[actionSet[0]], 0, animFrame[0]);
            gameState[44] = 1;
         }

         // Gauge [11] is empty. A stored bit 8 item refills it to 100 and is used up (-257 clears
         // bit 8). Without it the game is over, scene 15.
         if(gameState[11] == 0) {
            if((gameState[19] >>> 8 & 1) == 1) {
               this.selectMusic(5);
               gameState[11] = 100;
               gameState[19] &= -257;
               ++gameState[2];
            } else {
               gameState[0] = 15;
               this.setSoftKeyLabels(null, null);
               gameState[48] = 0;
               this.stopMusic();
            }
         } else {
            // All units defeated and none left on the field: victory (14) in a sprite battle,
            // stage clear (21) after the raptors, or the T-rex death sequence (20).
            if(gameState[36] == 0 && gameState[37] == 0) {
               if(flags[7]) {
                  gameState[0] = 14;
                  this.buildViewMesh();
               } else if(flags[11]) {
                  gameState[0] = 21;
               } else {
                  this.stopMusic();
                  gameState[0] = 20;
                  effectFlags = 1;
                  stateTicks[0] = 0;
                  this.repaint();
                  this.serviceRepaints();
                  affineSub.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
                  // m23 at 2000 sets the depth entry of both transforms to 2000 for the death
                  // sequence.
                  affineSub.m23 = 2000;
                  affineTemp.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
                  affineTemp.m23 = 2000;
                  layout.setAffineTrans(affineSub);
                  actionSet[0] = 3;
                  animFrame[0] = 0;
                  trexFigure.setPosture(trexActions[actionSet[0]], 0, animFrame[0]);
                  unitX[0] = 0;
                  unitY[0] = 0;
                  depth[0] = -1000;
                  this.setSoftKeyLabels(null, null);
                  break;
               }

               this.stopMusic();
               this.setSoftKeyLabels(null, null);
            }

            if(flags[7]) {
               for(curIndex = 0; curIndex < unitOrder.length; ++curIndex) {
                  if(unitOrder[curIndex] != -1) {
                     // Only active, fully appeared units that are not flinching advance their
                     // frame and behaviour, and only while the screen does not shake.
                     if(alive[unitOrder[curIndex]] != 0 && animStep[unitOrder[curIndex]] == -1 && alive[unitOrder[curIndex]] != 2 && gameState[38] == -1) {
                        animFrame[unitOrder[curIndex]] = ++animFrame[unitOrder[curIndex]] % dinoAnimes[enemyTypes[unitOrder[curIndex]]][actionSet[unitOrder[curIndex]]].length;

                        switch(enemyTypes[unitOrder[curIndex]]) {
                        case 0:
                           // The handlers receive the position in unitOrder, while
                           // updateSpriteQuad below receives the unit index itself.
                           this.updateBerserker(curIndex);
                           break;
                        case 1:
                           this.updateLeader(curIndex);
                           break;
                        case 2:
                           this.updateSkirmisher(curIndex);
                           break;
                        case 3:
                           this.updateGuard(curIndex);
                           break;
                        case 4:
                           this.updateCharger(curIndex);
                           break;
                        case 5:
                           this.updateSniper(curIndex);
                           break;
                        case 6:
                           this.updateWalker(curIndex);
                           break;
                        case 7:
                        // Types 7 and 8 are the single 3D-model units, driven by updateRaptorState
                        // or updateTrexState instead.
                        case 8:
                        default:
                           break;
                        case 9:
                           this.updateSlot(curIndex);
                        }
                     }

                     // The quad and hit box of every listed unit are refreshed. Units that became
                     // -1 leave the list here.
                     this.updateSpriteQuad(unitOrder[curIndex]);
                     if(alive[unitOrder[curIndex]] == -1) {
                        unitOrder[curIndex] = -1;
                     }
                  }
               }

               for(curIndex = 0; curIndex < unitOrder.length; ++curIndex) {
                  // Flinch recovery restores the saved row and frame.
                  if(unitOrder[curIndex] != -1 && alive[unitOrder[curIndex]] == 2) {
                     ++hitDelays[unitOrder[curIndex]];
                     if(enemyTypes[unitOrder[curIndex]] == 2 && hitDelays[unitOrder[curIndex]] >= 1 || enemyTypes[unitOrder[curIndex]] != 2 && hitDelays[unitOrder[curIndex]] >= 3) {
                        alive[unitOrder[curIndex]] = 1;
                        actionSet[unitOrder[curIndex]] = prevHealthStates[unitOrder[curIndex]];
                        animFrame[unitOrder[curIndex]] = prevAnimIndices[unitOrder[curIndex]];
                     }
                  }
               }
            } else if(alive[0] != 0 && (animStep[0] == -1 || animStep[0] >= 4) && alive[0] != 2 && gameState[38] == -1) {
               if(flags[11]) {
                  this.updateRaptorState();
               } else {
                  this.updateTrexState();
               }
            }

            // The shake runs 0..7 after applyHit and then stops at -1.
            if(gameState[38] != -1) {
               ++gameState[38];
               if(gameState[38] > 7) {
                  gameState[38] = -1;
               }
            }
         }
         break;
      // Victory notice. Fire returns to the maze with music 0.
      case 14:
         if(this.consumeKey(-5) || this.consumeKey(KEY_NUM5)) {
            this.selectMusic(0);
            gameState[0] = 7;
            this.updateMapSoftLabel();
         }
         break;
      case 15:
      case 22:
         if(gameState[48] < 30) {
            ++gameState[48];
         }
         break;
      case 19:
         // Swap animation. gameState[16] rises by 15 to 50 (four ticks), the weapon changes at the
         // top, and then it falls back to 0.
         if(gameState[17] == 1) {
            gameState[16] += 15;
            if(gameState[16] >= 50) {
               gameState[16] = 50;
               gameState[14] = gameState[15];
               gameState[17] = 2;
            }
         } else if(gameState[17] == 2) {
            gameState[16] -= 15;
            if(gameState[16] <= 0) {
               gameState[16] = 0;
               gameState[17] = 0;
            }
         }
         break;
      case 20:
         // Scripted sequence keyed by its tick counter stateTicks[0]. It runs from 0 up to tick
         // 230, where scene 51 starts.
         switch(stateTicks[0]) {
         case 0:
            effectFlags = 1;
            break;
         case 10:
            actionSet[0] = 3;
            animFrame[0] = 0;
            effectFlags = 0;
            break;
         case 60:
            this.selectMusic(16);
            actionSet[0] = 0;
            animFrame[0] = 0;
            break;
         case 65:
         case 80:
         case 88:
         case 100:
         case 108:
         case 118:
         case 129:
            effectFlags = 2;
            this.triggerVibration(2);
            break;
         case 66:
         case 81:
         case 89:
         case 101:
         case 109:
         case 119:
         case 130:
            effectFlags = 0;
            break;
         case 131:
            effectFlags = 8;
            bgQuadWidth = 30;
            bgQuadHeight = 40;
            gameState[38] = -1;
            break;
         case 155:
            actionSet[0] = 1;
            animFrame[0] = 0;
            break;
         case 211:
            this.stopMusic();
            gameState[38] = -1;
            break;
         case 230:
            gameState[0] = 51;
            gameState[1] = 0;
            cursorPos = 0;
            elapsedTicks = 0;
         }

         // Outside mode 0 the sequence is cut at tick 53 and goes to stage clear.
         if(stateTicks[0] == 53 && gameState[52] != 0) {
            gameState[0] = 21;
            ++gameState[2];
         }

         // Two short shakes, at ticks 31..34 and 48..51.
         if(stateTicks[0] >= 31 && stateTicks[0] <= 34 || stateTicks[0] >= 48 && stateTicks[0] <= 51) {
            ++gameState[38];
            if(gameState[38] == 4) {
               gameState[38] = -1;
            }
         }

         // From tick 132 to 162 the background grows by 17 x 23 per tick, over 31 ticks.
         if(stateTicks[0] >= 132 && stateTicks[0] <= 162) {
            bgQuadWidth += 17;
            bgQuadHeight += 23;
         }

         // From tick 155 the figure moves 80 units further away on each tick.
         if(stateTicks[0] >= 155) {
            depth[0] -= 80;
         }

         // Ticks 170..205 reshape the background in steps. effectFlags drops to 0, which hides it,
         // once its width falls below 0.
         if(stateTicks[0] >= 170 && stateTicks[0] <= 175) {
            bgQuadWidth += 60;
         } else if(stateTicks[0] >= 176 && stateTicks[0] <= 180) {
            bgQuadWidth -= 90;
            bgQuadHeight += 60;
         } else if(stateTicks[0] >= 181 && stateTicks[0] <= 185) {
            bgQuadWidth += 60;
            bgQuadHeight -= 90;
         } else if(stateTicks[0] >= 186 && stateTicks[0] <= 190) {
            bgQuadWidth -= 42;
            bgQuadHeight += 30;
         } else if(stateTicks[0] >= 191 && stateTicks[0] <= 195) {
            bgQuadWidth += 100;
            bgQuadHeight -= 70;
         } else if(stateTicks[0] >= 196 && stateTicks[0] <= 205) {
            bgQuadWidth -= 120;
            if(bgQuadWidth < 0) {
               effectFlags = 0;
            }

            bgQuadHeight += 80;
         }

         // A continuous shake from tick 60 to 210, cycling through 0..3.
         if(stateTicks[0] >= 60 && stateTicks[0] <= 210) {
            gameState[38] = ++gameState[38] % 4;
         }

         animFrame[0] = (animFrame[0] + 65536) % trexActions[actionSet[0]].getNumFrame(0);
         trexFigure.setPosture(trexActions[actionSet[0]], 0, animFrame[0]);
         // 1441792 is frame 22 and 2555904 frame 39 (n * 65536) of the damage action. Both frames
         // vibrate.
         if(actionSet[0] == 3 && (animFrame[0] == 1441792 || animFrame[0] == 2555904)) {
            this.triggerVibration(5);
         }

         ++stateTicks[0];
         break;
      // Title init. Frees battle and map data, reloads images 1..14, reloads the save and shows
      // the title.
      case 23:
         System.out.println("SCENE_TITLE_INIT");
         this.selectMusic(17);

         try {
            // Every image slot is cleared first so the collector can reclaim them before the
            // reload.
            for(curIndex = 0; curIndex < images.length; ++curIndex) {
               images[curIndex] = null;
            }

            images[1] = this.loadImage(1);

            for(curIndex = 0; curIndex < 13; ++curIndex) {
               images[2 + curIndex] = this.loadImage(2 + curIndex);
            }

            mainTexture = null;
            altTexture = null;
            if(trexFigure != null) {
               trexFigure = null;

               for(curIndex = 0; curIndex < trexActions.length; ++curIndex) {
                  trexActions[curIndex] = null;
               }

               trexTexture = null;
               raptorFigure = null;

               for(curIndex = 0; curIndex < raptorActions.length; ++curIndex) {
                  raptorActions[curIndex] = null;
               }

               raptorTexture = null;
            }

            for(curIndex = 0; curIndex < loadables.length; ++curIndex) {
               if(loadables[curIndex] != null) {
                  loadables[curIndex].release();
                  loadables[curIndex] = null;
               }
            }

            cellFlags = null;
            cellMask = null;
            roomTable = null;
            System.gc();
         } catch (Exception e) {
            gameState[0] = 76;
            gameState[1] = 0;
            gameState[3] = 50;
            break;
         }

         this.stopMusic();
         saveData = this.loadRecordData("normal", saveData.length);
         gameState[0] = 35;
         this.setSelection(-1, -1, -1);
         gameState[3] = 50;
         gameState[28] = this.initialTitleEntry();
         ++gameState[2];
         this.setSoftKeyLabels("", messages[168]);
         this.selectMusic(2);
         break;
      // New game or next stage setup. Each step updates statusText and the progress bar.
      case 38:
         try {
            statusText = "img";
            // Images are reloaded only if the last slot is empty, which is the case after title
            // init cleared them. Slot i is then filled from image i + 1.
            if(images[images.length - 1] == null) {
               for(curIndex = 0; curIndex < images.length - 1; ++curIndex) {
                  images[curIndex + 1] = null;
               }

               this.advanceProgress(1);

               for(curIndex = 0; curIndex < images.length - 1; ++curIndex) {
                  images[curIndex + 1] = this.loadImage(curIndex + 2);
                  this.advanceProgress(1);
               }
            }

            statusText = "tex";
            if(mainTexture == null) {
               mainTexture = new Texture("/mapandeffect.bmp", true);
               this.advanceProgress(1);
            }

            statusText = "tex2";
            if(altTexture == null) {
               altTexture = new Texture("/2D_dinosaur.bmp", true);
               this.advanceProgress(1);
            }
         } catch (Exception e) {
            System.out.println("Loading texture exception:" + e);
            gameState[0] = 76;
            gameState[1] = 0;
            gameState[3] = 50;
            break;
         }

         statusText = "trex_mbac";
         if(trexFigure != null) {
            trexFigure = null;

            for(curIndex = 0; curIndex < trexActions.length; ++curIndex) {
               trexActions[curIndex] = null;
            }

            trexTexture = null;
         }

         statusText = "rpt_mbac";
         if(raptorFigure != null) {
            raptorFigure = null;

            for(curIndex = 0; curIndex < raptorActions.length; ++curIndex) {
               raptorActions[curIndex] = null;
            }

            raptorTexture = null;
         }

         System.gc();
         statusText = "rs_normal_data";
         if(gameState[52] == 0) {
            saveData = this.loadRecordData("normal", saveData.length);
         }

         this.advanceProgress(1);
         // No game in the save: score and weapon restart. The item bits keep only bits 10 and 17
         // (0x20400), with 1024 (weapon 0) as the default.
         if(saveData[0] == 0) {
            gameState[13] = 0;
            gameState[14] = 0;
            if(gameState[52] == 0) {
               gameState[19] = this.readInt(443, saveData);
               gameState[19] &= 0x20400;
               if(gameState[19] == 0) {
                  gameState[19] = 1024;
               }
            } else {
               gameState[19] = 1024;
            }

            this.writeInt(gameState[13], 417, saveData);
            this.writeInt(gameState[19], 443, saveData);
            this.writeInt(0, 421, saveData);
            this.writeInt(0, 433, saveData);
            this.writeInt(0, 437, saveData);
            this.writeShort((short)0, 441, saveData);
            saveData[447] = (byte)gameState[14];
         }

         this.advanceProgress(1);
         // Mode 0 starts each stage with both gauges full and takes the stage from the save
         // marker.
         if(gameState[52] == 0) {
            gameState[11] = 100;
            saveData[415] = (byte)gameState[11];
            gameState[12] = 100;
            saveData[416] = (byte)gameState[12];
            gameState[39] = saveData[0] - 1;
            if(gameState[39] == -1) {
               gameState[39] = 0;
            }
         } else {
            saveData[0] = 1;
            // Other modes refill both gauges by rank, (stage - 1) / 12 clamped to 0..4. Example:
            // stage 13 gives rank 1, so +80 each, capped at 100.
            curIndex = (gameState[39] - 1) / 12;
            if(curIndex > 4) {
               curIndex = 4;
            } else if(curIndex < 0) {
               curIndex = 0;
            }

            gameState[11] += rankValues[1][curIndex];
            if(gameState[11] > 100) {
               gameState[11] = 100;
            }

            gameState[12] += rankValues[1][curIndex];
            if(gameState[12] > 100) {
               gameState[12] = 100;
            }
         }

         this.advanceProgress(1);
         statusText = "setByteData";
         // The per-stage counters restart: time, shots and hits.
         gameState[40] = 0;
         this.writeInt(gameState[40], 425, saveData);
         this.advanceProgress(1);
         gameState[41] = 0;
         this.writeInt(gameState[41], 429, saveData);
         this.advanceProgress(1);
         gameState[42] = 0;
         this.writeInt(gameState[42], 431, saveData);
         this.advanceProgress(1);
         // Ten steps without encounters at the start of each stage.
         gameState[24] = 10;
         this.advanceProgress(1);
         saveData[0] = (byte)(gameState[39] + 1);
         this.advanceProgress(1);
         statusText = "map_dat";
         if(gameState[52] == 0) {
            try {
               // The map seed is the current time. The size is passed twice, so generateMaze draws
               // a fixed size.
               cellFlags = this.generateMaze(System.currentTimeMillis(), mapParams[gameState[39]][0], mapParams[gameState[39]][0], mapParams[gameState[39]][1], mapParams[gameState[39]][2], eventList[gameState[39]]);
            } catch (Exception e) {
               System.out.println("map_dat exception 1: " + e);
            }
         } else if(gameState[52] == 1) {
            try {
               // Mode 1 uses row 9 of the stage data. With bits 11..13 all owned the events come
               // from row 9, otherwise stage % 3 == 1 uses row 10.
               if((gameState[19] & 14336) == 14336) {
                  cellFlags = this.generateMaze(System.currentTimeMillis(), mapParams[9][0], mapParams[9][0], mapParams[9][1], mapParams[9][2], eventList[9]);
               } else {
                  cellFlags = this.generateMaze(System.currentTimeMillis(), mapParams[9][0], mapParams[9][0], mapParams[9][1], mapParams[9][2], eventList[gameState[39] % 3 == 1?10:9]);
               }
            } catch (Exception e) {
               System.out.println("map_dat exception 2: " + e);
            }
         }

         this.advanceProgress(1);
         statusText = "after map_dat";

         try {
            // pack each cell: bit 1 kept, cell type shifted into bits 2 and up
            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               stageIndex = 0;
               stageIndex |= cellFlags[curIndex] & 2;
               stageIndex |= cellFlags[curIndex] >>> 14 << 2;
               saveData[15 + curIndex] = (byte)stageIndex;
            }

            this.advanceProgress(1);
         } catch (Exception e) {
         }

         try {
            statusText = "after for loop";
            if(gameState[52] == 0) {
               this.saveRecordData("normal", saveData);
            }

            this.advanceProgress(1);
            // cellMask starts with every cell unseen. The start is the first cell holding value
            // 30.
            cellMask = new byte[cellFlags.length];

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               if(cellFlags[curIndex] >>> 14 == 30) {
                  gameState[9] = curIndex % gameState[33];
                  gameState[10] = curIndex / gameState[33];
                  break;
               }
            }

            this.advanceProgress(1);
         } catch (Exception e) {
         }

         try {
            statusText = "after map size for loop";
            cellMask[gameState[9] + gameState[10] * gameState[33]] = 1;
            this.advanceProgress(1);
            statusText = "v3d";
            // Every stage starts facing 90 degrees, up the map.
            gameState[8] = 90;
            cameraOffset = new Vector3D(0, -50, -200);
            cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
            cameraUp = new Vector3D(0, 4096, 0);
            cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
            this.advanceProgress(1);
         } catch (Exception e) {
         }

         try {
            statusText = "createPrimitive";
            this.buildViewMesh();
            this.advanceProgress(1);
            // Map scenes tick every 100 ms.
            gameState[3] = 100;
            gameState[43] = 0;
            // Busy-waits half a second before the stage intro.
            this.waitMillis(500);
            gameState[0] = 6;
            gameState[2]++;
            highlight = false;
            this.selectMusic(0);
         } catch (Exception e) {
         }
         break;
      // Load saved game. Images and textures are handled as in scene 38. The map is then rebuilt
      // from the stored seed and parameters, which gives the same layout, and the stored cell
      // bytes are laid over it.
      case 39:
         this.selectMusic(17);

         try {
            if(images[images.length - 1] == null) {
               for(curIndex = 0; curIndex < images.length - 1; ++curIndex) {
                  images[curIndex + 1] = null;
               }

               this.advanceProgress(1);

               for(curIndex = 0; curIndex < images.length - 1; ++curIndex) {
                  images[curIndex + 1] = this.loadImage(curIndex + 2);
                  this.advanceProgress(1);
               }
            }

            if(mainTexture == null) {
               mainTexture = new Texture("/mapandeffect.bmp", true);
            }

            this.advanceProgress(1);
            if(altTexture == null) {
               altTexture = new Texture("/2D_dinosaur.bmp", true);
            }

            this.advanceProgress(1);
         } catch (Exception e) {
            gameState[0] = 76;
            gameState[1] = 0;
            gameState[3] = 50;
            break;
         }

         this.stopMusic();
         if(trexFigure != null) {
            trexFigure = null;

            for(curIndex = 0; curIndex < trexActions.length; ++curIndex) {
               trexActions[curIndex] = null;
            }

            trexTexture = null;
         }

         if(raptorFigure != null) {
            raptorFigure = null;

            for(curIndex = 0; curIndex < raptorActions.length; ++curIndex) {
               raptorActions[curIndex] = null;
            }

            raptorTexture = null;
         }

         System.gc();
         this.advanceProgress(1);

         try {
            saveData = this.loadRecordData("normal", saveData.length);
            this.advanceProgress(1);
            gameState[39] = saveData[0] - 1;
            // Reseeding with the stored seed repeats every random draw of the first generation.
            cellFlags = this.generateMaze(this.readLong(2, saveData), saveData[10], saveData[11], saveData[13], saveData[14], eventList[gameState[39]]);
            this.advanceProgress(1);
            cellMask = new byte[cellFlags.length];

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               // Bit 0 of the stored byte is the seen flag.
               cellMask[curIndex] = (byte)(saveData[15 + curIndex] & 1);
            }

            this.advanceProgress(1);

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               if((saveData[15 + curIndex] & 2) == 0) {
                  // A cleared bit 1 means the item was taken, so -3 clears the item bit.
                  cellFlags[curIndex] &= -3;
               }
            }

            this.advanceProgress(1);

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               // 16383 keeps bits 0..13, and the stored value is put back above them.
               cellFlags[curIndex] &= 16383;
               cellFlags[curIndex] |= saveData[15 + curIndex] >>> 2 << 14;
            }

            this.advanceProgress(1);

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               if(cellFlags[curIndex] >>> 14 == 30) {
                  gameState[9] = curIndex % gameState[33];
                  gameState[10] = curIndex / gameState[33];
                  gameState[8] = 90;
                  break;
               }
            }

            this.advanceProgress(1);
            cellMask[gameState[9] + gameState[10] * gameState[33]] = 1;
            this.advanceProgress(1);
            // The stored gauges, score and totals replace the live values. Shots and hits are read
            // as shorts at 429 and 431, where the pause menu wrote them.
            gameState[11] = saveData[415];
            this.advanceProgress(1);
            gameState[12] = saveData[416];
            this.advanceProgress(1);
            gameState[13] = this.readInt(417, saveData);
            this.advanceProgress(1);
            gameState[19] = this.readInt(443, saveData);
            this.advanceProgress(1);
            gameState[40] = this.readInt(425, saveData);
            this.advanceProgress(1);
            gameState[41] = this.readShort(429, saveData);
            this.advanceProgress(1);
            gameState[42] = this.readShort(431, saveData);
            this.advanceProgress(1);
            gameState[14] = saveData[447];
            this.advanceProgress(1);
            gameState[8] = 90;
            cameraOffset = new Vector3D(0, -50, -200);
            cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
            cameraUp = new Vector3D(0, 4096, 0);
            cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
            this.advanceProgress(1);
            this.buildViewMesh();
            this.advanceProgress(1);
            gameState[24] = 10;
            gameState[43] = 0;
            gameState[3] = 100;
            this.advanceProgress(1);
            this.waitMillis(500);
            gameState[0] = 6;
            gameState[2]++;
            highlight = false;
            this.selectMusic(0);
         } catch (Exception e) {
            System.out.println("load exception: " + e);
            gameState[0] = 76;
            gameState[1] = 0;
            gameState[3] = 50;
         }
         break;
      // Ending. The black band grows 12 pixels per tick to 112. Odd pages fade in one step per
      // tick and even pages fade out. After page 8 the band closes, the figures are freed and the
      // result screen follows.
      case 51:
         if(gameState[1] == 0) {
            elapsedTicks += 12;
            if(elapsedTicks >= 112) {
               elapsedTicks = 112;
               ++gameState[1];
            }
         } else if(gameState[1] >= 1 && gameState[1] <= 8) {
            if(gameState[1] % 2 == 1) {
               if(cursorPos < 5) {
                  ++cursorPos;
                  if(cursorPos == 5) {
                     this.setSoftKeyLabels("", messages[176]);
                  }
               }
            } else if(gameState[1] % 2 == 0 && cursorPos > 0) {
               --cursorPos;
               if(cursorPos == 0) {
                  ++gameState[1];
               }
            }
         } else {
            elapsedTicks -= 12;
            if(elapsedTicks <= 0) {
               elapsedTicks = 0;
               this.repaint();
               this.serviceRepaints();
               if(trexFigure != null) {
                  trexFigure = null;

                  for(curIndex = 0; curIndex < trexActions.length; ++curIndex) {
                     trexActions[curIndex] = null;
                  }

                  trexTexture = null;
               }

               if(raptorFigure != null) {
                  raptorFigure = null;

                  for(curIndex = 0; curIndex < raptorActions.length; ++curIndex) {
                     raptorActions[curIndex] = null;
                  }

                  raptorTexture = null;
               }

               System.gc();
               this.updateInfo(true, recordTexts);
               gameState[0] = 40;
               ++gameState[2];
            }
         }
         break;
      case 74:
         this.updateLoading();
         break;
      case 75:
         this.resetToMenu();
         break;
      case 76:
         System.out.println("SCENE_DATA_LOAD_ERROR");
      }

      // Common tail of every tick: timers, fade state, the pending menu choice, then a synchronous
      // repaint.
      this.tickTimers();
      this.updateHoldState();
      this.applyPendingScene();
      this.repaint();
      this.serviceRepaints();
   }

    private final void updateLoading() {
        // Sub-steps of scene 74, kept in gameState[1]. Several steps are waits whose exit is
        // driven by handleInput.
        switch (gameState[1]) {
            case 0:
                // Step 0 resets the progress counter. If no answer is stored in settings[3] it
                // shows the first prompt (step 1), otherwise it moves to step 3.
                gameState[31] = 0;
                if (settings[3] == 0) {
                    gameState[1] = 1;
                    dialogParams[0] = 4;
                    dialogParams[1] = 1;
                    dialogParams[2] = 0;
                    dialogParams[3] = 0;
                    dialogParams[4] = 311;
                    dialogParams[5] = 312;
                    dialogParams[6] = 313;
                    setSoftKeyLabels("", messages[168]);
                } else {
                    gameState[1] = 3;
                }
                setSelection(326, -1, -1);
                gameState[2]++;
                return;
            case 3:
                return;
            case 8:
                // The loop keeps going only while bossActive is true. Otherwise it returns on the
                // first pass with curIndex left at 0. curIndex is a shared static that these loops
                // reuse as a counter, so case 10 sees whatever value it holds.
                for (curIndex = 0; curIndex < 7; curIndex++) {
                    if (gameState[1] != -1 && !bossActive) {
                        return;
                    }
                }
                return;
            // Step 9 waits until paint has counted gameState[2] down to 0, then moves to step 10.
            case 9:
                if (gameState[2] != 0) {
                    return;
                }
                gameState[2]++;
                advanceProgress(1);
                gameState[1] = 10;
                return;
            // Step 10 branches on the shared curIndex left by step 8, and on stageIndex.
            case 10:
                if (curIndex == 1) {
                    gameState[1] = 11;
                    gameState[2]++;
                    setSoftKeyLabels(messages[170], null);
                    return;
                }
                if (curIndex == 2) {
                    if (settings[3] == 2) {
                        if (stageIndex == 0) {
                            gameState[1] = 30;
                            return;
                        }
                        break;
                    }
                    gameState[1] = 12;
                    gameState[2]++;
                    setSoftKeyLabels("", messages[175]);
                    return;
                }
                gameState[2]++;
                advanceProgress(1);
                System.gc();
                gameState[1] = 8;
                return;
            // Steps 14 and 23 force a frame out. Afterwards step 14 quits the application and step
            // 23 moves to step 19.
            case 14:
            case 23:
                try {
                    try {
                        if (gameState[1] == 14) {
                            setSoftKeyLabels(null, null);
                        }
                        gameState[2]++;
                        repaint();
                        serviceRepaints();
                    } catch (SecurityException e) {
                        gameState[2]++;
                        repaint();
                        serviceRepaints();
                        if (gameState[1] == 14) {
                            gameState[1] = 13;
                        } else {
                            gameState[1] = 22;
                        }
                        setSoftKeyLabels(messages[170], null);
                    } catch (Exception e) {
                        if (settings[3] == 2) {
                            setSelection(326, -1, -1);
                            dialogParams[0] = 4;
                            dialogParams[1] = 1;
                            dialogParams[2] = 1;
                            dialogParams[3] = 1;
                            dialogParams[4] = 328;
                            dialogParams[5] = 144;
                            dialogParams[6] = 145;
                            gameState[2]++;
                            setSoftKeyLabels(null, null);
                        } else {
                            gameState[1] = 18;
                            setSelection(326, -1, -1);
                            dialogParams[0] = 4;
                            dialogParams[1] = 1;
                            dialogParams[2] = 1;
                            dialogParams[3] = 1;
                            dialogParams[4] = 328;
                            dialogParams[5] = 144;
                            dialogParams[6] = 145;
                            gameState[2]++;
                            setSoftKeyLabels(null, null);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    gameState[2]++;
                }
                if (gameState[1] == 14) {
                    app.notifyDestroyed();
                    return;
                }
                if (gameState[1] == 23) {
                    elapsedTicks++;
                    cursorPos++;
                    gameState[1] = 19;
                    return;
                }
                break;
            // Step 15 waits for the frame countdown.
            case 15:
                if (gameState[2] != 0) {
                    return;
                }
                break;
            // Step 17 repeats the table and image loading of loadAssets, then opens the title with
            // music 2.
            case 17:
                selectMusic(17);
                // load the data tables
                try {
                    primArray = loadIntTable("prim_array.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    primData = loadIntTable("get_prim_dat.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    randomItemTable = loadIntTable("random_item.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    uvTemplates = loadIntTable("uv_array.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    unitStats = loadIntTable("dino_info.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    encountNear = loadIntTable("encount_near_table.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    encountFar = loadIntTable("encount_far_table.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    weaponInfo = loadIntTable("weapon_info.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    hitRects = loadIntTable("strike_area.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    mapParams = loadIntTable("stage_data.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    eventList = loadIntTable("event_list.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    dinoMiniTable = loadIntTable("dino_mini_table.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    rankTable = loadIntTable("result_array.dat");
                    gameState[2]++;
                    advanceProgress(1);
                    for (curIndex = 0; curIndex < dinoHitAreas.length; curIndex++) {
                        dinoHitAreas[curIndex] = loadIntTable("dino_hit_area_" + curIndex + ".dat");
                    }
                    gameState[2]++;
                    advanceProgress(1);
                    for (curIndex = 0; curIndex < dinoBmpInfos.length; curIndex++) {
                        dinoBmpInfos[curIndex] = loadIntTable("dino_bmp_info_" + curIndex + ".dat");
                    }
                    gameState[2]++;
                    advanceProgress(1);
                    for (curIndex = 0; curIndex < dinoAnimes.length; curIndex++) {
                        dinoAnimes[curIndex] = loadIntTable("dino_anime_" + curIndex + ".dat");
                    }
                    gameState[2]++;
                    advanceProgress(1);
                    for (curIndex = 0; curIndex < dinoGroupTables.length; curIndex++) {
                        dinoGroupTables[curIndex] = loadIntTable("dino_group_table_" + curIndex + ".dat");
                    }
                    gameState[2]++;
                    advanceProgress(1);
                } catch (Exception e) {
                    System.out.println("case 17 exception");
                }
                // load the images
                try {
                    images[0] = loadImage(0);
                    gameState[2]++;
                    advanceProgress(1);
                    images[1] = loadImage(1);
                    gameState[2]++;
                    advanceProgress(1);
                    // This loop starts at 0, so it fills images 2..14.
                    for (curIndex = 0; curIndex < 13; curIndex++) {
                        images[2 + curIndex] = loadImage(2 + curIndex);
                        gameState[2]++;
                        advanceProgress(1);
                    }
                } catch (Exception e) {
                    System.out.println("case 17 exception: " + e);
                    gameState[0] = 76;
                    gameState[1] = 0;
                    gameState[3] = 50;
                    return;
                }
                stopMusic();
                gameState[0] = 35;
                setSelection(-1, -1, -1);
                gameState[3] = 50;
                gameState[28] = initialTitleEntry();
                gameState[2]++;
                waitMillis(100);
                setSoftKeyLabels("", messages[168]);
                selectMusic(2);
                return;
            // Step 35 forces a frame out and quits.
            case 35:
                try {
                    try {
                        setSoftKeyLabels(null, null);
                        gameState[2]++;
                        repaint();
                        serviceRepaints();
                        app.notifyDestroyed();
                    } catch (SecurityException e) {
                        gameState[1] = 34;
                        gameState[2]++;
                        setSoftKeyLabels(messages[170], null);
                    }
                } catch (Exception e) {
                    gameState[1] = 30;
                    return;
                } finally {
                    gameState[2]++;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Handles key presses for the sub-states of updateLoading. Two-choice prompts keep the
     * highlighted option in dialogParams[3] (0 or 1). The four toggle codes, including number keys
     * 4 and 6, all flip it, and -5 or number key 5 confirms.
     */
    private final void handleInput() {
        // Step 1: the right soft key quits. Confirming stores the answer (option + 1) in
        // settings[3] and opens the step 2 prompt.
        switch (gameState[1]) {
            case 1:
                if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
                    dialogParams[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (consumeKey(-7)) {
                    app.notifyDestroyed();
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
                    return;
                }
                settings[3] = (byte) (dialogParams[3] + 1);
                saveRecordData("general", settings);
                gameState[1] = 2;
                // All seven dialogParams entries are set together each time a prompt is built.
                // Entry [3] starts at 0 here, so the first option is highlighted.
                dialogParams[0] = 4;
                dialogParams[1] = 1;
                dialogParams[2] = 0;
                dialogParams[3] = 0;
                dialogParams[4] = 325;
                dialogParams[5] = 144;
                dialogParams[6] = 145;
                gameState[2]++;
                setSoftKeyLabels(null, null);
                return;
            // Steps 2, 6, 7 and 18: option 0 goes on (step 2 to step 3, the others quit), and
            // option 1 returns to the step 1 prompt.
            case 2:
            case 6:
            case 7:
            case 18:
                if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
                    dialogParams[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
                    return;
                }
                if (dialogParams[3] == 0) {
                    if (gameState[1] == 2) {
                        gameState[1] = 3;
                        dialogParams[0] = 0;
                        return;
                    }
                    app.notifyDestroyed();
                    return;
                }
                gameState[1] = 1;
                setSelection(326, -1, -1);
                dialogParams[0] = 4;
                dialogParams[1] = 1;
                dialogParams[2] = 0;
                dialogParams[3] = 0;
                dialogParams[4] = 311;
                dialogParams[5] = 312;
                dialogParams[6] = 313;
                gameState[2]++;
                setSoftKeyLabels("", messages[168]);
                return;
            // Step 4: option 0 forces a frame and moves to step 3, and option 1 returns to the
            // step 1 prompt.
            case 4:
                if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
                    dialogParams[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
                    return;
                }
                if (dialogParams[3] == 0) {
                    try {
                        try {
                            gameState[2]++;
                            repaint();
                            serviceRepaints();
                            gameState[1] = 3;
                        } catch (SecurityException e) {
                            gameState[2]++;
                            repaint();
                            serviceRepaints();
                            gameState[1] = 1;
                            setSelection(326, -1, -1);
                            dialogParams[0] = 4;
                            dialogParams[1] = 1;
                            dialogParams[2] = 0;
                            dialogParams[3] = 0;
                            dialogParams[4] = 311;
                            dialogParams[5] = 312;
                            dialogParams[6] = 313;
                            gameState[2]++;
                            setSoftKeyLabels("", messages[168]);
                        } catch (Exception e) {
                            if (settings[3] == 2) {
                                setSelection(326, -1, -1);
                                dialogParams[0] = 4;
                                dialogParams[1] = 1;
                                dialogParams[2] = 1;
                                dialogParams[3] = 1;
                                dialogParams[4] = 328;
                                dialogParams[5] = 144;
                                dialogParams[6] = 145;
                                gameState[2]++;
                                setSoftKeyLabels(null, null);
                            } else {
                                gameState[1] = 18;
                                setSelection(326, -1, -1);
                                dialogParams[0] = 4;
                                dialogParams[1] = 1;
                                dialogParams[2] = 1;
                                dialogParams[3] = 1;
                                dialogParams[4] = 328;
                                dialogParams[5] = 144;
                                dialogParams[6] = 145;
                                gameState[2]++;
                                setSoftKeyLabels(null, null);
                            }
                        }
                    } catch (Exception e) {
                        return;
                    } finally {
                        gameState[2]++;
                    }
                    return;
                }
                gameState[1] = 1;
                setSelection(326, -1, -1);
                dialogParams[0] = 4;
                dialogParams[1] = 1;
                dialogParams[2] = 0;
                dialogParams[3] = 0;
                dialogParams[4] = 311;
                dialogParams[5] = 312;
                dialogParams[6] = 313;
                gameState[2]++;
                setSoftKeyLabels("", messages[168]);
                return;
            // The remaining steps each move on with one soft key press.
            case 11:
                if (consumeKey(-6)) {
                    gameState[1] = 10;
                    gameState[2]++;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 12:
                if (consumeKey(-7)) {
                    gameState[1] = 14;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 13:
            case 22:
                if (consumeKey(-6)) {
                    if (gameState[1] == 13) {
                        gameState[1] = 14;
                    } else {
                        gameState[1] = 23;
                    }
                    setSoftKeyLabels(null, null);
                }
                return;
            // Step 16: option 0 continues to step 9 or 15 depending on gameState[47], and option 1
            // quits.
            case 16:
                if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
                    dialogParams[3] ^= 1;
                    gameState[2]++;
                }
                if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
                    return;
                }
                if (dialogParams[3] == 0) {
                    // When gameState[47] is 9, the next state is 9 and bossActive is cleared. Case
                    // 8's loop only runs through while bossActive is true.
                    if (gameState[47] == 9) {
                        gameState[1] = 9;
                        bossActive = false;
                    } else {
                        gameState[1] = 15;
                    }
                    dialogParams[0] = 0;
                    gameState[2]++;
                    return;
                }
                app.notifyDestroyed();
                return;
            case 20:
                if (consumeKey(-7)) {
                    gameState[1] = 23;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 31:
            case 32:
                if (consumeKey(-7)) {
                    app.notifyDestroyed();
                    return;
                }
                return;
            case 33:
                if (consumeKey(-7)) {
                    gameState[1] = 35;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 34:
                if (consumeKey(-6)) {
                    gameState[1] = 35;
                    setSoftKeyLabels(null, null);
                }
                return;
            default:
                return;
        }
    }

    private final void handleDialogInput() {
        // Sub-steps of scene 75. Steps 3, 5, 10 and 14 accept fire only once actionPending is set,
        // and clear it when they do.
        switch (gameState[1]) {
            case 0:
                if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
                    selectMusic(11);
                    dialogParams[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
                    return;
                }
                selectMusic(12);
                return;
            case 1:
            case 2:
            case 17:
                if (consumeKey(-3) || consumeKey(KEY_NUM4) || consumeKey(-4) || consumeKey(KEY_NUM6)) {
                    selectMusic(11);
                    dialogParams[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(KEY_NUM5)) {
                    return;
                }
                // Option 0 quits. Option 1 opens the options screen, scene 53.
                if (dialogParams[3] == 0) {
                    app.notifyDestroyed();
                    return;
                }
                gameState[0] = 53;
                gameState[1] = 0;
                gameState[2]++;
                gameState[28] = 0;
                setSelection(6, 16, 2);
                dialogParams[0] = 0;
                setSoftKeyLabels(messages[170], null);
                return;
            case 3:
                if ((!consumeKey(-5) && !consumeKey(KEY_NUM5)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 12;
                dialogParams[0] = 3;
                dialogParams[1] = 1;
                dialogParams[2] = 1;
                dialogParams[4] = 389;
                dialogParams[5] = 390;
                dialogParams[6] = 391;
                gameState[2]++;
                setSoftKeyLabels(messages[170], null);
                return;
            case 5:
                if ((!consumeKey(-5) && !consumeKey(KEY_NUM5)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 6;
                return;
            // The left soft key returns to the options screen with a four-entry list.
            case 7:
            case 11:
            case 12:
                if (consumeKey(-6)) {
                    gameState[0] = 53;
                    gameState[1] = 0;
                    gameState[2]++;
                    gameState[28] = 0;
                    setSelection(6, 16, 4);
                    dialogParams[0] = 0;
                    setSoftKeyLabels(messages[170], null);
                }
                return;
            case 8:
                if (consumeKey(-6)) {
                    selectMusic(15);
                    gameState[1] = 4;
                    dialogParams[0] = 0;
                    gameState[2]++;
                    // Repaints synchronously before setSoftKeyLabels, so the cleared dialog is drawn
                    // before the message changes.
                    repaint();
                    serviceRepaints();
                    setSoftKeyLabels(null, null);
                }
                return;
            case 10:
                if ((!consumeKey(-5) && !consumeKey(KEY_NUM5)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 11;
                dialogParams[0] = 3;
                dialogParams[1] = 1;
                dialogParams[2] = 1;
                dialogParams[4] = 401;
                dialogParams[5] = 402;
                dialogParams[6] = 403;
                gameState[2]++;
                setSoftKeyLabels(messages[170], null);
                return;
            case 13:
                if (consumeKey(-6)) {
                    selectMusic(15);
                    gameState[1] = 6;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 14:
                if ((!consumeKey(-5) && !consumeKey(KEY_NUM5)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 15;
                return;
            case 16:
                if (consumeKey(-6)) {
                    selectMusic(15);
                    gameState[1] = 15;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 31:
            case 32:
            case 40:
                if (consumeKey(-7)) {
                    app.notifyDestroyed();
                    return;
                }
                return;
            case 33:
                if (consumeKey(-7)) {
                    gameState[1] = 35;
                    setSoftKeyLabels(null, null);
                }
                return;
            case 34:
                if (consumeKey(-6)) {
                    gameState[1] = 35;
                    setSoftKeyLabels(null, null);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tick of scene 75: step 9 falls back to step 4.
     */
    private static void resetToMenu() {
        switch (gameState[1]) {
            case 9:
                gameState[1] = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Title menu with six entries, 0..5, in gameState[28]. Entry 1 (load) can be reached only
     * while a save is present.
     */
    private final void handleTitleMenuInput() {
        // left or 4
        if (consumeKey(-3) || consumeKey(KEY_NUM4)) {
            selectMusic(11);

            // Left wraps 0 to 5. Landing on 1 without a save steps on to 0.
            gameState[28]--;
            if (gameState[28] < 0) {
                gameState[28] = 5;
            }

            // entry 1 is skipped while saveData[0] is 0
            if (gameState[28] == 1) {
                if (saveData[0] == 0) {
                    gameState[28]--;
                    return;
                }
            }

            return;
        }

        // right or 6
        if (consumeKey(-4) || consumeKey(KEY_NUM6)) {
            // Right wraps 5 to 0. Landing on 1 without a save steps on to 2.
            gameState[28] = ++gameState[28] % 6;
            if (gameState[28] == 1) {
                if (saveData[0] == 0) {
                    gameState[28]++;
                    return;
                }
            }

            return;
        }

        // fire or 5
        if (consumeKey(-5) || consumeKey(KEY_NUM5)) {
            selectMusic(12);

            switch (gameState[28]) {
                case 0:

                    // New game. With a save it asks before overwriting (36), otherwise it goes
                    // straight to the difficulty choice (37).
                    if (saveData[0] != 0) {
                        gameState[0] = 36;
                    } else {
                        gameState[47] = gameState[0];
                        gameState[0] = 37;
                        setSoftKeyLabels(messages[170], null);
                    }

                    gameState[52] = 0;
                    gameState[28] = 1;
                    gameState[2]++;
                    break;

                case 1:

                    // Load saved game, with progress over 22 + 48 = 70 steps.
                    gameState[0] = 39;
                    gameState[52] = 0;
                    gameState[2]++;
                    startProgress(22 + images.length - 1);
                    setSoftKeyLabels(null, null);

                    break;

                case 2:

                    // Mode 1 clears the save marker in memory and starts from stage 0.
                    gameState[47] = gameState[0];
                    gameState[0] = 37;
                    gameState[52] = 1;
                    saveData[0] = 0;

                    gameState[39] = 0;
                    gameState[28] = 1;
                    gameState[2]++;
                    setSoftKeyLabels(messages[170], null);
                    break;

                case 3:

                    // Options, help and about screens.
                    gameState[0] = 53;
                    gameState[1] = 0;
                    gameState[2]++;
                    gameState[28] = 0;
                    GameCanvas.setSelection(6, 16, 2);
                    setSoftKeyLabels(messages[170], null);
                    break;

                case 4:

                    gameState[0] = 54;
                    gameState[1] = 0;
                    gameState[2]++;
                    gameState[28] = 0;
                    setSoftKeyLabels(messages[170], null);
                    break;

                case 5:

                    gameState[0] = 77;
                    gameState[1] = 0;
                    gameState[2]++;
                    gameState[28] = 0;
                    setSoftKeyLabels(messages[170], null);

                    break;
            }

            return;
        }

        // The right soft key quits.
        if (consumeKey(-7)) {
            app.notifyDestroyed();
        }
    }

    /**
     * Only stores the labels. paint draws them on the next frame.
     */
    private final void setSoftKeyLabels(String leftSoftKeyLabel, String rightSoftKeyLabel) {
        this.leftSoftKeyLabel = leftSoftKeyLabel;
        this.rightSoftKeyLabel = rightSoftKeyLabel;
    }

    // x at which the text is centred on the 176 pixel wide screen
    private static int centerTextX(String s, Graphics g) {
        // Example: a 100 pixel string gives x 38.
        return (176 - g.getFont().stringWidth(s)) / 2;
    }

    /**
     * Draws the frame around the 3D view: frame image, weapon icon and name, score, stage or
     * timer, the two vertical gauges, the compass and the icons of owned items.
     */
    private final void drawHud(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(148, 192, 85, 26);
        g.fillRect(148, 219, 85, 13);

        g.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(images[41], 143, 172, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[33 + gameState[14]], 143 - images[33 + gameState[14]].getWidth(), 172, Graphics.TOP | Graphics.LEFT);

        g.setFont(tinyFont);

        g.setColor(0xffffff);
        g.drawString(messages[94 + (gameState[14] * 3)], 4, 200, Graphics.BOTTOM | Graphics.LEFT);

        g.setColor(0x000000);

        g.setColor(0xffffff);
        // The score is right-aligned to x 78.
        g.drawString("" + gameState[13], 78 - tinyFont.stringWidth("" + gameState[13]), 15, Graphics.BOTTOM | Graphics.LEFT);

        if ((gameState[52]) == 0) {
            String s = messages[43] + " " + messages[123 + gameState[39]];
            g.drawString(s, 98 + ((77 - tinyFont.stringWidth(s)) / 2), 15, Graphics.BOTTOM | Graphics.LEFT);
        } else if ((gameState[52]) == 1) {
            g.drawString(messages[20] + " " + zeroPad(gameState[39] + 1, 2), 98 + ((77 - tinyFont.stringWidth(messages[20] + " " + zeroPad(gameState[39] + 1, 2))) / 2), 15, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            // Modes 2 and up show the countdown gameState[53]: white from 1800 ticks, yellow from
            // 600, red below. Minutes are counted in 600 ticks, followed by the first two digits
            // of the rest, so 754 shows 01'15.
            g.setColor(0, 0, 0);
            g.fillRect(154, 4, 76, 14);

            if (gameState[53] >= 1800) {
                g.setColor(255, 255, 255);
            } else if (gameState[53] >= 600) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }

            timeString = zeroPad(gameState[53] / 600, 2) + "'" + zeroPad(gameState[53] % 600, 3).substring(0, 2);

            g.drawString(timeString, 154 + ((76 - tinyFont.stringWidth(timeString)) >> 1), 17, Graphics.BOTTOM | Graphics.LEFT);
        }

        if ((gameState[11]) > 0) {
            // Each gauge draws a strip of images[22] gameState[n] pixels tall ending at y 158: at
            // x 1 from texel column 8 for [11], and at x 12 from column 0 for [12].
            g.drawRegion(images[22], 8, 0, 8, (gameState[11]), 0, 1, 158 - gameState[11], Graphics.TOP | Graphics.LEFT);
        }

        if ((gameState[12]) > 0) {
            g.drawRegion(images[22], 0, 0, 8, (gameState[12]), 0, 12, 158 - gameState[12], Graphics.TOP | Graphics.LEFT);
        }

        // Compass image 42 + gameState[43], centred at the top.
        g.drawImage(images[42 + gameState[43]], (176 - images[42 + gameState[43]].getWidth()) / 2, 3, Graphics.TOP | Graphics.LEFT);

        // Icons for item bits 8 and 0.
        if ((((gameState[19]) >>> 8) & 1) == 1) {
            g.drawImage(images[46], 160, 119, Graphics.TOP | Graphics.LEFT);
        }

        if ((((gameState[19]) >>> 0) & 1) == 1) {
            g.drawImage(images[47], 160, 143, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(31, 30, 35);
    }

    /**
     * Draws the battle units. In a figure battle it draws slot 0 as a 3D figure with its shadow
     * and health bar. In a sprite battle it draws every listed unit as a textured quad, far to
     * near. Then it draws the crosshair and, when gauge [12] cannot pay for the weapon,
     * images[48].
     */
    private void drawFigures(boolean billboardPass, Graphics g) {
        // onBattleScreen limits the miss marker countdown to scene 13, so other scenes that draw
        // figures do not use it up.
        int onBattleScreen = gameState[0] != 13 ? 0 : 1;

        layout.setCenter(88, 100);

        // billboardPass selects the multi-slot billboard pass with a wider view value. Otherwise only
        // slot 0 is drawn as a figure.
        layout.setPerspective(100, 10000, (billboardPass) ? 1024 : 500);

        layout.setAffineTrans(affineSub);

        if (!billboardPass) {
            if (animStep[0] != -1) {
                if (flags[11]) {
                    drawShadow(0, g);
                }
            }

            if (alive[0] >= 1) {
                affineSub.m03 = unitX[0];
                affineSub.m13 = unitY[0];
                // The figure sits 500 units ahead of the camera in unit mode and 1000 otherwise,
                // and moves closer as depth grows.
                affineSub.m23 = ((flags[11]) ? 500 : 1000) + (depth[0] * -1);
                layout.setAffineTrans(affineSub);

                if (unitVisible[0]) {
                    g3d.bind(g);

                    g3d.renderFigure((flags[11]) ? raptorFigure : trexFigure, 0, 0, layout, effect);

                    g3d.flush();

                    g3d.release(g);
                }

                layout.setAffineTrans(affineTemp);

                drawDamage(billboardPass, 0, g);
            }
        } else {
            // Slots are drawn in sorted order through unitOrder, where -1 marks an empty entry.
            sortUnitsByDepth();

            for (int i = 0; i < unitOrder.length; i++) {
                if (unitOrder[i] != -1) {
                    if (animStep[unitOrder[i]] != -1) {
                        drawShadow(unitOrder[i], g);
                    }
                    if (alive[unitOrder[i]] >= 1) {
                        if (unitVisible[unitOrder[i]]) {
                            g3d.bind(g);
                            g3d.renderPrimitives((enemyTypes[unitOrder[i]] == 9) ? mainTexture : altTexture, 0, 0, layout, effect, 67121168, 1, enemyQuadVerts[unitOrder[i]], primNormals, enemyTexCoords[unitOrder[i]], primColors);
                            g3d.flush();
                            g3d.release(g);

                            // Passes the list position i. drawDamage compares hitEffect[2] with
                            // unitOrder[i].
                            drawDamage(billboardPass, i, g);
                        }
                    }
                }
            }
        }

        if (hitEffect[0] > 0) {
            if (hitEffect[1] == 1) {
                if (onBattleScreen != 0) {
                    hitEffect[0]--;
                }
            }
        }

        if (!billboardPass) {
            g.setColor(0x000000);
            g.fillRect(37, 25, 102, 6);
            g.setColor(0xff0000);

            // Health bar up to 100 pixels wide: health * 100 / starting health. Example: 30 of 120
            // gives 25.
            if (gameState[55] > 0) {
                if (health[0] > 0) {
                    g.fillRect(38, 26, (health[0] * 100) / gameState[55], 4);
                }
            }
        }

        g.drawImage(images[6 + gameState[14]], gameState[34], gameState[35], Graphics.TOP | Graphics.LEFT);

        // images[48] is centred in the 176×200 area while gauge [12] is below weaponInfo's entry for the
        // current [14].
        if (((gameState[12]) - weaponInfo[gameState[14]][1]) < 0) {
            g.drawImage(images[48], (176 - images[48].getWidth()) / 2, (200 - images[48].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Rebuilds a unit's sprite quad and texel rectangle for its current frame, then projects the
     * quad into hitBoxes.
     */
    private void updateSpriteQuad(int i) {
        int iAnim = dinoAnimes[enemyTypes[i]][actionSet[i]][animFrame[i]] & 0x00ff;
        int[] frameInfo = dinoBmpInfos[enemyTypes[i]][iAnim];

        // The quad is 4×frame size in world units, centred on unitX, and spans unitY to
        // unitY+4·height. A 20-texel frame at x 0 spans -40..40.
        int left = unitX[i] - ((frameInfo[2] * 4) >> 1);
        enemyQuadVerts[i][0] = left;
        enemyQuadVerts[i][1] = unitY[i] + frameInfo[3] * 4;
        enemyQuadVerts[i][2] = depth[i];
        enemyQuadVerts[i][3] = left + frameInfo[2] * 4;
        enemyQuadVerts[i][4] = unitY[i] + frameInfo[3] * 4;
        enemyQuadVerts[i][5] = depth[i];
        enemyQuadVerts[i][6] = left + frameInfo[2] * 4;
        enemyQuadVerts[i][7] = unitY[i];
        enemyQuadVerts[i][8] = depth[i];
        enemyQuadVerts[i][9] = left;
        enemyQuadVerts[i][10] = unitY[i];
        enemyQuadVerts[i][11] = depth[i];

        projectBounds(
                enemyQuadVerts[i],
                hitBoxes[i],
                -120
        );

        // Texel corners run clockwise from the top left, and width - 1 and height - 1 make the
        // ranges inclusive. Example: a 16 x 24 frame at (10, 20) spans 10..25 and 20..43.
        enemyTexCoords[i][0] = frameInfo[0];
        enemyTexCoords[i][1] = frameInfo[1];
        enemyTexCoords[i][2] = frameInfo[0] + frameInfo[2] - 1;
        enemyTexCoords[i][3] = frameInfo[1];
        enemyTexCoords[i][4] = frameInfo[0] + frameInfo[2] - 1;
        enemyTexCoords[i][5] = frameInfo[1] + frameInfo[3] - 1;
        enemyTexCoords[i][6] = frameInfo[0];
        enemyTexCoords[i][7] = frameInfo[1] + frameInfo[3] - 1;

        // bit 8 of the animation entry mirrors the frame horizontally
        if ((dinoAnimes[enemyTypes[i]][actionSet[i]][animFrame[i]] & 0x0100) != 0) {
            int w1 = enemyTexCoords[i][0];

            enemyTexCoords[i][0] = enemyTexCoords[i][2];
            enemyTexCoords[i][2] = w1;

            w1 = enemyTexCoords[i][4];

            enemyTexCoords[i][4] = enemyTexCoords[i][6];
            enemyTexCoords[i][6] = w1;
        }
    }

    /**
     * Draws one step of a unit's appearing shadow and then advances animStep.
     */
    private void drawShadow(int index, Graphics g) {
        int shadowWidth = 0;
        if (animStep[index] == 0) {
            selectMusic(7);
        }

        // The divisor shrinks and then grows, so the shadow is largest at steps 3 and 4. Example:
        // a frame 20 texels wide gives 80 / 4 = 20 units at step 0 and 80 at steps 3 and 4.
        switch (animStep[index]) {
            case 0:
            case 7:
                shadowWidth = 4;
                break;
            case 1:
            case 6:
                shadowWidth = 3;
                break;
            case 2:
            case 5:
                shadowWidth = 2;
                break;
            case 3:
            case 4:
                shadowWidth = 1;
                break;
        }

        int length = (dinoBmpInfos[enemyTypes[index]][0][2] * 4) / shadowWidth;
        int width = ((dinoBmpInfos[enemyTypes[index]][0][3] * 4) / shadowWidth) + 40;

        int x = unitX[index] - (length >>> 1);
        int y = (unitY[index] + ((dinoBmpInfos[enemyTypes[index]][0][3] * 4) >>> 1)) + (width >>> 1);

        // Type 7 shadows sit 150 units lower.
        if (enemyTypes[index] == 7) {
            y -= 150;
        }

        // effectQuadVerts and effectQuadTexCoords are per-slot scratch rows. Row 0 is shared with
        // drawBackground, which is fine because each call renders straight after filling it.
        effectQuadVerts[index][0] = x;
        effectQuadVerts[index][1] = y;
        effectQuadVerts[index][3] = effectQuadVerts[index][0] + length;
        effectQuadVerts[index][4] = effectQuadVerts[index][1];
        effectQuadVerts[index][6] = effectQuadVerts[index][3];
        effectQuadVerts[index][7] = effectQuadVerts[index][1] - width;
        effectQuadVerts[index][9] = effectQuadVerts[index][0];
        effectQuadVerts[index][10] = effectQuadVerts[index][7];

        if (flags[7]) {
            effectQuadVerts[index][2] = depth[index];
            effectQuadVerts[index][5] = depth[index];
            effectQuadVerts[index][8] = depth[index];
            effectQuadVerts[index][11] = depth[index];
        } else {
            // Without flags[7], the shadow is offset by the same 500/1000 depth that drawFigures
            // applies to the figure.
            effectQuadVerts[index][2] = depth[index] - ((flags[11]) ? 500 : 1000);
            effectQuadVerts[index][5] = depth[index] - ((flags[11]) ? 500 : 1000);
            effectQuadVerts[index][8] = depth[index] - ((flags[11]) ? 500 : 1000);
            effectQuadVerts[index][11] = depth[index] - ((flags[11]) ? 500 : 1000);
        }

        // The shadow always uses the fixed texel rectangle 226..255 by 209..247 of mainTexture.
        effectQuadTexCoords[index][0] = 226;
        effectQuadTexCoords[index][1] = 209;
        effectQuadTexCoords[index][2] = 255;
        effectQuadTexCoords[index][3] = 209;
        effectQuadTexCoords[index][4] = 255;
        effectQuadTexCoords[index][5] = 247;
        effectQuadTexCoords[index][6] = 226;
        effectQuadTexCoords[index][7] = 247;

        g3d.bind(g);

        g3d.renderPrimitives(mainTexture, 0, 0, layout, effect, 67121168, 1, effectQuadVerts[index], primNormals, effectQuadTexCoords[index], primColors);

        g3d.flush();

        g3d.release(g);

        // animStep runs 0 to 7 and then parks at -1, which callers treat as done. The slot becomes
        // drawable (alive 1) once step 3 has been rendered.
        animStep[index]++;
        if (animStep[index] == 4) {
            alive[index] = 1;
        }

        if (animStep[index] > 7) {
            animStep[index] = -1;
        }
    }

    /**
     * Draws the scene 20 background quad from a fixed area of mainTexture. bgMirror swaps the u
     * range.
     */
    private void drawBackground(Graphics g) {
        // The background quad is bgQuadWidth by bgQuadHeight, centred on the origin at depth 0.
        effectQuadVerts[0][0] = -(bgQuadWidth >> 1);
        effectQuadVerts[0][1] = bgQuadHeight >> 1;
        effectQuadVerts[0][2] = 0;
        effectQuadVerts[0][3] = effectQuadVerts[0][0] + bgQuadWidth;
        effectQuadVerts[0][4] = effectQuadVerts[0][1];
        effectQuadVerts[0][5] = 0;
        effectQuadVerts[0][6] = effectQuadVerts[0][3];
        effectQuadVerts[0][7] = effectQuadVerts[0][1] - bgQuadHeight;
        effectQuadVerts[0][8] = 0;
        effectQuadVerts[0][9] = effectQuadVerts[0][0];
        effectQuadVerts[0][10] = effectQuadVerts[0][7];
        effectQuadVerts[0][11] = 0;

        if (bgMirror == 0) {
            effectQuadTexCoords[0][6] = effectQuadTexCoords[0][0] = 226;
            effectQuadTexCoords[0][2] = effectQuadTexCoords[0][4] = 255;
        } else {
            effectQuadTexCoords[0][6] = effectQuadTexCoords[0][0] = 255;
            effectQuadTexCoords[0][2] = effectQuadTexCoords[0][4] = 226;
        }

        effectQuadTexCoords[0][1] = effectQuadTexCoords[0][3] = 209;
        effectQuadTexCoords[0][5] = effectQuadTexCoords[0][7] = 250;

        g3d.bind(g);

        g3d.renderPrimitives(mainTexture, 0, 0, layout, effect, 67121168, 1, effectQuadVerts[0], primNormals, effectQuadTexCoords[0], primColors);

        g3d.flush();

        g3d.release(g);
    }

    private void drawDamage(boolean billboardPass, int index, Graphics g) {
        // hitEffect[0] is the frames left and [1] picks who counts down: 0 here, 1 in
        // drawFigures. The count only drops while state [0] is 13.
        if ((hitEffect[0]) > 0 && hitEffect[1] == 0) {
            // In the billboard pass, index is a position in unitOrder, and only the slot stored
            // in hitEffect[2] shows the impact.
            if (!billboardPass || hitEffect[2] == unitOrder[index]) {
                try {
                    // The impact image is decoded from imageData on every call.
                    Image im = loadImage(50);
                    g.drawImage(im, gameState[34], gameState[35], Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    System.out.println("impact loading prob: " + e);
                }

                if (gameState[0] == 13) {
                    hitEffect[0]--;
                }
            }
        }
    }

  /**
   * Places a unit of the given type in the lowest free id and the first empty list position. shape
   * 0..8 picks one of nine spawn spots and an appearing shadow, while -1 places it at x at once,
   * for summons. Returns false when all ten ids or all positions are used.
   */
  private static boolean addUnitEnemy(int type, int shape, int x)
  {
    int slot = 0;
    int index = 0;
    int i;

    // Find the lowest id not yet in the slot list
    do
    {
      for (i = 0; i < unitOrder.length; i++)
      {
        if (unitOrder[i] == slot)
        {
          slot++;
          break;
        }
      }

      // Example: with ids 0, 1 and 3 listed, the scan moves past 0 and 1 and ends on slot 2.
      if (slot > unitOrder.length - 1)
        return false;
    }
    while (i != unitOrder.length);

    int j;
    for (j = 0; j < unitOrder.length; j++)
    {
      // Take the first empty entry
      if (unitOrder[j] == -1)
      {
        unitOrder[j] = slot;
        index = j;
        break;
      }
    }

    if (j == unitOrder.length)
      return false;

    enemyTypes[unitOrder[index]] = type;

    unitVisible[unitOrder[index]] = true;

    // Outside mode 0, health is scaled by rank as in updateScene.
    health[unitOrder[index]] = (gameState[52] == 0) ?
        unitStats[type][1] : (unitStats[type][1] * rankValues[0][(gameState[39] / 12) > 5 ? 5 : gameState[39] / 12] / 10);
    alive[unitOrder[index]] = (shape != -1) ? 0 : 1;

    animStep[unitOrder[index]] = (shape != -1) ? 0 : -1;
    // Type 6 spawned in the middle row (shapes 4 and 5) starts on row 1.
    actionSet[unitOrder[index]] = (type == LEADER && (shape == 4 || shape == 5)) ? 1 : 0;
    aiStates[unitOrder[index]] = 0;
    animFrame[unitOrder[index]] = 0;
    stateTicks[unitOrder[index]] = 0;
    prevHealthStates[unitOrder[index]] = 0;
    prevAnimIndices[unitOrder[index]] = 0;
    finished[unitOrder[index]] = 0;
    attacking[unitOrder[index]] = 0;
    if (type == SKIRMISHER && shape != 1 && shape != 4)
      shape = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 4;

    if (shape != -1)
    {
      // Column by shape % 3: -150, 0 or 150. Row by shape: 0..2 far (-1000), 3..5 middle (-600),
      // 6..8 near (-280).
      if (shape % 3 == 0)
        unitX[unitOrder[index]] = -150;
      else if (shape % 3 == 1)
        unitX[unitOrder[index]] = 0;
      else
        unitX[unitOrder[index]] = 150;

      unitY[unitOrder[index]] = -150;

      if (shape <= 2)
        depth[unitOrder[index]] = -1000;
      else if (shape <= 5)
        depth[unitOrder[index]] = -600;
      else
        depth[unitOrder[index]] = -280;
    }
    else
    {
      // Summoned units appear at -699, just in front of a summoner standing at -700.
      unitX[unitOrder[index]] = x;

      unitY[unitOrder[index]] = -50;

      depth[unitOrder[index]] = -699;
    }

    // Resets the spawn timer and gameState[56] and counts the unit on the field. A summon also
    // adds one unit to defeat.
    gameState[64] = 0;

    gameState[37]++;
    if (shape == -1)
      gameState[36]++;

    gameState[56] = 0;
    return true;
  }

  /**
   * Packs the listed ids into the first gameState[37] positions and orders them by depth, far
   * (most negative) first. Drawing in this order paints near units over far ones, and the shot
   * loop walking backwards tests the nearest first.
   */
  private static void sortUnitsByDepth()
  {
    int tmp;
    int i;
    int j;

    for (i = 0; i < gameState[37]; i++)
    {
      // Push empty slots to end
      if (unitOrder[i] == -1)
      {
        // Find the last non-empty slot and swap it with the empty one
        for (j = unitOrder.length - 1; j >= 0 && unitOrder[j] == -1; j--) { }

        tmp = unitOrder[i];
        unitOrder[i] = unitOrder[j];
        unitOrder[j] = tmp;
      }
    }

    // Sort
    for (i = gameState[37] - 1; i > 0; i--)
    {
      // Bubble sort over the packed range only.
      for (j = 0; j < i; j++)
      {
        if (depth[unitOrder[j]] > depth[unitOrder[j + 1]])
        {
          tmp = unitOrder[j];
          unitOrder[j] = unitOrder[j + 1];
          unitOrder[j + 1] = tmp;
        }
      }
    }
  }

  /**
   * Projects a quad to a screen rectangle around the centre 78, using the first vertex's z for
   * every corner. The width comes from vertex 1's x and the height from vertex 3's y. Example: fz
   * -120, z -600 and x -40..40 give x 70 and width 16.
   */
  private static void projectBounds(int[] pblk, int[] projR, int fz)
  {
    projR[0] = PROJECTION + (pblk[0] * fz) / pblk[2];
    projR[1] = PROJECTION - (pblk[1] * fz) / pblk[2];
    projR[2] = Math.abs(PROJECTION + (pblk[3] * fz) / pblk[2] - projR[0]);
    projR[3] = Math.abs(PROJECTION - (pblk[7] * fz) / pblk[2] - projR[1]);
  }

  /* Unit Enemy Logic ***************************************************************************/

  private void updateWalker(int slot)
  {
    // slot is a list position, and every array is read through unitOrder[slot]. Here attacking
    // counts spawns. While it is below 2, each run is 6 steps of 25 (150 units) toward the centre.
    // Once it reaches 2, the walker heads for the nearer edge and is removed at +/-400.
    switch (aiStates[unitOrder[slot]])
    {
    // Units left of centre walk right first and the others left. Once attacking is 2 the direction
    // reverses, so the walker leaves toward the nearer edge.
    case 0:
      // Direction selection
      if (unitX[unitOrder[slot]] < 0)
      {
        if (attacking[unitOrder[slot]] != 2)
        {
          aiStates[unitOrder[slot]] = 1;
          actionSet[unitOrder[slot]] = 0;
          animFrame[unitOrder[slot]] = 0;
          stateTicks[unitOrder[slot]] = 0;
          return;
        }
      }
      else if (attacking[unitOrder[slot]] == 2)
      {
        aiStates[unitOrder[slot]] = 1;
        actionSet[unitOrder[slot]] = 0;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        return;
      }
      aiStates[unitOrder[slot]] = 2;
      actionSet[unitOrder[slot]] = 1;
      animFrame[unitOrder[slot]] = 0;
      stateTicks[unitOrder[slot]] = 0;
      return;
    case 1:
      // Move right
      unitX[unitOrder[slot]] += 25;
      stateTicks[unitOrder[slot]]++;
      if ((attacking[unitOrder[slot]] < 2 && stateTicks[unitOrder[slot]] >= 6) ||
          (attacking[unitOrder[slot]] == 2 && unitX[unitOrder[slot]] >= 400))
      {
        if (attacking[unitOrder[slot]] == 2)
        {
          alive[unitOrder[slot]] = -1;
          gameState[37]--;
          gameState[36]--;
        }
        actionSet[unitOrder[slot]] = 2;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 3;
        return;
      }
      break;
    case 2:
      // Move left
      unitX[unitOrder[slot]] -= 25;
      stateTicks[unitOrder[slot]]++;
      if ((attacking[unitOrder[slot]] < 2 && stateTicks[unitOrder[slot]] >= 6) ||
          (attacking[unitOrder[slot]] == 2 && unitX[unitOrder[slot]] <= -400))
      {
        if (attacking[unitOrder[slot]] == 2)
        {
          alive[unitOrder[slot]] = -1;
          gameState[37]--;
          gameState[36]--;
        }
        actionSet[unitOrder[slot]] = 2;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 3;
        return;
      }
      break;
    case 3:
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] == 5)
      {
        attacking[unitOrder[slot]]++;
        boolean placed;
        // Spawn
        if (gameState[52] != 1)
        {
          // Each walk end spawns one random unit from the stage's mini table at a far or middle
          // spot (shape 0..5).
          placed = addUnitEnemy(dinoMiniTable[gameState[39]][Math.abs(random.nextInt()) % 10],
                         Math.abs(random.nextInt()) % 6, 0);
        }
        else
        {
          placed = addUnitEnemy(dinoMiniTable[3 + gameState[39] % 6][Math.abs(random.nextInt()) % 10],
                         Math.abs(random.nextInt()) % 6, 0);
        }
        // A spawn that finds all ten ids in use places nothing, so it is not counted.
        if (placed)
          gameState[36]++;
        return;
      }
      if (stateTicks[unitOrder[slot]] >= 10)
      {
        aiStates[unitOrder[slot]] = 0;
        return;
      }
      break;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateCharger(int slot)
  {
    // Approaches 25 per tick until 200 units nearer, then zigzags. While still far the zigzag
    // repeats. At -200 or nearer it attacks, backs off to -500, and charges back at 50 per tick to
    // attack again.
    switch (aiStates[unitOrder[slot]])
    {
    case 0:
      // Select target depth
      finished[unitOrder[slot]] = depth[unitOrder[slot]] + 200;
      aiStates[unitOrder[slot]]++;
    case 1:
      if (stepUp(unitOrder[slot], 25, finished[unitOrder[slot]]))
      {
        actionSet[unitOrder[slot]] = 1;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 2:
      // Lateral movement
      switch (stateTicks[unitOrder[slot]])
      {
      // The five jumps add up to 0, so x ends where it started. Depth gains 40 on ticks 0, 2, 4, 6
      // and 8, 200 in all.
      case 0:
        unitX[unitOrder[slot]] -= 80;
        break;
      case 2:
        unitX[unitOrder[slot]] += 160;
        break;
      case 4:
        unitX[unitOrder[slot]] -= 200;
        break;
      case 6:
        unitX[unitOrder[slot]] += 240;
        break;
      case 8:
        unitX[unitOrder[slot]] -= 120;
        break;
      default:
        break;
      }
      if (stateTicks[unitOrder[slot]] % 2 == 0)
        depth[unitOrder[slot]] += 40;
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] >= 9)
      {
        if (depth[unitOrder[slot]] >= -200)
        {
          applyHit(unitOrder[slot]);

          actionSet[unitOrder[slot]] = 2;
          animFrame[unitOrder[slot]] = 0;
          aiStates[unitOrder[slot]]++;
        }
        stateTicks[unitOrder[slot]] = 0;
        return;
      }
      break;
    case 3:
      actionSet[unitOrder[slot]] = 3;
      animFrame[unitOrder[slot]] = 0;
      aiStates[unitOrder[slot]]++;
      return;
    case 4:
      if (stepDown(unitOrder[slot], 100, -500))
      {
        actionSet[unitOrder[slot]] = 0;
        animFrame[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 5:
      if (stepUp(unitOrder[slot], 50, -200))
      {
        applyHit(unitOrder[slot]);

        actionSet[unitOrder[slot]] = 2;
        animFrame[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 3;
        return;
      }
      break;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateBerserker(int slot)
  {
    // Runs at 30 per tick to -600 (40%) or -280, leaps, hits once and leaves the field.
    switch (aiStates[unitOrder[slot]])
    {
    case 0:
      // Pick target depth
      if (Math.abs(random.nextInt()) % 100 < 40)
        attacking[unitOrder[slot]] = -600;
      else
        attacking[unitOrder[slot]] = -280;
      aiStates[unitOrder[slot]]++;
    case 1:
      if (stepUp(unitOrder[slot], 30, attacking[unitOrder[slot]]))
      {
        actionSet[unitOrder[slot]] = (Math.abs(random.nextInt()) % 100 < 50) ? 1 : 3;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 2:
      if (stepLeap(unitOrder[slot]))
      {
        // prevHealthStates 1 makes the shot test skip the unit for its last tick.
        prevHealthStates[unitOrder[slot]] = 1;

        applyHit(unitOrder[slot]);

        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 3:
      // Remove unit
      alive[unitOrder[slot]] = -1;
      gameState[37]--;
      gameState[36]--;
      return;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateSniper(int slot)
  {
    // Closes to -600, then cycles: leap and hit, pause, retreat to -600 at 100 per tick, and leap
    // again.
    switch (aiStates[unitOrder[slot]])
    {
    case 0:
      if (stepUp(unitOrder[slot], 50, -600))
      {
        if (Math.abs(random.nextInt()) % 100 < 50)
          actionSet[unitOrder[slot]] = 1;
        else
          actionSet[unitOrder[slot]] = 5;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 1:
      // From -600 the leap gains 80 depth per tick and ends after 5 ticks at -200. y rises 30 per
      // tick for three ticks and falls 30 for two.
      if (stepLeap(unitOrder[slot]))
      {
        applyHit(unitOrder[slot]);

        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 2:
      // Resets unitY to -150 before the retreat animation.
      unitY[unitOrder[slot]] = -150;
      actionSet[unitOrder[slot]] = 2;
      animFrame[unitOrder[slot]] = 0;
      stateTicks[unitOrder[slot]] = 0;
      aiStates[unitOrder[slot]]++;
      return;
    case 3:
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] >= 3)
      {
        actionSet[unitOrder[slot]] = 3;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 4:
      if (stepDown(unitOrder[slot], 100, -600))
      {
        if (Math.abs(random.nextInt()) % 100 < 50)
          actionSet[unitOrder[slot]] = 1;
        else
          actionSet[unitOrder[slot]] = 5;
        animFrame[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 1;
        return;
      }
      break;
    case 10:
      // Lowers unitY by 60 per tick, clamped at -150, then joins the wait in case 3.
      unitY[unitOrder[slot]] -= 60;
      if (unitY[unitOrder[slot]] <= -150)
      {
        unitY[unitOrder[slot]] = -150;

        actionSet[unitOrder[slot]] = 2;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 3;
        return;
      }
      break;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateSkirmisher(int slot)
  {
    // Type 2 handler. Off-centre units first come in diagonally to -600 and then diagonally back
    // out to -200, while centred ones come straight in. Then they wait, hit, sometimes hit again
    // at once, retreat to -600, wait, and come in again.
    switch (aiStates[unitOrder[slot]])
    {
    case 0:
      // Off-centre units move sideways first
      if (unitX[unitOrder[slot]] < -10)
      {
        attacking[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 10;
      }
      else if (unitX[unitOrder[slot]] > 10)
      {
        attacking[unitOrder[slot]] = 1;
        aiStates[unitOrder[slot]] = 10;
      }
      else
      {
        aiStates[unitOrder[slot]]++;
      }
      actionSet[unitOrder[slot]] = 0;
      animFrame[unitOrder[slot]] = 0;
      stateTicks[unitOrder[slot]] = 0;
      return;
    case 1:
      if (stepUp(unitOrder[slot], 25, -200))
      {
        actionSet[unitOrder[slot]] = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 5;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 2:
      // Wait step
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] >= 2)
      {
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 3:
      // Attack
      applyHit(unitOrder[slot]);

      aiStates[unitOrder[slot]]++;
      return;
    case 4:
      // gameState[56] is shared by all units. After one skirmisher takes the extra move, the next
      // check by any unit declines and clears it, so two checks in a row never both choose
      // actionSet 7. addUnitEnemy also clears it.
      if (gameState[56] == 0 &&
          Math.abs(random.nextInt()) % 100 < 30)
      {
        gameState[56]++;

        actionSet[unitOrder[slot]] = 7;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 20;
        return;
      }
      gameState[56] = 0;
      actionSet[unitOrder[slot]] = 2;
      animFrame[unitOrder[slot]] = 0;
      stateTicks[unitOrder[slot]] = 0;
      aiStates[unitOrder[slot]]++;
      return;
    case 5:
      if (stepDown(unitOrder[slot], 50, -600))
      {
        actionSet[unitOrder[slot]] = 3;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 6:
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] >= 3)
      {
        // Clears the close-range damage counter used by the shot code.
        finished[unitOrder[slot]] = 0;

        actionSet[unitOrder[slot]] = 0;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 1;
        return;
      }
      break;
    case 10:
      if (approachTarget(unitOrder[slot], attacking[unitOrder[slot]] == 0, -600))
      {
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 11:
      if (approachTarget(unitOrder[slot], attacking[unitOrder[slot]] != 0, -200))
      {
        actionSet[unitOrder[slot]] = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 5;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 2;
        return;
      }
      break;
    case 20:
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] >= 3)
      {
        actionSet[unitOrder[slot]] = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 5;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 2;
        return;
      }
      break;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }

  private void updateGuard(int slot)
  {
    // Advances to -200 at 50 per tick, hits on arrival, and returns to -600 to repeat.
    switch (aiStates[unitOrder[slot]])
    {
    case 0:
      if (stepUp(unitOrder[slot], 50, -200))
      {
        actionSet[unitOrder[slot]] = 1;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;

        applyHit(unitOrder[slot]);
        return;
      }
      break;
    case 1:
      actionSet[unitOrder[slot]] = 0;
      animFrame[unitOrder[slot]] = 0;
      aiStates[unitOrder[slot]]++;
      return;
    case 2:
      // Return
      if (stepDown(unitOrder[slot], 50, -600))
      {
        actionSet[unitOrder[slot]] = 0;
        animFrame[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 0;
        return;
      }
      break;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateLeader(int slot)
  {
    // Type 1 handler. Approaches to -700, waits 10 ticks, summons a type 9 unit, then shifts 150
    // units sideways at 25 per tick and waits again.
    switch (aiStates[unitOrder[slot]])
    {
    case 0:
      if (stepUp(unitOrder[slot], 50, -700))
      {
        actionSet[unitOrder[slot]] = 1;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 1:
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] >= 10)
      {
        actionSet[unitOrder[slot]] = 2;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]]++;
        return;
      }
      break;
    case 2:
      // Summon
      stateTicks[unitOrder[slot]]++;
      if (stateTicks[unitOrder[slot]] == 2)
      {
        // The summon appears 18 units left of the leader. The result is ignored, so a full field
        // simply skips it.
        addUnitEnemy(9, -1, unitX[unitOrder[slot]] - 18);
        return;
      }
      if (stateTicks[unitOrder[slot]] >= 7)
      {
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;

        // A leader left of centre moves right, otherwise left.
        if (unitX[unitOrder[slot]] < 0)
        {
          actionSet[unitOrder[slot]] = 4;
          aiStates[unitOrder[slot]] = 10;

          finished[unitOrder[slot]] = unitX[unitOrder[slot]] + 150;
          return;
        }
        actionSet[unitOrder[slot]] = 5;
        aiStates[unitOrder[slot]] = 20;

        finished[unitOrder[slot]] = unitX[unitOrder[slot]] - 150;
        return;
      }
      break;
    case 10:
      // Move right to the target
      unitX[unitOrder[slot]] += 25;
      if (unitX[unitOrder[slot]] >= finished[unitOrder[slot]])
      {
        unitX[unitOrder[slot]] = finished[unitOrder[slot]];

        actionSet[unitOrder[slot]] = 1;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 1;
        return;
      }
      break;
    case 20:
      // Move left to the target
      unitX[unitOrder[slot]] -= 25;
      if (unitX[unitOrder[slot]] <= finished[unitOrder[slot]])
      {
        unitX[unitOrder[slot]] = finished[unitOrder[slot]];

        actionSet[unitOrder[slot]] = 1;
        animFrame[unitOrder[slot]] = 0;
        stateTicks[unitOrder[slot]] = 0;
        aiStates[unitOrder[slot]] = 1;
        return;
      }
      break;
    case 100:
      updateFlip(unitOrder[slot]);
      break;
    default:
      break;
    }
    return;
  }

    private void updateSlot(int slot) {
        // Each slot is reached through unitOrder, so all per-unit arrays are indexed by the
        // mapped unit, not by the slot.
        switch (aiStates[unitOrder[slot]]) {
            // Type 9: a single leap and hit, then removal. State 100, set on a kill, waits three
            // ticks before the blinking of updateFlip in state 101.
            case 0:
                if (stepLeap(unitOrder[slot])) {
                    prevHealthStates[unitOrder[slot]] = 1;
                    applyHit(unitOrder[slot]);
                    stateTicks[unitOrder[slot]] = 0;
                    aiStates[unitOrder[slot]]++;
                }
                break;
            case 1:
                alive[unitOrder[slot]] = -1;
                gameState[37]--;
                gameState[36]--;
                break;
            case 100:
                stateTicks[unitOrder[slot]]++;
                // Pinning the count at 3 makes updateFlip start blinking on its next tick.
                if (stateTicks[unitOrder[slot]] >= 3) {
                    stateTicks[unitOrder[slot]] = 3;
                    aiStates[unitOrder[slot]]++;
                }
                break;
            case 101:
                updateFlip(unitOrder[slot]);
                break;
        }
    }

    private void updateTrexState() {
        // T-rex behaviour in slot 0, followed by one animation step at gameState[44] frames per
        // tick. States: 0 idle, 1 run in, 2 bite, 3 choose, 6 back off, 7 pause, 20 short re-bite,
        // 50 and 51 damage and restore.
        switch (aiStates[0]) {
            case 0:
                stateTicks[0]++;
                if (stateTicks[0] >= 10) {
                    actionSet[0] = 1;
                    animFrame[0] = 0;
                    aiStates[0]++;
                    gameState[60] = 150;
                    gameState[44] = 2;
                }
                break;

            case 1:
                // Runs in at gameState[60] units per tick to -200.
                if (stepUp(0, gameState[60], -200)) {
                    attacking[0] = 0;
                    // one roll decides the animation speed
                    int roll = Math.abs(random.nextInt()) % 100;
                    // Bite speed: 3 for a roll of 0..40, 4 for 41..50, 5 above.
                    if (roll <= 40) {
                        gameState[44] = 3;
                    } else if (roll <= 50) {
                        gameState[44] = 4;
                    } else {
                        gameState[44] = 5;
                    }
                    actionSet[0] = 2;
                    animFrame[0] = 0;
                    gameState[59] = 0;
                    aiStates[0]++;
                }
                break;

            case 2:
                // gameState[59] is set by the animation step below when the bite reaches its last
                // frame.
                if (gameState[59] == 1) {
                    applyHit(0);
                    aiStates[0]++;
                }
                break;

            case 3:
                // The short path through state 20 needs attacking[0] to be 0 and sets it to 1, so
                // it never runs twice in a row.
                if (attacking[0] == 0 && Math.abs(random.nextInt()) % 100 < 50) {
                    attacking[0]++;
                    gameState[44] = 1;
                    actionSet[0] = 0;
                    animFrame[0] = 0;
                    stateTicks[0] = 0;
                    aiStates[0] = 20;
                } else {
                    attacking[0] = 0;
                    gameState[44] = 3;
                    actionSet[0] = 1;
                    animFrame[0] = trexActions[actionSet[0]].getNumFrame(0);
                    stateTicks[0] = 0;
                    aiStates[0] = 6;
                }
                break;

            case 6:
                // Backs off 50 per tick to -1000 while the run action plays in reverse.
                if (stepDown(0, 50, -1000)) {
                    gameState[44] = 3;
                    actionSet[0] = 0;
                    animFrame[0] = 0;
                    aiStates[0]++;
                    stateTicks[0] = 0;
                }
                break;

            case 7:
                stateTicks[0]++;
                if (stateTicks[0] >= 6) {
                    actionSet[0] = 1;
                    animFrame[0] = 0;
                    aiStates[0] = 1;
                    // Next approach speed: 150 (31%), 200 (40%) or 250 (29%).
                    int roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 30) {
                        gameState[60] = 150;
                        gameState[44] = 2;
                    } else if (roll <= 70) {
                        gameState[60] = 200;
                        gameState[44] = 3;
                    } else {
                        gameState[60] = 250;
                        gameState[44] = 4;
                    }
                }
                break;

            case 20:
                stateTicks[0]++;
                if (stateTicks[0] >= 3) {
                    gameState[59] = 0;
                    gameState[44] = 2;
                    actionSet[0] = 2;
                    animFrame[0] = 0;
                    stateTicks[0] = 0;
                    aiStates[0] = 2;
                }
                break;

            case 50:
                aiStates[0]++;
                break;

            case 51:
                // Restores the action set, frame, state and step counter saved in prevAnimIndices,
                // finished, gameState[57] and gameState[58].
                actionSet[0] = prevAnimIndices[0];
                animFrame[0] = finished[0];
                aiStates[0] = gameState[57];
                stateTicks[0] = gameState[58];
                break;

            default:
                break;
        }

        // States 50, 51 and 3 leave the frame as it is.
        if (aiStates[0] == 50 || aiStates[0] == 51 || aiStates[0] == 3) {
            return;
        } else if (aiStates[0] == 2) {
            // The bite plays once and stops on its last frame. Example: speed 3 adds 3 frames per
            // tick.
            animFrame[0] = animFrame[0] + 65536 * gameState[44];
            if (animFrame[0] >= trexActions[actionSet[0]].getNumFrame(0)) {
                animFrame[0] = trexActions[actionSet[0]].getNumFrame(0);
                gameState[59] = 1;
            }
        } else if (aiStates[0] == 6) {
            // Reverse play wraps from frame 0 to the end.
            animFrame[0] = animFrame[0] - 65536 * gameState[44];
            if (animFrame[0] < 0) {
                animFrame[0] = trexActions[actionSet[0]].getNumFrame(0) + animFrame[0];
            }
        } else {
            animFrame[0] = animFrame[0] + 65536 * gameState[44];
            animFrame[0] %= trexActions[actionSet[0]].getNumFrame(0);
        }
        trexFigure.setPosture(trexActions[actionSet[0]], 0, animFrame[0]);
    }

    private void updateRaptorState() {
        // Raptor behaviour in slot 0. It does nothing while the screen shakes. It approaches in
        // two runs of 4 ticks (to -600, then to -200), bites, retreats 400 units over 5 ticks, and
        // starts again.
        System.out.println("actionRpt(): " + aiStates[0]);
        if (gameState[38] != -1) {
            return;
        }
        switch (aiStates[0]) {
            case 0:
                if (depth[0] < -600) {
                    if (Math.abs(random.nextInt()) % 2 == 0) {
                        // Sideways step per tick: on the left it drifts 0 or +30, on the right -30
                        // or 0, so it never moves away from the centre.
                        prevHealthStates[0] = unitX[0] < 0 ? 0 : -30;
                    } else {
                        prevHealthStates[0] = unitX[0] < 0 ? 30 : 0;
                    }
                    aiStates[0] = 1;
                    actionSet[0] = 1;
                    gameState[44] = 3;
                } else {
                    aiStates[0] = 2;
                }
                prevAnimIndices[0] = 0;
                animFrame[0] = 0;
                stateTicks[0] = 0;
                break;

            case 1:
                // Example: from -1000, four ticks of 100 reach -600, where phase 0 stops.
                depth[0] += 100;
                if (depth[0] > -600 && prevAnimIndices[0] == 0) {
                    depth[0] = -600;
                } else if (depth[0] > -200 && prevAnimIndices[0] == 1) {
                    depth[0] = -200;
                }
                // x is clamped to -60..60.
                unitX[0] += prevHealthStates[0];
                if (unitX[0] > 60) {
                    unitX[0] = 60;
                } else if (unitX[0] < -60) {
                    unitX[0] = -60;
                }
                stateTicks[0]++;
                if (stateTicks[0] >= 4) {
                    gameState[44] = 1;
                    if (prevAnimIndices[0] == 0) {
                        actionSet[0] = 1;
                        aiStates[0]++;
                    } else {
                        gameState[44] = 2;
                        finished[0] = 0;
                        aiStates[0] = 3;
                        actionSet[0] = 4;
                        animFrame[0] = 0;
                    }
                    stateTicks[0] = 0;
                }
                break;

            case 2:
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    prevHealthStates[0] = unitX[0] < 0 ? 0 : -30;
                } else {
                    prevHealthStates[0] = unitX[0] < 0 ? 30 : 0;
                }
                gameState[44] = 3;
                prevAnimIndices[0] = 1;
                actionSet[0] = 1;
                aiStates[0] = 1;
                animFrame[0] = 0;
                stateTicks[0] = 0;
                break;

            case 3:
                if (finished[0] == 1) {
                    applyHit(0);
                    actionSet[0] = 2;
                    animFrame[0] = 0;
                    stateTicks[0] = 0;
                    aiStates[0]++;
                    gameState[44] = 1;
                }
                break;

            case 4:
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    prevHealthStates[0] = unitX[0] < 0 ? 0 : -24;
                } else {
                    prevHealthStates[0] = unitX[0] < 0 ? 24 : 0;
                }
                aiStates[0]++;
                stateTicks[0] = 0;
                break;

            case 5:
                depth[0] -= 80;
                unitX[0] += prevHealthStates[0];
                stateTicks[0]++;
                if (stateTicks[0] >= 3) {
                    stateTicks[0] = 0;
                    aiStates[0]++;
                }
                break;

            case 6:
                depth[0] -= 80;
                unitX[0] += prevHealthStates[0];
                stateTicks[0]++;
                if (stateTicks[0] >= 2) {
                    unitY[0] = 0;
                    actionSet[0] = 4;
                    animFrame[0] = 0;
                    stateTicks[0] = 0;
                    aiStates[0]++;
                }
                break;

            case 7:
                stateTicks[0]++;
                if (stateTicks[0] >= 3) {
                    actionSet[0] = 2;
                    animFrame[0] = 0;
                    stateTicks[0] = 0;
                    aiStates[0] = 0;
                }
                break;

            case 50:
                // After the damage action, the approach starts again from the current depth.
                if (finished[0] == 1) {
                    if (depth[0] <= -600) {
                        aiStates[0] = 0;
                    } else {
                        aiStates[0] = 2;
                    }
                    prevHealthStates[0] = Math.abs(random.nextInt()) % 2;
                    actionSet[0] = 1;
                    animFrame[0] = 0;
                    stateTicks[0] = 0;
                    gameState[44] = 3;
                }
                break;

            case 100:
                updateFlip(0);
                break;
            default:
                break;
        }

        if (gameState[38] == -1) {
            animFrame[0] = animFrame[0] + 65536 * gameState[44];
            // These states play their action once, clamp on the last frame and raise finished[0],
            // which cases 3 and 50 wait for. All other states loop.
            if (aiStates[0] == 3 || aiStates[0] == 5 || aiStates[0] == 50 || aiStates[0] == 100) {
                if (animFrame[0] >= raptorActions[actionSet[0]].getNumFrame(0)) {
                    animFrame[0] = raptorActions[actionSet[0]].getNumFrame(0);
                    finished[0] = 1;
                }
            } else if (raptorActions[actionSet[0]].getNumFrame(0) > 0) {
                animFrame[0] %= raptorActions[actionSet[0]].getNumFrame(0);
            }
            raptorFigure.setPosture(raptorActions[actionSet[0]], 0, animFrame[0]);
        }
    }

    /**
     * Moves a unit nearer by amount and clamps at limit, returning true once it arrives. Example:
     * -650 + 100 with limit -600 gives -600 and true.
     */
    private static boolean stepUp(int slot, int amount, int limit) {
        depth[slot] += amount;
        if (depth[slot] >= limit) {
            depth[slot] = limit;
            return true;
        }
        return false;
    }

    /**
     * Diagonal approach: 9 units sideways and 25 nearer per tick, clamped at limit.
     */
    private static boolean approachTarget(int slot, boolean rightward, int limit) {
        unitX[slot] += rightward ? 9 : -9;
        depth[slot] += 25;
        if (depth[slot] >= limit) {
            depth[slot] = limit;
            return true;
        }
        return false;
    }

    /**
     * One tick of a leap: up 30 on ticks 0..2, down 30 after, and 80 nearer each tick. Returns
     * true after 5 ticks or once at -200 or nearer. stateTicks must be 0 when the leap starts.
     */
    private static boolean stepLeap(int slot) {
        unitY[slot] = stateTicks[slot] <= 2 ? unitY[slot] + 30 : unitY[slot] - 30;
        depth[slot] += 80;
        stateTicks[slot]++;
        if (stateTicks[slot] >= 5) {
            return true;
        }
        if (depth[slot] >= -200) {
            return true;
        }
        return false;
    }

    /**
     * Death blink. On ticks 4..8 visibility toggles, and at 8 the unit is removed and both counts
     * drop. Returns true on removal.
     */
    private static boolean updateFlip(int slot) {
        stateTicks[slot]++;
        if (stateTicks[slot] > 3) {
            unitVisible[slot] = !unitVisible[slot];
            if (stateTicks[slot] >= 8) {
                alive[slot] = -1;
                gameState[37]--;
                gameState[36]--;
                return true;
            }
        }
        return false;
    }

    /**
     * A unit's attack lands. It vibrates, then deals unitStats[type][0], scaled to x0.6 on
     * difficulty 0 and x1.2 on 2, clamped at 0, and starts the shake. Example: 10 becomes 6 or 12.
     */
    private void applyHit(int slot) {
        triggerVibration(5);
        flags[2] = true;

        int damage = unitStats[enemyTypes[slot]][0];
        if (saveData[1] == 0) {
            damage = damage * 6 / 10;
        } else if (saveData[1] == 2) {
            damage = damage * 12 / 10;
        }

        if (!cheatToggled) {
            gameState[11] -= damage;
        }

        if (gameState[11] < 0) {
            gameState[11] = 0;
        }

        gameState[38] = 0;
    }

    /**
     * Moves a unit away by amount, clamped at limit.
     */
    private static boolean stepDown(int slot, int amount, int limit) {
        depth[slot] -= amount;
        if (depth[slot] <= limit) {
            depth[slot] = limit;
            return true;
        }
        return false;
    }

    /**
     * Draws the maze meshes through the camera transform. In battle and scene 20 the view is
     * shifted by up to 8 pixels according to gameState[38].
     */
    private void drawScene(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;

        g3d.bind(graphics);
        graphics.setColor(0, 0, 0);

        try {
            if (gameState[0] == 13 || gameState[0] == 20) {
                switch (gameState[38]) {
                    case 0:
                        offsetY = 8;
                        break;
                    case 1:
                        offsetY = -8;
                        break;
                    case 2:
                        offsetX = -8;
                        offsetY = 8;
                        break;
                    case 3:
                        offsetX = 8;
                        offsetY = -8;
                        break;
                }
            }

            layout.setCenter(88 + offsetX, 100 + offsetY);
            layout.setPerspective(100, 1200, 1100);
            layout.setAffineTrans(cameraTrans);

            // Floor first, then walls and doors, then item markers.
            if (meshPrimCounts[1] > 0) {
                g3d.renderPrimitives(mainTexture, 0, 0, layout, effect, 0x04003010,
                        meshPrimCounts[1], meshVertices[1], primNormals, meshTexCoords[1], primColors);
                g3d.flush();
            }

            if (meshPrimCounts[0] > 0) {
                g3d.renderPrimitives(mainTexture, 0, 0, layout, effect, 0x04003010,
                        meshPrimCounts[0], meshVertices[0], primNormals, meshTexCoords[0], primColors);
                g3d.flush();
            }

            if (meshPrimCounts[2] > 0) {
                g3d.renderPrimitives(mainTexture, 0, 0, layout, effect, 0x04003010,
                        meshPrimCounts[2], meshVertices[2], primNormals, meshTexCoords[2], primColors);
                g3d.flush();
            }
        } catch (Exception ex) {
            System.out.println("draw3Dmap exception: " + ex);
        }

        g3d.release(graphics);
    }

    /**
     * Draws the map: a 20 x 20 grid of 7 pixel cells, seen cells in grey and items in yellow,
     * walls in white, room doors in blue, exits in orange, and an arrow image for the heading.
     */
    private static void drawMazeMap(Graphics graphics) {

        // Centres a map smaller than 20 cells on both axes. Size 16 gives (4/2)*7 = 14 px, and
        // size 15 also gives 14 because the odd remainder is dropped.
        int mapOffset = ((20 - gameState[33]) / 2) * 7;

        graphics.setColor(0, 0, 0);
        graphics.fillRect(15, 15, 150, 150);
        graphics.setColor(44, 250, 3);
        graphics.drawRect(18, 18, 144, 144);
        graphics.drawRect(19, 19, 142, 142);
        graphics.setColor(31, 31, 31);
        // Grid lines at both edges of each 7 pixel cell.
        for(int i = 0; i < 20; i++) {
            graphics.drawLine(20 + i * 7, 20, 20 + i * 7, 160);
            graphics.drawLine(26 + i * 7, 20, 26 + i * 7, 160);
        }

        for(int i = 0; i < 20; i++) {
            graphics.drawLine(20, 20 + i * 7, 160, 20 + i * 7);
            graphics.drawLine(20, 26 + i * 7, 160, 26 + i * 7);
        }

        int row;
        for(row = 0; row < gameState[33]; row++) {
            for(int col = 0; col < gameState[33]; col++) {
                // Bit 1 of gameState[19] draws edge marks for every cell, masked or not. Bit 2,
                // tested below, only highlights unmasked cells.
                if(cellMask[col + row * gameState[33]] == 1 || (gameState[19] >>> 1 & 1) == 1) {
                    if(cellMask[col + row * gameState[33]] == 1) {
                        graphics.setColor(128, 128, 128);
                        graphics.fillRect(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, 7, 7);

                        if((cellFlags[col + row * gameState[33]] >>> 14) >= 0 && (cellFlags[col + row * gameState[33]] >>> 14) <= 29 && (cellFlags[col + row * gameState[33]] & 2) != 0) {
                            graphics.setColor(255, 255, 0);
                            graphics.fillRect(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, 7, 7);
                        }

                    }

                    graphics.setColor(0, 0, 255);
                    if((cellFlags[col + row * gameState[33]] & 64) != 0) {
                        graphics.drawLine(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, mapOffset + 26 + col * 7, mapOffset + 20 + row * 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 128) != 0) {
                        graphics.drawLine(mapOffset + 20 + col * 7, mapOffset + 26 + row * 7, mapOffset + 26 + col * 7, mapOffset + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 256) != 0) {
                        graphics.drawLine(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, mapOffset + 20 + col * 7, mapOffset + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 512) != 0) {
                        graphics.drawLine(mapOffset + 26 + col * 7, mapOffset + 20 + row * 7, mapOffset + 26 + col * 7, mapOffset + 26 + row * 7);
                    }

                    graphics.setColor(255, 255, 255);
                    if((cellFlags[col + row * gameState[33]] & 4) != 0) {
                        graphics.drawLine(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, mapOffset + 26 + col * 7, mapOffset + 20 + row * 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 8) != 0) {
                        graphics.drawLine(mapOffset + 20 + col * 7, mapOffset + 26 + row * 7, mapOffset + 26 + col * 7, mapOffset + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 16) != 0) {
                        graphics.drawLine(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, mapOffset + 20 + col * 7, mapOffset + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 32) != 0) {
                        graphics.drawLine(mapOffset + 26 + col * 7, mapOffset + 20 + row * 7, mapOffset + 26 + col * 7, mapOffset + 26 + row * 7);
                    }

                    graphics.setColor(255, 128, 0);
                    if((cellFlags[col + row * gameState[33]] & 1024) != 0) {
                        graphics.fillRect(mapOffset + 20 + col * 7, mapOffset + 20 - 1 + row * 7, 7, 2);
                    }
                    if((cellFlags[col + row * gameState[33]] & 2048) != 0) {
                        graphics.fillRect(mapOffset + 20 + col * 7, mapOffset + 26 + row * 7, 7, 2);
                    }
                    if((cellFlags[col + row * gameState[33]] & 4096) != 0) {
                        graphics.fillRect(mapOffset + 20 - 1 + col * 7, mapOffset + 20 + row * 7, 2, 7);
                    }
                    if((cellFlags[col + row * gameState[33]] & 8192) != 0) {
                        graphics.fillRect(mapOffset + 26 + col * 7, mapOffset + 20 + row * 7, 2, 7);
                    }
                }
                if(((gameState[19] >>> 2) & 1) == 1 && cellMask[col + row * gameState[33]] == 0) {
                    if((cellFlags[col + row * gameState[33]] >>> 14) >= 0 && (cellFlags[col + row * gameState[33]] >>> 14) <= 29 && (cellFlags[col + row * gameState[33]] & 2) != 0) {
                        graphics.setColor(255, 255, 0);
                        graphics.fillRect(mapOffset + 20 + col * 7, mapOffset + 20 + row * 7, 7, 7);
                    }
                }

            }

        }

        // Angles without their own image keep the index left by the row loop
        int arrowImage = row;
        // row equals gameState[33] here, so any other angle draws images[maze size], and that
        // size must stay below 49.
        switch(gameState[8]) {
        case 0:
            arrowImage = 5;
            break;

        case 90:
            arrowImage = 2;
            break;

        case 180: 
            arrowImage = 4;
            break;

        case 270: 
            arrowImage = 3;
            break;
        }

        // The 21 and the -1 cancel to 20, putting the image's corner on the
        // cell's top-left pixel.
        graphics.drawImage(images[arrowImage], mapOffset + 21 + gameState[9] * 7 - 1, mapOffset + 21 + gameState[10] * 7 - 1, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Rebuilds the three maze meshes around the player. The heading picks one of eight forms in
     * primData, each a list of cell offsets. Every listed cell adds its geometry to the buffers,
     * and each part is then copied into its own array.
     */
    private void buildViewMesh() {
        int form = 0;
        switch(gameState[8]) {
        case 0:
            form = 2;
            break;

        case 30:
        case 60:
            form = 1;
            break;

        case 90:
            form = 0;
            break;

        case 120:
        case 150:
            form = 5;
            break;

        case 180:
            form = 4;
            break;

        case 210:
        case 240:
            form = 6;
            break;

        case 270:
            form = 3;
            break;

        case 300:
        case 330:
            form = 7;
            break;
        }

        for(int part = 0; part < 3; part++) {
            meshPrimCounts[part] = 0;
            // The buffer positions restart for each part, so the buffers only ever hold one part.
            gameState[20] = 0;
            gameState[21] = 0;

            for(int i = 0; i < primData[form].length / 2; i++) {
                addCellGeometry(gameState[9] + primData[form][i], gameState[10] + primData[form][i + primData[form].length / 2], part);
            }

            if(meshPrimCounts[part] > 0) {
                meshVertices[part] = new int[12 * meshPrimCounts[part]];
                System.arraycopy(vertexBuffer, 0, meshVertices[part], 0, meshVertices[part].length);
                meshTexCoords[part] = new int[8 * meshPrimCounts[part]];
                System.arraycopy(texCoordBuffer, 0, meshTexCoords[part], 0, meshTexCoords[part].length);
            }
        }
    }

    /**
     * Builds a flat floor of 5 x 4 tiles, two primitives each, 400 units apart, as mesh part 1 for
     * the figure battle. Parts 0 and 2 are left with a count of 0.
     */
    private static void buildBaseMesh() {
    	gameState[20] = 0;
    	gameState[21] = 0;
    	gameState[22] = 0;
    	for(int i = 0; i < meshPrimCounts.length; i++) {
    		meshPrimCounts[i] = 0;
    	}
        for(int zStep = 0; zStep < 4; zStep++) {
        for(int xStep = 0; xStep < 5; xStep++) {
        for(int side = 0; side < 2; side++) {
            for(int v = 0; v < 12; v++) {
                vertexBuffer[gameState[20]] = primArray[16 + side][v];
                // v % 3 is 2 for z and 0 for x. Example: zStep 1 and xStep 2 add -800 to z and 0
                // to x.
                if(v % 3 - 2 == 0)
                    vertexBuffer[gameState[20]] += -1200 + zStep * 400;
                else
                if(v % 3 == 0)
                    vertexBuffer[gameState[20]] += -800 + xStep * 400;
                gameState[20]++;
            }

            for(int f = 0; f < 8; f++) {
                texCoordBuffer[gameState[21]] = uvTemplates[4 + side][f];
                // Odd face entries shift in steps of 56. With gameState[52] at 0 or 2 the step
                // count is gameState[39] / 3, so 7 gives 112. Otherwise it is 1 when
                // gameState[39] % 6 is 0..2 and 2 in all other cases, negative values included,
                // so 7 gives 56.
                if(f % 2 == 1) {
                	if(gameState[52] == 0 || gameState[52] == 2) {
                		texCoordBuffer[gameState[21]] += 56 * (gameState[39] / 3);
					} else {
				          if ((gameState[39] % 6 >=0 && gameState[39] % 6 <=2)){ 
							texCoordBuffer[gameState[21]] += 56 * 1;
				          } else { texCoordBuffer[gameState[21]] += 56 * 2; }
					}
                }
                gameState[21]++;
            }
            meshPrimCounts[1]++;
        }
        }
        }
	    meshVertices[1] = new int[12 * meshPrimCounts[1]];
	    System.arraycopy(vertexBuffer, 0, meshVertices[1], 0, meshVertices[1].length);
	    meshTexCoords[1] = new int[8 * meshPrimCounts[1]];
	    System.arraycopy(texCoordBuffer, 0, meshTexCoords[1], 0, meshTexCoords[1].length);
    }

    /**
     * Appends one maze cell's primitives to the shared buffers, placed relative to the player's cell
     * at 400 units per cell. Cells off the map add nothing. Exceptions are caught and
     * dropped, so a buffer overflow leaves a primitive partly written and the
     * part's count as far as it got.
     */
    private void addCellGeometry(int x, int y, int part) {

        // dx and dy place the cell 400 units per step away from the player's cell.
        int lit = 0;
        int dx = x - gameState[9];
        int dy = y - gameState[10];

        try {if(y > gameState[33] - 1 | y < 0 | x < 0 | x > gameState[33] - 1)
            return;
        } catch(Exception e) {
        }
        if(part == 0) {
            try {if((cellFlags[x + gameState[33] * y] & 1) == 0)
                lit = 0;
            else
                lit = 1;
            } catch(Exception e) {
            }
            try {
            for(int side = 0; side < 4; side++) {
                // The non-short-circuit & calls isFaceVisible even when the flag bit is clear. Sides use
                // flags 4, 8, 16 and 32, and each flagged side adds 4 primitives: primArray[side*4
                // + quad] with uvTemplates[quad].
                if((cellFlags[x + gameState[33] * y] & powersOfTwo[side]) != 0 & isFaceVisible(powersOfTwo[side], x, y)) {
                    for(int quad = 0; quad < 4; quad++) {
                        for(int v = 0; v < 12; v++) {
                            vertexBuffer[gameState[20]] = primArray[side*4+quad][v];
                            if(v % 3 - 2 == 0)
                                vertexBuffer[gameState[20]] += -0 + dy * 400;
                            else
                            if(v % 3 == 0)
                                vertexBuffer[gameState[20]] += -0 + dx * 400;
                            gameState[20]++;
                        }

                        for(int f = 0; f < 8; f++) {
                            texCoordBuffer[gameState[21]] = uvTemplates[quad][f];
                            // Room cells (bit 0) shift u by 72 to their own texture area.
                            if(f % 2 == 0&&lit == 1) {
								texCoordBuffer[gameState[21]] += 72;
							}
                            // v shifts by 63 per texture set: stage / 3 in modes 0 and 2,
                            // otherwise 1 or 2.
                            if(f % 2 == 1) {
			                	if(gameState[52] == 0 || gameState[52] == 2) {
	                				texCoordBuffer[gameState[21]] += 63 * (gameState[39] / 3);
    							} else {
						          if ((gameState[39] % 6 >=0 && gameState[39] % 6 <=2)){ 
    									texCoordBuffer[gameState[21]] += 63 * 1;
						          } else { texCoordBuffer[gameState[21]] += 63 * 2; }
							}
                            }
                            gameState[21]++;
                        }
                        meshPrimCounts[part]++;
                    }

                }
            }

		        } catch(Exception e) {
		        }
            try {
            for(int door = 0; door < 8; door++) {
                // Doors: entries 4..7 of powersOfTwo are room doors and 8..11 exits. door % 4
                // picks the side's geometry and door / 4 the face templates, so both share shapes
                // but not faces.
                if((cellFlags[x + gameState[33] * y] & powersOfTwo[4 + door]) != 0 & isFaceVisible(powersOfTwo[4+door], x, y)) {
                    for(int seg = 0; seg < 5; seg++) {
                        for(int v = 0; v < 12; v++) {
                            // door % 4 picks a run of 5 entries in primArray 23..42, so door
                            // 5, seg 4 takes primArray[32].
                            vertexBuffer[gameState[20]] = primArray[23 + seg + door % 4 * 5][v];
                            if(v % 3 - 2 == 0)
                                vertexBuffer[gameState[20]] += -0 + dy * 400;
                            else if(v % 3 == 0)
                                vertexBuffer[gameState[20]] += -0 + dx * 400;
                            gameState[20]++;
                        }

                        // The first three segments use the wall templates with the same shifts.
                        // The last two copy the door faces unchanged.
                        if(seg <= 2) {
                            for(int f = 0; f < 8; f++) {
                                texCoordBuffer[gameState[21]] = uvTemplates[7 + seg][f];
                                if(f % 2 == 0&&lit == 1) {
    								texCoordBuffer[gameState[21]] += 72;
    							}
                                if(f % 2 == 1) {
				                	if(gameState[52] == 0 || gameState[52] == 2) {
		                				texCoordBuffer[gameState[21]] += 63 * (gameState[39] / 3);
    								} else {
							          if ((gameState[39] % 6 >=0 && gameState[39] % 6 <=2)){ 
	    									texCoordBuffer[gameState[21]] += 63 * 1;
							          } else { texCoordBuffer[gameState[21]] += 63 * 2; }
								}
                                }
                                gameState[21]++;
                            }

                        } else {
                            System.arraycopy(uvTemplates[10 + (seg - 3) + door / 4 * 2], 0, texCoordBuffer, gameState[21], 8);
                            gameState[21] += 8;
                        }
                        meshPrimCounts[part]++;
                    }

                }
            }

		        } catch(Exception e) {
		        }
            return;
        }
        // Part 1 always adds two primitives per cell, using the same primitives 16/17 and templates
        // 4/5 as buildBaseMesh.
        if(part == 1) {
		        try {
            for(int v = 0; v < 12; v++) {
                vertexBuffer[gameState[20]] = primArray[16][v];
                if(v % 3 - 2 == 0)
                    vertexBuffer[gameState[20]] += -0 + dy * 400;
                else if(v % 3 == 0)
                    vertexBuffer[gameState[20]] += -0 + dx * 400;
                gameState[20]++;
            }
		        } catch(Exception e) {
		        }

            try {
            for(int f = 0; f < 8; f++) {
                texCoordBuffer[gameState[21]] = uvTemplates[4][f];
                if(f % 2 == 1) {
                	if(gameState[52] == 0 || gameState[52] == 2) {
                		texCoordBuffer[gameState[21]] += 56 * (gameState[39] / 3);
					} else {
				          if ((gameState[39] % 6 >=0 && gameState[39] % 6 <=2)){ 
							texCoordBuffer[gameState[21]] += 56 * 1;
				          } else { texCoordBuffer[gameState[21]] += 56 * 2; }
					}
                }
                gameState[21]++;
            }

            meshPrimCounts[part]++;
		        } catch(Exception e) {
		        }

            try {
            for(int v = 0; v < 12; v++) {
                vertexBuffer[gameState[20]] = primArray[17][v];
                if(v % 3 - 2 == 0)
                    vertexBuffer[gameState[20]] += -0 + dy * 400;
                else if(v % 3 == 0)
                    vertexBuffer[gameState[20]] += -0 + dx * 400;
                gameState[20]++;
            }

		        } catch(Exception e) {
		        }
            try {
            for(int f = 0; f < 8; f++) {
                texCoordBuffer[gameState[21]] = uvTemplates[5][f];
                if(f % 2 == 1) {
                	if(gameState[52] == 0 || gameState[52] == 2) {
                		texCoordBuffer[gameState[21]] += 56 * (gameState[39] / 3);
					} else {
				          if ((gameState[39] % 6 >=0 && gameState[39] % 6 <=2)){ 
							texCoordBuffer[gameState[21]] += 56 * 1;
				          } else { texCoordBuffer[gameState[21]] += 56 * 2; }
					}                
                }
                gameState[21]++;
            }

            meshPrimCounts[part]++;
		        } catch(Exception e) {
		        }
            return;
        }
        if(part == 2)
            try {
                // This matches the yellow highlight test in drawMazeMap. Geometry is added only when
                // the player's own cell also has flag 1.
                if((cellFlags[x + gameState[33] * y] >>> 14) < 30 && (cellFlags[x + gameState[33] * y] & 2) != 0) {
                	if((cellFlags[gameState[9] + gameState[33] * gameState[10]] & 1) != 0 && hasClearPath(x, y)) {
                        for(int seg = 0; seg < 5; seg++) {
                            for(int v = 0; v < 12; v++) {
                                vertexBuffer[gameState[20]] = primArray[18 + seg][v];
                                if(v % 3 - 2 == 0)
                                    vertexBuffer[gameState[20]] += -0 + dy * 400;
                                else if(v % 3 == 0)
                                    vertexBuffer[gameState[20]] += -0 + dx * 400;
                                gameState[20]++;
                            }

                            System.arraycopy(uvTemplates[6], 0, texCoordBuffer, gameState[21], 8);
                            gameState[21] += 8;
                            meshPrimCounts[part]++;
                        }
                    }
                }
            } catch(Exception e) {
            }
    }

    /**
     * A listed wall or door flag is hidden when x or y lies on the wrong side of the current
     * position. Flags not listed are always visible.
     */
    private static boolean isFaceVisible(int flag, int x, int y) {
        // Example: the right wall (0x20) of a cell left of the player is hidden.
        if ((flag == 0x0020 | flag == 0x0200)
                && x < gameState[9]) {
            return false;
        }
        if ((flag == 0x0010 | flag == 0x0100)
                && x > gameState[9]) {
            return false;
        }
        if ((flag == 0x0004 | flag == 0x0040)
                && y > gameState[10]) {
            return false;
        }
        if ((flag == 0x0008 | flag == 0x0080)
                && y < gameState[10]) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if every cell passed on the way from the current position
     * to (targetX, targetY), first along x and then along y, has flag 1 set.
     *
     * @param targetX target column
     * @param targetY target row
     * @return whether the path is open
     */
    private static boolean hasClearPath(int targetX, int targetY) {
        // The target cell itself is not tested.
        int curX = gameState[9];
        int curY = gameState[10];

        for (int step = 0; step < Math.abs(targetX - gameState[9]); step++) {
            if (targetX < gameState[9]) {
                curX--;
            } else if (targetX > gameState[9]) {
                curX++;
            }
            if (curX == targetX && curY == targetY) {
                return true;
            }
            // Check if passage is not cut off
            if ((cellFlags[curX + (gameState[33]) * curY] & 0x00000001) == 0) {
                return false;
            }
        }
        for (int step = 0; step < Math.abs(targetY - gameState[10]); step++) {
            if (targetY < gameState[10]) {
                curY--;
            } else if (targetY > gameState[10]) {
                curY++;
            }
            if (curX == targetX && curY == targetY) {
                return true;
            }
            // Check if passage is not cut off
            if ((cellFlags[curX + (gameState[33]) * curY] & 0x00000001) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True unless the player's cell has a wall on the side faced. Doors do not count as walls
     * here.
     */
    private static boolean isFrontOpen() {
        switch (gameState[8]) {
            case 0:
                //RIGHT
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000020) != 0) {
                    return false;
                }
                break;
            case 90:
                //UP
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000004) != 0) {
                    return false;
                }
                break;
            case 180:
                //LEFT
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000010) != 0) {
                    return false;
                }
                break;
            case 270:
                //DOWN
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000008) != 0) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Returns the value of the cell ahead if it holds an item valued below 30, otherwise -1, and
     * also -1 at the map edge.
     */
    private static int getFacingValue() {
        int x = gameState[9];
        int y = gameState[10];

        switch (gameState[8]) {
            case 0:
                //RIGHT
                x++;
                break;
            case 90:
                //UP
                y--;
                break;
            case 180:
                //LEFT
                x--;
                break;
            case 270:
                //DOWN
                y++;
                break;
        }

        if (x < 0 || x > gameState[33] - 1 || y < 0 || y > gameState[33] - 1) {
            return -1;
        }

        if (((cellFlags[x + (gameState[33]) * y] & 0x00000002) != 0)
                && (cellFlags[x + (gameState[33]) * y] >>> 14) < 30) {
            return cellFlags[x + gameState[33] * y] >>> 14;
        }

        return -1;
    }

    /**
     * Marks an item and replaces the value in bits 14 and up, keeping bits 0..13.
     */
    private static void setCellValue(int value, int x, int y) {
        cellFlags[x + (gameState[33]) * y] |= 0x00000002;
        cellFlags[x + (gameState[33]) * y] &= 0x00003FFF;
        cellFlags[x + (gameState[33]) * y] |= value << 14;
    }

    /**
     * Removes the item flag and the value.
     */
    private static void clearCellValue(int x, int y) {
        cellFlags[x + (gameState[33]) * y] &= ~0x00000002;
        cellFlags[x + (gameState[33]) * y] &= 0x00003FFF;
    }

    /**
     * Builds the door mesh for scene 8 in part 0: three panels from the faced side's door geometry
     * plus one floor tile, four primitives in all. It then resets the animation counters.
     */
    private static void buildWallModel() {
        int side = 0;
        switch (gameState[8]) {
            case 0:
                //RIGHT
                side = 3;
                break;
            case 90:
                //UP
                side = 0;
                break;
            case 180:
                //LEFT
                side = 2;
                break;
            case 270:
                //DOWN
                side = 1;
                break;
        }
        gameState[20] = 0;
        gameState[21] = 0;

        for (int row = 0; row < 3; row++) {
            System.arraycopy(primArray[23 + row + side * 5], 0,
                    vertexBuffer, gameState[20], 4 * 3);
            gameState[20] += 4 * 3;

            for (int col = 0; col < 8; col++) {
                texCoordBuffer[gameState[21]] = uvTemplates[7 + row][col];
                if (col % 2 == 0) {
                    if ((cellFlags[gameState[9] + (gameState[33])
                            * gameState[10]] & 0x00000001) != 0) {
                        texCoordBuffer[gameState[21]] += 24 * 3;
                    }
                }
                if (col % 2 == 1) {
                    if (gameState[52] != 0 && gameState[52] != 2) {
                        texCoordBuffer[gameState[21]] += (gameState[39] % 6 >= 0
                                && gameState[39] % 6 <= 2 ? 1 : 2) * 63;
                    } else {
                        texCoordBuffer[gameState[21]] += (gameState[39] / 3) * 63;
                    }
                }
                gameState[21]++;
            }
        }
        System.arraycopy(primArray[16], 0,
                vertexBuffer, gameState[20], 4 * 3);
        gameState[20] += 4 * 3;

        for (int col = 0; col < 8; col++) {
            texCoordBuffer[gameState[21]] = uvTemplates[4][col];
            if (col % 2 == 1) {
                if (gameState[52] != 0 && gameState[52] != 2) {
                    texCoordBuffer[gameState[21]] += (gameState[39] % 6 >= 0
                            && gameState[39] % 6 <= 2 ? 1 : 2) * 56;
                } else {
                    texCoordBuffer[gameState[21]] += (gameState[39] / 3) * 56;
                }
            }
            gameState[21]++;
        }

        meshPrimCounts[0] = 4;
        meshVertices[0] = new int[4 * 3 * meshPrimCounts[0]];
        System.arraycopy(vertexBuffer, 0,
                meshVertices[0], 0, meshVertices[0].length);
        meshTexCoords[0] = new int[8 * meshPrimCounts[0]];
        System.arraycopy(texCoordBuffer, 0,
                meshTexCoords[0], 0, meshTexCoords[0].length);
        gameState[25] = 0;
        gameState[26] = 0;
    }

    /**
     * Builds the two moving door panels in part 1. Each is shifted 6 units per step of
     * gameState[26], along x when facing up or down and along z otherwise, in opposite directions.
     * Example: step 11 moves each panel 66 units.
     */
    private static void buildSideModel(int side) {
        int facing = 0;
        switch (gameState[8]) {
            case 0:
                //RIGHT
                facing = 3;
                break;
            case 90:
                //UP
                facing = 0;
                break;
            case 180:
                //LEFT
                facing = 2;
                break;
            case 270:
                //DOWN
                facing = 1;
                break;
        }

        gameState[20] = 0;
        gameState[21] = 0;

        for (int pair = 0; pair < 2; pair++) {
            for (int vertex = 0; vertex < 4 * 3; vertex++) {
                vertexBuffer[gameState[20]] = primArray[26 + pair
                        + facing * 5][vertex];

                switch (facing) {
                    case 0://UP
                    case 1://DOWN
                        if ((vertex % 3) == 0) {
                            if (pair == 0) {
                                vertexBuffer[gameState[20]] -= gameState[26]
                                        * 6;
                            } else {
                                vertexBuffer[gameState[20]] += gameState[26]
                                        * 6;
                            }
                        }
                        break;
                    case 2://LEFT
                    case 3://RIGHT
                        if ((vertex % 3) == 2) {
                            if (pair == 0) {
                                vertexBuffer[gameState[20]] += gameState[26]
                                        * 6;
                            } else {
                                vertexBuffer[gameState[20]] -= gameState[26]
                                        * 6;
                            }
                        }
                        break;
                }

                gameState[20]++;
            }
            // Face templates follow the side argument, not the facing: side 0 uses uvTemplates
            // 10 and 11, side 1 uses 12 and 13.
            System.arraycopy(uvTemplates[10 + pair + side * 2], 0,
                    texCoordBuffer, gameState[21], 4 * 2);
            gameState[21] += 4 * 2;
        }

        meshPrimCounts[1] = 2;
        meshVertices[1] = new int[4 * 3 * meshPrimCounts[1]];
        System.arraycopy(vertexBuffer, 0,
                meshVertices[1], 0, meshVertices[1].length);
        meshTexCoords[1] = new int[4 * 2 * meshPrimCounts[1]];
        System.arraycopy(texCoordBuffer, 0,
                meshTexCoords[1], 0, meshTexCoords[1].length);
    }

    /**
     * Draws parts 0 and 1 only. Scene 8 uses it while a door opens.
     */
    private void renderScene(Graphics graphics) {

        g3d.bind(graphics);
        graphics.setColor(0, 0, 0);

        layout.setCenter(88, 100);
        layout.setPerspective(100, 1200, 1100);
        layout.setAffineTrans(cameraTrans);

        g3d.renderPrimitives(mainTexture, 0, 0, layout, effect,
                67121168, meshPrimCounts[0],
                meshVertices[0], primNormals, meshTexCoords[0], primColors);
        g3d.flush();
        g3d.renderPrimitives(mainTexture, 0, 0, layout, effect,
                67121168, meshPrimCounts[1],
                meshVertices[1], primNormals, meshTexCoords[1], primColors);
        g3d.flush();
        g3d.release(graphics);
    }

    /**
     * Bit 0 selects the small panel (y 68..132) over the full one, and bit 2 selects a green
     * border over a red one.
     */
    private static void drawPanel(int flags, Graphics graphics) {
        graphics.setColor(0x00, 0x00, 0x00);
        if ((flags & 0x00000001) != 0) {
            graphics.fillRect(4, 68, 168, 64);
        } else {
            graphics.fillRect(6, 5, 165, 191);
        }
        if ((flags & 0x00000004) != 0) {
            graphics.setColor(0x2C, 0xFA, 0x03);
        } else {
            graphics.setColor(0xFF, 0x00, 0x00);
        }
        if ((flags & 0x00000001) != 0) {
            graphics.drawRect(6, 71, 164, 58);
        } else {
            graphics.drawRect(8, 7, 161, 186);
        }
    }

    /**
     * Black box with a green border in the middle of the screen.
     */
    private static void drawDialogFrame(Graphics graphics) {
        graphics.setColor(0x00, 0x00, 0x00);
        graphics.fillRect(2, 55, 172, 90);
        graphics.setColor(0x2C, 0xFA, 0x03);
        graphics.drawRect(4, 57, 168, 85);
    }

    /**
     * Generates a map of rooms from the given seed and stores the
     * generation parameters in the save data.
     *
     * @param seed random seed of the map
     * @param maxSize largest side length of the map
     * @param minSize smallest side length of the map
     * @param specifiedRooms number of rooms added to the required ones
     * @param minConnectedRooms lower bound used when choosing how many rooms are connected
     * @param requiredRooms values placed into the first rooms
     * @return the cell flags of the new map
     */
    private int[] generateMaze(long seed, int maxSize, int minSize,
            int specifiedRooms, int minConnectedRooms, int[] requiredRooms) {

        // The seed and parameters are stored first, so scene 39 can rebuild the same map.
        writeLong(seed, 2, saveData);

        saveData[10] = (byte) maxSize;
        saveData[11] = (byte) minSize;
        saveData[12] = (byte) requiredRooms.length;

        saveData[13] = (byte) specifiedRooms;
        saveData[14] = (byte) minConnectedRooms;

        // Every draw from here on follows from the seed.
        random.setSeed(seed);

        int mazeSize;
        // Example: sizes 12 and 8 give 8 + r % 5, so 8..12. Equal sizes always give that size but
        // still use one draw, which keeps the later draws in step.
        mazeSize = minSize + Math.abs(random.nextInt()) % (maxSize - minSize + 1);
        gameState[33] = mazeSize;

        int[] maze = new int[mazeSize * mazeSize];

        //Required rooms are placed first
        int requiredRoomCount = requiredRooms.length;
        int totalRoomCount = requiredRoomCount + specifiedRooms;
        int totalRoomArea;
        // Required rooms take the first entries, so they are placed first and get the values from
        // requiredRooms. The rest start with -1.
        roomTable = new int[totalRoomCount * 5];

        for (int roomIndex = 0; roomIndex < totalRoomCount; roomIndex++) {
            roomTable[roomIndex * 5 + 4] = -1;
        }

        for (int k = 0; k < requiredRoomCount; k++) {
            roomTable[k * 5 + 4] = requiredRooms[k];
        }

        // Placement is repeated until rooms cover at least a third of the map. Example: size 12
        // needs 48 cells.
        do {
            totalRoomArea = 0;

            for (int roomIndex = 0; roomIndex < totalRoomCount; roomIndex++) {
                //2-4 tile size
                roomTable[roomIndex * 5 + 2] = 2 + Math.abs(random.nextInt()) % 3;
                roomTable[roomIndex * 5 + 3] = 2 + Math.abs(random.nextInt()) % 3;

                for (int attempts = 0; attempts < 20; attempts++) {
                    // x is drawn from 0..size - width - 1, so a random try never touches the right
                    // or bottom edge.
                    roomTable[roomIndex * 5 + 0]
                            = Math.abs(random.nextInt()) % (mazeSize - roomTable[roomIndex * 5 + 2]);
                    roomTable[roomIndex * 5 + 1]
                            = Math.abs(random.nextInt()) % (mazeSize - roomTable[roomIndex * 5 + 3]);

                    boolean badSpot = false;
                    for (int i = 0; i < roomIndex; i++) {
                        // Rooms must keep at least one free cell between them.
                        if ((roomTable[roomIndex * 5 + 0] - 1
                                < roomTable[i * 5 + 0] + roomTable[i * 5 + 2])
                                & (roomTable[roomIndex * 5 + 0] + roomTable[roomIndex * 5 + 2] + 1
                                > roomTable[i * 5 + 0]) & (roomTable[roomIndex * 5 + 1] - 1
                                < roomTable[i * 5 + 1] + roomTable[i * 5 + 3]) & (roomTable[roomIndex * 5 + 1]
                                + roomTable[roomIndex * 5 + 3] + 1
                                > roomTable[i * 5 + 1])) {
                            badSpot = true;
                            break;
                        }
                    }

                    if (!badSpot) {
                        totalRoomArea += roomTable[roomIndex * 5 + 2]
                                * roomTable[roomIndex * 5 + 3];
                        break;
                    }

                    //random placement failed, search for a free spot instead
                    if (attempts == 19) {
                        //calling with level param to know which index it
                        //needs to place
                        if (!placeRoom(roomIndex)) {
                            roomIndex = -1;
                            totalRoomArea = 0;
                            break;
                        } else {
                            totalRoomArea += roomTable[roomIndex * 5 + 2]
                                    * roomTable[roomIndex * 5 + 3];
                        }
                    }
                }
            }
        } while (((mazeSize * mazeSize) / 3) > totalRoomArea);

        // The result ranges from 0 to specifiedRooms - minConnectedRooms, which requires
        // minConnectedRooms <= specifiedRooms. For example, 6 and 2 give 0..4.
        int unconnectedRooms = specifiedRooms - (minConnectedRooms
                + Math.abs(random.nextInt()) % (specifiedRooms - minConnectedRooms + 1));

        // Outer walls on every border cell.
        for (int i = 0; i < (mazeSize); i++) {
            maze[i] |= 0x00000004;
            maze[i + (mazeSize - 1) * mazeSize] |= 0x00000008;
            maze[i * (mazeSize)] |= 0x00000010;
            maze[(mazeSize - 1) + (i * (mazeSize))] |= 0x00000020;
        }

        for (int i = 0; i < totalRoomCount; i++) {
            carveRoom(maze, roomTable[i * 5 + 0], roomTable[i * 5 + 1],
                    roomTable[i * 5 + 2], roomTable[i * 5 + 3], roomTable[i * 5 + 4]);
        }

        // The first rooms each get one door. unconnectedRooms is at most specifiedRooms -
        // minConnectedRooms, so all required rooms are among them.
        for (int i = 0; i < (totalRoomCount - unconnectedRooms); i++) {
            placeRoomDoor(maze, i);
        }

        // One exit on the border.
        placeExitDoor(maze);

        // Anything that reads roomTable must run before this line.
        roomTable = null;
        System.gc();

        return maze;
    }

    /**
     * Scans the map row by row for the first spot with a one-cell gap to the earlier rooms. If
     * none fits, the room shrinks to 2 x 2 and the scan repeats. Returns false if even that fails.
     */
    private static boolean placeRoom(int level) {
        boolean spotFound = true;
        while (true) {
            for (int y = 0; y < gameState[33] - (roomTable[level * 5 + 3] - 1); y++) {
                for (int x = 0; x < gameState[33] - (roomTable[level * 5 + 2] - 1); x++) {
                    spotFound = true;
                    for (int m = 0; m < level; m++) {
                        if ((x - 1 < roomTable[m * 5 + 0]
                                + roomTable[m * 5 + 2])
                                & (x + roomTable[level * 5 + 2] + 1
                                > roomTable[m * 5 + 0])
                                & (y - 1 < roomTable[m * 5 + 1]
                                + roomTable[m * 5 + 3])
                                & (y + roomTable[level * 5 + 3] + 1
                                > roomTable[m * 5 + 1])) {
                            spotFound = false;
                            break;
                        }
                    }
                    if (spotFound) {
                        roomTable[level * 5 + 0] = x;
                        roomTable[level * 5 + 1] = y;
                        break;
                    }
                }
                if (spotFound) {
                    break;
                }
            }
            // Could not find room place. Resize and try again
            if (!spotFound) {
                if (roomTable[level * 5 + 2] != 2 || roomTable[level * 5 + 3] != 2) {
                    roomTable[level * 5 + 2] = 2;
                    roomTable[level * 5 + 3] = 2;
                    continue;
                }
                return false;
            }
            break;
        }
        return true;
    }

    private static void carveRoom(int[] maze, int x, int y, int width, int height,
            int level) {
        for (int i = 0; i < height; i++) {
            for (int k = 0; k < width; k++) {
                maze[x + k + (y + i) * gameState[33]]
                        |= 0x00000001;

            }
        }
        for (int k = 0; k < width; k++) {
            //Walls
            maze[x + y * gameState[33] + k] |= 0x00000004;
            maze[x + y * gameState[33]
                    + (height - 1) * gameState[33] + k] |= 0x00000008;
            if (y > 0) {
                maze[x + (y - 1) * gameState[33] + k]
                        |= 0x00000008;
            }
            if (!(y + height >= gameState[33])) {
                maze[x + (y + 1) * gameState[33]
                        + (height - 1) * gameState[33] + k]
                        |= 0x00000004;
            }
        }
        for (int k = 0; k < height; k++) {
            maze[x + y * gameState[33]
                    + gameState[33] * k]
                    |= 0x00000010;

            maze[x + y * gameState[33]
                    + (width - 1) + gameState[33] * k]
                    |= 0x00000020;
            if (x > 0) {
                maze[x - 1 + y * gameState[33]
                        + gameState[33] * k]
                        |= 0x00000020;
            }
            if (!(x + width >= gameState[33])) {
                maze[x + 1 + y * gameState[33]
                        + (width - 1) + gameState[33] * k]
                        |= 0x00000010;
            }
        }
        if (level != -1) {
            int randCell = Math.abs(random.nextInt()) % (width * height);
            int relX = randCell % width;
            int relY = randCell / width;
            maze[x + relX + y * gameState[33]
                    + gameState[33] * relY]
                    |= 0x00000002;
            maze[x + relX + y * gameState[33]
                    + gameState[33] * relY]
                    |= level << 14;
        }
    }

	/**
	 * Opens one side of the area at roomIndex. A side cell without bit 2 gets a side bit, and its
	 * neighbour outside the area gets the opposite one. roomTable holds five ints per area,
	 * starting at roomIndex*5. Offsets 0 to 3 are x, y, width and height. The grid is square,
	 * gameState[33] cells wide, and indexed x + y*gameState[33].
	 */
	private static void placeRoomDoor(int[] cells, int roomIndex) {
		int direction;
		// Pick a direction whose side of the area is not on the map border
		while (!(((direction = Math.abs(random.nextInt())%4) == 0 & roomTable[roomIndex*5 + 1] > 0)
				| (direction == 1 & (roomTable[roomIndex*5 + 1] + roomTable[roomIndex*5 + 3] < gameState[33]))
				| (direction == 2 & roomTable[roomIndex*5 + 0] > 0)
				| (direction == 3 & (roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 2] < gameState[33])))) {

		}
		int start;
		for (;;) {
			if (direction <= 1) {
				start = Math.abs(random.nextInt()) % roomTable[roomIndex*5 + 2];
			} else {
				start = Math.abs(random.nextInt()) % roomTable[roomIndex*5 + 3];
			}
			if ((direction == 0) && ((cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + start] & 2) == 0)) break;
			if ((direction == 1) && ((cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 3] - 1)*gameState[33] + start] & 2) == 0)) break;
			if ((direction == 2) && ((cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + gameState[33]*start] & 2) == 0)) break;
			if ((direction == 3) && ((cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 2] - 1) + gameState[33]*start] & 2) == 0)) break;
		}
		switch (direction) {
		case 0:
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + start] |= 64;
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + start] &= -5;
			cells[roomTable[roomIndex*5 + 0] + (roomTable[roomIndex*5 + 1] - 1)*gameState[33] + start] |= 128;
			cells[roomTable[roomIndex*5 + 0] + (roomTable[roomIndex*5 + 1] - 1)*gameState[33] + start] &= -9;
			return;
		case 1:
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 3] - 1)*gameState[33] + start] |= 128;
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 3] - 1)*gameState[33] + start] &= -9;
			cells[roomTable[roomIndex*5 + 0] + (roomTable[roomIndex*5 + 1] + 1)*gameState[33] + (roomTable[roomIndex*5 + 3] - 1)*gameState[33] + start] |= 64;
			cells[roomTable[roomIndex*5 + 0] + (roomTable[roomIndex*5 + 1] + 1)*gameState[33] + (roomTable[roomIndex*5 + 3] - 1)*gameState[33] + start] &= -5;
			return;
		case 2:
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + gameState[33]*start] |= 256;
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + gameState[33]*start] &= -17;
			cells[roomTable[roomIndex*5 + 0] - 1 + roomTable[roomIndex*5 + 1]*gameState[33] + gameState[33]*start] |= 512;
			cells[roomTable[roomIndex*5 + 0] - 1 + roomTable[roomIndex*5 + 1]*gameState[33] + gameState[33]*start] &= -33;
			return;
		case 3:
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 2] - 1) + gameState[33]*start] |= 512;
			cells[roomTable[roomIndex*5 + 0] + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 2] - 1) + gameState[33]*start] &= -33;
			cells[roomTable[roomIndex*5 + 0] + 1 + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 2] - 1) + gameState[33]*start] |= 256;
			cells[roomTable[roomIndex*5 + 0] + 1 + roomTable[roomIndex*5 + 1]*gameState[33] + (roomTable[roomIndex*5 + 2] - 1) + gameState[33]*start] &= -17;
			return;
		}
		
	}
	
	private static void placeExitDoor(int[] cells) {
		int direction;
		int start;
		// Pick a border cell on a random side that is still free
		do {
			direction = Math.abs(random.nextInt())%4;
			start = Math.abs(random.nextInt())%gameState[33];
		} while (((cells[start] & 1) != 0 || direction != 0)
			&& ((cells[start + gameState[33]*(gameState[33] - 1)] & 1) != 0 || direction != 1)
			&& ((cells[start*gameState[33]] & 1) != 0 || direction != 2)
			&& ((cells[(gameState[33]-1) + gameState[33]*start] & 1) != 0 || direction != 3));
		switch (direction) {
		case 0:
			cells[start] |= 1024;
			cells[start] &= -5;
			return;
		case 1:
			cells[start + gameState[33]*(gameState[33] - 1)] |= 2048;
			cells[start + gameState[33]*(gameState[33] - 1)] &= -9;
			return;
		case 2:
			cells[start*gameState[33]] |= 4096;
			cells[start*gameState[33]] &= -17;
			return;
		case 3:
			cells[(gameState[33]-1) + gameState[33]*start] |= 8192;
			cells[(gameState[33]-1) + gameState[33]*start] &= -33;
			return;
		}
	}
	
	private static int findFreeEdge() {
		int startAngle = gameState[8];
		for (int size=0;size < 2;size++) {
			for (int resultOffset=0;resultOffset < 4;resultOffset++) {
				switch (startAngle) {
				case 0: {
					int x = gameState[9];
					int safeCells = 0;
					while ((safeCells < 3 - size) && (x < gameState[33]) 
							&& ((((cellFlags[x + gameState[10]*gameState[33]] & 32) == 0)
									& (cellFlags[x + gameState[10]*gameState[33]] & 512) == 0)
									& (cellFlags[x + gameState[10]*gameState[33]] & 8192) == 0)
							&& (((x+1 >= gameState[33]) || (cellFlags[x+1 + gameState[10]*gameState[33]] >>> 14 < 0) || 
									((cellFlags[x+1 + gameState[10]*gameState[33]] >>> 14 > 29) || 
											((cellFlags[x+1 + gameState[10]*gameState[33]] & 2) == 0))))) {
						safeCells++;
						x++;
					}
					if (safeCells >= (3 - size - 1)) return 0 + size*4;
					break;
				}
				case 90: {
					int y = gameState[10];
					int safeCells = 0;
					while (safeCells < 3 - size 
							&& y >= 0
							&& (((cellFlags[gameState[9] + y*gameState[33]] & 4) == 0 
									& (cellFlags[gameState[9] + y*gameState[33]] & 64) == 0)
									& (cellFlags[gameState[9] + y*gameState[33]] & 1024) == 0)
							&& (((y-1 < 0) || (cellFlags[gameState[9] + (y-1)*gameState[33]] >>> 14 < 0)
									|| (cellFlags[gameState[9] + (y-1)*gameState[33]] >>> 14 > 29)
									|| ((cellFlags[gameState[9] + (y-1)*gameState[33]] & 2) == 0)))) {
						safeCells++;
						y--;
					}
					if (safeCells >= (3 - size - 1)) return 1 + size*4;
					break;
				}
				case 180: {
					int x = gameState[9];
					int safeCells = 0;
					while (safeCells < 3 - size 
							&& x >= 0
							&& ((cellFlags[x + gameState[10]*gameState[33]] & 16) == 0
									& (cellFlags[x + gameState[10]*gameState[33]] & 256) == 0)
							&& ((cellFlags[x + gameState[10]*gameState[33]] & 4096) == 0)
							&& (((x-1 < 0) || (cellFlags[x-1 + gameState[10]*gameState[33]] >>> 14 < 0)
									|| (cellFlags[x-1 + gameState[10]*gameState[33]] >>> 14 > 29)
									|| ((cellFlags[x-1 + gameState[10]*gameState[33]] & 2) == 0)))) {
						safeCells++;
						x--;
					}
					if (safeCells >= (3 - size - 1)) return 2 + size*4;
					break;
				}
				case 270: {
					
					int y = gameState[10];
					int safeCells = 0;
					while (safeCells < 3 - size & y < gameState[33]) {
						if (((cellFlags[gameState[9] + y*gameState[33]] & 8) == 0
							& (cellFlags[gameState[9] + y*gameState[33]] & 128) == 0)
							& (cellFlags[gameState[9] + y*gameState[33]] & 2048) == 0) {
							if (((y+1 >= gameState[33]) || (cellFlags[gameState[9] + (y+1)*gameState[33]] >>> 14 < 0) 
									|| (cellFlags[gameState[9] + (y+1)*gameState[33]] >>> 14 > 29) 
									|| ((cellFlags[gameState[9] + (y+1)*gameState[33]] & 2) == 0))) {
								safeCells++;
								y++;
							} else break;
						} else break;
					}
					if (safeCells >= (3 - size - 1)) return 3 + size*4;
					break;
				}
				}
				startAngle -= 90;
				if (startAngle < 0) startAngle += 360;	
			}
		}
		return -1;
	}
	
	// Fills the result lines and, after a game, adds its results to the saved totals
	private void updateInfo(boolean inGame, String[] resultLines) {
		System.gc();
		int newScore;
		int totalTime;
		int score;
		int s;
		int m;
		if (gameState[52] != 1 | inGame) {
			if (inGame) {
				totalTime = gameState[40];
			}
			else {
				totalTime = readInt(421, saveData);
			}
			m = totalTime / 600;
			s = totalTime % 600;
			String minutesText = zeroPad(m, 2);
			String secondsText = zeroPad(s, 3);
			secondsText = secondsText.substring(0, 2);
			if (gameState[52] < 2 || (gameState[53] != 0 && gameState[11] != 0)) {
				resultLines[0] = messages[18];
				resultLines[5] = minutesText + "'" + secondsText + "  ";
			} else {
				resultLines[0] = messages[18];
				resultLines[5] = "-----";
			}
		}
		if (gameState[52] == 1 && !inGame) {
			resultLines[0] = messages[20];
			resultLines[5] = zeroPad(gameState[39] + 1, 2);
			resultLines[5] += "     ";
		}
		if (inGame) {
			if (gameState[41] == 0) score = 0;
			else score = gameState[42]*1000/gameState[41];
		} else {
			int shots = readInt(433, saveData);
			int hits = readInt(437, saveData);
			if (shots == 0) score = 0;
			else score = hits*1000/shots;
		}
		String hitRateText = zeroPad(score, 4);
		String fieldText = hitRateText.substring(3, 4);
		hitRateText = hitRateText.substring(0, 3);
		if (gameState[52] < 2 || (gameState[53] != 0 && gameState[11] != 0)) {
			resultLines[1] = messages[19];
			resultLines[6] = hitRateText + "." + fieldText + "% ";
		} else {
			resultLines[1] = messages[19];
			resultLines[6] = "------ ";
		}
		m = 0;
		int timeRank = 0;
		if (inGame) {
			for (s=0;s < 10;s++) {
				if (rankTable[gameState[52] == 0 ? 0 : 7][s] > gameState[40]) {
					timeRank++;
				}
				else break;
			}
			if (gameState[52] < 2 || (gameState[53] != 0 && gameState[11] != 0)) m = timeRank;
			else m = 0;
			timeRank = m;
			if (gameState[41] == 0) score = 0;
			else score = gameState[42]*1000/gameState[41];
			m = 0;
			for (s=0;s < 11;s++) {
				if (rankTable[1][s] < score) {
					m++;
				}
				else break;
			}
			if (gameState[52] >= 2 && (gameState[53] == 0 || gameState[11] == 0)) m = 0;
			score = timeRank + m;
			m = score + readShort(441, saveData);
			writeShort((short)m, 441, saveData);
		}
		if (inGame) {
			m = 0;
			for (s=0;s < 10;s++) {
				if (rankTable[2][s] < score) {
					m++;
				}
				else break;
			}
		}
		else {
			totalTime = readShort(441, saveData);
			if (gameState[39] > 0) score = totalTime/(gameState[39] + (gameState[52] == 0 ? 1 : 0));
			else score = 0;
			if (gameState[52] == 1 && !inGame) {
				m = 0;
				for (s=0;s < 10;s++) {
					if (rankTable[6][s] < gameState[39]) {
						m++;
					} else break;
				}
				score += m;
			}
			m = 0;
			for (s=0;s < 10;s++) {
				if (rankTable[2][s] < score) {
					m++;
				}
				else break;
			}
		}
		if (m == 0) {
			resultLines[2] = messages[30];
			resultLines[7] = " ";
		} else {
			resultLines[2] = messages[21];
			resultLines[7] = messages[30 + m] + "   ";
		}
		if (inGame) {
			if (gameState[52] >= 2) {
				fieldText = "" + (rankTable[3][m]/10);
			}
			else {
				fieldText = "" + rankTable[3][m];
			}
		}
		else {
			fieldText = "" + rankTable[5][m];
		}
		int length = fieldText.length();
		for (s=0;s < 7 - length;s++) {
			fieldText = fieldText + " ";
		}
		if (m == 0) {
			resultLines[3] = messages[29];
			resultLines[8] = " ";
		} else {
			resultLines[3] = messages[22];
			resultLines[8] = fieldText;
		}
		String scoreText;
		if (inGame) {
			if (gameState[52] >= 2) {
				newScore = rankTable[3][m]/10;
			}
			else {
				newScore = rankTable[3][m];	
			}
		}
		else {
			newScore = rankTable[5][m];	
		}
		newScore += gameState[13];
		scoreText = newScore + "";
		length = scoreText.length();
		for (s=0;s < 8 - length;s++) {
			scoreText = scoreText + " ";
		}
		resultLines[4] = messages[23];
		resultLines[9] = scoreText;
		gameState[13] = newScore;
		if (gameState[52] == 1 && inGame) {
			totalTime = readShort(441, saveData);
			totalTime -= timeRank;
			writeShort((short)totalTime, 441, saveData);
		}
		if (gameState[52] == 2) highlight = false;
		if (inGame) {
			writeInt(gameState[13], 417, saveData);
			writeInt(gameState[19], 443, saveData);
			m = (totalTime = readInt(421, saveData)) + gameState[40];
			if (m > 59999) m = 59999;
			writeInt(m, 421, saveData);
			score = (m = readInt(433, saveData)) + gameState[41];
			if (score > 65535) score = 65535;
			writeInt(score, 433, saveData);
			score = (m = readInt(437, saveData)) + gameState[42];
			if (score > 65535) score = 65535;
			writeInt(score, 437, saveData);
			saveData[447] = (byte)gameState[14];
		}
	}

    private static void applyCameraPreset() {
        gameState[72] = 0;
        switch (gameState[71]) {
        case 11:
            cameraPosition.x = 650;
            cameraPosition.y = -910;
            cameraPosition.z = 2000;
            presetFrame = 0;
            presetAction = 10;
            presetFigure = 1;
            break;
        case 10:
            cameraPosition.x = 1500;
            cameraPosition.y = 150;
            cameraPosition.z = 2000;
            presetFrame = 0;
            presetAction = 11;
            presetFigure = 1;
            break;
        case 9:
            cameraPosition.x = 0;
            cameraPosition.y = 30;
            cameraPosition.z = 800;
            presetFrame = 0;
            presetAction = 8;
            presetFigure = 1;
            break;
        case 8:
            cameraPosition.x = 220;
            cameraPosition.y = -50;
            cameraPosition.z = 1300;
            presetFrame = 0;
            presetAction = 11;
            presetFigure = 1;
            break;
        case 7:
            cameraPosition.x = 0;
            cameraPosition.y = -140;
            cameraPosition.z = 1000;
            presetFrame = 0;
            presetAction = 11;
            presetFigure = 1;
            break;
        case 6:
            cameraPosition.x = 180;
            cameraPosition.y = 330;
            cameraPosition.z = 2500;
            presetFrame = 0;
            presetAction = 11;
            presetFigure = 1;
            break;
        case 5:
            cameraPosition.x = 2000;
            cameraPosition.y = 250;
            cameraPosition.z = 2200;
            presetFrame = 0;
            presetAction = 5;
            presetFigure = 0;
            break;
        case 4:
            cameraPosition.x = 730;
            cameraPosition.y = 100;
            cameraPosition.z = 800;
            presetFrame = 0;
            presetAction = 4;
            presetFigure = 0;
            break;
        case 3:
            cameraPosition.x = 0;
            cameraPosition.y = 50;
            cameraPosition.z = -300;
            presetFrame = 0;
            presetAction = 0;
            presetFigure = 0;
            break;
        case 2:
            cameraPosition.x = 60;
            cameraPosition.y = -30;
            cameraPosition.z = 0;
            presetFrame = 0;
            presetAction = 4;
            presetFigure = 0;
            break;
        case 1:
            cameraPosition.x = 0;
            cameraPosition.y = -30;
            cameraPosition.z = 80;
            presetFrame = 0;
            presetAction = 4;
            presetFigure = 0;
            break;
        case 0:
            cameraPosition.x = 100;
            cameraPosition.y = 170;
            cameraPosition.z = 800;
            presetFrame = 0;
            presetAction = 4;
            presetFigure = 0;
            break;
        default:
            break;
        }
        // Presets 6 and above use the second figure, whose action tables start at index 6
        if (presetFigure == 0) {
            raptorFigure.setPosture(raptorActions[presetAction], 0, presetFrame);
        } else {
            trexFigure.setPosture(trexActions[presetAction - 6], 0, presetFrame);
        }
    }

    /**
     * Splits text at spaces and newlines into at most 10 lines. Once the text from the line start
     * to a break reaches width, the line is cut at the previous break, if one stands after the
     * line start. A newline always ends a line.
     */
    private static String[] wrapText(String text, int width, Font font) {
        int lastSpace = 0;
        int lineStart = 0;
        int count = 0;
        String[] lines = new String[10];

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == 32 || text.charAt(i) == 10) {
                if (font.stringWidth(text.substring(lineStart, i)) >= width && lastSpace > lineStart) {
                    lines[count++] = text.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                }

                if (text.charAt(i) == 10) {
                    lines[count++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                }

                lastSpace = i;
            }
        }

        if (font.stringWidth(text.substring(lineStart, text.length() - 1)) >= width && lastSpace > lineStart) {
            lines[count++] = text.substring(lineStart, lastSpace);
            lineStart = lastSpace + 1;
        }

        lines[count++] = text.substring(lineStart);
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    private void drawItemScreen(Graphics g) {
        this.drawScene(g);
        this.drawHud(g);
        drawPanel(6, g);
        // The strings below are anchored at BOTTOM, so their y values are baselines.
        g.drawImage(images[23 + gameState[18]], (176 - images[23 + gameState[18]].getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
        g.setFont(tinyFont);
        g.setColor(255, 255, 255);
        String[] lines = wrapText(messages[64 + gameState[18] * 3 + 1], 150, tinyFont);

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], (176 - tinyFont.stringWidth(lines[i])) / 2,
                         75 + images[23 + gameState[18]].getHeight() + i * (tinyFont.getHeight() + 2), 36);
        }

        g.setFont(smallFont);
        g.setColor(0, 0, 255);
        lines = wrapText(messages[64 + gameState[18] * 3], 150, smallFont);

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], (176 - smallFont.stringWidth(lines[i])) / 2, 30 + i * (smallFont.getHeight() + 2), Graphics.BOTTOM | Graphics.LEFT);
        }

        switch (gameState[23]) {
        case 1:
        case 2:
            g.setColor(44, 250, 3);
            g.drawString(messages[118 + (gameState[23] - 1) * 2],
                         centerTextX(messages[118 + (gameState[23] - 1) * 2], g), 150, 36);
            g.drawString(messages[119 + (gameState[23] - 1) * 2],
                         centerTextX(messages[119 + (gameState[23] - 1) * 2], g), 170, 36);
            break;
        case 0:
            g.setColor(44, 250, 3);
            g.drawString(messages[122], centerTextX(messages[122], g), 150, Graphics.BOTTOM | Graphics.LEFT);

            for (int i = 0; i < 2; ++i) {
                if (gameState[28] == i) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(102, 102, 102);
                }

                if (i == 0) {
                    g.drawString(messages[134], (176 - smallFont.stringWidth(messages[134])) / 2 - 35, 180, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawString(messages[135], (176 - smallFont.stringWidth(messages[135])) / 2 + 35, 180, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

    }

    private static String zeroPad(int num, int digits) {
        String value = "0000000" + num;
        return value.substring(value.length() - digits, value.length());
    }

    private static void setSelection(int a, int b, int c) {
        gameState[65] = a;
        gameState[66] = b;
        gameState[67] = c;
    }

    private void startProgress(int max) {
        gameState[31] = 0;
        gameState[32] = max;
        this.repaint();
        this.serviceRepaints();
    }

    private void advanceProgress(int step) {
        gameState[31] += step;
        this.repaint();
        this.serviceRepaints();
        System.gc();
        Thread.yield();
    }

    private static void drawProgressBar(int margin, int y, Graphics g) {
        g.setColor(255, 255, 255);
        g.drawRect(margin, y, 176 - margin * 2, 23);
        g.setColor(255, 0, 0);
        g.fillRect(margin + 2, y + 2, 176 - margin * 2 - 4, 20);
        g.setColor(255, 255, 0);
        if (gameState[32] != 0) {
            g.fillRect(margin + 2, y + 2, gameState[31] * (176 - margin * 2 - 4) / gameState[32], 20);
        }

    }

    private int[][] loadIntTable(String path) {
        int[][] table = null;
        byte[] buffer = new byte[2200];
        DataInputStream input = null;

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream(path));
            int total = 0;
            int read;
            while (total < buffer.length && (read = input.read(buffer, total, buffer.length - total)) > 0) {
                total += read;
            }
            table = new int[buffer[0] & 255][];
            int pos = 1;

            for (int i = 0; i < (buffer[0] & 255); ++i) {
                int subLen = buffer[pos] & 255;
                ++pos;
                table[i] = new int[subLen];

                for (int j = 0; j < subLen; ++j) {
                    table[i][j] = readInt(pos, buffer);
                    pos += 4;
                }
            }
        } catch (Exception e) {
            System.out.println("getNumericArray2 exception: " + e);
        } finally {
            try {
                input.close();
            } catch (Exception ignored) {
            }

            System.gc();
        }

        return table;
    }

    private void updateMapSoftLabel() {
        try {
            if ((gameState[19] & 261120) == 1024) {
                setSoftKeyLabels(messages[171], null);
            } else {
                setSoftKeyLabels(messages[171], messages[172]);
            }
        } catch (Exception e) {
            System.out.println("setMapSoftLabel prob: " + e);
        }

    }

    private static int initialTitleEntry() {
        return saveData[0] == 0 ? 0 : 1;
    }

    private static byte[] loadRecordData(String name, int size) {
        RecordStore store = null;
        byte[] data = new byte[size];

        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                data = store.getRecord(1);
            }

            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            System.out.println("getRecordStoreData exception: " + e);
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        return data;
    }

    private static void saveRecordData(String name, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    private void applyPendingScene() {
        if (lastSelection != -1) {
            switch (lastSelection) {
            case 0:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 57;
                gameState[1] = 0;
                gameState[28] = 0;
                setSelection(172, 162, 5);
                dialogParams[0] = 0;
                setSoftKeyLabels(messages[170], null);
                break;
            case 1:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 66;
                setSelection(175, -1, -1);
                dialogParams[0] = 2;
                dialogParams[1] = 0;
                dialogParams[2] = 0;
                dialogParams[4] = 253;
                dialogParams[5] = 254;
                gameState[1] = 0;
                gameState[28] = 0;
                setSoftKeyLabels(messages[168], " ");
                break;
            case 2:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 52;
                gameState[1] = 0;
                setSelection(-1, -1, -1);
                dialogParams[0] = 0;
                ++gameState[2];
                setSoftKeyLabels(messages[170], null);
                break;
            case 3:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 52;
                gameState[1] = 1;
                setSelection(-1, -1, -1);
                dialogParams[0] = 0;
                ++gameState[2];
                setSoftKeyLabels(messages[170], null);
                break;
            case 4:
                applyCameraPreset();
            }

            lastSelection = -1;
        }
    }

    private void tickTimers() {
        if (gameState[0] == 7 || gameState[0] == 13 || gameState[0] == 18) {
            if (gameState[40] < 59999) {
                ++gameState[40];
            }

            if (gameState[52] >= 2) {
                if (gameState[53] > 0) {
                    --gameState[53];
                } else {
                    this.stopMusic();
                    pendingScene = gameState[0];
                    gameState[0] = 22;
                    gameState[6] = 0;
                    flags[9] = false;
                    gameState[45] = 0;
                    gameState[48] = 0;
                    setSoftKeyLabels(null, null);
                }
            }
        }
    }

    // Big-endian encoding helpers
    private static void writeShort(short value, int off, byte[] buf) {
        for (int i = 0; i < 2; ++i) {
            buf[off + i] = (byte) (value >>> (1 - i) * 8 & 255);
        }

    }

    private static void writeInt(int value, int off, byte[] buf) {
        for (int i = 0; i < 4; ++i) {
            buf[off + i] = (byte) (value >>> (3 - i) * 8 & 255);
        }

    }

    private static void writeLong(long value, int off, byte[] buf) {
        for (int i = 0; i < 8; ++i) {
            buf[off + i] = (byte) ((int) (value >>> (7 - i) * 8 & 255L));
        }

    }

    private static short readShort(int off, byte[] buf) {
        short value = 0;

        for (int i = 0; i < 2; ++i) {
            value = (short) (value | (short) (buf[off + i] & 255) << (1 - i) * 8);
        }

        return value;
    }

    private static int readInt(int off, byte[] buf) {
        int value = 0;

        for (int i = 0; i < 4; ++i) {
            value |= (buf[off + i] & 255) << (3 - i) * 8;
        }

        return value;
    }

    private static long readLong(int off, byte[] buf) {
        long value = 0L;

        for (int i = 0; i < 8; ++i) {
            value |= (buf[off + i] & 255L) << (7 - i) * 8;
        }

        return value;
    }

    private static void waitMillis(int delayMs) {
        long startMillis = Math.abs(System.currentTimeMillis());

        // Busy-wait until the delay has passed
        while (startMillis >= Math.abs(System.currentTimeMillis()) - delayMs) {
            ;
        }

    }

    private void startMusic(String res) {
        if (this.player != null) {
            this.releaseMusic();
        }

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(res), "audio/midi");
            this.player.realize();
            this.setVolume(100);
            this.player.prefetch();
            this.player.getControl("MIDIControl");
        } catch (Exception e) {
            System.out.println("playSong " + e);
        }

    }

    private boolean isPrefetched() {
        // start is only attempted from the prefetched state.
        return this.player.getState() == Player.PREFETCHED;
    }

    private void playMusic(int times) {
        if (this.player == null) {
            return;
        }

        try {
            this.player.setLoopCount(times);
            if (this.isPrefetched()) {
                this.player.start();
            }
        } catch (Exception e) {
            System.out.println("play " + e);
        }

    }

    private void stopMusic() {
        if (this.player == null) {
            return;
        }

        // stop is only called while playing.
        if (this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (Exception e) {
                System.out.println("soundStop " + e);
            }
        }

    }

    private void releaseMusic() {
        try {
            if (this.player != null) {
                this.stopMusic();

                while (this.player.getState() == Player.STARTED) {
                    ;
                }

                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
            System.out.println("destroySound " + e);
        }

    }

    private void setVolume(int vol) {
        VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
        vc.setLevel(vol);
    }

    private synchronized void selectMusic(int song) {
        if (song > -1 && song < 4) {
            this.currentBgm = song;
        }

        if (settings[0] == 0 && song > -1 && song < 4) {
            try {
                for (int i = 0; i < 4; ++i) {
                    this.stopMusic();
                }

                if (song > -1 && song != 2) {
                    this.startMusic(this.bgmFiles[song]);
                    if (song != 0 && song != 1 && song != 2) {
                        this.playMusic(1);
                    } else {
                        this.playMusic(-1);
                    }
                }
            } catch (Exception e) {
                ;
            }
        }

    }

    private boolean isKeyLatched(int key) {
        if (this.heldKey == key && this.running2) {
            return true;
        }

        if (this.heldKey == key) {
            return true;
        }

        return false;
    }

    private boolean consumeKey(int key) {
        if (this.heldKey == key) {
            this.heldKey = 0;
            this.running2 = false;
            return true;
        }
        return false;
    }

    public final void keyPressed(int key) {
        if (this.heldKey == 0) {
            this.heldKey = key;
        }

        if (gameState[0] == 35) {
            if (keyCodes[this.cheatIndex] == key) {
                if (this.cheatIndex != keyCodes.length - 1) {
                    this.cheatIndex = this.cheatIndex + 1;
                } else {
                    // Full sequence entered
                    this.cheatToggled = !this.cheatToggled;
                    this.cheatIndex = 0;
                }
            } else {
                this.cheatIndex = 0;
            }
        }

    }

    public final void keyReleased(int key) {
        this.running2 = false;
        this.heldKey = 0;
    }

    private void triggerVibration(int duration) {
        // settings[1] == 0 enables vibration. For example, a duration of 3 gives 300.
        this.vibrationMillis = settings[1] == 0 ? duration * 100 : 0;
        this.vibrationPending = true;
    }

    private void updateHoldState() {
        if (0 < this.fadeCount) {
            this.fadeCount--;
            this.fadeTarget = 1;
        } else {
            this.fadeTarget = 0;
        }
        switch (this.fadeStep) {
        case 0:
            if (this.fadeTarget == 1) {
                this.fadeStep = 1;
            }
            break;
        case 1:
            if (this.fadeTarget == 0) {
                this.fadeStep = 0;
            }
        }

    }

    public final void hideNotify() {
        this.stopMusic();
    }

    public final void showNotify() {
        if (settings[0] == 0 && (gameState[0] == 13 || gameState[0] == 7 || gameState[0] == 35)) {
            this.selectMusic(this.currentBgm);
        }

        ++gameState[2];
        this.repaint();
        // The emulator calls showNotify before the canvas is current; serviceRepaints then fails.
        if (this.isShown()) {
            this.serviceRepaints();
        }
    }

    /**
     * Redraws the whole frame on each call. It is not side-effect free: state 20 toggles
     * bgMirror and the end of the method decrements gameState[2], so extra repaints change game
     * state. Synchronized on this canvas, so it cannot overlap other synchronized methods of the
     * same instance.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!initialized) {
            return;
        }
        if (!resultShown) {
            resultShown = false;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 200);
        // Tile the background behind the menu screens
        if (gameState[0] >= 35 && gameState[0] != 74 && gameState[0] != 76 && gameState[0] != -2 && gameState[0] != -1) {
            graphics.drawImage(this.backgroundTile, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 120, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 120, 120, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 0, 120, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 0, 240, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 120, 240, Graphics.LEFT | Graphics.TOP);
        }
        switch (gameState[0]) {
            case -2:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                if (this.languageNames != null) {
                    // Expects languageNames to hold at least five entries. The entry equal to
                    // languageIndex is drawn yellow. Baselines fall at 20, 60, 100, 140 and 180.
                    for (int menuIdx = 0; menuIdx < 5; menuIdx++) {
                        graphics.setColor(255, 255, 255);
                        graphics.setFont(largeFont);
                        if (this.languageIndex == menuIdx) {
                            graphics.setColor(255, 255, 0);
                        }
                        graphics.drawString(this.languageNames[menuIdx], centerTextX(this.languageNames[menuIdx], graphics),
                                40 * menuIdx + 20, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;
            case -1:
                try {
                    this.logoImage = Image.createImage("/logo.png");
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(this.logoImage, (176 - this.logoImage.getWidth()) / 2, (200 - this.logoImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    System.out.println("paint " + e);
                }
                break;
            case 6:
            case 7:
            case 12:
                drawScene(graphics);
                drawHud(graphics);
                if (gameState[0] == 6) {
                    drawPanel(5, graphics);
                    graphics.setFont(smallFont);
                    graphics.setColor(44, 250, 3);
                    // gameState[52] picks the heading. 0 pairs messages[43] with messages[123 +
                    // gameState[39]]. 1 pairs messages[45] with zeroPad(gameState[39] + 1, 2). Any
                    // other value draws no heading.
                    switch (gameState[52]) {
                        case 0:
                            graphics.drawString(messages[43] + " " + messages[123 + gameState[39]], centerTextX(messages[43] + " " + messages[123 + gameState[39]], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawString(messages[45] + " " + zeroPad(gameState[39] + 1, 2), centerTextX(messages[45] + " " + zeroPad(gameState[39] + 1, 2), graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                    }
                    graphics.drawString(messages[44], centerTextX(messages[44], graphics), 125, Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setColor(255, 255, 255);
                break;
            case 8:
                renderScene(graphics);
                drawHud(graphics);
                break;
            case 9:
                drawScene(graphics);
                drawHud(graphics);
                graphics.setFont(tinyFont);
                graphics.setColor(44, 250, 3);
                drawPanel(5, graphics);
                graphics.drawString(messages[47], centerTextX(messages[47], graphics), 100, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(messages[48], centerTextX(messages[48], graphics), 125, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 10:
                // When gameState[47] is 7 the scene is drawn without figures. Otherwise scene and
                // figures appear only while gameState[2] is positive. paint itself counts
                // gameState[2] down, so after that many frames only the cleared background remains.
                if (gameState[47] == 7) {
                    drawScene(graphics);
                } else if (gameState[2] > 0) {
                    drawScene(graphics);
                    drawFigures(flags[7], graphics);
                }
                drawHud(graphics);
                drawPanel(5, graphics);
                // gameState[1] is the dialog step and gameState[28] the highlighted option. Step 0
                // shows messages[58 + gameState[28]] between two arrows.
                switch (gameState[1]) {
                    case 0:
                        graphics.setFont(smallFont);
                        graphics.setColor(44, 250, 3);
                        graphics.drawString(messages[57], centerTextX(messages[57], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(messages[58 + gameState[28]], centerTextX(messages[58 + gameState[28]], graphics), 120, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(this.leftArrowImage, 15, 116, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(this.rightArrowImage, 153, 116, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                    case 2:
                        graphics.setFont(smallFont);
                        graphics.setColor(44, 250, 3);
                        graphics.drawString(messages[13 + gameState[1] - 1], centerTextX(messages[13 + gameState[1] - 1], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        // Two options side by side, shifted 44 pixels left and right of centre.
                        // The one equal to gameState[28] is white, the other grey (102).
                        for (int index = 0; index < 2; index++) {
                            if (index == gameState[28]) {
                                graphics.setColor(255, 255, 255);
                            } else {
                                graphics.setColor(102, 102, 102);
                            }
                            graphics.drawString(index == 0 ? messages[132] : messages[133], index == 0 ? centerTextX(messages[132], graphics) - 44 : centerTextX(messages[133], graphics) + 44, 120, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    case 3:
                        graphics.setFont(smallFont);
                        graphics.setColor(44, 250, 3);
                        graphics.drawString(messages[62], centerTextX(messages[62], graphics), 110, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 4:
                        graphics.setFont(smallFont);
                        graphics.setColor(44, 250, 3);
                        graphics.drawString(messages[63], centerTextX(messages[63], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        for (int index = 0; index < 2; index++) {
                            if (index == gameState[28]) {
                                graphics.setColor(255, 255, 255);
                            } else {
                                graphics.setColor(102, 102, 102);
                            }
                            graphics.drawString(index == 0 ? messages[134] : messages[135], index == 0 ? centerTextX(messages[134], graphics) - 44 : centerTextX(messages[135], graphics) + 44, 120, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                }
                break;
            case 11:
                drawScene(graphics);
                drawHud(graphics);
                drawPanel(9, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(255, 0, 0);
                if (flags[7]) {
                    graphics.drawString(messages[51], centerTextX(messages[51], graphics), 110, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.drawString(messages[52], centerTextX(messages[52], graphics), 95, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(messages[51], centerTextX(messages[51], graphics), 115, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 13:
                drawScene(graphics);
                drawFigures(flags[7], graphics);
                drawHud(graphics);
                break;
            case 14:
                drawScene(graphics);
                drawHud(graphics);
                drawPanel(5, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(44, 250, 3);
                graphics.drawString(messages[49], centerTextX(messages[49], graphics), 110, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 15:
                drawScene(graphics);
                drawFigures(flags[7], graphics);
                drawHud(graphics);
                drawPanel(9, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(255, 0, 0);
                graphics.drawString(messages[54], centerTextX(messages[54], graphics), 110, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 16:
                drawScene(graphics);
                drawFigures(flags[7], graphics);
                drawHud(graphics);
                drawPanel(9, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(255, 0, 0);
                graphics.drawString(messages[55], centerTextX(messages[55], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                for (int index = 0; index < 2; index++) {
                    if (gameState[28] == index) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(102, 102, 102);
                    }
                    graphics.drawString(index == 0 ? messages[134] : messages[135], index == 0 ? centerTextX(messages[134], graphics) - 44 : centerTextX(messages[135], graphics) + 44, 120, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 17:
                drawHud(graphics);
                drawMazeMap(graphics);
                break;
            case 18:
                drawItemScreen(graphics);
                break;
            case 19:
                if (gameState[47] == 7) {
                    drawScene(graphics);
                } else {
                    if (gameState[2] > 0) {
                        drawScene(graphics);
                        drawFigures(flags[7], graphics);
                    }
                }
                drawHud(graphics);
                drawPanel(5, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(44, 250, 3);
                graphics.drawString(messages[50], centerTextX(messages[50], graphics), 110, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 20:
                // State 20 is timed by stateTicks[0]. Below 230 the scene part is drawn, and the
                // figure only up to 202; from 230 on the play area stays black.
                if (stateTicks[0] < 230) {
                    // effectFlags bits: 1 blanks to black, 2 replaces the scene with white, and 8
                    // toggles bgMirror and draws the background each frame.
                    if ((effectFlags & 1) != 0) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 176, 200);
                    } else {
                        if ((effectFlags & 2) == 0) {
                            drawScene(graphics);
                        } else {
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 176, 200);
                        }
                        layout.setCenter(88, 100);
                        layout.setPerspective(100, 10000, 500);
                        if ((effectFlags & 8) != 0) {
                            bgMirror ^= 1;
                            layout.setAffineTrans(affineTemp);
                            drawBackground(graphics);
                        }
                        if (stateTicks[0] <= 202) {
                            affineSub.m23 = 1000 - depth[0];
                            layout.setAffineTrans(affineSub);
                            this.g3d.bind(graphics);
                            this.g3d.renderFigure(trexFigure, 0, 0, layout, effect);
                            this.g3d.flush();
                            this.g3d.release(graphics);
                        }
                    }
                    drawHud(graphics);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 200);
                }
                break;
            case 21:
                drawHud(graphics);
                drawPanel(5, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(44, 250, 3);
                switch (gameState[52]) {
                    case 0:
                        graphics.drawString(messages[43] + " " + messages[123 + gameState[39]], centerTextX(messages[43] + " " + messages[123 + gameState[39]], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.drawString(messages[45] + " " + zeroPad(gameState[39] + 1, 2), centerTextX(messages[45] + " " + zeroPad(gameState[39] + 1, 2), graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                }
                // With the heading shown (gameState[52] of 1 or less) the prompt sits lower at 120,
                // otherwise at 100.
                graphics.drawString(messages[46], centerTextX(messages[46], graphics), gameState[52] <= 1 ? 120 : 100, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 22:
                // Overlays the panel on the screen named by pendingScene (7, 13 or 18). Any other
                // value shows only the panel over the cleared area.
                switch (pendingScene) {
                    case 7:
                        drawScene(graphics);
                        drawHud(graphics);
                        break;
                    case 13:
                        drawScene(graphics);
                        drawFigures(flags[7], graphics);
                        drawHud(graphics);
                        break;
                    case 18:
                        drawItemScreen(graphics);
                        break;
                }
                drawPanel(9, graphics);
                graphics.setFont(smallFont);
                graphics.setColor(255, 0, 0);
                graphics.drawString(messages[56], centerTextX(messages[56], graphics), 131, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 35:
                graphics.drawImage(images[1], 5, 20, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 128, 176, 28);
                graphics.setFont(smallFont);
                graphics.setColor(44, 250, 3);
                // gameState[28] indexes the current main menu entry, messages[0] upward, framed by
                // the two arrows.
                graphics.drawString(messages[0 + gameState[28]], centerTextX(messages[0 + gameState[28]], graphics), 152, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.leftArrowImage, 5, 146, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.rightArrowImage, 163, 146, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                if (this.cheatToggled) {
                    graphics.drawString(messages[177], centerTextX(messages[177], graphics), 173, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (this.bottomImage == null) {
                    this.bottomImage = loadImage(54);
                }
                if (this.bottomImage != null) {
                    graphics.drawImage(this.bottomImage, 38, 190, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 36:
                drawDialogFrame(graphics);
                graphics.setFont(tinyFont);
                for (int index = 0; index < 3; index++) {
                    graphics.drawString(messages[6 + index], centerTextX(messages[6 + index], graphics), 75 + (index * 14), Graphics.BOTTOM | Graphics.LEFT);
                }
                for (int index = 0; index < 2; index++) {
                    if (index == gameState[28]) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(102, 102, 102);
                    }
                    graphics.drawString(messages[134 + index], centerTextX(messages[134 + index], graphics) - 44 + (index * 88), 130, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 37:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(2, 55, 172, 90);
                graphics.setColor(44, 250, 3);
                graphics.drawRect(4, 57, 168, 85);
                graphics.setFont(tinyFont);
                graphics.drawString(messages[9], centerTextX(messages[9], graphics), 80, Graphics.BOTTOM | Graphics.LEFT);
                for (int index = 0; index < 3; index++) {
                    if (index == gameState[28]) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(102, 102, 102);
                    }
                    graphics.drawString(messages[10 + index], centerTextX(messages[10 + index], graphics), 100 + (index * (graphics.getFont().getHeight() + 3)), Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 38:
            case 39:
            case 47:
                drawDialogFrame(graphics);
                graphics.setFont(smallFont);
                graphics.drawString(messages[28], centerTextX(messages[28], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                drawProgressBar(10, 100, graphics);
                break;
            case 40:
            case 41:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(2, 25, 172, 150);
                graphics.setColor(44, 250, 3);
                graphics.drawRect(4, 27, 168, 145);
                graphics.fillRect(6, 29, 164, 27);
                graphics.setFont(smallFont);
                graphics.setColor(255, 255, 255);
                graphics.drawString(gameState[0] == 40 ? messages[16] : messages[17], centerTextX(gameState[0] == 40 ? messages[16] : messages[17], graphics), 29 + smallFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                if (recordTexts[0] != null) {
                    graphics.drawString(recordTexts[0] + " :", 88 - tinyFont.stringWidth(recordTexts[0] + " :"), 75, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[1] != null) {
                    graphics.drawString(recordTexts[1] + " :", 88 - tinyFont.stringWidth(recordTexts[1] + " :"), 75 + (tinyFont.getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[2] != null) {
                    graphics.drawString(recordTexts[2] + " :", 88 - tinyFont.stringWidth(recordTexts[2] + " :"), 75 + (tinyFont.getHeight() * 3), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[3] != null) {
                    graphics.drawString(recordTexts[3] + " :", 88 - tinyFont.stringWidth(recordTexts[3] + " :"), 75 + (tinyFont.getHeight() * 4), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[4] != null) {
                    graphics.drawString(recordTexts[4] + " :", 88 - tinyFont.stringWidth(recordTexts[4] + " :"), 75 + (tinyFont.getHeight() * 5), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[5] != null) {
                    graphics.drawString(recordTexts[5], 90, 75, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[6] != null) {
                    graphics.drawString(recordTexts[6], 90, 75 + (tinyFont.getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[7] != null) {
                    graphics.drawString(recordTexts[7], 90, 75 + (tinyFont.getHeight() * 3), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[8] != null) {
                    graphics.drawString(recordTexts[8], 90, 75 + (tinyFont.getHeight() * 4), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[9] != null) {
                    graphics.drawString(recordTexts[9], 90, 75 + (tinyFont.getHeight() * 5), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (highlight) {
                    graphics.setFont(smallFont);
                    graphics.setColor(255, 255, 0);
                    graphics.drawString(messages[42], 56, 75, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(messages[42], 54, 75, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(messages[42], 55, 76, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(messages[42], 55, 74, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(messages[42], 55, 75, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 42:
                drawPanel(6, graphics);
                graphics.drawImage(images[40], (176 - images[40].getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                String[] wrappedValueInfo = wrapText(messages[116], 150, tinyFont);
                for (int k = 0; k < wrappedValueInfo.length; k++) {
                    graphics.drawString(wrappedValueInfo[k], (176 - tinyFont.stringWidth(wrappedValueInfo[k])) / 2, 75 + images[40].getHeight() + (k * (tinyFont.getHeight() + 2)), Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setFont(smallFont);
                graphics.setColor(0, 0, 255);
                String[] wrappedTitleInfo = wrapText(messages[115], 150, smallFont);
                for (int l = 0; l < wrappedTitleInfo.length; l++) {
                    graphics.drawString(wrappedTitleInfo[l], (176 - smallFont.stringWidth(wrappedTitleInfo[l])) / 2, 30 + (l * (smallFont.getHeight() + 2)), Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setColor(44, 250, 3);
                graphics.drawString(messages[118], centerTextX(messages[118], graphics), 150, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(messages[119], centerTextX(messages[119], graphics), 170, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 43:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(2, 57, 172, 87);
                graphics.setColor(44, 250, 3);
                graphics.drawRect(4, 59, 168, 82);
                graphics.fillRect(6, 61, 164, 27);
                graphics.setFont(smallFont);
                graphics.setColor(0, 0, 0);
                graphics.drawString(messages[41], centerTextX(messages[41], graphics), 84, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                for (int index = 0; index < 3; ++index) {
                    graphics.drawString(messages[24 + index], centerTextX(messages[24 + index], graphics), 106 + (index * 14), Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 46:
                drawDialogFrame(graphics);
                graphics.setFont(smallFont);
                graphics.setColor(44, 250, 3);
                graphics.drawString(messages[27], centerTextX(messages[27], graphics), 131, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 51:
                graphics.setFont(tinyFont);
                graphics.setColor(0, 0, 0);
                // The black band is centred vertically on y 100; a elapsedTicks of 40 covers y 80 to
                // 120.
                if (elapsedTicks > 0) {
                    graphics.fillRect(0, 100 - (elapsedTicks / 2), 176, elapsedTicks);
                }
                // cursorPos 0-4 gives grey levels 0, 50, 100, 150, 200; 5 and above give full
                // white.
                if (cursorPos < 5) {
                    graphics.setColor(cursorPos * 50, cursorPos * 50, cursorPos * 50);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                switch (gameState[1]) {
                    case 1:
                    case 2:
                        graphics.drawString(messages[158], centerTextX(messages[158], graphics), 100, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 3:
                    case 4:
                        for (int index = 0; index < 4; index++) {
                            graphics.drawString(messages[159 + index], centerTextX(messages[159 + index], graphics), 64 + (index * 24), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    case 5:
                    case 6:
                        for (int index = 0; index < 3; index++) {
                            graphics.drawString(messages[163 + index], centerTextX(messages[163 + index], graphics), 76 + (index * 24), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    case 7:
                    case 8:
                        for (int index = 0; index < 2; index++) {
                            graphics.drawString(messages[166 + index], centerTextX(messages[166 + index], graphics), 84 + (index * 20), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                }
                break;
            case 53:
                graphics.setColor(255, 255, 255);
                graphics.drawString(messages[3], centerTextX(messages[3], graphics), 20, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(messages[58], 10, 78, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(messages[59], 10, 110, Graphics.BOTTOM | Graphics.LEFT);
                if (gameState[28] == 0) {
                    graphics.setColor(255, 255, 255);
                    // settings[0] and settings[1] offset into the texts from messages[132]. Values
                    // are right-aligned to x 166, and the row equal to gameState[28] is white.
                    graphics.drawString(messages[132 + settings[0]], 166 - graphics.getFont().stringWidth(messages[132 + settings[0]]), 78, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(102, 102, 102);
                    graphics.drawString(messages[132 + settings[1]], 166 - graphics.getFont().stringWidth(messages[132 + settings[1]]), 110, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.setColor(102, 102, 102);
                    graphics.drawString(messages[132 + settings[0]], 166 - graphics.getFont().stringWidth(messages[132 + settings[0]]), 78, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(messages[132 + settings[1]], 166 - graphics.getFont().stringWidth(messages[132 + settings[1]]), 110, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 54:
                graphics.setFont(tinyFont);
                if (gameState[1] == 0 || gameState[1] == 1) {
                    graphics.setColor(44, 250, 3);
                    graphics.drawString(messages[157], centerTextX(messages[157], graphics), 20, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    graphics.setColor(44, 250, 3);
                    graphics.drawString(messages[155 + gameState[1]], centerTextX(messages[155 + gameState[1]], graphics), 40, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    for (int index = 0; index < 5; index++) {
                        graphics.setColor(174, 255, 94);
                        graphics.drawString(messages[138 + index], centerTextX(messages[138 + index], graphics), 60 + (index * 30), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(messages[145 + index + (gameState[1] * 5)], centerTextX(messages[145 + index + (gameState[1] * 5)], graphics), 75 + (index * 30), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    graphics.drawImage(this.leftArrowImage, 20, 36, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(this.rightArrowImage, 148, 36, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 74:
                if (gameState[2] == 0) {
                }
                break;
            case 75:
                if (gameState[2] == 0) {
                }
                break;
            case 76:
                if (gameState[2] == 0) {
                }
                break;
            case 77:
                // The name and version attributes are expected to be present, since the name goes
                // straight to stringWidth.
                String midletName = app.getAppProperty("MIDlet-Name");
                String midletVersion = app.getAppProperty("MIDlet-Version");
                graphics.setFont(smallFont);
                graphics.setColor(255, 255, 255);
                graphics.drawString(midletName, (176 - graphics.getFont().stringWidth(midletName)) / 2, 66, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(messages[179] + " " + midletVersion, (176 - graphics.getFont().stringWidth(messages[179] + " " + midletVersion)) / 2, 66 + (graphics.getFont().getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("EXAMPLE SOFT", (176 - graphics.getFont().stringWidth("EXAMPLE SOFT")) / 2, 66 + (graphics.getFont().getHeight() * 4), Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
        if (this.showDebugInfo) {
            graphics.setColor(255, 0, 255);
            if (this.statusText != null) {
                graphics.drawString(this.statusText, 10, 185 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString("MEM - Total : " + Runtime.getRuntime().totalMemory() / 1024L, 10, 200 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Used : " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L, 10, 215 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Free Mem: " + Runtime.getRuntime().freeMemory() / 1024L, 10, 230 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(255, 0, 255);
        // Soft key bar at the bottom of the screen
        if (gameState[0] != -2 && gameState[0] != -1) {
            graphics.setFont(smallFont);
            graphics.setColor(31, 30, 35);
            graphics.fillRect(0, 200, 176, 20);
            graphics.setColor(255, 255, 255);
            if (this.leftSoftKeyLabel != null) {
                graphics.drawString(this.leftSoftKeyLabel, 1, 220, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (this.rightSoftKeyLabel != null) {
                graphics.drawString(this.rightSoftKeyLabel, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // gameState[2] is a countdown in painted frames, not in time. It stops at 0, and only
            // frames that draw the soft key bar advance it.
            if (gameState[2] > 0) {
                gameState[2]--;
            }
        }
    }
}
