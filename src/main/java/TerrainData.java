/**
 * Plain holder of counts and parallel short and int arrays for places, ways, areas and nodes, with
 * no behavior or checks.
 */
public final class TerrainData {

    short nodeCount;
    short placeCount;
    short wayCount;
    short areaCount;
    short[] placeX;
    short[] placeY;
    int[] placeIds;
    short[] wayMinX;
    short[] wayMinY;
    short[] wayMaxX;
    short[] wayMaxY;
    int[] wayIds;
    short[] areaMinX;
    short[] areaMinY;
    short[] areaMaxX;
    short[] areaMaxY;
    int[] areaIds;
    short[] nodeX;
    short[] nodeY;

}
