import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated image cut from a sheet: frames of width x height lie side by side from a source
 * point, and a frame list gives the order they play in (animState is the position in that list).
 * With map set, x and y are map pixels and the sprite is drawn through TileMap's camera and view;
 * with map null they are screen pixels. The hit box is hitOffsetX, hitOffsetY (its offset from x,
 * y), hitWidth wide and hitHeight tall. A sprite whose image is null is free.
 */
public final class Sprite {
    public Image image;
    public short x;
    public short y;
    public int width;
    public int height;
    public TileMap map;
    public int animState;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    private int sourceX;
    private int sourceY;
    private byte[] frames = new byte[1];

    /**
     * Cuts count frames of w x h from sx, sy; the hit box becomes the whole frame, the frame list
     * 0 to count - 1 and animState 0.
     */
    public void setSource(Image image, int sx, int sy, int w, int h, int count) {
        this.image = image;
        sourceX = sx;
        sourceY = sy;
        width = w;
        height = h;
        frames = new byte[count];
        for (int i = 0; i < count; i++) {
            frames[i] = (byte) i;
        }
        animState = 0;
        setHitBox(0, 0, w, h);
    }

    /**
     * Plays list from now on; animState stays where it is when the new list is long enough.
     */
    public void setFrames(byte[] list) {
        frames = list;
        if (animState >= list.length) animState = 0;
    }

    public void setFrame(int n) {
        animState = n;
    }

    public void stepForward() {
        if (++animState >= frames.length) animState = 0;
    }

    public void stepBack() {
        if (--animState < 0) animState = frames.length - 1;
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void setHitBox(int x, int y, int w, int h) {
        hitOffsetX = x;
        hitOffsetY = y;
        hitWidth = w;
        hitHeight = h;
    }

    public void release() {
        image = null;
    }

    /**
     * Draws the current frame. A map sprite is drawn through the camera and only inside the view
     * and the clip already set; the clip is restored afterwards.
     */
    public void draw(Graphics g) {
        if (image == null) return;
        int sx = sourceX + frames[animState] * width;
        if (map == null) {
            g.drawRegion(image, sx, sourceY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(TileMap.viewX, TileMap.viewY, TileMap.viewWidth, TileMap.viewHeight);
        g.drawRegion(image, sx, sourceY, width, height, 0, x - TileMap.cameraX + TileMap.viewX,
                y - TileMap.cameraY + TileMap.viewY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Whether the sprite lies at least partly inside the map view now; always true without a map.
     */
    public boolean isInView() {
        if (map == null) return true;
        return x + width > TileMap.cameraX && x < TileMap.cameraX + TileMap.viewWidth
                && y + height > TileMap.cameraY && y < TileMap.cameraY + TileMap.viewHeight;
    }

    /**
     * Whether the two hit boxes intersect.
     */
    public boolean overlaps(Sprite other) {
        int ax = x + hitOffsetX;
        int ay = y + hitOffsetY;
        int bx = other.x + other.hitOffsetX;
        int by = other.y + other.hitOffsetY;
        return ax < bx + other.hitWidth && bx < ax + hitWidth && ay < by + other.hitHeight && by < ay + hitHeight;
    }

    /**
     * Collects into hits the cells of the current map under the hit box, as
     * TileMap.collectCells, and returns their count.
     */
    public int collideLevel(LevelMap hits, int minKind, int maxKind) {
        return TileMap.collectCells(hits, x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight, minKind, maxKind);
    }
}
