/**
 * One step of a path found by Unit.computeReachable: the target tile the chain leads to, the
 * tile this node steps onto (-1 when the node makes no move) and the next node.
 */
public final class PathNode {
    public int targetX = -1;
    public int targetY = -1;
    public int stepX = -1;
    public int stepY = -1;
    public PathNode next = null;

    /** Manhattan distance from this node's target to (x, y). */
    public final int distanceTo(int x, int y) {
        return GameCanvas.absValue(targetX - x) + GameCanvas.absValue(targetY - y);
    }

    /** Drops the link to the rest of the chain. */
    public final void release() {
        next = null;
    }
}
