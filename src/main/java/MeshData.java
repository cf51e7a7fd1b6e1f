public final class MeshData {

    int id;
    String name;
    byte kind;
    byte flags;

    short size;
    int offset;
    int length;
    short[] indexes;
    short[] vertices;

}
