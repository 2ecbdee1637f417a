import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives the game: key input, music playback, record-store save data and several
 * drawing helpers. Most game state lives in the static gameState array, with gameState[0] as the
 * current screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Key sequence that toggles the cheat on screen 35
    private static final int[] keyCodes = new int[] {56, 55, 51, 57};
    private int cheatIndex = 0;
    private boolean cheatToggled = false;
    private int[] counts = new int[] {50, 50, 50};
    private int[] alphaLevels = new int[] {0};
    private Image titleImage;
    private Image overlayImage;
    private boolean paused;
    private boolean running = true;
    private boolean fireHeld;
    private boolean running2;
    private int languageId;
    private Player player;
    private String[] bgmFiles = new String[] {"/game_move_phrase.mid", "/mail_battle_bgm.mid", "/menu_bgm.mid", "/warning_"
                                                                                                                   + "phra"
                                                                                                                   + "se"
                                                                                                                   + ".mi"
                                                                                                                   + "d"};
    private int currentBgm = -1;
    private int shakeAmount;
    private boolean needsRedraw;
    private byte[] recordBuffer;
    private int heldKey;
    private static CMain app;
    private static Font largeFont;
    private static Font bigFont;
    private static Font smallFont;
    private static Image[] images = new Image[49];
    private static String[] messages;
    private static int[] gameState = new int[73];
    private static boolean[] flags = new boolean[13];
    private static byte[] settings = new byte[4];
    private static byte[] saveData = new byte[448];
    private static int[] enemyTypes = new int[10];
    private static int[] enemyX = new int[10];
    private static int[] enemyY = new int[10];
    private static int[] enemyZ = new int[10];
    private static int[] enemyAi = new int[10];
    private static int[] enemyHp = new int[10];
    private static int[] enemyTimers = new int[10];
    private static int[] enemyFrames = new int[10];
    private static int[] enemyFlags = new int[10];
    private static Figure playerFigure;
    private static ActionTable[] dinoActions = new ActionTable[8];
    private static Figure enemyFigure;
    private static ActionTable[] enemyActions = new ActionTable[8];
    private static int[] bonusValues = new int[7];
    private static boolean actionPending;
    private static boolean quitRequested;
    private static Vector3D cameraPosition;
    private static int cursorX;
    private static int actionIndex;
    private static int cursorZ;
    private static int pendingScene;
    private static int lastSelection;
    private int fadeStep = 0;
    private int fadeTarget = 0;
    private int fadeCount = 0;

    private static void applyCameraPreset() {
        // Runs even when gameState[71] matches no preset. In that case the camera and indices keep
        // their old values, and the posture is reapplied with them.
        gameState[72] = 0;
        switch (gameState[71]) {
        case 11:
            cameraPosition.x = 650;
            cameraPosition.y = -910;
            cameraPosition.z = 2000;
            cursorX = 0;
            actionIndex = 10;
            cursorZ = 1;
            break;
        case 10:
            cameraPosition.x = 1500;
            cameraPosition.y = 150;
            cameraPosition.z = 2000;
            cursorX = 0;
            actionIndex = 11;
            cursorZ = 1;
            break;
        case 9:
            cameraPosition.x = 0;
            cameraPosition.y = 30;
            cameraPosition.z = 800;
            cursorX = 0;
            actionIndex = 8;
            cursorZ = 1;
            break;
        case 8:
            cameraPosition.x = 220;
            cameraPosition.y = -50;
            cameraPosition.z = 1300;
            cursorX = 0;
            actionIndex = 11;
            cursorZ = 1;
            break;
        case 7:
            cameraPosition.x = 0;
            cameraPosition.y = -140;
            cameraPosition.z = 1000;
            cursorX = 0;
            actionIndex = 11;
            cursorZ = 1;
            break;
        case 6:
            cameraPosition.x = 180;
            cameraPosition.y = 330;
            cameraPosition.z = 2500;
            cursorX = 0;
            actionIndex = 11;
            cursorZ = 1;
            break;
        case 5:
            cameraPosition.x = 2000;
            cameraPosition.y = 250;
            cameraPosition.z = 2200;
            cursorX = 0;
            actionIndex = 5;
            cursorZ = 0;
            break;
        case 4:
            cameraPosition.x = 730;
            cameraPosition.y = 100;
            cameraPosition.z = 800;
            cursorX = 0;
            actionIndex = 4;
            cursorZ = 0;
            break;
        case 3:
            cameraPosition.x = 0;
            cameraPosition.y = 50;
            cameraPosition.z = -300;
            cursorX = 0;
            actionIndex = 0;
            cursorZ = 0;
            break;
        case 2:
            cameraPosition.x = 60;
            cameraPosition.y = -30;
            cameraPosition.z = 0;
            cursorX = 0;
            actionIndex = 4;
            cursorZ = 0;
            break;
        case 1:
            cameraPosition.x = 0;
            cameraPosition.y = -30;
            cameraPosition.z = 80;
            cursorX = 0;
            actionIndex = 4;
            cursorZ = 0;
            break;
        case 0:
            cameraPosition.x = 100;
            cameraPosition.y = 170;
            cameraPosition.z = 800;
            cursorX = 0;
            actionIndex = 4;
            cursorZ = 0;
            break;
        default:
            break;
        }
        // Presets 6 and above use the second figure, whose action tables start at index 6
        if (cursorZ == 0) {
            enemyFigure.setPosture(enemyActions[actionIndex], 0, cursorX);
        } else {
            playerFigure.setPosture(dinoActions[actionIndex - 6], 0, cursorX);
        }
    }

    /**
     * Splits text at spaces and newlines into at most 10 lines. Once the text from the line start
     * to a break reaches width, the line is cut at the previous break. A newline always ends a
     * line.
     */
    private static String[] wrapText(String text, int width, Font font) {
        int lastSpace = 0;
        int lineStart = 0;
        int count = 0;
        String[] lines = new String[10];

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == 32 || text.charAt(i) == 10) {
                if (font.stringWidth(text.substring(lineStart, i)) >= width) {
                    lines[count++] = text.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                } else if (text.charAt(i) == 10) {
                    lines[count++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                }

                lastSpace = i;
            }
        }

        // The tail after the last break gets the same width check before it becomes the final
        // line.
        if (font.stringWidth(text.substring(lineStart, text.length() - 1)) >= width) {
            lines[count++] = text.substring(lineStart, lastSpace);
            lineStart = lastSpace;
        }

        lines[count++] = text.substring(lineStart);
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    private void drawMessageScreen(Graphics g) {
        this.drawScene(g);
        this.drawHud(g);
        drawPanel(6, g);
        // Anchor 20 is TOP|LEFT. The 36 used for strings below is BOTTOM|LEFT, so their y values
        // are baselines.
        g.drawImage(images[23 + gameState[18]], (176 - images[23 + gameState[18]].getWidth()) / 2, 50, 20);
        g.setFont(smallFont);
        g.setColor(255, 255, 255);
        // Each message id owns three consecutive entries from 64, with the title first and the
        // body second. For example, gameState[18] = 2 uses title 70 and body 71.
        String[] lines = wrapText(messages[64 + gameState[18] * 3 + 1], 150, smallFont);

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], (176 - smallFont.stringWidth(lines[i])) / 2,
                         75 + images[23 + gameState[18]].getHeight() + i * (smallFont.getHeight() + 2), 36);
        }

        g.setFont(bigFont);
        g.setColor(0, 0, 255);
        lines = wrapText(messages[64 + gameState[18] * 3], 150, bigFont);

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], (176 - bigFont.stringWidth(lines[i])) / 2, 30 + i * (bigFont.getHeight() + 2), 36);
        }

        switch (gameState[23]) {
        case 1:
        case 2:
            g.setColor(44, 250, 3);
            // Modes 1 and 2 pick the pairs 118/119 and 120/121.
            g.drawString(messages[118 + (gameState[23] - 1) * 2],
                         centerTextX(messages[118 + (gameState[23] - 1) * 2], g), 150, 36);
            g.drawString(messages[119 + (gameState[23] - 1) * 2],
                         centerTextX(messages[119 + (gameState[23] - 1) * 2], g), 170, 36);
            break;
        case 0:
            g.setColor(44, 250, 3);
            g.drawString(messages[122], centerTextX(messages[122], g), 150, 36);

            for (int i = 0; i < 2; ++i) {
                // The choice equal to gameState[28] is drawn white and the other grey.
                if (gameState[28] == i) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(102, 102, 102);
                }

                if (i == 0) {
                    g.drawString(messages[134], (176 - bigFont.stringWidth(messages[134])) / 2 - 35, 180, 36);
                } else {
                    g.drawString(messages[135], (176 - bigFont.stringWidth(messages[135])) / 2 + 35, 180, 36);
                }
            }
        }

    }

    /**
     * Prefixes seven zeros and keeps the last digits characters. zeroPad(42, 4) gives "0042". A
     * number with more digits loses its leading ones, so zeroPad(12345, 3) gives "345".
     */
    private static String zeroPad(int num, int digits) {
        String value;
        return ((value = new StringBuffer().append("0000000").append(num).toString())).substring(value.length() - digits,
                                                                                                value.length());
    }

    private static void setSelection(int a, int b, int c) {
        gameState[65] = a;
        gameState[66] = b;
        gameState[67] = c;
    }

    /**
     * serviceRepaints paints at once, so the bar shows progress while the caller keeps this thread
     * busy loading.
     */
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
        // Skips the fill when max is 0, which would divide by zero. With margin 20 the inner width
        // is 132, so 3 of 6 fills 66 pixels.
        if (gameState[32] != 0) {
            g.fillRect(margin + 2, y + 2, gameState[31] * (176 - margin * 2 - 4) / gameState[32], 20);
        }

    }

    /**
     * Reads a table stored as: one byte for the row count, then for each row one byte for its
     * length followed by that many big-endian ints. Only the first 2200 bytes are read. On failure
     * it returns whatever was built, or null.
     */
    private int[][] loadIntTable(String path) {
        int[][] table = null;
        byte[] buffer = new byte[2200];
        DataInputStream input = null;
        String step = "temp";

        try {
            step = "in";
            input = new DataInputStream(this.getClass().getResourceAsStream(path));
            input.read(buffer);
            step = "num";
            table = new int[buffer[0] & 255][];
            step = "for";
            int pos = 1;

            for (int i = 0; i < (buffer[0] & 255); ++i) {
                step = "num2";
                int subLen = buffer[pos] & 255;
                ++pos;
                step = "array";
                table[i] = new int[subLen];

                for (int j = 0; j < subLen; ++j) {
                    step = "array = ";
                    table[i][j] = readInt(pos, buffer);
                    pos += 4;
                }
            }
        } catch (Exception e) {
            step = new StringBuffer().append("getNum:").append(step).toString();
            System.out.println(new StringBuffer().append("getNumericArray2 exception: ").append(e).toString());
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
            // The mask covers bits 10 to 17. Only when that field equals exactly 1 (1024) is the
            // second label left out.
            if ((gameState[19] & 261120) == 1024) {
                setMessage(messages[171], null);
            } else {
                setMessage(messages[171], messages[172]);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("setMapSoftLabel prob: ").append(e).toString());
        }

    }

    private static int getFlagBit() {
        return saveData[0] == 0 ? 0 : 1;
    }

    /**
     * Opens or creates the store. An empty store gets a zero-filled record of size bytes, so that
     * record 1 exists for saveRecordData. If anything fails, the zero-filled buffer is returned.
     */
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
            System.out.println(new StringBuffer().append("getRecordStoreData exception: ").append(e).toString());
        }

        return data;
    }

    /**
     * Opens without creating and overwrites record 1, so loadRecordData must have run first.
     * Failures are silently dropped.
     */
    private static void saveRecordData(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
        }
    }

    private void applyPendingScene() {
        // -1 means nothing is pending. It is reset after handling so each selection applies once.
        if (lastSelection != -1) {
            switch (lastSelection) {
            case 0:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 57;
                gameState[1] = 0;
                gameState[28] = 0;
                setSelection(172, 162, 5);
                bonusValues[0] = 0;
                setMessage(messages[170], null);
                break;
            case 1:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 66;
                setSelection(175, -1, -1);
                bonusValues[0] = 2;
                bonusValues[1] = 0;
                bonusValues[2] = 0;
                bonusValues[4] = 253;
                bonusValues[5] = 254;
                gameState[1] = 0;
                gameState[28] = 0;
                setMessage(messages[168], " ");
                break;
            case 2:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 52;
                gameState[1] = 0;
                setSelection(-1, -1, -1);
                bonusValues[0] = 0;
                ++gameState[2];
                setMessage(messages[170], null);
                break;
            case 3:
                quitRequested = false;
                actionPending = false;
                gameState[0] = 52;
                gameState[1] = 1;
                setSelection(-1, -1, -1);
                bonusValues[0] = 0;
                ++gameState[2];
                setMessage(messages[170], null);
                break;
            case 4:
                applyCameraPreset();
            }

            lastSelection = -1;
        }
    }

    private void tickTimers() {
        if (gameState[0] == 7 || gameState[0] == 13 || gameState[0] == 18) {
            // Counter capped at 59999.
            if (gameState[40] < 59999) {
                ++gameState[40];
            }

            // Once gameState[52] reaches 2, gameState[53] counts down one per tick. At zero the
            // current screen is kept in pendingScene and play switches to screen 22.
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
                    setMessage(null, null);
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

    private static void writeInt2(int value, int off, byte[] buf) {
        for (int i = 0; i < 4; ++i) {
            buf[off + i] = (byte) (value >>> (3 - i) * 8 & 255);
        }

    }

    private static void writeLong(long value, int off, byte[] buf) {
        for (int i = 0; i < 8; ++i) {
            buf[off + i] = (byte) ((int) (value >>> (7 - i) * 8 & 255L));
        }

    }

    /**
     * Masking each byte with 255 stops sign extension. Without it, byte 0xFF would become -1 and
     * overwrite the higher bits.
     */
    private static short readShort(int off, byte[] buf) {
        short value = 0;

        for (int i = 0; i < 2; ++i) {
            value = (short) (value | (short) ((short) buf[off + i] & 255) << (1 - i) * 8);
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
            value |= ((long) buf[off + i] & 255L) << (7 - i) * 8;
        }

        return value;
    }

    /**
     * Busy-waits, so the calling thread stays occupied for the whole delay. It returns once the
     * clock passes start + delayMs.
     */
    private static void waitMillis(int delayMs) {
        long currentMillis = Math.abs(System.currentTimeMillis());

        // Busy-wait until the delay has passed
        while (currentMillis >= Math.abs(System.currentTimeMillis()) - (long) delayMs) {
            ;
        }

    }

    private void startMusic(String res) {
        // Only one player is kept. The old one is stopped and closed first.
        if (this.player != null) {
            this.releaseMusic();
        }

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(res), "Audio/midi");
            // Controls such as VolumeControl are only available once the player is realized, so
            // setVolume must follow realize.
            this.player.realize();
            this.setVolume(100);
            this.player.prefetch();
            this.player.getControl("MIDIControl");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("playSong ").append(e).toString());
        }

    }

    private boolean isPrefetched() {
        // 300 is Player.PREFETCHED. start is only attempted from that state.
        return this.player.getState() == 300;
    }

    private void playMusic(int times) {
        if (this.player == null) {
            return;
        }

        try {
            // A loop count of -1 repeats without end.
            this.player.setLoopCount(times);
            if (this.isPrefetched()) {
                this.player.start();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("play ").append(e).toString());
        }

    }

    private void stopMusic() {
        if (this.player == null) {
            return;
        }

        // 400 is Player.STARTED. stop is only called while playing.
        if (this.player.getState() == 400) {
            try {
                this.player.stop();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("soundStop ").append(e).toString());
            }
        }

    }

    private void releaseMusic() {
        try {
            if (this.player != null) {
                this.stopMusic();

                // Waits for the player to leave STARTED before closing it.
                while (this.player.getState() == 400) {
                    ;
                }

                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("destroySound ").append(e).toString());
        }

    }

    private void setVolume(int vol) {
        VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
        // 100 is the top of VolumeControl's 0 to 100 range.
        vc.setLevel(vol);
    }

    private synchronized void selectMusic(int song) {
        // The song is remembered even with sound off (settings[0] != 0), so showNotify can resume
        // it later.
        if (song > -1 && song < 4) {
            this.currentBgm = song;
        }

        if (settings[0] == 0 && song > -1 && song < 4) {
            try {
                for (int i = 0; i < 4; ++i) {
                    this.stopMusic();
                }

                // Song 2 is recorded but never started here.
                if (song > -1 && song != 2) {
                    this.startMusic(this.bgmFiles[song]);
                    // Songs 0 and 1 loop forever. Song 3 plays once.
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

    /**
     * Unlike consumeKey, this leaves the key set, so it stays true on every call while the key is
     * held.
     */
    private boolean isKeyLatched(int key) {
        if (this.heldKey == key && this.running2) {
            return true;
        }

        if (this.heldKey == key) {
            return true;
        }

        return false;
    }

    /**
     * Clears the held key so one press is handled only once.
     */
    private boolean consumeKey(int key) {
        if (this.heldKey == key) {
            this.heldKey = 0;
            this.running2 = false;
            return true;
        }
        return false;
    }

    public final void keyPressed(int key) {
        // Only the first key is kept until release. Other keys pressed meanwhile are ignored here.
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
                // A wrong key restarts the sequence. That key does not count as a new first entry,
                // even if it matches the first code.
                this.cheatIndex = 0;
            }
        }

    }

    public final void keyReleased(int key) {
        // Any release clears the held key, whichever key was released.
        this.running2 = false;
        this.heldKey = 0;
    }

    private void triggerShake(int duration) {
        // settings[1] == 0 enables shaking. For example, a duration of 3 gives 300.
        this.shakeAmount = settings[1] == 0 ? duration * 100 : 0;
        this.needsRedraw = true;
    }

    private void updateHoldState() {
        // fadeStep becomes 1 while fadeCount is counting down, and falls back to 0 one call after
        // the count runs out.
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
        // Music resumes only on screens 13, 7 and 35.
        if (settings[0] == 0 && (gameState[0] == 13 || gameState[0] == 7 || gameState[0] == 35)) {
            this.selectMusic(this.currentBgm);
        }

        ++gameState[2];
        this.repaint();
        this.serviceRepaints();
    }
}
