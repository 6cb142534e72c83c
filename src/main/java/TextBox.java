/*
 * Shows wrapped text in a rectangle, one page of whole lines at a time, with a scroll bar when the
 * text is longer than a page. setText wraps the text to the box width and goes back to the top.
 * handleKey moves the scroll one line, keeping it between 0 and lines minus a page. It returns
 * false when the key does nothing, so the caller can use that key.
 */
import javax.microedition.lcdui.Graphics;

// Text wrapped into a rectangle, scrolled a line at a time with up and down
final class TextBox
{
    private Rect bounds;
    private int textColor;
    private int barColor;
    private Font font;
    private String[] lines = new String[0];
    private int scroll;

    public TextBox(Rect r, int textColor, int barColor, Font font)
    {
        bounds = new Rect(r);
        this.textColor = textColor;
        this.barColor = barColor;
        this.font = font;
    }

    public final void setText(String text)
    {
        lines = TextSplitter.split(bounds.width, text, font);
        scroll = 0;
    }

    public final Rect getBounds()
    {
        return bounds;
    }

    public final Font getFont()
    {
        return font;
    }

    public final int getLinesPerPage()
    {
        // A page holds at least one line, even when the box is shorter than a line.
        return Math.max(1, bounds.height / font.getLineHeight());
    }

    public final void setPosition(int x, int y)
    {
        bounds.x = x;
        bounds.y = y;
    }

    public final boolean isVisible()
    {
        // Empty text wraps to one empty line, and that counts as nothing to show.
        return lines.length > 1 || (lines.length == 1 && lines[0].length() > 0);
    }

    public final void resetScroll()
    {
        scroll = 0;
    }

    public final boolean handleKey(int key)
    {
        // Keys 0 and 9 scroll up and keys 1 and 15 scroll down, each only while there is more text
        // that way.
        if ((key == 0 || key == 9) && scroll > 0)
            scroll--;
        else if ((key == 1 || key == 15) && scroll + getLinesPerPage() < lines.length)
            scroll++;
        else
            return false;
        return true;
    }

    public final void paint(Graphics g)
    {
        int perPage = getLinesPerPage();
        for (int i = 0; i < perPage && scroll + i < lines.length; i++)
            font.drawString(g, lines[scroll + i], bounds.x, bounds.y + i * font.getLineHeight(), Graphics.TOP | Graphics.LEFT);
        if (lines.length > perPage)
        {
            // the bar shows which part of the text is in view
            int barHeight = bounds.height * perPage / lines.length;
            g.setColor(textColor);
            g.drawRect(bounds.x + bounds.width - 3, bounds.y, 2, bounds.height - 1);
            g.setColor(barColor);
            // The bar's height is the share of lines in view. With a box 100 pixels tall and a
            // page of 5 of 20 lines, the bar is 25 tall, and its top moves from 0 to 75 pixels
            // down as scroll goes from 0 to 15.
            g.fillRect(bounds.x + bounds.width - 3, bounds.y + (bounds.height - barHeight) * scroll / (lines.length - perPage), 3, barHeight);
        }
    }
}
