import javax.microedition.lcdui.Canvas;

/**
 * Key state shared by MainCanvas and GameScene. MainCanvas sets the bits of held keys in
 * pressedKeys and the bit of the key being pressed in actionBits before GameScene sees the key;
 * the is* tests tell GameScene which direction or action a key code stands for. Arrow keys are
 * recognised through the canvas's game actions, the keypad by its digits.
 */
public final class Keys {
    /**
     * Bits of the keys held now: 1 up, 2 down, 4 left, 8 right, 0x40 up-left (key 1) and 0x100
     * up-right (key 3).
     */
    public static int pressedKeys;
    /**
     * The bit of the key being pressed, or 0 for a key without one.
     */
    public static int actionBits;
    /**
     * The canvas whose getGameAction maps the device's arrow and select keys.
     */
    static Canvas canvas;

    private static int gameAction(int key) {
        try {
            return canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isUp(int key) {
        return key == Canvas.KEY_NUM2 || gameAction(key) == Canvas.UP;
    }

    public static boolean isDown(int key) {
        return key == Canvas.KEY_NUM8 || gameAction(key) == Canvas.DOWN;
    }

    /** Left: the left arrow or 4. */
    public static boolean isLeft(int key) {
        return key == Canvas.KEY_NUM4 || gameAction(key) == Canvas.LEFT;
    }

    /** Right: the right arrow or 6. */
    public static boolean isRight(int key) {
        return key == Canvas.KEY_NUM6 || gameAction(key) == Canvas.RIGHT;
    }

    /** The select/OK key (game action FIRE) or 5. */
    public static boolean isSelect(int key) {
        return key == Canvas.KEY_NUM5 || gameAction(key) == Canvas.FIRE;
    }

    /**
     * The pressedKeys bit of a key code, 0 when it has none.
     */
    public static int bitOf(int key) {
        if (key == Canvas.KEY_NUM1) return 0x40;
        if (key == Canvas.KEY_NUM3) return 0x100;
        if (isUp(key)) return 1;
        if (isDown(key)) return 2;
        if (isLeft(key)) return 4;
        if (isRight(key)) return 8;
        return 0;
    }
}
