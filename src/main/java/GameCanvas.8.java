import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * These are the values of Canvas.KEY_NUM8, KEY_NUM7, KEY_NUM3 and KEY_NUM9.
     */
    private static final int[] keyCodes = new int[] {
        56, 55, 51, 57
    };

    private int[] startValues = {50, 50, 50};
    private String message;
    private Image primaryImage;
    private Image secondaryImage;
    private static Image[] images = new Image[49];
    private static int[] vertexBuffer = new int[6000];
    private static int[] faceBuffer = new int[4000];
    private static int[][] meshVertices = new int[3][];
    private static int[][] meshFaces = new int[3][];
    private static int[] meshPrimCounts = new int[3];
    private static int cellFlags[];
    private static byte cellMask[];
    /**
     * Index 0 is flag 4. Entries 0-3 are the side flags and 4-11 the edge flags up to bit 13,
     * while bits 14 and up hold a number.
     */
    private static final int[] powersOfTwo = {4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
    // Shared game state: [8] piece angle, [9]/[10] piece cell, [20]/[21] vertex and face
    // write positions, [33] board size in cells.
    private static int[] gameState2 = new int[73];
    private static int[] activeSlots = new int[10];
    private static int[] freeSlots = new int[10];
    private static int primArray[][];
    private static int indexTemplates[][];
    private static int primData[][];

    private static void drawBoard(Graphics graphics) {

        // Centres a board smaller than 20 cells on both axes. Size 16 gives (4/2)*7 = 14 px, and
        // size 15 also gives 14 because the odd remainder is dropped.
        int yoff = ((20 - gameState2[33]) / 2) * 7;

        graphics.setColor(0, 0, 0);
        graphics.fillRect(15, 15, 150, 150);
        graphics.setColor(44, 250, 3);
        graphics.drawRect(18, 18, 144, 144);
        graphics.drawRect(19, 19, 142, 142);
        graphics.setColor(31, 31, 31);
        for(int i = 0; i < 20; i++) {
            graphics.drawLine(20 + i * 7, 20, 20 + i * 7, 160);
            graphics.drawLine(26 + i * 7, 20, 26 + i * 7, 160);
        }

        for(int i = 0; i < 20; i++) {
            graphics.drawLine(20, 20 + i * 7, 160, 20 + i * 7);
            graphics.drawLine(20, 26 + i * 7, 160, 26 + i * 7);
        }

        int row;
        for(row = 0; row < gameState2[33]; row++) {
            for(int col = 0; col < gameState2[33]; col++) {
                // Bit 1 of gameState2[19] draws edge marks for every cell, masked or not. Bit 2,
                // tested below, only highlights unmasked cells.
                if(cellMask[col + row * gameState2[33]] == 1 || (gameState2[19] >>> 1 & 1) == 1) {
                    if(cellMask[col + row * gameState2[33]] == 1) {
                        graphics.setColor(128, 128, 128);
                        graphics.fillRect(yoff + 20 + col * 7, yoff + 20 + row * 7, 7, 7);

                        // Yellow marks a cell whose value in bits 14 and up is at most 29 and
                        // whose flag 2 is set. Part 2 of addCellGeometry uses the same test.
                        if((cellFlags[col + row * gameState2[33]] >>> 14) >= 0 && (cellFlags[col + row * gameState2[33]] >>> 14) <= 29 && (cellFlags[col + row * gameState2[33]] & 2) != 0) {
                            graphics.setColor(255, 255, 0);
                            graphics.fillRect(yoff + 20 + col * 7, yoff + 20 + row * 7, 7, 7);
                        }

                    }

                    graphics.setColor(0, 0, 255);
                    // Flags 64/128/256/512 are the top, bottom, left and right edges. Flags 4..32
                    // below use the same order in white, and 1024..8192 draw 2 px orange bars
                    // across the edge.
                    if((cellFlags[col + row * gameState2[33]] & 64) != 0) {
                        graphics.drawLine(yoff + 20 + col * 7, yoff + 20 + row * 7, yoff + 26 + col * 7, yoff + 20 + row * 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 128) != 0) {
                        graphics.drawLine(yoff + 20 + col * 7, yoff + 26 + row * 7, yoff + 26 + col * 7, yoff + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 256) != 0) {
                        graphics.drawLine(yoff + 20 + col * 7, yoff + 20 + row * 7, yoff + 20 + col * 7, yoff + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 512) != 0) {
                        graphics.drawLine(yoff + 26 + col * 7, yoff + 20 + row * 7, yoff + 26 + col * 7, yoff + 26 + row * 7);
                    }

                    graphics.setColor(255, 255, 255);
                    if((cellFlags[col + row * gameState2[33]] & 4) != 0) {
                        graphics.drawLine(yoff + 20 + col * 7, yoff + 20 + row * 7, yoff + 26 + col * 7, yoff + 20 + row * 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 8) != 0) {
                        graphics.drawLine(yoff + 20 + col * 7, yoff + 26 + row * 7, yoff + 26 + col * 7, yoff + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 16) != 0) {
                        graphics.drawLine(yoff + 20 + col * 7, yoff + 20 + row * 7, yoff + 20 + col * 7, yoff + 26 + row * 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 32) != 0) {
                        graphics.drawLine(yoff + 26 + col * 7, yoff + 20 + row * 7, yoff + 26 + col * 7, yoff + 26 + row * 7);
                    }

                    graphics.setColor(255, 128, 0);
                    if((cellFlags[col + row * gameState2[33]] & 1024) != 0) {
                        graphics.fillRect(yoff + 20 + col * 7, yoff + 20 - 1 + row * 7, 7, 2);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 2048) != 0) {
                        graphics.fillRect(yoff + 20 + col * 7, yoff + 26 + row * 7, 7, 2);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 4096) != 0) {
                        graphics.fillRect(yoff + 20 - 1 + col * 7, yoff + 20 + row * 7, 2, 7);
                    }
                    if((cellFlags[col + row * gameState2[33]] & 8192) != 0) {
                        graphics.fillRect(yoff + 26 + col * 7, yoff + 20 + row * 7, 2, 7);
                    }
                }
                if(((gameState2[19] >>> 2) & 1) == 1 && cellMask[col + row * gameState2[33]] == 0) {
                    if((cellFlags[col + row * gameState2[33]] >>> 14) >= 0 && (cellFlags[col + row * gameState2[33]] >>> 14) <= 29 && (cellFlags[col + row * gameState2[33]] & 2) != 0) {
                        graphics.setColor(255, 255, 0);
                        graphics.fillRect(yoff + 20 + col * 7, yoff + 20 + row * 7, 7, 7);
                    }
                }

            }

        }

        // Angles without their own image keep the index left by the row loop
        int pieceImage = row;
        // row equals gameState2[33] here, so any other angle draws images[board size], and that
        // size must stay below 49.
        switch(gameState2[8]) {
        case 0:
            pieceImage = 5;
            break;

        case 90:
            pieceImage = 2;
            break;

        case 180: 
            pieceImage = 4;
            break;

        case 270: 
            pieceImage = 3;
            break;
        }

        // Anchor 20 is TOP|LEFT. The 21 and the -1 cancel to 20, putting the image's corner on the
        // cell's top-left pixel.
        graphics.drawImage(images[pieceImage], yoff + 21 + gameState2[9] * 7 - 1, yoff + 21 + gameState2[10] * 7 - 1, 20);

    }

    private void buildPieceMesh() {
        // Angles not listed keep form 0, the same form as 90.
        int form = 0;
        switch(gameState2[8]) {
        case 0:
            form = 2;
            break;

        case 30:
        case 60:
            form = 1;
            break;

        case 90:
            form = 0;
            break;

        case 120:
        case 150:
            form = 5;
            break;

        case 180:
            form = 4;
            break;

        case 210:
        case 240:
            form = 6;
            break;

        case 270:
            form = 3;
            break;

        case 300:
        case 330:
            form = 7;
            break;
        }

        // Each part restarts both write positions at 0, so the copies below take that part's
        // primitives from the start of the shared buffers.
        for(int part = 0; part < 3; part++) {
            meshPrimCounts[part] = 0;
            gameState2[20] = 0;
            gameState2[21] = 0;

            // primData[form] holds x offsets in its first half and the matching y offsets in its
            // second half.
            for(int i = 0; i < primData[form].length / 2; i++) {
                addCellGeometry(gameState2[9] + primData[form][i], gameState2[10] + primData[form][i + primData[form].length / 2], part);
            }

            // A part that produced no primitive keeps the arrays from its earlier build.
            if(meshPrimCounts[part] > 0) {
                // Every primitive writes 12 vertex ints (four x,y,z triples) and 8 face ints, so
                // the buffers hold 6000/12 = 4000/8 = 500 primitives.
                meshVertices[part] = new int[12 * meshPrimCounts[part]];
                System.arraycopy(vertexBuffer, 0, meshVertices[part], 0, meshVertices[part].length);
                meshFaces[part] = new int[8 * meshPrimCounts[part]];
                System.arraycopy(faceBuffer, 0, meshFaces[part], 0, meshFaces[part].length);
            }
        }
    }

    /**
     * Fills part 1 with a 5 by 4 grid at 2 primitives per cell: 40 primitives, 480 vertex ints and
     * 320 face ints. The counts of all three parts are zeroed, while parts 0 and 2 keep their
     * arrays.
     */
    private static void buildBaseMesh() {
    	gameState2[20] = 0;
    	gameState2[21] = 0;
    	gameState2[22] = 0;
    	for(int i = 0; i < meshPrimCounts.length; i++) {
    		meshPrimCounts[i] = 0;
    	}
        for(int zStep = 0; zStep < 4; zStep++) {
        for(int xStep = 0; xStep < 5; xStep++) {
        for(int side = 0; side < 2; side++) {
            for(int v = 0; v < 12; v++) {
                vertexBuffer[gameState2[20]] = primArray[16 + side][v];
                // Index 2 of each triple is z and index 0 is x, and the middle coordinate is left
                // as given. Grid z runs -1200, -800, -400, 0 and x runs -800 to 800 in steps of
                // 400.
                if(v % 3 - 2 == 0)
                    vertexBuffer[gameState2[20]] += -1200 + zStep * 400;
                else
                if(v % 3 == 0)
                    vertexBuffer[gameState2[20]] += -800 + xStep * 400;
                gameState2[20]++;
            }

            for(int f = 0; f < 8; f++) {
                faceBuffer[gameState2[21]] = indexTemplates[4 + side][f];
                // Odd face entries shift in steps of 56. With gameState2[52] at 0 or 2 the step
                // count is gameState2[39] / 3, so 7 gives 112. Otherwise it is 1 when
                // gameState2[39] % 6 is 0..2 and 2 in all other cases, negative values included,
                // so 7 gives 56.
                if(f % 2 == 1) {
                	if(gameState2[52] == 0 || gameState2[52] == 2) {
                		faceBuffer[gameState2[21]] += 56 * (gameState2[39] / 3);
					} else {
				          if ((gameState2[39] % 6 >=0 && gameState2[39] % 6 <=2)){ 
							faceBuffer[gameState2[21]] += 56 * 1;
				          } else { faceBuffer[gameState2[21]] += 56 * 2; }
					}
                }
                gameState2[21]++;
            }
            meshPrimCounts[1]++;
        }
        }
        }
	    meshVertices[1] = new int[12 * meshPrimCounts[1]];
	    System.arraycopy(vertexBuffer, 0, meshVertices[1], 0, meshVertices[1].length);
	    meshFaces[1] = new int[8 * meshPrimCounts[1]];
	    System.arraycopy(faceBuffer, 0, meshFaces[1], 0, meshFaces[1].length);
    }

    /**
     * Appends one board cell's primitives to the shared buffers, placed relative to the piece cell
     * at 400 units per cell. Cells off the board add nothing. Exceptions are caught and only
     * turned into an unused string, so a buffer overflow leaves a primitive partly written and the
     * part's count as far as it got.
     */
    private void addCellGeometry(int x, int y, int part) {

        int lit = 0;
        int dx = x - gameState2[9];
        int dy = y - gameState2[10];

        try {if(y > gameState2[33] - 1 | y < 0 | x < 0 | x > gameState2[33] - 1)
            return;
        } catch(Exception e) {
        	new StringBuffer().append("getPrim1").append(e).toString();
        }
        if(part == 0) {
            try {if((cellFlags[x + gameState2[33] * y] & 1) == 0)
                lit = 0;
            else
                lit = 1;
            } catch(Exception e) {
            	new StringBuffer().append("getPrim2").append(e).toString();
            }
            try {
            for(int side = 0; side < 4; side++) {
                // The non-short-circuit & calls canMove even when the flag bit is clear. Sides use
                // flags 4, 8, 16 and 32, and each flagged side adds 4 primitives: primArray[side*4
                // + quad] with indexTemplates[quad].
                if((cellFlags[x + gameState2[33] * y] & powersOfTwo[side]) != 0 & canMove(powersOfTwo[side], x, y)) {
                    for(int quad = 0; quad < 4; quad++) {
                        for(int v = 0; v < 12; v++) {
                            vertexBuffer[gameState2[20]] = primArray[side*4+quad][v];
                            if(v % 3 - 2 == 0)
                                vertexBuffer[gameState2[20]] += -0 + dy * 400;
                            else
                            if(v % 3 == 0)
                                vertexBuffer[gameState2[20]] += -0 + dx * 400;
                            gameState2[20]++;
                        }

                        for(int f = 0; f < 8; f++) {
                            faceBuffer[gameState2[21]] = indexTemplates[quad][f];
                            // Even face entries gain 72 when the cell has flag 1. Odd entries
                            // shift in steps of 63 here, not the 56 used for part 1.
                            if(f % 2 == 0&&lit == 1) {
								faceBuffer[gameState2[21]] += 72;
							}
                            if(f % 2 == 1) {
			                	if(gameState2[52] == 0 || gameState2[52] == 2) {
	                				faceBuffer[gameState2[21]] += 63 * (gameState2[39] / 3);
    							} else {
						          if ((gameState2[39] % 6 >=0 && gameState2[39] % 6 <=2)){ 
    									faceBuffer[gameState2[21]] += 63 * 1;
						          } else { faceBuffer[gameState2[21]] += 63 * 2; }
							}
                            }
                            gameState2[21]++;
                        }
                        meshPrimCounts[part]++;
                    }

                }
            }

		        } catch(Exception e) {
		        	new StringBuffer().append("getPrim3").append(e).toString();
		        }
            try {
            for(int corner = 0; corner < 8; corner++) {
                if((cellFlags[x + gameState2[33] * y] & powersOfTwo[4 + corner]) != 0 & canMove(powersOfTwo[4+corner], x, y)) {
                    for(int seg = 0; seg < 5; seg++) {
                        for(int v = 0; v < 12; v++) {
                            // corner % 4 picks a run of 5 entries in primArray 23..42, so corner
                            // 5, seg 4 takes primArray[32].
                            vertexBuffer[gameState2[20]] = primArray[23 + seg + corner % 4 * 5][v];
                            if(v % 3 - 2 == 0)
                                vertexBuffer[gameState2[20]] += -0 + dy * 400;
                            else if(v % 3 == 0)
                                vertexBuffer[gameState2[20]] += -0 + dx * 400;
                            gameState2[20]++;
                        }

                        if(seg <= 2) {
                            for(int f = 0; f < 8; f++) {
                                faceBuffer[gameState2[21]] = indexTemplates[7 + seg][f];
                                if(f % 2 == 0&&lit == 1) {
    								faceBuffer[gameState2[21]] += 72;
    							}
                                if(f % 2 == 1) {
				                	if(gameState2[52] == 0 || gameState2[52] == 2) {
		                				faceBuffer[gameState2[21]] += 63 * (gameState2[39] / 3);
    								} else {
							          if ((gameState2[39] % 6 >=0 && gameState2[39] % 6 <=2)){ 
	    									faceBuffer[gameState2[21]] += 63 * 1;
							          } else { faceBuffer[gameState2[21]] += 63 * 2; }
								}
                                }
                                gameState2[21]++;
                            }

                        } else {
                            // The last two segments copy their template unshifted. Corners 0-3 use
                            // templates 10 and 11, and corners 4-7 use 12 and 13.
                            System.arraycopy(indexTemplates[10 + (seg - 3) + corner / 4 * 2], 0, faceBuffer, gameState2[21], 8);
                            gameState2[21] += 8;
                        }
                        meshPrimCounts[part]++;
                    }

                }
            }

		        } catch(Exception e) {
		        	new StringBuffer().append("getPrim4").append(e).toString();
		        }
            return;
        }
        // Part 1 always adds two primitives per cell, using the same pieces 16/17 and templates
        // 4/5 as buildBaseMesh.
        if(part == 1) {
		        try {
            for(int v = 0; v < 12; v++) {
                vertexBuffer[gameState2[20]] = primArray[16][v];
                if(v % 3 - 2 == 0)
                    vertexBuffer[gameState2[20]] += -0 + dy * 400;
                else if(v % 3 == 0)
                    vertexBuffer[gameState2[20]] += -0 + dx * 400;
                gameState2[20]++;
            }
		        } catch(Exception e) {
		        	new StringBuffer().append("getPrim5").append(e).toString();
		        }

            try {
            for(int f = 0; f < 8; f++) {
                faceBuffer[gameState2[21]] = indexTemplates[4][f];
                if(f % 2 == 1) {
                	if(gameState2[52] == 0 || gameState2[52] == 2) {
                		faceBuffer[gameState2[21]] += 56 * (gameState2[39] / 3);
					} else {
				          if ((gameState2[39] % 6 >=0 && gameState2[39] % 6 <=2)){ 
							faceBuffer[gameState2[21]] += 56 * 1;
				          } else { faceBuffer[gameState2[21]] += 56 * 2; }
					}
                }
                gameState2[21]++;
            }

            meshPrimCounts[part]++;
		        } catch(Exception e) {
		        	new StringBuffer().append("getPrim6").append(e).toString();
		        }

            try {
            for(int v = 0; v < 12; v++) {
                vertexBuffer[gameState2[20]] = primArray[17][v];
                if(v % 3 - 2 == 0)
                    vertexBuffer[gameState2[20]] += -0 + dy * 400;
                else if(v % 3 == 0)
                    vertexBuffer[gameState2[20]] += -0 + dx * 400;
                gameState2[20]++;
            }

		        } catch(Exception e) {
		        	new StringBuffer().append("getPrim7").append(e).toString();
		        }
            try {
            for(int f = 0; f < 8; f++) {
                faceBuffer[gameState2[21]] = indexTemplates[5][f];
                if(f % 2 == 1) {
                	if(gameState2[52] == 0 || gameState2[52] == 2) {
                		faceBuffer[gameState2[21]] += 56 * (gameState2[39] / 3);
					} else {
				          if ((gameState2[39] % 6 >=0 && gameState2[39] % 6 <=2)){ 
							faceBuffer[gameState2[21]] += 56 * 1;
				          } else { faceBuffer[gameState2[21]] += 56 * 2; }
					}                
                }
                gameState2[21]++;
            }

            meshPrimCounts[part]++;
		        } catch(Exception e) {
		        	new StringBuffer().append("getPrim8").append(e).toString();
		        }
            return;
        }
        if(part == 2)
            try {
                // This matches the yellow highlight test in drawBoard. Geometry is added only when
                // the piece's own cell also has flag 1.
                if((cellFlags[x + gameState2[33] * y] >>> 14) < 30 && (cellFlags[x + gameState2[33] * y] & 2) != 0) {
                	if((cellFlags[gameState2[9] + gameState2[33] * gameState2[10]] & 1) != 0 && hasClearPath(x, y)) {
                        for(int seg = 0; seg < 5; seg++) {
                            for(int v = 0; v < 12; v++) {
                                vertexBuffer[gameState2[20]] = primArray[18 + seg][v];
                                if(v % 3 - 2 == 0)
                                    vertexBuffer[gameState2[20]] += -0 + dy * 400;
                                else if(v % 3 == 0)
                                    vertexBuffer[gameState2[20]] += -0 + dx * 400;
                                gameState2[20]++;
                            }

                            // All 5 segments copy template 6 unshifted, so this layer takes
                            // neither the lit nor the palette offset.
                            System.arraycopy(indexTemplates[6], 0, faceBuffer, gameState2[21], 8);
                            gameState2[21] += 8;
                            meshPrimCounts[part]++;
                        }
                    }
                }
            } catch(Exception e) {
		        	new StringBuffer().append("getPrim9").append(e).toString();
            }
    }


}
