import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int[] keyCodes = {
        56, 55, 51, 57
    };
    private Graphics3D renderer = new Graphics3D();
    private int[] counts = {50, 50, 50};
    private int[] alphaLevels = {0x00};
    private String headline;
    private String labelText;
    private Image backgroundImage;
    private Image backBuffer;
    private Image overlayImage;
    private boolean running2;
    private RecordStore languageStore;
    private String[] menuItems;
    private static Random random;
    private static FigureLayout layout = new FigureLayout();
    private static Effect3D effect = new Effect3D(null, 0, false, null);
    private static AffineTrans cameraTrans = new AffineTrans();
    private static Texture mainTexture;
    private static int[] vertexBuffer = new int[8 * 750];
    private static int[] faceBuffer = new int[4 * 1000];
    private static int[][] meshVertices = new int[3][];
    private static int[][] indexArrays = new int[3][];
    private static int[] meshPrimCounts = new int[3];
    private static int[] cellFlags;
    private static int[] mapCache;
    private static int[] gameState = new int[73];
    private static byte[] saveData = new byte[448];
    private static int[] activeSlots2 = new int[10];
    private static int[] atkValues = new int[10];
    private static int[][] primArray;
    private static int[][] indexTemplates;

    /**
     * A listed move code fails when x or y lies on the wrong side of the current position. Codes
     * not listed always pass.
     */
    private static boolean canMove(int move, int x, int y) {
        if ((move == 0x0020 | move == 0x0200)
                && x < gameState[9]) {
            return false;
        }
        if ((move == 0x0010 | move == 0x0100)
                && x > gameState[9]) {
            return false;
        }
        if ((move == 0x0004 | move == 0x0040)
                && y > gameState[10]) {
            return false;
        }
        if ((move == 0x0008 | move == 0x0080)
                && y < gameState[10]) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if every cell passed on the way from the current position
     * to (targetX, targetY), first along x and then along y, has flag 1 set.
     *
     * @param targetX target column
     * @param targetY target row
     * @return whether the path is open
     */
    private static boolean hasClearPath(int targetX, int targetY) {
        int curX = gameState[9];
        int curY = gameState[10];

        // The loop bounds and direction use the start position in gameState, which never changes
        // here; only curX and curY move.
        for (int step = 0; step < Math.abs(targetX - gameState[9]); step++) {
            if (targetX < gameState[9]) {
                curX--;
            } else if (targetX > gameState[9]) {
                curX++;
            }
            // The target cell itself is never tested for flag 1, because reaching it returns true
            // first. A target equal to the current cell also returns true, since neither loop
            // runs.
            if (curX == targetX && curY == targetY) {
                return true;
            }
            // Check if passage is not cut off
            if ((cellFlags[curX + (gameState[33]) * curY] & 0x00000001) == 0) {
                return false;
            }
        }
        for (int step = 0; step < Math.abs(targetY - gameState[10]); step++) {
            if (targetY < gameState[10]) {
                curY--;
            } else if (targetY > gameState[10]) {
                curY++;
            }
            if (curX == targetX && curY == targetY) {
                return true;
            }
            // Check if passage is not cut off
            if ((cellFlags[curX + (gameState[33]) * curY] & 0x00000001) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * This tests the wall bit of the current cell for the angle in gameState[8]. Angles other than
     * 0, 90, 180 and 270 count as open.
     */
    private static boolean isFrontOpen() {
        switch (gameState[8]) {
            case 0:
                //RIGHT
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000020) != 0) {
                    return false;
                }
                break;
            case 90:
                //UP
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000004) != 0) {
                    return false;
                }
                break;
            case 180:
                //LEFT
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000010) != 0) {
                    return false;
                }
                break;
            case 270:
                //DOWN
                if ((cellFlags[gameState[9] + (gameState[33])
                        * gameState[10]] & 0x00000008) != 0) {
                    return false;
                }
                break;
        }
        return true;
    }

    private static int getFacingValue() {
        int x = gameState[9];
        int y = gameState[10];

        switch (gameState[8]) {
            case 0:
                //RIGHT
                x++;
                break;
            case 90:
                //UP
                y--;
                break;
            case 180:
                //LEFT
                x--;
                break;
            case 270:
                //DOWN
                y++;
                break;
        }

        if (x < 0 || x > gameState[33] - 1 || y < 0 || y > gameState[33] - 1) {
            return -1;
        }

        // Only values below 30 are reported. Any other value, an unflagged cell, or a cell outside
        // the square grid gives -1.
        if (((cellFlags[x + (gameState[33]) * y] & 0x00000002) != 0)
                && (cellFlags[x + (gameState[33]) * y] >>> 14) < 30) {
            return cellFlags[x + gameState[33] * y] >>> 14;
        }

        return -1;
    }

    /**
     * The value lives in bits 14 and up, with flag 0x2 marking it. The low 14 bits (floor and wall
     * flags) are kept. For example, 5 is stored as 5 << 14 = 81920 and read back with >>> 14.
     */
    private static void setCellValue(int value, int x, int y) {
        cellFlags[x + (gameState[33]) * y] |= 0x00000002;
        cellFlags[x + (gameState[33]) * y] &= 0x00003FFF;
        cellFlags[x + (gameState[33]) * y] |= value << 14;
    }

    /**
     * This drops the flag and the value but leaves the floor and wall bits.
     */
    private static void clearCellValue(int x, int y) {
        cellFlags[x + (gameState[33]) * y] &= ~0x00000002;
        cellFlags[x + (gameState[33]) * y] &= 0x00003FFF;
    }

    //ENVIRONMENT FUNCTIONS
    private static void buildWallModel() {
        // Facing selects a block of five primitive templates: up 0, down 1, left 2, right 3. Walls
        // use entries 23..25 of the block and buildSideModel uses 26 and 27, so facing right means
        // primArray 38..40 and 41..42.
        int side = 0;
        switch (gameState[8]) {
            case 0:
                //RIGHT
                side = 3;
                break;
            case 90:
                //UP
                side = 0;
                break;
            case 180:
                //LEFT
                side = 2;
                break;
            case 270:
                //DOWN
                side = 1;
                break;
        }
        // gameState[20] and gameState[21] are write cursors into the shared buffers. Each
        // primitive adds 12 vertex ints (4 points × 3) and 8 face ints.
        gameState[20] = 0;
        gameState[21] = 0;

        for (int row = 0; row < 3; row++) {
            System.arraycopy(primArray[23 + row + side * 5], 0,
                    vertexBuffer, gameState[20], 4 * 3);
            gameState[20] += 4 * 3;

            for (int col = 0; col < 8; col++) {
                faceBuffer[gameState[21]] = indexTemplates[7 + row][col];
                // Even entries move by 72 when the current cell has flag 1, and odd entries move
                // in steps of 63. For example, gameState[52] of 1 and gameState[39] of 4 give 4 %
                // 6 = 4, so 2 × 63 = 126. gameState[52] of 0 and gameState[39] of 7 give 7 / 3 =
                // 2, also 126.
                if (col % 2 == 0) {
                    if ((cellFlags[gameState[9] + (gameState[33])
                            * gameState[10]] & 0x00000001) != 0) {
                        faceBuffer[gameState[21]] += 24 * 3;
                    }
                }
                if (col % 2 == 1) {
                    if (gameState[52] != 0 && gameState[52] != 2) {
                        faceBuffer[gameState[21]] += (gameState[39] % 6 >= 0
                                && gameState[39] % 6 <= 2 ? 1 : 2) * 63;
                    } else {
                        faceBuffer[gameState[21]] += (gameState[39] / 3) * 63;
                    }
                }
                gameState[21]++;
            }
        }
        // For this primitive only the odd entries shift, in steps of 56, and the floor flag is
        // ignored.
        System.arraycopy(primArray[16], 0,
                vertexBuffer, gameState[20], 4 * 3);
        gameState[20] += 4 * 3;

        for (int col = 0; col < 8; col++) {
            faceBuffer[gameState[21]] = indexTemplates[4][col];
            if (col % 2 == 1) {
                if (gameState[52] != 0 && gameState[52] != 2) {
                    faceBuffer[gameState[21]] += (gameState[39] % 6 >= 0
                            && gameState[39] % 6 <= 2 ? 1 : 2) * 56;
                } else {
                    faceBuffer[gameState[21]] += (gameState[39] / 3) * 56;
                }
            }
            gameState[21]++;
        }

        // Fresh arrays sized to the mesh (48 vertex ints, 32 face ints) keep later writes to the
        // shared buffers out of what renderScene draws.
        meshPrimCounts[0] = 4;
        meshVertices[0] = new int[4 * 3 * meshPrimCounts[0]];
        System.arraycopy(vertexBuffer, 0,
                meshVertices[0], 0, meshVertices[0].length);
        indexArrays[0] = new int[8 * meshPrimCounts[0]];
        System.arraycopy(faceBuffer, 0,
                indexArrays[0], 0, indexArrays[0].length);
        // This resets gameState[26], the spread buildSideModel uses, so a side model built after
        // this call has no spread.
        gameState[25] = 0;
        gameState[26] = 0;
    }

    private static void buildSideModel(int side) {
        int facing = 0;
        switch (gameState[8]) {
            case 0:
                //RIGHT
                facing = 3;
                break;
            case 90:
                //UP
                facing = 0;
                break;
            case 180:
                //LEFT
                facing = 2;
                break;
            case 270:
                //DOWN
                facing = 1;
                break;
        }

        gameState[20] = 0;
        gameState[21] = 0;

        for (int pair = 0; pair < 2; pair++) {
            for (int vertex = 0; vertex < 4 * 3; vertex++) {
                vertexBuffer[gameState[20]] = primArray[26 + pair
                        + facing * 5][vertex];

                // Pairs 0 and 1 move apart by 6 per unit of gameState[26]. The move is on the
                // first coordinate when facing up or down and on the third when facing left or
                // right. A spread of 3 shifts each pair by 18.
                switch (facing) {
                    case 0://UP
                    case 1://DOWN
                        if ((vertex % 3) == 0) {
                            if (pair == 0) {
                                vertexBuffer[gameState[20]] -= gameState[26]
                                        * 6;
                            } else {
                                vertexBuffer[gameState[20]] += gameState[26]
                                        * 6;
                            }
                        }
                        break;
                    case 2://LEFT
                    case 3://RIGHT
                        if ((vertex % 3) == 2) {
                            if (pair == 0) {
                                vertexBuffer[gameState[20]] += gameState[26]
                                        * 6;
                            } else {
                                vertexBuffer[gameState[20]] -= gameState[26]
                                        * 6;
                            }
                        }
                        break;
                }

                gameState[20]++;
            }
            // Face templates follow the side argument, not the facing: side 0 uses indexTemplates
            // 10 and 11, side 1 uses 12 and 13.
            System.arraycopy(indexTemplates[10 + pair + side * 2], 0,
                    faceBuffer, gameState[21], 4 * 2);
            gameState[21] += 4 * 2;
        }

        meshPrimCounts[1] = 2;
        meshVertices[1] = new int[4 * 3 * meshPrimCounts[1]];
        System.arraycopy(vertexBuffer, 0,
                meshVertices[1], 0, meshVertices[1].length);
        indexArrays[1] = new int[4 * 2 * meshPrimCounts[1]];
        System.arraycopy(faceBuffer, 0,
                indexArrays[1], 0, indexArrays[1].length);
    }

    private void renderScene(Graphics graphics) {

        renderer.bind(graphics);
        graphics.setColor(0, 0, 0);

        layout.setCenter(88, 100);
        layout.setPerspective(100, 1200, 1100);
        layout.setAffineTrans(cameraTrans);

        // The wall mesh is drawn and flushed before the side mesh, and the release below pairs
        // with the bind above.
        renderer.renderPrimitives(mainTexture, 0, 0, layout, effect,
                67121168, meshPrimCounts[0],
                meshVertices[0], counts, indexArrays[0], alphaLevels);
        renderer.flush();
        renderer.renderPrimitives(mainTexture, 0, 0, layout, effect,
                67121168, meshPrimCounts[1],
                meshVertices[1], counts, indexArrays[1], alphaLevels);
        renderer.flush();
        renderer.release(graphics);
    }

    /**
     * Flag 0x1 picks the short strip instead of the full panel, and flag 0x4 picks a green border
     * instead of red. The border is drawn inside the filled area.
     */
    private static void drawPanel(int flags, Graphics graphics) {
        graphics.setColor(0x00, 0x00, 0x00);
        if ((flags & 0x00000001) != 0) {
            graphics.fillRect(4, 68, 168, 64);
        } else {
            graphics.fillRect(6, 5, 165, 191);
        }
        if ((flags & 0x00000004) != 0) {
            graphics.setColor(0x2C, 0xFA, 0x03);
        } else {
            graphics.setColor(0xFF, 0x00, 0x00);
        }
        if ((flags & 0x00000001) != 0) {
            graphics.drawRect(6, 71, 164, 58);
        } else {
            graphics.drawRect(8, 7, 161, 186);
        }
    }

    private static void drawMapFrame(Graphics graphics) {
        graphics.setColor(0x00, 0x00, 0x00);
        graphics.fillRect(2, 55, 172, 90);
        graphics.setColor(0x2C, 0xFA, 0x03);
        graphics.drawRect(4, 57, 168, 85);
    }

    /**
     * Generates a map of rooms from the given seed and stores the
     * generation parameters in the save data.
     *
     * @param seed random seed of the map
     * @param maxSize largest side length of the map
     * @param minSize smallest side length of the map
     * @param specifiedRooms number of rooms added to the required ones
     * @param minHallways lower bound used when choosing how many rooms are connected
     * @param requiredRooms values placed into the first rooms
     * @return the cell flags of the new map
     */
    private int[] generateMaze(long seed, int maxSize, int minSize,
            int specifiedRooms, int minHallways, int[] requiredRooms) {

        writeLong(seed, 2, saveData);

        // These casts keep only the low byte, so 200 would be stored as -56.
        saveData[10] = (byte) maxSize;
        saveData[11] = (byte) minSize;
        // Only the count of required rooms is stored, not their values.
        saveData[12] = (byte) requiredRooms.length;

        saveData[13] = (byte) specifiedRooms;
        saveData[14] = (byte) minHallways;

        // Every later random draw comes from this one seeded generator, including the draws inside
        // carveRoom. Adding, removing or reordering a draw changes the map a stored seed produces.
        random.setSeed(seed);

        int mazeSize;
        // The side length lies in minSize..maxSize inclusive, which requires maxSize >= minSize.
        mazeSize = minSize + Math.abs(random.nextInt()) % (maxSize - minSize + 1);
        gameState[33] = mazeSize;

        int[] maze = new int[mazeSize * mazeSize];

        //Required rooms are placed first
        int requiredRoomCount = requiredRooms.length;
        int totalRoomCount = requiredRoomCount + specifiedRooms;
        int totalRoomArea;
        // Each room takes five ints: x, y, width, height and a value (-1 for none). Required rooms
        // fill the first slots and keep their values across restarts.
        mapCache = new int[totalRoomCount * 5];

        for (int roomIndex = 0; roomIndex < totalRoomCount; roomIndex++) {
            mapCache[roomIndex * 5 + 4] = -1;
        }

        for (int k = 0; k < requiredRoomCount; k++) {
            mapCache[k * 5 + 4] = requiredRooms[k];
        }

        do {
            totalRoomArea = 0;

            for (int roomIndex = 0; roomIndex < totalRoomCount; roomIndex++) {
                //2-4 tile size
                mapCache[roomIndex * 5 + 2] = 2 + Math.abs(random.nextInt()) % 3;
                mapCache[roomIndex * 5 + 3] = 2 + Math.abs(random.nextInt()) % 3;

                for (int attempts = 0; attempts < 20; attempts++) {
                    // The position is drawn below the side length minus the room size, so the room
                    // fits. The side length must exceed 4, or this modulus can be zero.
                    mapCache[roomIndex * 5 + 0]
                            = Math.abs(random.nextInt()) % (mazeSize - mapCache[roomIndex * 5 + 2]);
                    mapCache[roomIndex * 5 + 1]
                            = Math.abs(random.nextInt()) % (mazeSize - mapCache[roomIndex * 5 + 3]);

                    boolean badSpot = false;
                    for (int i = 0; i < roomIndex; i++) {
                        // This rejects overlap and direct contact, because the new room is grown
                        // by one cell on each side before the test. For example, a room at x 0
                        // with width 2 allows a new room at x 3 but not at x 2.
                        if ((mapCache[roomIndex * 5 + 0] - 1
                                < mapCache[i * 5 + 0] + mapCache[i * 5 + 2])
                                & (mapCache[roomIndex * 5 + 0] + mapCache[roomIndex * 5 + 2] + 1
                                > mapCache[i * 5 + 0]) & (mapCache[roomIndex * 5 + 1] - 1
                                < mapCache[i * 5 + 1] + mapCache[i * 5 + 3]) & (mapCache[roomIndex * 5 + 1]
                                + mapCache[roomIndex * 5 + 3] + 1
                                > mapCache[i * 5 + 1])) {
                            badSpot = true;
                            break;
                        }
                    }

                    if (!badSpot) {
                        totalRoomArea += mapCache[roomIndex * 5 + 2]
                                * mapCache[roomIndex * 5 + 3];
                        break;
                    }

                    //random placement failed, search for a free spot instead
                    if (attempts == 19) {
                        //calling with level param to know which index it
                        //needs to place
                        if (!placeRoom(roomIndex)) {
                            roomIndex = -1;
                            totalRoomArea = 0;
                            break;
                        } else {
                            totalRoomArea += mapCache[roomIndex * 5 + 2]
                                    * mapCache[roomIndex * 5 + 3];
                        }
                    }
                }
            }
        } while (((mazeSize * mazeSize) / 3) > totalRoomArea);

        // The result ranges from 0 to specifiedRooms - minHallways, which requires minHallways <=
        // specifiedRooms. For example, 6 and 2 give 0..4.
        int roomsMadePassable = specifiedRooms - (minHallways
                + Math.abs(random.nextInt()) % (specifiedRooms - minHallways + 1));

        // The outer border gets the same wall bits isFrontOpen tests: the top row 0x4, the bottom
        // row 0x8, the left column 0x10 and the right column 0x20.
        for (int i = 0; i < (mazeSize); i++) {
            maze[i] |= 0x00000004;
            maze[i + (mazeSize - 1) * mazeSize] |= 0x00000008;
            maze[i * (mazeSize)] |= 0x00000010;
            maze[(mazeSize - 1) + (i * (mazeSize))] |= 0x00000020;
        }

        for (int i = 0; i < totalRoomCount; i++) {
            carveRoom(maze, mapCache[i * 5 + 0], mapCache[i * 5 + 1],
                    mapCache[i * 5 + 2], mapCache[i * 5 + 3], mapCache[i * 5 + 4]);
        }

        // Rooms are handed over by index, so the required rooms, stored first, are always among
        // them.
        for (int i = 0; i < (totalRoomCount - roomsMadePassable); i++) {
            placeShip(maze, i);
        }

        placeMarker(maze);

        // Anything that reads mapCache must run before this line.
        mapCache = null;
        System.gc();

        return maze;
    }

    private static boolean placeRoom(int level) {
        boolean spotFound = true;
        while (true) {
            // The scan reaches one position further than the random draw, so a scanned room may
            // touch the far border.
            for (int y = 0; y < gameState[33] - (mapCache[level * 5 + 3] - 1); y++) {
                for (int x = 0; x < gameState[33] - (mapCache[level * 5 + 2] - 1); x++) {
                    spotFound = true;
                    for (int m = 0; m < level; m++) {
                        if ((x - 1 < mapCache[m * 5 + 0]
                                + mapCache[m * 5 + 2])
                                & (x + mapCache[level * 5 + 2] + 1
                                > mapCache[m * 5 + 0])
                                & (y - 1 < mapCache[m * 5 + 1]
                                + mapCache[m * 5 + 3])
                                & (y + mapCache[level * 5 + 3] + 1
                                > mapCache[m * 5 + 1])) {
                            spotFound = false;
                            break;
                        }
                    }
                    if (spotFound) {
                        mapCache[level * 5 + 0] = x;
                        mapCache[level * 5 + 1] = y;
                        break;
                    }
                }
                if (spotFound) {
                    break;
                }
            }
            // Could not find room place. Resize and try again
            if (!spotFound) {
                // The room is shrunk once to 2x2 and the scan repeats. Failure is reported only
                // when a 2x2 room also fits nowhere.
                if (mapCache[level * 5 + 2] != 2 || mapCache[level * 5 + 3] != 2) {
                    mapCache[level * 5 + 2] = 2;
                    mapCache[level * 5 + 3] = 2;
                    continue;
                }
                return false;
            }
            break;
        }
        return true;
    }

    private static void carveRoom(int[] maze, int x, int y, int width, int height,
            int level) {
        for (int i = 0; i < height; i++) {
            for (int k = 0; k < width; k++) {
                maze[x + k + (y + i) * gameState[33]]
                        |= 0x00000001;

            }
        }
        // Walls are written on both sides of each room edge: on the room's edge cells and on the
        // cell outside, when it exists. isFrontOpen reads only the current cell, so both copies
        // are needed.
        for (int k = 0; k < width; k++) {
            //Walls
            maze[x + y * gameState[33] + k] |= 0x00000004;
            maze[x + y * gameState[33]
                    + (height - 1) * gameState[33] + k] |= 0x00000008;
            if (y > 0) {
                maze[x + (y - 1) * gameState[33] + k]
                        |= 0x00000008;
            }
            if (!(y + height >= gameState[33])) {
                maze[x + (y + 1) * gameState[33]
                        + (height - 1) * gameState[33] + k]
                        |= 0x00000004;
            }
        }
        for (int k = 0; k < height; k++) {
            maze[x + y * gameState[33]
                    + gameState[33] * k]
                    |= 0x00000010;

            maze[x + y * gameState[33]
                    + (width - 1) + gameState[33] * k]
                    |= 0x00000020;
            if (x > 0) {
                maze[x - 1 + y * gameState[33]
                        + gameState[33] * k]
                        |= 0x00000020;
            }
            if (!(x + width >= gameState[33])) {
                maze[x + 1 + y * gameState[33]
                        + (width - 1) + gameState[33] * k]
                        |= 0x00000010;
            }
        }
        // A level of -1 means no value. Otherwise one random room cell gets flag 0x2 and the value
        // in bits 14 and up. OR is enough because rooms never share cells and the grid starts at
        // zero. For example, width 3, height 2 and randCell 4 give relX 1 and relY 1.
        if (level != -1) {
            int randCell = Math.abs(random.nextInt()) % (width * height);
            int relX = randCell % width;
            int relY = randCell / width;
            maze[x + relX + y * gameState[33]
                    + gameState[33] * relY]
                    |= 0x00000002;
            maze[x + relX + y * gameState[33]
                    + gameState[33] * relY]
                    |= level << 14;
        }
    }

}
