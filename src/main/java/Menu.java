/*
 * Keeps labels and their ids in two parallel vectors, one slot per item, in the order they were
 * added. Keys move a wrapping cursor, and fire reports the id under the cursor. Draw centres each
 * row on the area's middle and boxes the row under the cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A vertical list of labels with a cursor; items with id -1 cannot be chosen
final class Menu
{
    private Rect area;
    private int frameColor;
    private int cursorColor;
    private Font font;
    private Vector labels = new Vector();
    private Vector ids = new Vector();
    private int cursor;

    public Menu(Rect area, int frameColor, int cursorColor, Font font)
    {
        // The area is copied, so later changes to the caller's Rect don't move the menu.
        this.area = new Rect(area);
        this.frameColor = frameColor;
        this.cursorColor = cursorColor;
        this.font = font;
    }

    public final void addItem(String label, int id)
    {
        labels.addElement(label);
        ids.addElement(new Integer(id));
    }

    // Moves the cursor; on fire returns the id of the chosen item, else -1
    public final int handleKey(int key)
    {
        int count = labels.size();
        // Up or key-pad 2 moves up, wrapping. With 3 items, cursor 0 becomes (0 + 3 - 1) % 3 = 2.
        if (key == 0 || key == 9)
            cursor = (cursor + count - 1) % count;
        else if (key == 1 || key == 15)
            cursor = (cursor + 1) % count;
        else if (key == 4 || key == 12)
            return ((Integer)ids.elementAt(cursor)).intValue();
        return -1;
    }

    public final void draw(Graphics g, int anchor)
    {
        int rowHeight = font.getLineHeight() + 4;
        // Labels are drawn at the area's horizontal centre, so they appear centred only when the
        // anchor includes HCENTER.
        int x = area.x + area.width / 2;
        for (int i = 0; i < labels.size(); i++)
        {
            String label = (String)labels.elementAt(i);
            int y = area.y + i * rowHeight;
            if (i == cursor)
            {
                // The cursor box is 4 pixels wider than the label on each side, 2 pixels shorter
                // than the row, and filled before its frame is drawn.
                int width = font.stringWidth(label) + 8;
                g.setColor(cursorColor);
                g.fillRect(x - width / 2, y, width, rowHeight - 2);
                g.setColor(frameColor);
                g.drawRect(x - width / 2, y, width, rowHeight - 2);
            }
            font.drawString(g, label, x, y + 2, anchor);
        }
    }
}
