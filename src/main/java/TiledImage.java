/*
 * Draws single frames from an image laid out as a horizontal strip of equal-width frames, looked
 * up by id from Resources on each draw. The constructor reads an optional frame width and frame
 * count from the image's resource attributes, and init derives whichever is missing from the image
 * width. Multi-frame draws and every flipped draw pass through drawRegion or drawFrameTransformed.
 * When GameSettings.manualAnchors is set, those two convert the anchor into a top-left position
 * themselves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage
{
    private int imageId;
    private int frameWidth;
    private int frameCount;
    protected int width;
    protected int height;
    
    /**
     * frameCount takes priority: a 96-pixel image with count 3 gets frameWidth 32. Given only
     * frameWidth 32, a 100-pixel image gets 3 frames and its last 4 pixels are never drawn. With
     * neither, the whole image is one frame. If the image cannot be loaded, width and height stay
     * 0 and the passed values are kept unchanged.
     */
    private void init(int imageId, int frameWidth, int frameCount) {
        this.imageId = imageId;
        this.frameWidth = frameWidth;
        this.frameCount = frameCount;
        Image image;
        if ((image = Resources.getImage(this.imageId)) == null) {
            return;
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
        if (frameCount > 0) {
            this.frameWidth = this.width / frameCount;
        }
        else if (frameWidth > 0) {
            this.frameCount = this.width / frameWidth;
        }
        else {
            this.frameCount = 1;
            this.frameWidth = this.width;
        }
    }
    
    public TiledImage(final int imageId) {
        this.imageId = -1;
        this.frameWidth = 0;
        this.frameCount = 0;
        this.width = 0;
        this.height = 0;
        int frameCount = 0;
        int frameWidth = 0;
        final Integer widthAttribute;
        // Attribute 1 supplies the frame width and attribute 2 the frame count. A missing
        // attribute leaves 0, which init treats as not given.
        if ((widthAttribute = (Integer)Resources.getAttribute(imageId, 1)) != null) {
            frameWidth = widthAttribute;
        }
        Integer countAttribute;
        if ((countAttribute = (Integer)Resources.getAttribute(imageId, 2)) != null) {
            frameCount = countAttribute;
        }
        this.init(imageId, frameWidth, frameCount);
    }
    
    public static void drawRegion(final Graphics g, final Image image, int x, int y, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int anchor) {
        if (GameSettings.manualAnchors) {
            // apply the anchor by hand and draw from the top-left corner
            if ((anchor & Graphics.HCENTER) != 0x0) {
                // For example, a 32-pixel-wide region anchored HCENTER at x 100 is drawn from x
                // 84. HCENTER is checked before RIGHT, and VCENTER before BOTTOM.
                x -= srcWidth / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= srcWidth;
            }
            if ((anchor & Graphics.VCENTER) != 0x0) {
                y -= srcHeight / 2;
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0) {
                y -= srcHeight;
            }
            g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, 0, x, y, 20);
        }
        else {
            g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, 0, x, y, anchor);
        }
    }
    
    /**
     * Same anchor handling as drawRegion, with the transform passed through. The offsets use the
     * source width and height.
     */
    private static void drawFrameTransformed(final Graphics g, final Image image, int x, int y, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int anchor, final int transform) {
        if (GameSettings.manualAnchors) {
            if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= srcWidth / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= srcWidth;
            }
            if ((anchor & Graphics.VCENTER) != 0x0) {
                y -= srcHeight / 2;
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0) {
                y -= srcHeight;
            }
            g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, 20);
        }
        else {
            g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchor);
        }
    }
    
    public final void drawFrame(final Graphics g, final int x, final int y, final int frame, final int anchor) {
        // Frames outside 0 to frameCount - 1 are skipped silently; the image lookup below reports
        // an image that cannot be loaded.
        if (frame < 0 || frame >= this.frameCount) {
            return;
        }
        final Image image;
        if ((image = Resources.getImage(this.imageId)) == null) {
            System.out.println(new StringBuffer().append("cannot draw image ").append(this.imageId).append(", img allocation error").toString());
            return;
        }
        // A one-frame image is drawn whole with drawImage and the anchor as given, so this path
        // does not apply manualAnchors.
        if (this.frameCount == 1) {
            g.drawImage(image, x, y, anchor);
        }
        else {
            // Frame n starts at n * frameWidth; frame 2 of 32-pixel frames starts at x 64.
            drawRegion(g, image, x, y, frame * this.frameWidth, 0, this.frameWidth, this.height, anchor);
        }
    }
    
    public final void drawFrameFlipped(final Graphics g, final int x, final int y, final int frame, final int anchor) {
        if (frame < 0 || frame >= this.frameCount) {
            return;
        }
        final Image image;
        if ((image = Resources.getImage(this.imageId)) == null) {
            System.out.println(new StringBuffer().append("cannot draw image ").append(this.imageId).append(", img allocation error").toString());
            return;
        }
        // transform 2 mirrors the frame horizontally
        if (this.frameCount == 1) {
            drawFrameTransformed(g, image, x, y, 0, 0, this.frameWidth, this.height, anchor, 2);
        }
        else {
            drawFrameTransformed(g, image, x, y, frame * this.frameWidth, 0, this.frameWidth, this.height, anchor, 2);
        }
    }
    
    public final int getFrameCount() {
        return this.frameCount;
    }
    
    public final int getImageId() {
        return this.imageId;
    }
    
    public final int getFrameWidth() {
        return this.frameWidth;
    }
    
    public final int getHeight() {
        return this.height;
    }
}
