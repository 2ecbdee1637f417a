import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * These are the MIDP key codes for the number keys 8, 7, 3 and 9, which are the character
	 * codes of those digits.
	 */
	private static final int[] keyCodes = new int[] { 56, 55, 51, 57 };
	private int cheatIndex = 0;
	private boolean cheatToggled = false;
	private Graphics3D renderer = new Graphics3D();
	private int[] counts = new int[] { 50, 50, 50 };
	private int[] alphaLevels = new int[] { 0 };
	private boolean displayReady;
	private String statusText;
	private String headline;
	private String labelText;
	private Image backgroundImage;
	private Image background;
	private Image titleImage;
	private Image backImage;
	private Image overlayImage;
	private boolean paused;
	private boolean running = true;
	private boolean fireHeld;
	private boolean running2;
	private RecordStore languageStore;
	private int languageId;
	private String[] menuItems;
	private Player player;
	private String[] bgmFiles = new String[] { "/game_move_phrase.mid", "/mail_battle_bgm.mid", "/menu_bgm.mid", "/warning_phrase.mid" };
	private int currentBgm = -1;
	private int shakeAmount;
	private boolean needsRedraw;
	private byte[] recordBuffer;
	private int[] imageOffsets;
	private int heldKey;
	private static int curIndex;
	private static int stageIndex;
	private static int elapsedTicks;
	private static int cursorPos;
	private static CMain app;
	private static Font largeFont;
	private static Font mediumFont;
	private static Font smallFont;
	private static Random random;
	private static long lastTickMillis;
	private static boolean initialized;
	private static Image[] images = new Image[49];
	private static String[] messages;
	private static FigureLayout layout = new FigureLayout();
	private static Effect3D effect = new Effect3D(null, 0, false, null);
	private static AffineTrans cameraTrans = new AffineTrans();
	private static AffineTrans affineSub = new AffineTrans();
	private static AffineTrans affineTemp = new AffineTrans();
	private static Texture mainTexture;
	private static Texture altTexture;
	/**
	 * The camera sits 200 units back and 50 units up on the y axis. The target is another 200
	 * units further along z, so its z is -200 - 200 = -400.
	 */
	private static Vector3D cameraOffset = new Vector3D(0, -50, -200);
	private static Vector3D cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
	/**
	 * 4096 is 1.0 in this fixed-point scale, so this is a unit up vector along y.
	 */
	private static Vector3D cameraUp = new Vector3D(0, 4096, 0);
	private static Vector3D origin = new Vector3D();
	private static int[] vertexBuffer = new int[6000];
	private static int[] faceBuffer = new int[4000];
	private static int[][] meshVertices = new int[3][];
	private static int[][] indexArrays = new int[3][];
	private static int[] meshPrimCounts = new int[3];
	private static int[][] frameTransforms = new int[10][12];
	private static int[][] frameSizes = new int[10][8];
	private static int[][] barCoords = new int[10][12];
	private static int[][] barColors = new int[10][8];
	private static int[] cellFlags;
	private static byte[] cellMask;
	private static int[] cellValues;
	private static final int[] sizeSteps = new int[] { 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 };
	private static int[] gameState = new int[73];
	private static boolean[] stageFlags = new boolean[13];
	private static byte[] settings = new byte[4];
	private static byte[] saveData = new byte[448];
	private static int[] unitX = new int[10];
	private static int[] unitY = new int[10];
	private static int[] unitZ = new int[10];
	private static int[] unitAngle = new int[10];
	private static int[] unitSpeed = new int[10];
	private static int[] unitHp = new int[10];
	private static int[] unitMaxHp = new int[10];
	private static int[] unitState = new int[10];
	private static int[] unitTimer = new int[10];
	private static int[] unitFrame = new int[10];
	private static int[] unitType = new int[10];
	private static int[] unitTargetX = new int[10];
	private static int[] unitTargetZ = new int[10];
	private static int[] unitDamage = new int[10];
	private static int[] unitScore = new int[10];
	private static int[] unitFlags = new int[10];
	private static int[][] unitBounds = new int[10][4];
	private static int[] directionBuffer = new int[12];
	private static boolean[] unitActive = new boolean[10];
	private static int[] unitGroup = new int[10];
	private static int[] weaponSlots = new int[6];
	private static int[][] primArray;
	private static int[][] indexTemplates;
	private static int[][] randomItemTable;
	private static int[][] primData;
	private static int[][] encountNear;
	private static int[][] encountFar;
	private static int[][] unitStats;
	private static int[][] weaponInfo;
	private static int[][] hitRects;
	private static int[][] mapParams;
	private static int[][] eventList;
	private static int[][] dinoMiniTable;
	private static int[][] rankTable;
	private static int[][][] dinoHitAreas = new int[2][][];
	private static int[][][] dinoBmpInfos = new int[10][][];
	private static int[][][] dinoAnimes = new int[10][][];
	private static int[][][] dinoGroupTables = new int[33][][];
	private static String[] dataNames = new String[10];
	private static Figure playerFigure;
	private static ActionTable[] playerActions = new ActionTable[8];
	private static Texture playerTexture;
	private static Figure enemyFigure;
	private static ActionTable[] enemyActions = new ActionTable[8];
	private static Texture enemyTexture;
	private static int frameCount;
	private static int animFrame;
	private static int animTimer;
	private static int comboCount;
	private static String resultText;
	private static int[] rankScores = new int[7];
	private static int[][] levelSteps = new int[][] { { 10, 12, 14, 16, 18, 20 }, { 100, 80, 60, 40, 20 } };
	// cosine and sine of 30-degree steps, 4096 = 1.0
	private static int[] cosTable = new int[] { 4096, 3547, 2048, 0, -2047, -3547, -4096, -3547, -2048, 0, 2048, 3547 };
	/**
	 * Index i stands for i * 30 degrees. For example, index 2 is 60 degrees, and 3547 / 4096 is
	 * about 0.866.
	 */
	private static int[] sinTable = new int[] { 0, 2047, 3547, 4096, 3547, 2047, 0, -2048, -3547, -4096, -3547, -2048 };
	private static long startTime;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static boolean demoMode;
	private static Actor[] actors;
	private static Vector3D tempVector;
	private static int targetX;
	private static int targetY;
	private static int targetZ;
	private static int[] scoreThresholds;
	private static boolean bossActive;
	private static int bossTimer;
	private static int selectedSlot;
	private static boolean resultShown;
	private int fadeStep = 0;
	private int fadeTarget = 0;
	private int fadeCount = 0;

	static {
		String[] rankLabels = new String[] { "F", "E", "D", "C", "B", "A", "S" };
		byte[] rankCosts = new byte[] { 0, 0, 3, 5, 7, 10, 10 };
		int[] rankThresholds = new int[] { 0, 100, 200, 300, 500, 700, 900 };
		String[] blankLabels = new String[] { " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };
		actors = new Actor[2];
		int[] angles = new int[] { 0, 30, 90, 150, 210, 270 };
		AffineTrans affTemp1 = new AffineTrans();
		AffineTrans affTemp2 = new AffineTrans();
		AffineTrans affTemp3 = new AffineTrans();
		tempVector = new Vector3D();
		int[] slotOrderA = new int[] { 4, 6, 3, 7, 1, 0 };
		int[] slotOrderB = new int[] { 3, 5, 2, 6, 7, 1, 0 };
		scoreThresholds = new int[] { 22010, 24412, 25494, 27520, 37650, 24857, 20736 };
		int[] tableA = new int[] { 3, 48, 13, 16, 5, 30, 7 };
		selectedSlot = -1;
		byte[][] flagRows = new byte[][] {
				new byte[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 },
				new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 },
				new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				new byte[] { 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 } };
		int[] pairNegative = new int[] { -1, -1 };
		int[] counts6 = new int[] { 2, 2, 3, 3, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1 };
		int[] offsets18 = new int[] { 0, 2, 4, 7, 10, 12, 14, 16, 18, 20, 22, 24, 25, 26, 27, 28, 29, 30 };
	}

	public GameCanvas(CMain mainApp) {
		app = mainApp;
		setFullScreenMode(true);
		random = new Random();
		// Size 16 is SIZE_LARGE, 0 is SIZE_MEDIUM and 8 is SIZE_SMALL. Face 0 is the system face
		// and style 0 is plain.
		largeFont = Font.getFont(0, 0, 16);
		mediumFont = Font.getFont(0, 0, 0);
		smallFont = Font.getFont(0, 0, 8);
	}

	private void loadAssets() throws Exception {
		int count;
		// The array has 56 slots: 55 offsets read from the resource, plus an end marker so the
		// last image has an upper bound.
		loadOffsets(imageOffsets = new int[56], 55);
		try {
			primArray = loadIntTable("prim_array.dat");
			// Each loaded table raises gameState[2] by one, in step with advanceProgress.
			gameState[2]++;
			advanceProgress(1);
			primData = loadIntTable("get_prim_dat.dat");
			gameState[2]++;
			advanceProgress(1);
			randomItemTable = loadIntTable("random_item.dat");
			gameState[2]++;
			advanceProgress(1);
			indexTemplates = loadIntTable("uv_array.dat");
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
			count = 0;
			curIndex = count;
			// The loop runs over the array length, so the file count follows the array: 2 hit-area
			// files, 10 bitmap-info files, 10 animation files and 33 group tables.
			while (curIndex < dinoHitAreas.length) {
				dinoHitAreas[curIndex] = loadIntTable("dino_hit_area_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
			count = 0;
			curIndex = count;
			while (curIndex < dinoBmpInfos.length) {
				dinoBmpInfos[curIndex] = loadIntTable("dino_bmp_info_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
			count = 0;
			curIndex = count;
			while (curIndex < dinoAnimes.length) {
				dinoAnimes[curIndex] = loadIntTable("dino_anime_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
			count = 0;
			curIndex = count;
			while (curIndex < dinoGroupTables.length) {
				dinoGroupTables[curIndex] = loadIntTable("dino_group_table_" + curIndex + ".dat");
				curIndex++;
			}
			gameState[2]++;
			advanceProgress(1);
		} catch (Exception e) {
			System.out.println("case 17 exception");
		}
		// This is a separate try, so images still load when a table throws. On an image failure,
		// gameState[0] is set to 76.
		try {
			images[0] = loadImage(0);
			gameState[2]++;
			advanceProgress(1);
			images[1] = loadImage(1);
			gameState[2]++;
			advanceProgress(1);
			count = 1;
			curIndex = count;
			// curIndex starts at 1, so this fills images[3] through images[14].
			while (curIndex < 13) {
				images[2 + curIndex] = loadImage(2 + curIndex);
				gameState[2]++;
				advanceProgress(1);
				curIndex++;
			}
			backgroundImage = loadImage(51);
			background = loadImage(52);
			// This decodes image 0 again as a separate Image object.
			titleImage = loadImage(0);
		} catch (Exception e) {
			System.out.println("case 17 exception: " + e);
			gameState[0] = 76;
			gameState[1] = 0;
			gameState[3] = 50;
		}
		stopMusic();
		setSelection(-1, -1, -1);
		gameState[3] = 50;
		gameState[28] = getFlagBit();
		gameState[2]++;
		waitMillis(100);
		// messages must already be filled by loadStrings. Otherwise this index throws, and run
		// swallows the exception.
		setMessage("", messages[168]);
	}

	// Reads the image offset table, then the packed image data that follows it.
	private void loadOffsets(int[] offsets, int count) throws Exception {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("img"));
			for (int i = 0; i < count; i++) {
				offsets[i] = stream.readInt();
			}
			// end of the packed data, used as the upper bound of the last image
			offsets[55] = 33487;
			// The offsets count from the start of the resource, so subtracting offsets[0] gives
			// the number of bytes stored after the table.
			int size = 33487 - offsets[0];
			recordBuffer = new byte[size];
			for (int j = 0; j < size; j++) {
				recordBuffer[j] = stream.readByte();
			}
		} catch (Exception e) {
			System.out.println("loadOffsets " + e);
		}
		// If the resource could not be opened, stream is still null here. The resulting exception
		// is swallowed.
		try {
			stream.close();
		} catch (Exception ignored) {
		}
	}

	private Image loadImage(int index) {
		Object placeholder = null;
		try {
			// recordBuffer starts at offsets[0], so each image starts at its offset minus
			// offsets[0]. Its length runs up to the next entry. For example, image 3 spans
			// imageOffsets[3] to imageOffsets[4].
			return Image.createImage(recordBuffer, imageOffsets[index] - imageOffsets[0],
					imageOffsets[index + 1] - imageOffsets[index]);
		} catch (Exception e) {
			System.out.println("loadImagesFromStream " + e);
			return null;
		} finally {
			// This runs after every decode, whether it succeeded or failed.
			System.gc();
		}
	}

	private final String[] loadHeaders() {
		DataInputStream stream = null;
		StringBuffer sb = new StringBuffer();
		String[] headers = new String[5];
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			// These are the first five strings of all.txt, which loadStrings skips before reaching
			// any language block.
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
		StringBuffer buffer = new StringBuffer();
		messages = new String[180];
		Object placeholder = null;
		// For example, group 2 skips 2 * 180 + 5 = 365 strings.
		int total = group * 180 + 5;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int skip = 0; skip < total; skip++) {
				stream.readUTF();
			}
			String line;
			// readUTF does not return null. Reading ends at the end of the stream, or when a 181st
			// string overflows the array. Both cases end in the exception caught below.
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

	public final void run() {
		try {
			loadAssets();
		} catch (Exception ignored) {
		}
		// The requested sizes are the current array lengths, 4 and 448 bytes.
		settings = loadRecordData("general", settings.length);
		saveData = loadRecordData("normal", saveData.length);
		try {
			try {
				// Passing true creates the store if it is missing. getRecord(1) then throws on an
				// empty store, which leaves languageId at 0.
				languageStore = RecordStore.openRecordStore("LANGUAGE", true);
				byte[] record = languageStore.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
				languageId = stream.readInt();
				stream.close();
			} catch (Exception ignored) {
			} finally {
				// The store is closed whether or not the read succeeded.
				if (languageStore != null) {
					languageStore.closeRecordStore();
				}
			}
		} catch (Exception ignored) {
		}
		gameState[3] = 50;
		gameState[0] = -2;
		// This is set only after all loading and the record reads are done.
		initialized = true;
		paused = true;
		while (running) {
			if (fireHeld) {
				System.out.println("scene: " + gameState[0]);
			}
			if (needsRedraw) {
				// needsRedraw is cleared on every pass, so each request causes one vibration of
				// shakeAmount milliseconds.
				Display.getDisplay(app).vibrate(shakeAmount);
			}
			needsRedraw = false;
			// gameState[3] is the minimum number of milliseconds between ticks, and the loop spins
			// until that gap has passed. At 50 this gives at most 20 ticks a second. Using the
			// absolute difference means a clock that steps backwards still lets the gap elapse.
			if (gameState[3] > Math.abs(System.currentTimeMillis() - lastTickMillis)) {
				continue;
			}
			lastTickMillis = System.currentTimeMillis();
			updateGame();
			updateGame2();
		}
		// This queues the canvas on the display thread once the loop ends, before the application
		// quits.
		Display.getDisplay(app).callSerially(this);
		app.quit();
	}

}
