/*
 * Runs the title menu and its screens on one headless MIDlet started once for the class, with the
 * tests in name order because each starts from what the one before left: a first start without
 * Resume or Continue, the chosen player, the saved high scores, and Exit last. A game is ended by
 * writing GameScene's fields and waiting for its phase and the canvas screen to follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the start, the canvas and the menu, run in order on one MIDlet as a player runs
 * them, from the first start to Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /** Ends the game in play by running out of time on its last life. */
    private static void gameOver() throws Exception {
        setNum("lives", 1);
        setNum("timeLeft", 3);
        // A timeLeft of 3 on the last life must run out within the wait; phase 3 comes first, then
        // the canvas leaves GAME for the title or, on a high score, the name box.
        waitFor(() -> num("phase") == 3, 8000);
        waitFor(() -> screen() != GAME, 6000);
    }

    @Test
    public void a_startShowsTheBouncingTitleAndTheMenu() throws Exception {
        assertEquals(TITLE, screen());
        assertEquals("no Resume or Continue on a first start", "New game", menuLabel());
        assertEquals("/title2", TileMap.getMapName());
        int x = TileMap.cameraX;
        int y = TileMap.cameraY;
        // Both camera coordinates must change within two seconds, so the title map is scrolling on
        // both axes.
        waitFor(() -> TileMap.cameraX != x && TileMap.cameraY != y, 2000);
        assertNotNull("a caption slides in", get(GameScene.class, "fadeLine1"));
    }

    @Test
    public void b_newGameWithEitherPlayer() throws Exception {
        choose("Player 1");
        // Selecting the player item switches it, so its label now names the other player.
        assertEquals("Player 2", menuLabel());
        choose("New game");
        waitForGreeting(3000);
        assertEquals(1, num("player"));
        int[] rgb = new int[1];
        ((Image) get(GameScene.class, "backgroundImage")).getRGB(rgb, 0, 1, 5, 20, 1, 1);
        assertEquals("the heroine recoloured", 0x00FE00, rgb[0] & 0xFFFFFF);
        // No key is pressed here: the greeting must end by itself and hand over to play through a
        // screen transition that starts and then finishes.
        Thread.sleep(5000);
        waitFor(() -> num("phase") == 1, 2000);
        waitFor(() -> MainCanvas.transitionActive, 500);
        waitFor(() -> !MainCanvas.transitionActive, 1500);
        assertEquals("/gs17", TileMap.getMapName());
        toMenu();
        choose("Player 2");
        assertEquals("Player 1", menuLabel());
        newGame();
        assertEquals(0, num("player"));
    }

    @Test
    public void c_pauseAndResumeWithTheRightSoftKey() throws Exception {
        newGame();
        Thread.sleep(300);
        // A pixel just inside the corner label's position must be red in the offscreen image, so
        // the label is painted during play.
        assertEquals("the corner label", 0xFF0000, pixel(MainCanvas.labelX + 3, MainCanvas.labelY + 2));
        int x = num("scrollX");
        press(SOFT_RIGHT);
        assertEquals(TITLE, screen());
        assertEquals("Resume", menuLabel());
        press(SELECT);
        assertEquals(GAME, screen());
        assertEquals(1, num("phase"));
        assertEquals(x, num("scrollX"));
        // hideNotify is called directly, as the platform calls it when the canvas is hidden; it
        // must pause the game like the soft key.
        start().hideNotify();
        waitFor(() -> screen() == TITLE, 1000);
        assertEquals("hiding the canvas pauses too", "Resume", menuLabel());
    }

    @Test
    public void d_continueAfterGameOverPastTheFirstLevel() throws Exception {
        newGame();
        // A level past the first makes game over offer Continue, which must bring back level 19
        // and its score of 100.
        GameScene.levelNumber = 19;
        GameScene.score = 100;
        gameOver();
        assertEquals(TITLE, screen());
        assertEquals("Continue", menuLabel());
        press(SELECT);
        waitForGreeting(5000);
        assertEquals(19, GameScene.levelNumber);
        assertEquals(100, GameScene.score);
        assertEquals("/gs19", TileMap.getMapName());
        assertEquals("the greeting shows level 19", 100, num("initialScore"));
    }

    @Test
    public void e_highScoresAskForANameAndSkipCheatedGames() throws Exception {
        assertEquals("seeded on first run", 10, MainCanvas.highScores.count);
        newGame();
        GameScene.score = 99999;
        gameOver();
        assertEquals(NAME, screen());
        name("Ann");
        assertEquals("Ann", MainCanvas.highScores.names[0]);
        // A fresh HighScores reads the stored table, so the name must have been saved, not only
        // held in memory.
        assertEquals("saved", "Ann", new HighScores().names[0]);
        press(SELECT);
        newGame();
        // After this keypad code the game counts as cheated: its 99998 leads to the title, not the
        // name box, and is not recorded.
        type("02117306350");
        GameScene.score = 99998;
        gameOver();
        assertEquals(TITLE, screen());
        assertTrue("nothing recorded", MainCanvas.highScores.scores[1] < 99998);
    }

    @Test
    public void f_helpPagesTurnScrollAndClose() throws Exception {
        toMenu();
        choose("Help");
        assertEquals(HELP, screen());
        Thread.sleep(200);
        assertEquals(0, num("helpIndex"));
        press(DOWN);
        assertEquals("the page scrolls", 1, MainCanvas.scroller.currentLine);
        press(UP);
        assertEquals(0, MainCanvas.scroller.currentLine);
        // From page 0, 22 presses reach page 22; the 23rd leaves it there, so paging stops at the
        // last page instead of wrapping.
        for (int i = 0; i < 23; i++) {
            press(RIGHT);
        }
        assertEquals("the last of the 23 pages", 22, num("helpIndex"));
        press(LEFT);
        assertEquals(21, num("helpIndex"));
        press(SELECT);
        assertEquals(TITLE, screen());
        // A helpIndex of -1 marks help as closed.
        assertEquals(-1, num("helpIndex"));
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        choose("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        // Exit must clear the canvas's running flag as well as end the MIDlet.
        assertFalse((Boolean) get(MainCanvas.class, "running"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
