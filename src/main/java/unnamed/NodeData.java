package unnamed;

/**
 * A node of a level scene: x, y its top-left on a 32 px grid, and a patrol path in centred
 * coordinates whose first point is the start.
 */
public final class NodeData {
    public int      type;
    public int      x;
    public int      y;
    /**
     * Null when the map line gives no points.
     */
    public int[]    pathX;
    public int[]    pathY;
}
