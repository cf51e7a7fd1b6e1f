/**
 * Holds a way's id, name, two byte codes, point count, start coordinates and short arrays.
 */
public final class WayData {

    int id;
    String name;
    byte type;
    byte oneWay;

    short pointCount;
    int firstX;
    int firstY;
    short[] deltaX;
    short[] deltaY;

}
