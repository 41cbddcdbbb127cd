/**
 * A position in fixed point with 8 fractional bits, chainable through next.
 */
public final class Point {
    public int    pixelXFixed   ;
    public int    pixelYFixed   ;
    public int    pixelX ;
    public int    pixelY ;
    public Point  next     ;
    public int    hitCount       ;
    public int    sortKey        ;
    public int    lastIndex      ;
    public int    mark          = -1;

    public Point() {
        // -1 in both coordinates marks a point with no position yet.
        pixelXFixed = -1;
        pixelYFixed = -1;
        next         = null;
    }

    public Point(int x, int y) {
        pixelXFixed = x;
        pixelYFixed = y;
        next         = null;
    }

    /**
     * Drops the low 8 bits before comparing, so any two values in the same 256-unit cell match;
     * 0x1A0 and 0x1FF both give 1.
     */
    public final boolean isSameTile(Point v) {
        return (pixelXFixed >> 8) == (v.pixelXFixed >> 8)
            && (pixelYFixed >> 8) == (v.pixelYFixed >> 8);
    }

    public final String toString() {
        return new StringBuffer().append("x:").append(pixelXFixed >> 8)
            .append(" y:").append(pixelYFixed >> 8).toString();
    }

    public final void resetMark() {
        mark = -1;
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
