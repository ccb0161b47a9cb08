import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts, read from one UTF-8 resource of key=value lines. A backslash-n in a value
 * breaks the line there; lines starting with # and lines without = are skipped. The table is
 * static, so lookup and exists work once one Texts has been created.
 */
public final class Texts {
    private static final Hashtable table = new Hashtable();

    public Texts(String resource) {
        Vector lines = lines(readResource(resource));
        for (int l = 0; l < lines.size(); l++) {
            String line = (String) lines.elementAt(l);
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            StringBuffer value = new StringBuffer();
            String raw = line.substring(eq + 1).trim();
            for (int i = 0; i < raw.length(); i++) {
                if (raw.charAt(i) == '\\' && i + 1 < raw.length() && raw.charAt(i + 1) == 'n') {
                    value.append('\n');
                    i++;
                } else {
                    value.append(raw.charAt(i));
                }
            }
            table.put(line.substring(0, eq).trim(), value.toString());
        }
    }

    /**
     * The text of key, or the key itself when it is missing.
     */
    public static String lookup(String key) {
        String value = (String) table.get(key);
        return value == null ? key : value;
    }

    public static boolean exists(String key) {
        return table.containsKey(key);
    }

    /**
     * The lines of text, split at newlines; a text that ends in a newline ends with an empty
     * line. TileMap and TextScroller split their texts through it too.
     */
    static Vector lines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        return lines;
    }

    /**
     * Reads a whole UTF-8 resource of the MIDlet's jar into a string; TileMap reads its maps and
     * tile-set tables through it too.
     */
    static String readResource(String resource) {
        InputStream in = Texts.class.getResourceAsStream(resource);
        if (in == null) throw new IllegalArgumentException(resource);
        try {
            byte[] data = new byte[1024];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) > 0) {
                length += n;
                if (length == data.length) {
                    byte[] bigger = new byte[data.length * 2];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            return new String(data, 0, length, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(resource);
        }
    }
}
