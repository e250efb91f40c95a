/*
 * Holds the game's fixed tables as static final arrays: on-screen text, colours, score seeds, and
 * sprite frame and tile tables. Classes implement the interface so they can use these names
 * without qualifying them. MainClass seeds the stored scores from scoreLimits and passes the frame
 * and tile arrays to SpriteSheet, which turns the frame tables into rectangles with
 * MainClass.computeFrames. Only the array references are final, so a write into any element
 * changes it for every user.
 */
package dakar;

public abstract interface GameConstants
{
  /**
   * Strings in menuLabels, messages and controlHelp are shown as they stand, so their spelling and
   * case appear on screen.
   */
  public static final String[] menuLabels = { "Resume", "Main menu", "Loading", "Back", "Clear", "High Score", "Controls", " ", "Time Out", "finish!", "Ok", "completed", "Nombre de usuario", "Introduce tu nombre", "Nuevo Record!", "No", "Si", "enviando record...", "registrando usuario...", "error registrando", "error enviando", "Quieres enviar record", "al torneo Dakar 2004?", "record enviado!", "tu nueva puntuacion:", "tu record en", "fonored:", " puntos", "error enviando", "Password", "Introduce password" };

  public static final String[][] menuItems = { { "hiscore>", "controls>", "start>", "options>", "exit>" }, { "sound", "main menu>" }, { "1 player>", "2 players>", "main menu>" } };

  /**
   * highlightColors and altColors share their first two colours and differ only in the third.
   */
  public static final int[] highlightColors = { -1165788, -16742194, -9591905 };

  public static final int[] altColors = { -1165788, -16742194, -1199343 };

  public static final String[] messages = { "player 1", "player 2", "cpu", "new stage record !", "new raid record!", "eliminated", "Congratulations!", "(press any key)", "Final", "Current", " raid standings", "Stage ", " results", "player ", "get ready!", "best raid time", "time:", "well done,", "you've reached Dakar!" };

  public static final String[] toggleLabels = { " off>", " on>" };

  public static final String[][] controlHelp = { { "DRIVING", "6 : Right", "4 : Left", "5 : Brake", "Throttle is", "automatic." }, { "Finish all", "stages within", "the time limt.", "Advice: pick up", "the icons that", "you need." }, { "FUEL", "", "Restores your", "fuel level." }, { "PUNCTURE", "", "Repairs damage", "in your tyres." }, { "REPAIR KIT", "", "Repairs damage", "suffered due to", "accidents." }, { "SUPER FUEL", "", "Avoids fuel", "comsumption for", "some time." }, { "ANTI-PUNCTURE", "", "Avoids tyre", "damage for", "some time." }, { "ANTI-BREAKDOWN", "", "Makes your car", "invulnerable to", "accidents." }, { "EXTRA TIME", "", "Extra seconds", "to complete the", "stage." } };

  /**
   * Indexes 0 to 3 seed highScores[0..3] and index 4 seeds highScores[4]. Index 3 is also passed
   * to DakarCanvas.remainingTime to set score when the scores are reset.
   */
  public static final int[] scoreLimits = { 100500, 117800, 150100, 154700, 523100 };

  public static final byte[] modes = { 2, 0, 0 };

  /**
   * Frame tables are width,height pairs that computeFrames reads, so each needs an even length.
   * This one holds 21 frames, all 16 wide, with heights between 10 and 16.
   */
  public static final short[] carFrames = { 16, 14, 16, 14, 16, 15, 16, 15, 16, 14, 16, 13, 16, 14, 16, 13, 16, 13, 16, 13, 16, 13, 16, 12, 16, 11, 16, 10, 16, 11, 16, 12, 16, 13, 16, 10, 16, 10, 16, 15, 16, 15 };

  public static final short[] shadowFrames = { 16, 14, 16, 15, 16, 16, 16, 16, 16, 15 };

  /**
   * A lone -1 asks computeFrames for one frame the size of the whole image. A length-1 array gives
   * SpriteSheet a frame count of 0, but the -1 test runs first, so no second element is read.
   */
  public static final short[] headerFrames = { -1 };

  public static final short[] barColorFrames = { -1 };

  public static final short[] barGrayFrames = { -1 };

  public static final short[] panelFrames = { -1 };

  /**
   * Eleven 8x16 frames. On an image 16 high, computeFrames would place frame 0 at (0,0). Adding 16
   * reaches the height and wraps, so frame 1 sits at (8,0) and each later frame starts a new
   * column.
   */
  public static final short[] digitFrames = { 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16 };

  public static final short[] arrowFrame = { 16, 16 };

  public static final short[] smokeFrame = { 8, 8 };

  /**
   * enabledFlags and tileIds are parallel arrays of 37 entries each and must keep equal lengths.
   */
  public static final boolean[] enabledFlags = { true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

  public static final byte[] tileIds = { 29, 29, 29, 29, 29, 27, 27, 27, 27, 33, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };

  public static final short[] iconColorFrame = { 16, 16 };

  public static final short[] iconGrayFrame = { 16, 16 };

  public static final byte[] trackTypes = { 30, 30, 30, 30, 31, 31, 31, 31, 31, 31, 31, 31, 31, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 32, 34 };

  public static final boolean[] visibleFlags = { false };

  public static final boolean[] active = { true };

  public static final byte[] headerGroups = { 5 };

  public static final short[] titleFrames = { -1 };

  public static final short[] presentsFrames = { -1 };

  /**
   * Four 32x32 frames used for the noise sheet in loadResources.
   */
  public static final short[] noiseFrames = { 32, 32, 32, 32, 32, 32, 32, 32 };

  /**
   * Passed with carEnabled as the tile and flag tables of the title, presents and noise sheets.
   * SpriteSheet keeps this array itself as tileMap.
   */
  public static final byte[] carTypes = { 0, 1, 2, 2, 2, 2 };

  public static final boolean[] carEnabled = { true, true, false, false, false, false };

  /**
   * Used as the tile table of both font sheets.
   */
  public static final byte[] fontChoice = { 4 };

  /**
   * A single pair, so computeFrames returns these two values with no position entries.
   */
  public static final short[] glyphFrame = { 8, 16 };

  /**
   * Has 91 entries, the same as the frame count loadResources passes for textFont and darkFont.
   */
  public static final byte[] fontWidths = { 5, 7, 8, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 9, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6 };

  public static final byte[] loadingBarSize = { 68, 6 };
}
