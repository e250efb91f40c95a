/*
 * Plays rallies through the emulator and checks the results screens against the times the game
 * kept. Phone.nearFinish puts the car just before the finish once a race starts, so each stage
 * ends within seconds. gameState 9 is the stage results, 10 the overall standings, 3 a stage
 * screen, 8 the arrival and 1 the main menu. ranked checks the rankings array both results screens
 * share, and the tests compare it with raceTimes and the per-stage cpu times in
 * GameConstants.scoreLimits.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RallyTest {

    /* The ranking rows of the results: times ascending, and the ids of both cars and the cpu row. */
    private static int[] ranked(Phone phone, int rows) throws Exception {
        int[] rankings = (int[]) phone.get("rankings");
        for (int i = 1; i < rows; i++) {
            assertTrue(Arrays.toString(rankings), rankings[i - 1] <= rankings[i]);
        }
        // The ids follow the times from index 3, one per row; sorted they must be 0 and 2 for one
        // rider, 0, 1 and 2 for two, so the cpu row has id 2.
        int[] ids = Arrays.copyOfRange(rankings, 3, 3 + rows);
        Arrays.sort(ids);
        assertEquals(rows == 3 ? "[0, 1, 2]" : "[0, 2]", Arrays.toString(ids));
        return rankings;
    }

    @Test
    public void oneRiderDrivesTheFourStagesToDakar() throws Exception {
        Phone phone = new Phone().toMenu().nearFinish().race(1);
        try {
            int[] limits = (int[]) phone.get("GameConstants.scoreLimits");
            int total = 0;
            int cpu = 0;
            for (int stage = 0; stage < 4; stage++) {
                assertEquals(stage, phone.i("currentStage"));
                // frameCounter above 1 also waits for the results screen to run a frame or two
                // before its rankings are read.
                phone.waitFor("the stage results", 20, () -> phone.i("gameState") == 9 && phone.i("frameCounter") > 1);
                int time = ((int[][]) phone.get("raceTimes"))[0][stage];
                total += time;
                cpu += limits[stage];
                int[] rankings = ranked(phone, 2);
                // A stage ranks the rider's time against the cpu's scoreLimits entry for that
                // stage, and the smaller leads.
                assertEquals(Math.min(time, limits[stage]), rankings[0]);
                phone.gameKey(Canvas.FIRE);
                phone.waitFor("the raid standings", 5, () -> phone.i("gameState") == 10 && phone.i("frameCounter") > 1);
                rankings = ranked(phone, 2);
                // The standings rank summed times: a rider at 40000 after stage 0 against a cpu
                // limit of 45000 gives 40000 then 45000.
                assertEquals(Math.min(total, cpu), rankings[0]);
                assertEquals(Math.max(total, cpu), rankings[1]);
                phone.gameKey(Canvas.FIRE);
                if (stage < 3) {
                    phone.waitFor("the next stage", 5, () -> phone.i("gameState") == 3);
                    // nearFinish is queued before the key, so it moves the car as soon as the next
                    // race's state begins.
                    phone.nearFinish().gameKey(Canvas.FIRE);
                    phone.waitFor("the race", 5, () -> phone.i("gameState") == 4);
                }
            }
            phone.waitFor("you've reached Dakar", 5, () -> phone.i("gameState") == 8);
            Thread.sleep(300);
            assertTrue(phone.tunes.contains("resultMusic"));
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the menu", 5, () -> phone.i("gameState") == 1);
            // The total in ms is weighted as minutes times 3600, seconds times 60 and tenths:
            // 185300 ms gives 3, 5 and 3, so 11103, and raceResult must then be 37941.
            assertEquals(49044, phone.i("raceResult") + (total / 60000 * 3600 + total % 60000 / 1000 * 60 + total % 1000 / 100));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void twoPlayersDriveTheSameVariantOneAfterTheOtherAndRankWithTheCpu() throws Exception {
        Phone phone = new Phone().toMenu().nearFinish().race(2);
        try {
            // Player 1 drives as currentCar 0; the stage screen that follows belongs to car 1,
            // which must get the same stageVariant.
            assertEquals(0, phone.i("currentCar"));
            int variant = phone.i("stageVariant");
            phone.waitFor("player 2's stage screen", 20, () -> phone.i("gameState") == 3);
            assertEquals(1, phone.i("currentCar"));
            phone.nearFinish().gameKey(Canvas.FIRE);
            phone.waitFor("player 2's race", 5, () -> phone.i("gameState") == 4);
            assertEquals(variant, phone.i("stageVariant"));
            phone.waitFor("the stage results", 20, () -> phone.i("gameState") == 9 && phone.i("frameCounter") > 1);
            ranked(phone, 3);
            int[][] times = (int[][]) phone.get("raceTimes");
            assertTrue(times[0][0] > 0 && times[1][0] > 0);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the raid standings", 5, () -> phone.i("gameState") == 10 && phone.i("frameCounter") > 1);
            ranked(phone, 3);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("stage 2", 5, () -> phone.i("gameState") == 3);
            // After the standings, the next stage starts again with car 0.
            assertEquals(0, phone.i("currentCar"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void runningOutOfFuelShowsTimeOutAndEliminatesThatPlayer() throws Exception {
        Phone phone = new Phone().toMenu().race(2);
        try {
            phone.started();
            ((int[]) phone.get("fuel"))[0] = 100;
            // With its fuel cut to 100, car 0 runs dry at once and carOut marks it out.
            phone.waitFor("the fuel out", 5, () -> ((byte[]) phone.get("carOut"))[0] == 1);
            phone.waitFor("the Time Out box", 5, () -> phone.i("frameCounter") > 5);
            assertEquals(0x555555, phone.pixel(12, 40));
            assertTrue(phone.tunes.contains("fuelOutMusic"));
            // An eliminated car gets 200000 for every one of the four stages.
            assertEquals("[200000, 200000, 200000, 200000]", Arrays.toString(((int[][]) phone.get("raceTimes"))[0]));
            phone.waitFor("player 2's stage screen", 10, () -> phone.i("gameState") == 3);
            phone.nearFinish().gameKey(Canvas.FIRE);
            phone.waitFor("player 2's race", 5, () -> phone.i("gameState") == 4);
            phone.waitFor("the stage results", 20, () -> phone.i("gameState") == 9 && phone.i("frameCounter") > 1);
            // Car 0 ranks last: the third row holds its time 200000 at rankings[2] and its id 0 at
            // rankings[5].
            int[] rankings = ranked(phone, 3);
            assertEquals(0, rankings[5]);
            assertEquals(200000, rankings[2]);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void oneRiderOutOfFuelOnTheFirstStageGoesBackToTheMenu() throws Exception {
        Phone phone = new Phone().toMenu().race(1);
        try {
            phone.started();
            ((int[]) phone.get("fuel"))[0] = 100;
            // A lone rider running dry on the first stage goes straight back to the main menu, and
            // the second stage's time stays 0.
            phone.waitFor("the menu", 10, () -> phone.i("gameState") == 1);
            assertEquals(1, phone.i("menuState"));
            assertEquals(0, ((int[][]) phone.get("raceTimes"))[0][1]);
        } finally {
            phone.stop();
        }
    }
}
