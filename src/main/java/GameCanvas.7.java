import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] cheatKeyCodes = {56, 55, 51, 57};

    private boolean cheatToggled = false;

    private Graphics3D renderer = new Graphics3D();

    private int[] counts = {50, 50, 50};
    private int[] alphaLevels = {0};
    private boolean hasPending;
    private Image overlayImage;
    private static Random random;

    private static FigureLayout layout = new FigureLayout();

    private static Effect3D effect = new Effect3D(null, 0, false, null);

    private static AffineTrans cameraTrans = new AffineTrans();

    private static Texture mainTexture;

    private static int[][] meshVertices = new int[3][];
    private static int[][] indexArrays = new int[3][];
    private static int[] meshPrimCounts = new int[3];

    private static final int[] powersOfTwo = {4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};

    private static int[] gameState = new int[73];
    private static boolean[] flags = new boolean[13];
    private static byte[] saveData = new byte[448];

    private static int[] activeSlots2 = new int[10];
    private static int[] enemyTypes = new int[10];
    private static int[] atkValues = new int[10];
    private static int[] defValues = new int[10];
    private static int[] depth = new int[10];
    private static int[] actionSet = new int[10];
    private static int[] animCol = new int[10];
    private static int[] actionTimers = new int[10];
    private static int[] actionIndices = new int[10];
    private static int[] alive = new int[10];
    private static int[] prevHealthStates = new int[10];
    private static int[] prevAnimIndices = new int[10];
    private static int[] finished_ = new int[10];
    private static int[] attacking_ = new int[10];
    private static boolean[] activeSlots = new boolean[10];

    private static int[][] unitStats;

    private static Figure playerFigure;
    private static ActionTable[] dinoActions = new ActionTable[8];
    private static Figure enemyFigure;

    private static ActionTable[] enemyActions = new ActionTable[8];

    private void updateSlot(int slot) {
        // Each slot is reached through activeSlots2, so all per-unit arrays are indexed by the
        // mapped unit, not by the slot.
        switch (actionTimers[activeSlots2[slot]]) {
            case 0:
                if (stepLeap(activeSlots2[slot])) {
                    prevHealthStates[activeSlots2[slot]] = 1;
                    applyHit(activeSlots2[slot]);
                    actionIndices[activeSlots2[slot]] = 0;
                    actionTimers[activeSlots2[slot]]++;
                }
                break;
            case 1:
                // Removes the unit at once and decrements the same two counters that updateFlip
                // decrements.
                alive[activeSlots2[slot]] = -1;
                gameState[37]--;
                gameState[36]--;
                break;
            case 100:
                actionIndices[activeSlots2[slot]]++;
                if (actionIndices[activeSlots2[slot]] >= 3) {
                    actionIndices[activeSlots2[slot]] = 3;
                    actionTimers[activeSlots2[slot]]++;
                }
                break;
            case 101:
                updateFlip(activeSlots2[slot]);
                break;
        }
    }

    private void updatePlayerState() {
        switch (actionTimers[0]) {
            case 0:
                actionIndices[0]++;
                if (actionIndices[0] >= 10) {
                    actionSet[0] = 1;
                    animCol[0] = 0;
                    actionTimers[0]++;
                    gameState[60] = 150;
                    gameState[44] = 2;
                }
                break;

            case 1:
                if (stepUp(0, gameState[60], -200)) {
                    attacking_[0] = 0;
                    // one roll decides the animation speed
                    int roll = Math.abs(random.nextInt()) % 100;
                    // Rolls 0-40 (41%) give speed 3, 41-50 (10%) give speed 4, and the remaining
                    // 49% give speed 5.
                    if (roll <= 40) {
                        gameState[44] = 3;
                    } else if (roll <= 50) {
                        gameState[44] = 4;
                    } else {
                        gameState[44] = 5;
                    }
                    actionSet[0] = 2;
                    animCol[0] = 0;
                    gameState[59] = 0;
                    actionTimers[0]++;
                }
                break;

            case 2:
                if (gameState[59] == 1) {
                    applyHit(0);
                    actionTimers[0]++;
                }
                break;

            case 3:
                // The short path through state 20 needs attacking_[0] to be 0 and sets it to 1, so
                // it never runs twice in a row.
                if (attacking_[0] == 0 && Math.abs(random.nextInt()) % 100 < 50) {
                    attacking_[0]++;
                    gameState[44] = 1;
                    actionSet[0] = 0;
                    animCol[0] = 0;
                    actionIndices[0] = 0;
                    actionTimers[0] = 20;
                } else {
                    attacking_[0] = 0;
                    gameState[44] = 3;
                    actionSet[0] = 1;
                    // Starts at the final frame so state 6 can play action 1 in reverse.
                    animCol[0] = dinoActions[actionSet[0]].getNumFrame(0);
                    actionIndices[0] = 0;
                    actionTimers[0] = 6;
                }
                break;

            case 6:
                if (stepDown(0, 50, -1000)) {
                    gameState[44] = 3;
                    actionSet[0] = 0;
                    animCol[0] = 0;
                    actionTimers[0]++;
                    actionIndices[0] = 0;
                }
                break;

            case 7:
                actionIndices[0]++;
                if (actionIndices[0] >= 6) {
                    actionSet[0] = 1;
                    animCol[0] = 0;
                    actionTimers[0] = 1;
                    // Rolls 0-30 (31%), 31-70 (40%) and 71-99 (29%) pick the climb step used by
                    // stepUp in state 1 and the matching animation speed.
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
                actionIndices[0]++;
                if (actionIndices[0] >= 3) {
                    gameState[59] = 0;
                    gameState[44] = 2;
                    actionSet[0] = 2;
                    animCol[0] = 0;
                    actionIndices[0] = 0;
                    actionTimers[0] = 2;
                }
                break;

            case 50:
                // The restore happens one tick later, in state 51.
                actionTimers[0]++;
                break;

            case 51:
                // Restores the action set, frame, state and step counter saved in prevAnimIndices,
                // finished_, gameState[57] and gameState[58].
                actionSet[0] = prevAnimIndices[0];
                animCol[0] = finished_[0];
                actionTimers[0] = gameState[57];
                actionIndices[0] = gameState[58];
                break;

            default:
                break;
        }

        // Posture is left unchanged in the decision state 3 and in the pause states 50 and 51.
        if (actionTimers[0] == 50 || actionTimers[0] == 51 || actionTimers[0] == 3) {
            return;
        } else if (actionTimers[0] == 2) {
            // Frame positions are scaled by 65536, the same units getNumFrame returns, so a speed
            // of gameState[44] = 3 advances 196608 per tick, three whole frames.
            animCol[0] = animCol[0] + 1 * 1 * 65536 * gameState[44];
            // State 2 plays the action once. It holds on the last frame and sets gameState[59],
            // which case 2 waits for before it applies the hit.
            if (animCol[0] >= dinoActions[actionSet[0]].getNumFrame(0)) {
                animCol[0] = dinoActions[actionSet[0]].getNumFrame(0);
                gameState[59] = 1;
            }
        } else if (actionTimers[0] == 6) {
            // State 6 plays the action backwards from the last frame that case 3 set.
            animCol[0] = animCol[0] - 1 * 1 * 65536 * gameState[44];
            if (animCol[0] < 0) {
                // A negative position wraps once from the end. For example, with 10 frames
                // (655360) a position of -65536 becomes 589824, frame 9.
                animCol[0] = dinoActions[actionSet[0]].getNumFrame(0) + animCol[0];
            }
        } else {
            animCol[0] = animCol[0] + 1 * 1 * 65536 * gameState[44];
            // Looping playback needs the action to have at least one frame, or the modulo throws
            // ArithmeticException.
            animCol[0] %= dinoActions[actionSet[0]].getNumFrame(0);
        }
        playerFigure.setPosture(dinoActions[actionSet[0]], 0, animCol[0]);
    }

    private void updateEnemyState() {
        System.out.println("actionRpt(): " + actionTimers[0]);
        // The enemy state machine runs only while gameState[38] is -1. applyHit sets it to 0,
        // which freezes the machine until it is reset.
        if (gameState[38] != -1) {
            return;
        }
        switch (actionTimers[0]) {
            case 0:
                if (depth[0] < -600) {
                    if (Math.abs(random.nextInt()) % 2 == 0) {
                        // Picks the sideways step for each tick so the unit drifts toward the
                        // centre or holds: 0 or +30 when left of centre, -30 or 0 otherwise.
                        prevHealthStates[0] = atkValues[0] < 0 ? 0 : -30;
                    } else {
                        prevHealthStates[0] = atkValues[0] < 0 ? 30 : 0;
                    }
                    actionTimers[0] = 1;
                    actionSet[0] = 1;
                    gameState[44] = 3;
                } else {
                    actionTimers[0] = 2;
                }
                // prevAnimIndices[0] marks the approach phase. 0 stops the approach at depth -600
                // and 1 stops it at -200.
                prevAnimIndices[0] = 0;
                animCol[0] = 0;
                actionIndices[0] = 0;
                break;

            case 1:
                depth[0] += 100;
                // The depth is clamped only once a step passes the stop point. For example, -1000
                // moves in 100 steps and ends at -600.
                if (depth[0] > -600 && prevAnimIndices[0] == 0) {
                    depth[0] = -600;
                } else if (depth[0] > -200 && prevAnimIndices[0] == 1) {
                    depth[0] = -200;
                }
                atkValues[0] += prevHealthStates[0];
                if (atkValues[0] > 60) {
                    atkValues[0] = 60;
                } else if (atkValues[0] < -60) {
                    atkValues[0] = -60;
                }
                actionIndices[0]++;
                if (actionIndices[0] >= 4) {
                    gameState[44] = 1;
                    if (prevAnimIndices[0] == 0) {
                        actionSet[0] = 1;
                        actionTimers[0]++;
                    } else {
                        gameState[44] = 2;
                        finished_[0] = 0;
                        actionTimers[0] = 3;
                        actionSet[0] = 4;
                        animCol[0] = 0;
                    }
                    actionIndices[0] = 0;
                }
                break;

            case 2:
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    prevHealthStates[0] = atkValues[0] < 0 ? 0 : -30;
                } else {
                    prevHealthStates[0] = atkValues[0] < 0 ? 30 : 0;
                }
                gameState[44] = 3;
                prevAnimIndices[0] = 1;
                actionSet[0] = 1;
                actionTimers[0] = 1;
                animCol[0] = 0;
                actionIndices[0] = 0;
                break;

            case 3:
                if (finished_[0] == 1) {
                    applyHit(0);
                    actionSet[0] = 2;
                    animCol[0] = 0;
                    actionIndices[0] = 0;
                    actionTimers[0]++;
                    gameState[44] = 1;
                }
                break;

            case 4:
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    prevHealthStates[0] = atkValues[0] < 0 ? 0 : -24;
                } else {
                    prevHealthStates[0] = atkValues[0] < 0 ? 24 : 0;
                }
                actionTimers[0]++;
                actionIndices[0] = 0;
                break;

            case 5:
                // States 5 and 6 together retreat 80 per tick for 3 + 2 ticks, 400 in total, so a
                // unit at -200 ends at -600.
                depth[0] -= 80;
                atkValues[0] += prevHealthStates[0];
                actionIndices[0]++;
                if (actionIndices[0] >= 3) {
                    actionIndices[0] = 0;
                    actionTimers[0]++;
                }
                break;

            case 6:
                depth[0] -= 80;
                atkValues[0] += prevHealthStates[0];
                actionIndices[0]++;
                if (actionIndices[0] >= 2) {
                    defValues[0] = 0;
                    actionSet[0] = 4;
                    animCol[0] = 0;
                    actionIndices[0] = 0;
                    actionTimers[0]++;
                }
                break;

            case 7:
                actionIndices[0]++;
                if (actionIndices[0] >= 3) {
                    actionSet[0] = 2;
                    animCol[0] = 0;
                    actionIndices[0] = 0;
                    actionTimers[0] = 0;
                }
                break;

            case 50:
                if (finished_[0] == 1) {
                    if (depth[0] <= -600) {
                        actionTimers[0] = 0;
                    } else {
                        actionTimers[0] = 2;
                    }
                    prevHealthStates[0] = Math.abs(random.nextInt()) % 2;
                    actionSet[0] = 1;
                    animCol[0] = 0;
                    actionIndices[0] = 0;
                    gameState[44] = 3;
                }
                break;

            case 100:
                updateFlip(0);
                break;
            default:
                break;
        }

        // This is checked again because applyHit in case 3 can set gameState[38] during this call,
        // and then the posture is not advanced.
        if (gameState[38] == -1) {
            animCol[0] = animCol[0] + 1 * 1 * 65536 * gameState[44];
            // These states play their action once, clamp on the last frame and raise finished_[0],
            // which cases 3 and 50 wait for. All other states loop.
            if (actionTimers[0] == 3 || actionTimers[0] == 5 || actionTimers[0] == 50 || actionTimers[0] == 100) {
                if (animCol[0] >= enemyActions[actionSet[0]].getNumFrame(0)) {
                    animCol[0] = enemyActions[actionSet[0]].getNumFrame(0);
                    finished_[0] = 1;
                }
            } else if (enemyActions[actionSet[0]].getNumFrame(0) > 0) {
                animCol[0] %= enemyActions[actionSet[0]].getNumFrame(0);
            }
            enemyFigure.setPosture(enemyActions[actionSet[0]], 0, animCol[0]);
        }
    }

    /**
     * Moves depth toward the limit, clamps it there, and reports whether the limit was reached.
     */
    private static boolean stepUp(int slot, int amount, int limit) {
        depth[slot] += amount;
        if (depth[slot] >= limit) {
            depth[slot] = limit;
            return true;
        }
        return false;
    }

    private static boolean approachTarget(int slot, boolean toward, int limit) {
        atkValues[slot] += toward ? 9 : -9;
        depth[slot] += 25;
        if (depth[slot] >= limit) {
            depth[slot] = limit;
            return true;
        }
        return false;
    }

    private static boolean stepLeap(int slot) {
        // Rises 30 on the first three calls and falls 30 after that, giving an arc. After five
        // calls the net change is +30.
        defValues[slot] = actionIndices[slot] <= 2 ? defValues[slot] + 30 : defValues[slot] - 30;
        depth[slot] += 80;
        actionIndices[slot]++;
        // The leap ends after five calls, or earlier once depth reaches -200.
        if (actionIndices[slot] >= 5) {
            return true;
        }
        if (depth[slot] >= -200) {
            return true;
        }
        return false;
    }

    private static boolean updateFlip(int slot) {
        actionIndices[slot]++;
        // From the fourth call on, visibility toggles every tick. On the eighth call the slot is
        // removed and both counters drop.
        if (actionIndices[slot] > 3) {
            activeSlots[slot] = activeSlots[slot] ? false : true;
            if (actionIndices[slot] >= 8) {
                alive[slot] = -1;
                gameState[37]--;
                gameState[36]--;
                return true;
            }
        }
        return false;
    }

    private void applyHit(int slot) {
        triggerShake(5);
        flags[2] = true;

        int damage = unitStats[enemyTypes[slot]][0];
        // Difficulty scales the damage: 0 gives 60%, 2 gives 120%, and any other value leaves it
        // unchanged. Multiplying first keeps integer precision, so 25 becomes 15 or 30.
        if (saveData[1] == 0) {
            damage = damage * 6 / 10;
        } else if (saveData[1] == 2) {
            damage = damage * 12 / 10;
        }

        // With the cheat on, the shake and the hit state still happen, but health is not reduced.
        if (!cheatToggled) {
            gameState[11] -= damage;
        }

        // Health is floored at 0.
        if (gameState[11] < 0) {
            gameState[11] = 0;
        }

        gameState[38] = 0;
    }

    /**
     * Mirror of stepUp for decreasing depth.
     */
    private static boolean stepDown(int slot, int amount, int limit) {
        depth[slot] -= amount;
        if (depth[slot] <= limit) {
            depth[slot] = limit;
            return true;
        }
        return false;
    }

    private void drawScene(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;

        renderer.bind(graphics);
        graphics.setColor(0, 0, 0);

        try {
            // The 8-pixel shake offset applies only in game states 13 and 20. Any gameState[38]
            // value not listed gives no offset.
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

            // Empty layers are skipped. Each layer is flushed before the next, so they are
            // submitted in the order 1, 0, 2.
            if (meshPrimCounts[1] > 0) {
                renderer.renderPrimitives(mainTexture, 0, 0, layout, effect, 0x04003010,
                        meshPrimCounts[1], meshVertices[1], counts, indexArrays[1], alphaLevels);
                renderer.flush();
            }

            if (meshPrimCounts[0] > 0) {
                renderer.renderPrimitives(mainTexture, 0, 0, layout, effect, 0x04003010,
                        meshPrimCounts[0], meshVertices[0], counts, indexArrays[0], alphaLevels);
                renderer.flush();
            }

            if (meshPrimCounts[2] > 0) {
                renderer.renderPrimitives(mainTexture, 0, 0, layout, effect, 0x04003010,
                        meshPrimCounts[2], meshVertices[2], counts, indexArrays[2], alphaLevels);
                renderer.flush();
            }
        } catch (Exception ex) {
            System.out.println("draw3Dmap exception: " + ex);
        }

        renderer.release(graphics);
    }
}
