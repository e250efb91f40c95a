package dakar;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {

    @Test
    public void withSoundOnEachScreenStartsItsTuneAndTheRaceStartsAfterTheGoTune() throws Exception {
        Phone phone = new Phone();
        try {
            phone.waitFor("the main menu", 20, () -> phone.i("gameState") == 1);
            assertEquals(Arrays.asList("introMusic", "loadMusic"), phone.tunes);
            phone.race(1);
            phone.waitFor("frame 40", 15, () -> phone.i("frameCounter") > 41);
            phone.teleport(724, 300);
            phone.waitFor("the finish", 15, () -> phone.i("Car.crashed") == 1 && phone.i("frameCounter") > 5);
            assertEquals(Arrays.asList("introMusic", "loadMusic", "startMusic", "loseMusic"), phone.tunes);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void withSoundOffNoTunePlaysAndTheRaceStillStarts() throws Exception {
        Phone phone = new Phone().toMenu();
        try {
            phone.gameKey(Canvas.RIGHT);
            phone.gameKey(Canvas.FIRE);
            phone.gameKey(Canvas.FIRE);
            assertEquals(0, phone.i("MainClass.levelReached"));
            phone.gameKey(Canvas.RIGHT);
            phone.gameKey(Canvas.FIRE);
            phone.waitFor("the main menu", 5, () -> phone.i("menuKind") == 0);
            phone.tunes.clear();
            phone.race(1).nearFinish();
            phone.waitFor("the finish", 15, () -> phone.i("Car.crashed") == 1 && phone.i("frameCounter") > 5);
            assertEquals(Arrays.asList(), phone.tunes);
        } finally {
            phone.stop();
        }
    }
}
