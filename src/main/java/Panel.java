/*
 * Draws a framed box. The fill image is tiled inside the bounds under a clip to them. The clip is
 * then widened by one corner image's size on every side to tile the edge image along the four
 * sides and draw a corner at each corner. The caller's clip is restored afterwards.
 */
import javax.microedition.lcdui.Graphics;

// A box filled with one image and framed by a corner and an edge image drawn around its bounds
final class Panel
{
    private Rect bounds;
    private TiledImage corner;
    private TiledImage edge;
    private TiledImage fill;

    public Panel(Rect bounds, int cornerId, int edgeId, int fillId, boolean unused, int unusedToo)
    {
        // The bounds are copied, and getBounds returns this copy, so moving it moves the panel.
        this.bounds = new Rect(bounds);
        corner = SoundPlayer.getImage(cornerId);
        edge = SoundPlayer.getImage(edgeId);
        fill = SoundPlayer.getImage(fillId);
    }

    public final Rect getBounds()
    {
        return bounds;
    }

    public final void setPosition(int x, int y)
    {
        bounds.x = x;
        bounds.y = y;
    }

    public final void paint(Graphics g)
    {
        // The corner's size sets the border's thickness for both the edges and the corners.
        int bw = corner.getFrameWidth();
        int bh = corner.getHeight();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        tile(g, fill, bounds.x, bounds.y, bounds.width, bounds.height);
        // The clip is restored before it is widened, because clipRect can only narrow the clip.
        g.setClip(cx, cy, cw, ch);
        // Example: bounds 10, 10, 50, 30 with a 4 by 4 corner give a clip of 6, 6, 58, 38, and the
        // top edge runs from y 6.
        g.clipRect(bounds.x - bw, bounds.y - bh, bounds.width + 2 * bw, bounds.height + 2 * bh);
        tile(g, edge, bounds.x, bounds.y - bh, bounds.width, bh);
        tile(g, edge, bounds.x, bounds.y + bounds.height, bounds.width, bh);
        tile(g, edge, bounds.x - bw, bounds.y, bw, bounds.height);
        tile(g, edge, bounds.x + bounds.width, bounds.y, bw, bounds.height);
        corner.drawFrame(g, bounds.x - bw, bounds.y - bh, 0, Graphics.TOP | Graphics.LEFT);
        // The right and bottom corners start just past the bounds, so the four corners fill the
        // squares left between the edges.
        corner.drawFrame(g, bounds.x + bounds.width, bounds.y - bh, 0, Graphics.TOP | Graphics.LEFT);
        corner.drawFrame(g, bounds.x - bw, bounds.y + bounds.height, 0, Graphics.TOP | Graphics.LEFT);
        corner.drawFrame(g, bounds.x + bounds.width, bounds.y + bounds.height, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    private static void tile(Graphics g, TiledImage image, int x, int y, int width, int height)
    {
        // Tiles start at the top-left and step by one frame, so the last row and column may
        // overhang and are cut off by the clip.
        for (int ty = y; ty < y + height; ty += image.getHeight())
            for (int tx = x; tx < x + width; tx += image.getFrameWidth())
                image.drawFrame(g, tx, ty, 0, Graphics.TOP | Graphics.LEFT);
    }
}
