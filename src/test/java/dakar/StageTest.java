/*
 * Runs one stage with a single player, from the get-ready screen to the next stage. It watches
 * fuel and time while the car drives itself. It then checks the new stage record, its save, the
 * raid total and the move to stage 1.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageTest {

    @Test
    public void carDrivesItselfFromGetReadyToTheFinishCountingTimeAndFuel() throws Exception {
        Phone phone = new Phone().toMenu().race(1);
        try {
            assertEquals(0, phone.i("raceActive"));
            phone.waitFor("the start record", 15, () -> phone.i("raceActive") == 1);
            int[] fuel = (int[]) phone.get("fuel");
            int[][] times = (int[][]) phone.get("raceTimes");
            int[] lowest = {90000};
            boolean[] refuelled = {false};
            // Each poll compares fuel with the lowest value seen so far, and any rise is taken as
            // a refuel from a pickup.
            phone.waitFor("the finish", 160, () -> {
                if (fuel[0] > lowest[0]) {
                    refuelled[0] = true;
                }
                lowest[0] = Math.min(lowest[0], fuel[0]);
                return phone.i("Car.finished") == 1 && phone.i("Car.speed") == 0;
            });
            // posY keeps a 16-bit fraction, so shifting it by 16 gives the whole position.
            assertTrue("finish line", (phone.i("Car.posY") >> 16) < 128);
            assertTrue("fuel items collected on the way", refuelled[0]);
            assertTrue("fuel spent " + fuel[0], fuel[0] > 0 && fuel[0] < 90000);
            int time = times[0][0];
            assertTrue("time counted " + time, time > 80000);
            phone.waitFor("the stage results", 10, () -> phone.i("gameState") == 9);
            // The pause gives the results screen time to store the record and save it.
            Thread.sleep(300);
            // A time under the default stage record of 100500 becomes the new record, saved at once.
            assertEquals(time, ((int[]) phone.get("MainClass.highScores"))[0]);
            assertEquals(time, phone.saved()[0]);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the raid standings", 5, () -> phone.i("gameState") == 10);
            // With only one stage run, the raid total equals that stage's time.
            assertEquals(time, ((int[]) phone.get("totalTimes"))[0]);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the next stage", 5, () -> phone.i("gameState") == 3);
            assertEquals(1, phone.i("currentStage"));
        } finally {
            phone.stop();
        }
    }
}
