/*
 * Loads one image from a resource path and computes its frame rectangles with
 * MainClass.computeFrames, keeping the caller's tile table and a darkened flag. Both constructors
 * go through init, and the shorter one passes darkened false.
 */
package dakar;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
  implements GameConstants
{
  public Image[] images;
  public byte[] tileMap;
  public short[] frameSizes;
  public boolean darkened = false;

  public SpriteSheet( InputStream stream, String path, short frameCount, short startIndex, byte[] tiles, boolean[] flags, byte kind, short[] frames, boolean darkened )
  {
    init( stream, path, frameCount, startIndex, tiles, flags, kind, frames, darkened );
  }

  public SpriteSheet( InputStream stream, String path, short frameCount, short startIndex, byte[] tiles, boolean[] flags, byte kind, short[] frames )
  {
    init( stream, path, frameCount, startIndex, tiles, flags, kind, frames, false );
  }

  private void init( InputStream stream, String path, short frameCount, short startIndex, byte[] tiles, boolean[] flags, byte kind, short[] frames, boolean darkened )
  {
    this.darkened = darkened;
    this.images = new Image[1];
    // Stores the caller's array reference, so tileMap and the GameConstants table are the same
    // array.
    this.tileMap = tiles;
    try
    {
      this.images[0] = Image.createImage( path );
    }
    catch( Exception e )
    {
	e.printStackTrace( );
    }
    // The frame count is half the length of frames, not frameCount. For glyphFrame {8,16} that
    // gives 1, so frameSizes is just {8,16}.
    this.frameSizes = MainClass.computeFrames( frames, frames.length >> 1, this.images[0] );
  }
}
