public final class TerrainData {

    short minX;
    short minY;
    short minZ;
    short maxX;
    short[] xCoords;
    short[] yCoords;
    int[] zOffsets;
    short[] normalsX;
    short[] normalsY;
    short[] normalsZ;
    short[] colorsR;
    int[] indexCounts;
    short[] colorsG;
    short[] colorsB;
    short[] texU;
    short[] texV;
    int[] faceCounts;
    short[] faceA;
    short[] faceB;

}
