import javax.microedition.lcdui.Graphics;

// Monospaced bitmap font: a strip of glyphs, one frame for each character of CHARS
final class Font
{
    // 'e', 'f' and '}' hold the icons right arrow, left arrow and infinity
    private static final String CHARS = " !\"%&'()+,-./0123456789:?ABCDEFGHIJKLMNOPQRSTUVWXYZef}"
            + "\u00c0\u00c2\u00c7\u00c8\u00c9\u00ca\u00cb\u00ce\u00cf\u00d1\u00d4\u00d9\u00db\u00dc";

    private TiledImage glyphs;

    public Font(int resId)
    {
        glyphs = new TiledImage(resId);
    }

    public final boolean hasChar(char c)
    {
        // Characters not in CHARS are drawn blank but still take a character's width.
        return CHARS.indexOf(c) >= 0;
    }

    public final int getCharWidth()
    {
        return glyphs.getFrameWidth();
    }

    public final int getHeight()
    {
        return glyphs.getHeight();
    }

    public final int getLineHeight()
    {
        // Lines are 2 px apart.
        return glyphs.getHeight() + 2;
    }

    public final int stringWidth(String s)
    {
        // The font is monospaced. For example, 5 characters of a 6 px font are 30 px wide.
        return s.length() * getCharWidth();
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        // Only HCENTER and RIGHT shift x; any other anchor draws from the left.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(s) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(s);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= getHeight() / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= getHeight();
        for (int i = 0; i < s.length(); i++)
        {
            // indexOf gives -1 for unknown characters, which are skipped like the space while x
            // still advances.
            int glyph = CHARS.indexOf(s.charAt(i));
            // glyph 0, the space, is blank
            if (glyph > 0)
                glyphs.drawFrame(g, x, y, glyph, Graphics.TOP | Graphics.LEFT);
            x += getCharWidth();
        }
    }

    // Draws the text wrapped at maxWidth, one line below the other from (x, y)
    public final void drawStringWrapped(Graphics g, int maxWidth, String s, int x, int y, int anchor)
    {
        // Each wrapped line is drawn a line height below the one before.
        String[] lines = TextSplitter.split(maxWidth, s, this);
        for (int i = 0; i < lines.length; i++)
            drawString(g, lines[i], x, y + i * getLineHeight(), anchor);
    }
}
