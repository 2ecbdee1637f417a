import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  /* Screen projection ***************************************************************************/

  // Screen centre used when projecting bounds
  private static final int                                        PROJECTION = 78;

  private static final int[]                                      spriteIds =
  { 56, 55, 51, 57 };

  /* Graphics ************************************************************************************/

  private Graphics3D                                              renderer         = new Graphics3D();

  private int[]                                                   counts           =
  { 50, 50, 50 };

  private int[]                                                   alphaLevels      =
  { 0 };


  private boolean                                                 hasPending;

  private Image                                                   backBuffer;

  private Image                                                   overlayImage;


  private boolean                                                 running2;

  private boolean                                                 needsRedraw;

  private static final int                                        SKIRMISHER         = 4;
  private static final int                                        LEADER             = 6;

  private static int                                              elapsedTicks;

  private static int                                              cursorPos;

  private static Random                                           random;

  private static int[]                                            gameState          = new int[73];

  /**
   * Ordering list of unit ids, kept sorted by depth, with -1 marking an empty entry. The per-unit
   * arrays below are indexed by the id stored here, not by the position in this list. new int[10]
   * starts every entry at 0, so the list must be filled with -1 before AddUnitEnemy can place any
   * unit.
   */
  private static int[]                                            activeSlots2       = new int[10];

  private static int[]                                            enemyTypes         = new int[10];

  private static int[]                                            atkValues          = new int[10];

  private static int[]                                            defValues          = new int[10];

  private static int[]                                            depth              = new int[10];

  private static int[]                                            actionSet          = new int[10];

  private static int[]                                            animCol            = new int[10];

  private static int[]                                            actionTimers       = new int[10];

  private static int[]                                            actionIndices      = new int[10];

  private static int[]                                            health             = new int[10];

  private static int[]                                            alive              = new int[10];

  private static int[]                                            prevHealthStates   = new int[10];

  private static int[]                                            prevAnimIndices    = new int[10];

  private static int[]                                            finished           = new int[10];

  private static int[]                                            attacking          = new int[10];

  private static boolean[]                                        activeSlots        = new boolean[10];

  private static int[]                                            animStep           = new int[10];

  private static int[][]                                          unitStats;

  private static int[][]                                          dinoMiniTable;

  /**
   * rankValues[0] holds health factors in tenths, from 10 to 20, used by AddUnitEnemy.
   */
  private static int[][]                                          rankValues         =
  { { 10, 12, 14, 16, 18, 20 }, { 100, 80, 60, 40, 20 } };


  /* Unit Enemies *********************************************************************/

  private static boolean AddUnitEnemy(int type, int shape, int x)
  {
    // Each time the candidate id is found, the scan starts over with the next id. The result is
    // the lowest id from 0 to 9 not in the list. With all ten ids in use, the method returns false
    // and changes nothing.
    int slot = 0;
    int index = 0;
    int i;

    // Find the lowest id not yet in the slot list
    do
    {
      for (i = 0; i < activeSlots2.length; i++)
      {
        if (activeSlots2[i] == slot)
        {
          slot++;
          break;
        }
      }

      if (slot > activeSlots2.length - 1)
        return false;
    }
    while (i != activeSlots2.length);

    int j;
    for (j = 0; j < activeSlots2.length; j++)
    {
      // Take the first empty entry
      if (activeSlots2[j] == -1)
      {
        activeSlots2[j] = slot;
        index = j;
        break;
      }
    }

    if (j == activeSlots2.length)
      return false;

    enemyTypes[activeSlots2[index]] = type;

    activeSlots[activeSlots2[index]] = true;

    // When gameState[52] is nonzero, the base health is scaled in tenths by rankValues[0], at
    // index gameState[39] / 12 capped at 5. Example: base 30 with gameState[39] = 30 gives index
    // 2, so 30 * 14 / 10 = 42. From gameState[39] = 60 on, the factor stays at 20, which doubles
    // the base.
    health[activeSlots2[index]] = (gameState[52] == 0) ?
        unitStats[type][1] : (unitStats[type][1] * rankValues[0][(gameState[39] / 12) > 5 ? 5 : gameState[39] / 12] / 10);
    alive[activeSlots2[index]] = (shape != -1) ? 0 : 1;

    animStep[activeSlots2[index]] = (shape != -1) ? 0 : -1;
    actionSet[activeSlots2[index]] = (type == LEADER && (shape == 4 || shape == 5)) ? 1 : 0;
    actionTimers[activeSlots2[index]] = 0;
    animCol[activeSlots2[index]] = 0;
    actionIndices[activeSlots2[index]] = 0;
    prevHealthStates[activeSlots2[index]] = 0;
    prevAnimIndices[activeSlots2[index]] = 0;
    finished[activeSlots2[index]] = 0;
    attacking[activeSlots2[index]] = 0;
    // This runs after alive and animStep are set. A SKIRMISHER passed -1 therefore keeps the -1
    // values there, but it is placed by its new shape below and is not counted in gameState[36].
    if (type == SKIRMISHER && shape != 1 && shape != 4)
      shape = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 4;

    // shape picks a cell in a grid. shape % 3 gives the column offset -150, 0 or 150, and shape /
    // 3 gives the depth band. Example: shape 4 puts the unit at column 0, depth -600.
    if (shape != -1)
    {
      if (shape % 3 == 0)
        atkValues[activeSlots2[index]] = -150;
      else if (shape % 3 == 1)
        atkValues[activeSlots2[index]] = 0;
      else
        atkValues[activeSlots2[index]] = 150;

      defValues[activeSlots2[index]] = -150;

      if (shape <= 2)
        depth[activeSlots2[index]] = -1000;
      else if (shape <= 5)
        depth[activeSlots2[index]] = -600;
      else
        depth[activeSlots2[index]] = -280;
    }
    else
    {
      // With shape -1 the caller supplies the column, and the depth is fixed at -699.
      atkValues[activeSlots2[index]] = x;

      defValues[activeSlots2[index]] = -50;

      depth[activeSlots2[index]] = -699;
    }

    gameState[64] = 0;

    gameState[37]++;
    if (shape == -1)
      gameState[36]++;

    gameState[56] = 0;
    return true;
  }

  /**
   * First moves empty entries out of the first gameState[37] positions. Then it bubble-sorts those
   * positions by ascending depth, so the most negative depth comes first. Equal depths keep their
   * order, because only strictly greater values are swapped.
   */
  private static void sortUnitsByDepth()
  {
    int tmp;
    int i;
    int j;

    for (i = 0; i < gameState[37]; i++)
    {
      // Push empty slots to end
      if (activeSlots2[i] == -1)
      {
        // Find the last non-empty slot and swap it with the empty one
        for (j = activeSlots2.length - 1; j >= 0 && activeSlots2[j] == -1; j--) { }

        tmp = activeSlots2[i];
        activeSlots2[i] = activeSlots2[j];
        activeSlots2[j] = tmp;
      }
    }

    // Sort
    for (i = gameState[37] - 1; i > 0; i--)
    {
      for (j = 0; j < i; j++)
      {
        if (depth[activeSlots2[j]] > depth[activeSlots2[j + 1]])
        {
          tmp = activeSlots2[j];
          activeSlots2[j] = activeSlots2[j + 1];
          activeSlots2[j + 1] = tmp;
        }
      }
    }
  }

  /**
   * Perspective projection around PROJECTION on both axes. y is subtracted because screen y grows
   * downward. Width and height are absolute differences from the first corner, so corner order
   * does not matter. pblk[2] divides every term and must not be 0, since integer division by zero
   * throws. Example: pblk[0] = 50, fz = 400, pblk[2] = 200 gives projR[0] = 78 + 100 = 178.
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
    // slot is a list position, and every array is read through activeSlots2[slot]. Here attacking
    // counts spawns. While it is below 2, each run is 6 steps of 25 (150 units) toward the centre.
    // Once it reaches 2, the walker heads for the nearer edge and is removed at +/-400.
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      // Direction selection
      if (atkValues[activeSlots2[slot]] < 0)
      {
        if (attacking[activeSlots2[slot]] != 2)
        {
          actionTimers[activeSlots2[slot]] = 1;
          actionSet[activeSlots2[slot]] = 0;
          animCol[activeSlots2[slot]] = 0;
          actionIndices[activeSlots2[slot]] = 0;
          return;
        }
      }
      else if (attacking[activeSlots2[slot]] == 2)
      {
        actionTimers[activeSlots2[slot]] = 1;
        actionSet[activeSlots2[slot]] = 0;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        return;
      }
      actionTimers[activeSlots2[slot]] = 2;
      actionSet[activeSlots2[slot]] = 1;
      animCol[activeSlots2[slot]] = 0;
      actionIndices[activeSlots2[slot]] = 0;
      return;
    case 1:
      // Move right
      atkValues[activeSlots2[slot]] += 25;
      actionIndices[activeSlots2[slot]]++;
      if ((attacking[activeSlots2[slot]] < 2 && actionIndices[activeSlots2[slot]] >= 6) ||
          (attacking[activeSlots2[slot]] == 2 && atkValues[activeSlots2[slot]] >= 400))
      {
        if (attacking[activeSlots2[slot]] == 2)
        {
          alive[activeSlots2[slot]] = -1;
          gameState[37]--;
          gameState[36]--;
        }
        actionSet[activeSlots2[slot]] = 2;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 3;
        return;
      }
      break;
    case 2:
      // Move left
      atkValues[activeSlots2[slot]] -= 25;
      actionIndices[activeSlots2[slot]]++;
      if ((attacking[activeSlots2[slot]] < 2 && actionIndices[activeSlots2[slot]] >= 6) ||
          (attacking[activeSlots2[slot]] == 2 && atkValues[activeSlots2[slot]] <= -400))
      {
        if (attacking[activeSlots2[slot]] == 2)
        {
          alive[activeSlots2[slot]] = -1;
          gameState[37]--;
          gameState[36]--;
        }
        actionSet[activeSlots2[slot]] = 2;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 3;
        return;
      }
      break;
    case 3:
      actionIndices[activeSlots2[slot]]++;
      // The spawn happens once, on the fifth tick. Ticks 6 to 9 idle, and tick 10 returns to
      // direction selection.
      if (actionIndices[activeSlots2[slot]] == 5)
      {
        attacking[activeSlots2[slot]]++;
        // Spawn
        if (gameState[52] != 1)
        {
          // Normal play takes the table row from gameState[39]. With gameState[52] == 1 the row
          // cycles through 3 to 8. Shapes 0 to 5 give depths -1000 and -600.
          AddUnitEnemy(dinoMiniTable[gameState[39]][Math.abs(random.nextInt()) % 10],
                         Math.abs(random.nextInt()) % 6, 0);
        }
        else
        {
          AddUnitEnemy(dinoMiniTable[3 + gameState[39] % 6][Math.abs(random.nextInt()) % 10],
                         Math.abs(random.nextInt()) % 6, 0);
        }
        gameState[36]++;
        return;
      }
      if (actionIndices[activeSlots2[slot]] >= 10)
      {
        actionTimers[activeSlots2[slot]] = 0;
        return;
      }
      break;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateCharger(int slot)
  {
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      // Select target depth
      finished[activeSlots2[slot]] = depth[activeSlots2[slot]] + 200;
      actionTimers[activeSlots2[slot]]++;
    case 1:
      if (stepUp(activeSlots2[slot], 25, finished[activeSlots2[slot]]))
      {
        actionSet[activeSlots2[slot]] = 1;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 2:
      // Lateral movement
      switch (actionIndices[activeSlots2[slot]])
      {
      case 0:
        atkValues[activeSlots2[slot]] -= 80;
        break;
      case 2:
        atkValues[activeSlots2[slot]] += 160;
        break;
      case 4:
        atkValues[activeSlots2[slot]] -= 200;
        break;
      case 6:
        atkValues[activeSlots2[slot]] += 240;
        break;
      case 8:
        atkValues[activeSlots2[slot]] -= 120;
        break;
      default:
        break;
      }
      if (actionIndices[activeSlots2[slot]] % 2 == 0)
        depth[activeSlots2[slot]] += 40;
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] >= 9)
      {
        // The charger strikes only once it is within -200. Otherwise the index resets and the
        // weave repeats from the current depth.
        if (depth[activeSlots2[slot]] >= -200)
        {
          applyHit(activeSlots2[slot]);

          actionSet[activeSlots2[slot]] = 2;
          animCol[activeSlots2[slot]] = 0;
          actionTimers[activeSlots2[slot]]++;
        }
        actionIndices[activeSlots2[slot]] = 0;
        return;
      }
      break;
    case 3:
      actionSet[activeSlots2[slot]] = 3;
      animCol[activeSlots2[slot]] = 0;
      actionTimers[activeSlots2[slot]]++;
      return;
    case 4:
      if (stepDown(activeSlots2[slot], 100, -500))
      {
        actionSet[activeSlots2[slot]] = 0;
        animCol[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    // Cases 3 to 5 form a loop: back off to -500, close to -200, strike, then return to case 3.
    case 5:
      if (stepUp(activeSlots2[slot], 50, -200))
      {
        applyHit(activeSlots2[slot]);

        actionSet[activeSlots2[slot]] = 2;
        animCol[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 3;
        return;
      }
      break;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateBerserker(int slot)
  {
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      // Pick target depth
      if (Math.abs(random.nextInt()) % 100 < 40)
        attacking[activeSlots2[slot]] = -600;
      else
        attacking[activeSlots2[slot]] = -280;
      actionTimers[activeSlots2[slot]]++;
    case 1:
      if (stepUp(activeSlots2[slot], 30, attacking[activeSlots2[slot]]))
      {
        actionSet[activeSlots2[slot]] = (Math.abs(random.nextInt()) % 100 < 50) ? 1 : 3;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 2:
      if (stepLeap(activeSlots2[slot]))
      {
        prevHealthStates[activeSlots2[slot]] = 1;

        applyHit(activeSlots2[slot]);

        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    // The berserker strikes once and is then removed.
    case 3:
      // Remove unit
      alive[activeSlots2[slot]] = -1;
      gameState[37]--;
      gameState[36]--;
      return;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateSniper(int slot)
  {
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      if (stepUp(activeSlots2[slot], 50, -600))
      {
        if (Math.abs(random.nextInt()) % 100 < 50)
          actionSet[activeSlots2[slot]] = 1;
        else
          actionSet[activeSlots2[slot]] = 5;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 1:
      if (stepLeap(activeSlots2[slot]))
      {
        applyHit(activeSlots2[slot]);

        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 2:
      // Resets defValues to -150 before the retreat animation.
      defValues[activeSlots2[slot]] = -150;
      actionSet[activeSlots2[slot]] = 2;
      animCol[activeSlots2[slot]] = 0;
      actionIndices[activeSlots2[slot]] = 0;
      actionTimers[activeSlots2[slot]]++;
      return;
    case 3:
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] >= 3)
      {
        actionSet[activeSlots2[slot]] = 3;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 4:
      if (stepDown(activeSlots2[slot], 100, -600))
      {
        if (Math.abs(random.nextInt()) % 100 < 50)
          actionSet[activeSlots2[slot]] = 1;
        else
          actionSet[activeSlots2[slot]] = 5;
        animCol[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 1;
        return;
      }
      break;
    case 10:
      // Lowers defValues by 60 per tick, clamped at -150, then joins the wait in case 3.
      defValues[activeSlots2[slot]] -= 60;
      if (defValues[activeSlots2[slot]] <= -150)
      {
        defValues[activeSlots2[slot]] = -150;

        actionSet[activeSlots2[slot]] = 2;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 3;
        return;
      }
      break;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateSkirmisher(int slot)
  {
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      // Off-centre units move sideways first
      if (atkValues[activeSlots2[slot]] < -10)
      {
        attacking[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 10;
      }
      else if (atkValues[activeSlots2[slot]] > 10)
      {
        attacking[activeSlots2[slot]] = 1;
        actionTimers[activeSlots2[slot]] = 10;
      }
      else
      {
        actionTimers[activeSlots2[slot]]++;
      }
      actionSet[activeSlots2[slot]] = 0;
      animCol[activeSlots2[slot]] = 0;
      actionIndices[activeSlots2[slot]] = 0;
      return;
    case 1:
      if (stepUp(activeSlots2[slot], 25, -200))
      {
        actionSet[activeSlots2[slot]] = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 5;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 2:
      // Wait step
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] >= 2)
      {
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 3:
      // Attack
      applyHit(activeSlots2[slot]);

      actionTimers[activeSlots2[slot]]++;
      return;
    case 4:
      // gameState[56] is shared by all units. After one skirmisher takes the extra move, the next
      // check by any unit declines and clears it, so two checks in a row never both choose
      // actionSet 7. AddUnitEnemy also clears it.
      if (gameState[56] == 0 &&
          Math.abs(random.nextInt()) % 100 < 30)
      {
        gameState[56]++;

        actionSet[activeSlots2[slot]] = 7;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        // Case 20 waits 3 ticks and then re-enters case 2, which gives a second hit.
        actionTimers[activeSlots2[slot]] = 20;
        return;
      }
      gameState[56] = 0;
      actionSet[activeSlots2[slot]] = 2;
      animCol[activeSlots2[slot]] = 0;
      actionIndices[activeSlots2[slot]] = 0;
      actionTimers[activeSlots2[slot]]++;
      return;
    case 5:
      if (stepDown(activeSlots2[slot], 50, -600))
      {
        actionSet[activeSlots2[slot]] = 3;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 6:
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] >= 3)
      {
        finished[activeSlots2[slot]] = 0;

        actionSet[activeSlots2[slot]] = 0;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        // Loops back to the approach in case 1 for another attack.
        actionTimers[activeSlots2[slot]] = 1;
        return;
      }
      break;
    case 10:
      if (approachTarget(activeSlots2[slot], attacking[activeSlots2[slot]] == 0, -600))
      {
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 11:
      if (approachTarget(activeSlots2[slot], attacking[activeSlots2[slot]] != 0, -200))
      {
        actionSet[activeSlots2[slot]] = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 5;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 2;
        return;
      }
      break;
    case 20:
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] >= 3)
      {
        actionSet[activeSlots2[slot]] = (Math.abs(random.nextInt()) % 2 == 0) ? 1 : 5;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 2;
        return;
      }
      break;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }

  private void updateGuard(int slot)
  {
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      if (stepUp(activeSlots2[slot], 50, -200))
      {
        actionSet[activeSlots2[slot]] = 1;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;

        // The hit lands on the same tick the guard reaches -200.
        applyHit(activeSlots2[slot]);
        return;
      }
      break;
    case 1:
      actionSet[activeSlots2[slot]] = 0;
      animCol[activeSlots2[slot]] = 0;
      actionTimers[activeSlots2[slot]]++;
      return;
    case 2:
      // Return
      if (stepDown(activeSlots2[slot], 50, -600))
      {
        actionSet[activeSlots2[slot]] = 0;
        animCol[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 0;
        return;
      }
      break;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }
  private void updateLeader(int slot)
  {
    switch (actionTimers[activeSlots2[slot]])
    {
    case 0:
      if (stepUp(activeSlots2[slot], 50, -700))
      {
        actionSet[activeSlots2[slot]] = 1;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 1:
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] >= 10)
      {
        actionSet[activeSlots2[slot]] = 2;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]]++;
        return;
      }
      break;
    case 2:
      // Summon
      actionIndices[activeSlots2[slot]]++;
      if (actionIndices[activeSlots2[slot]] == 2)
      {
        // The summoned type 9 uses shape -1, so it sits 18 left of the leader at depth -699. That
        // is one above the leader's -700, so it sorts just after the leader.
        AddUnitEnemy(9, -1, atkValues[activeSlots2[slot]] - 18);
        return;
      }
      if (actionIndices[activeSlots2[slot]] >= 7)
      {
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;

        // The leader moves 150 toward the other side: from x < 0 it targets x + 150, otherwise x -
        // 150. Cases 10 and 20 clamp to that target and return to the 10-tick wait in case 1.
        // Example: x = -150 gives target 0.
        if (atkValues[activeSlots2[slot]] < 0)
        {
          actionSet[activeSlots2[slot]] = 4;
          actionTimers[activeSlots2[slot]] = 10;

          finished[activeSlots2[slot]] = atkValues[activeSlots2[slot]] + 150;
          return;
        }
        actionSet[activeSlots2[slot]] = 5;
        actionTimers[activeSlots2[slot]] = 20;

        finished[activeSlots2[slot]] = atkValues[activeSlots2[slot]] - 150;
        return;
      }
      break;
    case 10:
      // Move right to the target
      atkValues[activeSlots2[slot]] += 25;
      if (atkValues[activeSlots2[slot]] >= finished[activeSlots2[slot]])
      {
        atkValues[activeSlots2[slot]] = finished[activeSlots2[slot]];

        actionSet[activeSlots2[slot]] = 1;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 1;
        return;
      }
      break;
    case 20:
      // Move left to the target
      atkValues[activeSlots2[slot]] -= 25;
      if (atkValues[activeSlots2[slot]] <= finished[activeSlots2[slot]])
      {
        atkValues[activeSlots2[slot]] = finished[activeSlots2[slot]];

        actionSet[activeSlots2[slot]] = 1;
        animCol[activeSlots2[slot]] = 0;
        actionIndices[activeSlots2[slot]] = 0;
        actionTimers[activeSlots2[slot]] = 1;
        return;
      }
      break;
    case 100:
      updateFlip(activeSlots2[slot]);
      break;
    default:
      break;
    }
    return;
  }


}
