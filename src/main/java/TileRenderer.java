import javax.microedition.lcdui.Graphics;

// Draws the map's tiles, read afresh each frame, into a window of the screen
final class TileRenderer
{
    private LevelMap map;

    public TileRenderer(LevelMap map)
    {
        this.map = map;
    }

    // Nothing is kept between frames, so a new scroll needs no work here
    public final void setScroll(int scrollX, int scrollY)
    {
    }

    // (scrollX, scrollY) is the map pixel drawn at the top-left of region
    public final void paint(Graphics g, Rect region, int scrollX, int scrollY)
    {
        int size = map.tileSize;
        g.setColor(0);
        // The region is cleared to black first, so cells with no drawable frame show black.
        g.fillRect(region.x, region.y, region.width, region.height);
        // Clamped so a scroll past the map's left or top edge never indexes before tile 0.
        int firstX = Math.max(0, scrollX / size);
        int firstY = Math.max(0, scrollY / size);
        // This includes the partly visible tile at the right edge. With scrollX 20, width 176 and
        // 16 px tiles, columns 1 to 12 are drawn.
        int lastX = Math.min(map.mapWidth - 1, (scrollX + region.width) / size);
        int lastY = Math.min(map.mapHeight - 1, (scrollY + region.height) / size);
        for (int j = firstY; j <= lastY; j++)
            for (int i = firstX; i <= lastX; i++)
            {
                int frame = map.tiles[i + j * map.mapWidth].frame;
                // Frames outside the sheet, such as 9999, are left undrawn.
                if (frame >= 0 && frame < map.tileSheet.getFrameCount())
                    map.tileSheet.drawFrame(g, region.x + i * size - scrollX, region.y + j * size - scrollY, frame, Graphics.TOP | Graphics.LEFT);
            }
    }
}
