import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's PNG images, optionally recoloured, and draws shadowed text.
 */
public final class Images {
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(path);
        }
    }

    /**
     * Loads path with colours swapped: pal holds RGB triplets in pairs, a from-colour then its
     * to-colour, and every pixel of a from-colour takes its to-colour, keeping its alpha.
     */
    public static Image loadRecolored(String path, short[] pal) {
        Image image = load(path);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int colour = rgb[i] & 0xFFFFFF;
            for (int p = 0; p + 5 < pal.length; p += 6) {
                if (colour == (pal[p] << 16 | pal[p + 1] << 8 | pal[p + 2])) {
                    rgb[i] = (rgb[i] & 0xFF000000) | pal[p + 3] << 16 | pal[p + 4] << 8 | pal[p + 5];
                    break;
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Draws text at x, y in the current colour over a shadow one pixel right and below in grey
     * level shade; the current colour is left as it was.
     */
    public static void drawFaded(Graphics g, String text, int x, int y, int shade) {
        int colour = g.getColor();
        g.setColor(shade, shade, shade);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
