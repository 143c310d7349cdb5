import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the level being played, in 8 px tiles. Every grid is row-major, y * width + x.
 *
 * A level's map is the text file "/map<level>.txt": legend lines "c terrain feature" give the
 * terrain id and the feature of each character, then a line "map" is followed by one line per
 * row, one character per tile.
 */
public final class GameMap {
    public static int width = 0;
    public static int height = 0;
    /** Terrain ids; the minimap colours them through StoryScene's colour tables. */
    public static byte[] terrain = null;
    /**
     * Map features: -1 none, -3 objective, -12 gold mine, -13 lumber mill, which can be walked
     * on; -2 blocked ground, trees -6 -8 -21 -22, houses -15 -16 -17 and the sword -26 block.
     */
    public static byte[] overlay = null;
    /** The slot of the unit standing on each tile, -1 where none does. */
    public static byte[] occupancy = null;
    /** True where the player has seen the ground. */
    public static boolean[] revealed = null;
    // How far around its footprint a player's unit sees
    private static final int SIGHT = 6;

    // Tiles whose feature renderMap draws as an image
    public static int objectCount = 0;
    public static int[] objectTileX = null;
    public static int[] objectTileY = null;
    public static Image woodImage1, woodImage2, woodImage3, woodImage4;
    public static Image houseImage1, houseImage2, houseImage3, swordImage;
    // Released by StoryScene.releaseResources; this map draws its tiles as flat colours and uses none
    public static Image backLayer, floorLayer, wallLayer, roofLayer, shadowLayer, spriteLayer, objectLayer,
            fogLayer, pathLayer, markerLayer, lightLayer, effectLayer, labelLayer, cursorLayer,
            highlightLayer, borderLayer, iconLayer, textLayer, particleLayer, cacheLayer, bufferLayer,
            maskLayer, tintLayer, frameLayer, overlayMask, gridLayer, rangeLayer;

    /** Percent of the map read by load. */
    public static int loadProgress = 0;
    /** The map view at the current camera, kept for screens that draw over it. */
    public static Image mapImage = null;
    public static Graphics mapGraphics = null;
    // Set by StoryScene.moveCurrentUnit while a unit is being moved
    public static int cursorVisible = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;

    private static int viewWidth;
    private static int viewHeight;
    // Map pixel shown at the screen's top-left corner
    private static int cameraX = 0;
    private static int cameraY = 0;

    public GameMap(int viewWidth, int viewHeight) {
        GameMap.viewWidth = viewWidth;
        GameMap.viewHeight = viewHeight;
        mapImage = Image.createImage(viewWidth, viewHeight);
        mapGraphics = mapImage.getGraphics();
    }

    public final void load(int level) {
        try {
            String[] lines = AssetLoader.readText("/map" + level + ".txt").split("\\s*\n");
            byte[] terrainOf = new byte[128];
            byte[] featureOf = new byte[128];
            int row = 0;
            while (!lines[row].equals("map")) {
                String[] legend = lines[row++].split(" ");
                terrainOf[legend[0].charAt(0)] = Byte.parseByte(legend[1]);
                featureOf[legend[0].charAt(0)] = Byte.parseByte(legend[2]);
            }
            row++;
            width = lines[row].length();
            height = lines.length - row;
            terrain = new byte[width * height];
            overlay = new byte[width * height];
            occupancy = new byte[width * height];
            revealed = new boolean[width * height];
            objectCount = 0;
            objectTileX = new int[width * height];
            objectTileY = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    char c = lines[row + y].charAt(x);
                    int i = y * width + x;
                    terrain[i] = terrainOf[c];
                    overlay[i] = featureOf[c];
                    occupancy[i] = -1;
                    if (overlay[i] < -3 && overlay[i] != -12 && overlay[i] != -13) {
                        objectTileX[objectCount] = x;
                        objectTileY[objectCount++] = y;
                    }
                }
                loadProgress = (y + 1) * 100 / height;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cameraX = 0;
        cameraY = 0;
    }

    public final void reset() {
        width = 0;
        height = 0;
        terrain = null;
        overlay = null;
        occupancy = null;
        revealed = null;
        objectCount = 0;
        woodImage1 = woodImage2 = woodImage3 = woodImage4 = null;
        houseImage1 = houseImage2 = houseImage3 = swordImage = null;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /** The slot of the unit on the tile, -1 where none stands or outside the map. */
    public static byte unitAt(int x, int y) {
        return inside(x, y) ? occupancy[y * width + x] : -1;
    }

    /** The slot of the unit on the tile, or else the tile's feature. */
    public static byte unitOrFeatureAt(int x, int y) {
        if (!inside(x, y)) {
            return -1;
        }
        int i = y * width + x;
        return occupancy[i] >= 0 ? occupancy[i] : overlay[i];
    }

    /** The feature under a gathering unit: -12 yields gold, anything else wood. */
    public final byte featureAt(int x, int y) {
        return inside(x, y) ? overlay[y * width + x] : -1;
    }

    /** Writes value over a footprint: columns x to x+size-1, rows y-innerSize to y. */
    public static void markArea(int x, int y, int size, int innerSize, int value) {
        for (int tx = x; tx < x + size; tx++) {
            for (int ty = y - innerSize; ty <= y; ty++) {
                if (inside(tx, ty)) {
                    occupancy[ty * width + tx] = (byte) value;
                }
            }
        }
    }

    /** Whether a footprint fits there: inside the map, on open ground and free of units. */
    public static boolean isWalkable(int x, int y, int size, int innerSize) {
        for (int tx = x; tx < x + size; tx++) {
            for (int ty = y - innerSize; ty <= y; ty++) {
                if (!inside(tx, ty)) {
                    return false;
                }
                int i = ty * width + tx;
                byte feature = overlay[i];
                if (occupancy[i] != -1 || (feature != -1 && feature != -3 && feature != -12 && feature != -13)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** What a step onto the tile costs beyond the step itself: open ground costs nothing more. */
    public static int getTerrainCost(int x, int y, int size) {
        return 0;
    }

    public final boolean isVisible(int x, int y) {
        return inside(x, y) && revealed[y * width + x];
    }

    public final int tileToScreenX(int x) {
        return x * 8 - cameraX;
    }

    /** The bottom edge of the tile's row: units stand on it. */
    public final int tileToScreenY(int y) {
        return y * 8 + 8 - cameraY;
    }

    /** Moves the camera so the tile sits in the middle of the view between the two panels. */
    public final void centerOn(int x, int y) {
        cameraX = Math.max(0, Math.min(x * 8 + 4 - viewWidth / 2, width * 8 - viewWidth));
        cameraY = Math.max(-18, Math.min(y * 8 + 4 - 92, height * 8 - 166));
        redraw();
    }

    /** Brings mapImage up to date. */
    public final void redraw() {
        drawMap(mapGraphics);
    }

    /** The colour of a terrain id, as the minimap shows it on this level. */
    private static int terrainColor(byte id) {
        int[] table = StoryScene.lateTerrainColors;
        if (StoryScene.currentLevel < 5) {
            table = StoryScene.earlyTerrainColors;
        } else if (StoryScene.currentLevel == 5) {
            table = StoryScene.levelFiveColors;
        }
        return StoryScene.colorPalette[id >= 0 && id < table.length ? table[id] : 0];
    }

    /** Marks as seen the ground around the player's living units. */
    private static void reveal() {
        for (int s = 0; s < 35; s++) {
            Unit unit = Unit.units[s];
            if (unit == null || unit.team != 0 || unit.state == 4) {
                continue;
            }
            for (int x = unit.tileX - SIGHT; x < unit.tileX + unit.size + SIGHT; x++) {
                for (int y = unit.tileY - unit.innerSize - SIGHT; y <= unit.tileY + SIGHT; y++) {
                    if (inside(x, y)) {
                        revealed[y * width + x] = true;
                    }
                }
            }
        }
    }

    /** Draws the map view: terrain colours, mines and mills, and unseen ground dark. */
    public final void drawMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (width == 0) {
            return;
        }
        reveal();
        for (int y = Math.max(0, cameraY / 8); y < height && y * 8 - cameraY < viewHeight; y++) {
            for (int x = Math.max(0, cameraX / 8); x < width && x * 8 - cameraX < viewWidth; x++) {
                int i = y * width + x;
                if (!revealed[i]) {
                    continue;
                }
                g.setColor(terrainColor(terrain[i]));
                g.fillRect(x * 8 - cameraX, y * 8 - cameraY, 8, 8);
                if (overlay[i] == -12 || overlay[i] == -13) {
                    g.setColor(overlay[i] == -12 ? 0xffd700 : 0x8b4513);
                    g.fillRect(x * 8 - cameraX + 1, y * 8 - cameraY + 1, 6, 6);
                }
            }
        }
    }
}
