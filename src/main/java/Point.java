/**
 * A position in fixed point with 8 fractional bits, chainable through next. As a waypoint of the
 * Entity registry it also carries its kind, its owner (ownerId, -1 = free), the script to run on
 * arrival (scriptId > 0) and the id of the next waypoint (nextId < 0 ends the chain).
 */
public final class Point {
    public int    x   ;
    public int    y   ;
    public int    kind ;
    public int    scriptId ;
    public Point  next     ;
    public int    nextId       ;
    public int    sortKey        ;
    public int    lastIndex      ;
    public int    ownerId       = -1;

    public Point() {
        // -1 in both coordinates marks a point with no position yet.
        x = -1;
        y = -1;
        next         = null;
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
        next         = null;
    }

    /**
     * Drops the low 8 bits before comparing, so any two values in the same 256-unit cell match;
     * 0x1A0 and 0x1FF both give 1.
     */
    public final boolean isSameTile(Point v) {
        return (x >> 8) == (v.x >> 8)
            && (y >> 8) == (v.y >> 8);
    }

    public final String toString() {
        return new StringBuffer().append("x:").append(x >> 8)
            .append(" y:").append(y >> 8).toString();
    }

    public final void clearOwner() {
        ownerId = -1;
    }

    /**
     * Unlinks the chain from the tail back, one stack frame per following node.
     */
    public final void clearNext() {
        if (next == null) {
            return;
        }

        next.clearNext();
        next = null;
    }
}
