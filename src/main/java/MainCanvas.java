import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Single canvas that paints every screen of the game. gameVars[0] selects the screen, and many
 * other gameVars, flags and timers pick sub-steps and highlighted choices. Layout assumes a
 * 176-pixel-wide screen: a 200-pixel play area plus a 20-pixel soft key bar starting at y 200.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static final int[] keyCodes = {56, 55, 51, 57};
    private boolean cheatToggled = false;
    private Graphics3D g3d = new Graphics3D();
    private int[] levels = {50, 50, 50};
    private int[] valueHolder = {0};
    private boolean showDebugInfo;
    private String debugMessage;
    private String text1;
    private String text2;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Image backgroundTile;
    private Image bottomImage;
    private Image logoImage;
    private boolean optionFlag;
    private int languageId;
    private String[] menuItems;
    private Player player;
    private boolean stateFlag;
    private static int barHeight;
    private static int fadeStep;
    private static CMain app;
    private static Font largeFont;
    private static Font smallFont;
    private static Font tinyFont;
    private static boolean initialized;
    private static Image[] images = new Image[49];
    private static String[] messages;
    private static FigureLayout pose = new FigureLayout();
    private static Effect3D effect3d = new Effect3D(null, 0, false, null);
    private static AffineTrans figureTrans = new AffineTrans();
    private static AffineTrans backgroundTrans = new AffineTrans();
    // gameVars[0] holds the current screen state
    private static int[] gameVars = new int[73];
    private static boolean[] flags = new boolean[13];
    private static byte[] options = new byte[4];
    private static int[] depth = new int[10];
    private static int[] stateTimers = new int[10];
    private static String[] recordTexts = new String[10];
    private static Figure figure;
    private static int effectFlags;
    private static int cameraFlip;
    private static boolean flashFlag;
    private static int subState;
    private static boolean needsRedraw;

    /**
     * Redraws the whole frame on each call. It is not side-effect free: state 20 toggles
     * cameraFlip and the end of the method decrements gameVars[2], so extra repaints change game
     * state. Synchronized on this canvas, so it cannot overlap other synchronized methods of the
     * same instance.
     */
    public final synchronized void paint(Graphics graphics) {
        // Until initialization, fonts, messages and images may be unset, so nothing may be drawn.
        if (!initialized) {
            return;
        }
        if (!needsRedraw) {
            needsRedraw = false;
        }
        graphics.setColor(0, 0, 0);
        // Clears only the 200-pixel play area. The boot states -2 and -1 clear the full 220
        // themselves because they get no soft key bar.
        graphics.fillRect(0, 0, 176, 200);
        // Tile the background behind the menu screens
        if (gameVars[0] >= 35 && gameVars[0] != 74 && gameVars[0] != 76 && gameVars[0] != -2 && gameVars[0] != -1) {
            graphics.drawImage(this.backgroundTile, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 120, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 120, 120, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 0, 120, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 0, 240, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.backgroundTile, 120, 240, Graphics.LEFT | Graphics.TOP);
        }
        switch (gameVars[0]) {
            case -2:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                if (this.menuItems != null) {
                    // Expects menuItems to hold at least five entries. The entry equal to
                    // languageId is drawn yellow. Baselines fall at 20, 60, 100, 140 and 180.
                    for (int menuIdx = 0; menuIdx < 5; menuIdx++) {
                        graphics.setColor(255, 255, 255);
                        graphics.setFont(largeFont);
                        if (this.languageId == menuIdx) {
                            graphics.setColor(255, 255, 0);
                        }
                        graphics.drawString(this.menuItems[menuIdx], centerTextX(this.menuItems[menuIdx], graphics),
                                40 * menuIdx + 20, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;
            case -1:
                try {
                    // The logo is loaded again on every paint in this state. If loading throws,
                    // the fill and draw below are skipped and only the message is logged, leaving
                    // the earlier 200-pixel clear.
                    this.logoImage = Image.createImage("/logo.png");
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 220);
                    // Centres the logo in the 176x200 area; a 100x50 logo lands at (38, 75).
                    graphics.drawImage(this.logoImage, (176 - this.logoImage.getWidth()) / 2, (200 - this.logoImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("paint ").append(e).toString());
                }
                break;
            case 6:
            case 7:
            case 12:
                drawScene(graphics);
                drawHud(graphics);
                // Only state 6 overlays the info panel; states 7 and 12 show just the scene and
                // HUD.
                if (gameVars[0] == 6) {
                    drawPanel(5, graphics);
                    graphics.setFont(smallFont);
                    graphics.setColor(44, 250, 3);
                    // gameVars[52] picks the heading. 0 pairs messages[43] with messages[123 +
                    // gameVars[39]]. 1 pairs messages[45] with zeroPad(gameVars[39] + 1, 2). Any
                    // other value draws no heading.
                    switch (gameVars[52]) {
                        case 0:
                            graphics.drawString(new StringBuffer().append(messages[43]).append(" ").append(messages[123 + gameVars[39]]).toString(), centerTextX(new StringBuffer().append(messages[43]).append(" ").append(messages[123 + gameVars[39]]).toString(), graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawString(new StringBuffer().append(messages[45]).append(" ").append(zeroPad(gameVars[39] + 1, 2)).toString(), centerTextX(new StringBuffer().append(messages[45]).append(" ").append(zeroPad(gameVars[39] + 1, 2)).toString(), graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                            break;
                    }
                    graphics.drawString(messages[44], centerTextX(messages[44], graphics), 125, Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setColor(255, 255, 255);
                break;
            // Uses renderScene rather than drawScene, and has no overlay.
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
                // When gameVars[47] is 7 the scene is drawn without figures. Otherwise scene and
                // figures appear only while gameVars[2] is positive. paint itself counts
                // gameVars[2] down, so after that many frames only the cleared background remains.
                if (gameVars[47] == 7) {
                    drawScene(graphics);
                } else if (gameVars[2] > 0) {
                    drawScene(graphics);
                    drawFigures(flags[7], graphics);
                }
                drawHud(graphics);
                drawPanel(5, graphics);
                // gameVars[1] is the dialog step and gameVars[28] the highlighted option. Step 0
                // shows messages[58 + gameVars[28]] between two arrows.
                switch (gameVars[1]) {
                    case 0:
                        graphics.setFont(smallFont);
                        graphics.setColor(44, 250, 3);
                        graphics.drawString(messages[57], centerTextX(messages[57], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(messages[58 + gameVars[28]], centerTextX(messages[58 + gameVars[28]], graphics), 120, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(this.leftArrowImage, 15, 116, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(this.rightArrowImage, 153, 116, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                    case 2:
                        graphics.setFont(smallFont);
                        graphics.setColor(44, 250, 3);
                        // Step 1 uses messages[13], step 2 uses messages[14].
                        graphics.drawString(messages[13 + gameVars[1] - 1], centerTextX(messages[13 + gameVars[1] - 1], graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        // Two options side by side, shifted 44 pixels left and right of centre.
                        // The one equal to gameVars[28] is white, the other grey (102).
                        for (int index = 0; index < 2; index++) {
                            if (index == gameVars[28]) {
                                graphics.setColor(255, 255, 255);
                            } else {
                                graphics.setColor(102, 102, 102);
                            }
                            graphics.drawString(index == 0 ? messages[132] : messages[133], index == 0 ? centerTextX(messages[132], graphics) - 44 : centerTextX(messages[134], graphics) + 44, 120, Graphics.BOTTOM | Graphics.LEFT);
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
                            if (index == gameVars[28]) {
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
                // flags[7] selects the one-line layout; otherwise messages[52] is added above
                // messages[51].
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
                    if (gameVars[28] == index) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(102, 102, 102);
                    }
                    graphics.drawString(index == 0 ? messages[134] : messages[135], index == 0 ? centerTextX(messages[134], graphics) - 44 : centerTextX(messages[135], graphics) + 44, 120, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 17:
                drawHud(graphics);
                drawBoard(graphics);
                break;
            case 18:
                drawMessageScreen(graphics);
                break;
            case 19:
                if (gameVars[47] == 7) {
                    drawScene(graphics);
                } else {
                    if (gameVars[2] > 0) {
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
                // State 20 is timed by stateTimers[0]. Below 230 the scene part is drawn, and the
                // figure only up to 202; from 230 on the play area stays black.
                if (stateTimers[0] < 230) {
                    // effectFlags bits: 1 blanks to black, 2 replaces the scene with white, and 8
                    // toggles cameraFlip and draws the background each frame.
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
                        // Projection centre (88, 100) is the middle of the 176x200 play area.
                        // Perspective uses near 100, far 10000 and angle 500.
                        pose.setCenter(88, 100);
                        pose.setPerspective(100, 10000, 500);
                        if ((effectFlags & 8) != 0) {
                            // Toggled once per painted frame, so the flip alternates with every
                            // repaint, not with elapsed time.
                            cameraFlip ^= 1;
                            pose.setAffineTrans(backgroundTrans);
                            drawBackground(graphics);
                        }
                        if (stateTimers[0] <= 202) {
                            // m23 is the figure's z translation. As depth[0] grows the figure
                            // moves nearer: depth 0 gives z 1000, depth 400 gives z 600.
                            figureTrans.m23 = 1000 - depth[0];
                            pose.setAffineTrans(figureTrans);
                            // bind, flush and release stay paired within this block, so the
                            // Graphics is released before drawHud draws 2D content on it.
                            this.g3d.bind(graphics);
                            this.g3d.renderFigure(figure, 0, 0, pose, effect3d);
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
                switch (gameVars[52]) {
                    case 0:
                        graphics.drawString(new StringBuffer().append(messages[43]).append(" ").append(messages[123 + gameVars[39]]).toString(), centerTextX(new StringBuffer().append(messages[43]).append(" ").append(messages[123 + gameVars[39]]).toString(), graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.drawString(new StringBuffer().append(messages[45]).append(" ").append(zeroPad(gameVars[39] + 1, 2)).toString(), centerTextX(new StringBuffer().append(messages[45]).append(" ").append(zeroPad(gameVars[39] + 1, 2)).toString(), graphics), 90, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                }
                // With the heading shown (gameVars[52] of 1 or less) the prompt sits lower at 120,
                // otherwise at 100.
                graphics.drawString(messages[46], centerTextX(messages[46], graphics), gameVars[52] <= 1 ? 120 : 100, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 22:
                // Overlays the panel on the screen named by subState (7, 13 or 18). Any other
                // value shows only the panel over the cleared area.
                switch (subState) {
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
                        drawMessageScreen(graphics);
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
                // gameVars[28] indexes the current main menu entry, messages[0] upward, framed by
                // the two arrows.
                graphics.drawString(messages[0 + gameVars[28]], centerTextX(messages[0 + gameVars[28]], graphics), 152, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.leftArrowImage, 5, 146, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.rightArrowImage, 163, 146, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                if (this.cheatToggled) {
                    graphics.drawString(messages[177], centerTextX(messages[177], graphics), 173, Graphics.BOTTOM | Graphics.LEFT);
                }
                // Loaded lazily on first use. While the result stays null nothing is drawn, and
                // loading is tried again on the next paint.
                if (this.bottomImage == null) {
                    this.bottomImage = loadImage(54);
                }
                if (this.bottomImage != null) {
                    graphics.drawImage(this.bottomImage, 38, 190, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 36:
                drawMapFrame(graphics);
                graphics.setFont(tinyFont);
                for (int index = 0; index < 3; index++) {
                    graphics.drawString(messages[6 + index], centerTextX(messages[6 + index], graphics), 75 + (index * 14), Graphics.BOTTOM | Graphics.LEFT);
                }
                for (int index = 0; index < 2; index++) {
                    if (index == gameVars[28]) {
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
                    if (index == gameVars[28]) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(102, 102, 102);
                    }
                    // Row spacing follows the current font height plus 3 pixels, so a larger font
                    // keeps the rows apart.
                    graphics.drawString(messages[10 + index], centerTextX(messages[10 + index], graphics), 100 + (index * (graphics.getFont().getHeight() + 3)), Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 38:
            case 39:
            case 47:
                drawMapFrame(graphics);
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
                // Baseline at 29 plus the font height puts the title inside the filled bar from y
                // 29 to 56, for fonts up to 27 pixels tall.
                graphics.drawString(gameVars[0] == 40 ? messages[16] : messages[17], centerTextX(gameVars[0] == 40 ? messages[16] : messages[17], graphics), 29 + smallFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                // recordTexts 0-4 are labels whose " :" suffix ends at x 88. Entries 5-9 are the
                // matching values starting at x 90. Rows sit at 75, then 75 + 2h up to 75 + 5h for
                // font height h; with h = 12 that is 75, 99, 111, 123, 135.
                if (recordTexts[0] != null) {
                    graphics.drawString(new StringBuffer().append(recordTexts[0]).append(" :").toString(), 88 - tinyFont.stringWidth(new StringBuffer().append(recordTexts[0]).append(" :").toString()), 75, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[1] != null) {
                    graphics.drawString(new StringBuffer().append(recordTexts[1]).append(" :").toString(), 88 - tinyFont.stringWidth(new StringBuffer().append(recordTexts[1]).append(" :").toString()), 75 + (tinyFont.getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[2] != null) {
                    graphics.drawString(new StringBuffer().append(recordTexts[2]).append(" :").toString(), 88 - tinyFont.stringWidth(new StringBuffer().append(recordTexts[2]).append(" :").toString()), 75 + (tinyFont.getHeight() * 3), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[3] != null) {
                    graphics.drawString(new StringBuffer().append(recordTexts[3]).append(" :").toString(), 88 - tinyFont.stringWidth(new StringBuffer().append(recordTexts[3]).append(" :").toString()), 75 + (tinyFont.getHeight() * 4), Graphics.BOTTOM | Graphics.LEFT);
                }
                if (recordTexts[4] != null) {
                    graphics.drawString(new StringBuffer().append(recordTexts[4]).append(" :").toString(), 88 - tinyFont.stringWidth(new StringBuffer().append(recordTexts[4]).append(" :").toString()), 75 + (tinyFont.getHeight() * 5), Graphics.BOTTOM | Graphics.LEFT);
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
                // Four yellow copies offset by one pixel, then a white copy on top, give outlined
                // text.
                if (flashFlag) {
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
                graphics.drawImage(images[40], (176 - images[31].getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(tinyFont);
                graphics.setColor(255, 255, 255);
                // Wrapped to 150 pixels so each centred line keeps a margin inside the 176-pixel
                // width.
                String[] wrappedValueInfo = wrapText(messages[116], 150, tinyFont);
                for (int k = 0; k < wrappedValueInfo.length; k++) {
                    graphics.drawString(wrappedValueInfo[k], (176 - tinyFont.stringWidth(wrappedValueInfo[k])) / 2, 75 + images[31].getHeight() + (k * (tinyFont.getHeight() + 2)), Graphics.BOTTOM | Graphics.LEFT);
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
                drawMapFrame(graphics);
                graphics.setFont(smallFont);
                graphics.setColor(44, 250, 3);
                graphics.drawString(messages[27], centerTextX(messages[27], graphics), 131, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 51:
                graphics.setFont(tinyFont);
                graphics.setColor(0, 0, 0);
                // The black band is centred vertically on y 100; a barHeight of 40 covers y 80 to
                // 120.
                if (barHeight > 0) {
                    graphics.fillRect(0, 100 - (barHeight / 2), 176, barHeight);
                }
                // fadeStep 0-4 gives grey levels 0, 50, 100, 150, 200; 5 and above give full
                // white.
                if (fadeStep < 5) {
                    graphics.setColor(fadeStep * 50, fadeStep * 50, fadeStep * 50);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                // Steps come in pairs sharing one text block: 1-2 one line, 3-4 four lines, 5-6
                // three lines, 7-8 two lines. Other steps draw no text.
                switch (gameVars[1]) {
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
                if (gameVars[28] == 0) {
                    graphics.setColor(255, 255, 255);
                    // options[0] and options[1] offset into the texts from messages[132]. Values
                    // are right-aligned to x 166, and the row equal to gameVars[28] is white.
                    graphics.drawString(messages[132 + options[0]], 166 - graphics.getFont().stringWidth(messages[132 + options[0]]), 78, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(102, 102, 102);
                    graphics.drawString(messages[132 + options[1]], 166 - graphics.getFont().stringWidth(messages[132 + options[1]]), 110, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.setColor(102, 102, 102);
                    graphics.drawString(messages[132 + options[0]], 166 - graphics.getFont().stringWidth(messages[132 + options[0]]), 78, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(messages[132 + options[1]], 166 - graphics.getFont().stringWidth(messages[132 + options[1]]), 110, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 54:
                graphics.setFont(tinyFont);
                // Only pages 0 and 1 draw anything.
                if (gameVars[1] == 0 || gameVars[1] == 1) {
                    graphics.setColor(44, 250, 3);
                    graphics.drawString(messages[157], centerTextX(messages[157], graphics), 20, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    graphics.setColor(44, 250, 3);
                    graphics.drawString(messages[155 + gameVars[1]], centerTextX(messages[155 + gameVars[1]], graphics), 40, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    for (int index = 0; index < 5; index++) {
                        graphics.setColor(174, 255, 94);
                        graphics.drawString(messages[138 + index], centerTextX(messages[138 + index], graphics), 60 + (index * 30), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.setColor(255, 255, 255);
                        // Value texts go five per page: page 0 uses messages[145..149], page 1
                        // uses messages[150..154].
                        graphics.drawString(messages[145 + index + (gameVars[1] * 5)], centerTextX(messages[145 + index + (gameVars[1] * 5)], graphics), 75 + (index * 30), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    graphics.drawImage(this.leftArrowImage, 20, 36, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(this.rightArrowImage, 148, 36, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 74:
                if (gameVars[2] == 0) {
                }
                break;
            case 75:
                if (gameVars[2] == 0) {
                }
                break;
            case 76:
                if (gameVars[2] == 0) {
                }
                break;
            case 77:
                // app must be a MIDlet subclass or the cast throws. The name and version
                // attributes are expected to be present, since the name goes straight to
                // stringWidth.
                String midletName = ((MIDlet) app).getAppProperty("MIDlet-Name");
                String midletVersion = ((MIDlet) app).getAppProperty("MIDlet-Version");
                graphics.setFont(smallFont);
                graphics.setColor(255, 255, 255);
                graphics.drawString(midletName, (176 - graphics.getFont().stringWidth(midletName)) / 2, 66, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(new StringBuffer().append(messages[179]).append(" ").append(midletVersion).toString(), (176 - graphics.getFont().stringWidth(new StringBuffer().append(messages[179]).append(" ").append(midletVersion).toString())) / 2, 66 + (graphics.getFont().getHeight() * 2), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("EXAMPLE SOFT", (176 - graphics.getFont().stringWidth("EXAMPLE SOFT")) / 2, 66 + (graphics.getFont().getHeight() * 4), Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
        // Subtracting the translate offset keeps the debug lines at fixed screen positions even
        // when the Graphics origin has been moved.
        if (this.showDebugInfo) {
            graphics.setColor(255, 0, 255);
            if (this.debugMessage != null) {
                graphics.drawString(this.debugMessage, 10, 185 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(new StringBuffer().append("MEM - Total : ").append(Runtime.getRuntime().totalMemory() / 1024L).toString(), 10, 200 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("Used : ").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).toString(), 10, 215 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("Free Mem: ").append(Runtime.getRuntime().freeMemory() / 1024L).toString(), 10, 230 - graphics.getTranslateY(), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(255, 0, 255);
        // Soft key bar at the bottom of the screen
        if (gameVars[0] != -2 && gameVars[0] != -1) {
            graphics.setFont(smallFont);
            graphics.setColor(31, 30, 35);
            graphics.fillRect(0, 200, 176, 20);
            graphics.setColor(255, 255, 255);
            if (this.text1 != null) {
                graphics.drawString(this.text1, 1, 220, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (this.text2 != null) {
                graphics.drawString(this.text2, 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // gameVars[2] is a countdown in painted frames, not in time. It stops at 0, and only
            // frames that draw the soft key bar advance it.
            if (gameVars[2] > 0) {
                gameVars[2]--;
            }
        }
    }

}
