import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host in this JVM (one MIDlet a JVM,
 * surefire forks one JVM a test class), presses keys on its canvas as the device does, waits
 * for the game to get somewhere, and reads or sets GameScene's and MainCanvas's state.
 */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;
    static final int TITLE = 1, GAME = 2, HELP = 3, SCORES = 4, NAME = 5;
    private static MainCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once and waits for the title screen. */
    static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas, 10000);
            canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            waitFor(() -> screen() == TITLE, 20000);
        }
        return canvas;
    }

    static MainCanvas canvas() {
        return canvas;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    static void hold(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(120);
    }

    static void release(int key) throws Exception {
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Types digits on the keypad, as a player types a code. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static int screen() throws Exception {
        return ((Integer) get(MainCanvas.class, "screen")).intValue();
    }

    static int num(String field) throws Exception {
        return ((Number) get(GameScene.class, field)).intValue();
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(type == MainCanvas.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? canvas : null);
    }

    /** The colour of a pixel of the canvas's offscreen image. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) get(MainCanvas.class, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Paints a frame of GameScene's current screen into a recorder and returns the first string
     * drawn that contains part, or null.
     */
    static String drawnText(String part) {
        String[] found = new String[1];
        GameScene.drawFrame(new Graphics() {
            int color;
            public Font getFont() { return Font.getDefaultFont(); }
            public int getColor() { return color; }
            public void setColor(int rgb) { color = rgb; }
            public void fillRect(int x, int y, int width, int height) { }
            public void drawString(String text, int x, int y, int anchor) {
                if (found[0] == null && text.indexOf(part) >= 0) found[0] = text;
            }
        }, false);
        return found[0];
    }

    /** Sets a numeric field of GameScene, whatever its type. */
    static void setNum(String name, long value) throws Exception {
        Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
        f.set(null, t == byte.class ? (Object) (byte) value : t == short.class ? (Object) (short) value
                : t == long.class ? (Object) value : (Object) (int) value);
    }

    static Sprite sprite(String name) throws Exception {
        return (Sprite) get(GameScene.class, name);
    }

    /**
     * Puts the player at x, y (top-left of its frame) in mode sub, still, right after a play tick
     * so that the tick in progress does not undo it.
     */
    static void place(int x, int y, int sub) throws Exception {
        nextTick();
        Thread.sleep(10);
        setNum("speedX", 0);
        setNum("speedY", sub == 2 ? 12 : 0);
        setNum("subState", sub);
        setNum("scrollX", x);
        setNum("scrollY", y);
        setNum("prevX", x);
        setNum("prevY", y);
        nextTick();
        Thread.sleep(20);
    }

    /** Waits for the next play tick. */
    static void nextTick() throws Exception {
        long tick = ((Long) get(GameScene.class, "lastTickTime")).longValue();
        waitFor(() -> ((Long) get(GameScene.class, "lastTickTime")).longValue() != tick, 2000);
    }

    /** Puts the player standing on the ground (top 220) at x. */
    static void stand(int x) throws Exception {
        place(x, 191, 0);
    }

    /** Jumps with the up key held until the player is back on the ground. */
    static void jump() throws Exception {
        hold(UP);
        waitFor(() -> num("subState") == 2, 3000);
        release(UP);
        waitFor(() -> num("subState") < 2, 3000);
    }

    /** The tile number of the first cell of the current map under x, y, or -1. */
    static int tileAt(int x, int y) {
        LevelMap hits = new LevelMap(10);
        return TileMap.collectCells(hits, x, y, 1, 1, 1, 1) == 0 ? -1 : hits.variant[0];
    }

    /** The slot of the first live enemy of kind, or -1. */
    static int enemy(int kind) throws Exception {
        Sprite[] sprites = (Sprite[]) get(GameScene.class, "enemySprites");
        byte[] kinds = (byte[]) get(GameScene.class, "enemyKind");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].image != null && kinds[i] == kind) return i;
        }
        return -1;
    }

    static Sprite enemySprite(int slot) throws Exception {
        return ((Sprite[]) get(GameScene.class, "enemySprites"))[slot];
    }

    /** Returns to the title screen from any screen. */
    static void toMenu() throws Exception {
        if (screen() == NAME) name("Tester");
        if (screen() == GAME) press(SOFT_RIGHT);
        if (screen() == HELP || screen() == SCORES) press(SELECT);
        waitFor(() -> screen() == TITLE, 3000);
    }

    /** Types a name into the high-score name box, once the display shows it, and confirms it. */
    static void name(String name) throws Exception {
        waitFor(() -> current() instanceof TextBox, 3000);
        TextBox box = (TextBox) current();
        box.setString(name);
        canvas.commandAction((Command) get(MainCanvas.class, "okCommand"), box);
        waitFor(() -> screen() == SCORES, 3000);
    }

    /** Picks a menu item from the title screen by its label and selects it. */
    static void choose(String label) throws Exception {
        for (int i = 0; i < 8; i++) {
            if (menuLabel().equals(label)) {
                press(SELECT);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu item " + label);
    }

    static String menuLabel() throws Exception {
        int item = ((Integer) get(MainCanvas.class, "item")).intValue();
        int player = ((Integer) get(MainCanvas.class, "player")).intValue();
        return item == 3 ? Texts.lookup("mp" + player) : Texts.lookup("m" + item);
    }

    /** Starts a new game and waits for play to begin, skipping the greeting with a key. */
    static void newGame() throws Exception {
        toMenu();
        choose("New game");
        skipGreeting();
    }

    /** Waits for the greeting to be painted and the level loaded. */
    static void waitForGreeting(long ms) throws Exception {
        waitFor(() -> num("phase") == 0 && num("redrawPending") == 0 && num("loadedFlag") == 1, ms);
    }

    /** Waits for the greeting to be painted and the level loaded, then ends it with a key. */
    static void skipGreeting() throws Exception {
        waitForGreeting(10000);
        press('5');
        waitFor(() -> num("phase") == 1, 3000);
    }
}
