/*
 * Checks the game's data and helpers without play: TileMap's tile sets, level maps, cell queries,
 * scripts and scroll clamping, then HighScores, TextScroller and Texts, Images recolouring and
 * Keys. Each map test loads the map it needs and reads results from the static TileMap state.
 * Several expected values tie back to PlayTest: tile 47 for the counting block, tile 23 for a
 * spent block, and colour 0x0402AC for the lives icon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules and data the jobs rest on: the tile sets and maps, collision queries, cell changes
 * and scripts, the high-score table, text wrapping, recolouring and keys. The emulator is started
 * for its fonts and images, and the game's thread is stopped so the tests own TileMap.
 */
public class RulesTest extends GameDriver {
    /**
     * Object kinds that must each appear at least once in /gs17, checked in the level test.
     */
    private static final int[] KINDS_OF_GS17 = { 1, 2, 3, 4, 5, 7, 8, 9, 20, 21, 23, 24, 25, 26, 27, 28, 29 };

    @BeforeClass
    public static void stopTheGame() throws Exception {
        start().stop();
        // The pause lets the stopped game thread finish before the tests touch TileMap.
        Thread.sleep(300);
        new TileMap(10, 10);
    }

    private static TileMap.TileSet ba() {
        return TileMap.tileSets[TileMap.findTileSet("/ba")];
    }

    /** Counts the objects of the current map by kind (markers under their marker kind). */
    private static Hashtable kinds() {
        // Keys are Integer kinds in a raw Hashtable, and each object adds one to its kind's count,
        // starting at 1 when the kind is absent.
        Hashtable found = new Hashtable();
        TileMap.MapData map = TileMap.currentMap;
        for (int i = 0; i < map.objectCount; i++) {
            Integer kind = Integer.valueOf(map.objectType[i]);
            Integer n = (Integer) found.get(kind);
            found.put(kind, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
        return found;
    }

    @Test
    public void thePlayersTileSetHoldsEveryTileGameSceneSetsWithKindsThatKeepItsChainsWorking() {
        new TileMap(10, 10).loadMap("/title2");
        TileMap.TileSet ba = ba();
        int[] named = { 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
            56, 57, 58, 93, 94 };
        for (int i = 0; i < named.length; i++) {
            // Every named tile must have a width, except 45, which may be empty.
            assertTrue("tile " + named[i], named[i] == 45 || ba.width[named[i]] > 0);
        }
        int[] crumbling = { 24, 25, 26, 27, 28, 57, 58, 29, 30 };
        for (int i = 0; i < crumbling.length; i++) {
            int kind = ba.kind[crumbling[i]];
            // Kinds of 20 and up pass, except 24, 25, 27 and 28.
            assertTrue("stood on, not a block: " + crumbling[i], kind >= 20 && kind != 24 && kind != 25 && kind != 27 && kind != 28);
        }
        assertEquals(20, ba.kind[31]);
        assertEquals(20, ba.kind[34]);
        assertEquals("the last row of blockFrames ends inert", 20, ba.kind[44]);
        for (int row = 1; row < 10; row++) {
            // Tiles 46 to 54 hold kinds 40 to 48, one per row: row 1 gives tile 46 kind 40, and
            // row 9 gives tile 54 kind 48.
            assertEquals("counting down", 40 + row - 1, ba.kind[45 + row]);
        }
        assertEquals(8, ba.kind[93]);
        assertEquals(40, ba.width[94]);
        assertEquals(60, ba.width[15]);
        assertEquals(40, ba.height[16]);
    }

    @Test
    public void everyLevelHoldsAStartCheckpointCoinsBlocksEnemiesAndAFinish() {
        TileMap tileMap = new TileMap(10, 10);
        for (int n = 17; n <= 33; n++) {
            tileMap.loadMap("/gs" + n);
            Hashtable kinds = kinds();
            assertEquals(240, TileMap.getMapHeight());
            int spawns = 0;
            int lastSheet0 = 0;
            int firstGiant = Integer.MAX_VALUE;
            TileMap.MapData map = TileMap.currentMap;
            for (int i = 0; i < map.objectCount; i++) {
                int kind = map.objectType[i];
                // Only markers count as spawns, meaning a negative flag and a kind of 64 or more;
                // kinds 68 and 74 set firstGiant, kind 76 counts in neither sum, and every other
                // spawn moves lastSheet0.
                if (map.objectFlag[i] >= 0 || kind < 64) continue;
                spawns++;
                if (kind == 64 + 4 || kind == 64 + 10) firstGiant = Math.min(firstGiant, map.objectX[i]);
                else if (kind != 64 + 12) lastSheet0 = Math.max(lastSheet0, map.objectX[i]);
            }
            String level = "level " + n;
            assertTrue(level, kinds.containsKey(Integer.valueOf(63)) && kinds.containsKey(Integer.valueOf(62)));
            assertTrue(level, kinds.containsKey(Integer.valueOf(9)) && kinds.containsKey(Integer.valueOf(2)));
            assertTrue(level, kinds.containsKey(Integer.valueOf(21)) || kinds.containsKey(Integer.valueOf(23)));
            assertTrue(level, spawns >= 1 && spawns <= 21);
            // For example, a last ordinary spawn at 1000 needs the first giant past 1250; a level
            // with no giant passes because firstGiant stays at MAX_VALUE.
            assertTrue(level + ": giants on a stretch of their own", firstGiant > lastSheet0 + 250);
            if (n == 17) {
                for (int i = 0; i < KINDS_OF_GS17.length; i++) {
                    assertTrue("gs17 kind " + KINDS_OF_GS17[i], kinds.containsKey(Integer.valueOf(KINDS_OF_GS17[i])));
                }
                // Kind 76 is the same marker kind that the giant check above leaves out.
                assertTrue("gs17 has a counting block and a platform", kinds.containsKey(Integer.valueOf(42)) && kinds.containsKey(Integer.valueOf(76)));
            }
            TileMap.unloadMap("/gs" + n);
        }
        for (int b = 1; b <= 5; b++) {
            tileMap.loadMap("/b" + b);
            TileMap.MapData map = TileMap.currentMap;
            for (int i = 0; i < map.objectCount; i++) {
                assertTrue("bonus rooms have no markers", map.objectFlag[i] >= 0);
            }
            assertEquals("a pit above the exit platform", 0, TileMap.collectCells(new LevelMap(10), 300, 0, 90, 230, 20, 63));
        }
        tileMap.loadMap("/title2");
        assertTrue(TileMap.getMapWidth() > 400 && TileMap.getMapHeight() > 320);
    }

    @Test
    public void collisionQueriesFilterKindsAndEdgesAndCellChangesKeepIndices() {
        new TileMap(10, 10).loadMap("/gs17");
        LevelMap hits = new LevelMap(10);
        assertEquals("a coin is not ground", 0, TileMap.collectCells(hits, 160, 204, 12, 12, 20, 63));
        assertEquals(1, TileMap.collectCells(hits, 160, 204, 12, 12, 1, 1));
        assertEquals(2, hits.kind[0]);
        // The coin cell spans x 160 to 172, so a box starting at 172 touches nothing, because
        // right and bottom edges are exclusive.
        assertEquals(172, hits.right[0]);
        assertEquals("right and bottom edges are outside", 0, TileMap.collectCells(hits, 172, 216, 8, 4, 1, 1));
        assertEquals("scenery is never collected", 0, TileMap.collectCells(hits, 100, 190, 20, 20, 1, 1));
        assertEquals(1, TileMap.collectCells(hits, 700, 160, 1, 1, 40, 49));
        assertEquals(0, TileMap.collectCells(hits, 700, 160, 1, 1, 20, 30));
        int count = TileMap.currentMap.objectCount;
        // removeCell empties the cell but keeps objectCount, so object indices stay valid, and the
        // neighbour at 180 is still found.
        TileMap.removeCell(160, 204);
        assertEquals(count, TileMap.currentMap.objectCount);
        assertEquals(0, TileMap.collectCells(hits, 160, 204, 12, 12, 1, 1));
        assertEquals(1, TileMap.collectCells(hits, 180, 204, 12, 12, 1, 1));
        TileMap.setCell(TileMap.findTileSet("/ba"), 23, 260, 160);
        TileMap.collectCells(hits, 260, 160, 1, 1, 1, 1);
        assertEquals("the coin block is used up", 20, hits.kind[0]);
        // With a 176-wide view on this 2400-wide map, clampScrollX keeps x between 0 and 2224.
        TileMap.setView(0, 0, 176, 200);
        assertEquals(0, TileMap.clampScrollX(-8));
        assertEquals(2400 - 176, TileMap.clampScrollX(5000));
        assertEquals(40, TileMap.clampScrollY(90));
    }

    @Test
    public void scriptsStepWithTheTilesAndEndOnTheirLastTileOrRemoveTheCell() {
        new TileMap(10, 10).loadMap("/gs17");
        int ba = TileMap.findTileSet("/ba");
        // Two scripts run at once on different cells. One animateTiles call shows the first
        // script's first tile; after ten more calls both are past their ends: the one ending in 47
        // leaves 47, and the one ending in 0 removes its cell.
        TileMap.playScript(new byte[] { 41, 42, 43, 41, 47 }, ba, 700, 160);
        TileMap.playScript(new byte[] { 32, 33, 34, 35, 36, 56, 0 }, ba, 280, 160);
        TileMap.animateTiles();
        assertEquals(41, tileAt(705, 165));
        for (int i = 0; i < 10; i++) {
            TileMap.animateTiles();
        }
        assertEquals("a counting block keeps the row's last tile", 47, tileAt(705, 165));
        assertEquals("a broken brick is gone", -1, tileAt(285, 165));
    }

    @Test
    public void highScoresKeepTheTenBestInOrderAndPersist() {
        HighScores table = new HighScores();
        // count is reset to 0 so a table saved by an earlier run does not count.
        table.count = 0;
        for (int i = 1; i <= 12; i++) {
            table.add("p" + i, i * 100);
        }
        // After this add the list is p12, p11, p10, tie, then p9 down to p4, so 400 is tenth and
        // p3 drops out.
        table.add("tie", 1000);
        assertEquals(10, table.count);
        assertEquals("p12", table.names[0]);
        assertEquals("an equal score ranks after", "tie", table.names[3]);
        assertEquals(400, table.scores[9]);
        assertFalse(table.qualifies(400));
        // Qualifying needs strictly more than the tenth score.
        assertTrue(table.qualifies(401));
        assertFalse("no score, no entry", new HighScores().qualifies(0));
        table.save();
        // A new HighScores reads back the table just saved.
        HighScores read = new HighScores();
        assertEquals(10, read.count);
        assertEquals("tie", read.names[3]);
    }

    @Test
    public void textsWrapScrollWithinTheirPageAndKeepTheirKeys() {
        TextScroller scroller = new TextScroller();
        scroller.setText("one two three four five six seven eight nine ten eleven twelve\nnext");
        // visibleLines is the box height divided by lineHeight, and scrollBy clamps currentLine to
        // the range 0 to lineCount minus visibleLines.
        scroller.layout(0, 0, 60, 40, 0);
        assertTrue("wrapped", scroller.lineCount > 3);
        assertEquals(40 / scroller.lineHeight, scroller.visibleLines);
        scroller.scrollBy(100);
        assertEquals(scroller.lineCount - scroller.visibleLines, scroller.currentLine);
        scroller.scrollBy(-100);
        assertEquals(0, scroller.currentLine);
        // An unknown key comes back as itself.
        assertEquals("missing", Texts.lookup("missing"));
        assertTrue(Texts.exists("h22") && !Texts.exists("h23") && Texts.exists("cm20"));
        assertTrue(Texts.lookup("end").indexOf('\n') > 0);
    }

    @Test
    public void recolouringSwapsTheFromColoursOnly() {
        // The twelve shorts form two from/to pairs of three: 108, 58, 4 becomes 1, 2, 3 and 164,
        // 90, 4 becomes 4, 5, 6, as the expected 0x010203 and 0x040506 show for pixels 99 and 100
        // of /ba.png.
        short[] pal = { 108, 58, 4, 1, 2, 3, 164, 90, 4, 4, 5, 6 };
        Image image = Images.loadRecolored("/ba.png", pal);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 99, 0, 2, 1);
        assertEquals(0x010203, rgb[0] & 0xFFFFFF);
        assertEquals(0x040506, rgb[1] & 0xFFFFFF);
        Images.loadRecolored("/g0.png", pal).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The first pixel of /g0.png matches neither from colour, so it keeps 0x0402AC.
        assertEquals(0x0402AC, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void keysMapArrowsDigitsAndDiagonals() {
        // The digits 2, 8, 4 and 6 share the arrow bits 1, 2, 4 and 8; 1 and 3 get their own bits,
        // and 0 maps to none.
        assertEquals(0x40, Keys.bitOf('1'));
        assertEquals(0x100, Keys.bitOf('3'));
        assertEquals(1, Keys.bitOf(UP) | Keys.bitOf('2'));
        assertEquals(2, Keys.bitOf(DOWN) & Keys.bitOf('8'));
        assertEquals(4, Keys.bitOf(LEFT) & Keys.bitOf('4'));
        assertEquals(8, Keys.bitOf(RIGHT) & Keys.bitOf('6'));
        // Both SELECT and key 5 select; key 0 does not.
        assertTrue(Keys.isSelect(SELECT) && Keys.isSelect('5') && !Keys.isSelect('0'));
        assertEquals(0, Keys.bitOf('0'));
    }
}
