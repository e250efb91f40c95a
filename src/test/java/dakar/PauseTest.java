/*
 * Checks the pause of a race, entered by soft key -6 or by the canvas losing the display, and the
 * two ways out of it. assertFrozen proves a pause holds: over 400 ms neither frameCounter nor the
 * car's posY may change. During the pause, pauseFlag holds the chosen entry, 0 to resume and 1 for
 * the main menu, moved by up and down and taken by fire or -6.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    private static void assertFrozen(Phone phone) throws Exception {
        assertTrue(phone.i("pauseState") != 0);
        int frame = phone.i("frameCounter");
        int y = phone.i("Car.posY");
        Thread.sleep(400);
        assertEquals(frame, phone.i("frameCounter"));
        assertEquals(y, phone.i("Car.posY"));
    }

    @Test
    public void aSoftKeyPausesAndUpDownChooseResumeOrMainMenu() throws Exception {
        Phone phone = new Phone().toMenu().race(1);
        try {
            phone.started();
            phone.key(-6);
            assertFrozen(phone);
            assertEquals(0, phone.i("pauseFlag"));
            phone.gameKey(Canvas.DOWN);
            assertEquals(1, phone.i("pauseFlag"));
            phone.gameKey(Canvas.UP);
            assertEquals(0, phone.i("pauseFlag"));
            // Fire on resume clears pauseState, and frames advance again at once.
            int frame = phone.i("frameCounter");
            phone.gameKey(Canvas.FIRE);
            assertEquals(0, phone.i("pauseState"));
            assertTrue(phone.i("frameCounter") > frame);
            // Pausing again with -7, choosing the main menu entry and taking it with -6 leaves the
            // race.
            phone.key(-7);
            phone.gameKey(Canvas.DOWN);
            phone.key(-6);
            phone.waitFor("the main menu", 5, () -> phone.i("gameState") == 1 && phone.i("menuState") == 1);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void losingTheDisplayPausesTheRace() throws Exception {
        Phone phone = new Phone().toMenu().race(1);
        try {
            phone.started();
            // Showing a Form takes the display from the canvas, which pauses the race; it stays
            // paused after the canvas returns, until fire resumes it in gameState 4.
            phone.display.setCurrent(new Form("call"));
            phone.waitFor("the pause", 5, () -> phone.i("pauseState") != 0);
            phone.display.setCurrent(phone.canvas);
            phone.waitFor("the race screen", 5, () -> phone.display.getCurrent() == phone.canvas);
            assertFrozen(phone);
            phone.gameKey(Canvas.FIRE);
            assertEquals(0, phone.i("pauseState"));
            assertEquals(4, phone.i("gameState"));
        } finally {
            phone.stop();
        }
    }
}
