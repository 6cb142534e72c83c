// One cell of the map: its frame of the tile sheet (9999 empty) and its collision flags
final class Tile
{
    /**
     * Frames outside the tile sheet, such as 9999, are skipped when drawing.
     */
    public int frame;
    public byte flags;
}
