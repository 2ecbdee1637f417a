import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] keyCodes = {56, 55, 51, 57};
    private Graphics3D g3d = new Graphics3D();
    private int[] dotIndex = {50, 50, 50};
    private int[] alpha = {0};
    private String msgString;
    private String msgString2;
    private Image loading_image;
    private Image cachedImage;
    private boolean flag_pause;
    private Player player;
    private static int mNowPush;
    private static int mLastPush;
    private static CMain app;
    private static Font shadowFont;
    static private Image[] images = new Image[49];
    static private String messages[];
    static FigureLayout figureLayout = new FigureLayout();
    static Effect3D effect3D = new Effect3D(null, 0, false, null);
    static AffineTrans at1 = new AffineTrans();
    static AffineTrans at2 = new AffineTrans();
    static Texture texDino, texItem;
    private static int[][] mEnemyPrimitivesTr = new int[10][12];
    private static int[][] enemyTexCoords = new int[10][8];
    static final int[][] VSIZ = new int[10][12];
    static final int[][] VCOL = new int[10][8];
    static int[] globalVariableList = new int[73];
    static boolean[] global = new boolean[13];
    static byte saveData[] = new byte[448];
    static int activeSlots2[] = new int[10];
    private static int[] enemyTypes = new int[10];
    private static int dinoX[] = new int[10];
    private static int dinoY[] = new int[10];
    private static int dinoZ[] = new int[10];
    private static int[] actionSet = new int[10];
    private static int[] animCol = new int[10];
    private static int[] spawnState = new int[10];
    private static int hp[] = new int[10];
    private static int[][] mEnemyPrimitivesVt = new int[10][4];
    private static boolean activeSlots[] = new boolean[10];
    private static int animStep[] = new int[10];
    private static int[] mLaserCounter = new int[6];
    private static int[][] VTR;
    private static int[][][] dinoBmpInfos = new int[10][][];
    private static int[][][] dinoAnimes = new int[10][][];
    private static Figure enFigure;
    private static Figure unitFigure;
    private static int bgWidth;
    private static int bgHeight;
    private static int bgMirror;
    private static String timeString;

    private final void handleInput2() {
        // left or 4
        if (consumeKey(-3) || consumeKey(52)) {
            selectMusic(11);

            globalVariableList[28]--;
            // Moving left wraps 0 to 5, and moving right wraps 5 to 0. Either way entry 1 is
            // stepped over when saveData[0] is 0.
            if (globalVariableList[28] < 0) {
                globalVariableList[28] = 5;
            }

            // entry 1 is skipped while saveData[0] is 0
            if (globalVariableList[28] == 1) {
                if (saveData[0] == 0) {
                    globalVariableList[28]--;
                    return;
                }
            }

            return;
        }

        // right or 6
        if (consumeKey(-4) || consumeKey(54)) {
            globalVariableList[28] = ++globalVariableList[28] % 6;
            if (globalVariableList[28] == 1) {
                if (saveData[0] == 0) {
                    globalVariableList[28]++;
                    return;
                }
            }

            return;
        }

        // fire or 5
        if (consumeKey(-5) || consumeKey(53)) {
            selectMusic(12);

            switch (globalVariableList[28]) {
                case 0:

                    if (saveData[0] != 0) {
                        globalVariableList[0] = 36;
                    } else {
                        // [47] keeps the state to return to from state 37.
                        globalVariableList[47] = globalVariableList[0];
                        globalVariableList[0] = 37;
                        setMessage(messages[170], null);
                    }

                    globalVariableList[52] = 0;
                    globalVariableList[28] = 1;
                    globalVariableList[2]++;
                    break;

                case 1:

                    globalVariableList[0] = 39;
                    globalVariableList[52] = 0;
                    globalVariableList[2]++;
                    startProgress(22 + images.length - 1);
                    setMessage(null, null);

                    break;

                case 2:

                    globalVariableList[47] = globalVariableList[0];
                    globalVariableList[0] = 37;
                    // [52] = 1 switches the HUD header to the numbered-level form read by drawHud.
                    globalVariableList[52] = 1;
                    // Clearing saveData[0] also hides menu entry 1 until it is set again.
                    saveData[0] = 0;

                    globalVariableList[39] = 0;
                    globalVariableList[28] = 1;
                    globalVariableList[2]++;
                    setMessage(messages[170], null);
                    break;

                case 3:

                    globalVariableList[0] = 53;
                    globalVariableList[1] = 0;
                    globalVariableList[2]++;
                    globalVariableList[28] = 0;
                    GameCanvas.setSelection(6, 16, 2);
                    setMessage(messages[170], null);
                    break;

                case 4:

                    globalVariableList[0] = 54;
                    globalVariableList[1] = 0;
                    globalVariableList[2]++;
                    globalVariableList[28] = 0;
                    setMessage(messages[170], null);
                    break;

                case 5:

                    globalVariableList[0] = 77;
                    globalVariableList[1] = 0;
                    globalVariableList[2]++;
                    globalVariableList[28] = 0;
                    setMessage(messages[170], null);

                    break;
            }

            return;
        }

        if (consumeKey(-7)) {
            app.notifyDestroyed();
        }
    }

    private final void setMessage(String msgString, String msgString2) {
        this.msgString = msgString;
        this.msgString2 = msgString2;
    }

    // x at which the text is centred on the 176 pixel wide screen
    private static int centerX(String s, Graphics g) {
        return (176 - g.getFont().stringWidth(s)) / 2;
    }

    private final void drawHud(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(148, 192, 85, 26);
        g.fillRect(148, 219, 85, 13);

        g.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(images[41], 143, 172, Graphics.TOP | Graphics.LEFT);
        // This image is right-aligned to x 143, against images[41].
        g.drawImage(images[33 + globalVariableList[14]], 143 - images[33 + globalVariableList[14]].getWidth(), 172, Graphics.TOP | Graphics.LEFT);

        g.setFont(shadowFont);

        g.setColor(0xffffff);
        // Messages are laid out three per [14] value, starting at 94.
        g.drawString(messages[94 + (globalVariableList[14] * 3)], 4, 200, Graphics.BOTTOM | Graphics.LEFT);

        g.setColor(0x000000);

        g.setColor(0xffffff);
        g.drawString("" + globalVariableList[13], 78 - shadowFont.stringWidth("" + globalVariableList[13]), 15, Graphics.BOTTOM | Graphics.LEFT);

        // [52] picks the header: 0 is a named entry, 1 is a numbered level, anything else is the
        // countdown.
        if ((globalVariableList[52]) == 0) {
            String s = messages[43] + " " + messages[123 + globalVariableList[39]];
            g.drawString(s, 98 + ((77 - shadowFont.stringWidth(s)) / 2), 15, Graphics.BOTTOM | Graphics.LEFT);
        } else if ((globalVariableList[52]) == 1) {
            // Level numbers are shown 1-based, zero-padded to two digits.
            g.drawString(messages[20] + " " + zeroPad(globalVariableList[39] + 1, 2), 98 + ((77 - shadowFont.stringWidth(messages[20] + " " + zeroPad(globalVariableList[39] + 1, 2))) / 2), 15, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(154, 4, 76, 14);

            // The timer turns yellow under 1800 units and red under 600.
            if (globalVariableList[53] >= 1800) {
                g.setColor(255, 255, 255);
            } else if (globalVariableList[53] >= 600) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }

            // [53] counts 600 per minute on this display. For example, 1234 gives minutes 2 and
            // remainder 34, padded to 034 and cut to 03, so it shows 02'03.
            timeString = zeroPad(globalVariableList[53] / 600, 2) + "'" + zeroPad(globalVariableList[53] % 600, 3).substring(0, 2);

            g.drawString(timeString, 154 + ((76 - shadowFont.stringWidth(timeString)) >> 1), 17, Graphics.BOTTOM | Graphics.LEFT);
        }

        if ((globalVariableList[11]) > 0) {
            // Both gauges grow upward from y 158 and are cut from images[22]: this one from column
            // 8, the other from column 0. drawRegion throws if the value exceeds the image height.
            g.drawRegion(images[22], 8, 0, 8, (globalVariableList[11]), 0, 1, 158 - globalVariableList[11], Graphics.TOP | Graphics.LEFT);
        }

        if ((globalVariableList[12]) > 0) {
            g.drawRegion(images[22], 0, 0, 8, (globalVariableList[12]), 0, 12, 158 - globalVariableList[12], Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(images[42 + globalVariableList[43]], (176 - images[42 + globalVariableList[43]].getWidth()) / 2, 3, Graphics.TOP | Graphics.LEFT);

        // Bit 8 and bit 0 of [19] each control one icon.
        if ((((globalVariableList[19]) >>> 8) & 1) == 1) {
            g.drawImage(images[46], 160, 119, Graphics.TOP | Graphics.LEFT);
        }

        if ((((globalVariableList[19]) >>> 0) & 1) == 1) {
            g.drawImage(images[47], 160, 143, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(31, 30, 35);
    }

    private void drawScene(boolean isSquare, Graphics g) {
        int underAttack = globalVariableList[0] != 13 ? 0 : 1;

        figureLayout.setCenter(88, 100);

        // isSquare selects the multi-slot billboard pass with a wider view value. Otherwise only
        // slot 0 is drawn as a figure.
        figureLayout.setPerspective(100, 10000, (isSquare) ? 1024 : 500);

        figureLayout.setAffineTrans(at1);

        if (!isSquare) {
            if (animStep[0] != -1) {
                if (global[11]) {
                    drawShadow(0, g);
                }
            }

            if (spawnState[0] >= 1) {
                at1.m03 = dinoX[0];
                at1.m13 = dinoY[0];
                // The figure sits 500 units ahead of the camera in unit mode and 1000 otherwise,
                // and moves closer as dinoZ grows.
                at1.m23 = ((global[11]) ? 500 : 1000) + (dinoZ[0] * -1);
                figureLayout.setAffineTrans(at1);

                if (activeSlots[0]) {
                    g3d.bind(g);

                    g3d.renderFigure((global[11]) ? unitFigure : enFigure, 0, 0, figureLayout, effect3D);

                    g3d.flush();

                    g3d.release(g);
                }

                figureLayout.setAffineTrans(at2);

                drawDamage(isSquare, 0, g);
            }
        } else {
            // Slots are drawn in sorted order through activeSlots2, where -1 marks an empty entry.
            sortUnitsByDepth();

            for (int i = 0; i < activeSlots2.length; i++) {
                if (activeSlots2[i] != -1) {
                    if (animStep[activeSlots2[i]] != -1) {
                        drawShadow(activeSlots2[i], g);
                    }
                    if (spawnState[activeSlots2[i]] >= 1) {
                        if (activeSlots[activeSlots2[i]]) {
                            g3d.bind(g);
                            g3d.renderPrimitives((enemyTypes[activeSlots2[i]] == 9) ? texDino : texItem, 0, 0, figureLayout, effect3D, 67121168, 1, mEnemyPrimitivesTr[activeSlots2[i]], dotIndex, enemyTexCoords[activeSlots2[i]], alpha);
                            g3d.flush();
                            g3d.release(g);

                            drawDamage(isSquare, i, g);
                        }
                    }
                }
            }
        }

        if (mLaserCounter[0] > 0) {
            if (mLaserCounter[1] == 1) {
                if (underAttack != 0) {
                    mLaserCounter[0]--;
                }
            }
        }

        if (!isSquare) {
            g.setColor(0x000000);
            g.fillRect(37, 25, 102, 6);
            g.setColor(0xff0000);

            // The max-HP check prevents a division by zero. The bar is 100 pixels at full HP, so
            // 30 of 120 gives 25, inside a 102-pixel black frame.
            if (globalVariableList[55] > 0) {
                if (hp[0] > 0) {
                    g.fillRect(38, 26, (hp[0] * 100) / globalVariableList[55], 4);
                }
            }
        }

        g.drawImage(images[6 + globalVariableList[14]], globalVariableList[34], globalVariableList[35], Graphics.TOP | Graphics.LEFT);

        // images[48] is centred in the 176×200 area while gauge [12] is below VTR's entry for the
        // current [14].
        if (((globalVariableList[12]) - VTR[globalVariableList[14]][1]) < 0) {
            g.drawImage(images[48], (176 - images[48].getWidth()) / 2, (200 - images[48].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void updateSpriteQuad(int i) {
        // The low byte of the animation entry selects the frame in dinoBmpInfos. frameInfo holds
        // u, v, width and height in texels.
        int iAnim = dinoAnimes[enemyTypes[i]][actionSet[i]][animCol[i]] & 0x00ff;
        int[] frameInfo = dinoBmpInfos[enemyTypes[i]][iAnim];

        // The quad is 4×frame size in world units, centred on dinoX, and spans dinoY to
        // dinoY+4·height. A 20-texel frame at x 0 spans -40..40.
        int left = dinoX[i] - ((frameInfo[2] * 4) >> 1);
        mEnemyPrimitivesTr[i][0] = left;
        mEnemyPrimitivesTr[i][1] = dinoY[i] + frameInfo[3] * 4;
        mEnemyPrimitivesTr[i][2] = dinoZ[i];
        mEnemyPrimitivesTr[i][3] = left + frameInfo[2] * 4;
        mEnemyPrimitivesTr[i][4] = dinoY[i] + frameInfo[3] * 4;
        mEnemyPrimitivesTr[i][5] = dinoZ[i];
        mEnemyPrimitivesTr[i][6] = left + frameInfo[2] * 4;
        mEnemyPrimitivesTr[i][7] = dinoY[i];
        mEnemyPrimitivesTr[i][8] = dinoZ[i];
        mEnemyPrimitivesTr[i][9] = left;
        mEnemyPrimitivesTr[i][10] = dinoY[i];
        mEnemyPrimitivesTr[i][11] = dinoZ[i];

        projectBounds(
                mEnemyPrimitivesTr[i],
                mEnemyPrimitivesVt[i],
                -120
        );

        enemyTexCoords[i][0] = frameInfo[0];
        enemyTexCoords[i][1] = frameInfo[1];
        // Texture coordinates are inclusive, so the far edge is start + size - 1.
        enemyTexCoords[i][2] = frameInfo[0] + frameInfo[2] - 1;
        enemyTexCoords[i][3] = frameInfo[1];
        enemyTexCoords[i][4] = frameInfo[0] + frameInfo[2] - 1;
        enemyTexCoords[i][5] = frameInfo[1] + frameInfo[3] - 1;
        enemyTexCoords[i][6] = frameInfo[0];
        enemyTexCoords[i][7] = frameInfo[1] + frameInfo[3] - 1;

        // bit 8 of the animation entry mirrors the frame horizontally
        if ((dinoAnimes[enemyTypes[i]][actionSet[i]][animCol[i]] & 0x0100) != 0) {
            int w1 = enemyTexCoords[i][0];

            enemyTexCoords[i][0] = enemyTexCoords[i][2];
            enemyTexCoords[i][2] = w1;

            w1 = enemyTexCoords[i][4];

            enemyTexCoords[i][4] = enemyTexCoords[i][6];
            enemyTexCoords[i][6] = w1;
        }
    }

    private void drawShadow(int index, Graphics g) {
        int shadowWidth = 0;
        // The sound plays only on the first shadow step.
        if (animStep[index] == 0) {
            selectMusic(7);
        }

        // The divisor goes 4,3,2,1,1,2,3,4, so the shadow grows to full size and shrinks back. It
        // is never 0 while animStep stays within 0..7, which is the only range callers pass in.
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

        // Frame sizes are in texels and scaled by 4 into world units. A 20-texel-wide frame gives
        // 80 at steps 3 and 4 and 20 at steps 0 and 7.
        int length = (dinoBmpInfos[enemyTypes[index]][0][2] * 4) / shadowWidth;
        int width = ((dinoBmpInfos[enemyTypes[index]][0][3] * 4) / shadowWidth) + 40;

        int x = dinoX[index] - (length >>> 1);
        int y = (dinoY[index] + ((dinoBmpInfos[enemyTypes[index]][0][3] * 4) >>> 1)) + (width >>> 1);

        // Type 7 has its shadow moved 150 units toward lower y.
        if (enemyTypes[index] == 7) {
            y -= 150;
        }

        // VSIZ and VCOL are per-slot scratch rows. Row 0 is shared with drawBackground, which is
        // fine because each call renders straight after filling it.
        VSIZ[index][0] = x;
        VSIZ[index][1] = y;
        VSIZ[index][3] = VSIZ[index][0] + length;
        VSIZ[index][4] = VSIZ[index][1];
        VSIZ[index][6] = VSIZ[index][3];
        VSIZ[index][7] = VSIZ[index][1] - width;
        VSIZ[index][9] = VSIZ[index][0];
        VSIZ[index][10] = VSIZ[index][7];

        if (global[7]) {
            VSIZ[index][2] = dinoZ[index];
            VSIZ[index][5] = dinoZ[index];
            VSIZ[index][8] = dinoZ[index];
            VSIZ[index][11] = dinoZ[index];
        } else {
            // Without global[7], the shadow is offset by the same 500/1000 depth that drawScene
            // applies to the figure.
            VSIZ[index][2] = dinoZ[index] - ((global[11]) ? 500 : 1000);
            VSIZ[index][5] = dinoZ[index] - ((global[11]) ? 500 : 1000);
            VSIZ[index][8] = dinoZ[index] - ((global[11]) ? 500 : 1000);
            VSIZ[index][11] = dinoZ[index] - ((global[11]) ? 500 : 1000);
        }

        // The shadow always uses the fixed texel rectangle 226..255 by 209..247 of texDino.
        VCOL[index][0] = 226;
        VCOL[index][1] = 209;
        VCOL[index][2] = 255;
        VCOL[index][3] = 209;
        VCOL[index][4] = 255;
        VCOL[index][5] = 247;
        VCOL[index][6] = 226;
        VCOL[index][7] = 247;

        g3d.bind(g);

        g3d.renderPrimitives(texDino, 0, 0, figureLayout, effect3D, 67121168, 1, VSIZ[index], dotIndex, VCOL[index], alpha);

        g3d.flush();

        g3d.release(g);

        // animStep runs 0 to 7 and then parks at -1, which callers treat as done. The slot becomes
        // drawable (spawnState 1) once step 3 has been rendered.
        animStep[index]++;
        if (animStep[index] == 4) {
            spawnState[index] = 1;
        }

        if (animStep[index] > 7) {
            animStep[index] = -1;
        }
    }

    private void drawBackground(Graphics g) {
        // The background quad is bgWidth by bgHeight, centred on the origin at depth 0.
        VSIZ[0][0] = -(bgWidth >> 1);
        VSIZ[0][1] = bgHeight >> 1;
        VSIZ[0][2] = 0;
        VSIZ[0][3] = VSIZ[0][0] + bgWidth;
        VSIZ[0][4] = VSIZ[0][1];
        VSIZ[0][5] = 0;
        VSIZ[0][6] = VSIZ[0][3];
        VSIZ[0][7] = VSIZ[0][1] - bgHeight;
        VSIZ[0][8] = 0;
        VSIZ[0][9] = VSIZ[0][0];
        VSIZ[0][10] = VSIZ[0][7];
        VSIZ[0][11] = 0;

        // A nonzero bgMirror swaps the u coordinates to flip the background horizontally.
        if (bgMirror == 0) {
            VCOL[0][6] = VCOL[0][0] = 226;
            VCOL[0][2] = VCOL[0][4] = 255;
        } else {
            VCOL[0][6] = VCOL[0][0] = 255;
            VCOL[0][2] = VCOL[0][4] = 226;
        }

        VCOL[0][1] = VCOL[0][3] = 209;
        VCOL[0][5] = VCOL[0][7] = 250;

        g3d.bind(g);

        g3d.renderPrimitives(texDino, 0, 0, figureLayout, effect3D, 67121168, 1, VSIZ[0], dotIndex, VCOL[0], alpha);

        g3d.flush();

        g3d.release(g);
    }

    private void drawDamage(boolean isSquare, int index, Graphics g) {
        // mLaserCounter[0] is the frames left and [1] picks who counts down: 0 here, 1 in
        // drawScene. The count only drops while state [0] is 13.
        if ((mLaserCounter[0]) > 0 && mLaserCounter[1] == 0) {
            // In the billboard pass, index is a position in activeSlots2, and only the slot stored
            // in mLaserCounter[2] shows the impact.
            if (!isSquare || mLaserCounter[2] == activeSlots2[index]) {
                try {
                    Image im = loadImage(50);
                    g.drawImage(im, globalVariableList[34], globalVariableList[35], Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    System.out.println("impact loading prob: " + e);
                }

                if (globalVariableList[0] == 13) {
                    mLaserCounter[0]--;
                }
            }
        }
    }
}
