public abstract class GeometryUtil {

    /**
     * Tests whether the point (x, y) lies inside or on the triangle
     * (x0, y0), (x1, y1), (x2, y2).
     */
    static final boolean isInsideTriangle(final int x, final int y, final int x0, final int y0, final int x1, final int y1, final int x2, final int y2) {
        if (x < min3(x0, x1, x2) || x > max3(x0, x1, x2) || y < min3(y0, y1, y2) || y > max3(y0, y1, y2))
            return false;
        final boolean b1 = isSameSide(x, y, x0, y0, x1, y1, x2, y2);
        final boolean b2 = isSameSide(x, y, x1, y1, x0, y0, x2, y2);
        final boolean b3 = isSameSide(x, y, x2, y2, x0, y0, x1, y1);

        return b1 && b2 && b3;
    }

    /**
     * Tests whether (x, y) and (x0, y0) lie on the same side of the line
     * through (x1, y1) and (x2, y2).
     */
    private static final boolean isSameSide(int x, int y, int x0, int y0, int x1, int y1, int x2, int y2) {
        final long p1 = (long) (x - x1) * (y2 - y1) - (long) (x2 - x1) * (y - y1);
        final long p2 = (long) (x0 - x1) * (y2 - y1) - (long) (x2 - x1) * (y0 - y1);

        return p1 * p2 >= 0;
    }

    private static final int min3(final int x0, final int x1, final int x2) {
        return Math.min(Math.min(x0, x1), x2);
    }

    private static final int max3(final int x0, final int x1, final int x2) {
        return Math.max(Math.max(x0, x1), x2);
    }

}
