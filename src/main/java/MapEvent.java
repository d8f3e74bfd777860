// A point placed on a map, in pixels, with optional data; the engine also places its map objects as MapEvents
public final class MapEvent {

    public static MapEvent[] events;

    public short x;
    public short y;
    public short typeId;
    public byte[] data;

    public MapEvent(short x, short y, short typeId, byte[] data) {
        this.x = x;
        this.y = y;
        this.typeId = typeId;
        this.data = data;
    }
}
