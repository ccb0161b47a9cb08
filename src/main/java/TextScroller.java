import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped into lines of a box and shown a page at a time: the help pages and the ending.
 * clipTop and clipBottom are offsets added to the x and y of every line, which the ending uses to
 * draw a shadow copy and to scroll the text in from the bottom of the screen.
 */
public final class TextScroller {
    public int lineHeight;
    public int lineCount;
    public int visibleLines;
    public int currentLine;
    /** Added to the x of every line. */
    public int clipTop;
    /** Added to the y of every line. */
    public int clipBottom;
    private String text = "";
    private final Vector lines = new Vector();
    private Font font;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public void setText(String text) {
        this.text = text;
    }

    public void clear() {
        text = "";
        lines.removeAllElements();
        lineCount = 0;
        currentLine = 0;
        clipTop = 0;
        clipBottom = 0;
    }

    /**
     * Wraps the text at spaces to right - left pixels in the system font of MIDP size size; a
     * newline always breaks. A word wider than the box stands on a line of its own.
     */
    public void layout(int left, int top, int right, int bottom, int size) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        lineHeight = font.getHeight();
        lines.removeAllElements();
        Vector paragraphs = Texts.lines(text);
        for (int i = 0; i < paragraphs.size(); i++) {
            wrap((String) paragraphs.elementAt(i), right - left);
        }
        lineCount = lines.size();
        visibleLines = (bottom - top) / lineHeight;
        currentLine = 0;
    }

    private void wrap(String paragraph, int width) {
        String line = "";
        int start = 0;
        while (start < paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) end = paragraph.length();
            String word = paragraph.substring(start, end);
            start = end + 1;
            String longer = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(longer) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
        }
        lines.addElement(line);
    }

    /**
     * Moves currentLine by n, kept from 0 to the last full page.
     */
    public void scrollBy(int n) {
        currentLine += n;
        if (currentLine > lineCount - visibleLines) currentLine = lineCount - visibleLines;
        if (currentLine < 0) currentLine = 0;
    }

    public void reset() {
        currentLine = 0;
    }

    /**
     * Draws the visible lines in the current colour, centred or from the left edge; boxed keeps
     * them inside the layout box. The font and clip are restored afterwards.
     */
    public void draw(Graphics g, boolean centred, boolean boxed) {
        Font oldFont = g.getFont();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setFont(font);
        if (boxed) {
            g.clipRect(left, top, right - left, bottom - top);
        }
        for (int i = 0; i < visibleLines && currentLine + i < lineCount; i++) {
            String line = (String) lines.elementAt(currentLine + i);
            int x = centred ? left + (right - left - font.stringWidth(line)) / 2 : left;
            g.drawString(line, x + clipTop, top + i * lineHeight + clipBottom, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
        g.setFont(oldFont);
    }
}
