/*
 * Drives the game to the record offer by two paths and checks how each one is answered. The first
 * test plays one player through the final stage and passes the results, standings and rally-end
 * screens with FIRE. It then accepts the offer, enters a name and a password with the game keys
 * and lands back on the main menu. The second test lets the car run out of fuel on a later stage
 * and dismisses the offer with a touch.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordOfferTest {

    @Test
    public void rallyEndAboveTheTournamentScoreOffersTheRecordAndSiAsksNameAndPasswordThenFails() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            // A touch on another screen is not kept for the offer.
            phone.display.pointerPressed(64, 70);
            phone.gameKey(Canvas.FIRE);
            phone.set("currentStage", (byte) 3);
            phone.nearFinish().players(1);
            phone.waitFor("the stage results", 20, () -> phone.i("gameState") == 9);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the raid standings", 5, () -> phone.i("gameState") == 10);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the end of the rally", 5, () -> phone.i("gameState") == 8);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the record offer", 5, () -> phone.i("gameState") == 1 && phone.i("menuState") == 5);
            // The offer needs a rally result above the stored tournament score.
            assertTrue(phone.i("raceResult") > phone.i("MainClass.score"));
            // The pause shows that the offer stays up on its own, so the touch made before the
            // race did not answer it.
            Thread.sleep(300);
            assertEquals(5, phone.i("menuState"));
            phone.key(-6);
            phone.waitFor("the name entry", 5, () -> phone.i("menuState") == 3);
            phone.gameKey(Canvas.UP);
            phone.gameKey(Canvas.RIGHT);
            phone.gameKey(Canvas.DOWN);
            // UP turned the first letter to Z, RIGHT moved on, and DOWN turned the second letter
            // to B.
            assertEquals("ZBAAA", new String((char[]) phone.get("registerName")));
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the password entry", 5, () -> phone.i("menuState") == 4);
            phone.gameKey(Canvas.UP);
            assertEquals("90000", new String((char[]) phone.get("registerCode")));
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the main menu", 5, () -> phone.i("menuState") == 1 && phone.i("menuKind") == 0);
            // resultCode 3 is the failing outcome this test expects after the password is sent.
            assertEquals(3, phone.i("resultCode"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void fuelOutOnALaterStageOffersTheRecordAndATouchAnswersNo() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            phone.gameKey(Canvas.FIRE);
            phone.set("currentStage", (byte) 1);
            ((int[][]) phone.get("raceTimes"))[0][0] = 88000;
            phone.players(1);
            phone.started();
            ((int[]) phone.get("fuel"))[0] = 100;
            phone.waitFor("the record offer", 15, () -> phone.i("gameState") == 1 && phone.i("menuState") == 5);
            assertEquals(9300 - 5280, phone.i("raceResult"));
            phone.display.pointerPressed(64, 70);
            phone.waitFor("the main menu", 5, () -> phone.i("menuState") == 1);
            // The touch that answered no leaves touchState cleared.
            assertEquals(0, phone.i("touchState"));
        } finally {
            phone.stop();
        }
    }
}
