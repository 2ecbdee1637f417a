import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	
	private static final int[] keyCodes = {KEY_NUM8,KEY_NUM7,KEY_NUM3,KEY_NUM9};
	private int[] counts = {50,50,50};
	private Image background;
	private Player player;
	private byte[] recordBuffer;
	private static Random random;
	private static String[] messages;
	private static int[] cellFlags;
	private static int[] mapCache;
	private static int[] gameState = new int[73];
	private static byte[] saveData = new byte[448];
	private static int[][] rankTable;
	private static boolean highlight;
	
	/**
	 * Opens one side of the area at shipIndex. A side cell without bit 2 gets a side bit, and its
	 * neighbour outside the area gets the opposite one. mapCache holds five ints per area,
	 * starting at shipIndex*5. Offsets 0 to 3 are x, y, width and height. The grid is square,
	 * gameState[33] cells wide, and indexed x + y*gameState[33].
	 */
	private static void placeShip(int[] cells, int shipIndex) {
		// The test below assigns the direction in its first operand, so that operand must stay
		// first. If the area touches all four borders, no direction qualifies and the loop never
		// ends.
		int direction;
		// Pick a direction whose side of the area is not on the map border
		while (!(((direction = Math.abs(random.nextInt())%4) == 0 & mapCache[shipIndex*5 + 1] > 0)
				| (direction == 1 & (mapCache[shipIndex*5 + 1] + mapCache[shipIndex*5 + 3] < gameState[33]))
				| (direction == 2 & mapCache[shipIndex*5 + 0] > 0)
				| (direction == 3 & (mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 2] < gameState[33])))) {

		}
		int start;
		// Loops until a cell on the chosen side lacks bit 2, and never ends if every cell there
		// has it. Top and bottom range over the width, left and right over the height.
		for (;;) {
			if (direction <= 1) {
				start = Math.abs(random.nextInt()) % mapCache[shipIndex*5 + 2];
			} else {
				start = Math.abs(random.nextInt()) % mapCache[shipIndex*5 + 3];
			}
			if ((direction == 0) && ((cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + start] & 2) == 0)) break;
			if ((direction == 1) && ((cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 3] - 1)*gameState[33] + start] & 2) == 0)) break;
			if ((direction == 2) && ((cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + gameState[33]*start] & 2) == 0)) break;
			if ((direction == 3) && ((cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 2] - 1) + gameState[33]*start] & 2) == 0)) break;
		}
		// Each AND clears one bit, since -5 is ~4, -9 is ~8, -17 is ~16 and -33 is ~32. Top sets
		// 64 in place of 4, bottom 128 for 8, left 256 for 16 and right 512 for 32. With
		// gameState[33] 10, x 2, y 3 and start 1, the top cell is 33 and the one above it is 23.
		switch (direction) {
		case 0:
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + start] |= 64;
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + start] &= -5;
			cells[mapCache[shipIndex*5 + 0] + (mapCache[shipIndex*5 + 1] - 1)*gameState[33] + start] |= 128;
			cells[mapCache[shipIndex*5 + 0] + (mapCache[shipIndex*5 + 1] - 1)*gameState[33] + start] &= -9;
			return;
		case 1:
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 3] - 1)*gameState[33] + start] |= 128;
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 3] - 1)*gameState[33] + start] &= -9;
			cells[mapCache[shipIndex*5 + 0] + (mapCache[shipIndex*5 + 1] + 1)*gameState[33] + (mapCache[shipIndex*5 + 3] - 1)*gameState[33] + start] |= 64;
			cells[mapCache[shipIndex*5 + 0] + (mapCache[shipIndex*5 + 1] + 1)*gameState[33] + (mapCache[shipIndex*5 + 3] - 1)*gameState[33] + start] &= -5;
			return;
		case 2:
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + gameState[33]*start] |= 256;
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + gameState[33]*start] &= -17;
			cells[mapCache[shipIndex*5 + 0] - 1 + mapCache[shipIndex*5 + 1]*gameState[33] + gameState[33]*start] |= 512;
			cells[mapCache[shipIndex*5 + 0] - 1 + mapCache[shipIndex*5 + 1]*gameState[33] + gameState[33]*start] &= -33;
			return;
		case 3:
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 2] - 1) + gameState[33]*start] |= 512;
			cells[mapCache[shipIndex*5 + 0] + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 2] - 1) + gameState[33]*start] &= -33;
			cells[mapCache[shipIndex*5 + 0] + 1 + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 2] - 1) + gameState[33]*start] |= 256;
			cells[mapCache[shipIndex*5 + 0] + 1 + mapCache[shipIndex*5 + 1]*gameState[33] + (mapCache[shipIndex*5 + 2] - 1) + gameState[33]*start] &= -17;
			return;
		}
		
	}
	
	/**
	 * Sets 1024 on the top row, 2048 on the bottom row, 4096 on the left column and 8192 on the
	 * right column, clearing that side's low bit. At least one border cell must lack bit 1, or the
	 * loop never ends.
	 */
	private static void placeMarker(int[] cells) {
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
		// The bottom row starts at gameState[33]*(gameState[33]-1), which is 90 for a width of 10.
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
	
	/**
	 * Searches from cell (gameState[9], gameState[10]) for a free run, starting at the heading in
	 * gameState[8]. That heading must be 0, 90, 180 or 270, and each try turns it down by 90,
	 * giving 0, 270, 180, 90. The first pass needs 2 cells of a run capped at 3, and the second
	 * accepts 1 of 2. Returns 0 to 3 for +x, -y, -x, +y, adds 4 in the second pass, or returns -1.
	 */
	private static int findFreeEdge() {
		int startAngle = gameState[8];
		for (int size=0;size < 2;size++) {
			for (int resultOffset=0;resultOffset < 4;resultOffset++) {
				switch (startAngle) {
				case 0: {
					int x = gameState[9];
					// A cell counts only if none of its three bits for the facing side is set (32,
					// 512, 8192 here). The next cell must also lack bit 2, unless its value from
					// bit 14 up exceeds 29. The start cell is counted too.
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
	private void updateInfo(boolean inGame, String[] menuBuffer) {
		System.gc();
		int earnedGold;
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
			// With totalTime 1234, m is 2 and s is 34. Only the first two of s's three characters
			// are kept, so the last digit never shows.
			m = totalTime / 600;
			s = totalTime % 600;
			String str1 = zeroPad(m, 2);
			String str2 = zeroPad(s, 3);
			str2 = str2.substring(0, 2);
			// Results show as dashes when gameState[52] is 2 or more and gameState[53] or
			// gameState[11] is 0. The same test zeroes the points below.
			if (gameState[52] < 2 || (gameState[53] != 0 && gameState[11] != 0)) {
				menuBuffer[0] = messages[18];
				menuBuffer[5] = str1 + "'" + str2 + "  ";
			} else {
				menuBuffer[0] = messages[18];
				menuBuffer[5] = "-----";
			}
		}
		if (gameState[52] == 1 && !inGame) {
			menuBuffer[0] = messages[20];
			menuBuffer[5] += zeroPad(gameState[39] + 1, 2);
			menuBuffer[5] += "     ";
		}
		// Hits per thousand shots, or 0 with no shots. For example, 7 of 9 gives 777, shown as
		// 77.7 with the percent sign.
		if (inGame) {
			if (gameState[41] == 0) score = 0;
			else score = gameState[42]*1000/gameState[41];
		} else {
			int shots = readInt(433, saveData);
			int hits = readInt(437, saveData);
			if (shots == 0) score = 0;
			else score = hits*1000/shots;
		}
		String str3 = zeroPad(score, 4);
		String str4 = str3.substring(3, 4);
		str3 = str3.substring(0, 3);
		if (gameState[52] < 2 || (gameState[53] != 0 && gameState[11] != 0)) {
			menuBuffer[1] = messages[19];
			menuBuffer[6] = str3 + "." + str4 + "% ";
		} else {
			menuBuffer[1] = messages[19];
			menuBuffer[6] = "------ ";
		}
		m = 0;
		int co = 0;
		if (inGame) {
			// Counting stops at the first entry not beaten. Rows 0 and 7 must therefore descend,
			// and rows 1, 2 and 6 ascend.
			for (s=0;s < 10;s++) {
				if (rankTable[gameState[52] == 0 ? 0 : 7][s] > gameState[40]) {
					co++;
				}
				else break;
			}
			if (gameState[52] < 2 || (gameState[53] != 0 && gameState[11] != 0)) m = co;
			else m = 0;
			co = m;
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
			score = co + m;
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
			// Divides by gameState[39], or by gameState[39] + 1 when gameState[52] is 0. If
			// gameState[39] is 0, the result is 0.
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
		// m runs 0 to 10, so messages must reach index 40, and rankTable rows 3 and 5 need 11
		// entries.
		if (m == 0) {
			menuBuffer[2] = messages[30];
			menuBuffer[7] = " ";
		} else {
			menuBuffer[2] = messages[21];
			menuBuffer[7] = messages[30 + m] + "   ";
		}
		if (inGame) {
			if (gameState[52] >= 2) {
				str4 = "" + (rankTable[3][m]/10);
			}
			else {
				str4 = "" + rankTable[3][m];
			}
		}
		else {
			str4 = "" + rankTable[5][m];
		}
		int length = str4.length();
		for (s=0;s < 7 - length;s++) {
			str4 = str4 + " ";
		}
		if (m == 0) {
			menuBuffer[3] = messages[29];
			menuBuffer[8] = " ";
		} else {
			menuBuffer[3] = messages[22];
			menuBuffer[8] = str4;
		}
		String str5;
		if (inGame) {
			if (gameState[52] >= 2) {
				earnedGold = rankTable[3][m]/10;
			}
			else {
				earnedGold = rankTable[3][m];	
			}
		}
		else {
			earnedGold = rankTable[5][m];	
		}
		// Every call adds the reward to gameState[13] again, in or out of a game.
		earnedGold += gameState[13];
		str5 = earnedGold + "";
		length = str5.length();
		for (s=0;s < 8 - length;s++) {
			str5 = str5 + " ";
		}
		menuBuffer[4] = messages[23];
		menuBuffer[9] = str5;
		gameState[13] = earnedGold;
		// When gameState[52] is 1, the time points added above come back off the saved total.
		if (gameState[52] == 1 && inGame) {
			totalTime = readShort(441, saveData);
			totalTime -= co;
			writeShort((short)totalTime, 441, saveData);
		}
		if (gameState[52] == 2) highlight = false;
		if (inGame) {
			writeInt2(gameState[13], 417, saveData);
			writeInt2(gameState[19], 443, saveData);
			m = (totalTime = readInt(421, saveData)) + gameState[40];
			// Totals are capped at 59999 and 65535 before they are stored.
			if (m > 59999) m = 59999;
			writeInt2(m, 421, saveData);
			score = (m = readInt(433, saveData)) + gameState[41];
			if (score > 65535) score = 65535;
			writeInt2(score, 433, saveData);
			score = (m = readInt(437, saveData)) + gameState[42];
			if (score > 65535) score = 65535;
			writeInt2(score, 437, saveData);
			saveData[447] = (byte)gameState[14];
		}
	}

}
