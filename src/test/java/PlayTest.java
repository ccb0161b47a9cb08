/*
 * Drives the running game through key presses and reads its state back by field name. Each test
 * starts a fresh game with newGame, puts the player at a spot with stand or place, then presses
 * keys. waitFor polls a condition under a time limit, so most assertions follow the game's own
 * ticks rather than fixed delays. Some tests write fields with setNum to reach a state quickly,
 * and GameScene and TileMap statics are read directly alongside the named fields. The game is
 * started once for the whole class, so every test shares one running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of play, each run on the first level (gs17) through the real MIDlet and canvas by
 * pressing keys; the player is put beside a cell or an enemy where walking there would only take
 * time.
 */
public class PlayTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws Exception {
        // Started once for all tests; each test then resets play with newGame instead of starting
        // the game again.
        start();
    }

    @Test
    public void movesRunsJumpsLandsAndFallsIntoAPit() throws Exception {
        newGame();
        // From x 530, holding right reaches the pit within three seconds, and subState 5 is the
        // state the test waits on for the fall.
        stand(530);
        hold(RIGHT);
        waitFor(() -> num("subState") == 5, 3000);
        release(RIGHT);
        assertTrue("fell past the bottom", num("scrollY") > 226 - 30);
        // Eight seconds leaves room for the death sequence before play resumes at phase 0.
        waitFor(() -> num("phase") == 0, 8000);
        assertEquals(4, num("lives"));
        skipGreeting();
        // After a restart the player is back at x 30, the same start position the death test
        // checks.
        assertEquals(30, num("scrollX"));
        hold(RIGHT);
        waitFor(() -> num("scrollX") > 220, 3000);
        release(RIGHT);
        waitFor(() -> num("speedX") == 0, 2000);
        assertTrue("camera follows", TileMap.cameraX > 0);
        // scrollMin is read once the player has stopped, so the walk back below can be compared
        // with the bound reached here.
        int bound = num("scrollMin");
        assertEquals("coins on the way", 4, num("coins"));
        // The pixel 4, 4 inside the view must match 0x0402AC, the colour RulesTest gets by
        // recolouring /g0.png.
        assertEquals("the HUD's lives icon", 0x0402AC, pixel(num("viewLeft") + 4, num("viewTop") + 4));
        // Four coins give 100, which fits the 25 points a coin block pays in coinsAndBlocks.
        assertEquals(100, GameScene.score);
        hold(LEFT);
        // A fixed three-second hold is used rather than waitFor, because the check is that scrollX
        // does not change.
        Thread.sleep(3000);
        release(LEFT);
        assertEquals("the player cannot walk back past the camera's bound", bound, num("scrollX"));
        assertTrue(TileMap.cameraX >= bound);
        jump();
        // After the standing jump the player is back at y 191.
        assertEquals(191, num("scrollY"));
        int x = num("scrollX");
        // Keys 3 and 1 are the diagonal jumps; in RulesTest, Keys.bitOf maps them to 0x100 and
        // 0x40.
        hold('3');
        waitFor(() -> num("scrollY") < 150, 2000);
        release('3');
        // The test waits for subState below 2 before comparing x, so the whole jump has finished.
        waitFor(() -> num("subState") < 2, 3000);
        assertTrue("key 3 jumps to the right", num("scrollX") > x);
        assertEquals(0, num("facing"));
        hold('1');
        waitFor(() -> num("scrollY") < 150, 2000);
        release('1');
        assertEquals("key 1 jumps to the left", 1, num("facing"));
    }

    @Test
    public void coinsAndBlocks() throws Exception {
        newGame();
        // Most stand positions are 10 pixels left of the cell that tileAt reads afterwards, as
        // with 255 and 265.
        stand(255);
        jump();
        // Tile 23 is the spent block; RulesTest checks that setting tile 23 on a cell gives kind
        // 20.
        assertEquals("coin block empties", 23, tileAt(265, 165));
        assertEquals(25, GameScene.score);
        stand(295);
        jump();
        assertEquals("item block empties", 23, tileAt(305, 165));
        // The rising item lives in the sprite field hudSprite, and its image being set shows that
        // it has appeared.
        Sprite item = sprite("hudSprite");
        assertNotNull("the item rises", item.image);
        waitFor(() -> num("hudMoving") == 0, 3000);
        int x = item.x;
        // The test waits until the item has moved more than 8 pixels right, so it is walking
        // before the player is dropped onto it.
        waitFor(() -> item.x > x + 8, 2000);
        place(item.x, item.y + item.height - 29 - 6, 2);
        // Once altTiles is 1, the jump under 285 leaves that cell empty (-1), the same end state
        // the broken-brick script reaches in RulesTest.
        waitFor(() -> num("altTiles") == 1, 3000);
        stand(275);
        jump();
        waitFor(() -> tileAt(285, 165) == -1, 3000);
        int score = GameScene.score;
        stand(695);
        jump();
        // The counting block pays 25 a hit and settles on tile 47, the last tile of the script
        // RulesTest plays on the same cell.
        assertEquals(score + 25, GameScene.score);
        waitFor(() -> tileAt(705, 165) == 47, 3000);
        stand(775);
        jump();
        // The hit at 785 empties that cell, while tile 34 shows up one row lower at y 205.
        waitFor(() -> tileAt(785, 205) == 34, 4000);
        assertEquals(-1, tileAt(785, 165));
        stand(855);
        jump();
        // Here the changed cell is at 905, not 10 to the right of the stand position like the
        // other blocks.
        assertEquals(31, tileAt(905, 165));
        stand(955);
        jump();
        assertEquals(31, tileAt(965, 145));
        // The counting block is hit again while both coin floaters are busy, the first on its
        // last phase: the game goes on.
        score = GameScene.score;
        // The fields are written between ticks, after nextTick and a short sleep, so the next tick
        // sees all of them together.
        nextTick();
        Thread.sleep(10);
        byte[] floaters = (byte[]) get(GameScene.class, "bobPhase");
        floaters[0] = 4;
        floaters[1] = 2;
        // The player is put at the earlier counting-block spot, x 695 and y 178, moving up with
        // speedY -12 in subState 2, so the next tick strikes the block from below.
        setNum("scrollX", 695);
        setNum("scrollY", 178);
        setNum("speedY", -12);
        setNum("subState", 2);
        nextTick();
        Thread.sleep(20);
        // The hit still scores its 25 although neither floater is free.
        assertEquals(score + 25, GameScene.score);
        nextTick();
    }

    @Test
    public void enemiesSpawnWalkTurnDieStompedAndHurt() throws Exception {
        newGame();
        // The result is used as the slot index into enemyDir and enemyKilled, and a negative value
        // means no such enemy.
        int slot = enemy(5);
        assertTrue("spawned ahead", slot >= 0);
        Sprite walker = enemySprite(slot);
        // enemyDir at 0 marks the turn, and the walker must then be at or past x 370.
        waitFor(() -> ((byte[]) get(GameScene.class, "enemyDir"))[slot] == 0, 3000);
        assertTrue("turned at the pipe", walker.x >= 370);
        // Dropping the player a few pixels above the walker stomps it, which scores 20.
        place(walker.x, walker.y - 29 - 4, 2);
        waitFor(() -> ((byte[]) get(GameScene.class, "enemyKilled"))[slot] != 0, 2000);
        assertEquals(20, GameScene.score);
        stand(1220);
        // Walking right from 1220 brings a kind-2 enemy into play.
        hold(RIGHT);
        waitFor(() -> enemy(2) >= 0, 2000);
        release(RIGHT);
        int runner = enemy(2);
        waitFor(() -> ((byte[]) get(GameScene.class, "enemyDir"))[runner] == 0, 3000);
        assertTrue("turned at the ledge", enemySprite(runner).x >= 1430);
        // Standing 40 pixels past the runner puts the player in its way, and subState 5 then shows
        // the hit, the same state as the pit fall.
        stand(enemySprite(runner).x + 40);
        waitFor(() -> num("subState") == 5, 3000);
    }

    @Test
    public void powerFromItemsThrowsAndSpends() throws Exception {
        // Repeats the item pickup from coinsAndBlocks so altTiles is 1, then takes a second item
        // from the block above 1235, bringing powerLevel to 1.
        newGame();
        stand(295);
        jump();
        Sprite item = sprite("hudSprite");
        waitFor(() -> num("hudMoving") == 0, 3000);
        place(item.x, item.y + item.height - 29 - 6, 2);
        waitFor(() -> num("altTiles") == 1, 3000);
        stand(1235);
        jump();
        waitFor(() -> num("hudMoving") == 0, 3000);
        place(item.x, item.y + item.height - 29 - 6, 2);
        waitFor(() -> num("powerLevel") == 1, 2000);
        // SELECT goes straight to the canvas and is held, so hunterActive can be seen at 1 before
        // release and then awaited back at 0.
        canvas().keyPressed(SELECT);
        waitFor(() -> num("hunterActive") == 1, 1000);
        release(SELECT);
        waitFor(() -> num("hunterActive") == 0, 4000);
        hold(RIGHT);
        waitFor(() -> enemy(2) >= 0, 2000);
        release(RIGHT);
        int runner = enemy(2);
        stand(1370);
        // powerLevel is forced to 3, so the throw that follows picks a target, which must be the
        // runner's slot.
        setNum("powerLevel", 3);
        press(SELECT);
        assertEquals("from level 3 it homes", runner, num("targetIndex"));
        waitFor(() -> ((byte[]) get(GameScene.class, "enemyKilled"))[runner] != 0, 4000);
        // For each power-up spend with key 0, powerReady is set first; levels 4, 6 and 5 give
        // freeze, shield and flash, and both freeze and flash leave the level one lower.
        setNum("powerLevel", 4);
        setNum("powerReady", 1);
        press('0');
        assertEquals("freeze", 1, num("freezeOn"));
        assertEquals(3, num("powerLevel"));
        setNum("powerLevel", 6);
        setNum("powerReady", 1);
        press('0');
        assertEquals("shield", 1, num("shieldOn"));
        setNum("powerLevel", 5);
        setNum("powerReady", 1);
        press('0');
        assertEquals("flash", 5 - 1, num("powerLevel"));
    }

    @Test
    public void platformCarriesThePlayerOutIntoTheTally() throws Exception {
        newGame();
        stand(1805);
        hold(RIGHT);
        // cursorSprite holds the moving platform, and its image is set once the platform appears
        // ahead.
        Sprite platform = sprite("cursorSprite");
        waitFor(() -> platform.image != null, 2000);
        release(RIGHT);
        // When the platform has come down to y 215 or lower, the player is dropped onto it 20
        // pixels in; phase 2 is the tally phase the finish test also waits for.
        waitFor(() -> platform.y >= 215, 3000);
        place(platform.x + 20, platform.y - 29 - 12, 2);
        waitFor(() -> num("cursorPhase") == 1, 2000);
        waitFor(() -> num("phase") == 2, 3000);
    }

    @Test
    public void bonusRoomAndBack() throws Exception {
        newGame();
        stand(1060);
        // The test waits for scrollMin to pass 800 before placing the player at 1110, 120, from
        // where the map changes to /b1.
        waitFor(() -> num("scrollMin") > 800, 1000);
        place(1110, 120, 2);
        waitFor(() -> "/b1".equals(TileMap.getMapName()), 2000);
        waitFor(() -> num("subState") < 2, 3000);
        hold(LEFT);
        Thread.sleep(1000);
        release(LEFT);
        assertEquals("the room's left edge stops the player", 0, num("scrollX"));
        assertEquals(0, num("subState"));
        hold(RIGHT);
        // Walking right reaches the exit, where cursorPhase 1 is seen as on the platform, and
        // bonusMode returns to 0 once /gs17 is back.
        waitFor(() -> num("cursorPhase") == 1, 4000);
        release(RIGHT);
        waitFor(() -> num("bonusMode") == 0, 4000);
        assertEquals("/gs17", TileMap.getMapName());
        // bonusIndex 1 records the room that was used, and the entry cell is then emptied and no
        // longer shows tile 93.
        assertEquals(1, num("bonusIndex"));
        waitFor(() -> tileAt(1125, 165) == -1, 4000);
        assertNotEquals("the entry has crumbled", 93, tileAt(1105, 165));
    }

    @Test
    public void warpMovesThreeLevelsOn() throws Exception {
        newGame();
        // Holding UP at 1295 sets pendingWarp; after the level ends and play resumes, levelNumber
        // is 20, three on from 17.
        stand(1295);
        hold(UP);
        waitFor(() -> num("pendingWarp") == 1, 2000);
        release(UP);
        waitFor(() -> num("phase") == 2, 4000);
        waitFor(() -> num("phase") == 0, 7000);
        assertEquals(20, num("levelNumber"));
    }

    @Test
    public void finishTalliesAndTheEndingReturnsToTheMenu() throws Exception {
        newGame();
        stand(2270);
        hold(RIGHT);
        waitFor(() -> num("phase") == 2, 2000);
        release(RIGHT);
        int score = GameScene.score;
        int time = num("timeLeft");
        // Setting levelNumber to 32 during the tally makes the next map /gs33, the last level
        // RulesTest checks.
        GameScene.levelNumber = 32;
        waitFor(() -> drawnText(" x ") != null, 2000);
        int[] tally = tally(drawnText(" x "));
        // Count times unit plus the shown total must equal the score plus the time rounded down to
        // tens; for example, 123 time left adds 120.
        assertEquals("count x unit : preview adds up to the score to come", score + time / 10 * 10, tally[2] + tally[0] * tally[1]);
        waitFor(() -> num("phase") == 0, 7000);
        assertEquals(score + time / 10 * 10, GameScene.score);
        skipGreeting();
        assertEquals("/gs33", TileMap.getMapName());
        // From 130 pixels short of the map's right edge the finish of /gs33 is in reach, and phase
        // 4 follows instead of another level.
        stand(TileMap.getMapWidth() - 130);
        hold(RIGHT);
        waitFor(() -> num("phase") == 2, 2000);
        release(RIGHT);
        waitFor(() -> num("phase") == 4, 7000);
        waitFor(() -> drawnText(" x ") != null, 2000);
        tally = tally(drawnText(" x "));
        score = GameScene.score;
        // On this tally the total is exactly count times unit, and it has been added to the score
        // by phase 5.
        assertEquals("lives x bonus : total", tally[2], tally[0] * tally[1]);
        waitFor(() -> num("phase") == 5, 5000);
        Thread.sleep(500);
        assertEquals("the lives bonus is the total shown", score + tally[2], GameScene.score);
        int y = num("endScrollY");
        Thread.sleep(500);
        // endScrollY falling over half a second shows the ending moving upward.
        assertTrue("the ending scrolls", num("endScrollY") < y);
        Thread.sleep(2200);
        press(SELECT);
        // Either screen is accepted after the ending is left with SELECT.
        waitFor(() -> screen() == TITLE || screen() == NAME, 3000);
        assertEquals("no Continue after the ending", 0, GameScene.levelNumber);
    }

    /** The three numbers of a tally line "count x unit : total". */
    private static int[] tally(String line) {
        // The regex splits on " x " or " : ", so "3 x 50 : 150" gives 3, 50 and 150; fewer than
        // three parts, or a part that is not a number, throws.
        String[] parts = line.split(" x | : ");
        return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
    }

    @Test
    public void deathsRestartAtTheStartOrCheckpointAndEndInGameOver() throws Exception {
        newGame();
        // With timeLeft at 3 the clock runs out within two seconds, and the end message is the
        // text under key gti.
        setNum("timeLeft", 3);
        waitFor(() -> num("subState") == 5, 2000);
        assertEquals(Texts.lookup("gti"), get(GameScene.class, "endMessage"));
        waitFor(() -> num("phase") == 0, 8000);
        assertEquals(4, num("lives"));
        skipGreeting();
        assertEquals("restart at the start", 30, num("scrollX"));
        // From 1380 the player runs into a death, and the restart at 1200 rather than 30 shows a
        // checkpoint was passed.
        stand(1380);
        hold(RIGHT);
        waitFor(() -> num("subState") == 5, 3000);
        release(RIGHT);
        waitFor(() -> num("phase") == 0, 8000);
        skipGreeting();
        assertEquals("restart at the checkpoint", 1200, num("scrollX"));
        // With one life left the next death leads to phase 3 and then a menu screen.
        setNum("lives", 1);
        stand(1045);
        hold(RIGHT);
        waitFor(() -> num("subState") == 5, 3000);
        release(RIGHT);
        waitFor(() -> num("phase") == 3, 8000);
        waitFor(() -> screen() == TITLE || screen() == NAME, 6000);
    }

    @Test
    public void cheatCodesTypedOnTheKeypad() throws Exception {
        newGame();
        // Each code is typed as keypad digits; the first also sets altTiles, powerLevel 3 and
        // cheatUnlocked, and the last ends the level into phase 2.
        type("426478377");
        waitFor(() -> num("altTiles") == 1, 2000);
        assertEquals(3, num("powerLevel"));
        assertEquals(1, num("cheatUnlocked"));
        type("27646");
        assertEquals(1, num("mirrorFlag"));
        type("02304945380");
        assertEquals(99, num("lives"));
        assertEquals(1, num("timeStopped"));
        type("02117306350");
        assertEquals(99, num("coins"));
        type("64394");
        assertEquals(2, num("phase"));
    }
}
