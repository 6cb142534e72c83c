/*
 * Splits text at '\n' into paragraphs, then cuts each one into lines of at most maxWidth divided
 * by the font's character width. The cut falls at the last space within reach, or in the middle of
 * a word when there is none. Characters are counted, not measured one by one.
 */
import java.util.Vector;

// Word wrap by pixel width; '\n' starts a new line
final class TextSplitter
{
    public static String[] split(int maxWidth, String text, Font font)
    {
        Vector lines = new Vector();
        int perLine = Math.max(1, maxWidth / font.getCharWidth());
        int start = 0;
        // The <= gives a final empty line after a trailing '\n', and gives one empty line for
        // empty text.
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end == -1)
                end = text.length();
            String paragraph = text.substring(start, end);
            while (paragraph.length() > perLine)
            {
                // With perLine 10, "hello big world" has its space at 9, so it gives "hello big"
                // and then "world". A cut at 0 or none falls back to perLine, so the loop always
                // shortens the paragraph.
                int cut = paragraph.lastIndexOf(' ', perLine);
                if (cut <= 0)
                    cut = perLine;
                lines.addElement(paragraph.substring(0, cut).trim());
                paragraph = paragraph.substring(cut).trim();
            }
            lines.addElement(paragraph);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
