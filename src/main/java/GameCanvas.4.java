import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs menus, confirmation prompts and resource loading as a state machine keyed on
 * gameState[1]. Almost all of its state is static, so every instance shares the same tables,
 * images and counters.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] keyCodes = {56, 55, 51, 57};
    private int[] counts = {50, 50, 50};
    private Image screenImage;
    private Image backImage;
    private Image overlayImage;
    private boolean active;
    private boolean visible;
    private boolean ready;
    private boolean busy;
    private static int curIndex;
    private static int stageIndex;
    private static int retryCount;
    private static int totalRetryCount;
    private static CMain app;
    private static Image[] images = new Image[49];
    private static String[] messages;
    private static int[] gameState = new int[73];
    private static byte[] settings = new byte[4];
    private static int[] workBuffer = new int[10];
    private static int[] tempBuffer = new int[10];
    private static int[] auxBuffer = new int[10];
    private static int[] spareBuffer = new int[10];
    private static int[][] primArray;
    private static int[][] indexTemplates;
    private static int[][] randomItemTable;
    private static int[][] primData;
    private static int[][] encountNear;
    private static int[][] encountFar;
    private static int[][] unitStats;
    private static int[][] layoutTable;
    private static int[][] hitRects;
    private static int[][] mapParams;
    private static int[][] eventList;
    private static int[][] dinoMiniTable;
    private static int[][] rankTable;
    private static int[][][] dinoHitAreas = new int[2][][];
    private static int[][][] dinoBmpInfos = new int[10][][];
    private static int[][][] dinoAnimes = new int[10][][];
    private static int[][][] dinoGroupTables = new int[33][][];
    private static int[] bonusValues = new int[7];
    private static boolean actionPending;
    private static boolean menuOpen;

    /**
     * Advances the current sub-state without reading keys. Each case either returns at once or
     * sets gameState[1] so the next call handles the following step.
     */
    private final void updateLoading() {
        switch (gameState[1]) {
            case 0:
                // The stored choice in settings[3] is 0 until the player picks one, so 0 means the
                // first-run prompt (state 1) must be shown.
                gameState[31] = 0;
                if (settings[3] == 0) {
                    gameState[1] = 1;
                    bonusValues[0] = 4;
                    bonusValues[1] = 1;
                    bonusValues[2] = 0;
                    bonusValues[3] = 0;
                    bonusValues[4] = 311;
                    bonusValues[5] = 312;
                    bonusValues[6] = 313;
                    setMessage("", messages[168]);
                } else {
                    gameState[1] = 3;
                }
                setSelection(326, -1, -1);
                gameState[2]++;
                return;
            case 3:
                return;
            case 8:
                // The loop keeps going only while menuOpen is true. Otherwise it returns on the
                // first pass with curIndex left at 0. curIndex is a shared static that these loops
                // reuse as a counter, so case 10 sees whatever value it holds.
                for (curIndex = 0; curIndex < 7; curIndex++) {
                    if (gameState[1] != -1 && !menuOpen) {
                        return;
                    }
                }
                return;
            case 9:
                if (gameState[2] != 0) {
                    return;
                }
                gameState[2]++;
                advanceProgress(1);
                gameState[1] = 10;
                return;
            case 10:
                if (curIndex == 1) {
                    gameState[1] = 11;
                    gameState[2]++;
                    setMessage(messages[170], null);
                    return;
                }
                if (curIndex == 2) {
                    if (settings[3] == 2) {
                        // When curIndex is 2, the stored choice is 2 and stageIndex is not 0,
                        // nothing changes here and the same state runs again on the next call.
                        if (stageIndex == 0) {
                            gameState[1] = 30;
                            return;
                        }
                        break;
                    }
                    gameState[1] = 12;
                    gameState[2]++;
                    setMessage("", messages[175]);
                    return;
                }
                gameState[2]++;
                advanceProgress(1);
                System.gc();
                gameState[1] = 8;
                return;
            case 14:
            case 23:
                try {
                    // The catches may rewrite gameState[1] to 13, 22 or 18. The checks after the
                    // try read the updated value, so those paths neither exit nor count a retry.
                    // The settings[3] == 2 branch keeps 14 or 23 and falls through to them.
                    try {
                        if (gameState[1] == 14) {
                            setMessage(null, null);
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
                        setMessage(messages[170], null);
                    } catch (Exception e) {
                        if (settings[3] == 2) {
                            setSelection(326, -1, -1);
                            bonusValues[0] = 4;
                            bonusValues[1] = 1;
                            bonusValues[2] = 1;
                            bonusValues[3] = 1;
                            bonusValues[4] = 328;
                            bonusValues[5] = 144;
                            bonusValues[6] = 145;
                            gameState[2]++;
                            setMessage(null, null);
                        } else {
                            gameState[1] = 18;
                            setSelection(326, -1, -1);
                            bonusValues[0] = 4;
                            bonusValues[1] = 1;
                            bonusValues[2] = 1;
                            bonusValues[3] = 1;
                            bonusValues[4] = 328;
                            bonusValues[5] = 144;
                            bonusValues[6] = 145;
                            gameState[2]++;
                            setMessage(null, null);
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
                // A retry counts toward both the per-run and the overall total before moving to
                // state 19.
                if (gameState[1] == 23) {
                    retryCount++;
                    totalRetryCount++;
                    gameState[1] = 19;
                    return;
                }
                break;
            case 15:
                // This case, like case 9, proceeds only once gameState[2] is back to 0.
                if (gameState[2] != 0) {
                    return;
                }
                break;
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
                    layoutTable = loadIntTable("weapon_info.dat");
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
                    // The number of files loaded follows the array length: 2, 10, 10 and 33 files,
                    // numbered from 0.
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
                    // Fills image slots 0 to 14 only, with 15 progress steps. A full load
                    // therefore makes 17 + 15 = 32 steps.
                    images[0] = loadImage(0);
                    gameState[2]++;
                    advanceProgress(1);
                    images[1] = loadImage(1);
                    gameState[2]++;
                    advanceProgress(1);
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
                // On success, control moves to gameState[0] = 35 with gameState[3] set to 50. The
                // loading music stops before the short wait and the new music starts after it.
                gameState[0] = 35;
                setSelection(-1, -1, -1);
                gameState[3] = 50;
                gameState[28] = getFlagBit();
                gameState[2]++;
                waitMillis(100);
                setMessage("", messages[168]);
                selectMusic(2);
                return;
            case 35:
                try {
                    try {
                        setMessage(null, null);
                        gameState[2]++;
                        repaint();
                        serviceRepaints();
                        // If exiting is refused with SecurityException, state 34 shows a message,
                        // and the -6 key in handleInput returns to this case to try again.
                        app.notifyDestroyed();
                    } catch (SecurityException e) {
                        gameState[1] = 34;
                        gameState[2]++;
                        setMessage(messages[170], null);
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
     * highlighted option in bonusValues[3] (0 or 1). The four toggle codes, including number keys
     * 4 and 6, all flip it, and -5 or number key 5 confirms.
     */
    private final void handleInput() {
        switch (gameState[1]) {
            case 1:
                // The || chain stops at the first code that matches, so later codes in the chain
                // are not checked in that call.
                if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
                    bonusValues[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (consumeKey(-7)) {
                    app.notifyDestroyed();
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(53)) {
                    return;
                }
                // Stores the choice shifted by one (0 becomes 1, 1 becomes 2) so that 0 in
                // settings[3] keeps meaning "not chosen yet". Only the "general" record is
                // written.
                settings[3] = (byte) (bonusValues[3] + 1);
                saveRecordData("general", settings);
                gameState[1] = 2;
                // All seven bonusValues entries are set together each time a prompt is built.
                // Entry [3] starts at 0 here, so the first option is highlighted.
                bonusValues[0] = 4;
                bonusValues[1] = 1;
                bonusValues[2] = 0;
                bonusValues[3] = 0;
                bonusValues[4] = 325;
                bonusValues[5] = 144;
                bonusValues[6] = 145;
                gameState[2]++;
                setMessage(null, null);
                return;
            case 2:
            case 6:
            case 7:
            case 18:
                if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
                    bonusValues[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(53)) {
                    return;
                }
                // Option 0 from state 2 moves on to state 3. From states 6, 7 and 18 it exits the
                // application.
                if (bonusValues[3] == 0) {
                    if (gameState[1] == 2) {
                        gameState[1] = 3;
                        bonusValues[0] = 0;
                        return;
                    }
                    app.notifyDestroyed();
                    return;
                }
                // Option 1 from any of these states returns to the first-run prompt with the same
                // values case 0 of updateLoading sets up.
                gameState[1] = 1;
                setSelection(326, -1, -1);
                bonusValues[0] = 4;
                bonusValues[1] = 1;
                bonusValues[2] = 0;
                bonusValues[3] = 0;
                bonusValues[4] = 311;
                bonusValues[5] = 312;
                bonusValues[6] = 313;
                gameState[2]++;
                setMessage("", messages[168]);
                return;
            case 4:
                if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
                    bonusValues[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(53)) {
                    return;
                }
                // On option 0 the catches can move the state to 1 or 18, or keep it for
                // settings[3] == 2. The finally bumps gameState[2] whatever happens.
                if (bonusValues[3] == 0) {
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
                            bonusValues[0] = 4;
                            bonusValues[1] = 1;
                            bonusValues[2] = 0;
                            bonusValues[3] = 0;
                            bonusValues[4] = 311;
                            bonusValues[5] = 312;
                            bonusValues[6] = 313;
                            gameState[2]++;
                            setMessage("", messages[168]);
                        } catch (Exception e) {
                            if (settings[3] == 2) {
                                setSelection(326, -1, -1);
                                bonusValues[0] = 4;
                                bonusValues[1] = 1;
                                bonusValues[2] = 1;
                                bonusValues[3] = 1;
                                bonusValues[4] = 328;
                                bonusValues[5] = 144;
                                bonusValues[6] = 145;
                                gameState[2]++;
                                setMessage(null, null);
                            } else {
                                gameState[1] = 18;
                                setSelection(326, -1, -1);
                                bonusValues[0] = 4;
                                bonusValues[1] = 1;
                                bonusValues[2] = 1;
                                bonusValues[3] = 1;
                                bonusValues[4] = 328;
                                bonusValues[5] = 144;
                                bonusValues[6] = 145;
                                gameState[2]++;
                                setMessage(null, null);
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
                bonusValues[0] = 4;
                bonusValues[1] = 1;
                bonusValues[2] = 0;
                bonusValues[3] = 0;
                bonusValues[4] = 311;
                bonusValues[5] = 312;
                bonusValues[6] = 313;
                gameState[2]++;
                setMessage("", messages[168]);
                return;
            case 11:
                if (consumeKey(-6)) {
                    gameState[1] = 10;
                    gameState[2]++;
                    setMessage(null, null);
                }
                return;
            case 12:
                if (consumeKey(-7)) {
                    gameState[1] = 14;
                    setMessage(null, null);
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
                    setMessage(null, null);
                }
                return;
            case 16:
                // Unlike the other prompts, a toggle here does not return, so the confirm check
                // still runs in the same call.
                if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
                    bonusValues[3] ^= 1;
                    gameState[2]++;
                }
                if (!consumeKey(-5) && !consumeKey(53)) {
                    return;
                }
                if (bonusValues[3] == 0) {
                    // When gameState[47] is 9, the next state is 9 and menuOpen is cleared. Case
                    // 8's loop only runs through while menuOpen is true.
                    if (gameState[47] == 9) {
                        gameState[1] = 9;
                        menuOpen = false;
                    } else {
                        gameState[1] = 15;
                    }
                    bonusValues[0] = 0;
                    gameState[2]++;
                    return;
                }
                app.notifyDestroyed();
                return;
            case 20:
                if (consumeKey(-7)) {
                    gameState[1] = 23;
                    setMessage(null, null);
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
                    setMessage(null, null);
                }
                return;
            case 34:
                if (consumeKey(-6)) {
                    gameState[1] = 35;
                    setMessage(null, null);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Key handling for a second set of dialog sub-states. Toggling plays sound 11, confirming
     * plays 13 and backing out with -6 plays 15.
     */
    private final void handleDialogInput() {
        switch (gameState[1]) {
            case 0:
                if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
                    selectMusic(11);
                    bonusValues[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(53)) {
                    return;
                }
                // In sub-state 0, confirming only plays a sound. The state is left unchanged.
                selectMusic(12);
                return;
            case 1:
            case 2:
            case 17:
                if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
                    selectMusic(11);
                    bonusValues[3] ^= 1;
                    gameState[2]++;
                    return;
                }
                if (!consumeKey(-5) && !consumeKey(53)) {
                    return;
                }
                if (bonusValues[3] == 0) {
                    app.notifyDestroyed();
                    return;
                }
                // Option 1 hands control to gameState[0] = 53 with its sub-state at 0 and
                // gameState[28] cleared. Cases 7, 11 and 12 do the same but pass 4 instead of 2 as
                // the last selection value.
                gameState[0] = 53;
                gameState[1] = 0;
                gameState[2]++;
                gameState[28] = 0;
                setSelection(6, 16, 2);
                bonusValues[0] = 0;
                setMessage(messages[170], null);
                return;
            case 3:
                // The keys are tested before actionPending, so a confirm press is checked even
                // when no action is pending. The state changes only when both hold, and
                // actionPending is cleared so one press acts once.
                if ((!consumeKey(-5) && !consumeKey(53)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 12;
                // Only entries 0, 1, 2, 4, 5 and 6 are set here. Entry [3] keeps the last toggle
                // value.
                bonusValues[0] = 3;
                bonusValues[1] = 1;
                bonusValues[2] = 1;
                bonusValues[4] = 389;
                bonusValues[5] = 390;
                bonusValues[6] = 391;
                gameState[2]++;
                setMessage(messages[170], null);
                return;
            case 5:
                if ((!consumeKey(-5) && !consumeKey(53)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 6;
                return;
            case 7:
            case 11:
            case 12:
                if (consumeKey(-6)) {
                    gameState[0] = 53;
                    gameState[1] = 0;
                    gameState[2]++;
                    gameState[28] = 0;
                    setSelection(6, 16, 4);
                    bonusValues[0] = 0;
                    setMessage(messages[170], null);
                }
                return;
            case 8:
                if (consumeKey(-6)) {
                    selectMusic(15);
                    gameState[1] = 4;
                    bonusValues[0] = 0;
                    gameState[2]++;
                    // Repaints synchronously before setMessage, so the cleared dialog is drawn
                    // before the message changes.
                    repaint();
                    serviceRepaints();
                    setMessage(null, null);
                }
                return;
            case 10:
                if ((!consumeKey(-5) && !consumeKey(53)) || !actionPending) {
                    return;
                }
                selectMusic(13);
                actionPending = false;
                gameState[1] = 11;
                bonusValues[0] = 3;
                bonusValues[1] = 1;
                bonusValues[2] = 1;
                bonusValues[4] = 401;
                bonusValues[5] = 402;
                bonusValues[6] = 403;
                gameState[2]++;
                setMessage(messages[170], null);
                return;
            case 13:
                if (consumeKey(-6)) {
                    selectMusic(15);
                    gameState[1] = 6;
                    setMessage(null, null);
                }
                return;
            case 14:
                if ((!consumeKey(-5) && !consumeKey(53)) || !actionPending) {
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
                    setMessage(null, null);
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
                    setMessage(null, null);
                }
                return;
            case 34:
                if (consumeKey(-6)) {
                    gameState[1] = 35;
                    setMessage(null, null);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps sub-state 9 back to 4. Any other sub-state is left as it is.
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
}
