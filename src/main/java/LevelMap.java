/**
 * The result of a collision query of TileMap: the hit cells as parallel arrays indexed by hit,
 * with each cell's rectangle in map pixels (right = left + width, bottom = top + height), its
 * kind, its tile number (variant) and the index of its tile set (owner).
 */
public final class LevelMap {
    public final int[] left;
    public final int[] right;
    public final int[] top;
    public final int[] bottom;
    public final int[] kind;
    public final int[] variant;
    public final int[] owner;

    public LevelMap(int capacity) {
        left = new int[capacity];
        right = new int[capacity];
        top = new int[capacity];
        bottom = new int[capacity];
        kind = new int[capacity];
        variant = new int[capacity];
        owner = new int[capacity];
    }
}
