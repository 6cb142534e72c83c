/*
 * Wraps text with TextSplitter at a fixed width and draws the lines one line height apart with the
 * caller's anchor, so an HCENTER anchor centres each line. setText also updates lineCount and
 * textHeight, which callers read for layout. Null text gives no lines and a height of 0.
 */
import javax.microedition.lcdui.Graphics;

// A block of text wrapped at a width, each line centred
final class TextWrapper
{
    public int textHeight;
    public int lineCount;
    private String[] lines;
    private int maxWidth;
    private Font font;

    public TextWrapper(String text, int maxWidth, Font font)
    {
        this.maxWidth = maxWidth;
        this.font = font;
        setText(text);
    }

    public final void setText(String text)
    {
        lines = text == null ? new String[0] : TextSplitter.split(maxWidth, text, font);
        lineCount = lines.length;
        textHeight = lineCount * font.getLineHeight();
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        for (int i = 0; i < lineCount; i++)
            font.drawString(g, lines[i], x, y + i * font.getLineHeight(), anchor);
    }
}
