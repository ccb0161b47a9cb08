import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The full-screen canvas that runs the game. Its thread loads the game, then every
 * GameScene.frameDelay ms handles the keys pressed since the last frame and paints the current
 * screen (title and menu, game, help or high scores) into an offscreen image that persists
 * between frames, since GameScene paints some screens only once. Key events are queued and
 * handled on that thread, so GameScene only ever runs on one thread. The statics are what
 * GameScene reads: the screen size, the services, the corner label and the opening transition.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static int width;
    public static int height;
    public static HighScores highScores;
    public static SoundPlayer sound;
    public static Music music;
    public static Texts texts;
    public static TextScroller scroller;
    /**
     * The corner label drawn during play: label in font, labelWidth wide plus labelPadding, in a
     * box whose top-left is labelX, labelY.
     */
    public static Font font;
    public static int fontHeight;
    public static String label;
    public static int labelWidth;
    public static int labelPadding = 8;
    public static int labelX;
    public static int labelY;
    /** The colours that flashing texts cycle through. */
    public static final int[] palette = { 0xFF4040, 0xFFA000, 0xFFFF40, 0x40FF40, 0x40C0FF, 0xC080FF };
    /** True while the opening transition is painted over the first frames of play. */
    public static boolean transitionActive;
    private static long transitionStart;
    private static boolean transitionSideways;
    private static final int TRANSITION_MS = 500;
    private static final Random random = new Random();

    private static final int LOADING = 0;
    private static final int TITLE = 1;
    private static final int GAME = 2;
    private static final int HELP = 3;
    private static final int SCORES = 4;
    private static final int NAME = 5;
    /** Menu items, in the order they cycle. */
    private static final int RESUME = 0;
    private static final int CONTINUE = 1;
    private static final int NEW_GAME = 2;
    private static final int PLAYER = 3;
    private static final int HELP_ITEM = 4;
    private static final int SCORES_ITEM = 5;
    private static final int EXIT = 6;
    private static final int ITEMS = 7;
    private static final int RIGHT_SOFT_KEY = -7;
    /** Queued event types: key press, key release, name entered. */
    private static final int PRESS = 0;
    private static final int RELEASE = 1;
    private static final int NAMED = 2;

    private final GameMIDlet midlet;
    private final Vector events = new Vector();
    private final Command okCommand;
    private Image buffer;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean hidden;
    private volatile boolean resized;
    private int screen = LOADING;
    private boolean force;
    private boolean paused;
    private int item;
    private int player;
    private int keptScore;
    private int pendingScore;
    private TextBox nameBox;

    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        Keys.canvas = this;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        okCommand = new Command("OK", Command.OK, 1);
    }

    public void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        running = false;
        thread = null;
    }

    public void run() {
        if (screen == LOADING) {
            load();
        }
        while (running) {
            frame();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(GameScene.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Creates the services, then the game: GameScene, the seeded table on first run, and
     * GameScene.initLevel, which reports 70 to 100.
     */
    private void load() {
        texts = new Texts("/texts.txt");
        setLoadProgress(0);
        highScores = new HighScores();
        sound = new SoundPlayer(midlet);
        music = new Music();
        scroller = new TextScroller();
        layoutLabel();
        setLoadProgress(30);
        new GameScene(this, width, height);
        if (highScores.count == 0) {
            GameScene.loadPlayerNames();
        }
        setLoadProgress(60);
        GameScene.initLevel();
        showMainMenu();
    }

    private static void layoutLabel() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        label = Texts.lookup("lbl");
        labelWidth = font.stringWidth(label);
        labelX = width - labelWidth - labelPadding;
        labelY = height - fontHeight;
    }

    /**
     * Paints the loading text and a bar filled to percent, and shows it at once.
     */
    public void setLoadProgress(int percent) {
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int barWidth = width * 3 / 4;
        int x = (width - barWidth) / 2;
        int y = height / 2;
        g.setColor(0xFFFFFF);
        g.drawString(Texts.lookup("ld"), width / 2, y - g.getFont().getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(x, y, barWidth, 8);
        g.fillRect(x, y, barWidth * percent / 100, 8);
        repaint();
        serviceRepaints();
    }

    /** Shows the title screen with the menu, on its first available item. */
    public void showMainMenu() {
        screen = TITLE;
        force = true;
        item = nextItem(ITEMS - 1, 1);
    }

    /**
     * Ends a game: keeps the score for Continue, asks for a name when the score enters the
     * high-score table (then shows the table), else shows the main menu.
     */
    public void endGame(boolean toMenu, int score) {
        keptScore = score;
        paused = false;
        if (highScores.qualifies(score)) {
            pendingScore = score;
            nameBox = new TextBox(Texts.lookup("nm"), "", 12, TextField.ANY);
            nameBox.addCommand(okCommand);
            nameBox.setCommandListener(this);
            screen = NAME;
            Display.getDisplay(midlet).setCurrent(nameBox);
        } else {
            showMainMenu();
        }
    }

    /** Starts the opening transition: curtains that open sideways or up and down. */
    public static void pickTransition() {
        transitionActive = true;
        transitionStart = System.currentTimeMillis();
        transitionSideways = random.nextInt(2) == 0;
    }

    public static void stopTransition() {
        transitionActive = false;
    }

    private static void paintTransition(Graphics g) {
        long t = System.currentTimeMillis() - transitionStart;
        if (t >= TRANSITION_MS) {
            transitionActive = false;
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        if (transitionSideways) {
            int w = (int) (width / 2 * (TRANSITION_MS - t) / TRANSITION_MS);
            g.fillRect(0, 0, w, height);
            g.fillRect(width - w, 0, w, height);
        } else {
            int h = (int) (height / 2 * (TRANSITION_MS - t) / TRANSITION_MS);
            g.fillRect(0, 0, width, h);
            g.fillRect(0, height - h, width, h);
        }
    }

    /** Handles the queued events, then paints the current screen. */
    private void frame() {
        while (!events.isEmpty()) {
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (e[0] == PRESS) {
                press(e[1]);
            } else if (e[0] == RELEASE) {
                Keys.pressedKeys &= ~Keys.bitOf(e[1]);
            } else {
                named();
            }
        }
        if (resized) {
            resized = false;
            width = getWidth();
            height = getHeight();
            buffer = Image.createImage(width, height);
            GameScene.setSize(width, height);
            layoutLabel();
            force = true;
        }
        if (hidden) {
            hidden = false;
            if (screen == GAME) pause();
        }
        Graphics g = buffer.getGraphics();
        boolean redraw = force;
        force = false;
        switch (screen) {
            case TITLE:
                paintMenu(g, redraw);
                break;
            case GAME:
                GameScene.updateGame();
                GameScene.drawFrame(g, redraw);
                if (transitionActive && screen == GAME) {
                    paintTransition(g);
                }
                break;
            case HELP:
                GameScene.paintHelp(g, redraw);
                break;
            case SCORES:
                if (redraw) paintScores(g);
                break;
            default:
                break;
        }
    }

    private void press(int key) {
        int bit = Keys.bitOf(key);
        Keys.pressedKeys |= bit;
        Keys.actionBits = bit;
        switch (screen) {
            case GAME:
                if (key == RIGHT_SOFT_KEY) {
                    pause();
                } else {
                    GameScene.handleKey(key);
                }
                break;
            case TITLE:
                if (Keys.isSelect(key)) {
                    choose(item);
                } else if (Keys.isUp(key) || Keys.isLeft(key)) {
                    item = nextItem(item, -1);
                } else if (Keys.isDown(key) || Keys.isRight(key)) {
                    item = nextItem(item, 1);
                }
                break;
            case HELP:
                GameScene.keyHelp(key);
                break;
            case SCORES:
                showMainMenu();
                break;
            default:
                break;
        }
    }

    private void pause() {
        GameScene.stopMusic();
        paused = true;
        showMainMenu();
    }

    /** Resume only while a game is paused; Continue only when none is and the last one ended early. */
    private boolean available(int i) {
        if (i == RESUME) return paused;
        if (i == CONTINUE) return !paused && GameScene.levelNumber != 0;
        return true;
    }

    private int nextItem(int from, int step) {
        int i = from;
        do {
            i = (i + step + ITEMS) % ITEMS;
        } while (!available(i));
        return i;
    }

    private void choose(int i) {
        switch (i) {
            case RESUME:
                paused = false;
                GameScene.resume();
                screen = GAME;
                break;
            case CONTINUE:
                GameScene.startGame(player, keptScore);
                screen = GAME;
                break;
            case NEW_GAME:
                paused = false;
                GameScene.levelNumber = 0;
                GameScene.startGame(player, 0);
                screen = GAME;
                break;
            case PLAYER:
                player ^= 1;
                break;
            case HELP_ITEM:
                screen = HELP;
                break;
            case SCORES_ITEM:
                screen = SCORES;
                break;
            default:
                midlet.exit();
                break;
        }
        force = true;
    }

    /** The title, with the current menu item in the line below it. */
    private void paintMenu(Graphics g, boolean redraw) {
        if (redraw) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        int y = GameScene.paintTitle(g, true, height - g.getFont().getHeight());
        g.setColor(0);
        g.fillRect(0, y, width, height - y);
        String text = item == PLAYER ? Texts.lookup("mp" + player) : Texts.lookup("m" + item);
        g.setColor(0xFFFFFF);
        g.drawString("< " + text + " >", width / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintScores(Graphics g) {
        int lineHeight = g.getFont().getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(palette[2]);
        g.drawString(Texts.lookup("hs"), width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < highScores.count; i++) {
            int y = 2 + (i + 1) * lineHeight + lineHeight / 2;
            g.drawString(highScores.names[i], 8, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(highScores.scores[i]), width - 8, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Records the name typed for pendingScore and shows the table. */
    private void named() {
        if (nameBox == null) return;
        String name = nameBox.getString().trim();
        highScores.add(name.length() == 0 ? "?" : name, pendingScore);
        highScores.save();
        nameBox = null;
        screen = SCORES;
        force = true;
    }

    public void commandAction(Command c, Displayable d) {
        events.addElement(new int[] { NAMED, 0 });
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        events.addElement(new int[] { PRESS, keyCode });
    }

    protected void keyReleased(int keyCode) {
        events.addElement(new int[] { RELEASE, keyCode });
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void sizeChanged(int w, int h) {
        resized = true;
    }
}
