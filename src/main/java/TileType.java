// One entry of the item table GameEngine.tileTypes
public final class TileType {

    public byte requiredStrength;
    public byte requiredAgility;
    public byte power;
    public byte element;
    public byte range;
    public byte speed;
}
