/*
 * Drives the main menu, the records pages and the controls pages with emulator keys, and checks
 * the fields the game keeps for them. menuState tells the screen shown: 1 the main menu, 0 the
 * records, 2 the controls. menuIndex is the page of a sub-screen, and menuKind with menuOption
 * picks the item text that Phone.menuItem reads. Soft key -7 selects a main menu item or clears a
 * records page; soft key -6 goes back to the main menu.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void leftAndRightScrollTheMainMenuRoundAndFireOrASoftKeySelects() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            // Five steps right from start> visit every item once and come back round to start>.
            String[] right = {"options>", "exit>", "hiscore>", "controls>", "start>"};
            for (String expected : right) {
                phone.gameKey(Canvas.RIGHT);
                assertEquals(expected, phone.menuItem());
            }
            // Left walks the same ring backwards: two steps from start> reach hiscore>.
            phone.gameKey(Canvas.LEFT);
            phone.gameKey(Canvas.LEFT);
            assertEquals("hiscore>", phone.menuItem());
            // -6 returns to the main menu, which then shows start> again, not the item that was
            // left.
            phone.key(-7);
            assertEquals(0, phone.i("menuState"));
            phone.key(-6);
            assertEquals(1, phone.i("menuState"));
            assertEquals("start>", phone.menuItem());
            // Left from start> is controls>.
            phone.gameKey(Canvas.LEFT);
            phone.gameKey(Canvas.FIRE);
            assertEquals(2, phone.i("menuState"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void recordsPagesClearTheRecordsOfThePageShownAndSaveThem() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            // Non-default scores in the first five slots, so a cleared slot shows as its
            // GameConstants.scoreLimits value.
            int[] scores = (int[]) phone.get("MainClass.highScores");
            int[] defaults = (int[]) phone.get("GameConstants.scoreLimits");
            for (int i = 0; i < 5; i++) {
                scores[i] = 1000 + i;
            }
            phone.gameKey(Canvas.LEFT);
            phone.gameKey(Canvas.LEFT);
            phone.gameKey(Canvas.FIRE);
            assertEquals(0, phone.i("menuState"));
            // Up on page 0 stays at 0, and two downs stop at page 1, so the records have two
            // pages.
            phone.gameKey(Canvas.UP);
            assertEquals(0, phone.i("menuIndex"));
            phone.gameKey(Canvas.DOWN);
            phone.gameKey(Canvas.DOWN);
            assertEquals(1, phone.i("menuIndex"));
            // Clearing page 1 resets slot 4 but leaves slot 0 untouched.
            phone.key(-7);
            assertEquals(defaults[4], scores[4]);
            assertEquals(1000, scores[0]);
            phone.gameKey(Canvas.UP);
            assertEquals(0, phone.i("menuIndex"));
            // Clearing page 0 resets the rest, and the single HiScore record then holds the same
            // five defaults as its first five ints.
            phone.key(-7);
            int[] saved = phone.saved();
            for (int i = 0; i < 5; i++) {
                assertEquals(defaults[i], scores[i]);
                assertEquals(defaults[i], saved[i]);
            }
            phone.key(-6);
            assertEquals(1, phone.i("menuState"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void controlsShowNineHelpPagesWithTheItemIcons() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            phone.gameKey(Canvas.LEFT);
            phone.gameKey(Canvas.FIRE);
            assertEquals(2, phone.i("menuState"));
            // Page 0 has no item icon at this pixel.
            assertTrue(phone.pixel(64, 39) != 0x0078ff);
            // Nine downs step menuIndex through 1 to 8, and it stays at 8, the last page.
            for (int page = 1; page < 10; page++) {
                phone.gameKey(Canvas.DOWN);
                assertEquals(Math.min(page, 8), phone.i("menuIndex"));
            }
            // Pages 2 to 8 show the icon of their item above the text.
            assertEquals(0x0078ff, phone.pixel(64, 39));
            phone.gameKey(Canvas.UP);
            assertEquals(7, phone.i("menuIndex"));
            phone.key(-6);
            assertEquals(1, phone.i("menuState"));
        } finally {
            phone.stop();
        }
    }
}
