import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level maps and their tile sets. A map is a list of objects at pixel positions, not a grid:
 * cells, each a tile of a tile set, and level markers. All state is static: the constructor only
 * sizes the tables of loaded maps and tile sets, and one map at a time is current for drawing,
 * collision queries and cell changes.
 *
 * A map resource (such as /gs17) is plain text, one entry a line, # starting a comment:
 * <pre>
 * size WIDTH HEIGHT        map size in pixels
 * colour RRGGBB            background colour, hexadecimal
 * set NAME                 a tile set the map uses, such as /ba; the first is set 0
 * c SET TILE X Y [COUNT]   a cell of tile TILE of set SET at X, Y; COUNT cells side by side
 * m KIND X Y               a marker: 63 start, 62 checkpoint, 64 + id a spawn (enemy kind or
 *                          12 for the platform)
 * </pre>
 * A tile-set table (such as /ba, with its image /ba.png) is plain text too, one tile a line:
 * <pre>
 * TILE KIND X Y W H [FRAMES]   tile number, kind, source rectangle in the image, and the count
 *                              of animation frames of W x H that lie side by side from X, Y
 * </pre>
 * Kinds: 0 scenery, 1 to 9 touched (1, 3, 5 deadly, 2 coin, 4 deadly unless shielded, 7 warp, 8
 * bonus entry, 9 finish), 20 and up solid (21 coin block, 23 brick, 24 item block, 25 drop block,
 * 26 and 29 stood on one pixel deep, 27 and 28 wide and tall breakable blocks, 40 to 49 counting
 * blocks).
 */
public final class TileMap {
    /**
     * A loaded tile set: its name, its image and, by tile number, each tile's kind, source
     * rectangle and frame count.
     */
    public static final class TileSet {
        public String name;
        public Image image;
        final int[] kind = new int[128];
        final int[] sourceX = new int[128];
        final int[] sourceY = new int[128];
        final int[] width = new int[128];
        final int[] height = new int[128];
        final int[] frames = new int[128];
    }

    /**
     * A loaded map. objectFlag is the tile-set index of a cell, -1 for a marker (objectType then
     * holds the marker's kind) and REMOVED for an object taken out; objectType is a cell's kind.
     */
    public static final class MapData {
        public String name;
        public int objectCount;
        public short[] objectX = new short[64];
        public short[] objectY = new short[64];
        public int[] objectType = new int[64];
        public int[] objectFlag = new int[64];
        int[] objectTile = new int[64];
        int width;
        int height;
        int colour;
    }

    /** A tile script started by playScript. */
    private static final class Script {
        MapData map;
        byte[] frames;
        int owner;
        int x;
        int y;
        int step;
    }

    private static final int REMOVED = -2;
    public static TileSet[] tileSets;
    public static MapData currentMap;
    private static MapData[] maps;
    private static final Vector scripts = new Vector();
    private static int animTick;
    /** The screen rectangle the map is drawn in. */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /** The map point drawn at the view's top-left. */
    public static int cameraX;
    public static int cameraY;

    public TileMap(int mapCapacity, int setCapacity) {
        maps = new MapData[mapCapacity];
        tileSets = new TileSet[setCapacity];
    }

    /**
     * Reads map resource name, loads the tile sets it names that are not loaded yet, keeps it
     * loaded under its name and makes it current.
     */
    public void loadMap(String name) {
        unloadMap(name);
        MapData map = new MapData();
        map.name = name;
        Vector sets = new Vector();
        Vector rows = rows(name);
        for (int r = 0; r < rows.size(); r++) {
            String[] w = (String[]) rows.elementAt(r);
            if (w[0].equals("size")) {
                map.width = Integer.parseInt(w[1]);
                map.height = Integer.parseInt(w[2]);
            } else if (w[0].equals("colour")) {
                map.colour = Integer.parseInt(w[1], 16);
            } else if (w[0].equals("set")) {
                int index = findTileSet(w[1]);
                if (index < 0) index = loadTileSet(w[1]);
                sets.addElement(new Integer(index));
            } else if (w[0].equals("c")) {
                int owner = ((Integer) sets.elementAt(Integer.parseInt(w[1]))).intValue();
                int tile = Integer.parseInt(w[2]);
                int x = Integer.parseInt(w[3]);
                int count = w.length > 5 ? Integer.parseInt(w[5]) : 1;
                for (int i = 0; i < count; i++) {
                    add(map, owner, tile, tileSets[owner].kind[tile], x + i * tileSets[owner].width[tile], Integer.parseInt(w[4]));
                }
            } else if (w[0].equals("m")) {
                add(map, -1, 0, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            }
        }
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] == null) {
                maps[i] = map;
                break;
            }
        }
        currentMap = map;
    }

    /** Loads tile-set table name and its image name + ".png" into the first free slot. */
    private static int loadTileSet(String name) {
        int index = 0;
        while (tileSets[index] != null) index++;
        TileSet set = new TileSet();
        set.name = name;
        set.image = Images.load(name + ".png");
        Vector rows = rows(name);
        for (int r = 0; r < rows.size(); r++) {
            String[] w = (String[]) rows.elementAt(r);
            if (w.length < 6) continue;
            int tile = Integer.parseInt(w[0]);
            set.kind[tile] = Integer.parseInt(w[1]);
            set.sourceX[tile] = Integer.parseInt(w[2]);
            set.sourceY[tile] = Integer.parseInt(w[3]);
            set.width[tile] = Integer.parseInt(w[4]);
            set.height[tile] = Integer.parseInt(w[5]);
            set.frames[tile] = w.length > 6 ? Integer.parseInt(w[6]) : 1;
        }
        tileSets[index] = set;
        return index;
    }

    /**
     * The lines of a text resource that are neither blank nor comments, each split into its
     * words.
     */
    private static Vector rows(String resource) {
        Vector rows = new Vector();
        Vector lines = Texts.lines(Texts.readResource(resource));
        for (int i = 0; i < lines.size(); i++) {
            String[] w = words((String) lines.elementAt(i));
            if (w.length > 0 && !w[0].startsWith("#")) rows.addElement(w);
        }
        return rows;
    }

    /** The words of a line, split at spaces and tabs. */
    private static String[] words(String line) {
        Vector found = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean blank = i == line.length() || line.charAt(i) <= ' ';
            if (blank && start >= 0) {
                found.addElement(line.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    /** Appends an object to map, growing its arrays as needed. */
    private static void add(MapData map, int owner, int tile, int kind, int x, int y) {
        int n = map.objectCount;
        if (n == map.objectX.length) {
            short[] xs = new short[n * 2];
            short[] ys = new short[n * 2];
            int[] types = new int[n * 2];
            int[] flags = new int[n * 2];
            int[] tiles = new int[n * 2];
            System.arraycopy(map.objectX, 0, xs, 0, n);
            System.arraycopy(map.objectY, 0, ys, 0, n);
            System.arraycopy(map.objectType, 0, types, 0, n);
            System.arraycopy(map.objectFlag, 0, flags, 0, n);
            System.arraycopy(map.objectTile, 0, tiles, 0, n);
            map.objectX = xs;
            map.objectY = ys;
            map.objectType = types;
            map.objectFlag = flags;
            map.objectTile = tiles;
        }
        map.objectX[n] = (short) x;
        map.objectY[n] = (short) y;
        map.objectType[n] = kind;
        map.objectFlag[n] = owner;
        map.objectTile[n] = tile;
        map.objectCount++;
    }

    public static int findTileSet(String name) {
        for (int i = 0; i < tileSets.length; i++) {
            if (tileSets[i] != null && tileSets[i].name.equals(name)) return i;
        }
        return -1;
    }

    /** Makes the loaded map name current; a name that is not loaded leaves the current map. */
    public static void selectMap(String name) {
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] != null && maps[i].name.equals(name)) currentMap = maps[i];
        }
    }

    /** Drops the loaded map name and its scripts; it stays current if it was. */
    public static void unloadMap(String name) {
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] != null && maps[i].name.equals(name)) maps[i] = null;
        }
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (((Script) scripts.elementAt(i)).map.name.equals(name)) scripts.removeElementAt(i);
        }
    }

    public static String getMapName() {
        return currentMap == null ? null : currentMap.name;
    }

    public static int getMapWidth() {
        return currentMap == null ? 0 : currentMap.width;
    }

    public static int getMapHeight() {
        return currentMap == null ? 0 : currentMap.height;
    }

    public static void setView(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /** Sets cameraX to x kept between 0 and map width less view width, and returns it. */
    public static int clampScrollX(int x) {
        if (x > getMapWidth() - viewWidth) x = getMapWidth() - viewWidth;
        if (x < 0) x = 0;
        cameraX = x;
        return x;
    }

    /** Sets cameraY to y kept between 0 and map height less view height, and returns it. */
    public static int clampScrollY(int y) {
        if (y > getMapHeight() - viewHeight) y = getMapHeight() - viewHeight;
        if (y < 0) y = 0;
        cameraY = y;
        return y;
    }

    /**
     * Fills the view with the map's background colour and draws the cells the camera sees; the
     * clip is left on the view.
     */
    public static void paint(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(currentMap.colour);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < currentMap.objectCount; i++) {
            int owner = currentMap.objectFlag[i];
            if (owner < 0) continue;
            TileSet set = tileSets[owner];
            int tile = currentMap.objectTile[i];
            int x = currentMap.objectX[i] - cameraX + viewX;
            int y = currentMap.objectY[i] - cameraY + viewY;
            if (x >= viewX + viewWidth || y >= viewY + viewHeight || x + set.width[tile] <= viewX || y + set.height[tile] <= viewY) {
                continue;
            }
            int frame = animTick % set.frames[tile];
            g.drawRegion(set.image, set.sourceX[tile] + frame * set.width[tile], set.sourceY[tile], set.width[tile],
                    set.height[tile], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One step of the animated tiles and of every running script of the current map.
     */
    public static void animateTiles() {
        animTick++;
        for (int i = scripts.size() - 1; i >= 0; i--) {
            Script s = (Script) scripts.elementAt(i);
            if (s.map != currentMap) continue;
            int tile = s.frames[s.step++];
            if (tile == 0) {
                removeCell(s.x, s.y);
            } else {
                setCell(s.owner, tile, s.x, s.y);
            }
            if (tile == 0 || s.step >= s.frames.length) scripts.removeElementAt(i);
        }
    }

    /**
     * Starts a script: at each animateTiles step the cell at x, y takes the next tile of frames
     * (of set owner), a 0 removes the cell, and after the last entry the cell keeps its last tile.
     * A script already running on that cell is replaced.
     */
    public static void playScript(byte[] frames, int owner, int x, int y) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            Script s = (Script) scripts.elementAt(i);
            if (s.map == currentMap && s.x == x && s.y == y) scripts.removeElementAt(i);
        }
        Script s = new Script();
        s.map = currentMap;
        s.frames = frames;
        s.owner = owner;
        s.x = x;
        s.y = y;
        scripts.addElement(s);
    }

    /** The first live object of the current map at x, y (cells only when cellsOnly), or -1. */
    private static int find(int x, int y, boolean cellsOnly) {
        for (int i = 0; i < currentMap.objectCount; i++) {
            int flag = currentMap.objectFlag[i];
            if (currentMap.objectX[i] == x && currentMap.objectY[i] == y && flag != REMOVED && (flag >= 0 || !cellsOnly)) {
                return i;
            }
        }
        return -1;
    }

    /** The cell at x, y becomes tile of set owner, taking that tile's kind and size. */
    public static void setCell(int owner, int tile, int x, int y) {
        int i = find(x, y, true);
        if (i < 0) return;
        currentMap.objectFlag[i] = owner;
        currentMap.objectTile[i] = tile;
        currentMap.objectType[i] = tileSets[owner].kind[tile];
    }

    public static void addCell(int owner, int tile, int x, int y) {
        add(currentMap, owner, tile, tileSets[owner].kind[tile], x, y);
    }

    /** Takes the object at x, y out of the current map in place, so no index shifts. */
    public static void removeCell(int x, int y) {
        int i = find(x, y, false);
        if (i < 0) return;
        currentMap.objectFlag[i] = REMOVED;
        currentMap.objectType[i] = 0;
    }

    /**
     * Puts into hits the cells of the current map whose rectangle overlaps x, y, w, h and whose
     * kind is at least minKind (and at most maxKind when maxKind is above minKind), and returns
     * their count, at most the capacity of hits.
     */
    public static int collectCells(LevelMap hits, int x, int y, int w, int h, int minKind, int maxKind) {
        int count = 0;
        for (int i = 0; i < currentMap.objectCount && count < hits.kind.length; i++) {
            int owner = currentMap.objectFlag[i];
            int kind = currentMap.objectType[i];
            if (owner < 0 || kind < minKind || (maxKind > minKind && kind > maxKind)) continue;
            int tile = currentMap.objectTile[i];
            int left = currentMap.objectX[i];
            int top = currentMap.objectY[i];
            int right = left + tileSets[owner].width[tile];
            int bottom = top + tileSets[owner].height[tile];
            if (left < x + w && x < right && top < y + h && y < bottom) {
                hits.left[count] = left;
                hits.right[count] = right;
                hits.top[count] = top;
                hits.bottom[count] = bottom;
                hits.kind[count] = kind;
                hits.variant[count] = tile;
                hits.owner[count] = owner;
                count++;
            }
        }
        return count;
    }
}
