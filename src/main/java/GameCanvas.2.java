import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  private static final int[] KEY_SEQUENCE = {56, 55, 51, 57};
  private int tickCount = 0;
  private boolean initialized = false;
  private int[] defaultLevels = {50, 50, 50};
  private String statusText;
  private Image bufferImage;
  private Image backImage;
  private Image overlayImage;
  private boolean ready;
  private boolean firstRun = true;
  private boolean running;
  private boolean painting;
  private RecordStore recordStore;
  private int languageIndex;
  private String[] languageNames;
  private byte[] resourceData;
  private int heldKey;
  private static int curIndex;
  private static int stageIndex;
  private static int elapsedTicks;
  private static int cursorPos;

  private static CMain app;
  private static Random random;

  private static Image[] images = new Image[49];
  private static String[] messages;

  private static int[] cellFlags;
  private static byte[] cellMask;

  private static int[] gameState = new int[73];
  private static boolean[] flags = new boolean[13];
  private static byte[] settings = new byte[4];
  /**
   * Byte offsets are listed where the save is written, under state 10.
   */
  private static byte[] saveData = new byte[448];
  private static int[] actives = new int[10];
  private static int[] enemyTypes = new int[10];
  private static int[] defValues = new int[10];
  private static int[] atkValues = new int[10];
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
  private static int[] attacking = new int[10];
  private static int[][] hitBoxes = new int[10][4];
  private static int[] outlineVerts = new int[12];
  private static int[] drawCommands = new int[6];
  private static int[][] randomItemTable;
  private static int[][] unitStats;
  private static int[][] layoutTable;
  private static int[][] hitRects;
  private static int[][][] dinoHitAreas = new int[2][][];
  private static String[] dataNames = new String[10];
  private static Figure playerFigure;
  private static ActionTable[] dinoActions = new ActionTable[8];
  private static Texture dinoTexture;
  private static Figure enemyFigure;
  private static ActionTable[] enemyActions = new ActionTable[8];
  private static Texture enemyTexture;
  private static int[] bonusValues = new int[7];

  // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 / -7 soft keys;
  // 50, 56, 52, 54, 53 are the keypad digits 2, 8, 4, 6, 5.
  private void updateGame() {
    if (gameState[67] != -1 && gameState[1] == 0) {
      if (consumeKey(-2) || consumeKey(56)) {
        // Wraps within gameState[67] entries. For example, with 4 entries, 3 moves to 0. A value
        // of -1 disables list navigation; 0 would divide by zero.
        gameState[28] = (++(gameState[28])) % (gameState[67]);
        (gameState[2])++;
        selectMusic(11);
      } else if (consumeKey(-1) || consumeKey(50)) {
        gameState[28]--;
        if ((gameState[28]) < 0) {
          gameState[28] = gameState[67] - 1;
        }
        (gameState[2])++;
        selectMusic(11);
      }
    }
    switch (gameState[0]) {
      case -2:
        languageNames = loadLanguageNames();
        if (consumeKey(-1) || consumeKey(50)) {
          // The language index cycles through 0..4, so five languages are assumed.
          if (languageIndex == 0) {
            languageIndex = 4;
          } else {
            languageIndex = languageIndex - 1;
          }
        }
        if (consumeKey(-2) || consumeKey(56)) {
          if (languageIndex == 4) {
            languageIndex = 0;
          } else {
            languageIndex = languageIndex + 1;
          }
        }
        if (!consumeKey(-5) && !consumeKey(53)) {
          return;
        }
        applyLanguage(languageIndex);
        recordStore = null;
        try {
          try {
            // The store is recreated so that it holds exactly one record: the index written as a
            // 4-byte big-endian int.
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
          // A failed write is only logged. The chosen language still applies and the screen still
          // advances.
          System.out.println("save language exception: " + e);
        }
        gameState[0] = -1;
        return;
      case -1:
        (gameState[2])++;
        try {
          // Sleeping here blocks the thread that runs updateGame for 1.5 seconds.
          Thread.sleep(1500L);
        } catch (Exception e) {}
        gameState[0] = 35;
        setMessage("", messages[168]);
        return;
      case 5:
        return;
      case 6:
        if (!consumeKey(-5) && !consumeKey(53)) {
          return;
        }
        gameState[0] = 7;
        updateMapSoftLabel();
        return;
      case 7:
        // The non-short-circuit & calls isFrontOpen() even when the key test fails.
        if ((isKeyLatched(-1) || isKeyLatched(50)) & (gameState[6]) == 0 & (isFrontOpen())) {
          curIndex = 0;
          gameState[27] = 0;
          switch (gameState[8]) {
            case 0:
              // The cell index is x + width * y, using gameState[9], gameState[10] and
              // gameState[33]. Each facing in gameState[8] (0, 270, 180, 90) checks its own pair
              // of bits, and the higher bit of each pair also sets gameState[27].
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
            // Parsed as (high bit && bit 0 of gameState[19]) || low bit only. Without bit 0 of
            // gameState[19], a high-bit cell leads to state 9 instead of state 8.
            if ((gameState[27]) == 1 && ((gameState[19]) & 1) == 1 || (gameState[27]) == 0) {
              selectMusic(4);
              buildWallModel();
              gameState[0] = 8;
              setMessage(null, null);
              return;
            }
            gameState[0] = 9;
            setMessage(null, null);
            return;
          }
          gameState[18] = getFacingValue();
          // Values outside 0..30 do not count as content ahead. They set gameState[6] and
          // gameState[7] instead.
          if ((gameState[18]) < 0 | (gameState[18]) > 30) {
            gameState[6] = 10;
            gameState[7] = 0;
          } else {
            switch (gameState[8]) {
              case 0:
                // Facing 0 marks x+1, 270 marks y+1, 180 marks x-1 and 90 marks y-1. The same
                // mapping is used by every setCellValue and clearCellValue switch below.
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
            // Values 20..29 stand for a random draw. Row value-20 of randomItemTable is picked,
            // one of its 10 columns is chosen at random, and the result replaces the cell ahead.
            // For example, 23 draws from row 3.
            if ((gameState[18]) >= 20 && (gameState[18]) <= 29) {
              if ((gameState[18]) == 29) {
                // With bits 11, 12 and 13 of gameState[19] all set, 29 draws from row 8. Otherwise
                // it redraws from row 9 until the drawn value's bit in gameState[19] is clear, so
                // row 9 must contain such a value for the loop to end.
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
            // Values 3..6 lead to a take-or-leave choice in state 18. Value 8 with its bit already
            // set only sets gameState[23] to 2. Anything else is collected at once: its bit is set
            // and the cell is cleared.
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
            gameState[0] = 18;
            gameState[28] = 0;
            setMessage(null, null);
          }
        } else if ((consumeKey(-3) || consumeKey(52)) && (gameState[6]) == 0) {
          gameState[6] = 3;
          gameState[7] = 1;
        } else if ((consumeKey(-4) || consumeKey(54)) && (gameState[6]) == 0) {
          gameState[6] = 3;
          gameState[7] = 2;
        } else if ((consumeKey(-2) || consumeKey(56)) && (gameState[6]) == 0) {
          gameState[6] = 6;
          gameState[7] = 1;
        } else if ((consumeKey(-5) || consumeKey(53)) && (gameState[6]) == 0) {
          selectMusic(12);
          gameState[0] = 17;
          setMessage(null, null);
        } else if (consumeKey(-6) && (gameState[6]) == 0) {
          stopMusic();
          gameState[47] = gameState[0];
          gameState[0] = 10;
          gameState[1] = 0;
          gameState[28] = 0;
          setMessage(messages[170], null);
        } else if (consumeKey(-7) && (gameState[6]) == 0 && ((gameState[19]) & (0x0003FC00)) > 1024) {
          gameState[47] = gameState[0];
          gameState[0] = 19;
          setMessage(messages[174], messages[173]);
        }
        if ((gameState[6]) > 0 && (gameState[7]) == 0) {
          flags[9] = true;
          return;
        }
        flags[9] = false;
        return;
      case 9:
        if (!consumeKey(-5) && !consumeKey(53)) {
          return;
        }
        selectMusic(12);
        gameState[0] = 7;
        updateMapSoftLabel();
        return;
      case 10:
        switch (gameState[1]) {
          case 0:
            if (consumeKey(-3) || consumeKey(52)) {
              selectMusic(11);
              gameState[28]--;
              if ((gameState[28]) < 0) {
                gameState[28] = 3;
              } else if ((gameState[28]) == 2 && ((gameState[47]) == 13 || (gameState[52]) != 0)) {
                (gameState[28])--;
              }
            } else if (consumeKey(-4) || consumeKey(54)) {
              selectMusic(11);
              gameState[28] = (++(gameState[28])) % (4);
              if ((gameState[28]) == 2 && ((gameState[47]) == 13 || (gameState[52]) != 0)) {
                (gameState[28])++;
              }
            } else if (consumeKey(-5) || consumeKey(53)) {
              selectMusic(12);
              switch (gameState[28]) {
                case 0:
                case 1:
                  // Entries 0 and 1 open sub-screens 1 and 2, with the cursor preset to the stored
                  // value settings[0] or settings[1].
                  gameState[1] = (gameState[28]) + 1;
                  gameState[28] = settings[0 + (gameState[1]) - 1];
                  break;
                case 2:
                  setMessage(null, null);
                  // Save layout, 448 bytes: byte 0 holds the stage counter plus one, and 0 is what
                  // gets written when the slot is cleared. Bytes 15..414 hold one byte per cell,
                  // so gameState[33] must stay at 20 or below (15 + 20*20 - 1 = 414). Then come
                  // 415 and 416 as bytes, ints at 417, 0x1a9 (425), 0x1b1 (433), 0x1b5 (437) and
                  // 0x1bb (443), shorts at 0x1ad (429) and 0x1af (431), and byte 447.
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
                    // Packs each cell into one byte: bit 0 comes from cellMask, bit 1 from bit 1
                    // of cellFlags, and the bits from 14 upward of cellFlags shift down to bit 2.
                    // Anything above 8 bits is lost by the byte cast.
                    stageIndex |= cellMask[curIndex];
                    stageIndex |= (cellFlags[curIndex]) & (2);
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
            if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
              selectMusic(11);
              gameState[28] = ((gameState[28]) ^ 1);
            } else if (consumeKey(-5) || consumeKey(53)) {
              // Sub-screen 1 writes settings[0] and sub-screen 2 writes settings[1]. Each value is
              // 0 or 1, toggled by XOR.
              settings[0 + (gameState[1]) - 1] = (byte) (gameState[28]);
              selectMusic(12);
              if ((gameState[1]) == 2 && (settings[1]) == 0) {
                triggerShake(3);
              }
              saveRecordData("general", settings);
              // Returns the cursor to the entry that opened this sub-screen.
              gameState[28] = (gameState[1]) - 1;
              gameState[1] = 0;
            } else if (consumeKey(-6)) {
              selectMusic(15);
              gameState[28] = (gameState[1]) - 1;
              gameState[1] = 0;
            }
            return;
          case 3:
            if (consumeKey(-5) || consumeKey(53)) {
              selectMusic(12);
              gameState[28] = 2;
              gameState[1] = 0;
              setMessage(messages[170], null);
            }
            return;
          case 4:
            if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
              selectMusic(11);
              gameState[28] = ((gameState[28]) ^ 1);
              return;
            }
            if (consumeKey(-5) || consumeKey(53)) {
              selectMusic(12);
              if ((gameState[28]) == 0) {
                saveData = loadRecordData("normal", saveData.length);
                gameState[0] = 23;
                bonusValues[0] = 0;
                setSelection(-1, -1, -1);
                setMessage(null, null);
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
      case 13:
        flags[12] = false;
        // The cooldown counts down once per tick before the fire test below.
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
            // The cursor moves 6 pixels per tick, clamped to 21..155-w horizontally and 18..158-w
            // vertically, where w is the weapon image width.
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
          // layoutTable[w][1].
          if ((consumeKey(-5) || consumeKey(53) || (gameState[14]) == 2 || (consumeKey(-5) || consumeKey(53)) && (gameState[14]) == 3)
              && (gameState[46]) == 0 && (gameState[12]) - (layoutTable[gameState[14]][1]) >= 0) {
            if ((gameState[14]) >= 6) {
              triggerShake(5);
            }
            // Weapon 2 is not charged per shot. It pays the same cost once for each target it
            // overlaps, inside the scan below.
            if ((gameState[14]) != 2) {
              // The shot and hit counters stop at 65535 so that they fit in the 16 bits written at
              // 0x1ad and 0x1af.
              if ((gameState[41]) < 65535) {
                (gameState[41])++;
              }
              (gameState[12]) -= (layoutTable[gameState[14]][1]);
              flags[3] = true;
              // The cooldown is set one higher than the table value because it is decremented at
              // the top of every tick before this test.
              gameState[46] = (layoutTable[gameState[14]][2]) + 1;
            }
            stageIndex = layoutTable[gameState[14]][0];
            if ((saveData[1]) == 0) {
              // Damage scales with difficulty saveData[1]: setting 0 gives ×1.5 and setting 2
              // gives ×0.8, with integer division. For example, a base of 10 becomes 15 or 8.
              stageIndex = (stageIndex * 15) / 10;
            } else if ((saveData[1]) == 2) {
              stageIndex = (stageIndex * 8) / 10;
            }
            gameState[51] = (0);
            if ((flags[7])) {
              // Scans active slots from the highest index down and skips empty slots marked -1.
              // Every weapon except 7 stops at the first target it hits.
              for (curIndex = actives.length - 1; (curIndex) >= 0; curIndex--) {
                if ((actives[curIndex]) == -1) {
                  continue;
                }
                // Axis-aligned overlap between the cursor's hit rectangle, offset by (-20, -30),
                // and the target's projected box. Only targets with alive == 1 count, and types 0
                // and 9 count only while prevHealthStates is not 1.
                if ((gameState[34]) - 20 + (hitRects[gameState[14]][0]) < (hitBoxes[actives[curIndex]][0]) + (hitBoxes[actives[curIndex]][2]) && (gameState[34]) - 20 + (hitRects[gameState[14]][0]) + (hitRects[gameState[14]][2]) > (hitBoxes[actives[curIndex]][0]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) < (hitBoxes[actives[curIndex]][1]) + (hitBoxes[actives[curIndex]][3]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) + (hitRects[gameState[14]][3]) > (hitBoxes[actives[curIndex]][1]) && (alive[actives[curIndex]]) == 1 && ((enemyTypes[actives[curIndex]]) != 9 && (enemyTypes[actives[curIndex]]) != 0 || (prevHealthStates[actives[curIndex]]) != 1)) {
                  if ((enemyTypes[actives[curIndex]]) != 9) {
                    flags[12] = true;
                  }
                  (gameState[51])++;
                  if ((gameState[14]) == 2) {
                    if ((gameState[41]) < 65535) {
                      (gameState[41])++;
                    }
                    (gameState[12]) -= (layoutTable[gameState[14]][1]);
                    flags[3] = true;
                    gameState[46] = (layoutTable[gameState[14]][2]) + 1;
                  }
                  if ((gameState[51]) == 1) {
                    drawCommands[0] = 3;
                    drawCommands[1] = 0;
                    drawCommands[2] = actives[curIndex];
                    // The impact marker is placed for the first hit only. Example: weapon 0 at
                    // depth -600 gives -10800 / -600 = 18, so drawCommands[3] = (x + 9 - 78) * 5.
                    // Depth must not be 0 here.
                    elapsedTicks = (gameState[14] == 1 ? -24000 : gameState[14] == 7 ? -43200 : -10800) / depth[actives[curIndex]];
                    drawCommands[3] = ((gameState[34]) + ((37 - elapsedTicks) >> (1)) - 78) * (depth[actives[curIndex]]) / (-120);
                    drawCommands[4] = ((gameState[35]) + ((37 - elapsedTicks) >> (1)) - 78) * (-1) * (depth[actives[curIndex]]) / (-120);
                    drawCommands[5] = depth[actives[curIndex]];
                    drawCommands[3] += (59 - (gameState[34])) / 6;
                    drawCommands[4] += ((59 - (gameState[35])) / 6) / (-1);
                  }
                  if ((gameState[42]) < 65535 && (gameState[51]) == 1) {
                    (gameState[42])++;
                  }
                  health[actives[curIndex]] -= (stageIndex);
                  if ((health[actives[curIndex]]) <= 0) {
                    health[actives[curIndex]] = (0);
                    alive[actives[curIndex]] = 3;
                    animCol[actives[curIndex]] = (0);
                    hitDelays[actives[curIndex]] = (0);
                    actionTimers[actives[curIndex]] = 100;
                    actionIndices[actives[curIndex]] = (0);
                    switch (enemyTypes[actives[curIndex]]) {
                      case 0:
                      case 6:
                        actionSet[actives[curIndex]] = 2;
                        break;
                      case 3:
                      case 1:
                        actionSet[actives[curIndex]] = 3;
                        break;
                      case 5:
                      case 4:
                      case 2:
                        actionSet[actives[curIndex]] = 4;
                        break;
                    }
                    // The score award scales the other way from damage: setting 0 halves it and
                    // setting 2 gives ×1.5. For example, 200 becomes 100 or 300.
                    elapsedTicks = unitStats[enemyTypes[actives[curIndex]]][2];
                    if ((saveData[1]) == 0) {
                      elapsedTicks = (elapsedTicks) >>> (1);
                    } else if ((saveData[1]) == 2) {
                      elapsedTicks = (elapsedTicks * 15) / 10;
                    }
                    gameState[13] += (elapsedTicks);
                    flags[6] = true;
                  } else {
                    // A type 5 target whose timer is exactly 1 switches to action set 5 with timer
                    // 10 rather than taking a hit reaction.
                    if ((enemyTypes[actives[curIndex]]) == 5 && (actionTimers[actives[curIndex]]) == 1) {
                      actionTimers[actives[curIndex]] = 10;
                      actionSet[actives[curIndex]] = 5;
                      animCol[actives[curIndex]] = (0);
                    } else {
                      // Type 2 accumulates damage only while its depth is -600 or nearer. At a
                      // total of 12 it resets the total, sets gameState[56] and switches to action
                      // set 2 instead of the normal hit reaction.
                      if ((enemyTypes[actives[curIndex]]) == 2 && (depth[actives[curIndex]]) >= -600) {
                        finished[actives[curIndex]] += (stageIndex);
                      }
                      if ((enemyTypes[actives[curIndex]]) == 2 && (finished[actives[curIndex]]) >= 12) {
                        gameState[56] = 1;
                        finished[actives[curIndex]] = (0);
                        actionSet[actives[curIndex]] = 2;
                        animCol[actives[curIndex]] = (0);
                        actionIndices[actives[curIndex]] = (0);
                        actionTimers[actives[curIndex]] = 4;
                      } else {
                        alive[actives[curIndex]] = 2;
                        prevHealthStates[actives[curIndex]] = actionSet[actives[curIndex]];
                        prevAnimIndices[actives[curIndex]] = animCol[actives[curIndex]];
                        animCol[actives[curIndex]] = (0);
                        hitDelays[actives[curIndex]] = (0);
                        switch (enemyTypes[actives[curIndex]]) {
                          case 3:
                          case 1:
                            actionSet[actives[curIndex]] = 3;
                            break;
                          case 5:
                          case 4:
                          case 2:
                            actionSet[actives[curIndex]] = 4;
                            break;
                        }
                      }
                    }
                  }
                  // This reduces to "stop unless the weapon is 7", so weapon 7 goes on through
                  // every slot.
                  if (gameState[14] != 7 || gameState[14] == 7 && (curIndex) == 0) {
                    break;
                  }
                } else {
                  // The miss marker is drawn only for weapons other than 2, and for weapon 7 only
                  // while nothing has been hit yet.
                  if (((gameState[14]) != 7 || (gameState[51]) == 0) && (gameState[14]) != 2) {
                    drawCommands[0] = 3;
                    drawCommands[1] = 1;
                    drawCommands[3] = (gameState[34]) + ((37 - (images[14 + gameState[14]].getWidth())) >> (1));
                    drawCommands[4] = (gameState[35]) + ((37 - (images[14 + gameState[14]].getHeight())) >> (1));
                  }
                  if ((curIndex) == 0) {
                    break;
                  }
                }
              }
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
              // Single-target path: builds a rectangle with four corners at z = -1000 from
              // dinoHitAreas row enemyTypes[0] - 7. Only two rows exist, so enemyTypes[0] must be
              // 7 or 8.
              outlineVerts[0] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (defValues[0]);
              outlineVerts[1] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]) - (atkValues[0]);
              outlineVerts[2] = (-1000);
              outlineVerts[3] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][2]) + (defValues[0]);
              outlineVerts[4] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]);
              outlineVerts[5] = (-1000);
              outlineVerts[6] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][2]) + (defValues[0]);
              outlineVerts[7] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]) - (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][3]) - (atkValues[0]);
              outlineVerts[8] = (-1000);
              outlineVerts[9] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][0]) + (defValues[0]);
              outlineVerts[10] = (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][1]) - (dinoHitAreas[enemyTypes[0] - 7][actionSet[0]][3]) - (atkValues[0]);
              outlineVerts[11] = (-1000);
              if (!(flags[11])) {
                // The depth term is divided by 10 or by 2 depending on flags[11]. For depth -600
                // that gives -240 or -400.
                projectBounds(outlineVerts, hitBoxes[0], -200 + (1000 + (depth[0])) / (-10));
              } else {
                projectBounds(outlineVerts, hitBoxes[0], -200 + (1000 + (depth[0])) / (-2));
              }
              // Besides overlapping, the target must be alive and not in state 3, its timer must
              // not be 50 or 100, and gameState[37] must be positive.
              if ((gameState[34]) - 20 + (hitRects[gameState[14]][0]) < (hitBoxes[0][0]) + (hitBoxes[0][2]) && (gameState[34]) - 20 + (hitRects[gameState[14]][0]) + (hitRects[gameState[14]][2]) > (hitBoxes[0][0]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) < (hitBoxes[0][1]) + (hitBoxes[0][3]) && (gameState[35]) - 30 + (hitRects[gameState[14]][1]) + (hitRects[gameState[14]][3]) > (hitBoxes[0][1]) && (alive[0]) >= 1 && (alive[0]) != 3 && (actionTimers[0]) != 50 && (actionTimers[0]) != 100 && (gameState[37]) > 0) {
                if ((gameState[14]) == 2) {
                  if ((gameState[41]) < 65535) {
                    (gameState[41])++;
                  }
                  (gameState[12]) -= (layoutTable[gameState[14]][1]);
                  flags[3] = true;
                  gameState[46] = (layoutTable[gameState[14]][2]) + 1;
                }
                drawCommands[0] = 3;
                drawCommands[1] = 0;
                // Example: at depth 0 the divisor is -500, so -25380 / -500 = 50 after truncation.
                elapsedTicks = (gameState[14] == 1 ? -56400 : gameState[14] == 7 ? -101520 : -25380) / ((depth[0]) - 500);
                drawCommands[3] = ((gameState[34]) + ((37 - elapsedTicks) >> (1))) * ((depth[0]) - 500) / -282;
                drawCommands[4] = ((gameState[35]) + ((37 - elapsedTicks) >> (1))) * (-1) * ((depth[0]) - 500) / -282;
                drawCommands[5] = (depth[0]) - 500;
                drawCommands[3] += (59 - (gameState[34])) / 3;
                drawCommands[4] += ((59 - (gameState[35])) / 3) / (-1);
                selectMusic(10);
                if ((gameState[42]) < 65535) {
                  (gameState[42])++;
                }
                // Hits landed while the timer is 2, without flags[11], deal five times the damage.
                if (!(flags[11]) && (actionTimers[0]) == 2) {
                  health[0] -= (stageIndex * 5);
                } else {
                  health[0] -= (stageIndex);
                }
                if ((health[0]) > 0) {
                  if ((flags[11])) {
                    gameState[44] = 5;
                    actionTimers[0] = 50;
                    actionSet[0] = 5;
                    finished[0] = (0);
                    actionIndices[0] = (0);
                    animCol[0] = (0);
                  } else if ((actionTimers[0]) == 2) {
                    attacking[0] = (0);
                    actionTimers[0] = 6;
                    actionIndices[0] = (0);
                    actionSet[0] = 1;
                    animCol[0] = dinoActions[actionSet[0]].getNumFrame(0);
                    gameState[44] = 3;
                  } else {
                    // Before switching to action set 3, the current set, frame, timer and index
                    // are stored in prevAnimIndices[0], finished[0], gameState[57] and
                    // gameState[58].
                    prevAnimIndices[0] = actionSet[0];
                    finished[0] = animCol[0];
                    gameState[57] = actionTimers[0];
                    gameState[58] = actionIndices[0];
                    actionTimers[0] = 50;
                    actionSet[0] = 3;
                    actionIndices[0] = (0);
                    animCol[0] = 0x90000;
                    playerFigure.setPosture(dinoActions[actionSet[0]], 0, animCol[0]);
                  }
                } else {
                  if ((flags[11])) {
                    attacking[0] = (1);
                    actionSet[0] = 5;
                    animCol[0] = (0);
                    actionTimers[0] = 100;
                    actionIndices[0] = (0);
                  } else {
                    gameState[36]--;
                    gameState[37]--;
                  }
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
                drawCommands[0] = 3;
                drawCommands[1] = 1;
                drawCommands[3] = (gameState[34]) + ((37 - (images[14 + gameState[14]].getWidth())) >> (1));
                drawCommands[4] = (gameState[35]) + ((37 - (images[14 + gameState[14]].getHeight())) >> (1));
              }
            }
          }
          if (consumeKey(-6)) {
            stopMusic();
            gameState[47] = gameState[0];
            gameState[0] = 10;
            gameState[1] = 0;
            gameState[28] = 0;
            setMessage(messages[170], null);
            return;
          }
          if (consumeKey(-7) && ((gameState[19]) & (0x0003FC00)) > 1024) {
            gameState[47] = gameState[0];
            gameState[0] = 19;
            setMessage(messages[174], messages[173]);
            return;
          }
        }
        return;
      case 15:
      case 22:
        // Input is ignored until gameState[48] reaches 30.
        if ((consumeKey(-5) || consumeKey(53)) && (gameState[48]) >= 30) {
          selectMusic(12);
          gameState[28] = 0;
          if ((gameState[52]) == 0) {
            gameState[0] = 16;
            return;
          }
          if ((gameState[52]) == 1) {
            // The run's shot and hit counts are added to the running totals at 0x1b1 and 0x1b5.
            // This only changes the in-memory buffer.
            curIndex = readInt(0x01b1, saveData);
            curIndex += (gameState[41]);
            writeInt(curIndex, 0x01b1, saveData);
            curIndex = readInt(0x01b5, saveData);
            curIndex += (gameState[42]);
            writeInt(curIndex, 0x01b5, saveData);
          }
          updateInfo((gameState[0]) != 15 || (gameState[52]) >= 2, dataNames);
          (gameState[2])++;
          gameState[0] = 41;
        }
        return;
      case 16:
        if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
          selectMusic(11);
          gameState[28] ^= 1;
          return;
        }
        if (!consumeKey(-5) && !consumeKey(53)) {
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
        bonusValues[0] = 0;
        setSelection(-1, -1, -1);
        setMessage(null, null);
        return;
      case 17:
        if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
          gameState[0] = 7;
          (gameState[2])++;
          updateMapSoftLabel();
        }
        return;
      case 18:
        if ((consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) && (gameState[23]) == 0) {
          selectMusic(11);
          gameState[28] ^= 1;
          return;
        }
        if (!consumeKey(-5) && !consumeKey(53)) {
          return;
        }
        // Taking an item that stat 11 or stat 12 cannot use because it is already at 100 turns it
        // into score. The amount depends on difficulty: item 3, for example, gives 500, 1000 or
        // 1500.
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
            case 7:
            case 8:
              selectMusic(12);
              gameState[19] |= 1 << gameState[18];
              flags[4] = true;
              break;
          }
          // The cell ahead is cleared whether the item raised a stat or turned into score.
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
          refreshItems();
          (gameState[2])++;
          gameState[0] = 7;
          updateMapSoftLabel();
          return;
        }
        selectMusic(12);
        (gameState[2])++;
        refreshItems();
        gameState[0] = 7;
        updateMapSoftLabel();
        return;
      case 19:
        if ((consumeKey(-5) || consumeKey(53) || consumeKey(-6)) && (gameState[17]) == 0) {
          gameState[2]++;
          gameState[0] = gameState[47];
          drawCommands[0] = 0;
          updateMapSoftLabel();
        } else if (consumeKey(-7) && (gameState[17]) == 0) {
          // Cycles weapons by checking bit weapon+10 of gameState[19] from the next weapon up to
          // 17, then wrapping to 10. Entry to state 19 needs one of bits 11..17 set, which is what
          // lets this loop end. Bit 17 is passed over while gameState[52] is non-zero.
          curIndex = (gameState[14]) + 10;
          do {
            curIndex++;
            if ((curIndex) > 17) {
              curIndex = 10;
            }
          } while ((((gameState[19]) >>> (curIndex)) & 1) != 1 || (curIndex) == 17 && (gameState[52]) != 0);
          // The chosen bit index minus 10 gives the weapon number. For example, bit 13 gives
          // weapon 3.
          gameState[15] = (curIndex) - 10;
          gameState[17] = 1;
        }
        return;
      case 21:
        if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
          // References to the 3D models are dropped before System.gc() so their memory can be
          // reclaimed.
          if (playerFigure != null) {
            playerFigure = null;
            for (curIndex = 0; (curIndex) < dinoActions.length; curIndex++) {
              dinoActions[curIndex] = null;
            }
            dinoTexture = null;
          }
          if (enemyFigure != null) {
            enemyFigure = null;
            for (curIndex = 0; (curIndex) < enemyActions.length; curIndex++) {
              enemyActions[curIndex] = null;
            }
            enemyTexture = null;
          }
          System.gc();
          if ((gameState[52]) >= 2) {
            updateInfo(true, dataNames);
            gameState[0] = 41;
          } else {
            updateInfo(true, dataNames);
            gameState[0] = 40;
          }
          (gameState[2])++;
        }
        return;
      case 35:
        handleTitleMenu();
        return;
      case 36:
        if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
          selectMusic(11);
          gameState[28] ^= 1;
          return;
        }
        if (!consumeKey(-6) && !consumeKey(-5) && !consumeKey(53)) {
          return;
        }
        if ((gameState[28]) == 1) {
          selectMusic(15);
          gameState[0] = 35;
          gameState[28] = getFlagBit();
          (gameState[2])++;
          setMessage("", messages[168]);
          return;
        }
        selectMusic(15);
        // Clears the save slot marker before a new game starts.
        saveData[0] = 0;
        saveRecordData("normal", saveData);
        gameState[0] = 37;
        gameState[47] = 35;
        gameState[28] = 1;
        setMessage(messages[170], null);
        return;
      case 37:
        if (consumeKey(-1) || consumeKey(50)) {
          selectMusic(11);
          gameState[28]--;
          if ((gameState[28]) < 0) {
            gameState[28] = (2);
          }
        } else if (consumeKey(-2) || consumeKey(56)) {
          selectMusic(11);
          gameState[28] = (++(gameState[28])) % (3);
        } else if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
          gameState[0] = 38;
          System.out.println("loading SCENE_INIT_AREA");
          // The progress bar covers 18 steps plus the 48 images after slot 0.
          startProgress(18 + images.length - 1);
          saveData[1] = (byte) (gameState[28]);
          // The chosen difficulty is stored only when gameState[52] is 0.
          if ((gameState[52]) == 0) {
            saveRecordData("normal", saveData);
          }
          setMessage(null, null);
        } else if (consumeKey(-6)) {
          selectMusic(15);
          if ((gameState[47]) == 35) {
            gameState[0] = 23;
            bonusValues[0] = 0;
            setSelection(-1, -1, -1);
            setMessage(null, null);
            return;
          }
          gameState[0] = 55;
          gameState[1] = 0;
          gameState[28] = 0;
          (gameState[2])++;
          setSelection(3, 155, 2);
        }
        return;
      case 40:
        stopMusic();
        if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
          if ((gameState[52]) == 0) {
            // Up to 8 the stage advances and is saved as stage+1. Past that the run ends and the
            // slot is cleared. The low 3 bits of gameState[19] reset with each stage.
            if ((gameState[39]) < 8) {
              (gameState[39])++;
              gameState[0] = 38;
              startProgress(15);
              saveData[0] = (byte) ((gameState[39]) + 1);
              gameState[19] &= ~7;
              writeInt(gameState[19], 0x01bb, saveData);
              saveRecordData("normal", saveData);
            } else {
              updateInfo(false, dataNames);
              gameState[0] = 41;
              (gameState[2])++;
              saveData[0] = 0;
              saveRecordData("normal", saveData);
            }
          } else {
            // With gameState[52] non-zero, the stage counter stops at 98 and nothing is saved.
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
      case 41:
        if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
          if ((gameState[52]) == 0) {
            // Bit 17 of gameState[19] gates state 42. State 42 sets the bit and saves it, so that
            // state is shown only once.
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
        if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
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
        if (consumeKey(-5) || consumeKey(53)) {
          selectMusic(12);
          saveData = loadRecordData("normal", saveData.length);
          gameState[0] = 23;
          bonusValues[0] = 0;
          setSelection(-1, -1, -1);
          setMessage(null, null);
        }
        return;
      case 51:
        // Advances odd sub-steps 1, 3, 5 and 7 to the next even step, and only while cursorPos is
        // 5.
        if (gameState[1] >= 1 && gameState[1] <= 8 && gameState[1] % 2 == 1 && cursorPos == 5 && (consumeKey(-7) || consumeKey(-5) || consumeKey(53))) {
          gameState[1]++;
          setMessage(null, null);
        }
        return;
      case 53:
        switch (gameState[28]) {
          case 0:
            if (consumeKey(-5) || consumeKey(53)) {
              settings[0] ^= 1;
              (gameState[2])++;
            }
            break;
          case 1:
            if (consumeKey(-5) || consumeKey(53)) {
              settings[1] ^= 1;
              (gameState[2])++;
            }
            break;
        }
        if (consumeKey(-6)) {
          saveRecordData("general", settings);
          // This break, like the one in state 54, falls through to the return-to-title code after
          // the switch.
          break;
        }
        return;
      case 54:
        if (consumeKey(-3) || consumeKey(52) || consumeKey(-4) || consumeKey(54)) {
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
        scrollHelp();
        return;
      case 75:
        handleInfoScreen();
        return;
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
            // notifyDestroyed ends the MIDlet without any further save.
            if (consumeKey(-7)) {
              ((MIDlet) app).notifyDestroyed();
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
      case 77:
        if (consumeKey(-6)) {
          gameState[0] = 35;
          setMessage("", messages[168]);
        }
        return;
      default:
        return;
    }
    // Leaving the settings screens returns to the title menu.
    gameState[0] = 35;
    gameState[28] = getFlagBit();
    (gameState[2])++;
    setSelection(-1, -1, -1);
    setMessage("", messages[168]);
  }
}
