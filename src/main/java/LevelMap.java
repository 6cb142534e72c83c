import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Owns one loaded level: the tile grid (shared tilePool), the objects read from the level data,
 * the scroll and shake state, and tile collision for actors. Tile flags are bit masks: 1 and 2
 * stop rightward and leftward motion, 8 and 16 stop falling, 16 also stops rising, and 32 and 64
 * feed onContact and onRelease.
 */
final class LevelMap implements Tickable
{
  // Last offsets used to draw an actor or sprite relative to the map
  public int drawOffsetX;
  public int drawOffsetY;

  // When set, the map is drawn through the tile renderer; otherwise
  // it is drawn tile by tile from the tile sheet
  public boolean useRenderer;

  // Various elements and markers from the level data
  Vector items;
  Vector movers;
  Vector doors;
  Monster exitPoint;
  Vector pickups;
  Vector triggers;
  Marker goal;

  // The speed at which actors "fall"
  protected int gravity;

  // Tile Sheet
  protected TiledImage tileSheet = null;
  protected Tile[] tiles = null;
  protected int tileCount;

  // Shared tile storage, reused by every level
  protected static Tile[] tilePool = new Tile[ 23*140 ];

  protected int mapWidth, mapHeight;
  protected int tileSize;

  // Renderer
  protected TileRenderer renderer = null;

  protected SideScrollingState host;

  // And we track our drawing space/viewport
  protected Rect viewport;
  protected int scrollX, scrollY;

  /**
   * Centering offset that loadLevel sets when the map is smaller than the viewport. It is added
   * into every draw position below.
   */
  protected int offsetX, offsetY;

  // Track values for the screen shake
  protected long shakeStart;
  protected long shakeLast;
  protected long shakeDuration;
  protected long shakeInterval;
  /**
   * x and y hold the current shake displacement; width and height hold the amplitude given to
   * startShake.
   */
  protected Rect shakeOffset;

  // for holding our normal clipping area
  protected Rect savedClip;

  // Set up the map with the viewport for the play area, the tile size
  // and the owning state
  public LevelMap( Rect view, int tileSize, SideScrollingState host )
  {
    this.host = host;

    useRenderer = true;

    this.tileSize = tileSize;
    viewport = new Rect( view );
    scrollX = scrollY = 0;

    gravity = 1;

    shakeStart = shakeDuration = 0;

    drawOffsetX = 0;
    drawOffsetY = 0;

    savedClip = new Rect();
    shakeOffset = new Rect();
  }


  // Get the dimensions of our map (in tiles)
  public final int getMapWidth() { return mapWidth; }

  public final int getMapHeight() { return mapHeight; }

  // The normal size of a tile
  public final int getTileSize() { return tileSize; }


  // Helpful function for working with Rects
  public static boolean intersects( Rect a, Rect b )
  {
    // Edges that only touch count as intersecting, because the tests use > and < rather than >=
    // and <=. For example, a.x == b.x + b.width still returns true.
    if( a.x > b.x + b.width ) return false;
    if( a.y > b.y + b.height ) return false;
    if( a.x + a.width < b.x ) return false;
    if( a.y + a.height < b.y ) return false;

    return true;
  }

  public final Rect getViewport() { return viewport; }


  // This Rect will convert the coords that are within the viewport,
  // to the equivalent location outside using the top, left corner
  // of the viewport as {width,height}
  public final Rect getScreenOffset()
  {
    // viewport.x cancels out, so r.x ends as scrollX - shakeOffset.x - offsetX. The width and
    // height stay those of the viewport.
    Rect r = new Rect( viewport );
    int ox, oy;

    // Get the cumulative offset based on the viewport position,
    // and our current shake offset
    ox = shakeOffset.x + viewport.x + offsetX;
    oy = shakeOffset.y + viewport.y + offsetY;

    // Update our actual translation values with our current screen scroll
    r.x += scrollX - ox;
    r.y += scrollY - oy;

    return r;
  }

  // Center the map on a particular sprite location
  public final void centerOn( int sx, int sy )
  {
    // Clamps the scroll so the view never leaves the map. Example: viewport 176 wide, map 20 tiles
    // of 16 = 320 px, sx = 300: scrollX = 212, which is clamped to 320 - 176 = 144.
    int viewSize;
    viewSize = viewport.width;
    if (viewSize > mapWidth * tileSize) {
      scrollX = 0;
    } else {
      scrollX = sx - viewSize/2;
      if( scrollX < 0 ) scrollX = 0;

      if( scrollX + viewSize >= mapWidth * tileSize ) {
        scrollX = mapWidth * tileSize - viewSize;
      }
    }

    viewSize = viewport.height;
    if( viewSize > mapHeight * tileSize ) {
     scrollY = 0;
    } else {
      scrollY = sy - viewSize/2;
      if( scrollY < 0 ) scrollY = 0;

      if( scrollY + viewSize >= mapHeight * tileSize ) {
        scrollY = mapHeight * tileSize - viewSize;
      }
    }

    // renderer is only created in loadLevel, so with useRenderer set this must not run before a
    // level is loaded.
    if( useRenderer )
      renderer.setScroll( scrollX, scrollY );
  }

   // Perform a "shake" effect with the map.
  final void startShake( int x, int y, int millis )
  {
    // The amplitude goes into shakeOffset.width and height, and updateShake picks a new random
    // displacement every shakeInterval. Time is in SoundPlayer.getTimerElapsed(1) units, which
    // millis treats as milliseconds.
    shakeStart = SoundPlayer.getTimerElapsed( 1 );
    shakeDuration = millis;
    shakeLast = shakeStart;

    shakeOffset.x = shakeOffset.y = 0;

    shakeOffset.width = x;
    shakeOffset.height = y;

    shakeInterval = 200;
  }


   // Determines whether or not the shake effect is working
  final boolean isShaking()
  {
    if( SoundPlayer.getTimerElapsed( 1 ) - shakeStart + 0 < shakeDuration )
      return true;

    return false;
  }


  // Save the Graphics clip area and set it to the viewport
  final void clipToViewport( Graphics g )
  {
    // There is a single save slot, so a second clipToViewport before restoreClip overwrites the
    // first saved clip.
    savedClip.x = g.getClipX();
    savedClip.y = g.getClipY();
    savedClip.width = g.getClipWidth();
    savedClip.height = g.getClipHeight();

    g.setClip( viewport.x, viewport.y, viewport.width, viewport.height );
  }

  final void restoreClip( Graphics g )
  {
    g.setClip( savedClip.x, savedClip.y, savedClip.width, savedClip.height );
  }

  // Render the map onto the screen
  final void drawMap( Graphics g )
  {
    // Screen position of tile (0,0), including shake, centering and scroll.
    int ox = shakeOffset.x + viewport.x + offsetX - scrollX;
    int oy = shakeOffset.y + viewport.y + offsetY - scrollY;

    // Determine the slice of the map we're actually looking at
    int dispWidth = (viewport.width / tileSize) + 1;
    // One extra column and two extra rows cover tiles that are only partly visible at the scrolled
    // edges.
    int dispHeight = (viewport.height / tileSize) + 2;

    int tempx = scrollX / tileSize;
    int tempy = scrollY / tileSize;

    if( useRenderer )
    {
      Rect region = new Rect( viewport );

      region.x += offsetX;
      region.y += offsetY;

      // Shake is passed through the scroll values; centering is passed through the region.
      renderer.paint( g, region, scrollX + shakeOffset.x,
          scrollY + shakeOffset.y );
    }
    else  // No fixed view
    {
      int i, j, offset;

      for( j = tempy; j < tempy + dispHeight && j < mapHeight; j++ )
      {
        offset = j * mapWidth;

        for( i = tempx; i < tempx + dispWidth; i++ )
        {
          // A cell past tileCount, or whose frame is beyond the sheet (such as the 9999 set in
          // loadLevel), is filled black instead of drawn.
          if( ((i + offset) < tileCount) &&
              tiles[ i + offset ].frame <= tileSheet.getFrameCount() )
          {
            tileSheet.drawFrame( g, ox + i * tileSize, oy + j * tileSize,
                  tiles[ i + offset ].frame, Graphics.TOP | Graphics.LEFT );
          }
          else
          {
            g.setColor( 0 );
            g.fillRect( ox + i * tileSize, oy + j * tileSize, tileSize, tileSize );
          }
        }
      }
    }



    // Make sure that we blank out the edges, if the map is actually
    // smaller than the viewport.  First the left/right...
    tempx = (viewport.width / tileSize) + 1;
    // The side bars match the offsetX centering. Example: viewport 176, map 10 tiles of 16: bars
    // are (176 - 160) / 2 = 8 px each.
    if( tempx > mapWidth )
    {
      tempx = (viewport.width - mapWidth * tileSize) / 2;
      g.setColor( 0 );
      g.fillRect( viewport.x, viewport.y, tempx, viewport.height );
      g.fillRect( viewport.x + viewport.width - tempx, viewport.y,
          tempx, viewport.height );
    }

    // ... then top/bottom
    tempx = (viewport.height / tileSize) + 1;
    if( tempx > mapHeight )
    {
      g.setColor( 0 );
      // The top bar runs down to oy, and the bottom bar fills from the map's bottom edge to the
      // end of the viewport.
      g.fillRect( viewport.x, viewport.y, viewport.width, oy );

      tempx = oy + mapHeight * tileSize;
      g.fillRect( viewport.x, viewport.y + tempx,
          viewport.width, viewport.height - tempx );
    }
  }


  // Draw an entity relative to the scrolled map
  final void drawActor( Graphics g, Entity a, boolean t )
  {
    // t adds the centering offset. The result is kept in drawOffsetX/Y for callers that draw
    // relative to the same actor.
    int ox = shakeOffset.x + viewport.x - scrollX;
    if( t ) ox += offsetX;
    drawOffsetX = ox;
    int oy = shakeOffset.y + viewport.y - scrollY;
    if( t ) oy += offsetY;
    drawOffsetY = oy;

    if (a != null){
      a.paint(g, ox, oy);
    }
  }

  // Draw a sprite frame at a map location, optionally flipped
  final void drawSprite( Graphics g, int x, int y, TiledImage t, int f, boolean o, boolean flipped )
  {
    // Same offset rule as drawActor, with o in place of t.
    int ox = shakeOffset.x + viewport.x - scrollX;
    if( o ) ox += offsetX;
    drawOffsetX = ox;
    int oy = shakeOffset.y + viewport.y - scrollY;
    if( o ) oy += offsetY;
    drawOffsetY = oy;

    if(!flipped){
      t.drawFrame( g, ox + x, oy + y, f, Graphics.TOP | Graphics.LEFT );
    } else {
      t.drawFrameFlipped( g, ox + x, oy + y, f, Graphics.TOP | Graphics.LEFT );
    }
  }


  // Fill a rectangle given in map coordinates
  public final void fillViewRect( Graphics g, Rect r, int c, boolean t )
  {
    int ox = shakeOffset.x + viewport.x - scrollX;
    if( t ) ox += offsetX;
    int oy = shakeOffset.y + viewport.y - scrollY;
    if( t ) oy += offsetY;

    g.setColor( c );
    g.fillRect( ox + r.x, oy + r.y, r.width, r.height );
  }

  // Returns whether any tile under the given rect (in pixels) has
  // one of the flags in 'n'.
  public final boolean isBlocked( Rect subject, byte n )
  {
    int i, j;
    int max;
    Rect result = new Rect( subject );

    // The rect is first clipped to the map in pixels, so parts hanging off the map never block.
    if( result.x < 0 )
    {
      // If the hitbox starts off the map, only scan
      // for blocks in the map area
      result.width -= Math.abs( result.x );
      result.x = 0;
    }
    else if( result.x + result.width > mapWidth * tileSize )
    {
      // Clip the part hanging off the right of the map
      result.width = mapWidth * tileSize - result.x;
    }

    // Repeat the same process for the Y
    if( result.y < 0 )
    {
      result.height -= Math.abs( result.y );
      result.y = 0;
    }
    else if( result.y + result.height > mapHeight * tileSize )
    {
      result.height = mapHeight * tileSize - result.y;
    }

    Rect toCheck = new Rect();

    // This will determine the range for checking our tiles,
    // scaled down from pixels into tile coordinates
    toCheck.x = result.x / tileSize;
    if( toCheck.x < 0 ) toCheck.x = 0;

    toCheck.y = result.y / tileSize;
    if( toCheck.y < 0 ) toCheck.y = 0;

    // This is now the NUMBER OF TILES to check ACROSS
    max = result.width / tileSize;

    // Example with tileSize 16, x = 20, width = 16: the first column is 1 and max is 1, plus 1
    // because 20 is not tile aligned, so columns 1 and 2.
    if (result.x % tileSize != 0){
      max++;
    }
    toCheck.width = max;

    if (toCheck.x + toCheck.width >= mapWidth){
      toCheck.width = mapWidth - toCheck.x;
    }

    max = result.height / tileSize;
    if (result.y % tileSize != 0){
      max++;
    }
    toCheck.height = max;

    if (toCheck.y + toCheck.height > mapHeight){
      toCheck.height = mapHeight - toCheck.y;
    }

    // Both loops are inclusive, so they visit toCheck.width + 1 columns and toCheck.height + 1
    // rows.
    for( j = toCheck.y; j <= toCheck.y + toCheck.height; j++ )
      for( i = toCheck.x; i <= toCheck.x + toCheck.width; i++ )
        if( i + j * mapWidth < tileCount && tiles[ i + j * mapWidth ] != null)
          if( (tiles[ i + j * mapWidth ].flags & n) != 0 )
            return true;

    return false;
  }


  // Move an entity and check collisions
  final void moveActor( Entity a, boolean ignoreTiles )
  {
    moveActorWithCollision( a, ignoreTiles, true );
  }


  final void moveActorWithCollision( Entity a, boolean ignoreTiles, boolean skipStairs )
  {
    int i, j, tileIndex;

    // Gravity is applied even when tiles are ignored, so an actor passing through walls still
    // falls.
    if( a.noGravity == false )
      a.velocityY += gravity;


    // This is how we skip ALL collision detection
    if( ignoreTiles == true )
    {
      a.bounds.x += a.velocityX;
      a.bounds.y += a.velocityY;

      return;
    }

    // Both contact states are reset with false at the start of every call; only the stair checks
    // below set them again this tick.
    Rect checkArea = new Rect();

    // Reset the contact states
    a.onContact( false, checkArea, 0 );
    a.onRelease( false, checkArea, 0 );

    // Create a Rect representing the edges of our game world;
    // use this for looking at our left & right edges.
    checkArea.y = checkArea.x = 0;
    checkArea.width = mapWidth;
    checkArea.height = mapHeight;

    // don't fall too too fast...
    int oneTile = tileSize;
    // Capping the fall at one tile per tick keeps a falling actor from passing a floor tile
    // between two checks.
    if( a.velocityY > oneTile )  a.velocityY = oneTile;

    // Scan mask: 16 always, 1 when moving right, 2 when moving left, 8 when falling. It is built
    // before the edge clamp below changes the velocity.
    byte c = 16;

    if( a.velocityX > 0 ) c |= 1;
    if (a.velocityX < 0 ) c |= 2;
    if( a.velocityY > 0 ) c |= 8;

    // also scan tiles flagged 32 or 64
    byte scanMask = (byte)(c|32|64);

    // World edges: at the left edge, moving left reverses the actor; at the right edge, moving
    // right also zeroes velocityX.
    if( a.bounds.x <= 0 )
    {
      if( a.velocityX < 0 )
      {
        a.bounds.x = 0;
        a.reverseDirection();
      }
    }
    else if( a.bounds.x + a.bounds.width >= checkArea.width * tileSize && a.velocityX > 0 )
    {
      a.bounds.x = checkArea.width * tileSize - a.bounds.width;
      a.velocityX = 0;
      a.reverseDirection();
    }

    boolean nothingHit = true;

    Rect mapEntry = new Rect();

    mapEntry.width = tileSize;
    mapEntry.height = tileSize;

    // Collisions are tested against where the actor would be after this tick's velocity.
    Rect projection = new Rect( a.bounds );
    projection.x += a.velocityX;
    projection.y += a.velocityY;

    // Only check the tiles around the projected position; if any
    // overlap with it, we check for exact collision.
    checkArea.x = (projection.x / tileSize) +
        (projection.x % tileSize != 0 ? 1 : 0) - 1;
    // The start is the tile before the one holding the projection's top left corner, and never
    // below 0.
    if( checkArea.x < 0 ) checkArea.x = 0;
    checkArea.y = (projection.y / tileSize) +
        (projection.y % tileSize != 0 ? 1 : 0) - 1;
    if( checkArea.y < 0 ) checkArea.y = 0;

    // From here on, checkArea.width and height hold the last column and row index, not a size,
    // clamped to mapWidth - 1 and mapHeight - 1.
    checkArea.width = checkArea.x +
        (projection.width / tileSize +
          (projection.width % tileSize != 0 ? 1 : 0)) + 2;
    if( checkArea.width >= mapWidth ) checkArea.width = mapWidth - 1;

    checkArea.height = checkArea.y +
        (projection.height / tileSize +
          (projection.height % tileSize != 0 ? 1 : 0)) + 2;
    if( checkArea.height >= mapHeight ) checkArea.height = mapHeight - 1;

    // starting at the bottom up
    int j2Max = checkArea.y + checkArea.height;
    j2Max = Math.min(j2Max, (mapHeight - 1));

    // Rows are scanned bottom-up, so floors below the actor are resolved before tiles above it in
    // the same tick.
    for( j = j2Max; j >= checkArea.y; j-- )
      for( i = checkArea.x; i <= checkArea.width; i++ )
      {
        tileIndex = i + j * mapWidth;
        if ((tileIndex < tileCount) && ((tiles[tileIndex].flags & scanMask) != 0))
        {
          mapEntry.x = i * tileSize;
          mapEntry.y = j * tileSize;

          if( LevelMap.intersects( mapEntry, projection ) )
          {
            // Ceiling: the actor is rising, the tile has bit 16, and the actor starts wholly below
            // it. The actor snaps under the tile and stops rising.
            if( a.velocityY < 0 &&
                (tiles[ i + j * mapWidth ].flags & 16) != 0 &&
                a.bounds.y >= mapEntry.y + mapEntry.height )
            {
              a.bounds.y = mapEntry.y + mapEntry.height;
              // The projection is moved back by the removed velocity, so the later tiles in this
              // scan test the unmoved vertical position.
              projection.y -= a.velocityY;
              a.velocityY = 0;
            }
            else if( a.velocityY > 0 &&
                ((tiles[ i + j * mapWidth ].flags & 8) != 0 ||
                (tiles[ i + j * mapWidth ].flags & 16) != 0 &&
                  a.bounds.x >= mapEntry.x &&
                  a.bounds.x <= mapEntry.x + mapEntry.width) &&
                a.bounds.y + a.bounds.height <= mapEntry.y )
            {
              // Just touching the ground...
              a.bounds.y = mapEntry.y - a.bounds.height;
              projection.y -= a.velocityY;
              a.velocityY = 0;

              // Landing: bit 8 always counts, and bit 16 counts only while the actor's left edge
              // lies over the tile.
              a.activate();

              nothingHit = false;
            }
            else
            {
              // getting hit on the left/right side
              if( (a.velocityX > 0 &&
                      (a.bounds.x <= mapEntry.x) &&
                      ((tiles[ i + j * mapWidth ].flags & 1) != 0)) ||
                    (a.velocityX < 0 &&
                      (a.bounds.x >= mapEntry.x + mapEntry.width) &&
                      ((tiles[ i + j * mapWidth ].flags & 2) != 0)) )
              {
                // Side hit: the actor is pushed flush against the tile, its horizontal motion
                // stops, and it reverses direction.
                if( a.velocityX > 0 )
                  a.bounds.x = mapEntry.x - a.bounds.width;
                else
                  a.bounds.x = mapEntry.x + mapEntry.width;

                projection.x -= a.velocityX;
                a.velocityX = 0;
                a.reverseDirection();

                nothingHit = false;
              }

              // there's nothing else to do...
              if( skipStairs ) continue;

              // The 32/64 checks compare exact pixel heights one or two tiles up from the actor's
              // feet. The codes 1 to 4 passed on are used as they stand.
              if( a.facingRight )
              {
                if( a.bounds.x + mapEntry.width <= mapEntry.x &&
                    a.bounds.y + a.bounds.height - mapEntry.height == mapEntry.y &&
                    ((tiles[ i + j * mapWidth ].flags & 32) != 0) )
                  a.onContact( true, mapEntry, 1 );

                if( a.bounds.x + a.bounds.width <= mapEntry.x &&
                    a.bounds.y + a.bounds.height - (mapEntry.height << 1) == mapEntry.y &&
                    ((tiles[ i + j * mapWidth ].flags & 32) != 0) )
                  a.onRelease( true, mapEntry, 1 );

                else if( a.bounds.x + a.bounds.width >= mapEntry.x &&
                    a.bounds.y + a.bounds.height == mapEntry.y &&
                    ((tiles[ i + j * mapWidth ].flags & 64) != 0) )
                  a.onRelease( true, mapEntry, 4 );
              }
              else
              {
                if( a.bounds.x <= mapEntry.x + mapEntry.width &&
                    a.bounds.y + a.bounds.height - mapEntry.height == mapEntry.y &&
                    ((tiles[ i + j * mapWidth ].flags & 64) != 0) )
                  a.onContact( true, mapEntry, 3 );

                if( a.bounds.x + a.bounds.width >= mapEntry.x &&
                    a.bounds.y + a.bounds.height == mapEntry.y &&
                    ((tiles[ i + j * mapWidth ].flags & 32) != 0) )
                  a.onRelease( true, mapEntry, 2 );

                else if( a.bounds.x <= mapEntry.x + mapEntry.width &&
                    a.bounds.y + a.bounds.height - (mapEntry.height << 1) == mapEntry.y &&
                    ((tiles[ i + j * mapWidth ].flags & 64) != 0) )
                  a.onRelease( true, mapEntry, 3 );
              }
            }
          }
        }
      }

    // Now assign the changes back
    a.bounds.x += a.velocityX;
    a.bounds.y += a.velocityY;

    // velocityY here is after collision, so landing (which sets it to 0) leaves onGround alone.
    if( nothingHit == true )
    {
      // Nothing was landed on or bumped into while falling
      if( a.velocityY > 0 )
        if( a.noGravity  == false ) a.onGround = false;
    }
  }


  // Load a map into memory for rendering and collision detection.
  public final boolean loadLevel( int sprite, int mapDataSprite, int mapDataObjects )
  {
    Tile temp;

    tileSheet = SoundPlayer.getImage( sprite );

    ByteArrayInputStream bais = new ByteArrayInputStream(
          SoundPlayer.getResourceBytes( mapDataSprite ) );
    DataInputStream dis = new DataInputStream( bais );

    scrollX = scrollY = 0;

    try
    {
      // This resource is read with plain readInt, in big-endian order.
      tileSize = dis.readInt();
      mapWidth = dis.readInt();
      mapHeight = dis.readInt();

      // Example: tileSize 16 gives gravity 2. A tileSize below 8 gives gravity 0.
      gravity = tileSize / 8;

      tileCount = mapWidth * mapHeight;

      // Every level reuses the static pool, so mapWidth * mapHeight must not exceed 23 * 140 =
      // 3220. Tiles past tileCount keep data from earlier levels.
      tiles = tilePool;
      for( int i = 0; i < mapWidth * mapHeight; i++ )
      {
        if( tiles[ i ] == null ) tiles[ i ] = new Tile();
        temp = tiles[ i ];
        temp.frame = dis.readInt();

        // Frames beyond the tile sheet are never drawn
        if( temp.frame >= tileSheet.getFrameCount() )
        {
          // Out-of-range frames are marked 9999 so drawMap's frame test rejects them, provided the
          // sheet has fewer than 9999 frames.
          temp.frame = 9999;
        }

      }

      dis.close();
      bais.close();
      ResourceCache.release( mapDataSprite );
      System.gc();
    }
    catch( Exception e )
    {
      // A read error is only logged. Loading goes on, and the return value below depends only on
      // whether the tile sheet loaded.
      try { dis.close(); bais.close(); }
      catch( Exception e2 ) { System.out.println(
        "Couldn't even close the non-null streams: " + e2 ); }

      System.out.println( "Error reading LoadLevel: " + e );
    }

    // Centers a small map. Example: viewport 176, map 160 px gives offsetX = 8.
    if( mapWidth * tileSize < viewport.width )
    {
      offsetX = (viewport.width - mapWidth * tileSize) >> 1;
    }

    if( mapHeight * tileSize < viewport.height )
    {
      offsetY = (viewport.height - mapHeight * tileSize) >> 1;
    }

    loadLevelData( mapDataObjects );

    if( renderer != null ) renderer = null;
    // The renderer is rebuilt only after tiles and flags are in place.
    renderer = new TileRenderer( this  );

    if( tileSheet == null ) return false;

    return true;
  }

  // Read in the tile flags and all the objects placed on the map
  private void loadLevelData( int spriteDataID )
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(
        SoundPlayer.getResourceBytes( spriteDataID ) );
    DataInputStream dis = new DataInputStream( bais );

    try
    {
      // Skip the header
      dis.readInt();
      dis.readInt();
      dis.readInt();
      dis.readInt();

      // Every value in this resource goes through swapEndian after readInt, unlike the map
      // resource.
      int unitSize = SoundPlayer.swapEndian( dis.readInt() );

      int i, j, mx, my;
      mx = SoundPlayer.swapEndian( dis.readInt() );
      my = SoundPlayer.swapEndian( dis.readInt() );
      for( j = 0; j < my; j++ )
      {
        for( i = 0; i < mx; i++ )
        {
          // The flags are indexed with the file's own width, so mx must equal mapWidth. Flags are
          // truncated to a byte.
          tiles[ j * mx + i ].flags = (byte)SoundPlayer.swapEndian( dis.readInt() );
        }
      }

      // Our generic array for holding data
      int numSItems = SoundPlayer.swapEndian( dis.readInt() );
      // Four fixed fields plus at most 26 extra ones. A larger SIZE throws, and the rest of the
      // objects are then skipped.
      int[] tempArray = new int[ 30 ];

      items = new Vector();
      movers = new Vector();
      doors = new Vector();
      exitPoint = null;
      pickups = new Vector();
      triggers = new Vector();
      goal = null;

      for( int n = 0; n < numSItems; n++ )
      {
        // {TYPE, SIZE, X, Y, *FIELD*,...}
        tempArray[ 0 ] = SoundPlayer.swapEndian( dis.readInt() );
        tempArray[ 1 ] = SoundPlayer.swapEndian( dis.readInt() );
        tempArray[ 2 ] = SoundPlayer.swapEndian( dis.readInt() );
        tempArray[ 3 ] = SoundPlayer.swapEndian( dis.readInt() );

        for( i = 0; i < tempArray[ 1 ]; i++ )
          tempArray[ 4 + i ] = SoundPlayer.swapEndian( dis.readInt() );

        // Now, check the type of object, and create/store it based on that
        if( tempArray[ 0 ] == 0 )
        {
          // Fields used for types 0 and 1: [4] id, [5] and [6] size in units, [7] behavior, [8]
          // arrivalDoor.
          Monster p = new Monster( 3, tempArray[ 4 ], 0 );

          p.bounds.x = tempArray[ 2 ] * unitSize;
          p.bounds.y = tempArray[ 3 ] * unitSize;
          p.bounds.width = tempArray[ 5 ] * unitSize;
          p.bounds.height = tempArray[ 6 ] * unitSize;
          p.behavior = tempArray[ 7 ];
          p.arrivalDoor = tempArray[ 8 ];

          items.addElement( p );
        }
        else if( tempArray[ 0 ] == 1 )
        {
          Monster m = new Monster( 4, tempArray[ 4 ], 0 );

          m.bounds.x = tempArray[ 2 ] * unitSize;
          m.bounds.y = tempArray[ 3 ] * unitSize;
          m.bounds.width = tempArray[ 5 ] * unitSize;
          m.bounds.height = tempArray[ 6 ] * unitSize;
          m.behavior = tempArray[ 7 ];
          m.arrivalDoor = tempArray[ 8 ];

          items.addElement( m );
        }
        else if( tempArray[ 0 ] == 2 )
        {
          int h = 25;  // default when the data gives none
          if (tempArray[5] != 0) {h = tempArray[5]; }

          // Fields: [7] kind, [2] and [3] position in units, [6] non-zero flag, [4] and [8] passed
          // on, then h.
          GameEnemy m = new GameEnemy( tempArray[ 7 ],
              tempArray[ 2 ] * unitSize, tempArray[ 3 ] * unitSize,
                !(tempArray[ 6 ] == 0), true, host.getPlayer(), host, tempArray[4], tempArray[8], h);
          movers.addElement( m );
        }
        else if( tempArray[ 0 ] == 3 )
        {
          Monster d;
          if( tempArray[ 4 ] == 2 )
            d = new Monster( 5,
                  tempArray[ 4 ], 86 );
          else if (tempArray[ 4 ] == 3 )
            d = new Monster( 6,
                  tempArray[ 4 ], 41 );
          else
            d = new Monster( tempArray[ 4 ], tempArray[ 4 ],
                  tempArray[ 4 ] == 0 ? 38 : 39 );
          d.bounds.x = tempArray[ 2 ] * unitSize;
          d.bounds.y = tempArray[ 3 ] * unitSize;

          // Door bounds come from the image's frame size; for case 0 the width is two frames.
          switch (tempArray[ 4 ]){
          case 0:
            d.bounds.width = SoundPlayer.getImage( 38 ).getFrameWidth()*2;
            d.bounds.height = SoundPlayer.getImage( 38 ).getHeight();
            break;
          case 1:
            d.bounds.width = SoundPlayer.getImage( 39 ).getFrameWidth();
            d.bounds.height = SoundPlayer.getImage( 39 ).getHeight();
            break;
          case 2:
            d.bounds.width = SoundPlayer.getImage( 86 ).getFrameWidth();
            d.bounds.height = SoundPlayer.getImage( 86 ).getHeight();
            break;
          case 3:
            d.bounds.width = SoundPlayer.getImage( 41 ).getFrameWidth();
            d.bounds.height = SoundPlayer.getImage( 41 ).getHeight();
            break;
          default:
            break;
          }
          d.behavior = tempArray[ 5 ];

          doors.addElement( d );
        }
        else if( tempArray[ 0 ] == 4 )
        {
          exitPoint = new Monster( 2,
                tempArray[ 4 ], 0 );

          exitPoint.bounds.x = tempArray[ 2 ] * unitSize;
          exitPoint.bounds.y = tempArray[ 3 ] * unitSize;
          // The exit point is fixed at 4 by 7 units. Example: unitSize 8 gives 32 x 56 px.
          exitPoint.bounds.width = unitSize << 2;
          exitPoint.bounds.height = unitSize * 7;
        }
        else if( tempArray[ 0 ] == 5 )
        {
          goal = new Marker();

          goal.bounds.x = tempArray[ 2 ] * unitSize;
          goal.bounds.y = tempArray[ 3 ] * unitSize;
          goal.bounds.width = tempArray[ 5 ] * unitSize;
          goal.bounds.height = tempArray[ 6 ] * unitSize;
          goal.type = tempArray[ 4 ];
        }
      }

      // The lists do not grow after loading, so spare capacity is released.
      items.trimToSize();
      movers.trimToSize();
      doors.trimToSize();
      pickups.trimToSize();
      triggers.trimToSize();

      // Now that we've finished reading it all in, close up shop
      dis.close();
      bais.close();
      ResourceCache.release( spriteDataID );
      System.gc();
    }
    catch( Exception e )
    {
      try { dis.close(); bais.close(); }
      catch( Exception e2 ) { System.out.println(
        "Couldn't even close the non-null streams: " + e2 ); }

      System.out.println( "Error reading LevelMapData: " + e );
    }
  }

  // Update the shake effect; call this regularly.
  public final void updateShake()
  {
    // A new random displacement is chosen at most once per shakeInterval. Once the duration has
    // passed, the displacement returns to zero.
    if( shakeStart + shakeDuration > SoundPlayer.getTimerElapsed( 1 ) )
    {
      long dt = SoundPlayer.getTimerElapsed( 1 ) - shakeLast;

    if( dt > shakeInterval )
    {
      shakeLast = SoundPlayer.getTimerElapsed( 1 );
        int min, max;
        min = -shakeOffset.width;
        max = shakeOffset.width;
      shakeOffset.x = SoundPlayer.randomInRange( min, max);
        min = -shakeOffset.height;
        max = shakeOffset.height;
      shakeOffset.y = SoundPlayer.randomInRange( min, max);
    }
    } else {
      shakeOffset.x = 0;
      shakeOffset.y = 0;
    }
  }


  // Clear the flags of four fixed tiles of the map
  final void clearSpecialTiles()
  {
    // Cells are addressed as x + y * mapWidth, so the map must be at least 39 tiles wide and 41
    // tall for these to be columns 37–38, rows 39–40.
    int[] tileX = {37, 38, 37, 38};
    int[] tileY = {39, 39, 40, 40};
    for( int i = 0; i < 4; i++ )
    {
      tiles[ tileX[ i ] + tileY[ i ] * mapWidth ].flags = 0;
    }
  }
}
