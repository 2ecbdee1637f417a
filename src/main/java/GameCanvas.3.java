import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static final int[] keyCodes = new int[]{56, 55, 51, 57};
   private int[] counts = new int[]{50, 50, 50};
   private int[] alphaLevels = new int[]{0};
   private String statusText;
   private Image background;
   private Image titleImage;
   private Image backBuffer;
   private Image overlayImage;
   private boolean paused;
   private boolean fireHeld;
   private boolean running2;
   private boolean needsRedraw;
   private byte[] recordBuffer;
   private static Loadable[] loadables;
   private static int curIndex;
   private static int stageIndex;
   private static int elapsedTicks;
   private static int cursorPos;
   private static long startTime;
   private static boolean actionPending;
   private static boolean quitRequested;
   private static boolean highlight;
   private static CMain app;
   private static Random random;
   private static Image[] images = new Image[49];
   private static String[] messages;
   private static FigureLayout layout = new FigureLayout();
   private static AffineTrans cameraTrans = new AffineTrans();
   private static AffineTrans affineSub = new AffineTrans();
   private static AffineTrans affineTemp = new AffineTrans();
   private static Texture mainTexture;
   private static Texture altTexture;
   /**
    * The camera sits 50 units up and 200 back, and the target lies 200 further along -z.
    */
   private static Vector3D cameraOffset = new Vector3D(0, -50, -200);
   private static Vector3D cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
   private static Vector3D cameraUp = new Vector3D(0, 4096, 0);
   private static Vector3D moveDir = new Vector3D();
   private static int[] cellFlags;
   private static byte[] cellMask;
   private static int[] mapCache;
   private static final int[] powersOfTwo = new int[]{4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
   private static int[] gameState = new int[72 + 1];
   private static boolean[] flags = new boolean[12 + 1];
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
   private static int[] hitDelays = new int[10];
   private static int[] alive = new int[10];
   private static int[] health = new int[10];
   private static int[] prevHealthStates = new int[10];
   private static int[] prevAnimIndices = new int[10];
   private static int[] finished = new int[10];
   private static int[] slotCounters = new int[10];
   private static boolean[] activeSlots = new boolean[10];
   private static int[] targetSlots = new int[10];
   private static int[] spawnCounts = new int[6];
   private static int[][] encountNear;
   private static int[][] encountFar;
   private static int[][] unitStats;
   private static int[][] mapParams;
   private static int[][] eventList;
   private static int[][][] dinoAnimes = new int[10][][];
   private static int[][][] dinoGroupTables = new int[33][][];
   private static String[] dataNames = new String[10];
   private static Figure playerFigure;
   private static ActionTable[] dinoActions = new ActionTable[8];
   private static Texture dinoTexture;
   private static Figure enemyFigure;
   private static ActionTable[] enemyActions = new ActionTable[8];
   private static Texture enemyTexture;
   private static int effectFlags;
   private static int cameraYaw;
   private static int cameraPitch;
   private static int[][] rankValues = new int[][]{{10, 12, 14, 16, 18, 20}, {100, 80, 60, 40, 20}};
   /**
    * Cosine and sine at 30-degree steps in fixed point, where 4096 is 1.0. There are 12 entries,
    * indexed by heading / 30.
    */
   private static int[] cosTable = new int[]{4096, 3547, 2048, 0, -2047, -3547, -4096, -3547, -2048, 0, 2048, 3547};
   private static int[] sinTable = new int[]{0, 2047, 3547, 4096, 3547, 2047, 0, -2048, -3547, -4096, -3547, -2048};

   /**
    * Advances one tick of the scene in gameState[0], then the shared timers, then the repaint.
    */
   private void updateGame2() {
      // Blink timer for scenes 53 and up. The step in gameState[70] grows by 1 per tick up to 15
      // and is summed into gameState[69]. Each time the sum reaches 240, gameState[68] toggles,
      // and the step restarts when it turns back to 0. Scenes 74 to 76 hold it steady.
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

      // A quit request only turns into a pending action once 3000 ms have passed since startTime.
      if(quitRequested && !actionPending && startTime + 3000L < Math.abs(System.currentTimeMillis())) {
         quitRequested = false;
         actionPending = true;
      }

      scene:
      switch(gameState[0]) {
      case 7:
         gameState[45] = flags[9]?gameState[45] + 1:0;
         flags[8] = false;
         if(gameState[6] > 0) {
            turn:
            switch(gameState[7]) {
            case 0:
               moveDir.x = cameraTarget.x;
               moveDir.z = cameraTarget.z;
               moveDir.unit();
               // moveDir is unit length 4096, so this moves the camera 40 units along the heading
               // per tick.
               cameraOffset.x += moveDir.x * 40 >> 12;
               cameraOffset.z += moveDir.z * 40 >> 12;
               --gameState[6];
               if(gameState[6] == 0) {
                  // Each completed step changes gameState[12] by 3 - saveData[1], capped at 100.
                  gameState[12] += 3 - saveData[1];
                  if(gameState[12] > 100) {
                     gameState[12] = 100;
                  }

                  flags[3] = true;
                  // Only headings that are multiples of 90 move the cell. 0 is +column, 90 is
                  // -row, 180 is -column and 270 is +row.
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

                  cameraOffset.x = 0;
                  cameraOffset.z = -200;
                  buildPieceMesh();
                  // Marks the cell as visited. The index is row * width + column, with
                  // gameState[33] as the width.
                  cellMask[gameState[33] * gameState[10] + gameState[9]] = 1;
                  // gameState[24] is a number of steps without an encounter. After it runs out,
                  // each step has a 20 in 100 chance (0..99 below 20), and an encounter restores
                  // it to 10.
                  if(gameState[24] > 0) {
                     --gameState[24];
                  } else {
                     curIndex = Math.abs(random.nextInt() % 100);
                     if(curIndex < 20) {
                        flags[8] = true;
                        flags[7] = true;
                        gameState[49] = gameState[8];
                        gameState[50] = findFreeEdge();
                        // Picks the shorter turn toward the free edge's heading (edge % 4 * 90).
                        // True turns +30 per tick, false turns -30. From 270, a target of 0 goes
                        // up (300, 330, 0) instead of back through 180. From 0, targets of 180 or
                        // 270 turn downward.
                        flags[10] = gameState[50] % 4 * 90 > gameState[8] || gameState[8] == 270 && gameState[50] % 4 * 90 == 0;
                        if(gameState[8] == 0 && (gameState[50] % 4 * 90 == 180 || gameState[50] % 4 * 90 == 270)) {
                           flags[10] = false;
                        }

                        gameState[0] = 11;
                        gameState[48] = 30;
                        gameState[24] = 10;
                        setMessage((String)null, (String)null);
                     }
                  }
               }
               break;
            case 1:
            case 2:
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

               buildPieceMesh();
               cameraOffset.x = 0;
               cameraOffset.z = -200;
               --gameState[6];
               // Sets gameState[43] at each quarter heading: 0 gives 3, 90 gives 0, 180 gives 2
               // and 270 gives 1.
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

         // The index is heading / 30 into the 12-entry tables, for example 90 gives 3. A heading
         // of 360 maps to 0 so the index stays below 12.
         gameState[5] = gameState[8] == 360?0:gameState[8] / 30;
         // Places the look-at point 200 units from the origin in the heading direction. At 90 this
         // gives x = 0, z = -200.
         cameraTarget.x = cosTable[gameState[5]] * 200 >> 12;
         cameraTarget.z = -sinTable[gameState[5]] * 200 >> 12;
         cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
         break;
      case 8:
         buildSideModel(gameState[27]);
         if(gameState[25] == 0) {
            ++gameState[26];
            // First phase: gameState[26] ramps up to 11, then movement starts.
            if(gameState[26] > 11) {
               gameState[26] = 11;
               ++gameState[25];
            }
            break;
         }

         moveDir.x = cameraTarget.x;
         moveDir.z = cameraTarget.z;
         moveDir.unit();
         // Ten ticks of 20 units each before gameState[25] exceeds 10.
         cameraOffset.x += moveDir.x * 20 >> 12;
         cameraOffset.z += moveDir.z * 20 >> 12;
         ++gameState[25];
         if(gameState[25] > 10) {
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
               buildPieceMesh();
               cellMask[gameState[33] * gameState[10] + gameState[9]] = 1;
               updateMapSoftLabel();
            } else if(gameState[39] % 3 == 2 || gameState[52] >= 2) {
               // 0 loads the T-rex model, 1 the raptor model
               if(gameState[52] == 0) {
                  curIndex = gameState[39] != 8?1:0;
               } else {
                  curIndex = gameState[52] == 1 && gameState[39] % 2 != 1?1:0;
               }

               // The frame counter bump plus serviceRepaints makes sure a frame is drawn before
               // the blocking model load.
               gameState[2]++;
               this.repaint();
               this.serviceRepaints();
               selectMusic(17);

               try {
                  if(curIndex == 0) {
                     try {
                        playerFigure = new Figure("/trex_model.mbac");
                     } catch (Exception e) {
                        System.out.println("3d dino: new Figure: " + e);
                     }

                     // Each load step has its own catch, so a failure is only logged and later
                     // steps still run.
                     try {
                        dinoActions[0] = new ActionTable("/trex_waiting.mtra");
                        dinoActions[1] = new ActionTable("/trex_run.mtra");
                        dinoActions[2] = new ActionTable("/trex_bite.mtra");
                        dinoActions[3] = new ActionTable("/trex_damage.mtra");
                        // Actions 3 to 5 all use the damage motion, so any action number in that
                        // range plays it.
                        dinoActions[4] = new ActionTable("/trex_damage.mtra");
                        dinoActions[5] = new ActionTable("/trex_damage.mtra");
                        dinoActions[6] = new ActionTable("/trex_landing.mtra");
                        dinoActions[7] = new ActionTable("/trex_backstep.mtra");
                     } catch (Exception e) {
                        System.out.println("3d dino: new ActionTable: " + e);
                     }

                     try {
                        dinoTexture = new Texture("/trex64.bmp", true);
                        playerFigure.setTexture(dinoTexture);
                     } catch (Exception e) {
                        System.out.println("3d dino: new Texture: " + e);
                     }
                  } else {
                     try {
                        enemyFigure = new Figure("/rpt_model_small.mbac");
                     } catch (Exception e) {
                        System.out.println("3d dino2: new Figure: " + e);
                     }

                     try {
                        enemyActions[0] = new ActionTable("/rpt_landing.mtra");
                        enemyActions[1] = new ActionTable("/rpt_run.mtra");
                        enemyActions[2] = new ActionTable("/rpt_backstep.mtra");
                        enemyActions[3] = new ActionTable("/rpt_waiting.mtra");
                        enemyActions[4] = new ActionTable("/rpt_bite.mtra");
                        enemyActions[5] = new ActionTable("/rpt_damage.mtra");
                        enemyActions[6] = new ActionTable("/rpt_jumpbite.mtra");
                        enemyActions[7] = new ActionTable("/rpt_rot.mtra");
                     } catch (Exception e) {
                        System.out.println("3d dino2: new ActionTable: " + e);
                     }

                     advanceProgress(1);

                     try {
                        enemyTexture = new Texture("/raptor64.bmp", true);
                        enemyFigure.setTexture(enemyTexture);
                     } catch (Exception e) {
                        System.out.println("3d dino2: new Texture: " + e);
                     }
                  }
               } catch (Exception e) {
                  System.out.println("3d dino load error:" + e);
                  gameState[0] = 76;
                  gameState[1] = 0;
                  gameState[3] = 50;
                  break;
               }

               this.stopMusic();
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
         // The check runs before the decrement, so a 30-tick countdown plays the cue at 29 and at
         // 14.
         if(gameState[48] % 15 == 14) {
            selectMusic(3);
         }

         --gameState[48];
         if(flags[7]) {
            // Rotates 30 per tick until facing the free edge, then waits for the countdown to
            // finish.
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

            buildPieceMesh();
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
            if(gameState[48] <= 0) {
               System.gc();
               if(gameState[52] == 0) {
                  // This must stay the same test as curIndex in scene 8. When flags[11] is set,
                  // the raptor was loaded and enemyFigure is driven. When it is clear, the T-rex
                  // was loaded and playerFigure is driven. If the two tests drift apart, a null
                  // figure is used.
                  flags[11] = gameState[39] != 8;
               } else {
                  flags[11] = gameState[52] == 1 && gameState[39] % 2 != 1;
               }

               buildBaseMesh();
               // New vectors reset the camera, since walking has moved cameraOffset in place.
               cameraOffset = new Vector3D(0, -50, -200);
               cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
               cameraUp = new Vector3D(0, 4096, 0);
               cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
               gameState[0] = 12;
            }
         }
         break;
      case 12:
         gameState[0] = 13;
         gameState[38] = -1;
         gameState[37] = 0;
         gameState[63] = 0;
         gameState[64] = 0;

         for(curIndex = 0; curIndex < 10; ++curIndex) {
            alive[curIndex] = -1;
            targetSlots[curIndex] = -1;
         }

         // gameState[34] and gameState[35] are the top-left corner that centres this image on (88,
         // 88).
         gameState[34] = 88 - images[gameState[14] + 1 + 5].getWidth() / 2;
         gameState[35] = 88 - images[gameState[14] + 1 + 5].getHeight() / 2;
         affineSub.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
         affineTemp.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);

         for(curIndex = 0; curIndex < spawnCounts.length; ++curIndex) {
            spawnCounts[curIndex] = 0;
         }

         if(flags[7]) {
            for(curIndex = 0; curIndex < activeSlots2.length; ++curIndex) {
               activeSlots2[curIndex] = -1;
            }

            int[] table;
            int roll;
            // Modes 1 and 3 and up use table rows 3 + gameState[39] % 6, while modes 0 and 2 use
            // row gameState[39]. Edges 0 to 3 draw from encountFar, higher edges from encountNear.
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

            // The number of units to spawn is the length of the chosen group.
            gameState[36] = dinoGroupTables[gameState[62]].length;
         } else {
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
               atkValues[0] = 0;
               defValues[0] = 0;
               depth[0] = -1000;
               activeSlots[0] = true;
               if(gameState[52] != 1) {
                  health[0] = unitStats[enemyTypes[0]][1];
               } else {
                  // health scaled by rank in tenths
                  curIndex = gameState[39] / 12;
                  if(curIndex > 5) {
                     curIndex = 5;
                  }

                  // Multiply before dividing to keep precision. For example, a base of 200 at
                  // gameState[39] = 30 gives an index of 2, so 200 * 14 / 10 = 280.
                  curIndex = unitStats[enemyTypes[0]][1] * rankValues[0][curIndex];
                  curIndex /= 10;
                  health[0] = curIndex;
               }

               // gameState[55] keeps the starting health of unit 0.
               gameState[55] = health[0];
               alive[0] = 1;
            }

            actionTimers[0] = 0;
            actionIndices[0] = 0;
            actionSet[0] = 0;
            animCol[0] = 0;
            prevHealthStates[0] = 0;
            prevAnimIndices[0] = 0;
            finished[0] = 0;
         }

         this.updateMapSoftLabel();
         this.selectMusic(1);
         break;
      case 13:
         if(flags[7]) {
            // Each group entry is {type, trigger, param}. A trigger of -1 spawns only when
            // gameState[37] is 0, 0 spawns at once, and n >= 1 spawns once gameState[64] has
            // reached n ticks. Entries are taken strictly in order, and the loop stops at the
            // first one not yet due. Later entries wait behind it even if their own trigger is
            // met.
            for(; gameState[63] < dinoGroupTables[gameState[62]].length && (dinoGroupTables[gameState[62]][gameState[63]][1] == -1 && gameState[37] == 0 || dinoGroupTables[gameState[62]][gameState[63]][1] == 0 || dinoGroupTables[gameState[62]][gameState[63]][1] >= 1 && gameState[64] >= dinoGroupTables[gameState[62]][gameState[63]][1]); ++gameState[63]) {
               this.spawnUnit(dinoGroupTables[gameState[62]][gameState[63]][0], dinoGroupTables[gameState[62]][gameState[63]][2], 0);
            }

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
            // Four spawn spots: x is +60 or -60, and z is -1000 or -600.
            curIndex = Math.abs(random.nextInt()) % 4;
            affineSub.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
            switch(curIndex) {
            case 0:
               atkValues[0] = 60;
               depth[0] = -1000;
               break;
            case 1:
               atkValues[0] = -60;
               depth[0] = -1000;
               break;
            case 2:
               atkValues[0] = 60;
               depth[0] = -600;
               break;
            case 3:
               atkValues[0] = -60;
               depth[0] = -600;
            }

            ++gameState[37];
            defValues[0] = 0;
            activeSlots[0] = true;
            alive[0] = 0;
            targetSlots[0] = 0;
            actionTimers[0] = 0;
            actionIndices[0] = 0;
            actionSet[0] = 0;
            animCol[0] = 0;
            prevHealthStates[0] = 0;
            prevAnimIndices[0] = 0;
            finished[0] = 0;
            slotCounters[0] = 0;
            System.out.println("x: " + atkValues[0] + " z: " + depth[0] + " y: " + defValues[0]);
            System.out.println("dino_anime_no[0]: " + actionSet[0] + " dino_anime_frame[0]: " + animCol[0]);
            enemyFigure.setPosture(enemyActions[actionSet[0]], 0, animCol[0]);
            gameState[44] = 1;
         }

         if(gameState[11] == 0) {
            // Bit 8 of gameState[19] is a one-time revive. It restores gameState[11] to 100 and is
            // cleared (-257 is ~256), so a second defeat ends in scene 15.
            if((gameState[19] >>> 8 & 1) == 1) {
               this.selectMusic(5);
               gameState[11] = 100;
               gameState[19] &= -257;
               ++gameState[2];
            } else {
               gameState[0] = 15;
               this.setMessage((String)null, (String)null);
               gameState[48] = 0;
               this.stopMusic();
            }
         } else {
            // A battle ends when nothing is left to spawn and no unit is active. A map encounter
            // returns via scene 14, the raptor battle goes to 21, and otherwise the scripted scene
            // 20 starts.
            if(gameState[36] == 0 && gameState[37] == 0) {
               if(flags[7]) {
                  gameState[0] = 14;
                  this.buildPieceMesh();
               } else if(flags[11]) {
                  gameState[0] = 21;
               } else {
                  this.stopMusic();
                  gameState[0] = 20;
                  effectFlags = 1;
                  actionIndices[0] = 0;
                  this.repaint();
                  this.serviceRepaints();
                  affineSub.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
                  // Overrides only the z translation after setViewTrans, pushing the model 2000
                  // units along z.
                  affineSub.m23 = 2000;
                  affineTemp.setViewTrans(new Vector3D(0, 0, 0), new Vector3D(0, 0, -100), cameraUp);
                  affineTemp.m23 = 2000;
                  layout.setAffineTrans(affineSub);
                  actionSet[0] = 3;
                  animCol[0] = 0;
                  playerFigure.setPosture(dinoActions[actionSet[0]], 0, animCol[0]);
                  atkValues[0] = 0;
                  defValues[0] = 0;
                  depth[0] = -1000;
                  this.setMessage((String)null, (String)null);
                  // This leaves only case 13. Scene 20 takes over from the next tick.
                  break;
               }

               this.stopMusic();
               this.setMessage((String)null, (String)null);
            }

            if(flags[7]) {
               for(curIndex = 0; curIndex < activeSlots2.length; ++curIndex) {
                  if(activeSlots2[curIndex] != -1) {
                     if(alive[activeSlots2[curIndex]] != 0 && targetSlots[activeSlots2[curIndex]] == -1 && alive[activeSlots2[curIndex]] != 2 && gameState[38] == -1) {
                        // Advances the unit's frame and wraps at the length of its current
                        // action's frame list for its type.
                        animCol[activeSlots2[curIndex]] = ++animCol[activeSlots2[curIndex]] % dinoAnimes[enemyTypes[activeSlots2[curIndex]]][actionSet[activeSlots2[curIndex]]].length;

                        switch(enemyTypes[activeSlots2[curIndex]]) {
                        case 0:
                           // The handlers receive the position in activeSlots2, while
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
                        // Types 7 and 8 are the single 3D-model units, driven by updateEnemyState
                        // or updatePlayerState instead.
                        case 8:
                        default:
                           break;
                        case 9:
                           this.updateSlot(curIndex);
                        }
                     }

                     this.updateSpriteQuad(activeSlots2[curIndex]);
                     // A unit whose alive value has become -1 gets its last sprite update, then
                     // its list position is freed.
                     if(alive[activeSlots2[curIndex]] == -1) {
                        activeSlots2[curIndex] = -1;
                     }
                  }
               }

               for(curIndex = 0; curIndex < activeSlots2.length; ++curIndex) {
                  if(activeSlots2[curIndex] != -1 && alive[activeSlots2[curIndex]] == 2) {
                     ++hitDelays[activeSlots2[curIndex]];
                     // Hit stun lasts 1 tick for type 2 and 3 ticks for the others. Afterwards the
                     // action and frame saved before the hit are restored.
                     if(enemyTypes[activeSlots2[curIndex]] == 2 && hitDelays[activeSlots2[curIndex]] >= 1 || enemyTypes[activeSlots2[curIndex]] != 2 && hitDelays[activeSlots2[curIndex]] >= 3) {
                        alive[activeSlots2[curIndex]] = 1;
                        actionSet[activeSlots2[curIndex]] = prevHealthStates[activeSlots2[curIndex]];
                        animCol[activeSlots2[curIndex]] = prevAnimIndices[activeSlots2[curIndex]];
                     }
                  }
               }
            } else if(alive[0] != 0 && (targetSlots[0] == -1 || targetSlots[0] >= 4) && alive[0] != 2 && gameState[38] == -1) {
               if(flags[11]) {
                  this.updateEnemyState();
               } else {
                  this.updatePlayerState();
               }
            }

            // While gameState[38] counts from 0 upward, unit updates above are frozen. After
            // passing 7 it returns to -1 and they resume.
            if(gameState[38] != -1) {
               ++gameState[38];
               if(gameState[38] > 7) {
                  gameState[38] = -1;
               }
            }
         }
         break;
      case 14:
         // 53 is the MIDP key code for the 5 key.
         if(this.consumeKey(-5) || this.consumeKey(53)) {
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
         if(gameState[17] == 1) {
            // The panel slides in steps of 15. Going in, 15, 30, 45 and then 50 (clamped), where
            // gameState[14] takes the new value. Going out, 35, 20, 5 and then 0.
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
         // Scripted sequence keyed by its tick counter actionIndices[0]. It runs from 0 up to tick
         // 230, where scene 51 starts.
         switch(actionIndices[0]) {
         case 0:
            effectFlags = 1;
            break;
         case 10:
            actionSet[0] = 3;
            animCol[0] = 0;
            effectFlags = 0;
            break;
         case 60:
            this.selectMusic(16);
            actionSet[0] = 0;
            animCol[0] = 0;
            break;
         case 65:
         case 80:
         case 88:
         case 100:
         case 108:
         case 118:
         case 129:
            // Each shake tick is paired with the following tick, which clears the effect again.
            effectFlags = 2;
            this.triggerShake(2);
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
            cameraYaw = 30;
            cameraPitch = 40;
            gameState[38] = -1;
            break;
         case 155:
            actionSet[0] = 1;
            animCol[0] = 0;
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

         // Modes other than 0 leave the sequence at tick 53.
         if(actionIndices[0] == 53 && gameState[52] != 0) {
            gameState[0] = 21;
            ++gameState[2];
         }

         if(actionIndices[0] >= 31 && actionIndices[0] <= 34 || actionIndices[0] >= 48 && actionIndices[0] <= 51) {
            ++gameState[38];
            if(gameState[38] == 4) {
               gameState[38] = -1;
            }
         }

         if(actionIndices[0] >= 132 && actionIndices[0] <= 162) {
            cameraYaw += 17;
            cameraPitch += 23;
         }

         // From tick 155 the model moves 80 units further along -z each tick.
         if(actionIndices[0] >= 155) {
            depth[0] -= 80;
         }

         if(actionIndices[0] >= 170 && actionIndices[0] <= 175) {
            cameraYaw += 60;
         } else if(actionIndices[0] >= 176 && actionIndices[0] <= 180) {
            cameraYaw -= 90;
            cameraPitch += 60;
         } else if(actionIndices[0] >= 181 && actionIndices[0] <= 185) {
            cameraYaw += 60;
            cameraPitch -= 90;
         } else if(actionIndices[0] >= 186 && actionIndices[0] <= 190) {
            cameraYaw -= 42;
            cameraPitch += 30;
         } else if(actionIndices[0] >= 191 && actionIndices[0] <= 195) {
            cameraYaw += 100;
            cameraPitch -= 70;
         } else if(actionIndices[0] >= 196 && actionIndices[0] <= 205) {
            cameraYaw -= 120;
            if(cameraYaw < 0) {
               effectFlags = 0;
            }

            cameraPitch += 80;
         }

         if(actionIndices[0] >= 60 && actionIndices[0] <= 210) {
            // The counter cycles 0 to 3 throughout ticks 60 to 210.
            gameState[38] = ++gameState[38] % 4;
         }

         // Animation frames are 16.16 fixed point, so adding 65536 advances exactly one frame and
         // the modulo wraps at the table's length. The two shake points of the damage motion are
         // frames 22 and 39 (22 * 65536 = 1441792, 39 * 65536 = 2555904).
         animCol[0] = (animCol[0] + 65536) % dinoActions[actionSet[0]].getNumFrame(0);
         playerFigure.setPosture(dinoActions[actionSet[0]], 0, animCol[0]);
         if(actionSet[0] == 3 && (animCol[0] == 1441792 || animCol[0] == 2555904)) {
            this.triggerShake(5);
         }

         ++actionIndices[0];
         break;
      case 23:
         System.out.println("SCENE_TITLE_INIT");
         this.selectMusic(17);

         try {
            // Drops every image, then reloads slot 1 and slots 2 to 14 for the title.
            for(curIndex = 0; curIndex < images.length; ++curIndex) {
               images[curIndex] = null;
            }

            images[1] = this.loadImage(1);

            for(curIndex = 0; curIndex < 13; ++curIndex) {
               images[2 + curIndex] = this.loadImage(2 + curIndex);
            }

            mainTexture = null;
            altTexture = null;
            if(playerFigure != null) {
               playerFigure = null;

               for(curIndex = 0; curIndex < dinoActions.length; ++curIndex) {
                  dinoActions[curIndex] = null;
               }

               dinoTexture = null;
               enemyFigure = null;

               for(curIndex = 0; curIndex < enemyActions.length; ++curIndex) {
                  enemyActions[curIndex] = null;
               }

               enemyTexture = null;
            }

            // Releases and removes loaded resources so the following gc can reclaim them.
            for(curIndex = 0; curIndex < loadables.length; ++curIndex) {
               if(loadables[curIndex] != null) {
                  loadables[curIndex].release();
                  loadables[curIndex] = null;
               }
            }

            cellFlags = null;
            cellMask = null;
            mapCache = null;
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
         gameState[28] = this.getFlagBit();
         ++gameState[2];
         this.setMessage("", messages[168]);
         this.selectMusic(2);
         break;
      case 38:
         try {
            // statusText names the current load stage.
            statusText = "img";
            // A null last slot means the full image set is not loaded. Slots 1 to 48 are then
            // refilled.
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
         if(playerFigure != null) {
            playerFigure = null;

            for(curIndex = 0; curIndex < dinoActions.length; ++curIndex) {
               dinoActions[curIndex] = null;
            }

            dinoTexture = null;
         }

         statusText = "rpt_mbac";
         if(enemyFigure != null) {
            enemyFigure = null;

            for(curIndex = 0; curIndex < enemyActions.length; ++curIndex) {
               enemyActions[curIndex] = null;
            }

            enemyTexture = null;
         }

         System.gc();
         statusText = "rs_normal_data";
         if(gameState[52] == 0) {
            saveData = this.loadRecordData("normal", saveData.length);
         }

         this.advanceProgress(1);
         // saveData[0] is the stage number plus 1, and 0 means no saved game. A fresh normal game
         // keeps only bits 10 and 17 of the stored gameState[19] (mask 0x20400) and falls back to
         // 1024 when none is set.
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

            this.writeInt2(gameState[13], 417, saveData);
            this.writeInt2(gameState[19], 443, saveData);
            this.writeInt2(0, 421, saveData);
            this.writeInt2(0, 433, saveData);
            this.writeInt2(0, 437, saveData);
            this.writeShort((short)0, 441, saveData);
            saveData[447] = (byte)gameState[14];
         }

         this.advanceProgress(1);
         if(gameState[52] == 0) {
            gameState[11] = 100;
            saveData[415] = (byte)gameState[11];
            gameState[12] = 100;
            saveData[416] = (byte)gameState[12];
            // Clamps the empty-save value of -1 to stage 0.
            gameState[39] = saveData[0] - 1;
            if(gameState[39] == -1) {
               gameState[39] = 0;
            }
         } else {
            saveData[0] = 1;
            // The rank index is (gameState[39] - 1) / 12, clamped to 0..4. Recovery values range
            // from 100 down to 20, for example gameState[39] = 25 gives index 2 and a recovery of
            // +60, capped at 100.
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
         gameState[40] = 0;
         this.writeInt2(gameState[40], 425, saveData);
         this.advanceProgress(1);
         gameState[41] = 0;
         this.writeInt2(gameState[41], 429, saveData);
         this.advanceProgress(1);
         gameState[42] = 0;
         this.writeInt2(gameState[42], 431, saveData);
         this.advanceProgress(1);
         gameState[24] = 10;
         this.advanceProgress(1);
         // The stage is stored plus one so that 0 still means no save.
         saveData[0] = (byte)(gameState[39] + 1);
         this.advanceProgress(1);
         statusText = "map_dat";
         if(gameState[52] == 0) {
            try {
               // The maze is seeded with the current time. Width and height both come from
               // mapParams[stage][0].
               cellFlags = this.generateMaze(System.currentTimeMillis(), mapParams[gameState[39]][0], mapParams[gameState[39]][0], mapParams[gameState[39]][1], mapParams[gameState[39]][2], eventList[gameState[39]]);
            } catch (Exception e) {
               System.out.println("map_dat exception 1: " + e);
            }
         } else if(gameState[52] == 1) {
            try {
               // 14336 is bits 11, 12 and 13. With all three set, event list 9 is used; otherwise
               // stage % 3 == 1 selects list 10.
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
               // Cell bytes start at offset 15 and must end before offset 415, so gameState[33]
               // squared may be at most 400, for example 20 by 20. Bit 0 stays clear here; on
               // restore it is read back as the visited mark.
               saveData[15 + curIndex] = (byte)stageIndex;
            }

            this.advanceProgress(1);
         } catch (Exception e) {
            new StringBuffer().append("map1").append(e).toString();
         }

         try {
            statusText = "after for loop";
            if(gameState[52] == 0) {
               this.saveRecordData("normal", saveData);
            }

            this.advanceProgress(1);
            cellMask = new byte[cellFlags.length];

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               // Type 30 marks the start cell. gameState[9] is its column and gameState[10] its
               // row.
               if(cellFlags[curIndex] >>> 14 == 30) {
                  gameState[9] = curIndex % gameState[33];
                  gameState[10] = curIndex / gameState[33];
                  break;
               }
            }

            this.advanceProgress(1);
         } catch (Exception e) {
            new StringBuffer().append("map2").append(e).toString();
         }

         try {
            statusText = "after map size for loop";
            // The start cell counts as visited.
            cellMask[gameState[9] + gameState[10] * gameState[33]] = 1;
            this.advanceProgress(1);
            statusText = "v3d";
            // The start heading is 90, which looks along -z.
            gameState[8] = 90;
            cameraOffset = new Vector3D(0, -50, -200);
            cameraTarget = new Vector3D(0, 0, cameraOffset.z - 200);
            cameraUp = new Vector3D(0, 4096, 0);
            cameraTrans.setViewTrans(cameraOffset, cameraTarget, cameraUp);
            this.advanceProgress(1);
         } catch (Exception e) {
            new StringBuffer().append("v3d").append(e).toString();
         }

         try {
            statusText = "createPrimitive";
            this.buildPieceMesh();
            this.advanceProgress(1);
            gameState[3] = 100;
            gameState[43] = 0;
            this.waitMillis(500);
            gameState[0] = 6;
            gameState[2]++;
            highlight = false;
            this.selectMusic(0);
         } catch (Exception e) {
            new StringBuffer().append("prim").append(e).toString();
         }
         break;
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
         if(playerFigure != null) {
            playerFigure = null;

            for(curIndex = 0; curIndex < dinoActions.length; ++curIndex) {
               dinoActions[curIndex] = null;
            }

            dinoTexture = null;
         }

         if(enemyFigure != null) {
            enemyFigure = null;

            for(curIndex = 0; curIndex < enemyActions.length; ++curIndex) {
               enemyActions[curIndex] = null;
            }

            enemyTexture = null;
         }

         System.gc();
         this.advanceProgress(1);

         try {
            saveData = this.loadRecordData("normal", saveData.length);
            this.advanceProgress(1);
            gameState[39] = saveData[0] - 1;
            // The same seed and parameters rebuild the same maze. The per-cell bytes below only
            // overlay the saved state onto it.
            cellFlags = this.generateMaze(this.readLong(2, saveData), saveData[10], saveData[11], saveData[13], saveData[14], eventList[gameState[39]]);
            this.advanceProgress(1);
            cellMask = new byte[cellFlags.length];

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               cellMask[curIndex] = (byte)(saveData[15 + curIndex] & 1);
            }

            this.advanceProgress(1);

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               if((saveData[15 + curIndex] & 2) == 0) {
                  // On restore, bit 1 can only be cleared, never set, so it follows the saved byte
                  // only where the save says 0.
                  cellFlags[curIndex] &= -3;
               }
            }

            this.advanceProgress(1);

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               // Keeps the low 14 bits from the regenerated maze and replaces the cell type in
               // bits 14 and up with the saved one.
               cellFlags[curIndex] &= 16383;
               cellFlags[curIndex] |= saveData[15 + curIndex] >>> 2 << 14;
            }

            this.advanceProgress(1);

            for(curIndex = 0; curIndex < gameState[33] * gameState[33]; ++curIndex) {
               // Type 30 marks the start cell, so a continued game always resumes at the start
               // cell facing 90, not where play stopped.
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
            this.buildPieceMesh();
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
         }
         break;
      case 51:
         if(gameState[1] == 0) {
            // The panel slides in 12 per tick up to 112, so the tenth tick is clamped. In phases 1
            // to 8, odd phases raise cursorPos to 5 and show messages[176]. Even phases lower it
            // to 0 and then advance the phase.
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
                     this.setMessage("", messages[176]);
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
               // The last frame is drawn before the 3D assets are dropped and the scene changes to
               // 40.
               this.repaint();
               this.serviceRepaints();
               if(playerFigure != null) {
                  playerFigure = null;

                  for(curIndex = 0; curIndex < dinoActions.length; ++curIndex) {
                     dinoActions[curIndex] = null;
                  }

                  dinoTexture = null;
               }

               if(enemyFigure != null) {
                  enemyFigure = null;

                  for(curIndex = 0; curIndex < enemyActions.length; ++curIndex) {
                     enemyActions[curIndex] = null;
                  }

                  enemyTexture = null;
               }

               System.gc();
               this.updateInfo(true, dataNames);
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

      // Runs after every scene, including those left by labeled breaks, before the frame is
      // requested.
      this.tickTimers();
      this.updateHoldState();
      this.applyPendingScene();
      this.repaint();
      this.serviceRepaints();
   }
}
