import javax.microedition.lcdui.Graphics;

// Lets the player enter text one letter at a time, picking each
// letter with the keys.
final class TextEntry
{
  //
  protected Rect bounds;
  // Internal tracking variables
  protected TiledImage arrowSheet;
  protected Font font;
  protected StringBuffer text;
  protected int maxLength;

  /**
   * maxLength is at least 1. startingLength only sets the buffer capacity; the text always starts
   * as a single "A".
   */
  public TextEntry( Rect rect, int startingLength, int fontId, int imgId )
  {
    bounds = new Rect( rect );
    maxLength = startingLength;
    if( maxLength < 1 ) maxLength = 1;

    font = SoundPlayer.getFont( fontId );
    arrowSheet = SoundPlayer.getImage( imgId );

    // Fill in our data string with the minimum number of letters
    text = new StringBuffer( startingLength );
    text.append( "A" );
  }

  // Update our current letter
  public final boolean onKey( int keyCode )
  {
    // Only the last character is ever edited, so the text must never be empty; deletion keeps at
    // least one character.
    char c = text.charAt( text.length() - 1 );

    // Remove the last character
    if( keyCode == 7 || keyCode == 2 ||
        keyCode == 11 )
    {
      // For one, you can't delete the FIRST character
      if( text.length() > 1 )
      {
        // delete the last one
        text = text.deleteCharAt( text.length() - 1 );
        return true;
      }
    }
    // Add another letter
    else if( keyCode == 3 || keyCode == 13 )
    {

      // Add another letter if we're not already full
      if( text.length() < maxLength )
      {
        text.append( "A" );
      }

      // Returns true even when already at maxLength and nothing was added.
      return true;

    }
    // Go to the next letter
    else if( keyCode == 0 || keyCode == 9 )
    {
      // Cycles the printable range 32 to 126, wrapping 126 back to 32 and skipping characters the
      // font lacks. The font must have at least one of them, or this loop never ends.
      do { c++; if( c == 127 ) c = 32; }
      while( !font.hasChar( c ) );
      text.setCharAt( text.length() - 1, c );

      return true;
    }
    // Go to the previous letter
    else if( keyCode == 1 || keyCode == 15 )
    {
      // Stepping down passes through codes below 32 and wraps from 0 to 126; those codes are kept
      // only if the font has them.
      do { c--; if( c == 0 ) c = 126; }
      while( !font.hasChar( c ) );
      text.setCharAt( text.length() - 1, c );

      return true;
    }

    // A delete at minimum length also ends here and reports the key as unhandled.
    return false;
  }

  // Handy way to get your data :)
  public final String getText()
  {
    return text.toString();
  }

  // Render the text entry menu
  public final void paint( Graphics g )
  {
    // Make sure the spacing is appropriate, and then draw the text
    if( text.length() > 1 )
    {
      // Frame 2 is the left arrow, shown when a letter can be deleted; frame 3 is the right arrow,
      // shown when one can be added.
      arrowSheet.drawFrame( g, bounds.x -
            arrowSheet.getFrameWidth(), bounds.y + bounds.height / 2,
        2, Graphics.VCENTER | Graphics.LEFT );
    }

    if( text.length() < maxLength )
    {
      arrowSheet.drawFrame( g, bounds.x +
            bounds.width,
                bounds.y + bounds.height / 2, 3,
                Graphics.VCENTER | Graphics.LEFT );
    }

    font.drawString( g, text.toString(), bounds.x, bounds.y + bounds.height / 2,
                Graphics.VCENTER | Graphics.LEFT );

    // Centers the markers on the last character, assuming fixed-width letters. Example: char width
    // 8 and 3 letters give cx = 16 + 4 = 20.
    int cx = (text.length() - 1) * font.getCharWidth() + font.getCharWidth() / 2;
    // ... And the selection boxes :)
    arrowSheet.drawFrame( g, bounds.x + cx,
                bounds.y, 0, Graphics.BOTTOM | Graphics.HCENTER );
    arrowSheet.drawFrame( g, bounds.x + cx,
                bounds.y + bounds.height, 1, Graphics.TOP | Graphics.HCENTER );

  }
}
