/*
 * Runs the game as a MIDlet. startApp builds the DakarCanvas and loads the saved scores and sound
 * setting from the "HiScore" record store. It then creates the music players and sprite sheets,
 * shows the canvas and queues it on the display thread. Scores live in static fields that the rest
 * of the game shares; saveScores and loadResources write and read one record in the same layout.
 * quit goes through destroyApp and then clears instance, which is only set between construction
 * and quit.
 */
package dakar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet
  implements GameConstants
{
  /**
   * Set in startApp and dropped in destroyApp.
   */
  private DakarCanvas gameScreen;

  static
  {
    System.gc( );
  }

  /**
   * Slots 0 to 3 and slot 4 are reset separately from scoreLimits; all five are persisted with
   * score and soundOn.
   */
  public static int[] highScores = new int[5];

  /**
   * Set by the constructor and read by quit, which clears it after notifyDestroyed.
   */
  public static MainClass instance = null;

  public static RecordStore recordStore = null;

  public static int score = 0;

  /**
   * Stored as an int in the score record; a first run writes 1.
   */
  public int soundOn;
  /**
   * MIDP calls startApp again when the app resumes after pauseApp, so this flag keeps a resume
   * from rebuilding the canvas and reloading data.
   */
  private boolean started = false;

  static boolean gameRunning = false;

  public MainClass( )
  {
    instance = this;
  }


  /**
   * Forces any pending paint to finish before the canvas reference is released. The unconditional
   * flag is not read.
   */
  public final void destroyApp(boolean unconditional)
  {
    DakarCanvas.instance.repaint( );
    DakarCanvas.instance.serviceRepaints( );
    this.gameScreen = null;
  }

  // A size of -1 means one frame covering the whole image; otherwise frames are
  // stacked vertically and wrap into a new column once the image height is reached.
  static final short[] computeFrames( short[] sizes, int count, Image image )
  {
    // Checked before count because a {-1} table yields count 0.
    if( sizes[0] == -1 )
    {
      short[] frames = new short[2];
      frames[0] = (short)image.getWidth( );
      frames[1] = (short)image.getHeight( );
      return frames;
    }
    // A single frame comes back as two shorts without a position, while the loop below builds four
    // shorts per frame. Callers can tell the two layouts apart by length.
    if( count == 1 )
    {
      short[] frames = new short[2];
      frames[0] = sizes[0];
      frames[1] = sizes[1];
      return frames;
    }
    // Each frame takes four slots: width, height, x, y. For noiseFrames on a 64-high image, frame
    // 0 is at (0,0) and frame 1 at (0,32). y then reaches 64 and wraps to (32,0), so frames 2 and
    // 3 fall at (32,0) and (32,32).
    short[] frames = new short[4 * count];
    short frameX = 0;
    short frameY = 0;
    for( int i = 0; i < count;)
    {
      frames[(i * 4 + 2)] = frameX;
      frames[(i * 4 + 3)] = frameY;
      frames[(i * 4 + 0)] = sizes[(i * 2)];
      frames[(i * 4 + 1)] = sizes[(i * 2 + 1)];
      frameY = (short)(frameY + sizes[(i * 2 + 1)]);
      if( frameY >= image.getHeight( ) )
      {
        // Subtracts instead of zeroing, so any overshoot past the image height carries into the
        // next column's y.
        frameY = (short)(frameY - image.getHeight( ));
        // Every column step uses the first frame's width.
        frameX = (short)(frameX + sizes[0]);
      }

      i++;
    }
    return frames;
  }

  public static final void resetLastScore( )
  {
    highScores[4] = scoreLimits[4];
  }

  public static final void resetScores( )
  {
    resetTopScores( );
    resetLastScore( );
    score = DakarCanvas.remainingTime( scoreLimits[3], (byte)0 ) ;
  }

  public static final void resetTopScores( )
  {
    for( int i = 0; i < 4; i++ )
      highScores[i] = scoreLimits[i];
  }

  public final void pauseApp( )
  {
  }

  public static final void quit( )
  {
    instance.destroyApp( true );
    instance.notifyDestroyed( );
    instance = null;
  }

  // mode 1 adds the first record, any other value overwrites record 1
  public final void saveScores( byte mode )
  {
    // Record layout is seven ints (28 bytes): five high scores, score, then soundOn.
    // loadResources reads them in this same order, so both must change together.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream( );
    DataOutputStream dataStream = new DataOutputStream( byteStream );
    try
    {
      for( int i = 0; i < 5; i++ )
        dataStream.writeInt( highScores[i] );
      dataStream.writeInt( score );
      dataStream.writeInt( this.soundOn );
      dataStream.close( );
      byte[] data = byteStream.toByteArray( );
      // Passing true creates the store if it does not exist.
      recordStore = RecordStore.openRecordStore( "HiScore", true );
      // MIDP record IDs start at 1, so the first addRecord on an empty store creates the record 1
      // that loadResources reads.
      if( mode == 1 )
        recordStore.addRecord( data, 0, data.length );
      else
        recordStore.setRecord( 1, data, 0, data.length );
      recordStore.closeRecordStore( );
    }
    catch( Exception e )
    {
    }
  }

  public final void startApp( )
  {
    if( this.started )
      return;


    this.started = true;
    System.gc( );
    this.gameScreen = new DakarCanvas( );
    // Must run before loadResources, which calls forgetPlayer and createPlayer on this canvas.
    this.gameScreen.initCanvas( );
    loadResources( );
    Display.getDisplay( this ).setCurrent( this.gameScreen );
    gameRunning = true;
    // The loop starts on the display's event thread, after the canvas is shown: run() holds the
    // canvas while it waits in serviceRepaints for the paint.
    Display.getDisplay( this ).callSerially( this.gameScreen );
  }

  private void loadResources( )
  {
    // The two 128x112 off-screen buffers are created before the store is touched, so a store
    // failure does not leave them unset.
    DakarCanvas.bufferImageA = Image.createImage( 128, 112 );
    DakarCanvas.bufferImageB = Image.createImage( 128, 112 );
    DakarCanvas.bufferGraphicsA = DakarCanvas.bufferImageA.getGraphics( );
    DakarCanvas.bufferGraphicsB = DakarCanvas.bufferImageB.getGraphics( );
    try
    {
      recordStore = RecordStore.openRecordStore( "HiScore", true );
      // An empty store means a first run: defaults are set, and the store is closed before
      // saveScores(1) reopens it to add record 1.
      if( recordStore.getNumRecords( ) != 0 )
      {
        byte[] data = recordStore.getRecord( 1 );
        DataInputStream dataStream = new DataInputStream( new ByteArrayInputStream( data ) );
        for( int i = 0; i < 5; i++ )
          highScores[i] = dataStream.readInt( );
        score = dataStream.readInt( );
        // Reads in the same order saveScores writes.
        this.soundOn = dataStream.readInt( );
        dataStream.close( );
        recordStore.closeRecordStore( );
      }
      else
      {
        resetScores( );
        this.soundOn = 1;
        recordStore.closeRecordStore( );
        saveScores( (byte)1 );
      }
    }
    catch( Exception e )
    {
    }
    this.gameScreen.forgetPlayer( );
    DakarCanvas.introMusic = this.gameScreen.createPlayer( "/dakar/resources/topgam.mid" );
    DakarCanvas.loadMusic = this.gameScreen.createPlayer( "/dakar/resources/menu.mid" );
    DakarCanvas.startMusic = this.gameScreen.createPlayer( "/dakar/resources/go.mid" );
    DakarCanvas.pickupMusic = this.gameScreen.createPlayer( "/dakar/resources/geticon.mid" );
    DakarCanvas.stageEndMusic = this.gameScreen.createPlayer( "/dakar/resources/phase.mid" );
    DakarCanvas.fuelOutMusic = this.gameScreen.createPlayer( "/dakar/resources/over.mid" );
    DakarCanvas.resultMusic = this.gameScreen.createPlayer( "/dakar/resources/final.mid" );
    // titleFrames and presentsFrames are {-1}, so each of these sheets gets one frame covering its
    // whole image.
    DakarCanvas.titleSprite = new SpriteSheet( null, "/dakar/resources/topgam.png", (short)6, (short)0, carTypes, carEnabled, (byte)6, titleFrames );
    DakarCanvas.introSprite = new SpriteSheet( null, "/dakar/resources/presents.png", (short)6, (short)0, carTypes, carEnabled, (byte)6, presentsFrames );
    DakarCanvas.noiseSprite = new SpriteSheet( null, "/dakar/resources/ruido.png", (short)6, (short)0, carTypes, carEnabled, (byte)6, noiseFrames );
    // Both fonts share glyphFrame and fontChoice and pass darkened true.
    DakarCanvas.textFont = new SpriteSheet( null, "/dakar/resources/typo.png", (short)91, (short)0, fontChoice, active, (byte)8, glyphFrame, true );
    DakarCanvas.darkFont = new SpriteSheet( null, "/dakar/resources/typo_dark.png", (short)91, (short)0, fontChoice, active, (byte)8, glyphFrame, true );
  }
}
